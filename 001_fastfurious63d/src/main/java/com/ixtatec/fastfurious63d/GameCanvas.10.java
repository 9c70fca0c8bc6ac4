package com.ixtatec.fastfurious63d;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexBuffer;

public final class GameCanvas extends AbstractScreen implements Runnable {

    private static final String SOURCE_PATH = "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp";

    int[] packedData;
    Image[] images = new Image[43];
    byte[][] resourceData = new byte[24][];
    int selectedIndex = -1;
    Image[] cachedImages = new Image[43];
    long timestamp;
    boolean paused;
    static int screenWidth;
    static int screenHeight;
    boolean started;
    boolean finished;
    boolean busy;
    boolean ready;
    int stateCounter;
    boolean visible;
    boolean dirty;
    boolean locked;
    boolean pending;
    String statusText;
    boolean hidden;
    int menuCursor;
    Thread thread;
    boolean running;
    int cheatFlags;
    int credits;
    TextLayout bodyFont;
    TextLayout bufferWide;
    TextLayout extraData;
    Texts soundPlayer;
    ModelRenderer resources;
    MenuScreen renderer;
    SoundBank soundBank;
    InputState inputState;
    OnlineRequest actorList;
    GameCanvas game;
    short[] shortTable;
    int[] intTable;
    int phase;
    int previousPhase;
    int pendingPhase;
    int phaseTimer;
    int phaseCounter;
    int phaseDelay;
    boolean phaseChanged;
    int selectedItem;
    int itemCount;
    int scrollOffset;
    Overlay overlay;
    int[] resultData;
    int[] curveSegmentLengths;
    short[] curveControlPoints;
    int curvePointCount;
    int cursorY;
    RaceController levelData;
    Car[] playerCars;
    int interiorIndex;
    int[][] navNodeLinks;
    int[] navNodePos;
    int meshNameCount;
    int rampCount;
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
    int boneCount2;
    int[] boneData;
    int[] checkpointData;
    int checkpointCount2;
    int activeCheckpoint;
    int checkpointType;
    int fxIndex;
    int[] fxColors;
    int[] shakeOffsets;
    int aiLevel;
    int colorG;
    int colorB;
    String[] keyLabels = new String[11];
    int labelWidth;
    int entryMode;
    int entryCursorBottom;
    int entryCursorTop;
    boolean caseFold;
    int menuState;
    boolean entryOnTop;
    int confirmChoice;
    int entryLetterIndex;
    char[] charBuffer = new char[12];
    char[] digitBuffer = new char[10];

    private void loadColorScheme(int offset) {
        int reader = readWord(offset);

        aiLevel = readShort(reader) << 4;
        colorG = readShort(reader) << 4;
        colorB = readShort(reader) << 4;

        seek(levelData.checkpointResource);
    }

    private void unloadKeyframes() {
        checkpointCount = 0;

        if (bufferSizes != null) {
            bufferSizes = null;
            bufferSizes = null;
        }
    }

    private void loadKeyframes(int offset) {
        if (offset == -1) {
            checkpointCount = 0;
            bufferSizes = null;
            return;
        }
        int reader = game.readWord(offset);

        // The first short is skipped. Each keyframe then adds two shorts to bufferSizes.
        game.readShort(reader);
        checkpointCount = game.readShort(reader);

        // A keyframe resource must hold at least one entry.
        assertTrue(checkpointCount > 0, SOURCE_PATH, 2260, game);

        bufferSizes = new int[checkpointCount * 2];
        for (int i = 0; i < checkpointCount; ++i) {
            
            int value0 = game.readShort(reader);
            int value1 = game.readShort(reader);
            
            bufferSizes[i * 2 + 0] = value0;
            bufferSizes[i * 2 + 1] = value1;
        }

        game.seek(offset);
    }

    private void unloadBones() {
        boneCount2 = 0;
        if (boneData != null) {
            boneData = null;
            boneData = null;
        }
    }

    private void loadBones() {
        if (game.levelData.boneResource == -1) {
            boneCount2 = 0;
            boneData = null;
            return;
        }
        int reader = game.readWord(game.levelData.boneResource);

        boneCount2 = game.readShort(reader);
        boneData = new int[boneCount2 * 4];

        for (int i = 0; i < boneCount2; ++i) {
            
            boneData[i * 4 + 0] = game.readShort(reader);
            boneData[i * 4 + 1] = game.readShort(reader) << 4;
            // Slot 2 is negated before scaling, so a stored 3 becomes -48.
            boneData[i * 4 + 2] = -game.readShort(reader) << 4;
            boneData[i * 4 + 3] = game.readShort(reader) << 4;
        }

        game.seek(game.levelData.boneResource);
    }

    private void unloadHitboxes() {
        checkpointCount2 = 0;
        fxIndex = 0;
        activeCheckpoint = -1;
        checkpointType = -1;
        if (checkpointData != null) {
            checkpointData = null;
            checkpointData = null;
        }
        if (fxColors != null) {
            fxColors = null;
            fxColors = null;
        }
    }

    private void loadHitboxes() {
        activeCheckpoint = -1;
        checkpointType = -1;
        
        // Checkpoints and fx are loaded only together. If either resource id is -1, both are
        // cleared.
        if (levelData.checkpointResource == -1 || levelData.fxResource == -1) {
            checkpointCount2 = 0;
            checkpointData = null;
            fxIndex = 0;
            fxColors = null;
            return;
        }
        int reader = readWord(levelData.checkpointResource);

        checkpointCount2 = readChar(reader);
        checkpointData = new int[checkpointCount2 * 6];

        for (int i = 0; i < checkpointCount2; i++) {
            checkpointData[i * 6 + 0] = readShort(reader);

            checkpointData[i * 6 + 1] = readShort(reader) << 4;
            checkpointData[i * 6 + 2] = readShort(reader) << 4;
            // Slot 3 holds the square of the value read. Slots 1 and 2 are scaled by 16.
            checkpointData[i * 6 + 3] = readShort(reader);

            checkpointData[i * 6 + 3] *= checkpointData[i * 6 + 3];

            checkpointData[i * 6 + 4] = readShort(reader);
            checkpointData[i * 6 + 5] = readShort(reader);
        }
        
        
        // The checkpoint reader is released before the fx resource is opened.
        seek(levelData.checkpointResource);
        reader = readWord(levelData.fxResource);
        
        fxIndex = readChar(reader);
        fxColors = new int[fxIndex * 4];
        
        for (int i = 0; i < fxIndex; i++) {
            
            fxColors[i * 4 + 0] = readShort(reader) << 4;
            fxColors[i * 4 + 1] = readShort(reader) << 4;
            fxColors[i * 4 + 2] = readShort(reader) << 4;
            fxColors[i * 4 + 3] = readShort(reader);
        }

        seek(levelData.fxResource);
    }

    private void unloadTrackSegments() {
        if (shakeOffsets != null) {
            shakeOffsets = null;
            shakeOffsets = null;
        }
    }

    private void loadTrackSegments() {
        if (!game.levelData.hasTrackSegments) {
            shakeOffsets = null;
            return;
        }
        int flag = game.levelData.getCurrentFlag();

        // Entry 3 of the first row gives the count, and the values begin at entry 4.
        int depth = TrackTables.tracksAnim[flag][0][3];
        shakeOffsets = new int[depth * 2];

        for (int i = 0; i < depth; i++) {
            shakeOffsets[i] = TrackTables.tracksAnim[flag][0][4 + i];
        }
    }

    private void clearSegmentLengths() {
        curveSegmentLengths = null;
        curveControlPoints = null;
    }

    private void buildSegmentLengths() {
        curveControlPoints = game.allCars2[0].trackNodes;
        curvePointCount = game.allCars2[0].nodeCount;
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
        int reader = game.readWord(resource);

        meshGroupCount = game.readChar(reader);
        
        if (meshGroupCount != 0) {
            boneIndexA  = new  short[meshGroupCount];
            boneIndexB  = new  short[meshGroupCount];
            boneWeightA = new  short[meshGroupCount];
            boneWeightB = new  short[meshGroupCount];
            invWeightA  = new    int[meshGroupCount];
            invWeightB  = new    int[meshGroupCount];

            for (int i = 0; i < meshGroupCount; i++) {
                boneIndexA[i] = (short) game.readChar(reader);
                boneIndexB[i] = (short) game.readChar(reader);

                boneWeightA[i] = game.readShort(reader);
                boneWeightB[i] = game.readShort(reader);

                // Weights must be nonzero or the division throws ArithmeticException. A weight of
                // 256 gives 65536 in invWeightA and 256 in invWeightB.
                invWeightA[i] = 16777216 / boneWeightA[i];
                invWeightB[i] = 65536 / boneWeightB[i];
            }
        } else {
            boneIndexA = boneIndexB = null;
            boneWeightA = boneWeightB = null;
            invWeightB = invWeightA = null;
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
            facesMeshId[i]  = (int) game.readChar(reader);
            facesPartId[i]  = (int) game.readShort(reader);
            facesTexId[i]   = (int) game.readShort(reader);
        }

        rampCount = game.readShort(reader);
        
        indexBufferA  = new short[rampCount];
        indexBufferB  = new short[rampCount];
        colorRamp = new int[rampCount << 2];
        for (int i = 0; i < rampCount; i++) {
            short value = game.readShort(reader);
            // The packed short holds a 5-bit value in bits 11..15 (0..31) and an 11-bit value in
            // bits 0..10 (0..2047). Masking removes the sign extension, so 0x0805 gives 1 and 5.
            indexBufferA[i] = (short) ((value & 0xF800) >> 11);
            indexBufferB[i] = (short) (value & 0x7FF);

            char n0, n1, n2, n3;
            n0 = game.readChar(reader);
            n1 = game.readChar(reader);
            n2 = game.readChar(reader);
            n3 = game.readChar(reader);
            // The first byte read is the least significant, so 0x01, 0x02, 0x03, 0x04 packs to
            // 0x04030201.
            colorRamp[(i << 2) + 0] = (n3 << 24) | (n2 << 16) | (n1 << 8) | n0;
            n0 = game.readChar(reader);
            n1 = game.readChar(reader);
            n2 = game.readChar(reader);
            n3 = game.readChar(reader);
            colorRamp[(i << 2) + 1] = (n3 << 24) | (n2 << 16) | (n1 << 8) | n0;
            n0 = game.readChar(reader);
            n1 = game.readChar(reader);
            n2 = game.readChar(reader);
            n3 = game.readChar(reader);
            colorRamp[(i << 2) + 2] = (n3 << 24) | (n2 << 16) | (n1 << 8) | n0;
            n0 = game.readChar(reader);
            n1 = game.readChar(reader);
            n2 = game.readChar(reader);
            n3 = game.readChar(reader);
            colorRamp[(i << 2) + 3] = (n3 << 24) | (n2 << 16) | (n1 << 8) | n0;
        }

        vertexBufferOffsets = null;
        pointCount = game.readShort(reader);
        assertTrue(pointCount >= 0, SOURCE_PATH, 2882, game);
        if (pointCount > 0) {
            vertexBufferOffsets = new int[pointCount * 2];
            for (int i = 0; i < pointCount; i++) {
                // Offsets come in pairs. The first value is read as unsigned 16-bit and the second
                // keeps its sign.
                vertexBufferOffsets[(i << 1) + 0] = game.readShort(reader) & 0xFFFF;
                vertexBufferOffsets[(i << 1) + 1] = game.readShort(reader);
            }
        }

        vertexLayout = null;
        indexCount = game.readShort(reader);
        assertTrue(indexCount >= 0, SOURCE_PATH, 2900, game);
        
        if (indexCount > 0) {
            vertexLayout = new int[indexCount];
            for (int i = 0; i < indexCount; i++) {
                vertexLayout[i] = game.readShort(reader) & 0xFFFF;
            }
        }
        // The model is read in a fixed field order, and every field must be read before this seek.
        // Each loader ends with seek on the same id it passed to readWord.
        game.seek(resource);

        // The outer array is allocated here, before loadMeshGroup is called for each index i.
        game.resources.modelMeshes = new Mesh[meshNameCount][];
        for (int i = 0; i < meshNameCount; i++) {
            game.resources.loadMeshGroup(meshNames[i], i);
            meshNames[i] = null;
        }
        
        tileIndex = 0;
        
        for (int i = 0; i < textureCount; i++) {

            Appearance appearance = new Appearance();
            appearance.setPolygonMode(game.resources.frontPolygonMode);

            Image img
                    = Image.createImage("/" + textureNames[i]);

            Image2D image2D
                    = new Image2D((transparency[i]) ? Image2D.RGBA : Image2D.RGB, img);

            if (transparency[i]) {
                appearance.setCompositingMode(game.resources.alphaCompositing);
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
                    game.resources.modelMeshes[facesMeshId[j]][facesPartId[j]].setAppearance(0, appearance);
                    // A tile value of 255 means no tile, so only faces with another tile value are
                    // counted.
                    if (tilesToLoad[i] != 255) {
                        tileIndex++;
                    }
                }
            }
            System.gc();
        }

        // Mesh parts that no face gave a texture are set to null, so later code must check for
        // null entries.
        for (int i = 0; i < game.resources.modelMeshes.length; i++) {
            for (int j = 0; j < game.resources.modelMeshes[i].length; j++) {
                if (game.resources.modelMeshes[i][j].getAppearance(0) == null) {
                    game.resources.modelMeshes[i][j] = null;
                }
            }
        }
        
        tileMap = new short[tileIndex];
        vertexBuffers = new     VertexBuffer[tileIndex];
        int count = 0;
        for (int i = 0; i < textureCount; i++) {
            for (int j = 0; j < n; j++) {
                // Must use the same test as the counting loop above, or count would run past
                // tileIndex and overflow tileMap and vertexBuffers.
                if (facesTexId[j] == i && tilesToLoad[i] != 255) {
                    tileMap[count] = tilesToLoad[i];
                    vertexBuffers[count] = game.resources.modelMeshes[facesMeshId[j]][facesPartId[j]].getVertexBuffer();
                    count++;
                }
            }
        }

        System.gc();
    }

    private void releaseModelData() {
        indexBufferA  = null;
        indexBufferB  = null;
        colorRamp = null;
        boneIndexA  = null;
        boneIndexB  = null;
        boneWeightA = null;
        invWeightA  = null;
        boneWeightB = null;
        invWeightB  = null;
        tileMap = null;
        vertexBuffers = null;
        vertexBufferOffsets = null;
        vertexLayout = null;
    }

    private void onKeyAction(int key) throws Exception {
        if (phase == 1) {
            if (key == 2) {
                setPhase(1);
                return;
            }
            if (key == 12) {
                setPhase(2);
                return;
            }
            if (key == 13) {
                setPhase(3);
                return;
            }
            if (key == 14) {
                setPhase(0);
                return;
            }
            if (key == 3) {
                setPhase(-1);
                return;
            }
            if (key == 9) {
                if (playerCars[0].human) {
                    // Keeps the heading's value modulo 0x1000000 but moves it into the range
                    // 0x800000..0x17FFFFF. For example, 0x100000 becomes 0x1100000.
                    playerCars[0].heading -= 0x800000;
                    playerCars[0].heading &= 0xFFFFFF;
                    playerCars[0].heading += 0x800000;
                    playerCars[0].human = false;
                    // Bit 1 of cheatFlags records that control was taken away from the human
                    // player.
                    cheatFlags |= 0x2;
                } else {
                    playerCars[0].human = true;
                }
                return;
            }
            
            if (key == 25) {
                if (playerCars[0].drifting) {
                    // Only applies while the car is drifting.
                    playerCars[0].driftScore = game.levelData.driftScoreValue;
                }
            }
        }
    }

    static int scaleMajor(int value) {
        return ((value * 117));
    }
    static int scaleMinor(int value) {
        return ((value * 900) >> 16);
    }
    static int scaleTiny(int value) {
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
        
        int r = game.readWord(ref);
        interiorIndex = game.readShort(r);

        // The graph must have at least one node, and every node must have at least one neighbour.
        assertTrue(interiorIndex > 0, SOURCE_PATH, 2062, game);

        navNodeLinks = new int[interiorIndex][];
        navNodePos    = new int[interiorIndex * 2];

        for (int i = 0; i < interiorIndex; ++i) {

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
        game.seek(ref);
    }

    private void unloadNavGraph() {        
        if (navNodeLinks != null) {
            for (int i = 0; i < interiorIndex; ++i) {
                navNodeLinks[i] = null;
            }

            navNodeLinks = null;
            navNodeLinks = null;
        }
        if (navNodePos != null) {
            navNodePos = null;
            navNodePos = null;
        }
    }

    final void startTextEntry() throws Exception {
        resetTextEntry();
    }

    private void resetTextEntry() {
        int i = 0;
        // Both buffers are filled with spaces, so new String(charBuffer) always has 12 chars and
        // digitBuffer always has 10.
        for (i = 0; i < 12; i++) {
            charBuffer[i] = ' ';
        }
        for (i = 0; i < 10; i++) {
            digitBuffer[i] = ' ';
        }
        
        // -1 marks that no cursor position has been chosen yet.
        entryCursorBottom = entryCursorTop = -1;
        entryMode = 0;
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
        entryLetterIndex = 0;
        caseFold = true;
        labelWidth = game.credits;

        menuState = 4;
        entryOnTop = true;
    }

    final void updateMenuState() {
        // Without operator mode the online request is disabled and the result state follows at
        // once.
        if (game.actorList.operatorMode == false) {
            game.actorList.disable();
            enterResultState();
        } else {
            labelWidth = game.credits;
            game.actorList.loadSavedName();
            // A saved nickname goes to confirmation (7). If no name was found it goes to 8, and
            // otherwise to 5.
            if (game.actorList.hasNickname) {
                menuState = 7;
                confirmChoice = 0;
            } else if (!game.actorList.nameFound) {
                menuState = 8;
            } else {
                menuState = 5;
            }
            caseFold = false;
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
                // labelWidth holds game.credits from when entry began. State 4 moves to 5 once
                // credits is more than 27000 past that value.
                if ((game.credits - labelWidth) > 27000) {
                    menuState = 5;
                } else {
                    // While caseFold is set, credits is reset to 0 each pass until the online data
                    // is ready without failure. Then the state is chosen by whether a nickname
                    // exists.
                    if (caseFold) {
                        game.credits = 0;
                        if (game.actorList.dataReady && !game.actorList.failed) {
                            caseFold = false;
                            menuState = (game.actorList.hasNickname) ? 7 : 8;
                            game.cursorY = 0;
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
        fillRectColor(0, 0, screenWidth, screenHeight, 0);

        game.soundPlayer.drawBottomBar();
    }

    final int drawMessage(int bgid) {
        int y = 10;
        int fw = spriteWidth(380);
        game.drawSprite(380, (screenWidth >> 1) - (fw >> 1), y);
        y += (spriteHeight(380) + 10);
        if (bgid > -1) {
            // The wide font is used only when the string fits with 10 pixels spare on each side.
            // Otherwise bodyFont is used.
            TextLayout alpha = (bufferWide.measureWidth(game.soundPlayer.strings[bgid],
                    0,
                    game.soundPlayer.strings[bgid].length()) < screenWidth - 20)
                    ? bufferWide : bodyFont;

            alpha.drawString(game.soundPlayer.strings[bgid], 0,
                    game.soundPlayer.strings[bgid].length(),
                    screenWidth >> 1, y, 1);
        }
        // Returns the y just below the message, for the caller to continue drawing.
        return (y += bufferWide.getGlyphWidth());
    }

    private void fillRect(int x, int y, int w, int h) {
        fillRectColor(x, y, w, h, 0xFFFFFF);
    }

    private void drawTextEntry() {
        drawMessage(328);
        int x = screenWidth >> 4;
        int w = screenWidth - (x << 1);

        int y0 = (screenHeight >> 1);
        int y1 = y0 + (game.extraData.getGlyphWidth() * 3);

        int ya0 = y0 - game.extraData.getGlyphWidth();
        int ya1 = y1 - game.extraData.getGlyphWidth();

        // A white frame one pixel larger on each side marks the active field, which is the top one
        // when entryOnTop is set.
        fillRect(x - 1, ((entryOnTop) ? y0 : y1) - 1, w + 2, game.extraData.getGlyphWidth() + 2);

        fillRectColor(x, y0, w, game.extraData.getGlyphWidth(), 0x555555);

        String alphaStr = new String(charBuffer);

        bodyFont.drawString(game.soundPlayer.strings[329], 0, game.soundPlayer.strings[329].length(),
                x, ya0, 0);
        bodyFont.drawString(alphaStr, 0, alphaStr.length(), x, y0, 0);
        // The second field is drawn only in spr or cng mode.
        if (game.actorList.isSprMode() || game.actorList.isCngMode()) {
            String act = new String(digitBuffer);
            fillRectColor(x, y1, w, game.extraData.getGlyphWidth(), 0x555555);

            bodyFont.drawString(game.soundPlayer.strings[332], 0, game.soundPlayer.strings[332].length(),
                    x, ya1, 0);
            bodyFont.drawString(act, 0, act.length(), x, ya1 + game.extraData.getGlyphWidth(), 0);
        }

        // The first entry is drawn with 2 while no top cursor position has been chosen, and with 1
        // after that.
        game.soundPlayer.drawEntry((entryCursorTop < 0) ? 2 : 1, 1);
        game.soundPlayer.drawEntry(0, 0);
    }
}
