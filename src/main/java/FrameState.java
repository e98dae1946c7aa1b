/*
 * Holds the per-entity data as public fields with no methods of its own; EntityManager,
 * Connection, Game and the map classes read and write them directly, and the tick, key and network
 * code do so while holding the Game class lock.
 */
import java.util.Vector;

/**
 * The drawn and moving state of one entity: the player (type 3), another role (0), a minion (1)
 * or a map object (2). As in MapData, tileRow is index / width and tileCol index % width.
 */
public final class FrameState {
	public byte entityType;
	public int entityId;
	public byte roleRef;
	public int textId;
	public byte faction;
	public String displayName = "";

	public int posX;
	public int posY;
	public int tileIndex;
	public byte tileRow;
	public byte tileCol;
	/**
	 * Written by Connection.readEntityUpdate for roles other than the player; they use the same
	 * row and column split as tileRow and tileCol.
	 */
	public byte goalRow;
	public byte goalCol;
	public int homeTile;
	public int anchorCol;
	public int anchorRow;

	public byte direction = 2;
	public byte facing = 4;
	public byte dirRaw;
	public byte animIndex;
	public byte animLength;
	public byte offsetY;
	public byte tier;
	public byte phase;
	public int mode;
	public int partnerMode;
	/**
	 * Minion lowers this to 2 in its constructor.
	 */
	public byte speed = 6;
	public boolean moving;

	public int flags;
	public int curHp = 1;
	public int maxHp = 1;
	/**
	 * Game.selectNext clears it on the old target and sets it on the new one.
	 */
	public boolean selected;
	public boolean frozen;
	public boolean alerted;
	public boolean stepPending;
	public boolean arrived;
	public boolean showBadge;
	public boolean badgeAlt;
	public boolean waiting;
	public int lastCommand;

	public int aiState;
	/**
	 * For a map object, the icon number read from its map file line.
	 */
	public byte wanderState;
	public boolean pathOk;
	public int turn;
	public int tickCount;
	public int idleTicks;
	public int waitTicks;

	public FrameState target;
	public FrameState partner;

	public Vector pathQueue = new Vector();
	public Vector commandQueue = new Vector();
	public Vector moveQueue = new Vector();
	public Vector effectQueue = new Vector();
	public Vector spriteQueue = new Vector();
	public Vector actionQueue = new Vector();
	public Vector damageNumbers = new Vector();
	public Vector damageQueue = new Vector();
	public Vector partQueue = new Vector();
	public Vector tagQueue = new Vector();
	public Vector idleQueue = new Vector();
	public Vector partnerQueue = new Vector();
	public byte[][] overlaySprites = new byte[6][];
	public byte[] bubble;
}
