package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The login at start-up: the prompt leads to name entry (multi-tap keys, RSOFT deletes), LSOFT
 * submits the name to the online SDK, the reply is shown, and the nickname is then known. An empty
 * name is refused, and the entry opens again.
 */
public class LoginTest {

    @Test(timeout = 120000)
    public void typedNameLogsIn() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        driver.toStartUpState(5);
        OnlineRequest online = game.online;
        driver.press(GameDriver.RSOFT);
        while (game.controller.state != 7 || game.menuState != 8) {
            Thread.sleep(20);
        }
        assertFalse(online.hasNickname);

        driver.press(GameDriver.SELECT);                    // "enter a name"
        assertEquals(1, game.menuState);
        driver.press(GameDriver.LSOFT);                     // nothing typed: refused
        while (game.menuState != 3) {
            Thread.sleep(20);
        }
        assertEquals("Please enter a nickname.", game.message);
        assertEquals("", online.nickname);
        driver.press(GameDriver.SELECT);                    // back to the name entry
        assertEquals(1, game.menuState);
        driver.press('2');                                  // A
        driver.press('3');                                  // D
        driver.press(GameDriver.RSOFT);                     // deleted
        driver.press('3');
        driver.press('3');                                  // E
        assertEquals("AE", new String(game.nameChars).trim());

        driver.press(GameDriver.LSOFT);
        while (game.menuState != 2) {
            Thread.sleep(20);
        }
        assertEquals("AE", online.nickname);
        assertTrue(online.hasNickname);
        assertEquals("Welcome, AE!", game.message);
        StringBuffer sdkName = new StringBuffer();
        assertTrue(unity.a.a("nickname", sdkName) > 0);
        assertEquals("AE", sdkName.toString());

        driver.press(GameDriver.SELECT);
        assertEquals(8, game.controller.state);
        assertFalse(online.disabled);
    }
}
