import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Util {
	/**
	 * Read once at class load; lineHeight does not follow a later change of font.
	 */
	public static Font font = Font.getDefaultFont();
	public static int lineHeight = font.getHeight();
	/**
	 * The part of the map on screen, in map pixels.
	 */
	public static int viewX;
	public static int viewY;
	public static int viewW = 240;
	public static int viewH = 320;
	private static Random random = new Random();

	public static int abs(int value) {
		return value < 0 ? -value : value;
	}

	/**
	 * A number from 0 to n - 1.
	 */
	public static int random(int n) {
		// n must be positive, or Random.nextInt throws.
		return random.nextInt(n);
	}

	/**
	 * A number from -n to n.
	 */
	public static int roll(int n) {
		// For n = 3, nextInt gives 0 to 6, so the result is -3 to 3; n = 0 always gives 0.
		return random.nextInt(2 * n + 1) - n;
	}

	public static boolean overlaps(int x, int y, int w, int h, int vx, int vy, int vw, int vh) {
		// Strict comparisons: rectangles that only share an edge do not overlap, and a zero-size
		// one never does.
		return x < vx + vw && vx < x + w && y < vy + vh && vy < y + h;
	}

	/**
	 * Centres the view on (x, y), kept inside the map.
	 */
	public static void centerView(int x, int y, MapData map) {
		int mapW = (map.width + map.height) * MapData.tileW / 2;
		int mapH = (map.width + map.height) * MapData.tileH / 2;
		// min comes before max, so a map smaller than the view pins it at 0. With x = 50 and viewW
		// 240, 50 - 120 = -70, which becomes 0.
		viewX = Math.max(0, Math.min(x - viewW / 2, mapW - viewW));
		viewY = Math.max(0, Math.min(y - viewH / 2, mapH - viewH));
	}

	public static void drawText(Graphics g, String s, int x, int y, int anchor, int color) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * A bar of the given width framed in color, its first filled pixels red.
	 */
	public static void drawBar(Graphics g, int x, int y, int filled, int width, int color) {
		g.setColor(0xFF0000);
		// filled is not clamped to width. The frame is drawn after the fill, so it stays on top.
		g.fillRect(x, y, filled, 4);
		g.setColor(color);
		g.drawRect(x, y, width, 4);
	}

	/**
	 * Draws value with glyphs cut from a strip of cellW by cellH cells: the digits 0 to 9, then the
	 * minus sign.
	 */
	public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int cellW, int cellH, int anchor) {
		String text = Integer.toString(value);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// -25 draws cells 10, 2 and 5 at x, x + cellW and x + 2 * cellW.
			int cell = c == '-' ? 10 : c - '0';
			// Each glyph is anchored on its own, so a right or centre anchor does not place the
			// number as a whole.
			g.drawRegion(digits, cell * cellW, 0, cellW, cellH, 0, x + i * cellW, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		}
	}

	/**
	 * The image dir + id + ".png", kept in cache; null when the jar has none.
	 */
	public static Image loadCachedImage(int id, Hashtable cache, String dir) {
		Integer key = new Integer(id);
		Image image = (Image) cache.get(key);
		if (image == null) {
			try {
				// A missing resource gives a null stream and createImage throws. Failures are not
				// cached, so the next call tries again.
				image = Image.createImage(ResourceLoader.getStream(dir + id + ".png"));
			} catch (Exception e) {
				return null;
			}
			cache.put(key, image);
		}
		return image;
	}

	/**
	 * Adds a line, as {text, color}, to the given chat box.
	 */
	public static void announce(String text, int color, Vector chatBox) {
		chatBox.addElement(new Object[] { text, new Integer(color) });
	}
}
