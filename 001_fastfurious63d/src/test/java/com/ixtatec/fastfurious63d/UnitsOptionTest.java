package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Options › Units: LEFT/RIGHT switch the speed readout between mph (useMph, text 64) and km/h
 * (text 63); the two readouts scale the same speed by 559 and 900 (/65536), a ratio of 1.61.
 */
public class UnitsOptionTest {

    @Test(timeout = 120000)
    public void unitsRowTogglesMphAndKmh() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        MenuScreen menu = driver.toMainMenu();
        for (int i = 0; i < 3; i++) {
            driver.press(GameDriver.DOWN);
        }
        driver.press(GameDriver.SELECT);
        driver.press(GameDriver.DOWN);
        assertEquals(62, menu.currentMenu.items[menu.currentMenu.index].textId);
        assertTrue(game.useMph);

        driver.press(GameDriver.RIGHT);
        assertFalse(game.useMph);
        driver.press(GameDriver.LEFT);
        assertTrue(game.useMph);

        int speed = 728178;
        assertEquals(10000, GameCanvas.speedToKmh(speed));
        assertEquals(6211, GameCanvas.speedToMph(speed));
    }
}
