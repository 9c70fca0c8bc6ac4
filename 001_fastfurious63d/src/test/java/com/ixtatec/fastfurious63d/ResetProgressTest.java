/*
 * Seeds the shared profile with non-default cars, world flags, wins, best scores, score and an
 * award, saves it, then walks Options to the reset row. The confirm's second choice leaves the
 * score alone and returns to the settings menu. Confirming with the first choice clears that same
 * in-memory profile and award and rewrites the record.
 */
package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Options › Reset progress: the confirm's "no" keeps everything; "yes" puts the profile back to its
 * defaults (car 0 owned, world 0 open, no wins, scores or awards), rewrites "FFL_profile" with them
 * and goes back to the main menu.
 */
public class ResetProgressTest {

    /**
     * Reads a big-endian int at offset at; bytes 00 00 04 D2 give 1234.
     */
    private static int readInt(byte[] data, int at) {
        return data[at] << 24 | (data[at + 1] & 0xFF) << 16 | (data[at + 2] & 0xFF) << 8 | data[at + 3] & 0xFF;
    }

    @Test(timeout = 120000)
    public void resetConfirmClearsTheProfile() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        MenuScreen menu = driver.toMainMenu();
        GameProfile profile = game.profile;
        profile.ownedCars[5] = 1;
        // Sign bit plus low bits; after the reset only entry 0 keeps a world flag, and that is the
        // bare sign bit.
        profile.worldFlags[1] = Integer.MIN_VALUE | 7;
        profile.racesWon[3] = 1;
        profile.bestScores[3] = 777;
        profile.score = 1234;
        game.scoring.awards[3].flags = ScoringSystem.ENTRY_OWNED | ScoringSystem.ENTRY_SHOWN;
        profile.save();
        // The score is the first int, right after the one-byte tag.
        assertEquals(1234, readInt(GameDriver.record("FFL_profile"), 1));

        for (int i = 0; i < 3; i++) {
            driver.press(GameDriver.DOWN);
        }
        driver.press(GameDriver.SELECT);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        assertEquals(96, menu.currentMenu.items[menu.currentMenu.index].textId);
        driver.press(GameDriver.SELECT);
        assertEquals(3, menu.messageCode);
        // Moves to the confirm's second choice, which must leave the profile untouched.
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);
        assertEquals(1234, profile.score);
        assertSame(menu.settingsMenu, menu.currentMenu);

        // The settings menu still points at the reset row, so these two presses reopen the confirm
        // and take its first choice.
        driver.press(GameDriver.SELECT);
        driver.press(GameDriver.SELECT);
        assertSame(menu.mainMenu, menu.currentMenu);
        int[] cars = new int[36];
        cars[0] = 1;
        assertArrayEquals(cars, profile.ownedCars);
        assertArrayEquals(new int[] {Integer.MIN_VALUE, 0, 0, 0, 0, 0, 0, 0, 0}, profile.worldFlags);
        assertArrayEquals(new int[35], profile.racesWon);
        assertArrayEquals(new int[35], profile.bestScores);
        assertEquals(0, profile.score);
        assertEquals(0, game.scoring.awards[3].flags);

        byte[] saved = GameDriver.record("FFL_profile");
        assertEquals(647, saved.length);
        assertEquals(0x34, saved[0]);
        assertEquals(0, readInt(saved, 1));
        // ownedCars[5] sits after the header (23 bytes) and the four int tables (35 * 3 + 9 ints).
        assertEquals(0, readInt(saved, 23 + (35 * 3 + 9 + 5) * 4));
        // Car 0 sits at 23 + 114 * 4 = 479 and stays owned; car 5, five ints further on at 499,
        // was cleared.
        assertEquals(1, readInt(saved, 23 + (35 * 3 + 9) * 4));
    }
}
