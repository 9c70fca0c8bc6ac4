package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Race kind 0, the circuit race (career world 1, race 2): the player steers round the loop with
 * LEFT/RIGHT and fires nitro with 5, crosses the line first and wins.
 */
public class CircuitRaceTest {

    @Test(timeout = 180000)
    public void crossingTheLineFirstWins() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        driver.toMainMenu();
        driver.type("#6736");
        driver.startCareerRace(0, 1);
        assertEquals(0, game.levelData.kind);
        driver.toGreenLight();
        driver.driveToEnd();
        driver.awaitResults();
        assertEquals(1, game.racers[0].finishPlace);
        assertTrue(driver.resultWon());
    }
}
