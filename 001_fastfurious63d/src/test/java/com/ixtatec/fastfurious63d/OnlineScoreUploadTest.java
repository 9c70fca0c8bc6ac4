package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * U32: a played career race leaves its score to post; back in the menus the game asks (text 365),
 * "yes" posts the career score through OnlineRequest.submitScore, the reply page (kind 45) shows
 * the server's reply, and the rank page then lists the player with that score.
 */
public class OnlineScoreUploadTest {

    @Test(timeout = 180000)
    public void careerScoreIsOfferedPostedAndRanked() throws Exception {
        GameDriver driver = GameDriver.start();
        MenuScreen menu = driver.loginToMainMenu(Canvas.KEY_NUM2);
        GameCanvas game = driver.game;
        OnlineRequest online = game.online;
        driver.startCareerRace(0, 0);
        driver.toGreenLight();
        driver.type("#9461");                                            // finish first
        driver.awaitResults();
        int score = game.profile.score;
        assertTrue(score > 0);
        driver.dismissPopups();
        driver.press(GameDriver.SELECT);
        while (menu.currentMenu == null || menu.state < 11) {
            Thread.sleep(50);
        }
        Thread.sleep(500);                                               // keys wait 250 ms
        assertEquals(4, menu.overlayState);                           // confirm box
        assertEquals(1, menu.messageCode);
        assertEquals(game.gameText.strings[365], menu.messageText);

        driver.press(GameDriver.SELECT);                                 // yes
        assertFalse(online.scorePending);
        assertSame(menu.scoreReplyMenu, menu.currentMenu);
        driver.awaitOnline();
        assertFalse(online.failed);
        assertTrue(online.replyText, online.replyText.indexOf(Integer.toString(score)) >= 0);

        driver.press(GameDriver.SELECT);                                 // back to the world map
        driver.press(GameDriver.RSOFT);
        assertSame(menu.mainMenu, menu.currentMenu);
        while (menu.mainMenu.index > 0) {
            driver.press(GameDriver.UP);
        }
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // online hub
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // my rank
        driver.awaitOnline();
        assertEquals(1, online.boardRowCount);
        assertEquals(score, online.boardScores[0]);
    }
}
