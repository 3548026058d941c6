/*
 * Checks that start creates a Player for every sound. playSound must start its player and set
 * currentSound only while options[0], sound, is on; with sound off, currentSound stays -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

	@Test
	public void playSoundStartsItsPlayerOnlyWithSoundOn() {
		Host.start();
		for (int i = 0; i < GameCanvas.soundCount; i++)
			assertNotNull(Host.canvas.players[i]);
		// Stops any playing sound before the two checks.
		Host.canvas.stopSound();
		GameCanvas.options[0] = false;
		Host.canvas.playSound(8);
		assertEquals(-1, GameCanvas.currentSound);
		assertNotEquals(Player.STARTED, Host.canvas.players[8].getState());
		GameCanvas.options[0] = true;
		Host.canvas.playSound(9);
		assertEquals(9, GameCanvas.currentSound);
		assertEquals(Player.STARTED, Host.canvas.players[9].getState());
	}
}
