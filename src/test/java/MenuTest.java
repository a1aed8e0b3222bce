/*
 * Runs the main menu in the emulator through selection wrapping, the options toggles, help
 * scrolling, the empty highscore screen, and exit with restart. Tests f and g then build
 * HighScoreMidlet objects directly, without the emulator, to check entry insertion and the save
 * and load round trip. The tests share one running MIDlet and must run in name order, since each
 * one starts where the previous one left the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	static int selected() throws Exception {
		return ((Integer) Phone.get(Phone.canvas, "selectedIndex")).intValue();
	}

	static String label(int i) throws Exception {
		// _menu holds the commands of whichever menu is showing, so its labels change when the
		// options menu opens.
		return ((Command[]) Phone.get(Phone.canvas, "_menu"))[i].getLabel();
	}

	/**
	 * Pressing only DOWN is enough to reach any index because the selection wraps, as test a
	 * checks.
	 */
	static void choose(int index) throws Exception {
		while (selected() != index) {
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.FIRE);
	}

	@Test
	public void a_upAndDownWrapTheSelection() throws Exception {
		// From index 0, UP wraps to the last of the five main items. The final UP restores index 0
		// for the next test.
		Phone.key(Phone.UP);
		assertEquals(4, selected());
		Phone.key(Phone.DOWN);
		assertEquals(0, selected());
		Phone.key(Phone.DOWN);
		assertEquals("Highscores", ((Command) Phone.get(Phone.canvas, "selectedCommand")).getLabel());
		Phone.key(Phone.UP);
	}

	@Test
	public void b_optionsFlipTheirFlagsAndLabels() throws Exception {
		choose(2);
		// Each option label names the action it would take, so an enabled sound reads "Sound off".
		assertEquals("Sound off,Vibration off,Light off,Back", label(0) + "," + label(1) + "," + label(2) + "," + label(3));
		for (int i = 0; i < 3; i++) {
			choose(i);
		}
		assertEquals("Sound on,Vibration on,Light on", label(0) + "," + label(1) + "," + label(2));
		assertEquals(Boolean.FALSE, Phone.get(Phone.midlet, "soundEnabled"));
		assertEquals(Boolean.FALSE, Phone.get(Phone.midlet, "vibrationEnabled"));
		assertEquals(Boolean.FALSE, Phone.get(Phone.midlet, "lightEnabled"));
		for (int i = 0; i < 3; i++) {
			choose(i);
		}
		assertEquals("Sound off,Vibration off,Light off", label(0) + "," + label(1) + "," + label(2));
		assertEquals(Boolean.TRUE, Phone.get(Phone.midlet, "vibrationEnabled"));
		// Index 3 of the options menu is Back, and it returns to the main menu whose first item is
		// Start.
		choose(3);
		assertEquals("Start", label(0));
	}

	@Test
	public void c_helpScrollsWithinTheTextAndFireGoesBack() throws Exception {
		choose(3);
		assertTrue(Phone.get(Phone.canvas, "helpThread") != null);
		// MIDlet-Version comes from target/race.jad, which Phone passes to the emulator with
		// --propertiesjad.
		assertEquals("1.0.0", Phone.midlet.getClass().getMethod("getAppProperty", String.class).invoke(Phone.midlet, "MIDlet-Version"));
		Phone.key(Phone.DOWN);
		// Scrolling is done by the help thread, so the test waits half a second before reading
		// helpScroll.
		Thread.sleep(500);
		int bottom = ((Integer) Phone.get(Phone.canvas, "helpScroll")).intValue();
		assertTrue(bottom > 0);
		Phone.key(Phone.UP);
		Thread.sleep(500);
		assertEquals(0, ((Integer) Phone.get(Phone.canvas, "helpScroll")).intValue());
		Phone.key(Phone.FIRE);
		assertTrue(Phone.get(Phone.canvas, "menuThread") != null);
	}

	@Test
	public void d_highscoresWithoutEntriesShowTheMessageOnTwoLines() throws Exception {
		choose(1);
		assertTrue(Phone.get(Phone.canvas, "scoresThread") != null);
		Image screen = (Image) Phone.get(Phone.canvas, "backbuffer");
		int[] row = new int[128];
		int lines = 0;
		boolean before = false;
		// Counts text lines as runs of consecutive rows that hold at least one pixel of the
		// message colour. The alpha byte is masked off before comparing. For example, rows 40 to
		// 47 and 52 to 59 count as 2.
		for (int y = 0; y < 128; y++) {
			screen.getRGB(row, 0, 128, 0, y, 128, 1);
			boolean text = false;
			for (int x = 0; x < 128; x++) {
				text |= (row[x] & 0xffffff) == 0xB03C3D;
			}
			if (text && !before) {
				lines++;
			}
			before = text;
		}
		assertEquals(2, lines);
		Phone.key(Phone.SOFT);
		assertTrue(Phone.get(Phone.canvas, "menuThread") != null);
	}

	@Test
	public void e_exitStoresTheSettingsThatARestartBringsBack() throws Exception {
		// Opens Options, turns sound off, goes Back and chooses Exit, which must destroy the
		// running MIDlet.
		choose(2);
		choose(0);
		choose(3);
		choose(4);
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
		Phone.start();
		assertEquals(Boolean.FALSE, Phone.get(Phone.midlet, "soundEnabled"));
		choose(2);
		assertEquals("Sound on", label(0));
		// The false argument requires the store to exist already. The save on exit is expected to
		// leave exactly one record.
		RecordStore store = RecordStore.openRecordStore("DataHS2002", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}

	static HighScoreMidlet localMidlet() {
		// Ids 0 to 299 get "text id" placeholders, so message lookups in that range find a string
		// without loading the resource file.
		HighScoreMidlet m = new HighScoreMidlet();
		for (int id = 0; id < 300; id++) {
			m.messages.put(new Integer(id), "text " + id);
		}
		m.resetEntries();
		return m;
	}

	@Test
	public void f_insertEntryKeepsTheBestFiveInOrder() {
		HighScoreMidlet m = localMidlet();
		int[] scores = {300, 500, 100, 400, 200};
		for (int i = 0; i < scores.length; i++) {
			// Entries stay sorted from best to worst whatever the insertion order.
			assertTrue(m.insertEntry(scores[i], "p" + scores[i]));
		}
		assertEquals("p500 p400 p300 p200 p100", m.entryNames[0] + " " + m.entryNames[1] + " " + m.entryNames[2]
				+ " " + m.entryNames[3] + " " + m.entryNames[4]);
		// Once the table holds five entries, 450 goes in second and pushes out 100. A score of
		// 200, equal to the lowest, is refused and leaves the table unchanged.
		assertTrue(m.insertEntry(450, "new"));
		assertEquals(5, m.entryCount);
		assertEquals("new", m.entryNames[1]);
		assertEquals(200, m.entryScores[4]);
		assertFalse(m.insertEntry(200, "low"));
		assertEquals(200, m.entryScores[4]);
		// filterName keeps letters, digits and the characters . _ - @, and drops the space and the
		// "!".
		assertEquals("Ann.B_x-y@z42", m.filterName("Ann.B_x-y@z 42!"));
	}

	@Test
	public void g_savedDataLoadsBackAfterEverySave() throws Exception {
		// loadData is private, so it is reached by reflection.
		java.lang.reflect.Method loadData = HighScoreMidlet.class.getDeclaredMethod("loadData");
		loadData.setAccessible(true);
		HighScoreMidlet m = localMidlet();
		m.insertEntry(700, "Ann");
		m.insertEntry(900, "Bob");
		m.level = 3;
		m.playerName = "Carl";
		for (int i = 1; i <= 12; i++) {
			m.bestScore = i;
			// Each of the twelve rounds changes bestScore and the setting's length, from "011" to
			// "0112", and every round is read back by a fresh MIDlet. This shows that putSetting
			// with true writes the whole data set, not only the setting.
			m.putSetting("cfg", "01" + i, true);
			HighScoreMidlet loaded = localMidlet();
			loadData.invoke(loaded);
			assertEquals(i, loaded.bestScore);
			assertEquals("01" + i, loaded.getSetting("cfg"));
			assertEquals("Bob 900 Ann 700", loaded.entryNames[0] + " " + loaded.entryScores[0] + " "
					+ loaded.entryNames[1] + " " + loaded.entryScores[1]);
			assertEquals(2, loaded.entryCount);
			assertEquals(3, loaded.level);
			assertEquals("Carl", loaded.playerName);
		}
	}
}
