package com.ixtatec.fastfurious63d;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends AbstractScreen implements Runnable {
    int[] resourceTable;
    Image[] images = new Image[43];
    byte[][] weather = new byte[24][];
    byte[] dataBuffer;
    int loadedResource = -1;
    int[] resourceOffsets;
    long frameTime;
    boolean paused;
    static int viewWidth;
    static int viewHeight;
    boolean soundOn;
    boolean vibrateOn;
    boolean loading;
    boolean started;
    int tick;
    boolean debugMode;
    String label;
    boolean suspended;
    int keyCode;
    Thread thread;
    boolean hasFocus;
    boolean active;
    int lastKey;
    int[] keyStates = new int[5];
    int keyMask;
    boolean upPressed;
    boolean downPressed;
    boolean leftPressed;
    boolean rightPressed;
    Graphic titleGraphic;
    Graphic menuGraphic;
    Graphic hudGraphic;
    Graphic arrowGraphic;
    Graphic iconGraphic;
    Graphic panelGraphic;
    Graphic buttonGraphic;
    Graphic logoGraphic;
    Graphic cursorGraphic;
    int loadProgress;
    int loadTotal;
    boolean loadDone;
    long startTime;
    long lastFrameTime;
    long frameDelta;
    HudRenderer camera2;
    GameItems soundPlayer;
    MenuController input;
    ModelRenderer resources;
    SceneGraph sceneGraph;
    SessionState session;
    ParticleEmitter camera;
    Overlay overlay;
    Scoreboard scoreboard;
    GameCanvas game;
    short[] shortTable;
    int[] intTable;
    int state2;
    int stateTimer;
    int menuIndex;
    int selection;
    boolean stateRequestPending;
    int messageTimer;
    int elapsedTicks;
    int fuelLevel;
    FolkModel[] buttonList;
    Transform[] transforms;
    int activeModel;
    boolean hasSkin;
    int crashCount;
    int paint;
    int eventFlags;
    boolean finished;
    Transform cameraTransform;
    boolean raceStarted;
    boolean countdownActive;
    PhysicsState secondaryState;
    int angle;
    int lastSpeed;
    int smoothedHeight;
    int pathACount;
    int pathBCount;
    int pathCCount;
    int pathDCount;
    int cameraPathCount;
    int pathAAverage;
    int pathBAverage;
    int pathCAverage;
    int pathDAverage;
    int cameraPathAverage;
    int pathABaseCount;
    int pathBBaseCount;
    int pathCBaseCount;
    int pathDBaseCount;
    short[] pathA;
    short[] pathB;
    short[] pathC;
    short[] pathD;
    short[] cameraPath;
    int bufferState;
    byte[] gridA0;
    byte[] gridA1;
    byte[] gridA2;
    byte[] gridA3;
    byte[] gridA4;
    byte[] gridA5;
    byte[] gridA6;
    int countA0;
    int countA1;
    int countA2;
    int countA3;
    int countA4;
    int countA5;
    int countA6;
    int countA7;
    int countA8;
    byte[] gridB0;
    byte[] gridB1;
    byte[] gridB2;
    byte[] gridB3;
    byte[] gridB4;
    byte[] gridB5;
    byte[] gridB6;
    int countB0;
    int countB1;
    int countB2;
    int countB3;
    int countB4;
    int countB5;
    int countB6;
    int countB7;
    int countB8;
    int minValue;
    int totalA;
    int totalB;
    int segmentIndex;
    CollisionMesh cameraProjector;
    PhysicsState pathState;
    int raceTimer;
    int raceScore;
    int raceBonus;
    float raceProgress;
    GameProfile profile;
    RaceController race;
    int currentLap;
    boolean lapStarted;
    Car[] rivalCars;
    Car[] sharedCars;
    Car[] trafficCars;
    Car[] leaderCar;
    Car[] allCars;
    Car[] spareCars;
    int finishedCount;
    int rivalCount;
    int trafficCount;
    int overtakes;
    int bonusScore;
    int comboCount;
    int targetCar;
    int targetNode;
    int targetTimer;
    int checkpointIndex;
    int nextCheckpoint;
    boolean checkpointPassed;
    String message;
    int multiplier;
    int streak;
    int difficulty;
    int[] results;
    int ratioPercent;
    boolean nitroActive;
    boolean shakeActive;
    boolean flashActive;
    int limitPercent;
    int fontScale;
    boolean busy;
    int backgroundIndex;

    /**
     * Walks the first fuelLevel entries of buttonList and transforms, so transforms must be at
     * least that long. With a skin each model is pushed to the view before release. Resetting
     * fuelLevel makes a repeat call loop zero times.
     */
    private void releaseFolkModels() {
        if (buttonList != null) {
            for (int i = 0; i < fuelLevel; i++) {
                if (buttonList[i] != null) {
                    if (hasSkin) {
                        buttonList[i].pushToView();
                    }
                    buttonList[i].release();
                    buttonList[i] = null;
                }
                transforms[i] = null;
            }
            transforms = null;
            fuelLevel = 0;
        }
    }

    /**
     * game is set first because clearBuffers and the loaders reach fields through game. The car
     * arrays start null, so the release loops in resetGame are skipped on the first run. The 100
     * percent values are neutral ratios.
     */
    private void initGame3() throws Exception {
        game = this;
        input = new MenuController(this);
        camera2 = new HudRenderer(this);
        soundPlayer = new GameItems(this);
        soundPlayer.loadAll();
        profile = new GameProfile(this);
        race = new RaceController(this);
        resetCutsceneState();
        cameraTransform = new Transform();
        busy = false;
        rivalCars = null;
        sharedCars = null;
        trafficCars = null;
        cameraProjector = null;
        pathState = null;
        secondaryState = null;
        fontScale = 10;
        ratioPercent = 100;
        limitPercent = 100;
    }

    /**
     * profile is nulled after its arrays are released, so this may run only once per initGame3.
     */
    private void destroyGame() {
        clearScratchArrays();
        profile.releaseArrays();
        profile = null;
        race = null;
        camera2 = null;
        soundPlayer = null;
        input = null;
        cameraTransform = null;
    }

    /**
     * When a car array is present, every slot it loops over must be non-null. For sharedCars only
     * slots 1 and 2 lose their model. Setting state2 to 2 before the call makes the previous state
     * seen by setState2 equal to 2.
     */
    private void resetGame() throws Exception {
        backgroundIndex = 0;
        int i;
        if (rivalCars != null) {
            for (i = 0; i < 4; i++) {
                rivalCars[i].releaseArrays();
            }
            rivalCars = null;
        }
        if (sharedCars != null) {
            for (i = 1; i < 3; i++) {
                sharedCars[i].model = null;
            }
            sharedCars = null;
        }
        if (trafficCars != null) {
            for (i = 0; i < 3; i++) {
                trafficCars[i].releaseArrays();
            }
            trafficCars = null;
        }
        if (leaderCar != null) {
            for (i = 0; i < 1; i++) {
                leaderCar[i].releaseArrays();
            }
            leaderCar = null;
        }
        rivalCars = new Car[4];
        sharedCars = new Car[3];
        trafficCars = new Car[3];
        leaderCar = new Car[1];
        for (i = 0; i < 4; i++) {
            rivalCars[i] = null;
        }
        for (i = 0; i < 3; i++) {
            sharedCars[i] = null;
        }
        for (i = 0; i < 3; i++) {
            trafficCars[i] = null;
        }
        leaderCar[0] = null;
        busy = false;
        resetState2();
        state2 = 2;
        setState2(2);
    }

    /**
     * Seven 900-byte grids per side with nine counters per side. New Java arrays are already zero,
     * and the loop clears them again through game. minValue starts at Integer.MAX_VALUE so any
     * real value compares smaller or equal.
     */
    final void clearBuffers() {
        bufferState = 0;
        gridA0 = new byte[900];
        gridA1 = new byte[900];
        gridA2 = new byte[900];
        gridA3 = new byte[900];
        gridA4 = new byte[900];
        gridA5 = new byte[900];
        gridA6 = new byte[900];
        countA0 = 0;
        countA1 = 0;
        countA2 = 0;
        countA3 = 0;
        countA4 = 0;
        countA5 = 0;
        countA6 = 0;
        countA7 = 0;
        countA8 = 0;
        gridB0 = new byte[900];
        gridB1 = new byte[900];
        gridB2 = new byte[900];
        gridB3 = new byte[900];
        gridB4 = new byte[900];
        gridB5 = new byte[900];
        gridB6 = new byte[900];
        countB0 = 0;
        countB1 = 0;
        countB2 = 0;
        countB3 = 0;
        countB4 = 0;
        countB5 = 0;
        countB6 = 0;
        countB7 = 0;
        countB8 = 0;
        for (int i = 0; i < 900; i++) {
            game.gridA0[i] = game.gridB0[i] = (byte) 0;
            game.gridA1[i] = game.gridB1[i] = (byte) 0;
            game.gridA2[i] = game.gridB2[i] = (byte) 0;
            game.gridA3[i] = game.gridB3[i] = (byte) 0;
            game.gridA4[i] = game.gridB4[i] = (byte) 0;
            game.gridA5[i] = game.gridB5[i] = (byte) 0;
            game.gridA6[i] = game.gridB6[i] = (byte) 0;
        }
        minValue = Integer.MAX_VALUE;
        totalA = 0;
        totalB = 0;
    }

    /**
     * race and session must already exist. A new collision mesh and path states are created here
     * because the path loaders use them. pathC and pathD are left alone because loadPathsB sets
     * them.
     */
    private void resetState2() {
        releaseFolkModels();
        clearSegmentLengths();
        raceTimer = 0;
        raceScore = 0;
        raceBonus = 0;
        raceProgress = 0.0F;
        angle = 0;
        lastSpeed = 0;
        pathA = null;
        pathB = null;
        cameraPath = null;
        pathACount = 0;
        pathBCount = 0;
        cameraPathCount = 0;
        pathAAverage = 0;
        pathBAverage = 0;
        cameraPathAverage = 0;
        currentLap = 1;
        lapStarted = true;
        smoothedHeight = 0;
        cameraProjector = new CollisionMesh();
        pathState = new PhysicsState();
        secondaryState = new PhysicsState();
        allCars = null;
        spareCars = null;
        rivalCount = 0;
        trafficCount = 0;
        eventFlags = 0;
        stateTimer = 0;
        elapsedTicks = 0;
        segmentIndex = 0;
        finishedCount = 0;
        overtakes = 0;
        menuIndex = 0;
        checkpointIndex = 0;
        nextCheckpoint = -1;
        checkpointPassed = false;
        paint = 1;
        raceStarted = false;
        countdownActive = true;
        finished = false;
        crashCount = 0;
        comboCount = 0;
        bonusScore = 0;
        targetCar = -1;
        targetNode = -1;
        targetTimer = 0;
        message = null;
        race.flag = false;
        results = new int[6];
        multiplier = 1;
        streak = 0;
        difficulty = 1;
        nitroActive = false;
        flashActive = false;
        shakeActive = false;
        ratioPercent = 100;
        session.reset();
    }

    /**
     * Which image references are released depends on race.kind. Kind 6 has its own set. Kinds 0
     * and 1 add nothing. Kind 4 covers kind 2's three plus eleven more. Kind 3 adds
     * race.extraIndex and three more. Every kind then releases the common list. The race fields
     * are read here before race.options and the node references are cleared below.
     */
    private void unloadLevel() {
        activeModel = -1;
        releaseFolkModels();
        clearSegmentLengths();
        releaseImageRef(race.imageIndex);
        if (race.kind == 6) {
            releaseImageRef(264);
            releaseImageRef(260);
            releaseImageRef(256);
            releaseImageRef(252);
            releaseImageRef(248);
            releaseImageRef(244);
        } else if (race.kind != 0 && race.kind != 1) {
            if (race.kind == 2) {
                releaseImageRef(240);
                releaseImageRef(236);
                releaseImageRef(232);
            } else if (race.kind == 4) {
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
            } else if (race.kind == 3) {
                releaseImageRef(game.race.extraIndex);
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
        if (game.resources.vehicleMesh != null) {
            game.resources.vehicleMesh = null;
        }
        startStateMachine();
        refreshView();
        unloadNavGraph();
        int slotCount;
        // slotCount is kept when options were cleared and set to 0 otherwise.
        if ((slotCount = game.race.slotCount) > 0 && game.race.options != null) {
            for (int l = 0; l < slotCount; l++) {
                game.race.options[l] = null;
            }
        } else {
            game.race.slotCount = 0;
        }
        game.race.options = null;
        game.race.nodeA = null;
        game.race.nodeB = null;
        game.race.dataRef = null;
        releaseModelData();
        unloadKeyframes();
        unloadBones();
        unloadHitboxes();
        unloadTrackSegments();
        for (int i = 0; i < 4; i++) {
            if (rivalCars != null && rivalCars[i] != null) {
                rivalCars[i].releaseArrays();
            }
        }
        if (rivalCars != null) {
            for (int m = 0; m < 4; m++) {
                rivalCars[m] = null;
            }
            rivalCars = null;
            rivalCars = null;
        }
        if (sharedCars != null) {
            if (sharedCars[0] != null) {
                sharedCars[0].model = null;
            }
            for (int j = 0; j < 3; j++) {
                if (sharedCars != null && sharedCars[j] != null) {
                    sharedCars[j].model = null;
                }
            }
            for (int n = 0; n < 3; n++) {
                if (sharedCars != null && sharedCars[n] != null) {
                    sharedCars[n].releaseArrays();
                }
            }
            for (int k = 0; k < 3; k++) {
                sharedCars[k] = null;
            }
            sharedCars = null;
            sharedCars = null;
        }
        for (int i1 = 0; i1 < 3; i1++) {
            if (trafficCars != null && trafficCars[i1] != null) {
                trafficCars[i1].releaseArrays();
            }
        }
        if (trafficCars != null) {
            for (int l1 = 0; l1 < 3; l1++) {
                trafficCars[l1] = null;
            }
            trafficCars = null;
            trafficCars = null;
        }
        if (leaderCar != null) {
            if (leaderCar[0] != null) {
                leaderCar[0].releaseArrays();
            }
            leaderCar[0] = null;
            leaderCar = null;
            leaderCar = null;
        }
        if (gridA0 != null) {
            gridA0 = null;
        }
        if (gridA1 != null) {
            gridA1 = null;
        }
        if (gridA2 != null) {
            gridA2 = null;
        }
        if (gridA3 != null) {
            gridA3 = null;
        }
        if (gridA4 != null) {
            gridA4 = null;
        }
        if (gridA5 != null) {
            gridA5 = null;
        }
        if (gridA6 != null) {
            gridA6 = null;
        }
        if (gridB0 != null) {
            gridB0 = null;
        }
        if (gridB1 != null) {
            gridB1 = null;
        }
        if (gridB2 != null) {
            gridB2 = null;
        }
        if (gridB3 != null) {
            gridB3 = null;
        }
        if (gridB4 != null) {
            gridB4 = null;
        }
        if (gridB5 != null) {
            gridB5 = null;
        }
        if (gridB6 != null) {
            gridB6 = null;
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
        if (cameraPath != null) {
            cameraPath = null;
        }
        if (race.pendingIndex != -1) {
            releaseImageRef(race.pendingIndex);
        }
        pathACount = 0;
        pathBCount = 0;
        cameraPathCount = 0;
        pathAAverage = 0;
        pathBAverage = 0;
        cameraPathAverage = 0;
        // cameraProjector must be non-null here, so resetState2 has to run between two calls of
        // this method.
        cameraProjector.unload();
        cameraProjector = null;
        pathState = null;
        secondaryState = null;
        if (results != null) {
            results = null;
            results = null;
        }
        if (camera != null) {
            camera.clearParticles();
        }
    }

    /**
     * While busy is set, setState2 is mid-switch and the frame is skipped.
     */
    private void updateState(int i) throws Exception {
        if (busy) {
            return;
        }
        // hasFocus is only honoured in states 1 and 6, where it opens state 3 through
        // requestState. Every other state drops the flag so it cannot fire later.
        if (state2 != 1 && state2 != 6) {
            hasFocus = false;
        } else if (hasFocus) {
            requestState();
        }
        if (state2 == 1) {
            updatePhysics(i);
        } else if (state2 == 2) {
            advanceStage();
        } else if (state2 == 3) {
            applyPendingState();
        } else if (state2 == 4 || state2 == 5) {
            updatePages(i);
        } else if (state2 == 6) {
            renderObjects(i);
        }
    }

    private void handleState(int i) throws Exception {
        if (busy) {
            return;
        }
        if (state2 == 1) {
            applyEventFlags(i);
        } else if (state2 == 2) {
            handleKey2(i);
        } else if (state2 == 3) {
            handleInput(i);
        } else if (state2 == 6) {
            handleKeyInput(i);
        } else if (state2 == 4 || state2 == 5) {
            handleFlags(i);
        }
    }

    private void notifyState(int i) {
        if (busy) {
            return;
        }
        if (state2 == 1) {
            clearEventFlags(i);
        }
    }

    private void tickState() {
        if (busy) {
            return;
        }
        if (state2 == 1) {
            render();
        } else if (state2 == 4 || state2 == 5) {
            drawPageArrows();
        } else if (state2 == 3) {
            drawScreen();
        } else if (state2 == 2) {
            drawOverlay();
        } else if (state2 == 6) {
            stopSounds();
        }
    }

    /**
     * Leaving for state 3 remembers the state to return to in paint. It is not overwritten when
     * already in 3, so a second request keeps the original return state. From state 2 the request
     * stops the state machine instead.
     */
    private void requestState() throws Exception {
        eventFlags = 0;
        if (state2 == 2) {
            stopStateMachine();
        } else {
            if (state2 != 3) {
                paint = state2;
            }
            setState2(3);
        }
    }

    /**
     * Sets busy for the whole switch so that the update, handle, notify and tick dispatchers do
     * nothing while a state is being set up. The previous state is kept in rc, and only resetLevel
     * receives it. The value is stored through a byte cast, so it must stay within -128..127.
     */
    final void setState2(int i) {
        int rc;
        busy = true;
        rc = state2;
        state2 = (byte) i;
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
                    resetRound();
                } catch (Exception exception2) {
                }
            } else if (i == 3) {
                try {
                    resetLevel(rc);
                } catch (Exception exception3) {
                }
            } else if (i == 4 || state2 == 5) {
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
                    setState2(1);
                } catch (Exception exception6) {
                }
            }
        } catch (Exception e) {
        }
        // A request that arrived during the switch is replayed once the new state is in place. It
        // is skipped when the new state is 3, because requestState would only enter 3 again.
        if (i != 3 && stateRequestPending) {
            try {
                stateRequestPending = false;
                requestState();
            } catch (Exception e) {
            }
        }
        busy = false;
    }

    /**
     * An extra value of -1 skips the camera path.
     */
    private void loadTrack(int sumAB, int extra) {
        loadPathsB(sumAB);
        if (extra != -1) {
            loadPaths(extra);
        }
    }

    /**
     * The camera path is loaded without spare records, unlike paths A to D.
     */
    private void loadPaths(int i) {
        int j = game.readWord(i);
        cameraPathCount = game.readShort(j);
        cameraPath = new short[cameraPathCount * 5];
        fillPath(cameraPath, cameraPathCount, j);
        cameraPathAverage = computeAverage(cameraPath, cameraPathCount);
        buildCameraPath(cameraPath, cameraPathCount);
        game.seek(i);
    }

    /**
     * The resource holds path A then path B, each as a count followed by its points. Paths C and D
     * follow only for kinds 2 and 4, and are emptied otherwise. Each path gets 5 spare records: 40
     * points become 45 records, or 225 shorts. The average uses only the loaded points. The
     * *BaseCount fields keep the loaded count, while the *Count fields include the 5 spares.
     */
    private void loadPathsB(int i) {
        int j = game.readWord(i);
        pathACount = game.readShort(j);
        pathA = new short[(pathACount + 5) * 5];
        fillPath(pathA, pathACount, j);
        pathAAverage = computeAverage(pathA, pathACount);
        extendPath(pathA, pathACount, 5);
        pathABaseCount = pathACount;
        pathACount += 5;
        buildCameraPath(pathA, pathACount);
        pathBCount = game.readShort(j);
        pathB = new short[(pathBCount + 5) * 5];
        fillPath(pathB, pathBCount, j);
        pathBAverage = computeAverage(pathB, pathBCount);
        extendPath(pathB, pathBCount, 5);
        pathBBaseCount = pathBCount;
        pathBCount += 5;
        buildCameraPath(pathB, pathBCount);
        if (race.kind != 2 && race.kind != 4) {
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
            buildCameraPath(pathC, pathCCount);
            pathDCount = game.readShort(j);
            pathD = new short[(pathDCount + 5) * 5];
            fillPath(pathD, pathDCount, j);
            pathDAverage = computeAverage(pathD, pathDCount);
            extendPath(pathD, pathDCount, 5);
            pathDBaseCount = pathDCount;
            pathDCount += 5;
            buildCameraPath(pathD, pathDCount);
        }
        game.seek(i);
    }

    /**
     * Each record is five shorts: x, y stored negated, w, slot 3 preset to -1 until
     * buildCameraPath fills it, and slot 4 set to 0. readShort is called with the same position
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
     * slides it over the collision mesh. Slot 3 of each record receives pathState.gear. The state
     * is reset whenever its speed/position differ from the previous point fed in, so each slide
     * starts either from where the last one ended or from a fresh state. cameraProjector and
     * pathState must exist, which resetState2 ensures.
     */
    private void buildCameraPath(short[] table, int count) {
        pathState.reset();
        int prevX = -1;
        int prevY = -1;
        for (int i = 0; i < count; i++) {
            if (prevX != pathState.speed || prevY != pathState.position) {
                pathState.reset();
            }
            prevX = table[i * 5 + 0] << 12;
            prevY = -table[i * 5 + 1] << 12;
            cameraProjector.slideAlongSurface(prevX, prevY, pathState);
            table[i * 5 + 3] = pathState.gear;
        }
    }

    /**
     * The byte size comes from the upper 16 bits of the next table entry and is halved into a
     * short count, so an odd trailing byte is dropped. The short cast limits sizes to below 32768
     * bytes, and larger values go negative. The mesh must be loaded before the current triangle is
     * set.
     */
    private void loadShortTable(int index) {
        int resource_index = index;
        int len = game.readWord(resource_index);
        // the byte size of a resource sits in the upper half of its second table entry
        short short_len = (short) ((game.resourceTable[resource_index + 1] & -65536) >> 16);
        short[] triangles = new short[short_len >> 1];
        for (int i = 0; i < short_len >> 1; i++) {
            triangles[i] = game.readShort(len);
        }

        cameraProjector.load(triangles);
        cameraProjector.setCurrentTriangle(race.triangleIndex);
        game.seek(resource_index);
    }

    /**
     * Bytes are read low byte first. Example: bytes 0x34 then 0x12 give 0x1234. The size comes
     * from the entry after 791.
     */
    final void loadShorts() {
        int len = game.readWord(791);
        short short_len = (short) ((game.resourceTable[792] & -65536) >> 16);
        shortTable = new short[short_len >> 1];
        for (int i = 0; i < short_len >> 1; i++) {
            char b0 = game.readChar(len);
            char b1;
            shortTable[i] = (short) ((b1 = game.readChar(len)) << 8 | b0);
        }

        game.seek(791);
    }

    /**
     * Four bytes per int, low byte first. Example: 0x78, 0x56, 0x34, 0x12 give 0x12345678. A size
     * that is not a multiple of 4 drops the remainder.
     */
    final void loadInts() {
        int len = game.readWord(707);
        short int_len = (short) ((game.resourceTable[708] & -65536) >> 16);
        intTable = new int[int_len >> 2];
        for (int i = 0; i < int_len >> 2; i++) {
            char b0 = game.readChar(len);
            char b1 = game.readChar(len);
            char b2 = game.readChar(len);
            char b3;
            intTable[i] = (b3 = game.readChar(len)) << 24 | b2 << 16 | b1 << 8 | b0;
        }

        game.seek(707);
    }

    // fixed-point multiply with 14 fractional bits
    private int scaleMul(int a, int b) {
        // Inputs use 14 fractional bits, with 16384 as 1.0. Example: scaleMul(8192, 16384) = 8192,
        // which is 0.5.
        long result;
        assertTrue((result = (long) a * b) >= -2147483648L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1933, game);
        assertTrue(result <= 2147483647L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1934, game);
        return a * b >> 14;
    }

    // fixed-point divide with 14 fractional bits
    private int scaleDiv14(int a, int b) {
        // Example: scaleDiv14(8192, 16384) = 8192, which is 0.5. A b of 0 throws
        // ArithmeticException.
        long result;
        assertTrue((result = ((long) a << 14) / b) >= -2147483648L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1940, game);
        assertTrue(result <= 2147483647L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1941, game);
        return (int) result;
    }

    // fixed-point divide with 22 fractional bits
    private int scaleDiv22(int a, int b) {
        // Example: scaleDiv22(1, 2) = 4194304 / 2 = 2097152. A b of 0 throws ArithmeticException.
        long result;
        assertTrue((result = ((long) a << 22) / b) >= -2147483648L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1947, game);
        assertTrue(result <= 2147483647L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1948, game);
        return (int) result;
    }
}
