package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/**
 * Achievements (main item 90, page kind 8): one row per award, its name and, for owned awards, the
 * tick sprite 332; UP/DOWN move the selection inside 0..23 and the ticker shows the selected
 * award's description.
 */
public class AchievementsTest {

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A cell of a row of the award list: 0 the name, 1 a spacer, 2 the tick or a blank. */
    private static TextSprite cell(Opponent list, int row, int column) throws Exception {
        DisplayTable table = ((DisplayTable[]) field(list, "rows"))[row];
        return ((TextSprite[]) field(table, "cells"))[column];
    }

    @Test(timeout = 120000)
    public void awardRowsTicksAndScrolling() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        MenuScreen menu = driver.toMainMenu();
        game.input.entries[2].flags = ScoringSystem.ENTRY_OWNED;
        String[] texts = game.soundPlayer.strings;

        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);
        assertSame(menu.carMenu, menu.currentMenu);
        Opponent list = game.opponents[0];
        assertEquals(24, list.rowCount);
        assertEquals(texts[251], cell(list, 0, 0).text);
        assertEquals(3, cell(list, 2, 2).type);
        assertEquals(332, cell(list, 2, 2).resourceIndex);
        assertEquals(1, cell(list, 3, 2).type);
        assertEquals(texts[275], menu.pendingText);

        driver.press(GameDriver.UP);
        assertEquals(0, list.getSelected());
        for (int i = 0; i < 24; i++) {
            driver.press(GameDriver.DOWN);
        }
        assertEquals(23, list.getSelected());
        assertEquals(texts[298], menu.pendingText);
        assertTrue(list.scrollY > 0);
        driver.press(GameDriver.UP);
        assertEquals(22, list.getSelected());
        assertEquals(texts[297], menu.pendingText);

        driver.press(GameDriver.RSOFT);
        assertSame(menu.mainMenu, menu.currentMenu);
    }
}
