/*
 * Tests how Role.readState decodes the server's profile (6), role list (7), level-up (12) and HP
 * (14) bodies, built here with DataOutputStream in the field order the reader expects, and how
 * Role.roleCache evicts entries. Each test starts from World.fresh on an open 10 by 10 map with
 * player 1001, so the static state of the roles, skills and caches does not carry over between
 * tests.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class RoleTest {
	@Before
	public void setUp() {
		World.fresh(10, 10, new int[0]);
	}

	/**
	 * Builds a command-6 body: id (-1 marks the player's own profile), name, intro, four bytes
	 * (the first is the faction, the third the tier), eight skill ids 10 to 17, full and current
	 * HP 300 and 250, full and current MP 120 and 100, eleven shorts 0 to 10, and the remark last.
	 */
	static ByteArrayOutputStream profile(int id, String name) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(id);
		out.writeUTF(name);
		out.writeUTF("intro");
		out.writeByte(2);
		out.writeByte(1);
		out.writeByte(3);
		out.writeByte(4);
		for (int i = 0; i < 8; i++) {
			out.writeInt(10 + i);
		}
		out.writeInt(300);
		out.writeInt(250);
		out.writeShort(120);
		out.writeShort(100);
		for (int i = 0; i < 11; i++) {
			out.writeShort(i);
		}
		out.writeUTF("remark");
		return bytes;
	}

	@Test
	public void ownProfileFillsSkillsAndFaction() throws IOException {
		// A nonzero value shows whether reading the own profile resets the counter.
		Role.counterA = 5;
		// The id is -1, so roleId keeps 1001 from World.fresh while the name, skills and faction
		// are taken.
		Game.player.readState(6, World.in(profile(-1, "me")));
		assertEquals("me", Game.player.nickname);
		assertEquals(1001, Game.player.roleId);
		assertEquals(3, Game.player.stats.tier);
		// The eighth skill id is 10 + 7 = 17, and the slot holds the shared instance from
		// Skill.forId, not a copy.
		assertEquals(17, Role.skills[7].id);
		assertSame(Skill.forId(17), Role.skills[7]);
		assertEquals(250, Game.player.curHp);
		assertEquals(100, Game.player.curMp);
		assertEquals("remark", Game.player.stats.remark);
		assertEquals(0, Role.counterA);
		assertEquals(2, Role.localState.faction);
		assertSame(Game.player, Role.roleCache.get(new Integer(1001)));
	}

	@Test
	public void otherProfileLeavesOwnSkills() throws IOException {
		// Clearing a slot lets the last assertion catch any write of another role's skills into
		// the shared array.
		Role.skills[0] = null;
		Role other = new Role();
		other.readState(6, World.in(profile(2001, "other")));
		assertEquals(2001, other.roleId);
		assertNull(Role.skills[0]);
	}

	@Test
	public void roleListStartsRolesAtFull() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// One record follows the count byte: id, nickname, title, intro, two bytes, full HP and
		// full MP, with no current values.
		out.writeByte(1);
		out.writeInt(2001);
		out.writeUTF("Li");
		out.writeUTF("title");
		out.writeUTF("intro");
		out.writeByte(1);
		out.writeByte(3);
		out.writeInt(260);
		out.writeShort(90);
		Game.player.readState(7, World.in(bytes));
		// Current HP and MP are set to the full values 260 and 90, because the record carries no
		// current ones.
		Role li = Role.findRole(2001);
		assertEquals("Li", li.nickname);
		assertEquals("title", li.title);
		assertEquals(260, li.curHp);
		assertEquals(90, li.curMp);
	}

	/**
	 * Builds a command-12 body: role id, new status byte, full HP as an int, full MP as a short.
	 */
	static ByteArrayOutputStream levelUp(int id, int status, int maxHp, int maxMp) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(id);
		out.writeByte(status);
		out.writeInt(maxHp);
		out.writeShort(maxMp);
		return bytes;
	}

	@Test
	public void levelUpQueuesEffectAndKeepsFullHpFull() throws IOException {
		FrameState fs = World.addRole(2001, 3, 3);
		Role role = Role.getOrCreateRole(2001);
		// A status of 2 going to 3 is a rise of one level, which queues the effect.
		role.status = 2;
		// Full HP follows the new maximum (100 to 120), while MP at 40 of 50 stays 40 when the
		// maximum becomes 60.
		role.maxHp = role.curHp = 100;
		role.maxMp = 50;
		role.curMp = 40;
		Game.player.readState(12, World.in(levelUp(2001, 3, 120, 60)));
		assertEquals(1, fs.effectQueue.size());
		byte[] record = (byte[]) fs.effectQueue.elementAt(0);
		assertEquals(Opcodes.levelUpEffect[0], record[0]);
		assertEquals(-1, record[4]);
		assertEquals(120, role.curHp);
		assertEquals(40, role.curMp);
		assertEquals(60, role.maxMp);

		// A rise of two levels shows no effect.
		Game.player.readState(12, World.in(levelUp(2001, 5, 120, 60)));
		assertEquals(1, fs.effectQueue.size());
		assertEquals(5, role.status);
	}

	/**
	 * Builds a command-14 body: role id, HP as an int, MP fixed at 30 as a short, then the status
	 * flags.
	 */
	static ByteArrayOutputStream hpUpdate(int id, int hp, int flags) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(id);
		out.writeInt(hp);
		out.writeShort(30);
		out.writeInt(flags);
		return bytes;
	}

	@Test
	public void hpUpdateReachesTheEntity() throws IOException {
		FrameState fs = World.addRole(2001, 3, 3);
		Role role = Role.getOrCreateRole(2001);
		role.maxHp = 100;
		// An HP of 150 above the full 100 raises the full HP to 150 as well, and the entity's
		// state gets the same value.
		Game.player.readState(14, World.in(hpUpdate(2001, 150, 512)));
		assertEquals(150, role.curHp);
		assertEquals(150, role.maxHp);
		assertEquals(150, fs.curHp);
		// The role's status flags are its state's flags: bit 512 shows overlay 0, and 0 clears it.
		assertEquals(512, fs.flags);
		assertEquals(Opcodes.flagEffect200[0], fs.overlaySprites[0][0]);
		Game.player.readState(14, World.in(hpUpdate(2001, 150, 0)));
		assertNull(fs.overlaySprites[0]);
	}

	@Test
	public void roleCacheDropsTheLeastRecentlyUsed() {
		// Fills the cache with 16 entries, which this test treats as its capacity.
		for (int id = 1; id <= 16; id++) {
			Role.roleCache.put(new Integer(id), new Role());
		}
		// Reading key 1 makes it the most recently used, so adding key 17 evicts key 2 instead.
		Role first = (Role) Role.roleCache.get(new Integer(1));
		Role.roleCache.put(new Integer(17), new Role());
		assertSame(first, Role.roleCache.get(new Integer(1)));
		assertNull(Role.roleCache.get(new Integer(2)));
		assertNotNull(Role.roleCache.get(new Integer(17)));
	}
}
