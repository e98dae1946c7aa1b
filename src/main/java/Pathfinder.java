import java.util.Vector;

/**
 * Shortest walks over the open tiles of the current map, by breadth-first search over the eight
 * neighbours of a tile. Direction slots, as seen on screen: 0 up, 1 down, 2 left, 3 right, 4
 * up-left, 5 down-left, 6 down-right, 7 up-right.
 */
public final class Pathfinder {
	public static int pendingTarget = -1;
	/**
	 * Slots 0 to 3 step on both row and column, slots 4 to 7 on one of them only.
	 */
	private static final int[] slotRows = { -1, 1, 1, -1, 0, 1, 0, -1 };
	private static final int[] slotCols = { -1, 1, -1, 1, -1, 0, 1, 0 };

	public static void route(int a1, int b1, int a2, int b2, Vector path) {
		int width = Game.currentMap.width;
		// On a 10-wide map, row 4 and column 6 give tile 46.
		route(a1 * width + b1, a2 * width + b2, path);
	}

	/**
	 * Fills path with the Integer tile indexes of a shortest walk, first step first and the start
	 * left out; it stays empty when the goal is the start or cannot be reached.
	 */
	public static void route(int from, int to, Vector path) {
		path.removeAllElements();
		MapData map = Game.currentMap;
		int size = map.width * map.height;
		// An out-of-range start, a start equal to the goal or a blocked goal leaves path empty.
		if (from < 0 || from >= size || from == to || MapData.isBlocked((short) to)) {
			return;
		}
		// -1 marks an unseen tile. The start points to itself, so it is never queued again and the
		// walk back stops there.
		int[] cameFrom = new int[size];
		for (int i = 0; i < size; i++) {
			cameFrom[i] = -1;
		}
		// Each tile is queued at most once, so size entries are enough.
		int[] queue = new int[size];
		int head = 0;
		int tail = 0;
		queue[tail++] = from;
		cameFrom[from] = from;
		// The search stops once the goal is reached; straight and diagonal steps both count as
		// one.
		while (head < tail && cameFrom[to] == -1) {
			int tile = queue[head++];
			for (int slot = 0; slot < 8; slot++) {
				int next = dirTowards(tile, slot);
				if (next >= 0 && cameFrom[next] == -1) {
					cameFrom[next] = tile;
					queue[tail++] = next;
				}
			}
		}
		if (cameFrom[to] == -1) {
			return;
		}
		for (int tile = to; tile != from; tile = cameFrom[tile]) {
			// Inserting at 0 while walking back from the goal puts the first step first.
			path.insertElementAt(new Integer(tile), 0);
		}
	}

	/**
	 * The open neighbour of tile in the given slot, or -1. A diagonal step needs one of the two
	 * tiles beside it open, so a walk does not pass between two blocked corners.
	 */
	public static int dirTowards(int tile, int slot) {
		MapData map = Game.currentMap;
		int row = tile / map.width + slotRows[slot];
		int col = tile % map.width + slotCols[slot];
		// Columns are checked on their own, so a step off one edge never wraps into the next row.
		if (row < 0 || col < 0 || row >= map.height || col >= map.width) {
			return -1;
		}
		int next = row * map.width + col;
		if (MapData.isBlocked((short) next)) {
			return -1;
		}
		// Only two-axis steps have side tiles, (row, col - dc) and (row - dr, col).
		if (slotRows[slot] != 0 && slotCols[slot] != 0
				&& MapData.isBlocked((short) (row * map.width + col - slotCols[slot]))
				&& MapData.isBlocked((short) ((row - slotRows[slot]) * map.width + col))) {
			return -1;
		}
		return next;
	}

	/**
	 * Some open neighbour of tile, or the tile itself when none is open.
	 */
	public static int fallbackDir(int tile) {
		// Slots are tried in order 0 to 7; the first open one wins.
		for (int slot = 0; slot < 8; slot++) {
			int next = dirTowards(tile, slot);
			if (next >= 0) {
				return next;
			}
		}
		return tile;
	}
}
