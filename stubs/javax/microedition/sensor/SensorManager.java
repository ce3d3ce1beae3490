// Stand-in for the Mobile Sensor API (JSR-256), which no registry serves: this phone has a single
// sensor, the accelerometer, with three int channels. Its samples come from a file; see
// org.microemu.cldc.sensor.Connection.
package javax.microedition.sensor;

public final class SensorManager {
	private static final SensorInfo ACCELEROMETER = new SensorInfo("sensor:acceleration",
			new ChannelInfo[] { new ChannelInfo("axis_x"), new ChannelInfo("axis_y"),
					new ChannelInfo("axis_z") });

	private SensorManager() {
	}

	// contextType null stands for any context
	public static SensorInfo[] findSensors(String quantity, String contextType) {
		if ("acceleration".equals(quantity))
			return new SensorInfo[] { ACCELEROMETER };
		return new SensorInfo[0];
	}
}
