package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * First start: the MIDlet plays through its start-up screens to the main menu, whose items the
 * keys move through.
 */
public class StartToMainMenuTest {

    @Test(timeout = 120000)
    public void startReachesTheMainMenuAndKeysMoveThroughIt() throws Exception {
        GameDriver driver = GameDriver.start();
        MenuScreen menu = driver.toMainMenu();
        assertEquals(0x1000, driver.game.gameMode & 0x1000);
        assertSame(menu.mainMenu, menu.currentMenu);
        MenuPage main = menu.mainMenu;
        assertTrue(main.count >= 5);
        assertEquals(3, main.items[0].textId);                // quick race
        assertEquals(12, main.items[main.count - 1].textId);  // quit
        assertEquals(0, main.index);

        driver.press(GameDriver.DOWN);
        assertEquals(1, main.index);
        driver.press(GameDriver.UP);
        assertEquals(0, main.index);
    }
}
