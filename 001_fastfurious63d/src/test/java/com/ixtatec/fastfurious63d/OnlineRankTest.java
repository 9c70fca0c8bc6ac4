package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * U28: the hub's "my rank" item loads the main board through OnlineRequest.loadBoard, and its
 * page (kind 40) lists the rows, marks the player's own row and shows the player's rank.
 */
public class OnlineRankTest {

    @Test(timeout = 120000)
    public void myRankPageShowsTheBoardAndThePlayersRank() throws Exception {
        GameDriver driver = GameDriver.start();
        MenuScreen menu = driver.loginToMainMenu(Canvas.KEY_NUM2);       // player "A"
        OnlineRequest online = driver.game.online;

        // Another player's score, then the player's own, posted as the menu posts one.
        driver.loginAs("BOB");
        online.submitScore(900);
        driver.awaitOnline();
        driver.loginAs("A");
        online.submitScore(300);
        driver.awaitOnline();

        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // online hub
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // my rank
        assertSame(menu.myRankMenu, menu.currentMenu);
        driver.awaitOnline();
        assertFalse(online.failed);

        assertEquals(2, online.boardRowCount);
        assertEquals("BOB", online.boardNames[0]);
        assertEquals(1, online.boardRanks[0]);
        assertEquals(900, online.boardScores[0]);
        assertEquals("A", online.boardNames[1]);
        assertEquals(2, online.boardRanks[1]);
        assertEquals(300, online.boardScores[1]);
        assertNull(online.boardNames[2]);                                // drawn as "-"
        assertEquals(2, online.playerRank);                         // "your rank: 2"
        // The own row: its rank is the player's and its name the player's nickname.
        assertTrue(online.isNickname(online.boardNames[1]));
        assertFalse(online.isNickname(online.boardNames[0]));

        driver.press(GameDriver.RSOFT);
        assertSame(menu.onlineMenu, menu.currentMenu);
    }
}
