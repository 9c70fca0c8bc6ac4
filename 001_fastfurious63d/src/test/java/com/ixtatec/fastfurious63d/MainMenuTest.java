package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Main menu: UP/DOWN move over the visible items (the online entry is hidden when online is off),
 * stop at both ends and keep the cursor inside the three drawn rows; Back at the top and the Quit
 * item open the quit confirm, whose "no" and Back leave the game running on the main menu.
 */
public class MainMenuTest {

    /** Visible items from firstVisible up to the cursor: the cursor row is drawn while below 3. */
    private static int rowsAboveCursor(MenuScreen menu) {
        int rows = 0;
        for (int i = menu.firstVisible; i < menu.currentMenu.index; i++) {
            if (!menu.currentMenu.items[i].hidden) {
                rows++;
            }
        }
        return rows;
    }

    @Test(timeout = 120000)
    public void cursorMovesOverVisibleItemsAndBackAsksToQuit() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        MenuScreen menu = driver.toMainMenu();
        MenuPage main = menu.mainMenu;
        assertTrue(main.items[2].hidden);

        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        assertEquals(3, main.index);
        for (int i = 0; i < 6; i++) {
            driver.press(GameDriver.DOWN);
            assertTrue(menu.firstVisible <= main.index && rowsAboveCursor(menu) < main.visibleRows);
        }
        assertEquals(main.count - 1, main.index);
        assertEquals(12, main.items[main.index].textId);
        for (int i = 0; i < 7; i++) {
            driver.press(GameDriver.UP);
            assertTrue(menu.firstVisible <= main.index && rowsAboveCursor(menu) < main.visibleRows);
        }
        assertEquals(0, main.index);

        driver.press(GameDriver.RSOFT);
        assertEquals(4, menu.overlayState);
        assertEquals(5, menu.messageCode);
        assertEquals(0, menu.messageSelection);
        driver.press(GameDriver.DOWN);
        assertEquals(1, menu.messageSelection);
        driver.press(GameDriver.SELECT);
        assertEquals(0, menu.overlayState);
        assertFalse(game.quitRequested);
        assertSame(main, menu.currentMenu);

        for (int i = 0; i < 6; i++) {
            driver.press(GameDriver.DOWN);
        }
        assertEquals(main.count - 1, main.index);
        driver.press(GameDriver.SELECT);
        assertEquals(4, menu.overlayState);
        assertEquals(5, menu.messageCode);
        driver.press(GameDriver.RSOFT);
        assertEquals(0, menu.overlayState);
        assertFalse(game.quitRequested);
        assertSame(main, menu.currentMenu);
    }
}
