package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Start-up reads a saved profile: a "FFL_profile" record left by an earlier session is in place
 * before the splash, and the start-up screens load it into the game's profile.
 */
public class ProfileLoadTest {

    @Test(timeout = 120000)
    public void startUpLoadsTheSavedProfile() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        byte[] saved = new byte[647];
        saved[0] = 0x34;
        saved[3] = 0x04;                                    // score 1234 (0x04D2)
        saved[4] = (byte) 0xD2;
        saved[1 + 12 + 10 + 420 + 4 * 4] = (byte) 0x80;     // world 4 unlocked
        saved[479 + 3] = 1;                                 // car 0 owned
        saved[479 + 7 * 4 + 3] = 1;                         // car 7 owned
        saved[623 + 2] = 1;                                 // award 2 won
        // The splash needs a paint to reach the loading state, and paint needs the canvas lock.
        synchronized (game) {
            assertTrue(game.controller == null || game.controller.state == 0);
            RecordStore store = RecordStore.openRecordStore("FFL_profile", true);
            store.addRecord(saved, 0, saved.length);
            store.closeRecordStore();
        }
        driver.toStartUpState(5);

        GameProfile profile = game.profile;
        assertEquals(1234, profile.score);
        assertTrue(profile.isWorldUnlocked(4));
        assertFalse(profile.isWorldUnlocked(5));
        assertTrue(profile.isCarOwned(7));
        assertEquals(2, profile.countOwnedCars());
        assertEquals(1, game.scoring.awards[2].flags);
    }
}
