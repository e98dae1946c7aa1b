import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws sprite cells with their bottom centre on an entity's feet. With flip set, a cell drawn for
 * the left direction (3) is mirrored.
 */
public final class Painter {
	/**
	 * Each cell of a record shows for this many draws.
	 */
	private static final int TICKS_PER_CELL = 2;

	/**
	 * A null set draws nothing. The cell wraps by count, so cell 5 of a 4-cell strip shows cell 1,
	 * cut from x = 1 * size.
	 */
	private static void drawCell(Graphics g, SpriteSet set, int cell, int x, int y, boolean flip, byte layer) {
		if (set == null) {
			return;
		}
		g.drawRegion(set.image, (Util.abs(cell) % set.count) * set.size, 0, set.size, set.size,
				flip && layer == 3 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Draws the state's current cell, animIndex.
	 */
	public static void drawSet(Graphics g, SpriteSet set, FrameState fs, int x, int y, int w, int h, boolean flip, byte layer) {
		drawCell(g, set, fs.animIndex, x, y, flip, layer);
	}

	/**
	 * Draws one record {sprite id, first cell, tick, ...} of the sprite category/id and advances
	 * its tick; a negative tick waits unseen. Once every cell has shown, the record leaves queue,
	 * or starts over when there is no queue.
	 */
	public static void drawFrame(Graphics g, int category, int id, int animLength, int dirRaw, byte[] frame, Vector queue, int x, int y,
			int w, int h, boolean flip, byte layer) {
		SpriteSet set = EntityManager.getSpriteSet(category, id);
		// Each cell stays for TICKS_PER_CELL draws; with no set, a record lasts 2 draws.
		int length = (set == null ? 1 : set.count) * TICKS_PER_CELL;
		// A negative tick draws nothing but still counts up toward 0, which delays the record.
		if (frame[2] >= 0) {
			// The first cell is read unsigned, 0 to 255; first cell 3 at tick 5 shows cell 3 + 5 /
			// 2 = 5.
			drawCell(g, set, (frame[1] & 0xFF) + frame[2] / TICKS_PER_CELL, x, y, flip, layer);
		}
		frame[2]++;
		if (frame[2] >= length) {
			if (queue != null) {
				// Arrays compare by identity here, so only this record leaves.
				queue.removeElement(frame);
			} else {
				frame[2] = 0;
			}
		}
	}
}
