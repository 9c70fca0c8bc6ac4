package com.ixtatec.fastfurious63d;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends AbstractScreen implements Runnable {

    // =========================================================================
    // Constants
    // =========================================================================

    /**
     * Number of image slots in cache.
     */
    private static final int NUM_IMAGES = 43;

    int[] imageRefs;
    Image[] spriteImages = new Image[NUM_IMAGES];
    byte[][] soundData = new byte[24][];
    int bufferIndex;
    byte[] buffer;
    /**
     * -1 means no image has been loaded yet.
     */
    int lastIndex = -1;    // Last image index loaded
    int[] scratchBuffer;
    Image[] images = new Image[NUM_IMAGES];  // Image cache array
    long lastTime;      // Last frame time
    boolean paused;      // Is paused
    static int language;
    static int activeCars;
    boolean hasFocus;
    boolean debugMode;
    boolean attached;
    boolean ready;
    int animFrame;
    int dragStartX;
    int cheatFlags;
    int flags;
    boolean animLoop;
    int lastSpeed;
    boolean hasSave;
    String label;
    int difficulty;
    int counter;
    boolean dirty;
    int phase;
    Thread thread;
    boolean running;
    boolean finished;
    int elapsed;
    int baseline;
    int[] comboKeys = new int[5];
    int comboIndex;
    int credits;
    boolean visible;
    boolean refresh;
    boolean countdownDone;
    boolean skipIntro;

    // Text layouts (fonts for HUD)
    TextLayout titleLayout;
    TextLayout bodyFont;
    TextLayout bufferSmall;
    TextLayout bonusData;
    TextLayout extraData;

    long startTime;     // FPS start time
    long endTime;       // FPS end time
    long frameDelta;      // FPS delta

    // Modules
    HudRenderer hud;
    OnlineRequest actorList;
    ScoringSystem scoring;
    ModelRenderer resources;  // Resources (meshes, skins, views)
    MenuScreen renderer;
    GameText texts;
    MenuController controller;
    GameCanvas game;           // Reference to main game

    int menuIndex;
    int menuOffset;
    int menuCount;
    int selectedItem;

    // Loading progress
    int nextPhase;
    int exitCounter;
    int score;
    boolean scoreShown;
    int bestScore;
    boolean canRetry;

    Transform cameraTransform;   // Current camera transform
    TrackScene scene;
    int angle;
    int targetAngle;

    int cameraMode;

    // Drift/movement temps
    int boostTime;
    int boostTimer;
    int spinDirection;

    // Track paths: base, sum and count of each path
    int baseX, baseY, baseZ, baseW;
    int pathSumA, pathSumB, pathSumC, glowCount;
    int countA, countB, countC, countD;
    /**
     * Each path holds 5 shorts per node. Index 0 is x and 1 is z, at 1/16 of world scale.
     */
    short[] pathA, pathB, pathC, pathD;

    boolean hasTextures;

    // Bonus car state
    int bonusRank;
    boolean bonusAvailable;

    int indexB;
    int currentLap;
    int indexD2;
    int bestLapTime;
    int gear;
    int indexG2;
    int indexH2;
    int indexF2;

    // Spawn coordinates
    int startNode;
    int camX;
    int camZ;
    int camY;
    int camYaw;

    RaceController levelData;

    Car[] playerCars;
    Car[] aiCars;
    Car[] modelsC;
    Car[] bonusCars;
    Car[] allCars;  // All cars (player + NPC + opponents + bonus)
    /**
     * Filled with the same 11 cars as allCars.
     */
    Car[] allCars2;

    int[] damageLevels;

    /**
     * At phase 17 and above: 1 starts the race intro, 2 and 3 wait, anything else sends the sync
     * start.
     */
    int hits;  // Flag for state transitions
    int introDuration;
    int introElapsed;

    // Menu state
    int scrollMax;
    int cursorX;
    int cursorY2;
    int cursorBlink;
    int cursorTimer;

    /**
     * Advances the staged level loader by one phase per call. A negative nextPhase leaves it idle.
     * Garbage is collected before and after each phase to keep the heap low between large loads.
     */
    private void advanceStage() throws Exception {
        System.gc();
        
        // While an exit is pending, the loader makes no progress. The counter rises once per call.
        // From the third call onward, if canRetry is set, the screen is repainted and game mode
        // 4097 is set again on each call.
        if (this.exitCounter > 0) {
            this.exitCounter++;
            if (this.exitCounter > 2 && this.canRetry) {
                this.repaintNow();
                this.setGameMode(4097);
            }
            return;
        }
        
        if (this.nextPhase < 0) {
            return;
        }
        
        // Loading is complete, so this branch returns before the increment at the end and hits is
        // not cleared. When hits is 1, the intro starts and hits becomes 2. Values 2 and 3 wait.
        // Any other value sends the sync start and moves to state 6 on every call.
        if (this.nextPhase >= 17) {
            if (this.hits == 1) {
                this.introDuration = this.introTimes[this.levelData.trackIndex][0];
                this.introElapsed = 0;
                this.hits = 2;
                this.startRaceIntro();
            } else if (this.hits != 2 && this.hits != 3) {
                this.sendSyncStart();
                this.setState2(6);
            }
            System.gc();
            return;
        }
        
        if (this.nextPhase > 14 && this.nextPhase < 15 && this.game.counter >= 10) {
            this.nextPhase += 40;
            if(this.nextPhase >= 15) {
            	this.nextPhase = 15;
            }
        }
        
        // Option and flag are read on every call, even for phases that do not use them.
        int option = this.game.levelData.getCurrentOption();
        int flag = this.game.levelData.getCurrentFlag();
        
        switch (this.nextPhase) {
            case 1:
                this.hasTextures = false;
                this.game.renderer.renderer.renderTiledBackground();
                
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
                	acquireImageRef(this.game.levelData.modeImageId, false);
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
                this.loadModel(this.game.levelData.modelId);
                System.gc();
                break;
                
            case 3:
                this.acquireImageRef(this.game.levelData.backgroundImageId, false);
                this.loadNavGraph(this.game.levelData.navGraphId);
                System.gc();
                break;
                
            case 4:
                // A targetIndex of -1 means unset. It is filled with the number of choices in
                // group 1.
                if (this.levelData.targetIndex == -1) {
                    this.levelData.targetIndex = this.game.levelData.getChoiceCount(1);
                }
                
                for (int i = 0; i < 3; i++) {
                    this.aiCars[i] = new Car(this);
                    this.aiCars[i].spawn(i);
                    this.aiCars[i].setPath(this.pathA, this.baseX, this.pathSumA, this.countA);
                    this.aiCars[i].retired = true;
                    this.aiCars[i].finished = true;
                    // AI cars weigh 112, the human car 128 and the bonus car 200.
                    this.aiCars[i].mass = 112;
                    this.aiCars[i].applyDifficulty();
                }
                
                this.cursorTimer = 4000;
                this.scrollMax = 1;
                this.cursorX = 50;
                this.cursorY2 = 5;
                this.cursorBlink = 20;
                break;
                
            case 5:
                this.game.resources.loadMeshes("cutscene_objects.m3g");
                this.game.levelData.nodeA = new BezAnimation(this.game, LookupTables.stateTable[option][2]);
                this.game.levelData.nodeB = new BezAnimation(this.game, LookupTables.stateTable[option][3]);
                this.game.levelData.nodeC = new BezAnimation(this.game, LookupTables.stateTable[option][4]);
                
                // A flag of -1 means no animation tracks. Otherwise [1][0] is the count and
                // [1][1..count] are the track ids, so the options array holds exactly animCount
                // entries. It is null when the count is 0.
                int animCount = (flag == -1) ? 0 : LookupTables.animTracks[flag][1][0];
                
                if (animCount > 0) {
                    this.game.levelData.optionCount = animCount;
                    this.game.levelData.options = new BezAnimation[animCount];
                    
                    for (int i = 0; i < animCount; i++) {
                        this.game.levelData.options[i] = new BezAnimation(this.game, LookupTables.animTracks[flag][1][i + 1]);
                    }
                } else {
                    this.game.levelData.optionCount = 0;
                    this.game.levelData.options = null;
                }
                break;
                
            case 6:
                this.cameraMode = 0;
                this.applyCameraMode();
                this.game.currentLap = 0;
                this.game.indexD2 = this.game.indexG2;
                this.game.bestLapTime = this.game.indexH2;
                this.game.gear = this.game.indexF2;
                
                for (int i = 0; i < 3; i++) {
                    // modelsC cars are created once and reused on later loads. They are respawned
                    // into slots 7 to 9.
                    if (this.modelsC[i] == null) {
                        this.modelsC[i] = new Car(this);
                    }
                    this.modelsC[i].spawn(7 + i);
                    this.modelsC[i].retired = true;
                    this.modelsC[i].offTrack = true;
                    this.modelsC[i].applyDifficulty();
                    
                    // The result is unused; only the call to nextRandom has any effect.
                    if (this.levelData.trackVariant != -1) {
                        // result is discarded
                        Math.abs(this.nextRandom());
                    }
                }
                break;
                
            case 7:
                this.loadShortTable(this.levelData.tableId);
                this.loadTrack(this.levelData.trackId, this.levelData.trackVariant);
                // Start position is the midpoint of the start node on paths A and B. Each path
                // stores 5 shorts per node (0 = x, 1 = z) at 1/16 of world scale, so both are
                // shifted left by 4. The shift right by 1 applies to the sum because + binds
                // tighter than >>. Example: 100 and 120 give (1600 + 1920) >> 1 = 1760.
                this.camX = (this.pathA[this.startNode * 5 + 0] << 4) + (this.pathB[this.startNode * 5 + 0] << 4) >> 1;
                this.camZ = (this.pathA[this.startNode * 5 + 1] << 4) + (this.pathB[this.startNode * 5 + 1] << 4) >> 1;
                this.camY = 0;
                this.loadBones();
                this.loadHitboxes();
                this.loadTrackSegments();
                
                // Only kind 3 keeps keyframes. For other kinds, the keyframe id and vehicle mesh
                // are cleared.
                if (this.game.levelData.kind == 3) {
                    this.game.loadKeyframes(this.game.levelData.keyframeId);
                } else {
                    this.game.levelData.keyframeId = -1;
                    this.game.resources.vehicleMesh = null;
                }
                
                if (this.levelData.kind == 4) {
                    if (this.levelData.trackIndex == 1) {
                        this.loadColorScheme(870);
                    } else if (this.levelData.trackIndex == 4) {
                        this.loadColorScheme(887);
                    } else {
                        this.loadColorScheme(904);
                    }
                }
                break;
                
            case 8:                
                for (int i = 0; i < 4; i++) {
                    if (this.playerCars[i] == null) {
                        this.playerCars[i] = new Car(this);
                    }
                    this.playerCars[i].spawn(i);
                    this.playerCars[i].setPath(this.pathA, this.baseX, this.pathSumA, this.countA);
                    this.playerCars[i].placeOnTrack();
                    this.playerCars[i].retired = true;
                }
                
                int retiredCount = 0;
                if (flag != -1) {
                    // Entry [0][0] of the flag's anim table is a count. Entries [0][1..count] are
                    // track lengths for player cars 1..count. Car 0 is never wrecked here.
                    retiredCount = LookupTables.animTracks[flag][0][0];
                }
                
                if (this.levelData.kind == 5) {
                    for (int i = 0; i < 4; i++) {
                        if (0 < i && i <= retiredCount) {
                            this.playerCars[i].setTrackLength(LookupTables.animTracks[flag][0][i]);
                            this.playerCars[i].wrecked = true;
                        }
                    }
                } else if (this.levelData.kind == 6) {
                    this.playerCars[0].setTrackLength(LookupTables.animTracks[flag][0][1]);
                } else if (this.levelData.kind == 2) {
                    // Kind 2 gives each car its own path, with cars 0 and 1 swapped relative to
                    // kind 4. Path D uses glowCount as its sum.
                    this.playerCars[0].setPath(this.pathB, this.baseY, this.pathSumB, this.countB);
                    this.playerCars[1].setPath(this.pathA, this.baseX, this.pathSumA, this.countA);
                    this.playerCars[2].setPath(this.pathC, this.baseZ, this.pathSumC, this.countC);
                    this.playerCars[3].setPath(this.pathD, this.baseW, this.glowCount, this.countD);
                } else if (this.levelData.kind == 4) {
                    this.playerCars[0].setPath(this.pathA, this.baseX, this.pathSumA, this.countA);
                    this.playerCars[1].setPath(this.pathB, this.baseY, this.pathSumB, this.countB);
                    this.playerCars[2].setPath(this.pathC, this.baseZ, this.pathSumC, this.countC);
                    this.playerCars[3].setPath(this.pathD, this.baseW, this.glowCount, this.countD);
                }
                this.bonusCars[0] = new Car(this);
                this.bonusCars[0].spawn(4);
                // The bonus car always exists, held with maxSpeed 0. When no bonus is available it
                // stays retired and bonusRank takes the selected index.
                this.bonusCars[0].maxSpeed = 0;
                this.bonusCars[0].segment = 0;
                if (this.bonusAvailable) {
                	this.bonusCars[0].retired = false;
                	this.bonusCars[0].model.setSkin(this.bonusRank);
                	this.bonusCars[0].applyDifficulty();
                	this.bonusCars[0].collided = true;
                	this.bonusCars[0].mass = 200;
                	this.bonusCars[0].retired = false;
                	this.bonusCars[0].detached = true;
                	this.bonusCars[0].segment = 0;
                	this.bonusCars[0].setPath(this.pathA, this.baseX, this.pathSumA, this.countA);
                	this.bonusCars[0].placeOnTrack();
                	this.bonusCars[0].curNode = 0;
                } else {
                	this.bonusCars[0].retired = true;
                	this.bonusRank = this.levelData.selectedIndex;
                }
                // Lap, best lap and gear start from the stored G2, H2 and F2 values.
                this.currentLap = 0;
                this.indexD2 = this.indexG2;
                this.bestLapTime = this.indexH2;
                this.gear = this.indexF2;
                this.indexB = 0;
                
                // Kind 2 places each car on the first node of its own path, converted from path
                // scale with << 4.
                if (this.levelData.kind == 2) {
                    this.playerCars[0].posX = this.pathB[0] << 4;
                    this.playerCars[0].posZ = this.pathB[1] << 4;
                    this.playerCars[1].posX = this.pathA[0] << 4;
                    this.playerCars[1].posZ = this.pathA[1] << 4;
                    this.playerCars[2].posX = this.pathC[0] << 4;
                    this.playerCars[2].posZ = this.pathC[1] << 4;
                    this.playerCars[3].posX = this.pathD[0] << 4;
                    this.playerCars[3].posZ = this.pathD[1] << 4;
                }
                
                // On track 0 with car 0, player cars 1 to 3 and modelsC 0 to 1 are linked into one
                // leader/follower chain. Car 0 stands alone, and only modelsC[0] starts wrecked.
                if (this.levelData.trackIndex == 0 && this.levelData.carIndex == 0) {
                    this.playerCars[0].leader = null;
                    this.playerCars[0].follower = null;
                    this.playerCars[1].leader = null;
                    this.playerCars[1].follower = this.playerCars[2];
                    this.playerCars[2].leader = this.playerCars[1];
                    this.playerCars[2].follower = this.playerCars[3];
                    this.playerCars[3].leader = this.playerCars[2];
                    this.playerCars[3].follower = this.modelsC[0];
                    this.modelsC[0].leader = this.playerCars[3];
                    this.modelsC[0].follower = this.modelsC[1];
                    this.modelsC[1].leader = this.modelsC[0];
                    this.modelsC[1].follower = null;
                    this.playerCars[0].wrecked = false;
                    this.playerCars[1].wrecked = false;
                    this.playerCars[2].wrecked = false;
                    this.playerCars[3].wrecked = false;
                    this.modelsC[0].wrecked = true;
                    this.modelsC[1].wrecked = false;
                }
                
                for (int j = 0; j < 3; j++) {
                    this.aiCars[j].setPath(this.pathA, this.baseX, this.pathSumA, this.countA);
                    this.aiCars[j].retired = true;
                    this.aiCars[j].finished = true;
                    this.aiCars[j].mass = 112;
                }
                
                for (int j = 0; j < 3; j++) {
                    this.modelsC[j].retired = true;
                    this.modelsC[j].offTrack = true;
                    
                    if (this.levelData.trackVariant != -1 && this.modelsC[j].leader == null) {
                        this.modelsC[j].model.setSkin(-1);
                    } else if (this.modelsC[j].leader != null) {
                        // modelsC cars with a leader rejoin the track. The skin is 34 when the car
                        // also has a follower and 0 when it is last in line. A car without a
                        // leader gets skin -1, but only when trackVariant is set.
                        this.modelsC[j].model.setSkin(this.modelsC[j].follower != null ? 34 : 0);
                        this.modelsC[j].retired = this.modelsC[j].offTrack = false;
                    }
                }
                break;
                
            case 9:
                this.resetBlocks();
                this.playerCars[0].human = true;
                this.playerCars[0].retired = false;
                this.playerCars[0].mass = 128;
                this.playerCars[0].model.setSkin(this.levelData.selectedIndex);
                this.playerCars[0].applyDifficulty();
                break;
                
            case 10:
            case 11:
            case 12:
                if (this.levelData.targetIndex > 0) {
                    // Phases 10, 11 and 12 map to player cars 1, 2 and 3. Only cars up to
                    // targetIndex are used, and each takes its skin from choice idx - 1 of group
                    // 1. With targetIndex 2, phase 12 does nothing.
                    int idx = this.nextPhase - 10 + 1;
                    if (idx < this.levelData.targetIndex + 1) {
                        this.playerCars[idx].human = false;
                        this.playerCars[idx].retired = false;
                        this.playerCars[idx].model.setSkin(this.game.levelData.getChoiceValue(1, idx - 1));
                        this.playerCars[idx].applyDifficulty();
                    }
                } else if (this.levelData.aiCarCount > 0) {
                    // Without a target count, phase 10 + i marks player car i + 1 as non-human and
                    // retired. The skin goes to aiCars[i], not to the player car.
                    int i = this.nextPhase - 10;
                    if (i < this.levelData.aiCarCount) {
                        this.playerCars[i + 1].human = false;
                        this.playerCars[i + 1].retired = true;
                        this.aiCars[i].model.setSkin(this.game.levelData.getChoiceValue(1, i));
                    }
                }
                break;
                
            case 13:
                for (int i = 0; i < 4; i++) {                	
                    this.playerCars[i].model.setDetailLevel(1);
                    // Cars without a variant skip all setup copying, including the drift and
                    // collision values and the spark override.
                    if (this.playerCars[i].model.variant != null) {
                        // Kinds 0, 5 and 6 take flash times from the standard setup, as kind 3
                        // does below. Kind 1 uses the reverse setup. Kinds 2 and 4 use the gear
                        // setup, copy 5 gears of rpm and speed limits, and mark the car automated.
                        if (this.levelData.kind == 0 || this.levelData.kind == 5 || this.levelData.kind == 6) {
                            this.playerCars[i].flashOn = this.playerCars[i].model.carDef.standardSetups[this.playerCars[i].model.variant.standardSetup].flashOn;
                            this.playerCars[i].flashOff = this.playerCars[i].model.carDef.standardSetups[this.playerCars[i].model.variant.standardSetup].flashOff;
                        }

                        if (this.levelData.kind == 3) {
                            this.playerCars[i].flashOn = this.playerCars[i].model.carDef.standardSetups[this.playerCars[i].model.variant.standardSetup].flashOn;
                            this.playerCars[i].flashOff = this.playerCars[i].model.carDef.standardSetups[this.playerCars[i].model.variant.standardSetup].flashOff;
                        } else if (this.levelData.kind == 1) {
                            this.playerCars[i].flashOn = this.playerCars[i].model.carDef.reverseSetups[this.playerCars[i].model.variant.reverseSetup].flashOn;
                            this.playerCars[i].flashOff = this.playerCars[i].model.carDef.reverseSetups[this.playerCars[i].model.variant.reverseSetup].flashOff;
                        } else if (this.levelData.kind == 2 || this.levelData.kind == 4) {
                            this.playerCars[i].automated = true;
                            this.playerCars[i].flashOn = this.playerCars[i].model.carDef.gearSetups[this.playerCars[i].model.variant.gearSetup].flashOn;
                            this.playerCars[i].flashOff = this.playerCars[i].model.carDef.gearSetups[this.playerCars[i].model.variant.gearSetup].flashOff;

                            for (int m = 0; m < 5; m++) {
                                this.playerCars[i].gearMinRpm[m] = this.playerCars[i].model.carDef.gearSetups[this.playerCars[i].model.variant.gearSetup].gearMinRpm[m];
                                this.playerCars[i].gearMinSpeed[m] = this.playerCars[i].model.carDef.gearSetups[this.playerCars[i].model.variant.gearSetup].gearMinSpeed[m];
                                this.playerCars[i].gearMaxRpm[m] = this.playerCars[i].model.carDef.gearSetups[this.playerCars[i].model.variant.gearSetup].gearMaxRpm[m];
                                this.playerCars[i].gearMaxSpeed[m] = this.playerCars[i].model.carDef.gearSetups[this.playerCars[i].model.variant.gearSetup].gearMaxSpeed[m];
                            }
                        }

                        // With both flash times at 0, flashState is forced to 3.
                        if (this.playerCars[i].flashOn == 0 && this.playerCars[i].flashOff == 0) {
                            this.playerCars[i].flashState = 3;
                        }

                        this.playerCars[i].driftCheckDelay = this.game.levelData.driftCheckDelay;
                        this.playerCars[i].driftMaxMultiplier = this.game.levelData.driftMaxMultiplier;
                        this.playerCars[i].driftResetDelay = this.game.levelData.driftResetDelay;
                        this.playerCars[i].collisionDelay = this.game.levelData.collisionDelay;
                        
                        // The spark override targets the bonus car when the current entry is
                        // blocked, otherwise the car at sparkCarIndex. It runs once for each car
                        // that has a variant.
                        if (this.levelData.sparkOverride) {
                            Car car = null;
                            int carIdx = 0;
                            if (this.game.levelData.isCurrentBlocked()) {
                                car = this.game.bonusCars[0];
                            } else {
                                carIdx = this.levelData.sparkCarIndex;
                                car = this.playerCars[carIdx];
                            }
                            car.model.sparkMode = 0;
                        }
                    }
                }
                
                // Car 0 is given detail level 2 after the loop, overriding the level 1 set above.
                this.playerCars[0].model.setDetailLevel(2);
                
                for (int i = 0; i < 4; i++) {
                    this.playerCars[i].posX = this.camX;
                    this.playerCars[i].posZ = this.camZ;
                    this.playerCars[i].height = 0;
                    this.playerCars[i].placeOnTrack();
                    
                    if (this.game.levelData.kind == 1) {
                        this.playerCars[i].reversing = true;
                    }
                }
                
                // Grid offsets run along the heading turned by 0x4000 (heading is first brought
                // down by 8 bits). Both components are negated before use.
                int heading = (this.playerCars[0].heading >> 8) + 0x4000;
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
                    this.playerCars[i].posX = this.camX + (sin_h * offset >> 14);
                    this.playerCars[i].posZ = this.camZ + (cos_h * offset >> 14);
                    side = !side;
                    this.playerCars[i].placeOnTrack();
                    this.playerCars[i].placeAtNode(this.playerCars[i].curNode);
                }
                
                // Reset camera state
                this.camYaw = this.playerCars[0].heading;
                this.angle = this.camYaw;
                this.hud.reset();
                break;
                
            case 14:                
                // Slot layout of both arrays: 0-3 player cars, 4-6 AI cars, 7-9 modelsC cars, 10
                // bonus car.
                this.allCars = new Car[11];
                this.allCars2 = new Car[11];
                for (int i = 0; i < 4; i++) this.allCars[i] = this.playerCars[i];
                for (int i = 0; i < 3; i++) this.allCars[i + 4] = this.aiCars[i];
                for (int i = 0; i < 3; i++) this.allCars[i + 4 + 3] = this.modelsC[i];
                this.allCars[10] = this.bonusCars[0];
                
                for (int i = 0; i < 4; i++) this.allCars2[i] = this.playerCars[i];
                for (int i = 0; i < 3; i++) this.allCars2[i + 4] = this.aiCars[i];
                for (int i = 0; i < 3; i++) this.allCars2[i + 4 + 3] = this.modelsC[i];
                this.allCars2[10] = this.bonusCars[0];
                
                for (int i = 0; i < 3; i++) {
                    // Only modelsC cars linked into a chain stay active.
                    this.modelsC[i].retired = this.modelsC[i].leader != null ? false : true;
                }
                
                this.updateCheckpointCamera(100);
                this.updateCameraTransform(100);
                
                if (this.bonusAvailable) {
                	this.game.currentLap = 0;
                	this.bonusCars[0].segment = 0;
                	this.game.indexD2 = this.game.indexG2;
                	this.game.bestLapTime = this.game.indexH2;
                	this.game.gear = this.game.indexF2;
                }
                
                this.buildSegmentLengths();
                break;
                
            case 15:
                if (this.game.levelData.kind == 2 || this.game.levelData.kind == 4) {
                	// Damage thresholds are 5, 15, 30, 45, 75 and 100 percent of car 0's maxSpeed,
                	// using truncating integer division. Example: maxSpeed 2000 gives 100, 300,
                	// 600, 900, 1500 and 2000.
                	this.damageLevels[0] = (int) (((this.playerCars[0].maxSpeed * 5) / 100));
                	this.damageLevels[1] = (int) (((this.playerCars[0].maxSpeed * 15) / 100));
                	this.damageLevels[2] = (int) (((this.playerCars[0].maxSpeed * 30) / 100));
                	this.damageLevels[3] = (int) (((this.playerCars[0].maxSpeed * 45) / 100));
                	this.damageLevels[4] = (int) (((this.playerCars[0].maxSpeed * 75) / 100));
                	this.damageLevels[5] = (int) (((this.playerCars[0].maxSpeed * 100) / 100));
                }
                
                // An active level runs with no AI cars.
                if (this.levelData.active) {
                    this.levelData.aiCarCount = 0;
                    this.levelData.aiEnabled = false;
                }
                
                this.setSequence(0, null, 1);
                this.setSpawnPoint(0);
                this.boostTimer = 0;
                this.boostTime = 0;
                this.spinDirection = 0;
                this.game.credits = 0;
                break;
                
            case 16:
                // Decrementing here cancels the increment at the end of the method, so phase 16
                // repeats on every call and the switch to the finished branch at 17 happens only
                // when nextPhase is changed outside this method.
                this.nextPhase--;
                break;

            default:
                break;
        }
        
        // Each call runs exactly one phase and then steps to the next, so loading is spread over
        // many calls. Phases 10 to 12 rely on this to set up one opponent each.
        this.nextPhase++;
        // hits is cleared after every phase. Any value tested at 17 or above must therefore be set
        // between calls.
        this.hits = 0;
        System.gc();
    }

}
