package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import org.junit.Test;

/**
 * Awards: finishing world 1's prize race first raises award pop-ups (the name of each award, once),
 * closed with select and saved with the profile. After a restart, Achievements (main item 90,
 * page kind 8) lists the 24 awards with the tick sprite 332 on the owned ones; UP/DOWN move the
 * selection inside 0..23 and the ticker shows the selected award's description.
 */
public class AchievementsTest {

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A cell of a row of the award list: 0 the name, 1 a spacer, 2 the tick or a blank. */
    private static TextSprite cell(TablePage list, int row, int column) throws Exception {
        TableRow table = ((TableRow[]) field(list, "rows"))[row];
        return ((TextSprite[]) field(table, "cells"))[column];
    }

    @Test(timeout = 180000)
    public void awardsPopUpAreSavedAndListedAfterARestart() throws Exception {
        GameDriver driver = GameDriver.start();
        driver.toMainMenu();
        String[] texts = driver.game.gameText.strings;
        driver.startCareerRace(0, 0);
        driver.toGreenLight();
        driver.type("#9461");                                            // finish first
        driver.awaitResults();
        Set<String> shown = new LinkedHashSet<String>();
        for (String text; (text = driver.popupText()) != null; ) {
            shown.add(text);
            driver.press(GameDriver.SELECT);
        }
        assertTrue(shown.containsAll(Arrays.asList(texts[251 + 2], texts[251 + 7], texts[251 + 8])));
        assertFalse(shown.contains(texts[251 + 3]));
        driver.leaveResults();

        driver = GameDriver.restart();
        GameCanvas game = driver.game;
        MenuScreen menu = driver.toMainMenu();
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);
        assertSame(menu.achievementsMenu, menu.currentMenu);
        TablePage list = game.tablePages[0];
        assertEquals(24, list.rowCount);
        assertEquals(texts[251], cell(list, 0, 0).text);
        for (int award : new int[] {2, 7, 8}) {
            assertEquals(3, cell(list, award, 2).type);
            assertEquals(332, cell(list, award, 2).spriteId);
        }
        assertEquals(1, cell(list, 3, 2).type);
        assertEquals(texts[275], menu.tickerText);

        driver.press(GameDriver.UP);
        assertEquals(0, list.getSelected());
        for (int i = 0; i < 24; i++) {
            driver.press(GameDriver.DOWN);
        }
        assertEquals(23, list.getSelected());
        assertEquals(texts[298], menu.tickerText);
        assertTrue(list.scrollY > 0);
        driver.press(GameDriver.UP);
        assertEquals(22, list.getSelected());
        assertEquals(texts[297], menu.tickerText);

        driver.press(GameDriver.RSOFT);
        assertSame(menu.mainMenu, menu.currentMenu);
    }
}
