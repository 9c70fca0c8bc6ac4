package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Pause and resume from the host, in the menu with sound on: pauseApp stops the updates and the
 * menu music; startApp again restarts the loop with a fresh clock, and the first key brings the
 * music back.
 */
public class PauseResumeTest {

    private static Player menuMusic(GameCanvas game) {
        for (SoundSlot slot : game.musicPlayer.slots) {
            if (slot != null && slot.soundId == 612) {
                return slot.player;
            }
        }
        return null;
    }

    @Test(timeout = 120000)
    public void pauseStopsUpdatesAndMusicAndResumeRestartsThem() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        driver.toStartUpState(5);
        driver.press(GameDriver.LSOFT);                     // sound on
        driver.toMainMenu();
        Thread.sleep(300);
        assertEquals(Player.STARTED, menuMusic(game).getState());

        MIDletBridge.getMIDletAccess().pauseApp();          // H3
        Thread.sleep(300);
        int frames = game.frameCount;
        Thread.sleep(500);
        assertEquals(frames, game.frameCount);
        assertNull(menuMusic(game));
        assertTrue(game.soundResumePending);

        long resumed = System.currentTimeMillis();
        MIDletBridge.getMIDletAccess().startApp();          // H2
        Thread.sleep(300);
        assertTrue(game.frameCount > frames);
        assertTrue(game.lastTime >= resumed);
        assertNull(menuMusic(game));

        driver.press(GameDriver.DOWN);
        assertFalse(game.soundResumePending);
        assertEquals(Player.STARTED, menuMusic(game).getState());
        assertEquals(1, game.menuScreen.mainMenu.index);
    }
}
