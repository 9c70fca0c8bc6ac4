package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * U33: BOB races Play ghost alone and his run is posted to the board. Another player opens the
 * board (kind 46), which pages by rows; picking BOB's row takes his car and content id, the car
 * pick follows, and starting downloads the ghost through OnlineRequest.fetchDownload into the
 * playback buffers; in the race the ghost car replays BOB's run round the loop.
 */
public class GhostRaceTest {

    /** From the main menu to the ghost board of the online hub, its first-time notice closed. */
    private static void openBoard(GameDriver driver) throws InterruptedException {
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // online hub
        driver.press(GameDriver.SELECT);                                 // ghost race
        driver.awaitOnline();
        driver.dismissPopups();
    }

    /** Selects until the race loads, then drives it from the green light to the results. */
    private static void race(GameDriver driver) throws Exception {
        while ((driver.game.gameMode & 0x2000) == 0) {
            driver.press(GameDriver.SELECT);
            driver.dismissPopups();
        }
        driver.toGreenLight();
    }

    @Test(timeout = 300000)
    public void aPostedGhostIsListedDownloadedAndRacedAgainst() throws Exception {
        GameDriver driver = GameDriver.start();
        MenuScreen menu = driver.loginToMainMenu(Canvas.KEY_NUM2);
        GameCanvas game = driver.game;
        OnlineRequest online = game.online;

        driver.loginAs("BOB");
        openBoard(driver);
        race(driver);
        driver.driveToEnd();
        driver.awaitResults();
        int time = online.uploadedTime;
        String id = online.downloadUrl;
        driver.dismissPopups();
        driver.press(GameDriver.SELECT);                                 // share page posts
        while (menu.currentMenu != menu.mainMenu || (game.gameMode & 0x1000) == 0) {
            Thread.sleep(50);
        }
        Thread.sleep(500);

        // Ten slower times by other players fill the first page.
        for (int i = 0; i < 10; i++) {
            driver.loginAs("P" + i);
            online.submitScoreData(60000 + i, online.leaderboardKeys[0], "0,0");
            driver.awaitOnline();
        }
        driver.loginAs("CAT");
        openBoard(driver);
        assertSame(menu.playMenu, menu.currentMenu);
        assertEquals(10, online.boardRowCount);
        assertEquals("BOB", online.boardNames[0]);
        assertEquals(time, online.boardScores[0]);
        assertEquals(10, online.boardRanks[9]);

        // Down past the last row loads the page starting at that row; up past the first goes back.
        for (int i = 0; i < 9; i++) {
            driver.press(GameDriver.DOWN);
        }
        assertEquals(9, menu.selectedRow);
        driver.press(GameDriver.DOWN);
        driver.awaitOnline();
        assertEquals(0, menu.selectedRow);
        assertEquals(2, online.boardRowCount);
        assertEquals(10, online.boardRanks[0]);
        assertEquals(11, online.boardRanks[1]);
        driver.press(GameDriver.UP);
        driver.awaitOnline();
        assertEquals(9, menu.selectedRow);
        assertEquals(1, online.boardRanks[0]);
        for (int i = 0; i < 9; i++) {
            driver.press(GameDriver.UP);
        }
        assertEquals(0, menu.selectedRow);

        driver.press(GameDriver.SELECT);                                 // BOB's ghost
        assertEquals(id, online.ghostKey);
        assertEquals(0, menu.choiceIndex);
        assertSame(menu.opponentCarMenu, menu.currentMenu);                  // car pick
        assertEquals(3, game.ghostFlags);                               // race and record
        race(driver);
        assertEquals(8, online.requestType);
        assertNull(online.contentData);                                   // handed over and freed
        assertTrue(game.ghostSampleCount > 20);                                    // BOB's recorded frames
        Car ghost = game.ghostCars[0];
        int node = ghost.node;
        while (game.phase == 1 || game.phase == 6) {
            driver.steer(null);
            assertFalse(ghost.wrecked);
            node = Math.max(node, ghost.node);
            Thread.sleep(30);
        }
        assertTrue(node >= 35);                                          // round the loop
        driver.awaitResults();
    }
}
