// Stand-in for the Nokia UI API (com.nokia.mid.sound), which no registry serves: only what the game uses.
package com.nokia.mid.sound;

public interface SoundListener {

	void soundStateChanged(Sound sound, int event);
}
