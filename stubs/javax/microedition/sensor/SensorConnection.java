// Stand-in for the Mobile Sensor API (JSR-256), which no registry serves: an open sensor, as
// Connector.open hands it out.
package javax.microedition.sensor;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {
	void setDataListener(DataListener listener, int bufferSize);
}
