import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

// this is our canvas and all the nice methods we're gonna need
// to get the sensor in front of our eyes
public final class SensorCanvas extends Canvas implements DataListener {

	// sets up the canvas, the image buffer and the sensor
	public SensorCanvas() {
		setFullScreenMode(true);

		autoMode = false;

		flashing = false;

		// set the default alpha channel to 0
		alpha = 0;

		flashFrames = 0;

		// Read after full screen mode is set, so the size covers the whole display.
		canvasWidth = getWidth();
		canvasHeight = getHeight();

		// all curve coordinates start out with the same (default) value
		channel0Y = channel1Y = channel2Y = channel0PrevY = channel1PrevY = channel2PrevY;

		// setup the image buffer
		buffer = Image.createImage(canvasWidth, canvasHeight);
		// A new mutable image starts out white, so it is painted black before the first scroll.
		bufferGraphics = buffer.getGraphics();
		bufferGraphics.setColor(0x0);
		bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);

		// Half the height maps an acceleration of zero to the middle of the screen.
		centerY = canvasHeight / 2;

		// and finally setup the sensor listener
		openSensor();
	}

	// this method paints all the entities.
	protected final void paint(Graphics g) {

		// automatically switch display modes for extra fun
		if (autoMode) {
			// The shift clears the sign bit, so the remainder stays in 0..19 and a mode switch has
			// a one in twenty chance per frame.
			Random r = new Random();
			if (((r.nextInt() >>> 1) % 20) == 5)
				displayMode = (r.nextInt() >>> 1) % 5;
		}

		// flash the backlight for a few frames
		if (flashing) {
			// Switching the lights off and back on each frame produces the visible flash.
			DeviceControl.setLights(0, 0);
			DeviceControl.setLights(0, 100);
			// The counter is checked before it increments, so the flash lasts four frames, from 0
			// through 3.
			if (flashFrames++ > 2)
				flashing = false;
		}

		// distinguish between chart and circle modes
		if (displayMode != 3) {
			// set parameters to scroll the image 2 px for normal display mode
			bufferGraphics.drawImage(buffer, -2, 0, Graphics.TOP
					| Graphics.LEFT);
			// draw empty column at end of buffer
			drawColumn(bufferGraphics, 3, canvasHeight, alpha, 0);
			// draw detail lines in desired color
			bufferGraphics.setColor(0xff0000);
			// Each segment spans the last 2 px, matching the 2 px scroll, and joins the previous
			// sample to the current one.
			bufferGraphics.drawLine(buffer.getWidth() - 2, channel0PrevY,
					buffer.getWidth(), channel0Y);
			bufferGraphics.setColor(0x00ff00);
			bufferGraphics.drawLine(buffer.getWidth() - 2, channel1PrevY,
					buffer.getWidth(), channel1Y);
			bufferGraphics.setColor(0x0000ff);
			bufferGraphics.drawLine(buffer.getWidth() - 2, channel2PrevY,
					buffer.getWidth(), channel2Y);
		} else {
			// set parameters to scroll the image 2 px for circle mode
			bufferGraphics.drawImage(buffer, -2, 0, Graphics.TOP
					| Graphics.LEFT);
			// draw empty column at end of buffer, 3 px wide for circle mode
			drawColumn(bufferGraphics, 3, canvasHeight, alpha, 0);
			// draw detail circles in desired color
			bufferGraphics.setColor(0xff0000);
			// Each circle is centred on the previous sample, and its radius is how far the channel
			// moved since then.
			drawCircle(bufferGraphics, buffer.getWidth() - 2, channel0PrevY,
					Math.abs(channel0PrevY - channel0Y));
			bufferGraphics.setColor(0x00ff00);
			drawCircle(bufferGraphics, buffer.getWidth() - 2, channel1PrevY,
					Math.abs(channel1PrevY - channel1Y));
			bufferGraphics.setColor(0x0000ff);
			drawCircle(bufferGraphics, buffer.getWidth() - 2, channel2PrevY,
					Math.abs(channel2PrevY - channel2Y));
		}

		// again, we are drawing depending on the present displayMode
		if (displayMode == 1 || displayMode == 3) {
			// draw the graph ending at the center of the screen
			g.drawImage(buffer, canvasWidth / 2, 0, Graphics.TOP
					| Graphics.RIGHT);

			// always draw the reflection here
			g
					.drawImage(Image.createImage(buffer, 0, 0, buffer.getWidth(),
							buffer.getHeight(), Sprite.TRANS_MIRROR),
							canvasWidth / 2, 0, Graphics.TOP | Graphics.LEFT);

		} else if (displayMode == 2) {
			// draw the buffer rotated above the vertical center
			g.drawImage(Image.createImage(buffer, 0, 0, buffer.getWidth(),
					buffer.getHeight(), Sprite.TRANS_ROT90),
					0, canvasHeight / 2, Graphics.BOTTOM | Graphics.LEFT);

			// and mirrored and rotated below it
			g.drawImage(Image.createImage(buffer, 0, 0, buffer.getWidth(),
					buffer.getHeight(), Sprite.TRANS_MIRROR_ROT90),
					0, canvasHeight / 2, Graphics.TOP | Graphics.LEFT);
			return;
		} else if (displayMode == 4) {
			// we'll set the color depending on the channel values
			// this is probably not the most elegant solution but the simples
			// one
			try {
				// Values from -1024 to 1023 map to 0..255. For example, 1024 gives 256, which
				// setColor rejects.
				if ((((1024 + accelX) / 8) | ((1024 + accelY) / 8) | ((1024 + accelZ) / 8)) >>> 8 != 0)
					// MicroEmulator's setColor takes any value, so the range is checked here.
					throw new IllegalArgumentException();
				g.setColor(((1024 + accelX) / 8), ((1024 + accelY) / 8),
						((1024 + accelZ) / 8));
			} catch (Exception e) {
				// a color component is out of range
				g.setColor(0xffffff);
			}
			// and fill the rect
			g.fillRect(0, 0, canvasWidth, canvasHeight);

			// check if the phone has been moved then flash the lights
			if (Math.abs(lastAccelX - accelX) > 800
					|| Math.abs(lastAccelY - accelY) > 800
					|| Math.abs(lastAccelZ - accelZ) > 800) {
				// A jump of more than 800 on any axis between two consecutive samples restarts the
				// flash.
				flashing = true;
				// and reset the flashFrames counter here
				flashFrames = 0;
			}
		} else {
			// in all other mode, just blit the buffer upper left
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	// this is where we do the keypad stuff
	protected final void keyPressed(int keyCode) {
		int gameAction = getGameAction(keyCode);
		if (gameAction == Canvas.FIRE) {
			// increase the display mode selector
			displayMode++;
			// and reset it to 0 if the max. menu items is got
			if (displayMode > 4)
				displayMode = 0;
		}

		// key 0
		if (keyCode == Canvas.KEY_NUM0) {
			// raise the alpha transparency of the overlay
			alpha += 10;
			// and reset the alpha channel to 0 if max is reached
			if (alpha > 100)
				alpha = 0;
		}

		// key *
		if (keyCode == Canvas.KEY_STAR) {
			// toggle the autoMode
			autoMode = !autoMode;
		}
	}

	/**
	 * Channels are matched by name. A channel missing from a callback keeps its last stored value.
	 */
	public final void dataReceived(SensorConnection sensor, Data[] accelData,
			boolean isDataLost) {
		// so which data channel has our value
		for (int i = 0; i < accelData.length; i++) {
			// compare the name of the data channel against that we saved in
			// openSensor() and save the data respectively
			if (accelData[i].getChannelInfo().getName().compareTo(
					channelNames[0]) == 0) {
				// Only the first sample of each channel is read. The listener is registered with a
				// buffer size of 1.
				accelValues[0] = accelData[i].getIntValues()[0];
			} else if (accelData[i].getChannelInfo().getName()
					.compareTo(channelNames[1]) == 0) {
				accelValues[1] = accelData[i].getIntValues()[0];
			} else if (accelData[i].getChannelInfo().getName()
					.compareTo(channelNames[2]) == 0) {
				accelValues[2] = accelData[i].getIntValues()[0];
			}
		}

		// assign the new values to temp vars
		int x = accelValues[0], y = accelValues[1], z = accelValues[2];

		// copy the acceleration values for later use in the paint() method
		lastAccelX = accelX;
		// The previous values are saved before they are overwritten, so paint compares two
		// consecutive samples.
		lastAccelY = accelY;
		lastAccelZ = accelZ;

		// and now we can use the real acceleration values
		accelX = x;
		accelY = y;
		accelZ = z;

		// calculate the transposition value
		channel0PrevY = channel0Y;
		// Maps -1024..1024 onto 0..2 * centerY. For example, with centerY 160 and x 512, 512 * 160
		// / 1024 + 160 = 240.
		channel0Y = x * centerY / 1024 + centerY;
		channel1PrevY = channel1Y;
		channel1Y = y * centerY / 1024 + centerY;
		channel2PrevY = channel2Y;
		channel2Y = z * centerY / 1024 + centerY;
		// set the backlight to max level
		DeviceControl.setLights(0, 100);
		// and blit the new value(s)
		repaint();
	}

	// this method opens a new sensor object and creates listener objects
	private void openSensor() {
		// find out which sensors we find on the device
		SensorInfo[] si = SensorManager.findSensors("acceleration", null);

		// save urls and channel names so we can get them in the dataReceived()
		// method later
		for (int i = 0; i < si.length; i++) {
			// When several sensors are found, the URL and channel names of the last one are kept.
			SensorInfo sinfo = si[i];
			sensorUrl = sinfo.getUrl();
			ChannelInfo[] cinfo = sinfo.getChannelInfos();
			for (int j = 0; j < cinfo.length; j++) {
				// The name of channel j goes into slot j, and dataReceived relies on that order.
				channelNames[j] = cinfo[j].getName();
			}
		}

		// try to open a new sensor object and register
		try {
			sensor = (SensorConnection) Connector.open(sensorUrl);
			// setting the DataListener-Object to get
			// the data values in the dataReceived() method properly
			sensor.setDataListener(this, 1);
		} catch (IOException e) {
			// there were problems registering the sensor
			e.printStackTrace();
		}
	}

	// this method closes the sensor object opened in openSensor()
	final void closeSensor() {
		try {
			// the sensor is null where opening it failed
			if (sensor != null)
				sensor.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// draws a circle of radius r around (x0, y0)
	private static void drawCircle(Graphics g, int x0, int y0, int r) {
		// The bounding box is a 2r square at the top left of the centre, and a 360 degree sweep
		// closes the circle.
		g.drawArc(x0 - r, y0 - r, r * 2, r * 2, 0, 360);
	}

	// this method creates a empty colum to the right side of the buffer
	// image
	private void drawColumn(Graphics g, int width, int height, int alpha, int alphaSub) {
		// if the alpha channel is off
		if (alpha == 0) {
			// make it pure black
			g.setColor(0x0);
			// The column starts 3 px from the right edge, covering the 2 px just scrolled in plus
			// one more.
			g.fillRect(buffer.getWidth() - 3, 0, width, height);
		} else {
			// else create a black overlay with given transparency

			// prepare a int array for our colors
			int[] colors = new int[width * height];
			// fill it with black of the matching opacity
			for (int i = 0; i < colors.length; i++)
				colors[i] = (101 - alpha << 24);
			// then blit in the new little slice, as an image: MicroEmulator's drawRGB overwrites
			// instead of blending
			g.drawImage(Image.createRGBImage(colors, width, height, true), buffer.getWidth() - 3, 0,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	// and these are the variables we will need
	// our sensor object
	private SensorConnection sensor;

	// screen width and height
	private int canvasWidth, canvasHeight;

	// the coordinates for our nice curves
	private int channel0Y, channel1Y, channel2Y;

	// and the same as above but with 1 step delayed
	private int channel0PrevY, channel1PrevY, channel2PrevY;

	// the acceleration values in three dimensions
	private int accelX, accelY, accelZ;

	// temp vars to keep the previous acceleration values
	private int lastAccelX, lastAccelY, lastAccelZ;

	// whether display modes switch automatically
	private boolean autoMode;

	// whether the backlight is flashing
	private boolean flashing;

	// alpha of the overlay column
	private int alpha;

	// the number of frames flashed so far
	private int flashFrames;

	// output image
	private Image buffer;

	// graphics of the output image
	private Graphics bufferGraphics;

	// where we save the url
	private String sensorUrl;

	// the channel names
	private String[] channelNames = new String[3];

	// and the values of them
	private int[] accelValues = new int[3];

	// the y center line of the canvas
	private int centerY;

	// current display mode
	private int displayMode;
}
