package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Race kind 2, the drag race (career world 2, race 2): the game drives, the player shifts up with
 * 2. Shifting each time the revs are ready wins; shifting once and then holding the gear
 * over-revs the engine until it blows, which ends the race lost.
 */
public class DragRaceTest {

    /** Plays the race to its end, shifting up when the revs are ready, at most shifts times. */
    private static void shiftAndFinish(GameDriver driver, int shifts) throws InterruptedException {
        GameCanvas game = driver.game;
        while (game.phase == 1 || game.phase == 6) {
            if (game.phase == 1 && game.shiftReady && game.currentGear < shifts) {
                driver.tap(GameDriver.UP);
            }
            Thread.sleep(30);
        }
        driver.awaitResults();
    }

    @Test(timeout = 240000)
    public void shiftingOnTimeWinsAndOverRevvingLoses() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        driver.toMainMenu();
        driver.type("#6736");
        driver.startCareerRace(1, 1);
        assertEquals(2, game.levelData.kind);
        driver.toGreenLight();
        shiftAndFinish(driver, 4);
        assertEquals(4, game.currentGear);
        assertEquals(1, game.racers[0].finishPlace);
        assertTrue(driver.resultWon());

        driver.leaveResults();
        driver.startCareerRace(1, 1);
        driver.toGreenLight();
        shiftAndFinish(driver, 1);
        assertTrue(game.racers[0].damage > 17920);
        assertTrue(game.levelData.raceFailed);
        assertFalse(driver.resultWon());
    }
}
