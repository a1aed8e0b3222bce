import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class StartTest {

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
		assertEquals("Start,Highscores,Options,Help,Exit,", labels);
	}
}
