/*
 * Runs the SensorVisualizer MIDlet once in a headless MicroEmulator and checks, through pixels and
 * printed backlight lines, what its canvas draws and does. Some tests restart the MIDlet with
 * pauseApp and startApp, give it a samples file through the sensor.samples property, and read the
 * emulated screen. Other tests build a SensorCanvas with no property set, call dataReceived
 * themselves, and paint into an offscreen image. Every test relies on the static midlet, display,
 * w, h and out that startEmulator sets up first. The captured output is cleared before each window
 * that counts backlight lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

import com.nokia.mid.ui.DeviceControl;

// The jobs run in MicroEmulator, which starts the MIDlet as a phone does, with samples from the
// stand-in accelerometer; the rules below drive a canvas that is not shown, sample by sample.
public class SensorVisualizerTest {
	/**
	 * Collects everything printed, including the backlight lines that count searches.
	 */
	private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private static MIDlet midlet;
	private static DeviceDisplay display;
	private static int w, h;

	@BeforeClass
	public static void startEmulator() throws Exception {
		System.setProperty("java.awt.headless", "true");
		// Autoflush pushes each println into the buffer right away, so polling sees it.
		System.setOut(new PrintStream(out, true));
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "SensorVisualizer" });
		midlet = MIDletBridge.getCurrentMIDlet();
		display = DeviceFactory.getDevice().getDeviceDisplay();
		// The screen size is read only after the display image exists.
		waitFor(() -> display.getDisplayImage() != null);
		w = display.getFullWidth();
		h = display.getFullHeight();
	}

	@Test
	public void startShowsABlackFullScreenCanvasThatOpensTheSensorEachTime() throws Exception {
		// Builds a one-line file with x = 512 and y = -512, so red is expected in the lower
		// quarter at the right edge.
		Canvas first = start(samples("512 -512 0"));
		assertTrue(first instanceof SensorCanvas);
		assertEquals(w, first.getWidth());
		assertEquals(h, first.getHeight());
		waitFor(() -> pixel(w - 2, h * 3 / 4) == 0xff0000);
		assertEquals(0, pixel(0, h - 1));
		// After pausing, no sample may reach the old canvas.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		assertNoSamples();
		// Inverting the sample must move red to the upper quarter on a new canvas.
		Canvas second = start(samples("-512 512 0"));
		assertNotSame(first, second);
		waitFor(() -> pixel(w - 2, h / 4) == 0xff0000);
		((SensorVisualizer) midlet).destroyApp(true);
		assertNoSamples();
	}

	@Test
	public void eachSampleMovesThreeScrollingCurvesAndLightsTheBacklight() throws Exception {
		start(samples("512 -512 0"));
		waitFor(() -> pixel(w - 2, h * 3 / 4) == 0xff0000 && pixel(w - 2, h / 4) == 0x00ff00
				&& pixel(w - 2, h / 2) == 0x0000ff);
		// Red 18 or 19 columns in from the edge shows the curve scrolled; two columns are accepted
		// because the sample timing is loose.
		waitFor(() -> pixel(w - 20, h * 3 / 4) == 0xff0000 || pixel(w - 21, h * 3 / 4) == 0xff0000);
		// Lights print only when their level changes, so dropping them to 0 first makes the next
		// lit sample print "backlight 0: 100".
		DeviceControl.setLights(0, 0);
		out.reset();
		waitFor(() -> count("backlight 0: 100") > 0);
	}

	@Test
	public void fireStepsThroughTheFiveModesAndWraps() throws Exception {
		// The file path is relative to the working directory, and FIRE is looked up because its
		// key code varies by device.
		int fire = start("stubs/samples.txt").getKeyCode(Canvas.FIRE);
		waitFor(() -> !mirrored(screen(), true));
		keys().keyPressed(fire);
		waitFor(() -> mirrored(screen(), true) && !mirrored(screen(), false));
		keys().keyPressed(fire);
		waitFor(() -> mirrored(screen(), false) && !mirrored(screen(), true));
		keys().keyPressed(fire);
		waitFor(() -> mirrored(screen(), true) && !mirrored(screen(), false));
		keys().keyPressed(fire);
		waitFor(() -> mirrored(screen(), true) && mirrored(screen(), false));
		keys().keyPressed(fire);
		// The fifth press wraps back to a picture that is not mirrored left to right.
		waitFor(() -> !mirrored(screen(), true));
	}

	@Test
	public void aShakeInColourModeFlashesTheBacklightFourTimes() throws Exception {
		int fire = start("stubs/samples.txt").getKeyCode(Canvas.FIRE);
		for (int i = 0; i < 4; i++)
			keys().keyPressed(fire);
		out.reset();
		// Waits for at least four flashes, then pauses 500 ms to check that no fifth one follows.
		waitFor(() -> count("backlight 0: 0") >= 4);
		Thread.sleep(500);
		assertEquals(4, count("backlight 0: 0"));
	}

	@Test
	public void keyZeroLeavesDimmedTrails() throws Exception {
		start("stubs/samples.txt");
		// The first frames must be pure 0 or 255 in every channel before trails are turned on.
		waitFor(() -> !dimmed(screen()));
		keys().keyPressed(Canvas.KEY_NUM0);
		waitFor(() -> dimmed(screen()));
	}

	@Test
	public void starSwitchesModesByItself() throws Exception {
		start("stubs/samples.txt");
		keys().keyPressed(Canvas.KEY_STAR);
		waitFor(() -> mirrored(screen(), true) || mirrored(screen(), false));
	}

	@Test
	public void channelsAreMatchedByNameAndAMissingOneKeepsItsValue() {
		SensorCanvas canvas = idleCanvas();
		// The channels arrive out of order, so the expected colours hold only if values are
		// matched by name.
		canvas.dataReceived(null, new Data[] { data("axis_z", 0), data("axis_x", 512),
				data("axis_y", -512) }, false);
		// Only x is sent here, so y must stay -512 and z must stay 0.
		canvas.dataReceived(null, new Data[] { data("axis_x", 512) }, false);
		int[] frame = paint(canvas);
		// Index y * w + x selects one pixel, and the mask drops the alpha byte.
		assertEquals(0xff0000, frame[h * 3 / 4 * w + w - 2] & 0xffffff);
		assertEquals(0x00ff00, frame[h / 4 * w + w - 2] & 0xffffff);
		assertEquals(0x0000ff, frame[h / 2 * w + w - 2] & 0xffffff);
	}

	@Test
	public void trailsKeepTheRightColumnDimmedUntilAlphaWrapsPastOneHundred() {
		SensorCanvas canvas = idleCanvas();
		assertEquals(0, lastColumnAfterAJump(canvas));
		canvas.keyPressed(Canvas.KEY_NUM0);
		// With one press the old spot keeps a partial red; after eleven presses it is black again.
		int red = lastColumnAfterAJump(canvas) >> 16;
		assertTrue(red > 0 && red < 255);
		for (int i = 0; i < 10; i++)
			canvas.keyPressed(Canvas.KEY_NUM0);
		assertEquals(0, lastColumnAfterAJump(canvas));
	}

	@Test
	public void circlesTakeTheMoveSinceTheLastSampleAsRadius() {
		SensorCanvas canvas = idleCanvas();
		// Three FIRE presses reach the circle mode.
		for (int i = 0; i < 3; i++)
			canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		sample(canvas, 0);
		sample(canvas, 0);
		paint(canvas);
		sample(canvas, 512);
		int[] frame = paint(canvas);
		// A move of 512 must give a circle of radius h / 4 centred vertically, with black just
		// above its top.
		int x = w / 2 - 2, r = h / 4;
		assertEquals(0xff0000, frame[(h / 2 - r) * w + x] & 0xffffff);
		assertEquals(0xff0000, frame[(h / 2 + r) * w + x] & 0xffffff);
		assertEquals(0, frame[(h / 2 - r - 1) * w + x] & 0xffffff);
	}

	@Test
	public void colourModeFlashesOnlyAboveAJumpOf800AndPaintsWhiteOutOfRange() {
		SensorCanvas canvas = idleCanvas();
		// Four FIRE presses reach the colour mode.
		for (int i = 0; i < 4; i++)
			canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		out.reset();
		sample(canvas, 0);
		assertEquals(0x808080, paint(canvas)[0] & 0xffffff);
		sample(canvas, 800);
		assertEquals(0xe48080, paint(canvas)[0] & 0xffffff);
		sample(canvas, 1024);
		assertEquals(0xffffff, paint(canvas)[0] & 0xffffff);
		// Neither the jump of 800 nor the jump of 224 to 1024 flashes.
		assertEquals(0, count("backlight 0: 0"));
		// 1024 to 223 is a jump of 801, the first above 800; six more paints with an unchanged
		// value let exactly four flashes print.
		sample(canvas, 223);
		for (int i = 0; i < 6; i++) {
			paint(canvas);
			sample(canvas, 223);
		}
		assertEquals(4, count("backlight 0: 0"));
	}

	@Test
	public void aSecondStarStopsTheAutoMode() {
		SensorCanvas canvas = idleCanvas();
		for (int i = 0; i < 4; i++)
			canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		canvas.keyPressed(Canvas.KEY_STAR);
		canvas.keyPressed(Canvas.KEY_STAR);
		sample(canvas, 0);
		// Paints 200 times to confirm the grey never changes once auto mode is off.
		for (int i = 0; i < 200; i++)
			assertEquals(0x808080, paint(canvas)[w * h / 2] & 0xffffff);
	}

	// the red pixel at the right edge after the red curve jumps from the bottom to the top quarter
	private static int lastColumnAfterAJump(SensorCanvas canvas) {
		sample(canvas, 512);
		sample(canvas, 512);
		paint(canvas);
		sample(canvas, -512);
		return paint(canvas)[h * 3 / 4 * w + w - 1] & 0xffffff;
	}

	// no canvas hears from the sensor any more
	private static void assertNoSamples() throws InterruptedException {
		// Lets any sample already in flight land before the lights are reset.
		Thread.sleep(100);
		DeviceControl.setLights(0, 0);
		out.reset();
		// At the sensor's pace of one sample every 50 ms, 300 ms would show several samples if any
		// canvas still listened.
		Thread.sleep(300);
		assertEquals(0, count("backlight 0: 100"));
	}

	private static Canvas start(String samples) throws Exception {
		// The sensor reads this property when the listener is set, so it must be set before
		// startApp.
		System.setProperty("sensor.samples", samples);
		Display screen = Display.getDisplay(midlet);
		Object before = screen.getCurrent();
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		// A change of the current displayable shows that startApp built its canvas.
		waitFor(() -> screen.getCurrent() != before);
		return (Canvas) screen.getCurrent();
	}

	private static String samples(String line) throws Exception {
		File file = File.createTempFile("samples", ".txt");
		// Each call makes a new temp file, removed when the JVM exits.
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write(line + "\n");
		writer.close();
		return file.getPath();
	}

	private static SensorCanvas idleCanvas() {
		// Without the property the sensor sends nothing, so only the test's own calls change this
		// canvas.
		System.clearProperty("sensor.samples");
		return new SensorCanvas();
	}

	private static Data data(String channel, int value) {
		return new Data(new ChannelInfo(channel), new int[] { value });
	}

	private static void sample(SensorCanvas canvas, int x) {
		canvas.dataReceived(null, new Data[] { data("axis_x", x), data("axis_y", 0),
				data("axis_z", 0) }, false);
	}

	private static int[] paint(SensorCanvas canvas) {
		// A fresh image each time shows exactly what a single paint draws over an empty image.
		Image image = Image.createImage(w, h);
		canvas.paint(image.getGraphics());
		return pixels(image);
	}

	private static DisplayAccess keys() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	private static int[] screen() {
		return pixels(display.getDisplayImage());
	}

	private static int[] pixels(Image image) {
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		return pixels;
	}

	private static int pixel(int x, int y) {
		return screen()[y * w + x] & 0xffffff;
	}

	// whether the picture is its own mirror image across the vertical (or horizontal) centre line
	private static boolean mirrored(int[] s, boolean acrossVertical) {
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (s[y * w + x] != (acrossVertical ? s[y * w + w - 1 - x] : s[(h - 1 - y) * w + x]))
					return false;
		return true;
	}

	private static boolean dimmed(int[] s) {
		for (int i = 0; i < s.length; i++)
			for (int shift = 0; shift < 24; shift += 8)
				if (((s[i] >> shift) & 0xff) % 255 != 0)
					return true;
		return false;
	}

	private static int count(String line) {
		// The -1 limit keeps a trailing empty piece, so pieces minus one equals the matches; the
		// line separator makes the level match as a whole line.
		return out.toString().split(line + System.lineSeparator(), -1).length - 1;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and fails with "timed out" after 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean();) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
