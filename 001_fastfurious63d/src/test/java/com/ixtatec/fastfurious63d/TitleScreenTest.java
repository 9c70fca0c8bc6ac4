package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Title screen (menu state 10): only FIRE or 5 leaves it; left alone for 10 s it goes on to the
 * menus by itself, and without UNITYDEMOMODE in the JAD no attract race starts.
 */
public class TitleScreenTest {

    @Test(timeout = 120000)
    public void idleTitleGoesToTheMenusWithoutADemoRace() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        driver.toStartUpState(9);
        while (game.menuScreen == null || game.menuScreen.state != 10 || (game.gameMode & 0x1000) == 0) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        driver.press(GameDriver.DOWN);
        assertEquals(10, game.menuScreen.state);

        while (game.menuScreen.state == 10) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        assertEquals(11, game.menuScreen.state);
        assertEquals(0x1000, game.gameMode);
        assertSame(game.menuScreen.mainMenu, game.menuScreen.currentMenu);
        assertFalse(game.levelData.quickRace);
    }
}
