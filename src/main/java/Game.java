import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import teldetec.microedition.lcdui.Canvaz;

/**
 * The game screen. A tick thread moves the player by the held key, updates every entity and
 * repaints; the key recorder of Canvaz plays its keys into KeyPressed and KeyReleased too. The
 * tick, the painting, the keys and the connection's reader share the Game class as their lock.
 */
public final class Game extends Canvaz implements Runnable {
	public static Role player;
	public static FrameState focus;
	public static MapData currentMap;
	/**
	 * The screen itself, whose chat lines show above the shortcut bar.
	 */
	public static Game chat;
	static String dialog;
	/**
	 * Milliseconds slept between ticks. The tick's own work comes on top.
	 */
	private static final int TICK = 100;
	/**
	 * The height of a shortcut-bar row; the bar's three rows sit at the bottom of the screen.
	 */
	private static final int BAR_ROW = 20;
	private Vector messages = new Vector();
	private int heldKey;
	private int[] order = new int[0];
	private Image mapImage;

	public Game() {
		chat = this;
		Util.viewW = getWidth();
		Util.viewH = getHeight();
	}

	public void addMessage(String text, int color) {
		Util.announce(text, color, messages);
	}

	public static void sendPacket(int[] payload, int type) {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			for (int i = 0; i < payload.length; i++) {
				out.writeInt(payload[i]);
			}
			GC7Man.connection.send(type, body.toByteArray());
		} catch (IOException e) {
			GC7Man.messageBar.show("发送失败", 0xFF0000);
		}
	}

	public static void playSound(Object source, int id) {
		try {
			Manager.playTone(48 + id % 48, 100, 60);
		} catch (Exception e) {
		}
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (true) {
			long now = System.currentTimeMillis();
			synchronized (Game.class) {
				// A heldKey of 0 means no arrow is held. Command -5 is then passed.
				EntityManager.handleCommand(heldKey != 0 ? heldKey : -5, Role.localState, currentMap);
				Util.centerView(Role.localState.posX, Role.localState.posY, currentMap);
				// Indexes into EntityManager.visibleEntities in drawing order. paint reads it
				// under the same lock.
				order = EntityManager.updateAll(Role.localState, currentMap, currentMap.objects, currentMap.minions);
				// Elapsed time since the previous tick, sleep and work together: e.g. 100 ms of
				// sleep plus 7 ms of work gives 107.
				Opcodes.consumeAll((int) (now - last));
			}
			last = now;
			repaint();
			try {
				Thread.sleep(TICK);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Arrows walk while held, the left soft key opens the menu, '1' to '8' use the skills and '0'
	 * targets the next entity in view. A shown dialog takes the next key.
	 */
	protected void KeyPressed(int keyCode) {
		synchronized (Game.class) {
			// A shown dialog swallows the key: it is closed and the key does nothing else.
			if (dialog != null) {
				dialog = null;
			} else if (keyCode >= -4 && keyCode <= -1) {
				// Walking continues until KeyReleased sees this same code. Releasing a different
				// arrow keeps it going.
				heldKey = keyCode;
			} else if (keyCode == -6) {
				EntityManager.handleCommand(-6, Role.localState, currentMap);
			} else if (keyCode >= '1' && keyCode <= '8') {
				// Keys '1' to '8' map to skills 0 to 7.
				Skill skill = Role.skills[keyCode - '1'];
				try {
					if (skill != null) {
						EntityManager.sendAction(Role.localState, skill.id);
					}
				} catch (NullPointerException e) {
					GC7Man.messageBar.show("请先选择目标", 0xFFFF00);
				}
			} else if (keyCode == '0') {
				selectNext();
			}
		}
	}

	protected void KeyReleased(int keyCode) {
		if (keyCode == heldKey) {
			heldKey = 0;
		}
	}

	private void selectNext() {
		Vector visible = EntityManager.visibleEntities;
		FrameState current = Role.localState.target;
		// indexOf gives -1 without a target, so the search starts at index 0. With the target at 2
		// of 5, it tries 3, 4, 0, 1, 2.
		int start = visible.indexOf(current);
		// An empty list selects nothing, and so does a list holding only the player.
		for (int k = 1; k <= visible.size(); k++) {
			FrameState fs = (FrameState) visible.elementAt((start + k) % visible.size());
			if (fs != Role.localState) {
				if (current != null) {
					current.selected = false;
				}
				fs.selected = true;
				Role.localState.target = fs;
				return;
			}
		}
	}

	public void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		synchronized (Game.class) {
			drawMap(g, w, h);
			// Indices at or past the list's current size are not drawn.
			for (int i = 0; i < order.length && order[i] < EntityManager.visibleEntities.size(); i++) {
				FrameState fs = (FrameState) EntityManager.visibleEntities.elementAt(order[i]);
				EntityManager.drawEntity(g, fs, fs.posX - Util.viewX, fs.posY - Util.viewY, w, h, true, fs.direction);
			}
			Hud bar = GC7Man.messageBar;
			// A message stays for 3 seconds after show.
			if (System.currentTimeMillis() - bar.shownAt < 3000) {
				Util.drawText(g, bar.text, w / 2, 2, Graphics.TOP | Graphics.HCENTER, bar.color);
			}
			drawLines(g, Hud.chatBox, 2, 2 + Util.lineHeight);
			// Three chat lines just above the three 20-pixel shortcut-bar rows.
			drawLines(g, messages, 2, h - 3 * BAR_ROW - 3 * Util.lineHeight);
			for (int i = 0; i < Hud.popups.size(); i++) {
				Util.drawText(g, Hud.popups.elementAt(i).toString(), w / 2, h / 3 + i * Util.lineHeight, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
			}
			drawShortcutBar(g, w, h);
			if (dialog != null) {
				drawDialog(g, w, h);
			}
		}
	}

	/**
	 * The map is drawn into mapImage again only when the view has moved.
	 */
	private void drawMap(Graphics g, int w, int h) {
		if (mapImage == null || MapData.cachedViewX != Util.viewX || MapData.cachedViewY != Util.viewY) {
			if (mapImage == null) {
				// Made once, at the screen size of the first paint.
				mapImage = Image.createImage(w, h);
			}
			Graphics mg = mapImage.getGraphics();
			mg.setColor(0);
			mg.fillRect(0, 0, w, h);
			int halfW = MapData.tileW / 2;
			int halfH = MapData.tileH / 2;
			for (int i = 0; i < currentMap.width * currentMap.height; i++) {
				int[] top = currentMap.centerOfIndex(i);
				int x = top[0] - Util.viewX;
				int y = top[1] - Util.viewY;
				// A tile's diamond spans x ± tileW/2 and y to y + tileH from its top vertex. Tiles
				// wholly off screen are skipped.
				if (x + halfW < 0 || x - halfW > w || y + MapData.tileH < 0 || y > h) {
					continue;
				}
				// Blocked tiles are grey. Free ones alternate two greens by the parity of row +
				// column.
				mg.setColor(currentMap.blocked[i] ? 0x606060 : ((i / currentMap.width + i % currentMap.width) % 2 == 0 ? 0x3C8C40 : 0x347A38));
				// The upper and lower halves of the diamond.
				mg.fillTriangle(x, y, x - halfW, y + halfH, x + halfW, y + halfH);
				mg.fillTriangle(x - halfW, y + halfH, x + halfW, y + halfH, x, y + MapData.tileH);
			}
			MapData.cachedViewX = Util.viewX;
			MapData.cachedViewY = Util.viewY;
		}
		g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The last three {text, color} lines of a chat box.
	 */
	private void drawLines(Graphics g, Vector lines, int x, int y) {
		int first = Math.max(0, lines.size() - 3);
		for (int i = first; i < lines.size(); i++) {
			Object[] line = (Object[]) lines.elementAt(i);
			Util.drawText(g, (String) line[0], x, y + (i - first) * Util.lineHeight, Graphics.TOP | Graphics.LEFT, ((Integer) line[1]).intValue());
		}
	}

	/**
	 * The three rows of the shortcut bar, row 0 lowest, each cell with the start of its label's text.
	 */
	private void drawShortcutBar(Graphics g, int w, int h) {
		// Nine cells of w / 9. With w = 176, cells are 19 wide and 5 pixels stay empty on the
		// right.
		int cellW = w / 9;
		for (int row = 0; row < 3; row++) {
			int y = h - BAR_ROW * (row + 1);
			for (int col = 0; col < 9; col++) {
				g.setColor(0x202020);
				g.fillRect(col * cellW, y, cellW - 1, BAR_ROW - 1);
				String label = ShortcutBar.slotLabels[row][col];
				if (ShortcutBar.slotIds[row][col] != -1 && label != null) {
					// The text after the first '>', or the whole label without one, cut to two
					// characters.
					label = label.substring(label.indexOf('>') + 1);
					Util.drawText(g, label.length() > 2 ? label.substring(0, 2) : label, col * cellW + cellW / 2, y + 2, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
				}
			}
		}
	}

	private void drawDialog(Graphics g, int w, int h) {
		Vector lines = new Vector();
		String rest = dialog;
		while (rest.length() > 0) {
			int n = 1;
			// Greedy wrap: a line grows while it stays under w - 20 pixels wide. Each line takes
			// at least one character, so the loop always ends.
			while (n < rest.length() && Util.font.stringWidth(rest.substring(0, n + 1)) < w - 20) {
				n++;
			}
			lines.addElement(rest.substring(0, n));
			rest = rest.substring(n);
		}
		int boxH = lines.size() * Util.lineHeight + 10;
		g.setColor(0x000080);
		// The box is centred vertically.
		g.fillRect(5, (h - boxH) / 2, w - 10, boxH);
		g.setColor(0xFFFFFF);
		g.drawRect(5, (h - boxH) / 2, w - 10, boxH);
		for (int i = 0; i < lines.size(); i++) {
			Util.drawText(g, (String) lines.elementAt(i), 10, (h - boxH) / 2 + 5 + i * Util.lineHeight, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
		}
	}
}
