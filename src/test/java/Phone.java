/*
 * Sets up a fresh emulator home, launches the MIDlet headless from the build output, and keeps
 * handles to the current MIDlet and its listScreen canvas. The tests read these through the
 * reflective get. start waits for a new MIDlet instance, so each call replaces midlet and canvas
 * after a restart. key sends a press and a release and then pauses so the game threads can react.
 * race steers car 0 by reading its position and heading from the canvas, and finish builds on it
 * to reach the name form.
 */
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in MicroEmulator, as a player would from the jar and the JAD, and
 * presses its keys.
 */
public class Phone {

	/**
	 * These are the key codes handed to the emulator's display. Digit keys are sent as the
	 * characters '1', '2', '3' and '5'.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, SOFT = -6;

	static {
		File home = new File("target/home");
		// user.home must be set before the emulator starts so that its .microemulator store lands
		// under target/home.
		System.setProperty("user.home", home.getAbsolutePath());
		try {
			// Reverse order deletes each file before its folder. On a first run the folder is
			// missing, and the resulting IOException is ignored.
			Object[] files = Files.walk(new File(home, ".microemulator").toPath()).sorted(Comparator.reverseOrder()).toArray();
			for (int i = 0; i < files.length; i++) {
				Files.delete((Path) files[i]);
			}
		} catch (IOException e) {
		}
	}

	static MIDlet midlet;
	static Object canvas;

	static void launch() {
		// The emulator runs on its own thread so the test can go on while it runs.
		new Thread() {
			public void run() {
				Headless.main(new String[] {"--resizableDevice", "128", "128", "--rms", "file",
						"--appclasspath", "target/classes", "--propertiesjad", "target/race.jad", "HighScoreMidlet"});
			}
		}.start();
	}

	static void start() throws Exception {
		launch();
		waitFor("the main menu", new Check() {
			public boolean ok() throws Exception {
				MIDlet m = MIDletBridge.getCurrentMIDlet();
				// The m != midlet check makes a restart wait for the new instance instead of
				// matching the old one. The menu counts as ready only once it has a selected
				// command and is the current screen.
				return m != null && m != midlet && m.getClass().getName().equals("HighScoreMidlet")
						&& get(get(m, "listScreen"), "selectedCommand") != null && current() == get(m, "listScreen");
			}
		});
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = get(midlet, "listScreen");
	}

	static DisplayAccess display() {
		// This uses the MIDlet that is current at call time, not the stored midlet field.
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static void key(int code) throws Exception {
		display().keyPressed(code);
		display().keyReleased(code);
		Thread.sleep(250);
	}

	static Object get(Object o, String name) throws Exception {
		if (o == null) {
			return null;
		}
		// A Class argument reads static fields. The walk up the superclasses finds inherited
		// fields. A null object gives null, so chained lookups yield null while the inner field is
		// unset.
		for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		// Polls every 50 ms for up to 30 s.
		for (long end = System.currentTimeMillis() + 30000; !check.ok(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + what + " within 30 s");
			}
		}
	}

	static int score() throws Exception {
		return ((Integer) get(canvas, "score")).intValue();
	}

	static int[] ints(String name) throws Exception {
		return (int[]) get(canvas, name);
	}

	/**
	 * Drives car 0 of the running race with the throttle held, steering toward the
	 * cell of its next checkpoint, until the player has finished or has passed that many checkpoints.
	 */
	static void race(int checkpoints) throws Exception {
		byte[][] map = (byte[][]) get(canvas, "checkpointMap");
		for (long end = System.currentTimeMillis() + 240000; get(canvas, "player_is_finished") == Boolean.FALSE
				&& ((byte[]) get(canvas, "checkpointsPassed"))[0] < checkpoints; Thread.sleep(15)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the race did not finish");
			}
			// This is the number of the next checkpoint, wrapping after 34: checkpoint 5 gives 6,
			// and 34 gives 1.
			int next = ints("checkpoint")[0] % 34 + 1;
			// carX and carY are stored 224 below the point that is compared with cell centres, as
			// RaceTest.putCar also assumes. Cells are 1536 units wide, so a cell's centre is 768
			// in, and the last matching cell wins.
			int x = ints("carX")[0] + 224, y = ints("carY")[0] + 224, tx = 0, ty = 0;
			for (int row = 0; row < map.length; row++) {
				for (int col = 0; col < map[row].length; col++) {
					if (map[row][col] == next) {
						tx = col * 1536 + 768;
						ty = row * 1536 + 768;
					}
				}
			}
			// The y difference is reversed because screen y grows downward, and the angle is
			// scaled to 256 units per turn: a target straight right gives 0, straight up gives 64.
			int aim = (int) Math.round(Math.atan2(y - ty, tx - x) * 128 / Math.PI);
			// This wraps the difference into -128..127. For example, aim 10 and direction 250 give
			// (-240 % 256 + 384) % 256 - 128 = 16, so '1' is pressed.
			int turn = ((aim - ints("direction")[0]) % 256 + 384) % 256 - 128;
			display().keyReleased(0);
			// The band of ±6 units, about 8 degrees, sends '2' so the car does not weave around
			// its course.
			display().keyPressed(turn > 6 ? '1' : turn < -6 ? '3' : '2');
		}
		// The key is released at the end so nothing stays held after the race.
		display().keyReleased(0);
	}

	/**
	 * Starts a race from the main menu, drives it to the finish, waits for the bonus total and
	 * presses a key for the name form.
	 */
	static void finish() throws Exception {
		key(FIRE);
		race(1000);
		waitFor("the total", new Check() {
			public boolean ok() throws Exception {
				return ((Byte) get(canvas, "stage")).intValue() == 32;
			}
		});
		// There is a short pause after stage reaches 32 before '5' is pressed for the name form.
		Thread.sleep(300);
		key('5');
		waitFor("the name form", new Check() {
			public boolean ok() {
				return current() instanceof Form;
			}
		});
	}
}
