/*
 * Drives the code-entry screen (state 4) and the name-entry screen (state 5) with digit keys
 * through Host. It then checks what the game does with the typed input: the stage it starts, the
 * high-score arrays it updates and the record it saves.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The code-entry and name-entry screens. */
public class EntryTest {

	@BeforeClass
	public static void start() {
		Host.start();
	}

	static void type(char... keys) {
		for (char key : keys)
			Host.press(key);
	}

	@Test
	public void aWrongCodeReturnsToTheMenuAndARightOneStartsItsStage() {
		// Row 1 of the main menu opens code entry. After three digits, SELECT with a code that
		// starts no stage returns to the main menu and leaves stage at 0.
		Host.choose(1);
		assertEquals(4, GameCanvas.state);
		type('1', '2', '3');
		Host.press(Host.SELECT);
		Host.waitFor("the menu", () -> GameCanvas.state == 0);
		assertEquals(0, GameCanvas.menu.menuId);
		assertEquals(0, GameCanvas.stage);

		Host.choose(1);
		type('4', '9', '1');
		// The right soft key erases the last digit. After 4, 9, 1 the code reads "49" with '*' in
		// the empty slot.
		Host.press(Host.SOFT_RIGHT);
		assertEquals("49*", new String(GameCanvas.enteredCode));
		type('3');
		Host.press(Host.SELECT);
		Host.waitFor("stage 3", () -> GameCanvas.state == 1 && GameCanvas.stage == 3);
		Host.press(Host.SOFT_RIGHT);
		Host.waitFor("the pause menu", () -> GameCanvas.state == 0 && GameCanvas.menu.menuId == 4);
	}

	@Test
	public void nameEntryTypesT9LettersAndStoresTheNameAtItsPlace() throws Exception {
		// With these scores, a score of 500 ranks third. It sits below 900 and 600, and the 0
		// drops off the table.
		int[] values = { 900, 600, 300, 100, 0 };
		System.arraycopy(values, 0, MenuScreen.highScores, 0, 5);
		Level.score = 500;
		Host.canvas.finishRound();
		assertEquals(5, GameCanvas.state);
		// Three presses of 3 give 'F'. One press of 2 then puts a lower-case 'a' in the next slot.
		type('3', '3', '3');
		assertEquals('F', GameCanvas.nameChars[0]);
		type('2');
		assertEquals('a', GameCanvas.nameChars[1]);
		// The soft key removes the 'a', so 4 puts 'g' in slot 1, and unfilled slots stay '.'.
		Host.press(Host.SOFT_RIGHT);
		type('4');
		Host.press(Host.SELECT);
		Host.waitFor("the high-score table", () -> GameCanvas.state == 0 && GameCanvas.menu.menuId == 5);
		assertEquals("Fg....", MenuScreen.highScoreNames[2]);
		assertEquals(500, MenuScreen.highScores[2]);
		assertEquals(300, MenuScreen.highScores[3]);
		assertEquals(100, MenuScreen.highScores[4]);
		assertEquals(600, MenuScreen.highScores[1]);

		// Record 1 of "B2" stores the third score low byte first in bytes 22 and 23, so 500 is
		// stored as 244 and 1. The third name is stored as six bytes from 26.
		RecordStore store = RecordStore.openRecordStore("B2", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(500, (record[22] & 0xff) | (record[23] & 0xff) << 8);
		assertEquals("Fg....", new String(record, 26, 6));
	}
}
