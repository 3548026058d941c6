import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the stages run on, on stage 1 as a new game loads it. The game sits in its pause menu
 * while a test sets up objects, so that its loop does not update the stage at the same time.
 */
public class LevelRulesTest {

	static Level engine;

	@BeforeClass
	public static void start() {
		Host.start();
		Host.newGame();
		engine = GameCanvas.engine;
		// The stage stays paused between tests; each one that lets play run pauses again before it
		// returns.
		Host.pause();
	}

	@Before
	public void standTheHeroOnTheGround() {
		// Later asserts count from the reset values: 3 lives, 3 hearts, score 0.
		engine.resetCounters();
		Host.placeHero(40, Host.ground());
	}

	static int slotOf(int id) {
		for (int slot = 0; slot < Level.activeCount; slot++)
			if (Level.activeIds[slot] == id)
				return slot;
		return -1;
	}

	static void assertSortedByPriority() {
		for (int slot = 1; slot < Level.activeCount; slot++)
			assertTrue(Level.typePriority[Level.objType[Level.activeIds[slot - 1]]] <= Level.typePriority[Level.objType[Level.activeIds[slot]]]);
	}

	@Test
	public void spawnKeepsTheActiveListInPriorityOrderAndRemovalFreesTheId() {
		int count = Level.activeCount;
		int first = engine.spawnObject(2, 0, 0);
		int block = engine.spawnObject(21, 0, 0);
		int second = engine.spawnObject(2, 0, 0);
		assertEquals(count + 3, Level.activeCount);
		assertSortedByPriority();
		// Type 21 sorts ahead of type 2, and a second type 2 goes right after the first.
		assertTrue(slotOf(block) < slotOf(first));
		assertEquals(slotOf(first) + 1, slotOf(second));
		engine.removeActive(slotOf(first));
		assertEquals(-1, slotOf(first));
		assertSortedByPriority();
		// The id freed by the removal is the one the next spawn returns.
		assertEquals(first, engine.spawnObject(5, 0, 0));
		assertEquals(block, engine.removeObject(block));
		// Removing an id that is no longer active gives -1 and changes nothing.
		assertEquals(-1, engine.removeObject(block));
		engine.removeObject(first);
		engine.removeObject(second);
	}

	@Test
	public void pointsGiveALifeEachTime5000AreReached() {
		engine.addPoints(0, 0, 4990);
		assertEquals(3, Level.lives);
		// 4990 + 15 = 5005 passes 5000 once, so one life is added and the 5 beyond it are kept
		// toward the next.
		engine.addPoints(0, 0, 15);
		assertEquals(5005, Level.score);
		assertEquals(4, Level.lives);
		assertEquals(5, Level.pointsTowardLife);
	}

	@Test
	public void aHurtCostsOneHeartAndARespawnCostsALife() {
		// While invulnTicks is above 0 a hurt changes nothing.
		Level.invulnTicks = 5;
		engine.hurtHero(6);
		assertEquals(3, Level.hearts);
		Level.invulnTicks = 0;
		// The first hurt makes the hero unhurtable for a while, so the second is ignored and only
		// one heart goes.
		engine.hurtHero(6);
		engine.hurtHero(6);
		assertEquals(2, Level.hearts);
		assertEquals(8, Level.objState[0]);
		assertEquals(6, Level.heroVx);
		assertEquals(-90, Level.heroVy);

		// The hero is moved away from the start so that the respawn's return of the view to 0 can
		// be seen.
		Level.heroX = 300;
		engine.respawnHero();
		assertEquals(2, Level.lives);
		assertEquals(3, Level.hearts);
		assertEquals(Level.startX, Level.objX[0]);
		assertEquals(Level.startY, Level.objY[0]);
		assertEquals(0, Level.objState[0]);
		assertEquals(0, TileMap.scrollX);
	}

	@Test
	public void aShotOverThreeEnemiesHitsTheFirstAndIsRemovedOnce() {
		int x = Level.objX[0] + 40, y = Host.ground() - 100;
		int shot = engine.spawnObject(13, x + 8, y + 10);
		// State 7 makes this type 13 a thrown shot; the other type 13 is left as a pickup.
		Level.objState[shot] = 7;
		int pickup = engine.spawnObject(13, x + 100, y);
		int[] enemies = { engine.spawnObject(11, x, y), engine.spawnObject(11, x, y), engine.spawnObject(11, x, y) };
		int count = Level.activeCount;
		// All three enemies overlap the shot: only the first is hit (state 11), and the shot is
		// removed once, so the count drops by one.
		engine.updateObject(slotOf(shot));
		assertEquals(-1, slotOf(shot));
		assertEquals(count - 1, Level.activeCount);
		assertTrue(slotOf(pickup) != -1);
		assertEquals(11, Level.objState[enemies[0]]);
		assertEquals(0, Level.objState[enemies[2]]);
		engine.removeObject(pickup);
		for (int enemy : enemies)
			engine.removeObject(enemy);
	}

	/** Puts a pickup on the hero and runs its update; true when it was taken. */
	static boolean collect(int type) {
		int id = engine.spawnObject(type, Level.objX[0] + 10, Level.objY[0] + 10);
		engine.updateObject(slotOf(id));
		boolean taken = slotOf(id) == -1;
		// When the pickup was taken this call returns -1 and does nothing.
		engine.removeObject(id);
		return taken;
	}

	@Test
	public void pickupsGiveWhatTheyHold() {
		// A heart pickup stays put while hearts are full.
		assertFalse(collect(6));
		assertEquals(3, Level.hearts);
		Level.hearts = 1;
		assertTrue(collect(6));
		assertEquals(2, Level.hearts);
		assertTrue(collect(7));
		assertEquals(4, Level.lives);
		assertTrue(collect(2));
		assertTrue(collect(5));
		assertTrue(collect(9));
		// Types 2, 5 and 9 give 15, 20 and 25 points.
		assertEquals(15 + 20 + 25, Level.score);
		assertTrue(collect(30));
		assertEquals(60, Level.freezeTimer);
		assertTrue(collect(8));
		assertTrue(collect(13));
		assertEquals(4, Level.ammo);
		Level.ammo = 99;
		// An ammo pickup is left lying when ammo is at 99.
		assertFalse(collect(13));
	}

	/** Drops the hero from above onto x, lets the game run until it stands, and returns its feet. */
	static int dropHero(int x) {
		Host.placeHero(x, Host.ground() - 60);
		Level.objState[0] = 3;
		Level.objTimer[0] = 6;
		Host.resume();
		Host.waitFor("the hero to land", () -> Level.objState[0] == 0);
		Host.pause();
		return Level.objY[0] + 32;
	}

	@Test
	public void theHeroLandsOnShownPlatformsAndIsLaunchedByABouncePad() {
		int shown = -1, hidden = -1;
		// A spring in state 5 is a hidden platform; if there are several of a kind, the last one
		// is kept.
		for (int i = 0; i < Level.springCount; i++)
			if (Level.objState[Level.springIds[i]] == 5)
				hidden = Level.springIds[i];
			else
				shown = Level.springIds[i];
		assertEquals(Level.objY[shown], dropHero(Level.objX[shown]));
		// The hero falls through the hidden platform to the ground.
		assertEquals(Host.ground(), dropHero(Level.objX[hidden]));
		// A hit reveals the hidden platform, and it then carries the hero.
		engine.handleCollision(hidden, 5, Level.objX[hidden], Level.objY[hidden]);
		assertEquals(Level.objY[hidden], dropHero(Level.objX[hidden]));

		// The pad only acts while the view shows it.
		int pad = Host.find(1);
		Host.placeHero(Level.objX[pad] - 40, Host.ground());
		Host.resume();
		// The pad only acts once the view has scrolled to it.
		Host.waitForView();
		Host.pause();
		Host.placeHero(Level.objX[pad] - 4, Host.ground() - 40);
		Level.objState[0] = 3;
		Level.objTimer[0] = 6;
		Host.resume();
		// A jump from the ground rises about 41 pixels; the pad launches the hero higher.
		Host.waitFor("the hero launched", () -> Level.objY[0] + 32 < Host.ground() - 60);
		Host.pause();
	}
}
