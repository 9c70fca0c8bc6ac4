package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Quit from the main menu: its last item asks to confirm, and yes ends the MIDlet (the loop
 * releases the game and calls notifyDestroyed, after which MicroEmulator's launcher takes over).
 */
public class QuitTest {

    @Test(timeout = 120000)
    public void quitItemConfirmedEndsTheMidlet() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        MenuScreen menu = driver.toMainMenu();
        MenuPage main = menu.mainMenu;
        while (main.index != main.count - 1) {
            driver.press(GameDriver.DOWN);
        }
        assertEquals(12, main.items[main.index].textId);
        driver.press(GameDriver.SELECT);
        assertEquals(4, menu.overlayState);              // confirm box, yes preselected
        assertEquals(5, menu.messageCode);

        driver.press(GameDriver.SELECT);
        for (int i = 0; i < 50 && !game.finished; i++) {
            Thread.sleep(20);
        }
        assertTrue(game.quitRequested);
        assertTrue(game.finished);
        Thread.sleep(500);
        assertNull(game.menuScreen);
        assertNotSame(GameCanvas.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
