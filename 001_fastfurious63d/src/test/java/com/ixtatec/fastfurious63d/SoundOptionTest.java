/*
 * Steps from the main menu into Settings, where the selected row is Sound. RIGHT must raise the
 * level from 0 to 1, turn sound on, start music 612 and save both config values, and LEFT must
 * undo all of it, removing the music slot.
 */
package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

/**
 * Options › Sound: RIGHT/LEFT toggle the sound setting, save it to "config" and start the menu
 * music (612) or stop and unload it.
 */
public class SoundOptionTest {

    /**
     * A null result means music 612 holds no slot at all, not just that it is stopped.
     */
    private static SoundSlot menuMusic(GameCanvas game) {
        for (SoundSlot slot : game.musicPlayer.slots) {
            if (slot != null && slot.soundId == 612) {
                return slot;
            }
        }
        return null;
    }

    /** The n-th big-endian int of the "config" record. */
    private static int configValue(int n) {
        byte[] data = GameDriver.record("config");
        // For n = 1 this joins bytes 4 to 7, the sound flag; n = 2 gives bytes 8 to 11, the level.
        return data[n * 4] << 24 | (data[n * 4 + 1] & 0xFF) << 16 | (data[n * 4 + 2] & 0xFF) << 8 | data[n * 4 + 3] & 0xFF;
    }

    @Test(timeout = 120000)
    public void soundRowTogglesMusicAndIsSaved() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        MenuScreen menu = driver.toMainMenu();
        // A fresh session starts with sound off, so RIGHT must move the level up from 0.
        assertFalse(game.soundOn);
        for (int i = 0; i < 3; i++) {
            driver.press(GameDriver.DOWN);
        }
        driver.press(GameDriver.SELECT);
        assertEquals(menu.settingsMenu, menu.currentMenu);
        assertEquals(66, menu.currentMenu.items[menu.currentMenu.index].textId);

        driver.press(GameDriver.RIGHT);
        assertEquals(1, game.soundLevel);
        assertTrue(game.soundOn);
        assertEquals(Player.STARTED, menuMusic(game).player.getState());
        assertEquals(1, configValue(1));
        assertEquals(1, configValue(2));

        driver.press(GameDriver.LEFT);
        assertEquals(0, game.soundLevel);
        assertFalse(game.soundOn);
        assertNull(menuMusic(game));
        assertEquals(0, configValue(1));
        assertEquals(0, configValue(2));
    }
}
