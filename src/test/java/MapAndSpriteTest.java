/*
 * Checks two things on the game's own loaded resources. For every sprite type but two, each
 * left-facing box must mirror its right-facing box about the sprite's centerX. Scrolling the tile
 * map forward and back, horizontally on stage 1 and vertically on stage 3, must repaint
 * pixel-identical views at the same scroll.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite records and the tile map's wrap-around scrolling, on the game's own resources. */
public class MapAndSpriteTest {

	@BeforeClass
	public static void start() {
		Host.start();
	}

	@Test
	public void spriteRecordsMirrorTheirBoxesAboutCenterX() {
		for (int type = 0; type < 36; type++) {
			if (type == 3 || type == 19)
				continue;
			byte[] right = Level.frameData[type][0];
			byte[] left = Level.frameData[type][1];
			int centerX = Level.sprites[type].centerX;
			// Boxes start after right[0] leading bytes and take four bytes each. Left x must equal
			// centerX - x - width, for example centerX 32, x 4, width 12 gives 16. The next two
			// bytes must match unchanged.
			for (int box = right[0] + 1; box < right.length; box += 4) {
				assertEquals("type " + type, centerX - right[box] - right[box + 2], left[box]);
				assertEquals("type " + type, right[box + 1], left[box + 1]);
				assertEquals("type " + type, right[box + 2], left[box + 2]);
			}
		}
		// The hero's attack box lies ahead of it in either direction.
		int attack = Level.frameData[0][0][16] + 5;
		assertEquals(24, Level.frameData[0][0][attack]);
		assertEquals(-16, Level.frameData[0][1][attack]);
	}

	/**
	 * Paints the layout into a 176x176 off-screen image and returns its ARGB pixels, so that two
	 * views can be compared exactly.
	 */
	static int[] view() {
		Image image = Image.createImage(176, 176);
		GameCanvas.layout.paint(image.getGraphics());
		int[] pixels = new int[176 * 176];
		image.getRGB(pixels, 0, 176, 0, 0, 176, 176);
		return pixels;
	}

	@Test
	public void scrollingForwardAndBackLeavesTheSameViewAtTheSameScroll() {
		TileMap layout = GameCanvas.layout;
		GameCanvas.stage = 1;
		layout.loadLevel();
		for (int i = 0; i < 150; i++)
			layout.stepForward();
		int[] ahead = view();
		for (int i = 0; i < 150; i++)
			layout.stepForward();
		for (int i = 0; i < 150; i++)
			layout.stepBackward();
		// The net movement is 150 steps forward, so scrollX must be 150 again and the view must
		// repaint the same pixels.
		assertEquals(150, TileMap.scrollX);
		assertArrayEquals(ahead, view());

		GameCanvas.stage = 3;
		layout.loadLevel();
		for (int i = 0; i < 150; i++)
			layout.scrollUp();
		int[] above = view();
		for (int i = 0; i < 150; i++)
			layout.scrollUp();
		for (int i = 0; i < 150; i++)
			layout.scrollDown();
		// The net movement is 150 steps up. This assertion takes loadLevel to set scrollY to 720
		// on stage 3, with one pixel per step.
		assertEquals(720 - 150, TileMap.scrollY);
		assertArrayEquals(above, view());
	}
}
