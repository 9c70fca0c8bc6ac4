package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

/**
 * Race kind 1, the drift event (career world 2, race 3): the car slides through the bends while
 * LEFT/RIGHT hold the slide; the drift score, multiplied the longer a drift lasts, beats the
 * event's target by the finish, and the results say so.
 */
public class DriftRaceTest {

    @Test(timeout = 180000)
    public void driftingPastTheTargetWins() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        driver.toMainMenu();
        driver.type("#6736");
        driver.startCareerRace(1, 2);
        assertEquals(1, game.levelData.kind);
        driver.toGreenLight();
        driver.driveToEnd();
        driver.awaitResults();
        int target = LookupTables.animTracks[game.levelData.getCurrentFlag()][0][1];
        assertTrue(game.playerCars[0].driftScore >= target);
        assertTrue(driver.resultWon());
        String[] strings = game.soundPlayer.strings;
        List<String> results = driver.resultTexts();
        assertEquals(strings[124], results.get(results.indexOf(strings[119]) + 1));
    }
}
