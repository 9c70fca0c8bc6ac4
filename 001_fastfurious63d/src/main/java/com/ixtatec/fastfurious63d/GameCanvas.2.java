package com.ixtatec.fastfurious63d;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// Game canvas: sprite and item drawing, settings persistence, state setup and teardown,
// fixed-point math, text handling and string loading.
public final class GameCanvas extends AbstractScreen implements Runnable {
    /**
     * Unlike drawSprite, this places the sprite to the left of x: the drawn area runs from left -
     * spriteWidth to left. layoutRow uses it for the right cap.
     */
    private final void drawSprite2(int entry, int x, int y) {
        // Each data word packs two signed 16-bit fields, and the short cast sign-extends the high
        // or low half.
        int left = x - (short) ((this.game.dataWords[entry + 0] & (-65536)) >> 16);
        int top = y + (short) ((this.game.dataWords[entry + 0] & 0xffff) >> 0);
        int spriteWidth = spriteWidth(entry);
        int spriteHeight = spriteHeight(entry);
        int offsetX = (short) ((this.game.dataWords[entry + 2] & 0xffff) >> 0);
        int offsetY = (short) ((this.game.dataWords[entry + 3] & (-65536)) >> 16);
        int frame = (short) ((this.game.dataWords[entry + 2] & (-65536)) >> 16);
        // The high half of the frame word selects the entry in images[].
        int image = (short) ((this.game.dataWords[frame + 0] & (-65536)) >> 16);
        drawClipped(image, (left + offsetX) - this.images[image].getWidth(), top - offsetY, left - spriteWidth, top, spriteWidth, spriteHeight, true);
    }

    int[] dataWords;

    byte[][] soundData = new byte[24][];

    Image[] images = new Image[43];

    int loadPending;
    int imageNextIndex = -1;

    byte[] buffer;

    int[] palette_index;

    Image[] spriteImages = new Image[43];

    String label;

    private final void applyStep(int entry) throws Exception {
        acquireImageRef((short) ((this.game.dataWords[entry + 1] & 0xffff) >> 0), false);
    }

    private final void clearItem(int entry) {
        releaseImageRef((short) ((this.game.dataWords[entry + 1] & 0xffff) >> 0));
        setLoadResult(-1, null);
    }

    /**
     * Each item's colour is set as the load result before its image is acquired. The load result
     * is cleared with -1 once all items are done.
     */
    final void drawAllItems(int entry) throws Exception {
        setLoadResult(0, null);
        int list = (short) ((this.game.dataWords[entry + 1] & 0xffff) >> 0);
        // The list header's high half is the item count, so a count of zero or less acquires
        // nothing.
        int count = (short) ((this.game.dataWords[list + 0] & (-65536)) >> 16);
        for (int i = 0; i < count; i++) {
            int item = readDataWord(list, i);
            int red = (short) ((this.game.dataWords[item + 0] & (-65536)) >> 16);
            int green = (short) ((this.game.dataWords[item + 0] & 0xffff) >> 0);
            // The colour is packed as 0xRRGGBB from three 16-bit fields. Each must be 0..255 or
            // the fields overlap.
            setLoadResult(0, new int[]{(red << 16) | (green << 8) | ((short) ((this.game.dataWords[item + 1] & (-65536)) >> 16))});
            applyStep(item);
        }
        setLoadResult(-1, null);
    }

    /**
     * Releases, item by item, the same images drawAllItems acquired.
     */
    final void clearItems(int entry) {
        int list = (short) ((this.game.dataWords[entry + 1] & 0xffff) >> 0);
        int count = (short) ((this.game.dataWords[list + 0] & (-65536)) >> 16);
        for (int i = 0; i < count; i++) {
            clearItem(readDataWord(list, i));
        }
    }

    // In mode 0, every grey RGB triplet is scaled by the colour in palette_index[0].
    private final void tintPixels(byte[] pixels, int offset, int length) {
        switch (this.imageNextIndex) {
            case 0:
                // Pixels are packed RGB triplets, so length must be a multiple of 3.
                for (int i = offset; i < offset + length; i += 3) {
                    int red = pixels[i + 0] & 255;
                    int green = pixels[i + 1] & 255;
                    int blue = pixels[i + 2] & 255;
                    if (red < 0) {
                        red = 255 + red;
                    }
                    if (green < 0) {
                        green = 255 + green;
                    }
                    if (blue < 0) {
                        blue = 255 + blue;
                    }
                    if (red == green && red == blue) {
                        int level = red;
                        int tintRed = (this.palette_index[0] >> 16) & 255;
                        int tintGreen = (this.palette_index[0] >> 8) & 255;
                        int tintBlue = this.palette_index[0] & 255;
                        // Each channel becomes tint * level / 256. Example: grey 128 with a tint
                        // red of 200 gives 100. Full white with a tint of 255 gives 254, not 255.
                        pixels[i + 0] = (byte) ((tintRed * level) >> 8);
                        pixels[i + 1] = (byte) ((tintGreen * level) >> 8);
                        pixels[i + 2] = (byte) ((tintBlue * level) >> 8);
                    }
                }
                break;
            default:
                break;
        }
    }

    final int nextRandom() {
        return this.rng.nextInt();
    }

    GameCanvas game;

    private final void clearFlag() {
        onFocusLost(false);
    }

    private final void resetClock() {
        this.lastTime = System.currentTimeMillis();
        onFocusLost(true);
    }

    final void setDifficulty(int difficulty) {
        this.difficulty2 = difficulty;
        // visible follows difficulty: it is true only for values above 0.
        this.visible = difficulty > 0;
    }

    final void repaintNow() {
        // serviceRepaints blocks until the paint completes, so isLoading is true for exactly that
        // paint.
        this.isLoading = true;
        ((Canvas) this).repaint();
        ((Canvas) this).serviceRepaints();
        this.isLoading = false;
    }

    /**
     * Only the first six values are stored, four big-endian bytes each, in a 24-byte record.
     * values[0] = 52 is the format tag that loadSettings checks.
     */
    final void saveSettings() {
        int[] values = new int[28];
        values[0] = 52;
        values[1] = this.visible ? 1 : 0;
        values[2] = this.difficulty2;
        values[3] = this.language;
        values[4] = this.firstRun ? 1 : 0;
        values[5] = this.showHelp ? 1 : 0;
        assertTrue(true, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\system_java.hpp", 179, this.game);
        byte[] data = new byte[24];
        for (int i = 0; i < values.length && i < 6; i++) {
            int value = values[i];
            int pos = i << 2;
            data[pos] = (byte) (value >> 24);
            data[pos + 1] = (byte) (value >> 16);
            data[pos + 2] = (byte) (value >> 8);
            data[pos + 3] = (byte) value;
        }
        // Record 1 is replaced once it exists. Any storage error is swallowed, and the settings
        // are then not kept.
        try {
            RecordStore openRecordStore = RecordStore.openRecordStore("config", true);
            if (openRecordStore.getNumRecords() == 0) {
                openRecordStore.addRecord(data, 0, data.length);
            } else {
                openRecordStore.setRecord(1, data, 0, data.length);
            }
            openRecordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private final void loadSettings() {
        this.game.firstRun = false;
        resetLanguage();
        markConfigured();
        // The buffer holds 28 ints, but the record written is only 24 bytes, so values 6 to 27
        // decode as zero.
        byte[] data = new byte[112];
        int[] values = new int[28];
        try {
            RecordStore openRecordStore = RecordStore.openRecordStore("config", false);
            openRecordStore.getRecord(1, data, 0);
            openRecordStore.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            this.game.firstRun = true;
            this.game.difficulty2 = 0;
            this.game.setDifficulty(this.game.difficulty2);
            saveSettings();
            return;
        } catch (Exception e2) {
            this.game.firstRun = true;
            this.game.difficulty2 = 0;
            this.game.setDifficulty(this.game.difficulty2);
            resetLanguage();
            markConfigured();
            saveSettings();
            return;
        }
        for (int i = 0; i < values.length; i++) {
            int pos = i << 2;
            values[i] = (data[pos] << 24) | ((data[pos + 1] & 255) << 16) | ((data[pos + 2] & 255) << 8) | (data[pos + 3] & 255);
        }
        int version = values[0];
        // A record with another format tag is overwritten with the current in-memory settings,
        // which at this point are the defaults set above.
        if (version != 52) {
            saveSettings();
            return;
        }
        // visible is assigned three times and only the last assignment counts. It ends as
        // difficulty2 != 0, the same rule setDifficulty applies.
        this.visible = values[1] != 0;
        this.visible = true;
        this.difficulty2 = values[2];
        this.visible = this.difficulty2 != 0;
        this.language = (byte) values[3];
        this.firstRun = values[4] != 0;
        this.game.firstRun = false;
        this.showHelp = values[5] != 0;
        assertTrue(true, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\system_java.hpp", 307, this.game);
    }

    final void fillRect(int x, int y, int width, int height, int color) {
        // The clip is reapplied on every draw because graphics is shared and static. setClip only
        // stores the rectangle for the next draw.
        graphics.setColor(color);
        graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        graphics.fillRect(x, y, width, height);
    }

    final void drawRect(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        graphics.drawRect(x, y, width, height);
    }

    final void drawLine(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(color);
        graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        graphics.drawLine(x1, y1, x2, y2);
    }

    final void fillArc(int x, int y, int width, int height, int startAngle, int endAngle, int color) {
        graphics.setColor(color);
        graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        // This method takes an end angle, while Graphics.fillArc wants the sweep, hence the
        // difference.
        graphics.fillArc(x, y, width, height, startAngle, endAngle - startAngle);
    }

    /**
     * Returns end when target does not occur in [start, end).
     */
    static int findChar(String text, int start, int end, char target) {
        for (; start < end && text.charAt(start) != target; start++) {
        }
        return start;
    }

    final void setClip(int x, int y, int width, int height) {
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = width;
        this.clipHeight = height;
    }

    static Graphics graphics;

    final int loadStrings(String[] lines, String name, int maxLines) throws Exception {
        boolean done = false;
        int index = 0;
        for (int i = 0; i < maxLines; i++) {
            lines[i] = null;
        }
        this.game.soundPlayer.label = "";
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
            // available() is taken as the full resource size, so the whole file must be readable
            // at once. The 2-byte length prefix below also limits it to 65535 bytes.
            int available = stream.available();
            byte[] raw = new byte[available];
            byte[] data = new byte[available + 2];
            stream.readFully(raw);
            // Prefix the length so the whole resource can be read back with readUTF
            data[0] = (byte) ((available >> 8) & 255);
            data[1] = (byte) (available & 255);
            for (int i = 0; i < available; i++) {
                data[i + 2] = raw[i];
            }
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            stream.close();
            stream = null;
            stream = new DataInputStream(byteArrayInputStream);
            String text = "";
            try {
                // If decoding fails, text stays empty and the first charAt below throws, so the
                // outer catch ends the method with index 0.
                text = DataInputStream.readUTF(stream);
            } catch (Exception e) {
            }
            int pos = 0;
            boolean moreText = true;
            int sinceRepaint = 0;
            while (!done) {
                // Every 512 characters a repaint is requested, unless flag 0x4000 is set, so the
                // screen keeps updating during a long load.
                if (sinceRepaint++ > 512 && (this.flags & 0x4000) == 0) {
                    sinceRepaint = 0;
                    this.isLoading = true;
                    ((Canvas) this).repaint();
                }
                if (lines[index] == null) {
                    lines[index] = "";
                }
                if (moreText) {
                    char charAt = text.charAt(pos++);
                    if (charAt != '\n' && charAt != '\r') {
                        char mapped = (char) mapChar(charAt);
                        // A backslash followed by n becomes a real newline inside the same entry.
                        // '\r' is dropped, and '\n' starts the next entry.
                        if (lines[index].endsWith("\\") && mapped == 'n') {
                            lines[index] = lines[index].substring(0, lines[index].length() - 1);
                            mapped = '\n';
                        }
                        lines[index] = new StringBuffer().append(lines[index]).append(mapped).toString();
                        // For entry 74 the unmapped characters are also collected into
                        // soundPlayer.label.
                        if (74 == index) {
                            this.game.soundPlayer.label = new StringBuffer().append(this.game.soundPlayer.label).append(charAt).toString();
                        }
                    } else if (charAt == '\n' && ++index < maxLines) {
                        lines[index] = "";
                    }
                    if (pos >= text.length()) {
                        moreText = false;
                    }
                } else {
                    // Lines missing from the resource get a placeholder naming the language
                    switch (this.language) {
                        case 0:
                            lines[index++] = "English!";
                            break;
                        case 1:
                            lines[index++] = "French!";
                            break;
                        case 2:
                            lines[index++] = "Italian!";
                            break;
                        case 3:
                            lines[index++] = "German!";
                            break;
                        case 4:
                            lines[index++] = "Spanish!";
                            break;
                        default:
                            lines[index++] = "Random!";
                            break;
                    }
                }
                // The loop stops only once maxLines entries are filled, so a normal return gives
                // maxLines. lines must hold at least maxLines slots.
                if (index >= maxLines) {
                    done = true;
                }
            }
        } catch (Exception e2) {
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        this.isLoading = false;
        return index;
    }

    // Formats a time in milliseconds as mm:ss.hh into blankText.
    final void formatTime(int time) {
        if (time <= 0) {
            this.game.blankText = "";
            this.game.blankText = new StringBuffer().append(this.game.blankText).append("--:--.--").toString();
            return;
        }
        // Example: 83456 ms gives 01:23.45. Minutes are not capped, so 100 minutes or more print
        // three digits.
        int hundredths = (time / 10) % 100;
        int seconds = (time / 1000) % 60;
        int minutes = time / 60000;
        if (minutes < 10) {
            this.game.blankText = "0";
            this.game.blankText = new StringBuffer().append(this.game.blankText).append(minutes).toString();
        } else {
            this.game.blankText = new StringBuffer().append(minutes).toString();
        }
        this.game.blankText = new StringBuffer().append(this.game.blankText).append(":").toString();
        if (seconds < 10) {
            this.game.blankText = new StringBuffer().append(this.game.blankText).append(0).toString();
        }
        this.game.blankText = new StringBuffer().append(this.game.blankText).append(seconds).toString();
        this.game.blankText = new StringBuffer().append(this.game.blankText).append(".").toString();
        if (hundredths < 10) {
            this.game.blankText = new StringBuffer().append(this.game.blankText).append(0).toString();
        }
        this.game.blankText = new StringBuffer().append(this.game.blankText).append(hundredths).toString();
    }

    boolean visible;

    boolean paused;
    boolean hasSave;
    boolean suspended;

    private final void resetState() {
        this.paused = false;
        this.active = false;
        this.comboIndex = 0;
        this.cheatFlags = 0;
        this.firstRun = false;
        this.showHelp = true;
        this.animFrame = 0;
        this.finished = false;
        this.dirty = false;
        this.dirty2 = false;
        this.dirty3 = false;
    }

    private final void initGame() throws Exception {
        // paused marks the game as set up. initGame and shutdownGame each return early when
        // already in the target state, so repeated calls do nothing.
        if (this.paused) {
            return;
        }
        this.resources = new ModelRenderer(this);
        this.renderer = new MenuScreen(this);
        this.input = new ScoringSystem(this);
        this.input.init();
        this.particles = new PopupManager(this);
        this.particles.init();
        this.camera = new ParticleEmitter(this);
        this.actorList = new OnlineRequest(this);
        screenWidth = ((Displayable) this).getWidth();
        screenHeight = ((Displayable) this).getHeight();
        this.clipX = 0;
        this.clipY = 0;
        this.clipWidth = screenWidth;
        this.clipHeight = screenHeight;
        initStateMachine();
        loadDataBin();
        loadSettings();
        initGame2();
        this.paused = true;
    }

    private final void shutdownGame() {
        if (!this.paused) {
            return;
        }
        if (this.camera != null) {
            this.camera.releaseAppearances();
        }
        this.camera = null;
        if (this.input != null) {
            this.input.release();
        }
        this.input = null;
        if (this.particles != null) {
            this.particles.release();
        }
        this.particles = null;
        pauseFromMode();
        shutdownGame2();
        releaseDataBin();
        this.paused = false;
        this.actorList = null;
        this.renderer = null;
        this.resources = null;
        this.shortTable = null;
        this.expTable = null;
    }

    private final void resetLanguage() {
        this.language = -1;
        this.firstRun = false;
    }

    private final void markConfigured() {
        this.visible = true;
    }

    /**
     * 14-bit fixed point with 16384 as 1.0, multiplied in 64 bits. Example: 8192 * 8192 >> 14 =
     * 4096, so 0.5 * 0.5 = 0.25.
     */
    private final int fixedMul(int a, int b) {
        assertTrue(((long) a) * ((long) b) >> 14 <= 2147483647L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_utils.hpp", 138, this.game);
        assertTrue(((long) a) * ((long) b) >> 14 >= -2147483648L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_utils.hpp", 139, this.game);
        return (int) ((((long) a) * ((long) b)) >> 14);
    }

    /**
     * The product is formed in 32 bits before the shift, so a * b itself must fit an int, which is
     * what the asserts check. For operands in 0..16384 it is at most 2^28.
     */
    private final int fixedMulUnchecked(int a, int b) {
        assertTrue(((long) a) * ((long) b) <= 2147483647L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_utils.hpp", 145, this.game);
        assertTrue(((long) a) * ((long) b) >= -2147483648L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_utils.hpp", 146, this.game);
        return (a * b) >> 14;
    }

    // Hermite interpolation between p1 and p2 in 14-bit fixed point, tangents taken from the neighbours.
    final int cubicInterp(int p0, int p1, int p2, int p3, int t) {
        // t must stay within 0..16384 so that t*t and t*t*t fit the 32-bit multiply in
        // fixedMulUnchecked.
        int t2 = fixedMulUnchecked(t, t);
        int t3 = fixedMulUnchecked(t2, t);
        // At t = 0 the result is exactly p1 and at t = 16384 (1.0) exactly p2. The two tangent
        // terms are halved, so the tangents are (p2 - p0) / 2 and (p3 - p1) / 2.
        return fixedMul((((2 * t3) - (3 * t2)) + 16384), p1) + (fixedMul(((t3 - (2 * t2)) + t), (p1 - p0) + (p2 - p1)) >> 1) + (fixedMul(((t3 - t2) + 0), (p2 - p1) + (p3 - p2)) >> 1) + fixedMul((((-2) * t3) + (3 * t2)), p2);
    }

    /**
     * Returns one step from 'from' toward 'to': diff * factor truncated toward zero. The step is
     * never smaller than 1 unless the values are equal, so a small factor cannot stall the
     * approach. Example: 0 to 10 at 0.25 gives 2, and 0 to 3 at 0.25 gives 1.
     */
    static int scaledDiff(int from, int to, float factor) {
        float diff = to - from;
        if (diff < 0.001f && diff > -0.001f) {
            return 0;
        }
        float step = diff * factor;
        if (step > 1.0f || step < -1.0f) {
            return (int) step;
        }
        return diff < 0.0f ? -1 : 1;
    }

    /**
     * Like scaledDiff, but on a circle of 16777216 units, moving the short way round. Example:
     * from 16000000 to 100000 the raw difference -15900000 becomes 877216, so the value steps
     * forward across the wrap.
     */
    static int wrappedScaledDiff(int from, int to, float factor) {
        // to is corrected by at most one turn, and 16777216 itself is left as is.
        if (to < 0) {
            to += 16777216;
        } else if (to > 16777216) {
            to -= 16777216;
        }
        float diff = to - from;
        if (diff < 0.001f && diff > -0.001f) {
            return 0;
        }
        if (diff > 8388608.0f) {
            diff -= 1.6777216E7f;
        } else if (diff < -8388608.0f) {
            diff += 1.6777216E7f;
        }
        float step = diff * factor;
        if (step > 1.0f || step < -1.0f) {
            return (int) step;
        }
        return diff < 0.0f ? -1 : 1;
    }

    final void drawHeaderCentered(int x, int y) {
        drawSprite(408, x - (spriteWidth(408) >> 1), y);
    }

    final void drawFooterCentered(int x, int y) {
        drawSprite(396, x - (spriteWidth(396) >> 1), y);
    }

    final int getBannerHeight() {
        return spriteHeight(396);
    }

    /**
     * Draws a row of the given width: left cap sprite 2, sprite 360 tiled in between, and sprite 2
     * again on the right through drawSprite2. Returns the y just below the row.
     */
    final int layoutRow(int x, int y, int width, int offset) {
        int capWidth = this.game.spriteWidth(2);
        int tileWidth = this.game.spriteWidth(360);
        this.game.drawSprite(2, x, y);
        int start = x + capWidth;
        int tileX = start;
        int innerWidth = width - capWidth;
        while (tileX < (start + innerWidth) - tileWidth) {
            this.game.drawSprite(360, tileX, y);
            tileX += tileWidth;
        }
        int used = innerWidth - (tileX - start);
        int remaining = used - capWidth;
        // If space remains, the last tile is shifted left to overlap the previous one rather than
        // being cut, so it ends against the right cap.
        if (remaining > 0) {
            int lastX = tileX + (remaining - tileWidth);
            this.game.drawSprite(360, lastX, y);
            tileX = lastX + tileWidth;
        }
        this.game.drawSprite2(2, tileX + capWidth, y);
        // Sprite 392 is clipped to the inner area and positioned at offset / 4.
        this.game.setClip(start, 0, innerWidth, screenHeight);
        this.game.drawSprite(392, (offset >> 2) - spriteWidth(392), y);
        // The clip is reset to the full screen, not to what the caller had.
        this.game.setClip(0, 0, screenWidth, screenHeight);
        return y + getRowHeight();
    }

    final int getRowHeight() {
        return this.game.spriteHeight(2);
    }

    final void drawTextLeft(int x, int y) {
        drawSprite2(6, x, y);
    }

    final void drawTextRight(int x, int y) {
        drawSprite(6, x, y);
    }

    final String convertText(String text) {
        int length = text.length();
        char[] charArray = text.toCharArray();
        for (int i = 0; i < length; i++) {
            charArray[i] = (char) mapChar(charArray[i]);
        }
        return new String(charArray);
    }

    // Maps a character to its index in the game font; unknown characters fall back to '?'.
    final int mapChar(int ch) {
        // A negative value is treated as a signed byte and moved into 0..255.
        int code = ch < 0 ? ch + 256 : ch;
        // Codes 32..122 are already font indices. Any other code is looked up first in the glyph
        // table, whose entry i is font index 123 + i, and only then in the fixed fallbacks below.
        if (code < 32 || code > 122) {
            for (int i = 0; i < this.soundPlayer.glyphCount; i++) {
                // Table values stored as signed bytes are corrected in place during the search.
                if (this.soundPlayer.glyphMap[i] < 0) {
                    this.soundPlayer.glyphMap[i] += 256;
                }
                if (code == this.soundPlayer.glyphMap[i]) {
                    return 123 + i;
                }
            }
            switch (code) {
                case 28:
                    return 178;
                case 30:
                    return 179;
                case 95:
                    return mapChar(95);
                case 133:
                    return mapChar(95);
                case 145:
                    return mapChar(39);
                case 146:
                    return mapChar(39);
                case 147:
                    return mapChar(34);
                case 148:
                    return mapChar(34);
                case 150:
                    return mapChar(45);
                case 160:
                    return 169;
                case 172:
                    return mapChar(8364);
                case 186:
                    return mapChar(176);
                case 228:
                    return 155;
                case 231:
                    return 157;
                case 233:
                    return 159;
                case 235:
                    return 161;
                case 241:
                    return 166;
                case 246:
                    return 172;
                case 255:
                    return 1;
                case 8211:
                    return mapChar(45);
                case 8217:
                    return mapChar(39);
                case 8220:
                    return mapChar(34);
                case 8221:
                    return mapChar(34);
                case 8230:
                    return mapChar(191);
                case 65279:
                    return mapChar(32);
                // Every fallback ends at a code inside 32..122, '?' at worst, so the recursion
                // terminates.
                default:
                    return mapChar(63);
            }
        }
        return code;
    }

    private final void refreshView() {
        clearMessage();
    }

    private final void handleKey2(int keys) throws Exception {
        // While credits is below 400, only key 0x200 is acted on, and it just sets loading.
        if (this.game.credits < 400 && (keys & 0x200) != 512) {
            return;
        }
        if ((keys & 0x200) == 512) {
            this.loading = true;
            return;
        }
        // In phase 16, key 0x100 or 0x200000 moves to phase 17 and zeroes credits, so keys are
        // ignored again until credits is back at 400. hits is forced to 3 unless the level data is
        // waiting and its current entry is not blocked.
        if (this.nextPhase == 16) {
            if ((keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                this.nextPhase++;
                this.game.credits = 0;
                this.hits++;
                if (this.levelData.waiting && !this.game.levelData.isCurrentBlocked()) {
                    return;
                }
                this.hits = 3;
            }
            return;
        }
        // In phase 17, while hits is below 3, a key turns the carousel page. Once elapsed2 reaches
        // four times baseline, hits jumps to 3, and from then on each key only counts up.
        if (((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) && this.nextPhase == 17) {
            if (this.hits < 3) {
                advanceCarouselPage();
                if (this.elapsed2 < this.baseline * 4) {
                    return;
                }
                this.hits = 3;
            } else {
                this.hits++;
            }
        }
    }

    private final void resetBlocks() {
        // playerCars must hold at least four entries.
        for (int i = 0; i < 4; i++) {
            this.playerCars[i].retired = true;
        }
        this.countA2 = 0;
        this.countB2 = 0;
        this.combo = 0;
    }

    int elapsed;
    boolean hasFocus;
    boolean firstRun;
    boolean showHelp;

    boolean finished;
    boolean dirty;

    boolean dirty2;
    boolean dirty3;

    boolean active;
    boolean active2;

    int cheatFlags;
    int flags;

    int hits;

    Thread gameThread;

    int animFrame;
    int counter;
    boolean ready;

    int comboIndex;
    int baseline;
    int credits;
    int elapsed2;
    String blankText = "";
    Random rng = new Random(System.currentTimeMillis());
    boolean running;

    Texts soundPlayer;
    ModelRenderer resources;

    int difficulty2;
    MenuScreen renderer;

    ScoringSystem input;
    PopupManager particles;

    ParticleEmitter camera;
    OnlineRequest actorList;

    static int screenWidth;
    static int screenHeight;

    int clipX;
    int clipY;

    int clipWidth;
    int clipHeight;

    int language;
    int activeCars;

    int nextPhase;
    boolean loading;

    int[] cache;
    int cacheCount;

    short[] curveControlPoints;
    short[] shortTable;

    long lastTime;

    int[] expTable;
    int ambientColor;
    byte[] bufferN;

    int countA2;

    int countB2;

    int combo;
    RaceController levelData;
    Car[] playerCars;
    boolean isLoading = false;
}
