/*
 * Keeps the player's saved progress and persists it as a single 647-byte record in the MIDP record
 * store "FFL_profile". load first calls saveRecord so the store holds exactly one record, with
 * defaults written if it had none. It then reads record 1 and parses it only if the record is
 * non-null and its length and tag byte match; any mismatch or store error leads to clear, which
 * deletes the store and restores defaults. save deletes the store and writes the current fields.
 * Serialization goes through the shared cursor and the int, short and byte helpers, with
 * game.scoring handling its own section after the profile fields.
 */
package com.ixtatec.fastfurious63d;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class GameProfile {

    public GameCanvas game;
    /**
     * Not part of the saved record; reset fills it with zero characters.
     */
    public char[] nameChars = new char[15];
    /**
     * Shared read/write position for the helpers below; parseRecord and serializeRecord set it to
     * 0 before use.
     */
    public int cursor;
    public int score;
    public int coins;
    public int bestTime;
    public boolean musicOn;
    public boolean vibeOn;
    public boolean completionRewardGiven;
    public boolean careerHintShown;
    public boolean ghostNoticeShown;
    /**
     * bestScores, bestTimes and racesWon hold 35 entries each; a racesWon entry of 1 marks a won
     * race.
     */
    public int[] bestScores;
    public int[] bestTimes;
    public int[] racesWon;
    /**
     * Per world, the sign bit marks the world as unlocked, and bits 1, 2 and 4 are read by
     * hasWorldFlag.
     */
    public int[] worldFlags;
    /**
     * One entry per car; only the value 1 means owned.
     */
    public int[] ownedCars;
    /**
     * currentCar and currentWorld are not written to the record.
     */
    public int currentCar;
    public int currentWorld;
    public int cachedHighscoreFlag;

    public GameProfile(GameCanvas gameCanvas) {
        this.game = gameCanvas;
        reset();
    }

    /**
     * Allocates fresh arrays, so it also restores them after releaseArrays. It clears
     * game.storeFull, which clear saves and puts back around the call.
     */
    private void reset() {
        game.storeFull = false;
        score = 0;
        coins = 0;
        bestTime = 0;
        musicOn = false;
        vibeOn = false;
        completionRewardGiven = false;
        careerHintShown = false;
        ghostNoticeShown = false;
        bestScores = new int[35];
        bestTimes = new int[35];
        racesWon = new int[35];
        worldFlags = new int[9];
        ownedCars = new int[36];
        currentCar = 0;
        currentWorld = 0;
        for (int i = 0; i < 15; i++) {
            nameChars[i] = (char) 0;
        }
        for (int i = 0; i < 35; i++) {
            bestTimes[i] = 0;
            bestScores[i] = 0;
        }
        for (int i = 0; i < 35; i++) {
            racesWon[i] = 0;
        }
        for (int i = 0; i < 9; i++) {
            worldFlags[i] = 0;
        }
        // Setting the sign bit makes world 0 start unlocked, since isWorldUnlocked tests that bit.
        worldFlags[0] = Integer.MIN_VALUE;
        for (int i = 0; i < 36; i++) {
            ownedCars[i] = 0;
        }
        // Car 0 starts owned. While it stays set, the wrapping searches in nextOwnedCar and
        // previousOwnedCar always find a match.
        ownedCars[0] = 1;
        // reset also runs from the constructor, so it must not assume game.scoring is set.
        if (game.scoring != null) {
            game.scoring.clearAwardFlags();
        }
    }

    /**
     * Afterwards, every method that reads these arrays fails until reset allocates them again.
     */
    public final void releaseArrays() {
        if (bestScores != null) {
            bestScores = null;
        }
        if (bestTimes != null) {
            bestTimes = null;
        }
        if (racesWon != null) {
            racesWon = null;
        }
        if (worldFlags != null) {
            worldFlags = null;
        }
        if (ownedCars != null) {
            ownedCars = null;
        }
    }

    /**
     * Big-endian, high byte first. Example: 0x01020304 is written as bytes 1, 2, 3, 4, and cursor
     * moves by 4.
     */
    private void writeInt(byte[] data, int i) {
        data[cursor + 0] = (byte) (i >> 24);
        data[cursor + 1] = (byte) (i >> 16);
        data[cursor + 2] = (byte) (i >> 8);
        data[cursor + 3] = (byte) i;
        cursor += 4;
    }

    private int readInt(byte[] data) {
        // Only the top byte keeps its sign, which lands in bits 24 to 31; the other bytes are
        // masked so they add no sign bits.
        int i = data[cursor + 0] << 24 | (data[cursor + 1] & 0xFF) << 16 | (data[cursor + 2] & 0xFF) << 8 | data[cursor + 3] & 0xFF;
        cursor += 4;
        return i;
    }

    private void writeShort(byte[] data, int i) {
        data[cursor + 0] = (byte) (i >> 8);
        data[cursor + 1] = (byte) i;
        cursor += 2;
    }

    private int readShort(byte[] data) {
        // The high byte is sign-extended, so stored values from 0x8000 up read back negative; the
        // flags stored this way are only 0 or 1.
        int i = data[cursor + 0] << 8 | data[cursor + 1] & 0xFF;
        cursor += 2;
        return i;
    }

    /**
     * Advances the same cursor as the int and short helpers.
     */
    public final void writeByte(byte[] data, byte b) {
        data[cursor] = b;
        cursor++;
    }

    public final byte readByte(byte[] data) {
        byte b = data[cursor];
        cursor++;
        return b;
    }

    private static int recordSize() {
        return 647;
    }

    private void parseRecord(byte[] data) {
        // Starts at 1 to skip the tag byte, which load has already checked.
        cursor = 0;
        cursor++;
        score = readInt(data);
        coins = readInt(data);
        bestTime = readInt(data);
        musicOn = readShort(data) != 0;
        vibeOn = readShort(data) != 0;
        completionRewardGiven = readShort(data) != 0;
        careerHintShown = readShort(data) != 0;
        ghostNoticeShown = readShort(data) != 0;
        for (int i = 0; i < 35; i++) {
            bestTimes[i] = readInt(data);
        }
        for (int i = 0; i < 35; i++) {
            bestScores[i] = readInt(data);
        }
        for (int i = 0; i < 35; i++) {
            racesWon[i] = readInt(data);
        }
        for (int i = 0; i < 9; i++) {
            worldFlags[i] = readInt(data);
        }
        for (int i = 0; i < 36; i++) {
            ownedCars[i] = readInt(data);
        }
        // scoring reads its section after the 623 profile bytes, and the assertion then requires
        // the cursor to end at exactly 647.
        game.scoring.load(data);
        GameCanvas.assertTrue(cursor == recordSize(), "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\profile.h", 281, game);
    }

    /**
     * Record layout, 647 bytes: the tag byte 0x34; score, coins and bestTime as big-endian ints
     * (12 bytes); five flags as shorts (10); 35 ints each of bestTimes, bestScores and racesWon (420); 9
     * worldFlags ints (36); and 36 ownedCars ints (144). That totals 623, so game.scoring.save must
     * write exactly 24 more bytes or the size assertion fails. parseRecord must read the fields in
     * this same order.
     */
    private void serializeRecord(byte[] data) {
        cursor = 0;
        data[0] = (byte) 0x34;
        cursor++;
        writeInt(data, score);
        writeInt(data, coins);
        writeInt(data, bestTime);
        writeShort(data, musicOn ? 1 : 0);
        writeShort(data, vibeOn ? 1 : 0);
        writeShort(data, completionRewardGiven ? 1 : 0);
        writeShort(data, careerHintShown ? 1 : 0);
        writeShort(data, ghostNoticeShown ? 1 : 0);
        for (int i = 0; i < 35; i++) {
            writeInt(data, bestTimes[i]);
        }
        for (int i = 0; i < 35; i++) {
            writeInt(data, bestScores[i]);
        }
        for (int i = 0; i < 35; i++) {
            writeInt(data, racesWon[i]);
        }
        for (int i = 0; i < 9; i++) {
            writeInt(data, worldFlags[i]);
        }
        for (int i = 0; i < 36; i++) {
            writeInt(data, ownedCars[i]);
        }
        game.scoring.save(data);
        GameCanvas.assertTrue(cursor == recordSize(), "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\profile.h", 351, game);
    }

    /**
     * With exactly one record present nothing is written, so an existing profile is kept.
     * Otherwise a fresh record is added from the current fields, or from defaults when resetFirst
     * is true.
     */
    private void saveRecord(boolean resetFirst) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("FFL_profile", true);
            if (rs.getNumRecords() != 1) {
                // With two or more records, the whole store is deleted and recreated empty before
                // writing.
                if (rs.getNumRecords() > 0) {
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore("FFL_profile");
                    rs = RecordStore.openRecordStore("FFL_profile", true);
                }
                if (resetFirst) {
                    reset();
                }
                byte[] data = new byte[recordSize()];
                serializeRecord(data);
                rs.addRecord(data, 0, recordSize());
            }
            rs.closeRecordStore();
            game.storeFull = false;
            return;
        } catch (RecordStoreFullException full) {
            // A full store is reported through game.storeFull. Each caught exception then falls
            // through to close the store and clear the profile.
            game.storeFull = true;
        } catch (InvalidRecordIDException id) {
        } catch (RecordStoreException store) {
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // rs is still null if opening failed, and the resulting exception is swallowed here.
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        clear();
    }

    public final void load() {
        // saveRecord(true) leaves exactly one record, writing a default one when the store was
        // empty or held several.
        saveRecord(true);
        RecordStore rs = null;
        try {
            // Opens without creating; a missing store throws a RecordStoreException and ends in
            // clear.
            rs = RecordStore.openRecordStore("FFL_profile", false);
            if (rs.getNumRecords() == 1) {
                // Record id 1 is the first id that a new record store hands out.
                byte[] data = rs.getRecord(1);
                rs.closeRecordStore();
                if (data == null) {
                    clear();
                    return;
                }
                // A wrong length or tag byte discards the stored profile: clear deletes the store
                // and restores defaults.
                if (data.length != recordSize()) {
                    clear();
                    return;
                }
                if (data[0] != (byte) 0x34) {
                    clear();
                    return;
                }
                // The in-memory fields are overwritten only after these checks pass.
                parseRecord(data);
                return;
            }
            rs.closeRecordStore();
            clear();
            return;
        } catch (RecordStoreFullException full) {
            game.storeFull = true;
        } catch (RecordStoreException store) {
        }
        try {
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        clear();
    }

    public final void save() {
        try {
            // Deleting first leaves the store empty, so saveRecord writes the current fields
            // instead of keeping the old record. A missing store is fine, but any other failure
            // resets the profile through clear before the write.
            RecordStore.deleteRecordStore("FFL_profile");
        } catch (RecordStoreNotFoundException nf) {
        } catch (RecordStoreException store) {
            clear();
        }
        saveRecord(false);
    }

    /**
     * A missing store is not an error here, and reset runs whatever the delete outcome. The
     * full-store signal in game.ready is kept across the reset.
     */
    public final void clear() {
        try {
            RecordStore.deleteRecordStore("FFL_profile");
        } catch (RecordStoreNotFoundException store) {
        } catch (RecordStoreException store) {
        }
        boolean full = game.storeFull;
        reset();
        game.storeFull = full;
        System.err.println("Profile Cleared");
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for i outside 0 to 35.
     */
    public final boolean isCarOwned(int i) {
        if (ownedCars[i] == 1) {
            return true;
        }
        return false;
    }

    /**
     * True only when all 33 cars from 0 to 32 are owned.
     */
    public final boolean isGameComplete() {
        int done = 0;
        // Only cars 0 to 32 count, so indices 33 to 35 never affect completion.
        for (int i = 0; i <= 32; i++) {
            if (isCarOwned(i)) {
                done++;
            }
        }
        if (done == 33) {
            return true;
        }
        return false;
    }

    public final void removeCar(int i) {
        ownedCars[i] = 0;
    }

    /**
     * Reports event 12 to game.scoring on every call, even if the car was already owned.
     */
    public final void addCar(int i) {
        ownedCars[i] = 1;
        game.scoring.onEvent((short) 12);
    }

    /**
     * Returns the next owned car after i, wrapping from 35 to 0, or i itself if it is the only
     * owned car. Loops forever if no entry equals 1.
     */
    public final int nextOwnedCar(int i) {
        do {
            if (++i >= 36) {
                i = 0;
            }
        } while (ownedCars[i] != 1);
        return i;
    }

    /**
     * Mirrors nextOwnedCar, wrapping from 0 to 35; for example, with cars 0 and 5 owned,
     * previousOwnedCar(0) returns 5. Like nextOwnedCar, it loops forever when no car is owned.
     */
    public final int previousOwnedCar(int i) {
        do {
            if (--i < 0) {
                i = 35;
            }
        } while (ownedCars[i] != 1);
        return i;
    }

    /**
     * Counts across all 36 entries, unlike isGameComplete, which stops at car 32.
     */
    public final int countOwnedCars() {
        int done = 0;
        for (int i = 0; i < 36; i++) {
            if (isCarOwned(i)) {
                done++;
            }
        }
        return done;
    }

    /**
     * Gives the 1-based position of car among the owned cars. For example, with cars 0, 2 and 5
     * owned, car 5 has rank 3. Returns -1 if car is not owned.
     */
    public final int rankOfOwnedCar(int car) {
        int rank = 0;
        for (int i = 0; i < 36; i++) {
            if (isCarOwned(i)) {
                rank++;
                if (i == car) {
                    return rank;
                }
            }
        }
        return -1;
    }

    public final boolean isRaceWon(int world, int option) {
        // Only world is range-checked. option picks column option+1 of worldRaces, and that entry
        // indexes racesWon.
        GameCanvas.assertTrue(world >= 0 && world < 9, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\profile.h", 1424, game);
        int i = LookupTables.worldRaces[world][option + 1];
        if (racesWon[i] == 1) {
            return true;
        }
        return false;
    }

    /**
     * For each of the nine worlds, checks options 0 to countValidOptions(world) - 1 and stops at
     * the first race not won. A world with no valid options counts as done.
     */
    public final boolean allRacesWon() {
        boolean allDone = true;
        for (int world = 0; allDone && world < 9; world++) {
            int optionCount = RaceController.countValidOptions(world);
            for (int option = 0; option < optionCount; option++) {
                if (!isRaceWon(world, option)) {
                    allDone = false;
                    break;
                }
            }
        }
        return allDone;
    }

    public final int highestUnlockedWorld() {
        // Returns the world just before the first locked one among 1 to 7, or 7 when all are
        // unlocked. For example, with 1 and 2 unlocked and 3 locked, the result is 2.
        for (int world = 1; world < 8; world++) {
            if (!isWorldUnlocked(world)) {
                return world - 1;
            }
        }
        return 7;
    }

    /**
     * Only 1, 2 and 4 are recognised, each tested as a single bit; any other value, including a
     * combination such as 3, returns false.
     */
    public final boolean hasWorldFlag(int world, int flag) {
        GameCanvas.assertTrue(world >= 0 && world < 9, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\profile.h", 1469, game);
        boolean result = false;
        switch (flag) {
            case 1:
                result = (worldFlags[world] & 1) != 0;
                break;
            case 2:
                result = (worldFlags[world] & 2) != 0;
                break;
            case 4:
                result = (worldFlags[world] & 4) != 0;
                break;
        }
        return result;
    }

    /**
     * Tests only the sign bit; reset sets it for world 0 alone.
     */
    public final boolean isWorldUnlocked(int world) {
        GameCanvas.assertTrue(world >= 0 && world < 9, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\profile.h", 1488, game);
        if ((worldFlags[world] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            return true;
        }
        return false;
    }
    
}
