import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import teldetec.microedition.lcdui.Emulator;

/**
 * Puts the program's static state back to a fresh start: the player 1001 on an open map of the
 * given size with the given tiles blocked, no other entities, no cards, an empty shortcut bar.
 */
final class World {
	static MapData fresh(int width, int height, int[] blocked) {
		// Images, fonts and record stores need the emulator first. Calls after the first one
		// return at once.
		Emulator.start();
		MapData map = new MapData();
		map.width = width;
		map.height = height;
		map.blocked = new boolean[width * height];
		for (int i = 0; i < blocked.length; i++) {
			// An index at or beyond width * height throws ArrayIndexOutOfBoundsException.
			map.blocked[blocked[i]] = true;
		}
		Game.currentMap = map;
		Game.player = new Role(1001, 1);
		Game.focus = Role.localState;
		EntityManager.currentEntities = new Vector();
		EntityManager.entityList = new Vector();
		EntityManager.previousEntities = new Vector();
		EntityManager.entityMap = new IdMap();
		EntityManager.entitiesChanged = true;
		// These are emptied in place, so any code that already holds these Vectors sees them
		// empty.
		EntityManager.recentAttackers.removeAllElements();
		GC7Man.visibleRoles.removeAllElements();
		GC7Man.announcements.removeAllElements();
		GC7Man.connection = new Connection();
		Card.cards.removeAllElements();
		Card.activated = false;
		Role.cultivation = 0;
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				// -1 marks an empty slot on the bar's three rows of nine.
				ShortcutBar.slotIds[row][col] = -1;
			}
		}
		Util.viewX = 0;
		Util.viewY = 0;
		Util.viewW = 240;
		Util.viewH = 320;
		return map;
	}

	/**
	 * Adds another role's state, as the server's entity update does, standing on tile (row, col).
	 */
	static FrameState addRole(int id, int row, int col) {
		FrameState fs = Connection.addRole(id, (byte) 1);
		EntityManager.setTilePosition(fs, (byte) row, (byte) col, (byte) 2, Game.currentMap);
		// The goal is the tile the role is placed on, so it stands still there instead of walking.
		fs.goalRow = (byte) row;
		fs.goalCol = (byte) col;
		return fs;
	}

	static DataInputStream in(ByteArrayOutputStream bytes) {
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}
}
