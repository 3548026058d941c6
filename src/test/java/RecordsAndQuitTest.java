/*
 * Turns sound off in the options and plants a top score, then quits from the main menu, which
 * saves the records. It then overwrites the statics and builds a new GameCanvas to check that the
 * saved values are read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RecordsAndQuitTest {

	@Test
	public void quitSavesTheRecordsThatTheNextStartReads() {
		Host.start();
		Host.choose(3);
		// Row 0 of the options menu flips options[0], sound.
		Host.choose(0);
		assertEquals(false, GameCanvas.options[0]);
		Host.press(Host.SOFT_RIGHT);
		MenuScreen.highScores[0] = 1234;
		MenuScreen.highScoreNames[0] = "Tester";
		Host.choose(6);
		Host.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Billy));

		// These differ from the saved values, so reading back must visibly restore them.
		GameCanvas.options[0] = true;
		MenuScreen.highScores[0] = 0;
		MenuScreen.highScoreNames[0] = "......";
		new GameCanvas();
		assertFalse(GameCanvas.options[0]);
		assertEquals(true, GameCanvas.options[1]);
		assertEquals(1234, MenuScreen.highScores[0]);
		assertEquals("Tester", MenuScreen.highScoreNames[0]);
		assertEquals("......", MenuScreen.highScoreNames[1]);
	}
}
