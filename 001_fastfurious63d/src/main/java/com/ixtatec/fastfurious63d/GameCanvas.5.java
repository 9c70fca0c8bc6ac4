package com.ixtatec.fastfurious63d;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends AbstractScreen implements Runnable{
    int[] data;
    Image[] images = new Image[43];
    byte[][] chunks = new byte[24][];
    byte[] buffer;
    int lastIndex = -1;
    int[] dataWords;
    Image[] altImages = new Image[43];
    long lastTime;
    boolean dirty;
    static int screenWidth;
    static int screenHeight;
    boolean redraw;
    boolean started;
    boolean loaded;
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
    boolean visible;
    int frameCount;
    boolean firstRun;
    boolean active;
    String label;
    int animFrame;
    int counter;
    boolean debugMode;
    Thread gameThread;
    boolean ready;
    int[] comboKeys = new int[5];
    int flags;
    boolean attached;
    boolean countdownDone;
    Widget primaryWidget;
    Widget secondaryWidget;
    Widget overlayWidget;
    Widget backWidget;
    Widget frontWidget;
    Widget leftWidget;
    Widget rightWidget;
    Widget centerWidget;
    int selection;
    long startTime;
    long pauseTime;
    Hud hud;
    Renderer renderer;
    InputHandler input;
    Camera camera;
    Scene scene;
    TrackMap trackMap;
    GameCanvas game;
    short[] indices;
    int[] offsets;
    int phase;
    int countdown;
    int lapTime;
    int checkpointIndex;
    int subState;
    int cursor;
    int scroll;
    Effects effects;
    int effectCount;
    Entry[] entries;
    int entryCount;
    int[] keyStates;
    int[] keyTimes;
    int cacheCount;
    int pending;
    boolean hasSkin;
    int eventFlags;
    boolean cameraEnabled;
    TrackPoint camera2;
    int angle;
    int rollAngle;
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
    int boostTimer;
    int spinDirection;
    int mapOffsetX;
    int glowIndex;
    short[] lightingTable;
    boolean bonusAvailable;
    int cameraFlags;
    int maxNitro;
    int camX;
    int camZ;
    LevelData levelData;
    int currentTrack;
    boolean canContinue;
    Car[] playerCars;
    Car[] aiCars;
    Car[] modelsC;
    Car[] bodyModels;
    Car[] allCars;
    Car[] allCars2;
    int carIndex;
    int bodyIndex;
    int interiorIndex;
    int nearestIndex;
    int[] navNodePos;
    int checkpointCount;
    int[] bufferSizes;
    int bufferCount;
    int lastRaceTime;
    int bonusAccumulator;
    int[] checkpointData;
    int activeCheckpoint;
    int cameraPresetCount;
    int eventA;
    int matchedCount;
    int difficulty;
    int eventD;
    int collisionSide;
    int comboLevel;
    int aiLevel;
    int colorG;
    int colorB;
    int pointX;
    int pointY;
    int pointZ;
    int rpmGauge;
    int rpmJitter;
    int segmentIndex;
    float segmentFraction;
    int[] segmentSpeeds;
    int maxSpeed;
    boolean shiftReady;
    boolean shiftRequested;
    boolean rivalFlashTriggered;
    static Graphics graphics;
    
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
                if (countdown < 4000) {
                    for (int i = 0; i < 11; ++i) {
                        if (game.allCars[i].human) {
                            // bufferSizes holds one (node, progress) pair per checkpoint, indexed
                            // by bufferCount * 2.
                            computeLookAhead(i, game.bufferSizes[game.bufferCount * 2], game.bufferSizes[game.bufferCount * 2 + 1]);
                            break;
                        }
                    }
                }
                if (game.bufferCount < game.checkpointCount) {
                    for (int j = 0; j < 11; ++j) {
                        if (game.allCars[j].human) {
                            // A checkpoint counts as passed once the human car is beyond its node,
                            // or on that node with lateralSpeed above the stored second value.
                            if ((game.allCars[j].curNode == game.bufferSizes[game.bufferCount * 2] && game.allCars[j].lateralSpeed > game.bufferSizes[game.bufferCount * 2 + 1]) || game.allCars[j].curNode > game.bufferSizes[game.bufferCount * 2]) {
                               game.lastRaceTime = game.countdown;
                                if (levelData.trackIndex == 3) {
                                    game.bonusAccumulator += 22000;
                                }
                                else {
                                    game.bonusAccumulator += 17000;
                                }
                                game.input.onEvent((short) 6);
                                // After the last checkpoint no look-ahead is computed, since the
                                // next pair would lie past the recorded ones.
                                if (++game.bufferCount == game.checkpointCount) {
                                    return;
                                }
                                computeLookAhead(j, game.bufferSizes[game.bufferCount << 1], game.bufferSizes[(game.bufferCount << 1) + 1]);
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
                int ihut1 = 0;

                // This is the time left after the 4000 pre-start offset. For example, timeLimit
                // 60000 with countdown 65000 leaves -1000, which ends the run.
                if ((ihut1 = game.levelData.timeLimit - (game.countdown - 4000)) < 0) {
                    canContinue = false;
                    currentTrack = 4;
                    game.setSequence(-1, game.levelData.options[1], 4);
                    game.setSpawnPoint(game.playerCars[0].curNode);
                    game.setState2(6);
                    return;
                }

                if (game.activeCheckpoint != -1) {
                    if (eventD == -1) {
                        eventD = Math.abs(nextRandom()) % 7;
                        // comboLevel stays within 0..5, so 1..3 matches are required; for example,
                        // comboLevel 5 gives (5 >> 1) + 1 = 3.
                        difficulty = (comboLevel >> 1) + 1;
                    }

                    int ihut2 = game.checkpointData[game.activeCheckpoint * 6 + 5];


                    // A hit on the target counts one match and clears both values, so a new target
                    // is drawn on the next tick.
                    if (collisionSide != -1 && collisionSide == eventD) {
                        collisionSide = -1;
                        eventD = -1;
                        matchedCount++;
                    }

                    // Enough matches force cameraPresetCount up to the threshold, so the block
                    // below resolves this checkpoint on the same tick.
                    if (matchedCount >= difficulty) {
                        cameraPresetCount = ihut2;
                    }

                    if (cameraPresetCount >= ihut2) {
                        // The checkpoint is cleared before applyCameraMode so the camera offsets
                        // are not zeroed by its active-checkpoint branch.
                        activeCheckpoint = -1;
                        applyCameraMode();
                        // collisionSide equals eventD here only when a match on this same tick
                        // cleared both to -1, so this failure branch runs whenever the threshold
                        // is reached without a fresh match.
                        if (collisionSide != eventD) {
                            segmentIndex = 0;
                            playerCars[0].velX = 0;
                            playerCars[0].velZ = 0;
                            playerCars[0].updateCachedMotion();
                            playerCars[0].skidTimer = 0;
                            playerCars[0].flashState = 2;
                            maxSpeed = 100;
                            comboLevel = 0;

                            
                            setSequence(-1, levelData.options[0], 8);
                            hasSkin = false;
                            game.cacheCount=0;
                            game.setPositions(53504, -57344, 0, 0, 0, 8388608);

                            for (int i = 0; i < 11; i++) {
                                game.allCars2[i].height = 0;
                            }
                            game.setState2(6);

                            // Both outcomes reset the match counters so the next checkpoint starts
                            // from nothing.
                            eventA++;
                            matchedCount = 0;
                            collisionSide = -1;
                            eventD = -1;
                            cameraPresetCount = -1;
                            return;
                        } else {
                        	game.input.onEvent((short) 5);
                            if (comboLevel < 5) {
                                comboLevel++;
                            }

                            eventA++;
                            matchedCount = 0;
                            collisionSide = -1;
                            eventD = -1;
                            cameraPresetCount = -1;
                        }
                    }
                }

                break;
            }
            case 5: {
            	
                int type = 0;
                
                for (int i = 0; i < 11; i++) {
                    if (this.allCars[i].wrecked) {
                        this.allCars[i].model.marker = 1;
                        type++;
                    } else {
                        this.allCars[i].model.marker = -1;
                    }
                }
                
                if (phase == 1 && countdown > 4000) {

                    // largestGap starts at 0, so only rivals strictly ahead of the player count,
                    // and bestRival stays 0 when none qualify.
                    int largestGap = 0;
                    int bestRival = 0;
                    for (int i = 0; i < 11; i++) {
                        if (!this.allCars[i].human && !this.allCars[i].retired && !this.allCars[i].offTrack && this.allCars[i].leader == null) {
                            int gap =  this.allCars[i].curNode - this.playerCars[0].curNode;
                            if (gap > largestGap) {
                                largestGap = gap;
                                bestRival = i;
                            }
                        }
                    }

                    lapTime -= elapsed;

                    // The timer is held above timeLimit unless some rival leads by at least 6
                    // nodes.
                    if (largestGap < 6) {
                        lapTime = levelData.timeLimit + 1;
                    }

                    // During this window the leading rival is forced into a skid and stunned on
                    // every tick.
                    if (lapTime > 5000 && lapTime < 6000) {
                        allCars[bestRival].skidding = true;
                        allCars[bestRival].stunTimer = 1000;
                    }

                    if (lapTime < 0) {
                        advancePhase();
                        // Set after advancePhase because advancePhase overwrites currentTrack from
                        // raceState.
                        currentTrack = 2;
                        return;
                    }

                    // type counts wrecked cars; with none left the player is marked as winner.
                    if (type == 0) {
                        playerCars[0].raceState = 1;
                        advancePhase();
                        return;
                    }

                }
                return;
            }
            default: {
                return;
            }
        }
        // Accumulated lapProgress above 17920 ends the run with no option to continue.
        if (this.playerCars[0].lapProgress > 17920) {
            this.segmentIndex = 0;
            this.playerCars[0].velX = 0;
            this.playerCars[0].velZ = 0;
            this.playerCars[0].updateCachedMotion();
            this.comboLevel = 0;
            this.levelData.finished = true;
            this.canContinue = false;
            this.game.setSequence(2, null, 4);
            this.game.cacheCount = 0;
            this.setSpawnPoint(this.playerCars[0].curNode);
            this.game.setState2(6);
        }
        // rivalFlashTriggered makes this flash fire only once.
        if (this.playerCars[1].surfaceFlags == 3 && this.playerCars[1].flashTimer == 0 && !this.rivalFlashTriggered) {
            this.playerCars[1].flashTimer = this.playerCars[1].flashOn;
            this.playerCars[1].flashState = 1;
            this.rivalFlashTriggered = true;
        }
        if (this.countdown < 4000) {
            return;
        }
        // interpolate revs within the current segment from the player's speed
        final int segment = this.segmentIndex;
        // segmentIndex never exceeds 4 (see the shift check), so segmentSpeeds needs at least 6
        // entries.
        final int startSpeed = this.segmentSpeeds[segment];
        final int endSpeed = this.segmentSpeeds[segment + 1];
        final int speed = this.playerCars[0].speed;
        final float span = endSpeed - startSpeed;
        // Equal bounds would divide by zero, so the raw speed offset is used instead.
        if (span == 0.0F) {
            this.segmentFraction = speed - startSpeed;
        }
        else {
            // Float division; for example, segment speeds 1000..3000 at speed 2000 give 0.5.
            this.segmentFraction = (speed - startSpeed) / span;
        }
        final int revStart = this.playerCars[0].revStart[segment];
        final int revEnd = this.playerCars[0].revEnd[segment];
        if (this.playerCars[0].revs >= revEnd + 500) {
            this.playerCars[0].revs = revEnd + 500;
            final int pace = this.playerCars[0].lapProgress / 5;
            // The jitter range widens with lapProgress / 5 in bands of 1000: modulo 5, 10, 15,
            // then 20.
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
        final int revs = this.playerCars[0].revs = (int) (this.segmentFraction * (revEnd - revStart) + revStart);
        // Integer division comes first, so the gauge moves in steps of 2; for example, revs 8850
        // gives 88 * 2 = 176, the first-segment cap.
        this.rpmGauge = revs / 100 * 2;
        if (segment == 0 && this.rpmGauge >= 176) {
            this.rpmGauge = 176;
            this.rpmJitter = Math.abs(this.game.nextRandom()) % 8;
        }
        // Revs at or over the limit bleed maxSpeed by 5 per tick down to 0. Otherwise it recovers
        // by 5 per tick up to 100.
        if (revs >= this.playerCars[0].revLimit[segment]) {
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
        this.shiftReady = revs >= this.playerCars[0].revShift[segment];
        if (this.playerCars[0].flashState == 0 && ((this.eventFlags & 0x100) == 0x100 || (this.eventFlags & 0x200000) == 0x200000)) {
            this.playerCars[0].flashTimer = this.playerCars[0].flashOn;
            this.playerCars[0].flashState = 1;
        }
        // Over-revving above the first segment adds 128 per tick against a constant decay of 8.
        // That is a net +120, so about 150 ticks from zero pass the 17920 check at the top.
        if (revs > revEnd + 500 && segment != 0) {
            this.playerCars[0].lapProgress += 128;
        }
        this.playerCars[0].lapProgress -= 8;
        // One gear per request, capped at segment 4. A late shift costs 1536 lapProgress and an
        // early one 1024. Only a shift within 500 of revEnd fires event 9.
        if (this.shiftRequested && this.segmentIndex < 4) {
            this.shiftReady = false;
            this.shiftRequested = false;
            ++this.segmentIndex;
            if (revs > revEnd + 500) {
                this.maxSpeed -= (revEnd - revs) / 100;
                this.playerCars[0].lapProgress += 1536;
                return;
            }
            if (revs < revEnd - 500) {
                this.maxSpeed -= (revEnd - revs) / 100;
                this.playerCars[0].lapProgress += 1024;
                return;
            }
            this.game.input.onEvent((short) 9);
            return;
        }
    }
    
    /**
     * Places the look-ahead marker between a node and the following one. trackNodes uses 5 ints
     * per node, with x at 0, y at 1 and a value copied into gear at 3.
     */
    private void computeLookAhead(final int car, final int node, final int progress) {
        final int x = game.allCars[car].trackNodes[node * 5 + 0] << 4;
        final int y = game.allCars[car].trackNodes[node * 5 + 1] << 4;
        if (game.bufferCount + 1 < game.checkpointCount - 1) {
            final int nextX = game.allCars[car].trackNodes[(node + 1) * 5 + 0] << 4;
            final int nextY = game.allCars[car].trackNodes[(node + 1) * 5 + 1] << 4;
            // (progress >> 9) is a fraction in 32nds, applied by >> 5; for example, progress 8192
            // gives 16/32, half way.
            pointX = ((nextX - x) * (progress >> 9) >> 5) + x;
            pointY = ((nextY - y) * (progress >> 9) >> 5) + y;
            final TrackPoint point = new TrackPoint();
            point.gear = game.allCars[car].trackNodes[(node + 1) * 5 + 3];
            point.x = pointX << 8;
            point.y = -pointY << 8;
            game.terrain.sampleHeight(point);
            pointZ = point.height >> 8;
            return;
        }
        // With no following node the marker sits on the node itself and pointZ keeps its previous
        // value.
        pointX = x;
        pointY = y;
    }
    
    /**
     * A negative seq forces the player to a finished state. Seq 0 only ranks the humanIndex car
     * against the player and returns without advancing. Other values are copied into raceState for
     * kinds 0..6.
     */
    private void setPhase(final int seq) {
        if (seq < 0) {
            for (int i = 0; i < this.game.levelData.aiCount; ++i) {
                this.aiCars[i].aiMode = 4;
            }
            this.playerCars[0].lapProgress = 89601;
            this.playerCars[0].raceState = 3;
            this.playerCars[0].lap = this.game.levelData.lapCount;
            if (this.levelData.confirmed) {
                final Car car = this.playerCars[this.levelData.humanIndex];
                final Car car2 = car;
                car2.raceState = 1;
            }
        }
        else if (seq == 0) {
            if (this.levelData.confirmed) {
                this.playerCars[0].raceState = this.currentTrack;
                final int hi = this.levelData.humanIndex;
                // The humanIndex car drops one place if it is behind, or if it is level but has
                // lower lateralSpeed.
                if (this.playerCars[hi].placeOffset < 0) {
                    this.playerCars[hi].raceState = this.currentTrack - 1;
                }
                else if (this.playerCars[hi].placeOffset == 0 && this.playerCars[0].lateralSpeed < this.playerCars[hi].lateralSpeed) {
                    this.playerCars[hi].raceState = this.currentTrack - 1;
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
                    this.playerCars[0].raceState = seq;
                    this.playerCars[0].lap = this.game.levelData.lapCount;
                    break;
                }
                default: {
                    return;
                }
            }
        }
        this.advancePhase();
    }
    
    private void advancePhase() {
        if (this.playerCars[0].driftEndTime != 0L) {
            final Car[] array = this.playerCars;
            final int n = 0;
            // 6553 / 65536 is about one tenth; for example, 1000 drift points become 99.
            array[n].driftPoints = array[n].driftPoints * 6553L >> 16;
            this.playerCars[0].driftScore += this.playerCars[0].driftPoints;
            if (this.playerCars[0].driftPoints > this.playerCars[0].bestDrift) {
                this.playerCars[0].bestDrift = (int)this.playerCars[0].driftPoints;
            }
            this.input.addScore(0, (int)this.playerCars[0].driftPoints);
        }
        this.game.levelData.resultPending = true;

        this.currentTrack = this.playerCars[0].raceState;
     
        if (this.levelData.confirmed) {
            this.canContinue = true;
            if (this.game.levelData.isCurrentBlocked()) {
                if ((this.cameraFlags & 0x1) != 0x0) {
                    // With bit 0 of cameraFlags set, continuing is allowed only if race time after
                    // the 4000 offset is under maxNitro.
                    this.canContinue = (this.countdown - 4000 < this.maxNitro);
                }
            }
            else if (this.playerCars[this.levelData.humanIndex].raceState > 0 && this.currentTrack > this.playerCars[this.levelData.humanIndex].raceState) {
                this.canContinue = false;
            }
            if (this.levelData.finished) {
                this.canContinue = false;
            }
        }
        this.setSequence((this.currentTrack == 1) ? 1 : 2, null, 4);
        
        if (levelData.kind == 4) {
        	// 0x400000 is one quarter of the 24-bit heading range that resetRival masks to, the
        	// same offset used there.
        	int dir = (playerCars[0].trackNodes[playerCars[0].nodeLimit * 5 + 2] << 8) + 0x400000;
        	 game.setPositions(aiLevel, colorG, colorB, 0, 0, dir);
        }
        else {
        	 this.setSpawnPoint(this.game.allCars2[0].curNode);
        }
        this.setState2(6);

        this.game.input.onEvent((short) 4);
    }
    
    private void findNearestPath() {
    	assertTrue(camera2.gear != -1, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_play_share.hpp", 1637, game);
        int x = (this.camX >> 15) + 8;
        int y = (-this.camZ >> 15) + 8;
        int nearest = 9999999;
        for (int i = 0; i < this.interiorIndex; ++i) {
            final int dx = x - this.navNodePos[(i << 1) + 0];
            final int dy = y - this.navNodePos[(i << 1) + 1];
            final int dist = dx * dx + dy * dy;
            // An exact hit cannot be beaten, so the search stops early. With interiorIndex 0
            // nearestIndex keeps its old value.
            if (dist == 0) {
                this.nearestIndex = i;
                break;
            }
            if (dist < nearest) {
                nearest = dist;
                this.nearestIndex = i;
            }
        }
        x = this.getCameraYaw() >> 16;
        // Sets one bit per 16-wide yaw sector for the yaw and ±11 and ±22 around it. Nearby
        // offsets landing in the same sector give fewer than 5 bits.
        this.bodyIndex = (1 << (x >> 4 & 0xF)) | (1 << (x - 11 >> 4 & 0xF)) | (1 << (x + 11 >> 4 & 0xF)) | (1 << (x - 22 >> 4 & 0xF)) | (1 << (x + 22 >> 4 & 0xF));
    }
    
    private void toggleCameraMode() {
        if ((this.eventFlags & 0x10000) == 0x10000) {
            ++this.cameraMode;
            if (this.cameraMode >= 3) {
                this.cameraMode = 0;
            }
            this.applyCameraMode();
            // Clears bit 0x10000 so one request advances the mode only once.
            this.eventFlags &= 0xFFFEFFFF;
        }
    }
    
    final void applyCameraMode() {
        if (!this.cameraEnabled) {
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
                this.enemyCount = -440;
                this.bobOffset = 0;
                this.liftOffset = 70;
                this.pickupIndex = 0;
                this.bulletCount = 0;
                this.ambientColor = 0;
                break;
            }
            case 1: {
                this.enemyCount = -290;
                this.bobOffset = 0;
                this.liftOffset = 30;
                this.pickupIndex = -233016;
                this.bulletCount = 0;
                this.ambientColor = 0;
                break;
            }
            case 2: {
                this.enemyCount = -210;
                this.bobOffset = 0;
                this.liftOffset = 330;
                this.pickupIndex = -46603;
                this.bulletCount = 0;
                this.ambientColor = 0;
                break;
            }
            case 3: {
                this.enemyCount = 0;
                this.bobOffset = 0;
                this.liftOffset = 0;
                this.pickupIndex = 0;
                this.bulletCount = 0;
                this.ambientColor = 0;
                break;
            }
            case 10: {
                this.enemyCount = -15000;
                this.bobOffset = 0;
                this.liftOffset = 400;
                this.pickupIndex = 0;
                this.bulletCount = 0;
                this.ambientColor = 1631118;
                break;
            }
            case 11: {
                this.enemyCount = 0;
                this.liftOffset = -350;
                this.pickupIndex = 0;
                this.bulletCount = 0;
                if (this.spinDirection == 1) {
                    this.ambientColor = -1165084;
                    this.bobOffset = 25;
                }
                else {
                    this.ambientColor = 1165084;
                    this.bobOffset = -25;
                }
                break;
            }
        }
        // While a checkpoint is active the camera offsets are zeroed, whatever the mode.
        if (this.activeCheckpoint == -1) {
            this.spriteCount = this.enemyCount;
            this.heightOffset = this.bobOffset;
        }
        else {
            this.heightOffset = (this.bobOffset = (this.enemyCount = 0));
            this.spriteCount = 0;
        }
        this.cameraView = mode;
    }
    
    private void spawnRivals(final int elapsed) {
        if (this.countdown < 6000) {
            return;
        }
        // carIndex accumulates elapsed time as the respawn timer. resetRival zeroes it, so at most
        // one rival returns per 1000 of elapsed time.
        this.carIndex += elapsed;
        if (this.game.levelData.aiCount > 0 && this.carIndex > 1000) {
            for (int i = 0; i < this.game.levelData.aiCount; ++i) {
                if (this.aiCars[i].retired) {
                    final Car car = this.aiCars[i];
                    final Car car2 = car;
                    car2.retired = false;
                    this.aiCars[i].lap = this.playerCars[0].lap;
                    this.aiCars[i].lapProgress = 0;
                    this.resetRival(i);
                    break;
                }
            }
        }
        for (int i = 0; i < this.game.levelData.aiCount; ++i) {
            // A rival retires only after recoverTimer passes 1000, which resetRival sets back to
            // 0.
            if (!this.aiCars[i].retired && (this.aiCars[i].crashTimer > 14000 || this.aiCars[i].placeOffset > 4) && this.aiCars[i].recoverTimer > 1000) {
                final Car car3 = this.aiCars[i];
                final Car car4 = car3;
                car4.retired = true;
            }
        }
    }
    
    private void resetRival(int n) {
        int n2 = this.playerCars[0].curNode;
        // Respawns two nodes behind the player, clamped to node 0.
        n2 -= 2;
        this.aiCars[n].aiMode = 0;
        if (n2 < 0) {
            n2 = 0;
        }
        final int n3 = this.playerCars[0].speed + 3000;
        int speed;
        // Launch speed is the larger of player speed + 3000 and a quarter of the rival's maxSpeed.
        if (n3 > (speed = (this.aiCars[n].maxSpeed >> 2))) {
            speed = n3;
        }
        this.aiCars[n].heading = ((this.aiCars[n].trackNodes[n2 * 5 + 2] << 8) + 4194304 & 0xFFFFFF);
        this.aiCars[n].reversing = false;
        this.aiCars[n].inverted = false;
        this.aiCars[n].posZ = this.aiCars[n].trackNodes[n2 * 5 + 1] << 4;
        this.aiCars[n].posX = this.aiCars[n].trackNodes[n2 * 5 + 0] << 4;
        this.aiCars[n].curNode = n2;
        this.aiCars[n].placeAtNode(n2);
        this.aiCars[n].crashTimer = 2000;
        this.aiCars[n].recoverTimer = 0;
        // Velocity comes from the heading's sine and cosine scaled down by >> 14, while speed
        // itself starts at 0.
        this.aiCars[n].velX = -interpolateSin(this.aiCars[n].heading >> 8) * speed >> 14;
        this.aiCars[n].velZ = -cosine(this.aiCars[n].heading >> 8) * speed >> 14;
        this.aiCars[n].speed = 0;
        this.aiCars[n].spinning = false;
        this.aiCars[n].slideAngle = 0;
        this.aiCars[n].avgSpeed = this.aiCars[n].maxSpeed;
        this.aiCars[n].modeTimer = 0;
        this.aiCars[n].slipAngle = 0;
        this.aiCars[n].lapProgress = 0;
        this.carIndex = 0;
    }
    
    private void updateRivalAi() {
        if (this.game.levelData.pendingOption != -1) {
            for (int i = 0; i < 3; ++i) {
                final Car car = this.modelsC[i];
                if (this.playerCars[0].slideAngle > 2000 && (car.crashTimer > 2000 || car.retired)) {
                	car.setPath(lightingTable, mapOffsetX, glowIndex, 0);
                    car.reversing = false;
                    car.inverted = false;
                    car.applyDifficulty();
                    final int n = Math.abs(nextRandom() >> 16) % car.nodeCount;
                    final int n2 = this.playerCars[0].posX - (car.trackNodes[n * 5 + 0] << 4);
                    final int n3 = this.playerCars[0].posZ - (car.trackNodes[n * 5 + 1] << 4);
                    final int n4;
                    // A candidate node must lie 20000..51000 away from the player by Manhattan
                    // distance, and in front of the camera by dot product.
                    if ((n4 = Math.abs(n2) + Math.abs(n3)) > 20000 && n4 < 51000) {
                        final int n5 = -interpolateSin(this.angle >> 8);
                        final int n6 = -cosine(this.angle >> 8);
                        final int n7 = car.trackNodes[n * 5 + 0] << 4;
                        final int n8 = car.trackNodes[n * 5 + 1] << 4;
                        if ((n7 - this.camX) * n5 + (n8 - this.camZ) * n6 > 0) {
                            for (int j = 0; j < 11; ++j) {
                                final Car car2;
                                if (!(car2 = this.allCars[j]).retired && car2.slot != car.slot) {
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
                else if (car.crashTimer <= 2000) {
                    final int n11 = this.playerCars[0].posX - car.posX;
                    final int n12 = this.playerCars[0].posZ - car.posZ;
                    Math.abs(n11);
                    Math.abs(n12);
                }
            }
        }
    }
    
    private void drawHud() {
        this.game.resources.beginHud();
        this.game.resources.drawLeftHud();
        this.game.resources.drawRightHud();
        if (this.game.levelData.kind == 3 ) {
            this.game.resources.drawRaceTimer();
        }
    }

    private void render() {
    	// Reserves 29 rows at the top and 14 at the bottom; the screen clip and the Graphics clip
    	// are both set to it.
    	setClip(0, 29, screenWidth, screenHeight - 29 - 14);
        this.game.resources.beginFrame();
        graphics.setClip(0, 29, screenWidth, screenHeight - 29 - 14);
        game.resources.drawBackground();
        drawHud();
        if (phase == 6) {
            this.updateAnimations();
        }
        else {
            if (bonusAvailable) {
            	bodyModels[0].retired = false;
            }
            // Draw order of the other cars flips when the player is inverted. The player is always
            // drawn last so it ends up on top.
            if (playerCars[0].inverted) {
                for (int i1 = 0; i1 < 11; i1++) {
                    if (allCars[i1] != playerCars[0]) {
                        allCars[i1].render();
                    }
                }
            } else {
                for (int i1 = 10; i1 > -1; i1--) {
                    if (allCars[i1] != playerCars[0]) {
                        allCars[i1].render();
                    }
                }
            }
            playerCars[0].render();
        }
        camera.render();
      
        if (phase != 6) {
            if (game.levelData.kind == 3 ) {
                for (int i1 = 0; i1 < 11; i1++) {
                    if (game.allCars[i1].human) {
                        if ( game.bufferCount < game.checkpointCount) {
                            game.resources.drawMarker(game.pointX, game.pointY, game.pointZ);
                        }
                    }
                }
            }
        }

        if (phase != 6) {
            // Index 0 is skipped, so no tag is drawn for the first car.
            for (int i1 = 1; i1 < 11; i1++) {
                allCars2[i1].model.drawTag(i1);
            }
        }
        game.resources.endFrame();
        this.hud.draw();
        // Counts rendered frames.
        this.checkpointIndex++;
    }

}
