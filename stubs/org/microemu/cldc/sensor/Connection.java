// Stand-in for the phone's accelerometer behind the Mobile Sensor API (JSR-256): MicroEmulator's
// Connector opens each sensor: URL with this class. Once a listener is set, it replays the file
// named by the system property sensor.samples, one sample "x y z" a line, about twenty samples a
// second, starting over after the last line, until the connection is closed. Without the property
// it sends nothing.
package org.microemu.cldc.sensor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorManager;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, SensorConnection {
	private volatile boolean closed;

	public javax.microedition.io.Connection open(String name) throws IOException {
		return this;
	}

	public void setDataListener(final DataListener listener, int bufferSize) {
		final String file = System.getProperty("sensor.samples");
		if (file == null)
			return;
		final ChannelInfo[] channels = SensorManager.findSensors("acceleration", null)[0]
				.getChannelInfos();
		Thread sender = new Thread() {
			public void run() {
				try {
					Vector samples = read(file);
					for (int i = 0; !closed; i = (i + 1) % samples.size()) {
						int[] sample = (int[]) samples.elementAt(i);
						Data[] data = new Data[channels.length];
						for (int c = 0; c < data.length; c++)
							data[c] = new Data(channels[c], new int[] { sample[c] });
						listener.dataReceived(Connection.this, data, false);
						Thread.sleep(50);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		sender.setDaemon(true);
		sender.start();
	}

	// the samples of the file, one for each non-blank line
	private static Vector read(String file) throws IOException {
		Vector samples = new Vector();
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			for (String line = in.readLine(); line != null; line = in.readLine())
				if (line.trim().length() > 0) {
					String[] values = line.trim().split("\\s+");
					samples.addElement(new int[] { Integer.parseInt(values[0]),
							Integer.parseInt(values[1]), Integer.parseInt(values[2]) });
				}
		} finally {
			in.close();
		}
		return samples;
	}

	public void close() {
		closed = true;
	}
}
