/*
 * Shows a full-screen splash that draws a progress bar onto an offscreen logo image and repaints
 * it every 100 ms on its own thread. start() launches the loop, setProgress() sets the percentage
 * the loop reads, and stop() ends it. paint() only copies the offscreen image to the screen.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable {

    Image logo;
    int progress = 0;
    Thread t;
    HighScoreMidlet midlet;
    int trackColor = 0x00ffffff;
    int barColor = 0x000000ff;

    public SplashCanvas(HighScoreMidlet midlet) {
        this.midlet = midlet;
    }

    public void setColors(int barColor, int trackColor) {
        this.barColor = barColor;
        this.trackColor = trackColor;
    }

    public void start() {
        try {
            t = new Thread(this); //Use 'this' as a Runnable
            t.start();
        } catch (Exception e) {
            Display.getDisplay(midlet).setCurrent(new Alert("title.start",
                    e.toString(), null, AlertType.ERROR));
        }
    }

    public void stop() {
        // The loop checks this field on each pass, so it exits after finishing at most one more
        // frame.
        t = null;
    }

    public void setProgress(int percentage) {
        midlet.setLight(true);
        progress = percentage;
    }

    public void run() {
        int width = getWidth();
        int height = getHeight();
        logo = midlet.getOffscreenImage(this);
        RaceCanvas.loadImage("/logo.gif", logo);
        int i = 0;
        midlet.setLight(true);
        Graphics g = logo.getGraphics();
        DirectUtils.getDirectGraphics(g);
        // Redraw the progress bar until stop() clears the thread reference
        while (t == Thread.currentThread()) {
            // With width 128 and progress 50, l = 2 + 124*50/100 = 64, so the bar covers x 2..63
            // and the track covers x 64..125.
            int l = 2 + (width - 4) * progress / 100;
            g.setColor(barColor);
            g.fillRect(2, height - 12, l - 2, 10);
            g.setColor(trackColor);
            g.fillRect(l, height - 12, width - 2 - l, 10);
            repaint();
            serviceRepaints();
            i++;
            // The first frame is already on screen here, so the worker starts only once the splash
            // is visible.
            if (i == 1) {
                midlet.startWorker();
            }
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
        }
    }

    public void paint(Graphics g) {
        try {
            // logo stays null until run() creates it, so earlier paints draw nothing.
            if (isShown() && logo != null) {
                g.drawImage(logo, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
        } catch (Exception e) {
            Display.getDisplay(midlet).setCurrent(new Alert("title.paint",
                    e.toString(), null, AlertType.ERROR));
        }
    }
}
