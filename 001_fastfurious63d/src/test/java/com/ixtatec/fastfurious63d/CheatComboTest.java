package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Key events and the cheat combos: '#' and four digits typed in the main menu. #6736 unlocks all
 * worlds and races, #2277 gives all 36 cars with a notice; the digits without '#' do nothing. In a
 * race: #8463 freezes the race clock and frees it again, #6277 switches the position read-out,
 * #3738 sets the drift score to the race's target, #8687 hands the car to the autopilot and back,
 * #9462 finishes second, and #3384 ends the race lost.
 */
public class CheatComboTest {

    @Test(timeout = 240000)
    public void cheatCombosChangeTheProfile() throws Exception {
        GameDriver driver = GameDriver.start();
        driver.toMainMenu();
        GameProfile profile = driver.game.profile;
        assertFalse(profile.isWorldUnlocked(8));

        driver.type("6736");
        assertFalse(profile.isWorldUnlocked(8));

        driver.type("#6736");
        for (int world = 0; world < 9; world++) {
            assertTrue(profile.isWorldUnlocked(world));
            assertTrue(profile.hasWorldFlag(world, 4));
        }
        for (int race = 0; race < 35; race++) {
            assertEquals(1, profile.racesWon[race]);
        }

        assertEquals(1, profile.countOwnedCars());
        driver.type("#2277");
        assertEquals(36, profile.countOwnedCars());
        assertTrue(profile.completionRewardGiven);
        assertTrue(driver.game.popups.hasActive());
        driver.dismissPopups();

        GameCanvas game = driver.game;
        driver.startCareerRace(1, 2);                                    // drift event
        driver.toGreenLight();
        driver.type("#8463");
        int clock = game.raceTime;
        Thread.sleep(500);
        assertEquals(clock, game.raceTime);
        driver.type("#8463");
        Thread.sleep(200);
        assertTrue(game.raceTime > clock);
        driver.type("#6277");
        assertEquals(2, game.cheatFlags & 2);
        driver.type("#6277");
        assertEquals(0, game.cheatFlags & 2);
        assertTrue(game.racers[0].driftScore < game.levelData.driftTarget);
        driver.type("#3738");                                            // the target, then on
        assertTrue(game.racers[0].driftScore >= game.levelData.driftTarget);
        driver.type("#8687");
        assertFalse(game.racers[0].isPlayer);
        driver.type("#8687");
        assertTrue(game.racers[0].isPlayer);
        driver.type("#9462");
        driver.awaitResults();
        assertEquals(2, game.racers[0].finishPlace);
        driver.leaveResults();

        driver.startCareerRace(0, 1);
        driver.toGreenLight();
        driver.type("#3384");
        driver.awaitResults();
        assertEquals(3, game.racers[0].finishPlace);
        assertFalse(driver.resultWon());
    }
}
