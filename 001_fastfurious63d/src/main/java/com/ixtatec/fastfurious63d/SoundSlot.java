package com.ixtatec.fastfurious63d;

import javax.microedition.media.Player;

/**
 * Holds a media Player together with an int priority.
 */
final class SoundSlot {
    
    Player player;
    int priority;
    // Set while GameStateMachine.startStateMachine is to start the player again.
    boolean paused;

    SoundSlot(int priority, Player player) {
        this.player = null;
        this.priority = 0;
        this.player = player;
        this.priority = priority;
    }
}
