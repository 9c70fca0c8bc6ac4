package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * U34: Play ghost on an empty board races alone and records the run; the won race uploads the
 * recording with its time, and the share page (kind 47) posts the time to the world's ghost board
 * with "car,content id" and returns to the main menu. The board then lists the run, and its
 * content is the recording: the car, and seven bytes a recorded frame.
 */
public class GhostUploadTest {

    @Test(timeout = 180000)
    public void wonGhostRaceIsUploadedAndPostedToTheBoard() throws Exception {
        GameDriver driver = GameDriver.start();
        MenuScreen menu = driver.loginToMainMenu(Canvas.KEY_NUM2);
        GameCanvas game = driver.game;
        OnlineRequest online = game.online;

        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // online hub
        driver.press(GameDriver.SELECT);                                 // play ghost
        driver.awaitOnline();
        driver.dismissPopups();                                          // first-time notice
        assertEquals(0, online.boardRowCount);
        while ((game.gameMode & 0x2000) == 0) {
            driver.press(GameDriver.SELECT);                             // record only, car pick
            driver.dismissPopups();
        }
        assertTrue(game.levelData.isCurrentGhostRace());
        assertEquals(2, game.ghostFlags);
        driver.toGreenLight();
        driver.driveToEnd();
        driver.awaitResults();
        assertTrue(driver.resultWon());
        assertTrue(menu.resumeShare);
        int time = online.uploadedTime;
        String id = online.downloadUrl;

        driver.dismissPopups();
        driver.press(GameDriver.SELECT);                                 // share page posts
        while (menu.currentMenu != menu.mainMenu || (game.gameMode & 0x1000) == 0) {
            Thread.sleep(50);
        }
        assertNull(game.ghostData);
        Thread.sleep(500);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);
        driver.press(GameDriver.SELECT);
        driver.awaitOnline();
        assertSame(menu.playMenu, menu.currentMenu);
        assertEquals(1, online.boardRowCount);
        assertEquals(time, online.boardScores[0]);
        assertEquals("0," + id, online.extraFields[0]);

        online.fetchDownload(id);
        driver.awaitOnline();
        byte[] ghost = online.contentData;
        int frames = ghost[7];
        assertTrue(frames > 20);
        assertEquals(24 + 7 * frames, ghost.length);
        assertEquals(0, ghost[3]);                                       // car 0
    }
}
