/*
 * Test a, which runs first by name order, creates a plain file at a path inside the emulator's
 * store folder. This is expected to make the first save fail, so the MIDlet shows a Form titled
 * Error whose exit command ends it. The file is removed before that exit, and the second test then
 * launches normally and checks the main menu's five commands in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void a_failedFirstSaveShowsItsErrorWithAnExit() throws Exception {
		// Phone clears the home folder when it loads, so it loads before the store is blocked
		Class.forName("Phone");
		File store = new File("target/home/.microemulator/suite-null");
		store.getParentFile().mkdirs();
		store.createNewFile();
		Phone.launch();
		Phone.waitFor("the error", new Phone.Check() {
			public boolean ok() throws Exception {
				MIDlet m = MIDletBridge.getCurrentMIDlet();
				// The wait ends once the MIDlet has set email and is showing a Form.
				return m != null && m.getClass().getName().equals("HighScoreMidlet")
						&& Phone.get(m, "email") != null && Phone.current() instanceof Form;
			}
		});
		final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		Form form = (Form) Phone.current();
		assertEquals("Error", form.getTitle());
		// The blocking file is deleted before Exit so later launches find a usable store.
		store.delete();
		Phone.display().commandAction((Command) Phone.get(midlet, "exitCommand"), form);
		Phone.waitFor("the exit", new Phone.Check() {
			public boolean ok() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
	}

	@Test
	public void splashLoadsTheRaceAndShowsTheMainMenu() throws Exception {
		Phone.start();
		Object menu = Phone.canvas;
		assertTrue(Phone.get(menu, "loaded") == Boolean.TRUE);
		Command[] commands = (Command[]) Phone.get(menu, "_menu");
		String labels = "";
		for (int i = 0; i < commands.length; i++) {
			labels += commands[i].getLabel() + ",";
		}
		// This order fixes the indices that choose() in MenuTest and the UP-to-Exit step in
		// HighscoreTest rely on.
		assertEquals("Start,Highscores,Options,Help,Exit,", labels);
	}
}
