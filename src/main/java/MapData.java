import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import teldetec.microedition.lcdui.Rms;

/**
 * An isometric diamond map. Tile index i lies in row i / width and column i % width; tile (0,0)
 * is the top corner, (0,w-1) the right, (h-1,0) the left and (h-1,w-1) the bottom one.
 * centerOfIndex gives the tile's top vertex, so its middle lies tileH/2 below.
 */
public final class MapData {
	public static int tileW = 32;
	public static int tileH = 16;
	/**
	 * The view the map image was last drawn at. Game.drawMap redraws when Util's view differs.
	 */
	public static int cachedViewX = -1;
	public static int cachedViewY = -1;
	private static Hashtable iconCache = new Hashtable();

	public int width;
	public int height;
	public int startTile;
	public boolean[] blocked;
	public Vector objects = new Vector();
	public Vector minions = new Vector();

	/**
	 * Reads a map of lines "size w h", "start tile", "blocked tile...", "object id tile sprite
	 * icon hp", "minion id tile sprite nameId hp" and "name nameId text".
	 */
	public static MapData load(String path) throws IOException {
		InputStream in = ResourceLoader.getStream(path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			bytes.write(b);
		}
		in.close();
		MapData map = new MapData();
		Rms rms = new Rms();
		// Lines split on '\n'. trim drops a trailing '\r'.
		String[] lines = rms.split(new String(bytes.toByteArray(), "UTF-8"), "\n");
		for (int i = 0; i < lines.length; i++) {
			String[] f = rms.split(lines[i].trim(), " ");
			// "size" must come first: "blocked" fills the array it makes, and objects and minions
			// use width. Unknown keywords are ignored.
			if (f[0].equals("size")) {
				map.width = Integer.parseInt(f[1]);
				map.height = Integer.parseInt(f[2]);
				map.blocked = new boolean[map.width * map.height];
			} else if (f[0].equals("start")) {
				map.startTile = Integer.parseInt(f[1]);
			} else if (f[0].equals("blocked")) {
				for (int k = 1; k < f.length; k++) {
					map.blocked[Integer.parseInt(f[k])] = true;
				}
			} else if (f[0].equals("object")) {
				map.objects.addElement(new MapObject(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
						Integer.parseInt(f[4]), Integer.parseInt(f[5]), map));
			} else if (f[0].equals("minion")) {
				map.minions.addElement(new Minion(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
						Integer.parseInt(f[4]), Integer.parseInt(f[5]), map));
			} else if (f[0].equals("name")) {
				// The name is the single word f[2]. Later words are dropped.
				Minion.names.put(new Integer(Integer.parseInt(f[1])), f[2]);
			}
		}
		return map;
	}

	private int originX() {
		// Puts the left corner at x = 0. With height 10, originX is 160; tile (9,0) has its top
		// vertex at 16 and its left vertex at 0.
		return height * tileW / 2;
	}

	public int[] centerOfIndex(int index) {
		int row = index / width;
		int col = index % width;
		// Width 10, index 23: row 2, column 3, top vertex at (originX + 16, 40).
		return new int[] { originX() + (col - row) * tileW / 2, (col + row) * tileH / 2 };
	}

	/**
	 * a is the row and b the column.
	 */
	public int[] centerOf(int a, int b) {
		return centerOfIndex(a * width + b);
	}

	private static int floorDiv(int a, int b) {
		// Rounds toward negative infinity, so points left of or above the map give -1, not 0:
		// floorDiv(-1, 512) is -1.
		return a >= 0 ? a / b : -((-a + b - 1) / b);
	}

	/**
	 * The row of the tile under (x, y), that is index / width.
	 */
	public int rowOf(int x, int y) {
		// Inverts centerOfIndex. The middle of tile 0, (originX, 8), gives 256 / 512, which floors
		// to row 0.
		return floorDiv(y * tileW - (x - originX()) * tileH, tileW * tileH);
	}

	/**
	 * The column of the tile under (x, y), that is index % width.
	 */
	public int colOf(int x, int y) {
		return floorDiv(y * tileW + (x - originX()) * tileH, tileW * tileH);
	}

	/**
	 * The index of the tile under (x, y), or -1 outside the map.
	 */
	public short tileAt(int x, int y) {
		int row = rowOf(x, y);
		int col = colOf(x, y);
		if (row < 0 || col < 0 || row >= height || col >= width) {
			return -1;
		}
		// A short index only holds maps of fewer than 32768 tiles.
		return (short) (row * width + col);
	}

	/**
	 * On the current map; tiles outside it count as blocked.
	 */
	public static boolean isBlocked(short index) {
		MapData map = Game.currentMap;
		// Negative indices and indices past the end count as blocked.
		return index < 0 || index >= map.blocked.length || map.blocked[index];
	}

	public static Image loadIcon(int id) {
		return Util.loadCachedImage(id, iconCache, "/icon/");
	}

	public static Minion findMinion(int id) {
		Vector minions = Game.currentMap.minions;
		for (int i = 0; i < minions.size(); i++) {
			if (((Minion) minions.elementAt(i)).id == id) {
				return (Minion) minions.elementAt(i);
			}
		}
		return null;
	}

	public static MapObject findMapObject(int id) {
		Vector objects = Game.currentMap.objects;
		for (int i = 0; i < objects.size(); i++) {
			if (((MapObject) objects.elementAt(i)).state.entityId == id) {
				return (MapObject) objects.elementAt(i);
			}
		}
		return null;
	}
}
