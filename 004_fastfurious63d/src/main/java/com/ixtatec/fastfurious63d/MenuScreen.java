package com.ixtatec.fastfurious63d;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

/**
 * Front-end menu screen. It runs the loading stages and the title screen, then every menu and
 * online page, the confirm dialog and message panel, the help view, and the 3D backdrop with its
 * eased camera.
 */
final class MenuScreen
{

    private GameCanvas game;
    private int scrollX;
    private String infoText;
    int slot;
    private int savedSlot;
    private int listIndex;
    int levelIndex;
    int selectedItem;
    private int focusedLevel;
    boolean inPicker;
    boolean exitRequested;
    /**
     * 0 shows menus, 1 the help view, 4 the full-screen two-option dialog and 5 the message panel.
     * savedState keeps the value that was in force when a dialog opened.
     */
    byte state;
    private byte savedState;
    private int messageId;
    private int optionIndex;
    private int buttonCount;
    private boolean busy;
    private boolean initialized;
    /**
     * -1 means loading has not begun, 0 to 9 are loading steps taken one per update, 10 is the
     * title screen waiting for a key or a timeout, and 11 is the interactive menus.
     */
    private int stage;
    /**
     * Running sum of every update delta. pauseUntil is measured against it.
     */
    private int frameCount;
    private int pauseUntil;
    /**
     * dirty asks for the preview car of focusedLevel to be reloaded. drawFlag is set by paint once
     * the loading image has been drawn, and update only reloads after that.
     */
    private boolean dirty;
    private boolean drawFlag;
    private int animAngle;
    private int lineHeight;
    private int firstVisible;
    private int titleKey;
    private boolean hasShownMessage;
    private boolean queuedBack;
    private boolean skipRequested;
    private boolean hintShown;
    /**
     * Holds a line count from countLines, not pixels. scrollOffset and pageRowHeight count lines
     * too.
     */
    private int textWidth;
    private int scrollOffset;
    private int pageRowHeight;
    private String messageText;
    private int backColor;
    private int textColor;
    private int margin;
    private int panelWidth;
    private int panelHeight;
    private int barHeight;
    private int panelY;
    private int panelX;
    private int rowHeight;
    /**
     * Camera position is in 1/256 scene units and the rotations are in degrees. update eases each
     * value toward its *Target field.
     */
    private int camX;
    private int camY;
    private int camZ;
    private int camXTarget;
    private int camYTarget;
    private int camZTarget;
    private int rotX;
    private int rotXTarget;
    private int rotY;
    private int rotYTarget;
    private int spin;
    private Mesh menuMeshes[] = null;
    private Mesh planeMesh;
    private Transform sceneTransform = new Transform();
    SequenceStep mainItems[];
    Sequence mainMenu;
    private SequenceStep infoItems[];
    private Sequence infoMenu;
    private SequenceStep levelItems[];
    private Sequence levelMenu;
    private SequenceStep pickerItems[];
    Sequence pickerMenu;
    private SequenceStep pickerSlotItems[];
    Sequence pickerSlotMenu;
    private SequenceStep rangeItems[];
    Sequence rangeMenu;
    private SequenceStep backItems[];
    Sequence backMenu;
    public SequenceStep extraItems[];
    public Sequence extraMenu;
    private SequenceStep confirmItems[];
    private Sequence confirmMenu;
    private SequenceStep settingsItems[];
    private Sequence settingsMenu;
    private SequenceStep toolbarItems[];
    private Sequence toolbarMenu;
    private SequenceStep playItems[];
    private Sequence playMenu;
    private SequenceStep gridItems[];
    private Sequence gridMenu;
    private SequenceStep subItems[];
    private Sequence subMenu;
    private SequenceStep loadItems[];
    private Sequence loadMenu;
    private SequenceStep uploadItems[];
    private SequenceStep exitItems[];
    Sequence exitMenu;
    private SequenceStep drawerItems[];
    private Sequence drawerMenu;
    private SequenceStep dialogItems[];
    Sequence dialogMenu;
    private SequenceStep quitItems[];
    Sequence quitMenu;
    /**
     * returnMenu decides which menu loading stage 8 lands on. Null means mainMenu.
     */
    Sequence current;
    Sequence returnMenu;
    /**
     * Slot 0 previews focusedLevel. Slots 1 and 2 are the fixed cars of the main-menu scene.
     */
    private CarModel carModels[];
    CarAppManager garage;

    public MenuScreen(GameCanvas game)
    {
        this.game = game;
    }

    /**
     * Moves the car preview to a level; anything outside 0..35 falls back to 0. Refocusing the
     * level already shown changes nothing.
     */
    final void focusLevel(int level)
    {
        if(level < 0 || level >= 36)
            level = 0;
        if(level != focusedLevel)
        {
            game.scene.carPreview.reset();
            // Pushes the reload 1000 delta units ahead, so flicking through levels loads no model
            // per step. Each further change restarts the wait.
            pauseUntil = frameCount + 1000;
            dirty = true;
            focusedLevel = level;
        }
    }

    /**
     * Runs the focused item's action. The chains are not all exclusive: action 2 goes back and
     * still reaches later checks. career.started is cleared for every action. The submenu opens
     * last unless an early return or openSubmenu prevents it.
     */
    private void activateItem()
    {
        SequenceStep item = current.items[current.cursor];
        int action = item.action;
        boolean openSubmenu = true;
        game.idleTime = 0;
        game.cursorTimer = 0;
        if(action == 1)
        {
            game.resetInput();
            showConfirm(5, 45, true);
        } else
        if(action == 2)
            goBack();
        if(action == 41)
        {
            game.online.requestPage(item.param);
        } else
        if(action == 44)
        {
            game.online.requestMessage();
        } else
        if(action == 43)
        {
            // On type 40 pages activation does nothing while the player has no rank.
            if(current.type == 40 && game.online.playerRank == 0)
                return;
            // Entries with param 0 need a login; a failed login returns to the parent menu.
            if(item.param == 0 && !game.online.login(false))
            {
                setMenu(current.parent);
                return;
            }
        } else
        if(action == 40)
        {
            if(current.items[current.cursor].submenu == dialogMenu)
            {
                // Loads the board of the car in slot. On failure the parent menu comes back with
                // text 334 in a popup.
                if(!game.online.loadBoard(true, game.online.boardIds[slot]))
                {
                    setMenu(current.parent);
                    Widget popup = new Widget(game);
                    popup.setContent(new ScrollView(game, new TextItem(game, game.smallFont, game.texts.strings[334])));
                    game.popups.show(popup, -1);
                    return;
                }
                // This hint is shown once ever; the flag is persisted at once.
                if(!game.save.onlineHintShown)
                {
                    Widget popup = new Widget(game);
                    popup.setContent(new ScrollView(game, new TextItem(game, game.smallFont, game.texts.strings[385])));
                    game.popups.show(popup, -1);
                    game.save.onlineHintShown = true;
                    game.save.store();
                }
            }
            // The leaderboard highlight starts on the first row.
            listIndex = 0;
        } else
        if(action == 47)
        {
            // Ignored unless a connection is up and has not failed.
            if(!game.online.connected || game.online.failed)
                return;
            game.onlineFlags = 0;
            if(game.online.entryCount != 0)
            {
                // entries are "track,ghost"
                String entry = game.online.entries[listIndex].trim();
                // A missing comma trips the assertion. A non-numeric track part makes parseInt
                // throw NumberFormatException.
                int comma = entry.indexOf(',');
                GameCanvas.assertTrue(comma != -1, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\menu_share.hpp", 183, game);
                int track = Integer.parseInt(entry.substring(0, comma));
                game.online.ghostId = entry.substring(comma + 1);
                game.career.onlineRace = true;
                // The downloaded track becomes the chosen one, and onlineFlags bits 1 and 2 are
                // both set.
                selectedItem = track;
                game.career.raceMode = 4;
                focusLevel(selectedItem);
                game.onlineFlags |= 1;
                game.onlineFlags |= 2;
            } else
            {
                // An empty board leaves no track chosen. With selectedItem at -1, drawScreen draws
                // no frame for it, and only bit 2 is set.
                selectedItem = -1;
                focusLevel(levelIndex);
                game.onlineFlags |= 2;
                game.resetRaceState();
            }
            // Both paths end by selecting the current slot's car.
            game.career.selectCar(slot, true);
        } else
        if(action == 45)
            game.online.requestNews();
        if(action == 14)
            showConfirm(3, 33, true);
        if(action == 13)
            showConfirm(4, 154, true);
        if(action == 11)
        {
            game.resetInput();
            showHelp(item.param, false);
        }
        if(action == 0x20000)
            showConfirm(2, 239, true);
        // Rebuilds the award list as one list box with 24 rows: a name from text 251 onward, a
        // spacer, then icon 328 if the award's flag bit 1 is set, otherwise a blank cell.
        if(action == 22)
        {
            game.listBoxes = null;
            int awardsHeight = game.awardPanel.height();
            // The list starts below the title and award panel and keeps 15 pixels above and below.
            // With a 320 screen, a title 20 high and awards 40 high, top is 75 and the height is
            // 215.
            int top = game.largeFont.height() + 15 + awardsHeight;
            int listHeight = GameCanvas.screenHeight - top - 15 - 15;
            game.listBoxCount = 1;
            game.listBoxes = new Opponent[game.listBoxCount];
            for(int i = 0; i < game.listBoxCount; i++)
            {
                // -20 restarts the description ticker just off its starting edge.
                scrollX = -20;
                game.listBoxes[i] = new Opponent(game);
                game.listBoxes[i].setPosition(0, top);
                game.listBoxes[i].setSize(GameCanvas.screenWidth, listHeight);
                Opponent created = game.listBoxes[i];
                created.selectable = true;
                if(created.selectable)
                    created.canScrollDown = true;
                game.listBoxes[i].setRowCapacity(24);
            }

            ScoringSystem panel = game.awardPanel;
            Opponent list = game.listBoxes[0];
            GameText panelTexts = panel.game.texts;
            for(int i = 0; i < 24; i++)
            {
                DisplayTable row = new DisplayTable(panel.game);
                row.setStyle(2);
                panel.game.textBuffer = "";
                panel.game.textBuffer += panelTexts.strings[i + 251];
                row.addCell(1, panel.game.textBuffer, -1);
                panel.game.textBuffer = "";
                panel.game.textBuffer += "    ";
                row.addCell(1, panel.game.textBuffer, -1);
                if((panel.entries[i].flags & 1) != 0)
                {
                    row.addCell(3, null, 328);
                } else
                {
                    panel.game.textBuffer = "";
                    panel.game.textBuffer += " ";
                    row.addCell(1, panel.game.textBuffer, -1);
                }
                list.addRow(row);
            }

            // The ticker starts on the first award's description, matching the list's first row.
            infoText = game.texts.strings[game.awardPanel.entries[0].descriptionId];
        }
        game.career.started = false;
        if(action == 5)
        {
            inPicker = false;
            game.inRace = false;
            game.career.selectCar(slot, false);
        } else
        if(action == 6)
        {
            // The chosen setup row is kept in savedSlot and applied at once.
            savedSlot = current.cursor;
            game.career.selectSetup(savedSlot);
        } else
        if(action == 19)
            game.career.setRaceType(1, levelIndex);
        else
        if(action == 18)
        {
            int track;
            // A free pick uses selectedItem as the track itself. Otherwise it indexes the list
            // from trackAt(1, ...).
            if(game.career.isFreePick())
                track = selectedItem;
            else
                track = game.career.trackAt(1, selectedItem);
            game.career.setRaceType(2, track);
        } else
        if(action == 21)
            game.career.setRaceType(3, game.career.trackAt(0, selectedItem));
        else
        if(action == 20)
            focusLevel(levelIndex);
        else
        if(action == 7)
        {
            // Career returns to backMenu after loading. The camera and its targets are set alike,
            // so no easing is seen.
            returnMenu = backMenu;
            if(!game.save.careerHintShown)
            {
                Widget popup = new Widget(game);
                popup.setContent(new ScrollView(game, new TextItem(game, game.smallFont, game.texts.strings[195])));
                game.popups.show(popup, -1);
                game.save.careerHintShown = true;
                game.save.store();
            }
            camX = -200;
            camY = -340;
            camZ = 320;
            rotX = 16;
            rotY = 176;
            camXTarget = -200;
            camYTarget = -340;
            camZTarget = 320;
            rotXTarget = 16;
            rotYTarget = 176;
        } else
        if(action == 10)
        {
            returnMenu = mainMenu;
            game.career.prepareQuickRace();
            // The quick race does not open the item's submenu; returnMenu brings mainMenu back
            // after the race.
            openSubmenu = false;
        } else
        if(item.submenu == playMenu)
            returnMenu = playMenu;
        if(item.submenu != null && openSubmenu)
        {
            // The parent is set when the menu opens, so goBack returns to whichever menu opened
            // it. One menu can be reached from several places.
            item.submenu.parent = current;
            setMenu(item.submenu);
        }
    }

    /**
     * Steps back to the parent menu, or asks to quit (dialog 5, text 45) when there is none.
     */
    private void goBack()
    {
        game.idleTime = 0;
        game.cursorTimer = 0;
        if(current.parent != null)
        {
            if(state == 2)
                state = 0;
            // Returning to the track list refocuses the preview on the track picked there, taken
            // directly or through trackAt(1, ...).
            if(current.parent == pickerSlotMenu)
                if(inPicker)
                    focusLevel(selectedItem);
                else
                    focusLevel(game.career.trackAt(1, selectedItem));
            setMenu(current.parent);
            // Delays the preview reload, as focusLevel does.
            pauseUntil = frameCount + 1000;
            return;
        }
        showConfirm(5, 45, true);
    }

    private void clearHint()
    {
        if(game.online.hintPending)
            game.online.hintPending = false;
    }

    /**
     * Handles game events. 11 saves and switches state. The first 15 sets secretFound. 16 is
     * ignored. 24 queues a notice that update shows later. 0 unlocks levels and cars. 1 unlocks
     * all 36 levels. 23 shows text 74.
     */
    final void onEvent(int event)
    {
        if(event == 11)
        {
            game.save.store();
            game.resetInput();
            game.setState(0x4000);
            return;
        }
        if(event == 15)
        {
            if(!game.save.secretFound)
            {
                game.save.secretFound = true;
                return;
            }
        } else
        if(event != 16)
        {
            if(event == 24)
            {
                game.pendingNotice = true;
                return;
            }
            if(event == 0)
            {
                game.save.secretFound = true;
                game.save.allUnlocked = true;
                // Marks the first 35 level flags and ORs 0x80000007 into each of the 9 car flags.
                for(int i = 0; i < 35; i++)
                    game.save.levelFlags[i] = 1;

                for(int i = 0; i < 9; i++)
                    game.save.carFlags[i] |= 0x80000007;

                if(!game.save.allUnlocked)
                {
                    Widget popup = new Widget(game);
                    popup.setContent(new ScrollView(game, new TextItem(game, game.smallFont, game.texts.strings[194])));
                    game.popups.show(popup, -1);
                    game.save.allUnlocked = true;
                    game.save.store();
                    return;
                }
            } else
            {
                if(event == 1)
                {
                    for(int i = 0; i < 36; i++)
                        game.save.unlockLevel(i);

                    // completionShown stops loading stage 0 from showing the completion popup a
                    // second time.
                    game.save.completionShown = true;
                    Widget popup = new Widget(game);
                    popup.setContent(new ScrollView(game, new TextItem(game, game.smallFont, game.texts.strings[152])));
                    game.popups.show(popup, -1);
                    return;
                }
                if(event == 23)
                {
                    GameCanvas.assertTrue(false, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\menu_share.hpp", 1086, game);
                    Widget popup = new Widget(game);
                    popup.setContent(new ScrollView(game, new TextItem(game, game.smallFont, game.texts.strings[74])));
                    game.popups.show(popup, -1);
                }
            }
        }
    }

    /**
     * Draws a line across 74% of the width with one icon for each of the 9 cars: 368 for the slot,
     * 364 for other unlocked cars, 360 for locked ones. Returns the y just below the icons.
     */
    private int drawSlotBar(int y)
    {
        int iconWidth = game.imageWidth(364);
        int iconHeight = game.imageHeight(364);
        int width = GameCanvas.screenWidth;
        int centerX = GameCanvas.screenWidth >> 1;
        game.smallFont.height();
        int barWidth = width * 74 / 100;
        game.drawLine(centerX - (barWidth >> 1), y + (iconHeight >> 1), centerX - (barWidth >> 1) + barWidth - (iconWidth >> 1), y + (iconHeight >> 1), 0xffffff);
        // Eight steps between nine icons put the first and last at the line ends. Width 240 gives
        // a bar of 177 and a step of 22, so the icons span 176.
        int step = barWidth / 8;
        int x = centerX - (barWidth >> 1) - (iconHeight >> 1) + 2;
        for(int car = 0; car < 9; car++)
        {
            if(game.save.isCarUnlocked(car))
            {
                if(car == slot)
                    game.drawImage(368, x, y);
                else
                    game.drawImage(364, x, y);
            } else
            {
                game.drawImage(360, x, y);
            }
            x += step;
        }

        return y + iconHeight + 2;
    }

    /**
     * Draws ten leaderboard rows or a status text. Flag 1 adds the player's rank line, 2 outlines
     * row listIndex, and 4 formats times instead of showing raw values.
     */
    private void drawSaveSlots(int y, int flags)
    {
        GameText texts = game.texts;
        int centerX = GameCanvas.screenWidth >> 1;
        int centerY = GameCanvas.screenHeight >> 1;
        int rank = 0;
        if(game.online.connected && !game.online.failed)
        {
            int shown = 0;
            int lineH = game.smallFont.height();
            int timeX = GameCanvas.screenWidth - 64;
            if(game.online.entryCount > 0)
            {
                for(int row = 0; row < 10; row++)
                {
                    String rankText = new String("");
                    String timeText = new String("");
                    boolean local = false;
                    if(row < game.online.entryCount && game.online.names[row] != null)
                    {
                        String name = game.online.fitName(game.online.names[row], 32, timeX);
                        String rankLabel = rankText + game.online.ranks[row];
                        rank = game.online.ranks[row];
                        game.formatTime((int)game.online.times[row]);
                        String time;
                        if((flags & 4) != 0)
                            time = timeText + game.textBuffer;
                        else
                            time = timeText + (int)game.online.times[row];
                        if(game.online.playerRank == game.online.ranks[row] && game.online.isLocalPlayer(game.online.names[row]))
                            local = true;
                        // The local player's own row gets a green band behind it.
                        if(local)
                            game.fillRect(0, y - (lineH >> 1), GameCanvas.screenWidth, lineH, 0x8000);
                        if((flags & 2) != 0 && listIndex == row)
                            game.drawRect(0, y - (lineH >> 1), GameCanvas.screenWidth, lineH, 0xff9f00);
                        shown++;
                        game.smallFont.drawString(rankLabel, 0, rankLabel.length(), 8, y, 4);
                        game.smallFont.drawString(name, 0, name.length(), 32, y, 4);
                        game.smallFont.drawString(time, 0, time.length(), timeX, y, 4);
                        y += lineH;
                    } else
                    {
                        // A highlight past the loaded entries is pulled back onto the last one.
                        if(listIndex == row)
                            listIndex = game.online.entryCount - 1;
                        String empty = new String("");
                        // Empty rows keep counting from the last real rank. Seven entries ranked
                        // 41..47 leave rows labelled 48, 49 and 50.
                        String rankLabel = empty + ++rank;
                        game.smallFont.drawString(rankLabel, 0, rankLabel.length(), 8, y, 4);
                        game.smallFont.drawString("-", 0, "-".length(), 32, y, 4);
                        String time;
                        if((flags & 4) != 0)
                        {
                            game.formatTime(0);
                            time = timeText + game.textBuffer;
                        } else
                        {
                            time = timeText + "-";
                        }
                        game.smallFont.drawString(time, 0, time.length(), timeX, y, 4);
                        y += lineH;
                    }
                }

            }
            if((flags & 1) != 0)
            {
                if(game.online.playerRank == 0)
                {
                    game.textFont.drawWrapped(texts.strings[347], 0, texts.strings[347].length(), GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, y - 12, 1, 0, -1, -1);
                } else
                {
                    String rankValue = new String("") + game.online.playerRank;
                    String label = new String(texts.strings[346]) + " " + rankValue;
                    game.textFont.drawWrapped(label, 0, label.length(), GameCanvas.screenWidth - 16, centerX, y - 7, 1, 0, -1, -1);
                }
            }
            // Nothing listed means the board is empty, and text 344 says so.
            if(shown == 0)
            {
                String text = new String(texts.strings[344]);
                game.textFont.drawWrapped(text, 0, text.length(), GameCanvas.screenWidth - 16, centerX, centerY - game.menuFont.height(), 1, 0, -1, -1);
            }
            return;
        }
        // No connection: text 375 if online is unsupported, 334 if it failed, otherwise 335 while
        // connecting.
        if(!game.online.supported)
        {
            game.textFont.drawString(texts.strings[375], 0, texts.strings[375].length(), centerX, centerY, 1);
            return;
        }
        if(game.online.failed)
        {
            game.textFont.drawString(texts.strings[334], 0, texts.strings[334].length(), centerX, centerY, 1);
            return;
        }
        game.textFont.drawString(texts.strings[335], 0, texts.strings[335].length(), centerX, centerY, 1);
    }

    /**
     * Draws the menu title and, on type 4 pickers, the class name, level name and stats pad with
     * its diamond.
     */
    private void drawScreen()
    {
        GameText texts = game.texts;
        game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int titleId = -1;
        if(current != mainMenu && current != settingsMenu && current != toolbarMenu)
        {
            if(current == playMenu)
                titleId = 314;
            else
            if(current == gridMenu)
                titleId = 372;
            else
            if(current == loadMenu)
                titleId = 454;
        } else
        {
            game.drawImage(376, GameCanvas.screenWidth - game.imageWidth(376) >> 1, 15);
        }
        if(titleId >= 0)
            game.largeFont.drawString(texts.strings[titleId], 0, texts.strings[titleId].length(), GameCanvas.screenWidth >> 1, 10, 1);
        if(current.type == 4)
        {
            texts.resetSoftKeys();
            CarData config = garage.config(focusedLevel);
            game.largeFont.drawString(texts.strings[97 + config.classId], 0, texts.strings[97 + config.classId].length(), GameCanvas.screenWidth >> 1, 0, 1);
            int nameY = 2 + (game.textFont.height() + 2);
            game.smallFont.drawString(texts.strings[196 + focusedLevel], 0, texts.strings[196 + focusedLevel].length(), GameCanvas.screenWidth >> 1, nameY, 1);
            int rows = current.count >= current.visibleRows ? current.visibleRows : current.count;
            int padHeight = game.imageHeight(428);
            int labelHeight = game.smallFont.height() + 4;
            // The pad sits just above the menu rows. A 320 screen, rows 16 high, one row, a pad 40
            // high and labels 14 high give y 320-15-20-40-14 = 231.
            int padY = GameCanvas.screenHeight - 15 - (game.menuRowHeight() + 4) * rows - padHeight - labelHeight;
            game.drawImage(428, (GameCanvas.screenWidth >> 1) - (game.imageWidth(428) >> 1), padY);
            // These four labels must match drawFrame's axes: engine up, tire left, body down,
            // boost right.
            game.smallFont.drawString(texts.strings[18], 0, texts.strings[18].length(), GameCanvas.screenWidth >> 1, padY, 9);
            game.smallFont.drawString(texts.strings[19], 0, texts.strings[19].length(), GameCanvas.screenWidth >> 1, padY + game.imageHeight(428), 1);
            game.smallFont.drawString(texts.strings[20], 0, texts.strings[20].length(), (GameCanvas.screenWidth >> 1) - (game.imageWidth(428) >> 1) - 2, padY + (game.imageHeight(428) >> 1), 6);
            game.smallFont.drawString(texts.strings[21], 0, texts.strings[21].length(), (GameCanvas.screenWidth >> 1) + (game.imageWidth(428) >> 1) + 2, padY + (game.imageHeight(428) >> 1), 4);
            int quarter = GameCanvas.screenHeight - 14 >> 2;
            int arrowY = quarter + (quarter >> 1) - (game.imageHeight(400) >> 1);
            if(current == pickerMenu || current == confirmMenu)
            {
                int unlocked = game.save.unlockedCount();
                // The arrows blink with bit 9 of idleTime, about 512 units on and 512 off, and
                // only when there is more than one level to cycle.
                if(unlocked > 1 && (game.idleTime >> 9 & 1) != 0)
                {
                    game.drawImage(400, 4, arrowY);
                    game.drawImage(396, GameCanvas.screenWidth - game.imageWidth(396) - 4, arrowY);
                }
                // position of the current level among the unlocked ones
                GameProfile save = game.save;
                int count = 0;
                int position = -1;
                // Counts the level's position among unlocked levels, shown as "3/12". A locked
                // levelIndex leaves it at -1.
                for(int level = 0; level < 36; level++)
                    if(save.isLevelUnlocked(level))
                    {
                        count++;
                        if(level == levelIndex)
                        {
                            position = count;
                            break;
                        }
                    }

                game.textBuffer = "";
                game.textBuffer += position;
                game.textBuffer += "/";
                game.textBuffer += unlocked;
                game.smallFont.drawString(game.textBuffer, 0, game.textBuffer.length(), 0, 20 + game.imageHeight(400), 0);
                // The track picked earlier is outlined in magenta and the focused one in cyan, so
                // both can be compared.
                if(inPicker)
                {
                    if(selectedItem >= 0)
                        drawFrame(selectedItem, 0xff00ff);
                } else
                if(game.career.onlineRace)
                    drawFrame(game.career.trackAt(1, selectedItem), 0xff00ff);
                drawFrame(focusedLevel, 0xffff);
                return;
            }
            if(current == rangeMenu)
            {
                int count = game.career.trackCount(0);
                if(count > 1)
                {
                    if((game.idleTime >> 9 & 1) != 0)
                    {
                        game.drawImage(400, 4, arrowY);
                        game.drawImage(396, GameCanvas.screenWidth - game.imageWidth(396) - 4, arrowY);
                    }
                    game.textBuffer = "";
                    game.textBuffer += selectedItem + 1;
                    game.textBuffer += "/";
                    game.textBuffer += count;
                    game.smallFont.drawString(game.textBuffer, 0, game.textBuffer.length(), 0, 20 + game.imageHeight(400), 0);
                }
                drawFrame(focusedLevel, 0xffff00);
                return;
            }
            if(current == pickerSlotMenu)
            {
                int count = game.career.trackCount(1);
                if(count > 1)
                {
                    if((game.idleTime >> 9 & 1) != 0)
                    {
                        game.drawImage(400, 4, arrowY);
                        game.drawImage(396, GameCanvas.screenWidth - game.imageWidth(396) - 4, arrowY);
                    }
                    game.textBuffer = "";
                    game.textBuffer += selectedItem + 1;
                    game.textBuffer += "/";
                    game.textBuffer += count;
                    game.smallFont.drawString(game.textBuffer, 0, game.textBuffer.length(), 0, 20 + game.imageHeight(400), 0);
                }
                drawFrame(focusedLevel, 0xff00ff);
            }
        }
    }

    /**
     * Opens the full-screen two-option dialog. id picks what the first option does in handleKeys:
     * 1 online registration, 2 more games, 3 save reset, 4 language, 5 quit.
     */
    private void showConfirm(int id, int textId, boolean modal)
    {
        GameText texts = game.texts;
        messageId = id;
        savedState = state;
        state = 4;
        optionIndex = 0;
        messageText = texts.strings[textId];
        textWidth = game.textFont.countLines(texts.strings[textId], 0, texts.strings[textId].length(), GameCanvas.screenWidth - margin * 3, panelY + 5, 1, 0);
        scrollOffset = 0;
        pageRowHeight = rowHeight;
    }

    /**
     * Switches menus with the cursor on the first row. The collection request runs first so the
     * previous screen's garbage is freed before anything new is built.
     */
    private void setMenu(Sequence menu)
    {
        System.gc();
        current = menu;
        current.cursor = 0;
        firstVisible = 0;
        if(menu == gridMenu)
        {
            current.cursor = 0;
            firstVisible = 1;
        }
        // enabledCount counts only items that are not hidden.
        current.enabledCount = 0;
        for(int i = 0; i < current.count; i++)
            if(!current.items[i].hidden)
                current.enabledCount++;

    }

    /**
     * Rebuilds every menu. Menu takes (text id, items, count, type), and the type drives update,
     * paint and handleKeys. MenuItem takes (text id, action, param, submenu).
     */
    final void setup()
    {
        stage = -1;
        backColor = 0xffffff;
        textColor = 0x808080;
        initialized = false;
        hasShownMessage = false;
        state = 0;
        slot = game.save.lastCar();
        savedSlot = 0;
        skipRequested = false;
        returnMenu = null;
        garage = new CarAppManager(game, game.renderer);
        game.helpView = null;
        // A menu must be built before any item that opens it: pickerMenu before pickerSlotItems,
        // drawerMenu before gridItems, gridMenu, loadMenu and subMenu before playItems, and
        // playMenu before mainItems.
        pickerItems = new SequenceStep[1];
        pickerItems[0] = new SequenceStep(91, 19, -1, null);
        pickerMenu = new Sequence(91, pickerItems, 1, 4);
        pickerSlotItems = new SequenceStep[1];
        pickerSlotItems[0] = new SequenceStep(92, 18, -1, pickerMenu);
        pickerSlotMenu = new Sequence(92, pickerSlotItems, 1, 4);
        rangeItems = new SequenceStep[1];
        rangeItems[0] = new SequenceStep(93, 21, -1, null);
        rangeMenu = new Sequence(93, rangeItems, 1, 4);
        backItems = new SequenceStep[1];
        backItems[0] = new SequenceStep(13, 5, -1, null);
        backMenu = new Sequence(13, backItems, 1, 5);
        extraItems = null;
        extraMenu = null;
        infoItems = new SequenceStep[1];
        infoItems[0] = new SequenceStep(0, 0, -1, null);
        infoMenu = new Sequence(90, infoItems, 1, 8);
        infoMenu.textOnly = true;
        confirmItems = new SequenceStep[1];
        confirmItems[0] = new SequenceStep(0, 0, -1, null);
        confirmMenu = new Sequence(6, confirmItems, 1, 4);
        confirmMenu.textOnly = true;
        int languageCount = game.texts.languageCount;
        levelItems = new SequenceStep[languageCount];
        for(int i = 0; i < languageCount; i++)
            levelItems[i] = new SequenceStep(game.texts.languages[i].nameId, 13, i, null);

        levelMenu = new Sequence(23, levelItems, languageCount, 0);
        settingsItems = new SequenceStep[4];
        settingsItems[0] = new SequenceStep(66, 12, 0, null);
        settingsItems[1] = new SequenceStep(62, 17, 0, null);
        settingsItems[2] = new SequenceStep(96, 14, 0, null);
        settingsItems[3] = new SequenceStep(23, 0, 0, levelMenu);
        // The language entry is hidden unless at least two languages exist.
        settingsItems[3].hidden = levelMenu.count < 2;
        settingsMenu = new Sequence(9, settingsItems, 4, 2);
        toolbarItems = new SequenceStep[4];
        toolbarItems[0] = new SequenceStep(35, 11, 0, null);
        toolbarItems[1] = new SequenceStep(37, 11, 1, null);
        toolbarItems[2] = new SequenceStep(38, 11, 2, null);
        toolbarItems[3] = new SequenceStep(39, 11, 3, null);
        toolbarMenu = new Sequence(10, toolbarItems, 4, 3);
        quitItems = new SequenceStep[1];
        quitItems[0] = new SequenceStep(335, 48, 0, null);
        quitMenu = new Sequence(372, quitItems, 1, 47);
        quitMenu.textOnly = true;
        drawerItems = new SequenceStep[1];
        drawerItems[0] = new SequenceStep(374, 40, 0, null);
        drawerMenu = new Sequence(372, drawerItems, 1, 42);
        uploadItems = new SequenceStep[1];
        uploadItems[0] = new SequenceStep(374, 0, 0, null);
        new Sequence(377, uploadItems, 1, 41);
        loadItems = new SequenceStep[1];
        loadItems[0] = new SequenceStep(374, 43, 1, null);
        loadMenu = new Sequence(378, loadItems, 1, 40);
        exitItems = new SequenceStep[1];
        exitItems[0] = new SequenceStep(374, 42, 1, null);
        exitMenu = new Sequence(378, exitItems, 1, 45);
        dialogItems = new SequenceStep[1];
        dialogItems[0] = new SequenceStep(382, 47, 1, pickerMenu);
        dialogMenu = new Sequence(378, dialogItems, 1, 46);
        gridItems = new SequenceStep[10];
        // Mode 1 gets five board entries and modes 2 and 3 get ten. With any other mode gridMenu
        // is not assigned here.
        if(game.online.mode == 1)
        {
            gridItems[0] = new SequenceStep(320, 41, 5, drawerMenu);
            gridItems[1] = new SequenceStep(319, 41, 4, drawerMenu);
            gridItems[2] = new SequenceStep(318, 41, 3, drawerMenu);
            gridItems[3] = new SequenceStep(317, 41, 2, drawerMenu);
            gridItems[4] = new SequenceStep(316, 41, 1, drawerMenu);
            gridMenu = new Sequence(372, gridItems, 5, 0);
        } else
        if(game.online.mode == 2 || game.online.mode == 3)
        {
            gridItems[0] = new SequenceStep(364, 41, 10, drawerMenu);
            gridItems[1] = new SequenceStep(363, 41, 9, drawerMenu);
            gridItems[2] = new SequenceStep(362, 41, 8, drawerMenu);
            gridItems[3] = new SequenceStep(361, 41, 7, drawerMenu);
            gridItems[4] = new SequenceStep(360, 41, 6, drawerMenu);
            gridItems[5] = new SequenceStep(359, 41, 5, drawerMenu);
            gridItems[6] = new SequenceStep(358, 41, 4, drawerMenu);
            gridItems[7] = new SequenceStep(357, 41, 3, drawerMenu);
            gridItems[8] = new SequenceStep(356, 41, 2, drawerMenu);
            gridItems[9] = new SequenceStep(355, 41, 1, drawerMenu);
            gridMenu = new Sequence(372, gridItems, 10, 0);
        }
        playItems = new SequenceStep[4];
        int playCount = 0;
        if(game.online.mode == 2)
        {
            subItems = new SequenceStep[1];
            subItems[0] = new SequenceStep(374, 0, 343, null);
            subMenu = new Sequence(352, subItems, 1, 44);
            playItems[playCount++] = new SequenceStep(315, 0, 0, gridMenu);
            playItems[playCount++] = new SequenceStep(350, 43, 0, loadMenu);
            playItems[playCount++] = new SequenceStep(352, 44, 0, subMenu);
            playItems[playCount++] = new SequenceStep(354, 46, 0, null);
        } else
        if(game.online.mode == 3)
        {
            subItems = new SequenceStep[1];
            subItems[0] = new SequenceStep(374, 0, 343, null);
            subMenu = new Sequence(352, subItems, 1, 44);
            playItems[playCount++] = new SequenceStep(350, 43, 0, loadMenu);
            playItems[playCount++] = new SequenceStep(315, 0, 0, gridMenu);
            playItems[playCount++] = new SequenceStep(353, 44, 0, subMenu);
        } else
        if(game.online.mode == 1)
        {
            playItems[playCount++] = new SequenceStep(5, 40, 0, dialogMenu);
            playItems[playCount++] = new SequenceStep(350, 43, 0, loadMenu);
            playItems[playCount++] = new SequenceStep(315, 0, 0, gridMenu);
        }
        if(game.online.mode == 2)
            playMenu = new Sequence(348, playItems, playCount, 0);
        else
        if(game.online.mode == 1)
            playMenu = new Sequence(314, playItems, playCount, 0);
        else
        if(game.online.mode == 3)
            playMenu = new Sequence(349, playItems, playCount, 0);
        buttonCount = 0;
        // Room for 8: two race entries, online, info, settings, the optional more-games entry,
        // toolbar and exit.
        mainItems = new SequenceStep[8];
        mainItems[buttonCount++] = new SequenceStep(3, 10, 0, backMenu);
        mainItems[buttonCount++] = new SequenceStep(4, 7, 0, backMenu);
        // With online disabled the entry still takes its slot but is hidden.
        if(game.online.disabled)
        {
            mainItems[buttonCount] = new SequenceStep(6, 0, 0, playMenu);
            mainItems[buttonCount++].hidden = true;
        } else
        if(game.online.mode == 2)
            mainItems[buttonCount++] = new SequenceStep(348, 0, 0, playMenu);
        else
        if(game.online.mode == 1)
            mainItems[buttonCount++] = new SequenceStep(314, 0, 0, playMenu);
        else
        if(game.online.mode == 3)
            mainItems[buttonCount++] = new SequenceStep(349, 0, 0, playMenu);
        mainItems[buttonCount++] = new SequenceStep(90, 22, 0, infoMenu);
        mainItems[buttonCount++] = new SequenceStep(9, 0, 0, settingsMenu);
        if(game.moreGamesEnabled)
            mainItems[buttonCount++] = new SequenceStep(238, 0x20000, 0, null);
        mainItems[buttonCount++] = new SequenceStep(10, 0, 0, toolbarMenu);
        mainItems[buttonCount++] = new SequenceStep(12, 1, 0, null);
        mainMenu = new Sequence(50, mainItems, buttonCount, 1);
        mainMenu.count = buttonCount;
        current = mainMenu;
        hasShownMessage = false;
        queuedBack = false;
    }

    /**
     * Drops item and menu references so the heap can reclaim them. The loop bounds mirror the
     * array sizes used in setup: 4 settings, 4 toolbar, 4 play and 10 grid.
     */
    final void release()
    {
        game.freeCache();
        for(int i = 0; i < buttonCount; i++)
            if(mainItems[i] != null)
            {
                mainItems[i].label = null;
                mainItems[i] = null;
            }

        mainMenu = null;
        for(int i = 0; i < 1; i++)
            if(pickerItems[i] != null)
            {
                pickerItems[i].label = null;
                pickerItems[i] = null;
            }

        pickerMenu = null;
        for(int i = 0; i < 1; i++)
            if(pickerSlotItems[0] != null)
            {
                pickerSlotItems[0].label = null;
                pickerSlotItems[0] = null;
            }

        pickerSlotMenu = null;
        for(int i = 0; i < 1; i++)
            if(rangeItems[0] != null)
            {
                rangeItems[0].label = null;
                rangeItems[0] = null;
            }

        rangeMenu = null;
        for(int i = 0; i < 1; i++)
            if(backItems[0] != null)
            {
                backItems[0].label = null;
                backItems[0] = null;
            }

        backMenu = null;
        if(extraMenu != null)
        {
            for(int i = 0; i < extraMenu.count; i++)
                if(extraItems[i] != null)
                {
                    extraItems[i].label = null;
                    extraItems[i] = null;
                }

            extraItems = null;
        }
        for(int i = 0; i < 1; i++)
            if(confirmItems[i] != null)
            {
                confirmItems[i].label = null;
                confirmItems[i] = null;
            }

        confirmMenu = null;
        if(game.listBoxes != null)
            game.listBoxes = null;
        for(int i = 0; i < 1; i++)
            if(infoItems[0] != null)
            {
                infoItems[0].label = null;
                infoItems[0] = null;
            }

        infoMenu = null;
        if(levelMenu != null)
        {
            for(int i = 0; i < levelMenu.count; i++)
                if(levelItems[i] != null)
                {
                    levelItems[i].label = null;
                    levelItems[i] = null;
                }

            levelMenu = null;
        }
        for(int i = 0; i < 4; i++)
            if(settingsItems[i] != null)
            {
                settingsItems[i].label = null;
                settingsItems[i] = null;
            }

        settingsMenu = null;
        for(int i = 0; i < 4; i++)
            toolbarItems[i] = null;

        toolbarMenu = null;
        for(int i = 0; i < 4; i++)
            if(playItems[i] != null)
            {
                playItems[i].label = null;
                playItems[i] = null;
            }

        playMenu = null;
        for(int i = 0; i < 10; i++)
            if(gridItems[i] != null)
            {
                gridItems[i].label = null;
                gridItems[i] = null;
            }

        gridMenu = null;
        for(int i = 0; i < 1; i++)
            if(loadItems[0] != null)
            {
                loadItems[0].label = null;
                loadItems[0] = null;
            }

        loadMenu = null;
        for(int i = 0; i < 1; i++)
            if(quitItems[0] != null)
            {
                quitItems[0].label = null;
                quitItems[0] = null;
            }

        quitMenu = null;
        for(int i = 0; i < 1; i++)
            if(drawerItems[0] != null)
            {
                drawerItems[0].label = null;
                drawerItems[0] = null;
            }

        drawerMenu = null;
        for(int i = 0; i < 1; i++)
            if(uploadItems[0] != null)
            {
                uploadItems[0].label = null;
                uploadItems[0] = null;
            }

        for(int i = 0; i < 1; i++)
            if(exitItems[0] != null)
            {
                exitItems[0].label = null;
                exitItems[0] = null;
            }

        exitMenu = null;
        for(int i = 0; i < 1; i++)
            if(dialogItems[0] != null)
            {
                dialogItems[0].label = null;
                dialogItems[0] = null;
            }

        dialogMenu = null;
        // subItems exist only for online modes 2 and 3. The online mode must therefore be the same
        // here as it was when setup ran.
        if(game.online.mode == 2 || game.online.mode == 3)
        {
            for(int i = 0; i < 1; i++)
                if(subItems[0] != null)
                {
                    subItems[0].label = null;
                    subItems[0] = null;
                }

            subMenu = null;
        }
        garage = null;
        garage = null;
    }

    final void update(int delta)
    {
        frameCount += delta;
        if(game.resumed)
            game.resumed = false;
        // Stage -1 becomes 0 on the first update. After stage 9 the increment leaves stage at 10,
        // which this block no longer enters.
        if(stage >= -1 && stage <= 9)
        {
            // loading runs one step per frame
            stage++;
            if(stage > 8 && stage < 9 && game.frameSkip >= 10)
            {
                stage += 20;
                if(stage >= 9)
                    stage = 9;
            }
            GameText texts = game.texts;
            switch(stage)
            {
            // Runs once per entry into the menus: clears race results, places the camera at the
            // intro pose and sets up the panel layout.
            case 0:
            {
                game.resetInput();
                game.idleTime = 0;
                hasShownMessage = false;
                state = 0;
                game.career.raceMode = -1;
                game.career.trackId = -1;
                game.career.onlineRace = false;
                lineHeight = game.textFont.height();
                busy = false;
                firstVisible = 0;
                camX = 280;
                camY = -300;
                camZ = 1064;
                rotX = 190;
                rotY = 168;
                spin = 0;
                camXTarget = 280;
                camYTarget = -380;
                camZTarget = 1000;
                rotXTarget = 16;
                rotYTarget = 180;
                margin = 15;
                panelWidth = GameCanvas.screenWidth - (margin << 1);
                panelHeight = GameCanvas.screenHeight / 2;
                barHeight = 18;
                panelY = 50;
                panelX = GameCanvas.screenWidth / 2 - panelWidth / 2;
                rowHeight = panelHeight / game.menuFont.height();
                levelIndex = game.save.lastLevel;
                // A saved level outside 0..35 falls back to 0.
                if(levelIndex < 0 || levelIndex >= 36)
                    levelIndex = 0;
                GameProfile save = game.save;
                int unlocked = 0;
                for(int level = 0; level <= 32; level++)
                    if(save.isLevelUnlocked(level))
                        unlocked++;

                // The first time all 33 of levels 0..32 are unlocked, level 6 is unlocked and text
                // 152 is shown. The persisted completionShown makes this happen once.
                if(unlocked != 33 || game.save.completionShown)
                {
                    // Otherwise levelIndex advances to the next unlocked level. Running past 35
                    // leaves it at 0, unlocked or not.
                    while(!game.save.isLevelUnlocked(levelIndex))
                    {
                        if(++levelIndex >= 36)
                        {
                            levelIndex = 0;
                            break;
                        }
                    }
                } else
                {
                    game.save.unlockLevel(6);
                    game.save.completionShown = true;
                    game.save.store();
                    Widget popup = new Widget(game);
                    popup.setContent(new ScrollView(game, new TextItem(game, game.smallFont, game.texts.strings[152])));
                    game.popups.show(popup, -1);
                }
                selectedItem = 0;
                focusedLevel = -1;
                game.resultTime = 0;
                game.resultPlace = 0;
                game.resultScore = 0;
                dirty = true;
                drawFlag = false;
                break;
            }

            case 1:
                game.loadImage(434, false);
                game.loadImage(440, false);
                game.loadImage(446, false);
                game.loadImage(452, false);
                game.loadImage(458, false);
                game.loadImage(464, false);
                game.loadImage(470, false);
                game.loadImage(476, false);
                game.loadImage(482, false);
                game.loadImage(376, false);
                game.loadImage(372, false);
                game.loadImage(328, false);
                game.loadImage(404, false);
                game.loadImage(400, false);
                game.loadImage(396, false);
                game.loadImage(392, false);
                game.loadImage(352, false);
                game.loadImage(336, false);
                game.loadImage(332, false);
                game.loadImage(364, false);
                game.loadImage(428, false);
                garage.loadTextures();
                break;

            case 2:
                // A pending online prompt opens as dialog 1 when online is available and enabled.
                // Otherwise it is dropped so it is not asked again.
                if(game.online.hintPending)
                    if(game.online.available)
                    {
                        if(!game.online.disabled)
                        {
                            String text = texts.strings[365];
                            savedState = state;
                            state = 4;
                            messageId = 1;
                            optionIndex = 0;
                            messageText = text;
                            textWidth = game.textFont.countLines(messageText, 0, messageText.length(), GameCanvas.screenWidth - 40, panelY + 3, 1, 0);
                            scrollOffset = 0;
                            pageRowHeight = rowHeight;
                        } else
                        {
                            game.online.hintPending = false;
                        }
                    } else
                    {
                        game.online.hintPending = false;
                    }
                garage.loadMaterials();
                break;

            case 3:
                // Slot 0 stays empty until a level is focused. Slots 1 and 2 load fixed models in
                // the next two stages.
                carModels = new CarModel[3];
                for(int i = 0; i < 3; i++)
                    if(carModels[i] == null)
                        carModels[i] = new CarModel(game);

                garage.loadCars();
                break;

            case 4:
                carModels[1].load(6);
                break;

            case 5:
                carModels[2].load(20);
                break;

            case 6:
                menuMeshes = ModelRenderer.load("ff6_3d_menu.m3g");
                garage.loadScene();
                break;

            case 7:
            {
                // The reflection texture must exist before the plane's appearance refers to it.
                garage.loadReflection();
                planeMesh = ModelRenderer.load("reflection_plane.m3g")[0];
                Appearance appearance = new Appearance();
                appearance.setPolygonMode(game.renderer.polygonMode);
                appearance.setCompositingMode(game.renderer.compositingMode);
                appearance.setTexture(0, garage.reflectionTexture);
                planeMesh.setAppearance(0, appearance);
                break;
            }

            case 8:
            {
                if(!initialized)
                {
                    game.loadSound(608);
                    initialized = true;
                }
                garage.setReady(true);
                boolean resumeMusic = true;
                // Music restarts here only when the title was skipped.
                if(!skipRequested)
                    resumeMusic = false;
                // Coming back from an online race re-runs the play menu's first item, as if chosen
                // again. exitRequested shows quitMenu instead. current is set directly, so parent
                // links are left alone.
                if(inPicker && returnMenu == playMenu)
                {
                    if(exitRequested)
                    {
                        setMenu(quitMenu);
                    } else
                    {
                        current = playMenu;
                        current.cursor = 0;
                        activateItem();
                    }
                } else
                if(returnMenu == null)
                    setMenu(mainMenu);
                else
                    setMenu(returnMenu);
                if(resumeMusic)
                {
                    game.soundPending = false;
                    game.playMusic(608);
                }
                drawFlag = false;
                if(queuedBack)
                {
                    queuedBack = false;
                    if(stage < 11)
                    {
                        queuedBack = true;
                        break;
                    }
                    if(!hasShownMessage)
                    {
                        hasShownMessage = true;
                        savedState = state;
                        state = 5;
                        optionIndex = 0;
                        messageText = texts.strings[47];
                        textWidth = game.textFont.countLines(texts.strings[47], 0, texts.strings[47].length(), GameCanvas.screenWidth - margin * 3, panelY + 5, 1, 0);
                        scrollOffset = 0;
                        pageRowHeight = rowHeight;
                    }
                }
                break;
            }

            case 9:
                // Idle timers restart so the title waits its full timeout from here.
                game.idleTime = 0;
                game.cursorTimer = 0;
                break;

            default:
                break;
            }
            // Input is flushed on every loading frame, so keys pressed while loading are dropped.
            game.resetInput();
            // Reached by the increment above. A skip already requested goes straight to the menus
            // and frees the title image.
            if(stage == 10)
            {
                if(skipRequested)
                {
                    stage = 11;
                    game.freeImage(506);
                    game.idleTime = 0;
                }
                game.popups.update();
            }
        } else
        if(stage == 11)
        {
            if(state == 0)
            {
                if(game.pendingNotice)
                {
                    Widget popup = new Widget(game);
                    popup.setContent(new ScrollView(game, new TextItem(game, game.smallFont, game.texts.strings[65])));
                    game.popups.show(popup, -1);
                    game.pendingNotice = false;
                }
                // The first visit to backMenu unlocks level 0, stores it and says so with text
                // 153.
                if(current == backMenu && !game.save.isLevelUnlocked(0))
                {
                    game.save.unlockLevel(0);
                    levelIndex = 0;
                    game.save.store();
                    Widget popup = new Widget(game);
                    popup.setContent(new ScrollView(game, new TextItem(game, game.smallFont, game.texts.strings[153])));
                    game.popups.show(popup, -1);
                }
            }
            if(current != null)
            {
                if(current.type == 4)
                {
                    // Spins the preview by half of delta per update; render3D uses animAngle >> 5
                    // as degrees. A delta of 1000 adds 500, which is about 15.6 degrees.
                    animAngle += delta >> 1;
                    // Waits until focusLevel's pause has run out and paint has shown the loading
                    // image. Clearing both flags stops a second load for the same level.
                    if(dirty && drawFlag && pauseUntil < frameCount)
                    {
                        carModels[0].load(focusedLevel);
                        dirty = false;
                        drawFlag = false;
                        System.gc();
                    }
                }
                if(current == infoMenu)
                {
                    GameCanvas.assertTrue(infoText != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\menu_share.hpp", 2451, game);
                    // The ticker moves one pixel per update and wraps to -20 once it has travelled
                    // the text width plus the screen width.
                    scrollX++;
                    if(scrollX > game.smallFont.stringWidth(infoText, 0, infoText.length()) + GameCanvas.screenWidth)
                        scrollX = -20;
                    game.listBoxes[0].tick(delta);
                }
                if(current.type == 47 && game.online.connected && !game.online.failed)
                {
                    if(game.online.failed)
                    {
                        current = playMenu;
                        current.cursor = 0;
                        activateItem();
                        return;
                    }
                    // The result text becomes a ghost id "track,value", the same format action 47
                    // parses, and is submitted to the slot's board before the race starts. A
                    // non-numeric result makes parseInt throw.
                    if(game.online.status == 7)
                    {
                        int value = Integer.parseInt(game.online.resultText);
                        int board = game.online.resultBoard;
                        int track = game.online.resultTrack;
                        game.textBuffer = "";
                        game.textBuffer = game.textBuffer + "" + track + "," + value;
                        game.online.ghostId = new String(game.textBuffer);
                        game.online.submit(board, game.online.boardIds[slot], game.online.ghostId);
                        game.startOnlineRace();
                    } else
                    if(game.online.status == 1)
                    {
                        setMenu(mainMenu);
                    } else
                    if(game.online.status == 8)
                    {
                        // The replay is applied, then every reference to it is released before the
                        // race state is entered.
                        game.replayData = game.online.replay;
                        game.resetRaceState();
                        game.applyReplay();
                        game.online.clearReplay();
                        game.replayData = null;
                        game.online.disconnect();
                        game.setState(0x2000);
                        return;
                    }
                }
            }
            // A popup forces the intro pose. Menu types 1, 2 and 3 each have a pose; other types
            // keep the last target.
            if(game.popups.isShowing())
            {
                camXTarget = 280;
                camYTarget = -300;
                camZTarget = 1064;
                rotXTarget = 190;
                rotYTarget = 168;
            } else
            if(current.type == 1)
            {
                camXTarget = 280;
                camYTarget = -380;
                camZTarget = 1000;
                rotXTarget = 16;
                rotYTarget = 180;
            } else
            if(current.type == 2)
            {
                camXTarget = -300;
                camYTarget = -380;
                camZTarget = 1064;
                rotXTarget = 16;
                rotYTarget = 168;
            } else
            if(current.type == 3)
            {
                camXTarget = 1200;
                camYTarget = -380;
                camZTarget = 1064;
                rotXTarget = 16;
                rotYTarget = 168;
            }
            // ease the camera towards its target
            float step = delta / 1000.0F;
            // approach returns the increment to add. step is delta/1000, so the ease scales with
            // frame time.
            camX += GameCanvas.approach(camX, camXTarget, step);
            camY += GameCanvas.approach(camY, camYTarget, step);
            camZ += GameCanvas.approach(camZ, camZTarget, step);
            rotX += GameCanvas.approach(rotX, rotXTarget, step);
            rotY += GameCanvas.approach(rotY, rotYTarget, step);
        } else
        {
            // With no key for more than 10000 idle units the title behaves like a skip. Demo mode
            // then also prepares a quick race.
            if(stage == 10 && game.idleTime > 10000)
            {
                skipRequested = true;
                stage = 11;
                game.idleTime = 0;
                game.freeImage(506);
                game.online.cancel();
                game.soundPending = false;
                game.playMusic(608);
                if(game.isDemoMode())
                    game.career.prepareQuickRace();
                game.cursorTimer = 0;
                return;
            }
            // Before stage 11 the pause is kept 1000 ahead, so no preview reload can start during
            // loading or on the title.
            pauseUntil = frameCount + 1000;
        }
        if(state >= 3)
            return;
    }

    /**
     * Re-enters the menu: the next update starts at stage 0. initialized is set because the music
     * is loaded here, so stage 8 does not load it again.
     */
    final void reset()
    {
        game.inRace = false;
        hintShown = false;
        game.loadSound(608);
        game.loadImage(506, false);
        initialized = true;
        game.soundPending = false;
        game.resetInput();
        game.idleTime = 0;
        stage = -1;
    }

    /**
     * Same layout as loading stage 0. A 240x320 screen gives panelWidth 210 at x 15 and
     * panelHeight 160; a font 16 high then gives 10 lines per page.
     */
    public final void computeLayout()
    {
        margin = 15;
        panelWidth = GameCanvas.screenWidth - (margin << 1);
        panelHeight = GameCanvas.screenHeight / 2;
        barHeight = 18;
        panelY = 50;
        panelX = GameCanvas.screenWidth / 2 - panelWidth / 2;
        rowHeight = panelHeight / game.menuFont.height();
        game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Frees what loading stage 1 loaded; the two image lists must stay in step. carModels must
     * already exist, so this only follows a load that got past stage 3.
     */
    final void unload()
    {
        current = null;
        // Leaving the title for the menus already frees image 506, so it is freed here only while
        // still before stage 11.
        if(stage < 11)
            game.freeImage(506);
        game.freeImage(434);
        game.freeImage(440);
        game.freeImage(446);
        game.freeImage(452);
        game.freeImage(458);
        game.freeImage(464);
        game.freeImage(470);
        game.freeImage(476);
        game.freeImage(482);
        game.freeImage(372);
        game.freeImage(328);
        game.freeImage(376);
        game.freeImage(404);
        game.freeImage(400);
        game.freeImage(396);
        game.freeImage(392);
        game.freeImage(352);
        game.freeImage(336);
        game.freeImage(332);
        game.freeImage(364);
        game.freeImage(428);
        initialized = false;
        game.freeCache();
        game.menuUnloaded = true;
        menuMeshes = null;
        planeMesh = null;
        if(garage != null)
            garage.release();
        for(int i = 0; i < 3; i++)
        {
            carModels[i] = null;
            carModels[i] = null;
        }

        System.gc();
    }

    /**
     * Builds the help page as labels. Body text uses helpFont; a line begun with "\h" uses
     * helpHeaderFont with 8 pixels of margin.
     */
    final void showHelp(int page, boolean modal)
    {
        int textId = game.texts.helpStart(page);
        switch(page)
        {
        case 1:
            titleKey = 37;
            break;

        case 2:
            titleKey = 38;
            break;

        case 3:
            titleKey = 39;
            break;

        default:
            titleKey = 35;
            break;
        }
        GameText texts = game.texts;
        SegmentChain stack = new SegmentChain(game);
        String text = texts.strings[textId];
        int length = text.length();
        game.textBuffer = "";
        boolean flush = false;
        boolean inHeader = false;
        int start = 0;
        int end = 0;
        // "\a", "\s", "\v" insert the MIDlet name, version and vendor; "\h" starts a heading line
        for(int i = 0; i < length; i++)
        {
            char ch = text.charAt(i);
            if(ch == '\\')
            {
                // A backslash must be followed by a character; a trailing one makes charAt throw.
                char code = text.charAt(i + 1);
                boolean handled = true;
                switch(code)
                {
                case 'a':
                {
                    int stop = i - 1;
                    if(start < stop)
                        game.textBuffer += text.substring(start, stop);
                    game.textBuffer += ((MIDlet)GameCanvas.midlet).getAppProperty("MIDlet-Name");
                    game.textBuffer += "\n";
                    end = i;
                    start = i;
                    break;
                }

                // These codes are consumed and produce no text.
                case 'c':
                case 'l':
                    break;

                case 'h':
                    end = i - 1;
                    flush = true;
                    inHeader = true;
                    break;

                case 's':
                {
                    int stop = i - 1;
                    if(start < stop)
                        game.textBuffer += text.substring(start, stop);
                    game.textBuffer += ((MIDlet)GameCanvas.midlet).getAppProperty("MIDlet-Version");
                    game.textBuffer += "\n";
                    end = i;
                    start = i;
                    break;
                }

                case 'v':
                {
                    int stop = i - 1;
                    if(start < stop)
                        game.textBuffer += text.substring(start, stop);
                    game.textBuffer += ((MIDlet)GameCanvas.midlet).getAppProperty("MIDlet-Vendor");
                    game.textBuffer += "\n";
                    end = i;
                    start = i;
                    break;
                }

                // An unknown code leaves the backslash and code in the text.
                default:
                    handled = false;
                    break;
                }
                if(handled)
                {
                    if(start < end)
                        game.textBuffer += text.substring(start, end);
                    // Text resumes at the character after the code. The loop's own increment then
                    // steps past that character before it is checked.
                    i += 2;
                    start = i;
                    end = i;
                }
            }
            TextLayout font = game.helpFont;
            int padding = 0;
            // The newline ends a heading: text up to it is flushed as one header label.
            if(ch == '\n' && inHeader)
            {
                inHeader = false;
                int stop = i;
                flush = true;
                font = game.helpHeaderFont;
                padding = 8;
                if(start < stop)
                    game.textBuffer += text.substring(start, stop);
                end = start = i + 1;
            }
            // The final character flushes whatever is still pending.
            if(i == length - 1 && start != i)
            {
                end = i + 1;
                flush = true;
            }
            if(flush)
            {
                if(start < end)
                    game.textBuffer += text.substring(start, end);
                // Empty flushes create no label.
                if(game.textBuffer.length() > 0)
                {
                    TextItem label = new TextItem(game, font, game.textBuffer);
                    label.setWidth(GameCanvas.screenWidth);
                    label.setMargin(0, padding);
                    label.setMargin(1, padding);
                    game.textBuffer = "";
                    stack.add(label);
                    start = i;
                    end = i;
                }
                flush = false;
            }
        }

        int titleHeight = game.largeFont.height() + 8;
        game.helpView = new ScrollView(game, stack);
        game.helpView.layout();
        // The view fills the screen below the title, keeping 4 plus 15 pixels.
        game.helpView.setHeight(GameCanvas.screenHeight - 4 - 15 - titleHeight);
        hasShownMessage = false;
        state = 1;
    }

    final void closeHelp()
    {
        game.helpView.dispose();
        game.helpView = null;
        busy = false;
        hasShownMessage = false;
        state = 0;
    }

    final void drawHelp()
    {
        GameText texts = game.texts;
        game.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        texts.resetSoftKeys();
        texts.setSoftKey(2, 1);
        game.largeFont.drawString(texts.strings[titleKey], 0, texts.strings[titleKey].length(), GameCanvas.screenWidth >> 1, 0, 1);
        int top = 0 + game.largeFont.height();
        top += 8;
        game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        game.helpView.paint(0, top);
        game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Handles one frame of keys. Bits 1 and 0x40000 move up, 2 and 0x1000000 down, 4 and 0x100000
     * left, 8 and 0x400000 right. 0x80, 0x100 and 0x200000 activate; 0x40 and 0x200 go back.
     */
    final void handleKeys(int keys)
    {
        // For 250 idle units after a reset only bit 0x200 gets through, so keys held from the
        // previous screen do not act.
        if(game.idleTime < 250 && (keys & 0x200) != 512)
            return;
        // A deferred sound setting is applied on the first key handled.
        if(game.soundPending)
        {
            game.setSoundMode(game.soundMode);
            if((game.gameState & 0x1000) != 0)
                game.playMusic(608);
            else
                game.stopMusic(608);
            game.soundPending = false;
        }
        // On the title, an activate key skips to the menus. Demo mode starts a race at once with a
        // random track 0..32, car 0..8 and one of that car's setups.
        if(stage == 10)
        {
            if((keys & 0x100) == 256 || (keys & 0x200000) == 0x200000)
            {
                skipRequested = true;
                stage = 11;
                game.idleTime = 0;
                game.freeImage(506);
                game.online.cancel();
                game.soundPending = false;
                game.playMusic(608);
                if(game.isDemoMode())
                {
                    game.career.onlineRace = false;
                    game.career.trackId = Math.abs(game.random()) % 33;
                    int car = Math.abs(game.random()) % 9;
                    int setup = Math.abs(game.random()) % LookupTables.carSetups[car][0];
                    game.career.setCarSetup(car, setup);
                    game.career.demo = true;
                    game.resetInput();
                    game.setState(0x2000);
                }
                game.cursorTimer = 0;
            }
            return;
        }
        // During loading only bit 0x200 counts; it makes paint show the hint text.
        if(stage < 11)
        {
            if((keys & 0x200) == 512)
                hintShown = true;
            return;
        }
        // The message page reacts only to back.
        if(current.type == 44 && (keys & 0x40) != 64)
            return;
        // Online pages with back pressed skip this block and go to the exit handling at the end.
        // Everything else is handled here.
        if(current.type != 40 && current.type != 44 && current.type != 42 && current.type != 47 && current.type != 45 && current.type != 46 && current.type != 41 || (keys & 0x40) != 64)
        {
            if(current.type == 40 && (keys & 0x40) != 64)
                return;
            // On the picker pages left and right cycle the choice and refocus the preview.
            if(current == pickerMenu || current == pickerSlotMenu || current == confirmMenu || current == rangeMenu)
            {
                if(current != pickerMenu && current != confirmMenu)
                {
                    if(current == pickerSlotMenu && !inPicker)
                    {
                        int count = game.career.trackCount(1);
                        if((keys & 4) != 4 && (keys & 0x100000) != 0x100000)
                        {
                            // Indices wrap within 0..count-1. With 5 tracks, right on 4 gives 0
                            // and left on 0 gives 4.
                            if(((keys & 8) == 8 || (keys & 0x400000) == 0x400000) && ++selectedItem >= count)
                                selectedItem = 0;
                        } else
                        if(--selectedItem < 0)
                            selectedItem = count - 1;
                        focusLevel(game.career.trackAt(1, selectedItem));
                    } else
                    if(current == rangeMenu)
                    {
                        int count = game.career.trackCount(0);
                        if((keys & 4) != 4 && (keys & 0x100000) != 0x100000)
                        {
                            if(((keys & 8) == 8 || (keys & 0x400000) == 0x400000) && ++selectedItem >= count)
                                selectedItem = 0;
                        } else
                        if(--selectedItem < 0)
                            selectedItem = count - 1;
                        focusLevel(game.career.trackAt(0, selectedItem));
                    }
                } else
                {
                    // cycle through unlocked levels only
                    if((keys & 4) != 4 && (keys & 0x100000) != 0x100000)
                    {
                        if((keys & 8) == 8 || (keys & 0x400000) == 0x400000)
                        {
                            GameProfile save = game.save;
                            int level = levelIndex;
                            do
                            {
                                if(++level >= 36)
                                    level = 0;
                            } while(save.levelState[level] != 1);
                            levelIndex = level;
                        }
                    } else
                    {
                        GameProfile save = game.save;
                        int level = levelIndex;
                        do
                        {
                            if(--level < 0)
                                level = 35;
                        } while(save.levelState[level] != 1);
                        levelIndex = level;
                    }
                    // Remembered in memory only; nothing is stored here.
                    game.save.lastLevel = levelIndex;
                    focusLevel(levelIndex);
                }
            }
            // Activation is swallowed on online pages 41 and 42, and on 45 while a request is
            // busy.
            if((keys & 0x80) == 128 && state != 4)
            {
                if(current.type == 40)
                    return;
                if(current.type == 41)
                    return;
                if(current.type == 42)
                    return;
                if(current.type == 45 && game.online.isBusy())
                    return;
            }
            if(current.type == 45)
            {
                if(((keys & 1) == 1 || (keys & 0x40000) == 0x40000) && game.scrollLine > 0)
                    game.scrollLine--;
                // Twelve lines are visible, so scrollLine stays within 0..lineCount-12. With 20
                // lines the last offset is 8.
                if(((keys & 2) == 2 || (keys & 0x1000000) == 0x1000000) && game.lineCount > 12 && game.scrollLine + 12 < game.lineCount)
                    game.scrollLine++;
                if((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 0x200000)
                {
                    setMenu(returnMenu);
                    return;
                }
                if((keys & 0x40) == 64)
                {
                    setMenu(returnMenu);
                    return;
                }
            }
            if(state == 4)
            {
                // Any activate or back key closes the dialog. Back keys and the second option only
                // clear the online hint; activating the first option runs the action for
                // messageId.
                if((keys & 0x80) == 128 || (keys & 0x40) == 64 || (keys & 0x100) == 256 || (keys & 0x200000) == 0x200000 || (keys & 0x200) == 512)
                {
                    game.idleTime = 0;
                    state = savedState;
                    if((keys & 0x80) != 128 && (keys & 0x100) != 256 && (keys & 0x200000) != 0x200000)
                    {
                        state = 0;
                        clearHint();
                    } else
                    if(optionIndex == 0)
                    {
                        state = 0;
                        SequenceStep item = current.items[current.cursor];
                        GameText texts = game.texts;
                        int id = messageId;
                        if(id == 1 && game.online.hintPending)
                        {
                            game.online.hintPending = false;
                            game.online.register(game.save.onlineId);
                            exitMenu.parent = mainMenu;
                            setMenu(exitMenu);
                        } else
                        {
                            try
                            {
                                // platformRequest returning true means the MIDlet must exit before
                                // the request is served, so a quit is requested. Exceptions from
                                // it are swallowed.
                                if(id == 2 && ((MIDlet)GameCanvas.midlet).platformRequest(game.moreGamesUrl))
                                    game.quitRequested = true;
                            }
                            catch(Exception exception) { }
                            if(id == 3)
                            {
                                // Wipes and stores the save, then resets the level, car and setup
                                // choices before going back.
                                game.save.reset();
                                game.save.store();
                                levelIndex = 0;
                                focusLevel(levelIndex);
                                slot = game.save.lastCar();
                                savedSlot = 0;
                                goBack();
                            } else
                            if(id == 4)
                            {
                                game.resetInput();
                                // The language is reloaded before goBack so the next screen draws
                                // in the new language.
                                texts.selectLanguage(item.param);
                                texts.reload();
                                goBack();
                            } else
                            if(id == 5)
                            {
                                game.quitRequested = true;
                            }
                        }
                    } else
                    {
                        state = 0;
                        clearHint();
                    }
                }
                // Up and down pick between the two options, clamped to 0..1.
                if((keys & 1) == 1 || (keys & 0x40000) == 0x40000)
                {
                    game.cursorTimer = 0;
                    if(--optionIndex < 0)
                        optionIndex = 0;
                }
                if((keys & 2) == 2 || (keys & 0x1000000) == 0x1000000)
                {
                    game.cursorTimer = 0;
                    if(++optionIndex > 1)
                    {
                        optionIndex = 1;
                        return;
                    }
                }
            } else
            if(state == 5)
            {
                if((keys & 0x80) == 128 || (keys & 0x40) == 64 || (keys & 0x100) == 256 || (keys & 0x200000) == 0x200000 || (keys & 0x200) == 512)
                {
                    // A closing key first pages forward while text remains, then closes the panel.
                    // state ends at 0 whatever was saved.
                    for(int i = 0; i < pageRowHeight; i++)
                        if(scrollOffset < textWidth - pageRowHeight - 1)
                            scrollOffset++;

                    state = savedState;
                    state = 0;
                    if(hasShownMessage)
                        hasShownMessage = false;
                }
                if(((keys & 1) == 1 || (keys & 0x40000) == 0x40000) && scrollOffset > 0)
                    scrollOffset--;
                // Down stops once the last page is in view.
                if(((keys & 2) == 2 || (keys & 0x1000000) == 0x1000000) && scrollOffset + pageRowHeight < textWidth - 1 && scrollOffset < textWidth - 1)
                {
                    scrollOffset++;
                    return;
                }
            } else
            if(state == 1)
            {
                game.helpView.handleKey(keys);
                if((keys & 0x40) == 64 || (keys & 0x200) == 512)
                {
                    closeHelp();
                    // Leaving help also sets the game state to 4096.
                    game.gameState = 4096;
                    return;
                }
            } else
            {
                // Left and right change the focused item's value: the car slot (0..8, stepping
                // right only onto unlocked cars), vibration or sound.
                if((keys & 4) != 4 && (keys & 0x100000) != 0x100000)
                {
                    if((keys & 8) == 8 || (keys & 0x400000) == 0x400000)
                    {
                        int action = current.items[current.cursor].action;
                        if(action == 5)
                        {
                            if(slot < 8 && game.save.isCarUnlocked(slot + 1))
                                slot++;
                        } else
                        if(action == 47)
                        {
                            if(slot < 8 && game.save.isCarUnlocked(slot + 1) && game.online.connected)
                            {
                                slot++;
                                // On the online board a car change also reloads that car's board.
                                game.online.loadBoard(true, game.online.boardIds[slot]);
                            }
                        } else
                        if(action == 17)
                        {
                            game.vibrationOn = !game.vibrationOn;
                        } else
                        if(action == 12)
                        {
                            if(game.soundMode == 0)
                                game.soundMode = 1;
                            else
                                game.soundMode = 0;
                            // Sound off stops and unloads music 608; sound on plays it again.
                            game.setSoundMode(game.soundMode);
                            game.applySound();
                            if(game.soundMode == 0)
                            {
                                game.stopSound(608);
                                game.unloadSound(608);
                            } else
                            {
                                game.soundChanged = true;
                                game.playMusic(608);
                            }
                        }
                    }
                } else
                {
                    int action = current.items[current.cursor].action;
                    if(action == 5)
                    {
                        if(slot > 0)
                            slot--;
                    } else
                    if(action == 47)
                    {
                        if(slot > 0 && game.online.connected)
                        {
                            slot--;
                            game.online.loadBoard(true, game.online.boardIds[slot]);
                        }
                    } else
                    if(action == 17)
                    {
                        game.vibrationOn = !game.vibrationOn;
                    } else
                    if(action == 12)
                    {
                        if(game.soundMode == 0)
                            game.soundMode = 1;
                        else
                            game.soundMode = 0;
                        game.setSoundMode(game.soundMode);
                        game.applySound();
                        if(game.soundMode == 0)
                        {
                            game.stopSound(608);
                            game.unloadSound(608);
                        } else
                        {
                            game.soundChanged = true;
                            game.playMusic(608);
                        }
                    }
                }
                if((keys & 1) == 1 || (keys & 0x40000) == 0x40000)
                {
                    game.cursorTimer = 0;
                    if(current.type == 46 && game.online.connected && !game.online.failed)
                    {
                        // Up on the first row asks for the page starting 10 ranks earlier, never
                        // below 0, and places the highlight on its last row. Top rank 31 asks from
                        // 21. Rank 1 gives from 0, which is not below 0, so nothing is requested.
                        if(listIndex > 0)
                        {
                            listIndex--;
                        } else
                        if(listIndex == 0)
                        {
                            // scrolled past the top: load the previous page
                            int topRank = game.online.ranks[listIndex];
                            int from = topRank - 10;
                            if(from < 0)
                                from = 0;
                            if(from < topRank - 1)
                            {
                                game.online.loadBoardFrom(false, game.online.boardIds[slot], from);
                                listIndex = 9;
                            }
                        }
                    }
                    if(current == infoMenu)
                    {
                        Opponent box = game.listBoxes[0];
                        box.canScrollUp = true;
                        box.canScrollDown = true;
                        // The ticker text changes only when the selection actually moved.
                        boolean moved = true;
                        if(box.selectable)
                        {
                            if(--box.selected < 0)
                            {
                                box.selected = 0;
                                moved = false;
                            }
                            box.updateScroll();
                        } else
                        {
                            int lineH = box.game.smallFont.height();
                            box.scrollY -= lineH;
                            if(box.scrollY < 0)
                            {
                                box.scrollY = 0;
                                moved = false;
                                box.canScrollUp = false;
                            }
                        }
                        if(moved)
                        {
                            scrollX = -20;
                            int selected = game.listBoxes[0].getSelected();
                            infoText = game.texts.strings[game.awardPanel.entries[selected].descriptionId];
                        }
                    }
                    // Moves the cursor up past hidden items. The first item must not be hidden, or
                    // the search never stops.
                    if(current.count >= 1)
                    {
                        boolean found = false;
                        do
                        {
                            current.cursor--;
                            if(current.cursor < 0)
                                current.cursor = 0;
                            if(!current.items[current.cursor].hidden)
                            {
                                found = true;
                                // Scrolls the window back, skipping hidden rows, so the cursor
                                // stays visible.
                                if(current.cursor < firstVisible)
                                    do
                                        firstVisible--;
                                    while(current.items[firstVisible].hidden && firstVisible > 0);
                            }
                        } while(!found);
                    }
                }
                if((keys & 2) == 2 || (keys & 0x1000000) == 0x1000000)
                {
                    game.cursorTimer = 0;
                    if(current.type == 46 && game.online.connected && !game.online.failed)
                    {
                        int last = game.online.entryCount - 1;
                        if(listIndex < last)
                        {
                            listIndex++;
                        } else
                        if(listIndex == last && last == 9)
                        {
                            // scrolled past the bottom: load the next page
                            int rank = game.online.ranks[listIndex];
                            int from = rank;
                            if(rank > 50)
                                from = 50;
                            game.online.loadBoardFrom(false, game.online.boardIds[slot], from - 1);
                            listIndex = 0;
                        }
                    }
                    if(current == infoMenu)
                    {
                        Opponent box = game.listBoxes[0];
                        box.canScrollUp = true;
                        box.canScrollDown = true;
                        boolean moved = true;
                        if(box.selectable)
                        {
                            if(++box.selected == box.rowCount)
                            {
                                box.selected = box.rowCount - 1;
                                moved = false;
                            }
                            box.updateScroll();
                        } else
                        {
                            int lineH = box.game.smallFont.height();
                            box.scrollY += lineH;
                            // Without selection the list scrolls by lines until 11 rows fill the
                            // view.
                            if(box.scrollY > lineH * (box.rowCount - 11))
                            {
                                box.scrollY = lineH * (box.rowCount - 11);
                                moved = false;
                                box.canScrollDown = false;
                            }
                        }
                        if(moved)
                        {
                            scrollX = -20;
                            int selected = game.listBoxes[0].getSelected();
                            infoText = game.texts.strings[game.awardPanel.entries[selected].descriptionId];
                        }
                    }
                    // Moves down past hidden items. At the end the cursor clamps, and a hidden
                    // last item sends it back one row.
                    if(current.count >= 1)
                    {
                        boolean found = false;
                        do
                        {
                            current.cursor++;
                            if(current.cursor >= current.count)
                            {
                                current.cursor = current.count - 1;
                                found = true;
                            } else
                            if(!current.items[current.cursor].hidden)
                            {
                                found = true;
                                int visible = 0;
                                for(int i = firstVisible; i < current.cursor; i++)
                                    if(!current.items[i].hidden)
                                        visible++;

                                // Once as many visible rows as fit lie above the cursor, the
                                // window scrolls forward.
                                if(visible >= current.visibleRows)
                                    do
                                        firstVisible++;
                                    while(current.items[firstVisible].hidden && firstVisible < current.count - current.visibleRows);
                            } else
                            if(current.cursor == current.count - 1)
                            {
                                current.cursor--;
                                found = true;
                            }
                        } while(!found);
                    }
                }
                // Activation and back are separate checks, so both can run in the same frame.
                if((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 0x200000)
                    activateItem();
                if((keys & 0x40) == 64 || (keys & 0x200) == 512)
                    goBack();
            }
            return;
        }
        // Back on an online page first starts a connection if none is open and none has failed.
        // Otherwise it leaves to the board list, the page that opened the news, or the play menu.
        if(!game.online.failed && !game.online.connected)
        {
            game.online.connect();
            return;
        }
        if(current.type == 42)
        {
            setMenu(gridMenu);
            return;
        }
        if(current.type == 45)
        {
            setMenu(returnMenu);
            return;
        }
        setMenu(playMenu);
    }

    /**
     * Draws the 3D backdrop: nothing while a popup shows, otherwise the reflection plane then the
     * menu scene or the spinning preview car.
     */
    private void render3D()
    {
        if(game.popups.isShowing())
            return;
        game.renderer.setViewport(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        game.renderLayer = 0;
        game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Transform transform = new Transform();
        transform.setIdentity();
        try
        {
            game.renderer.bind();
            game.renderer.graphics3D.render(planeMesh, transform);
        }
        finally
        {
            game.renderer.unbind();
        }
        sceneTransform.setIdentity();
        if(current.type == 4)
        {
            // Fixed preview pose in 1/256 units: 410/256 up and 1300/256 back, tilted 34 degrees.
            sceneTransform.postTranslate(0.0F, 1.6015625F, -5.078125F);
            sceneTransform.postRotate(34F, 1.0F, 0.0F, 0.0F);
            sceneTransform.postRotate(animAngle >> 5, 0.0F, 1.0F, 0.0F);
        } else
        {
            sceneTransform.postRotate(rotX, 1.0F, 0.0F, 0.0F);
            sceneTransform.postRotate(rotY, 0.0F, 1.0F, 0.0F);
            sceneTransform.postRotate(0.0F, 0.0F, 0.0F, 1.0F);
            // Camera values are in 1/256 units, so camX 280 becomes 1.09375.
            sceneTransform.postTranslate(camX * 0.00390625F, camY * 0.00390625F, camZ * 0.00390625F);
        }
        game.renderer.setFieldOfView(90F);
        game.cameraTransform.setIdentity();
        game.renderer.bind();
        if(current.type == 1 || current.type == 2 || current.type == 3)
        {
            for(int i = 0; i < menuMeshes.length; i++)
                game.renderer.graphics3D.render(menuMeshes[i], sceneTransform);

        }
        if(current.type != 1 && current.type != 2 && current.type != 3)
        {
            if(current.type == 4 && !dirty)
            {
                // the car and its mirrored reflection
                carModels[0].setDetail(3);
                carModels[0].render(sceneTransform, false, 0, 15);
                // The car is drawn again turned 180 degrees about Z as its mirror image. The turn
                // is undone before the plane is drawn with the same transform.
                sceneTransform.postRotate(180F, 0.0F, 0.0F, 1.0F);
                carModels[0].render(sceneTransform, false, 0, 15);
                sceneTransform.postRotate(180F, 0.0F, 0.0F, 1.0F);
                game.renderer.graphics3D.render(planeMesh, sceneTransform);
            }
        } else
        {
            // The transform accumulates, so the second car is placed relative to the first.
            // Changing one step moves both.
            sceneTransform.postRotate(12F, 0.0F, 1.0F, 0.0F);
            sceneTransform.postTranslate(-2.375F, 0.0F, -0.33203125F);
            carModels[1].setDetail(2);
            carModels[1].render(sceneTransform, false, 0, 15);
            sceneTransform.postRotate(12F, 0.0F, 1.0F, 0.0F);
            sceneTransform.postTranslate(2.375F, 0.0F, 0.0F);
            sceneTransform.postRotate(328F, 0.0F, 1.0F, 0.0F);
            sceneTransform.postTranslate(1.03125F, 0.0F, 1.78125F);
            carModels[2].setDetail(2);
            carModels[2].render(sceneTransform, false, 0, 15);
        }
        game.renderer.unbind();
    }

    /**
     * Draws the stats diamond for a level's car. Each rating/10 is a fraction of half the pad
     * height: a rating of 80 and half-height 20 give 16 pixels from the centre.
     */
    private void drawFrame(int level, int color)
    {
        CarData config = garage.config(level);
        int rows = current.count >= current.visibleRows ? current.visibleRows : current.count;
        int padHeight = game.imageHeight(428);
        int labelHeight = game.smallFont.height() + 4;
        int padY = GameCanvas.screenHeight - 15 - (game.menuRowHeight() + 4) * rows - padHeight - labelHeight;
        float engine = garage.engines[config.engineId].rating / 10;
        float tire = garage.tires[config.tireId].rating / 10;
        float body = garage.bodies[config.bodyId].rating / 10;
        float boost = garage.engines[config.engineId].boost / 10;
        int centerX = GameCanvas.screenWidth >> 1;
        int centerY = padY + (game.imageHeight(428) >> 1);
        int top = centerY - (int)(engine / 10.0F * (game.imageHeight(428) >> 1));
        int left = centerX - (int)(tire / 10.0F * (game.imageHeight(428) >> 1));
        int bottom = centerY + (int)(body / 10.0F * (game.imageHeight(428) >> 1));
        int right = centerX + (int)(boost / 10.0F * (game.imageHeight(428) >> 1));
        game.drawLine(centerX, top, left, centerY, color);
        game.drawLine(left, centerY, centerX, bottom, color);
        game.drawLine(centerX, bottom, right, centerY, color);
        game.drawLine(right, centerY, centerX, top, color);
    }

    /**
     * Paints by stage: stage 0 the title image, loading stages only the optional hint, stage 10
     * the title with a prompt, stage 11 menus, dialogs and panels.
     */
    final void paint()
    {
        game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameText texts = game.texts;
        boolean showSoftKey = false;
        if(stage == 0)
        {
            game.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
            if(!skipRequested)
                game.drawImage(506, GameCanvas.screenWidth - game.imageWidth(506) >> 1, GameCanvas.screenHeight - game.imageHeight(506) >> 1);
            return;
        }
        if(stage <= 9)
        {
            if(hintShown)
            {
                // The hint goes under where image 600 would sit centred, half a menu line lower.
                int hintY = (GameCanvas.screenHeight - game.imageHeight(600) >> 1) + game.imageHeight(600) + (game.menuFont.height() >> 1);
                game.textFont.drawString(texts.strings[46], 0, texts.strings[46].length(), GameCanvas.screenWidth >> 1, hintY, 1);
            }
            return;
        }
        if(stage == 10)
        {
            game.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
            game.drawImage(506, GameCanvas.screenWidth - game.imageWidth(506) >> 1, GameCanvas.screenHeight - game.imageHeight(506) >> 1);
            game.textFont.drawWrapped(texts.strings[67], 0, texts.strings[67].length(), GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - (GameCanvas.screenHeight >> 2), 1, 0, -1, -1);
        } else
        {
            if(stage != 11)
                return;
            // Game state 4098 opens help here the first time it is painted.
            if(game.gameState == 4098 && state != 1)
            {
                game.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
                try
                {
                    game.resetInput();
                    showHelp(texts.helpStart(3), true);
                }
                catch(Exception exception) { }
            } else
            if(state == 1)
            {
                drawHelp();
            } else
            if(state != 4)
            {
                if(current == null)
                    return;
                game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                game.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
                if(current.type != 4)
                    texts.resetSoftKeys();
                if(current.type == 5)
                {
                    int lineH = game.smallFont.height();
                    int nameY = lineH >> 2;
                    // Car screen: name, blinking arrows, slot bar, car image, then the three goals
                    // with trophies.
                    int barY = game.largeFont.drawWrapped(texts.strings[417 + slot], 0, texts.strings[417 + slot].length(), GameCanvas.screenWidth - 80, GameCanvas.screenWidth >> 1, nameY, 1, 0, -1, -1);
                    int nextCar = slot + 1;
                    if(nextCar > 7)
                        nextCar--;
                    if((game.idleTime >> 9 & 1) == 1)
                    {
                        if(slot > 0)
                            game.drawImage(400, 0, barY);
                        if(slot < 8 && game.save.isCarUnlocked(nextCar))
                            game.drawImage(396, GameCanvas.screenWidth - game.imageWidth(396), barY);
                    }
                    int carY = drawSlotBar(barY);
                    int carX = GameCanvas.screenWidth - game.imageWidth(434) >> 1;
                    // Car images are 6 ids apart: 434 for car 0, up to 482 for car 8.
                    switch(slot)
                    {
                    case 0:
                        game.drawImage(434, carX, carY);
                        break;

                    case 1:
                        game.drawImage(440, carX, carY);
                        break;

                    case 2:
                        game.drawImage(446, carX, carY);
                        break;

                    case 3:
                        game.drawImage(452, carX, carY);
                        break;

                    case 4:
                        game.drawImage(458, carX, carY);
                        break;

                    case 5:
                        game.drawImage(464, carX, carY);
                        break;

                    case 6:
                        game.drawImage(470, carX, carY);
                        break;

                    case 7:
                        game.drawImage(476, carX, carY);
                        break;

                    case 8:
                        game.drawImage(482, carX, carY);
                        break;

                    default:
                        break;
                    }
                    int goalsY = carY + game.imageHeight(434);
                    int y = game.textFont.drawWrapped(game.texts.strings[304], 0, game.texts.strings[304].length(), GameCanvas.screenWidth, 8, goalsY, 0, 0, -1, -1);
                    int targetGoal = LookupTables.carGoals[slot][0];
                    int rivalGoal = LookupTables.carGoals[slot][1];
                    int pointsGoal = LookupTables.carGoals[slot][2];
                    // each goal text has a '$' placeholder for its value
                    if(targetGoal > 0)
                    {
                        if(game.save.hasTrophy(slot, 4))
                            game.drawImage(372, 8, y + (game.imageHeight(372) >> 1));
                        String template = texts.strings[108];
                        int marker = template.indexOf('$');
                        game.textBuffer = "";
                        if(marker != -1)
                            game.textBuffer += template.substring(0, marker);
                        // A target equal to the car's maximum shows text 109 instead of a number.
                        if(targetGoal != RaceController.maxGoal(slot))
                            game.textBuffer += targetGoal;
                        else
                            game.textBuffer += texts.strings[109];
                        if(marker + 1 != -1)
                            game.textBuffer += template.substring(marker + 1);
                        y = game.smallFont.drawWrapped(game.textBuffer, 0, game.textBuffer.length(), GameCanvas.screenWidth - (16 + game.imageWidth(372)), 16 + game.imageWidth(372), y, 0, 0, -1, -1);
                    }
                    if(rivalGoal > 0)
                    {
                        if(game.save.hasTrophy(slot, 1))
                            game.drawImage(372, 8, y + (game.imageHeight(372) >> 1));
                        String template = texts.strings[110];
                        int marker = template.indexOf('$');
                        game.textBuffer = "";
                        if(marker != -1)
                            game.textBuffer += template.substring(0, marker);
                        game.textBuffer += texts.strings[rivalGoal + 196];
                        if(marker + 1 != -1)
                            game.textBuffer += template.substring(marker + 1);
                        y = game.smallFont.drawWrapped(game.textBuffer, 0, game.textBuffer.length(), GameCanvas.screenWidth - (16 + game.imageWidth(372)), 16 + game.imageWidth(372), y, 0, 0, -1, -1);
                    }
                    if(pointsGoal > 0)
                    {
                        if(game.save.hasTrophy(slot, 2))
                            game.drawImage(372, 8, y + (game.imageHeight(372) >> 1));
                        String template = texts.strings[111];
                        int marker = template.indexOf('$');
                        game.textBuffer = "";
                        if(marker != -1)
                            game.textBuffer += template.substring(0, marker);
                        game.textBuffer += pointsGoal;
                        if(marker + 1 != -1)
                            game.textBuffer += template.substring(marker + 1);
                        game.smallFont.drawWrapped(game.textBuffer, 0, game.textBuffer.length(), GameCanvas.screenWidth - (16 + game.imageWidth(372)), 16 + game.imageWidth(372), y, 0, 0, -1, -1);
                    }
                } else
                if(current.type == 46)
                {
                    // The page title follows the race type of the car's final race.
                    int race = game.career.raceIndex(slot, RaceController.maxGoal(slot));
                    int raceType = LookupTables.races[race][1];
                    int titleId = 0;
                    switch(raceType)
                    {
                    case 0:
                        titleId = 84;
                        break;

                    case 1:
                        titleId = 86;
                        break;

                    case 2:
                        titleId = 82;
                        break;

                    case 3:
                        titleId = 80;
                        break;

                    case 4:
                        titleId = 78;
                        break;

                    case 5:
                        titleId = 76;
                        break;

                    case 6:
                        titleId = 88;
                        break;

                    default:
                        break;
                    }
                    game.largeFont.drawString(game.texts.strings[titleId], 0, game.texts.strings[titleId].length(), GameCanvas.screenWidth >> 1, 0, 1);
                    int barY = 0 + (game.largeFont.height() + 15);
                    int nextCar = slot + 1;
                    if(nextCar > 7)
                        nextCar--;
                    if((game.idleTime >> 9 & 1) == 1)
                    {
                        if(slot > 0)
                            game.drawImage(400, 0, barY);
                        if(slot < 8 && game.save.isCarUnlocked(nextCar))
                            game.drawImage(396, GameCanvas.screenWidth - game.imageWidth(396), barY);
                    }
                    drawSaveSlots(drawSlotBar(barY) + 5, 7);
                } else
                if(current.type == 6)
                {
                    game.smallFont.height();
                    int textHeight = game.textFont.height();
                    game.largeFont.height();
                    int textRight = GameCanvas.screenWidth - 4;
                    int titleBottom = game.largeFont.drawWrapped(texts.strings[308], 0, texts.strings[308].length(), GameCanvas.screenWidth - 80, GameCanvas.screenWidth >> 1, 0, 1, 0, -1, -1);
                    int y = titleBottom + ((textHeight >> 1) + 1);
                    int nameId = 426 + slot;
                    int infoId = 435 + slot;
                    int detailId = 444 + slot;
                    int spaceWidth = game.textFont.stringWidth(" ", 0, " ".length());
                    int labelWidth = game.textFont.stringWidth(texts.strings[122], 0, texts.strings[122].length());
                    int centerX = GameCanvas.screenWidth >> 1;
                    int x = centerX - (labelWidth + spaceWidth + game.smallFont.stringWidth(texts.strings[nameId], 0, texts.strings[nameId].length()) >> 1);
                    game.textFont.drawString(texts.strings[122], 0, texts.strings[122].length(), x, y, 4);
                    game.smallFont.drawString(texts.strings[nameId], 0, texts.strings[nameId].length(), x + labelWidth + spaceWidth, y, 4);
                    int nextY = y + ((textHeight >> 1) + 4 + 4);
                    // Special races show description texts; the others show the best time and
                    // score stored for that race.
                    if(RaceController.isSpecialRace(current.cursor))
                    {
                        game.textFont.stringWidth(texts.strings[126], 0, texts.strings[126].length());
                        game.textFont.drawString(texts.strings[126], 0, texts.strings[126].length(), 4, nextY, 4);
                        nextY = game.smallFont.drawWrapped(texts.strings[infoId], 0, texts.strings[infoId].length(), textRight, 4, nextY + ((textHeight >> 1) + 1), 0, 0, -1, -1);
                    }
                    int lowY = nextY + ((textHeight >> 1) + 4);
                    if(RaceController.isSpecialRace(current.cursor))
                    {
                        game.textFont.drawString(texts.strings[123], 0, texts.strings[123].length(), 4, lowY, 4);
                        game.smallFont.drawWrapped(texts.strings[detailId], 0, texts.strings[detailId].length(), textRight, 4, lowY + (textHeight >> 1), 0, 0, -1, -1);
                    } else
                    {
                        int timeLabelWidth = game.textFont.stringWidth(texts.strings[120], 0, texts.strings[120].length());
                        game.textBuffer = "";
                        game.formatTime(game.save.bestTimes[game.career.raceIndex(slot, current.cursor)]);
                        game.textFont.drawString(texts.strings[120], 0, texts.strings[120].length(), 4, lowY, 4);
                        game.smallFont.drawString(game.textBuffer, 0, game.textBuffer.length(), timeLabelWidth + 4 + spaceWidth, lowY, 4);
                        int scoreY = lowY + (textHeight + 4);
                        int scoreLabelWidth = game.textFont.stringWidth(texts.strings[121], 0, texts.strings[121].length());
                        game.textBuffer = "";
                        game.textBuffer += game.save.bestScores[game.career.raceIndex(slot, current.cursor)];
                        game.textFont.drawString(texts.strings[121], 0, texts.strings[121].length(), 4, scoreY, 4);
                        game.smallFont.drawString(game.textBuffer, 0, game.textBuffer.length(), scoreLabelWidth + 4 + spaceWidth, scoreY, 4);
                    }
                }
                int centerY = GameCanvas.screenHeight >> 1;
                int centerX = GameCanvas.screenWidth >> 1;
                // Checked on every paint, so a timed-out request becomes a failure without waiting
                // for input.
                if(game.online.hasTimedOut())
                    game.online.failed = true;
                if(current.type == 42)
                {
                    int topY = GameCanvas.screenHeight >> 2;
                    String title = new String(texts.strings[321]);
                    if(game.online.connected && !game.online.failed)
                    {
                        int lines = game.textFont.countLines(title, 0, title.length(), GameCanvas.screenWidth - 16, topY, 1, 0);
                        game.textFont.drawWrapped(title, 0, title.length(), GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, topY, 1, 0, -1, -1);
                        int statusY = topY + lines * game.menuFont.height();
                        game.textFont.drawWrapped(game.online.statusText, 0, game.online.statusText.length(), GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, statusY, 1, 0, -1, -1);
                        int footerY = statusY + (game.menuFont.height() << 1);
                        String footer = new String(texts.strings[373]);
                        game.textFont.drawWrapped(footer, 0, footer.length(), GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, footerY, 1, 0, -1, -1);
                    } else
                    if(game.online.failed)
                        game.textFont.drawString(texts.strings[334], 0, texts.strings[334].length(), centerX, centerY, 1);
                    else
                        game.textFont.drawString(texts.strings[335], 0, texts.strings[335].length(), centerX, centerY, 1);
                }
                if(current.type == 45)
                {
                    game.prepareText(343);
                    TextLayout font = game.textFont;
                    int textY = GameCanvas.screenHeight - 15 - (game.visibleLines + 2) * font.height();
                    if(game.online.connected && !game.online.failed)
                    {
                        font.drawWrapped(game.online.newsText, 0, game.online.newsText.length(), GameCanvas.screenWidth - 5, GameCanvas.screenWidth >> 1, textY, 1, 0, game.scrollLine, game.scrollLine + game.visibleLines);
                        if(game.scrollLine + game.visibleLines + 1 < game.lineCount && (game.idleTime >> 9 & 1) == 1)
                            game.drawDownArrow(GameCanvas.screenWidth >> 1, textY + (game.visibleLines + 1) * (game.textFont.height() + 1));
                        if(game.scrollLine > 0 && (game.idleTime >> 9 & 1) == 1)
                            game.drawUpArrow(GameCanvas.screenWidth >> 1, textY - 6);
                    } else
                    if(game.online.failed)
                        game.textFont.drawString(texts.strings[334], 0, texts.strings[334].length(), centerX, centerY, 1);
                    else
                        game.textFont.drawString(texts.strings[335], 0, texts.strings[335].length(), centerX, centerY, 1);
                }
                if(current.type == 44)
                {
                    if(game.online.connected && !game.online.failed)
                    {
                        int topY = GameCanvas.screenHeight >> 3;
                        game.online.messageText = game.online.messageText.trim();
                        if(game.online.messageText.length() > 0)
                        {
                            int lines = game.textFont.countLines(texts.strings[366], 0, texts.strings[366].length(), GameCanvas.screenWidth - 16, topY + game.menuFont.height(), 1, 0);
                            lines++;
                            game.textFont.drawWrapped(texts.strings[366], 0, texts.strings[366].length(), GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, topY + game.menuFont.height(), 1, 0, -1, -1);
                            String body = new String("") + game.online.messageText;
                            game.textFont.drawWrapped(body, 0, body.length(), GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, topY + game.menuFont.height() * lines, 1, 0, -1, -1);
                        } else
                        {
                            game.textFont.drawWrapped(texts.strings[367], 0, texts.strings[367].length(), GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, centerY, 1, 0, -1, -1);
                        }
                    } else
                    if(game.online.failed)
                        game.textFont.drawString(texts.strings[334], 0, texts.strings[334].length(), centerX, centerY, 1);
                    else
                        game.textFont.drawString(texts.strings[335], 0, texts.strings[335].length(), centerX, centerY, 1);
                } else
                if(current.type == 40 || current.type == 41)
                    drawSaveSlots(game.largeFont.height() * 3, 1);
                render3D();
                drawScreen();
                if(state != 4 && state != 5)
                {
                    if(current.type != 42 && current.type != 40 && current.type != 44 && current.type == 45)
                        texts.setSoftKey(2, 1);
                    if(current.items[current.cursor].action != 12 && current.items[current.cursor].action != 17 && current != loadMenu
                            && (current != dialogMenu || !game.online.isBusy() && !game.online.failed)
                            && (current != exitMenu || !game.online.isBusy()) && current != quitMenu && current != drawerMenu
                            && (game.popups == null || !game.popups.isShowing()) && current != confirmMenu)
                        showSoftKey = true;
                    if(current == infoMenu)
                    {
                        showSoftKey = false;
                        int selected = game.listBoxes[0].getSelected();
                        game.largeFont.drawString(texts.strings[90], 0, texts.strings[90].length(), GameCanvas.screenWidth >> 1, 0, 1);
                        ScoringSystem panel = game.awardPanel;
                        game.awardPanel.draw(selected, (GameCanvas.screenWidth >> 1) - (panel.game.imageWidth(panel.entries[0].iconId) >> 1), game.largeFont.height() + 6, 1, 2);
                        int awardsHeight = game.awardPanel.height();
                        int top = game.largeFont.height() + 15 + awardsHeight;
                        int listHeight = GameCanvas.screenHeight - top - 15 - 15;
                        game.listBoxes[0].setPosition(0, top);
                        game.listBoxes[0].setSize(GameCanvas.screenWidth, listHeight);
                        game.listBoxes[0].paint();
                        game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        game.smallFont.drawString(infoText, 0, infoText.length(), GameCanvas.screenWidth - scrollX, GameCanvas.screenHeight - 15 + 3, 8);
                        game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    if(current == quitMenu)
                    {
                        int messageX = GameCanvas.screenWidth >> 1;
                        int messageY = GameCanvas.screenHeight >> 1;
                        game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if(game.online.failed)
                            game.textFont.drawString(game.texts.strings[334], 0, game.texts.strings[334].length(), messageX, messageY, 1);
                        else
                            game.textFont.drawString(game.texts.strings[335], 0, game.texts.strings[335].length(), messageX, messageY, 1);
                    }
                    if(current == mainMenu)
                        texts.setSoftKey(12, 1);
                    else
                    if(current.type != 45)
                        texts.setSoftKey(2, 1);
                } else
                {
                    texts.setSoftKey(0, 0);
                    texts.setSoftKey(1, 1);
                }
                if(state == 3)
                {
                    game.textFont.drawString(null, 0, ((String)null).length(), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - game.textFont.height(), 1);
                    return;
                }
                int itemX = GameCanvas.screenWidth >> 1;
                // Menu rows hang from the bottom. A 320 screen, rows 16 high plus 4, 4 rows and a
                // cursor 10 high start at 320-15-80-10 = 215, and the first row sits at 225.
                int rows = current.count >= current.visibleRows ? current.visibleRows : current.count;
                int cursorHeight = game.imageHeight(392);
                int rowY = GameCanvas.screenHeight - 15 - (game.menuRowHeight() + 4) * rows - cursorHeight;
                if(showSoftKey)
                    texts.setSoftKey(0, 0);
                // The window resets when every row fits or the cursor is at the top.
                if(current.count <= current.visibleRows || current.cursor == 0)
                    firstVisible = 0;
                if(state != 4 && state != 5 && firstVisible != 0 && (game.idleTime >> 9 & 1) != 0 && !current.textOnly)
                    game.drawUpArrow(GameCanvas.screenWidth / 2, rowY - 2);
                rowY += cursorHeight;
                int count = current.count;
                // Online pages draw their own content, so no rows are listed.
                if(current.type == 40 || current.type == 41 || current.type == 44 || current.type == 45)
                    count = 0;
                if(current.type == 42)
                    count = 0;
                int drawn = 0;
                int index;
                for(index = firstVisible; index < count && drawn < current.visibleRows; index++, drawn++)
                {
                    // Hidden items are skipped without using up a visible row.
                    for(; index < count && current.items[index].hidden; index++) { }
                    if(index >= count || current.textOnly)
                        break;
                    if(index == current.cursor)
                        drawCursor(rowY);
                    SequenceStep item = current.items[index];
                    int textId = item.textId;
                    if(item.action == 6 && game.save.isCompleted(slot, index))
                    {
                        int iconWidth = game.imageWidth(352);
                        int iconOffset = game.imageHeight(352) >> 1;
                        int iconX = GameCanvas.screenWidth - 6 - iconWidth;
                        game.hudIcons.draw(352, iconX, rowY + iconOffset);
                    }
                    // The highlighted row is drawn in black on the cursor bar; white is restored
                    // after it.
                    if(current.cursor == index)
                        game.menuFont.setColor(0);
                    if(textId == 66)
                    {
                        game.textBuffer = "";
                        game.textBuffer += texts.strings[29];
                        game.textBuffer += " ";
                        if(game.soundMode == 0)
                            game.textBuffer += texts.strings[30];
                        else
                            game.textBuffer += texts.strings[31];
                        game.menuFont.drawString(game.textBuffer, 0, game.textBuffer.length(), itemX, rowY + (game.menuFont.height() >> 1) + 3, 5);
                        if(index == current.cursor && (game.idleTime >> 9 & 1) == 1)
                        {
                            game.drawLeftArrow(10, rowY + 7);
                            game.drawRightArrow(GameCanvas.screenWidth - 10 - 4, rowY + 7);
                        }
                    } else
                    if(textId == 62)
                    {
                        game.textBuffer = "";
                        game.textBuffer += texts.strings[textId];
                        game.textBuffer += " ";
                        if(game.vibrationOn)
                            game.textBuffer += texts.strings[64];
                        else
                            game.textBuffer += texts.strings[63];
                        game.menuFont.drawString(game.textBuffer, 0, game.textBuffer.length(), itemX, rowY + (game.menuFont.height() >> 1) + 3, 5);
                        if(index == current.cursor && (game.idleTime >> 9 & 1) == 1)
                        {
                            game.drawLeftArrow(10, rowY + 7);
                            game.drawRightArrow(GameCanvas.screenWidth - 10 - 4, rowY + 7);
                        }
                    } else
                    if(textId == 6)
                    {
                        int unlocked = game.save.unlockedCount();
                        game.textBuffer = "";
                        game.textBuffer += texts.strings[textId];
                        game.textBuffer += " ";
                        game.textBuffer += unlocked;
                        game.textBuffer += "/";
                        // Shows unlocked levels out of all 36.
                        game.textBuffer += 36;
                        game.menuFont.drawString(game.textBuffer, 0, game.textBuffer.length(), itemX, rowY + (game.menuFont.height() >> 1) + 3, 5);
                    } else
                    {
                        String label;
                        if(current.items[index].label != null)
                            label = current.items[index].label;
                        else
                            label = texts.strings[textId];
                        game.menuFont.drawString(label, 0, label.length(), itemX, rowY + (game.menuFont.height() >> 1) + 3, 5);
                    }
                    if(current.cursor == index)
                        game.menuFont.setColor(0xffffff);
                    rowY += game.menuRowHeight() + 4;
                }

                if(state != 4 && state != 5)
                {
                    boolean more = false;
                    for(int i = index; i < current.count; i++)
                        if(!current.items[i].hidden)
                        {
                            more = true;
                            break;
                        }

                    // The down arrow shows only if a later item is not hidden.
                    if(more && index < current.count && count > 0 && (game.idleTime >> 9 & 1) == 1 && !current.textOnly)
                        game.drawDownArrow(GameCanvas.screenWidth / 2, rowY);
                }
            } else
            {
                game.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
                texts.resetSoftKeys();
                texts.setSoftKey(0, 0);
                texts.setSoftKey(1, 1);
                game.textFont.drawWrapped(messageText, 0, messageText.length(), GameCanvas.screenWidth - 24, GameCanvas.screenWidth >> 1, game.menuRowHeight() + 4, 1, 0, -1, -1);
                int cursorHeight = game.imageHeight(392);
                // The two options sit just above the bottom margin, one row apart. The cursor
                // moves between them by optionIndex.
                int optionY = GameCanvas.screenHeight - 15 - cursorHeight - (game.menuRowHeight() + 4) - (game.menuRowHeight() + 4);
                drawCursor(optionY + (game.menuRowHeight() + 4) * optionIndex);
                if(optionIndex == 0)
                    game.menuFont.setColor(0);
                else
                    game.menuFont.setColor(0xffffff);
                game.menuFont.drawString(texts.strings[1], 0, texts.strings[1].length(), GameCanvas.screenWidth >> 1, optionY + (game.menuFont.height() >> 1) + 3, 5);
                int secondY = optionY + (game.menuRowHeight() + 4);
                if(optionIndex == 1)
                    game.menuFont.setColor(0);
                else
                    game.menuFont.setColor(0xffffff);
                game.menuFont.drawString(texts.strings[2], 0, texts.strings[2].length(), GameCanvas.screenWidth >> 1, secondY + (game.menuFont.height() >> 1) + 3, 5);
                game.menuFont.setColor(0xffffff);
            }
        }
        if(state == 5)
        {
            // Border layers: 2 pixels black, 1 pixel white, a black body, then grey strips 5 high
            // on top and barHeight high at the bottom. panelY 50, height 160 and bar 18 put the
            // bottom strip at 215..233.
            game.fillRect(panelX - 2, panelY - 2, panelWidth + 4, panelHeight + barHeight + 4 + 5, 0);
            game.fillRect(panelX - 1, panelY - 1, panelWidth + 2, panelHeight + barHeight + 2 + 5, 0xffffff);
            game.fillRect(panelX, panelY, panelWidth, panelHeight + 5, 0);
            game.fillRect(panelX, panelY + panelHeight + 5, panelWidth, barHeight, 0x555555);
            game.fillRect(panelX, panelY, panelWidth, 5, 0x555555);
            game.textFont.drawWrapped(messageText, 0, messageText.length(), GameCanvas.screenWidth - margin * 3, GameCanvas.screenWidth / 2, panelY + 3 + 2, 1, 0, scrollOffset, scrollOffset + pageRowHeight);
            if(game.online.hintPending)
            {
                String label = new String(texts.strings[345]);
                game.textBuffer = "" + 0;
                String line = label + " " + game.textBuffer;
                int lineY = panelY + game.menuFont.height() * (textWidth + 1);
                game.textFont.drawString(line, 0, line.length(), GameCanvas.screenWidth >> 1, lineY, 5);
            }
            if(state == 4)
            {
                int positions[] = new int[] {0, 0};
                positions[1] = GameCanvas.screenWidth / 3;
                positions[0] = positions[1] << 1;
                int buttonY = panelY + panelHeight + 3 + 5;
                game.fillRect(positions[optionIndex] - 20, buttonY, 40, 13, 0);
                game.textFont.drawString(texts.strings[2], 0, texts.strings[2].length(), positions[0], buttonY - 3, 5);
                game.textFont.drawString(texts.strings[1], 0, texts.strings[1].length(), positions[1], buttonY - 3, 5);
            } else
            {
                int buttonX = GameCanvas.screenWidth >> 1;
                int buttonY = panelY + panelHeight + 3 + 5;
                game.fillRect(buttonX - 20, buttonY, 40, 13, 0);
                game.textFont.drawString(texts.strings[17], 0, texts.strings[17].length(), buttonX, buttonY - 3 + (game.menuFont.height() >> 1), 5);
            }
            if(scrollOffset + pageRowHeight < textWidth - 1 && (game.idleTime >> 9 & 1) == 1)
                game.drawDownArrow(panelX + (panelWidth >> 1), panelY + panelHeight + 3);
            if(scrollOffset > 0 && (game.idleTime >> 9 & 1) == 1)
                game.drawUpArrow(panelX + (panelWidth >> 1), panelY + 2);
        }
        // Drawing the loading image sets drawFlag. update reloads the preview only after that, so
        // the blocking load never starts before the image is on screen.
        if(dirty && current.type == 4 && pauseUntil < frameCount)
        {
            game.drawImage(600, GameCanvas.screenWidth - game.imageWidth(600) >> 1, GameCanvas.screenHeight - game.imageHeight(600) >> 1);
            drawFlag = true;
        }
    }

    /**
     * Draws the highlight bar one pixel lower, leaving 3 pixels at each side. Nothing is drawn
     * under a popup.
     */
    final void drawCursor(int y)
    {
        if(game.popups.isShowing())
            return;
        y++;
        game.drawHighlight(3, y, GameCanvas.screenWidth - 6, game.cursorTimer);
    }
}
