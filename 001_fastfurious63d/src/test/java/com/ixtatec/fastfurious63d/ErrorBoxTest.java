package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The game's error box: a failed assertion once the loop runs (here the #2774 cheat's) shows one
 * text box with the game's error text, latches demoMode, and leaves the MIDlet alive.
 */
public class ErrorBoxTest {

    @Test(timeout = 120000)
    public void failedAssertShowsTheErrorBox() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        driver.toMainMenu();
        assertFalse(GameCanvas.errorBoxShown);
        for (int key : new int[] {'#', '2', '7', '7', '4'}) {
            driver.press(key);
        }
        Object current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        assertTrue(current instanceof TextBox);
        assertEquals("", ((TextBox) current).getTitle());
        assertEquals(game.gameText.errorText, ((TextBox) current).getString());
        assertTrue(GameCanvas.errorBoxShown);
        assertFalse(game.finished);
        assertSame(GameCanvas.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
