package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

/**
 * Race kind 1, the drift event (career world 2, race 3): the car slides through the bends while
 * LEFT/RIGHT hold the slide; the drift score, multiplied the longer a drift lasts, beats the
 * event's target by the finish, and the results say so. Each new drift scores from zero.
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
        Car car = game.racers[0];
        driver.type("#3738");                               // a score that no drift has earned
        // A drift that starts with no score waiting to be posted scores from zero: at most the
        // time since the car was last seen not drifting, times the multiplier.
        int idleAt = -1;
        int fresh = 0;
        while (game.phase == 1 || game.phase == 6) {
            driver.steer(null);
            if (game.phase == 1 && car.nitroState == 0) {
                driver.tap(GameDriver.SELECT);
            }
            int now = game.raceTime;
            if (car.driftStartTime == 0 && car.driftEndTime == 0) {
                idleAt = now;
            } else if (idleAt >= 0 && car.driftEndTime == 0) {
                assertTrue(car.driftScore <= (long) (game.raceTime - idleAt) * car.driftMultiplier);
                fresh++;
                idleAt = -1;
            }
            Thread.sleep(30);
        }
        assertTrue(fresh > 0);
        driver.awaitResults();
        int target = LookupTables.kindData[game.levelData.getKindDataRow()][0][1];
        assertTrue(game.racers[0].driftScore >= target);
        assertTrue(driver.resultWon());
        String[] strings = game.gameText.strings;
        List<String> results = driver.resultTexts();
        assertEquals(strings[124], results.get(results.indexOf(strings[119]) + 1));
    }
}
