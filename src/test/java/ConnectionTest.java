/*
 * Drives Connection end to end against a ServerSocket that accepts the single client. Each test
 * either reads the request frame the client writes or builds a reply frame and waits for its
 * effect on the shared game state. Replies are handled asynchronously, so tests poll up to 100
 * times with 20 ms sleeps, about two seconds, before they assert.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Frames go through a real socket on 127.0.0.1 between Connection and a server made here.
 */
public class ConnectionTest {
	private ServerSocket server;
	private Socket peer;
	private DataInputStream fromClient;
	private DataOutputStream toClient;

	@Before
	public void setUp() throws IOException {
		World.fresh(10, 10, new int[0]);
		// Port 0 lets the system pick a free port on the loopback address; a backlog of one is
		// enough for the single client.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		GC7Man.connection.open("socket://127.0.0.1:" + server.getLocalPort());
		peer = server.accept();
		// A five-second read timeout makes a missing request fail the test instead of hanging it.
		peer.setSoTimeout(5000);
		fromClient = new DataInputStream(peer.getInputStream());
		toClient = new DataOutputStream(peer.getOutputStream());
	}

	@After
	public void tearDown() throws IOException {
		GC7Man.connection.close();
		peer.close();
		server.close();
	}

	/**
	 * Frames in both directions are a short body length, a command byte, then the body; the length
	 * counts only the body.
	 */
	private void reply(int cmd, ByteArrayOutputStream body) throws IOException {
		toClient.writeShort(body.size());
		toClient.writeByte(cmd);
		body.writeTo(toClient);
		toClient.flush();
	}

	@Test
	public void profileRequestAndReplyReachTheRequester() throws Exception {
		Role role = new Role();
		role.roleId = 2002;
		role.getStats();
		// Profile request 6 carries only the role id, so its body length is 4.
		assertEquals(4, fromClient.readShort());
		assertEquals(6, fromClient.readByte());
		assertEquals(2002, fromClient.readInt());
		reply(6, RoleTest.profile(2002, "Zhao"));
		// Waits for the nickname, which appears only once the reply has been parsed into this same
		// Role object.
		for (int i = 0; i < 100 && !role.nickname.equals("Zhao"); i++) {
			Thread.sleep(20);
		}
		assertEquals("Zhao", role.nickname);
		assertEquals(250, role.curHp);
	}

	@Test
	public void cardListAndAnnouncementArrive() throws Exception {
		ByteArrayOutputStream cards = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(cards);
		out.writeByte(1);
		out.writeByte(0x6C);
		CardTest.writeCard(out, 2, 2, 1);
		out.writeByte(1);
		out.writeByte(0x12);
		reply(0x6B, cards);
		ByteArrayOutputStream notice = new ByteArrayOutputStream();
		out = new DataOutputStream(notice);
		out.writeShort(1);
		out.writeByte(1);
		out.writeInt(1);
		out.writeUTF("how many");
		reply(76, notice);
		// Waits on the announcement, which is sent last, then checks the card from the earlier
		// frame as well.
		for (int i = 0; i < 100 && GC7Man.announcements.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertEquals("how many", ((Announcement) GC7Man.announcements.elementAt(0)).texts[0]);
		assertEquals("card2", Card.findCard((byte) 2).name);
		// Card 2, being in play, takes the first free cell of the first row as id 1002.
		assertEquals(1002, ShortcutBar.slotIds[0][0]);
	}

	/**
	 * A hit report on a role (type 0, defender type 0, attacker category 0, hp changed).
	 */
	private void hitReport(int id, int opCode, int hp, int attackerId) throws IOException {
		ByteArrayOutputStream hit = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(hit);
		out.writeInt(id);
		out.writeByte(0);
		out.writeInt(opCode);
		out.writeInt(hp);
		out.writeInt(10);
		out.writeInt(0);
		out.writeByte(0);
		out.writeInt(attackerId);
		out.writeByte(0);
		out.writeBoolean(true);
		reply(Connection.HIT_REPORT, hit);
	}

	private void cultivation(int value) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		new DataOutputStream(body).writeInt(value);
		reply(Connection.CULTIVATION, body);
		// Returns once the value shows in Role.cultivation or after about two seconds; it does not
		// fail by itself.
		for (int i = 0; i < 100 && Role.cultivation != value; i++) {
			Thread.sleep(20);
		}
	}

	@Test
	public void actionGoesOutAndItsHitComesBack() throws Exception {
		Role.localState.target = World.addRole(2001, 3, 3);
		Role target = Role.getOrCreateRole(2001);
		target.curHp = 100;
		EntityManager.sendAction(Role.localState, 1);
		// The action request body is three ints, 12 bytes: the target id, a zero and the action
		// code 1.
		assertEquals(12, fromClient.readShort());
		assertEquals(11, fromClient.readByte());
		assertEquals(2001, fromClient.readInt());
		assertEquals(0, fromClient.readInt());
		assertEquals(1, fromClient.readInt());

		hitReport(2001, 1, 70, 1001);
		for (int i = 0; i < 100 && target.curHp != 70; i++) {
			Thread.sleep(20);
		}
		FrameState fs = EntityManager.findEntity(2001);
		assertEquals(70, fs.curHp);
		// Hp falling from 100 to 70 queues a damage entry of 30 on the target's frame state.
		assertEquals(30, ((int[]) ((Object[]) fs.damageQueue.elementAt(0))[1])[0]);
	}

	@Test
	public void roleAttackingThePlayerPlaysItsActionAndWarnsOnce() throws Exception {
		new Game();
		FrameState fs = World.addRole(2002, 3, 3);
		Role attacker = Role.getOrCreateRole(2002);
		attacker.nickname = "Zhao";
		attacker.curHp = 200;
		int lines = Hud.chatBox.size();
		// The report names the attacker itself, with a skill whose operand size is 2.
		hitReport(2002, 1, 200, 2002);
		hitReport(2002, 1, 200, 2002);
		// Waits until two commands are queued, which shows both reports were handled.
		for (int i = 0; i < 100 && fs.commandQueue.size() < 2; i++) {
			Thread.sleep(20);
		}
		assertEquals(1, fs.lastCommand);
		assertTrue(fs.alerted);
		// Two attacks add exactly one warning line, naming the attacker by nickname.
		assertEquals(lines + 1, Hud.chatBox.size());
		assertEquals("Zhao 正在攻击你！", ((Object[]) Hud.chatBox.lastElement())[0]);
	}

	@Test
	public void cultivationLetsAnActivatedCardFillTheSecondRowOnce() throws Exception {
		cultivation(2);
		Card card = new Card();
		card.cardId = 4;
		// Each round expects a one-byte activation request for card 4 and answers it with that
		// card's body, in play and with 0 seconds.
		for (int round = 0; round < 2; round++) {
			card.activate();
			assertEquals(1, fromClient.readShort());
			assertEquals(0x6C, fromClient.readByte());
			assertEquals(4, fromClient.readByte());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			CardTest.writeCard(new DataOutputStream(body), 4, 2, 0);
			reply(0x6C, body);
		}
		// A later frame is read after both replies; the second activation changes nothing.
		cultivation(3);
		// The card fills the first cell of the second row once, although it was activated and
		// confirmed twice.
		assertEquals(1004, ShortcutBar.slotIds[1][0]);
		assertEquals(-1, ShortcutBar.slotIds[1][1]);
		assertEquals(500, ((int[]) Opcodes.cardTable[4][1])[1]);
		// The replies update the registered Card object instead of adding a new one.
		assertSame(card, Card.findCard((byte) 4));
	}

	@Test
	public void entityUpdateAddsAWalkingRole() throws Exception {
		ByteArrayOutputStream update = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(update);
		// Update body for role 2003: the bytes 4 and 6 become its goal row and column.
		out.writeInt(2003);
		out.writeByte(1);
		out.writeByte(4);
		out.writeByte(6);
		out.writeByte(0);
		out.writeByte(2);
		out.writeByte(0);
		out.writeBoolean(false);
		reply(Connection.ENTITY_UPDATE, update);
		for (int i = 0; i < 100 && EntityManager.findEntity(2003) == null; i++) {
			Thread.sleep(20);
		}
		FrameState fs = EntityManager.findEntity(2003);
		assertEquals(4, fs.goalRow);
		assertEquals(6, fs.goalCol);
		// Runs one update under the Game.class monitor, so it cannot interleave with other code
		// synchronized on that lock.
		synchronized (Game.class) {
			EntityManager.updateAll(Role.localState, Game.currentMap, null, new java.util.Vector());
		}
		// Tile 46 is row 4, column 6 on the ten-wide map, so the new role starts on its goal.
		assertEquals(46, fs.tileIndex);
		assertEquals(2003, ((Role) GC7Man.visibleRoles.elementAt(0)).roleId);
	}
}
