package com.ixtatec.fastfurious63d;

import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

public final class GameCanvas extends AbstractScreen implements Runnable {

    int[] dataWords;
    /**
     * Slot ids from image references index these 43 entries, so they must stay below 43.
     */
    Image[] images = new Image[43];
    /**
     * Chunk ids from .dat references must stay below 24.
     */
    byte[][] soundData = new byte[24][];
    int bufferIndex;
    byte[] buffer;
    /**
     * -1 selects direct image decoding in loadImage.
     */
    int lastIndex = -1;
    int[] scratchBuffer;
    Image[] spriteImages = new Image[43];
    long lastTime;
    boolean paused;
    static int screenWidth;
    static int screenHeight;
    boolean active;
    boolean finished;
    boolean dirty;
    boolean dirty2;
    boolean dirty3;
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
    boolean visible;
    int difficulty2;
    boolean firstRun;
    boolean showHelp;
    boolean active2;
    String label;
    int animFrame;
    int counter;
    boolean debugMode;
    int elapsed;
    Thread gameThread;
    boolean hasFocus;
    boolean ready;
    int comboIndex;
    int cheatFlags;
    int[] comboKeys = new int[5];
    int flags;
    int credits;
    boolean hasSave;
    boolean running;
    boolean attached;
    boolean countdownDone;
    GameFont titleFont;
    GameFont bodyFont;
    GameFont bufferSmall;
    GameFont bufferWide;
    GameFont bonusData;
    GameFont extraData;
    GameFont boostWidget;
    GameFont briefingScreen;
    GameFont gameScreen;
    GameFont captionFont;
    int keysDown;
    int cameraAngle;
    boolean ended;
    long startTime;
    long endTime;
    long frameDelta;
    HudRenderer hud;
    GameText soundPlayer;
    MenuController controller;
    ModelRenderer resources;
    MenuScreen renderer;
    ScoringSystem input;
    PopupManager particles;
    ParticleEmitter camera;
    ScrollView fontSet;
    OnlineRequest actorList;
    GameCanvas game;
    short[] shortTable;
    int[] expTable;
    int phase;
    int countdown;
    int lapTime;
    int checkpointIndex;
    int language;
    int activeCars;
    int nextPhase;
    boolean loading;
    int dragStartX;
    int crashTimer;
    int animPhase;
    BezAnimation aiDriver;
    int fuelLevel;
    ParticleEffect[] buttonList;
    Transform[] transforms;
    int cameraIndex;
    int[] laneOffsets;
    int[] cache;
    int cacheCount;
    int[] curveSegmentLengths;
    short[] curveControlPoints;
    int curvePointCount;
    int currentPoint;
    int originX;
    int materialCount;
    boolean hasSkin;
    int boneCount;
    int animTime;
    int animLength;
    int animFrames;
    boolean animLoop;
    int cursorY;
    boolean canRetry;
    int pendingState;
    int mode;
    int eventFlags;
    boolean effectEnabled;
    Transform cameraTransform;
    boolean cameraLocked;
    boolean overlayEnabled;
    PhysicsState camera2;
    int angle;
    int lastSpeed;
    int spriteCount;
    int heightOffset;
    int enemyCount;
    int bobOffset;
    int liftOffset;
    int pickupIndex;
    int bulletCount;
    int ambientColor;
    int cameraMode;
    int cameraView;
    int boostTime;
    int boostTimer;
    int spinDirection;
    int smoothedHeight;
    int baseX;
    int baseY;
    int baseZ;
    int baseW;
    int mapOffsetX;
    int pathSumA;
    int pathSumB;
    int pathSumC;
    int glowCount;
    int glowIndex;
    int countA;
    int countB;
    int countC;
    int countD;
    short[] pathA;
    short[] pathB;
    short[] pathC;
    short[] pathD;
    short[] lightingTable;
    boolean hasTextures;
    int bonusRank;
    boolean bonusAvailable;
    int cameraFlags;
    byte[] bufferA;
    byte[] bufferB;
    byte[] bufferC;
    byte[] bufferD;
    byte[] bufferE;
    byte[] bufferF;
    byte[] bufferG;
    int indexA;
    int indexB;
    int currentLap;
    int indexD;
    int bestLapTime;
    int indexF;
    int indexG;
    int indexH;
    int gear;
    byte[] bufferH;
    byte[] bufferI;
    byte[] bufferJ;
    byte[] bufferK;
    byte[] bufferL;
    byte[] bufferM;
    byte[] bufferN;
    int countA2;
    int countB2;
    int combo;
    int bonusA;
    int bonusB;
    int bonusC;
    int countG;
    int countH;
    int countI;
    int maxNitro;
    int fuel;
    int lastCount;
    byte[] saveBuffer;
    int countJ;
    CollisionMesh cameraProjector;
    PhysicsState cameraA;
    int camX;
    int camZ;
    int camY;
    int camYaw;
    int flashAlpha;
    int pauseSelection;
    int menuSelection;
    float camPitch;
    float cameraPitch;
    int cameraDistance;
    int cameraHeight;
    GameProfile physics;
    RaceController levelData;
    int currentTrack;
    boolean canContinue;
    int currentPage;
    int pageTotal;
    Opponent[] opponents;
    Car[] playerCars;
    Car[] aiCars;
    Car[] modelsC;
    Car[] bodyModels;
    Car[] allCars;
    Car[] allCars2;
    int carIndex;
    int modelCount;
    int modelSlot;
    int bodyIndex;
    int interiorIndex;
    int effectIndex;
    int nearestIndex;
    int[][] navNodeLinks;
    int[] navNodePos;
    int meshNameCount;
    int paletteIndex;
    short[] indexBufferA;
    short[] indexBufferB;
    int[] colorRamp;
    int meshGroupCount;
    short[] boneIndexA;
    short[] boneIndexB;
    short[] boneWeightA;
    short[] boneWeightB;
    int[] invWeightB;
    int[] invWeightA;
    short tileIndex;
    short[] tileMap;
    VertexBuffer[] vertexBuffers;
    int pointCount;
    int[] vertexBufferOffsets;
    int indexCount;
    int[] vertexLayout;
    int checkpointCount;
    int[] bufferSizes;
    int bufferCount;
    int lastRaceTime;
    int bonusAccumulator;
    int boneCount2;
    int[] boneData;
    int[] checkpointData;
    int checkpointCount2;
    int activeCheckpoint;
    int checkpointType;
    int fxIndex;
    int[] fxColors;
    int cameraPresetIndex;
    int cameraPresetCount;
    int shakeFrames;
    int[] shakeOffsets;
    int eventA;
    int matchedCount;
    int difficulty;
    int eventD;
    int collisionSide;
    int comboLevel;
    int aiLevel;
    int colorG;
    int colorB;
    int eventJ;
    int eventK;
    boolean eventFlag;
    String label2;
    int pointX;
    int pointY;
    int pointZ;
    int barAngle;
    int barIndex;
    int segmentIndex;
    float segmentFraction;
    int[] damageLevels;
    int maxSpeed;
    boolean awaitingStart;
    boolean inputLocked;
    boolean inputHeld;
    int languageIndex;
    int fontScale;
    boolean busy;
    int hits;
    int baseline;
    int elapsed2;
    int backgroundIndex;
    int itemIndex;
    int phaseMode;
    int scrollMax;
    int cursorX;
    int cursorY2;
    int cursorBlink;
    int cursorTimer;
    String blankText = "";
    String[] keyLabels = new String[11];
    int labelWidth;
    int labelHeight;
    int entryMode;
    int entryCursorBottom;
    int entryCursorTop;
    char currentChar;
    int charIndex;
    boolean caseFold;
    int menuState;
    String message;
    boolean entryOnTop;
    int confirmChoice;
    int entryLetterIndex;
    char[] charBuffer = new char[12];
    char[] digitBuffer = new char[10];
    GameStateMachine stateMachine = null;
    long[] crcTable = new long[256];
    int crcTableReady = 0;
    Random random = new Random(System.currentTimeMillis());
    /**
     * Each row starts with the number of four-value groups that follow it.
     */
    final int[][] entryGroups = {{1, 444, -1, -1, 386}, {3, 586, -1, -1, 387, 586, -1, -1, 388, 586, -1, -1, 389},
            {1, 574, -1, -1, 390}, {2, 544, -1, -1, 391, 544, -1, -1, 392},
            {3, 538, -1, -1, 393, 550, -1, -1, 394, 486, -1, -1, 395}, {2, 468, -1, -1, 396, 468, -1, -1, 397},
            {3, 562, -1, -1, 398, 474, -1, -1, 399, 568, -1, -1, 400},
            {3, 532, -1, -1, 401, 538, -1, -1, 402, 556, -1, -1, 403}, {1, 580, -1, -1, 404}};
    final int[] fixedSizes = {16};
    /**
     * Each row ends with -1.
     */
    final int[][] bitMaskSets = {{4194304, 8388608, 524288, 4194304, -1}, {262144, 262144, 8388608, 8388608, -1},
            {33554432, 1048576, 4194304, 131072, -1}, {524288, 524288, 16777216, 1048576, -1},
            {1048576, 262144, 8388608, 16777216, -1}, {262144, 4194304, 8388608, 8388608, -1},
            {524288, 8388608, 524288, 33554432, -1}, {16777216, 1048576, 4194304, 524288, -1},
            {4194304, 262144, 8388608, 8388608, -1}, {16777216, 4194304, 16777216, 8388608, -1},
            {262144, 65536, 65536, 2097152, -1}, {8388608, 8388608, 524288, 16777216, -1},
            {33554432, 1048576, 4194304, 262144, -1}, {33554432, 1048576, 4194304, 524288, -1},
            {33554432, 1048576, 4194304, 1048576, -1}, {33554432, 1048576, 4194304, 8388608, -1},
            {33554432, 1048576, 4194304, 16777216, -1}, {2097152, 16777216, 4194304, 8388608, -1},
            {524288, 8388608, 8388608, 16777216, -1}, {524288, 524288, 262144, 1048576, -1},
            {262144, 65536, 65536, 4194304, -1}, {1048576, 262144, 8388608, 262144, -1},
            {8388608, 262144, 262144, 4194304, -1}, {262144, 8388608, 8388608, 1048576, -1},
            {8388608, 4194304, 8388608, 524288, -1}, {524288, 8388608, 524288, 16777216, -1},
            {16777216, 8388608, 2097152, 4194304, -1}, {262144, 33554432, 8388608, 524288, -1}};

    public static FastFurious63D midlet;

    static Graphics graphics;

    boolean isLoading = false;

    boolean initialized;
    static boolean debugMode2 = false;
    static boolean cheatsEnabled = false;
    static boolean demoMode = false;

    // Interpolates between neighbouring entries of the 256-entry table; the low 8 bits are the fraction.
    final int interpolateSin(int angle) {
        short lo = shortTable[angle >> 8 & 0xFF];
        int result;
        // The second index is masked after adding one, so entry 255 blends toward entry 0 and the
        // angle wraps. A full turn is 65536 units. For example, 0x0180 lands halfway between
        // entries 1 and 2.
        return result = lo + ((shortTable[1 + (angle >> 8) & 0xFF] - lo) * (angle - (angle & ~0xFF)) >> 8);
    }

    // 16384 is a quarter of the table (64 entries << 8).
    final int cosine(int angle) {
        int result;
        return result = interpolateSin(angle + 16384);
    }

    /**
     * This is a plain lookup with no blending. The angle is 256 units per turn, not the 65536 that
     * interpolateSin takes.
     */
    final int sinLookup(int angle) {
        short result;
        return result = shortTable[angle & 0xFF];
    }

    final int cosLookup(int angle) {
        // Here the angle is in table units, 256 per turn, unlike cosine. Adding 64 is the
        // quarter-turn shift, and it wraps through the mask.
        short result;
        return result = shortTable[angle + 64 & 0xFF];
    }

    /**
     * The argument must be zero or negative. Its magnitude must stay below 255 * 4096 = 1044480 so
     * that entry index + 1 exists. The low 12 bits blend between entries, so -6144 gives halfway
     * between entries 1 and 2. Nothing wraps here.
     */
    final int interpolateFine(int angle) {
        int negated;
        assertTrue((negated = -angle) >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.h", 326, game);
        assertTrue(1 + (negated >> 12) < 256, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.h", 327, game);
        int lo = expTable[negated >> 12];
        int result;
        return result = lo + ((expTable[1 + (negated >> 12)] - lo) * (negated - (negated & ~0xFFF)) >> 12);
    }

    /**
     * This is the same as interpolateFine with 256-unit steps. The magnitude must stay below 255 *
     * 256 = 65280. For example, -384 gives halfway between entries 1 and 2.
     */
    final int interpolateCoarse(int angle) {
        int negated;
        assertTrue((negated = -angle) >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.h", 338, game);
        assertTrue(1 + (negated >> 8) < 256, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.h", 339, game);
        int lo = expTable[negated >> 8];
        int result;
        return result = lo + ((expTable[1 + (negated >> 8)] - lo) * (negated - (negated & ~0xFF)) >> 8);
    }

    private void initStateMachine() throws Exception {
        stateMachine = new GameStateMachine(this);
    }

    final void runStateStep(int step) throws Exception {
        stateMachine.runStateStep(step);
    }

    final synchronized void setState(int state) {
        stateMachine.setState(state);
    }

    final synchronized void setStateFlagged(int state) {
        stateMachine.setStateFlagged(state, true);
    }

    final synchronized void resetState(int state) {
        stateMachine.resetState(state);
    }

    final void drawState(int state) {
        stateMachine.drawState(state);
    }

    private void stopStateMachine() {
        stateMachine.stopStateMachine();
    }

    final void startStateMachine() {
        stateMachine.startStateMachine();
    }

    private void loadDataBin() throws Exception {
        DataInputStream stream;
        // The first big-endian int is the byte length of the data that follows.
        int length = (stream = new DataInputStream(this.getClass().getResourceAsStream("/data.bin"))).readInt();
        dataWords = new int[length >> 2];
        byte[] raw = new byte[length];
        stream.readFully(raw);
        // Trailing bytes past a multiple of four are read but never stored.
        int count = length >> 2;
        for (int i = 0; i < count; i++) {
            int offset = i << 2;
            // The top byte needs no mask because its sign bits shift out. The others are masked so
            // their sign extension cannot set high bits.
            dataWords[i] = raw[offset] << 24 | (raw[offset + 1] & 0xFF) << 16 | (raw[offset + 2] & 0xFF) << 8 | raw[offset + 3] & 0xFF;
        }
        stream.close();
    }

    private void releaseDataBin() {
        dataWords = null;
    }

    /**
     * half is incremented before use. So half 0 reads the low 16 bits of word index, half 1 the
     * high bits of index + 1, and half 2 the low bits of index + 1. The result is unsigned,
     * 0..65535.
     */
    final int readDataWord(int index, int half) {
        half++;
        int word = index + (half >> 1);
        if ((half & 1) != 0) {
            return dataWords[word] & 0xFFFF;
        } else {
            return dataWords[word] >> 16 & 0xFFFF;
        }
    }

    private void buildCrcTable() {
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                // This is the reflected CRC-32 polynomial used by PNG and zlib. Using long keeps
                // table values unsigned.
                c = (c & 1L) != 0L ? 0xEDB88320L ^ c >> 1 : c >> 1;
            }
            crcTable[n] = c;
        }
        crcTableReady = 1;
    }

    private long updateCrc(long crc, byte[] data, int length, int offset) {
        long value = crc;
        if (crcTableReady == 0) {
            buildCrcTable();
        }
        for (int i = 0; i < length; i++) {
            // The mask keeps only the low byte, so the sign extension of data bytes does not
            // matter.
            int index = (int) (value ^ data[i + offset]) & 0xFF;
            // value stays below 2^32 and non-negative, so the shift brings in zeros.
            value = crcTable[index] ^ value >> 8;
        }
        return value;
    }

    // Writes the CRC-32 of data[offset, offset + length) big-endian right after that range.
    private boolean writeCrc(byte[] data, int length, int offset) {
        // A start of all ones and a final inversion give the standard CRC-32. The buffer needs
        // four spare bytes after the range.
        long crc = updateCrc(4294967295L, data, length, offset) ^ 0xFFFFFFFFL;
        data[offset + length + 0] = (byte) (int) (crc >> 24 & 0xFFL);
        data[offset + length + 1] = (byte) (int) (crc >> 16 & 0xFFL);
        data[offset + length + 2] = (byte) (int) (crc >> 8 & 0xFFL);
        data[offset + length + 3] = (byte) (int) (crc >> 0 & 0xFFL);
        return true;
    }

    // Finds a chunk type in the buffer; result[0] gets its offset, result[1] the preceding length field plus 4.
    private boolean findChunkMarker(int marker, int[] result) {
        for (int i = 0; i < bufferIndex; i++) {
            if (buffer[i + 0] == marker >> 24
                    && buffer[i + 1] == (marker >> 16 & 0xFF)
                    && buffer[i + 2] == (marker >> 8 & 0xFF)
                    && buffer[i + 3] == (marker & 0xFF)) {
                result[0] = i;
                // On a miss, result is left untouched, so callers keep whatever the array held.
                result[1] = ((buffer[i - 4] & 0xFF) << 24) + ((buffer[i - 3] & 0xFF) << 16) + ((buffer[i - 2] & 0xFF) << 8) + ((buffer[i - 1] & 0xFF) << 0) + 4;
                return true;
            }
        }
        return false;
    }

    private int loadImage(String path, int slot, boolean highlight) {
        String fullPath = path.startsWith("/") ? path : (new StringBuffer()).append("/").append(path).toString();
        // The default -1 decodes the file straight from the resource. Any other value reads the
        // bytes, alters the palette and decodes from memory.
        if (lastIndex == -1) {
            try {
                if (highlight) {
                    spriteImages[slot] = Image.createImage(fullPath);
                } else {
                    images[slot] = Image.createImage(fullPath);
                }
            } catch (Exception ex) {
                // A failed load leaves the slot as it was, and 0 is still returned.
                assertZeroWithMessage(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 773, path.concat(ex.toString()), game);
            } catch (Error ex) {
                assertZeroWithMessage(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 780, path.concat(ex.toString()), game);
            }
        } else {
            bufferIndex = 0;
            if (buffer != null) {
                System.gc();
                buffer = null;
            }
            try {
                // The first four bytes hold the file length unless they are the PNG signature,
                // in which case the whole stream is counted.
                DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(fullPath));
                int header, shifted;
                int read;
                header = 0;
                while ((read = stream.read()) != -1) {
                    if (bufferIndex < 4) {
                        header = (shifted = header << 8) + read;
                        if (bufferIndex == 3 && header != -1991225785) {
                            bufferIndex = header;
                            break;
                        }
                    }
                    bufferIndex++;
                }
                stream.close();
                // The first pass consumed the stream, so it is reopened to read from the start.
                DataInputStream stream1 = new DataInputStream(this.getClass().getResourceAsStream(fullPath));
                // When the header held a length, readFully reads that many bytes starting at the
                // header itself. The header is then overwritten by the signature below.
                buffer = new byte[bufferIndex];
                stream1.readFully(buffer);
                stream1.close();
            } catch (Exception ex) {
                assertZero(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 841, game);
                buffer = null;
                return -1;
            } catch (Error ex) {
                assertZero(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 848, game);
                buffer = null;
                return -1;
            }
            // Restore the PNG signature, process the PLTE chunk and recompute its CRC.
            buffer[0] = -119;
            buffer[1] = 80;
            buffer[2] = 78;
            buffer[3] = 71;
            int[] chunk = new int[2];
            findChunkMarker(1347179589, chunk);
            // These arguments are the start and length of the chunk data, which skips the type
            // field.
            tintPixels(buffer, chunk[0] + 4, chunk[1] - 4);
            // The CRC covers the type and data together, which is chunk[1] bytes starting at the
            // type. It lands in the four bytes right after the data.
            writeCrc(buffer, chunk[1], chunk[0]);
            if (highlight) {
                try {
                    // A decode failure leaves the slot unchanged.
                    spriteImages[slot] = Image.createImage(buffer, 0, bufferIndex);
                } catch (Exception ex) {
                }
            } else {
                try {
                    images[slot] = Image.createImage(buffer, 0, bufferIndex);
                } catch (Exception ex) {
                }
            }
            // Drops the copy so only the decoded image holds memory.
            buffer = null;
        }
        return 0;
    }

    private void setLoadResult(int lastIndex, int[] scratch) {
        // Any value other than -1 switches loadImage to the byte path.
        this.lastIndex = lastIndex;
        scratchBuffer = scratch;
    }

    // A reference word keeps a use count in its low 16 bits and the slot in its high 16 bits.
    private void acquireImage(int reference, boolean withMask) throws Exception {
        int count = (short) ((game.dataWords[reference + 0] & 0xFFFF) >> 0);
        short id = (short) ((game.dataWords[reference + 0] & ~0xFFFF) >> 16);
        // The low half of the second word is the file number, which gives /<n>.png and, for the
        // mask, /f/<n>.png.
        short file = (short) ((game.dataWords[reference + 0 + 1] & 0xFFFF) >> 0);
        assertTrue(count >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 947, game);
        // Only the 0 to 1 transition loads files, so withMask matters only on the first acquire.
        // The count is stored back even if loading failed.
        if (0 == count++) {
            loadImage((new StringBuffer()).append("/").append(Integer.toString(file)).append(".png").toString(), id, false);
            if (withMask) {
                loadImage((new StringBuffer()).append("/f/").append(Integer.toString(file)).append(".png").toString(), id, true);
            }
        }
        int word, packed;
        // Keeps the slot bits and replaces the count. The count must stay within 0..32767, because
        // the short cast on read would turn a larger value negative and fail the check.
        packed = (word = game.dataWords[reference + 0]) & ~0xFFFF | count << 0;
        game.dataWords[reference + 0] = packed;
    }

    private void releaseImage(int reference) {
        int count = (short) ((game.dataWords[reference + 0] & 0xFFFF) >> 0);
        short id = (short) ((game.dataWords[reference + 0] & ~0xFFFF) >> 16);
        if (--count == 0) {
            assertTrue(images[id] != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 1101, game);
            images[id] = null;
        }
        // A release at count zero clamps instead of going negative, and it clears nothing.
        if (count < 0) {
            count = 0;
        }
        int word, packed;
        packed = (word = game.dataWords[reference + 0]) & ~0xFFFF | count << 0;
        game.dataWords[reference + 0] = packed;
    }

    /**
     * Intersects the target rectangle with the clip fields, then draws the whole image under a
     * clip. Only that rectangle shows. An empty intersection draws nothing and leaves the Graphics
     * clip as it was.
     */
    final void drawClipped(int imageIndex, int x, int y, int left, int top, int width, int height, boolean mask) {
        if (left < clipX) {
            width -= clipX - left;
            left = clipX;
        }
        if (left + width > clipX + clipWidth) {
            width = clipX + clipWidth - left;
        }
        if (top < clipY) {
            height -= clipY - top;
            top = clipY;
        }
        if (top + height > clipY + clipHeight) {
            height = clipY + clipHeight - top;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        // The clip stays set on the shared Graphics after return.
        graphics.setClip(left, top, width, height);
        if (images[imageIndex] != null) {
            // The masked path also needs images[imageIndex] to be present, even though it draws
            // from spriteImages.
            if (!mask || spriteImages[imageIndex] != null) {
                Graphics target;
                Image[] source;
                if (mask) {
                    assertTrue(spriteImages[imageIndex] != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 1195, game);
                    target = graphics;
                    source = spriteImages;
                } else {
                    target = graphics;
                    source = images;
                }
                // 0x14 is TOP | LEFT, so (x, y) is the image's top-left corner.
                target.drawImage(source[imageIndex], x, y, 0x14);
            }
        }
    }

    /**
     * This uses the same use-count scheme as images. A .dat file starts with its own int length,
     * and the slot must be empty on the first acquire.
     */
    private void acquireChunk(int reference) throws Exception {
        int count;
        assertTrue((count = (short) ((game.dataWords[reference + 0] & 0xFFFF) >> 0)) >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 1232, game);
        if (0 == count++) {
            short id = (short) ((game.dataWords[reference + 0] & ~0xFFFF) >> 16);
            assertTrue(soundData[id] == null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 1237, game);
            String name = (new StringBuffer()).append("/").append(Integer.toString(id)).append(".dat").toString();
            DataInputStream stream;
            int length = (stream = new DataInputStream(this.getClass().getResourceAsStream(name))).readInt();
            soundData[id] = new byte[length];
            stream.readFully(soundData[id]);
            stream.close();
        }
        int word, packed;
        packed = (word = game.dataWords[reference + 0]) & ~0xFFFF | count << 0;
        game.dataWords[reference + 0] = packed;
    }

    private void releaseChunk(int reference) {
        int count;
        // Releasing with a zero count fails the check. Acquires and releases must pair.
        assertTrue((count = (short) ((game.dataWords[reference + 0] & 0xFFFF) >> 0)) != 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 1268, game);
        if (--count == 0) {
            short id = (short) ((game.dataWords[reference + 0] & ~0xFFFF) >> 16);
            assertTrue(soundData[id] != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 1273, game);
            soundData[id] = null;
            // The freed data can be large, so collection is requested right away.
            System.gc();
        }
        int word, packed;
        packed = (word = game.dataWords[reference + 0]) & ~0xFFFF | count << 0;
        game.dataWords[reference + 0] = packed;
    }

    final void acquireChunkRef(int index) throws Exception {
        // The chunk reference sits in the low half of word index + 1.
        acquireChunk((short) ((game.dataWords[index + 1] & 0xFFFF) >> 0));
    }

    final void releaseChunkRef(int index) {
        releaseChunk((short) ((game.dataWords[index + 1] & 0xFFFF) >> 0));
    }

    final void acquireImageRef(int index, boolean withMask) throws Exception {
        // The image reference sits in the high half of word index + 2.
        acquireImage((short) ((game.dataWords[index + 2] & ~0xFFFF) >> 16), withMask);
    }

    final void releaseImageRef(int index) {
        releaseImage((short) ((game.dataWords[index + 2] & ~0xFFFF) >> 16));
    }

    /**
     * Word 0 holds the x and y offsets, word 1 the size, word 2 the sheet reference and sheetX,
     * and word 3 sheetY. All values are signed 16-bit.
     */
    final void drawSprite(int index, int x, int y) {
        int drawX = x + (short) ((game.dataWords[index + 0] & ~0xFFFF) >> 16);
        int drawY = y + (short) ((game.dataWords[index + 0] & 0xFFFF) >> 0);
        int width = spriteWidth(index);
        int height = spriteHeight(index);
        short sheetX = (short) ((game.dataWords[index + 2] & 0xFFFF) >> 0);
        short sheetY = (short) ((game.dataWords[index + 3] & ~0xFFFF) >> 16);
        short sheetRef = (short) ((game.dataWords[index + 2] & ~0xFFFF) >> 16);
        // The sheet is shifted so that (sheetX, sheetY) lands on (drawX, drawY). With x 10, offset
        // 2 and sheetX 40, drawX is 12 and the sheet is drawn at -28.
        drawClipped((short) ((game.dataWords[sheetRef + 0] & ~0xFFFF) >> 16), drawX - sheetX, drawY - sheetY, drawX, drawY, width, height, false);
    }

    final int spriteWidth(int index) {
        return (short) ((game.dataWords[index + 1] & ~0xFFFF) >> 16);
    }

    final int spriteHeight(int index) {
        return (short) ((game.dataWords[index + 1] & 0xFFFF) >> 0);
    }

}
