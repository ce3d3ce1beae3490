// Stand-in for the Mobile Sensor API (JSR-256), which no registry serves: what a found sensor is
// and where it is opened.
package javax.microedition.sensor;

public final class SensorInfo {
	private final String url;
	private final ChannelInfo[] channelInfos;

	public SensorInfo(String url, ChannelInfo[] channelInfos) {
		this.url = url;
		this.channelInfos = channelInfos;
	}

	public String getUrl() {
		return url;
	}

	public ChannelInfo[] getChannelInfos() {
		return channelInfos;
	}
}
