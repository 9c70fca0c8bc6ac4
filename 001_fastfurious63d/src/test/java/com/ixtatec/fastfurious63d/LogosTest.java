package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The logo screens after the prompts: each stays about three seconds unless select skips it, and
 * the last one hands over to the menus.
 */
public class LogosTest {

    @Test(timeout = 120000)
    public void logosTimeOutOrSkipToTheMenu() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        driver.toStartUpState(8);
        driver.press(GameDriver.SELECT);                    // skips the first logo
        assertEquals(9, game.controller.state);

        long shown = System.currentTimeMillis();
        while ((game.gameMode & 0x1000) == 0) {
            Thread.sleep(20);
        }
        assertTrue(System.currentTimeMillis() - shown >= 2000);
        assertEquals(0x1000, game.gameMode);                   // the menus take over
    }
}
