import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageEndTest {

	/**
	 * Throws at the stage's boss from where a throw hurts it (from behind for type 22; else from the
	 * side with room on the map) until it is beaten and the stage changes.
	 */
	static void beatBoss(int type) {
		int stage = GameCanvas.stage;
		Host.waitFor("the boss", () -> Host.find(type) != -1);
		int boss = Host.find(type);
		Host.pause();
		// Huge invulnTicks and ammo 99 keep the hero alive and throwing for as long as the fight
		// lasts.
		Level.invulnTicks = 100000;
		Level.ammo = 99;
		Host.placeHero(Level.objX[boss], Level.objY[boss] + Level.sprites[type].anchorY);
		Host.resume();
		Host.waitForView();
		while (GameCanvas.stage == stage) {
			// A throw passes through an object in state 5, as type 31 is while it has vanished.
			Host.waitFor("the boss to show", () -> Level.objState[boss] != 5 || GameCanvas.stage != stage);
			// State 8 means the boss is beaten.
			if (Level.objState[boss] == 8 || GameCanvas.stage != stage)
				break;
			Host.pause();
			Level.energy = 1;
			// Without enough room (60 pixels) to the boss's left, it is hit from the right.
			boolean fromLeft = type == 22 ? Level.objDir[boss] == 0 : Level.objX[boss] > 60;
			int feet = Level.objY[boss] + Level.sprites[type].anchorY;
			Host.placeHero(fromLeft ? Level.objX[boss] - 50 : Level.objX[boss] + Level.sprites[type].centerX + 20, feet);
			Level.objDir[0] = fromLeft ? 0 : 1;
			Host.resume();
			Host.press('5');
			// The 1.5 seconds give the throw time to land before the next round.
			Host.sleep(1500);
		}
		// Type 31 only completes the stage: it ends once the type 35 in view has come down.
		if (type == 31) {
			Host.pause();
			Host.placeHero(Level.objX[Host.find(35)], Host.ground());
			Host.resume();
		}
		Host.waitFor("the next stage", () -> GameCanvas.stage == stage + 1);
	}

	@Test
	public void beatingEachBossLoadsTheNextStageAndTheLastShowsWellDone() {
		Host.start();
		Host.newGame();
		beatBoss(23);
		assertEquals(1, GameCanvas.state);
		beatBoss(22);
		assertEquals(1, GameCanvas.state);
		beatBoss(28);
		beatBoss(31);
		Host.waitFor("the well-done screen", () -> GameCanvas.state == 8);
		Host.waitFor("name entry", () -> GameCanvas.state == 5);
	}
}
