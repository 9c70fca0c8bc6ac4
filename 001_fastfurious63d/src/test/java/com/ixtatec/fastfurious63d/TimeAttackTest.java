package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Race kind 3, the checkpoint time attack (career world 4, race 1): each checkpoint passed adds
 * time; driving through all of them to the finish wins, and waiting at the start until the time
 * runs out loses.
 */
public class TimeAttackTest {

    @Test(timeout = 240000)
    public void checkpointsWinAndTimingOutLoses() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        driver.toMainMenu();
        driver.type("#6736");
        driver.startCareerRace(3, 0);
        assertEquals(3, game.levelData.kind);
        driver.toGreenLight();
        int start = game.checkpointTimeLeft;
        while (game.checkpointsPassed == 0) {
            driver.steer(null);
            Thread.sleep(30);
        }
        assertTrue(game.checkpointTimeLeft > start);                       // the first one added time
        driver.driveToEnd();
        driver.awaitResults();
        assertEquals(game.checkpointCount, game.checkpointsPassed);
        assertEquals(1, game.racers[0].finishPlace);
        assertTrue(driver.resultWon());

        driver.leaveResults();
        driver.startCareerRace(3, 0);
        driver.toGreenLight();
        game.keyPressed(GameDriver.DOWN);
        driver.awaitResults();
        game.keyReleased(GameDriver.DOWN);
        assertTrue(game.levelData.timeUp);
        assertEquals(0, game.checkpointsPassed);
        assertFalse(driver.resultWon());
    }
}
