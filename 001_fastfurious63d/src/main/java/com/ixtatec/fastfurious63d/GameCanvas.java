package com.ixtatec.fastfurious63d;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends AbstractScreen implements Runnable {

    int[] dataWords;
    /**
     * Slot ids from image references index these 43 entries, so they must stay below 43.
     */
    Image[] images = new Image[NUM_IMAGES];
    /**
     * Chunk ids from .dat references must stay below 24.
     */
    byte[][] chunkData = new byte[24][];
    int bufferLength;
    byte[] buffer;
    /**
     * -1 selects direct image decoding in loadImage.
     */
    int tintMode = -1;
    int[] tintColors;
    Image[] flippedImages = new Image[NUM_IMAGES];
    long lastTime;
    boolean gameCreated;
    static int screenWidth;
    static int screenHeight;
    boolean quitRequested;
    boolean finished;
    /**
     * Volatile because showNotify sets it on another thread while run spins in its paused branch.
     */
    volatile boolean showPending;
    boolean hidden;
    boolean hidePending;
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
    boolean soundOn;
    int soundLevel;
    boolean firstRun;
    boolean useMph;
    boolean hasCatalog;
    String catalogUrl;
    int spinnerFrame;
    int idleFrames;
    boolean initializing;
    int frameCount;
    Thread gameThread;
    boolean pauseOnShow;
    boolean storeFull;
    int comboIndex;
    int cheatFlags;
    int driftMode;
    int[] comboKeys = new int[5];
    int gameMode;
    int screenTime;
    boolean screenTimeRunning;
    boolean running;
    boolean modeUpdated;
    boolean soundResumePending;
    TextLayout largeFont;
    TextLayout bodyFont;
    TextLayout smallFont;
    TextLayout titleFont;
    TextLayout captionFont;
    TextLayout hintFont;
    TextLayout wideFont;
    TextLayout menuFont;
    TextLayout listFont;
    TextLayout arrowFont;
    int keysDown;
    int keysReleased;
    boolean showFps;
    long startTime;
    long endTime;
    long frameDelta;
    HudRenderer hud;
    GameText gameText;
    StartupController controller;
    ModelRenderer renderer3d;
    MenuScreen menuScreen;
    ScoringSystem scoring;
    PopupManager popups;
    ParticleEmitter particleSystem;
    ScrollView helpView;
    OnlineRequest online;
    GameCanvas game;
    short[] sineTable;
    int[] decayTable;
    int phase;
    int raceTime;
    int catchUpTime;
    int renderedFrames;
    int language;
    int readOffset;
    int loadingStep;
    boolean pauseRequestPending;
    int exitCounter;
    // The car slot of the car wrecked in the last takedown cut-scene.
    int wreckedIndex;
    int raceClock;
    int sceneTime;
    BezAnimation currentCutscene;
    int sceneObjectCount;
    CutsceneCar[] cutsceneCars;
    Transform[] transforms;
    int afterScenePhase;
    int[] sceneAnchorPos;
    int[] sceneAnchorRot;
    int sceneCarSlot;
    int[] curveSegmentLengths;
    short[] curveControlPoints;
    int curvePointCount;
    int sceneCurveNode;
    int curvePointX;
    int curvePointZ;
    boolean placeCarsAfterScene;
    int boneCount;
    int messageLineCount;
    int messageScroll;
    int messageVisibleLines;
    boolean resultsDone;
    int highlightTime;
    boolean indicatorDrawn;
    int pendingAction;
    int resumePhase;
    int heldKeys;
    boolean effectEnabled;
    Transform cameraTransform;
    boolean playerCarInputLocked;
    boolean cameraEnabled;
    SurfacePoint groundProbe;
    int cameraYaw;
    int cameraPitch;
    int cameraDistance;
    int cameraHeightOffset;
    int cameraDistanceBias;
    int cameraHeightBase;
    int cameraLift;
    int cameraPitchOffset;
    int cameraRollOffset;
    int cameraYawOffset;
    int cameraMode;
    int cameraView;
    int boostTime;
    int boostTimer;
    int spinDirection;
    int smoothedHeight;
    int pathACount;
    int pathBCount;
    int pathCCount;
    int pathDCount;
    int pursuerPathCount;
    int pathAAverage;
    int pathBAverage;
    int pathCAverage;
    int pathDAverage;
    int pursuerPathAverage;
    int pathABaseCount;
    int pathBBaseCount;
    int pathCBaseCount;
    int pathDBaseCount;
    short[] pathA;
    short[] pathB;
    short[] pathC;
    short[] pathD;
    short[] pursuerPath;
    boolean hasTextures;
    int ghostCar;
    boolean ghostRace;
    int ghostFlags;
    byte[] ghostDeltaTimes;
    byte[] ghostDeltaX;
    byte[] ghostDeltaZ;
    byte[] ghostDeltaY;
    byte[] ghostPitch;
    byte[] ghostRoll;
    byte[] ghostHeading;
    int ghostSampleCount;
    int ghostClock;
    int ghostSampleTime;
    int ghostX;
    int ghostZ;
    int ghostY;
    int ghostStartX;
    int ghostStartZ;
    int ghostStartY;
    byte[] recordDeltaTimes;
    byte[] recordDeltaX;
    byte[] recordDeltaZ;
    byte[] recordDeltaY;
    byte[] recordPitch;
    byte[] recordRoll;
    byte[] recordHeading;
    int recordSampleCount;
    int recordClock;
    int recordSampleTime;
    int recordStartX;
    int recordStartZ;
    int recordStartY;
    int recordX;
    int recordZ;
    int recordY;
    int ghostDuration;
    int ghostPrevX;
    int ghostPrevZ;
    byte[] ghostData;
    int startNode;
    CollisionMesh collisionMesh;
    SurfacePoint pathProbe;
    int camX;
    int camZ;
    int camY;
    int camYaw;
    int lookAtX;
    int lookAtZ;
    int lookAtY;
    float fieldOfView;
    float fovOffset;
    int cameraWorldX;
    int cameraWorldZ;
    GameProfile profile;
    RaceController levelData;
    int racePosition;
    boolean canContinue;
    int currentPage;
    int pageTotal;
    TablePage[] tablePages;
    Car[] racers;
    Car[] rivalCars;
    Car[] pursuerCars;
    Car[] ghostCars;
    Car[] allCars;
    Car[] carsBySlot;
    int rivalRespawnTime;
    int finishedCount;
    int modelSlot;
    int viewSectorMask;
    int navNodeCount;
    int visibleMeshCount;
    int nearestNavNode;
    int[][] navNodeLinks;
    int[] navNodePos;
    int meshNameCount;
    int placedMeshCount;
    short[] placedMeshGroup;
    short[] placedMeshPart;
    int[] placedMeshPose;
    int scrollMaterialCount;
    short[] scrollDirection;
    short[] scrollMode;
    short[] scrollStep;
    short[] scrollPeriod;
    int[] scrollPeriodInverse;
    int[] scrollStepInverse;
    short scrollLayerCount;
    short[] scrollLayerMaterial;
    VertexBuffer[] vertexBuffers;
    int optionMeshCount;
    int[] optionMeshes;
    int nearbyMeshCount;
    int[] nearbyMeshes;
    int checkpointCount;
    int[] checkpointNodes;
    int checkpointsPassed;
    int lastCheckpointTime;
    int checkpointTimeLeft;
    int boneCount2;
    int[] boneData;
    int[] cutTriggers;
    int cutTriggerCount;
    int activeTrigger;
    int activeTriggerType;
    int cutPointCount;
    int[] cutPoints;
    int cutFromPoint;
    int cutToPoint;
    int cutTime;
    int[] promptBadges;
    int promptIndex;
    int promptHits;
    int difficulty;
    int promptKey;
    int promptAnswer;
    int promptStreak;
    int endSpotX;
    int endSpotZ;
    int endSpotY;
    int messageEndTime;
    int messageFrame;
    boolean messageSticky;
    String hudMessage;
    int markerX;
    int markerZ;
    int markerY;
    int rpmGauge;
    int rpmJitter;
    int currentGear;
    float gearFraction;
    int[] gearSpeeds;
    int maxSpeed;
    boolean shiftReady;
    boolean shiftRequested;
    boolean rivalNitroFired;
    int stuckTime;
    int flipTime;
    boolean simpleSteering;
    int vibrationLength;
    int vibrationTime;
    boolean vibrating;
    int renderFlags;
    boolean menuReleased;
    int statsTotal;
    int statsBest;
    int statsLast;
    int languageIndex;
    int fontScale;
    boolean busy;
    int briefingStep;
    int briefingPageCount;
    int briefingOffset;
    int tipIndex;
    int itemIndex;
    int menuPage;
    int catchUpGap;
    int catchUpBoost;
    int leadSlowRange;
    int leadSlowdown;
    int pursuitBiasLimit;
    String textBuffer = "";
    String[] keyLabels = new String[11];
    int submitTime;
    int lastKey;
    int lastKeyTime;
    int entryCursorBottom;
    int entryCursorTop;
    char currentChar;
    int charIndex;
    boolean awaitingServer;
    int menuState;
    String message;
    boolean entryOnTop;
    int confirmChoice;
    int connectingScroll;
    char[] nameChars = new char[12];
    char[] passwordDigits = new char[10];
    MusicPlayer musicPlayer = null;
    long[] crcTable = new long[256];
    int crcTableReady = 0;
    Random random = new Random(System.currentTimeMillis());
    /**
     * Each row starts with the number of four-value groups that follow it.
     */
    final int[][] briefingPages = {{1, 444, -1, -1, 386}, {3, 586, -1, -1, 387, 586, -1, -1, 388, 586, -1, -1, 389},
            {1, 574, -1, -1, 390}, {2, 544, -1, -1, 391, 544, -1, -1, 392},
            {3, 538, -1, -1, 393, 550, -1, -1, 394, 486, -1, -1, 395}, {2, 468, -1, -1, 396, 468, -1, -1, 397},
            {3, 562, -1, -1, 398, 474, -1, -1, 399, 568, -1, -1, 400},
            {3, 532, -1, -1, 401, 538, -1, -1, 402, 556, -1, -1, 403}, {1, 580, -1, -1, 404}};
    final int[] comboStartKeys = {16};
    /**
     * Each row ends with -1.
     */
    final int[][] cheatCombos = {{4194304, 8388608, 524288, 4194304, -1}, {262144, 262144, 8388608, 8388608, -1},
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
    static boolean verboseErrors = false;
    static boolean errorBoxEnabled = false;
    static boolean errorBoxShown = false;

    // Interpolates between neighbouring entries of the 256-entry table; the low 8 bits are the fraction.
    final int interpolateSin(int angle) {
        short lo = sineTable[angle >> 8 & 0xFF];
        // The second index is masked after adding one, so entry 255 blends toward entry 0 and the
        // angle wraps. A full turn is 65536 units. For example, 0x0180 lands halfway between
        // entries 1 and 2.
        return lo + ((sineTable[1 + (angle >> 8) & 0xFF] - lo) * (angle - (angle & ~0xFF)) >> 8);
    }

    // 16384 is a quarter of the table (64 entries << 8).
    final int cosine(int angle) {
        return interpolateSin(angle + 16384);
    }

    /**
     * This is a plain lookup with no blending. The angle is 256 units per turn, not the 65536 that
     * interpolateSin takes.
     */
    final int sinLookup(int angle) {
        return sineTable[angle & 0xFF];
    }

    final int cosLookup(int angle) {
        // Here the angle is in table units, 256 per turn, unlike cosine. Adding 64 is the
        // quarter-turn shift, and it wraps through the mask.
        return sineTable[angle + 64 & 0xFF];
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
        int lo = decayTable[negated >> 12];
        return lo + ((decayTable[1 + (negated >> 12)] - lo) * (negated - (negated & ~0xFFF)) >> 12);
    }

    /**
     * This is the same as interpolateFine with 256-unit steps. The magnitude must stay below 255 *
     * 256 = 65280. For example, -384 gives halfway between entries 1 and 2.
     */
    final int interpolateCoarse(int angle) {
        int negated;
        assertTrue((negated = -angle) >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.h", 338, game);
        assertTrue(1 + (negated >> 8) < 256, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.h", 339, game);
        int lo = decayTable[negated >> 8];
        return lo + ((decayTable[1 + (negated >> 8)] - lo) * (negated - (negated & ~0xFF)) >> 8);
    }

    private void initMusicPlayer() throws Exception {
        musicPlayer = new MusicPlayer(this);
    }

    final void loadSound(int soundId) throws Exception {
        musicPlayer.loadSound(soundId);
    }

    final synchronized void unloadSound(int soundId) {
        musicPlayer.unloadSound(soundId);
    }

    final synchronized void playSound(int soundId) {
        musicPlayer.playSound(soundId, true);
    }

    final synchronized void resetState(int state) {
        musicPlayer.queueSound(state);
    }

    final void stopSound(int soundId) {
        musicPlayer.stopSound(soundId);
    }

    private void pauseSounds() {
        musicPlayer.pauseSounds();
    }

    final void resumeSounds() {
        musicPlayer.resumeSounds();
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
        data[offset + length + 0] = (byte) (crc >> 24 & 0xFFL);
        data[offset + length + 1] = (byte) (crc >> 16 & 0xFFL);
        data[offset + length + 2] = (byte) (crc >> 8 & 0xFFL);
        data[offset + length + 3] = (byte) (crc >> 0 & 0xFFL);
        return true;
    }

    // Finds a chunk type in the buffer; result[0] gets its offset, result[1] the preceding length field plus 4.
    private boolean findChunkMarker(int marker, int[] result) {
        for (int i = 0; i < bufferLength; i++) {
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

    private int loadImage(String path, int slot, boolean flipped) {
        String fullPath = path.startsWith("/") ? path : (new StringBuffer()).append("/").append(path).toString();
        // The default -1 decodes the file straight from the resource. Any other value reads the
        // bytes, alters the palette and decodes from memory.
        if (tintMode == -1) {
            try {
                if (flipped) {
                    flippedImages[slot] = Image.createImage(fullPath);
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
            bufferLength = 0;
            if (buffer != null) {
                System.gc();
                buffer = null;
            }
            try {
                // The first four bytes hold the file length unless they are the PNG signature,
                // in which case the whole stream is counted.
                DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(fullPath));
                int header;
                int read;
                header = 0;
                while ((read = stream.read()) != -1) {
                    if (bufferLength < 4) {
                        header = (header << 8) + read;
                        if (bufferLength == 3 && header != -1991225785) {
                            bufferLength = header;
                            break;
                        }
                    }
                    bufferLength++;
                }
                stream.close();
                // The first pass consumed the stream, so it is reopened to read from the start.
                DataInputStream stream1 = new DataInputStream(this.getClass().getResourceAsStream(fullPath));
                // When the header held a length, readFully reads that many bytes starting at the
                // header itself. The header is then overwritten by the signature below.
                buffer = new byte[bufferLength];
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
            if (flipped) {
                try {
                    // A decode failure leaves the slot unchanged.
                    flippedImages[slot] = Image.createImage(buffer, 0, bufferLength);
                } catch (Exception ex) {
                }
            } else {
                try {
                    images[slot] = Image.createImage(buffer, 0, bufferLength);
                } catch (Exception ex) {
                }
            }
            // Drops the copy so only the decoded image holds memory.
            buffer = null;
        }
        return 0;
    }

    private void setTint(int mode, int[] scratch) {
        // Any value other than -1 switches loadImage to the byte path.
        this.tintMode = mode;
        tintColors = scratch;
    }

    // A reference word keeps a use count in its low 16 bits and the slot in its high 16 bits.
    private void acquireImage(int reference, boolean withFlipped) throws Exception {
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
            if (withFlipped) {
                loadImage((new StringBuffer()).append("/f/").append(Integer.toString(file)).append(".png").toString(), id, true);
            }
        }
        int packed;
        // Keeps the slot bits and replaces the count. The count must stay within 0..32767, because
        // the short cast on read would turn a larger value negative and fail the check.
        packed = game.dataWords[reference + 0] & ~0xFFFF | count << 0;
        game.dataWords[reference + 0] = packed;
    }

    private void releaseImage(int reference) {
        int count = (short) ((game.dataWords[reference + 0] & 0xFFFF) >> 0);
        short id = (short) ((game.dataWords[reference + 0] & ~0xFFFF) >> 16);
        if (--count == 0) {
            assertTrue(images[id] != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 1101, game);
            images[id] = null;
            flippedImages[id] = null;
        }
        // A release at count zero clamps instead of going negative, and it clears nothing.
        if (count < 0) {
            count = 0;
        }
        int packed = game.dataWords[reference + 0] & ~0xFFFF | count << 0;
        game.dataWords[reference + 0] = packed;
    }

    /**
     * Intersects the target rectangle with the clip fields, then draws the whole image under a
     * clip. Only that rectangle shows. An empty intersection draws nothing and leaves the Graphics
     * clip as it was.
     */
    final void drawClipped(int imageIndex, int x, int y, int left, int top, int width, int height, boolean flipped) {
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
            // from flippedImages.
            if (!flipped || flippedImages[imageIndex] != null) {
                Graphics target;
                Image[] source;
                if (flipped) {
                    assertTrue(flippedImages[imageIndex] != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 1195, game);
                    target = graphics;
                    source = flippedImages;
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
            assertTrue(chunkData[id] == null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 1237, game);
            String name = (new StringBuffer()).append("/").append(Integer.toString(id)).append(".dat").toString();
            DataInputStream stream;
            int length = (stream = new DataInputStream(this.getClass().getResourceAsStream(name))).readInt();
            chunkData[id] = new byte[length];
            stream.readFully(chunkData[id]);
            stream.close();
        }
        int packed = game.dataWords[reference + 0] & ~0xFFFF | count << 0;
        game.dataWords[reference + 0] = packed;
    }

    private void releaseChunk(int reference) {
        int count;
        // Releasing with a zero count fails the check. Acquires and releases must pair.
        assertTrue((count = (short) ((game.dataWords[reference + 0] & 0xFFFF) >> 0)) != 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 1268, game);
        if (--count == 0) {
            short id = (short) ((game.dataWords[reference + 0] & ~0xFFFF) >> 16);
            assertTrue(chunkData[id] != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 1273, game);
            chunkData[id] = null;
            // The freed data can be large, so collection is requested right away.
            System.gc();
        }
        int packed = game.dataWords[reference + 0] & ~0xFFFF | count << 0;
        game.dataWords[reference + 0] = packed;
    }

    final void acquireChunkRef(int index) throws Exception {
        // The chunk reference sits in the low half of word index + 1.
        acquireChunk((short) ((game.dataWords[index + 1] & 0xFFFF) >> 0));
    }

    final void releaseChunkRef(int index) {
        releaseChunk((short) ((game.dataWords[index + 1] & 0xFFFF) >> 0));
    }

    final void acquireImageRef(int index, boolean withFlipped) throws Exception {
        // The image reference sits in the high half of word index + 2.
        acquireImage((short) ((game.dataWords[index + 2] & ~0xFFFF) >> 16), withFlipped);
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

    // Game canvas: sprite and item drawing, settings persistence, state setup and teardown,
    // fixed-point math, text handling and string loading.

    /**
     * Unlike drawSprite, this places the sprite to the left of x: the drawn area runs from left -
     * spriteWidth to left. drawHighlightBar uses it for the right cap.
     */
    private final void drawSpriteFlipped(int entry, int x, int y) {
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

    private final void acquireFontTint(int entry) throws Exception {
        acquireImageRef((short) ((this.game.dataWords[entry + 1] & 0xffff) >> 0), false);
    }

    private final void releaseFontTint(int entry) {
        releaseImageRef((short) ((this.game.dataWords[entry + 1] & 0xffff) >> 0));
        setTint(-1, null);
    }

    /**
     * Each item's colour is set as the load result before its image is acquired. The load result
     * is cleared with -1 once all items are done.
     */
    final void acquireFontTints(int entry) throws Exception {
        setTint(0, null);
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
            setTint(0, new int[]{(red << 16) | (green << 8) | ((short) ((this.game.dataWords[item + 1] & (-65536)) >> 16))});
            acquireFontTint(item);
        }
        setTint(-1, null);
    }

    /**
     * Releases, item by item, the same images acquireFontTints acquired.
     */
    final void releaseFontTints(int entry) {
        int list = (short) ((this.game.dataWords[entry + 1] & 0xffff) >> 0);
        int count = (short) ((this.game.dataWords[list + 0] & (-65536)) >> 16);
        for (int i = 0; i < count; i++) {
            releaseFontTint(readDataWord(list, i));
        }
    }

    // In mode 0, every grey RGB triplet is scaled by the colour in tintColors[0].
    private final void tintPixels(byte[] pixels, int offset, int length) {
        switch (this.tintMode) {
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
                        int tintRed = (this.tintColors[0] >> 16) & 255;
                        int tintGreen = (this.tintColors[0] >> 8) & 255;
                        int tintBlue = this.tintColors[0] & 255;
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
        return this.random.nextInt();
    }

    final void vibrate() {
        Display.getDisplay(midlet).vibrate(vibrationLength);
    }

    private final void onHidden() {
        onVisibilityChanged(false);
    }

    private final void startTimer() {
        this.lastTime = System.currentTimeMillis();
        onVisibilityChanged(true);
    }

    final void setSoundLevel(int difficulty) {
        this.soundLevel = difficulty;
        // soundOn follows difficulty: it is true only for values above 0.
        this.soundOn = difficulty > 0;
    }

    final void repaintNow() {
        // serviceRepaints blocks until the paint completes, so isLoading is true for exactly that
        // paint.
        this.isLoading = true;
        repaint();
        serviceRepaints();
        this.isLoading = false;
    }

    /**
     * Only the first six values are stored, four big-endian bytes each, in a 24-byte record.
     * values[0] = 52 is the format tag that loadSettings checks.
     */
    final void saveSettings() {
        int[] values = new int[28];
        values[0] = 52;
        values[1] = this.soundOn ? 1 : 0;
        values[2] = this.soundLevel;
        values[3] = this.language;
        values[4] = this.firstRun ? 1 : 0;
        values[5] = this.useMph ? 1 : 0;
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
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore("config", true);
            if (openRecordStore.getNumRecords() == 0) {
                openRecordStore.addRecord(data, 0, data.length);
            } else {
                openRecordStore.setRecord(1, data, 0, data.length);
            }
            openRecordStore.closeRecordStore();
        } catch (Exception e) {
            try { openRecordStore.closeRecordStore(); } catch (Exception e2) { }
        }
    }

    private final void loadSettings() {
        this.game.firstRun = false;
        resetLanguage();
        enableSound();
        // The buffer holds 28 ints, but the record written is only 24 bytes, so values 6 to 27
        // decode as zero.
        byte[] data = new byte[112];
        int[] values = new int[28];
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore("config", false);
            openRecordStore.getRecord(1, data, 0);
            openRecordStore.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            this.game.firstRun = true;
            this.game.soundLevel = 0;
            this.game.setSoundLevel(this.game.soundLevel);
            saveSettings();
            return;
        } catch (Exception e2) {
            try { openRecordStore.closeRecordStore(); } catch (Exception e3) { }
            this.game.firstRun = true;
            this.game.soundLevel = 0;
            this.game.setSoundLevel(this.game.soundLevel);
            resetLanguage();
            enableSound();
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
        // soundOn is assigned three times and only the last assignment counts. It ends as
        // soundLevel != 0, the same rule setSoundLevel applies.
        this.soundOn = values[1] != 0;
        this.soundOn = true;
        this.soundLevel = values[2];
        this.soundOn = this.soundLevel != 0;
        this.language = (byte) values[3];
        this.firstRun = values[4] != 0;
        this.game.firstRun = false;
        this.useMph = values[5] != 0;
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

    final int loadStrings(String[] lines, String name, int maxLines) throws Exception {
        boolean done = false;
        int index = 0;
        for (int i = 0; i < maxLines; i++) {
            lines[i] = null;
        }
        this.game.gameText.errorText = "";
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
                if (sinceRepaint++ > 512 && (this.gameMode & 0x4000) == 0) {
                    sinceRepaint = 0;
                    this.isLoading = true;
                    repaint();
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
                        // gameText.errorText.
                        if (74 == index) {
                            this.game.gameText.errorText = new StringBuffer().append(this.game.gameText.errorText).append(charAt).toString();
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

    // Formats a time in milliseconds as mm:ss.hh into textBuffer.
    final void formatTime(int time) {
        if (time <= 0) {
            this.game.textBuffer = "";
            this.game.textBuffer = new StringBuffer().append(this.game.textBuffer).append("--:--.--").toString();
            return;
        }
        // Example: 83456 ms gives 01:23.45. Minutes are not capped, so 100 minutes or more print
        // three digits.
        int hundredths = (time / 10) % 100;
        int seconds = (time / 1000) % 60;
        int minutes = time / 60000;
        if (minutes < 10) {
            this.game.textBuffer = "0";
            this.game.textBuffer = new StringBuffer().append(this.game.textBuffer).append(minutes).toString();
        } else {
            this.game.textBuffer = new StringBuffer().append(minutes).toString();
        }
        this.game.textBuffer = new StringBuffer().append(this.game.textBuffer).append(":").toString();
        if (seconds < 10) {
            this.game.textBuffer = new StringBuffer().append(this.game.textBuffer).append(0).toString();
        }
        this.game.textBuffer = new StringBuffer().append(this.game.textBuffer).append(seconds).toString();
        this.game.textBuffer = new StringBuffer().append(this.game.textBuffer).append(".").toString();
        if (hundredths < 10) {
            this.game.textBuffer = new StringBuffer().append(this.game.textBuffer).append(0).toString();
        }
        this.game.textBuffer = new StringBuffer().append(this.game.textBuffer).append(hundredths).toString();
    }

    private final void resetState() {
        this.gameCreated = false;
        this.quitRequested = false;
        this.comboIndex = 0;
        this.cheatFlags = 0;
        this.firstRun = false;
        this.useMph = true;
        this.spinnerFrame = 0;
        this.finished = false;
        this.showPending = false;
        this.hidden = false;
        this.hidePending = false;
    }

    private final void initGame() throws Exception {
        // paused marks the game as set up. initGame and shutdownGame each return early when
        // already in the target state, so repeated calls do nothing.
        if (this.gameCreated) {
            return;
        }
        this.renderer3d = new ModelRenderer(this);
        this.menuScreen = new MenuScreen(this);
        this.scoring = new ScoringSystem(this);
        this.scoring.init();
        this.popups = new PopupManager(this);
        this.popups.init();
        this.particleSystem = new ParticleEmitter(this);
        this.online = new OnlineRequest(this);
        screenWidth = getWidth();
        screenHeight = getHeight();
        this.clipX = 0;
        this.clipY = 0;
        this.clipWidth = screenWidth;
        this.clipHeight = screenHeight;
        initMusicPlayer();
        loadDataBin();
        loadSettings();
        initGame2();
        this.gameCreated = true;
    }

    private final void shutdownGame() {
        if (!this.gameCreated) {
            return;
        }
        if (this.particleSystem != null) {
            this.particleSystem.releaseAppearances();
        }
        this.particleSystem = null;
        if (this.scoring != null) {
            this.scoring.release();
        }
        this.scoring = null;
        if (this.popups != null) {
            this.popups.release();
        }
        this.popups = null;
        pauseFromMode();
        shutdownGame2();
        releaseDataBin();
        this.gameCreated = false;
        this.online = null;
        this.menuScreen = null;
        this.renderer3d = null;
        this.sineTable = null;
        this.decayTable = null;
    }

    private final void resetLanguage() {
        this.language = -1;
        this.firstRun = false;
    }

    private final void enableSound() {
        this.soundOn = true;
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

    final void drawScrollDownArrow(int x, int y) {
        drawSprite(408, x - (spriteWidth(408) >> 1), y);
    }

    final void drawScrollUpArrow(int x, int y) {
        drawSprite(396, x - (spriteWidth(396) >> 1), y);
    }

    final int getScrollArrowHeight() {
        return spriteHeight(396);
    }

    /**
     * Draws a row of the given width: left cap sprite 2, sprite 360 tiled in between, and sprite 2
     * again on the right through drawSpriteFlipped. Returns the y just below the row.
     */
    final int drawHighlightBar(int x, int y, int width, int time) {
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
        this.game.drawSpriteFlipped(2, tileX + capWidth, y);
        // Sprite 392 is clipped to the inner area and positioned at offset / 4.
        this.game.setClip(start, 0, innerWidth, screenHeight);
        this.game.drawSprite(392, (time >> 2) - spriteWidth(392), y);
        // The clip is reset to the full screen, not to what the caller had.
        this.game.setClip(0, 0, screenWidth, screenHeight);
        return y + getRowHeight();
    }

    final int getRowHeight() {
        return this.game.spriteHeight(2);
    }

    final void drawSideArrowFlipped(int x, int y) {
        drawSpriteFlipped(6, x, y);
    }

    final void drawSideArrow(int x, int y) {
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
            for (int i = 0; i < this.gameText.glyphCount; i++) {
                // Table values stored as signed bytes are corrected in place during the search.
                if (this.gameText.glyphMap[i] < 0) {
                    this.gameText.glyphMap[i] += 256;
                }
                if (code == this.gameText.glyphMap[i]) {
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

    private final void handleLoadingKeys(int keys) throws Exception {
        // While screenTime is below 400, only key 0x200 is acted on, and it just sets pauseRequestPending.
        if (this.game.screenTime < 400 && (keys & 0x200) != 512) {
            return;
        }
        if ((keys & 0x200) == 512) {
            this.pauseRequestPending = true;
            return;
        }
        // In phase 16, key 0x100 or 0x200000 moves to phase 17 and zeroes screenTime, so keys are
        // ignored again until screenTime is back at 400. briefingStep is forced to 3 unless the level data is
        // waiting and its current entry is not blocked.
        if (this.loadingStep == 16) {
            if ((keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
                this.loadingStep++;
                this.game.screenTime = 0;
                this.briefingStep++;
                if (this.levelData.prizeRace && !this.game.levelData.isCurrentGhostRace()) {
                    return;
                }
                this.briefingStep = 3;
            }
            return;
        }
        // In phase 17, while briefingStep is below 3, a key turns the carousel page. Once briefingOffset reaches
        // four times baseline, briefingStep jumps to 3, and from then on each key only counts up.
        if (((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) && this.loadingStep == 17) {
            if (this.briefingStep < 3) {
                advanceBriefingPage();
                if (this.briefingOffset < this.briefingPageCount * 4) {
                    return;
                }
                this.briefingStep = 3;
            } else {
                this.briefingStep++;
            }
        }
    }

    private final void resetBlocks() {
        // racers must hold at least four entries.
        for (int i = 0; i < 4; i++) {
            this.racers[i].wrecked = true;
        }
        this.recordSampleCount = 0;
        this.recordClock = 0;
        this.recordSampleTime = 0;
    }


    // =========================================================================
    // Constants
    // =========================================================================

    /**
     * Number of image slots in cache.
     */
    private static final int NUM_IMAGES = 43;

    /**
     * Advances the staged level loader by one phase per call. A negative loadingStep leaves it idle.
     * Garbage is collected before and after each phase to keep the heap low between large loads.
     */
    private void advanceStage() throws Exception {
        System.gc();
        
        // While an exit is pending, the loader makes no progress. The counter rises once per call.
        // From the third call onward, if indicatorDrawn is set, the screen is repainted and game mode
        // 4097 is set again on each call.
        if (this.exitCounter > 0) {
            this.exitCounter++;
            if (this.exitCounter > 2 && this.indicatorDrawn) {
                this.repaintNow();
                this.setGameMode(4097);
            }
            return;
        }
        
        if (this.loadingStep < 0) {
            return;
        }
        
        // Loading is complete, so this branch returns before the increment at the end and briefingStep is
        // not cleared. When briefingStep is 1, the intro starts and briefingStep becomes 2. Values 2 and 3 wait.
        // Any other value sends the sync start and moves to state 6 on every call.
        if (this.loadingStep >= 17) {
            if (this.briefingStep == 1) {
                this.briefingPageCount = this.briefingPages[this.levelData.worldIndex][0];
                this.briefingOffset = 0;
                this.briefingStep = 2;
                this.advanceBriefingPage();
            } else if (this.briefingStep != 2 && this.briefingStep != 3) {
                this.prepareRaceMusic();
                this.enterPhase(6);
            }
            System.gc();
            return;
        }
        
        if (this.loadingStep > 14 && this.loadingStep < 15 && this.game.idleFrames >= 10) {
            this.loadingStep += 40;
            if(this.loadingStep >= 15) {
            	this.loadingStep = 15;
            }
        }
        
        // Option and flag are read on every call, even for phases that do not use them.
        int option = this.game.levelData.getCurrentOption();
        int flag = this.game.levelData.getKindDataRow();
        
        switch (this.loadingStep) {
            case 1:
                this.hasTextures = false;
                this.game.menuScreen.carManager.clearTextures();
                
                // Kinds 0 and 1 need no extra images. The common set below is loaded for every
                // kind.
                if (levelData.kind == 6) {
                	acquireImageRef(264, false);
                	acquireImageRef(260, false);
                	acquireImageRef(256, false);
                	acquireImageRef(252, false);
                	acquireImageRef(248, false);
                	acquireImageRef(244, false);
                } else if (levelData.kind == 0 || levelData.kind == 1) {
                } else if (levelData.kind == 2){
                	acquireImageRef(240, false);
                	acquireImageRef(236, false);
                    acquireImageRef(232, false);
                } else if (levelData.kind == 4) {
                	acquireImageRef(240, false);
                	acquireImageRef(236, false);
                    acquireImageRef(232, false);
                    this.acquireImageRef(282, false);
                    this.acquireImageRef(298, false);
                    this.acquireImageRef(294, false);
                    this.acquireImageRef(278, false);
                    this.acquireImageRef(326, false);
                    this.acquireImageRef(322, false);
                    this.acquireImageRef(318, false);
                    this.acquireImageRef(314, false);
                    this.acquireImageRef(310, false);
                    this.acquireImageRef(306, false);
                    this.acquireImageRef(302, false);
                } else if (levelData.kind == 3) {
                	acquireImageRef(this.game.levelData.radarSpriteId, false);
                	acquireImageRef(158, false);
                    acquireImageRef(150, false);
                    this.acquireImageRef(154, false);                   
                }
                
                acquireImageRef(220, false);
                this.acquireImageRef(216, false);
                this.acquireImageRef(212, false);
                this.acquireImageRef(224, false);
                this.acquireImageRef(208, false);
                this.acquireImageRef(204, false);
                this.acquireImageRef(200, false);
                this.acquireImageRef(192, false);
                this.acquireImageRef(196, false);
                this.acquireImageRef(176, false);
                this.acquireImageRef(228, false);
                this.acquireImageRef(268, false);
                this.acquireImageRef(180, false);
                break;
                
            case 2:
                // Collecting before and after the model load leaves as much heap as possible for
                // it.
                System.gc();
                this.loadModel(this.game.levelData.trackModelId);
                System.gc();
                break;
                
            case 3:
                this.acquireImageRef(this.game.levelData.skySpriteId, false);
                this.loadNavGraph(this.game.levelData.navGraphId);
                System.gc();
                break;
                
            case 4:
                // A rivalCount of -1 means unset. It is filled with the number of choices in
                // group 1.
                if (this.levelData.rivalCount == -1) {
                    this.levelData.rivalCount = this.game.levelData.getChoiceCount(1);
                }
                
                for (int i = 0; i < 3; i++) {
                    this.rivalCars[i] = new Car(this);
                    this.rivalCars[i].reset(i);
                    this.rivalCars[i].setPath(this.pathA, this.pathACount, this.pathAAverage, this.pathABaseCount);
                    this.rivalCars[i].wrecked = true;
                    this.rivalCars[i].stopped = true;
                    // AI cars weigh 112, the human car 128 and the ghost car 200.
                    this.rivalCars[i].mass = 112;
                    this.rivalCars[i].applyModeSpeed();
                }
                
                this.pursuitBiasLimit = 4000;
                this.catchUpGap = 1;
                this.catchUpBoost = 50;
                this.leadSlowRange = 5;
                this.leadSlowdown = 20;
                break;
                
            case 5:
                this.game.renderer3d.loadMeshes("cutscene_objects.m3g");
                this.game.levelData.introCutscene = new BezAnimation(this.game, LookupTables.raceTable[option][2]);
                this.game.levelData.winCutscene = new BezAnimation(this.game, LookupTables.raceTable[option][3]);
                this.game.levelData.loseCutscene = new BezAnimation(this.game, LookupTables.raceTable[option][4]);
                
                // A flag of -1 means no animation tracks. Otherwise [1][0] is the count and
                // [1][1..count] are the track ids, so the extraCutscenes array holds exactly animCount
                // entries. It is null when the count is 0.
                int animCount = (flag == -1) ? 0 : LookupTables.kindData[flag][1][0];
                
                if (animCount > 0) {
                    this.game.levelData.extraCutsceneCount = animCount;
                    this.game.levelData.extraCutscenes = new BezAnimation[animCount];
                    
                    for (int i = 0; i < animCount; i++) {
                        this.game.levelData.extraCutscenes[i] = new BezAnimation(this.game, LookupTables.kindData[flag][1][i + 1]);
                    }
                } else {
                    this.game.levelData.extraCutsceneCount = 0;
                    this.game.levelData.extraCutscenes = null;
                }
                break;
                
            case 6:
                this.cameraMode = 0;
                this.applyCameraMode();
                this.game.ghostSampleTime = 0;
                this.game.ghostX = this.game.ghostStartX;
                this.game.ghostZ = this.game.ghostStartZ;
                this.game.ghostY = this.game.ghostStartY;
                
                for (int i = 0; i < 3; i++) {
                    // pursuerCars cars are created once and reused on later loads. They are respawned
                    // into slots 7 to 9.
                    if (this.pursuerCars[i] == null) {
                        this.pursuerCars[i] = new Car(this);
                    }
                    this.pursuerCars[i].reset(7 + i);
                    this.pursuerCars[i].wrecked = true;
                    this.pursuerCars[i].isPursuer = true;
                    this.pursuerCars[i].applyModeSpeed();
                    
                    // The result is unused; only the call to nextRandom has any effect.
                    if (this.levelData.cameraPathId != -1) {
                        Math.abs(this.nextRandom());
                    }
                }
                break;
                
            case 7:
                this.loadCollisionMesh(this.levelData.collisionMeshId);
                this.loadTrack(this.levelData.pathsId, this.levelData.cameraPathId);
                // Start position is the midpoint of the start node on paths A and B. Each path
                // stores 5 shorts per node (0 = x, 1 = z) at 1/16 of world scale, so both are
                // shifted left by 4. The shift right by 1 applies to the sum because + binds
                // tighter than >>. Example: 100 and 120 give (1600 + 1920) >> 1 = 1760.
                this.camX = (this.pathA[this.startNode * 5 + 0] << 4) + (this.pathB[this.startNode * 5 + 0] << 4) >> 1;
                this.camZ = (this.pathA[this.startNode * 5 + 1] << 4) + (this.pathB[this.startNode * 5 + 1] << 4) >> 1;
                this.camY = 0;
                this.loadBones();
                this.loadCameraTriggers();
                this.loadPromptBadges();
                
                // Only kind 3 keeps keyframes. For other kinds, the keyframe id and vehicle mesh
                // are cleared.
                if (this.game.levelData.kind == 3) {
                    this.game.loadCheckpoints(this.game.levelData.checkpointsId);
                } else {
                    this.game.levelData.checkpointsId = -1;
                    this.game.renderer3d.checkpointMesh = null;
                }
                
                if (this.levelData.kind == 4) {
                    if (this.levelData.worldIndex == 1) {
                        this.loadEndSpot(870);
                    } else if (this.levelData.worldIndex == 4) {
                        this.loadEndSpot(887);
                    } else {
                        this.loadEndSpot(904);
                    }
                }
                break;
                
            case 8:                
                for (int i = 0; i < 4; i++) {
                    if (this.racers[i] == null) {
                        this.racers[i] = new Car(this);
                    }
                    this.racers[i].reset(i);
                    this.racers[i].setPath(this.pathA, this.pathACount, this.pathAAverage, this.pathABaseCount);
                    this.racers[i].placeOnTrack();
                    this.racers[i].wrecked = true;
                }
                
                int retiredCount = 0;
                if (flag != -1) {
                    // Entry [0][0] of the flag's anim table is a count. Entries [0][1..count] are
                    // durabilities for player cars 1..count. Car 0 is never damageable here.
                    retiredCount = LookupTables.kindData[flag][0][0];
                }
                
                if (this.levelData.kind == 5) {
                    for (int i = 0; i < 4; i++) {
                        if (0 < i && i <= retiredCount) {
                            this.racers[i].setDurability(LookupTables.kindData[flag][0][i]);
                            this.racers[i].damageable = true;
                        }
                    }
                } else if (this.levelData.kind == 6) {
                    this.racers[0].setDurability(LookupTables.kindData[flag][0][1]);
                } else if (this.levelData.kind == 2) {
                    // Kind 2 gives each car its own path, with cars 0 and 1 swapped relative to
                    // kind 4.
                    this.racers[0].setPath(this.pathB, this.pathBCount, this.pathBAverage, this.pathBBaseCount);
                    this.racers[1].setPath(this.pathA, this.pathACount, this.pathAAverage, this.pathABaseCount);
                    this.racers[2].setPath(this.pathC, this.pathCCount, this.pathCAverage, this.pathCBaseCount);
                    this.racers[3].setPath(this.pathD, this.pathDCount, this.pathDAverage, this.pathDBaseCount);
                } else if (this.levelData.kind == 4) {
                    this.racers[0].setPath(this.pathA, this.pathACount, this.pathAAverage, this.pathABaseCount);
                    this.racers[1].setPath(this.pathB, this.pathBCount, this.pathBAverage, this.pathBBaseCount);
                    this.racers[2].setPath(this.pathC, this.pathCCount, this.pathCAverage, this.pathCBaseCount);
                    this.racers[3].setPath(this.pathD, this.pathDCount, this.pathDAverage, this.pathDBaseCount);
                }
                this.ghostCars[0] = new Car(this);
                this.ghostCars[0].reset(4);
                // The ghost car always exists, held with targetSpeed 0. When this is not a ghost race
                // it stays wrecked and ghostCar takes the selected index.
                this.ghostCars[0].targetSpeed = 0;
                this.ghostCars[0].replayIndex = 0;
                if (this.ghostRace) {
                	this.ghostCars[0].wrecked = false;
                	this.ghostCars[0].appearance.setSkin(this.ghostCar);
                	this.ghostCars[0].applyModeSpeed();
                	this.ghostCars[0].ghost = true;
                	this.ghostCars[0].mass = 200;
                	this.ghostCars[0].wrecked = false;
                	this.ghostCars[0].onShortcut = true;
                	this.ghostCars[0].replayIndex = 0;
                	this.ghostCars[0].setPath(this.pathA, this.pathACount, this.pathAAverage, this.pathABaseCount);
                	this.ghostCars[0].placeOnTrack();
                	this.ghostCars[0].node = 0;
                } else {
                	this.ghostCars[0].wrecked = true;
                	this.ghostCar = this.levelData.playerCarIndex;
                }
                // The ghost's position starts from its recorded start x, z and y.
                this.ghostSampleTime = 0;
                this.ghostX = this.ghostStartX;
                this.ghostZ = this.ghostStartZ;
                this.ghostY = this.ghostStartY;
                this.ghostClock = 0;
                
                // Kind 2 places each car on the first node of its own path, converted from path
                // scale with << 4.
                if (this.levelData.kind == 2) {
                    this.racers[0].posX = this.pathB[0] << 4;
                    this.racers[0].posZ = this.pathB[1] << 4;
                    this.racers[1].posX = this.pathA[0] << 4;
                    this.racers[1].posZ = this.pathA[1] << 4;
                    this.racers[2].posX = this.pathC[0] << 4;
                    this.racers[2].posZ = this.pathC[1] << 4;
                    this.racers[3].posX = this.pathD[0] << 4;
                    this.racers[3].posZ = this.pathD[1] << 4;
                }
                
                // On track 0 with car 0, player cars 1 to 3 and pursuerCars 0 to 1 are linked into one
                // towedBy/trailer chain. Car 0 stands alone, and only pursuerCars[0] is damageable.
                if (this.levelData.worldIndex == 0 && this.levelData.raceIndex == 0) {
                    this.racers[0].towedBy = null;
                    this.racers[0].trailer = null;
                    this.racers[1].towedBy = null;
                    this.racers[1].trailer = this.racers[2];
                    this.racers[2].towedBy = this.racers[1];
                    this.racers[2].trailer = this.racers[3];
                    this.racers[3].towedBy = this.racers[2];
                    this.racers[3].trailer = this.pursuerCars[0];
                    this.pursuerCars[0].towedBy = this.racers[3];
                    this.pursuerCars[0].trailer = this.pursuerCars[1];
                    this.pursuerCars[1].towedBy = this.pursuerCars[0];
                    this.pursuerCars[1].trailer = null;
                    this.racers[0].damageable = false;
                    this.racers[1].damageable = false;
                    this.racers[2].damageable = false;
                    this.racers[3].damageable = false;
                    this.pursuerCars[0].damageable = true;
                    this.pursuerCars[1].damageable = false;
                }
                
                for (int j = 0; j < 3; j++) {
                    this.rivalCars[j].setPath(this.pathA, this.pathACount, this.pathAAverage, this.pathABaseCount);
                    this.rivalCars[j].wrecked = true;
                    this.rivalCars[j].stopped = true;
                    this.rivalCars[j].mass = 112;
                }
                
                for (int j = 0; j < 3; j++) {
                    this.pursuerCars[j].wrecked = true;
                    this.pursuerCars[j].isPursuer = true;
                    
                    if (this.levelData.cameraPathId != -1 && this.pursuerCars[j].towedBy == null) {
                        this.pursuerCars[j].appearance.setSkin(-1);
                    } else if (this.pursuerCars[j].towedBy != null) {
                        // pursuerCars cars with a towedBy rejoin the track. The skin is 34 when the car
                        // also has a trailer and 0 when it is last in line. A car without a
                        // towedBy gets skin -1, but only when cameraPathId is set.
                        this.pursuerCars[j].appearance.setSkin(this.pursuerCars[j].trailer != null ? 34 : 0);
                        this.pursuerCars[j].wrecked = this.pursuerCars[j].isPursuer = false;
                    }
                }
                break;
                
            case 9:
                this.resetBlocks();
                this.racers[0].isPlayer = true;
                this.racers[0].wrecked = false;
                this.racers[0].mass = 128;
                this.racers[0].appearance.setSkin(this.levelData.playerCarIndex);
                this.racers[0].applyModeSpeed();
                break;
                
            case 10:
            case 11:
            case 12:
                if (this.levelData.rivalCount > 0) {
                    // Phases 10, 11 and 12 map to player cars 1, 2 and 3. Only cars up to
                    // rivalCount are used, and each takes its skin from choice idx - 1 of group
                    // 1. With rivalCount 2, phase 12 does nothing.
                    int idx = this.loadingStep - 10 + 1;
                    if (idx < this.levelData.rivalCount + 1) {
                        this.racers[idx].isPlayer = false;
                        this.racers[idx].wrecked = false;
                        this.racers[idx].appearance.setSkin(this.game.levelData.getChoiceValue(1, idx - 1));
                        this.racers[idx].applyModeSpeed();
                    }
                } else if (this.levelData.aiCarCount > 0) {
                    // Without a target count, phase 10 + i marks player car i + 1 as non-player and
                    // wrecked. The skin goes to rivalCars[i], not to the player car.
                    int i = this.loadingStep - 10;
                    if (i < this.levelData.aiCarCount) {
                        this.racers[i + 1].isPlayer = false;
                        this.racers[i + 1].wrecked = true;
                        this.rivalCars[i].appearance.setSkin(this.game.levelData.getChoiceValue(1, i));
                    }
                }
                break;
                
            case 13:
                for (int i = 0; i < 4; i++) {                	
                    this.racers[i].appearance.setDetailLevel(1);
                    // Cars without a variant skip all setup copying, including the drift values
                    // and the pink slip mark.
                    if (this.racers[i].appearance.variant != null) {
                        // Kinds 0, 5 and 6 take nitro times from the standard setup (standardSetups), as
                        // kind 3 does below. Kind 1 uses the drift setup (driftSetups). Kinds 2 and 4
                        // use the gear setup (gearSetups), copy 5 gears of rpm limits, and set
                        // specialMode.
                        if (this.levelData.kind == 0 || this.levelData.kind == 5 || this.levelData.kind == 6) {
                            this.racers[i].nitroDuration = this.racers[i].appearance.carManager.standardSetups[this.racers[i].appearance.variant.standardSetupIndex].nitroDuration;
                            this.racers[i].nitroRecharge = this.racers[i].appearance.carManager.standardSetups[this.racers[i].appearance.variant.standardSetupIndex].nitroRecharge;
                        }

                        if (this.levelData.kind == 3) {
                            this.racers[i].nitroDuration = this.racers[i].appearance.carManager.standardSetups[this.racers[i].appearance.variant.standardSetupIndex].nitroDuration;
                            this.racers[i].nitroRecharge = this.racers[i].appearance.carManager.standardSetups[this.racers[i].appearance.variant.standardSetupIndex].nitroRecharge;
                        } else if (this.levelData.kind == 1) {
                            this.racers[i].nitroDuration = this.racers[i].appearance.carManager.driftSetups[this.racers[i].appearance.variant.driftSetupIndex].nitroDuration;
                            this.racers[i].nitroRecharge = this.racers[i].appearance.carManager.driftSetups[this.racers[i].appearance.variant.driftSetupIndex].nitroRecharge;
                        } else if (this.levelData.kind == 2 || this.levelData.kind == 4) {
                            this.racers[i].specialMode = true;
                            this.racers[i].nitroDuration = this.racers[i].appearance.carManager.gearSetups[this.racers[i].appearance.variant.gearSetupIndex].nitroDuration;
                            this.racers[i].nitroRecharge = this.racers[i].appearance.carManager.gearSetups[this.racers[i].appearance.variant.gearSetupIndex].nitroRecharge;

                            for (int m = 0; m < 5; m++) {
                                this.racers[i].gearRpmMin[m] = this.racers[i].appearance.carManager.gearSetups[this.racers[i].appearance.variant.gearSetupIndex].rpmMin[m];
                                this.racers[i].gearRpmLimit[m] = this.racers[i].appearance.carManager.gearSetups[this.racers[i].appearance.variant.gearSetupIndex].rpmLimit[m];
                                this.racers[i].gearRpmMax[m] = this.racers[i].appearance.carManager.gearSetups[this.racers[i].appearance.variant.gearSetupIndex].rpmMax[m];
                                this.racers[i].shiftRpm[m] = this.racers[i].appearance.carManager.gearSetups[this.racers[i].appearance.variant.gearSetupIndex].shiftRpm[m];
                            }
                        }

                        // With both nitro times at 0, nitroState is forced to 3.
                        if (this.racers[i].nitroDuration == 0 && this.racers[i].nitroRecharge == 0) {
                            this.racers[i].nitroState = 3;
                        }

                        this.racers[i].multiplierInterval = this.game.levelData.multiplierInterval;
                        this.racers[i].maxMultiplier = this.game.levelData.maxMultiplier;
                        this.racers[i].driftEndDelay = this.game.levelData.driftEndDelay;
                        this.racers[i].driftCooldown = this.game.levelData.driftCooldown;
                        
                        // The pink slip marks the ghost car when the current entry is blocked,
                        // otherwise the car at pinkSlipSlot. It runs once for each car that has a
                        // variant.
                        if (this.levelData.pinkSlipRace) {
                            Car car = null;
                            int carIdx = 0;
                            if (this.game.levelData.isCurrentGhostRace()) {
                                car = this.game.ghostCars[0];
                            } else {
                                carIdx = this.levelData.pinkSlipSlot;
                                car = this.racers[carIdx];
                            }
                            car.appearance.markerMode = 0;
                        }
                    }
                }
                
                // Car 0 is given detail level 2 after the loop, overriding the level 1 set above.
                this.racers[0].appearance.setDetailLevel(2);
                
                for (int i = 0; i < 4; i++) {
                    this.racers[i].posX = this.camX;
                    this.racers[i].posZ = this.camZ;
                    this.racers[i].posY = 0;
                    this.racers[i].placeOnTrack();
                    
                    if (this.game.levelData.kind == 1) {
                        this.racers[i].driftEnabled = true;
                    }
                }
                
                // Grid offsets run along the heading turned by 0x4000 (heading is first brought
                // down by 8 bits). Both components are negated before use.
                int heading = (this.racers[0].heading >> 8) + 0x4000;
                int sin_h = -interpolateSin(heading);
                int cos_h = -cosine(heading);
                
                // Alternate the start grid to either side of the spawn point
                boolean side = true;
                // Cars fan out on alternating sides of the spawn point, 600 units apart: offsets
                // are 0, -600, +1200 and -1800 for cars 0 to 3. The >> 14 takes off the scale of
                // the sine and cosine values. Example: sin_h = 16384 and offset -600 move posX by
                // -600.
                for (int i = 0; i < 4; i++) {
                    int offset = (side ? i : -i) * 600;
                    this.racers[i].posX = this.camX + (sin_h * offset >> 14);
                    this.racers[i].posZ = this.camZ + (cos_h * offset >> 14);
                    side = !side;
                    this.racers[i].placeOnTrack();
                    this.racers[i].respawnAt(this.racers[i].node);
                }
                
                // Reset camera state
                this.camYaw = this.racers[0].heading;
                this.cameraYaw = this.camYaw;
                this.hud.reset();
                break;
                
            case 14:                
                // Slot layout of both arrays: 0-3 player cars, 4-6 AI cars, 7-9 pursuerCars cars, 10
                // ghost car.
                this.allCars = new Car[11];
                this.carsBySlot = new Car[11];
                for (int i = 0; i < 4; i++) this.allCars[i] = this.racers[i];
                for (int i = 0; i < 3; i++) this.allCars[i + 4] = this.rivalCars[i];
                for (int i = 0; i < 3; i++) this.allCars[i + 4 + 3] = this.pursuerCars[i];
                this.allCars[10] = this.ghostCars[0];
                
                for (int i = 0; i < 4; i++) this.carsBySlot[i] = this.racers[i];
                for (int i = 0; i < 3; i++) this.carsBySlot[i + 4] = this.rivalCars[i];
                for (int i = 0; i < 3; i++) this.carsBySlot[i + 4 + 3] = this.pursuerCars[i];
                this.carsBySlot[10] = this.ghostCars[0];
                
                for (int i = 0; i < 3; i++) {
                    // Only pursuerCars cars linked into a chain stay active.
                    this.pursuerCars[i].wrecked = this.pursuerCars[i].towedBy != null ? false : true;
                }
                
                this.updateCheckpointCamera(100);
                this.updateCameraTransform(100);
                
                if (this.ghostRace) {
                	this.game.ghostSampleTime = 0;
                	this.ghostCars[0].replayIndex = 0;
                	this.game.ghostX = this.game.ghostStartX;
                	this.game.ghostZ = this.game.ghostStartZ;
                	this.game.ghostY = this.game.ghostStartY;
                }
                
                this.buildSegmentLengths();
                break;
                
            case 15:
                if (this.game.levelData.kind == 2 || this.game.levelData.kind == 4) {
                	// Gear speed thresholds are 5, 15, 30, 45, 75 and 100 percent of car 0's
                	// targetSpeed, using truncating integer division. Example: targetSpeed 2000
                	// gives 100, 300, 600, 900, 1500 and 2000.
                	this.gearSpeeds[0] = this.racers[0].targetSpeed * 5 / 100;
                	this.gearSpeeds[1] = this.racers[0].targetSpeed * 15 / 100;
                	this.gearSpeeds[2] = this.racers[0].targetSpeed * 30 / 100;
                	this.gearSpeeds[3] = this.racers[0].targetSpeed * 45 / 100;
                	this.gearSpeeds[4] = this.racers[0].targetSpeed * 75 / 100;
                	this.gearSpeeds[5] = this.racers[0].targetSpeed * 100 / 100;
                }
                
                // An active level runs with no AI cars.
                if (this.levelData.active) {
                    this.levelData.aiCarCount = 0;
                    this.levelData.hasBonus = false;
                }
                
                this.startCutScene(0, null, 1);
                this.setSceneAnchorNode(0);
                this.boostTimer = 0;
                this.boostTime = 0;
                this.spinDirection = 0;
                this.game.screenTime = 0;
                break;
                
            case 16:
                // Decrementing here cancels the increment at the end of the method, so phase 16
                // repeats on every call and the switch to the finished branch at 17 happens only
                // when loadingStep is changed outside this method.
                this.loadingStep--;
                break;

            default:
                break;
        }
        
        // Each call runs exactly one phase and then steps to the next, so loading is spread over
        // many calls. Phases 10 to 12 rely on this to set up one opponent each.
        this.loadingStep++;
        // briefingStep is cleared after every phase. Any value tested at 17 or above must therefore be set
        // between calls.
        this.briefingStep = 0;
        System.gc();
    }

    /*
     * A single screen draws the loading and briefing pages and steps the race. screenWidth and screenHeight are
     * static, so every layout here scales from them.
     */


    // Draws the loading progress bar, then the briefing pages, then the race objective.
    private void drawLoading() {
        GameText inner = game.gameText;
        setClip(0, 0, screenWidth, screenHeight);
        fillRect(0, 0, screenWidth, screenHeight, 0);
        int barHeight = (int)((float)screenHeight * 0.04F);
        int barWidth = (int)((float)screenWidth * 0.8F);
        int y = (int)((float)screenHeight - (float)screenHeight * 0.1F);
        int x = (int)((float)screenWidth * 0.1F);
        int progressBarHeight = (int)((float)screenHeight * 0.02F);
        int progressBarFullWidth = (int)((float)screenWidth * 0.78F);
        int progressWidth = (int)((float)screenWidth * 0.78F);
        // The shift binds looser than the minus, so this centres the inner bar: (barHeight -
        // progressBarHeight) / 2. With screenHeight 320 that is 288 + (12 - 6) / 2 = 291.
        int progressY = y + (barHeight - progressBarHeight >> 1);
        int progressX = x + (barWidth - progressBarFullWidth >> 1);

        if (loadingStep < 17) {
            int bar_label_y = y - game.hintFont.getLineHeight();
            if (loadingStep == 16) {
                bodyFont.drawWrapped(inner.strings[67], 0, inner.strings[67].length(), screenWidth, screenWidth >> 1, bar_label_y, 1, 0, -1, -1);
            } else {
                bodyFont.drawString(inner.strings[46], 0, inner.strings[46].length(), screenWidth >> 1, bar_label_y, 1);
                fillRect(x - 1, y - 1, barWidth + 2, barHeight + 2, 0xFA800B);
                fillRect(x, y, barWidth, barHeight, 0);

                if (loadingStep >= 15) {
                    fillRect(progressX, progressY, progressBarFullWidth, progressBarHeight, 0xFA800B);
                }
                else if (loadingStep > 0 && loadingStep <= 13) {
                    // Steps 1..13 fill in proportion. With screenWidth 240, step 6 fills 6 * 187 / 13 =
                    // 86 pixels. A step of 0 or below leaves the bar empty.
                    fillRect(progressX, progressY, loadingStep * progressWidth / 13, progressBarHeight, 0xFA800B);
                }
                else if (loadingStep > 0) {
                    // Both widths are 0.78 of screenWidth, so step 14 draws progressWidth unchanged.
                    int animatedWidth = progressWidth + loadingStep * (progressBarFullWidth - progressWidth) / 15;
                    if (animatedWidth > progressBarFullWidth) {
                        animatedWidth = progressBarFullWidth;
                    }
                    fillRect(progressX, progressY, animatedWidth, progressBarHeight, 0xFA800B);
                }
            }

            game.titleFont.drawString(inner.strings[303], 0, inner.strings[303].length(), screenWidth - 2, 10, 2);
            // Each level kind has three consecutive labels, and tipIndex picks one of them.
            // For example, kind 2 with index 1 gives string 178.
            int progressLabelIndex = 171 + this.levelData.kind * 3 + tipIndex;
            int progressText_y = 10 + (wideFont.getLineHeight() << 1);
            bodyFont.drawWrapped(inner.strings[progressLabelIndex], 0, inner.strings[progressLabelIndex].length(), screenWidth, screenWidth >> 1, progressText_y, 1, 0, -1, -1);
        } else if (briefingStep < 3) {
            inner.drawBottomBar();
            inner.drawSoftKey(0, 0);
            game.wideFont.drawString(inner.strings[307], 0, inner.strings[307].length(), screenWidth - 2, 10, 2);
            int t = this.levelData.worldIndex;
            // Each page is four entries of the track row: three sprite ids, where the second and
            // third may be -1, followed by a string index.
            int id1 = (briefingPages[t][briefingOffset + 0]);
            int id2 = (briefingPages[t][briefingOffset + 1]);
            int id3 = (briefingPages[t][briefingOffset + 2]);
            int ti = (briefingPages[t][briefingOffset + 3]);
            drawSprite(id1, (screenWidth >> 1) - (spriteWidth(id1) >> 1), 48);
            if (id2 != -1) {
                drawSprite(id2, (screenWidth >> 1) - (spriteWidth(id2) >> 1), 44);
            }
            if (id3 != -1) {
                drawSprite(id3, (screenWidth >> 1) - (spriteWidth(id3) >> 1), 44);
            }
            bodyFont.drawWrapped(inner.strings[ti], 0, inner.strings[ti].length(), screenWidth, screenWidth >> 1, 138, 1, 0, -1, -1);
        } else {
            inner.drawBottomBar();
            inner.drawSoftKey(0, 0);
            game.titleFont.drawString(inner.strings[305], 0, inner.strings[305].length(), screenWidth >> 1, 5, 1);
            int titleIndex = 0;
            int subtitleIndex = 77;
            if (this.levelData.kind == 0) {
                titleIndex = 156;
                subtitleIndex = this.levelData.prizeRace ? 85 : 84;
            } else if (this.levelData.kind == 1) {
                titleIndex = 158;
                subtitleIndex = this.levelData.prizeRace ? 87 : 86;
            } else if (this.levelData.kind == 2) {
                titleIndex = 160;
                subtitleIndex = this.levelData.prizeRace ? 83 : 82;
            } else if (this.levelData.kind == 4) {
                titleIndex = 162;
                subtitleIndex = this.levelData.prizeRace ? 79 : 78;
            } else if (this.levelData.kind == 3) {
                titleIndex = 164;
                subtitleIndex = this.levelData.prizeRace ? 81 : 80;
            } else if (this.levelData.kind == 5) {
                titleIndex = 168;
                subtitleIndex = this.levelData.prizeRace ? 77 : 76;
            } else if (this.levelData.kind == 6) {
                titleIndex = 166;
                subtitleIndex = this.levelData.prizeRace ? 89 : 88;
            }

            game.largeFont.drawString(inner.strings[subtitleIndex], 0, inner.strings[subtitleIndex].length(), screenWidth >> 1, 20, 1);
            game.wideFont.getLineHeight();
            game.menuFont.getLineHeight();
            int destY = screenHeight >> 2;
            int textHeight = largeFont.drawWrapped(inner.strings[titleIndex], 0, inner.strings[titleIndex].length(), screenWidth - 10 - 10, screenWidth >> 1, destY, 1, 0, -1, -1);

            // Kind 4 never shows the lap line, and a lapCount of 0 hides it for the other kinds.
            if (levelData.kind != 4) {
                if (game.levelData.lapCount != 0) {
                    int subtitleY = textHeight + game.hintFont.getLineHeight();
                    game.textBuffer = "";
                    game.textBuffer += inner.strings[192];
                    game.textBuffer += game.levelData.lapCount;
                    bodyFont.drawWrapped(textBuffer, 0, textBuffer.length(), screenWidth, screenWidth >> 1, subtitleY, 1, 0, -1, -1);
                }
            }
        }

        if (exitCounter > 0) {
            repaintNow();
            indicatorDrawn = true;
        }

        // startLoading sets loadingStep to -2, so it counts back up to 0 over two draws.
        if (loadingStep < 0) {
            loadingStep++;
        }
    }

    // Releases the sprites of the current briefing page and acquires those of the next one.
    private void advanceBriefingPage() throws Exception {
        int t = this.levelData.worldIndex;
        // A briefingOffset of 0 means no page has been shown yet, so there is nothing to release.
        if (briefingOffset > 0) {
            int id1 = (briefingPages[t][briefingOffset + 0]);
            int id2 = (briefingPages[t][briefingOffset + 1]);
            int id3 = (briefingPages[t][briefingOffset + 2]);
            releaseImageRef(id1);
            if (id2 != -1) {
                releaseImageRef(id2);
            }
            if (id3 != -1) {
                releaseImageRef(id3);
            }
        }

        // Pages start at offset 1 and step by 4, giving 1, 5, 9, and so on. With baseline 3,
        // offset 13 fails the check below, so nothing more is acquired.
        briefingOffset = briefingOffset == 0 ? 1 : briefingOffset + 4;
        if (briefingOffset < briefingPageCount * 4) {
            int id1 = (briefingPages[t][briefingOffset + 0]);
            int id2 = (briefingPages[t][briefingOffset + 1]);
            int id3 = (briefingPages[t][briefingOffset + 2]);
            acquireImageRef(id1, false);
            if (id2 != -1) {
                acquireImageRef(id2, false);
            }
            if (id3 != -1) {
                acquireImageRef(id3, false);
            }
        }
    }

    private void startLoading() throws Exception {
        repaintNow();
        loadingStep = -2;
        heldKeys = 0;
        pauseRequestPending = false;
        exitCounter = 0;
        indicatorDrawn = false;
        // This chooses which of the three per-kind loading labels drawLoading shows.
        tipIndex = Math.abs(nextRandom()) % 3;
    }

    private void handleRaceKeyPress(int keyFlags) throws Exception {
        // All keys are ignored until screenTime reach 400.
        if (screenTime < 400) {
            return;
        }
        // Keys 0x80 and 0x200 change state at once and are never added to heldKeys.
        if ((keyFlags & 0x80) == 128 || (keyFlags & 0x0200) == 512) {
            repaintNow();
            requestPause();
            return;
        }
        // These bits stay set until handleRaceKeyRelease clears them.
        heldKeys |= keyFlags;
        if (game.levelData.kind == 2 || this.levelData.kind == 4) {
            // This takes effect only while shiftReady is set, so shiftRequested is set once per
            // ready.
            if (((keyFlags & 0x0001) == 1 || (keyFlags & 0x40000) == 262144) && shiftReady) {
                shiftRequested = true;
                shiftReady = false;
            }
        }

        if (this.levelData.kind == 4 && game.activeTrigger != -1) {
            // The sixth entry of each six-int checkpoint record is compared with
            // cutToPoint.
            int lastPreset = game.cutTriggers[game.activeTrigger * 6 + 5];
            // The side is chosen only once, in bit order, so a lower bit wins when several are
            // set. If no listed bit is set, it stays -1.
            if (game.cutToPoint >= lastPreset - 1 && promptAnswer == -1) {
                if ((heldKeys & 0x20000) != 0) {
                    promptAnswer = 0;
                } else if ((heldKeys & 0x80000) != 0) {
                    promptAnswer = 1;
                } else if ((heldKeys & 0x100000) != 0) {
                    promptAnswer = 2;
                } else if ((heldKeys & 0x400000) != 0) {
                    promptAnswer = 3;
                } else if ((heldKeys & 0x800000) != 0) {
                    promptAnswer = 4;
                } else if ((heldKeys & 0x1000000) != 0) {
                    promptAnswer = 5;
                } else {
                    if ((heldKeys & 0x2000000) == 0) {
                        return;
                    }

                    promptAnswer = 6;
                }
            }
        }
    }

    private void handleRaceKeyRelease(int keyFlags) {
        heldKeys &= ~keyFlags;
    }

    /**
     * Exceptions from the state calls are swallowed, so a failure leaves whatever state was
     * reached.
     */
    private void prepareMenuMusic() {
        try {
            unloadSound(609);
            // Only state 609 is entered while soundLevel is 0 or below.
            if (soundLevel <= 0) {
                return;
            }

            loadSound(612);
            // Flag bit 4096 decides whether state 612 is flagged or reset.
            if ((gameMode & 4096) == 0) {
                game.resetState(612);
            } else {
                game.playSound(612);
            }
        } catch (Exception e) {
        }

    }

    private void prepareRaceMusic() {
        stopSound(612);
        unloadSound(612);
        try {
            loadSound(609);
        } catch (Exception e) {
        }

    }

    // Advances the race simulation by the given time step.
    private void updatePhysics(int dt) throws Exception {
        if (boostTime > 0) {
            boostTime -= dt;
            if (boostTime < 0) {
                boostTime = 0;
            }
        }

        if (boostTimer > 0 || spinDirection != 0) {
            // While a boost or spin is running, the rest of the step runs at a third of its
            // length, e.g. 60 becomes 20. A step under 3 becomes 0, which skips the whole car
            // simulation below.
            dt /= 3;
            boostTimer -= dt;
            if (boostTimer < 0) {
                boostTimer = 0;
            }

            applyCameraMode();
        }

        if (phase == 1 && (cheatFlags & 8) == 0) {
            raceTime += dt;
            // Integer division truncates toward zero, so secondsLeft first reaches 0 once
            // raceTime passes 4000, not 5000. For example, 4500 gives 0 and 4000 gives 1.
            int secondsLeft = (5000 - raceTime) / 1000;
            if (secondsLeft <= 0) {
                raceClock += dt;
                // In kind 3 the race ends with cancelled once checkpointTimeLeft drains below zero.
                if (game.levelData.kind == 3) {
                    game.checkpointTimeLeft -= dt;
                    if (game.checkpointTimeLeft < 0) {
                        game.checkpointTimeLeft = 0;
                        this.levelData.timeUp = true;
                        this.racers[0].finishPlace = 4;
                        if (this.levelData.pinkSlipRace) {
                            this.racers[this.levelData.pinkSlipSlot].finishPlace = 1;
                        }

                        game.finishRace();
                    }
                }
            }
        }

        toggleCameraMode();
        if (dt != 0) {
            // This is a 16.16 fixed-point reciprocal of the step, e.g. a step of 40 gives 1638.
            // The enclosing check keeps it from dividing by zero.
            int inverseStep = 65536 / dt;

            // insertion sort of allCars by descending nodeOffset
            for (int i = 9; i >= 0; --i) {
                // Entries i+1..10 are already in descending order, so every pass extends the
                // sorted tail by one. Ties keep their order because the comparison is strict. This
                // needs exactly 11 cars.
                int lead = this.allCars[i].nodeOffset;
                Car car = this.allCars[i];
                int j = i;
                while (this.allCars[j + 1].nodeOffset > lead) {
                    this.allCars[j] = this.allCars[j + 1];
                    if (++j >= 10) {
                        break;
                    }
                }

                this.allCars[j] = car;
            }

            for (int i = 0; i < 11; ++i) {
                this.carsBySlot[i].integrate(dt);
            }

            // The cars stay frozen with all motion zeroed until the countdown reaches 4000, which
            // matches the point where raceClock starts counting above.
            if (raceTime < 4000) {
                for (int i = 0; i < 11; ++i) {
                    this.allCars[i].speed = 0;
                    this.allCars[i].velX = 0;
                    this.allCars[i].velZ = 0;
                    this.allCars[i].pitchVel = 0;
                    this.allCars[i].rollVel = 0;
                    this.allCars[i].yawVel = 0;
                    this.allCars[i].velY = 0;
                }
            } else {
                for (int i = 0; i < 11; ++i) {
                    if (!this.carsBySlot[i].ghost && !this.carsBySlot[i].wrecked) {
                        this.carsBySlot[i].update(dt, inverseStep);
                    } else if (!this.carsBySlot[i].ghost) {
                        // A wrecked car that is not the ghost gets the lowest possible offset, so
                        // the next sort moves it to the end of allCars.
                        this.carsBySlot[i].nodeOffset = -2147483648;
                    }
                }

                if (this.ghostRace) {
                    game.ghostCars[0].node = game.ghostCars[0].findNearestNode();
                    this.ghostCars[0].gapToPlayer = game.racers[0].node - this.ghostCars[0].node;
                    this.ghostCars[0].updateTrackProgress(dt);
                }
            }

            for (int i = 0; i < 11; ++i) {
                if (!this.allCars[i].wrecked && !this.allCars[i].ghost && this.allCars[i].hiddenTime <= 2000) {
                    for (int j = i + 1; j < 11; ++j) {
                        // Each unordered pair is tested once. Both cars must be running with
                        // hiddenTime at most 2000, and at least one must be outside a
                        // towedBy/trailer chain. A car with a towedBy but no trailer is never
                        // tested. The distance check is a 1500 box on X and Z, not a radius.
                        if (!this.allCars[j].wrecked && !this.allCars[j].ghost && this.allCars[j].hiddenTime <= 2000
                                && (this.allCars[i].towedBy == null && this.allCars[i].trailer == null || this.allCars[j].towedBy == null && this.allCars[j].trailer == null)
                                && (this.allCars[i].towedBy == null || this.allCars[i].trailer != null)
                                && (this.allCars[j].towedBy == null || this.allCars[j].trailer != null)
                                && Math.abs(this.allCars[i].posX - this.allCars[j].posX) < 1500
                                && Math.abs(this.allCars[i].posZ - this.allCars[j].posZ) < 1500) {
                            this.allCars[i].collide(this.allCars[j], dt, inverseStep);
                        }
                    }
                }
            }

            if (!game.levelData.active) {
                spawnRivals(dt);
                updatePursuers();
            }

            for (int i = 0; i < 11; ++i) {
                this.carsBySlot[i].updateSuspension(dt, inverseStep);
            }

            for (int i = 0; i < 11; ++i) {
                this.carsBySlot[i].followHitch(dt);
            }

            // Recording and playback happen only after the start countdown and only while the
            // ghost car is active.
            if (raceTime > 4000 && this.ghostRace) {
                if ((this.ghostFlags & 1) != 0) {
                    this.ghostCars[0].playReplay(dt);
                }

                if ((this.ghostFlags & 2) != 0) {
                    this.racers[0].recordReplay(dt);
                }
            }
        }

        if (phase == 1) {
            int noAiNearby = 1;
            // The stall timer only grows while the player and at least one live AI car within 2500
            // are both slower than 6000.
            if (Math.abs(this.racers[0].speed) < 6000) {
                for (int i = 0; i < game.levelData.aiCarCount; ++i) {
                    if (!this.rivalCars[i].wrecked && this.rivalCars[i].cameraDistance < 2500 && Math.abs(this.rivalCars[i].speed) < 6000) {
                        noAiNearby = 0;
                        this.racers[0].idleTime += dt;
                        break;
                    }
                }
            }

            if (this.racers[0].idleTime > 0) {
                if (noAiNearby != 0) {
                    // With no AI car nearby, a timer between 1000 and 4000 keeps running.
                    // Otherwise it resets, and the message is shown only if it had passed 1000.
                    if (this.racers[0].idleTime > 1000 && this.racers[0].idleTime < 4000) {
                        this.racers[0].idleTime += dt;
                    } else {
                        if (this.racers[0].idleTime > 1000) {
                            game.showHudMessage(game.gameText.strings[299], false);
                        }

                        this.racers[0].idleTime = 0;
                    }
                }

                if (this.racers[0].idleTime > 1000) {
                    // The shown count is (5000 - idleTime) / 1000 + 1, so 2500 shows 3. Past 5000
                    // the race ends and the player respawns at their current node.
                    game.showHudMessage(new StringBuffer().append(game.gameText.strings[300]).append(" ").append((5000 - this.racers[0].idleTime) / 1000 + 1).toString(), false);
                    if (this.racers[0].idleTime > 5000) {
                        for (int i = 0; i < game.levelData.aiCarCount; ++i) {
                            this.rivalCars[i].aiMode = 4;
                        }

                        this.levelData.raceFailed = true;
                        game.startCutScene(2, null, 4);
                        setSceneAnchorNode(this.racers[0].node);
                        game.enterPhase(6);
                    }
                }
            }
        }

        updateCheckpointCamera(dt);
        updateCameraTransform(dt);
        findNearestNavNode();
        float[] matrix = new float[16];
        cameraTransform.get(matrix);
        // Elements 2, 6 and 10 of the row-major M3G matrix form its third column. Each is
        // truncated to an integer and then shifted into 16.16 fixed point.
        particleSystem.setViewDirection((int)matrix[2] << 16, (int)matrix[6] << 16, (int)matrix[10] << 16);
        particleSystem.update(dt);
        if (phase == 1) {
            int position = 1;
            if (game.levelData.isCurrentGhostRace()) {
                if (this.ghostCars[0].gapToPlayer < 0) {
                    position++;
                } else if (ghostCars[0].gapToPlayer == 0 && this.racers[0].nodeProgress < this.ghostCars[0].nodeProgress) {
                    position++;
                }
            } else {
                for (int i = 1; i < game.levelData.rivalCount + 1; ++i) {
                    // A rival counts as ahead when its gapToPlayer is negative, or its finishPlace
                    // is positive, or it is level with the player and has a higher nodeProgress.
                    if (this.racers[i].gapToPlayer >= 0 && this.racers[i].finishPlace <= 0 && (this.racers[i].gapToPlayer != 0 || this.racers[0].nodeProgress >= this.racers[i].nodeProgress)) {
                        continue;
                    }

                    ++position;
                }

                // A smaller number is a better place, so the trigger fires only when the player
                // has gained a position.
                if (this.racePosition > position) {
                    game.scoring.trigger(2);
                }
            }

            // This is the position computed on this step.
            this.racePosition = position;
            if (this.levelData.kind == 5) {
                for (int i = 1; i < game.levelData.rivalCount + 1; ++i) {
                    if (this.racers[i].finishPlace > 0) {
                        this.racePosition = 2;
                        this.racers[0].finishPlace = 2;
                        finishRace();
                    }
                }
            } else if (this.racers[0].finishPlace > 0) {
                finishRace();
            }
        }

        updateRaceState(dt);
        if (this.levelData.kind == 2) {
            if (this.racers[0].onShortcut) {
                return;
            }

            // Kinds 2 and 4 give paths A and B to the first two cars in opposite orders. A
            // player on its own path skips every path assignment, including those for cars 2 and 3.
            this.racers[0].setPath(this.pathB, this.pathBCount, this.pathBAverage, this.pathBBaseCount);
            this.racers[1].setPath(this.pathA, this.pathACount, this.pathAAverage, this.pathABaseCount);
        } else if (game.levelData.kind == 4) {
            if (this.racers[0].onShortcut) {
                return;
            }

            this.racers[0].setPath(this.pathA, this.pathACount, this.pathAAverage, this.pathABaseCount);
            this.racers[1].setPath(this.pathB, this.pathBCount, this.pathBAverage, this.pathBBaseCount);
        } else {
            return;
        }
        this.racers[2].setPath(this.pathC, this.pathCCount, this.pathCAverage, this.pathCBaseCount);
        this.racers[3].setPath(this.pathD, this.pathDCount, this.pathDAverage, this.pathDBaseCount);
    }

    
    private void updateRaceState(final int elapsed) {
        // Only kinds 2 and 4 leave the switch and reach the end check and rev model below. Every
        // other kind returns inside it.
        switch (this.game.levelData.kind) {
            case 0: {
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                break;
            }
            case 3: {
                if (raceTime < 4000) {
                    for (int i = 0; i < 11; ++i) {
                        if (game.allCars[i].isPlayer) {
                            // checkpointNodes holds one (node, progress) pair per checkpoint, indexed
                            // by checkpointsPassed * 2.
                            placeCheckpointMarker(i, game.checkpointNodes[game.checkpointsPassed * 2], game.checkpointNodes[game.checkpointsPassed * 2 + 1]);
                            break;
                        }
                    }
                }
                if (game.checkpointsPassed < game.checkpointCount) {
                    for (int j = 0; j < 11; ++j) {
                        if (game.allCars[j].isPlayer) {
                            // A checkpoint counts as passed once the player car is beyond its node,
                            // or on that node with nodeProgress above the stored second value.
                            if ((game.allCars[j].node == game.checkpointNodes[game.checkpointsPassed * 2] && game.allCars[j].nodeProgress > game.checkpointNodes[game.checkpointsPassed * 2 + 1]) || game.allCars[j].node > game.checkpointNodes[game.checkpointsPassed * 2]) {
                               game.lastCheckpointTime = game.raceTime;
                                if (levelData.worldIndex == 3) {
                                    game.checkpointTimeLeft += 22000;
                                }
                                else {
                                    game.checkpointTimeLeft += 17000;
                                }
                                game.scoring.onEvent((short) 6);
                                // After the last checkpoint no look-ahead is computed, since the
                                // next pair would lie past the recorded ones.
                                if (++game.checkpointsPassed == game.checkpointCount) {
                                    return;
                                }
                                placeCheckpointMarker(j, game.checkpointNodes[game.checkpointsPassed << 1], game.checkpointNodes[(game.checkpointsPassed << 1) + 1]);
                                return;
                            }
                            return;
                        }
                    }
                    return;
                }
                return;
            }

            case 4: {
                int timeLeft = 0;

                // This is the time left after the 4000 pre-start offset. For example, timeLimit
                // 60000 with raceTime 65000 leaves -1000, which ends the run.
                if ((timeLeft = game.levelData.timeLimit - (game.raceTime - 4000)) < 0) {
                    canContinue = false;
                    racePosition = 4;
                    game.startCutScene(-1, game.levelData.extraCutscenes[1], 4);
                    game.setSceneAnchorNode(game.racers[0].node);
                    game.enterPhase(6);
                    return;
                }

                if (game.activeTrigger != -1) {
                    if (promptKey == -1) {
                        promptKey = Math.abs(nextRandom()) % 7;
                        // promptStreak stays within 0..5, so 1..3 matches are required; for example,
                        // promptStreak 5 gives (5 >> 1) + 1 = 3.
                        difficulty = (promptStreak >> 1) + 1;
                    }

                    int lastPoint = game.cutTriggers[game.activeTrigger * 6 + 5];


                    // A hit on the target counts one match and clears both values, so a new target
                    // is drawn on the next tick.
                    if (promptAnswer != -1 && promptAnswer == promptKey) {
                        promptAnswer = -1;
                        promptKey = -1;
                        promptHits++;
                    }

                    // Enough matches force cutToPoint up to the threshold, so the block
                    // below resolves this checkpoint on the same tick.
                    if (promptHits >= difficulty) {
                        cutToPoint = lastPoint;
                    }

                    if (cutToPoint >= lastPoint) {
                        // The checkpoint is cleared before applyCameraMode so the camera offsets
                        // are not zeroed by its active-checkpoint branch.
                        activeTrigger = -1;
                        activeTriggerType = -1;
                        applyCameraMode();
                        // promptAnswer equals promptKey here only when a match on this same tick
                        // cleared both to -1, so this failure branch runs whenever the threshold
                        // is reached without a fresh match.
                        if (promptAnswer != promptKey) {
                            currentGear = 0;
                            racers[0].velX = 0;
                            racers[0].velZ = 0;
                            racers[0].updateVectors();
                            racers[0].velY = 0;
                            racers[0].nitroState = 2;
                            maxSpeed = 100;
                            promptStreak = 0;

                            
                            startCutScene(-1, levelData.extraCutscenes[0], 8);
                            placeCarsAfterScene = false;
                            game.sceneCarSlot=0;
                            game.setSceneAnchor(53504, -57344, 0, 0, 0, 8388608);

                            for (int i = 0; i < 11; i++) {
                                game.carsBySlot[i].posY = 0;
                            }
                            game.enterPhase(6);

                            // Both outcomes reset the match counters so the next checkpoint starts
                            // from nothing.
                            promptIndex++;
                            promptHits = 0;
                            promptAnswer = -1;
                            promptKey = -1;
                            cutToPoint = -1;
                            return;
                        } else {
                        	game.scoring.onEvent((short) 5);
                            if (promptStreak < 5) {
                                promptStreak++;
                            }

                            promptIndex++;
                            promptHits = 0;
                            promptAnswer = -1;
                            promptKey = -1;
                            cutToPoint = -1;
                        }
                    }
                }

                break;
            }
            case 5: {
            	
                int type = 0;
                
                for (int i = 0; i < 11; i++) {
                    if (this.allCars[i].damageable) {
                        this.allCars[i].appearance.markerMode = 1;
                        type++;
                    } else {
                        this.allCars[i].appearance.markerMode = -1;
                    }
                }
                
                if (phase == 1 && raceTime > 4000) {

                    // largestGap starts at 0, so only rivals strictly ahead of the player count,
                    // and bestRival stays 0 when none qualify.
                    int largestGap = 0;
                    int bestRival = 0;
                    for (int i = 0; i < 11; i++) {
                        if (!this.allCars[i].isPlayer && !this.allCars[i].wrecked && !this.allCars[i].isPursuer && this.allCars[i].towedBy == null) {
                            int gap =  this.allCars[i].node - this.racers[0].node;
                            if (gap > largestGap) {
                                largestGap = gap;
                                bestRival = i;
                            }
                        }
                    }

                    catchUpTime -= elapsed;

                    // The timer is held above timeLimit unless some rival leads by at least 6
                    // nodes.
                    if (largestGap < 6) {
                        catchUpTime = levelData.timeLimit + 1;
                    }

                    // During this window the leading rival is forced to brake on every tick.
                    if (catchUpTime > 5000 && catchUpTime < 6000) {
                        allCars[bestRival].braking = true;
                        allCars[bestRival].brakeTimer = 1000;
                    }

                    if (catchUpTime < 0) {
                        finishRace();
                        // Set after finishRace because finishRace overwrites racePosition from
                        // finishPlace.
                        racePosition = 2;
                        return;
                    }

                    // type counts damageable cars; with none left the player is marked as winner.
                    if (type == 0) {
                        racers[0].finishPlace = 1;
                        finishRace();
                        return;
                    }

                }
                return;
            }
            default: {
                return;
            }
        }
        // Accumulated damage above 17920 ends the run with no option to continue.
        if (this.racers[0].damage > 17920) {
            this.currentGear = 0;
            this.racers[0].velX = 0;
            this.racers[0].velZ = 0;
            this.racers[0].updateVectors();
            this.promptStreak = 0;
            this.levelData.raceFailed = true;
            this.canContinue = false;
            this.game.startCutScene(2, null, 4);
            this.game.sceneCarSlot = 0;
            this.setSceneAnchorNode(this.racers[0].node);
            this.game.enterPhase(6);
        }
        // rivalNitroFired makes this nitro fire only once.
        if (this.racers[1].speedLevel == 3 && this.racers[1].nitroTime == 0 && !this.rivalNitroFired) {
            this.racers[1].nitroTime = this.racers[1].nitroDuration;
            this.racers[1].nitroState = 1;
            this.rivalNitroFired = true;
        }
        if (this.raceTime < 4000) {
            return;
        }
        // interpolate revs within the current segment from the player's speed
        final int segment = this.currentGear;
        // currentGear never exceeds 4 (see the shift check), so gearSpeeds needs at least 6
        // entries.
        final int startSpeed = this.gearSpeeds[segment];
        final int endSpeed = this.gearSpeeds[segment + 1];
        final int speed = this.racers[0].speed;
        final float span = endSpeed - startSpeed;
        // Equal bounds would divide by zero, so the raw speed offset is used instead.
        if (span == 0.0F) {
            this.gearFraction = speed - startSpeed;
        }
        else {
            // Float division; for example, segment speeds 1000..3000 at speed 2000 give 0.5.
            this.gearFraction = (speed - startSpeed) / span;
        }
        final int revStart = this.racers[0].gearRpmMin[segment];
        final int revEnd = this.racers[0].gearRpmMax[segment];
        if (this.racers[0].rpm >= revEnd + 500) {
            this.racers[0].rpm = revEnd + 500;
            final int pace = this.racers[0].damage / 5;
            // The jitter range widens with damage / 5 in bands of 1000: modulo 5, 10, 15, then
            // 20.
            if (pace < 1000) {
                this.rpmJitter = Math.abs(this.game.nextRandom()) % 5;
            }
            else if (pace < 2000) {
                this.rpmJitter = Math.abs(this.game.nextRandom()) % 10;
            }
            else if (pace < 3000) {
                this.rpmJitter = Math.abs(this.game.nextRandom()) % 15;
            }
            else {
                this.rpmJitter = Math.abs(this.game.nextRandom()) % 20;
            }
        }
        else {
            this.rpmJitter = 0;
        }
        final int revs = this.racers[0].rpm = (int) (this.gearFraction * (revEnd - revStart) + revStart);
        // Integer division comes first, so the gauge moves in steps of 2; for example, revs 8850
        // gives 88 * 2 = 176, the first-segment cap.
        this.rpmGauge = revs / 100 * 2;
        if (segment == 0 && this.rpmGauge >= 176) {
            this.rpmGauge = 176;
            this.rpmJitter = Math.abs(this.game.nextRandom()) % 8;
        }
        // Revs at or over the limit bleed maxSpeed by 5 per tick down to 0. Otherwise it recovers
        // by 5 per tick up to 100.
        if (revs >= this.racers[0].gearRpmLimit[segment]) {
            this.maxSpeed -= 5;
            if (this.maxSpeed < 0) {
                this.maxSpeed = 0;
            }
        }
        else {
            this.maxSpeed += 5;
            if (this.maxSpeed > 100) {
                this.maxSpeed = 100;
            }
        }
        this.shiftReady = revs >= this.racers[0].shiftRpm[segment];
        if (this.racers[0].nitroState == 0 && ((this.heldKeys & 0x100) == 0x100 || (this.heldKeys & 0x200000) == 0x200000)) {
            this.racers[0].nitroTime = this.racers[0].nitroDuration;
            this.racers[0].nitroState = 1;
        }
        // Over-revving above the first segment adds 128 per tick against a constant decay of 8.
        // That is a net +120, so about 150 ticks from zero pass the 17920 check at the top.
        if (revs > revEnd + 500 && segment != 0) {
            this.racers[0].damage += 128;
        }
        this.racers[0].damage -= 8;
        // One gear per request, capped at segment 4. A late shift costs 1536 damage and an early
        // one 1024. Only a shift within 500 of revEnd fires event 9.
        if (this.shiftRequested && this.currentGear < 4) {
            this.shiftReady = false;
            this.shiftRequested = false;
            ++this.currentGear;
            if (revs > revEnd + 500) {
                this.maxSpeed -= (revEnd - revs) / 100;
                this.racers[0].damage += 1536;
                return;
            }
            if (revs < revEnd - 500) {
                this.maxSpeed -= (revEnd - revs) / 100;
                this.racers[0].damage += 1024;
                return;
            }
            this.game.scoring.onEvent((short) 9);
            return;
        }
    }
    
    /**
     * Places the look-ahead marker between a node and the following one. path uses 5 shorts per
     * node, with x at 0, y at 1 and a value copied into triangle at 3.
     */
    private void placeCheckpointMarker(final int car, final int node, final int progress) {
        final int x = game.allCars[car].path[node * 5 + 0] << 4;
        final int y = game.allCars[car].path[node * 5 + 1] << 4;
        if (game.checkpointsPassed + 1 < game.checkpointCount - 1) {
            final int nextX = game.allCars[car].path[(node + 1) * 5 + 0] << 4;
            final int nextY = game.allCars[car].path[(node + 1) * 5 + 1] << 4;
            // (progress >> 9) is a fraction in 32nds, applied by >> 5; for example, progress 8192
            // gives 16/32, half way.
            markerX = ((nextX - x) * (progress >> 9) >> 5) + x;
            markerZ = ((nextY - y) * (progress >> 9) >> 5) + y;
            final SurfacePoint point = new SurfacePoint();
            point.triangle = game.allCars[car].path[(node + 1) * 5 + 3];
            point.x = markerX << 8;
            point.y = -markerZ << 8;
            game.collisionMesh.updateHeight(point);
            markerY = point.height >> 8;
            return;
        }
        // With no following node the marker sits on the node itself and markerY keeps its previous
        // value.
        markerX = x;
        markerZ = y;
    }
    
    /**
     * A negative seq forces the player to a finished state. Seq 0 only ranks the pinkSlipSlot car
     * against the player and returns without advancing. Other values are copied into finishPlace
     * for kinds 0..6.
     */
    private void forceFinish(final int place) {
        if (place < 0) {
            for (int i = 0; i < this.game.levelData.aiCarCount; ++i) {
                this.rivalCars[i].aiMode = 4;
            }
            this.racers[0].damage = 89601;
            this.racers[0].finishPlace = 3;
            this.racers[0].lapCount = this.game.levelData.lapCount;
            if (this.levelData.pinkSlipRace) {
                this.racers[this.levelData.pinkSlipSlot].finishPlace = 1;
            }
        }
        else if (place == 0) {
            if (this.levelData.pinkSlipRace) {
                this.racers[0].finishPlace = this.racePosition;
                final int hi = this.levelData.pinkSlipSlot;
                // The pinkSlipSlot car drops one place if it is behind, or if it is level but has
                // lower nodeProgress.
                if (this.racers[hi].gapToPlayer < 0) {
                    this.racers[hi].finishPlace = this.racePosition - 1;
                }
                else if (this.racers[hi].gapToPlayer == 0 && this.racers[0].nodeProgress < this.racers[hi].nodeProgress) {
                    this.racers[hi].finishPlace = this.racePosition - 1;
                }
            }
            return;
        }
        else {
            switch (this.game.levelData.kind) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6: {
                    this.racers[0].finishPlace = place;
                    this.racers[0].lapCount = this.game.levelData.lapCount;
                    break;
                }
                default: {
                    return;
                }
            }
        }
        this.finishRace();
    }
    
    private void finishRace() {
        if (this.racers[0].driftEndTime != 0L) {
            // 6553 / 65536 is about one tenth; for example, 1000 drift points become 99.
            this.racers[0].driftScore = this.racers[0].driftScore * 6553L >> 16;
            this.racers[0].driftScoreTotal += this.racers[0].driftScore;
            if (this.racers[0].driftScore > this.racers[0].bestDriftScore) {
                this.racers[0].bestDriftScore = (int)this.racers[0].driftScore;
            }
            this.scoring.addScore(0, (int)this.racers[0].driftScore);
        }
        this.game.levelData.restoring = true;

        this.racePosition = this.racers[0].finishPlace;
     
        if (this.levelData.pinkSlipRace) {
            this.canContinue = true;
            if (this.game.levelData.isCurrentGhostRace()) {
                if ((this.ghostFlags & 0x1) != 0x0) {
                    // With bit 0 of ghostFlags set, continuing is allowed only if race time after
                    // the 4000 offset is under ghostDuration.
                    this.canContinue = (this.raceTime - 4000 < this.ghostDuration);
                }
            }
            else if (this.racers[this.levelData.pinkSlipSlot].finishPlace > 0 && this.racePosition > this.racers[this.levelData.pinkSlipSlot].finishPlace) {
                this.canContinue = false;
            }
            if (this.levelData.raceFailed) {
                this.canContinue = false;
            }
        }
        this.startCutScene((this.racePosition == 1) ? 1 : 2, null, 4);
        
        if (levelData.kind == 4) {
        	// 0x400000 is one quarter of the 24-bit heading range that resetRival masks to, the
        	// same offset used there.
        	int dir = (racers[0].path[racers[0].pathEnd * 5 + 2] << 8) + 0x400000;
        	 game.setSceneAnchor(endSpotX, endSpotZ, endSpotY, 0, 0, dir);
        }
        else {
        	 this.setSceneAnchorNode(this.game.carsBySlot[0].node);
        }
        this.enterPhase(6);

        this.game.scoring.onEvent((short) 4);
    }
    
    private void findNearestNavNode() {
    	assertTrue(groundProbe.triangle != -1, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_play_share.hpp", 1637, game);
        int x = (this.camX >> 15) + 8;
        int y = (-this.camZ >> 15) + 8;
        int nearest = 9999999;
        for (int i = 0; i < this.navNodeCount; ++i) {
            final int dx = x - this.navNodePos[(i << 1) + 0];
            final int dy = y - this.navNodePos[(i << 1) + 1];
            final int dist = dx * dx + dy * dy;
            // An exact hit cannot be beaten, so the search stops early. With navNodeCount 0
            // nearestNavNode keeps its old value.
            if (dist == 0) {
                this.nearestNavNode = i;
                break;
            }
            if (dist < nearest) {
                nearest = dist;
                this.nearestNavNode = i;
            }
        }
        x = this.getCameraYaw() >> 16;
        // Sets one bit per 16-wide yaw sector for the yaw and ±11 and ±22 around it. Nearby
        // offsets landing in the same sector give fewer than 5 bits.
        this.viewSectorMask = (1 << (x >> 4 & 0xF)) | (1 << (x - 11 >> 4 & 0xF)) | (1 << (x + 11 >> 4 & 0xF)) | (1 << (x - 22 >> 4 & 0xF)) | (1 << (x + 22 >> 4 & 0xF));
    }
    
    private void toggleCameraMode() {
        if ((this.heldKeys & 0x10000) == 0x10000) {
            ++this.cameraMode;
            if (this.cameraMode >= 3) {
                this.cameraMode = 0;
            }
            this.applyCameraMode();
            // Clears bit 0x10000 so one request advances the mode only once.
            this.heldKeys &= 0xFFFEFFFF;
        }
    }
    
    final void applyCameraMode() {
        if (!this.effectEnabled) {
            return;
        }
        // Spin overrides boost because it is checked last. A mode with no case keeps the previous
        // offsets.
        int mode = this.cameraMode;
        if (this.boostTimer > 0) {
            mode = 3;
        }
        if (this.spinDirection != 0) {
            mode = 11;
        }
        switch (mode) {
            case 0: {
                this.cameraDistanceBias = -440;
                this.cameraHeightBase = 0;
                this.cameraLift = 70;
                this.cameraPitchOffset = 0;
                this.cameraRollOffset = 0;
                this.cameraYawOffset = 0;
                break;
            }
            case 1: {
                this.cameraDistanceBias = -290;
                this.cameraHeightBase = 0;
                this.cameraLift = 30;
                this.cameraPitchOffset = -233016;
                this.cameraRollOffset = 0;
                this.cameraYawOffset = 0;
                break;
            }
            case 2: {
                this.cameraDistanceBias = -210;
                this.cameraHeightBase = 0;
                this.cameraLift = 330;
                this.cameraPitchOffset = -46603;
                this.cameraRollOffset = 0;
                this.cameraYawOffset = 0;
                break;
            }
            case 3: {
                this.cameraDistanceBias = 0;
                this.cameraHeightBase = 0;
                this.cameraLift = 0;
                this.cameraPitchOffset = 0;
                this.cameraRollOffset = 0;
                this.cameraYawOffset = 0;
                break;
            }
            case 10: {
                this.cameraDistanceBias = -15000;
                this.cameraHeightBase = 0;
                this.cameraLift = 400;
                this.cameraPitchOffset = 0;
                this.cameraRollOffset = 0;
                this.cameraYawOffset = 1631118;
                break;
            }
            case 11: {
                this.cameraDistanceBias = 0;
                this.cameraLift = -350;
                this.cameraPitchOffset = 0;
                this.cameraRollOffset = 0;
                if (this.spinDirection == 1) {
                    this.cameraYawOffset = -1165084;
                    this.cameraHeightBase = 25;
                }
                else {
                    this.cameraYawOffset = 1165084;
                    this.cameraHeightBase = -25;
                }
                break;
            }
        }
        // While a checkpoint is active the camera offsets are zeroed, whatever the mode.
        if (this.activeTrigger == -1) {
            this.cameraDistance = this.cameraDistanceBias;
            this.cameraHeightOffset = this.cameraHeightBase;
        }
        else {
            this.cameraHeightOffset = (this.cameraHeightBase = (this.cameraDistanceBias = 0));
            this.cameraDistance = 0;
        }
        this.cameraView = mode;
    }
    
    private void spawnRivals(final int elapsed) {
        if (this.raceTime < 6000) {
            return;
        }
        // rivalRespawnTime accumulates elapsed time as the respawn timer. resetRival zeroes it, so at most
        // one rival returns per 1000 of elapsed time.
        this.rivalRespawnTime += elapsed;
        if (this.game.levelData.aiCarCount > 0 && this.rivalRespawnTime > 1000) {
            for (int i = 0; i < this.game.levelData.aiCarCount; ++i) {
                if (this.rivalCars[i].wrecked) {
                    this.rivalCars[i].wrecked = false;
                    this.rivalCars[i].lapCount = this.racers[0].lapCount;
                    this.rivalCars[i].damage = 0;
                    this.resetRival(i);
                    break;
                }
            }
        }
        for (int i = 0; i < this.game.levelData.aiCarCount; ++i) {
            // A rival is wrecked only after elapsed passes 1000, which resetRival sets back to 0.
            if (!this.rivalCars[i].wrecked && (this.rivalCars[i].hiddenTime > 14000 || this.rivalCars[i].gapToPlayer > 4) && this.rivalCars[i].elapsed > 1000) {
                this.rivalCars[i].wrecked = true;
            }
        }
    }
    
    private void resetRival(int n) {
        int n2 = this.racers[0].node;
        // Respawns two nodes behind the player, clamped to node 0.
        n2 -= 2;
        this.rivalCars[n].aiMode = 0;
        if (n2 < 0) {
            n2 = 0;
        }
        final int n3 = this.racers[0].speed + 3000;
        int speed;
        // Launch speed is the larger of player speed + 3000 and a quarter of the rival's
        // targetSpeed.
        if (n3 > (speed = (this.rivalCars[n].targetSpeed >> 2))) {
            speed = n3;
        }
        this.rivalCars[n].heading = ((this.rivalCars[n].path[n2 * 5 + 2] << 8) + 4194304 & 0xFFFFFF);
        this.rivalCars[n].reversing = false;
        this.rivalCars[n].facingBackwards = false;
        this.rivalCars[n].posZ = this.rivalCars[n].path[n2 * 5 + 1] << 4;
        this.rivalCars[n].posX = this.rivalCars[n].path[n2 * 5 + 0] << 4;
        this.rivalCars[n].node = n2;
        this.rivalCars[n].respawnAt(n2);
        this.rivalCars[n].hiddenTime = 2000;
        this.rivalCars[n].elapsed = 0;
        // Velocity comes from the heading's sine and cosine scaled down by >> 14, while speed
        // itself starts at 0.
        this.rivalCars[n].velX = -interpolateSin(this.rivalCars[n].heading >> 8) * speed >> 14;
        this.rivalCars[n].velZ = -cosine(this.rivalCars[n].heading >> 8) * speed >> 14;
        this.rivalCars[n].speed = 0;
        this.rivalCars[n].spinning = false;
        this.rivalCars[n].forwardMotion = 0;
        this.rivalCars[n].averageSpeed = this.rivalCars[n].targetSpeed;
        this.rivalCars[n].aiModeTime = 0;
        this.rivalCars[n].steerBias = 0;
        this.rivalCars[n].damage = 0;
        this.rivalRespawnTime = 0;
    }
    
    private void updatePursuers() {
        if (this.game.levelData.cameraPathId != -1) {
            for (int i = 0; i < 3; ++i) {
                final Car car = this.pursuerCars[i];
                if (this.racers[0].forwardMotion > 2000 && (car.hiddenTime > 2000 || car.wrecked)) {
                	car.setPath(pursuerPath, pursuerPathCount, pursuerPathAverage, 0);
                    car.reversing = false;
                    car.facingBackwards = false;
                    car.applyModeSpeed();
                    final int n = Math.abs(nextRandom() >> 16) % car.pathLength;
                    final int n2 = this.racers[0].posX - (car.path[n * 5 + 0] << 4);
                    final int n3 = this.racers[0].posZ - (car.path[n * 5 + 1] << 4);
                    final int n4;
                    // A candidate node must lie 20000..51000 away from the player by Manhattan
                    // distance, and in front of the camera by dot product.
                    if ((n4 = Math.abs(n2) + Math.abs(n3)) > 20000 && n4 < 51000) {
                        final int n5 = -interpolateSin(this.cameraYaw >> 8);
                        final int n6 = -cosine(this.cameraYaw >> 8);
                        final int n7 = car.path[n * 5 + 0] << 4;
                        final int n8 = car.path[n * 5 + 1] << 4;
                        if ((n7 - this.camX) * n5 + (n8 - this.camZ) * n6 > 0) {
                            for (int j = 0; j < 11; ++j) {
                                final Car car2;
                                if (!(car2 = this.allCars[j]).wrecked && car2.slot != car.slot) {
                                    final int n9;
                                    final int n10;
                                    if ((n9 = car2.posX - n7) * n9 + (n10 = car2.posZ - n8) * n10 < 1000000) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                else if (car.hiddenTime <= 2000) {
                    final int n11 = this.racers[0].posX - car.posX;
                    final int n12 = this.racers[0].posZ - car.posZ;
                    Math.abs(n11);
                    Math.abs(n12);
                }
            }
        }
    }
    
    private void renderTrackMeshes() {
        this.game.renderer3d.scrollTextures();
        this.game.renderer3d.renderVisibleObjects();
        this.game.renderer3d.renderProximityItems();
        if (this.game.levelData.kind == 3 ) {
            this.game.renderer3d.renderNearbyList();
        }
    }

    private void render() {
    	// Reserves 29 rows at the top and 14 at the bottom; the screen clip and the Graphics clip
    	// are both set to it.
    	setClip(0, 29, screenWidth, screenHeight - 29 - 14);
        this.game.renderer3d.beginFrame();
        graphics.setClip(0, 29, screenWidth, screenHeight - 29 - 14);
        game.renderer3d.renderTiledBackground();
        renderTrackMeshes();
        if (phase == 6) {
            this.renderSceneObjects();
        }
        else {
            if (ghostRace) {
            	ghostCars[0].wrecked = false;
            }
            // Draw order of the other cars flips when the player faces backwards. The player is
            // always drawn last so it ends up on top.
            if (racers[0].facingBackwards) {
                for (int i1 = 0; i1 < 11; i1++) {
                    if (allCars[i1] != racers[0]) {
                        allCars[i1].render();
                    }
                }
            } else {
                for (int i1 = 10; i1 > -1; i1--) {
                    if (allCars[i1] != racers[0]) {
                        allCars[i1].render();
                    }
                }
            }
            racers[0].render();
        }
        particleSystem.render();
      
        if (phase != 6) {
            if (game.levelData.kind == 3 ) {
                for (int i1 = 0; i1 < 11; i1++) {
                    if (game.allCars[i1].isPlayer) {
                        if ( game.checkpointsPassed < game.checkpointCount) {
                            game.renderer3d.renderCheckpointMarker(game.markerX, game.markerZ, game.markerY);
                        }
                    }
                }
            }
        }

        if (phase != 6) {
            // Index 0 is skipped, so no sprite is drawn for the first car.
            for (int i1 = 1; i1 < 11; i1++) {
                carsBySlot[i1].appearance.renderSprite(i1);
            }
        }
        game.renderer3d.endFrame();
        this.hud.draw();
        // Counts rendered frames.
        this.renderedFrames++;
    }

    /*
     * Angles here use a full turn of 16777216 (quarter 4194304, half 8388608), and * 0.000021457672
     * converts them to degrees; camera positions use 256 units per M3G unit, hence * 0.00390625.
     */


	private void updateCheckpointCamera(int dt) {
		if (!this.cameraEnabled)
			return;
		// A type 0 fly-through cannot be interrupted once started, but a type 1 fixed camera can
		// be replaced; type 1 does not break, so a later matching trigger overrides an earlier
		// one.
		if (this.activeTrigger == -1 || this.activeTriggerType == 1)
			for (int i = 0; i < this.cutTriggerCount; i++) {
				int type = this.cutTriggers[i * 6 + 0];
				int cpX = this.cutTriggers[i * 6 + 1];
				int cpY = this.cutTriggers[i * 6 + 2];
				int radius2 = this.cutTriggers[i * 6 + 3];
				int pointIndex = this.cutTriggers[i * 6 + 4];
				// Shifting by 4 before squaring keeps dx * dx in int range; radius2 must be in the
				// same reduced units.
				int dx = cpX - this.racers[0].posX >> 4;
				int dy = cpY - this.racers[0].posZ >> 4;
				int dist2 = dx * dx + dy * dy;
				if (dist2 < radius2) {
					if (type == 0) {
						this.activeTrigger = i;
						applyCameraMode();
						this.activeTriggerType = type;
						this.cutFromPoint = pointIndex;
						this.cutToPoint = pointIndex + 1;
						this.cutTime = 0;
						this.camX = this.cutPoints[this.cutFromPoint * 4 + 0];
						this.camZ = this.cutPoints[this.cutFromPoint * 4 + 1];
						this.camY = this.cutPoints[this.cutFromPoint * 4 + 2];
						this.lookAtX = this.cutPoints[this.cutToPoint * 4 + 0];
						this.lookAtZ = this.cutPoints[this.cutToPoint * 4 + 1];
						this.lookAtY = this.cutPoints[this.cutToPoint * 4 + 2];
						break;
					}
					this.activeTrigger = i;
					applyCameraMode();
					this.activeTriggerType = type;
					this.cutFromPoint = pointIndex;
					this.cutToPoint = -1;
					this.cutTime = 0;
					this.camX = this.cutPoints[this.cutFromPoint * 4 + 0];
					this.camZ = this.cutPoints[this.cutFromPoint * 4 + 1];
					this.camY = this.cutPoints[this.cutFromPoint * 4 + 2];
					this.lookAtX = this.racers[0].posX;
					this.lookAtZ = this.racers[0].posZ;
					this.lookAtY = this.racers[0].posY;
				}
			}
		if (this.activeTrigger != -1) {
			int type = this.cutTriggers[this.activeTrigger * 6 + 0];
			int cpX = this.cutTriggers[this.activeTrigger * 6 + 1];
			int cpY = this.cutTriggers[this.activeTrigger * 6 + 2];
			int radius2 = this.cutTriggers[this.activeTrigger * 6 + 3];
			int lastPoint = this.cutTriggers[this.activeTrigger * 6 + 5];
			if (type == 1) {
				this.camX = this.cutPoints[this.cutFromPoint * 4 + 0];
				this.camZ = this.cutPoints[this.cutFromPoint * 4 + 1];
				this.camY = this.cutPoints[this.cutFromPoint * 4 + 2];
				this.lookAtX = this.racers[0].posX;
				this.lookAtZ = this.racers[0].posZ;
				this.lookAtY = this.racers[0].posY;
				int dx = cpX - this.racers[0].posX >> 4;
				int dy = cpY - this.racers[0].posZ >> 4;
				int dist2 = dx * dx + dy * dy;
				if (dist2 > radius2) {
					this.activeTrigger = -1;
					this.activeTriggerType = -1;
					// Path nodes hold five shorts each. On leaving the trigger radius, the camera
					// drops back to the car's current node and its heading.
					this.camX = this.racers[0].path[this.racers[0].node * 5 + 0] << 4;
					this.camZ = this.racers[0].path[this.racers[0].node * 5 + 1] << 4;
					this.camY = this.racers[0].posY;
					int yaw = this.racers[0].path[this.racers[0].node * 5 + 2] << 8;
					while (yaw > 16777216)
						yaw -= 16777216;
					this.camYaw = yaw;
					applyCameraMode();
					return;
				}
			} else if (type == 0) {
				// The last segment's stamp is rewritten on every frame from difficulty, so values
				// stored there in the data are never used.
				if (this.difficulty == 1) {
					this.cutPoints[(lastPoint - 1) * 4 + 3] = 16;
				} else if (this.difficulty == 2) {
					this.cutPoints[(lastPoint - 1) * 4 + 3] = 24;
				} else {
					this.cutPoints[(lastPoint - 1) * 4 + 3] = 29;
				}
				// The fourth field of a point is read as a cumulative time stamp in hundreds:
				// cutTime runs from the from-point's stamp to the to-point's, so the pair must
				// differ or the division below is by zero. For example, stamps 10 and 16 with
				// cutTime 1300 give half way.
				int totalTime = this.cutPoints[this.cutToPoint * 4 + 3] * 100;
				int sx = this.cutPoints[this.cutFromPoint * 4 + 0];
				int sy = this.cutPoints[this.cutFromPoint * 4 + 1];
				int sz = this.cutPoints[this.cutFromPoint * 4 + 2];
				int stime = this.cutPoints[this.cutFromPoint * 4 + 3] * 100;
				int ex = this.cutPoints[this.cutToPoint * 4 + 0];
				int ey = this.cutPoints[this.cutToPoint * 4 + 1];
				int ez = this.cutPoints[this.cutToPoint * 4 + 2];
				float shift_f = (float) totalTime - stime;
				float dx_f = ex - sx;
				float dy_f = ey - sy;
				float dz_f = ez - sz;
				float delta_f = this.cutTime - stime;
				if (this.cutToPoint < lastPoint && type != 1) {
					this.camX = (int) (sx + dx_f / shift_f * delta_f);
					this.camZ = (int) (sy + dy_f / shift_f * delta_f);
					this.camY = (int) (sz + dz_f / shift_f * delta_f);
				} else {
					this.camX = sx;
					this.camZ = sy;
					this.camY = sz;
				}
				int nextPoint = this.cutToPoint + 1;
				sx = this.cutPoints[this.cutToPoint * 4 + 0];
				sy = this.cutPoints[this.cutToPoint * 4 + 1];
				sz = this.cutPoints[this.cutToPoint * 4 + 2];
				stime = this.cutPoints[this.cutFromPoint * 4 + 3] * 100;
				// nextPoint is read even when cutToPoint equals lastPoint, so cutPoints must
				// hold one point past lastPoint.
				ex = this.cutPoints[nextPoint * 4 + 0];
				ey = this.cutPoints[nextPoint * 4 + 1];
				ez = this.cutPoints[nextPoint * 4 + 2];
				shift_f = (float) totalTime - stime;
				dx_f = ex - sx;
				dy_f = ey - sy;
				dz_f = ez - sz;
				delta_f = this.cutTime - stime;
				if (this.cutToPoint < lastPoint) {
					this.lookAtX = (int) (sx + dx_f / shift_f * delta_f);
					this.lookAtZ = (int) (sy + dy_f / shift_f * delta_f);
					this.lookAtY = (int) (sz + dz_f / shift_f * delta_f);
				} else {
					this.lookAtX = sx;
					this.lookAtZ = sy;
					this.lookAtY = sz;
				}
				this.cutTime += dt;
				// cutTime is not reset when advancing, which only works because the stamps are
				// cumulative.
				if (this.cutTime >= totalTime)
					if (this.cutToPoint < lastPoint) {
						this.cutFromPoint++;
						this.cutToPoint++;
					} else {
						this.activeTrigger = -1;
						this.activeTriggerType = -1;
						applyCameraMode();
					}
			}
			int dx = this.camX - this.lookAtX << 8;
			int dy = this.camZ - this.lookAtZ << 8;
			int dz = this.camY - this.lookAtY << 8;
			this.camYaw = fixedAtan2(dx, dy);
			if (this.camZ > this.lookAtZ)
				fixedAtan2(dz, dx);
			else if (dx > -dy)
				fixedAtan2(dz, dx);
			else
				fixedAtan2(dz, -dy);
			this.cameraYaw = this.camYaw;
			return;
		}
		this.camX = this.racers[0].posX;
		this.camZ = this.racers[0].posZ;
		this.camY = this.racers[0].posY;
		if (this.playerCarInputLocked)
			return;
		this.camYaw = this.racers[0].heading;
		// Velocity is reversed to give the travel direction; zero velocity is guarded because
		// atan2(0, 0) has no direction.
		if (this.racers[0].drifting && this.game.cameraView != 2)
			if (this.racers[0].velX == 0 && this.racers[0].velZ == 0)
				this.camYaw = this.racers[0].heading;
			else
				this.camYaw = fixedAtan2(-this.racers[0].velX, -this.racers[0].velZ) & 16777215;
		if (this.phase == 4 && this.game.levelData.kind == 0) {
			SurfacePoint ground = new SurfacePoint();
			// The collision mesh takes positions 256 times finer than the camera fields and a
			// negated Y. The same conversion appears wherever slideAlongSurface is called.
			this.collisionMesh.slideAlongSurface(this.carsBySlot[0].path[0] << 12, -this.carsBySlot[0].path[1] << 12, ground);
			this.camX = this.carsBySlot[0].path[0] << 4;
			this.camZ = this.carsBySlot[0].path[1] << 4;
			this.camY = ground.height >> 8;
			this.camYaw = (this.carsBySlot[0].path[2] << 8) + 4194304;
			this.cameraYaw = (this.carsBySlot[0].path[2] << 8) + 4194304;
			this.racers[0].nitroTime = 0;
			this.boostTime = 0;
			this.cameraMode = 10;
			applyCameraMode();
			return;
		}
		this.camYaw &= 16777215;
		// Unwrap so the gap is under half a turn and smoothing takes the short way. For example,
		// camera 16000000 and target 100000 becomes -777216, crossing zero forwards.
		if (this.cameraYaw - this.camYaw > 8388608)
			this.cameraYaw -= 16777216;
		else if (this.cameraYaw - this.camYaw < -8388608)
			this.cameraYaw += 16777216;
		if (Math.abs(this.cameraYaw - this.camYaw) < 25000)
			this.cameraYaw = this.camYaw;
		else {
			this.cameraYaw -= this.camYaw;
			// Drift recovery turns at a constant rate, 80 * (speed squared >> 16) per time unit.
			// The cap is 10000, 1250 while spinning, and after an impact it grows back. For
			// example, impactDamping 512 gives 1250 + 4375 = 5625.
			if (this.raceTime > 5000 && this.racers[0].drifting) {
				int speed2 = this.racers[0].velX * this.racers[0].velX + this.racers[0].velZ * this.racers[0].velZ >> 16;
				int rot = speed2 * 80;
				int maxAngle = 10000;
				if (!this.racers[0].spinning) {
					if (this.racers[0].impactDamping > 0) {
						if (this.racers[0].impactDamping < 1024)
							maxAngle = 1250 + (8750 * (1024 - this.racers[0].impactDamping) >> 10);
						else
							maxAngle = 1250;
					}
				} else
					maxAngle = 1250;
				if (rot > maxAngle)
					rot = maxAngle;
				// Clamp at zero so a large dt cannot swing the offset past the target.
				if (this.cameraYaw > 0) {
					this.cameraYaw -= dt * rot;
					if (this.cameraYaw < 0)
						this.cameraYaw = 0;
				} else if (this.cameraYaw < 0) {
					this.cameraYaw += dt * rot;
					if (this.cameraYaw > 0)
						this.cameraYaw = 0;
				}
			} else {
				// Exponential decay: the factor is taken as 1.0 = 65536 (4 + 4 + 8 bits of shift),
				// and the pre-shifts keep the product within int range.
				this.cameraYaw = (this.cameraYaw >> 4) * (interpolateCoarse(-dt * 12) >> 4) >> 8;
			}
			this.cameraYaw += this.camYaw;
		}
		this.cameraYaw &= 16777215;
	}

	private int getCameraYaw() {
		return this.cameraYaw + this.cameraYawOffset;
	}

	private void updateCameraTransform(int dt) {
		int mode = this.cameraMode;
		if (this.boostTimer > 0)
			mode = 3;
		if (this.spinDirection != 0)
			mode = 11;
		float extraAng = 0.0f;
		switch (mode) {
			case 0 :
				extraAng = -2.0f;
				break;
			case 1 :
				extraAng = -2.0f;
				break;
			case 2 :
				extraAng = 2.0f;
				break;
		}
		this.fieldOfView = 90.0f + extraAng + this.fovOffset;
		if (!this.playerCarInputLocked) {
			// Nitro widens the view. With duration 2000, it adds 12.5 degrees at time 500, 15 just
			// after, and falls to 0 at the end.
			if (this.racers[0].nitroState == 1)
				if (this.racers[0].nitroTime > this.racers[0].nitroDuration >> 2)
					this.fieldOfView += (this.racers[0].nitroDuration - this.racers[0].nitroTime) * 0.01f;
				else
					this.fieldOfView += this.racers[0].nitroTime * 0.025f;
			// The 20 to 120 clamp is skipped while input is locked.
			if (this.fieldOfView >= 120.0f)
				this.fieldOfView = 120.0f;
			else if (this.fieldOfView <= 20.0f)
				this.fieldOfView = 20.0f;
		}
		if (this.cameraEnabled) {
			if (this.activeTrigger == -1)
				this.game.renderer3d.setFieldOfView(this.fieldOfView);
			else
				this.game.renderer3d.setFieldOfView(90.0f);
		}
		int pitch = this.cameraPitchOffset;
		int roll = this.cameraRollOffset;
		int rotY = this.cameraYawOffset;
		if (this.activeTrigger == -1) {
			if (this.cameraView != 2 && this.cameraView != 10) {
				this.cameraDistance = this.racers[0].speed >> 6;
				if (this.racers[0].groundTime > 0) {
					// This writes the cap back into the car's groundTime, not just a local copy.
					if (this.racers[0].groundTime > 1200)
						this.racers[0].groundTime = 1200;
					this.cameraDistance -= this.racers[0].groundTime >> 5;
					pitch += this.racers[0].groundTime << 7;
				}
				// The clamp comes before the nitro and bias terms, so those can push the distance
				// past -200 or 500.
				if (this.cameraDistance < -200)
					this.cameraDistance = -200;
				else if (this.cameraDistance > 500)
					this.cameraDistance = 500;
				if (this.racers[0].nitroState == 1) {
					this.cameraDistance += (this.racers[0].nitroTime - (this.racers[0].nitroDuration >> 1)) / 50;
				}
				this.cameraDistance += this.cameraDistanceBias;
			} else
				this.cameraDistance = this.cameraDistanceBias;
		} else {
			this.cameraDistance = 0;
			this.cameraLift = 0;
			this.cameraHeightOffset = 0;
		}
		// The sine and cosine results are 14-bit fixed point (16384 = 1.0), indexed by a 16-bit
		// angle.
		int offX = interpolateSin(this.cameraYaw >> 8) * this.cameraDistance >> 14;
		int offZ = cosine(this.cameraYaw >> 8) * this.cameraDistance >> 14;
		if (this.boostTime > 0) {
			// Shake adds up to about 0.35 degrees of random pitch and yaw.
			pitch += (nextRandom() & 32767) - 16383;
			rotY += (nextRandom() & 32767) - 16383;
		}
		this.cameraTransform.setIdentity();
		this.cameraTransform.postTranslate((this.camX + offX) * 0.00390625f,
		    (this.camY + this.cameraLift + this.cameraHeightOffset) * 0.00390625f,
		    (this.camZ + offZ) * 0.00390625f);
		if (this.activeTrigger != -1) {
			this.cameraTransform.postRotate(this.cameraYaw * 0.000021457672f, 0, 1, 0);
			this.cameraTransform.postRotate(-(this.cameraPitch * 0.000021457672f), 1, 0, 0);
		} else if (this.cameraView == 2) {
			int eyeAng = this.camYaw;
			this.cameraTransform.postRotate(eyeAng * 0.000021457672f, 0, 1, 0);
			this.cameraTransform.postRotate(pitch * 0.000021457672f, 1, 0, 0);
			this.cameraTransform.postRotate(roll * 0.000021457672f, 0, 0, 1);
			this.cameraTransform.postRotate(rotY * 0.000021457672f, 0, 1, 0);
		} else if (this.cameraView == 10) {
			// The half-turn offset makes view 10 look backwards.
			int eyeAng = this.camYaw + 8388608;
			this.cameraTransform.postRotate(eyeAng * 0.000021457672f, 0, 1, 0);
			this.cameraTransform.postRotate(pitch * 0.000021457672f, 1, 0, 0);
			this.cameraTransform.postRotate(roll * 0.000021457672f, 0, 0, 1);
			this.cameraTransform.postRotate(rotY * 0.000021457672f, 0, 1, 0);
		} else {
			this.cameraTransform.postRotate(this.cameraYaw * 0.000021457672f, 0, 1, 0);
			this.cameraTransform.postRotate(pitch * 0.000021457672f, 1, 0, 0);
			this.cameraTransform.postRotate(roll * 0.000021457672f, 0, 0, 1);
			this.cameraTransform.postRotate(rotY * 0.000021457672f, 0, 1, 0);
			// Probe the ground ahead, 1408 units at 90 degrees field of view, at two points 300
			// units to either side, starting from the rear wheel contacts.
			float cutCamDist_f = 6.5f - this.fieldOfView / 90.0f;
			int cutCamDist = (int) (cutCamDist_f * 256.0f);
			this.groundProbe.x = this.racers[0].wheels[2].x;
			this.groundProbe.y = this.racers[0].wheels[2].y;
			this.groundProbe.height = this.racers[0].wheels[2].height;
			this.groundProbe.triangle = this.racers[0].wheels[2].triangle;
			int sin = interpolateSin(this.cameraYaw >> 8);
			int cos = cosine(this.cameraYaw >> 8);
			int sideX = -cos;
			int sideY = sin;
			int offX1 = this.camX + (sin * cutCamDist >> 14);
			int offZ1 = this.camZ + (cos * cutCamDist >> 14);
			offX1 = offX1 + (sideX * -300 >> 14);
			offZ1 = offZ1 + (sideY * -300 >> 14);
			this.collisionMesh.slideAlongSurface(offX1 << 8, -offZ1 << 8, this.groundProbe);
			// Gear -1 means no surface was found, so a flat point at camera height is used
			// instead.
			if (this.groundProbe.triangle == -1) {
				this.groundProbe.x = offX1 << 8;
				this.groundProbe.y = -offZ1 << 8;
				this.groundProbe.height = this.camY << 8;
			}
			int cutCamTime1 = (((this.groundProbe.x >> 8) - this.camX) * sin
			    + ((-this.groundProbe.y >> 8) - this.camZ) * cos) >> 14;
			int cutCamHeight1 = this.groundProbe.height;
			this.groundProbe.x = this.racers[0].wheels[3].x;
			this.groundProbe.y = this.racers[0].wheels[3].y;
			this.groundProbe.height = this.racers[0].wheels[3].height;
			this.groundProbe.triangle = this.racers[0].wheels[3].triangle;
			int offX2 = this.camX + (sin * cutCamDist >> 14);
			int offZ2 = this.camZ + (cos * cutCamDist >> 14);
			offX2 = offX2 - (sideX * -300 >> 14);
			offZ2 = offZ2 - (sideY * -300 >> 14);
			this.collisionMesh.slideAlongSurface(offX2 << 8, -offZ2 << 8, this.groundProbe);
			if (this.groundProbe.triangle == -1) {
				this.groundProbe.x = offX2 << 8;
				this.groundProbe.y = -offZ2 << 8;
				this.groundProbe.height = this.camY << 8;
			}
			int longCamTime = (((this.groundProbe.x >> 8) - this.camX) * sin
			    + ((-this.groundProbe.y >> 8) - this.camZ) * cos) >> 14;
			// Use the nearer of the two forward distances.
			if (cutCamTime1 > longCamTime)
				cutCamTime1 = longCamTime;
			// Summing the two heights and shifting by 9 averages them and converts them to camera
			// units.
			int camHeight1 = (cutCamHeight1 + this.groundProbe.height) >> 9;
			int bobHeight1 = 0;
			// The camera pitches only when the ground ahead is higher than the camera.
			if (camHeight1 > this.camY)
				bobHeight1 = fixedAtan2(camHeight1 - this.camY, cutCamTime1) >> 8;
			this.smoothedHeight -= bobHeight1;
			this.smoothedHeight = this.smoothedHeight * interpolateCoarse(-dt * 8) >> 16;
			this.smoothedHeight += bobHeight1;
			int targetPitch = this.smoothedHeight << 8;
			this.cameraPitch -= targetPitch;
			// The camera moves about 22% toward the target on each call regardless of dt, so the
			// rate depends on the frame rate.
			this.cameraPitch = this.cameraPitch * 200 >> 8;
			this.cameraPitch += targetPitch;
			this.cameraTransform.postRotate(-(this.cameraPitch * 0.000021457672f), 1, 0, 0);
			this.cameraTransform.postTranslate(0,
			    2,
			    cutCamTime1 * 0.00390625f * 256.0f * 0.00390625f);
			this.cameraHeightOffset = this.cameraHeightBase;
		}
		float[] m = new float[16];
		this.cameraTransform.get(m);
		// Transform.get is row-major, so m[3] and m[11] are the X and Z translation. The cast
		// truncates to whole units before the shift.
		this.cameraWorldX = (int) m[3] << 8;
		this.cameraWorldZ = (int) m[11] << 8;
	}

	private void resetRace() throws Exception {
		// With afterScenePhase 8, kind 5 only unlinks the wrecked car and nothing else is reset; the car that
		// towed it becomes the next target when it is itself towed. wreckedIndex must be valid
		// here, and trailer must be non-null whenever towedBy is.
		if (this.afterScenePhase == 8) {
			if (this.levelData.kind == 5) {
				this.carsBySlot[this.wreckedIndex].onShortcut = true;
				this.carsBySlot[this.wreckedIndex].damageable = false;
				if (this.carsBySlot[this.wreckedIndex].towedBy != null) {
					if (this.carsBySlot[this.wreckedIndex].towedBy.towedBy != null)
						this.carsBySlot[this.wreckedIndex].towedBy.damageable = true;
					this.carsBySlot[this.wreckedIndex].towedBy.trailer = this.carsBySlot[this.wreckedIndex].trailer;
					this.carsBySlot[this.wreckedIndex].trailer.towedBy = this.carsBySlot[this.wreckedIndex].towedBy;
					this.carsBySlot[this.wreckedIndex].towedBy = null;
					this.carsBySlot[this.wreckedIndex].trailer = null;
					// A train's cars share its head's wheel states (finishScene); the car leaving it
					// gets states of its own again.
					for (int k = 0; k < 4; k++)
						this.carsBySlot[this.wreckedIndex].wheels[k] = new SurfacePoint();
				}
			}
			return;
		}
		// The target index is cleared, so the afterScenePhase 8 case cannot reuse it until it is set again.
		this.wreckedIndex = -1;
		this.game.scoring.startRace();
		this.game.scoring.reset();
		this.raceClock = 0;
		this.renderedFrames = 0;
		clearMessage();
		this.boostTimer = 0;
		this.boostTime = 0;
		this.spinDirection = 0;
		this.raceTime = 0;
		if (this.levelData.kind == 4) {
			if (this.levelData.worldIndex == 1)
				this.levelData.timeLimit = 105000;
			else if (this.levelData.worldIndex == 4)
				this.levelData.timeLimit = 90000;
			else
				this.levelData.timeLimit = 120000;
		} else if (this.levelData.kind == 5) {
			this.levelData.timeLimit = 10000;
			// Starting just past the limit keeps the first check from being due at once.
			this.catchUpTime = this.levelData.timeLimit + 1;
		}
		if (this.levelData.quickRace)
			this.game.raceTime = 4000;
		if (this.game.levelData.kind == 3) {
			this.checkpointsPassed = 0;
			this.lastCheckpointTime = 4000;
			this.checkpointTimeLeft = this.levelData.worldIndex == 3 ? 32000 : 17000;
		}
		if (this.game.levelData.kind != 2 && this.game.levelData.kind != 4) {
			this.racers[0].isPlayer = true;
		} else {
			this.racers[0].isPlayer = false;
			this.levelData.rankingEnabled = false;
		}
		for (int i = 0; i < 4; i++)
			this.racers[i].stopped = false;
		if (this.game.levelData.kind == 2) {
			this.racers[0].posX = this.pathB[0] << 4;
			this.racers[0].posZ = this.pathB[1] << 4;
			this.racers[1].posX = this.pathA[0] << 4;
			this.racers[1].posZ = this.pathA[1] << 4;
			this.racers[2].posX = this.pathC[0] << 4;
			this.racers[2].posZ = this.pathC[1] << 4;
			this.racers[3].posX = this.pathD[0] << 4;
			this.racers[3].posZ = this.pathD[1] << 4;
			for (int i = 0; i < 4; i++)
				if (this.racers[i].appearance.variant != null) {
					GearSetup frames = this.racers[i].appearance.carManager.gearSetups[this.racers[i].appearance.variant.gearSetupIndex];
					this.racers[i].targetSpeed = mphToSpeed(frames.topSpeed);
					// *100/100 leaves the value unchanged, giving twice accelRate.
					this.racers[i].acceleration = frames.accelRate * 100 / 100 * 2;
				}
		} else if (this.game.levelData.kind == 4)
			for (int i = 0; i < 4; i++)
				if (this.racers[i].appearance.variant != null) {
					GearSetup frames = this.racers[i].appearance.carManager.gearSetups[this.racers[i].appearance.variant.gearSetupIndex];
					this.racers[i].targetSpeed = mphToSpeed(frames.topSpeed);
					this.racers[i].acceleration = frames.accelRate * 100 / 100 * 2;
				}
		// A single 16-unit physics step settles the new positions before the first frame.
		updatePhysics(16);
	}

	private void showHudMessage(String message, boolean sticky) {
		// A sticky message can be replaced only by another sticky one; clearMessage is the only
		// other way to remove it.
		if (this.messageSticky && !sticky)
			return;
		this.messageSticky = sticky;
		this.messageEndTime = this.raceTime + 1500;
		this.messageFrame = -1;
		this.hudMessage = message;
	}

	final void clearMessage() {
		this.messageEndTime = 0;
		this.messageFrame = -1;
		this.messageSticky = false;
		this.hudMessage = null;
	}


    // Key bits: 1/0x40000 up, 2/0x1000000 down, 4/0x100000 left, 8/0x400000 right,
    // 0x80/0x100/0x200000 select, 0x40/0x200 back.
    private void handleInput(int i)
        throws Exception
    {
        // Keys are ignored until screenTime reaches 400; enterPauseMenu and updatePages set it to 0, and
        // selecting row 0 sets it to 400.
        if(screenTime < 400)
            return;
        if(game.menuScreen.overlayState == 1)
        {
            // The popup screen filters the keys first, and back closes it.
            i = game.helpView.handleKeys(i);
            if((i & 0x40) == 64 || (i & 0x200) == 512)
                game.menuScreen.closeHelp();
        } else
        if((i & 0x40) == 64 || (i & 0x200) == 512)
        {
            // Back only records the action; applyPendingState carries it out after drawPauseMenu has
            // drawn the indicator.
            pendingAction = 1;
            pauseOnShow = false;
            game.highlightTime = 0;
        } else
        if(game.menuScreen.overlayState != 6 && game.menuScreen.overlayState != 7)
        {
            if((i & 0x80) == 128 || (i & 0x100) == 256 || (i & 0x200000) == 0x200000 || (i & 0x200) == 512)
            {
                pauseOnShow = false;
                if(menuPage == 0)
                {
                    // Rows 2 and 3 of page 0 are toggles changed with left and right below, so
                    // select does nothing on them.
                    if(itemIndex != 2 && itemIndex != 3)
                        pendingAction = 2;
                } else
                if(menuPage == 1)
                    pendingAction = 2;
            } else
            if((i & 1) == 1 || (i & 0x40000) == 0x40000)
            {
                // The step repeats until isRowEnabled accepts the index. Moving up is clamped at 0,
                // which isRowEnabled always accepts, so the upward loop always ends.
                do
                {
                    if(menuPage == 0 ? --itemIndex < 0 : menuPage == 1 && --itemIndex < 0)
                        itemIndex = 0;
                } while(!isRowEnabled());
                // highlightTime, passed to drawHighlightBar, restarts from 0 whenever the selection moves.
                game.highlightTime = 0;
            } else
            if((i & 2) == 2 || (i & 0x1000000) == 0x1000000)
            {
                int j = itemIndex;
                do
                {
                    if(menuPage == 0)
                    {
                        // Page 0 has rows 0 to 5 and page 1 has rows 0 to 1. Past the last row the
                        // index goes back to the row it started from, where the loop ends.
                        if(++itemIndex >= 6)
                            itemIndex = j;
                    } else
                    if(menuPage == 1 && ++itemIndex >= 2)
                        itemIndex = j;
                } while(!isRowEnabled() && itemIndex != j);
                game.highlightTime = 0;
            }
        } else
        {
            // Screens 6 and 7 are two-row dialogs. Back is already handled above, and up and down
            // keep the index within 0 and 1.
            if((i & 0x80) == 128 || (i & 0x100) == 256 || (i & 0x200000) == 0x200000)
                pendingAction = 2;
            if((i & 1) == 1 || (i & 0x40000) == 0x40000)
            {
                if(itemIndex > 0)
                {
                    itemIndex--;
                    game.highlightTime = 0;
                }
            } else
            if(((i & 2) == 2 || (i & 0x1000000) == 0x1000000) && itemIndex < 1)
            {
                itemIndex++;
                game.highlightTime = 0;
            }
        }
        // This runs after the branches above for every screen. Left or right flips row 2
        // (soundLevel) or row 3 (useMph) and saves the setting.
        if(menuPage == 0)
        {
            if(itemIndex == 2)
            {
                if((i & 4) == 4 || (i & 0x100000) == 0x100000 || (i & 8) == 8 || (i & 0x400000) == 0x400000)
                {
                    soundLevel = soundLevel != 0 ? 0 : 1;
                    setSoundLevel(soundLevel);
                    saveSettings();
                    // Switching soundLevel on also sets soundOn and state 609, then returns at
                    // once.
                    if(soundLevel != 0)
                    {
                        soundOn = true;
                        playSound(609);
                        return;
                    }
                }
            } else
            if(itemIndex == 3 && ((i & 4) == 4 || (i & 0x100000) == 0x100000 || (i & 8) == 8 || (i & 0x400000) == 0x400000))
            {
                game.useMph = !game.useMph;
                saveSettings();
            }
        }
    }

    /**
     * In mode 2 only row 0 is accepted; every index is accepted in the other modes.
     */
    private boolean isRowEnabled()
    {
        if(resumePhase == 2)
        {
            if(itemIndex == 1)
                return false;
            if(itemIndex == 5)
                return false;
            if(itemIndex == 2)
                return false;
            if(itemIndex == 3)
                return false;
            if(itemIndex == 4)
                return false;
        }
        return true;
    }

    private void applyPendingState()
        throws Exception
    {
        // This runs only after drawPauseMenu has set indicatorDrawn, one frame after the pending action was
        // shown.
        if(pendingAction != 0 && indicatorDrawn)
        {
            // Back (1) from dialog 6 or 7 returns to screen 0 and stays 1, which skips the select
            // branch below. From page 1 it returns to page 0 on row 4, the row that opens page 1.
            // On page 0 it becomes a select of row 0.
            if(pendingAction == 1)
                if(game.menuScreen.overlayState == 6 || game.menuScreen.overlayState == 7)
                {
                    game.menuScreen.overlayState = 0;
                    itemIndex = 0;
                } else
                if(menuPage == 1)
                {
                    menuPage = 0;
                    itemIndex = 4;
                    pendingAction = 0;
                } else
                if(menuPage == 0)
                {
                    itemIndex = 0;
                    pendingAction = 2;
                }
            if(pendingAction == 2)
                if(menuPage == 0)
                {
                    if(game.menuScreen.overlayState == 6)
                    {
                        game.popups.transferAll(0);
                        game.popups.resume();
                        if(itemIndex == 0)
                        {
                            racers[0].nitroTime = 0;
                            boostTimer = 0;
                            spinDirection = 0;
                            repaintNow();
                            menuScreen.returnMenu = menuScreen.currentMenu;
                            setGameMode(4097);
                            game.scoring.endRace();
                        } else
                        {
                            itemIndex = 0;
                            menuScreen.overlayState = 0;
                        }
                    } else
                    if(game.menuScreen.overlayState == 7)
                    {
                        if(itemIndex == 0)
                        {
                            game.scoring.endRace();
                            game.popups.clearActive();
                            game.popups.resume();
                            phase = 2;
                            resetRaceState();
                            enterPhase(2);
                            loadingStep = 6;
                        } else
                        {
                            // Cancelling dialog 7 leaves the cursor on row 1, the row that opens
                            // it.
                            itemIndex = 1;
                            menuScreen.overlayState = 0;
                        }
                    } else
                    if(itemIndex == 0)
                    {
                        // Row 0 resumes play. screenTime is set to 400 so input is accepted,
                        // particles and input are released, and a sync start is sent.
                        phase = resumePhase;
                        screenTime = 400;
                        game.popups.resume();
                        game.scoring.unlock();
                        setSoundLevel(soundLevel);
                        prepareRaceMusic();
                        if(racers[0].finishPlace > 2 && racers[0].driftScore > 0) { }
                    } else
                    if(itemIndex == 1)
                    {
                        // Row 1 opens dialog 7 except in mode 2.
                        if(resumePhase != 2)
                        {
                            menuScreen.overlayState = 7;
                            itemIndex = 0;
                        }
                    } else
                    if(itemIndex == 4)
                    {
                        // Row 4 switches to page 1.
                        menuPage = 1;
                        itemIndex = 0;
                    } else
                    if(itemIndex == 5)
                    {
                        // Row 5 opens dialog 6.
                        menuScreen.overlayState = 6;
                        itemIndex = 0;
                    }
                } else
                if(menuPage == 1)
                    if(itemIndex == 0)
                    {
                        repaintNow();
                        menuScreen.openHelp(0, false);
                    } else
                    if(itemIndex == 1)
                    {
                        repaintNow();
                        menuScreen.openHelp(1, false);
                    }
            // Both fields are cleared unconditionally, so each action runs once and the indicator
            // must be drawn again before the next one.
            pendingAction = 0;
            indicatorDrawn = false;
        }
    }

    private void drawPauseMenu()
    {
        GameText texts = game.gameText;
        game.hintFont.setColor(0xffffff);
        fillRect(0, 0, screenWidth, screenHeight, 0);
        texts.drawBottomBar();
        if(game.menuScreen.overlayState == 1)
        {
            game.menuScreen.paintHelp();
            return;
        }
        setClip(0, 0, screenWidth, screenHeight);
        if(game.menuScreen.overlayState == 6)
        {
            bodyFont.drawWrapped(texts.strings[54], 0, texts.strings[54].length(), screenWidth - 24, screenWidth >> 1, game.getRowHeight() + 4, 1, 0, -1, -1);
            texts.drawSoftKey(2, 1);
            texts.drawSoftKey(0, 0);
            int j = spriteHeight(396);
            // The two dialog rows sit above the bottom edge: height minus a 15-pixel margin,
            // sprite 396's height and two row steps (row height + 4). With height 320, sprite
            // height 40 and a row step of 20, the first row is at 225 and the second at 245.
            int k = (screenHeight - 15 - j - (game.getRowHeight() + 4)) - (game.getRowHeight() + 4);
            drawHighlightBar(3, k + (game.getRowHeight() + 4) * itemIndex, screenWidth - 6, highlightTime);
            hintFont.drawString(texts.strings[1], 0, texts.strings[1].length(), screenWidth >> 1, k + (game.hintFont.getLineHeight() >> 1) + 3, 5);
            k += game.getRowHeight() + 4;
            hintFont.drawString(texts.strings[2], 0, texts.strings[2].length(), screenWidth >> 1, k + (game.hintFont.getLineHeight() >> 1) + 3, 5);
        } else
        if(game.menuScreen.overlayState == 7)
        {
            bodyFont.drawWrapped(texts.strings[53], 0, texts.strings[53].length(), screenWidth - 24, screenWidth >> 1, game.getRowHeight() + 4, 1, 0, -1, -1);
            texts.drawSoftKey(2, 1);
            texts.drawSoftKey(0, 0);
            int k1 = spriteHeight(396);
            // This uses the same layout as dialog 6.
            int l1 = (screenHeight - 15 - k1 - (game.getRowHeight() + 4)) - (game.getRowHeight() + 4);
            drawHighlightBar(3, l1 + (game.getRowHeight() + 4) * itemIndex, screenWidth - 6, highlightTime);
            hintFont.drawString(texts.strings[1], 0, texts.strings[1].length(), screenWidth >> 1, l1 + (game.hintFont.getLineHeight() >> 1) + 3, 5);
            l1 += game.getRowHeight() + 4;
            hintFont.drawString(texts.strings[2], 0, texts.strings[2].length(), screenWidth >> 1, l1 + (game.hintFont.getLineHeight() >> 1) + 3, 5);
        } else
        {
            int l = (game.getRowHeight() + 4) >> 1;
            if(menuPage == 0)
            {
                wideFont.drawString(texts.strings[48], 0, texts.strings[48].length(), screenWidth >> 1, l + (game.hintFont.getLineHeight() >> 1), 5);
            } else
            {
                wideFont.drawString(texts.strings[11], 0, texts.strings[11].length(), screenWidth >> 1, l + (game.hintFont.getLineHeight() >> 1), 5);
            }
            int i1 = l + (game.getRowHeight() + 4);
            // The list starts a row and a half below the title line. With a row step of 20, the
            // title is at 10 and the first row at 40.
            int j1 = i1 + ((game.getRowHeight() + 4) >> 1);
            texts.drawBottomBar();
            int k2 = itemIndex;
            // in mode 2 only the first two rows are shown
            if(resumePhase == 2)
                k2 = itemIndex == 0 ? 0 : 1;
            drawHighlightBar(3, j1 + (game.getRowHeight() + 4) * k2, screenWidth - 6, highlightTime);
            texts.drawSoftKey(2, 1);
            if(menuPage == 0)
            {
                hintFont.drawString(texts.strings[49], 0, texts.strings[49].length(), screenWidth >> 1, j1 + (game.hintFont.getLineHeight() >> 1) + 3, 5);
                j1 += game.getRowHeight() + 4;
                hintFont.drawString(texts.strings[52], 0, texts.strings[52].length(), screenWidth >> 1, j1 + (game.hintFont.getLineHeight() >> 1) + 3, 5);
                j1 += game.getRowHeight() + 4;
                game.textBuffer = "";
                StringBuffer stringbuffer = new StringBuffer();
                // The label is built as the row text, a space, then the on or off string for the
                // current value.
                game.textBuffer = stringbuffer.append(game.textBuffer).append(texts.strings[29]).toString();
                stringbuffer = new StringBuffer();
                game.textBuffer = stringbuffer.append(game.textBuffer).append(" ").toString();
                if(soundLevel == 0)
                    game.textBuffer = new StringBuffer().append(game.textBuffer).append(texts.strings[30]).toString();
                else
                    game.textBuffer = new StringBuffer().append(game.textBuffer).append(texts.strings[31]).toString();
                hintFont.drawString(textBuffer, 0, textBuffer.length(), screenWidth >> 1, j1 + (game.hintFont.getLineHeight() >> 1) + 3, 5);
                // Side arrows appear only on the selected toggle row and only while bit 9 of
                // screenTime is set, so they blink every 512 units.
                if(itemIndex == 2 && (screenTime >> 9 & 1) == 1)
                {
                    drawSideArrow(10, j1 + ((game.getRowHeight() + 4) >> 1) - 2);
                    drawSideArrowFlipped((screenWidth - 10) - 4, j1 + ((game.getRowHeight() + 4) >> 1) - 2);
                }
                j1 += game.getRowHeight() + 4;
                game.textBuffer = "";
                stringbuffer = new StringBuffer();
                game.textBuffer = stringbuffer.append(game.textBuffer).append(texts.strings[62]).toString();
                stringbuffer = new StringBuffer();
                game.textBuffer = stringbuffer.append(game.textBuffer).append(" ").toString();
                if(game.useMph)
                    game.textBuffer = new StringBuffer().append(game.textBuffer).append(texts.strings[64]).toString();
                else
                    game.textBuffer = new StringBuffer().append(game.textBuffer).append(texts.strings[63]).toString();
                hintFont.drawString(textBuffer, 0, textBuffer.length(), screenWidth >> 1, j1 + (game.hintFont.getLineHeight() >> 1) + 3, 5);
                if(itemIndex == 3 && (screenTime >> 9 & 1) == 1)
                {
                    drawSideArrow(10, j1 + ((game.getRowHeight() + 4) >> 1) - 2);
                    drawSideArrowFlipped((screenWidth - 10) - 4, j1 + ((game.getRowHeight() + 4) >> 1) - 2);
                }
                j1 += game.getRowHeight() + 4;
                hintFont.drawString(texts.strings[11], 0, texts.strings[11].length(), screenWidth >> 1, j1 + (game.hintFont.getLineHeight() >> 1) + 3, 5);
                j1 += game.getRowHeight() + 4;
                hintFont.drawString(texts.strings[50], 0, texts.strings[50].length(), screenWidth >> 1, j1 + (game.hintFont.getLineHeight() >> 1) + 3, 5);
                if(itemIndex != 2 && itemIndex != 3)
                    texts.drawSoftKey(0, 0);
            } else
            if(menuPage == 1)
            {
                hintFont.drawString(texts.strings[35], 0, texts.strings[35].length(), screenWidth >> 1, j1 + (game.hintFont.getLineHeight() >> 1) + 3, 5);
                j1 += game.getRowHeight() + 4;
                hintFont.drawString(texts.strings[37], 0, texts.strings[37].length(), screenWidth >> 1, j1 + (game.hintFont.getLineHeight() >> 1) + 3, 5);
                texts.drawSoftKey(0, 0);
            }
        }
        // While an action is pending, sprite 604 is drawn centred (width 240 and sprite width 60
        // give x = 90) and indicatorDrawn is armed, so applyPendingState runs the action only after this
        // indicator has been painted once.
        if(pendingAction != 0)
        {
            drawSprite(604, screenWidth - spriteWidth(604) >> 1, screenHeight - spriteHeight(604) >> 1);
            indicatorDrawn = true;
        } else
        {
            indicatorDrawn = false;
        }
    }

    private void enterPauseMenu(int i)
        throws Exception
    {
        // screenTime is zeroed so handleInput and handleResultKeys ignore keys until it reaches 400 again.
        heldKeys = 0;
        screenTime = 0;
        game.scoring.lock();
        game.popups.pause();
        indicatorDrawn = false;
        pendingAction = 0;
        stopSound(612);
        unloadSound(612);
        // Any exception from step 609 is ignored, so the state machine is still stopped and state
        // 612 is set again.
        try
        {
            loadSound(609);
        }
        catch(Exception exception) { }
        pauseSounds();
        unloadSound(612);
        // With i == 3 the menu page, row and screen are kept.
        if(i != 3)
        {
            itemIndex = 0;
            menuPage = 0;
            game.menuScreen.overlayState = 0;
        }
    }

    private void handleResultKeys(int i)
        throws Exception
    {
        if(screenTime < 400)
            return;
        if((i & 0x200) == 512)
        {
            repaintNow();
            requestPause();
            return;
        }
        // Left and right change the page only when no up or down bit is set. The page stays within
        // 0 and pageTotal - 1.
        if((i & 1) != 1 && (i & 0x40000) != 0x40000 && (i & 2) != 2 && (i & 0x1000000) != 0x1000000)
        {
            if((i & 4) == 4 || (i & 0x100000) == 0x100000)
            {
                currentPage--;
                if(currentPage < 0)
                    currentPage = 0;
            } else
            if((i & 8) == 8 || (i & 0x400000) == 0x400000)
            {
                currentPage++;
                if(currentPage == pageTotal)
                    currentPage = pageTotal - 1;
            }
        }
        // Select only sets resultsDone; updatePages performs the teardown after updating every page.
        if((i & 0x80) == 128 || (i & 0x100) == 256 || (i & 0x200000) == 0x200000)
        {
            repaintNow();
            resultsDone = true;
        }
    }

    private void releasePages(int i)
        throws Exception
    {
        // This clears bit 1 of cheatFlags before switching mode, then disposes every opponent and
        // drops the array, so game.tablePages must not be used afterwards.
        cheatFlags &= ~2;
        repaintNow();
        setGameMode(i);
        for(int j = 0; j < game.pageTotal; j++)
        {
            game.tablePages[j].dispose();
            game.tablePages[j] = null;
        }

        game.tablePages = null;
    }

    private void updatePages(int i)
        throws Exception
    {
        for(int j = 0; j < pageTotal; j++)
            game.tablePages[j].update(i);

        // The release comes after the update loop because releasePages nulls game.tablePages.
        // screenTime is zeroed first so input stays ignored.
        if(resultsDone)
        {
            screenTime = 0;
            releasePages(4097);
            resultsDone = false;
        }
    }

    private void drawPageArrows()
    {
        GameText texts = game.gameText;
        fillRect(0, 0, screenWidth, screenHeight, 0);
        texts.drawBottomBar();
        texts.drawSoftKey(0, 0);
        // The title wraps in the width left after both arrow sprites.
        int j = (screenWidth - game.spriteWidth(404)) - game.spriteWidth(400);
        wideFont.drawWrapped(texts.strings[309], 0, texts.strings[309].length(), j, screenWidth >> 1, 0, 1, 0, -1, -1);
        if((game.screenTime >> 9 & 1) == 1)
        {
            // Each arrow is drawn only when a page exists in that direction, and only while bit 9
            // of game.screenTime is set.
            if(currentPage > 0)
                game.drawSprite(404, 0, 30);
            if(currentPage < pageTotal - 1)
                game.drawSprite(400, screenWidth - game.spriteWidth(400), 30);
        }
        game.tablePages[currentPage].paint();
    }

    // Layout: six big-endian ints, then seven bytes per entry.
    private int serializeRecording()
        throws Exception
    {
        // The size is 24 header bytes plus 7 per entry, so recordSampleCount = 10 gives 94 bytes; this is
        // also the return value. The seven arrays must hold at least recordSampleCount entries.
        int i = 24 + recordSampleCount * 7;
        ghostData = new byte[i];
        int j = 0;
        int k = levelData.playerCarIndex;
        ghostData[j++] = (byte)(k >> 24);
        ghostData[j++] = (byte)(k >> 16);
        ghostData[j++] = (byte)(k >> 8);
        ghostData[j++] = (byte)k;
        k = recordSampleCount;
        ghostData[j++] = (byte)(k >> 24);
        ghostData[j++] = (byte)(k >> 16);
        ghostData[j++] = (byte)(k >> 8);
        ghostData[j++] = (byte)k;
        k = recordClock;
        ghostData[j++] = (byte)(k >> 24);
        ghostData[j++] = (byte)(k >> 16);
        ghostData[j++] = (byte)(k >> 8);
        ghostData[j++] = (byte)k;
        k = recordStartX;
        ghostData[j++] = (byte)(k >> 24);
        ghostData[j++] = (byte)(k >> 16);
        ghostData[j++] = (byte)(k >> 8);
        ghostData[j++] = (byte)k;
        k = recordStartZ;
        ghostData[j++] = (byte)(k >> 24);
        ghostData[j++] = (byte)(k >> 16);
        ghostData[j++] = (byte)(k >> 8);
        ghostData[j++] = (byte)k;
        k = recordStartY;
        ghostData[j++] = (byte)(k >> 24);
        ghostData[j++] = (byte)(k >> 16);
        ghostData[j++] = (byte)(k >> 8);
        ghostData[j++] = (byte)k;
        // Entries are interleaved: entry l takes one byte from each of the seven arrays in order.
        for(int l = 0; l < recordSampleCount; l++)
        {
            ghostData[j++] = recordDeltaTimes[l];
            ghostData[j++] = recordDeltaX[l];
            ghostData[j++] = recordDeltaZ[l];
            ghostData[j++] = recordDeltaY[l];
            ghostData[j++] = recordPitch[l];
            ghostData[j++] = recordRoll[l];
            ghostData[j++] = recordHeading[l];
        }

        return i;
    }

    final void deserializeGhost()
        throws Exception
    {
        int i = 0;
        // Only the lower three bytes are masked with 0xff, since the top byte's sign lands in bit
        // 31 anyway. Header fields are read in write order, so playerCarIndex, recordSampleCount, recordClock,
        // recordStartX, recordStartZ and recordStartY land in ghostCar, ghostSampleCount, ghostDuration, ghostStartX, ghostStartZ and ghostStartY.
        ghostCar = ghostData[i++] << 24 | (ghostData[i++] & 0xff) << 16 | (ghostData[i++] & 0xff) << 8 | ghostData[i++] & 0xff;
        ghostSampleCount = ghostData[i++] << 24 | (ghostData[i++] & 0xff) << 16 | (ghostData[i++] & 0xff) << 8 | ghostData[i++] & 0xff;
        ghostDuration = ghostData[i++] << 24 | (ghostData[i++] & 0xff) << 16 | (ghostData[i++] & 0xff) << 8 | ghostData[i++] & 0xff;
        ghostStartX = ghostData[i++] << 24 | (ghostData[i++] & 0xff) << 16 | (ghostData[i++] & 0xff) << 8 | ghostData[i++] & 0xff;
        ghostStartZ = ghostData[i++] << 24 | (ghostData[i++] & 0xff) << 16 | (ghostData[i++] & 0xff) << 8 | ghostData[i++] & 0xff;
        ghostStartY = ghostData[i++] << 24 | (ghostData[i++] & 0xff) << 16 | (ghostData[i++] & 0xff) << 8 | ghostData[i++] & 0xff;
        // ghostSampleCount sets the entry count, so ghostData must hold 24 + 7 * ghostSampleCount bytes, and ghostDeltaTimes
        // to ghostHeading must hold at least ghostSampleCount entries.
        for(int j = 0; j < ghostSampleCount; j++)
        {
            ghostDeltaTimes[j] = ghostData[i++];
            ghostDeltaX[j] = ghostData[i++];
            ghostDeltaZ[j] = ghostData[i++];
            ghostDeltaY[j] = ghostData[i++];
            ghostPitch[j] = ghostData[i++];
            ghostRoll[j] = ghostData[i++];
            ghostHeading[j] = ghostData[i++];
        }

    }

    final void clearGhostData()
        throws Exception
    {
        if(ghostData != null)
        {
            ghostData = null;
        }
    }

    /*
     * Cutscene player: runs a BezAnimation whose objects are cars, props, static meshes (ids 21-24)
     * and the camera (id 255). It places each object relative to the anchor position in sceneAnchorPos
     * and the anchor heading in sceneAnchorRot[2].
     */



	// Advances the cutscene by n time units and places every animated object and the camera.
	private void updateScene(int n) {
		boolean freeRoam = game.currentCutscene.hasFlag(2);
		boolean stayOnTerrain = game.currentCutscene.hasFlag(1);
		// n must be nonzero or this divides by zero. For n = 33 the value is 1985.
		int invFrameTime = 65536 / n;
		Object ball = null;
		Transform tmpTransform = new Transform();
		float[] fv = new float[16];
		sceneTime += n;
		// Reaching the end hands over to finishScene and places nothing this frame.
		if (sceneTime >= currentCutscene.getMaxTime()) {
			game.finishScene();
			return;
		}
		for (int i = 0; i < currentCutscene.getObjectCount(); i++) {
			int offsetX = currentCutscene.evaluate(i, 0, sceneTime) >> 8;
			int offsetY = currentCutscene.evaluate(i, 1, sceneTime) >> 8;
			int offsetZ = currentCutscene.evaluate(i, 2, sceneTime) >> 8;
			int pitch = currentCutscene.evaluate(i, 3, sceneTime) << 8;
			int roll = currentCutscene.evaluate(i, 4, sceneTime) << 8;
			int yaw = currentCutscene.evaluate(i, 5, sceneTime) << 8;
			int baseX = 0;
			int baseY = 0;
			int headingOffset = 0;
			if (freeRoam == true) {
				// interpolateCurve leaves its result in originX/curvePointZ. Sampling at offsetY
				// and at offsetY-500 gives two points, and the heading comes from the line between
				// them.
				interpolateCurve(sceneCurveNode, offsetY);
				baseX = curvePointX;
				baseY = curvePointZ;
				interpolateCurve(sceneCurveNode, offsetY - 500);
				offsetY = 0;
				headingOffset = fixedAtan2(curvePointX - baseX, curvePointZ - baseY) + 0x800000;
				// A full turn is 0x1000000 units, and 2.1457672e-05 is 360/0x1000000 degrees per
				// unit. The loop only reduces values above one turn; negative values pass
				// unchanged.
				for (; headingOffset > 0x1000000; headingOffset -= 0x1000000) {
					;
				}
				yaw += headingOffset;
			} else {
				yaw += game.sceneAnchorRot[2];
			}
			tmpTransform.setIdentity();
			// Rotates the animated offset by the anchor heading so the path follows the anchor's
			// orientation. 0.00390625 is 1/256, which turns 24.8 fixed point into float.
			tmpTransform.postRotate((float) (game.sceneAnchorRot[2] + headingOffset) * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
			tmpTransform.postTranslate((float) offsetX * 0.00390625F, (float) offsetY * 0.00390625F, (float) offsetZ * 0.00390625F);
			tmpTransform.get(fv);
			// fv[3], fv[7] and fv[11] are the translation column of the row-major matrix.
			// Multiplying by 256 brings it back to 24.8 fixed point.
			int rotatedX = (int) (fv[3] * 256F);
			int rotatedY = (int) (fv[7] * 256F);
			int rotatedZ = (int) (fv[11] * 256F);
			int worldX = -rotatedX + (game.sceneAnchorPos[0] + baseX);
			int worldY = rotatedY + (game.sceneAnchorPos[1] + baseY);
			int worldZ = rotatedZ + game.sceneAnchorPos[2];
			if (currentCutscene.getObjectId(i) == 255 && stayOnTerrain == true) {
				SurfacePoint ground;
				(ground = new SurfacePoint()).reset();
				game.collisionMesh.slideAlongSurface(worldX << 8, -worldY << 8, ground);
				// slideAlongSurface takes coordinates shifted left 8 with the second one negated.
				// Its height comes back in ground.height, shifted 8 further.
				worldZ += ground.height >> 8;
			}
			int pitchAngle;
			Transform transform;
			if (currentCutscene.getObjectId(i) == 255) {
				// The camera needs an extra quarter turn of pitch and a half turn of yaw compared
				// with scene objects.
				pitchAngle = pitch - 0x400000;
				yaw -= 0x800000;
				game.camX = worldX;
				game.camZ = worldY;
				game.camY = worldZ;
				game.cameraYaw = yaw;
				// Channel 6 holds the field of view in 16.16 fixed point, since 1.5258789e-05 is
				// 1/65536.
				game.renderer3d.setFieldOfView((float) currentCutscene.evaluate(i, 6, sceneTime) * 1.5258789e-05F);
				transform = cameraTransform;
			} else {
				pitchAngle = -pitch;
				transform = transforms[i];
			}
			Transform transform1 = transform;
			transform.setIdentity();
			// Game Y and Z are swapped here, so height goes on the 3D Y axis; moveTo below swaps
			// them back.
			transform1.postTranslate((float) worldX * 0.00390625F, (float) worldZ * 0.00390625F, (float) worldY * 0.00390625F);
			transform1.postRotate((float) yaw * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
			transform1.postRotate((float) pitchAngle * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
			transform1.postRotate((float) roll * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
			switch (currentCutscene.getObjectId(i)) {
				default:
					break;

				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 30:
					int yOffset;
					// -170/256 ≈ -0.66 units. Skins 35 and 33 sit at -373/256 and -433/256. These
					// are the same drops that ids 14 (-1.4570312) and 12 (-1.6914062) apply
					// directly.
					yOffset = -170;
					if (cutsceneCars[i] != null) {
						int skin;
						if ((skin = cutsceneCars[i].appearance.skinIndex) == 35) {
							yOffset = -373;
						}
						if (skin == 33) {
							yOffset = -433;
						}
					}
					transform1.postTranslate(0.0F, (float) yOffset * 0.00390625F, 0.0F);
					break;

				case 14:
					transform1.postTranslate(0.0F, -1.4570312F, 0.0F);
					break;

				case 13:
					transform1.postTranslate(0.0F, -1.515625F, 0.0F);
					break;

				case 12:
					transform1.postTranslate(0.0F, -1.6914062F, 0.0F);
					break;
			}
			transform1.get(fv);
			int objX = (int) (fv[3] * 256F);
			int objY = (int) (fv[7] * 256F);
			int objZ = (int) (fv[11] * 256F);
			if (game.cutsceneCars[i] != null) {
				game.cutsceneCars[i].moveTo(n, invFrameTime, objX, objZ, objY, pitchAngle, roll, yaw);
			}
		}
		game.findNearestNavNode();
		float[] cameraMatrix = new float[16];
		cameraTransform.get(cameraMatrix);
		particleSystem.setViewDirection((int) cameraMatrix[2] << 16, (int) cameraMatrix[6] << 16, (int) cameraMatrix[10] << 16);
		particleSystem.update(n);
	}

	private void drawScene() {
		// Draws nothing until the animation has advanced at least once.
		if (sceneTime <= 0) {
			return;
		}
		game.render();
		game.gameText.drawBottomBar();
		game.gameText.drawSoftKey(7, 0);
		game.gameText.drawSoftKey(94, 1);
	}


	private void renderSceneObjects() {
		for (int i = 0; i < currentCutscene.getObjectCount(); i++) {
			switch (currentCutscene.getObjectId(i)) {
				default:
					break;

				case 21:
					game.renderer3d.renderMesh(game.renderer3d.meshes, transforms[i], 0);
					break;

				case 22:
					game.renderer3d.renderMesh(game.renderer3d.meshes, transforms[i], 1);
					break;

				case 23:
					game.renderer3d.renderMesh(game.renderer3d.meshes, transforms[i], 2);
					break;

				case 24:
					game.renderer3d.renderMesh(game.renderer3d.meshes, transforms[0], 1);
					break;

				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 30:
					if (cutsceneCars[i] != null) {
						cutsceneCars[i].render();
					}
					break;
			}
		}

	}

	private void startScene() {
		assertTrue(currentCutscene != null,
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 1350, game);
		sceneTime = 0;
		screenTime = 0;
		menuScreen.carManager.setPerspectiveCorrection(true);
		loadObjects();
	}


	private void handleSceneKeys(int keys) {
		// Keys are ignored until screenTime reaches 400; startScene resets screenTime to 0.
		if (screenTime < 400) {
			return;
		}

		// 0x200 is tested here first, so it never reaches the finish test below. Exceptions from
		// the state request are swallowed.
		if ((keys & 0x80) == 128 || (keys & 0x200) == 512) {
			try {
				repaintNow();
				requestPause();
			} catch (Exception exception) {
			}
			return;
		}

		if ((keys & 0x40) == 64 || (keys & 0x100) == 256 || (keys & 0x200000) == 0x200000) {
			game.finishScene();
		}
	}

	final void startCutScene(int kind, BezAnimation bezanimation, int afterPhase) {
		// Input stays locked until finishScene unlocks it.
		game.scoring.lock();
		placeCarsAfterScene = false;

		switch (kind) {
			case -1:
				currentCutscene = bezanimation;
				break;

			case 0:
				currentCutscene = game.levelData.introCutscene;
				placeCarsAfterScene = true;
				break;

			case 1:
				currentCutscene = game.levelData.winCutscene;
				break;

			case 2:
				currentCutscene = game.levelData.loseCutscene;
				break;

			case 3:
				placeCarsAfterScene = true;
				// The remainder lies between -(extraCutsceneCount-1) and extraCutsceneCount-1, so its absolute
				// value is a valid index.
				currentCutscene = game.levelData.extraCutscenes[Math.abs(game.nextRandom() % game.levelData.extraCutsceneCount)];
				break;

			default:
				assertZero(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 1426,
						game);
				break;
		}
		boolean freeRoam = game.currentCutscene.hasFlag(2);
		boolean stayOnTerrain = game.currentCutscene.hasFlag(1);
		assertTrue(currentCutscene != null,
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 1434, game);
		afterScenePhase = afterPhase;
		SurfacePoint ground = new SurfacePoint();
		// The anchor is the current camera position at ground height, turned to the heading of
		// carsBySlot[0].
		game.collisionMesh.slideAlongSurface(game.camX << 8, -game.camZ << 8, ground);
		game.sceneAnchorPos[0] = game.camX;
		game.sceneAnchorPos[1] = game.camZ;
		game.sceneAnchorPos[2] = ground.height >> 8;
		game.sceneAnchorRot[0] = 0;
		game.sceneAnchorRot[1] = 0;
		game.sceneAnchorRot[2] = game.carsBySlot[0].heading;
		// The camera's height is added per frame from the ground when flag 1 is set, so the base
		// height must be 0.
		if (stayOnTerrain == true) {
			game.sceneAnchorPos[2] = 0;
		}
		// In free-roam mode the curve supplies the base position and heading, so the anchor
		// offsets are zeroed.
		if (freeRoam == true) {
			game.sceneAnchorRot[0] = 0;
			game.sceneAnchorRot[1] = 0;
			game.sceneAnchorRot[2] = 0;
			game.sceneAnchorPos[0] = 0;
			game.sceneAnchorPos[1] = 0;
		}
	}

	final void setSceneAnchorNode(int k) {
		boolean freeRoam = game.currentCutscene.hasFlag(2);
		boolean stayOnTerrain = game.currentCutscene.hasFlag(1);
		// path holds 5 values per node. Node 3 uses indices 15, 16 and 17 for X, Z and
		// heading.
		game.sceneAnchorPos[0] = game.carsBySlot[0].path[k * 5 + 0] << 4;
		game.sceneAnchorPos[1] = game.carsBySlot[0].path[k * 5 + 1] << 4;
		game.sceneAnchorRot[0] = 0;
		game.sceneAnchorRot[1] = 0;
		if (stayOnTerrain == true) {
			game.sceneAnchorPos[2] = 0;
		} else {
			SurfacePoint ground = new SurfacePoint();
			// Shifting left 12 equals the <<4 above followed by the <<8 that slideAlongSurface
			// expects.
			game.collisionMesh.slideAlongSurface(game.carsBySlot[0].path[k * 5 + 0] << 12,
					-game.carsBySlot[0].path[k * 5 + 1] << 12, ground);
			game.sceneAnchorPos[2] = ground.height >> 8;
		}
		if (freeRoam == true) {
			game.sceneAnchorRot[0] = 0;
			game.sceneAnchorRot[1] = 0;
			game.sceneAnchorRot[2] = 0;
			game.sceneAnchorPos[0] = 0;
			game.sceneAnchorPos[1] = 0;
		} else {
			// A track heading maps to the anchor heading as a quarter turn (0x400000) plus the
			// node value shifted left 8.
			game.sceneAnchorRot[2] = (0x400000 + (game.carsBySlot[0].path[k * 5 + 2] << 8));
		}
		// updateScene reads currentPoint when free-roam sampling the curve.
		game.sceneCurveNode = k;
	}

	private void setSceneAnchor(int posX, int posY, int posZ, int rotX, int rotY, int rotZ) {
		game.cameraDistanceBias = 0;
		game.cameraHeightBase = 0;
		game.cameraLift = 0;
		game.cameraPitchOffset = 0;
		game.cameraRollOffset = 0;
		game.cameraYawOffset = 0;
		game.sceneAnchorPos[0] = posX;
		game.sceneAnchorPos[1] = posY;
		game.sceneAnchorPos[2] = posZ;
		game.sceneAnchorRot[0] = rotX;
		game.sceneAnchorRot[1] = rotY;
		game.sceneAnchorRot[2] = rotZ;
	}

	private void finishScene() {
		game.scoring.unlock();
		// Play out the rest of the animation in a few large steps.
		if (sceneTime < currentCutscene.getMaxTime()) {
			int maxTime;
			// Example: maxTime 300, sceneTime 100. step = (200-67)/5 = 26, and steps are batched
			// until they pass 33, so two steps of 52 run and the last 26 is dropped, giving 204.
			// Then one step of 33 gives 237, and a final step of 62 ends at 299.
			if ((maxTime = currentCutscene.getMaxTime()) - sceneTime > 66) {
				int step;
				if ((step = (maxTime - sceneTime - 67) / 5) > 0) {
					int accumulated = 0;
					for (int pass = 0; pass < 5; pass++) {
						if ((accumulated += step) <= 33) {
							continue;
						}
						updateScene(accumulated);
						accumulated = 0;
					}

				}
			}
			int remaining;
			if ((remaining = maxTime - sceneTime) > 33) {
				updateScene(33);
				remaining -= 33;
			}
			int last;
			// The last step stops one unit short of getMaxTime. If it reached the end,
			// updateScene would take its end branch and call finishScene again from inside
			// finishScene.
			if ((last = remaining - 1) > 0) {
				updateScene(last);
			}
		}
		heldKeys = 0;
		game.camX = game.sceneAnchorPos[0];
		game.camZ = game.sceneAnchorPos[1];
		game.camY = game.sceneAnchorPos[2];
		releaseSceneActors();
		if (phase != 3) {
			// afterScenePhase 8 switches to state 1 instead.
			enterPhase(afterScenePhase == 8 ? 1 : afterScenePhase);
		}
		menuScreen.carManager.setPerspectiveCorrection(false);
		int node = racers[1].findNearestNode();
		int offset = 0;
		racers[1].node = node;
		// Each trailer goes 2048 curve units behind the one before it, the first at offset 0.
		// Each gets its tower's (towedBy) height plus 30, zero velocity and rotation rates, and
		// its tower's wheels.
		for (Car car = racers[1]; car.trailer != null; car = car.trailer) {
			interpolateCurve(node, offset);
			offset -= 2048;
			car.trailer.node = node;
			car.trailer.posX = curvePointX;
			car.trailer.posZ = curvePointZ;
			car.trailer.posY = car.trailer.towedBy.posY + 30;
			car.trailer.velX = 0;
			car.trailer.velZ = 0;
			car.trailer.velY = 0;
			car.trailer.pitchVel = 0;
			car.trailer.rollVel = 0;
			car.trailer.yawVel = 0;
			car.trailer.wheels[0] = car.trailer.towedBy.wheels[0];
			car.trailer.wheels[1] = car.trailer.towedBy.wheels[1];
			car.trailer.wheels[2] = car.trailer.towedBy.wheels[2];
			car.trailer.wheels[3] = car.trailer.towedBy.wheels[3];
			car.trailer.heading = 0x400000 + (carsBySlot[0].path[node * 5 + 2] << 8);
		}

		racers[0].alignTime = 3000;
	}


	private void loadObjects() {
		// The object count sizes both transforms and cutsceneCars, and at least one object is
		// required.
		sceneObjectCount = currentCutscene.getObjectCount();
		assertTrue(sceneObjectCount > 0,
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 1697, game);
		transforms = new Transform[sceneObjectCount];
		cutsceneCars = new CutsceneCar[sceneObjectCount];
		for (int i = 0; i < sceneObjectCount; i++) {
			cutsceneCars[i] = null;
			switch (currentCutscene.getObjectId(i)) {
				case 0:
					cutsceneCars[i] = new CutsceneCar(this, game);
					cutsceneCars[i].attachAppearance(racers[0].appearance, false);
					cutsceneCars[i].bindCar(racers[0]);
					break;

				case 1:
					// For level kind 6, ids 1-5 bind rivalCars[id-1] when that many AI cars exist.
					// Otherwise they bind racers[id] when rivalCount is at least id.
					// Unmatched ids leave a null entry.
					if (game.levelData.kind == 6) {
						if (levelData.aiCarCount > 0) {
							cutsceneCars[i] = new CutsceneCar(this, game);
							cutsceneCars[i].attachAppearance(rivalCars[0].appearance, false);
							cutsceneCars[i].bindCar(rivalCars[0]);
						}
					} else if (game.levelData.rivalCount > 0) {
						cutsceneCars[i] = new CutsceneCar(this, game);
						cutsceneCars[i].attachAppearance(racers[1].appearance, false);
						cutsceneCars[i].bindCar(racers[1]);
					}
					break;

				case 2:
					if (game.levelData.kind == 6) {
						if (levelData.aiCarCount > 1) {
							cutsceneCars[i] = new CutsceneCar(this, game);
							cutsceneCars[i].attachAppearance(rivalCars[1].appearance, false);
							cutsceneCars[i].bindCar(rivalCars[1]);
						}
					} else if (game.levelData.rivalCount > 1) {
						cutsceneCars[i] = new CutsceneCar(this, game);
						cutsceneCars[i].attachAppearance(racers[2].appearance, false);
						cutsceneCars[i].bindCar(racers[2]);
					}
					break;

				case 3:
					if (game.levelData.kind == 6) {
						if (levelData.aiCarCount > 2) {
							cutsceneCars[i] = new CutsceneCar(this, game);
							cutsceneCars[i].attachAppearance(rivalCars[2].appearance, false);
							cutsceneCars[i].bindCar(rivalCars[2]);
						}
					} else if (game.levelData.rivalCount > 2) {
						cutsceneCars[i] = new CutsceneCar(this, game);
						cutsceneCars[i].attachAppearance(racers[3].appearance, false);
						cutsceneCars[i].bindCar(racers[3]);
					}
					break;

				case 4:
					if (game.levelData.kind == 6) {
						if (levelData.aiCarCount > 3) {
							cutsceneCars[i] = new CutsceneCar(this, game);
							cutsceneCars[i].attachAppearance(rivalCars[3].appearance, false);
							cutsceneCars[i].bindCar(rivalCars[3]);
						}
					} else if (game.levelData.rivalCount > 3) {
						cutsceneCars[i] = new CutsceneCar(this, game);
						cutsceneCars[i].attachAppearance(racers[4].appearance, false);
						cutsceneCars[i].bindCar(racers[4]);
					}
					break;

				case 5:
					if (game.levelData.kind == 6) {
						if (levelData.aiCarCount > 4) {
							cutsceneCars[i] = new CutsceneCar(this, game);
							cutsceneCars[i].attachAppearance(rivalCars[4].appearance, false);
							cutsceneCars[i].bindCar(rivalCars[4]);
						}
					} else if (game.levelData.rivalCount > 4) {
						cutsceneCars[i] = new CutsceneCar(this, game);
						cutsceneCars[i].attachAppearance(racers[5].appearance, false);
						cutsceneCars[i].bindCar(racers[5]);
					}
					break;

				case 6:
					// Ids 6-15 get a standalone appearance with a fixed skin instead of an
					// existing car.
					CarAppearance carAppearance;
					(carAppearance = new CarAppearance(game)).setSkin(27);
					cutsceneCars[i] = new CutsceneCar(this, game);
					cutsceneCars[i].attachAppearance(carAppearance, true);
					break;

				case 16:
					cutsceneCars[i] = new CutsceneCar(this, game);
					cutsceneCars[i].attachAppearance(allCars[0].appearance, false);
					cutsceneCars[i].bindCar(allCars[0]);
					break;

				case 17:
					if (game.levelData.rivalCount > 0) {
						cutsceneCars[i] = new CutsceneCar(this, game);
						cutsceneCars[i].attachAppearance(allCars[1].appearance, false);
						cutsceneCars[i].bindCar(allCars[1]);
					}
					break;

				case 18:
					if (game.levelData.rivalCount > 1) {
						cutsceneCars[i] = new CutsceneCar(this, game);
						cutsceneCars[i].attachAppearance(allCars[2].appearance, false);
						cutsceneCars[i].bindCar(allCars[2]);
					}
					break;

				case 19:
					if (game.levelData.rivalCount > 2) {
						cutsceneCars[i] = new CutsceneCar(this, game);
						cutsceneCars[i].attachAppearance(allCars[3].appearance, false);
						cutsceneCars[i].bindCar(allCars[3]);
					}
					break;

				case 20:
					if (game.levelData.rivalCount > 3) {
						cutsceneCars[i] = new CutsceneCar(this, game);
						cutsceneCars[i].attachAppearance(allCars[4].appearance, false);
						cutsceneCars[i].bindCar(allCars[4]);
					}
					break;

				case 7:
					(carAppearance = new CarAppearance(game)).setSkin(21);
					cutsceneCars[i] = new CutsceneCar(this, game);
					cutsceneCars[i].attachAppearance(carAppearance, true);
					break;

				case 8:
					(carAppearance = new CarAppearance(game)).setSkin(5);
					cutsceneCars[i] = new CutsceneCar(this, game);
					cutsceneCars[i].attachAppearance(carAppearance, true);
					break;

				case 9:
					(carAppearance = new CarAppearance(game)).setSkin(10);
					cutsceneCars[i] = new CutsceneCar(this, game);
					cutsceneCars[i].attachAppearance(carAppearance, true);
					break;

				case 10:
					(carAppearance = new CarAppearance(game)).setSkin(15);
					cutsceneCars[i] = new CutsceneCar(this, game);
					cutsceneCars[i].attachAppearance(carAppearance, true);
					break;

				case 11:
					(carAppearance = new CarAppearance(game)).setSkin(0);
					cutsceneCars[i] = new CutsceneCar(this, game);
					cutsceneCars[i].attachAppearance(carAppearance, true);
					break;

				case 12:
					(carAppearance = new CarAppearance(game)).setSkin(33);
					cutsceneCars[i] = new CutsceneCar(this, game);
					cutsceneCars[i].attachAppearance(carAppearance, true);
					break;

				case 13:
					(carAppearance = new CarAppearance(game)).setSkin(34);
					cutsceneCars[i] = new CutsceneCar(this, game);
					cutsceneCars[i].attachAppearance(carAppearance, true);
					break;

				case 14:
					(carAppearance = new CarAppearance(game)).setSkin(35);
					cutsceneCars[i] = new CutsceneCar(this, game);
					cutsceneCars[i].attachAppearance(carAppearance, true);
					break;

				case 15:
					(carAppearance = new CarAppearance(game)).setSkin(18);
					cutsceneCars[i] = new CutsceneCar(this, game);
					cutsceneCars[i].attachAppearance(carAppearance, true);
					break;

				case 30:
					// sceneCarSlot -1 means no car for id 30.
					if (sceneCarSlot != -1) {
						cutsceneCars[i] = new CutsceneCar(this, game);
						cutsceneCars[i].attachAppearance(carsBySlot[sceneCarSlot].appearance, false);
						cutsceneCars[i].bindCar(carsBySlot[sceneCarSlot]);
					}
					break;
			}
			if (cutsceneCars[i] != null) {
				// The current detail level is kept in tilt before being forced to 3.
				cutsceneCars[i].savedDetailLevel = cutsceneCars[i].appearance.detailLevel;
				cutsceneCars[i].appearance.setDetailLevel(3);
				cutsceneCars[i].snapToGround = game.currentCutscene.hasFlag(1);
			}
			// Every object gets a transform, including ids with no effect, because mesh ids 21-23
			// render with their own entry.
			transforms[i] = new Transform();
		}

	}


    /**
     * Walks the first sceneObjectCount entries of cutsceneCars and transforms, so transforms must be at
     * least that long. With a skin each model is pushed to the view before release. Resetting
     * sceneObjectCount makes a repeat call loop zero times.
     */
    private void releaseSceneActors() {
        if (cutsceneCars != null) {
            for (int i = 0; i < sceneObjectCount; i++) {
                if (cutsceneCars[i] != null) {
                    if (placeCarsAfterScene) {
                        cutsceneCars[i].pushToCar();
                    }
                    cutsceneCars[i].release();
                    cutsceneCars[i] = null;
                }
                transforms[i] = null;
            }
            transforms = null;
            sceneObjectCount = 0;
        }
    }

    /**
     * game is set first because resetGhostBuffers and the loaders reach fields through game. The car
     * arrays start null, so the release loops in resetGame are skipped on the first run. The 100
     * percent values are neutral ratios.
     */
    private void initGame3() throws Exception {
        game = this;
        controller = new StartupController(this);
        hud = new HudRenderer(this);
        gameText = new GameText(this);
        gameText.loadAll();
        profile = new GameProfile(this);
        levelData = new RaceController(this);
        resetCutsceneState();
        cameraTransform = new Transform();
        busy = false;
        racers = null;
        rivalCars = null;
        pursuerCars = null;
        collisionMesh = null;
        pathProbe = null;
        groundProbe = null;
        fontScale = 10;
        maxSpeed = 100;
        languageIndex = 100;
    }

    /**
     * profile is nulled after its arrays are released, so this may run only once per initGame3.
     */
    private void destroyGame() {
        clearScratchArrays();
        profile.releaseArrays();
        profile = null;
        levelData = null;
        hud = null;
        gameText = null;
        controller = null;
        cameraTransform = null;
    }

    /**
     * When a car array is present, every slot it loops over must be non-null. For rivalCars only
     * slots 1 and 2 lose their model. Setting phase to 2 before the call makes the previous state
     * seen by enterPhase equal to 2.
     */
    private void resetGame() throws Exception {
        tipIndex = 0;
        int i;
        if (racers != null) {
            for (i = 0; i < 4; i++) {
                racers[i].release();
            }
            racers = null;
        }
        if (rivalCars != null) {
            for (i = 1; i < 3; i++) {
                rivalCars[i].appearance = null;
            }
            rivalCars = null;
        }
        if (pursuerCars != null) {
            for (i = 0; i < 3; i++) {
                pursuerCars[i].release();
            }
            pursuerCars = null;
        }
        if (ghostCars != null) {
            for (i = 0; i < 1; i++) {
                ghostCars[i].release();
            }
            ghostCars = null;
        }
        racers = new Car[4];
        rivalCars = new Car[3];
        pursuerCars = new Car[3];
        ghostCars = new Car[1];
        for (i = 0; i < 4; i++) {
            racers[i] = null;
        }
        for (i = 0; i < 3; i++) {
            rivalCars[i] = null;
        }
        for (i = 0; i < 3; i++) {
            pursuerCars[i] = null;
        }
        ghostCars[0] = null;
        busy = false;
        resetRaceState();
        phase = 2;
        enterPhase(2);
    }

    /**
     * Seven 900-byte grids per side with nine counters per side. New Java arrays are already zero,
     * and the loop clears them again through game. ghostDuration starts at Integer.MAX_VALUE so any
     * real value compares smaller or equal.
     */
    final void resetGhostBuffers() {
        ghostCar = 0;
        ghostDeltaTimes = new byte[900];
        ghostDeltaX = new byte[900];
        ghostDeltaZ = new byte[900];
        ghostDeltaY = new byte[900];
        ghostPitch = new byte[900];
        ghostRoll = new byte[900];
        ghostHeading = new byte[900];
        ghostSampleCount = 0;
        ghostClock = 0;
        ghostSampleTime = 0;
        ghostX = 0;
        ghostZ = 0;
        ghostY = 0;
        ghostStartX = 0;
        ghostStartZ = 0;
        ghostStartY = 0;
        recordDeltaTimes = new byte[900];
        recordDeltaX = new byte[900];
        recordDeltaZ = new byte[900];
        recordDeltaY = new byte[900];
        recordPitch = new byte[900];
        recordRoll = new byte[900];
        recordHeading = new byte[900];
        recordSampleCount = 0;
        recordClock = 0;
        recordSampleTime = 0;
        recordStartX = 0;
        recordStartZ = 0;
        recordStartY = 0;
        recordX = 0;
        recordZ = 0;
        recordY = 0;
        for (int i = 0; i < 900; i++) {
            game.ghostDeltaTimes[i] = game.recordDeltaTimes[i] = (byte) 0;
            game.ghostDeltaX[i] = game.recordDeltaX[i] = (byte) 0;
            game.ghostDeltaZ[i] = game.recordDeltaZ[i] = (byte) 0;
            game.ghostDeltaY[i] = game.recordDeltaY[i] = (byte) 0;
            game.ghostPitch[i] = game.recordPitch[i] = (byte) 0;
            game.ghostRoll[i] = game.recordRoll[i] = (byte) 0;
            game.ghostHeading[i] = game.recordHeading[i] = (byte) 0;
        }
        ghostDuration = Integer.MAX_VALUE;
        ghostPrevX = 0;
        ghostPrevZ = 0;
    }

    /**
     * levelData and scoring must already exist. A new collision mesh and path states are created here
     * because the path loaders use them. pathC and pathD are left alone because loadRacePaths sets
     * them.
     */
    private void resetRaceState() {
        releaseSceneActors();
        clearSegmentLengths();
        camX = 0;
        camZ = 0;
        camY = 0;
        fieldOfView = 0.0F;
        cameraYaw = 0;
        cameraPitch = 0;
        pathA = null;
        pathB = null;
        pursuerPath = null;
        pathACount = 0;
        pathBCount = 0;
        pursuerPathCount = 0;
        pathAAverage = 0;
        pathBAverage = 0;
        pursuerPathAverage = 0;
        racePosition = 1;
        canContinue = true;
        smoothedHeight = 0;
        collisionMesh = new CollisionMesh();
        pathProbe = new SurfacePoint();
        groundProbe = new SurfacePoint();
        allCars = null;
        carsBySlot = null;
        finishedCount = 0;
        modelSlot = 0;
        heldKeys = 0;
        raceTime = 0;
        raceClock = 0;
        startNode = 0;
        rivalRespawnTime = 0;
        viewSectorMask = 0;
        catchUpTime = 0;
        messageEndTime = 0;
        messageFrame = -1;
        messageSticky = false;
        resumePhase = 1;
        playerCarInputLocked = false;
        cameraEnabled = true;
        effectEnabled = false;
        boneCount = 0;
        promptHits = 0;
        promptIndex = 0;
        promptKey = -1;
        promptAnswer = -1;
        promptStreak = 0;
        hudMessage = null;
        levelData.restoring = false;
        gearSpeeds = new int[6];
        markerX = 1;
        markerZ = 0;
        markerY = 1;
        shiftReady = false;
        rivalNitroFired = false;
        shiftRequested = false;
        currentGear = 0;
        maxSpeed = 100;
        scoring.reset();
    }

    /**
     * Which image references are released depends on levelData.kind. Kind 6 has its own set. Kinds 0
     * and 1 add nothing. Kind 4 covers kind 2's three plus eleven more. Kind 3 adds
     * levelData.radarSpriteId and three more. Every kind then releases the common list. The race
     * fields are read here before levelData.extraCutscenes and the cut-scene curves are cleared below.
     */
    private void unloadLevel() {
        sceneCarSlot = -1;
        releaseSceneActors();
        clearSegmentLengths();
        releaseImageRef(levelData.skySpriteId);
        if (levelData.kind == 6) {
            releaseImageRef(264);
            releaseImageRef(260);
            releaseImageRef(256);
            releaseImageRef(252);
            releaseImageRef(248);
            releaseImageRef(244);
        } else if (levelData.kind != 0 && levelData.kind != 1) {
            if (levelData.kind == 2) {
                releaseImageRef(240);
                releaseImageRef(236);
                releaseImageRef(232);
            } else if (levelData.kind == 4) {
                releaseImageRef(240);
                releaseImageRef(236);
                releaseImageRef(232);
                releaseImageRef(282);
                releaseImageRef(298);
                releaseImageRef(294);
                releaseImageRef(278);
                releaseImageRef(326);
                releaseImageRef(322);
                releaseImageRef(318);
                releaseImageRef(314);
                releaseImageRef(310);
                releaseImageRef(306);
                releaseImageRef(302);
            } else if (levelData.kind == 3) {
                releaseImageRef(game.levelData.radarSpriteId);
                releaseImageRef(158);
                releaseImageRef(150);
                releaseImageRef(154);
            }
        }
        releaseImageRef(220);
        releaseImageRef(216);
        releaseImageRef(212);
        releaseImageRef(224);
        releaseImageRef(208);
        releaseImageRef(204);
        releaseImageRef(200);
        releaseImageRef(192);
        releaseImageRef(196);
        releaseImageRef(176);
        releaseImageRef(228);
        releaseImageRef(268);
        releaseImageRef(180);
        if (game.renderer3d.checkpointMesh != null) {
            game.renderer3d.checkpointMesh = null;
        }
        resumeSounds();
        refreshView();
        unloadNavGraph();
        int slotCount;
        // extraCutsceneCount is kept when extraCutscenes was cleared and set to 0 otherwise.
        if ((slotCount = game.levelData.extraCutsceneCount) > 0 && game.levelData.extraCutscenes != null) {
            for (int l = 0; l < slotCount; l++) {
                game.levelData.extraCutscenes[l] = null;
            }
        } else {
            game.levelData.extraCutsceneCount = 0;
        }
        game.levelData.extraCutscenes = null;
        game.levelData.introCutscene = null;
        game.levelData.winCutscene = null;
        game.levelData.loseCutscene = null;
        releaseModelData();
        unloadCheckpoints();
        unloadBones();
        unloadCameraTriggers();
        unloadPromptBadges();
        for (int i = 0; i < 4; i++) {
            if (racers != null && racers[i] != null) {
                racers[i].release();
            }
        }
        if (racers != null) {
            for (int m = 0; m < 4; m++) {
                racers[m] = null;
            }
            racers = null;
        }
        if (rivalCars != null) {
            if (rivalCars[0] != null) {
                rivalCars[0].appearance = null;
            }
            for (int j = 0; j < 3; j++) {
                if (rivalCars != null && rivalCars[j] != null) {
                    rivalCars[j].appearance = null;
                }
            }
            for (int n = 0; n < 3; n++) {
                if (rivalCars != null && rivalCars[n] != null) {
                    rivalCars[n].release();
                }
            }
            for (int k = 0; k < 3; k++) {
                rivalCars[k] = null;
            }
            rivalCars = null;
        }
        for (int i1 = 0; i1 < 3; i1++) {
            if (pursuerCars != null && pursuerCars[i1] != null) {
                pursuerCars[i1].release();
            }
        }
        if (pursuerCars != null) {
            for (int l1 = 0; l1 < 3; l1++) {
                pursuerCars[l1] = null;
            }
            pursuerCars = null;
        }
        if (ghostCars != null) {
            if (ghostCars[0] != null) {
                ghostCars[0].release();
            }
            ghostCars[0] = null;
            ghostCars = null;
        }
        if (ghostDeltaTimes != null) {
            ghostDeltaTimes = null;
        }
        if (ghostDeltaX != null) {
            ghostDeltaX = null;
        }
        if (ghostDeltaZ != null) {
            ghostDeltaZ = null;
        }
        if (ghostDeltaY != null) {
            ghostDeltaY = null;
        }
        if (ghostPitch != null) {
            ghostPitch = null;
        }
        if (ghostRoll != null) {
            ghostRoll = null;
        }
        if (ghostHeading != null) {
            ghostHeading = null;
        }
        if (recordDeltaTimes != null) {
            recordDeltaTimes = null;
        }
        if (recordDeltaX != null) {
            recordDeltaX = null;
        }
        if (recordDeltaZ != null) {
            recordDeltaZ = null;
        }
        if (recordDeltaY != null) {
            recordDeltaY = null;
        }
        if (recordPitch != null) {
            recordPitch = null;
        }
        if (recordRoll != null) {
            recordRoll = null;
        }
        if (recordHeading != null) {
            recordHeading = null;
        }
        if (pathA != null) {
            pathA = null;
        }
        if (pathB != null) {
            pathB = null;
        }
        if (pathC != null) {
            pathC = null;
        }
        if (pathD != null) {
            pathD = null;
        }
        if (pursuerPath != null) {
            pursuerPath = null;
        }
        if (levelData.endY != -1) {
            releaseImageRef(levelData.endY);
        }
        pathACount = 0;
        pathBCount = 0;
        pursuerPathCount = 0;
        pathAAverage = 0;
        pathBAverage = 0;
        pursuerPathAverage = 0;
        // collisionMesh must be non-null here, so resetRaceState has to run between two calls of
        // this method.
        collisionMesh.unload();
        collisionMesh = null;
        pathProbe = null;
        groundProbe = null;
        if (gearSpeeds != null) {
            gearSpeeds = null;
        }
        if (particleSystem != null) {
            particleSystem.clearParticles();
        }
    }

    /**
     * While busy is set, enterPhase is mid-switch and the frame is skipped.
     */
    private void updatePlay(int i) throws Exception {
        if (busy) {
            return;
        }
        // pauseOnShow is only honoured in states 1 and 6, where it opens state 3 through
        // requestPause. Every other state drops the flag so it cannot fire later.
        if (phase != 1 && phase != 6) {
            pauseOnShow = false;
        } else if (pauseOnShow) {
            requestPause();
        }
        if (phase == 1) {
            updatePhysics(i);
        } else if (phase == 2) {
            advanceStage();
        } else if (phase == 3) {
            applyPendingState();
        } else if (phase == 4 || phase == 5) {
            updatePages(i);
        } else if (phase == 6) {
            updateScene(i);
        }
    }

    private void handlePlayKeyPress(int i) throws Exception {
        if (busy) {
            return;
        }
        if (phase == 1) {
            handleRaceKeyPress(i);
        } else if (phase == 2) {
            handleLoadingKeys(i);
        } else if (phase == 3) {
            handleInput(i);
        } else if (phase == 6) {
            handleSceneKeys(i);
        } else if (phase == 4 || phase == 5) {
            handleResultKeys(i);
        }
    }

    private void handlePlayKeyRelease(int i) {
        if (busy) {
            return;
        }
        if (phase == 1) {
            handleRaceKeyRelease(i);
        }
    }

    private void drawPlay() {
        if (busy) {
            return;
        }
        if (phase == 1) {
            render();
        } else if (phase == 4 || phase == 5) {
            drawPageArrows();
        } else if (phase == 3) {
            drawPauseMenu();
        } else if (phase == 2) {
            drawLoading();
        } else if (phase == 6) {
            drawScene();
        }
    }

    /**
     * Leaving for state 3 remembers the state to return to in paint. It is not overwritten when
     * already in 3, so a second request keeps the original return state. From state 2 the request
     * stops the state machine instead.
     */
    private void requestPause() throws Exception {
        heldKeys = 0;
        if (phase == 2) {
            pauseSounds();
        } else {
            if (phase != 3) {
                resumePhase = phase;
            }
            enterPhase(3);
        }
    }

    /**
     * Sets busy for the whole switch so that the update, handle, notify and tick dispatchers do
     * nothing while a state is being set up. The previous state is kept in rc, and only enterPauseMenu
     * receives it. The value is stored through a byte cast, so it must stay within -128..127.
     */
    final void enterPhase(int i) {
        int rc;
        busy = true;
        rc = phase;
        phase = (byte) i;
        if (i != 3) {
            repaintNow();
            System.gc();
        }
        // Each setup step swallows its own Exception, so a failed setup still reaches the
        // pending-request replay and clears busy. The new state stays set even when its setup
        // failed.
        try {
            if (i == 1) {
                try {
                    resetRace();
                } catch (Exception exception) {
                }
            } else if (i == 2) {
                try {
                    startLoading();
                } catch (Exception exception2) {
                }
            } else if (i == 3) {
                try {
                    enterPauseMenu(rc);
                } catch (Exception exception3) {
                }
            } else if (i == 4 || phase == 5) {
                try {
                    buildResultScreen();
                } catch (Exception exception4) {
                }
            } else if (i == 6) {
                try {
                    startScene();
                } catch (Exception exception5) {
                }
            } else if (i == 7) {
                try {
                    enterPhase(1);
                } catch (Exception exception6) {
                }
            }
        } catch (Exception e) {
        }
        // A request that arrived during the switch is replayed once the new state is in place. It
        // is skipped when the new state is 3, because requestPause would only enter 3 again.
        if (i != 3 && pauseRequestPending) {
            try {
                pauseRequestPending = false;
                requestPause();
            } catch (Exception e) {
            }
        }
        busy = false;
    }

    /**
     * An extra value of -1 skips the camera path.
     */
    private void loadTrack(int sumAB, int extra) {
        loadRacePaths(sumAB);
        if (extra != -1) {
            loadPursuerPath(extra);
        }
    }

    /**
     * The camera path is loaded without spare records, unlike paths A to D.
     */
    private void loadPursuerPath(int i) {
        int j = game.openChunkItem(i);
        pursuerPathCount = game.readShort(j);
        pursuerPath = new short[pursuerPathCount * 5];
        fillPath(pursuerPath, pursuerPathCount, j);
        pursuerPathAverage = computeAverage(pursuerPath, pursuerPathCount);
        snapPathToMesh(pursuerPath, pursuerPathCount);
        game.closeChunkItem(i);
    }

    /**
     * The resource holds path A then path B, each as a count followed by its points. Paths C and D
     * follow only for kinds 2 and 4, and are emptied otherwise. Each path gets 5 spare records: 40
     * points become 45 records, or 225 shorts. The average uses only the loaded points. The
     * *BaseCount fields keep the loaded count, while the *Count fields include the 5 spares.
     */
    private void loadRacePaths(int i) {
        int j = game.openChunkItem(i);
        pathACount = game.readShort(j);
        pathA = new short[(pathACount + 5) * 5];
        fillPath(pathA, pathACount, j);
        pathAAverage = computeAverage(pathA, pathACount);
        extendPath(pathA, pathACount, 5);
        pathABaseCount = pathACount;
        pathACount += 5;
        snapPathToMesh(pathA, pathACount);
        pathBCount = game.readShort(j);
        pathB = new short[(pathBCount + 5) * 5];
        fillPath(pathB, pathBCount, j);
        pathBAverage = computeAverage(pathB, pathBCount);
        extendPath(pathB, pathBCount, 5);
        pathBBaseCount = pathBCount;
        pathBCount += 5;
        snapPathToMesh(pathB, pathBCount);
        if (levelData.kind != 2 && levelData.kind != 4) {
            pathCBaseCount = 0;
            pathDBaseCount = 0;
            pathCCount = 0;
            pathDCount = 0;
            pathC = null;
            pathD = null;
            pathCAverage = 0;
            pathDAverage = 0;
        } else {
            pathCCount = game.readShort(j);
            pathC = new short[(pathCCount + 5) * 5];
            fillPath(pathC, pathCCount, j);
            pathCAverage = computeAverage(pathC, pathCCount);
            extendPath(pathC, pathCCount, 5);
            pathCBaseCount = pathCCount;
            pathCCount += 5;
            snapPathToMesh(pathC, pathCCount);
            pathDCount = game.readShort(j);
            pathD = new short[(pathDCount + 5) * 5];
            fillPath(pathD, pathDCount, j);
            pathDAverage = computeAverage(pathD, pathDCount);
            extendPath(pathD, pathDCount, 5);
            pathDBaseCount = pathDCount;
            pathDCount += 5;
            snapPathToMesh(pathD, pathDCount);
        }
        game.closeChunkItem(i);
    }

    /**
     * Each record is five shorts: x, y stored negated, w, slot 3 preset to -1 until
     * snapPathToMesh fills it, and slot 4 set to 0. readShort is called with the same position
     * every time, so the points are read in sequence.
     */
    private void fillPath(short ai[], int i, int j) {
        for (int k = 0; k < i; k++) {
            ai[k * 5 + 0] = game.readShort(j);
            ai[k * 5 + 1] = (short) -game.readShort(j);
            ai[k * 5 + 2] = game.readShort(j);
            ai[k * 5 + 3] = -1;
            ai[k * 5 + 4] = 0;
        }
    }

    /**
     * Divides the summed segment lengths by the point count, not the segment count. Example: three
     * points with segments 100 and 100 give 200 / 3 = 66. One point gives 0, and a count of 0
     * throws ArithmeticException.
     */
    private int computeAverage(short ai[], int i) {
        int total = 0;
        for (int j = 0; j < i; j++) {
            if (j + 1 < i) {
                total += approxHypot(ai[j * 5 + 0] - ai[(j + 1) * 5 + 0], ai[j * 5 + 1] - ai[(j + 1) * 5 + 1]);
            }
        }
        return total / i;
    }

    /**
     * Appends extra records that continue the last segment's step unchanged. Example: previous
     * (0,0) and last (10,5) with extra 5 give (20,10), (30,15) ... (60,30). count must be at least
     * 2, and the table must hold count + extra records. The last point's w is replaced by the one
     * before it, and all appended points share that w. Coordinates wrap on short overflow.
     */
    private static void extendPath(short[] table, int count, int extra) {
        int previous = (count - 2) * 5;
        int last = (count - 1) * 5;
        short previousX = table[previous + 0];
        short previousY = table[previous + 1];
        short previousW = table[previous + 2];
        short lastX = table[last + 0];
        short lastY = table[last + 1];
        table[last + 2] = table[previous + 2];
        short deltaX = (short) (lastX - previousX);
        short deltaY = (short) (lastY - previousY);
        short w = previousW;

        for (int i = 0; i < extra; i++) {
            short prevX = table[(count + i - 1) * 5 + 0];
            short prevY = table[(count + i - 1) * 5 + 1];
            table[(count + i) * 5 + 0] = (short) (prevX + deltaX);
            table[(count + i) * 5 + 1] = (short) (prevY + deltaY);
            table[(count + i) * 5 + 2] = w;
        }
    }

    /**
     * Turns each point into 12-bit fixed point, restoring the y sign flipped by fillPath, and
     * slides it over the collision mesh. Slot 3 of each record receives pathProbe.triangle. The state
     * is reset whenever its x/y differ from the previous point fed in, so each slide
     * starts either from where the last one ended or from a fresh state. collisionMesh and
     * pathProbe must exist, which resetRaceState ensures.
     */
    private void snapPathToMesh(short[] table, int count) {
        pathProbe.reset();
        int prevX = -1;
        int prevY = -1;
        for (int i = 0; i < count; i++) {
            if (prevX != pathProbe.x || prevY != pathProbe.y) {
                pathProbe.reset();
            }
            prevX = table[i * 5 + 0] << 12;
            prevY = -table[i * 5 + 1] << 12;
            collisionMesh.slideAlongSurface(prevX, prevY, pathProbe);
            table[i * 5 + 3] = pathProbe.triangle;
        }
    }

    /**
     * The byte size comes from the upper 16 bits of the next table entry and is halved into a
     * short count, so an odd trailing byte is dropped. The short cast limits sizes to below 32768
     * bytes, and larger values go negative. The mesh must be loaded before the current triangle is
     * set.
     */
    private void loadCollisionMesh(int index) {
        int resource_index = index;
        int len = game.openChunkItem(resource_index);
        // the byte size of a resource sits in the upper half of its second table entry
        short short_len = (short) ((game.dataWords[resource_index + 1] & -65536) >> 16);
        short[] triangles = new short[short_len >> 1];
        for (int i = 0; i < short_len >> 1; i++) {
            triangles[i] = game.readShort(len);
        }

        collisionMesh.load(triangles);
        collisionMesh.setFlagMask(levelData.collisionFlagMask);
        game.closeChunkItem(resource_index);
    }

    /**
     * Bytes are read low byte first. Example: bytes 0x34 then 0x12 give 0x1234. The size comes
     * from the entry after 791.
     */
    final void loadSineTable() {
        int len = game.openChunkItem(791);
        short short_len = (short) ((game.dataWords[792] & -65536) >> 16);
        sineTable = new short[short_len >> 1];
        for (int i = 0; i < short_len >> 1; i++) {
            char b0 = game.readChar(len);
            char b1;
            sineTable[i] = (short) ((b1 = game.readChar(len)) << 8 | b0);
        }

        game.closeChunkItem(791);
    }

    /**
     * Four bytes per int, low byte first. Example: 0x78, 0x56, 0x34, 0x12 give 0x12345678. A size
     * that is not a multiple of 4 drops the remainder.
     */
    final void loadDecayTable() {
        int len = game.openChunkItem(707);
        short int_len = (short) ((game.dataWords[708] & -65536) >> 16);
        decayTable = new int[int_len >> 2];
        for (int i = 0; i < int_len >> 2; i++) {
            char b0 = game.readChar(len);
            char b1 = game.readChar(len);
            char b2 = game.readChar(len);
            char b3;
            decayTable[i] = (b3 = game.readChar(len)) << 24 | b2 << 16 | b1 << 8 | b0;
        }

        game.closeChunkItem(707);
    }

    // fixed-point multiply with 14 fractional bits
    private int scaleMul(int a, int b) {
        // Inputs use 14 fractional bits, with 16384 as 1.0. Example: scaleMul(8192, 16384) = 8192,
        // which is 0.5.
        long result;
        assertTrue((result = (long) a * b) >= -2147483648L, SOURCE_PATH, 1933, game);
        assertTrue(result <= 2147483647L, SOURCE_PATH, 1934, game);
        return a * b >> 14;
    }

    // fixed-point divide with 14 fractional bits
    private int scaleDiv14(int a, int b) {
        // Example: scaleDiv14(8192, 16384) = 8192, which is 0.5. A b of 0 throws
        // ArithmeticException.
        long result;
        assertTrue((result = ((long) a << 14) / b) >= -2147483648L, SOURCE_PATH, 1940, game);
        assertTrue(result <= 2147483647L, SOURCE_PATH, 1941, game);
        return (int) result;
    }

    // fixed-point divide with 22 fractional bits
    private int scaleDiv22(int a, int b) {
        // Example: scaleDiv22(1, 2) = 4194304 / 2 = 2097152. A b of 0 throws ArithmeticException.
        long result;
        assertTrue((result = ((long) a << 22) / b) >= -2147483648L, SOURCE_PATH, 1947, game);
        assertTrue(result <= 2147483647L, SOURCE_PATH, 1948, game);
        return (int) result;
    }


    private static final String SOURCE_PATH = "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp";

    private void loadEndSpot(int offset) {
        int reader = openChunkItem(offset);

        endSpotX = readShort(reader) << 4;
        endSpotZ = readShort(reader) << 4;
        endSpotY = readShort(reader) << 4;

        closeChunkItem(offset);
    }

    private void unloadCheckpoints() {
        checkpointCount = 0;

        if (checkpointNodes != null) {
            checkpointNodes = null;
        }
    }

    private void loadCheckpoints(int offset) {
        if (offset == -1) {
            checkpointCount = 0;
            checkpointNodes = null;
            return;
        }
        int reader = game.openChunkItem(offset);

        // The first short is skipped. Each keyframe then adds two shorts to checkpointNodes.
        game.readShort(reader);
        checkpointCount = game.readShort(reader);

        // A keyframe resource must hold at least one entry.
        assertTrue(checkpointCount > 0, SOURCE_PATH, 2260, game);

        checkpointNodes = new int[checkpointCount * 2];
        for (int i = 0; i < checkpointCount; ++i) {
            
            int value0 = game.readShort(reader);
            int value1 = game.readShort(reader);
            
            checkpointNodes[i * 2 + 0] = value0;
            checkpointNodes[i * 2 + 1] = value1;
        }

        game.closeChunkItem(offset);
    }

    private void unloadBones() {
        boneCount2 = 0;
        if (boneData != null) {
            boneData = null;
        }
    }

    private void loadBones() {
        if (game.levelData.endX == -1) {
            boneCount2 = 0;
            boneData = null;
            return;
        }
        int reader = game.openChunkItem(game.levelData.endX);

        boneCount2 = game.readShort(reader);
        boneData = new int[boneCount2 * 4];

        for (int i = 0; i < boneCount2; ++i) {
            
            boneData[i * 4 + 0] = game.readShort(reader);
            boneData[i * 4 + 1] = game.readShort(reader) << 4;
            // Slot 2 is negated before scaling, so a stored 3 becomes -48.
            boneData[i * 4 + 2] = -game.readShort(reader) << 4;
            boneData[i * 4 + 3] = game.readShort(reader) << 4;
        }

        game.closeChunkItem(game.levelData.endX);
    }

    private void unloadCameraTriggers() {
        cutTriggerCount = 0;
        cutPointCount = 0;
        activeTrigger = -1;
        activeTriggerType = -1;
        if (cutTriggers != null) {
            cutTriggers = null;
        }
        if (cutPoints != null) {
            cutPoints = null;
        }
    }

    private void loadCameraTriggers() {
        activeTrigger = -1;
        activeTriggerType = -1;
        
        // Checkpoints and fx are loaded only together. If either resource id is -1, both are
        // cleared.
        if (levelData.cameraTriggersId == -1 || levelData.cameraPointsId == -1) {
            cutTriggerCount = 0;
            cutTriggers = null;
            cutPointCount = 0;
            cutPoints = null;
            return;
        }
        int reader = openChunkItem(levelData.cameraTriggersId);

        cutTriggerCount = readChar(reader);
        cutTriggers = new int[cutTriggerCount * 6];

        for (int i = 0; i < cutTriggerCount; i++) {
            cutTriggers[i * 6 + 0] = readShort(reader);

            cutTriggers[i * 6 + 1] = readShort(reader) << 4;
            cutTriggers[i * 6 + 2] = readShort(reader) << 4;
            // Slot 3 holds the square of the value read. Slots 1 and 2 are scaled by 16.
            cutTriggers[i * 6 + 3] = readShort(reader);

            cutTriggers[i * 6 + 3] *= cutTriggers[i * 6 + 3];

            cutTriggers[i * 6 + 4] = readShort(reader);
            cutTriggers[i * 6 + 5] = readShort(reader);
        }
        
        
        // The checkpoint reader is released before the fx resource is opened.
        closeChunkItem(levelData.cameraTriggersId);
        reader = openChunkItem(levelData.cameraPointsId);
        
        cutPointCount = readChar(reader);
        cutPoints = new int[cutPointCount * 4];
        
        for (int i = 0; i < cutPointCount; i++) {
            
            cutPoints[i * 4 + 0] = readShort(reader) << 4;
            cutPoints[i * 4 + 1] = readShort(reader) << 4;
            cutPoints[i * 4 + 2] = readShort(reader) << 4;
            cutPoints[i * 4 + 3] = readShort(reader);
        }

        closeChunkItem(levelData.cameraPointsId);
    }

    private void unloadPromptBadges() {
        if (promptBadges != null) {
            promptBadges = null;
        }
    }

    private void loadPromptBadges() {
        if (!game.levelData.hasTarget) {
            promptBadges = null;
            return;
        }
        int flag = game.levelData.getKindDataRow();

        // Entry 3 of the first row gives the count, and the values begin at entry 4.
        int depth = LookupTables.kindData[flag][0][3];
        promptBadges = new int[depth * 2];

        for (int i = 0; i < depth; i++) {
            promptBadges[i] = LookupTables.kindData[flag][0][4 + i];
        }
    }

    private void clearSegmentLengths() {
        curveSegmentLengths = null;
        curveControlPoints = null;
    }

    private void buildSegmentLengths() {
        curveControlPoints = game.carsBySlot[0].path;
        curvePointCount = game.carsBySlot[0].pathLength;
        curveSegmentLengths = new int[curvePointCount];

        // Nodes are 5 shorts apart, with x in slot 0 and y in slot 1. Only curvePointCount - 1
        // lengths are computed, so the last entry stays 0.
        for (int i = 0; i < curvePointCount - 1; ++i) {
            int dx = curveControlPoints[i * 5 + 0] << 4;
            int dy = curveControlPoints[(i + 1) * 5 + 0] << 4;

            int x0 = dx;
            int x1 = dy;

            dx = curveControlPoints[i * 5 + 1] << 4;
            dy = curveControlPoints[(i + 1) * 5 + 1] << 4;

            int y0 = dx;
            int y1 = dy;
            // Node coordinates are scaled by 16 before subtracting, so each square is 256 times
            // too large and the >> 8 undoes that. For nodes (0,0) and (3,4) the differences are 48
            // and 64, the squares shift down to 9 and 16, fastSqrt(25) gives 5, and << 4 stores
            // 80. Raw differences above 2896 overflow the int square.
            float tmp = (float) (((x1 - x0) * (x1 - x0) >> 8)) + (((y1 - y0) * (y1 - y0) >> 8));
            curveSegmentLengths[i] = (int) ModelRenderer.fastSqrt(tmp) << 4;
        }
    }

    private void loadModel(int resource) throws Exception {
        // Fields are read in this order: bone groups, mesh names, textures, faces, ramps, offsets,
        // layout.
        int reader = game.openChunkItem(resource);

        scrollMaterialCount = game.readChar(reader);
        
        if (scrollMaterialCount != 0) {
            scrollDirection  = new  short[scrollMaterialCount];
            scrollMode  = new  short[scrollMaterialCount];
            scrollStep = new  short[scrollMaterialCount];
            scrollPeriod = new  short[scrollMaterialCount];
            scrollStepInverse  = new    int[scrollMaterialCount];
            scrollPeriodInverse  = new    int[scrollMaterialCount];

            for (int i = 0; i < scrollMaterialCount; i++) {
                scrollDirection[i] = (short) game.readChar(reader);
                scrollMode[i] = (short) game.readChar(reader);

                scrollStep[i] = game.readShort(reader);
                scrollPeriod[i] = game.readShort(reader);

                // Weights must be nonzero or the division throws ArithmeticException. A weight of
                // 256 gives 65536 in scrollStepInverse and 256 in scrollPeriodInverse.
                scrollStepInverse[i] = 16777216 / scrollStep[i];
                scrollPeriodInverse[i] = 65536 / scrollPeriod[i];
            }
        } else {
            scrollDirection = scrollMode = null;
            scrollStep = scrollPeriod = null;
            scrollPeriodInverse = scrollStepInverse = null;
        }

        meshNameCount = game.readChar(reader);
        String[] meshNames = new String[meshNameCount];
        
        for (int i = 0; i < meshNameCount; i++) {
            char n = game.readChar(reader);
            
            meshNames[i] = new String();
            
            for (int j = 0; j < n; j++) {
                meshNames[i] += game.readChar(reader);
            }
            
            meshNames[i] += ".m3g";
        }

        int textureCount = game.readShort(reader);
        String[] textureNames = new String[textureCount];
        
        boolean[] transparency = new boolean[textureCount];
        short[] tilesToLoad = new short[textureCount];

        for (int i = 0; i < textureCount; i++) {
            
            tilesToLoad[i] = (short) game.readChar(reader);
            char flags = game.readChar(reader);
            transparency[i] = false;
            
            // Bit 7 of the flags byte marks an RGBA texture, and bits 0..6 give the name length
            // (0..127 chars).
            if ((flags & 0x80) != 0) {
                transparency[i] = true;
            }
            textureNames[i] = new String();

            char n = (char) (flags & 0x7F);
            for (int j = 0; j < n; j++) {
                textureNames[i] += game.readChar(reader);
            }
            
            textureNames[i] += ".png";
            // Backslashes are turned into '/' because Image.createImage takes a resource path.
            textureNames[i] = textureNames[i].replace('\\', '/');
        }

        int n = game.readShort(reader);
        
        int[] facesMeshId  = new int[n];
        int[] facesPartId  = new int[n];
        int[] facesTexId   = new int[n];
        
        for (int i = 0; i < n; i++) {
            facesMeshId[i]  = game.readChar(reader);
            facesPartId[i]  = game.readShort(reader);
            facesTexId[i]   = game.readShort(reader);
        }

        placedMeshCount = game.readShort(reader);
        
        placedMeshGroup  = new short[placedMeshCount];
        placedMeshPart  = new short[placedMeshCount];
        placedMeshPose = new int[placedMeshCount << 2];
        for (int i = 0; i < placedMeshCount; i++) {
            short value = game.readShort(reader);
            // The packed short holds a 5-bit value in bits 11..15 (0..31) and an 11-bit value in
            // bits 0..10 (0..2047). Masking removes the sign extension, so 0x0805 gives 1 and 5.
            placedMeshGroup[i] = (short) ((value & 0xF800) >> 11);
            placedMeshPart[i] = (short) (value & 0x7FF);

            char n0, n1, n2, n3;
            n0 = game.readChar(reader);
            n1 = game.readChar(reader);
            n2 = game.readChar(reader);
            n3 = game.readChar(reader);
            // The first byte read is the least significant, so 0x01, 0x02, 0x03, 0x04 packs to
            // 0x04030201.
            placedMeshPose[(i << 2) + 0] = (n3 << 24) | (n2 << 16) | (n1 << 8) | n0;
            n0 = game.readChar(reader);
            n1 = game.readChar(reader);
            n2 = game.readChar(reader);
            n3 = game.readChar(reader);
            placedMeshPose[(i << 2) + 1] = (n3 << 24) | (n2 << 16) | (n1 << 8) | n0;
            n0 = game.readChar(reader);
            n1 = game.readChar(reader);
            n2 = game.readChar(reader);
            n3 = game.readChar(reader);
            placedMeshPose[(i << 2) + 2] = (n3 << 24) | (n2 << 16) | (n1 << 8) | n0;
            n0 = game.readChar(reader);
            n1 = game.readChar(reader);
            n2 = game.readChar(reader);
            n3 = game.readChar(reader);
            placedMeshPose[(i << 2) + 3] = (n3 << 24) | (n2 << 16) | (n1 << 8) | n0;
        }

        optionMeshes = null;
        optionMeshCount = game.readShort(reader);
        assertTrue(optionMeshCount >= 0, SOURCE_PATH, 2882, game);
        if (optionMeshCount > 0) {
            optionMeshes = new int[optionMeshCount * 2];
            for (int i = 0; i < optionMeshCount; i++) {
                // Offsets come in pairs. The first value is read as unsigned 16-bit and the second
                // keeps its sign.
                optionMeshes[(i << 1) + 0] = game.readShort(reader) & 0xFFFF;
                optionMeshes[(i << 1) + 1] = game.readShort(reader);
            }
        }

        nearbyMeshes = null;
        nearbyMeshCount = game.readShort(reader);
        assertTrue(nearbyMeshCount >= 0, SOURCE_PATH, 2900, game);
        
        if (nearbyMeshCount > 0) {
            nearbyMeshes = new int[nearbyMeshCount];
            for (int i = 0; i < nearbyMeshCount; i++) {
                nearbyMeshes[i] = game.readShort(reader) & 0xFFFF;
            }
        }
        // The model is read in a fixed field order, and every field must be read before this seek.
        // Each loader ends with closeChunkItem on the same id it passed to openChunkItem.
        game.closeChunkItem(resource);

        // The outer array is allocated here, before loadMeshGroup is called for each index i.
        game.renderer3d.modelMeshes = new Mesh[meshNameCount][];
        for (int i = 0; i < meshNameCount; i++) {
            game.renderer3d.loadMeshGroup(meshNames[i], i);
            meshNames[i] = null;
        }
        
        scrollLayerCount = 0;
        
        for (int i = 0; i < textureCount; i++) {

            Appearance appearance = new Appearance();
            appearance.setPolygonMode(game.renderer3d.perspectivePolygonMode);

            Image img
                    = Image.createImage("/" + textureNames[i]);

            Image2D image2D
                    = new Image2D((transparency[i]) ? Image2D.RGBA : Image2D.RGB, img);

            if (transparency[i]) {
                appearance.setCompositingMode(game.renderer3d.alphaTestCompositing);
            }

            Texture2D texture = new Texture2D(image2D);

            texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, 
                Texture2D.FILTER_NEAREST);
            
            texture.setWrapping(Texture2D.WRAP_REPEAT, 
                Texture2D.WRAP_REPEAT);
            
            texture.setBlending(Texture2D.FUNC_REPLACE);

            appearance.setTexture(0, texture);
            for (int j = 0; j < n; j++) {
                if (facesTexId[j] == i) {
                    game.renderer3d.modelMeshes[facesMeshId[j]][facesPartId[j]].setAppearance(0, appearance);
                    // A tile value of 255 means no tile, so only faces with another tile value are
                    // counted.
                    if (tilesToLoad[i] != 255) {
                        scrollLayerCount++;
                    }
                }
            }
            System.gc();
        }

        // Mesh parts that no face gave a texture are set to null, so later code must check for
        // null entries.
        for (int i = 0; i < game.renderer3d.modelMeshes.length; i++) {
            for (int j = 0; j < game.renderer3d.modelMeshes[i].length; j++) {
                if (game.renderer3d.modelMeshes[i][j].getAppearance(0) == null) {
                    game.renderer3d.modelMeshes[i][j] = null;
                }
            }
        }
        
        scrollLayerMaterial = new short[scrollLayerCount];
        vertexBuffers = new     VertexBuffer[scrollLayerCount];
        int count = 0;
        for (int i = 0; i < textureCount; i++) {
            for (int j = 0; j < n; j++) {
                // Must use the same test as the counting loop above, or count would run past
                // scrollLayerCount and overflow scrollLayerMaterial and vertexBuffers.
                if (facesTexId[j] == i && tilesToLoad[i] != 255) {
                    scrollLayerMaterial[count] = tilesToLoad[i];
                    vertexBuffers[count] = game.renderer3d.modelMeshes[facesMeshId[j]][facesPartId[j]].getVertexBuffer();
                    count++;
                }
            }
        }

        System.gc();
    }

    private void releaseModelData() {
        placedMeshGroup  = null;
        placedMeshPart  = null;
        placedMeshPose = null;
        scrollDirection  = null;
        scrollMode  = null;
        scrollStep = null;
        scrollStepInverse  = null;
        scrollPeriod = null;
        scrollPeriodInverse  = null;
        scrollLayerMaterial = null;
        vertexBuffers = null;
        optionMeshes = null;
        nearbyMeshes = null;
    }

    private void applyRaceCheat(int cheat) throws Exception {
        if (phase == 1) {
            if (cheat == 2) {
                forceFinish(1);
                return;
            }
            if (cheat == 12) {
                forceFinish(2);
                return;
            }
            if (cheat == 13) {
                forceFinish(3);
                return;
            }
            if (cheat == 14) {
                forceFinish(0);
                return;
            }
            if (cheat == 3) {
                forceFinish(-1);
                return;
            }
            if (cheat == 9) {
                if (racers[0].isPlayer) {
                    // Keeps the heading's value modulo 0x1000000 but moves it into the range
                    // 0x800000..0x17FFFFF. For example, 0x100000 becomes 0x1100000.
                    racers[0].heading -= 0x800000;
                    racers[0].heading &= 0xFFFFFF;
                    racers[0].heading += 0x800000;
                    racers[0].isPlayer = false;
                    // Bit 1 of cheatFlags records that control was taken away from the human
                    // player.
                    cheatFlags |= 0x2;
                } else {
                    racers[0].isPlayer = true;
                }
                return;
            }
            
            if (cheat == 25) {
                if (racers[0].driftEnabled) {
                    // Only applies while the car's drift mode is on.
                    racers[0].driftScore = game.levelData.driftTarget;
                }
            }
        }
    }

    static int mphToSpeed(int value) {
        return ((value * 117));
    }
    static int speedToKmh(int value) {
        return ((value * 900) >> 16);
    }
    static int speedToMph(int value) {
        return ((value * 559) >> 16);
    }

    // Approximates sqrt(dx * dx + dy * dy) without a square root.
    private static int approxHypot(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        
        int lo, hi;
        if (dx < dy) {
            lo = dx; hi = dy;
        } else {
            lo = dy; hi = dx;
        }
        
        int max = hi;
        // Result is about (1007 * hi + 441 * lo) / 1024, less 40 * hi / 1024 when hi < 16 * lo,
        // rounded by the +512. For (3, 4): 4028 + 1323 - 160 + 512 = 5703, and 5703 >> 10 gives 5.
        hi *= 1007;
        hi += lo * 441;
        if (max < (lo << 4)) {
            hi -= (max * 40);
        }

        hi += 512;
        return hi >> 10;
    }
    
    // Fixed-point atan2; a quarter turn is 0x400000.
    final int fixedAtan2(int dy, int dx) {
        // fast degenerate cases
        if (dx == 0.0f) {
            if (dy > 0.0f) {
                return 4194304;
            } else if (dy == 0.0f) {
                return 0;
            } else {
                return -4194304;
            }
        }

        int z;
        int atan;
        // The smaller component is divided by the larger, so the asserts can require the ratio to
        // stay within plus or minus 65536.
        if (Math.abs(dy) <= Math.abs(dx)) {
            assertTrue((z = scaleDiv14(dy, dx)) <= 65536, SOURCE_PATH, 1980, game);

            assertTrue(z >= -65536, SOURCE_PATH, 1981, game);

            int a = 7209;
            int b = 25750;
            int z2 =  scaleMul(z, z);

            int den;

            den = (b + scaleMul(a, z2));

            atan = scaleDiv22(z, den);

            // For a negative dx the angle is moved by half a turn (8388608) into the left
            // half-plane, downward when dy is negative.
            if (dx < 0) {
                if (dy < 0) {
                    atan -= 8388608;
                } else {
                    atan += 8388608;
                }
            }
        } else {
            assertTrue((z = scaleDiv14(dx, dy)) <= 65536, SOURCE_PATH, 1993, game);
            assertTrue(z >= -65536, SOURCE_PATH, 1994, game);

            int a = 7209;
            int b = 25750;
            int z2 =  scaleMul(z, z);

            int den;

            den = (b + scaleMul(a, z2));

            atan = scaleDiv22(z, den);

            // This branch uses the inverse ratio and measures the angle from a quarter turn.
            atan = 4194304 - atan;

            if (dy < 0) {
                if (dx < 0) {
                    atan -= 8388608;
                } else {
                    atan -= 8388608;
                }
            }
        }
        return atan;
    }
    
    private void loadNavGraph(int ref){
        
        int r = game.openChunkItem(ref);
        navNodeCount = game.readShort(r);

        // The graph must have at least one node, and every node must have at least one neighbour.
        assertTrue(navNodeCount > 0, SOURCE_PATH, 2062, game);

        navNodeLinks = new int[navNodeCount][];
        navNodePos    = new int[navNodeCount * 2];

        for (int i = 0; i < navNodeCount; ++i) {

            navNodePos[(i << 1) + 0] = game.readChar(r);
            navNodePos[(i << 1) + 1] = game.readChar(r);

            int numNeighbors = game.readShort(r);

            assertTrue(numNeighbors > 0, SOURCE_PATH, 2094, game);

            navNodeLinks[i] = new int[numNeighbors];
            for (int n = 0; n < numNeighbors; n++) {
                int  p2 = game.readShort(r) & 0xFFFF;
                int  p3 = game.readShort(r) & 0xFFFF;

                // Both neighbour values are read as unsigned 16-bit and packed high and low, so 2
                // and 7 give 0x00020007.
                navNodeLinks[i][n] = (p2 << 16) | (p3);
            }
        }
        game.closeChunkItem(ref);
    }

    private void unloadNavGraph() {        
        if (navNodeLinks != null) {
            for (int i = 0; i < navNodeCount; ++i) {
                navNodeLinks[i] = null;
            }

            navNodeLinks = null;
        }
        if (navNodePos != null) {
            navNodePos = null;
        }
    }

    final void startTextEntry() throws Exception {
        resetTextEntry();
    }

    private void resetTextEntry() {
        int i = 0;
        // Both buffers are filled with spaces, so new String(nameChars) always has 12 chars and
        // passwordDigits always has 10.
        for (i = 0; i < 12; i++) {
            nameChars[i] = ' ';
        }
        for (i = 0; i < 10; i++) {
            passwordDigits[i] = ' ';
        }
        
        // -1 marks that no cursor position has been chosen yet.
        entryCursorBottom = entryCursorTop = -1;
        lastKeyTime = 0;
        keyLabels[0] = "0";
        keyLabels[1] = "1";
        keyLabels[2] = "ABC2";
        keyLabels[3] = "DEF3";
        keyLabels[4] = "GHI4";
        keyLabels[5] = "JKL5";
        keyLabels[6] = "MNO6";
        keyLabels[7] = "PQRS7";
        keyLabels[8] = "TUV8";
        keyLabels[9] = "WXYZ9";
        keyLabels[10] = "_";
        connectingScroll = 0;
        awaitingServer = true;
        submitTime = game.screenTime;

        menuState = 4;
        entryOnTop = true;
    }

    final void updateMenuState() {
        // Without operator mode the online request is disabled and the result state follows at
        // once.
        if (game.online.operatorMode == false) {
            game.online.disable();
            finishLogin();
        } else {
            submitTime = game.screenTime;
            game.online.loadSavedName();
            // A saved nickname goes to confirmation (7). If no name was found it goes to 8, and
            // otherwise to 5.
            if (game.online.hasNickname) {
                menuState = 7;
                confirmChoice = 0;
            } else if (!game.online.nameFound) {
                menuState = 8;
            } else {
                menuState = 5;
            }
            awaitingServer = false;
        }
    }

    final void updateScreenState() throws Exception {
        switch (menuState) {
            case 0:
                break;

            case 1:
                break;

            case 2:
                break;

            case 3:
                break;

            case 4:
                // submitTime holds game.screenTime from when entry began. State 4 moves to 5 once
                // screenTime is more than 27000 past that value.
                if ((game.screenTime - submitTime) > 27000) {
                    menuState = 5;
                } else {
                    // While awaitingServer is set, screenTime is reset to 0 each pass until the online data
                    // is ready without failure. Then the state is chosen by whether a nickname
                    // exists.
                    if (awaitingServer) {
                        game.screenTime = 0;
                        if (game.online.dataReady && !game.online.failed) {
                            awaitingServer = false;
                            menuState = (game.online.hasNickname) ? 7 : 8;
                            game.highlightTime = 0;
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    private void renderFrame() {
        setClip(0, 0, screenWidth, screenHeight);
        fillRect(0, 0, screenWidth, screenHeight, 0);

        game.gameText.drawBottomBar();
    }

    final int drawTitle(int stringIndex) {
        int y = 10;
        int fw = spriteWidth(380);
        game.drawSprite(380, (screenWidth >> 1) - (fw >> 1), y);
        y += (spriteHeight(380) + 10);
        if (stringIndex > -1) {
            // The wide font is used only when the string fits with 10 pixels spare on each side.
            // Otherwise bodyFont is used.
            TextLayout alpha = (titleFont.measureWidth(game.gameText.strings[stringIndex],
                    0,
                    game.gameText.strings[stringIndex].length()) < screenWidth - 20)
                    ? titleFont : bodyFont;

            alpha.drawString(game.gameText.strings[stringIndex], 0,
                    game.gameText.strings[stringIndex].length(),
                    screenWidth >> 1, y, 1);
        }
        // Returns the y just below the message, for the caller to continue drawing.
        return (y += titleFont.getLineHeight());
    }

    private void fillRect(int x, int y, int w, int h) {
        fillRect(x, y, w, h, 0xFFFFFF);
    }

    private void drawTextEntry() {
        drawTitle(328);
        int x = screenWidth >> 4;
        int w = screenWidth - (x << 1);

        int y0 = (screenHeight >> 1);
        int y1 = y0 + (game.hintFont.getLineHeight() * 3);

        int ya0 = y0 - game.hintFont.getLineHeight();
        int ya1 = y1 - game.hintFont.getLineHeight();

        // A white frame one pixel larger on each side marks the active field, which is the top one
        // when entryOnTop is set.
        fillRect(x - 1, ((entryOnTop) ? y0 : y1) - 1, w + 2, game.hintFont.getLineHeight() + 2);

        fillRect(x, y0, w, game.hintFont.getLineHeight(), 0x555555);

        String alphaStr = new String(nameChars);

        bodyFont.drawString(game.gameText.strings[329], 0, game.gameText.strings[329].length(),
                x, ya0, 0);
        bodyFont.drawString(alphaStr, 0, alphaStr.length(), x, y0, 0);
        // The second field is drawn only in spr or cng mode.
        if (game.online.isSprMode() || game.online.isCngMode()) {
            String act = new String(passwordDigits);
            fillRect(x, y1, w, game.hintFont.getLineHeight(), 0x555555);

            bodyFont.drawString(game.gameText.strings[332], 0, game.gameText.strings[332].length(),
                    x, ya1, 0);
            bodyFont.drawString(act, 0, act.length(), x, ya1 + game.hintFont.getLineHeight(), 0);
        }

        // The first entry is drawn with 2 while no top cursor position has been chosen, and with 1
        // after that.
        game.gameText.drawSoftKey((entryCursorTop < 0) ? 2 : 1, 1);
        game.gameText.drawSoftKey(0, 0);
    }

    /*
     * Screen that runs the game loop and the online name-entry menus. The high bits of flags choose
     * which subsystem gets updates and keys. The priority order is 0x2000, then 0x1000, then 0x4000.
     */


	private void drawStatusLine()
	{
		// draw login status info
		GameText gameText = game.gameText;

		if (game.online.hasNickname)
		{
			drawTitle(324);

			game.setClip(0, 0, screenWidth, screenHeight);

			String sNick = new String(game.online.nickname);

			// prefix the nickname with a greeting
			String sMsg = new String(gameText.strings[326]);
			sMsg = sMsg + " " + sNick;

			// truncate msg to fit screen
			sMsg = game.online.truncateText(sMsg, 5, screenWidth - 5);

			int baseHeight = screenHeight - game.getRowHeight() - 4 - 15;
			// draw message body
			int nBaseLine = baseHeight;
			game.menuScreen.drawHighlight(nBaseLine);

			// draw hint
			confirmChoice = 0;
			if (confirmChoice == 0)
				hintFont.setColor(0); //black
			hintFont.drawString(sMsg, 0, sMsg.length(), screenWidth >> 1, nBaseLine + 3, 1);

			gameText.drawSoftKey(0, 0);
		}
	}
	
	private void drawConfirmDialog()
	{
		//draw dialog (Login/Logout/Confirm)
		drawTitle(323);

		GameText gameText = game.gameText;

		gameText.drawBottomBar();

		gameText.drawSoftKey(0, 0);

		// Two button rows sit above a 15 px bottom margin. With a row height of 12, the first
		// baseline is height - 47 and the second is height - 31.
		int baseHeight = screenHeight - ((game.getRowHeight() + 4) << 1) - 15;

		int nBaseLine = baseHeight;

		// second button row
		int nBaseLine2 = screenHeight - game.getRowHeight() - 4 - 15;
		
		// The highlight bar is drawn under the selected row. The text colours of the two rows are
		// swapped to match.
		if (confirmChoice == 0)
		{
			game.menuScreen.drawHighlight(nBaseLine);
			hintFont.setColor(0); //black
		}
		else
		{
			game.menuScreen.drawHighlight(nBaseLine2);
			hintFont.setColor(0xFFFFFF); //white
		}
		
		switch (game.online.communityCode)
		{
		case 1: // IPC
			hintFont.drawString(gameText.strings[330], 0, gameText.strings[330].length(), screenWidth >> 1, nBaseLine + 3, 1);
			break;
		case 2: // SPR
			hintFont.drawString(gameText.strings[368], 0, gameText.strings[368].length(), screenWidth >> 1, nBaseLine + 3, 1);
			break;
		case 3:
			hintFont.drawString(gameText.strings[369], 0, gameText.strings[369].length(), screenWidth >> 1, nBaseLine + 3, 1);
			break;
		}

		if (confirmChoice == 0)
			hintFont.setColor(0xFFFFFF); //white
		else
			hintFont.setColor(0); //black

		hintFont.drawString(gameText.strings[327], 0, gameText.strings[327].length(), screenWidth >> 1, nBaseLine2 + 3, 1);
	}

	private void drawConnecting()
	{
		int key = screenWidth >> 2;

		int nLimit = screenWidth - key;
		int clipWidth = screenWidth;
		int clipHeight = screenHeight;

		game.setClip(0, 0, clipWidth, clipHeight);

		connectingScroll++;
		if (connectingScroll < -44)
			connectingScroll = -44; //wrap around

		// connectingScroll scrolls from -44 to screenWidth / 2. For a width of 240, key = 60 and the
		// limit is 180 - 60 = 120.
		if (connectingScroll > nLimit - key)
			connectingScroll = -44; //wrap around

		switch ( game.online.communityCode )
		{
		case 1:
			drawTitle(314);
			break;
		case 2:
			drawTitle(348);
			break;
		case 3:
			drawTitle(349);
			break;
		}
		//message about successful or failed login/out
		if (game.online.failed)
			bodyFont.drawString(game.gameText.strings[334], 0, game.gameText.strings[334].length(), screenWidth >> 1, screenHeight >> 1, 1);
		else
			bodyFont.drawString(game.gameText.strings[335], 0, game.gameText.strings[335].length(), screenWidth >> 1, screenHeight >> 1, 1);
	}

	final void drawCurrentScreen()
	{
		renderFrame();
		
		GameText gameText = game.gameText;
		switch (menuState)
		{
			case 1:
				drawTextEntry();
				return;
			case 2:
				{
					drawTitle(328);
		
					int msgYEnd = screenHeight - 15;
					
					int key = (messageVisibleLines + 2) * bodyFont.getLineHeight();
		
					int nBaseLine = msgYEnd - key;
		
					bodyFont.drawWrapped(message, 0, message.length(),
						screenWidth - 5, screenWidth / 2, nBaseLine, 1,
						0, messageScroll, messageScroll + messageVisibleLines);
					
					// The arrow below blinks only while more lines remain past the window. The
					// arrow above blinks only after scrolling down.
					if(messageScroll + messageVisibleLines + 1 < messageLineCount && (screenTime >> 9 & 1) == 1) //if more lines below and blinking time cycle is on
						drawScrollDownArrow(screenWidth >> 1, nBaseLine + (messageVisibleLines + 1) * (game.bodyFont.getLineHeight() + 1));
		
					if (messageScroll > 0 && (screenTime >> 9 & 1) == 1) //if not viewing first lines and blinking time cycle is on
						drawScrollUpArrow(screenWidth >> 1, nBaseLine - 6);
		
					gameText.drawSoftKey(0, 0);
					
					return;
				}
			case 3:
				{
					int nTextCursor = drawTitle(379);
					nTextCursor = nTextCursor + 25;
					// draw the input string to screen
					if (message.length() > 0) //if there is message to be shown
					{
						largeFont.drawWrapped(message, 0, message.length(), screenWidth - 16, screenWidth >> 1, nTextCursor, 1, 0, -1, -1);
					}
					gameText.drawSoftKey(2, 1);
					return;
				}
			case 4:
				drawConnecting();
				return;
			case 5:
				{
					drawTitle(334);
		
					largeFont.drawWrapped(gameText.strings[370], 0, gameText.strings[370].length(), screenWidth - 16, screenWidth >> 1, screenHeight >> 1, 1, 0, -1, -1);
		
					gameText.drawSoftKey(0, 0);
					return;
				}
			case 7:
				// draw online login status message.
				drawStatusLine();
				return;
			case 8:
				//draw confirm login/logout
				drawConfirmDialog();
				return;
			default:
				return;
		}
	}
	
	final void handleKey(int keyCode) throws Exception
	{
		StartupController mc = game.controller;

		switch (menuState)
		{
			case 1:
				// Back (0x40) on an empty name line, where the cursor is still -1, opens the
				// confirmation menu instead of deleting.
				if ((keyCode & 0x40) == 64 && entryCursorTop < 0) //on first line
				{
					menuState = 8; //confirmation screen
					return;
				}

				if ((keyCode & 0x80) == 128)
				{
					submitTime = game.screenTime;
					menuState = 4;
					submitName();
					return;
				}

				// In these modes, up and down switch between the name line and the password line.
				// In all other modes, every key goes to the name editor.
				if (game.online.isSprMode() || game.online.isCngMode())
					if ((keyCode & 2) == 2 || (keyCode & 1) == 1)
						entryOnTop = !entryOnTop; //switch between name and password line
					else
						handleNameKey(keyCode);
				else
					handleNameKey(keyCode);
				return;
			case 2:
				if ((keyCode & 0x80) == 128 || (keyCode & 0x100) == 256 || (keyCode & 0x200000) == 2097152)
					finishLogin();

				if ((keyCode & 1) == 1 || (keyCode & 0x40000) == 262144)
				{
					if (messageScroll > 0)
						messageScroll -= 1;
				}

				if ((keyCode & 2) == 2 || (keyCode & 0x1000000) == 16777216)
				{
					// messageScroll is the first visible line. It only scrolls while lines remain
					// beyond the 7-line window.
					if (messageLineCount > 7 && messageScroll + 7 < messageLineCount)
					{
						messageScroll += 1;
					}
				}
				return;
			case 3:
				if ((keyCode & 0x40) == 64 || (keyCode & 0x100) == 256 || (keyCode & 0x200000) == 2097152 || (keyCode & 0x200) == 512)
					menuState = 1;
				return;
			case 4:
				return;
			case 5:
				if ((keyCode & 0x80) == 128)
				{
					game.online.disable();
					mc.state = mc.state + 1;
					menuState = -1;
					return;
				}
				return;
			case 7:
				// Input is ignored until 400 ms of screenTime have passed, so a held key cannot
				// confirm at once.
				if (game.screenTime > 400)
				{
					if ((keyCode & 1) == 1 || (keyCode & 0x40000) == 262144)
					{
						if (confirmChoice > 0)
						{
							confirmChoice--;
						}
						game.highlightTime = 0;
					}
					else if ((keyCode & 2) == 2 || (keyCode & 0x1000000) == 16777216)
					{
						// confirmChoice is capped by the controller's menuItem count.
						if (confirmChoice < game.controller.maxLoginChoice)
						{
							confirmChoice++;
						}
						game.highlightTime = 0;
					}
					else if ((keyCode & 0x100) == 256 || (keyCode & 0x200000) == 2097152 || (keyCode & 0x80) == 128)
					{
						if (confirmChoice == 0)
						{
							finishLogin();
							return;
						}

						if (confirmChoice == 1)
						{
							game.online.disable();
							finishLogin();
						}
					}
				}
				return;
			case 8: //confirmation menu
				if ((keyCode & 1) == 1 || (keyCode & 0x40000) == 262144)
				{
					if (confirmChoice > 0)
					{
						confirmChoice--;
					}
					game.highlightTime = 0;
				}
				else if ((keyCode & 2) == 2 || (keyCode & 0x1000000) == 16777216)
				{
					if (confirmChoice < game.controller.maxLoginChoice)
					{
						confirmChoice++;
					}
					game.highlightTime = 0;
				}
				else if ((keyCode & 0x100) == 256 || (keyCode & 0x200000) == 2097152 || (keyCode & 0x80) == 128)
				{
					if (confirmChoice == 0)
					{
						menuState = 1; //back to text entry
						return;
					}

					if (confirmChoice == 1)
					{
						game.online.disable();
						finishLogin();
					}
				}
				return;
		}
	}

	private void submitName()
	{
		submitTime = game.screenTime;

		char[] aName = new char[11];

		for (int i = 0; i < 11; i++)
		{
			aName[i] = 0;
			// Blank name cells become NUL characters in the submitted name.
			if (nameChars[i] != ' ')
				aName[i] = nameChars[i];
		}

		String sPass = new String("");

		for (int i = 0; i < 10; i++)
		{
			if (passwordDigits[i] != ' ')
				sPass += passwordDigits[i];
		}

		// The password is sent with its space padding kept.
		String sPass2 = new String(passwordDigits); //pass without removing spaces

		game.online.disabled = false;

		String sName = new String(aName);

		sName = sName.trim();

		if (game.online.isSprMode() || game.online.isCngMode())
			game.online.login(sName, sPass2);
		else
			game.online.login(sName, null); //without password
	}

	final void showMessage(String msg, boolean bEnterName)
	{
		this.message = msg;

		if (bEnterName) //enter name
			menuState = 3;
		else //show message
		{
			if (msg != null)
			{
				// messageLineCount counts the wrapped lines at the body width. messageVisibleLines = 6 sets the
				// visible line count used by the drawing code.
				messageLineCount = bodyFont.countWrappedLines(msg, 0, msg.length(), screenWidth - 5, 0, 1, 0);
				messageScroll = 0;
				messageVisibleLines = 6;
			}
			menuState = 2; //show message
		}
	}

	private void handleNameKey(int keyCode)
	{
		boolean bChanged = false;
		if (entryOnTop == true)
		{
			// Multi-tap input. Pressing the same key again within the timeout cycles the character
			// in place. Any other key first advances the cursor, up to index 9, which gives 10
			// characters per line.
			if (lastKeyTime >= game.screenTime - 1000 && lastKey == keyCode) //if the same key is pressed continuously
			{
			}
			else
			{
				// Delete keys never advance the cursor.
				if (entryCursorTop < 9 && keyCode != 64 && keyCode != 1024 && keyCode != 4 && keyCode != 512)
				{
					entryCursorTop++;
					bChanged = true;
				}
				currentChar = ' ';
				charIndex = 0;
			}
		}
		else
		{
			if (lastKeyTime >= game.screenTime - 60 && lastKey == keyCode)
			{
			}
			else
			{
				if (entryCursorBottom < 9 && keyCode != 64 && keyCode != 1024 && keyCode != 4 && keyCode != 512)
				{
					entryCursorBottom++;
					bChanged = true;
				}
				currentChar = ' ';
				charIndex = 0;
			}
		}

		lastKey = keyCode;

		switch (keyCode)
		{
			case 4:
			case 64:
			case 512:
			case 1024:
				// delete the last character
				if (entryOnTop == true)
				{
					if (entryCursorTop <= -1)
					{
						return;
					}
					nameChars[entryCursorTop--] = ' ';
				}
				else
				{
					if (entryCursorBottom <= -1)
					{
						return;
					}
					passwordDigits[entryCursorBottom--] = ' ';
				}
				return;
		}

		if (keyCode == 16)
			cycleNameChar(10);
		else if (keyCode == 65536)
			cycleNameChar(0);
		else if (keyCode == 131072)
			cycleNameChar(1);
		else if (keyCode == 262144)
			cycleNameChar(2);
		else if (keyCode == 524288)
			cycleNameChar(3);
		else if (keyCode == 1048576)
			cycleNameChar(4);
		else if (keyCode == 2097152)
			cycleNameChar(5);
		else if (keyCode == 4194304)
			cycleNameChar(6);
		else if (keyCode == 8388608)
			cycleNameChar(7);
		else if (keyCode == 16777216)
			cycleNameChar(8);
		else if (keyCode == 33554432)
			cycleNameChar(9);
		else
		{
			// The key typed no character, so undo the cursor advance made above.
			if (bChanged)
			{
				if (entryOnTop == true)
					entryCursorTop--;
				else
					entryCursorBottom--;
			}
			return;
		}
		if (entryOnTop == true)
			nameChars[entryCursorTop] = currentChar;
		else
			passwordDigits[entryCursorBottom] = (char) ('0' + currentChar);
		lastKeyTime = game.screenTime;
	}

	private void cycleNameChar(int wKey)
	{
		// Each press takes the next character of keyLabels[wKey]. charIndex wraps to 0 after the
		// last one. The lower line only gets a value when the label is not empty.
		if (charIndex < keyLabels[wKey].length())
		{
			if (entryOnTop == true)
				currentChar = (char) keyLabels[wKey].charAt(charIndex++);
			else
				currentChar = (char)wKey;
		}

		if (charIndex == keyLabels[wKey].length())
			charIndex = 0;
	}

	private void finishLogin()
	{
		menuState = 10;
		game.controller.state = game.controller.state + 1;
	}

	private void initGame2() throws Exception
	{
		running = false;
		pauseOnShow = false;
		keysDown = 0;
		keysReleased = 0;
		soundResumePending = false;
		hasCatalog = false;
		catalogUrl = null;

		if ( midlet.getAppProperty("UNITYDEMOMODE") != null )
			midlet.getAppProperty("UNITYDEMOMODE").equals("Y");

		if ( midlet.getAppProperty("UNITYGAMECATALOGURL") != null )
		{
			hasCatalog = true;
			catalogUrl = new String(midlet.getAppProperty("UNITYGAMECATALOGURL"));
		}

		largeFont = new TextLayout(this);
		bodyFont = new TextLayout(this);
		smallFont = new TextLayout(this);
		titleFont = new TextLayout(this);
		captionFont = new TextLayout(this);

		largeFont.reset();
		bodyFont.reset();
		smallFont.reset();
		titleFont.reset();
		captionFont.reset();

		largeFont.load(935, 701);
		bodyFont.load(930, 698);
		smallFont.load(922, 695);
		titleFont.load(940, 704);
		captionFont.load(917, 692);

		largeFont.setColor(16777215); //white
		bodyFont.setColor(16777215); //white
		smallFont.setColor(16777215); //white
		titleFont.setColor(16777215); //white
		captionFont.setColor(16777215); //white

		// These fields are aliases, not copies. Setting the colour of hintFont also changes
		// smallFont.
		hintFont = smallFont;
		wideFont = titleFont;
		menuFont = bodyFont;
		listFont = bodyFont;
		arrowFont = largeFont;

		online.readAppProperties();
		initGame3();

		// The first mode is 0x4000, so resumeFromMode starts the start-up controller.
		gameMode = 16384;
		screenTime = 0;
		screenTimeRunning = true;
		resumeFromMode();

		startTime = System.currentTimeMillis();
		endTime = 0L;
		frameDelta = 1L;
		showFps = false;
	}

	private void shutdownGame2()
	{
		// Settings are saved before any resource is released.
		saveSettings();
		
		// release bitmap resources
		releaseImageRef(604);
		releaseImageRef(600);
		releaseImageRef(596);
		releaseImageRef(592);
		releaseImageRef(104);

		releaseImageRef(424);
		releaseImageRef(420);
		releaseImageRef(352);
		releaseImageRef(348);
		releaseImageRef(344);
		releaseImageRef(6);
		releaseImageRef(2);

		releaseImageRef(360);
		releaseImageRef(392);
		
		// release text handlers
		largeFont.release();
		bodyFont.release();
		smallFont.release();
		titleFont.release();
		captionFont.release();

		// The alias fields are cleared as well, because they point to the same released objects.
		largeFont = null;
		bodyFont = null;
		smallFont = null;
		titleFont = null;
		captionFont = null;

		hintFont = null;
		wideFont = null;
		menuFont = null;
		listFont = null;
		arrowFont = null;

		game.gameText.reset();

		destroyGame();

		game.menuScreen.release();

		game.renderer3d.release();
	}

	private void resumeFromMode() throws Exception
	{
		// Start errors are swallowed. If one happens, running stays false and updates and keys are
		// skipped.
		try
		{
			if ((gameMode & 0x2000) != 0)
			{
				game.renderer3d.updateProjection();
				resetGame();
			}
			else if ((gameMode & 0x1000) != 0)
			{
				game.renderer3d.updateProjection();
				game.menuScreen.reset();
			}
			else if ((gameMode & 0x4000) != 0)
			{
				loadSound(612);
				resumeSounds();
				game.controller.start();
			}

			running = true;
			modeUpdated = false;

		}
		catch (Exception ex) {
			// just ignore start errors
		}
	}

	private void pauseFromMode()
	{
		// running is cleared before unloading, so updates and key handlers stop acting on
		// half-released state.
		running = false;
		modeUpdated = false;

		try
		{
			if ((gameMode & 0x2000) != 0)
			{
				unloadLevel();
				game.renderer3d.releaseMeshes();
			}
			else if ((gameMode & 0x1000) != 0)
			{
				game.menuScreen.unload();
				game.renderer3d.releaseMeshes();
			}
			else if ((gameMode & 0x4000) != 0)
			{
				game.controller.stop();
			}
		}

		catch (Exception ex)
		{
			// just ignore errors
		}
	}

	private void pauseOnHide(boolean visible)
	{
		// Focus changes are ignored while active is set. Only a visible=true call acts.
		if (quitRequested) return;

		try {
			if (!visible) return;

			// Outside mode 0x2000, regaining focus always restarts state 612 with the countdown
			// marked done.
			if ((gameMode & 0x2000) == 0)
			{
				pauseSounds();
				soundResumePending = true;
				unloadSound(612);
				return;
			}

			else
			{
				if (phase == 7) return;

				requestPause();

			}

		}
		catch (Exception ex)
		{
			// just ignore errors
		}
	}

	private void onVisibilityChanged(boolean visible)
	{
		// Losing visibility is handled like regaining focus.
		if (!visible)
		{
			try
			{
				pauseOnHide(true);
			}
			catch (Exception ex)
			{
				// just ignore errors
			}
		}

	}

	final void setGameMode(int mode) throws Exception
	{
		// The current mode is paused unless both 0x1000 and 0x0800 are set.
		if (( gameMode & 0x1800 ) != 6144)
			pauseFromMode();
		
		switch (mode)
		{
			case 4096:
			case 4097:
			case 4098:
			case 6144:
			case 16384:
			case 32768:
			case 131072:
			case 262144:
				game.popups.setActiveQueue(0);
				break;

			case 8192:
			case 65536:
				game.popups.setActiveQueue(1);
				game.popups.open();
				break;
		}
		// Runs after the old mode's resources are released and before the new mode loads its own.
		System.gc();

		// flags is replaced, not merged, so resumeFromMode sees only the new mode's bits.
		gameMode = mode;

		resumeFromMode();
	}

	private void updateGame(int milliSec) throws Exception
	{
		idleFrames += 1;
		game.highlightTime += milliSec;

		if (running == false)
			return;

		// dispatch buffered key presses, one bit per key
		for (int map = 1; map != 67108864; map <<= 1)
		{
			if ((map & keysDown) != 0)
				handleKeyPress(map);
		}
		keysDown = 0;

		// dispatch buffered key releases
		for (int map = 1; map != 67108864; map <<= 1)
		{
			if ((map & keysReleased) != 0)
				handleKeyRelease(map);
		}
		keysReleased = 0;

		// screenTime counts elapsed milliseconds. Menu drawing tests bit 9 of it, so blink states
		// flip every 512 ms.
		if (screenTimeRunning)
			screenTime += milliSec;

		try
		{
			if ((gameMode & 0x2000) != 0)
				updatePlay(milliSec);
			else if ((gameMode & 0x1000) != 0)
				game.menuScreen.update(milliSec);
			else if ((gameMode & 0x4000) != 0)
				game.controller.update(milliSec);

			if (game.scoring != null)
				game.scoring.update(milliSec);

			if (game.popups != null)
				game.popups.advance(milliSec);
		}
		catch (Exception ex) {}

		modeUpdated = true;
	}

	private void applyCheat(int cheat) throws Exception
	{
		if (cheat == 18)
		{
			firstRun = true;
			saveSettings();
			return;
		}
		if (cheat == 6)
		{
			cheatFlags = (cheatFlags ^ 4);
			return;
		}
		if (cheat == 17)
		{
			cheatFlags = (cheatFlags ^ 16);
			return;
		}
		if (cheat == 10)
		{
			showFps = !showFps;
			return;
		}
		if (cheat == 26)
		{
			cheatFlags = (cheatFlags ^ 128);
			return;
		}
		if (cheat == 4)
		{
			cheatFlags = (cheatFlags ^ 1);
			return;
		}
		if (cheat == 7)
		{
			cheatFlags = (cheatFlags ^ 8);
			return;
		}
		if (cheat == 8)
		{
			cheatFlags = (cheatFlags ^ 2);
			return;
		}
		if (cheat == 19)
		{
			verboseErrors = !verboseErrors;
			return;
		}
		if (cheat == 20)
		{
			cheatFlags = (cheatFlags ^ 32);
			return;
		}
		if (cheat == 21)
		{
			cheatFlags = (cheatFlags ^ 64);
			return;
		}

		if (cheat == 22)
		{
			// driftMode 2 locks the setting. Otherwise this toggles between 0 and 1 and updates
			// all four player cars.
			if (game.driftMode == 2)
				return;

			if (game.driftMode == 1)
			{
				game.driftMode = 0;
				for (int car = 0; car < 4; car++)
					racers[car].driftEnabled = false;
			}
			else
			{
				game.driftMode = 1;
				for (int car = 0; car < 4; car++)
					racers[car].driftEnabled = true;
			}

			return;
		}

		if (cheat == 27)
		{
			// Triggers all 24 unlock indices after setting the state mask.
			game.scoring.replaceAwardFlags(0x3, 0);

			for (int unlockIndex = 0; unlockIndex < 24; unlockIndex++)
				game.scoring.trigger(unlockIndex);

			return;
		}

		// Commands that are not cheats go only to the game or the renderer. The menu mode 0x4000
		// ignores them.
		if ((gameMode & 0x2000) != 0)
			applyRaceCheat(cheat);
		else if ((gameMode & 0x1000) != 0)
			game.menuScreen.handleCommand(cheat);
	}

	private void handleKeyPress(int keyCode) throws Exception
	{
		if (running == false)
			return;

		idleFrames = 0;

		// Cheat combos must start with key 16 (comboStartKeys[0]). Any other first key keeps
		// comboIndex at 0.
		if (comboIndex < 1)
		{
			if (keyCode == comboStartKeys[comboIndex])
				comboIndex += 1;
			else
				comboIndex = 0;
		}
		else
		{
			final int prevIndex = comboIndex - 1;

			// store the key hit
			boolean hasCase = false;
			int caseIndex = -1;
			// comboIndex is one ahead of the stored keys. After the start key, the first combo key
			// goes to comboKeys[0].
			comboKeys[prevIndex] = keyCode;
			comboIndex++;

			// look for a key sequence matching the keys entered so far
			for (int index = 0; index < 28; index++)
			{
				hasCase = true;
				for (int prevLoop = 0; prevLoop <= prevIndex; prevLoop++)
				{
					if (cheatCombos[index][prevLoop] != comboKeys[prevLoop])
					{
						hasCase = false; //not equal
						break;
					}
				}

				if (hasCase && cheatCombos[index][prevIndex + 1] == -1)
				{
					caseIndex = index;
					break;
				}

				hasCase = false;
			}

			if (hasCase)
			{
				applyCheat(caseIndex);
				comboIndex = 0;
				return;
			}

			// comboKeys holds 5 keys, so the combo restarts after the fifth stored key. This keeps
			// prevIndex within the array.
			if (prevIndex >= 4)
			{
				comboIndex = 0;
			}
		}

		// Keys that are part of an unfinished combo still reach the active subsystem. Only a
		// completed combo is swallowed.
		keyCode = game.popups.onInput(keyCode);

		if ((gameMode & 0x2000) != 0)
		{
			handlePlayKeyPress(keyCode);
			return;
		}
		if ((gameMode & 0x1000) != 0)
		{
			game.menuScreen.handleKeys(keyCode);
			return;
		}
		if ((gameMode & 0x4000) != 0)
		{
			game.controller.handleKey(keyCode);
			return;
		}
	}

	private void handleKeyRelease(int keyCode)
	{
		// Releases are forwarded only after a full update frame (modeUpdated) and only in mode
		// 0x2000.
		if (running && modeUpdated)
		{
			if ((gameMode & 0x2000) != 0)
			{
				handlePlayKeyRelease(keyCode);
			}
			return;
		}
	}


    // Runs the active screen's per-frame drawing, then the frame-rate and memory overlays.
    private void drawFrame() {
        if (running && modeUpdated) {
            try {
                // 0x2000 wins over 0x1000, which wins over 0x4000; with none set only the overlays
                // draw.
                if ((gameMode & 0x2000) != 0) {
                    drawPlay();
                } else if ((gameMode & 0x1000) != 0) {
                    game.menuScreen.paint();
                } else if ((gameMode & 0x4000) != 0) {
                    game.controller.render();
                }

                if (showFps) {
                    endTime = System.currentTimeMillis();
                    frameDelta = endTime - startTime;
                    // Clamped to 1 so the division is never by zero; a 25 ms gap shows 40.
                    if (frameDelta <= 0L) {
                        frameDelta = 1L;
                    }
                    int fps = (int)(1000L / frameDelta);
                    game.textBuffer = new StringBuffer().append("").append(fps).toString();
                    bodyFont.drawString(textBuffer, 0, textBuffer.length(), screenWidth >> 1, screenHeight, 9);
                    startTime = System.currentTimeMillis();
                }

                if ((cheatFlags & 0x80) != 0) {
                    game.textBuffer = new StringBuffer().append("").append(visibleMeshCount).toString();
                    bodyFont.drawString(textBuffer, 0, textBuffer.length(),
                        (screenWidth >> 1) + (screenWidth >> 2), screenHeight, 9);
                }

                if ((cheatFlags & 0x20) != 0) {
                    if ((cheatFlags & 0x40) != 0) {
                        System.gc();
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, 50);
                    graphics.setColor(255, 255, 255);
                    long totalMem = Runtime.getRuntime().totalMemory();
                    long freeMem = Runtime.getRuntime().freeMemory();
                    // Anchor 24 is RIGHT|TOP, so both lines end 10 pixels from the right edge.
                    graphics.drawString(new StringBuffer().append("TotalMem: ").append(String.valueOf(totalMem)).toString(),
                        screenWidth - 10, 10, 24);
                    String gcStatus = "";
                    if (verboseErrors) gcStatus = new StringBuffer().append(gcStatus).append("D").toString();
                    if ((cheatFlags & 0x40) != 0) gcStatus = new StringBuffer().append(gcStatus).append("G").toString();
                    String memInfo = new StringBuffer().append(gcStatus).append(" UsedMem: ").toString();
                    graphics.drawString(new StringBuffer().append(memInfo).append(String.valueOf(totalMem - freeMem)).toString(),
                        screenWidth - 10, 30, 24);
                }

                if (game.scoring != null) {
                    game.scoring.drawRaceScore();
                }
                if (game.popups != null) {
                    game.popups.draw();
                }
                return;
            } catch (Exception e) {
                // Errors while drawing the overlay must not crash the game
                return;
            }
        }
    }

    // Looks up a chunk entry: sets the read offset and returns the entry's upper 16 bits.
    final int openChunkItem(int chunkIndex) {
        try {
            acquireChunkRef(chunkIndex);
            // The short casts sign-extend, so a high half of 0x8000 or more comes back negative;
            // any out-of-range index lands in the catch and returns -1.
            short val = (short)((game.dataWords[chunkIndex + 1] & 0xFFFF) >> 0);
            short ptr = (short)((game.dataWords[val + 0] & ~0xFFFF) >> 16);
            readOffset = (game.dataWords[chunkIndex + 0] & 0xFFFFFFFF) >> 0;
            return ptr;
        } catch (Exception e) {
            return -1;
        }
    }

    final void closeChunkItem(int index) {
        releaseChunkRef(index);
    }

    // Read a 16-bit little-endian value and advance the read offset.
    final short readShort(int chunkIndex) {
        // Masking with 0xFF stops bytes above 127 from sign-extending; bytes 0x34 0x12 give
        // 0x1234, and a high byte of 0x80 or more gives a negative short.
        int lo = chunkData[chunkIndex][readOffset] & 0xFF;
        int hi = chunkData[chunkIndex][readOffset + 1] & 0xFF;
        readOffset += 2;
        return (short)(lo | (hi << 8));
    }

    final char readChar(int chunkIndex) {
        // Always 0..255 and advances one byte; reading past the chunk end throws
        // ArrayIndexOutOfBoundsException.
        char c = (char)(chunkData[chunkIndex][readOffset++] & 0xFF);
        return c;
    }

    // Read a 32-bit little-endian value from the chunk store.
    final int readInt(int index) {
        int b0 = game.readChar(index);
        int b1 = game.readChar(index);
        int b2 = game.readChar(index);
        int b3 = game.readChar(index);
        // Each readChar advances readOffset and Java evaluates the calls left to right, so b0 is
        // the first byte; bytes 01 02 03 04 give 0x04030201.
        return (b3 << 24) | (b2 << 16) | (b1 << 8) | (b0 << 0);
    }

    final boolean isDemoMode() {
        // True only when the property is exactly "Y"; a missing property gives false.
        return midlet.getAppProperty("UNITYDEMOMODE") != null
            && midlet.getAppProperty("UNITYDEMOMODE").equals("Y");
    }

    public GameCanvas(FastFurious63D midlet) {
        GameCanvas.midlet = midlet;
        // Runs before game is assigned, so it passes null, which showError accepts; before the
        // loop starts a failure is only printed.
        assertTrue(isDoubleBuffered(),
            "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\thegamej2me.hpp", 194, game);
        initializing = false;
        game = this;
    }

    public final synchronized void showNotify() {
        pauseOnShow = true;
        showPending = true;
    }

    // Stop the state machine and flag the loop to pause.
    public final synchronized void hideNotify() {
        pauseSounds();
        // hidden stops updates and repaints in run until showNotify; hidePending makes run call
        // onHidden once.
        hidden = true;
        hidePending = true;
    }

    public final synchronized void releaseResources() {
        shutdownGame();
        System.currentTimeMillis();
    }

    // Map a hardware key code to our internal action flag (0 = unassigned key).
    private static int keyToFlag(int keyCode) {
        // Each key maps to its own bit so several can be held at once; number keys take bits 16 to
        // 25.
        if (keyCode == Canvas.KEY_NUM0) return 65536;
        if (keyCode == Canvas.KEY_NUM1) return 131072;
        if (keyCode == Canvas.KEY_NUM2) return 262144;
        if (keyCode == Canvas.KEY_NUM3) return 524288;
        if (keyCode == Canvas.KEY_NUM4) return 1048576;
        if (keyCode == Canvas.KEY_NUM5) return 2097152;
        if (keyCode == Canvas.KEY_NUM6) return 4194304;
        if (keyCode == Canvas.KEY_NUM7) return 8388608;
        if (keyCode == Canvas.KEY_NUM8) return 16777216;
        if (keyCode == Canvas.KEY_NUM9) return 33554432;
        if (keyCode == -1) return 1;
        if (keyCode == -2) return 2;
        if (keyCode == -3) return 4;
        if (keyCode == -4) return 8;
        if (keyCode == -6) return 128;
        if (keyCode == -7) return 64;
        if (keyCode == Canvas.KEY_STAR) return 32;
        if (keyCode == Canvas.KEY_POUND) return 16;
        if (keyCode == -5) return 256;
        if (keyCode == -8) return 1024;
        return 0;
    }

    protected final synchronized void keyPressed(int keyCode) {
        int flag = 0;
        // Key codes in the 0x9000x range are ignored.
        if ((keyCode & 0xffff0) != 589824) {
            flag = keyToFlag(keyCode);
        }
        if (flag != 0) keysDown |= flag;
    }

    protected final synchronized void keyReleased(int keyCode) {
        int flag = keyToFlag(keyCode);
        if (flag != 0) keysReleased |= flag;
    }

    // CommandLayer's touch buttons press and release action flags directly.
    final synchronized void triggerAction(int flag) {
        keysDown |= flag;
    }

    final synchronized void releaseAction(int flag) {
        keysReleased |= flag;
    }

    // Start everything running: reset the timer and show the game canvas full-screen.
    public final void start() throws Exception {
        lastTime = System.currentTimeMillis();
        System.currentTimeMillis();
        // Only the first call creates the thread; initializing keeps updateGame from running until
        // run finishes initGame.
        if (gameThread == null) {
            initialized = false;
            initializing = true;
            setFullScreenMode(true);
            Display.getDisplay(midlet).setCurrent(this);
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    // Draw one frame: the loading spinner while loading, otherwise the active screen.
    public final synchronized void paint(Graphics g) {
        // Once quitting (or after a fatal error) nothing more is drawn.
        if (quitRequested) {
            return;
        }
        // Drawing helpers go through this static; it is null outside paint.
        graphics = g;

        if (isLoading) {
            // Show the spinner sprite for this frame of the four-frame spin animation.
            int spinnerSprite = 604;
            switch (spinnerFrame) {
                case 0: spinnerSprite = 604; break;
                case 1: spinnerSprite = 600; break;
                case 2: spinnerSprite = 596; break;
                case 3: spinnerSprite = 592; break;
                default: break;
            }
            // Centred: on a 240-wide screen a 40-wide sprite starts at x 100.
            drawSprite(spinnerSprite,
                (screenWidth - spriteWidth(spinnerSprite)) >> 1,
                (screenHeight - spriteHeight(spinnerSprite)) >> 1);
            // Advances once per paint, giving sprites 604, 600, 596, 592, then 604 again.
            if (++spinnerFrame >= 4) spinnerFrame = 0;
        } else if (!quitRequested) {
            drawFrame();
        }
        graphics = null;
    }

    // Print the message to the console before the loop runs; afterwards show it once in a text box.
    private static void showError(String title, String message, GameCanvas canvas) {
        if (!errorBoxEnabled) {
            System.out.println(new StringBuffer().append(message).append(" (").append(title).append(")").toString());
            return;
        }
        if (!errorBoxShown) {
            String bodyText;
            if (!verboseErrors) {
                title = "";
                // Without debug output the title is blanked and the body is the sound player's
                // label when it and its strings are loaded, else "ERROR!".
                bodyText = (canvas != null && canvas.gameText != null && canvas.gameText.strings != null
                    && canvas.gameText.errorText != null) ? canvas.gameText.errorText : "ERROR!";
            } else {
                long totalMem = Runtime.getRuntime().totalMemory();
                long freeMem = Runtime.getRuntime().freeMemory();
                bodyText = new StringBuffer().append(message).append("\nTotal Memory: ").append(totalMem).toString();
                bodyText = new StringBuffer()
                    .append(bodyText)
                    .append("\nUsed Memory: ").append(totalMem - freeMem)
                    .toString();
            }
            String msgTitle = title;
            String msgBody = bodyText;
            // The TextBox constructor throws IllegalArgumentException when the text exceeds the
            // 1000-character limit.
            TextBox errorBox = new TextBox(msgTitle, msgBody, 1000, TextField.UNEDITABLE);
            Display.getDisplay(midlet).setCurrent(errorBox);
            // Latched, so later errors show no further box.
            errorBoxShown = true;
        }
    }

    /**
     * Fires when value is zero, so zero counts as failure.
     */
    public static void assertZero(int value, String file, int line, GameCanvas canvas) {
        if (value == 0) {
            showError("Assert", new StringBuffer().append(file).append("(").append(line).append(") :").toString(), canvas);
        }
    }

    public static void assertTrue(boolean condition, String file, int line, GameCanvas canvas) {
        if (!condition) {
            showError("Assert", new StringBuffer().append(file).append("(").append(line).append(") :").toString(), canvas);
        }
    }

    private static void assertZeroWithMessage(int value, String file, int line, String message, GameCanvas canvas) {
        if (value == 0) {
            showError("Assert", new StringBuffer().append(file).append("(").append(line).append(") : Error: ").append(message).toString(), canvas);
        }
    }

    // The main game loop. Runs on its own thread until the game is shut down.
    public final void run() {
        if (!initialized) {
            initializing = true;
            resetState();
            try {
                initGame();
            } catch (Exception e) {
                e.printStackTrace();
                quitRequested = true;
                initialized = true;
            }
            initializing = false;
            frameCount = 0;
            lastTime = System.currentTimeMillis();
            initialized = true;
        }
        // From here on showError opens a text box instead of printing to the console.
        if (!errorBoxEnabled) {
            errorBoxEnabled = true;
        }

        while (!finished) {
            if (!hidden) {
                if (quitRequested) {
                    if (!errorBoxShown) {
                        hideNotify();
                        releaseResources();
                        midlet.notifyDestroyed();
                    }
                    finished = true;
                }

                try {
                    long now = System.currentTimeMillis();
                    int dt = (int)(now - lastTime);
                    lastTime = now;
                    // Don't let a long pause cause a huge jump; cap the time step.
                    int dt2 = dt;
                    // A 350 ms stall is applied as one 100 ms step, and a zero gap skips the
                    // update this frame; updateSteps is only ever 0 or 1.
                    if (dt2 > 100) dt2 = 100;
                    int updateSteps = 1;
                    if (dt2 == 0) updateSteps = 0;

                    if (!initializing && !quitRequested) {
                        for (int i = 0; i < updateSteps; i++) {
                            updateGame(dt2);
                        }
                    }
                } catch (Exception | Error e) {
                    quitRequested = true;
                }

                frameCount++;
                // Once an error box has been shown, demoMode stays set and notifyDestroyed is
                // skipped so the box remains visible; the loop still ends.
                if (quitRequested && !finished) {
                    if (!errorBoxShown) {
                        hideNotify();
                        releaseResources();
                        midlet.notifyDestroyed();
                    }
                    finished = true;
                }

                repaint();
                serviceRepaints();

                try {
                    // frameDelta is refreshed only while the frame-rate display is on; otherwise
                    // it keeps its last value, 1 from initGame2, so the loop sleeps 39 ms plus
                    // 10. A measured 15 ms frame gives 25 + 10.
                    if (frameDelta < 40L) {
                        Thread.sleep(40L - frameDelta);
                    }
                } catch (Exception e) {
                    // Ignore sleep interruptions; loop continues
                }

                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    // Ignore; loop continues
                }
            } else if (hidePending) {
                // Runs onHidden once per hideNotify while the loop is paused.
                hidePending = false;
                onHidden();
            }

            // showNotify sets showPending; this resumes the loop and restarts the timer, even in the
            // same pass that just ran onHidden.
            if (showPending) {
                showPending = false;
                hidden = false;
                startTimer();
            }
        }
    }

    protected final void sizeChanged(int w, int h) {
        // The arguments are ignored; the size is read back from the canvas into the shared static
        // fields.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }


	/**
	 * Builds two result pages and updates saved progress, badges, best time and stars. Every new
	 * achievement is queued as its own dialog.
	 */
	private void buildResultScreen() throws Exception {
		PopupDialog dialog;
		TableRow firstRow;
		TableRow row;
		StringBuffer sb;
		GameCanvas self;
		final GameText texts = this.game.gameText;
		final int world = levelData.worldIndex;
		int newBadges = 0;
		int option = this.game.levelData.getCurrentOption();
		indicatorDrawn = false;
		game.levelData.replay = true;
		levelData.restoring = false;
		screenTime = 0;
		pendingAction = 0;

		prepareMenuMusic();
		pauseSounds();

		racers[0].nitroState = 0;
		racers[0].nitroTime = 0;
		formatTime(raceTime - 4000);
		currentPage = 0;
		pageTotal = 2;
		// Page 0 receives the result rows, and page 1 is passed to describeTotals.
		game.tablePages = new TablePage[pageTotal];
		for (int page = 0; page < pageTotal; page++) {
			game.tablePages[page] = new TablePage(game);
			game.tablePages[page].setPosition(0, 40);
			// Pages start 40 px down and leave 15 px at the bottom.
			game.tablePages[page].setSize(screenWidth, screenHeight - 40 - 15);
			game.tablePages[page].setMargin(10);
		}
		if (!hasTextures && ghostRace) {
			game.ghostDuration = game.recordClock;
			racers[0].loadReplay();
			game.ghostSampleTime = 0;
			game.ghostX = 0;
			game.ghostZ = 0;
			game.ghostY = 0;
			game.ghostX = game.ghostStartX;
			game.ghostZ = game.ghostStartZ;
			game.ghostY = game.ghostStartY;
		}
		if (levelData.raceFailed)
			racePosition = 4;
		// This runs after the skipped check, so skipped forced here leaves racePosition unchanged.
		if (phase == 5) {
			if (levelData.kind == 6)
				levelData.raceFailed = true;
			else
				racePosition = 0;
		}
		game.menuScreen.resumeShare = false;
		if (game.levelData.isCurrentGhostRace()
				&& phase != 5
				&& game.canContinue) {
			int i;
			i = raceTime - 4000;
			serializeRecording();
			game.ghostClock = 0;
			game.recordSampleCount = 0;
			game.recordClock = 0;
			game.recordSampleTime = 0;
			game.textBuffer = "";
			sb = new StringBuffer();
			// The uploaded score is the time value as decimal text.
			game.textBuffer = sb.append(game.textBuffer).append(i).toString();
			game.online.uploadContent(game.online.ghostDataKeys[game.menuScreen.worldIndex], ghostData,
					"I_SCORE", textBuffer);
			game.menuScreen.resumeShare = true;
			game.online.uploadedTime = i;
			game.online.uploadedCar = levelData.playerCarIndex;
			ghostFlags = 0;
		}
		if (!game.online.disabled
				&& !game.levelData.quickRace
				&& !game.levelData.isCurrentGhostRace())
			game.online.scorePending = true;

		// This stays -1 unless kind is 1, and then any driftScore of -1 or more passes the checks
		// below.
		int star_score = -1;
		if (levelData.kind == 1) {
			int flag = game.levelData.getKindDataRow();
			star_score = LookupTables.kindData[flag][0][1];
		}
		if (racePosition == 1
				&& !levelData.raceFailed
				&& racers[0].driftScore >= star_score
				&& !game.levelData.quickRace
				&& !game.levelData.isCurrentGhostRace())
			game.profile.racesWon[game.levelData.getCurrentOption()] = 1;

		if (!game.levelData.quickRace) {
			int wonCar = -1;
			if (levelData.pinkSlipRace) {
				if (canContinue) {
					wonCar = !game.levelData.isCurrentGhostRace() ?
							game.levelData.getChoiceValue(1, levelData.pinkSlipSlot - 1)
							: ghostCar;
					if (!profile.isCarOwned(wonCar)) {
						showStatusMessage(wonCar, true, null);
						profile.addCar(wonCar);
					}
				} else {
					showStatusMessage(levelData.playerCarIndex, false, null);
					profile.removeCar(levelData.playerCarIndex);
					profile.coins = 0;
				}
			} else if (levelData.kind == 6
					&& levelData.raceFailed) {
				profile.removeCar(levelData.playerCarIndex);
			}
			if (racePosition == 1
					&& levelData.prizeRace) {
				int levid = levelData.playerCarIndex;
				if (!profile.isCarOwned(levid))
					levelData.restoring = true;
				profile.addCar(levid);
			}
			// Bit 1: level goal, bit 2: drift goal, bit 4: bonus goal; goals of -1 count as met.
			int badges_earned = game.profile.worldFlags[world] & 7;
			if (!game.levelData.isCurrentGhostRace()) {
				int levelGoal = LookupTables.worldGoals[world][1];
				if (levelGoal != -1) {
					// completedLaps stays -1 unless the level is confirmed and canContinue, so
					// only that path earns bit 1.
					if (canContinue && wonCar == levelGoal)
						game.profile.worldFlags[world] |= 1;
				} else {
					badges_earned |= 1;
					game.profile.worldFlags[world] |= 1;
				}
				int driftGoal = LookupTables.worldGoals[world][2];
				if (driftGoal != -1) {
					// Strictly greater, unlike the >= test against star_score.
					if (racers[0].bestDriftScore > driftGoal)
						game.profile.worldFlags[world] |= 2;
				} else {
					badges_earned |= 2;
					game.profile.worldFlags[world] |= 2;
				}
				int bonusGoal = LookupTables.worldGoals[world][0];
				if (bonusGoal != -1) {
					int total = RaceController.countValidOptions(world);
					int count = 0;
					for (int bonus = 0; bonus < total; bonus++) {
						if (game.profile.isRaceWon(world, bonus))
							count++;
					}
					if (count >= bonusGoal)
						game.profile.worldFlags[world] |= 4;
				} else {
					badges_earned |= 4;
					game.profile.worldFlags[world] |= 4;
				}
				if ((game.profile.worldFlags[world] & 7) == 7) {
					// There are nine tracks. Filling the last one instead triggers 23 once every
					// bonus is done.
					if (world + 1 < 9) {
						// The top bit marks a track as unlocked.
						boolean newlyUnlocked = (game.profile.worldFlags[world + 1] & 0x80000000)
								!= Integer.MIN_VALUE;
						// newlyUnlocked has to be read before this bit is set, or it would always
						// be false.
						game.profile.worldFlags[world + 1] |= 0x80000000;
						if (newlyUnlocked) {
							game.menuScreen.worldIndex = world + 1;
							dialog = new PopupDialog(game);
							dialog.addChild(new ScrollView(game,
									new TextItem(game, game.largeFont, game.gameText.strings[237])));
							game.popups.push(dialog, 0);
						}
					} else if (game.profile.allRacesWon())
						game.scoring.trigger(23);
				}
			}
			// & binds tighter than ^, so this XORs the bits held before the checks with bits 0-2
			// after them. A goal of -1 sets the bit in both, so the bits cancel and no message
			// appears. Before 1 and after 7 gives 6.
			newBadges = badges_earned ^ game.profile.worldFlags[world] & 7;
			profile.save();
		}

		scoring.endRace();
		game.scoring.commit();
		scoring.describeTotals(game.tablePages[1]);

		if (phase == 5)
			screenTime = 0;
		int resultText = racePosition == 1 ? 69 : racePosition == 2 ? 70 :
				racePosition == 3 ? 71 : 72;
		int i;
		if (levelData.prizeRace) {
			firstRow = new TableRow(game);
			firstRow.initCells(2);
			firstRow.addCellValue(2, texts.strings[123], -1);
			i = racePosition == 1 ? 124 : 125;
			firstRow.addCellValue(1, texts.strings[i], -1);
			game.tablePages[0].addRow(firstRow);
			if (levelData.kind == 4
					&& levelData.raceFailed) {
				row = new TableRow(game);
				row.initCells(1);
				row.addCellValue(1, texts.strings[233], -1);
			} else {
				row = new TableRow(game);
				row.initCells(1);
				i = 131 + menuScreen.worldIndex * 2
						+ (racePosition > 1 ? 1 : 0);
				row.addCellValue(1, texts.strings[i], -1);
			}
			game.tablePages[0].addRow(row);
			row = new TableRow(game);
			row.initCells(1);
			row.addCellValue(2, " ", -1);
			game.tablePages[0].addRow(row);
		} else {
			firstRow = new TableRow(game);
			firstRow.initCells(2);
			i = racePosition == 1 && racers[0].driftScore
					>= star_score ? 58 : 59;
			firstRow.addCellValue(2, texts.strings[i], -1);
			game.tablePages[0].addRow(firstRow);
			if (levelData.timeUp) {
				row = new TableRow(game);
				row.initCells(1);
				row.addCellValue(1, texts.strings[235], -1);
			} else if (levelData.raceFailed) {
				row = new TableRow(game);
				row.initCells(1);
				row.addCellValue(1, texts.strings[233], -1);
			} else {
				row = new TableRow(game);
				row.initCells(2);
				row.addCellValue(2, texts.strings[114], -1);
				row.addCellValue(1, texts.strings[resultText], -1);
			}
			game.tablePages[0].addRow(row);
			row = new TableRow(game);
			row.initCells(2);
			row.addCellValue(2, texts.strings[115], -1);
			formatTime(raceTime - 4000);
			row.addCellValue(1, game.textBuffer, -1);
			game.tablePages[0].addRow(row);
			row = new TableRow(game);
			row.initCells(1);
			row.addCellValue(2, " ", -1);
			game.tablePages[0].addRow(row);
			if (star_score != -1) {
				row = new TableRow(game);
				row.initCells(2);
				row.addCellValue(2, texts.strings[119], -1);
				i = racers[0].driftScore >= star_score ?
						124 : 125;
				row.addCellValue(1, texts.strings[i], -1);
				game.tablePages[0].addRow(row);
				row = new TableRow(game);
				row.initCells(2);
				row.addCellValue(2, texts.strings[117], -1);
				game.textBuffer = "";
				sb = new StringBuffer();
				game.textBuffer = sb.append(game.textBuffer).append(racers[0].driftScore).toString();
				row.addCellValue(1, game.textBuffer, -1);
				game.tablePages[0].addRow(row);
				row = new TableRow(game);
				row.initCells(2);
				row.addCellValue(2, texts.strings[126], -1);
				game.textBuffer = "";
				sb = new StringBuffer();
				game.textBuffer = sb.append(game.textBuffer).append(star_score).toString();
				row.addCellValue(1, game.textBuffer, -1);
				game.tablePages[0].addRow(row);
				row = new TableRow(game);
				row.initCells(1);
				row.addCellValue(2, " ", -1);
				game.tablePages[0].addRow(row);
			}
		}

		int requiredGains = LookupTables.worldGoals[world][0];
		int prizeCar = LookupTables.worldGoals[world][1];
		int targetDrift = LookupTables.worldGoals[world][2];
		if (newBadges != 0) {
			if ((newBadges & 4) != 0) {
				String smsUnlock = game.gameText.strings[108];
				int replacePos = smsUnlock.indexOf('$');
				game.textBuffer = "";
				if (replacePos != -1) {
					sb = new StringBuffer();
					game.textBuffer = sb.append(game.textBuffer).append(smsUnlock
							.substring(
									0,
									replacePos)).toString();
				}
				// The required count is compared against this track's bonus count. When they are
				// equal, strings[109] replaces the number.
				sb = requiredGains != RaceController.countValidOptions(world)
						? (new StringBuffer()).append((self = game).textBuffer)
						.append(requiredGains) : (new StringBuffer()).append((self = game).textBuffer)
						.append(game.gameText.strings[109]);
				self.textBuffer = sb.toString();
				// This is always true, since indexOf returns at least -1. Without a '$' the whole
				// template follows the value.
				if (replacePos + 1 != -1) {
					sb = new StringBuffer();
					game.textBuffer = sb.append(game.textBuffer).append(smsUnlock
							.substring(replacePos + 1)).toString();
				}
				sendTextMessage(game.textBuffer);
			}
			if ((newBadges & 2) != 0) {
				String smsStar2 = texts.strings[111];
				int replacePos = smsStar2.indexOf('$');
				game.textBuffer = "";
				if (replacePos != -1) {
					sb = new StringBuffer();
					game.textBuffer = sb.append(game.textBuffer).append(smsStar2
							.substring(
									0,
									replacePos))
							.toString();
				}
				sb = new StringBuffer();
				game.textBuffer = sb.append(game.textBuffer).append(targetDrift).toString();
				if (replacePos + 1 != -1) {
					sb = new StringBuffer();
					game.textBuffer = sb.append(game.textBuffer).append(smsStar2
							.substring(
									replacePos + 1))
							.toString();
				}
				sendTextMessage(game.textBuffer);
			}
			if ((newBadges & 1) != 0) {
				String smsStar1 = texts.strings[110];
				int replacePos = smsStar1.indexOf('$');
				game.textBuffer = "";
				if (replacePos != -1) {
					sb = new StringBuffer();
					game.textBuffer = sb.append(game.textBuffer).append(smsStar1
							.substring(
									0,
									replacePos)).toString();
				}
				sb = new StringBuffer();
				game.textBuffer = sb.append(game.textBuffer).append(texts.strings[196
						+ prizeCar]).toString();
				if (replacePos + 1 != -1) {
					sb = new StringBuffer();
					game.textBuffer = sb.append(game.textBuffer).append(smsStar1
							.substring(
									replacePos + 1)).toString();
				}
				sendTextMessage(game.textBuffer);
			}
		}

		if (racePosition == 1
				&& levelData.prizeRace
				&& levelData.restoring) {
			game.textBuffer = "";
			sb = new StringBuffer();
			game.textBuffer = sb.append(game.textBuffer).append(texts.strings[127]).toString();
			sb = new StringBuffer();
			game.textBuffer = sb.append(game.textBuffer).append(" ").toString();
			sb = new StringBuffer();
			game.textBuffer = sb.append(game.textBuffer).append(texts.strings[128]).toString();
			game.showStatusMessage(levelData.playerCarIndex, true,
					game.textBuffer);
		}
		if (racers[0].finishPlace > 0) {
			// This is milliseconds. 83456 compares as 1 minute, 23 seconds and 45 hundredths, so
			// anything under 10 ms is ignored.
			int finishTime = game.raceTime - 4000;
			// A stored time of 0 or less means none is recorded yet, so any time counts as better.
			int bestTime = game.profile.bestTimes[option];
			boolean better_time;
			// Compares minutes, then seconds, then hundredths of a second.
			if (bestTime <= 0)
				better_time = true;
			else {
				int time1_t = bestTime / 60000;
				int time2_t = finishTime / 60000;
				if (time2_t < time1_t)
					better_time = true;
				else {
					if (time2_t > time1_t)
						better_time = false;
					else {

						time1_t = bestTime / 1000 % 60;
						time2_t = finishTime / 1000 % 60;
						if (time2_t < time1_t)
							better_time = true;
						else {
							if (time2_t > time1_t)
								better_time = false;
							else {

								time1_t = bestTime / 10 % 100;
								time2_t = finishTime / 10 % 100;
								if (time2_t < time1_t)
									better_time = true;
								else
									// More hundredths is slower; an equal time counts only at .00.
									better_time = time1_t == 0 && time2_t == 0;
							}
						}
					}
				}
			}

			// Kind 3 only counts as better if every checkpoint was passed.
			if (levelData.kind == 3)
				better_time = better_time && checkpointsPassed == checkpointCount;

			if (!levelData.quickRace
					&& better_time
					&& levelData.kind != 5) {
				game.profile.bestTimes[option] = finishTime;
				dialog = new PopupDialog(game);
				dialog.addChild(new ScrollView(game, new TextItem(game, game.largeFont, texts.strings[149])));
				game.popups.push(dialog);
			}
			if (!levelData.quickRace) {
				int currentStars = game.profile.bestScores[option];
				// Stars only ever rise. A lower total leaves the stored value.
				if (currentStars < game.scoring.total) {
					game.profile.bestScores[option] = game.scoring.total;
					dialog = new PopupDialog(game);
					dialog.addChild(new ScrollView(game, new TextItem(game,
							game.largeFont, texts.strings[150])));
					game.popups.push(dialog);
				}
			}
			game.profile.save();
		}
		row = new TableRow(game);
		row.initCells(2);
		row.addCellValue(2, texts.strings[117], -1);
		game.textBuffer = "";
		sb = new StringBuffer();
		game.textBuffer = sb.append(game.textBuffer).append(game.scoring.total).toString();
		row.addCellValue(1, game.textBuffer, -1);
		game.tablePages[0].addRow(row);
	}

	private void sendTextMessage(final String message) throws Exception {
		GameText texts = game.gameText;
		PopupDialog dialog = new PopupDialog(game);
		TextItem label = new TextItem(game, game.largeFont,
				message);
		label.setMargin(0, 20);
		label.setMargin(1, 0);
		dialog.addChild(label);
		dialog.addChild(new TextItem(game, game.bodyFont, texts.strings[113]));
		dialog.setBackgroundSprite(428);
		game.popups.push(dialog);
	}

	private void showStatusMessage(int car, boolean completed,
								   String details) throws Exception {
		GameCanvas game = this;
		GameText texts = this.gameText;
		PopupDialog dialog = new PopupDialog(game);
		if (details != null) {
			// The label shows game.textBuffer as it stands on entry, and details only decides
			// whether it appears. textBuffer is overwritten just below.
			TextItem label = new TextItem(game, game.bodyFont,
					game.textBuffer);
			label.setMargin(1, 4);
			dialog.addChild(label);
		}
		int message = completed ? 301 : 302;
		game.textBuffer = "";
		game.textBuffer = new StringBuffer().append(game.textBuffer)
				.append(texts.strings[196 + car]).toString();
		game.textBuffer = new StringBuffer().append(game.textBuffer)
				.append(" ").toString();
		game.textBuffer = new StringBuffer().append(game.textBuffer)
				.append(texts.strings[message]).toString();
		dialog.addChild(new TextItem(game, game.largeFont, game.textBuffer));
		int index = completed ? 384 : 388;
		SpriteItem sprite = new SpriteItem(game, index);
		sprite.setMargin(1, 12);
		dialog.addChild(sprite);
		game.popups.push(dialog);
	}

	private void resetCutsceneState() {
		this.sceneTime = 0;
		this.currentCutscene = null;
		this.sceneObjectCount = 0;
		this.cutsceneCars = null;
		this.transforms = null;
		game.sceneAnchorPos = new int[3];
		game.sceneAnchorRot = new int[3];
	}

	private void clearScratchArrays() {
		game.sceneAnchorPos = null;
		game.sceneAnchorRot = null;
	}

	// Beyond either end, the point is extended along the last segment's heading.
	private void computeCurvePoint(int lengthIndex, int[] result) {

		short[] controlPoints = this.curveControlPoints;
		int controlPointCount = this.curvePointCount;
		int[] segmentLengths = this.curveSegmentLengths;

		int currIndex;
		if (lengthIndex < 0) {

			currIndex = 0;
		} else if (lengthIndex > controlPointCount - 2) {

			currIndex = controlPointCount - 2;
		} else {

			result[0] = controlPoints[lengthIndex * 5 + 0] << 4;
			result[1] = controlPoints[lengthIndex * 5 + 1] << 4;
			return;
		}

		// By precedence this is -(segmentLength * (lengthIndex - currIndex)). lengthIndex -1 with
		// a first segment of 100 gives 100. lengthIndex equal to the count minus 1 gives minus the
		// last segment's length.
		int offset = -(segmentLengths[currIndex]
				* ((lengthIndex - currIndex) << 8)) >> 8;

		// 2.1457672e-05 is 360/2^24, so a full turn is 2^24 units. The stored angle is shifted up
		// by 8, and 4194304 (2^22) adds a quarter turn before the sign flip.
		int angle = -((controlPoints[currIndex * 5 + 2] << 8) + 4194304);
		int x = controlPoints[currIndex * 5 + 0] << 4;
		int y = controlPoints[currIndex * 5 + 1] << 4;

		result[0] = 0;
		result[1] = 0;
		Transform transform = new Transform();
		float[] matrix = new float[16];
		transform.setIdentity();
		// Inputs are shifted left by 4 and scaled by 1/256, and the result is scaled back by 256,
		// so output matches the in-range branch. The translate after the rotation moves offset
		// along the segment's local y axis.
		transform.postTranslate(x * 0.00390625F, y * 0.00390625F, 0.0F);
		transform.postRotate(angle * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
		transform.postTranslate(0.0F, offset * 0.00390625F, 0.0F);
		transform.get(matrix);
		// Transform.get fills the array row-major, so elements 3 and 7 are the x and y
		// translation.
		result[0] = (int) (matrix[3] * 256.0F);
		result[1] = (int) (matrix[7] * 256.0F);
	}

	// Walks the signed distance along the segments from the given point and interpolates
	// between the four surrounding control points.
	private void interpolateCurve(int currentPoint, int pointProgress) {

		short[] controlPoints = this.curveControlPoints;
		int controlPointCount = this.curvePointCount;
		int[] segmentLengths = this.curveSegmentLengths;
		int[] point = new int[2];

		this.curvePointX = 0;
		this.curvePointZ = 0;

		assertTrue(controlPoints != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 752, game);
		// The clamps use the count minus 2, so at least two control points are needed.
		assertTrue(controlPointCount != 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 753, game);
		assertTrue(segmentLengths != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 754, game);

		// A positive pointProgress makes length negative and walks toward lower indices. Zero or a
		// negative value walks forward.
		int length = -pointProgress;
		int idx = currentPoint;
		int offset;
		if (length < 0) {

			length = -length;
			for (;;) {

				// The index clamps at 0, so walking past the start keeps subtracting the first
				// segment while idx goes negative.
				int segmentLength = segmentLengths[idx - 1 > 0 ? idx - 1 : 0];
				if (segmentLength >= length) {

					// offset is a fraction of one segment, with 2^14 as a whole segment, measured
					// from the new idx. A segment of 100 with 25 left to go back gives 12288,
					// three quarters along.
					offset = ((segmentLength - length) << 14) / segmentLength;
					idx--;
					break;
				}
				length -= segmentLength;
				idx--;
			}

		} else {
			for (;;) {
				// The index clamps to the last segment, so walking past the end keeps using it
				// while idx keeps rising.
				int segmentLength = segmentLengths[idx < controlPointCount - 2 ? idx
						: controlPointCount - 2];
				if (length <= segmentLength) {
					offset = (length << 14) / segmentLength;
					break;
				}
				length -= segmentLength;
				idx++;

			}

		}

		// These neighbours may fall outside the control points, and computeCurvePoint extrapolates
		// them.
		int point1 = idx - 1;
		int point2 = idx;
		int point3 = idx + 1;
		int point4 = idx + 2;

		this.computeCurvePoint(point1, point);
		int point1X = point[0];
		int point1Y = point[1];
		this.computeCurvePoint(point2, point);
		int point2X = point[0];
		int point2Y = point[1];
		this.computeCurvePoint(point3, point);
		int point3X = point[0];
		int point3Y = point[1];
		this.computeCurvePoint(point4, point);
		int point4X = point[0];
		int point4Y = point[1];
		this.curvePointX = this.cubicInterp(point1X, point2X, point3X,
				point4X, offset);
		this.curvePointZ = this.cubicInterp(point1Y, point2Y,
				point3Y, point4Y, offset);
	}
}
