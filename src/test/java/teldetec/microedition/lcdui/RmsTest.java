/*
 * Checks that Rms loads defaults when nothing was stored, and that saved settings and script are
 * read back when a new MIDhack starts.
 */
package teldetec.microedition.lcdui;

import static org.junit.Assert.*;

import org.junit.Test;

public class RmsTest {
	@Test
	public void firstStartLoadsDefaults() {
		Phone.start();
		MIDhack.Config_val = null;
		MIDhack.Script = null;
		// Store kind 0 holds the settings and kind 1 the script. A store that was never saved
		// loads the defaults checked below.
		new Rms().Read("never-saved-config", 0);
		new Rms().Read("never-saved-script", 1);
		assertEquals("42", MIDhack.Config_val);
		assertEquals("-10", MIDhack.Run_val);
		assertEquals("1000", MIDhack.Script_time);
		assertTrue(MIDhack.RunRec);
		assertEquals("", MIDhack.Script);
	}

	@Test
	public void settingsAndScriptSurviveARestart() {
		Phone.start();
		MIDhack.Config_val = "42";
		MIDhack.Run_val = "35";
		MIDhack.Script_time = "500";
		MIDhack.DoTime = "3";
		MIDhack.WX_YX = 2;
		MIDhack.shield = false;
		MIDhack.RunRec = false;
		MIDhack.Script = "50@120|300";
		// Settings are saved under "azll" and the script under "zfzdr", which a new MIDhack reads
		// at start.
		new Rms().Save("azll", 0);
		new Rms().Save("zfzdr", 1);
		// These values are overwritten so that the assertions pass only if Phone.start reloads
		// them from the stores.
		MIDhack.Run_val = "0";
		MIDhack.WX_YX = 0;
		MIDhack.Script = "";
		Phone.start();
		assertEquals("35", MIDhack.Run_val);
		assertEquals("500", MIDhack.Script_time);
		assertEquals("3", MIDhack.DoTime);
		assertEquals(2, MIDhack.WX_YX);
		assertFalse(MIDhack.shield);
		assertFalse(MIDhack.RunRec);
		assertEquals("50@120|300", MIDhack.Script);
	}
}
