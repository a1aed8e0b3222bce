package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API: the vibrator and the lights are devices, so this only
 * keeps what it is given.
 */
public class DeviceControl {

	public static int lightsLevel;
	public static int vibraFrequency;
	public static long vibraDuration;

	/**
	 * num is ignored here; Nokia sets only the light named by num.
	 */
	public static void setLights(int num, int level) {
		lightsLevel = level;
	}

	public static void startVibra(int frequency, long duration) {
		vibraFrequency = frequency;
		vibraDuration = duration;
	}
}
