package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

/**
 * The pause menu: LSOFT in a race opens it and the race clock stops. Sound (LEFT/RIGHT) starts the
 * race music and is saved in "config"; speed units switch the HUD's speed readout and are saved;
 * help opens its pages and Back returns; resume goes on where the race stopped; restart, after its
 * confirm, loads the race again from its start; quit, after its confirm, returns to the menus.
 */
public class PauseMenuTest {

    private static boolean raceMusicPlays(GameCanvas game) {
        for (SoundSlot slot : game.musicPlayer.slots) {
            if (slot != null && slot.soundId == 609 && slot.player != null) {
                return slot.player.getState() == Player.STARTED;
            }
        }
        return false;
    }

    @Test(timeout = 240000)
    public void eachRowDoesItsJob() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        driver.toMainMenu();                                             // sound off
        driver.startCareerRace(0, 1);
        driver.toGreenLight();
        Thread.sleep(1000);
        driver.press(GameDriver.LSOFT);
        assertEquals(3, game.phase);
        int clock = game.raceTime;
        Thread.sleep(1000);
        assertEquals(clock, game.raceTime);

        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.RIGHT);                                  // sound on
        assertEquals(1, GameDriver.record("config")[11]);
        assertTrue(raceMusicPlays(game));
        boolean units = game.useMph;
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.RIGHT);                                  // the other speed unit
        assertEquals(!units, game.useMph);                             // the HUD's readout unit
        assertEquals(units ? 0 : 1, GameDriver.record("config")[23]);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // help rows
        driver.press(GameDriver.SELECT);
        assertEquals(1, game.menuScreen.overlayState);                  // help page
        driver.press(GameDriver.RSOFT);
        assertEquals(0, game.menuScreen.overlayState);
        driver.press(GameDriver.RSOFT);
        assertEquals(0, game.menuPage);

        while (game.itemIndex > 0) {
            driver.press(GameDriver.UP);
        }
        driver.press(GameDriver.SELECT);                                 // resume
        assertEquals(1, game.phase);
        assertTrue(game.raceTime - clock < 1000);

        driver.press(GameDriver.LSOFT);
        Thread.sleep(500);                                               // keys wait 400 ms
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // restart
        assertEquals(7, game.menuScreen.overlayState);
        driver.press(GameDriver.SELECT);
        assertEquals(2, game.phase);
        driver.toGreenLight();
        assertTrue(game.raceTime < clock);

        driver.press(GameDriver.LSOFT);
        Thread.sleep(500);
        for (int i = 0; i < 5; i++) {
            driver.press(GameDriver.DOWN);
        }
        driver.press(GameDriver.SELECT);                                 // quit
        assertEquals(6, game.menuScreen.overlayState);
        driver.press(GameDriver.SELECT);
        while ((game.gameMode & 0x1000) == 0 || game.menuScreen.state < 11) {
            Thread.sleep(50);
        }
    }
}
