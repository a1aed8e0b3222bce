/*
 * Two tests drive a real race in the emulator: one leaves it with the soft key and resumes it, the
 * other finishes it and checks the score formula. start presses FIRE on the main menu so that test
 * a begins inside a race. The remaining tests build a RaceCanvas directly through localCanvas and
 * call its angle, collision, speed, checkpoint, power-up and GIF methods on a loaded track, with
 * no emulator screen involved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.key(Phone.FIRE);
	}

	@Test
	public void a_theSoftKeyLeavesTheRaceAndTheMenuResumesIt() throws Exception {
		// race(3) returns with the car still moving, so FIRE on Resume may let one more checkpoint
		// pass before the count is read again.
		Phone.race(3);
		Phone.key(Phone.SOFT);
		int passed = ((byte[]) Phone.get(Phone.canvas, "checkpointsPassed"))[0];
		byte lap = ((byte[]) Phone.get(Phone.canvas, "lap_num"))[0];
		assertTrue(Phone.get(Phone.canvas, "menuThread") != null);
		assertEquals("Resume", ((Command[]) Phone.get(Phone.canvas, "_menu"))[0].getLabel());
		Phone.key(Phone.FIRE);
		assertTrue(Phone.get(Phone.canvas, "gameThread") != null);
		int now = ((byte[]) Phone.get(Phone.canvas, "checkpointsPassed"))[0];
		assertTrue(passed >= 3 && (now == passed || now == passed + 1));
		assertEquals(lap, ((byte[]) Phone.get(Phone.canvas, "lap_num"))[0]);
		assertEquals(Boolean.TRUE, Phone.get(Phone.canvas, "race_started"));
	}

	@Test
	public void b_theRaceDrivenToTheFinishIsScored() throws Exception {
		// SOFT leaves the race running from test a, and the FIRE in finish then picks the first
		// item, Resume, before driving to the finish.
		Phone.key(Phone.SOFT);
		Phone.finish();
		assertTrue(Phone.score() > 0);
		int seconds = (int) ((((Long) Phone.get(Phone.canvas, "timeEnded")).longValue()
				- ((Long) Phone.get(Phone.canvas, "timeStarted")).longValue()) / 1000);
		int position = ((Integer) Phone.get(Phone.canvas, "posNum")).intValue();
		int crashes = ((Byte) Phone.get(Phone.canvas, "crashedCars")).intValue();
		// Worked example: with position 2, 3 crashes and 150 s, the score is 150 + 4000 + 50 * 20
		// = 5150. Seconds are truncated, and any time past 200 s adds nothing.
		assertEquals(crashes * 50 + new int[] {6000, 4000, 2000, 500}[position - 1] + Math.max(0, 200 - seconds) * 20, Phone.score());
	}

	static RaceCanvas localCanvas() {
		HighScoreMidlet m = MenuTest.localMidlet();
		// The canvas is given an empty four-slot optionCommands and is set as listScreen before
		// res.raw is loaded through the splash canvas.
		m.optionCommands = new Command[4];
		RaceCanvas race = new RaceCanvas(m);
		m.listScreen = race;
		HighScoreMidlet.loadResourceFile(m, "/res.raw");
		race.loadResources(new SplashCanvas(m));
		assertTrue(race.loaded);
		return race;
	}

	static void putCar(RaceCanvas race, int car, int column, int row) {
		// Places the car at the centre of map cell (column, row), 1536 units per cell, minus the
		// 224 offset that carX and carY carry.
		race.carX[car] = column * 1536 + 768 - 224;
		race.carY[car] = row * 1536 + 768 - 224;
	}

	@Test
	public void c_anglesAndMagnitudes() {
		RaceCanvas race = localCanvas();
		int[][] vectors = {{100, 0}, {70, -70}, {0, -100}, {-70, -70}, {-100, 0}, {-70, 70}, {0, 100}, {70, 70}};
		for (int i = 0; i < vectors.length; i++) {
			int angle = race.computeAngle(vectors[i][0], vectors[i][1], 100);
			// Angles run 256 per turn, so the eight compass vectors are 32 apart. The check
			// accepts a difference of -2..+2 modulo 256; for example, 254 expected as 0 gives (254
			// + 258) % 256 = 0.
			assertTrue("angle " + angle + " for " + i * 32, ((angle - i * 32) % 256 + 258) % 256 <= 4);
		}
		// A zero magnitude gives angle 0.
		assertEquals(0, race.computeAngle(5, 5, 0));
		// The 3-4-5 triangle gives exactly 50 in either order and with either sign.
		assertEquals(50, RaceCanvas.approxMagnitude(30, -40));
		assertEquals(50, RaceCanvas.approxMagnitude(-40, 30));
	}

	@Test
	public void d_collisionsExchangeVelocitiesAndPushTheCarsApart() {
		RaceCanvas race = localCanvas();
		race.mass[0] = race.mass[1] = 100;
		race.carX[1] = race.carX[0] + 300;
		race.carY[1] = race.carY[0];
		race.carVelX[0] = race.carVel[0] = 20;
		race.carVelY[0] = race.carVelX[1] = race.carVelY[1] = race.carVel[1] = 0;
		int x0 = race.carX[0], x1 = race.carX[1];
		// With equal masses 300 apart, the moving car stops, the other takes its 20, and the two
		// are pushed apart.
		race.collideCars(0, 1);
		assertEquals(0, race.carVelX[0]);
		assertEquals(20, race.carVelX[1]);
		assertTrue(race.carX[0] < x0 && race.carX[1] > x1);
		// At 500 apart no collision happens, so the velocities stay as they are.
		race.carX[1] = race.carX[0] + 500;
		race.collideCars(0, 1);
		assertEquals(20, race.carVelX[1]);
	}

	@Test
	public void e_brakingBelowZeroReversesAndThrustStopsAtMaxSpeed() {
		RaceCanvas race = localCanvas();
		race.direction[0] = 0;
		race.carVelX[0] = race.carVelY[0] = race.carVel[0] = 0;
		// Direction 0 points along +x, so braking from a standstill reverses the car with a
		// negative x velocity.
		race.pressSpeed(0, -10);
		assertTrue(race.reversing[0]);
		assertTrue(race.carVelX[0] < 0);
		race.pressSpeed(0, 15);
		assertFalse(race.reversing[0]);
		race.carVelX[0] = race.carVel[0] = race.maxSpeed[0];
		race.pressSpeed(0, 10);
		assertEquals(race.maxSpeed[0], race.carVelX[0]);
	}

	@Test
	public void f_checkpointsCountOnlyInOrderAndTheLineCountsALap() {
		RaceCanvas race = localCanvas();
		// The test expects cell (10, 2) to leave the car on checkpoint 34 with none passed, and
		// the next cell down to count checkpoint 1 and set show_lap_visited.
		putCar(race, 0, 10, 2);
		race.updateCar(0);
		assertEquals(34, race.checkpoint[0]);
		assertEquals(0, race.checkpointsPassed[0]);
		putCar(race, 0, 10, 3);
		race.updateCar(0);
		assertEquals(1, race.checkpoint[0]);
		assertEquals(1, race.checkpointsPassed[0]);
		assertTrue(race.show_lap_visited);
		// The player has 5 checkpoints against 6, 4 and 7 for the others, so two cars are ahead
		// and the position is 3.
		race.checkpointsPassed = new byte[] {5, 6, 4, 7};
		race.updatePosition(0);
		assertEquals(3, race.posNum);
		// Once the player has finished, posNum stays at 3 even though car 2 moves ahead.
		race.player_is_finished = true;
		race.checkpointsPassed[2] = 9;
		race.updatePosition(0);
		assertEquals(3, race.posNum);
	}

	@Test
	public void g_eachPowerUpChangesTheCarUntilItIsCleared() {
		RaceCanvas race = localCanvas();
		putCar(race, 0, 10, 2);
		// Tiles are 307 units square and trackWidth tiles make one row; this picks the tile under
		// the car.
		int tile = (race.carX[0] + 4) / 307 + race.trackWidth * ((race.carY[0] + 4) / 307);
		int speed = race.maxSpeed[0], mass = race.mass[0], accel = race.accel[0];
		boolean[] seen = new boolean[4];
		// Writing 80 into that tile makes updateCar apply a randomly chosen mode and write 78
		// there. The loop repeats, up to 200 times, until modes 1, 2 and 3 have all been seen.
		for (int i = 0; i < 200 && !(seen[1] && seen[2] && seen[3]); i++) {
			race.trackTiles[tile] = 80;
			race.updateCar(0);
			assertEquals(78, race.trackTiles[tile]);
			assertTrue(race.powerupEnd[0] > System.currentTimeMillis() + 9000);
			int mode = race.carMode[0];
			seen[mode] = true;
			// Mode 1 gives 1.5 times the top speed, mode 2 doubles the mass and mode 3 doubles the
			// acceleration. clearPowerup restores all three values.
			assertEquals(mode == 1 ? speed * 3 / 2 : speed, race.maxSpeed[0]);
			assertEquals(mode == 2 ? mass * 2 : mass, race.mass[0]);
			assertEquals(mode == 3 ? accel * 2 : accel, race.accel[0]);
			race.clearPowerup(0);
			assertEquals(0, race.carMode[0]);
			assertEquals(speed, race.maxSpeed[0]);
			assertEquals(mass, race.mass[0]);
			assertEquals(accel, race.accel[0]);
		}
		assertTrue(seen[1] && seen[2] && seen[3]);
		assertEquals(0, race.crashedCars);
		// A tile value of 84 counts one crash and leaves the car in mode 0.
		race.trackTiles[tile] = 84;
		race.updateCar(0);
		assertEquals(1, race.crashedCars);
		assertEquals(0, race.carMode[0]);
	}

	@Test
	public void h_decodeGifReadsPixelsAndTheTrailer() {
		localCanvas();
		byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 2, 0, 2, 0, (byte) 0x81, 0, 0,
				(byte) 0xff, 0, 0, 0, (byte) 0xff, 0, 0, 0, (byte) 0xff, 0x10, 0x20, 0x30,
				0x21, (byte) 0xf9, 4, 1, 0, 0, 3, 0, 0x2c, 0, 0, 0, 0, 2, 0, 2, 0, 0, 2, 3, 0x44, 0x34, 5, 0, 0x3b};
		short[] pixels = (short[]) RaceCanvas.decodeGif(new ByteArrayInputStream(gif), false, null);
		// The expected array holds the result decodeGif returns for this hand-built image.
		assertArrayEquals(new short[] {(short) 0xff00, (short) 0xf0f0, (short) 0xf00f, 0, 2, 2, 1}, pixels);
		gif[43] = 1;
		// After byte 43 is changed, decodeGif returns null rather than throwing.
		assertNull(RaceCanvas.decodeGif(new ByteArrayInputStream(gif), false, null));
	}
}
