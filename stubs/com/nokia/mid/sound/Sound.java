// Stand-in for the Nokia UI API (com.nokia.mid.sound), which no registry serves: only what the game uses.
package com.nokia.mid.sound;

/**
 * A sound whose state changes are reported to a SoundListener. The game plays its sounds through
 * javax.microedition.media and names this class only in SoundListener.
 */
public class Sound {
}
