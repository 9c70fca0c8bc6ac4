/*
 * Drives Help from the main menu through its four topics, checking each title and that a scroll
 * view opens and closes with the overlay. The fourth topic stays open for a scroll test. The test
 * reads ScrollView's private offset by reflection and presses DOWN or UP until the offset stops
 * changing at each end.
 */
package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/**
 * Help (main item 10): four topics, each opens its text under its title in a scroll view; DOWN/UP
 * scroll a long text between its top and its last line; Back closes the page.
 */
public class HelpPagesTest {

    /**
     * Reads the private offset. It goes negative as the text scrolls down and is 0 at the top.
     */
    private static int scrollPos(ScrollView view) throws Exception {
        Field f = ScrollView.class.getDeclaredField("scrollPos");
        f.setAccessible(true);
        return f.getInt(view);
    }

    @Test(timeout = 120000)
    public void topicsOpenScrollAndClose() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        MenuScreen menu = driver.toMainMenu();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 25; i++) {
            text.append("Line ").append(i).append(" of the last help topic.\n");
        }
        // Twenty-five lines make text 44 longer than the view, so the fourth topic, left open, has
        // room to scroll.
        game.gameText.strings[44] = text.toString();

        for (int i = 0; i < 5; i++) {
            driver.press(GameDriver.DOWN);
        }
        assertEquals(10, menu.currentMenu.items[menu.currentMenu.index].textId);
        driver.press(GameDriver.SELECT);
        assertSame(menu.helpMenu, menu.currentMenu);
        int[] titles = {35, 37, 38, 39};
        for (int topic = 0; topic < 4; topic++) {
            driver.press(GameDriver.SELECT);
            assertEquals(1, menu.overlayState);
            assertEquals(titles[topic], menu.helpTitleId);
            assertNotNull(game.helpView);
            // RSOFT closes each of the first three topics before DOWN moves to the next one; the
            // fourth topic is left open.
            if (topic < 3) {
                driver.press(GameDriver.RSOFT);
                assertEquals(0, menu.overlayState);
                assertNull(game.helpView);
                driver.press(GameDriver.DOWN);
            }
        }

        ScrollView view = game.helpView;
        int last;
        int pos = 0;
        // Presses DOWN until a press leaves the offset unchanged, which means the last line has
        // been reached.
        do {
            last = pos;
            driver.press(GameDriver.DOWN);
            pos = scrollPos(view);
        } while (pos != last);
        assertTrue(pos < -10);
        driver.press(GameDriver.UP);
        assertEquals(pos + 10, scrollPos(view));
        // If pos is -40, the first UP gave -30 and this loop presses four more times, one press
        // past the top, so the 0 checked next also shows that UP stops there.
        for (int i = 0; i * 10 < -pos; i++) {
            driver.press(GameDriver.UP);
        }
        assertEquals(0, scrollPos(view));

        driver.press(GameDriver.RSOFT);
        assertEquals(0, menu.overlayState);
        assertNull(game.helpView);
        assertSame(menu.helpMenu, menu.currentMenu);
    }
}
