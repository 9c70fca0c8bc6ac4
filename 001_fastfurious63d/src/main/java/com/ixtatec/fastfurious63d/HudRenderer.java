package com.ixtatec.fastfurious63d;

// HUD drawing for gameplay (top bar, countdown, speed, racer markers, nitro bar,
// gear shifter, rev gauge, radar, damage icons, drift trail and timers).
final class HudRenderer {

    // Outer game reference (for text buffers, strings, fonts, sprites, etc.).
    GameCanvas game;

    // Drift-trail state (5-slot ring buffer of floating "+N" drift-point labels).
    private long[] trailPoints;
    private int[] trailStartTimes;
    private int ringIndex;

    // Constructor - sets the game reference and initializes the trail tracking arrays.
    public HudRenderer(GameCanvas gameRef) {
        game = gameRef;
        // The trail holds five slots. The loops in reset and drawDriftTrail and the "% 5" wrap all
        // use the same literal, so change all of them together.
        trailPoints = new long[5];
        trailStartTimes = new int[5];
        reset();
    }

    // Resets the drift-trail ring buffer to zeroed state.
    public final void reset() {
        ringIndex = 0;
        for (int i = 0; i < 5; i++) {
            // A time of 0 marks a free slot for drawDriftTrail, so zeroing both arrays empties the
            // whole trail.
            trailPoints[i] = 0;
            trailStartTimes[i] = 0;
        }
    }

    // Top-level HUD render, called once per frame.
    public final void draw() {
        game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        game.gameText.drawBottomBar();

        if (game.phase == 1) {
            game.gameText.drawSoftKey(7, 0);
        }

        // Reset clip before drawing any HUD elements.
        game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Top status bar (dark overlay).
        drawTopBar();

        // Phase 6 shows only the top bar.
        if (game.phase == 6) return;

        // Race-specific overlays once the countdown has finished.
        if (game.raceTime > 4000) {
            drawStateOverlay();
        }

        // Hint text (string 61) - shown for level types 0, 3, 1 or 6 while the player has stepped back
        // along the path (nodesBack), is not on a reversed path (wrongWay) and is moving.
        if ((game.levelData.kind == 0 || game.levelData.kind == 3 || game.levelData.kind == 1 || game.levelData.kind == 6) && game.racers[0].nodesBack > 0 && !game.racers[0].wrongWay && game.racers[0].speed > 0) {
            game.bodyFont.drawWrapped(game.gameText.strings[61],
                    0, game.gameText.strings[61].length(),
                    GameCanvas.screenWidth - 20,
                    GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                    1, 0, -1, -1);
        }

        // Reset clip for shared HUD elements.
        game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Start countdown - drawn before any event message text.
        if (game.raceTime < 4000 && game.phase != 6) {
            // Sprites are horizontally centered on the screen.
            int centerX = (GameCanvas.screenWidth >> 1) - (game.spriteWidth(176) >> 1);
            // The countdown sprites stack in rows one sprite-height plus 1 pixel apart. For
            // example, at raceTime 2500 sprite 268 goes one row down and at 3500 sprite 228 goes
            // two rows down.
            int spriteHeight = game.spriteHeight(180) + 1;
            int countMove = (GameCanvas.screenWidth >> 1) - (game.spriteWidth(180) >> 1);
            game.drawSprite(176, centerX, 0);
            // A held countdown keeps showing the first step. Below 1000 only sprite 176 is drawn.
            if (game.levelData.countdownHeld) {
                game.drawSprite(228, countMove, 0 + (spriteHeight << 1));
            } else if (game.raceTime > 3000) {
                game.drawSprite(228, countMove, 0 + (spriteHeight << 1));
            } else if (game.raceTime > 2000) {
                game.drawSprite(268, countMove, 0 + spriteHeight);
            } else if (game.raceTime > 1000) {
                game.drawSprite(180, countMove, 0);
            }
        } else if (game.messageEndTime > game.raceTime && game.phase == 1) {
            // Event message active. If it has a text label, draw it in the upper part of the
            // screen; otherwise fall back to its sprite, or end the message when it has neither.
            if (game.hudMessage != null) {
                game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                game.bodyFont.drawWrapped(game.hudMessage,
                        0, game.hudMessage.length(),
                        GameCanvas.screenWidth - 16,
                        GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 2) + 10,
                        1, 0, -1, -1);
            } else if (game.messageFrame != -1) {
                game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                game.drawSprite(game.messageFrame,
                        (GameCanvas.screenWidth >> 1) - 68,
                        (GameCanvas.screenHeight >> 1) - 20);
            } else {
                // Moving the end time just behind the clock makes the next frame take the
                // clearMessage branch, as long as the end time stays above 0.
                game.messageEndTime = game.raceTime - 1;
            }
        } else if (game.messageEndTime > 0) {
            // Message time is over - clear the message.
            game.clearMessage();
        }

        // Cheat debug overlay.
        if ((game.cheatFlags & 2) != 0) {
            // Display player 0's world position in the bottom-right corner.
            game.textBuffer = "" + (game.racers[0].posX >> 8);
            game.bodyFont.drawString(game.textBuffer, 0, game.textBuffer.length(),
                    GameCanvas.screenWidth - 68, GameCanvas.screenHeight - 68,
                    0);
            game.textBuffer = "" + (game.racers[0].posY >> 8);
            game.bodyFont.drawString(game.textBuffer, 0, game.textBuffer.length(),
                    GameCanvas.screenWidth - 68, GameCanvas.screenHeight - 58,
                    0);
            game.textBuffer = "" + (game.racers[0].posZ >> 8);
            game.bodyFont.drawString(game.textBuffer, 0, game.textBuffer.length(),
                    GameCanvas.screenWidth - 68, GameCanvas.screenHeight - 48,
                    0);
        }
    }

    // Draws the dark 29-pixel top HUD bar that runs across the full screen width.
    private void drawTopBar() {
        game.fillRect(0, 0, GameCanvas.screenWidth, 29, 0);
    }

    // Draws level-type-specific HUD content while a race is active.
    private void drawStateOverlay() {
        // Speed readout, racer markers and nitro bar are shown for every level type.
        drawSpeed();
        drawRacerMarkers();
        drawNitroBar();

        // Level type 5: lap timer with its label below.
        if (game.levelData.kind == 5) {
            // The lap time is hidden once it passes the limit. It is centered on the width of the
            // template "00:00.00" rather than the current text, so it does not shift as digits
            // change.
            if (game.catchUpTime <= game.levelData.timeLimit) {
                game.formatTime(game.catchUpTime);
                int timeWidth = game.smallFont.measureWidth("00:00.00", 0, "00:00.00".length());
                // The value drawWrapped returns is used as the label's Y, which puts string 236
                // under the time.
                int lineSpacing = game.smallFont.drawWrapped(game.textBuffer, 0, game.textBuffer.length(), GameCanvas.screenWidth, (GameCanvas.screenWidth >> 1) - (timeWidth >> 1), 33, 0, 0, -1, -1);
                game.smallFont.drawWrapped(
                        game.gameText.strings[236], 0, game.gameText.strings[236].length(),
                        GameCanvas.screenWidth, GameCanvas.screenWidth >> 1, lineSpacing,
                        1, 0, -1, -1);
            }
        } else {
            // Level type 6: elapsed timer + damage icons.
            if (game.levelData.kind == 6) {
                // Anchored at the right screen edge with flag 2, the elapsed time is shifted left
                // by one template width and drawn at a Y of one glyph width.
                drawRaceTime(false, 1, GameCanvas.screenWidth, game.bodyFont.getLineHeight(), 2);
                drawDamageIcons();
                return;
            } // Level type 6.

            // Level type 3: counter + radar + bonus time.
            if (game.levelData.kind == 3) {
                drawPositionCounter(42, 0);
                // Before raceTime 8500 the radar blinks: visible for the last 550ms of every 800ms.
                int visibleTime = 1;
                if (game.raceTime < 8500) {
                    visibleTime = game.raceTime - 4000;
                    // For example, raceTime 4300 gives 300, so the radar is visible. Countdown
                    // 4900 gives 900 % 800 = 100, so it is hidden. From 8500 on it stays visible.
                    visibleTime = (visibleTime % 800) > 250 ? 1 : 0;
                }
                if (visibleTime != 0) {
                    drawRadar(game.levelData.radarSpriteId);
                }
                // visibleTime is reused to hold the bonus, and drawTime runs only for a positive
                // value.
                if ((visibleTime = game.checkpointTimeLeft) > 0) {
                    drawTime(visibleTime);
                }
                return;
            } // Level type 3.

            // Level type 0: elapsed timer + counter.
            if (game.levelData.kind == 0) {
                drawRaceTime(false, 1, GameCanvas.screenWidth, game.bodyFont.getLineHeight(), 2);
                drawPositionCounter(42, 0);
                return;
            } // Level type 0.

            // Level type 1: drift trail + counter.
            if (game.levelData.kind == 1) {
                drawDriftTrail();
                drawPositionCounter(42, 0);
                return;
            } // Level type 1.

            // Level type 2: elapsed timer + rev gauge + counter + gear shifter.
            if (game.levelData.kind == 2) {
                drawRaceTime(false, 1, GameCanvas.screenWidth, game.bodyFont.getLineHeight(), 2);
                drawRevGauge();
                drawPositionCounter(42, game.bodyFont.getLineHeight() - 2);
                drawGearShifter();
                return;
            } // Level type 2.

            // Level type 4: remaining time + checkpoint badges, or rev gauge + gear shifter.
            if (game.levelData.kind == 4) {
                // In the last 10 seconds the remaining time blinks every 256ms.
                int drawXoffset = 1;
                int eventMsgH = game.levelData.timeLimit - (game.raceTime - 4000);
                // Remaining time is hidden while bit 8 of raceTime is clear, so it shows for 256
                // units and hides for 256. Negative remaining time is also under 10000 and keeps
                // blinking.
                if (eventMsgH < 10000 && (game.raceTime >> 8 & 1) == 0) {
                    drawXoffset = 0;
                }
                // Position line directly below the top bar.
                int yPos = 33 + (game.captionFont.getLineHeight() >> 2);
                if (drawXoffset != 0) {
                    // Font case 3 ignores the justify argument, so the 5 here has no effect.
                    drawRaceTime(true, 3, GameCanvas.screenWidth >> 1, yPos, 5);
                }
                yPos = yPos + game.captionFont.getLineHeight();
                eventMsgH = game.promptBadges[game.promptIndex];
                if (game.activeTriggerType == 0) {
                    // cutTriggers holds six entries per trigger, and entry 5 is read as the
                    // final lap number.
                    int finalLapNumber = game.cutTriggers[game.activeTrigger * 6 + 5];
                    // The badges appear only from one lap before the final lap. In this branch the
                    // return below also skips the gear shifter.
                    if (game.cutToPoint >= finalLapNumber - 1) {
                        drawXoffset = (GameCanvas.screenWidth >> 1) - (game.spriteWidth(298) >> 1);
                        // Only shake values 0 to 3 draw a top badge. Any other value draws none
                        // but still continues to the bottom badge.
                        switch (eventMsgH) {
                            case 0:
                                game.drawSprite(282, drawXoffset, yPos);
                                break;

                            case 1:
                                game.drawSprite(298, drawXoffset, yPos);
                                break;

                            case 2:
                                game.drawSprite(294, drawXoffset, yPos);
                                break;

                            case 3:
                                game.drawSprite(278, drawXoffset, yPos);
                                break;
                        }
                        // While promptAnswer is set, the bottom badge is not drawn.
                        if (game.promptAnswer != -1) return;
                        // Second badge near the bottom of the screen, blinking every 256ms.
                        eventMsgH = (GameCanvas.screenHeight - 24) - game.spriteHeight(326);
                        // This blink is the opposite phase of the remaining-time blink above: this
                        // badge shows while bit 8 is set.
                        if ((game.raceTime >> 8 & 1) == 0) {
                            return;
                        }
                        // promptKey values outside 0 to 6 draw nothing.
                        switch (game.promptKey) {
                            case 0:
                                game.drawSprite(326, drawXoffset, eventMsgH);
                                break;

                            case 1:
                                game.drawSprite(322, drawXoffset, eventMsgH);
                                break;

                            case 2:
                                game.drawSprite(318, drawXoffset, eventMsgH);
                                break;

                            case 3:
                                game.drawSprite(314, drawXoffset, eventMsgH);
                                break;

                            case 4:
                                game.drawSprite(310, drawXoffset, eventMsgH);
                                break;

                            case 5:
                                game.drawSprite(306, drawXoffset, eventMsgH);
                                break;

                            case 6:
                                game.drawSprite(302, drawXoffset, eventMsgH);
                                break;
                        }
                    }
                    return;
                } else {
                    drawRevGauge();
                }
                drawGearShifter();
                return;
            } // Level type 4
        }
    }

    // Draws the speed readout at the bottom-right of the screen: the scaled speed value
    // followed by the unit suffix string (64 or 63, depending on the unit setting).
    private void drawSpeed() {
        // Build the speed string.
        game.textBuffer = "";
        if (game.useMph) {
            // Math.abs keeps the readout positive when speed is negative.
            game.textBuffer = game.textBuffer + Math.abs(GameCanvas.speedToMph(game.racers[0].speed));
            game.textBuffer = game.textBuffer + game.gameText.strings[64];
        } else {
            game.textBuffer = game.textBuffer + Math.abs(GameCanvas.speedToKmh(game.racers[0].speed));
            game.textBuffer = game.textBuffer + game.gameText.strings[63];
        }

        // Draw the text right-aligned near the bottom-right corner of the screen.
        int rightMargin = GameCanvas.screenWidth - 4;
        int textYoffset = GameCanvas.screenHeight - 14 - 2;
        game.bodyFont.drawString(game.textBuffer, 0, game.textBuffer.length(), rightMargin, textYoffset, 10);
    }

    // Draws the bottom-left nitro bar for the local player.
    // Two layers are drawn: an outline sprite (208) and a clipped fill sprite (204).
    private void drawNitroBar() {
        // Y top-left position of the nitro bar - sits above the 14-px info text strip
        // with a 4px gap.
        int drawY = GameCanvas.screenHeight - game.spriteHeight(208) - 14 - 4;

        if (game.racers[0].nitroState == 1) {
            // Mode 1: nitroTime is measured against nitroDuration.
            int fillWidth = (int) ((float) game.racers[0].nitroTime / game.racers[0].nitroDuration
                    * game.spriteWidth(208));

            // Draw the outline border first.
            game.drawSprite(208, 4, drawY);
            // Apply a clip rectangle so the fill draws only over the filled part.
            game.setClip(4, 0, fillWidth, GameCanvas.screenHeight);
            game.drawSprite(204, 4, drawY);
            // Restoring the full clip keeps later HUD elements from being cut to the fill width.
            game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        } else if (game.racers[0].nitroState == 2) {
            // Mode 2: nitroTime is measured against nitroRecharge instead.
            int fillWidth = (int) ((float) game.racers[0].nitroTime / game.racers[0].nitroRecharge
                    * game.spriteWidth(208));
            game.drawSprite(208, 4, drawY);
            game.setClip(4, 0, fillWidth, GameCanvas.screenHeight);
            game.drawSprite(204, 4, drawY);
            game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        } else if (game.racers[0].nitroState == 0) {
            // Mode 0: flash between sprite 200 and 204 every 64 raceTime units (bit 6).
            if ((game.raceTime >> 6 & 1) != 0) {
                game.drawSprite(200, 4, drawY);
            } else {
                game.drawSprite(204, 4, drawY);
            }
        }
    }

    // Draws the bottom-right radar: a 40x50 window over the map sprite, centered on the
    // player, with dots for the other cars and the current target.
    private void drawRadar(int radarSprite) {
        int mapSize = game.spriteWidth(radarSprite);
        // World-to-map shift depends on the map sprite size.
        int shift = mapSize == 512 ? 10 : mapSize == 256 ? 11 : mapSize == 128 ? 12 : 13;
        int offsetX = -(game.racers[0].posX >> shift);
        int offsetY = -(game.racers[0].posZ >> shift);
        int left = GameCanvas.screenWidth - 15 - 40;
        int top = GameCanvas.screenHeight - 30 - 50;
        int centerX = left + 20;
        int centerY = top + 25;
        // The map is placed so that world 0,0 sits at the map's center and the player sits at the
        // window's center.
        int mapX = centerX - (mapSize >> 1) + offsetX;
        int mapY = centerY - (mapSize >> 1) + offsetY;
        game.setClip(left, top, 40, 50);
        game.drawSprite(radarSprite, mapX, mapY);
        // This assumes allCars holds at least 11 entries.
        for (int i = 0; i < 11; ++i) {
            if (!game.allCars[i].onShortcut && !game.allCars[i].wrecked && !game.allCars[i].specialMode) {
                int dotX = mapX + (mapSize >> 1) + (game.allCars[i].posX >> shift);
                int dotY = mapY + (mapSize >> 1) + (game.allCars[i].posZ >> shift);
                // Keep the dot inside the radar window.
                if (dotX < left) {
                    dotX = left;
                }
                if (dotX > left + 40 - 1) {
                    dotX = left + 40 - 1;
                }
                if (dotY < top) {
                    dotY = top;
                }
                if (dotY > top + 50 - 1) {
                    dotY = top + 50 - 1;
                }
                if (game.allCars[i].isPlayer) {
                    drawCenteredImage(dotX, dotY, 158);
                } else {
                    drawCenteredImage(dotX, dotY, 154);
                }
            }
        }
        // The target dot is drawn only while checkpointsPassed is below checkpointCount, and it is
        // clamped the same way as the car dots.
        if (game.checkpointsPassed < game.checkpointCount) {
            int targetDotX = mapX + (mapSize >> 1) + (game.markerX >> shift);
            int targetDotY = mapY + (mapSize >> 1) + (game.markerZ >> shift);
            if (targetDotX < left) {
                targetDotX = left;
            }
            if (targetDotX > left + 40 - 1) {
                targetDotX = left + 40 - 1;
            }
            if (targetDotY < top) {
                targetDotY = top;
            }
            if (targetDotY > top + 50 - 1) {
                targetDotY = top + 50 - 1;
            }
            drawCenteredImage(targetDotX, targetDotY, 150);
        }
        // Restoring the full clip keeps the hint text drawn later in draw() from being cut to the
        // radar window.
        game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // Draws a sprite centered at the given (cx, cy) point.
    // Computes top-left offsets by subtracting half-width and half-height from the center.
    private void drawCenteredImage(int cx, int cy, int sprite) {
        int drawX = cx - (game.spriteWidth(sprite) >> 1);
        int drawY = cy - (game.spriteHeight(sprite) >> 1);
        game.drawSprite(sprite, drawX, drawY);
    }

    // Draws a time value (milliseconds) as seconds and hundredths at the top center.
    // During the first 4 seconds after lastCheckpointTime it blinks.
    private void drawTime(int remainingTime) {
        int cycleDelta = game.raceTime - game.lastCheckpointTime;
        // For example, delta 900 gives 100, which is hidden, and delta 1300 gives 500, which is
        // shown. A negative delta passes both tests and hides the time too.
        if (cycleDelta < 4000 && cycleDelta % 800 <= 200) {
            return;
        }
        // Horizontal center of the screen - anchor for both parts.
        int centerX = GameCanvas.screenWidth >> 1;
        // Both parts share the centerX anchor. The alignment values 10 and 8 decide which side of
        // it each part lands on.
        int yOffset = 3 + game.smallFont.getLineHeight();

        // Clip the drawing to the top strip so nothing spills lower than y=50.
        game.setClip(0, 0, GameCanvas.screenWidth, 50);
        game.textBuffer = "";

        // Seconds portion.
        game.textBuffer = game.textBuffer + (remainingTime / 1000);
        game.captionFont.drawString(game.textBuffer, 0, game.textBuffer.length(), centerX, yOffset, 10);

        // Hundredths-of-a-second portion, with a leading 0 if necessary.
        game.textBuffer = "";
        // For example, 12345 ms gives 12 seconds and 345 / 10 = 34 hundredths. A value of 5
        // hundredths becomes "05".
        int hundredths = remainingTime % 1000 / 10;
        if (hundredths < 10) {
            game.textBuffer = game.textBuffer + "0";
        }
        game.textBuffer = game.textBuffer + hundredths;
        game.largeFont.drawString(game.textBuffer, 0, game.textBuffer.length(), centerX, yOffset, 8);
        game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // Draws a row of three small icons at Y=33 starting at X=4, each separated by a
    // 2px gap.
    private void drawImageRow(int iconLeft, int iconCenter, int iconRight) {
        game.drawSprite(iconLeft, 4, 33);
        int x = 4 + (game.spriteWidth(iconLeft) + 2);
        game.drawSprite(iconCenter, x, 33);
        x = x + (game.spriteWidth(iconCenter) + 2);
        game.drawSprite(iconRight, x, 33);
    }

    // Draws the 3-icon damage display below the top status bar.
    // The icon set depends on the player's damage; near 89600 (wrecked), it blinks every 256ms.
    private void drawDamageIcons() {
        int damage = game.racers[0].damage;
        // The gauge has four bands: up to 14933, up to 44799, up to 74665, and above that. Only
        // the top band blinks, switching every 256 units on bit 8.
        if (damage > 74665) {
            if ((game.raceTime >> 8 & 1) != 0) {
                drawImageRow(260, 252, 244);
            } else {
                drawImageRow(264, 256, 248);
            }
        } else if (damage > 44799) {
            drawImageRow(260, 252, 248);
        } else if (damage > 14933) {
            drawImageRow(260, 256, 248);
        } else {
            drawImageRow(264, 256, 248);
        }
    }

    // Draws the "position/racers" counter at the given position.
    // X is the label anchor; Y is the text top.
    private void drawPositionCounter(int baseX, int baseY) {
        game.textBuffer = "";
        game.textBuffer = game.textBuffer + game.racePosition;

        // The 4-pixel margin is added here, and the "/total" part starts exactly at the measured
        // end of the first number.
        game.bodyFont.drawString(game.textBuffer, 0, game.textBuffer.length(), baseX + 4, baseY, 0);
        int prefixWidth = game.bodyFont.measureWidth(game.textBuffer, 0, game.textBuffer.length());

        // Slash and total, counted as the race loop counts positions: 2 in the ghost race
        // (levelData.isCurrentGhostRace()), otherwise the rivalCount rivals plus the player.
        game.textBuffer = "";
        game.textBuffer = game.textBuffer + "/";
        if (game.levelData.isCurrentGhostRace()) {
            game.textBuffer = game.textBuffer + 2;
        } else {
            // For example, rivalCount 2 gives "/3".
            game.textBuffer = game.textBuffer + (game.levelData.rivalCount + 1);
        }

        game.bodyFont.drawString(game.textBuffer, 0, game.textBuffer.length(), baseX + 4 + prefixWidth, baseY, 0);
    }

    // Draws the drift display in the lower part of the screen: the drift multiplier and
    // drift score, plus a trail of "+X" labels for the last 5 drift scores that drift down
    // and disappear after 1500ms.
    private void drawDriftTrail() {
        // Origin: a quarter of the screen height above the bottom, horizontally centered.
        int originX = GameCanvas.screenWidth >> 1;
        // For example, a screen height of 320 gives 320 - 80 - 14 = 226.
        int originY = (GameCanvas.screenHeight - (GameCanvas.screenHeight >> 2)) - 14;
        // Deltas for the trail drift towards the bottom center of the screen.
        int deltaX = (GameCanvas.screenWidth >> 1) - originX;
        int deltaY = GameCanvas.screenHeight - originY;

        // On the frame a bonus arrives it is only recorded, and the multiplier text is skipped.
        // Clearing driftRank makes each bonus fill exactly one slot. Once all five are in use, the
        // oldest is overwritten.
        if (game.racers[0].driftRank != 0) {
            // A bonus was just awarded - record it in the trail ring buffer.
            trailPoints[ringIndex] = game.racers[0].driftScore;
            trailStartTimes[ringIndex] = game.raceTime;
            ringIndex = (ringIndex + 1) % 5;
            game.racers[0].driftRank = 0;
        } else if (game.racers[0].driftStartTime != 0) {
            // Draw the "xN" multiplier label plus the scaled bonus value.
            game.textBuffer = "";
            game.textBuffer = game.textBuffer + "x";
            game.textBuffer = game.textBuffer + game.racers[0].driftMultiplier;
            game.bodyFont.drawString(game.textBuffer, 0, game.textBuffer.length(), originX, originY - game.bodyFont.getLineHeight(), 1);

            // Bonus value scaled by 6553/65536 (about one tenth).
            game.textBuffer = "";
            // The long multiply keeps large point values from overflowing int. For example, 1000
            // points gives 6553000 >> 16 = 99, because the result rounds down.
            game.textBuffer = game.textBuffer + ((game.racers[0].driftScore * 6553L) >> 16);
            game.bodyFont.drawString(game.textBuffer, 0, game.textBuffer.length(), originX, originY, 1);
        } else if (game.racers[0].driftEndTime != 0) {
            // Same as above, with a "+" before the bonus value.
            game.textBuffer = "";
            game.textBuffer = game.textBuffer + "x";
            game.textBuffer = game.textBuffer + game.racers[0].driftMultiplier;
            game.bodyFont.drawString(game.textBuffer, 0, game.textBuffer.length(), originX, originY - game.bodyFont.getLineHeight(), 1);

            game.textBuffer = "";
            game.textBuffer = game.textBuffer + "+";
            game.textBuffer = game.textBuffer + ((game.racers[0].driftScore * 6553L) >> 16);
            game.bodyFont.drawString(game.textBuffer, 0, game.textBuffer.length(), originX, originY, 1);
        }

        // Iterate the 5 trail entries and draw each still-active one as a "+X" label.
        for (int i = 0; i < 5; i++) {
            // A slot recording 0 points counts as empty, so a zero bonus never shows in the trail.
            if (trailPoints[i] == 0) continue;
            // How long the trail entry has lived.
            int frameDelta = game.raceTime - trailStartTimes[i];
            if (frameDelta < 1500) {
                // Linear interpolation: 43/65536 is about 1/1500, so the label reaches
                // the end point at frameDelta = 1500.
                int trailXOffset = originX + ((deltaX * frameDelta * 43) >> 16);
                int trailYOffset = originY + ((deltaY * frameDelta * 43) >> 16);

                game.textBuffer = "";
                game.textBuffer = game.textBuffer + "+";
                game.textBuffer = game.textBuffer + trailPoints[i];

                game.bodyFont.drawString(game.textBuffer, 0, game.textBuffer.length(), trailXOffset, trailYOffset, 1);
            } else {
                // Expired entries free their slot here, so the next bonus can reuse it.
                trailPoints[i] = 0;
            }
        }
    }

    // Draws the race timer at the given position.
    // useRemaining = true : remaining time = levelData.timeLimit - (raceTime - 4000).
    // useRemaining = false : elapsed time = raceTime - 4000.
    private void drawRaceTime(boolean useRemaining, int fontIdx, int drawX, int drawY, int justify) {
        int time;
        if (useRemaining) {
            // For example, timeLimit 60000 at raceTime 10000 shows 54000. Past the limit the
            // value goes negative.
            if (game.raceTime <= 4000) {
                // Race not started yet - show the full time budget.
                time = game.levelData.timeLimit;
            } else {
                time = (game.levelData.timeLimit - (game.raceTime - 4000));
            }
        } else {
            // Elapsed time since the end of the start countdown.
            time = (game.raceTime - 4000);
        }
        game.formatTime(time);
        TextLayout anchorFont;
        switch (fontIdx) {
            case 0:
                // Flag 2: move the anchor left by the width of a full time string.
                if ((justify & 2) != 0) {
                    int textWidth = game.largeFont.measureWidth("00:00.00", 0, "00:00.00".length());
                    drawX -= textWidth;
                    // Clearing bit 2 after moving the anchor stops the draw call from seeing that
                    // flag as well.
                    justify = justify ^ 2;
                }
                anchorFont = game.largeFont;
                break;

            case 1:
                // Same anchor shift as case 0, using bodyFont.
                if ((justify & 2) != 0) {
                    int textWidth = game.bodyFont.measureWidth("00:00.00", 0, "00:00.00".length());
                    drawX -= textWidth;
                    justify = justify ^ 2;
                }
                anchorFont = game.bodyFont;
                break;

            case 3:
                // Large font: centered on a full time string while time is not negative,
                // otherwise drawn with alignment 5 at the anchor.
                if (time >= 0) {
                    int textWidth = game.captionFont.measureWidth("00:00.00", 0, "00:00.00".length());
                    drawX -= (textWidth >> 1);
                    game.captionFont.drawString(game.textBuffer, 0, game.textBuffer.length(), drawX, drawY, 4);
                } else {
                    game.captionFont.drawString(game.textBuffer, 0, game.textBuffer.length(), drawX, drawY, 5);
                }
                return;

            default:
                // Same anchor shift as case 0, using smallFont.
                if ((justify & 2) != 0) {
                    int textWidth = game.smallFont.measureWidth("00:00.00", 0, "00:00.00".length());
                    drawX -= textWidth;
                    justify = justify ^ 2;
                }
                anchorFont = game.smallFont;
                break;
        }
        anchorFont.drawString(game.textBuffer, 0, game.textBuffer.length(), drawX, drawY, justify);
    }

    // Draws the racers' position markers on the right edge of the screen.
    // A track strip sprite 192 is drawn at the right margin, then each visible car
    // gets a marker at the height matching its track progress.
    private void drawRacerMarkers() {
        int trackLen;
        // markerH = strip height minus the 9-unit header + 9-unit footer padding so the
        // markers stay inside the strip.
        int markerH = ((trackLen = game.spriteHeight(192)) - 9) - 9;
        int tx0 = GameCanvas.screenWidth - game.spriteWidth(192);
        // ty0 = top of the strip, vertically centered between the top bar and the 14-px text row.
        int ty0 = (GameCanvas.screenHeight - 29 - 14 - markerH) >> 1;
        // baseY = bottom of the strip.
        int baseY = (ty0 += 29) + markerH + 9 + 9;
        int i;

        // Draw the track strip background.
        game.drawSprite(192, tx0, ty0);

        for (i = 0; i < 11; i++) {
            // Skip cars that left the race (onShortcut) or are wrecked, and cars being towed.
            if (game.allCars[i].onShortcut || game.allCars[i].wrecked || game.allCars[i].towedBy != null) continue;
            // racerY = baseY minus the car's normalized progress times markerH.
            int racerY = baseY - (int) ((float) game.allCars[i].node / (game.allCars[i].pathLength - 1) * markerH) - 9;
            // The player style wins over specialMode and damageable. In level types 2 and 4 it also
            // covers the car in slot 0.
            if (game.allCars[i].isPlayer || (game.levelData.kind == 2 && game.allCars[i].slot == 0) || (game.levelData.kind == 4 && game.allCars[i].slot == 0)) {
                // Highlighted marker: sprite 216, placed left of the strip edge.
                int markerX = tx0 + 3 - game.spriteWidth(216);
                game.drawSprite(216, markerX, racerY - (game.spriteHeight(216) >> 1));
                continue;
            }
            int markerX;
            if (game.allCars[i].specialMode) {
                markerX = GameCanvas.screenWidth - game.spriteWidth(212) + 3;
                game.drawSprite(212, markerX, racerY - (game.spriteHeight(212) >> 1));
            } else if (game.allCars[i].damageable) {
                markerX = GameCanvas.screenWidth - game.spriteWidth(224);
                game.drawSprite(224, markerX, racerY - (game.spriteHeight(224) >> 1));
            } else {
                // Default marker: sprite 220.
                markerX = GameCanvas.screenWidth - game.spriteWidth(220) - 3;
                game.drawSprite(220, markerX, racerY - (game.spriteHeight(220) >> 1));
            }
        }
    }

    // Draws the rev gauge at the bottom center: the gauge sprite, a dark wide needle and
    // a colored narrow needle. The color depends on where the rpm lies in the current
    // gear's range; gears 4 and up use white.
    private void drawRevGauge() {
        int screenW = GameCanvas.screenWidth;
        int screenH = GameCanvas.screenHeight;
        int gaugeWidth = game.spriteWidth(240);
        int gaugeHeight = game.spriteHeight(240);
        int gaugeX = (screenW >> 1) - (gaugeWidth >> 1);
        int gaugeY = screenH - 14 - 4 - gaugeHeight;
        game.drawSprite(240, gaugeX, gaugeY);
        int angle = game.rpmGauge - game.rpmJitter;
        // The dark needle spans about 7 degrees around the angle. For example, angle 90 gives 93
        // to 86. Clamping to 0 to 180 keeps it inside the upper half-circle.
        int outerStart = 180 - (angle - 3);
        int outerEnd = 180 - (angle + 4);
        if (outerStart < 0) {
            outerStart = 0;
        }
        if (outerStart > 180) {
            outerStart = 180;
        }
        if (outerEnd < 0) {
            outerEnd = 0;
        }
        if (outerEnd > 180) {
            outerEnd = 180;
        }
        int red = 255;
        int green = 128;
        int blue = 0;
        int gear = game.currentGear;
        // For example, a gear range of 2000 to 6000 gives a step of 1000. Above 5000 is green,
        // above 4000 light green, above 3000 yellow, 2000 to 3000 stays orange, and below 2000 or
        // above 6000 is red. Because the step is integer-divided, rpm just under the real max can
        // still fall in red.
        int step = (game.racers[0].gearRpmMax[gear] - game.racers[0].gearRpmMin[gear]) / 4;
        if (game.racers[0].rpm <= game.racers[0].gearRpmMin[gear] + step * 4) {
            if (game.racers[0].rpm > game.racers[0].gearRpmMin[gear] + step * 3) {
                red = 0;
                green = 255;
                blue = 0;
            } else if (game.racers[0].rpm > game.racers[0].gearRpmMin[gear] + step * 2) {
                red = 192;
                green = 255;
                blue = 128;
            } else if (game.racers[0].rpm > game.racers[0].gearRpmMin[gear] + step * 1) {
                red = 255;
                green = 255;
                blue = 0;
            } else if (game.racers[0].rpm < game.racers[0].gearRpmMin[gear] + step * 0) {
                red = 255;
                green = 0;
                blue = 0;
            }
        } else {
            red = 255;
            green = 0;
            blue = 0;
        }
        // Gears 4 and up turn white whatever the rpm.
        if (game.currentGear >= 4) {
            red = 255;
            green = 255;
            blue = 255;
        }
        // The bounding box is twice the gauge height, so its upper half lines up with the gauge
        // sprite. The dark needle is drawn first so that the narrower colored one stays on top of
        // it.
        game.fillArc(gaugeX, gaugeY, gaugeWidth, gaugeHeight << 1, outerStart, outerEnd, 0);
        // The inner needle spans about 3 degrees. For example, angle 90 gives 91 to 88.
        int innerStart = 180 - (angle - 1);
        int innerEnd = 180 - (angle + 2);
        if (innerStart < 0) {
            innerStart = 0;
        }
        if (innerStart > 180) {
            innerStart = 180;
        }
        if (innerEnd < 0) {
            innerEnd = 0;
        }
        if (innerEnd > 180) {
            innerEnd = 180;
        }
        game.fillArc(gaugeX, gaugeY, gaugeWidth, gaugeHeight << 1, innerStart, innerEnd, red << 16 | green << 8 | blue);
    }

    // Draws the gear shifter at the bottom center: the shifter gate sprite (232) and the
    // knob sprite (236) at one of six positions (three columns, two rows) for the current gear.
    private void drawGearShifter() {
        int screenW = GameCanvas.screenWidth;
        int screenH = GameCanvas.screenHeight;
        int gateHeight = this.game.spriteHeight(232);
        int gateX = (screenW >> 1) - (this.game.spriteWidth(232) >> 1);
        int gateY = screenH - 14 - 4 - gateHeight;
        // Half the knob width is used to center the knob on both axes.
        int knobHalfWidth = this.game.spriteWidth(236) >> 1;
        int centerX = GameCanvas.screenWidth >> 1;
        int halfGate = this.game.spriteWidth(232) >> 1;
        this.game.drawSprite(232, gateX, gateY);
        int knobX = 0;
        int knobY = 0;
        // Even gears sit on the top edge, odd gears on the bottom edge.
        switch (this.game.currentGear) {
            case 0:
            case 2:
            case 4:
                knobY = gateY;
                knobY = knobY - knobHalfWidth;
                break;

            case 1:
            case 3:
            case 5:
                knobY = gateY + gateHeight;
                knobY = knobY - knobHalfWidth;
                break;

            default:
                break;
        }

        // Gears 0-1 use the left column, 2-3 the middle and 4-5 the right.
        switch (this.game.currentGear) {
            case 0:
            case 1:
                knobX = centerX - halfGate;
                knobX = knobX - knobHalfWidth;
                break;

            case 2:
            case 3:
                knobX = centerX;
                knobX = knobX - knobHalfWidth;
                break;

            case 4:
            case 5:
                knobX = centerX + halfGate;
                knobX = knobX - knobHalfWidth;
                break;

            default:
                break;
        }
        this.game.drawSprite(236, knobX, knobY);
    }
}
