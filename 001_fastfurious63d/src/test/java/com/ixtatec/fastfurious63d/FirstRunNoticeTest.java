package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The first-run notice shows on a first start (no "config" yet), clears and saves the firstRun
 * flag, and does not show again when the start-up screens run once more (#7738 restarts them).
 */
public class FirstRunNoticeTest {

    @Test(timeout = 120000)
    public void noticeShowsOnce() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        driver.toStartUpState(4);
        while (game.firstRun) {
            Thread.sleep(20);
        }
        assertEquals(0, GameDriver.record("config")[19]);

        driver.toMainMenu();
        for (int key : new int[] {'#', '7', '7', '3', '8'}) {
            driver.press(key);
        }
        boolean shownAgain = false;
        while ((game.gameMode & 0x1000) == 0 || game.menuScreen.state < 10) {
            if ((game.gameMode & 0x4000) != 0) {
                int state = game.controller.state;
                shownAgain |= state == 4;
                if (state == 5) {
                    driver.press(GameDriver.RSOFT);
                } else if (state == 8 || state == 9) {
                    driver.press(GameDriver.SELECT);
                }
            }
            Thread.sleep(20);
        }
        assertFalse(shownAgain);
    }
}
