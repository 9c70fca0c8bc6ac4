/*
 * Round-trips three record stores through the shared game objects. A value is set in every profile
 * table and flag, saved, cleared in memory and loaded back. Then the tag byte is altered to show
 * that a bad record resets the profile and deletes the record. The settings record is written,
 * overwritten in memory and reread through the private loader, and the language record is checked
 * to accept only an index below languageCount.
 */
package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * The saved records: "FFL_profile" (GameProfile, 647 bytes), "config" (GameCanvas settings, 24
 * bytes) and "currentLanguage2" (GameText, 1 byte) each read back what was written, and a
 * damaged profile record is cleared to the defaults.
 */
public class SaveLoadTest {

    @Test(timeout = 120000)
    public void recordsRoundTrip() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        driver.toMainMenu();

        GameProfile profile = game.profile;
        profile.score = 123456;
        profile.coins = 78;
        profile.bestTime = 90123;
        profile.careerHintShown = true;
        profile.ghostNoticeShown = true;
        profile.bestTimes[34] = 4567;
        profile.bestScores[0] = 3;
        profile.racesWon[17] = 1;
        // Top bit set together with low bits, so the whole int must survive, sign included.
        profile.worldFlags[8] = 0x80000005;
        profile.ownedCars[35] = 1;
        game.scoring.awards[23].flags = 1;
        profile.save();
        byte[] saved = GameDriver.record("FFL_profile");
        assertEquals(647, saved.length);
        assertEquals(0x34, saved[0]);

        // Zeroing first makes each check below prove the value came from the record.
        profile.score = profile.coins = profile.bestTime = 0;
        profile.careerHintShown = profile.ghostNoticeShown = false;
        profile.bestTimes[34] = profile.bestScores[0] = profile.racesWon[17] = profile.ownedCars[35] = 0;
        profile.worldFlags[8] = 0;
        game.scoring.awards[23].flags = 0;
        profile.load();
        assertEquals(123456, profile.score);
        assertEquals(78, profile.coins);
        assertEquals(90123, profile.bestTime);
        assertTrue(profile.careerHintShown && profile.ghostNoticeShown);
        assertEquals(4567, profile.bestTimes[34]);
        assertEquals(3, profile.bestScores[0]);
        assertEquals(1, profile.racesWon[17]);
        assertEquals(0x80000005, profile.worldFlags[8]);
        assertTrue(profile.isCarOwned(35));
        assertEquals(1, game.scoring.awards[23].flags);

        // A record with another tag is dropped and the profile reset.
        saved[0] = 0x33;
        // False opens only an existing store, which the save above created; record 1 is then
        // overwritten in place.
        RecordStore store = RecordStore.openRecordStore("FFL_profile", false);
        store.setRecord(1, saved, 0, saved.length);
        store.closeRecordStore();
        profile.load();
        assertEquals(0, profile.score);
        assertEquals(0, profile.racesWon[17]);
        assertTrue(profile.isWorldUnlocked(0));
        assertFalse(profile.isWorldUnlocked(8));
        assertEquals(1, profile.countOwnedCars());
        // Loading the bad record removes it instead of writing the defaults back.
        assertNull(GameDriver.record("FFL_profile"));

        // "config": tag 52, sound flag, sound level, language, firstRun, speed units.
        game.setSoundLevel(2);
        game.useMph = false;
        game.saveSettings();
        byte[] config = GameDriver.record("config");
        // Six big-endian ints; bytes 3, 7, 11 and 23 are the low bytes of ints 0, 1, 2 and 5.
        assertEquals(24, config.length);
        assertEquals(52, config[3]);
        assertEquals(1, config[7]);
        assertEquals(2, config[11]);
        assertEquals(0, config[23]);
        game.setSoundLevel(0);
        game.useMph = true;
        // loadSettings is private, so it is reached by reflection.
        Method loadSettings = GameCanvas.class.getDeclaredMethod("loadSettings");
        loadSettings.setAccessible(true);
        loadSettings.invoke(game);
        assertEquals(2, game.soundLevel);
        assertTrue(game.soundOn);
        assertFalse(game.useMph);

        // "currentLanguage2": the chosen language, kept only while it names a loaded language.
        GameText texts = game.gameText;
        texts.saveLanguage();
        assertEquals(1, GameDriver.record("currentLanguage2").length);
        assertTrue(texts.loadSavedLanguage());
        // One past the last valid index, so the saved byte no longer names a loaded language and
        // loading falls back to 0.
        texts.langIndex = texts.languageCount;
        texts.saveLanguage();
        assertFalse(texts.loadSavedLanguage());
        assertEquals(0, texts.langIndex);
    }
}
