/*
 * Runs a small keypad game: start() launches a thread that loads assets, then each tick of about
 * 120 ms dispatches on the static state (0 menu, 1 playing, 2 quit, 3 blank, 4 code entry, 5 name
 * entry, 6 to 8 timed image screens), repaints and sleeps. Key callbacks set static held-key flags
 * and typing buffers, which the tick methods and Level read, and paint draws whichever screen the
 * state selects. nextStage either loads the next stage or shows the won screen. finishRound then
 * goes to name entry or the menu. Options and five high scores live in one 70-byte record, loaded
 * in the constructor and saved after name entry and at exit.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable, SoundListener {

	public static String[] strings;

	// ---- game state machine ----
	public static boolean options[] = { true, true, true };
	/**
	 * Selects both the per-tick handler in run() and the painter in paint(); the two switches must
	 * agree on the meaning of each value.
	 */
	public static int state;
	/**
	 * Shared counter whose meaning depends on state: a countdown on screens 6 to 8, frames since
	 * stage start while playing, and idle ticks plus caret blink on name entry.
	 */
	public static int timer;

	public static TileMap layout;
	public static Level engine;
	public static MenuScreen menu; // shared menu instance

	public static Image panelImage; // bottom HUD backing image
	public static Sprite scoreDigits; // digit sprite set (lives, score)
	public static Sprite ammoDigits; // second digit sprite set (ammo)

	// ---- key input state ----
	public static boolean leftHeld = false;
	public static boolean rightHeld = false;
	public static boolean upHeld = false;
	public static boolean downHeld = false;
	public static boolean fireHeld = false;
	public static boolean clearHeld = false;
	public static boolean key7Held = false;
	public static boolean keyRepeated = false;

	/**
	 * -9999 matches no key code. run() restores it after more than 10 ticks without a press, so a
	 * later press of the same key is not flagged as repeated.
	 */
	public static int lastKey = -9999; // last held key (for repeat detection)
	public static int idleTicks = 0;

	public static int effectCount;
	/**
	 * Index i across these six parallel arrays describes one popup, and only the first effectCount
	 * entries are live.
	 */
	public static int xs[] = new int[20]; // popup effect X
	public static int ys[] = new int[20]; // popup effect Y
	public static int phases[] = new int[20];
	public static int velocities[] = new int[20];
	public static int colors[] = new int[20];
	public static String texts[] = new String[20];

	public static Image screenImage; // full-screen image
										// (title / well done / game over)

	// ---- stage / code entry ----
	public static int stage;

	/**
	 * '*' marks an empty slot. Digits are stored as their key code cast to char, and MIDP's
	 * KEY_NUM0..KEY_NUM9 equal the characters '0'..'9', so they compare directly with codeTable.
	 */
	public static char enteredCode[] = new char[3]; // code being typed
	/**
	 * (char) 0xFFFF marks an unfilled slot, and the first six chars become the saved name.
	 */
	public static char nameChars[] = new char[7]; // high-score name being
													// typed

	public static char[][] codeTable = { { '4', '8', '1' },
			{ '0', '3', '9' }, { '4', '9', '3' }, { '7', '5', '2' } };

	public static int cursor = 0; // position in enteredCode (or nameChars)
									// being typed
	public static int lastKeyCode = -1; // last digit key pressed on the name
										// screen
	public static int letterStep = 0; // current letter within T9 group

	/**
	 * Letters per key for keys 2 to 9 on the standard phone keypad (pqrs and wxyz have four).
	 * keyPressed sums the entries before a key to find its first letter.
	 */
	int letterSteps[] = { 3, 3, 3, 3, 3, 4, 3, 4 };

	public static boolean firstCodeMatched = false;


	private volatile int spin = 1;

	// ------------------------------------------------------------------
	// SOUND — 11 players: resources 7-9 are MIDI, the rest WAV.
	// ------------------------------------------------------------------
	static int soundCount = 11;

	Player[] players;

	/**
	 * Only this index is stopped by stopSound; -1 means nothing is playing.
	 */
	public static int currentSound = -1; // index of playing sound or -1

	int[] offsets;


	/**
	 * State 3 makes paint blank the screen until loadAssets switches to the title. Records load
	 * here, so options[0] already gates sound when the title music plays.
	 */
	public GameCanvas() {
		players = new Player[soundCount];
		offsets = new int[] { 0x660, 0x4A4, 0xef4, 0x3d0, 0x574, 0x2bd4, 0x238,
				0x96, 0x46, 0x54, 0x344 };

		Level.canvas = this;
		state = 3;
		loadSounds();
		loadStrings();
		syncRecords(true);
		// The title screen counts down from this value in run(). keyPressed treats values below 75
		// as allowing a skip.
		timer = 80;
	}
	/**
	 * Clears every held flag so that a key released while the canvas was hidden does not stay
	 * latched. During play it leaves for menu 4 the same way the clear key does in tickPlaying.
	 */
	protected void hideNotify() {
		lastKey = -9999;
		keyRepeated = false;
		leftHeld = false;
		rightHeld = false;
		upHeld = false;
		downHeld = false;
		fireHeld = false;
		key7Held = false;
		clearHeld = false;
		if (state == 1) {
			MenuScreen.atTitle = false;
			menu.setMenu(4);
			state = 0;
		}

	}
	
	protected void showNotify() {
	
	}

	public void start() {
		(new Thread(this)).start();
	}

	// =================================================================
	// LABEL POOL / RECORDS / MENU / HUD
	// =================================================================

	private void loadStrings() {

		// Expects a signed byte count followed by that many UTF strings. The do-while reads one
		// string before it tests the count. Any exception is swallowed and leaves strings as far
		// as it got.
		try {
			DataInputStream is = new DataInputStream(getClass()
					.getResourceAsStream("/str"));
			byte count = is.readByte();
			strings = new String[count];
			int i = 0;
			do {
				strings[i] = is.readUTF();
			} while (++i < count);
			is.close();
		} catch (Exception _ex) {
		}
	}

	/**
	 * Held flags and popups are cleared because this also runs when a fresh thread starts.
	 */
	public void loadAssets() {
		lastKey = -9999;
		keyRepeated = false;
		leftHeld = false;
		rightHeld = false;
		upHeld = false;
		downHeld = false;
		fireHeld = false;
		clearHeld = false;
		key7Held = false;
		effectCount = 0;
		try {
			// The title is drawn synchronously as state 6, so it stays on screen while TileMap is
			// built. It then counts down in run() from the timer the constructor set.
			screenImage = Image.createImage("/title.png");
			state = 6;
			repaint();
			serviceRepaints();
			layout = new TileMap();
			Thread.sleep(200);
			Thread.yield();
			state = 6;
			playSound(7);
			Thread.yield();
			Thread.sleep(100);
		} catch (Exception _ex) {
		}
		engine = new Level();
		menu = new MenuScreen(this);
		try {
			// The first 1858 bytes of ui.spr are decoded as the panel image. The two Sprite
			// constructors then read the rest of the same stream, in this order.
			byte[] data = new byte[1858];
			InputStream in = getClass().getResourceAsStream("/ui.spr");
			in.read(data);
			panelImage = Image.createImage(data, 0, 1858);
			scoreDigits = new Sprite(in, -1);
			ammoDigits = new Sprite(in, -1);
			in.close();
		} catch (Exception _ex) {
		}
		menu.setMenu(0);
	}

	// Load/save options and high-score record. load = true on startup load,
	// false on save.
	private boolean syncRecords(boolean load) {
		// Record layout: byte 0 holds options[0] in its low nibble and options[1] in its high
		// nibble. From byte 2 come five 10-byte entries, each a 4-byte little-endian score
		// followed by six name bytes, so 52 of the 70 bytes are used. The method returns false
		// only when loading from an empty store. Any exception is swallowed and the result is
		// still true.
		int bc = 0;
		try {
			RecordStore rstore = RecordStore.openRecordStore("B2", true);
			System.gc();
			if (load) {
				// ---- LOAD ----
				if (rstore.getNumRecords() == 0) {
					rstore.closeRecordStore();
					rstore = null;
					return false;
				}
				byte[] rec = new byte[70];
				rstore.getRecord(1, rec, 0);
				options[0] = (rec[0] & 0xF) != 0;
				options[1] = ((rec[0] >> 4) & 0xF) != 0;
				bc = 2;
				for (int p = 0; p < 5; p++) {
					// Rebuilds the little-endian int. Example: bytes D2 04 00 00 give 0x04D2 =
					// 1234.
					MenuScreen.highScores[p] = (rec[bc + p * 10] & 0xff)
							| ((rec[bc + p * 10 + 1] & 0xff) << 8)
							| ((rec[bc + p * 10 + 2] & 0xff) << 16)
							| ((rec[bc + p * 10 + 3] & 0xff) << 24);
					MenuScreen.highScoreNames[p] = new String(rec, bc + p * 10 + 4, 6);
					System.gc();
				}
				rec = null;
				System.gc();
			} else {
				// ---- SAVE ----
				byte[] rec = new byte[70];
				rec[0] = (byte) (options[0] ? 1 : 0);
				rec[0] = (byte) (rec[0] | (options[1] ? 1 : 0) << 4);
				bc = 2;
				for (int p = 0; p < 5; p++) {
					rec[bc + p * 10] = (byte) (MenuScreen.highScores[p] & 0xff);
					rec[bc + p * 10 + 1] = (byte) ((MenuScreen.highScores[p] & 0xff00) >> 8);
					rec[bc + p * 10 + 2] = (byte) ((MenuScreen.highScores[p] & 0xff0000) >> 16);
					rec[bc + p * 10 + 3] = (byte) ((MenuScreen.highScores[p] & 0xff000000) >> 24);
					// Exactly six bytes are copied per name, matching the six the load side reads.
					// Names from name entry are padded to six chars with '.'.
					byte[] nb = MenuScreen.highScoreNames[p].getBytes();
					for (int q = 0; q < 6; q++)
						rec[bc + p * 10 + 4 + q] = nb[q];
					nb = null;
					System.gc();
				}
				// Record 1 is overwritten once it exists. In a new store, addRecord creates the
				// first record, which RMS numbers 1.
				if (rstore.getNumRecords() > 0)
					rstore.setRecord(1, rec, 0, 70);
				else
					rstore.addRecord(rec, 0, 70);
				rec = null;
				System.gc();
			}
			rstore.closeRecordStore();
			rstore = null;
		} catch (Exception _ex) {
		}
		System.gc();
		return true;
	}

	/**
	 * Only a score that beats the fifth entry opens name entry, with every slot cleared to the
	 * empty marker. Otherwise menu 5 opens with 0 as the menu to return to.
	 */
	public void finishRound() {
		if (Level.score > MenuScreen.highScores[4]) {
			for (int n = 0; n < 7; n++)
				nameChars[n] = (char) 0xFFFF;
			state = 5;
			cursor = 0;
			timer = 0;
		} else {
			menu.menuType = 0;
			menu.setMenu(5);
			menu.previousMenuId = 0;
			state = 0;
		}
	}

	// =================================================================
	// GAMEPLAY TICKS (called from run loop)
	// =================================================================

	/** Per-frame update of live gameplay. */
	public void tickPlaying() {
		// The flag is consumed here so the same press does not act again after the menu returns to
		// play.
		if (clearHeld) {
			clearHeld = false;
			MenuScreen.atTitle = false;
			menu.setMenu(4);
			state = 0;
			return;
		}
		timer++;
		engine.updateFrame();
		updateEffects();
	}

	/** Menu state — delegate to MenuScreen.update() and act on result */
	public void updateMenu() {
		// Acts on the code returned by MenuScreen.update(). Codes not listed leave the state
		// unchanged.
		switch (menu.update()) {
		case 10: // start new game
			stopSound();
			// State 3 blanks the screen while nextStage loads. Stage 0 becomes stage 1 there, and
			// nextStage already sets state 1 before the explicit assignment below.
			state = 3;
			stage = 0;
			nextStage();
			engine.resetCounters();
			firstCodeMatched = false;
			state = 1;
			break;
		case 11: // continue / back to game
			state = 1;
			break;
		case 20: // open the code-entry screen
			cursor = 0;
			enteredCode[0] = enteredCode[1] = enteredCode[2] = '*';
			state = 4;
			timer = 0;
			break;
		case 999: // quit
			state = 2;
			break;
		}
	}

	/**
	 * Code-entry screen — verify what the user typed against the code table.
	 * A matching code jumps to the stage after the matched entry.
	 */
	public void verifyCode() {
		// fireHeld is only set in state 4 by a soft-key press in keyPressed. Row s of codeTable
		// sets stage to s, and nextStage then starts stage s + 1. Example: typing 4 9 3 matches
		// row 2 and starts stage 3. No match returns to the menu.
		if (fireHeld) {
			fireHeld = false;
			for (int s = 0; s < codeTable.length; s++) {
				boolean match = true;
				for (int d = 0; d < 3; d++)
					if (codeTable[s][d] != enteredCode[d]) {
						match = false;
						break;
					}
				if (match) {
					if (s == 0) {
						firstCodeMatched = true;
						engine.resetCounters();
					} else {
						firstCodeMatched = false;
					}
					stage = s;
					engine.resetCounters();
					nextStage();
					return;
				}
			}
			state = 0;
		}
	}

	/** Name-entry screen — advance timer and commit the letter after ~20 idle ticks */
	public void tickEntry() {
		// At 120 ms per tick, 20 idle ticks is about 2.4 s after the last keypress. The cursor
		// then moves on only if the current slot holds a letter, and never past 5.
		timer++;
		if (timer >= 20 && nameChars[cursor] != (char) 0xFFFF && cursor < 6) {
			cursor++;
			letterStep = 0;
			timer = 0;
		}
	}

	// =================================================================
	// SCREEN PAINTERS
	// =================================================================

	/** In-game scene — tilemap, level objects and popup effects. */
	public void paintGame(Graphics g) {
		layout.paint(g);
		engine.drawObjects(g);
		paintEffects(g);
	}

	/** Code-entry screen — title, soft-key labels and the typed code */
	public void paintCodeScreen(Graphics g) {
		// Each label is drawn once in black, offset by a pixel, then in its colour on top to give
		// a shadow. The title gets two shadow layers.
		menu.drawScene(g);
		g.setColor(16776960);
		g.setFont(MenuScreen.smallFont);
		g.setColor(0);
		g.drawString(strings[6], 1 + 1, 197, 0);
		g.setColor(16776960);
		g.drawString(strings[6], 1, 196, 0);
		g.setColor(0);
		g.drawString(strings[8], 175 + 1, 197, Graphics.TOP | Graphics.RIGHT);
		g.setColor(16776960);
		g.drawString(strings[8], 175, 196, Graphics.TOP | Graphics.RIGHT);
		g.setFont(MenuScreen.titleFont);
		g.setColor(0);
		g.drawString(strings[9], 88 + 2, 20 - MenuScreen.fontBaselines[0]
				+ 2, Graphics.HCENTER | Graphics.TOP);
		g.setColor(11184640);
		g.drawString(strings[9], 88 + 1, 20 - MenuScreen.fontBaselines[0]
				+ 1, Graphics.HCENTER | Graphics.TOP);
		g.setColor(16776960);
		g.drawString(strings[9], 88, 20 - MenuScreen.fontBaselines[0], Graphics.HCENTER | Graphics.TOP);
		g.setColor(136);
		g.fillRoundRect(20, 50, 136, 30, 30, 20);
		g.setColor(16776960);
		g.drawRoundRect(20, 50, 136, 30, 30, 20);
		// The three code characters sit at x 68, 88 and 108, centred within the 176-pixel-wide
		// screen.
		for (int i = 0; i < 3; i++) {
			g.setColor(0);
			g.drawChar(enteredCode[i], 68 + (i * 20) + 1, 61, Graphics.HCENTER | Graphics.TOP);
			g.setColor(16776960);
			g.drawChar(enteredCode[i], 68 + (i * 20), 60, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/** Name-entry screen — header, soft-key labels and text input box. */
	public void paintNameEntry(Graphics g) {
		menu.drawScene(g);
		g.setFont(MenuScreen.defaultFont);
		g.setFont(MenuScreen.titleFont);
		g.setColor(16776960);
		g.drawString(strings[10], 88, 20 - MenuScreen.fontBaselines[0], Graphics.HCENTER | Graphics.TOP);
		g.setFont(MenuScreen.smallFont);
		g.setColor(16776960);
		g.drawString(strings[8], 176 - 5
				- MenuScreen.smallFont.stringWidth(strings[8]), 197, 0);
		g.drawString(strings[6], 5, 197, 0);
		g.setColor(65280);
		g.setFont(MenuScreen.defaultFont);
		g.drawString(strings[11], 10, 60, Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
		g.fillRoundRect(10, 80, 150, 20, 30, 20);
		g.setColor(65280);
		g.drawRoundRect(10, 80, 150, 20, 30, 20);
		// Draws slots 0 through cursor. An empty slot shows a caret that blinks, toggling every
		// two ticks via (timer >> 1) & 1. The filled slot under the cursor is drawn black on a
		// green box.
		int px = 20;
		for (int i = 0; i <= cursor; i++) {
			if (nameChars[i] == (char) 0xFFFF) {
				if ((timer >> 1 & 0x1) == 0)
					g.fillRect(px, 82, 1, 16);
				continue;
			}
			if (i == cursor) {
				g.setColor(34816);
				g.fillRect(px - 1, 82,
						MenuScreen.defaultFont.charWidth(nameChars[i]) + 2, 16);
				g.setColor(0);
			}
			g.drawChar(nameChars[i], px, 82, Graphics.TOP | Graphics.LEFT);
			px += MenuScreen.defaultFont.charWidth(nameChars[i]);
		}
	}

	/**
	 * Popups start rising one pixel per frame. The phase sets where the sideways wobble begins. No
	 * bounds check is made here against the 20-entry arrays.
	 */
	public void addEffect(int x, int y, String txt, int color) {
		xs[effectCount] = x;
		ys[effectCount] = y;
		velocities[effectCount] = -1;
		phases[effectCount] = Level.randomInt(5) - 2;
		colors[effectCount] = color;
		texts[effectCount] = txt;
		effectCount++;
	}

	/** Per-frame popup effect update (floats upward with a sideways wobble). */
	public void updateEffects() {
		// A popup that floats above y = 0 is replaced by the last one, and the count shrinks.
		// `continue` then skips the moved entry for this frame.
		for (int i = 0; i < effectCount; i++) {
			if (ys[i] < 0) {
				ys[i] = ys[effectCount - 1];
				xs[i] = xs[effectCount - 1];
				texts[i] = texts[effectCount - 1];
				phases[i] = phases[effectCount - 1];
				velocities[i] = velocities[effectCount - 1];
				colors[i] = colors[effectCount - 1];
				effectCount--;
				continue;
			}
			// Velocity drops by one each frame, so the rise speeds up: y changes by -1, -2, -3 and
			// so on.
			ys[i] += velocities[i];
			velocities[i]--;
			// The phase cycles -2..2. It moves x left while negative and right otherwise, giving a
			// five-frame wobble.
			phases[i]++;
			if (phases[i] > 2)
				phases[i] = -2;
			if (phases[i] < 0)
				xs[i]--;
			else
				xs[i]++;
			// Popup coordinates are screen-space, so the scroll offset is added to place the trail
			// particle in level space.
			if (Level.randomInt(100) > 50)
				Level.addEffect(xs[i] + TileMap.scrollX, ys[i]
						+ TileMap.scrollY, 0, -3, 0);
		}
	}

	/** Draw popup effect text (black shadow + colored fill) and the code hint. */
	public void paintEffects(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		for (int i = 0; i < effectCount; i++) {
			g.setColor(0);
			g.drawString(texts[i], xs[i] + 1, ys[i] + 1, Graphics.HCENTER | Graphics.BOTTOM);
			g.setColor(colors[i]);
			g.drawString(texts[i], xs[i], ys[i], Graphics.HCENTER | Graphics.BOTTOM);
		}
		// From stage 2 on, once 10 frames have passed, shows the code for the current stage (row
		// stage - 1), which verifyCode maps back to this stage. Sparks spawn only while timer is
		// 11 or 12. The text's level coordinates are shifted by the scroll.
		if (stage > 1 && timer > 10) {
			String line = "CODE: " + codeTable[stage - 1][0]
					+ codeTable[stage - 1][1] + codeTable[stage - 1][2];
			if (timer > 10 && timer < 13)
				for (int i = 0; i < 3; i++) {
					if (stage == 3)
						engine.spawnSparks(64 + (16 * i), TileMap.pixelHeight
								+ 11 - 40);
					else
						engine.spawnSparks(11 + (16 * i), 84);
				}
			if (stage == 3) {
				g.setColor(0);
				g.drawString(line, 88 - TileMap.scrollX, 11 + TileMap.pixelHeight
						- 40 - TileMap.scrollY, Graphics.HCENTER | Graphics.TOP);
				g.setColor(65280);
				g.drawString(line, 87 - TileMap.scrollX, 10 + TileMap.pixelHeight
						- 40 - TileMap.scrollY, Graphics.HCENTER | Graphics.TOP);
			} else {
				g.setColor(0);
				g.drawString(line, 11 - TileMap.scrollX, 84 - TileMap.scrollY, 0);
				g.setColor(65280);
				g.drawString(line, 10 - TileMap.scrollX, 83 - TileMap.scrollY, 0);
			}
		}
	}


	/**
	 * Stages run 1 to 4. Going past 4 shows the won screen for 80 ticks, after which run() calls
	 * finishRound.
	 */
	public void nextStage() {
		stage++;
		if (stage > 4) {
			try {
				screenImage = Image.createImage("/well_done.png");
			} catch (Exception _ex) {
			}
			timer = 80;
			state = 8;
			playSound(9);
			return;
		}
		// timer restarts at 0 so the code hint in paintEffects waits 10 frames.
		layout.loadLevel();
		engine.loadLevel();
		timer = 0;
		state = 1;
	}

	public void gameOver() {
		// Everything is in one try, so if the image fails to load, the state and sound stay
		// unchanged.
		try {
			screenImage = Image.createImage("/game_over.png");
			timer = 80;
			state = 7;
			playSound(8);
		} catch (Exception _ex) {
		}
	}

	// =================================================================
	// HOST LOOPS
	// =================================================================

	/**
	 * MIDP game loop. Runs the current state about every 120 ms (at least a
	 * 5 ms sleep), handles screen-transition countdowns, then saves records
	 * and quits.
	 */
	public void run() {
		// Assets load on this thread, not in the constructor, so the title screen can paint while
		// loading runs.
		loadAssets();
		engine.resetCounters();
		while (state != 2) {
			try {
				long tickStart = System.currentTimeMillis();
				switch (state) {
				case 0:
					updateMenu();
					break;
				case 1:
					tickPlaying();
					break;
				case 4:
					verifyCode();
					break;
				case 5:
					tickEntry();
					break;
				case 6:
				case 7:
				case 8: // title screen (6) + game-over / won screens
						// (7/8).
					timer--;
					if (timer > 0)
						break;
					// Only the title goes straight to the menu, and its image is dropped to free
					// memory. The game-over and won screens go through finishRound.
					if (state == 6) {
						state = 0;
						screenImage = null;
						System.gc();
						timer = 0;
					} else {
						finishRound();
					}
					break;
				}
				repaint();
				if (state == 0)
					serviceRepaints();
				// Sleeps for the rest of a 120 ms budget, with a 5 ms minimum. Example: a 30 ms
				// tick sleeps 90 ms, and a 200 ms tick sleeps 5 ms.
				int delay = 120 - (int) (System.currentTimeMillis() - tickStart);
				if (delay < 5) {
					delay = 5;
				}
				Thread.sleep(delay);
				idleTicks++;
				if (idleTicks > 10)
					lastKey = -9999;
			} catch (Exception _ex) {
			}
		}
		// Reached only when state becomes 2, so the options and scores are saved once at exit.
		syncRecords(false);
		Billy.quit();
	}

	protected void paint(Graphics g) {
		try {
			switch (state) {
			case 3: // black-out between transitions
				// Fills the whole 176x208 screen with the current colour.
				g.fillRect(0, 0, 176, 208);
				break;
			case 1: // playing
				paintGame(g);
				paintHud(g);
				break;
			case 0: // menu
				menu.paint(g);
				break;
			case 4: // code entry
				paintCodeScreen(g);
				break;
			case 5: // name entry (high-score save)
				paintNameEntry(g);
				break;
			case 6: // title screen
			case 7: // game-over / won screen
			case 8:
				g.drawImage(screenImage, 0, 0, 0);
				if (state == 6) {
					g.setColor(16776960);
					g.drawString("LOADING...", 88, 188, Graphics.HCENTER | Graphics.TOP);
				}
				break;
			}
		} catch (Exception _ex) {
		}
	}

	// =================================================================
	// HUD — panel image, lives, hearts, score and ammo digits.
	// =================================================================

	public void paintHud(Graphics g) {
		g.drawImage(panelImage, 0, 176, 0);
		// Lives are drawn right to left, from x 28 in 6-pixel steps. The do-while draws at least
		// one digit, so 0 shows as "0". Example: 12 draws '2' at x 28 and '1' at x 22.
		int val = Level.lives;
		int dx = 28;
		do {
			scoreDigits.setFrame(val % 10);
			scoreDigits.setPosition(dx, 200);
			dx -= 6;
			scoreDigits.draw(g);
			val /= 10;
		} while (val > 0);
		int dy = 192;
		for (int j = 0; j < Level.hearts; j++) {
			Level.sprites[6].setFrame(1);
			Level.sprites[6].setPosition(44 + (j * 11), dy);
			Level.sprites[6].draw(g);
		}
		// The score always shows four digits, ending at x 147, and higher digits are dropped.
		// Example: 57 shows as 0057.
		dx = 153;
		int score = Level.score;
		for (int j = 0; j < 4; j++) {
			scoreDigits.setFrame(score % 10);
			score /= 10;
			dx -= 6;
			scoreDigits.setPosition(dx, 198);
			scoreDigits.draw(g);
		}
		dx = 55;
		// Ammo shows as two digits at x 49 and x 43.
		int ammo = Level.ammo;
		for (int j = 0; j < 2; j++) {
			ammoDigits.setFrame(ammo % 10);
			ammo /= 10;
			dx -= 6;
			ammoDigits.setPosition(dx, 183);
			ammoDigits.draw(g);
		}
	}

	// =================================================================
	// KEY INPUT — held-key flags, code entry and name entry
	// =================================================================

	public void keyPressed(int keyCode) {
		// Any key after the title's first five ticks sets the countdown to 2, so the title ends
		// within two ticks.
		if (state == 6 && timer < 75) {
			timer = 2;
			return;
		}
		if (state == 5) {
			// KEY_NUM2..KEY_NUM9 are consecutive codes, so digit is 0 for key 2 up to 7 for key 9.
			// Pressing the same key again cycles letters in the current slot. A different key
			// first moves to the next slot if the current one is filled.
			if (keyCode >= KEY_NUM2 && keyCode <= KEY_NUM9 && cursor < 6) {
				int digit = keyCode - KEY_NUM2;
				if (lastKeyCode != keyCode) {
					if (nameChars[cursor] != (char) 0xFFFF) {
						letterStep = 0;
						cursor++;
						// Six filled slots end typing. Further letter keys are ignored until a
						// slot is deleted.
						if (cursor == 6)
							return;
					}
				}
				nameChars[cursor] = 'a';
				if (cursor == 0)
					nameChars[cursor] = 'A';
				// Letter = base + letters on earlier keys + step. Example: key 3 pressed twice
				// gives 'a' + 3 + 1 = 'e' (upper case in slot 0).
				for (int a = 0; a < digit; a++)
					nameChars[cursor] += letterSteps[a];
				nameChars[cursor] += letterStep;
				letterStep++;
				if (letterStep >= letterSteps[digit])
					letterStep = 0;
				timer = 0;
				lastKeyCode = keyCode;
			} else if (keyCode == -7) {
				// Deleting from an empty slot first steps back one, so each press removes one
				// letter.
				if (cursor > 0 && nameChars[cursor] == (char) 0xFFFF)
					cursor--;
				nameChars[cursor] = (char) 0xFFFF;
				letterStep = 0;
			} else if (keyCode == -6 || keyCode == -5) {
				// Empty slots from the cursor on become '.', so the name is always six chars.
				for (int p = cursor; p < 6; p++)
					if (nameChars[p] == (char) 0xFFFF)
						nameChars[p] = '.';
				String newName = new String(nameChars, 0, 6);
				// This insertion walks the table from the bottom up. Each entry lower than the
				// score moves down one place, and slot ends at the highest such entry. Index p + 1
				// reaches 5 when p is 4, so highScores and highScoreNames need at least 6 elements.
				// Example: with values {50,40,30,20,10} and score 35, entries 2..4 shift down and
				// the score lands in slot 2.
				int slot = 4;
				for (int p = 4; p >= 0; p--) {
					if (Level.score > MenuScreen.highScores[p]) {
						slot = p;
						MenuScreen.highScores[p + 1] = MenuScreen.highScores[p];
						MenuScreen.highScoreNames[p + 1] = MenuScreen.highScoreNames[p];
					}
				}
				MenuScreen.highScores[slot] = Level.score;
				MenuScreen.highScoreNames[slot] = newName;
				syncRecords(false);
				newName = null;
				System.gc();
				menu.menuType = 0;
				menu.setMenu(5);
				menu.previousMenuId = 0;
				state = 0;
			}
			return;
		}
		if (state == 4) {
			fireHeld = false;
			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
				// A digit typed when all three are filled clears the code, and that digit is
				// discarded.
				if (cursor == 3) {
					cursor = 0;
					enteredCode[0] = enteredCode[1] = enteredCode[2] = '*';
				} else {
					enteredCode[cursor++] = (char) keyCode;
				}
			} else if (keyCode == -6 || keyCode == -5) {
				fireHeld = true;
			} else if (keyCode == -7) {
				if (cursor > 0)
					cursor--;
				enteredCode[cursor] = '*';
			}
			return;
		}
		if (keyCode == -3)
			leftHeld = true;
		if (keyCode == -4)
			rightHeld = true;
		if (keyCode == -1)
			upHeld = true;
		if (keyCode == -2)
			downHeld = true;
		if (keyCode == KEY_NUM5 || keyCode == -6 || keyCode == -5)
			fireHeld = true;
		if (keyCode == -7)
			clearHeld = true;
		if (keyCode == KEY_NUM7)
			key7Held = true;
		// keyRepeated is cleared on any key release.
		if (keyCode == lastKey)
			keyRepeated = true;
		idleTicks = 0;
		lastKey = keyCode;
	}

	public void keyReleased(int keyCode) {
		keyRepeated = false;
		if (keyCode == -3)
			leftHeld = false;
		if (keyCode == -4)
			rightHeld = false;
		if (keyCode == -1)
			upHeld = false;
		if (keyCode == -2)
			downHeld = false;
		if (keyCode == KEY_NUM5 || keyCode == -6 || keyCode == -5)
			fireHeld = false;
		if (keyCode == -7)
			clearHeld = false;
		if (keyCode == KEY_NUM7)
			key7Held = false;
	}

	// =================================================================
	// SOUND ENGINE — SoundListener + play + stop.
	// =================================================================

	public void soundStateChanged(Sound sound, int event) {
	}

	public void stopSound() {
		try {
			if (currentSound >= 0)
				players[currentSound].stop();
		} catch (Exception _ex) {
		}
		// Reset even if stop() threw, so a broken player is not retried.
		currentSound = -1;
	}

	/**
	 * Does nothing when options[0] is false. The current player is stopped first, so at most one
	 * sound started here plays at a time. A loop count of 1 plays the sound once.
	 */
	public void playSound(int index) {
		if (options[0])
			try {
				if (currentSound != -1) {
					players[currentSound].stop();
					players[currentSound].setMediaTime(-1);
				}
				stopSound();
				currentSound = index;
				players[index].setLoopCount(1);
				players[index].start();
			} catch (Exception _ex) {
			}
	}

	public void loadSounds() {
		try {
			// Resources are named by index, "/0" to "/10". Indexes 7 to 9 load as MIDI. The try
			// surrounds the whole loop, so one failed load leaves that player and every later one
			// null.
			for (int i = 0; i < soundCount; i++) {
				InputStream in = getClass().getResourceAsStream("/"
						+ String.valueOf(i));
				if (i >= 7 && i < 10)
					players[i] = Manager.createPlayer(in, "audio/midi");
				else
					players[i] = Manager.createPlayer(in, "audio/x-wav");
				players[i].prefetch();
				players[i].realize();
				in.close();
				in = null;
				System.gc();
			}
		} catch (Exception _ex) {
		}
	}

}
