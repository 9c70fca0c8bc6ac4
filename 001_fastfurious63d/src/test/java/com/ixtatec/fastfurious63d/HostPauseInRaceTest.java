package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The host pausing the MIDlet in a race (pauseApp, hideNotify) stops the race clock; when the host
 * resumes it the race waits in the pause menu, and its resume row goes on with the race.
 */
public class HostPauseInRaceTest {

    @Test(timeout = 180000)
    public void hostPauseDropsTheRaceIntoThePauseMenu() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        driver.toMainMenu();
        driver.startCareerRace(0, 1);
        driver.toGreenLight();
        Thread.sleep(1000);

        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(500);
        int clock = game.raceTime;
        Thread.sleep(500);
        assertEquals(clock, game.raceTime);
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(500);
        assertEquals(3, game.phase);
        assertEquals(clock, game.raceTime);

        driver.press(GameDriver.SELECT);                                 // resume
        assertEquals(1, game.phase);
        Thread.sleep(500);
        assertTrue(game.raceTime > clock);
    }
}
