/*
 * Drives the menu and high-score screens over an animated sky of clouds and a balloon-carried
 * hero. setMenu fills items from the "/menu" resource and GameCanvas.strings, or builds the score
 * table, keeping items[0] as the title and items[1..itemCount] as rows. update turns the held-key
 * flags of GameCanvas into selection moves and returns action codes to the caller. paint draws the
 * backdrop through drawScene, then the title and a smoothly scrolling list. The painting flag lets
 * setMenu wait until a paint in progress is done before it rewrites items.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuScreen {

	Font[] fonts;
	GameCanvas canvas;
	int menuType;
	int fontIndex;
	int itemCount;
	int selected;
	String[] items;
	int previousMenuId;
	int keyDelay;
	private final int keyRepeatTicks;
	int menuId;
	int scrollY;
	int scrollDelta;
	boolean painting;

	   public static Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
	   public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	   public static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Indexed by fontIndex like fonts, so entry 0 belongs to defaultFont and entry 1 to smallFont;
	 * the baseline sets the first row offset and highlight height, the line height the step
	 * between rows.
	 */
	public static final int[] fontBaselines = new int[]{ 16, 11 };
	public static final int[] lineHeights = new int[]{ 15, 10 };
	public static final int MAX_ITEMS = 5;
	/**
	 * The score screen lists only the first MAX_ITEMS (5) of these six entries.
	 */
	public static int[] highScores = new int[]{ 0, 0, 0, 0, 0, 0 };
	public static String[] highScoreNames = new String[]{ "......", "......", "......", "......", "......", "a" };

	byte[] readBuffer;
	byte[] scratchBytes;

	public static final int CLOUD_COUNT = 8;
	public static int[] cloudX = new int[CLOUD_COUNT];
	public static int[] cloudY = new int[CLOUD_COUNT];
	public static int heroX;
	public static int heroY;
	public static int heroDx;
	public static int heroDy;
	public static int idleTimer;
	public static int frameIndex;
	public static boolean bouncing;
	public static Sprite cloudSprite;
	public static Sprite heroSprite;
	public static Sprite balloonSprite;
	/**
	 * Nonzero while the opening wipe runs: each drawScene lowers it by 8 and update ignores input
	 * until it reaches 0; the start value 208 is a multiple of 8, so it lands on exactly 0.
	 */
	public static int wipeOffset;

	char[] charBuffer;
	public static boolean atTitle = false;

	public MenuScreen(GameCanvas gamecanvas) {
		painting = false;
		fonts = new Font[2];
		keyRepeatTicks = 3;
		items = new String[40];
		menuId = 10;
		readBuffer = new byte[1];
		scratchBytes = new byte[2];
		charBuffer = new char[400];
		canvas = gamecanvas;
		fonts[0] = defaultFont;
		fonts[1] = smallFont;
		cloudSprite = Level.sprites[4];
		heroSprite = Level.sprites[0];
		balloonSprite = Level.sprites[17];
		bouncing = false;
		// Clouds start as a column: the first above the top edge, each later one 20 plus a random
		// amount below the one before.
		cloudX[0] = Level.randomInt(176 - cloudSprite.centerX);
		cloudY[0] = Level.randomInt(50) -50;
		for(int i = 1; i < CLOUD_COUNT; i++) {
			cloudX[i] = Level.randomInt(176 - cloudSprite.centerX);
			cloudY[i] = cloudY[i - 1] + Level.randomInt(30) + 20;
		}
		heroX = 88;
		// 104 is also the height at which a bounce ends, and idleTimer 1 makes the first drawScene
		// pick a new drift at once.
		heroY = 104;
		idleTimer = 1;
		heroDx = 0;
		heroDy = 0;
	}

	public void setMenu(int menuId) {
		// The wipe plays only when the title is entered from a menu other than 1, 2, 3 or 5;
		// menuId starts at 10, so the first setMenu(0) plays it.
		if(menuId == 0 && this.menuId != 3 && this.menuId != 2 && this.menuId != 5 && this.menuId != 1) {
			MenuScreen.wipeOffset = 208;
		}
		GameCanvas.clearHeld = false;
		GameCanvas.fireHeld = false;
		while(painting) ;
		if(menuId == 0) {
			atTitle = true;
		}
		// Reloading the same id, as after an option toggle, keeps selection and scroll and only
		// overwrites the item texts.
		if(menuId != this.menuId) {
			previousMenuId = this.menuId;
			this.menuId = menuId;
			scrollY = 0;
			scrollDelta = 0;
			selected = 0;
			for(int i = 0; i < 40; i++) {
				items[i] = null;
			}

			System.gc();
		}
		if(menuId == 5) {
			items[0] = GameCanvas.strings[10];
			fontIndex = 0;
			for(int i = 0; i < 40; i++) {
				charBuffer[i] = '.';
			}
			for(int itemIdx = 0; itemIdx < MAX_ITEMS; itemIdx++) {
				// Each row is the name padded with dots until name, dots and score together reach
				// 150 pixels; for a 120-pixel name plus score and 4-pixel dots, len grows to 8 (32
				// + 120 = 152). The score itself is drawn later by paint.
				int w = fonts[fontIndex].stringWidth(highScoreNames[itemIdx] + highScores[itemIdx]);
				if(w < 150) {
					int len = 1;
					for(; fonts[fontIndex].charsWidth(charBuffer, 0, len) + w < 150; len++) {
					}
					items[itemIdx + 1] = highScoreNames[itemIdx] + String.valueOf(charBuffer, 0, len);
				} else {
					items[itemIdx + 1] = highScoreNames[itemIdx];
				}
			}

			itemCount = MAX_ITEMS;
			selected = 0;
			// Type 2 makes the list read-only: fire is ignored and up or down only scroll.
			menuType = 2;
			return;
		}
		try {
			// The resource opens with a table of two-byte little-endian offsets, one per menu id,
			// each counted from just after its own entry. A record holds ASCII digits closed by
			// backslashes (92): type, item count of one or two digits, font index, string index of
			// one or two digits; for example "3\12\0\7\" gives type 3, twelve items, font 0,
			// string 7.
			InputStream inputstream = getClass().getResourceAsStream("/menu");
			inputstream.skip(menuId * 2);
			int index = inputstream.read();
			index = inputstream.read() << 8 | index;
			inputstream.skip(index);
			menuType = inputstream.read() - 48;
			inputstream.read(readBuffer);
			if(readBuffer[0] != 92) {
				return;
			}
			itemCount = inputstream.read() - 48;
			inputstream.read(readBuffer);
			if(readBuffer[0] != 92) {
				itemCount *= 10;
				itemCount += readBuffer[0] - 48;
				inputstream.read(readBuffer);
			}
			fontIndex = inputstream.read() - 48;
 			inputstream.read(readBuffer);
			if(readBuffer[0] != 92) {
				return;
			}
			int stringIndex = inputstream.read() - 48;
 			inputstream.read(readBuffer);
			if(readBuffer[0] != 92) {
				stringIndex *= 10;
				stringIndex += readBuffer[0] - 48;
				inputstream.read(readBuffer);
			}
			int charPos = 0;
			for(int itemIdx = 0; itemIdx < itemCount; itemIdx++) {
				int len = 0;
				char c;
				// Item texts are consecutive '/'-terminated pieces of one entry of
				// GameCanvas.strings, copied into charBuffer before becoming Strings.
				for(c = GameCanvas.strings[stringIndex].charAt(charPos++); c != '/'; c = GameCanvas.strings[stringIndex].charAt(charPos++)) {
					charBuffer[len] = c;
					len++;
				}

				// For type 4 the second piece is long text that is wrapped into items[1] onward,
				// after which the menu becomes read-only.
				if(menuType == 4 && itemIdx == 1) {
					// Wraps the text into lines at spaces; '&' forces a line break
					int wrapping = 1;
					int wordLen = 1;
					int lineStart = 0;
					int lineLen = 0;
					int lineIndex = 1;
					while(wrapping != 0) {
						for(; charBuffer[lineStart + wordLen] != ' ' && charBuffer[lineStart + wordLen] != '&'; wordLen++);
						// A line ends when the text from lineStart to the current word end is
						// wider than 176 pixels, cutting at the previous word end held in lineLen,
						// or when the word ends at '&'.
						if(fonts[fontIndex].charsWidth(charBuffer, lineStart, wordLen) > 176 && fonts[fontIndex].charsWidth(charBuffer, lineStart, wordLen) > 146 || charBuffer[lineStart + wordLen] == '&') {
							if(charBuffer[lineStart + wordLen] == '&') {
								lineLen = wordLen;
							}
							if(charBuffer[lineStart] == '&') {
								lineStart++;
								lineLen--;
							}
							items[lineIndex] = new String(charBuffer, lineStart, lineLen);
							wordLen = 1;
							lineStart += lineLen;
							lineLen = 0;
							lineIndex++;
						} else {
							lineLen = wordLen;
							wordLen++;
						}
						if(lineStart + wordLen >= len) {
							if(charBuffer[lineStart] == '&') {
								lineStart++;
							}
							items[lineIndex] = new String(charBuffer, lineStart, wordLen - 1);
							lineIndex++;
							wrapping = 0;
							itemCount = lineIndex;
							// Pushes itemIdx past itemCount so the outer loop ends after the
							// wrapped text.
							itemIdx = itemCount + 2;
							menuType = 2;
						}
					}

				} else {
					items[itemIdx] = new String(charBuffer, 0, len);
				}
				System.gc();
			}

			inputstream.close();
			inputstream = null;
			System.gc();
			// The count read from the resource includes the title, so this leaves only the rows.
			itemCount--;
			if(this.menuId == 1) {
				for(int s = 0; s < 2; s++) {
					// In the options menu rows 1 and 2 get strings[4] or strings[5] appended,
					// according to GameCanvas.options[0] and options[1].
					items[s + 1] = items[s + 1] + " " + (GameCanvas.options[s] ? GameCanvas.strings[4] : GameCanvas.strings[5]);
				}

			}
			System.gc();
		}
		catch(Exception exception) { }
	}

	/**
	 * Returns 0 when nothing happens; otherwise returns 10, 20 or 999 for choices 0, 1 and 6 of
	 * menus 0 and 4, 11 for back from menu 4, or 1 when back lands on menu 1.
	 */
	public int update() {
		if(wipeOffset > 0) {
			return 0;
		}
		if(keyDelay > 0)
			keyDelay--;
		if(GameCanvas.clearHeld && menuType != 0) {
			GameCanvas.clearHeld = false;
			if(menuId == 4) {
				return 11;
			}
			// setMenu stores the current id as previous, so repeated back presses alternate
			// between two menus.
			setMenu(previousMenuId);
			if(previousMenuId == 1) {
				return 1;
			}
		}
		if(GameCanvas.fireHeld && menuType != 2) {
			GameCanvas.fireHeld = false;
			if(menuId == 1) {
				GameCanvas.options[selected] = !GameCanvas.options[selected];
				// Reloading the same id refreshes the on/off labels while keeping the selection.
				setMenu(menuId);
			}
			if(menuId == 0 || menuId == 4) {
				switch(selected) {
				case 0:
					return 10;

				case 1:
					return 20;

				case 2:
					// Choices 2 to 5 open menus 5, 1, 2 and 3 without returning a code.
					setMenu(5);
					break;

				case 3:
					setMenu(1);
					break;

				case 4:
					setMenu(2);
					break;

				case 5:
					setMenu(3);
					break;

				case 6:
					return 999;
				}
			}
		}
		// keyDelay delays repeats so a held key steps once every keyRepeatTicks (3) updates.
		if(GameCanvas.downHeld && keyDelay == 0) {
			keyDelay = keyRepeatTicks;
			if(menuType != 2) {
				if(selected < itemCount - 1) {
					selected++;
					// Scrolls up one line when the row after the selection would drop past y 192;
					// with font 0 and no scroll this happens on reaching index 9 (38 + 150 + 7 =
					// 195).
					if(22 + fontBaselines[fontIndex] + (selected + 1) * lineHeights[fontIndex] + scrollDelta + (lineHeights[fontIndex] >> 1) > 192) {
						scrollDelta -= lineHeights[fontIndex];
					}
				}
			} else {
				// Read-only lists have no highlight, so selected serves as a hidden cursor moved
				// until one scroll step happens or the end is reached; each press scrolls one
				// line.
				boolean scanning = true;
				while(scanning) 
					if(selected < itemCount - 1) {
						selected++;
						if(22 + fontBaselines[fontIndex] + (selected + 1) * lineHeights[fontIndex] + scrollDelta + (lineHeights[fontIndex] >> 1) > 192) {
							scrollDelta -= lineHeights[fontIndex];
							scanning = false;
						}
					} else {
						scanning = false;
					}
			}
		}
		if(GameCanvas.upHeld && keyDelay == 0) {
			keyDelay = keyRepeatTicks;
			if(menuType != 2) {
				if(selected > 0) {
					selected--;
					// Mirrors the down case: scrolls back when the row above the selection would
					// rise past the top of the list area at y 22.
					if(22 + fontBaselines[fontIndex] + (selected - 1) * lineHeights[fontIndex] + scrollDelta + (lineHeights[fontIndex] >> 1) < 22) {
						scrollDelta += lineHeights[fontIndex];
					}
				}
			} else {
				boolean scanning = true;
				while(scanning) 
					if(selected > 0) {
						selected--;
						if(22 + fontBaselines[fontIndex] + (selected - 1) * lineHeights[fontIndex] + scrollDelta + (lineHeights[fontIndex] >> 1) < 22) {
							scrollDelta += lineHeights[fontIndex];
							scanning = false;
						}
					} else {
						scanning = false;
					}
			}
		}
		return 0;
	}

	/**
	 * Advances the backdrop animation on every call, wipe included, then draws either the scene or
	 * the wipe lines.
	 */
	public void drawScene(Graphics graphics) {
		for(int i = 0; i < CLOUD_COUNT; i++) {
			// Clouds rise while the hero falls and sink otherwise, at 3 pixels for clouds 0 to 3
			// and 4 for clouds 4 to 7; one leaving the screen re-enters on the far side at a new
			// x.
			if(bouncing && heroDy > 0) {
				cloudY[i] -= 3 + (i >> 2);
				if(cloudY[i] < -20) {
					cloudX[i] = Level.randomInt(176 - cloudSprite.centerX);
					cloudY[i] = Level.randomInt(50) + 208;
				}
			} else {
				cloudY[i] += 3 + (i >> 2);
				if(cloudY[i] > 208) {
					cloudX[i] = Level.randomInt(176 - cloudSprite.centerX);
					cloudY[i] = -Level.randomInt(50) - 50;
				}
			}
		}
		if(bouncing) {
			// A fall below 228, past the bottom edge, turns into a rise at 5 pixels from an x near
			// 88; rising above 104 ends the bounce and idleTimer 0 forces a fresh drift next
			// frame.
			if(heroDy > 0 && heroY > 228) {
				heroDy = -5;
				heroX = 88 + Level.randomInt(50) - 25;
			} else if(heroDy < 0 && heroY < 104) {
				bouncing = false;
				idleTimer = 0;
			}
			// idleTimer is not changed while bouncing, so the balloon frame stays fixed.
			frameIndex = idleTimer >> 1 & 1;
			heroY += heroDy;
		} else {
			idleTimer--;
			if(idleTimer <= 0) {
				heroDx = Level.randomInt(3) - 1;
				heroDy = -Level.randomInt(8) + 4;
				// A zero vertical speed becomes -1 so each drift has some vertical motion.
				if(heroDy == 0) {
					heroDy = -1;
				}
				idleTimer = Level.randomInt(30) + 10;
			}
			// Leaving the box 10..166 by 60..208 plays the balloon frames out and then starts a
			// fall.
			if(heroX < 10 || heroX + 32 > 166 || heroY < 60 || heroY + 32 > 208) {
				// Position stays frozen while the remaining balloon frames play out.
				frameIndex++;
				if(frameIndex >= balloonSprite.frameCount) {
					bouncing = true;
					heroDy = 5;
				}
			} else {
				frameIndex = idleTimer >> 1 & 1;
				heroX += heroDx;
				heroY += heroDy;
			}
		}
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(7547);
		if(wipeOffset == 0) {
			graphics.fillRect(0, 0, 176, 208);
			for(int j = 0; j < CLOUD_COUNT; j++) {
				cloudSprite.setFrame(0);
				cloudSprite.setPosition(cloudX[j], cloudY[j]);
				cloudSprite.draw(graphics);
			}

			heroSprite.setPosition(heroX, heroY);
			if(heroDy > 0 && bouncing) {
				heroSprite.setFrame(6);
			} else {
				heroSprite.setFrame(9);
			}
			// Any value other than 0 selects the sprite's alternate image tables, used here while
			// the hero moves left or stands still.
			heroSprite.altMode = heroDx <= 0 ? 1 : 0;
			heroSprite.draw(graphics);
			// The balloon is drawn above the hero, centred on its 32-pixel width, except while the
			// hero falls.
			if(!bouncing || heroDy < 0) {
				balloonSprite.setPosition(heroX + 16 - (balloonSprite.centerX >> 1), heroY - balloonSprite.anchorY);
				balloonSprite.setFrame(frameIndex);
				balloonSprite.draw(graphics);
			}
		} else {
			for(int k = 0; k < 4; k++) {
				graphics.fillRect(wipeOffset - 32, 0, 1, 208);
				graphics.fillRect(176 - wipeOffset + 32 - 1, 0, 1, 208);
				graphics.fillRect(0, wipeOffset, 176, 1);
				graphics.fillRect(0, 208 - wipeOffset - 1, 176, 1);
				wipeOffset -= 2;
			}

		}
	}

	public void paint(Graphics graphics) {
		if(painting) {
			return;
		}
		painting = true;
		drawScene(graphics);
		// scrollY eases toward scrollDelta by 4 pixels per paint; from 0 to -15 it goes -4, -8,
		// -12, -15.
		if(scrollDelta > scrollY) {
			scrollY += 4;
			if(scrollDelta < scrollY) {
				scrollY = scrollDelta;
			}
		} else if(scrollDelta < scrollY) {
			scrollY -= 4;
			if(scrollDelta > scrollY) {
				scrollY = scrollDelta;
			}
		}
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0xffff00);
		graphics.setFont(smallFont);
		// Corner hints: strings[6] at bottom left unless the list is read-only, strings[7] at
		// bottom right when menuType is above 0, each over a black copy offset 1 pixel as a
		// shadow.
		if(menuType != 2) {
			graphics.setColor(0);
			graphics.drawString(GameCanvas.strings[6], 2, 197, 0);
			graphics.setColor(0xffff00);
			graphics.drawString(GameCanvas.strings[6], 1, 196, 0);
		}
		if(menuType > 0) {
			graphics.setColor(0);
			graphics.drawString(GameCanvas.strings[7], 151, 197, 0);
			graphics.setColor(0xffff00);
			graphics.drawString(GameCanvas.strings[7], 150, 196, 0);
		}
		graphics.setFont(titleFont);
		graphics.setColor(0);
		// The title is drawn in three layers for a shadow and always uses fontBaselines[0]
		// whatever fontIndex is.
		graphics.drawString(items[0], 90, 20 - fontBaselines[0] + 2, Graphics.HCENTER | Graphics.TOP);
		graphics.setColor(0xaaaa00);
		graphics.drawString(items[0], 89, 20 - fontBaselines[0] + 1, Graphics.HCENTER | Graphics.TOP);
		graphics.setColor(0xffff00);
		graphics.drawString(items[0], 88, 20 - fontBaselines[0], Graphics.HCENTER | Graphics.TOP);
		graphics.setClip(0, 22, 176, 170);
		graphics.setFont(fonts[fontIndex]);
		int lineY = 22 + fontBaselines[fontIndex] + scrollY;
		int minY = 22 - fontBaselines[fontIndex];
		// Rows start at 22 plus the baseline plus scrollY and stop past 192; rows above minY are
		// skipped but still counted, so row stays matched to lineY.
		for(int row = 0; row < itemCount && lineY <= 192; lineY += lineHeights[fontIndex]) {
			if(lineY > minY) {
				if(row == selected && menuType != 2) {
					graphics.setColor(0);
					// Highlight bar with a black drop shadow, as tall as the font baseline.
					graphics.fillRoundRect(10, (lineY - 2) + 2, 158, fontBaselines[fontIndex], 5, 5);
					graphics.setColor(0xaaaa88);
					graphics.fillRoundRect(10, lineY - 2, 156, fontBaselines[fontIndex], 5, 5);
					graphics.setColor(0xffff00);
				} else {
					graphics.setColor(0xffff00);
				}
				// Read-only rows are left-aligned at x 5, and on the score screen the score is
				// right-aligned to x 160.
				if(menuType == 2) {
					graphics.setColor(0);
					graphics.drawString(items[row + 1], 7, lineY + 2, Graphics.LEFT | Graphics.TOP);
					graphics.setColor(0xffff00);
					graphics.drawString(items[row + 1], 5, lineY, Graphics.LEFT | Graphics.TOP);
					if(menuId == 5) {
						String s = String.valueOf(highScores[row]);
						graphics.drawString(s, 160 - fonts[fontIndex].stringWidth(s), lineY, Graphics.LEFT | Graphics.TOP);
					}
				} else if(row == selected) {
					graphics.setColor(0);
					graphics.drawString(items[row + 1], 25, lineY, Graphics.LEFT | Graphics.TOP);
					graphics.setColor(0xffff00);
					graphics.drawString(items[row + 1], 23, lineY - 2, Graphics.LEFT | Graphics.TOP);
				} else {
					graphics.setColor(0);
					graphics.drawString(items[row + 1], 27, lineY + 2, Graphics.LEFT | Graphics.TOP);
					graphics.setColor(0xffff00);
					graphics.drawString(items[row + 1], 25, lineY, Graphics.LEFT | Graphics.TOP);
				}
			}
			row++;
		}

		painting = false;
	}
}
