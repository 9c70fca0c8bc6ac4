package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * U33: the IPC hub's ghost race opens the world's ghost board (kind 46), which pages by rows;
 * picking a row takes its car and content id, the car pick follows, and starting downloads the
 * ghost through OnlineRequest.fetchDownload into the playback buffers as the race mode starts.
 */
public class GhostRaceTest {

    @Test(timeout = 120000)
    public void ghostBoardPagesAndAPickedGhostIsDownloadedForTheRace() throws Exception {
        GameDriver driver = GameDriver.start();
        MenuScreen menu = driver.loginToMainMenu(Canvas.KEY_NUM2);
        OnlineRequest online = driver.game.actorList;

        // BOB's ghost in car 3 for world 1, uploaded and posted as the share page does, and ten
        // slower times to fill the first page.
        byte[] ghost = new byte[24];
        ghost[3] = 3;
        driver.loginAs("BOB");
        online.uploadContent(online.ghostDataKeys[0], ghost, "I_SCORE", "50000");
        driver.awaitOnline();
        String id = online.downloadUrl;
        online.submitScoreData(50000, online.leaderboardKeys[0], "3," + id);
        driver.awaitOnline();
        for (int i = 0; i < 10; i++) {
            driver.loginAs("P" + i);
            online.submitScoreData(60000 + i, online.leaderboardKeys[0], "0,0");
            driver.awaitOnline();
        }
        driver.loginAs("A");

        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // online hub
        driver.press(GameDriver.SELECT);                                 // ghost race
        assertSame(menu.playMenu, menu.currentMenu);
        driver.awaitOnline();
        driver.press(GameDriver.SELECT);                                 // first-time notice
        assertEquals(10, online.loadedGhostCount);
        assertEquals("BOB", online.ghostNames[0]);
        assertEquals(50000, online.ghostScores[0]);
        assertEquals(10, online.ghostRanks[9]);

        // Down past the last row loads the page starting at that row; up past the first goes back.
        for (int i = 0; i < 9; i++) {
            driver.press(GameDriver.DOWN);
        }
        assertEquals(9, menu.detailIndex);
        driver.press(GameDriver.DOWN);
        driver.awaitOnline();
        assertEquals(0, menu.detailIndex);
        assertEquals(2, online.loadedGhostCount);
        assertEquals(10, online.ghostRanks[0]);
        assertEquals(11, online.ghostRanks[1]);
        driver.press(GameDriver.UP);
        driver.awaitOnline();
        assertEquals(9, menu.detailIndex);
        assertEquals(1, online.ghostRanks[0]);
        for (int i = 0; i < 9; i++) {
            driver.press(GameDriver.UP);
        }
        assertEquals(0, menu.detailIndex);

        driver.press(GameDriver.SELECT);                                 // BOB's ghost
        assertEquals(id, online.cachedKey);
        assertEquals(3, menu.optionIndex);
        assertSame(menu.optionsMenu, menu.currentMenu);                  // car pick
        driver.press(GameDriver.SELECT);
        assertSame(menu.dialogMenu, menu.currentMenu);
        driver.press(GameDriver.SELECT);                                 // start: download
        while ((driver.game.flags & 0x2000) == 0) {
            Thread.sleep(10);
        }
        assertEquals(8, online.requestType);
        assertNull(online.uploadData);                                   // handed over and freed
        assertEquals(3, driver.game.bonusRank);                          // the ghost's car
    }
}
