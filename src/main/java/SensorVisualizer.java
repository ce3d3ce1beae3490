import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// This is the main MIDlet which runs. It will setup the main canvas
// for the sensor api.
public class SensorVisualizer extends MIDlet {
	private Display d;
	private SensorCanvas sc;

	public void startApp() {
		// Every call to startApp builds a fresh canvas, and with it opens the sensor again.
		sc = new SensorCanvas();
		d = Display.getDisplay(this);
		d.setCurrent(sc);
	}

	public void pauseApp() {
		// The canvas that startApp builds on resume opens the sensor again.
		sc.closeSensor();
	}

	public void destroyApp(boolean unconditional) {
		// destroyApp may come before startApp has built a canvas
		if (sc != null)
			sc.closeSensor();
	}
}
