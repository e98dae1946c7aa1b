/*
 * Moves the player, other roles and a minion on small maps built by World.fresh, checking pixel
 * steps, blocking, routes and the minion's wander, chase and return. Tiles are numbered row times
 * width plus column, so on a ten-wide map tile 55 is row 5, column 5.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class MovementTest {
	/**
	 * Puts the local player on the tile facing direction 2 and sets EntityManager's target to
	 * where it stands, so no earlier move target carries over.
	 */
	private static FrameState placePlayer(MapData map, int tile) {
		FrameState me = Role.localState;
		EntityManager.setTileIndex(me, tile, (byte) 2, map);
		EntityManager.targetX = me.posX;
		EntityManager.targetY = me.posY;
		return me;
	}

	@Test
	public void arrowKeysStepAndTheTickHolds() {
		MapData map = World.fresh(10, 10, new int[0]);
		FrameState me = placePlayer(map, 55);
		int x = me.posX;
		int y = me.posY;
		// Command -4 moves six pixels right and turns the player to direction 4; -5 moves nothing;
		// -2 then moves six pixels down.
		EntityManager.handleCommand(-4, me, map);
		assertEquals(x + 6, me.posX);
		assertEquals(y, me.posY);
		assertEquals(4, me.direction);
		EntityManager.handleCommand(-5, me, map);
		assertEquals(x + 6, me.posX);
		EntityManager.handleCommand(-2, me, map);
		assertEquals(y + 6, me.posY);
		// After moving, the stored tile row and column agree with the tile under the new pixel
		// position.
		assertEquals(map.tileAt(me.posX, me.posY), me.tileRow * map.width + me.tileCol);
	}

	@Test
	public void blockedTileStopsOrSlides() {
		// Right of tile 55 lies 45. Alone it stops the walk; with 44 blocked too the player slides down.
		MapData map = World.fresh(10, 10, new int[] { 45 });
		FrameState me = placePlayer(map, 55);
		int x = me.posX;
		int y = me.posY;
		EntityManager.handleCommand(-4, me, map);
		assertEquals(x, me.posX);
		assertEquals(y, me.posY);

		map = World.fresh(10, 10, new int[] { 45, 44 });
		me = placePlayer(map, 55);
		EntityManager.handleCommand(-4, me, map);
		assertEquals(x + 6, me.posX);
		// The slide keeps the six-pixel step sideways and adds three pixels down.
		assertEquals(y + 3, me.posY);
	}

	@Test
	public void pathGoesAroundAWallOrIsEmpty() {
		// Blocks column 5 on rows 0 to 8, leaving tile 95 as the only way through.
		int[] wall = new int[9];
		for (int row = 0; row < 9; row++) {
			wall[row] = row * 10 + 5;
		}
		MapData map = World.fresh(10, 10, wall);
		Vector path = new Vector();
		Pathfinder.route(44, 46, path);
		// The shortest walk from 44 to 46 takes five steps down to 95 and five back up to 46, ten
		// tiles in all. The last step down is diagonal, allowed because 94 beside it is open.
		assertEquals(10, path.size());
		int previous = 44;
		for (int i = 0; i < path.size(); i++) {
			int tile = ((Integer) path.elementAt(i)).intValue();
			assertFalse(map.blocked[tile]);
			assertTrue(Math.abs(tile / 10 - previous / 10) <= 1 && Math.abs(tile % 10 - previous % 10) <= 1);
			previous = tile;
		}
		assertEquals(46, previous);

		map.blocked[95] = true;
		// With 95 blocked no route exists, and the row-and-column overload, which turns (4,4) and
		// (4,6) into 44 and 46, gives the same empty path.
		Pathfinder.route(4, 4, 4, 6, path);
		assertTrue(path.isEmpty());
	}

	@Test
	public void otherRoleWalksToItsGoal() {
		// Tile 56 lies on the direct way from 55 to 58, so the role must walk around it.
		MapData map = World.fresh(10, 10, new int[] { 56 });
		placePlayer(map, 0);
		FrameState other = World.addRole(2001, 5, 5);
		// The first update puts the role on 55, its starting goal.
		EntityManager.updateAll(Role.localState, map, new Vector(), new Vector());
		assertEquals(55, other.tileIndex);
		other.goalCol = 8;
		// At most 60 updates are allowed, and the role's pixel position may never lie on a blocked
		// tile.
		for (int i = 0; i < 60 && other.tileIndex != 58; i++) {
			EntityManager.updateAll(Role.localState, map, new Vector(), new Vector());
			assertFalse(map.blocked[map.tileAt(other.posX, other.posY)]);
		}
		assertEquals(58, other.tileIndex);
		assertTrue(EntityManager.visibleEntities.contains(other));
	}

	@Test
	public void rolesArrivingTogetherAllStartOnTheirGoals() {
		MapData map = World.fresh(10, 10, new int[0]);
		placePlayer(map, 0);
		// Roles added through Connection are not yet placed; one update puts each on its goal tile
		// and clears flag 4 on the second.
		FrameState first = Connection.addRole(2001, (byte) 1);
		FrameState second = Connection.addRole(2002, (byte) 1);
		first.goalRow = 5;
		first.goalCol = 5;
		second.goalRow = 6;
		second.goalCol = 6;
		second.flags = 4;
		EntityManager.updateAll(Role.localState, map, new Vector(), new Vector());
		assertEquals(55, first.tileIndex);
		assertEquals(66, second.tileIndex);
		assertEquals(0, second.flags);
	}

	@Test
	public void minionWandersChasesAndGoesHome() {
		MapData map = World.fresh(12, 12, new int[0]);
		// Minions out of view stand still unless they chase, so the whole map is in view.
		Util.viewW = 400;
		Util.viewH = 400;
		placePlayer(map, 0);
		// The minion starts on tile 66, row 5, column 6 of the twelve-wide map, with 60 hp.
		Minion minion = new Minion(3001, 66, 1, 1, 60, map);
		Vector minions = map.minions;
		minions.addElement(minion);
		boolean roamed = false;
		for (int i = 0; i < 600 && !roamed; i++) {
			int from = minion.state.tileIndex;
			byte wander = minion.state.wanderState;
			EntityManager.updateAll(Role.localState, map, new Vector(), minions);
			if (wander == 1 && !minion.state.pathQueue.isEmpty()) {
				// A roam leads away from the tile the minion stands on, not back to it.
				assertNotEquals(from, ((Integer) minion.state.pathQueue.lastElement()).intValue());
			}
			int tile = map.tileAt(minion.state.posX, minion.state.posY);
			// At every update the minion stays within two rows and two columns of tile 66.
			assertTrue(Math.abs(tile / 12 - 5) <= 2 && Math.abs(tile % 12 - 6) <= 2);
			roamed = tile != 66;
		}
		assertTrue(roamed);

		FrameState prey = World.addRole(2001, 8, 9);
		EntityManager.updateAll(Role.localState, map, new Vector(), minions);
		minion.state.target = prey;
		boolean caught = false;
		for (int i = 0; i < 300 && !caught; i++) {
			EntityManager.updateAll(Role.localState, map, new Vector(), minions);
			// Caught means within one tile width and one tile height of the prey in pixels; the
			// chase leaves the minion's speed at 4.
			caught = Math.abs(minion.state.posX - prey.posX) <= MapData.tileW && Math.abs(minion.state.posY - prey.posY) <= MapData.tileH;
		}
		assertTrue(caught);
		assertEquals(4, minion.state.speed);

		minion.state.target = null;
		minion.state.curHp = 5;
		// With no target and hp down to 5, the minion goes back to 66, its hp returns to 60 and
		// aiState returns to 0.
		for (int i = 0; i < 300 && minion.state.curHp != 60; i++) {
			EntityManager.updateAll(Role.localState, map, new Vector(), minions);
		}
		assertEquals(66, minion.state.tileIndex);
		assertEquals(60, minion.state.curHp);
		assertEquals(0, minion.state.aiState);
	}
}
