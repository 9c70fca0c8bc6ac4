/*
 * Swaps the emulator for a proxy that records platformRequest calls, then opens the more-games
 * item from the main menu and checks its confirm. Answering no records nothing. Answering yes
 * records one request for the JAD's catalogue URL and leaves the game running on the menu.
 */
package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * More games (main item 238, shown because the JAD has UNITYGAMECATALOGURL): the confirm's "no"
 * does nothing; "yes" asks the platform to open the catalogue URL from the JAD.
 */
public class MoreGamesTest {

    @Test(timeout = 120000)
    public void yesOpensTheCatalogueUrl() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        final List<Object> requests = new ArrayList<Object>();
        // Platform requests are collected and answered false instead of reaching the emulator;
        // every other call is passed to the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.add(args[0]);
                        return false;
                    }
                    return method.invoke(emulator, args);
                }));
        MenuScreen menu = driver.toMainMenu();
        assertTrue(game.hasCatalog);

        for (int i = 0; i < 4; i++) {
            driver.press(GameDriver.DOWN);
        }
        assertEquals(238, menu.currentMenu.items[menu.currentMenu.index].textId);
        driver.press(GameDriver.SELECT);
        assertEquals(2, menu.messageCode);
        // DOWN moves the confirm's choice from yes to no.
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);
        assertTrue(requests.isEmpty());

        // The first select reopens the item, and the second takes the first choice, yes.
        driver.press(GameDriver.SELECT);
        driver.press(GameDriver.SELECT);
        assertEquals(1, requests.size());
        assertEquals("http://localhost/games", requests.get(0));
        assertEquals(0, menu.overlayState);
        assertFalse(game.quitRequested);
    }
}
