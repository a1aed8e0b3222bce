import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in MicroEmulator, as a player would from the jar and the JAD, and
 * presses its keys.
 */
public class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

	static {
		File home = new File("target/home");
		System.setProperty("user.home", home.getAbsolutePath());
		try {
			Object[] files = Files.walk(new File(home, ".microemulator").toPath()).sorted(Comparator.reverseOrder()).toArray();
			for (int i = 0; i < files.length; i++) {
				Files.delete((Path) files[i]);
			}
		} catch (IOException e) {
		}
	}

	static MIDlet start() throws Exception {
		new Thread() {
			public void run() {
				Headless.main(new String[] {"--resizableDevice", "128", "128", "--rms", "file",
						"--appclasspath", "target/classes", "--propertiesjad", "target/race.jad", "HighScoreMidlet"});
			}
		}.start();
		waitFor("the main menu", new Check() {
			public boolean ok() throws Exception {
				MIDlet m = MIDletBridge.getCurrentMIDlet();
				return m != null && m.getClass().getName().equals("HighScoreMidlet")
						&& get(get(m, "listScreen"), "menuThread") != null && current() == get(m, "listScreen");
			}
		});
		return MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display() {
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
		for (long end = System.currentTimeMillis() + 30000; !check.ok(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + what + " within 30 s");
			}
		}
	}
}
