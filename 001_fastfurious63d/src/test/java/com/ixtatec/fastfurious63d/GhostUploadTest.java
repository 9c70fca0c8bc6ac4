package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * U34: after a won ghost race the results upload the ghost with its time and open the share page
 * (kind 47), which posts the time to the world's ghost board with "car,content id" and returns to
 * the main menu. Races have no data here, so the test does what the results do; the board entry
 * must lead back to the uploaded ghost.
 */
public class GhostUploadTest {

    @Test(timeout = 120000)
    public void sharePagePostsTheUploadedGhostToTheBoard() throws Exception {
        GameDriver driver = GameDriver.start();
        MenuScreen menu = driver.loginToMainMenu(Canvas.KEY_NUM2);
        GameCanvas game = driver.game;
        OnlineRequest online = game.actorList;

        byte[] ghost = new byte[24 + 7];
        ghost[3] = 5;
        ghost[7] = 1;
        game.saveBuffer = ghost;
        online.uploadContent(online.ghostDataKeys[menu.carIndex], game.saveBuffer, "I_SCORE", "48000");
        online.cursor = 48000;
        online.limit = 5;
        menu.currentMenu = menu.shareMenu;

        for (int i = 0; i < 100 && menu.currentMenu != menu.mainMenu; i++) {
            Thread.sleep(50);
        }
        assertSame(menu.mainMenu, menu.currentMenu);
        assertNull(game.saveBuffer);

        online.loadGhostsFor(true, online.leaderboardKeys[menu.carIndex]);
        driver.awaitOnline();
        assertEquals("A", online.ghostNames[0]);
        assertEquals(48000, online.ghostScores[0]);
        String entry = online.extraFields[0];
        assertEquals("5," + online.downloadUrl, entry);
        online.fetchDownload(entry.substring(2));
        driver.awaitOnline();
        assertArrayEquals(ghost, online.uploadData);
    }
}
