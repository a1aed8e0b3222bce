/*
 * Tests the name form that follows a finished race and the upload of its score to an in-process
 * HighscoreServer, reached through the JVM proxy properties that proxy() sets. The tests run in
 * name order and build on each other: a leaves Alice's entry at level 2, b and c add local entries
 * next to it, and d restarts the MIDlet and expects everything to come back. Each test ends on
 * FIRE so the next one starts from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighscoreTest {

	static HighscoreServer server;

	@BeforeClass
	public static void start() throws Exception {
		// The server binds the port that proxy() just reserved, so requests sent through the proxy
		// reach it. The seeded Zed 99999 entry is expected to stay ahead of every race score.
		server = new HighscoreServer(proxy());
		server.names.add("Zed");
		server.scores.add(99999);
		Phone.start();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/** Points the MIDlet's HTTP requests at a free port of this machine and returns it. */
	static int proxy() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		// The socket is closed before returning so the port is free for HighscoreServer to bind.
		socket.close();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	static void fill(String name, String email) throws Exception {
		((TextField) Phone.get(Phone.midlet, "nameField")).setString(name);
		((TextField) Phone.get(Phone.midlet, "emailField")).setString(email);
	}

	static void press(String command) throws Exception {
		// The command goes to the settings form, and the wait ends once the canvas runs
		// scoresThread. Test c relies on the ranking appearing whether the upload worked or not.
		Phone.display().commandAction((Command) Phone.get(Phone.midlet, command), (Form) Phone.get(Phone.midlet, "settingsForm"));
		Phone.waitFor("the ranking", new Phone.Check() {
			public boolean ok() throws Exception {
				return Phone.get(Phone.canvas, "scoresThread") != null;
			}
		});
	}

	static String entries() throws Exception {
		String[] names = (String[]) Phone.get(Phone.midlet, "entryNames");
		int[] scores = (int[]) Phone.get(Phone.midlet, "entryScores");
		String list = "";
		// The loop is bounded by entryCount rather than the array length, so unused slots are
		// skipped; two entries give for example "Zed 99999;Alice 1234; level 2".
		for (int i = 0; i < ((Integer) Phone.get(Phone.midlet, "entryCount")).intValue(); i++) {
			list += names[i] + " " + scores[i] + ";";
		}
		return list + " level " + Phone.get(Phone.midlet, "level");
	}

	@Test
	public void a_submitChecksTheFieldsThenShowsTheServersRanking() throws Exception {
		Phone.finish();
		fill("Al", "al@example.org");
		// The first submit is expected to be refused with an Alert; dismissing it must bring the
		// form back with dialogResult still 0.
		Phone.display().commandAction((Command) Phone.get(Phone.midlet, "submitCommand"), Phone.current());
		assertTrue(Phone.current() instanceof Alert);
		Phone.display().commandAction(Alert.DISMISS_COMMAND, Phone.current());
		Phone.waitFor("the form again", new Phone.Check() {
			public boolean ok() {
				return Phone.current() instanceof Form;
			}
		});
		assertEquals(0, ((Integer) Phone.get(Phone.midlet, "dialogResult")).intValue());
		fill("Alice", "alice7@example.org");
		press("submitCommand");
		// The server keeps its lists in rank order, so the new score sits after Zed's.
		assertEquals("[Zed, Alice]", server.names.toString());
		assertEquals("[99999, " + Phone.score() + "]", server.scores.toString());
		assertEquals("Zed 99999;Alice " + Phone.score() + "; level 2", entries());
		assertEquals("alice7@example.org", Phone.get(Phone.midlet, "email"));
		// FIRE leaves the ranking for the main menu, where the next Phone.finish starts a race.
		Phone.key(Phone.FIRE);
	}

	@Test
	public void b_cancelKeepsTheScoreOnlyInTheLocalList() throws Exception {
		Phone.finish();
		// Cancel uploads nothing, yet the score is still entered locally under the remembered name
		// Alice.
		press("cancelCommand");
		assertEquals(2, server.scores.size());
		assertTrue(entries().contains("Alice " + Phone.score() + ";"));
		assertTrue(entries().endsWith(" level 2"));
		Phone.key(Phone.FIRE);
	}

	@Test
	public void c_aFailedUploadKeepsTheLocalEntryAndShowsTheRanking() throws Exception {
		String before = entries();
		// Moving the proxy to a fresh free port where nothing listens makes this upload fail while
		// the server keeps its two scores.
		proxy();
		Phone.finish();
		fill("Bert", "bert@example.org");
		press("submitCommand");
		assertEquals(2, server.scores.size());
		assertTrue(entries().contains("Bert " + Phone.score() + ";"));
		// One more ";"-separated piece means exactly one new local entry.
		assertEquals(before.split(";").length + 1, entries().split(";").length);
		Phone.key(Phone.FIRE);
	}

	@Test
	public void d_entriesNameAndEmailSurviveARestart() throws Exception {
		String before = entries();
		// UP wraps the menu selection to its last item, Exit, so FIRE quits and the restart must
		// read the stored entries, name and email.
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);
		Phone.start();
		assertEquals(before, entries());
		assertEquals("Bert", Phone.get(Phone.midlet, "playerName"));
		assertEquals("bert@example.org", Phone.get(Phone.midlet, "email"));
	}
}
