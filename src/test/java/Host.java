import static org.junit.Assert.fail;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet Billy on MicroEmulator's headless device in this JVM, as the host starts it, and
 * delivers keys to its canvas as the host does. Each test class runs in a JVM of its own.
 */
final class Host {

	/**
	 * Navigation keys are negative codes; a digit key is passed as its character, so '5' arrives
	 * as 53.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_RIGHT = -7;

	interface Condition {
		boolean holds();
	}

	static GameCanvas canvas;

	/** Starts the MIDlet and skips the title screen to the main menu. */
	static void start() {
		// The system class loader lets the tests read and write the same static fields the running
		// game uses.
		Headless.main(new String[] { "--appclassloader", "system", "Billy" });
		canvas = Level.canvas;
		waitFor("the title screen", () -> GameCanvas.state == 6 && GameCanvas.timer < 75);
		press(SELECT);
		// A wipe offset of 0 means the menu has stopped moving in.
		waitFor("the main menu", () -> GameCanvas.state == 0 && MenuScreen.wipeOffset == 0);
	}

	/** Chooses NEW GAME on the main menu and waits for stage 1. */
	static void newGame() {
		choose(0);
		waitFor("stage 1", () -> GameCanvas.state == 1 && GameCanvas.stage == 1);
	}

	static void pause() {
		press(SOFT_RIGHT);
		waitFor("the pause menu", () -> GameCanvas.state == 0 && GameCanvas.menu.menuId == 4);
	}

	static void resume() {
		press(SOFT_RIGHT);
		waitFor("play", () -> GameCanvas.state == 1);
	}

	/** Stands the hero at x with its feet at the given height, facing right, while the game is paused. */
	static void placeHero(int x, int feet) {
		Level.heroX = Level.objX[0] = x;
		// objY is the sprite top, 32 pixels above the feet, and heroYFixed is the same value times
		// 16, e.g. feet 200 give 168 and 2688.
		Level.objY[0] = feet - 32;
		Level.heroYFixed = Level.objY[0] << 4;
		Level.heroVx = Level.heroVy = 0;
		Level.objState[0] = 0;
		Level.objTimer[0] = 0;
		Level.objDir[0] = 0;
	}

	static int ground() {
		// The last platform is the ground, spanning the whole map.
		return Level.platformY[Level.platformCount - 1];
	}

	/** Waits for the view to come to rest on the hero. */
	static void waitForView() {
		waitFor("the view", () -> {
			int x = TileMap.scrollX, y = TileMap.scrollY;
			// The view counts as at rest once neither scroll value changes over 300 ms.
			sleep(300);
			return x == TileMap.scrollX && y == TileMap.scrollY;
		});
	}

	static int find(int type) {
		for (int slot = 0; slot < Level.activeCount; slot++)
			if (Level.objType[Level.activeIds[slot]] == type)
				return Level.activeIds[slot];
		return -1;
	}

	static void press(int key) {
		hold(key, 300);
	}

	static void hold(int key, int millis) {
		canvas.keyPressed(key);
		sleep(millis);
		canvas.keyReleased(key);
		sleep(150);
	}

	/** Moves the highlight of the menu on screen to the row and selects it. */
	static void choose(int row) {
		while (GameCanvas.menu.selected < row)
			press(DOWN);
		while (GameCanvas.menu.selected > row)
			press(UP);
		press(SELECT);
	}

	static void waitFor(String what, Condition condition) {
		// The test fails after 30 seconds rather than hanging, with the condition polled every 10
		// ms.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			sleep(10);
		}
	}

	static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Turns the interrupt into an unchecked exception so that no caller needs a throws
			// clause.
			throw new IllegalStateException(e);
		}
	}
}
