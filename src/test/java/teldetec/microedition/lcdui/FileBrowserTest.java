/*
 * Checks that a script exported through FileBrowser to a directory of a file system rooted on disk
 * can be imported back unchanged. Both directions are driven by selecting list entries as a user
 * would.
 */
package teldetec.microedition.lcdui;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

public class FileBrowserTest {
	/**
	 * Selects the entry with the exact label and fires SELECT_COMMAND on it, so it opens a
	 * directory or a file; the test fails if no entry has that label.
	 */
	private static void choose(FileBrowser browser, String name) {
		for (int i = 0; i < browser.size(); i++) {
			if (browser.getString(i).equals(name)) {
				browser.setSelectedIndex(i, true);
				browser.commandAction(List.SELECT_COMMAND, browser);
				return;
			}
		}
		fail(name + " is not listed");
	}

	@Test
	public void exportedScriptImportsTheSame() throws Exception {
		Phone.start();
		// The file system root is target/phone with a directory e, and the old export is deleted,
		// so the length check sees only the file written here.
		File root = new File("target/phone");
		new File(root, "e").mkdirs();
		new File(root, "e/" + FileBrowser.FILE_NAME).delete();
		Map config = new HashMap();
		config.put("fsRoot", root.getAbsolutePath());
		new FileSystem().registerImplementation(config);

		MIDhack.Script = "50@120|300,52@80|500";
		// Mode 2 is used for the export here and mode 1 for the import.
		FileBrowser export = new FileBrowser(MIDhack.dis, MIDhack.zfzdr, 2);
		choose(export, "e/");
		export.commandAction(export.cmdSAVE, export);
		assertTrue(new File(root, "e/" + FileBrowser.FILE_NAME).length() > 0);

		// The script is emptied so that the final equality can only hold if the import restored it
		// from the file.
		MIDhack.Script = "";
		FileBrowser browser = new FileBrowser(MIDhack.dis, MIDhack.zfzdr, 1);
		choose(browser, "e/");
		choose(browser, FileBrowser.FILE_NAME);
		assertEquals("50@120|300,52@80|500", MIDhack.Script);
	}
}
