/*
 * Draws entities into an off-screen 240 by 320 image and checks the timed queues that drawing
 * consumes: damage numbers, hit effects, action records and status overlays.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class DrawingTest {
	private Graphics g;

	@Before
	public void setUp() {
		World.fresh(10, 10, new int[0]);
		g = Image.createImage(240, 320).getGraphics();
	}

	private void draw(FrameState fs, int times) {
		for (int i = 0; i < times; i++) {
			EntityManager.drawEntity(g, fs, fs.posX, fs.posY, 240, 320, true, fs.direction);
		}
	}

	@Test
	public void damageNumberShowsRisesAndGoes() {
		FrameState fs = World.addRole(2001, 4, 4);
		Role target = Role.getOrCreateRole(2001);
		target.curHp = 120;
		// Hp goes from 120 to 95, so the queued damage number is 25.
		EntityManager.applyHit(target, -1, 95, 10, 0, 0, 1001, 0, true);
		assertEquals(95, target.curHp);
		assertEquals(1, fs.damageQueue.size());
		draw(fs, 1);
		// The first draw moves the entry from damageQueue into damageNumbers.
		assertEquals(0, fs.damageQueue.size());
		int[] entry = (int[]) fs.damageNumbers.elementAt(0);
		assertEquals(25, entry[0]);
		draw(fs, 11);
		// After twelve draws in all, the entry's second field reads 22; the thirteenth draw
		// removes it.
		assertEquals(22, entry[1]);
		draw(fs, 1);
		assertTrue(fs.damageNumbers.isEmpty());
	}

	@Test
	public void missShowsOnlyWithItsFlag() {
		Minion minion = new Minion(3001, 44, 1, 1, 60, Game.currentMap);
		// A zero flag shows no miss, while flag 2 shows a number of 0.
		EntityManager.applyMinionHit(minion, -1, 60, 0, 1, 1001, 0, true);
		assertTrue(minion.state.damageNumbers.isEmpty());
		EntityManager.applyMinionHit(minion, -1, 60, 2, 1, 1001, 0, true);
		assertEquals(0, ((int[]) minion.state.damageNumbers.elementAt(0))[0]);
		// Operation 6 queues one sprite and one effect, sets hp to 40 and records the minion among
		// the recent attackers.
		EntityManager.applyMinionHit(minion, 6, 40, 0, 1, 1001, 0, true);
		assertEquals(1, minion.state.spriteQueue.size());
		assertEquals(1, minion.state.effectQueue.size());
		assertEquals(40, minion.state.curHp);
		assertTrue(EntityManager.recentAttackers.contains(minion.state));
	}

	@Test
	public void actionRecordRunsAndTheIdleFrameReturns() {
		FrameState fs = World.addRole(2001, 4, 4);
		fs.animIndex = 40;
		// The first draw keeps the idle cell 40; the second ends the record and sets animIndex to
		// its last byte, 5.
		fs.actionQueue.addElement(new byte[] { 0, 3, 0, 0, 5 });
		draw(fs, 1);
		assertEquals(1, fs.actionQueue.size());
		assertEquals(40, fs.animIndex);
		draw(fs, 1);
		assertTrue(fs.actionQueue.isEmpty());
		assertEquals(5, fs.animIndex);
	}

	@Test
	public void overlaysFollowTheStatusFlags() {
		FrameState fs = World.addRole(2001, 4, 4);
		// Flags 512 and 4096 fill overlay slots 0 and 4 and leave slot 1 empty; clearing the flags
		// empties the slots again.
		fs.flags = 512 | 4096;
		EntityManager.updateOverlays(fs);
		assertEquals(Opcodes.flagEffect200[1], fs.overlaySprites[0][1]);
		assertEquals(Opcodes.flagEffect1000[1], fs.overlaySprites[4][1]);
		assertNull(fs.overlaySprites[1]);
		draw(fs, 3);
		assertEquals(1, fs.overlaySprites[0][2]);
		fs.flags = 0;
		EntityManager.updateOverlays(fs);
		assertNull(fs.overlaySprites[0]);
		assertNull(fs.overlaySprites[4]);
	}
}
