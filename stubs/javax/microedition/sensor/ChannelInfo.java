// Stand-in for the Mobile Sensor API (JSR-256), which no registry serves: one channel of a sensor.
package javax.microedition.sensor;

public final class ChannelInfo {
	private final String name;

	public ChannelInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
