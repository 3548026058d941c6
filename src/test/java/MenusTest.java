/*
 * Checks the main menu's items, the options toggles, the scrolling instruction and about screens,
 * the high-score table and highlight clamping. Every check goes through Host key presses on one
 * started MIDlet. Each test opens a menu from the main menu and backs out with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title, the main menu and the menus it opens; each test starts and ends on the main menu. */
public class MenusTest {

	@BeforeClass
	public static void start() {
		Host.start();
	}

	MenuScreen menu() {
		return GameCanvas.menu;
	}

	@Test
	public void startShowsTheMainMenuFromTheTexts() {
		// items[0] is the title and rows are items[1..itemCount]. With seven rows, QUIT is
		// items[7], while the highlight index selected is 0-based.
		assertEquals(0, menu().menuId);
		assertEquals(0, menu().menuType);
		assertEquals(7, menu().itemCount);
		assertEquals("BILLY", menu().items[0]);
		assertEquals("NEW GAME", menu().items[1]);
		assertEquals("QUIT", menu().items[7]);
	}

	@Test
	public void selectFlipsTheHighlightedOption() {
		Host.choose(3);
		assertEquals(1, menu().menuId);
		assertEquals("SOUND ON", menu().items[1]);
		assertEquals("MUSIC ON", menu().items[2]);
		// Highlight row 1 is items[2], music. Selecting it flips options[1] and rewrites only that
		// label, leaving the sound label in items[1] alone.
		Host.choose(1);
		assertEquals(false, GameCanvas.options[1]);
		assertEquals("MUSIC OFF", menu().items[2]);
		assertEquals("SOUND ON", menu().items[1]);
		// Selecting it again restores music, leaving options as the other tests expect.
		Host.choose(1);
		assertEquals(true, GameCanvas.options[1]);
		assertEquals("MUSIC ON", menu().items[2]);
		Host.press(Host.SOFT_RIGHT);
		assertEquals(0, menu().menuId);
	}

	@Test
	public void instructionsAndAboutAreWrappedIntoRowsThatScroll() {
		Host.choose(4);
		assertEquals(2, menu().menuId);
		assertEquals(2, menu().menuType);
		assertTrue(menu().itemCount > 15);
		// Every wrapped row must fit in 171 pixels of smallFont width.
		for (int row = 1; row <= menu().itemCount; row++)
			assertTrue(menu().items[row], MenuScreen.smallFont.stringWidth(menu().items[row]) <= 171);
		// A read-only list scrolls by one line a press, down and back up.
		Host.press(Host.DOWN);
		// Each DOWN shifts scrollDelta by -10, one line, and UP moves it back by 10.
		assertEquals(-10, menu().scrollDelta);
		Host.press(Host.DOWN);
		assertEquals(-20, menu().scrollDelta);
		Host.press(Host.UP);
		assertEquals(-10, menu().scrollDelta);
		Host.press(Host.SOFT_RIGHT);
		assertEquals(0, menu().menuId);
		// Row 5 opens the about text, menu 3, which is also read-only.
		Host.choose(5);
		assertEquals(3, menu().menuId);
		assertEquals(2, menu().menuType);
		assertTrue(menu().itemCount > 5);
		Host.press(Host.SOFT_RIGHT);
		assertEquals(0, menu().menuId);
	}

	@Test
	public void highScoreTableShowsFiveDottedNames() {
		// The table is built from these arrays when it opens, so the name set in slot 1 shows on
		// row 2 padded with dots before its score.
		MenuScreen.highScoreNames[1] = "Billy.";
		MenuScreen.highScores[1] = 250;
		Host.choose(2);
		assertEquals(5, menu().menuId);
		assertEquals(5, menu().itemCount);
		assertTrue(menu().items[2], menu().items[2].matches("Billy\\.\\.+"));
		for (int row = 1; row <= 5; row++)
			assertTrue(menu().items[row], menu().items[row].startsWith(MenuScreen.highScoreNames[row - 1] + "."));
		Host.press(Host.SOFT_RIGHT);
		assertEquals(0, menu().menuId);
	}

	@Test
	public void highlightStopsAtTheFirstAndLastRows() {
		// Eight presses overshoot both ends, so the highlight must stop at 6, the last of seven
		// rows, and at 0. That leaves the highlight on row 0 for the other tests.
		for (int i = 0; i < 8; i++)
			Host.press(Host.DOWN);
		assertEquals(6, menu().selected);
		for (int i = 0; i < 8; i++)
			Host.press(Host.UP);
		assertEquals(0, menu().selected);
	}
}
