/*
 * Lets the user browse the device file system and either load a .txt file into MIDhack.Script
 * (mode 1) or save MIDhack.Script as script.txt into the folder shown (mode 2). Each folder choice
 * calls open, which rebuilds the list and records the folder URL in dir. commandAction then reads
 * dir to resolve '..', subfolders, the file picked or the save target. read and write handle file
 * bodies as UTF-8, and any failure is shown in the title instead of being thrown.
 */
package teldetec.microedition.lcdui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/*
 * 文件浏览 模式1 导入TXT脚本 模式2 导出TXT脚本
 */
public class FileBrowser extends List implements CommandListener {
	// 导出的文件名
	static final String FILE_NAME = "script.txt";

	private final Command cmdBACK = new Command("返回", Command.BACK, 1);
	final Command cmdSAVE = new Command("保存到此", Command.SCREEN, 1);

	/**
	 * Only 1 and 2 change behaviour: 2 adds the save command, and 1 lets .txt files into the list.
	 */
	private int mode;

	// 当前目录 "" 为根目录列表
	private String dir = "";

	public FileBrowser(Display dis, MIDhack midlet, int mode) {
		super("选择文件", List.IMPLICIT);
		this.mode = mode;
		this.addCommand(cmdBACK);
		if (mode == 2) {
			this.addCommand(cmdSAVE);
		}
		this.setCommandListener(this);
		// Starts on the list of roots, where dir is empty.
		open("");
		dis.setCurrent(this);
	}

	/**
	 * Lists the folders of url, and in mode 1 its .txt files; "" lists the roots.
	 */
	private void open(String url) {
		deleteAll();
		dir = url;
		try {
			Enumeration names;
			if (url.length() == 0) {
				names = FileSystemRegistry.listRoots();
			} else {
				// Every folder listing below the roots starts with '..', so the first entry there
				// is never a real file or folder.
				append("..", null);
				FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
				names = fc.list();
				fc.close();
			}
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				// Folder names end in '/', which is how commandAction tells them from files; the
				// .txt test ignores case.
				if (name.endsWith("/") || (mode == 1 && name.toLowerCase().endsWith(".txt"))) {
					append(name, null);
				}
			}
			setTitle(url.length() == 0 ? "选择文件" : url);
		} catch (Exception e) {
			// A listing that fails leaves whatever was appended so far and shows the exception in
			// the title.
			setTitle(e.toString());
		}
	}

	public void commandAction(Command c, Displayable d) {
		try {
			if (c == cmdBACK) {
				new RunBOX();
			} else if (c == cmdSAVE && dir.length() > 0) {
				write(dir + FILE_NAME, MIDhack.Script);
				new RunBOX();
			} else if (c == List.SELECT_COMMAND && getSelectedIndex() >= 0) {
				String name = getString(getSelectedIndex());
				if (name.equals("..")) {
					String parent = dir.substring(0, dir.lastIndexOf('/', dir.length() - 2) + 1);
					open(parent.equals("file:///") ? "" : parent);
				} else if (name.endsWith("/")) {
					open((dir.length() == 0 ? "file:///" : dir) + name);
				} else {
					MIDhack.Script = read(dir + name);
					new RunBOX();
				}
			}
		} catch (Exception e) {
			setTitle(e.toString());
		}
	}

	static String read(String url) throws IOException {
		FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
		try {
			InputStream in = fc.openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				bytes.write(b);
			}
			in.close();
			// The bytes are gathered whole before decoding, so a multi-byte UTF-8 character is
			// never split.
			return new String(bytes.toByteArray(), "UTF-8");
		} finally {
			// The connection is closed whether reading succeeds or throws.
			fc.close();
		}
	}

	/**
	 * Creates the file or replaces its contents.
	 */
	static void write(String url, String text) throws IOException {
		FileConnection fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
		try {
			if (fc.exists()) {
				// Truncating first keeps the tail of a longer old file from remaining behind the
				// new text.
				fc.truncate(0);
			} else {
				fc.create();
			}
			OutputStream out = fc.openOutputStream();
			out.write(text.getBytes("UTF-8"));
			out.close();
		} finally {
			fc.close();
		}
	}
}
