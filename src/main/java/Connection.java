import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket to the game server. Each frame, either way, is a short body length, a command byte
 * and the body. Until open succeeds, requests are dropped.
 */
public final class Connection implements Runnable {
	/**
	 * Server to client: int id, byte sprite, byte goal tile (index / width), byte goal tile (index %
	 * width), byte animation, byte direction, byte flags, boolean moving.
	 */
	public static final int ENTITY_UPDATE = 20;
	/**
	 * Server to client: int target id, byte target type (0 role, 1 minion, 2 map object), int
	 * opcode, int hp, int mp, int flags, byte defender type, int attacker id, byte attacker
	 * category, boolean hp changed.
	 */
	public static final int HIT_REPORT = 21;
	/**
	 * Server to client: int cultivation of the player, which Card.activate needs.
	 */
	public static final int CULTIVATION = 22;

	/**
	 * Set by open. Until then send does nothing and request queues no requester.
	 */
	private StreamConnection socket;
	private DataInputStream in;
	private DataOutputStream out;
	/**
	 * {Integer cmd, Syncable} of requests whose reply is read into the requester, oldest first.
	 */
	private Vector pending = new Vector();

	public void open(String url) throws IOException {
		socket = (StreamConnection) Connector.open(url);
		in = socket.openDataInputStream();
		out = socket.openDataOutputStream();
		new Thread(this).start();
	}

	public void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * The body is written before anything is queued or sent. A failure while writing it shows the
	 * error message and sends nothing.
	 */
	public void request(Syncable obj, int cmd) {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			obj.writeState(cmd, new DataOutputStream(body));
			// Only commands 6 and 0x6C wait for a reply read into the requester, and only once
			// open has succeeded. The entry is queued before sending so that a quick reply finds
			// it.
			if (out != null && (cmd == 6 || cmd == 0x6C)) {
				pending.addElement(new Object[] { new Integer(cmd), obj });
			}
			send(cmd, body.toByteArray());
		} catch (IOException e) {
			GC7Man.messageBar.show("发送失败", 0xFF0000);
		}
	}

	/**
	 * Synchronized so that frames from different threads never interleave on the stream.
	 */
	public synchronized void send(int cmd, byte[] body) throws IOException {
		if (out == null) {
			return;
		}
		// The length is 16 bits and run reads it back unsigned, so a body must stay under 65536
		// bytes.
		out.writeShort(body.length);
		out.writeByte(cmd);
		out.write(body);
		out.flush();
	}

	public void run() {
		try {
			while (true) {
				int length = in.readUnsignedShort();
				int cmd = in.readUnsignedByte();
				byte[] body = new byte[length];
				in.readFully(body);
				// Holds the same lock as the tick and paint, so entities never change halfway
				// through either.
				synchronized (Game.class) {
					dispatch(cmd, new DataInputStream(new ByteArrayInputStream(body)));
				}
			}
		} catch (Exception e) {
			// Any failure, including a body too short for its command, ends the reader thread.
			GC7Man.messageBar.show("与服务器的连接已断开", 0xFF0000);
		}
	}

	/**
	 * Removes and returns the oldest requester queued for cmd, or null when none waits.
	 */
	private Syncable takeRequester(int cmd) {
		for (int i = 0; i < pending.size(); i++) {
			Object[] entry = (Object[]) pending.elementAt(i);
			if (((Integer) entry[0]).intValue() == cmd) {
				pending.removeElementAt(i);
				return (Syncable) entry[1];
			}
		}
		return null;
	}

	/**
	 * Reads one frame's body into the object its command belongs to.
	 */
	public void dispatch(int cmd, DataInputStream in) throws IOException {
		if (cmd == 6) {
			Syncable role = takeRequester(cmd);
			if (role == null) {
				// Peeks at the role id in front, then rewinds so readState reads the body from its
				// start.
				in.mark(4);
				role = Role.getOrCreateRole(in.readInt());
				in.reset();
			}
			role.readState(cmd, in);
			// Refreshes the profile form when the reply is for the role it shows.
			if (role == Menu.profileRole) {
				Menu.showProfile((Role) role);
			}
		} else if (cmd == 0x6C) {
			// A reply that nobody asked for is read into a new Card.
			Syncable card = takeRequester(cmd);
			(card == null ? new Card() : card).readState(cmd, in);
		} else if (cmd == 7 || cmd == 12 || cmd == 14) {
			Game.player.readState(cmd, in);
		} else if (cmd == 0x6B) {
			new Card().readState(cmd, in);
			Card.refreshSlots();
		} else if (cmd == 76) {
			new Announcement().readState(cmd, in);
		} else if (cmd == ENTITY_UPDATE) {
			readEntityUpdate(in);
		} else if (cmd == HIT_REPORT) {
			readHitReport(in);
		} else if (cmd == CULTIVATION) {
			Role.cultivation = in.readInt();
		}
	}

	private void readEntityUpdate(DataInputStream in) throws IOException {
		int id = in.readInt();
		byte sprite = in.readByte();
		byte goalRow = in.readByte();
		byte goalCol = in.readByte();
		byte animation = in.readByte();
		byte direction = in.readByte();
		byte flags = in.readByte();
		boolean moving = in.readBoolean();
		// For the player, only the goal tile is used: the local state slides to that tile's top
		// vertex.
		if (id == Game.player.roleId) {
			int[] goal = Game.currentMap.centerOf(goalRow, goalCol);
			EntityManager.slideTo(Role.localState, goal[0], goal[1], Game.currentMap);
			return;
		}
		FrameState fs = EntityManager.findEntity(id);
		// An unknown id is taken as a role that has just come into view.
		if (fs == null) {
			fs = addRole(id, sprite);
		}
		fs.goalRow = goalRow;
		fs.goalCol = goalCol;
		EntityManager.applyAnimation(fs, animation, direction, flags, moving);
	}

	/**
	 * Gives another role a state that updateAll takes up on its next tick.
	 */
	static FrameState addRole(int id, byte sprite) {
		// Type 0 makes this another role.
		FrameState fs = new FrameState();
		EntityManager.setEntityType(fs, 0, id, sprite);
		EntityManager.entityMap.put(new Integer(id), fs);
		// updateAll compares the old list with a new one, so the list is replaced, not changed.
		Vector entities = new Vector();
		for (int i = 0; i < EntityManager.currentEntities.size(); i++) {
			entities.addElement(EntityManager.currentEntities.elementAt(i));
		}
		entities.addElement(fs);
		EntityManager.currentEntities = entities;
		EntityManager.entitiesChanged = true;
		GC7Man.visibleRoles.addElement(Role.getOrCreateRole(id));
		return fs;
	}

	private void readHitReport(DataInputStream in) throws IOException {
		int id = in.readInt();
		byte type = in.readByte();
		int opCode = in.readInt();
		int hp = in.readInt();
		int mp = in.readInt();
		int flags = in.readInt();
		byte defenderType = in.readByte();
		int attackerId = in.readInt();
		byte attackerCategory = in.readByte();
		boolean isHpChange = in.readBoolean();
		// Every field is read before branching, so the whole body is consumed whatever the type.
		// Unknown minion or object ids and other types are dropped.
		if (type == 0) {
			EntityManager.applyHit(Role.getOrCreateRole(id), opCode, hp, mp, flags, defenderType, attackerId, attackerCategory, isHpChange);
		} else if (type == 1) {
			Minion minion = MapData.findMinion(id);
			if (minion != null) {
				EntityManager.applyMinionHit(minion, opCode, hp, flags, defenderType, attackerId, attackerCategory, isHpChange);
				// Null when the attacker has no state.
				minion.state.target = EntityManager.findEntity(attackerId);
			}
		} else if (type == 2) {
			MapObject obj = MapData.findMapObject(id);
			if (obj != null) {
				EntityManager.applyObjectHit(obj, opCode, hp, flags, defenderType, attackerId, attackerCategory, isHpChange);
			}
		}
	}
}
