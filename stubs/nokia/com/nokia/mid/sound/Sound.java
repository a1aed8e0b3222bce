package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API: the speaker is a device, so a sound only keeps its data
 * and whether it plays.
 */
public class Sound {

	byte[] data;
	int type, frequency, loops;
	long duration;
	public boolean playing;

	public Sound(int frequency, long duration) {
		this.frequency = frequency;
		this.duration = duration;
	}

	public Sound(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	/**
	 * This only records; Nokia plays the sound.
	 */
	public void play(int loops) {
		this.loops = loops;
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
