/*
 * Drives the key recorder through a Canvaz subclass whose game key handlers log each press and
 * release that reaches the game. The run key is 35. With RunRec false, pressing it starts and
 * stops recording; with RunRec true, it starts and stops playback in endless (0), timed (1) or
 * counted (2) mode. The tests rely on real sleeps, so their bounds leave room for timing.
 */
package teldetec.microedition.lcdui;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class RecorderTest {
	/**
	 * A log of "P<code> " and "R<code> " entries for the key events the game receives; the run key
	 * never appears in it.
	 */
	private final StringBuffer keys = new StringBuffer();
	private Canvaz canvas;

	@Before
	public void setUp() {
		Phone.start();
		// Run_val "35" makes key 35 the run key for every test.
		MIDhack.Config_val = "42";
		MIDhack.Run_val = "35";
		MIDhack.Script_time = "10";
		MIDhack.shield = true;
		canvas = new Canvaz() {
			protected void KeyPressed(int keyCode) {
				keys.append('P').append(keyCode).append(' ');
			}

			protected void KeyReleased(int keyCode) {
				keys.append('R').append(keyCode).append(' ');
			}
		};
	}

	private void tap(int keyCode, long hold) throws InterruptedException {
		canvas.keyPressed(keyCode);
		Thread.sleep(hold);
		canvas.keyReleased(keyCode);
	}

	@Test
	public void recordingWritesKeyHoldAndGap() throws Exception {
		MIDhack.RunRec = false;
		tap(35, 0);
		tap(50, 60);
		Thread.sleep(40);
		tap(52, 0);
		Thread.sleep(30);
		// The second press of the run key ends recording and writes the script as "key@hold|gap"
		// entries joined by commas.
		canvas.keyPressed(35);
		assertTrue(MIDhack.Script, MIDhack.Script.matches("50@\\d+\\|\\d+,52@\\d+\\|\\d+"));
		// The first entry is "50@hold|gap". substring(3) drops "50@", and the hold (at least 60
		// ms) and the gap before key 52 (at least 40 ms) are checked.
		String[] first = new Rms().split(new Rms().split(MIDhack.Script, ",")[0].substring(3), "|");
		assertTrue(Integer.parseInt(first[0]) >= 60);
		assertTrue(Integer.parseInt(first[1]) >= 40);
		assertEquals("P50 R50 P52 R52 ", keys.toString());
	}

	@Test
	public void countedPlaybackRunsTheScriptTwice() throws Exception {
		MIDhack.RunRec = true;
		// Counted mode with DoTime "2" plays the two-key script twice and then clears runORstop.
		MIDhack.WX_YX = 2;
		MIDhack.DoTime = "2";
		MIDhack.Script = "50@5|5,52@5|5";
		tap(35, 0);
		// A real key is shielded from the game during playback.
		tap(49, 0);
		Thread.sleep(600);
		// Only the press is shielded; the release still reaches the game.
		assertEquals("P50 R50 P52 R52 P50 R50 P52 R52 ", keys.toString().replaceFirst("R49 ", ""));
		assertFalse(canvas.runORstop);
	}

	@Test
	public void endlessPlaybackStopsOnTheRunKey() throws Exception {
		MIDhack.RunRec = true;
		// Endless mode repeats the script until the run key is pressed again.
		MIDhack.WX_YX = 0;
		MIDhack.Script = "50@5|5";
		tap(35, 0);
		Thread.sleep(300);
		tap(35, 0);
		Thread.sleep(100);
		int played = keys.length();
		assertTrue(keys.toString(), keys.toString().startsWith("P50 R50 P50 R50 P50 R50 "));
		Thread.sleep(200);
		assertEquals(played, keys.length());
	}

	@Test
	public void timedPlaybackStopsAfterItsSeconds() throws Exception {
		MIDhack.RunRec = true;
		// Timed mode stops once DoTime seconds have passed, here one second.
		MIDhack.WX_YX = 1;
		MIDhack.DoTime = "1";
		MIDhack.Script = "50@5|5";
		tap(35, 0);
		Thread.sleep(1300);
		int played = keys.length();
		assertTrue(played > 0);
		assertFalse(canvas.runORstop);
		Thread.sleep(200);
		assertEquals(played, keys.length());
	}

	@Test
	public void restartedTimedPlaybackRunsItsOwnSeconds() throws Exception {
		MIDhack.RunRec = true;
		MIDhack.WX_YX = 1;
		MIDhack.DoTime = "1";
		MIDhack.Script = "50@5|5";
		tap(35, 0);
		Thread.sleep(500);
		// Stopping and restarting must start a new one-second timer, so the first run's timer must
		// not end the second run.
		tap(35, 0);
		tap(35, 0);
		// The first run's second is over, the new run's is not.
		Thread.sleep(750);
		assertTrue(canvas.runORstop);
		Thread.sleep(600);
		assertFalse(canvas.runORstop);
	}

	@Test
	public void restartDuringAHoldLeavesOnePlayback() throws Exception {
		MIDhack.RunRec = true;
		MIDhack.WX_YX = 0;
		// Each press holds 300 ms and then waits 5 ms, so a restart lands in the middle of a hold.
		MIDhack.Script = "50@300|5";
		tap(35, 0);
		Thread.sleep(100);
		tap(35, 0);
		tap(35, 0);
		keys.setLength(0);
		// One playback presses about every 315 ms, so three times in this window; two would press
		// six times.
		Thread.sleep(950);
		tap(35, 0);
		int presses = keys.toString().split("P50", -1).length - 1;
		assertTrue(keys.toString(), presses >= 2 && presses <= 4);
		// Lets the stopped playback finish its current hold before the next test.
		Thread.sleep(400);
	}
}
