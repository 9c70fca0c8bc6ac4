package com.ixtatec.fastfurious63d;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

/**
 * A single screen draws the loading and briefing pages and steps the race. WIDTH and HEIGHT are
 * static, so every layout here scales from them.
 */
public final class GameCanvas extends AbstractScreen implements Runnable {
    int[] intBuffer;
    Image[] spriteImages = new Image[43];
    byte[][] engineSounds = new byte[24][];
    int activeAudioSlot = -1;
    int[] indexTable;
    Image[] altSpriteImages = new Image[43];
    static int WIDTH;
    static int HEIGHT;
    boolean bannerFrozen;
    boolean autoAdvanceBanner;
    boolean mistakeFlag;
    boolean optionEnabled;
    int difficulty2;
    int cheatFlags;
    int[] slotCounters = new int[5];
    int flags;
    int credits;
    boolean holdActive;
    boolean endingActive;
    boolean hudVisible;
    boolean focusLocked;
    BitmapFont headerFont;
    BitmapFont bodyFont;
    BitmapFont captionFont;
    BitmapFont bufferWide;
    BitmapFont labelFont;
    BitmapFont extraData;
    BitmapFont boostWidget;
    BitmapFont briefingScreen;
    long bannerStartTime;
    GameText soundPlayer;
    CameraController camera;
    GameCanvas game;
    int phase;
    int countdown;
    int timerValue;
    int nextPhase;
    boolean loading;
    int dragState;
    int crashTimer;
    boolean repaintRequested;
    int eventFlags;
    Transform cameraTransform;
    int boostTime;
    int boostTimer;
    int spinDirection;
    int baseX;
    int baseY;
    int baseC;
    int baseD;
    int pathSumA;
    int pathSumB;
    int pathSumC;
    int pathSumD;
    int countA;
    int countB;
    int countC;
    int countD;
    short[] pathA;
    short[] pathB;
    short[] pathC;
    short[] pathD;
    boolean bonusAvailable;
    int cameraFlags;
    LevelDataHolder levelData;
    int currentTrack;
    Car[] playerCars;
    Car[] aiCars;
    Car[] bodyModels;
    Car[] allCars;
    Car[] allCars2;
    int[] checkpointData;
    int activeCheckpoint;
    int cameraPresetCount;
    int collisionSide;
    boolean awaitingStart;
    boolean flagEx;
    int hits;
    int baseline;
    /**
     * This is the offset of the current briefing page in the track row, where 0 means none.
     */
    int elapsed2;
    int backgroundIndex;
    String blankText = "";

    // Draws the loading progress bar, then the briefing pages, then the race objective.
    private void volumeSymbol() {
        GameText inner = game.soundPlayer;
        setClip(0, 0, WIDTH, HEIGHT);
        fillRectColor(0, 0, WIDTH, HEIGHT, 0);
        int barHeight = (int)((float)HEIGHT * 0.04F);
        int barWidth = (int)((float)WIDTH * 0.8F);
        int y = (int)((float)HEIGHT - (float)HEIGHT * 0.1F);
        int x = (int)((float)WIDTH * 0.1F);
        int progressBarHeight = (int)((float)HEIGHT * 0.02F);
        int progressBarFullWidth = (int)((float)WIDTH * 0.78F);
        int progressWidth = (int)((float)WIDTH * 0.78F);
        // The shift binds looser than the minus, so this centres the inner bar: (barHeight -
        // progressBarHeight) / 2. With HEIGHT 320 that is 288 + (12 - 6) / 2 = 291.
        int progressY = y + (barHeight - progressBarHeight >> 1);
        int progressX = x + (barWidth - progressBarFullWidth >> 1);

        if (nextPhase < 17) {
            int bar_label_y = y - game.extraData.getGlyphWidth();
            if (nextPhase == 16) {
                bodyFont.drawWrapped(inner.strings[67], 0, inner.strings[67].length(), WIDTH, WIDTH >> 1, bar_label_y, 1, 0, -1, -1);
            } else {
                bodyFont.drawString(inner.strings[46], 0, inner.strings[46].length(), WIDTH >> 1, bar_label_y, 1);
                fillRectColor(x - 1, y - 1, barWidth + 2, barHeight + 2, 0xFA800B);
                fillRectColor(x, y, barWidth, barHeight, 0);

                if (nextPhase >= 15) {
                    fillRectColor(progressX, progressY, progressBarFullWidth, progressBarHeight, 0xFA800B);
                }
                else if (nextPhase > 0 && nextPhase <= 13) {
                    // Steps 1..13 fill in proportion. With WIDTH 240, step 6 fills 6 * 187 / 13 =
                    // 86 pixels. A step of 0 or below leaves the bar empty.
                    fillRectColor(progressX, progressY, nextPhase * progressWidth / 13, progressBarHeight, 0xFA800B);
                }
                else if (nextPhase > 0) {
                    // Both widths are 0.78 of WIDTH, so step 14 draws progressWidth unchanged.
                    int animatedWidth = progressWidth + nextPhase * (progressBarFullWidth - progressWidth) / 15;
                    if (animatedWidth > progressBarFullWidth) {
                        animatedWidth = progressBarFullWidth;
                    }
                    fillRectColor(progressX, progressY, animatedWidth, progressBarHeight, 0xFA800B);
                }
            }

            game.bufferWide.drawString(inner.strings[303], 0, inner.strings[303].length(), WIDTH - 2, 10, 2);
            // Each level kind has three consecutive labels, and backgroundIndex picks one of them.
            // For example, kind 2 with index 1 gives string 178.
            int progressLabelIndex = 171 + this.levelData.kind * 3 + backgroundIndex;
            int progressText_y = 10 + (boostWidget.getGlyphWidth() << 1);
            bodyFont.drawWrapped(inner.strings[progressLabelIndex], 0, inner.strings[progressLabelIndex].length(), WIDTH, WIDTH >> 1, progressText_y, 1, 0, -1, -1);
        } else if (hits < 3) {
            inner.drawBottomBar();
            inner.drawEntry(0, 0);
            game.boostWidget.drawString(inner.strings[307], 0, inner.strings[307].length(), WIDTH - 2, 10, 2);
            int t = this.levelData.trackIndex;
            // Each page is four entries of the track row: three sprite ids, where the second and
            // third may be -1, followed by a string index.
            int id1 = (trackSegmentTable[t][elapsed2 + 0]);
            int id2 = (trackSegmentTable[t][elapsed2 + 1]);
            int id3 = (trackSegmentTable[t][elapsed2 + 2]);
            int ti = (trackSegmentTable[t][elapsed2 + 3]);
            drawSprite(id1, (WIDTH >> 1) - (spriteWidth(id1) >> 1), 48);
            if (id2 != -1) {
                drawSprite(id2, (WIDTH >> 1) - (spriteWidth(id2) >> 1), 44);
            }
            if (id3 != -1) {
                drawSprite(id3, (WIDTH >> 1) - (spriteWidth(id3) >> 1), 44);
            }
            bodyFont.drawWrapped(inner.strings[ti], 0, inner.strings[ti].length(), WIDTH, WIDTH >> 1, 138, 1, 0, -1, -1);
        } else {
            inner.drawBottomBar();
            inner.drawEntry(0, 0);
            game.bufferWide.drawString(inner.strings[305], 0, inner.strings[305].length(), WIDTH >> 1, 5, 1);
            int titleIndex = 0;
            int subtitleIndex = 77;
            if (this.levelData.kind == 0) {
                titleIndex = 156;
                subtitleIndex = this.levelData.waiting ? 85 : 84;
            } else if (this.levelData.kind == 1) {
                titleIndex = 158;
                subtitleIndex = this.levelData.waiting ? 87 : 86;
            } else if (this.levelData.kind == 2) {
                titleIndex = 160;
                subtitleIndex = this.levelData.waiting ? 83 : 82;
            } else if (this.levelData.kind == 4) {
                titleIndex = 162;
                subtitleIndex = this.levelData.waiting ? 79 : 78;
            } else if (this.levelData.kind == 3) {
                titleIndex = 164;
                subtitleIndex = this.levelData.waiting ? 81 : 80;
            } else if (this.levelData.kind == 5) {
                titleIndex = 168;
                subtitleIndex = this.levelData.waiting ? 77 : 76;
            } else if (this.levelData.kind == 6) {
                titleIndex = 166;
                subtitleIndex = this.levelData.waiting ? 89 : 88;
            }

            game.headerFont.drawString(inner.strings[subtitleIndex], 0, inner.strings[subtitleIndex].length(), WIDTH >> 1, 20, 1);
            game.boostWidget.getGlyphWidth();
            game.briefingScreen.getGlyphWidth();
            int destY = HEIGHT >> 2;
            int textHeight = headerFont.drawWrapped(inner.strings[titleIndex], 0, inner.strings[titleIndex].length(), WIDTH - 10 - 10, WIDTH >> 1, destY, 1, 0, -1, -1);

            // Kind 4 never shows the place line, and a placeNumber of 0 hides it for the other
            // kinds.
            if (levelData.kind != 4) {
                if (game.levelData.placeNumber != 0) {
                    int subtitleY = textHeight + game.extraData.getGlyphWidth();
                    game.blankText = "";
                    game.blankText += inner.strings[192];
                    game.blankText += game.levelData.placeNumber;
                    bodyFont.drawWrapped(blankText, 0, blankText.length(), WIDTH, WIDTH >> 1, subtitleY, 1, 0, -1, -1);
                }
            }
        }

        if (dragState > 0) {
            repaintNow();
            repaintRequested = true;
        }

        // handleInput sets nextPhase to -2, so it counts back up to 0 over two draws.
        if (nextPhase < 0) {
            nextPhase++;
        }
    }

    // Releases the sprites of the current briefing page and acquires those of the next one.
    private void playVoice() throws Exception {
        int t = this.levelData.trackIndex;
        // An elapsed2 of 0 means no page has been shown yet, so there is nothing to release.
        if (elapsed2 > 0) {
            int id1 = (trackSegmentTable[t][elapsed2 + 0]);
            int id2 = (trackSegmentTable[t][elapsed2 + 1]);
            int id3 = (trackSegmentTable[t][elapsed2 + 2]);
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
        elapsed2 = elapsed2 == 0 ? 1 : elapsed2 + 4;
        if (elapsed2 < baseline * 4) {
            int id1 = (trackSegmentTable[t][elapsed2 + 0]);
            int id2 = (trackSegmentTable[t][elapsed2 + 1]);
            int id3 = (trackSegmentTable[t][elapsed2 + 2]);
            acquireImageRef(id1, false);
            if (id2 != -1) {
                acquireImageRef(id2, false);
            }
            if (id3 != -1) {
                acquireImageRef(id3, false);
            }
        }
    }

    private void handleInput() throws Exception {
        repaintNow();
        nextPhase = -2;
        eventFlags = 0;
        loading = false;
        dragState = 0;
        repaintRequested = false;
        // This chooses which of the three per-kind loading labels volumeSymbol shows.
        backgroundIndex = Math.abs(nextRandom()) % 3;
    }

    private void drawBackground(int keyFlags) throws Exception {
        // All keys are ignored until credits reach 400.
        if (credits < 400) {
            return;
        }
        // Keys 0x80 and 0x200 change state at once and are never added to eventFlags.
        if ((keyFlags & 0x80) == 128 || (keyFlags & 0x0200) == 512) {
            repaintNow();
            requestState();
            return;
        }
        // These bits stay set until onBackgroundLoaded clears them.
        eventFlags |= keyFlags;
        if (game.levelData.kind == 2 || this.levelData.kind == 4) {
            // This takes effect only while awaitingStart is set, so flagEx is set once per wait.
            if (((keyFlags & 0x0001) == 1 || (keyFlags & 0x40000) == 262144) && awaitingStart) {
                flagEx = true;
                awaitingStart = false;
            }
        }

        if (this.levelData.kind == 4 && game.activeCheckpoint != -1) {
            // The sixth entry of each six-int checkpoint record is compared with
            // cameraPresetCount.
            int lastPreset = game.checkpointData[game.activeCheckpoint * 6 + 5];
            // The side is chosen only once, in bit order, so a lower bit wins when several are
            // set. If no listed bit is set, it stays -1.
            if (game.cameraPresetCount >= lastPreset - 1 && collisionSide == -1) {
                if ((eventFlags & 0x20000) != 0) {
                    collisionSide = 0;
                } else if ((eventFlags & 0x80000) != 0) {
                    collisionSide = 1;
                } else if ((eventFlags & 0x100000) != 0) {
                    collisionSide = 2;
                } else if ((eventFlags & 0x400000) != 0) {
                    collisionSide = 3;
                } else if ((eventFlags & 0x800000) != 0) {
                    collisionSide = 4;
                } else if ((eventFlags & 0x1000000) != 0) {
                    collisionSide = 5;
                } else {
                    if ((eventFlags & 0x2000000) == 0) {
                        return;
                    }

                    collisionSide = 6;
                }
            }
        }
    }

    private void onBackgroundLoaded(int keyFlags) {
        eventFlags &= ~keyFlags;
    }

    /**
     * Exceptions from the state calls are swallowed, so a failure leaves whatever state was
     * reached.
     */
    private void trackJuice() {
        try {
            setState(609);
            // Only state 609 is entered while difficulty2 is 0 or below.
            if (difficulty2 <= 0) {
                return;
            }

            runStateStep(612);
            // Flag bit 4096 decides whether state 612 is flagged or reset.
            if ((flags & 4096) == 0) {
                game.resetState(612);
            } else {
                game.setStateFlagged(612);
            }
        } catch (Exception e) {
        }

    }

    private void enableSkyEffect() {
        drawState(612);
        setState(612);
        try {
            runStateStep(609);
        } catch (Exception e) {
        }

    }

    // Advances the race simulation by the given time step.
    private void finalizeRace(int level) throws Exception {
        if (boostTime > 0) {
            boostTime -= level;
            if (boostTime < 0) {
                boostTime = 0;
            }
        }

        if (boostTimer > 0 || spinDirection != 0) {
            // While a boost or spin is running, the rest of the step runs at a third of its
            // length, e.g. 60 becomes 20. A step under 3 becomes 0, which skips the whole car
            // simulation below.
            level /= 3;
            boostTimer -= level;
            if (boostTimer < 0) {
                boostTimer = 0;
            }

            applyCameraMode();
        }

        if (phase == 1 && (cheatFlags & 8) == 0) {
            countdown += level;
            // Integer division truncates toward zero, so secondsLeft first reaches 0 once
            // countdown passes 4000, not 5000. For example, 4500 gives 0 and 4000 gives 1.
            int secondsLeft = (5000 - countdown) / 1000;
            if (secondsLeft <= 0) {
                crashTimer += level;
                // In kind 3 the race ends with playerOut once bonusAccumulator drains below zero.
                if (game.levelData.kind == 3) {
                    game.bonusAccumulator -= level;
                    if (game.bonusAccumulator < 0) {
                        game.bonusAccumulator = 0;
                        this.levelData.playerOut = true;
                        this.playerCars[0].raceState = 4;
                        if (this.levelData.confirmed) {
                            this.playerCars[this.levelData.followIndex].raceState = 1;
                        }

                        game.advancePhase();
                    }
                }
            }
        }

        updateFlags();
        if (level != 0) {
            // This is a 16.16 fixed-point reciprocal of the step, e.g. a step of 40 gives 1638.
            // The enclosing check keeps it from dividing by zero.
            int inverseStep = 65536 / level;

            // insertion sort of allCars by descending nodeLead
            for (int i = 9; i >= 0; --i) {
                // Entries i+1..10 are already in descending order, so every pass extends the
                // sorted tail by one. Ties keep their order because the comparison is strict. This
                // needs exactly 11 cars.
                int lead = this.allCars[i].nodeLead;
                Car car = this.allCars[i];
                int j = i;
                while (this.allCars[j + 1].nodeLead > lead) {
                    this.allCars[j] = this.allCars[j + 1];
                    if (++j >= 10) {
                        break;
                    }
                }

                this.allCars[j] = car;
            }

            for (int i = 0; i < 11; ++i) {
                this.allCars2[i].move(level);
            }

            // The cars stay frozen with all motion zeroed until the countdown reaches 4000, which
            // matches the point where crashTimer starts counting above.
            if (countdown < 4000) {
                for (int i = 0; i < 11; ++i) {
                    this.allCars[i].speed = 0;
                    this.allCars[i].velX = 0;
                    this.allCars[i].velZ = 0;
                    this.allCars[i].pitchRate = 0;
                    this.allCars[i].rollRate = 0;
                    this.allCars[i].yawRate = 0;
                    this.allCars[i].skidTimer = 0;
                }
            } else {
                for (int i = 0; i < 11; ++i) {
                    if (!this.allCars2[i].collided && !this.allCars2[i].retired) {
                        this.allCars2[i].updateFrame(level, inverseStep);
                    } else if (!this.allCars2[i].collided) {
                        // A retired car that has not collided gets the lowest possible lead, so
                        // the next sort moves it to the end of allCars.
                        this.allCars2[i].nodeLead = -2147483648;
                    }
                }

                if (this.bonusAvailable) {
                    game.bodyModels[0].curNode = game.bodyModels[0].nearestNode();
                    this.bodyModels[0].placeOffset = game.playerCars[0].curNode - this.bodyModels[0].curNode;
                    this.bodyModels[0].updateMotion(level);
                }
            }

            for (int i = 0; i < 11; ++i) {
                if (!this.allCars[i].retired && !this.allCars[i].collided && this.allCars[i].crashTimer <= 2000) {
                    for (int j = i + 1; j < 11; ++j) {
                        // Each unordered pair is tested once. Both cars must be running with
                        // crashTimer at most 2000, and at least one must be outside a
                        // leader/follower chain. A car with a leader but no follower is never
                        // tested. The distance check is a 1500 box on X and Z, not a radius.
                        if (!this.allCars[j].retired && !this.allCars[j].collided && this.allCars[j].crashTimer <= 2000
                                && (this.allCars[i].leader == null && this.allCars[i].follower == null || this.allCars[j].leader == null && this.allCars[j].follower == null)
                                && (this.allCars[i].leader == null || this.allCars[i].follower != null)
                                && (this.allCars[j].leader == null || this.allCars[j].follower != null)
                                && Math.abs(this.allCars[i].posX - this.allCars[j].posX) < 1500
                                && Math.abs(this.allCars[i].posZ - this.allCars[j].posZ) < 1500) {
                            this.allCars[i].checkCollision(this.allCars[j], level, inverseStep);
                        }
                    }
                }
            }

            if (!game.levelData.frozen) {
                spawnRivals(level);
                updateRivalAi();
            }

            for (int i = 0; i < 11; ++i) {
                this.allCars2[i].simulate(level, inverseStep);
            }

            for (int i = 0; i < 11; ++i) {
                this.allCars2[i].followLeader(level);
            }

            // Recording and playback happen only after the start countdown and only while the
            // bonus car is active.
            if (countdown > 4000 && this.bonusAvailable) {
                if ((this.cameraFlags & 1) != 0) {
                    this.bodyModels[0].playbackRecording(level);
                }

                if ((this.cameraFlags & 2) != 0) {
                    this.playerCars[0].recordPosition(level);
                }
            }
        }

        if (phase == 1) {
            int noAiNearby = 1;
            // The stall timer only grows while the player and at least one live AI car within 2500
            // are both slower than 6000.
            if (Math.abs(this.playerCars[0].speed) < 6000) {
                for (int i = 0; i < game.levelData.aiCount; ++i) {
                    if (!this.aiCars[i].retired && this.aiCars[i].cameraDistance < 2500 && Math.abs(this.aiCars[i].speed) < 6000) {
                        noAiNearby = 0;
                        this.playerCars[0].hitCount += level;
                        break;
                    }
                }
            }

            if (this.playerCars[0].hitCount > 0) {
                if (noAiNearby != 0) {
                    // With no AI car nearby, a timer between 1000 and 4000 keeps running.
                    // Otherwise it resets, and the message is shown only if it had passed 1000.
                    if (this.playerCars[0].hitCount > 1000 && this.playerCars[0].hitCount < 4000) {
                        this.playerCars[0].hitCount += level;
                    } else {
                        if (this.playerCars[0].hitCount > 1000) {
                            game.showMessage2(game.soundPlayer.strings[299], false);
                        }

                        this.playerCars[0].hitCount = 0;
                    }
                }

                if (this.playerCars[0].hitCount > 1000) {
                    // The shown count is (5000 - hitCount) / 1000 + 1, so 2500 shows 3. Past 5000
                    // the race ends and the player respawns at their current node.
                    game.showMessage2(new StringBuffer().append(game.soundPlayer.strings[300]).append(" ").append((5000 - this.playerCars[0].hitCount) / 1000 + 1).toString(), false);
                    if (this.playerCars[0].hitCount > 5000) {
                        for (int i = 0; i < game.levelData.aiCount; ++i) {
                            this.aiCars[i].aiMode = 4;
                        }

                        this.levelData.finishedRace = true;
                        game.setSequence(2, null, 4);
                        setSpawnPoint(this.playerCars[0].curNode);
                        game.setState2(6);
                    }
                }
            }
        }

        updateCheckpointCamera(level);
        updateCameraTransform(level);
        findNearestPath();
        float[] matrix = new float[16];
        cameraTransform.get(matrix);
        // Elements 2, 6 and 10 of the row-major M3G matrix form its third column. Each is
        // truncated to an integer and then shifted into 16.16 fixed point.
        camera.setWind((int)matrix[2] << 16, (int)matrix[6] << 16, (int)matrix[10] << 16);
        camera.update(level);
        if (phase == 1) {
            int position = 1;
            if (game.levelData.isCurrentBlocked()) {
                if (this.bodyModels[0].placeOffset < 0) {
                    position++;
                } else if (bodyModels[0].placeOffset == 0 && this.playerCars[0].lateralSpeed < this.bodyModels[0].lateralSpeed) {
                    position++;
                }
            } else {
                for (int i = 1; i < game.levelData.targetIndex + 1; ++i) {
                    // A rival counts as ahead when its placeOffset is negative, or its raceState
                    // is positive, or it is level with the player and has a higher lateralSpeed.
                    if (this.playerCars[i].placeOffset >= 0 && this.playerCars[i].raceState <= 0 && (this.playerCars[i].placeOffset != 0 || this.playerCars[0].lateralSpeed >= this.playerCars[i].lateralSpeed)) {
                        continue;
                    }

                    ++position;
                }

                // A smaller number is a better place, so the trigger fires only when the player
                // has gained a position.
                if (this.currentTrack > position) {
                    game.input.trigger((short) 2);
                }
            }

            // This is the position computed on this step.
            this.currentTrack = position;
            if (this.levelData.kind == 5) {
                for (int i = 1; i < game.levelData.targetIndex + 1; ++i) {
                    if (this.playerCars[i].raceState > 0) {
                        this.currentTrack = 2;
                        this.playerCars[0].raceState = 2;
                        advancePhase();
                    }
                }
            } else if (this.playerCars[0].raceState > 0) {
                advancePhase();
            }
        }

        updateFlagsStep(level);
        if (this.levelData.kind == 2) {
            if (this.playerCars[0].detached) {
                return;
            }

            // Kinds 2 and 4 give paths A and B to the first two cars in opposite orders. A
            // detached player skips every path assignment, including those for cars 2 and 3.
            this.playerCars[0].setPath(this.pathB, this.baseY, this.pathSumB, this.countB);
            this.playerCars[1].setPath(this.pathA, this.baseX, this.pathSumA, this.countA);
        } else if (game.levelData.kind == 4) {
            if (this.playerCars[0].detached) {
                return;
            }

            this.playerCars[0].setPath(this.pathA, this.baseX, this.pathSumA, this.countA);
            this.playerCars[1].setPath(this.pathB, this.baseY, this.pathSumB, this.countB);
        } else {
            return;
        }
        this.playerCars[2].setPath(this.pathC, this.baseC, this.pathSumC, this.countC);
        this.playerCars[3].setPath(this.pathD, this.baseD, this.pathSumD, this.countD);
    }

}
