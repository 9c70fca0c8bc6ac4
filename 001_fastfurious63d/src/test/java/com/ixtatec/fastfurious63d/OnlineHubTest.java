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
        assertEquals(1, driver.game.actorList.mode);
        assertFalse(driver.game.actorList.disabled);

        SequenceStep online = menu.mainMenu.steps[2];
        assertEquals(314, online.id);
        assertFalse(online.active);                       // active = hidden
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        assertEquals(2, menu.mainMenu.index);
        driver.press(GameDriver.SELECT);

        Sequence hub = menu.garageMenu;
        assertSame(hub, menu.currentMenu);
        assertEquals(3, hub.count);
        assertEquals(5, hub.steps[0].id);                 // ghost race: action 40 → board
        assertEquals(40, hub.steps[0].low);
        assertSame(menu.playMenu, hub.steps[0].owner);
        assertEquals(350, hub.steps[1].id);               // my rank: action 43 → rank page
        assertEquals(43, hub.steps[1].low);
        assertSame(menu.creditMenu, hub.steps[1].owner);
        assertEquals(315, hub.steps[2].id);               // option tables
        assertSame(menu.rankMenu, hub.steps[2].owner);

        driver.press(GameDriver.RSOFT);
        assertSame(menu.mainMenu, menu.currentMenu);
    }
}
