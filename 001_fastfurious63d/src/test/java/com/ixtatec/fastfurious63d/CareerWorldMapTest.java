package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Career world map (main item "Career", page kind 5): the first visit queues the career hint and,
 * with car 0 not owned (as after losing it in a pink-slip race), gives car 0 back with its notice;
 * both notices wait in the menu's popup queue and select closes them one by one. LEFT/RIGHT then
 * step between worlds and stop before a locked world and at world 0.
 */
public class CareerWorldMapTest {

    @Test(timeout = 120000)
    public void firstVisitNoticesAndWorldStepping() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        MenuScreen menu = driver.toMainMenu();
        game.profile.ownedCars[0] = 0;

        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);
        assertSame(menu.worldMapMenu, menu.currentMenu);
        assertEquals(5, menu.currentMenu.kind);
        assertEquals(0, menu.worldIndex);
        assertTrue(game.profile.careerHintShown);
        assertTrue(game.profile.isCarOwned(0));

        assertTrue(game.popups.hasActive());
        driver.press(GameDriver.SELECT);
        assertTrue(game.popups.hasActive());
        driver.dismissPopups();
        assertFalse(game.popups.hasActive());

        driver.press(GameDriver.RIGHT);
        assertEquals(0, menu.worldIndex);
        game.profile.worldFlags[1] |= Integer.MIN_VALUE;
        game.profile.worldFlags[2] |= Integer.MIN_VALUE;
        driver.press(GameDriver.RIGHT);
        driver.press(GameDriver.RIGHT);
        assertEquals(2, menu.worldIndex);
        driver.press(GameDriver.RIGHT);
        assertEquals(2, menu.worldIndex);
        driver.press(GameDriver.LEFT);
        driver.press(GameDriver.LEFT);
        driver.press(GameDriver.LEFT);
        assertEquals(0, menu.worldIndex);
        assertSame(menu.worldMapMenu, menu.currentMenu);
    }
}
