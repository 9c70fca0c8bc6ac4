package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Race kind 6, the special event (career world 6, race 1): its own damage icons in the HUD, a
 * rival that keeps coming back from behind; reaching the finish ahead of it wins.
 */
public class SpecialEventTest {

    @Test(timeout = 180000)
    public void finishingAheadOfTheRivalWins() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        driver.toMainMenu();
        driver.type("#6736");
        driver.startCareerRace(5, 0);
        assertEquals(6, game.levelData.kind);
        driver.toGreenLight();
        driver.driveToEnd();
        driver.awaitResults();
        assertEquals(1, game.racers[0].finishPlace);
        assertTrue(driver.resultWon());
    }
}
