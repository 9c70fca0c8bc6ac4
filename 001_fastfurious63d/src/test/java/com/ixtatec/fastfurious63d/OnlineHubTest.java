package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * U27: with the JAD's OPERATORCOMMUNITY=IPC and a login at start-up, the main menu shows the
 * online item, which opens the IPC hub: ghost race, my rank, option tables.
 */
public class OnlineHubTest {

    @Test(timeout = 120000)
    public void loginShowsTheOnlineItemAndItOpensTheIpcHub() throws Exception {
        GameDriver driver = GameDriver.start();
        MenuScreen menu = driver.loginToMainMenu(Canvas.KEY_NUM2);
        assertEquals(1, driver.game.online.communityCode);
        assertFalse(driver.game.online.disabled);

        MenuItem online = menu.mainMenu.items[2];
        assertEquals(314, online.textId);
        assertFalse(online.hidden);                       // active = hidden
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        assertEquals(2, menu.mainMenu.index);
        driver.press(GameDriver.SELECT);

        MenuPage hub = menu.onlineMenu;
        assertSame(hub, menu.currentMenu);
        assertEquals(3, hub.count);
        assertEquals(5, hub.items[0].textId);                 // ghost race: action 40 → board
        assertEquals(40, hub.items[0].action);
        assertSame(menu.playMenu, hub.items[0].submenu);
        assertEquals(350, hub.items[1].textId);               // my rank: action 43 → rank page
        assertEquals(43, hub.items[1].action);
        assertSame(menu.myRankMenu, hub.items[1].submenu);
        assertEquals(315, hub.items[2].textId);               // option tables
        assertSame(menu.tablesMenu, hub.items[2].submenu);

        driver.press(GameDriver.RSOFT);
        assertSame(menu.mainMenu, menu.currentMenu);
    }
}
