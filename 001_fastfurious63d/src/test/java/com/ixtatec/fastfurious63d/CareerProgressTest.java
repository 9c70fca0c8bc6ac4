package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Career progress from played races on a new profile: world 1's prize race and pink-slip race
 * won mark both races won, add the prize car and the opponent's car, note the best time and
 * score, and earn the world's badges, which unlock world 2 with its notice; world 2's pink-slip
 * drag race lost by over-revving takes the player's own car (the starting car, given back on the
 * world map). All of it is saved in "FFL_profile" and the career pages show it after the game is
 * started again. With every world unlocked and saved, the world map then opens on world 8.
 */
public class CareerProgressTest {

    /** Closes every notice on screen with select and returns their texts, one per line. */
    private static String notices(GameDriver driver) throws Exception {
        StringBuffer texts = new StringBuffer();
        for (String text; (text = driver.popupText()) != null; ) {
            texts.append(text).append('\n');
            driver.press(GameDriver.SELECT);
        }
        return texts.toString();
    }

    @Test(timeout = 300000)
    public void wonAndLostRacesAreSavedAndShownAfterARestart() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        driver.toMainMenu();
        GameProfile profile = game.profile;
        String[] strings = game.gameText.strings;

        driver.startCareerRace(0, 0);                                    // prize race: car 6
        driver.toGreenLight();
        driver.type("#9461");                                            // finish first
        driver.awaitResults();
        assertTrue(driver.resultWon());
        assertTrue(notices(driver).contains(strings[196 + 6] + " " + strings[301] + "\n"));
        assertEquals(1, profile.racesWon[0]);
        assertTrue(profile.isCarOwned(6));
        assertFalse(profile.isWorldUnlocked(1));
        driver.leaveResults();

        driver.startCareerRace(0, 1);                                    // pink slip against car 24
        assertTrue(game.levelData.pinkSlipRace);
        driver.toGreenLight();
        driver.driveToEnd();
        driver.awaitResults();
        assertTrue(driver.resultWon());
        String shown = notices(driver);
        assertTrue(shown.contains(strings[196 + 24] + " " + strings[301] + "\n"));
        assertTrue(shown.contains(strings[149] + "\n"));
        assertTrue(shown.contains(strings[150] + "\n"));
        assertTrue(profile.bestTimes[1] > 20000);
        driver.leaveResults();
        assertEquals(strings[237], driver.popupText());                  // world 2 unlocked
        driver.dismissPopups();
        assertEquals(1, game.menuScreen.worldIndex);

        driver.startCareerRace(1, 1);                                    // bets car 0
        assertTrue(game.levelData.pinkSlipRace);
        assertEquals(0, game.levelData.playerCarIndex);
        driver.toGreenLight();
        while (game.phase == 1 || game.phase == 6) {
            if (game.phase == 1 && game.shiftReady && game.currentGear < 1) {
                driver.tap(GameDriver.UP);                               // one shift, then over-rev
            }
            Thread.sleep(30);
        }
        driver.awaitResults();
        assertFalse(driver.resultWon());
        assertTrue(notices(driver).contains(strings[196] + " " + strings[302] + "\n"));
        assertFalse(profile.isCarOwned(0));
        driver.leaveResults();
        assertEquals(strings[153], driver.popupText());                  // the starting car again
        driver.dismissPopups();
        byte[] saved = GameDriver.record("FFL_profile");

        driver = GameDriver.restart();
        game = driver.game;
        MenuScreen menu = driver.toMainMenu();
        profile = game.profile;
        assertArrayEquals(saved, GameDriver.record("FFL_profile"));
        assertEquals(1, profile.racesWon[1]);
        assertTrue(profile.isCarOwned(6) && profile.isCarOwned(24));
        assertEquals(7, profile.worldFlags[0] & 7);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // career world map
        assertEquals(1, menu.worldIndex);                                  // opens on world 2
        driver.press(GameDriver.RIGHT);
        assertEquals(1, menu.worldIndex);                                  // world 3 still locked
        driver.press(GameDriver.LEFT);
        driver.press(GameDriver.SELECT);                                 // world 1's race list
        assertSame(menu.raceListMenu, menu.currentMenu);
        assertTrue(profile.isRaceWon(0, 0) && profile.isRaceWon(0, 1)); // both ticked as won

        driver.type("#6736");                                            // every world unlocked
        driver.type("#7738");                                            // saved, start-up again
        driver = GameDriver.restart();
        menu = driver.toMainMenu();
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // career world map
        assertEquals(7, menu.worldIndex);                                  // opens on world 8
    }
}
