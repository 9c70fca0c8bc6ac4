package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Race kind 4, the timed event (career world 2, race 1): the game drives, the player shifts with
 * 2 and, at each camera checkpoint, presses the key its prompt shows (1, 3, 4, 6, 7, 8 or 9).
 * Answering every prompt and reaching the end in time wins; over-revving the engine until it
 * blows loses.
 */
public class TimedEventTest {

    private static final String PROMPT_KEYS = "1346789";

    @Test(timeout = 240000)
    public void answeringThePromptsWinsAndOverRevvingLoses() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        driver.toMainMenu();
        driver.type("#6736");
        driver.startCareerRace(1, 0);
        assertEquals(4, game.levelData.kind);
        driver.toGreenLight();
        int answered = 0;
        int lastPrompt = -1;
        while (game.phase == 1 || game.phase == 6) {
            if (game.phase == 1 && game.shiftReady) {
                driver.tap(GameDriver.UP);
            }
            // A prompt is up once the camera reaches its checkpoint's last stretch; each one is
            // answered once, with the key it shows.
            int prompt = game.promptIndex * 8 + game.promptHits;
            int shown = game.promptKey;
            if (game.phase == 1 && game.activeTrigger != -1 && shown != -1 && prompt != lastPrompt
                    && game.cutToPoint >= game.cutTriggers[game.activeTrigger * 6 + 5] - 1) {
                driver.tap(PROMPT_KEYS.charAt(shown));
                lastPrompt = prompt;
                answered++;
                // A tick handles its presses before its releases, and a press picks the answer
                // from every key still down; so a shift waits until this key is released.
                while (game.keysReleased != 0) {
                    Thread.sleep(5);
                }
            }
            Thread.sleep(30);
        }
        driver.awaitResults();
        assertEquals(game.cutTriggerCount, game.promptIndex);                 // every checkpoint passed
        assertTrue(answered >= game.cutTriggerCount);
        assertTrue(game.promptStreak > 0);                                 // and none failed since
        assertEquals(1, game.racers[0].finishPlace);
        assertTrue(driver.resultWon());

        driver.leaveResults();
        driver.startCareerRace(1, 0);
        driver.toGreenLight();
        while (game.phase == 1 || game.phase == 6) {
            if (game.phase == 1 && game.shiftReady && game.currentGear == 0) {
                driver.tap(GameDriver.UP);
            }
            Thread.sleep(30);
        }
        driver.awaitResults();
        assertTrue(game.levelData.raceFailed);
        assertFalse(driver.resultWon());
    }
}
