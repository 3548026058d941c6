/*
 * Plays a new game on stage 1 by pressing keys while the game loop runs. Each step waits on the
 * shared statics of Level and GameCanvas rather than on fixed delays. The hero is moved and
 * objects are spawned only while paused, so the loop does not update them at the same time. The
 * tests cover walking, running, crouching, jumping onto a platform, throwing and hitting, the
 * in-game pause, the host pausing the MIDlet, and losing the last life.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** A new game played through the keys, with the game's loop running. */
public class PlayTest {

	/**
	 * Captured once after the new game. The host-pause test checks the game still uses this same
	 * engine.
	 */
	static Level engine;

	@BeforeClass
	public static void start() {
		Host.start();
		Host.newGame();
		engine = GameCanvas.engine;
	}

	/** A platform that a jump from the ground reaches. */
	static int reachablePlatform() {
		// Scans platforms in index order for the first one at most 40 pixels above the ground. The
		// ground itself is the last entry, so the loop stops there at the latest. For example,
		// with ground 160 and platforms at 100 and 130, 60 skips the first and 30 stops at index
		// 1.
		int platform = 0;
		while (Host.ground() - Level.platformY[platform] > 40)
			platform++;
		return platform;
	}

	static void standStill() {
		Host.waitFor("the hero to stand", () -> Level.objState[0] == 0);
	}

	@Test
	public void aNewGameWalksJumpsOntoAPlatformThrowsAndHits() {
		assertEquals(0, Level.objType[0]);
		// The last platform is the ground, and it spans the whole map width.
		assertEquals(0, Level.platformLeft[Level.platformCount - 1]);
		assertEquals(TileMap.pixelWidth, Level.platformRight[Level.platformCount - 1]);
		standStill();
		int x = Level.objX[0];
		Host.hold(Host.RIGHT, 600);
		assertTrue(Level.objX[0] > x);
		// A short hold on LEFT is enough to turn the hero, so objDir becomes 1.
		Host.hold(Host.LEFT, 300);
		assertEquals(1, Level.objDir[0]);
		// The same direction pressed again soon after runs.
		Host.press(Host.RIGHT);
		Host.canvas.keyPressed(Host.RIGHT);
		// A run is seen as heroVx of 8.
		Host.waitFor("a run", () -> Level.heroVx == 8);
		Host.canvas.keyReleased(Host.RIGHT);
		standStill();
		Host.canvas.keyPressed(Host.DOWN);
		Host.waitFor("a crouch", () -> Level.objState[0] == 4);
		Host.canvas.keyReleased(Host.DOWN);

		Host.pause();
		int platform = reachablePlatform();
		// Stands the hero under the platform's middle, so an UP jump lands on it. Landing means
		// state 0 with feet, objY + 32, at platformY.
		Host.placeHero((Level.platformLeft[platform] + Level.platformRight[platform]) / 2 - 16, Host.ground());
		Host.resume();
		Host.press(Host.UP);
		Host.waitFor("the hero on the platform", () -> Level.objState[0] == 0 && Level.objY[0] + 32 == Level.platformY[platform]);

		int ammo = Level.ammo;
		// Key 5 throws, using one ammo and adding a type 13 object in state 7 with horizontal
		// speed 5 either way. If none is found, shot stays 0 and the assertion fails.
		Host.press('5');
		Host.waitFor("a throw", () -> Level.ammo == ammo - 1);
		int shot = 0;
		for (int slot = 0; slot < Level.activeCount; slot++)
			if (Level.objType[Level.activeIds[slot]] == 13 && Level.objState[Level.activeIds[slot]] == 7)
				shot = Level.activeIds[slot];
		assertTrue(shot > 0);
		assertEquals(5, Math.abs(Level.objVx[shot]));

		Host.pause();
		Host.placeHero(Level.objX[0], Host.ground());
		int score = Level.score;
		// A type 24 object is spawned 30 pixels ahead of the hero. Key 7 must put it in state 8
		// and add 12 points.
		int turret = engine.spawnObject(24, Level.objX[0] + 30, Host.ground() - 24);
		Host.resume();
		Host.press('7');
		Host.waitFor("the turret knocked out", () -> Level.objState[turret] == 8);
		Host.waitFor("its points", () -> Level.score == score + 12);
	}

	@Test
	public void pauseStopsPlayAndBackGoesOnWhereItWas() {
		standStill();
		Host.pause();
		int x = Level.objX[0];
		// Level.frame counts loop ticks, so an unchanged value over 500 ms shows the loop is
		// stopped.
		int frame = Level.frame;
		Host.sleep(500);
		assertEquals(frame, Level.frame);
		Host.resume();
		assertEquals(x, Level.objX[0]);
		Host.waitFor("the next tick", () -> Level.frame > frame);
	}

	/** The host pauses the MIDlet, as on an incoming call, then starts it again. */
	@Test
	public void theGameGoesOnAfterTheHostPausesAndResumesTheApp() throws Exception {
		standStill();
		// Pauses and restarts the MIDlet through MicroEmulator's bridge, as the host does. The
		// game must come back in its pause menu with the same canvas on display and the same
		// engine.
		MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		host.pauseApp();
		host.startApp();
		Host.waitFor("the pause menu", () -> GameCanvas.state == 0 && GameCanvas.menu.menuId == 4);
		assertSame(Host.canvas, Level.canvas);
		assertSame(Host.canvas, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
		assertSame(engine, GameCanvas.engine);
		Host.resume();
	}

	@Test
	public void losingTheLastLifeShowsGameOverThenNameEntry() {
		// With no lives or hearts left, one hurt ends the game. The game-over state 7 is followed
		// by name entry, state 5.
		Level.lives = 0;
		Level.hearts = 0;
		Level.score = 50;
		engine.hurtHero(6);
		Host.waitFor("the game-over screen", () -> GameCanvas.state == 7);
		Host.waitFor("name entry", () -> GameCanvas.state == 5);
	}
}
