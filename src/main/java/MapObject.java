import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A fixed object of the map (a non-player character); its wanderState picks the icon above it.
 */
public final class MapObject {
	public static Hashtable npcCache = new Hashtable();
	public static Image[] icons = new Image[4];
	public FrameState state = new FrameState();
	public int col;
	public int row;

	static {
		for (int i = 0; i < 4; i++) {
			// Icons 8 to 11 of /ui/, picked by wanderState.
			icons[i] = Util.loadCachedImage(8 + i, Hud.images, "/ui/");
		}
	}

	public MapObject(int id, int tile, int sprite, int icon, int hp, MapData map) {
		EntityManager.setEntityType(state, 2, id, sprite);
		EntityManager.setTileIndex(state, tile, (byte) 2, map);
		// The tile's column and row, as in MapData.
		col = tile % map.width;
		row = tile / map.width;
		state.wanderState = (byte) icon;
		state.maxHp = hp;
		state.curHp = hp;
	}

	/**
	 * Called while the object is in view: its picture is loaded into npcCache.
	 */
	public void activate() {
		// Pictures are keyed by roleRef % 100, so roleRefs 5 and 105 share one.
		Util.loadCachedImage(state.roleRef % 100, npcCache, "/npc/");
	}
}
