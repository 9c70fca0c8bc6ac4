package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * U29: the hub's option tables (IPC: five items, texts 320 down to 316) each send a "highscore"
 * request for their table, and the reply page (kind 42) shows the chosen table's text.
 */
public class OnlineTablesTest {

    @Test(timeout = 120000)
    public void eachTableItemRequestsItsTableAndThePageShowsIt() throws Exception {
        GameDriver driver = GameDriver.start();
        MenuScreen menu = driver.loginToMainMenu(Canvas.KEY_NUM2);
        OnlineRequest online = driver.game.online;
        String[] texts = driver.game.gameText.strings;

        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // online hub
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // option tables
        assertSame(menu.tablesMenu, menu.currentMenu);
        assertEquals(5, menu.tablesMenu.count);

        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // item 319 = table 4
        assertSame(menu.tableReplyMenu, menu.currentMenu);
        driver.awaitOnline();
        assertTrue(online.dataReady);
        assertFalse(online.failed);
        assertEquals(texts[319], online.statusText);

        // Back to the list; the first item (320 = table 5) may be asked next.
        driver.press(GameDriver.RSOFT);
        assertSame(menu.tablesMenu, menu.currentMenu);
        driver.press(GameDriver.UP);
        driver.press(GameDriver.SELECT);
        assertSame(menu.tableReplyMenu, menu.currentMenu);
        driver.awaitOnline();
        assertFalse(online.failed);
        assertEquals(texts[320], online.statusText);
    }
}
