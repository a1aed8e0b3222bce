import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashLoadsTheRaceAndShowsTheMainMenu() throws Exception {
		MIDlet midlet = Phone.start();
		Object menu = Phone.get(midlet, "listScreen");
		assertTrue(Phone.get(menu, "loaded") == Boolean.TRUE);
		Command[] commands = (Command[]) Phone.get(menu, "_menu");
		String labels = "";
		for (int i = 0; i < commands.length; i++) {
			labels += commands[i].getLabel() + ",";
		}
		assertEquals("Start,Highscores,Options,Help,Exit,", labels);
	}
}
