/*
 * Holds one character's profile and hit and mana points, plus many static fields for the local
 * player and the client screens. findRole checks the local player and then roleById;
 * getOrCreateRole also searches the visible roles and roleCache; loadRole starts from roleCache.
 * getStats asks for command 6, which readState decodes, as it does batch summaries (7), status
 * changes (12) and point updates (14).
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Role implements Syncable {

	public static int cultivation;
	public int roleId = -1;
	public String nickname = "?";
	public String intro = "";
	public byte sex;
	public byte faction;
	public byte vocation;
	public byte rankLevel;
	public byte mood;
	public int groupId;
	public RoleStats stats;
	public byte status = 0;
	public int maxHp = 1;
	/**
	 * Minus one marks current points as not yet known; a command 7 summary replaces it with the
	 * maximum.
	 */
	public int curHp = -1;
	public int maxMp = 1;
	public int curMp = -1;
	public static int lastRank;
	public static boolean mapReady;
	public static boolean inBattle;
	public static boolean chatOpen;
	public static boolean menuOpen;
	public static boolean shopOpen;
	public static boolean tradeOpen;
	public static boolean muted;
	public static boolean hidden;
	public static boolean locked;
	public boolean online;

	/**
	 * roleCache receives each role whose full profile arrives with command 6; roleById maps ids to
	 * the roles returned by getOrCreateRole.
	 */
	public static ObjectCache roleCache = new ObjectCache(16);
	public static ObjectCache roleById;

	public static int counterY;
	public static int counterZ;
	public static int counterA;
	public static int counterB;
	public static int counterC;
	public static int counterD;

	public static int loginState;
	public static int version = 0x1;
	public static FrameState localState = new FrameState();
	public static int cursor;
	public static int mode = 0;
	public static String lastMessage = "";
	public static String lastTip = "";
	public static Skill skills[] = new Skill[8];
	public static int gold;
	public static int exp;
	public static int points;
	public String title = "";
	public static String guild = "";
	public static int pageIndex;
	public static int itemIndex;
	public static int scrollTop;
	public static int itemCount;
	public static byte direction;
	public static int targetId;
	public static int targetType;
	public static String noticeText = "";
	public static String hintText = "";
	public static String menuTitle = "";
	public static String inputText = "";
	public static int reputation;
	public static int honor;
	public static int contribution;
	public static long timStamp;
	public static String targetName = "?";
	public static boolean targetHasFlag, inCombat, targetLow, targetCritical, targetHighlight;

	static {
		roleById = new ObjectCache();
	}

	public Role() {
	}

	/**
	 * localState is static, so this constructor replaces the frame state shared by every Role
	 * before it sets the entity type.
	 */
	public Role(int id, int seed) {
		roleId = id;
		localState = new FrameState();
		EntityManager.setEntityType(localState, 3, id, seed);
	}

	public static Role findRole(int id) {
		if (id == Game.player.roleId) {
			return Game.player;
		}
		Object obj;

		if ((obj = roleById.get(new Integer(id))) == null) {
			return null;
		}
		return ((Role) obj);
	}

	public static Role getOrCreateRole(int id) {
		Role role;

		// A role that findRole knows is returned as is; otherwise a visible role with this id, or
		// else a cached or new one, is registered in roleById.
		if ((role = findRole(id)) == null) {
			for (int i = 0; i < GC7Man.visibleRoles.size(); i++) {
				Role r2;

				if ((r2 = (Role) GC7Man.visibleRoles.elementAt(i)).roleId == id) {

					roleById.put(new Integer(id), r2);

					return r2;
				}
			}

			if (role == null) {
				if ((role = (Role) roleCache.get(new Integer(id))) == null) {
					role = new Role();
				}
				role.roleId = id;

				roleById.put(new Integer(id), role);

				GC7Man.roleRequests.put(new Integer(id), null);
			}
		}

		return role;
	}

	public static Role loadRole(int id) {
		Role role;

		// Unlike getOrCreateRole, a role missing from roleCache is not registered in roleById;
		// getStats then asks for its profile if it has no stats.
		if ((role = (Role) roleCache.get(new Integer(id))) == null) {
			if ((role = findRole(id)) == null) {
				role = new Role();
			}
			role.roleId = id;
			role.getStats();
		}

		return role;
	}

	public final RoleStats getStats() {
		// Stats are created empty before the reply arrives, so only the first call made while
		// stats is null sends request 6.
		if (stats == null) {
			stats = new RoleStats();
			GC7Man.connection.request(this, 6);
		}
		return stats;
	}

	public final void writeState(int cmd, DataOutputStream io) {
		try {
			io.writeInt(roleId);
		} catch (Exception e) {
		}
	}

	public final void readState(int cmd, DataInputStream in) {
		// Any exception ends decoding silently and leaves the fields read so far in place.
		try {
			int id;
			if (cmd == 6) {
				id = in.readInt();
				nickname = GC7Man.readString(in);
				// An id of -1 is treated like the player's own id for the static skills and also
				// resets the counters; only a positive id replaces roleId.
				if (id > 0) {
					roleId = id;
				}

				intro = GC7Man.readString(in);
				faction = in.readByte();
				sex = in.readByte();
				if (stats == null) {
					stats = new RoleStats();
				}
				stats.tier = in.readByte();
				status = in.readByte();
				Skill skill = null;
				for (int i = 0; i < 8; i++) {
					stats.skillIds[i] = in.readInt();
					skill = Skill.forId(stats.skillIds[i]);
					if ((id == -1) || (Game.player.roleId == id)) {
						skills[i] = skill;
					}
				}
				maxHp = in.readInt();
				curHp = in.readInt();
				maxMp = in.readShort();
				curMp = in.readShort();
				for (int i = 0; i < 11; i++) {
					stats.attributes[i] = in.readShort();
				}
				stats.remark = GC7Man.readString(in);
				// The role is cached under its id after the update, so for id -1 it goes under
				// whatever roleId it already held.
				roleCache.put(new Integer(roleId), this);
				if (id == -1) {
					counterY = counterZ = counterA = counterB = counterC = counterD = 0;
					localState.faction = faction;
				}
			} else if (cmd == 7) {
				int len = in.read();
				Role r;
				for (int i = 0; i < len; i++) {
					r = getOrCreateRole(id = in.readInt());
					r.nickname = GC7Man.readString(in);
					r.title = GC7Man.readString(in);
					r.intro = GC7Man.readString(in);
					r.faction = in.readByte();
					r.status = in.readByte();
					r.maxHp = in.readInt();
					r.maxMp = in.readShort();
					if (r.curHp == -1) {
						r.curHp = r.maxHp;
					}
					if (r.curMp == -1) {
						r.curMp = r.maxMp;
					}
				}
			} else {
				if (cmd == 12) {
					id = in.readInt();
					byte newStatus = in.readByte();
					int newMaxHp = in.readInt();
					int newMaxMp = in.readShort();
					Role role;

					// All fields are read before the lookup, so a record for an unknown role is
					// still consumed and the stream stays aligned.
					if ((role = findRole(id)) != null) {
						role.roleId = id;
						FrameState frame;

						// Only a status exactly one higher queues the level-up effect: a change
						// from 4 to 5 does, 4 to 6 does not.
						if (((newStatus - role.status) == 1)
								&& ((frame = EntityManager.findEntity(id)) != null)) {
							Opcodes.appendBytes(frame.effectQueue, Opcodes.levelUpEffect, (byte) 0,
									(byte) 0, (byte) -1);
						}
						role.status = newStatus;
						// Full points stay full: 100 of 100 with a new maximum of 120 becomes 120
						// of 120, while 80 of 100 becomes 80 of 120.
						if (role.maxHp == role.curHp) {
							role.curHp = newMaxHp;
							role.maxHp = newMaxHp;
						} else {
							role.maxHp = newMaxHp;
						}
						if (role.maxMp == role.curMp) {
							role.curMp = newMaxMp;
							role.maxMp = newMaxMp;
						} else {
							role.maxMp = newMaxMp;
						}
					}
				} else if (cmd == 14) {
					id = in.readInt();
					int newCurHp = in.readInt();
					int newCurMp = in.readShort();
					int newGroupId = in.readInt();
					Role role;

					if ((role = findRole(id)) != null) {
						// An update for the player's own role ends the wait on the local frame.
						if (id == Game.player.roleId) {
							localState.waiting = false;
						}

						role.roleId = id;
						role.curHp = newCurHp;
						role.curMp = newCurMp;
						role.groupId = newGroupId;
						FrameState frame;
						if ((frame = EntityManager.findEntity(id)) != null) {
							frame.curHp = role.curHp;
							frame.flags = role.groupId;
							EntityManager.updateOverlays(frame);
						}
						if (role.maxHp < role.curHp) {
							role.maxHp = role.curHp;
						}
					}
				}
			}
			return;
		} catch (Exception e) {
		}
	}
}
