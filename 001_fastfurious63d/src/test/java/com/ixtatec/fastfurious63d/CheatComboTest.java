package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Key events and the cheat combos: '#' and four digits typed in the main menu. #6736 unlocks all
 * worlds and races, #2277 gives all 36 cars with a notice; the digits without '#' do nothing.
 */
public class CheatComboTest {

    @Test(timeout = 120000)
    public void cheatCombosChangeTheProfile() throws Exception {
        GameDriver driver = GameDriver.start();
        driver.toMainMenu();
        GameProfile profile = driver.game.physics;
        assertFalse(profile.isWorldUnlocked(8));

        driver.type("6736");
        assertFalse(profile.isWorldUnlocked(8));

        driver.type("#6736");
        for (int world = 0; world < 9; world++) {
            assertTrue(profile.isWorldUnlocked(world));
            assertTrue(profile.hasWorldFlag(world, 4));
        }
        for (int race = 0; race < 35; race++) {
            assertEquals(1, profile.unlocks[race]);
        }

        assertEquals(1, profile.countCompletedLevels());
        driver.type("#2277");
        assertEquals(36, profile.countCompletedLevels());
        assertTrue(profile.tutorialDone);
        assertTrue(driver.game.particles.hasActive());
    }
}
