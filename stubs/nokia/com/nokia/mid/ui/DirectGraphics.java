/*
 * In this stub only an exact 90, 180 or 270 turns the pixels; the Nokia API's flip flags, alone or
 * added to a turn, are ignored and the pixels are drawn unturned.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone's Nokia UI API: draws 16-bit pixel arrays onto a Graphics, turned by 0,
 * 90, 180 or 270 degrees counter-clockwise and cut to the Graphics' clip.
 */
public class DirectGraphics {

	public static final int TYPE_USHORT_4444_ARGB = 4444;
	public static final int TYPE_USHORT_444_RGB = 444;

	Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format) {
		boolean turned = manipulation == 90 || manipulation == 270;
		int w = turned ? height : width, h = turned ? width : height;
		int[] argb = new int[w * h];
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int p = pixels[offset + j * scanlength + i];
				int a = format == TYPE_USHORT_4444_ARGB ? (p >> 12 & 0xf) * 0x11 : 0xff;
				int c = a << 24 | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11;
				if (manipulation == 90) {
					argb[(width - 1 - i) * w + j] = c;
				} else if (manipulation == 180) {
					argb[(height - 1 - j) * w + width - 1 - i] = c;
				} else if (manipulation == 270) {
					argb[i * w + height - 1 - j] = c;
				} else {
					argb[j * w + i] = c;
				}
			}
		}
		int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
		int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
		int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
		if (right > left && bottom > top) {
			g.drawRGB(argb, (top - y) * w + left - x, w, left, top, right - left, bottom - top, true);
		}
	}
}
