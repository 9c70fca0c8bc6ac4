package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * U30: "recommend a game" exists only for the SPR and CNG communities; the JAD says IPC, so the
 * test sets the mode readAppProperties would set for OPERATORCOMMUNITY=SPR before the menus are
 * built. The item asks the server and its page (kind 44) waits for the answer.
 */
public class OnlineRecommendTest {

    @Test(timeout = 120000)
    public void sprHubRecommendItemAsksTheServerAndItsPageGetsTheAnswer() throws Exception {
        GameDriver driver = GameDriver.start();
        while (driver.game.controller == null || driver.game.controller.state < 1) {
            Thread.sleep(20);                                            // JAD read, menus not built
        }
        OnlineRequest online = driver.game.actorList;
        online.mode = 2;
        MenuScreen menu = driver.loginToMainMenu(Canvas.KEY_NUM2);

        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // online hub (348)
        assertSame(menu.garageMenu, menu.currentMenu);
        assertEquals(4, menu.garageMenu.count);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // recommend (352)
        assertSame(menu.endMenu, menu.currentMenu);
        driver.awaitOnline();
        assertEquals(4, online.requestType);
        // The stand-in recommends nothing: an empty list ends ready and failed with no message,
        // and the page shows text 334.
        assertTrue(online.dataReady);
        assertTrue(online.failed);
        assertNull(online.message);

        driver.press(GameDriver.RSOFT);
        assertSame(menu.garageMenu, menu.currentMenu);
    }
}
