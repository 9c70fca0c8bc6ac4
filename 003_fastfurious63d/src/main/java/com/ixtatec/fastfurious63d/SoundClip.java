/*
 * Pairs a sound id with the MMAPI Player that plays it.
 */
package com.ixtatec.fastfurious63d;

import javax.microedition.media.Player;

final class SoundClip {
	Player player;
	int soundId;
	SoundClip(int id, Player p) {
		this.player = p;
		this.soundId = id;
	}
}
