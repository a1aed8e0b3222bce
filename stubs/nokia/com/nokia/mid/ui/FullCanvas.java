package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API: a Canvas that covers the whole screen.
 */
public abstract class FullCanvas extends Canvas {

	/**
	 * addCommand is not refused here, unlike in Nokia's FullCanvas, which throws.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
