package com.ixtatec.fastfurious63d;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas
    implements Runnable
{

    // Key bits: 1/0x40000 up, 2/0x1000000 down, 4/0x100000 left, 8/0x400000 right,
    // 0x80/0x100/0x200000 select, 0x40/0x200 back.
    private void handleInput(int i)
        throws Exception
    {
        // Keys are ignored until credits reaches 400; resetLevel and updatePages set it to 0, and
        // selecting row 0 sets it to 400.
        if(credits < 400)
            return;
        if(game.menuState.screen == 1)
        {
            // The popup screen filters the keys first, and back closes it.
            i = game.popup.filterKeys(i);
            if((i & 0x40) == 64 || (i & 0x200) == 512)
                game.menuState.close();
        } else
        if((i & 0x40) == 64 || (i & 0x200) == 512)
        {
            // Back only records the action; applyPendingState carries it out after drawScreen has
            // drawn the indicator.
            pendingAction = 1;
            hasFocus = false;
            game.cursorY = 0;
        } else
        if(game.menuState.screen != 6 && game.menuState.screen != 7)
        {
            if((i & 0x80) == 128 || (i & 0x100) == 256 || (i & 0x200000) == 0x200000 || (i & 0x200) == 512)
            {
                hasFocus = false;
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
                // The step repeats until canAdvance accepts the index. Moving up is clamped at 0,
                // which canAdvance always accepts, so the upward loop always ends.
                do
                {
                    if(menuPage == 0 ? --itemIndex < 0 : menuPage == 1 && --itemIndex < 0)
                        itemIndex = 0;
                } while(!canAdvance());
                // cursorY, passed to layoutRow, restarts from 0 whenever the selection moves.
                game.cursorY = 0;
            } else
            if((i & 2) == 2 || (i & 0x1000000) == 0x1000000)
            {
                do
                {
                    if(menuPage == 0)
                    {
                        // Page 0 has rows 0 to 5 and page 1 has rows 0 to 1; the index is clamped
                        // to the last row.
                        if(++itemIndex >= 6)
                            itemIndex = 5;
                    } else
                    if(menuPage == 1 && ++itemIndex >= 2)
                        itemIndex = 1;
                } while(!canAdvance());
                game.cursorY = 0;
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
                    game.cursorY = 0;
                }
            } else
            if(((i & 2) == 2 || (i & 0x1000000) == 0x1000000) && itemIndex < 1)
            {
                itemIndex++;
                game.cursorY = 0;
            }
        }
        // This runs after the branches above for every screen. Left or right flips row 2
        // (difficulty2) or row 3 (showHelp) and saves the setting.
        if(menuPage == 0)
        {
            if(itemIndex == 2)
            {
                if((i & 4) == 4 || (i & 0x100000) == 0x100000 || (i & 8) == 8 || (i & 0x400000) == 0x400000)
                {
                    difficulty2 = difficulty2 != 0 ? 0 : 1;
                    setDifficulty(difficulty2);
                    saveSettings();
                    // Switching difficulty2 on also sets visible and state 609, then returns at
                    // once.
                    if(difficulty2 != 0)
                    {
                        visible = true;
                        setStateFlagged(609);
                        return;
                    }
                }
            } else
            if(itemIndex == 3 && ((i & 4) == 4 || (i & 0x100000) == 0x100000 || (i & 8) == 8 || (i & 0x400000) == 0x400000))
            {
                game.showHelp = !game.showHelp;
                saveSettings();
            }
        }
    }

    /**
     * In mode 2 only row 0 is accepted; every index is accepted in the other modes.
     */
    private boolean canAdvance()
    {
        if(mode == 2)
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
        // This runs only after drawScreen has set canRetry, one frame after the pending action was
        // shown.
        if(pendingAction != 0 && canRetry)
        {
            // Back (1) from dialog 6 or 7 returns to screen 0 and stays 1, which skips the select
            // branch below. From page 1 it returns to page 0 on row 4, the row that opens page 1.
            // On page 0 it becomes a select of row 0.
            if(pendingAction == 1)
                if(game.menuState.screen == 6 || game.menuState.screen == 7)
                {
                    game.menuState.screen = 0;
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
                    if(game.menuState.screen == 6)
                    {
                        game.particles.transferAll(0);
                        game.particles.resume();
                        if(itemIndex == 0)
                        {
                            racers[0].progress = 0;
                            boostTimer = 0;
                            spinDirection = 0;
                            repaintNow();
                            menuState.nextMode = menuState.currentMode;
                            setGameMode(4097);
                            game.input.endBonus();
                        } else
                        {
                            itemIndex = 0;
                            menuState.screen = 0;
                        }
                    } else
                    if(game.menuState.screen == 7)
                    {
                        if(itemIndex == 0)
                        {
                            game.input.endBonus();
                            game.particles.clearActive();
                            game.particles.resume();
                            phase = 2;
                            resetState2();
                            setState2(2);
                            nextPhase = 6;
                        } else
                        {
                            // Cancelling dialog 7 leaves the cursor on row 1, the row that opens
                            // it.
                            itemIndex = 1;
                            menuState.screen = 0;
                        }
                    } else
                    if(itemIndex == 0)
                    {
                        // Row 0 resumes play. credits is set to 400 so input is accepted,
                        // particles and input are released, and a sync start is sent.
                        phase = mode;
                        credits = 400;
                        game.particles.resume();
                        game.input.unlock();
                        setDifficulty(difficulty2);
                        sendSyncStart();
                        if(racers[0].place > 2 && racers[0].bonus > 0) { }
                    } else
                    if(itemIndex == 1)
                    {
                        // Row 1 opens dialog 7 except in mode 2.
                        if(mode != 2)
                        {
                            menuState.screen = 7;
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
                        menuState.screen = 6;
                        itemIndex = 0;
                    }
                } else
                if(menuPage == 1)
                    if(itemIndex == 0)
                    {
                        repaintNow();
                        menuState.open(0, false);
                    } else
                    if(itemIndex == 1)
                    {
                        repaintNow();
                        menuState.open(1, false);
                    }
            // Both fields are cleared unconditionally, so each action runs once and the indicator
            // must be drawn again before the next one.
            pendingAction = 0;
            canRetry = false;
        }
    }

    private void drawScreen()
    {
        TextTable i = game.textTable;
        game.menuFont.setColor(0xffffff);
        fillRectColor(0, 0, width, height, 0);
        i.drawBottomBar();
        if(game.menuState.screen == 1)
        {
            game.menuState.paint();
            return;
        }
        setClip(0, 0, width, height);
        if(game.menuState.screen == 6)
        {
            smallFont.drawWrapped(i.strings[54], 0, i.strings[54].length(), width - 24, width >> 1, game.getRowHeight() + 4, 1, 0, -1, -1);
            i.load(2, 1);
            i.load(0, 0);
            int j = spriteHeight(396);
            // The two dialog rows sit above the bottom edge: height minus a 15-pixel margin,
            // sprite 396's height and two row steps (row height + 4). With height 320, sprite
            // height 40 and a row step of 20, the first row is at 225 and the second at 245.
            int k = (height - 15 - j - (game.getRowHeight() + 4)) - (game.getRowHeight() + 4);
            layoutRow(3, k + (game.getRowHeight() + 4) * itemIndex, width - 6, cursorY);
            menuFont.drawString(i.strings[1], 0, i.strings[1].length(), width >> 1, k + (game.menuFont.getGlyphWidth() >> 1) + 3, 5);
            k += game.getRowHeight() + 4;
            menuFont.drawString(i.strings[2], 0, i.strings[2].length(), width >> 1, k + (game.menuFont.getGlyphWidth() >> 1) + 3, 5);
        } else
        if(game.menuState.screen == 7)
        {
            smallFont.drawWrapped(i.strings[53], 0, i.strings[53].length(), width - 24, width >> 1, game.getRowHeight() + 4, 1, 0, -1, -1);
            i.load(2, 1);
            i.load(0, 0);
            int k1 = spriteHeight(396);
            // This uses the same layout as dialog 6.
            int l1 = (height - 15 - k1 - (game.getRowHeight() + 4)) - (game.getRowHeight() + 4);
            layoutRow(3, l1 + (game.getRowHeight() + 4) * itemIndex, width - 6, cursorY);
            menuFont.drawString(i.strings[1], 0, i.strings[1].length(), width >> 1, l1 + (game.menuFont.getGlyphWidth() >> 1) + 3, 5);
            l1 += game.getRowHeight() + 4;
            menuFont.drawString(i.strings[2], 0, i.strings[2].length(), width >> 1, l1 + (game.menuFont.getGlyphWidth() >> 1) + 3, 5);
        } else
        {
            int l = (game.getRowHeight() + 4) >> 1;
            if(menuPage == 0)
            {
                titleFont.drawString(i.strings[48], 0, i.strings[48].length(), width >> 1, l + (game.menuFont.getGlyphWidth() >> 1), 5);
            } else
            {
                titleFont.drawString(i.strings[11], 0, i.strings[11].length(), width >> 1, l + (game.menuFont.getGlyphWidth() >> 1), 5);
            }
            int i1 = l + (game.getRowHeight() + 4);
            // The list starts a row and a half below the title line. With a row step of 20, the
            // title is at 10 and the first row at 40.
            int j1 = i1 + ((game.getRowHeight() + 4) >> 1);
            i.drawBottomBar();
            int k2 = itemIndex;
            // in mode 2 only the first two rows are shown
            if(mode == 2)
                k2 = itemIndex == 0 ? 0 : 1;
            layoutRow(3, j1 + (game.getRowHeight() + 4) * k2, width - 6, cursorY);
            i.load(2, 1);
            if(menuPage == 0)
            {
                menuFont.drawString(i.strings[49], 0, i.strings[49].length(), width >> 1, j1 + (game.menuFont.getGlyphWidth() >> 1) + 3, 5);
                j1 += game.getRowHeight() + 4;
                menuFont.drawString(i.strings[52], 0, i.strings[52].length(), width >> 1, j1 + (game.menuFont.getGlyphWidth() >> 1) + 3, 5);
                j1 += game.getRowHeight() + 4;
                game.blankText = "";
                StringBuffer stringbuffer = new StringBuffer();
                // The label is built as the row text, a space, then the on or off string for the
                // current value.
                game.blankText = stringbuffer.append(game.blankText).append(i.strings[29]).toString();
                stringbuffer = new StringBuffer();
                game.blankText = stringbuffer.append(game.blankText).append(" ").toString();
                if(difficulty2 == 0)
                    game.blankText = new StringBuffer().append(game.blankText).append(i.strings[30]).toString();
                else
                    game.blankText = new StringBuffer().append(game.blankText).append(i.strings[31]).toString();
                menuFont.drawString(blankText, 0, blankText.length(), width >> 1, j1 + (game.menuFont.getGlyphWidth() >> 1) + 3, 5);
                // Side arrows appear only on the selected toggle row and only while bit 9 of
                // credits is set, so they blink every 512 units.
                if(itemIndex == 2 && (credits >> 9 & 1) == 1)
                {
                    drawTextRight(10, j1 + ((game.getRowHeight() + 4) >> 1) - 2);
                    drawTextLeft((width - 10) - 4, j1 + ((game.getRowHeight() + 4) >> 1) - 2);
                }
                j1 += game.getRowHeight() + 4;
                game.blankText = "";
                stringbuffer = new StringBuffer();
                game.blankText = stringbuffer.append(game.blankText).append(i.strings[62]).toString();
                stringbuffer = new StringBuffer();
                game.blankText = stringbuffer.append(game.blankText).append(" ").toString();
                if(game.showHelp)
                    game.blankText = new StringBuffer().append(game.blankText).append(i.strings[64]).toString();
                else
                    game.blankText = new StringBuffer().append(game.blankText).append(i.strings[63]).toString();
                menuFont.drawString(blankText, 0, blankText.length(), width >> 1, j1 + (game.menuFont.getGlyphWidth() >> 1) + 3, 5);
                if(itemIndex == 3 && (credits >> 9 & 1) == 1)
                {
                    drawTextRight(10, j1 + ((game.getRowHeight() + 4) >> 1) - 2);
                    drawTextLeft((width - 10) - 4, j1 + ((game.getRowHeight() + 4) >> 1) - 2);
                }
                j1 += game.getRowHeight() + 4;
                menuFont.drawString(i.strings[11], 0, i.strings[11].length(), width >> 1, j1 + (game.menuFont.getGlyphWidth() >> 1) + 3, 5);
                j1 += game.getRowHeight() + 4;
                menuFont.drawString(i.strings[50], 0, i.strings[50].length(), width >> 1, j1 + (game.menuFont.getGlyphWidth() >> 1) + 3, 5);
                if(itemIndex != 2 && itemIndex != 3)
                    i.load(0, 0);
            } else
            if(menuPage == 1)
            {
                menuFont.drawString(i.strings[35], 0, i.strings[35].length(), width >> 1, j1 + (game.menuFont.getGlyphWidth() >> 1) + 3, 5);
                j1 += game.getRowHeight() + 4;
                menuFont.drawString(i.strings[37], 0, i.strings[37].length(), width >> 1, j1 + (game.menuFont.getGlyphWidth() >> 1) + 3, 5);
                i.load(0, 0);
            }
        }
        // While an action is pending, sprite 604 is drawn centred (width 240 and sprite width 60
        // give x = 90) and canRetry is armed, so applyPendingState runs the action only after this
        // indicator has been painted once.
        if(pendingAction != 0)
        {
            drawSprite(604, width - spriteWidth(604) >> 1, height - spriteHeight(604) >> 1);
            canRetry = true;
        } else
        {
            canRetry = false;
        }
    }

    private void resetLevel(int i)
        throws Exception
    {
        // credits is zeroed so handleInput and handleFlags ignore keys until it reaches 400 again.
        eventFlags = 0;
        credits = 0;
        game.input.lock();
        game.particles.pause();
        canRetry = false;
        pendingAction = 0;
        drawState(612);
        setState(612);
        // Any exception from step 609 is ignored, so the state machine is still stopped and state
        // 612 is set again.
        try
        {
            runStateStep(609);
        }
        catch(Exception exception) { }
        stopStateMachine();
        setState(612);
        // With i == 3 the menu page, row and screen are kept.
        if(i != 3)
        {
            itemIndex = 0;
            menuPage = 0;
            game.menuState.screen = 0;
        }
    }

    private void handleFlags(int i)
        throws Exception
    {
        if(credits < 400)
            return;
        if((i & 0x200) == 512)
        {
            repaintNow();
            requestState();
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
        // Select only sets animLoop; updatePages performs the teardown after updating every page.
        if((i & 0x80) == 128 || (i & 0x100) == 256 || (i & 0x200000) == 0x200000)
        {
            repaintNow();
            animLoop = true;
        }
    }

    private void releasePages(int i)
        throws Exception
    {
        // This clears bit 1 of stateFlags before switching mode, then disposes every opponent and
        // drops the array, so game.opponents must not be used afterwards.
        stateFlags &= ~2;
        repaintNow();
        setGameMode(i);
        for(int j = 0; j < game.pageTotal; j++)
        {
            game.opponents[j].dispose();
            game.opponents[j] = null;
        }

        game.opponents = null;
    }

    private void updatePages(int i)
        throws Exception
    {
        for(int j = 0; j < pageTotal; j++)
            game.opponents[j].update(i);

        // The release comes after the update loop because releasePages nulls game.opponents.
        // credits is zeroed first so input stays ignored.
        if(animLoop)
        {
            credits = 0;
            releasePages(4097);
            animLoop = false;
        }
    }

    private void drawPageArrows()
    {
        TextTable i = game.textTable;
        fillRectColor(0, 0, width, height, 0);
        i.drawBottomBar();
        i.load(0, 0);
        // The title wraps in the width left after both arrow sprites.
        int j = (width - game.spriteWidth(404)) - game.spriteWidth(400);
        titleFont.drawWrapped(i.strings[309], 0, i.strings[309].length(), j, width >> 1, 0, 1, 0, -1, -1);
        if((game.credits >> 9 & 1) == 1)
        {
            // Each arrow is drawn only when a page exists in that direction, and only while bit 9
            // of game.credits is set.
            if(currentPage > 0)
                game.drawSprite(404, 0, 30);
            if(currentPage < pageTotal - 1)
                game.drawSprite(400, width - game.spriteWidth(400), 30);
        }
        game.opponents[currentPage].paint();
    }

    // Layout: six big-endian ints, then seven bytes per entry.
    private int serializeState()
        throws Exception
    {
        // The size is 24 header bytes plus 7 per entry, so countA2 = 10 gives 94 bytes; this is
        // also the return value. The seven arrays must hold at least countA2 entries.
        int i = 24 + countA2 * 7;
        saveBuffer = new byte[i];
        int j = 0;
        int k = levelData.selectedIndex;
        saveBuffer[j++] = (byte)(k >> 24);
        saveBuffer[j++] = (byte)(k >> 16);
        saveBuffer[j++] = (byte)(k >> 8);
        saveBuffer[j++] = (byte)k;
        k = countA2;
        saveBuffer[j++] = (byte)(k >> 24);
        saveBuffer[j++] = (byte)(k >> 16);
        saveBuffer[j++] = (byte)(k >> 8);
        saveBuffer[j++] = (byte)k;
        k = countB2;
        saveBuffer[j++] = (byte)(k >> 24);
        saveBuffer[j++] = (byte)(k >> 16);
        saveBuffer[j++] = (byte)(k >> 8);
        saveBuffer[j++] = (byte)k;
        k = bonusA;
        saveBuffer[j++] = (byte)(k >> 24);
        saveBuffer[j++] = (byte)(k >> 16);
        saveBuffer[j++] = (byte)(k >> 8);
        saveBuffer[j++] = (byte)k;
        k = bonusB;
        saveBuffer[j++] = (byte)(k >> 24);
        saveBuffer[j++] = (byte)(k >> 16);
        saveBuffer[j++] = (byte)(k >> 8);
        saveBuffer[j++] = (byte)k;
        k = bonusC;
        saveBuffer[j++] = (byte)(k >> 24);
        saveBuffer[j++] = (byte)(k >> 16);
        saveBuffer[j++] = (byte)(k >> 8);
        saveBuffer[j++] = (byte)k;
        // Entries are interleaved: entry l takes one byte from each of the seven arrays in order.
        for(int l = 0; l < countA2; l++)
        {
            saveBuffer[j++] = bufferH[l];
            saveBuffer[j++] = bufferI[l];
            saveBuffer[j++] = bufferJ[l];
            saveBuffer[j++] = bufferK[l];
            saveBuffer[j++] = bufferL[l];
            saveBuffer[j++] = bufferM[l];
            saveBuffer[j++] = bufferN[l];
        }

        return i;
    }

    final void deserializeState()
        throws Exception
    {
        int i = 0;
        // Only the lower three bytes are masked with 0xff, since the top byte's sign lands in bit
        // 31 anyway. Header fields are read in write order, so selectedIndex, countA2, countB2,
        // bonusA, bonusB and bonusC land in bonusRank, indexA, maxNitro, indexG, indexH and gear.
        bonusRank = saveBuffer[i++] << 24 | (saveBuffer[i++] & 0xff) << 16 | (saveBuffer[i++] & 0xff) << 8 | saveBuffer[i++] & 0xff;
        indexA = saveBuffer[i++] << 24 | (saveBuffer[i++] & 0xff) << 16 | (saveBuffer[i++] & 0xff) << 8 | saveBuffer[i++] & 0xff;
        maxNitro = saveBuffer[i++] << 24 | (saveBuffer[i++] & 0xff) << 16 | (saveBuffer[i++] & 0xff) << 8 | saveBuffer[i++] & 0xff;
        indexG = saveBuffer[i++] << 24 | (saveBuffer[i++] & 0xff) << 16 | (saveBuffer[i++] & 0xff) << 8 | saveBuffer[i++] & 0xff;
        indexH = saveBuffer[i++] << 24 | (saveBuffer[i++] & 0xff) << 16 | (saveBuffer[i++] & 0xff) << 8 | saveBuffer[i++] & 0xff;
        gear = saveBuffer[i++] << 24 | (saveBuffer[i++] & 0xff) << 16 | (saveBuffer[i++] & 0xff) << 8 | saveBuffer[i++] & 0xff;
        // indexA sets the entry count, so saveBuffer must hold 24 + 7 * indexA bytes, and bufferA
        // to bufferG must hold at least indexA entries.
        for(int j = 0; j < indexA; j++)
        {
            bufferA[j] = saveBuffer[i++];
            bufferB[j] = saveBuffer[i++];
            bufferC[j] = saveBuffer[i++];
            bufferD[j] = saveBuffer[i++];
            bufferE[j] = saveBuffer[i++];
            bufferF[j] = saveBuffer[i++];
            bufferG[j] = saveBuffer[i++];
        }

    }

    final void clearSaveBuffer()
        throws Exception
    {
        if(saveBuffer != null)
        {
            saveBuffer = null;
            saveBuffer = null;
        }
    }

    int values[];
    Image images[] = new Image[43];
    byte soundData[][] = new byte[24][];
    int soundIndex;
    byte soundBuffer[];
    int lastIndex = -1;
    int scratchBuffer[];
    Image spriteImages[] = new Image[43];
    long lastTime;
    boolean paused;
    static int width;
    static int height;
    boolean active;
    boolean finished;
    boolean dirty;
    boolean needsRepaint;
    int clipX;
    int clipY;
    boolean visible;
    int difficulty2;
    boolean showHelp;
    int counter;
    boolean hasFocus;
    int stateFlags;
    int credits;
    boolean hasSave;
    BitmapFont largeFont;
    BitmapFont smallFont;
    BitmapFont menuFont;
    BitmapFont titleFont;
    BitmapFont infoFont;
    BitmapFont hudFont;
    BitmapFont digitFont;
    int loadDelay;
    TextTable textTable;
    MenuState menuState;
    InputController input;
    ParticleSystem particles;
    Camera camera;
    Popup popup;
    GameCanvas game;
    int phase;
    int cheatDelay;
    int carRange;
    int nextPhase;
    int loadCounter;
    boolean animLoop;
    int cursorY;
    boolean canRetry;
    int pendingAction;
    int mode;
    int eventFlags;
    int boostTimer;
    int spinDirection;
    int bonusRank;
    byte bufferA[];
    byte bufferB[];
    byte bufferC[];
    byte bufferD[];
    byte bufferE[];
    byte bufferF[];
    byte bufferG[];
    int indexA;
    int indexG;
    int indexH;
    int gear;
    byte bufferH[];
    byte bufferI[];
    byte bufferJ[];
    byte bufferK[];
    byte bufferL[];
    byte bufferM[];
    byte bufferN[];
    int countA2;
    int countB2;
    int bonusA;
    int bonusB;
    int bonusC;
    int maxNitro;
    byte saveBuffer[];
    LevelData levelData;
    int currentPage;
    int pageTotal;
    Racer racers[];
    int itemIndex;
    int menuPage;
    String blankText = "";
}
