package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Race kind 5, the takedown (career world 1, race 1): a convoy drives ahead and its marked car
 * must be rammed until it is wrecked, then the next one. Ramming every marked car wins; braking
 * until the convoy's lead is far enough ahead for its timer to run out loses.
 */
public class TakedownTest {

    /** The marked car still to be taken down, or null. */
    private static Car marked(GameCanvas game) {
        for (int i = 1; i < 11; i++) {
            if (!game.carsBySlot[i].wrecked && game.carsBySlot[i].damageable) {
                return game.carsBySlot[i];
            }
        }
        return null;
    }

    /** Drives from the green light to the results, ramming each marked car while it is ahead. */
    private static void ramMarkedCars(GameDriver driver) throws Exception {
        GameCanvas game = driver.game;
        driver.toGreenLight();
        Car car = game.racers[0];
        boolean braking = false;
        while (game.phase == 1 || game.phase == 6) {
            // Head for the marked car while it is ahead along the track (a ram may turn the car
            // round); brake and let it pass while it is behind.
            Car target = game.phase == 1 ? marked(game) : null;
            boolean ahead = target != null && (target.node > car.node || target.node == car.node
                    && (target.posX - car.posX) * car.forwardX + (target.posZ - car.posZ) * car.forwardZ > 0);
            driver.steer(ahead ? new int[] {target.posX, target.posZ} : null);
            if (target != null && ahead == braking) {
                braking = !ahead;
                if (braking) {
                    game.keyPressed(GameDriver.DOWN);
                } else {
                    game.keyReleased(GameDriver.DOWN);
                }
            }
            if (game.phase == 1 && ahead && car.nitroState == 0) {
                driver.tap(GameDriver.SELECT);
            }
            Thread.sleep(30);
        }
        game.keyReleased(GameDriver.DOWN);
        driver.awaitResults();
    }

    @Test(timeout = 480000)
    public void rammingEveryMarkedCarWinsAndFallingBehindLoses() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        driver.toMainMenu();
        driver.type("#6736");
        driver.startCareerRace(0, 0);
        assertEquals(5, game.levelData.kind);
        // The rams are a player's, steered in real time, and a convoy car sometimes gets away:
        // like a player, the test tries the race again, at most three times.
        boolean won = false;
        for (int attempt = 0; attempt < 3 && !won; attempt++) {
            if (attempt > 0) {
                driver.leaveResults();
                driver.startCareerRace(0, 0);
            }
            ramMarkedCars(driver);
            won = driver.resultWon();
        }
        assertEquals(1, game.racers[0].finishPlace);
        assertTrue(driver.resultWon());

        driver.leaveResults();
        driver.startCareerRace(0, 0);
        driver.toGreenLight();
        game.keyPressed(GameDriver.DOWN);
        driver.awaitResults();
        game.keyReleased(GameDriver.DOWN);
        assertTrue(game.catchUpTime < 0);
        assertEquals(2, game.racePosition);
        assertFalse(driver.resultWon());
    }
}
