// Stand-in for the Mobile Sensor API (JSR-256), which no registry serves: the values of one channel
// in one callback.
package javax.microedition.sensor;

public final class Data {
	private final ChannelInfo channelInfo;
	private final int[] values;

	public Data(ChannelInfo channelInfo, int[] values) {
		this.channelInfo = channelInfo;
		this.values = values;
	}

	public ChannelInfo getChannelInfo() {
		return channelInfo;
	}

	public int[] getIntValues() {
		return values;
	}
}
