package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * U9, U18-U23: Quick Race from the main menu loads (loading bar, "press 5", objective) and plays
 * its intro (select skips it); the car speeds up by itself and LEFT and RIGHT turn it opposite
 * ways; the autopilot cheat then drives to the end. Opponents have gone round, the
 * race ends by its rule, the results page shows the place and the time, and select goes back to
 * the main menu; of the saved profile only the points total may change, no career progress.
 */
public class QuickRaceTest {

    /** Holds key for a while and returns how far the player's heading turned meanwhile. */
    private static int turn(GameDriver driver, int key) throws InterruptedException {
        Car car = driver.game.racers[0];
        int heading = car.heading;
        driver.game.keyPressed(key);
        Thread.sleep(500);
        driver.game.keyReleased(key);
        // Headings wrap at a full turn of 2^24.
        int turned = car.heading - heading << 8 >> 8;
        Thread.sleep(800);
        return turned;
    }

    @Test(timeout = 240000)
    public void quickRacePlaysFromLoadingToResultsAndBack() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        MenuScreen menu = driver.toMainMenu();
        byte[] profile = GameDriver.record("FFL_profile");

        driver.press(GameDriver.SELECT);                                 // Quick Race
        assertTrue((game.gameMode & 0x2000) != 0);
        while (game.phase != 2 || game.loadingStep < 16) {
            Thread.sleep(50);                                            // the loading bar
        }
        while (game.loadingStep < 17) {
            driver.press(GameDriver.SELECT);                             // "press 5"
        }
        assertTrue(game.briefingStep >= 3);                                      // the objective page
        while (game.phase == 2) {
            driver.press(GameDriver.SELECT);
        }
        assertEquals(6, game.phase);                                     // the intro
        Car car = game.racers[0];
        assertEquals(0, car.speed);
        Thread.sleep(500);
        driver.press(GameDriver.SELECT);
        assertEquals(1, game.phase);
        // A quick race starts rolling at once, without the countdown.
        Thread.sleep(600);
        assertTrue(car.speed > 0);
        // Drag races and timed events drive the player's car for them; the cheat hands it over.
        // (A combo typed while a cut-scene runs does nothing, so it is typed again.)
        while (!car.isPlayer) {
            driver.type("#8687");
        }
        // For three seconds after a cut-scene the game turns the car along its path; then it is
        // the player's to steer. The three seconds count only while the player drives.
        while (car.alignTime > 0) {
            Thread.sleep(50);
        }
        assertTrue(turn(driver, GameDriver.LEFT) > 0);
        assertTrue(turn(driver, GameDriver.RIGHT) < 0);
        while (car.isPlayer) {
            driver.type("#8687");
        }

        // How far the opponents still in the race got (some events have none).
        int opponents = 0;
        int furthest = 0;
        while (game.phase == 1 || game.phase == 6) {
            for (int i = 1; i < 11; i++) {
                if (!game.carsBySlot[i].wrecked) {
                    opponents++;
                    furthest = Math.max(furthest, game.carsBySlot[i].node);
                }
            }
            Thread.sleep(100);
        }
        driver.awaitResults();
        // Finished, or lost by the race's own rule (a time limit ran out).
        assertTrue(car.finishPlace > 0 || game.racePosition == 4);
        assertTrue(opponents == 0 || furthest > 3);
        String[] strings = game.gameText.strings;
        List<String> results = driver.resultTexts();
        if (game.levelData.timeUp) {
            // A time attack counts checkpoints for the player's own driving, not the autopilot's.
            assertTrue(results.contains(strings[235]));
        } else {
            assertEquals(strings[68 + game.racePosition], results.get(results.indexOf(strings[114]) + 1));
        }
        int time = game.raceTime - 4000;
        assertEquals(String.format("%02d:%02d.%02d", time / 60000, time / 1000 % 60, time / 10 % 100),
                results.get(results.indexOf(strings[115]) + 1));

        driver.press(GameDriver.RIGHT);
        assertEquals(1, game.currentPage);
        driver.press(GameDriver.LEFT);
        assertEquals(0, game.currentPage);
        driver.leaveResults();
        assertSame(menu.mainMenu, menu.currentMenu);
        byte[] after = GameDriver.record("FFL_profile");                 // only the points total
        assertArrayEquals(Arrays.copyOfRange(profile, 5, profile.length), Arrays.copyOfRange(after, 5, after.length));
    }
}
