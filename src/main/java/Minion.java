import java.util.Hashtable;

/**
 * A monster of the map; it wanders near its home tile, chases its target and walks home.
 */
public final class Minion {
	static Hashtable names = new Hashtable();
	public FrameState state = new FrameState();
	public int id;
	public boolean done;

	public Minion(int id, int homeTile, int sprite, int nameId, int hp, MapData map) {
		this.id = id;
		EntityManager.setEntityType(state, 1, id, sprite);
		state.textId = nameId;
		state.homeTile = homeTile;
		state.anchorRow = homeTile / map.width;
		state.anchorCol = homeTile % map.width;
		state.maxHp = hp;
		state.pathOk = true;
		// Minions move at speed 2 against the default of 6.
		state.speed = 2;
		// maxHp is set first, because respawn fills curHp from it.
		respawn(map);
	}

	/**
	 * Puts the minion back on its home tile with full HP.
	 */
	public void respawn(MapData map) {
		EntityManager.setTileIndex(state, state.homeTile, (byte) 2, map);
		state.curHp = state.maxHp;
	}

	public static String nameOf(int textId) {
		String name = (String) names.get(new Integer(textId));
		// An unknown nameId gives an empty name.
		return name == null ? "" : name;
	}
}
