package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

/**
 * The sound prompt at start-up: LSOFT turns sound on, saves the flag and level in "config", and
 * the menu music plays once the menu is up.
 */
public class SoundPromptTest {

    @Test(timeout = 120000)
    public void soundOnIsSavedAndPlaysTheMenuMusic() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        driver.toStartUpState(5);
        assertEquals(0, GameDriver.record("config")[7]);

        driver.press(GameDriver.LSOFT);
        byte[] config = GameDriver.record("config");
        assertEquals(1, config[7]);                         // sound flag
        assertEquals(2, config[11]);                        // sound level
        assertTrue(game.soundOn);
        assertTrue(game.controller.state > 5);

        driver.toMainMenu();
        Thread.sleep(300);
        SoundSlot music = game.musicPlayer.slots[0];
        assertEquals(612, music.soundId);
        assertEquals(Player.STARTED, music.player.getState());
    }
}
