package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * U32: a career race leaves a score pending (races have no data here, so the test sets the flag
 * the results set); the next menu load offers it for upload, "yes" posts the career score through
 * OnlineRequest.submitScore and the reply page (kind 45) shows the server's reply. A score whose
 * post failed is cached and posted again before the next request.
 */
public class OnlineScoreUploadTest {

    @Test(timeout = 120000)
    public void pendingScoreIsOfferedPostedAndACachedOneIsPostedAgain() throws Exception {
        GameDriver driver = GameDriver.start();
        while (driver.game.controller == null || driver.game.controller.state < 1) {
            Thread.sleep(20);
        }
        OnlineRequest online = driver.game.actorList;
        online.pending = true;
        MenuScreen menu = driver.loginToMainMenu(Canvas.KEY_NUM2);
        assertEquals(4, menu.transitionState);                           // confirm box
        assertEquals(1, menu.messageCode);
        assertEquals(driver.game.soundPlayer.strings[365], menu.messageText);

        driver.game.physics.score = 4321;                                // career points
        driver.press(GameDriver.SELECT);                                 // yes
        assertFalse(online.pending);
        assertSame(menu.retryMenu, menu.currentMenu);
        driver.awaitOnline();
        assertFalse(online.failed);
        assertTrue(online.replyText, online.replyText.indexOf("4321") >= 0);

        // A failed post left the flag set: the next request (the rank page) posts the score first.
        driver.game.physics.cachedHighscoreFlag = 1;
        driver.game.physics.score = 5000;
        menu.returnMenu = menu.mainMenu;                                 // where the race began
        driver.press(GameDriver.SELECT);
        assertSame(menu.mainMenu, menu.currentMenu);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // online hub
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // my rank
        driver.awaitOnline();
        assertEquals(0, driver.game.physics.cachedHighscoreFlag);
        assertEquals("A", online.ghostNames[0]);
        assertEquals(5000, online.ghostScores[0]);
    }
}
