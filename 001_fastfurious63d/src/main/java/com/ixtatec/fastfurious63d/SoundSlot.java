package com.ixtatec.fastfurious63d;

import javax.microedition.media.Player;

/**
 * Holds a media Player together with the id of its sound.
 */
final class SoundSlot {
    
    Player player;
    int soundId;
    // Set while MusicPlayer.resumeSounds is to start the player again.
    boolean paused;

    SoundSlot(int soundId, Player player) {
        this.player = player;
        this.soundId = soundId;
    }
}
