package com.ixtatec.fastfurious63d;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music player behind GameCanvas's loadSound, unloadSound,
 * playSound, resetState, stopSound, pauseSounds and resumeSounds. The ids are
 * 612 (menu music) and 609 (race music).
 *
 * A sound id is the data.bin word index of a 2-word chunk item, read with openChunkItem and closeChunkItem
 * like every other chunk item:
 *   word id     = byte offset of the sound inside its .dat chunk (full int32);
 *   word id + 1 = byte size in the high 16 bits (signed, so below 32768) and, in the low 16
 *                 bits, the index of its chunk-ref word.
 * The chunk ref is the usual one word: slot in the high 16 bits (0..23, read from /slot.dat)
 * and use count in the low 16 bits (0 in the file). The size bytes at that offset are a
 * standard MIDI file, played as "audio/midi".
 *
 * A sound that cannot be read or played stays silent: no method here throws. Nothing starts
 * while the sound setting (game.soundOn) is off.
 */
final class MusicPlayer {

    GameCanvas game;
    /**
     * One slot per loaded sound (only 609 and 612 exist).
     */
    SoundSlot[] slots = new SoundSlot[2];

    MusicPlayer(GameCanvas game) {
        this.game = game;
    }

    private SoundSlot findSlot(int id) {
        for (int i = 0; i < slots.length; i++) {
            SoundSlot slot = slots[i];
            if (slot != null && slot.soundId == id) {
                return slot;
            }
        }
        return null;
    }

    // Loads the sound once; a sound already loaded is kept as it is.
    final void loadSound(int id) {
        if (findSlot(id) != null) {
            return;
        }
        try {
            // openChunkItem returns -1 when the chunk could not be acquired; then there is nothing to
            // seek back.
            int chunk = game.openChunkItem(id);
            if (chunk < 0) {
                return;
            }
            byte[] data = null;
            try {
                data = new byte[(short) ((game.dataWords[id + 1] & ~0xFFFF) >> 16)];
                System.arraycopy(game.chunkData[chunk], game.readOffset, data, 0, data.length);
            } catch (Exception e) {
                data = null;
            }
            game.closeChunkItem(id);
            if (data == null) {
                return;
            }
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.realize();
            player.prefetch();
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == null) {
                    slots[i] = new SoundSlot(id, player);
                    return;
                }
            }
            player.close();
        } catch (Exception e) {
        }
    }

    // Closes the sound's player and frees its slot.
    final void unloadSound(int id) {
        for (int i = 0; i < slots.length; i++) {
            SoundSlot slot = slots[i];
            if (slot != null && slot.soundId == id) {
                slots[i] = null;
                try {
                    slot.player.close();
                } catch (Exception e) {
                }
            }
        }
    }

    // Starts the sound, looped when loop is set, loading it first if it was unloaded. A sound
    // that already plays goes on.
    final void playSound(int id, boolean loop) {
        if (!game.soundOn) {
            return;
        }
        loadSound(id);
        SoundSlot slot = findSlot(id);
        if (slot == null) {
            return;
        }
        slot.paused = false;
        try {
            if (slot.player.getState() != Player.STARTED) {
                slot.player.setLoopCount(loop ? -1 : 1);
                slot.player.start();
            }
        } catch (Exception e) {
        }
    }

    // The variant of playSound for outside the menu: the sound is set to loop but starts
    // only at the next resumeSounds.
    final void queueSound(int id) {
        if (!game.soundOn) {
            return;
        }
        loadSound(id);
        SoundSlot slot = findSlot(id);
        if (slot == null) {
            return;
        }
        try {
            slot.player.setLoopCount(-1);
        } catch (Exception e) {
        }
        slot.paused = true;
    }

    // Stops the sound; resumeSounds does not restart it.
    final void stopSound(int id) {
        SoundSlot slot = findSlot(id);
        if (slot == null) {
            return;
        }
        slot.paused = false;
        try {
            slot.player.stop();
        } catch (Exception e) {
        }
    }

    // Stops every playing sound and marks it for resumeSounds.
    final void pauseSounds() {
        for (int i = 0; i < slots.length; i++) {
            SoundSlot slot = slots[i];
            if (slot == null) {
                continue;
            }
            try {
                if (slot.player.getState() == Player.STARTED) {
                    slot.paused = true;
                    slot.player.stop();
                }
            } catch (Exception e) {
            }
        }
    }

    // Starts again every sound marked by pauseSounds or resetState, unless the sound
    // setting is now off.
    final void resumeSounds() {
        for (int i = 0; i < slots.length; i++) {
            SoundSlot slot = slots[i];
            if (slot == null || !slot.paused) {
                continue;
            }
            slot.paused = false;
            if (!game.soundOn) {
                continue;
            }
            try {
                slot.player.start();
            } catch (Exception e) {
            }
        }
    }
}
