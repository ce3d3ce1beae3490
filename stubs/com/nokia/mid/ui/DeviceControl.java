// Stand-in for the Nokia UI API's backlight control, which no registry serves, on a machine with
// no phone backlight: it keeps each light's level and prints a line such as "backlight 0: 100"
// whenever a level changes.
package com.nokia.mid.ui;

import java.util.Hashtable;

public class DeviceControl {
	private static final Hashtable levels = new Hashtable();

	private DeviceControl() {
	}

	public static synchronized void setLights(int num, int level) {
		Integer old = (Integer) levels.put(new Integer(num), new Integer(level));
		if (old == null || old.intValue() != level)
			System.out.println("backlight " + num + ": " + level);
	}
}
