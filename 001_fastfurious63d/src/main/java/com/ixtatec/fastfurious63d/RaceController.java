/*
 * Sets up a race from the static LookupTables and steers the race-selection menus toward it. A
 * world index and a race index pick an option id from worldRaces; that id's raceTable row gives
 * the resource world, the race kind and flags, which startRace() spreads into worldResources ids,
 * per-kind kindData values and the reset race fields. The menu path runs beginSelection(), then
 * confirmChoice(), then handleInput(), whose car choices end in startRace() and a game-mode
 * switch; startRandomRace() skips the menus. worldIndex and raceIndex are shared state read by
 * getCurrentOption(), getChoiceCount() and getChoiceValue(), so raceIndex has to be set before
 * those run.
 */
package com.ixtatec.fastfurious63d;

final class RaceController {

    public GameCanvas game;
    public int worldIndex;
    public int raceIndex;
    public int pathsId;
    public int cameraPathId;
    public int endX;
    /**
     * Path slot 0 or 1, chosen in startRace() from raceTable column 5.
     */
    public int slot;
    public int endY;
    public boolean active;
    public int kind;
    public int lapCount;
    public int aiCarCount;
    public boolean restoring;
    public boolean hasBonus;
    public boolean raceFailed;
    public boolean hidden;
    public boolean quickRace;
    /**
     * Set only for kind-3 races, from kindData column 1.
     */
    public int radarSpriteId;
    /**
     * Stays -1 unless a kind-3 race supplies a checkpoints id.
     */
    public int checkpointsId;
    public int rivalCount;
    /**
     * driftCooldown, driftEndDelay, driftTarget, multiplierInterval and maxMultiplier are filled
     * from kindData for kind-1 races and reset to 0 by startRace() for every other kind.
     */
    public int driftCooldown;
    public int driftEndDelay;
    public int bonusStartLap;
    public int driftTarget;
    public int multiplierInterval;
    public int maxMultiplier;
    /**
     * Kind-4 races fill both camera ids and set hasTarget; otherwise they stay -1 and false.
     */
    public int cameraTriggersId;
    public int cameraPointsId;
    public boolean hasTarget;
    public int collisionFlagMask;
    /**
     * These three are filled by setWorldResources() from the sky sprite id.
     */
    public int skyColor;
    public int skySpriteId;
    public int skyBelowHorizon;
    public int navGraphId;
    public int collisionMeshId;
    public int trackModelId;

    public boolean pinkSlipRace;
    public int pinkSlipSlot;
    public int playerCarIndex;
    public boolean timeUp;

    public boolean prizeRace;
    public boolean replay;
    public boolean countdownHeld;
    public int timeLimit;
    public boolean rankingEnabled;

    /**
     * startRace() clears the intro, win and lose cutscenes; the extra cutscene fields are not
     * touched there.
     */
    BezAnimation introCutscene;

    BezAnimation winCutscene;
    BezAnimation loseCutscene;
    int extraCutsceneCount;
    BezAnimation[] extraCutscenes;

    /**
     * Only game and quickRace are set here; the race fields keep Java defaults until startRace().
     */
    public RaceController(GameCanvas game) {
        this.game = game;
        this.quickRace = false;
    }

    /**
     * startRace() is the only caller and always passes -1 for endX and endY.
     */
    private void setPathIds(int pathsId, int cameraPathId, int endX, int endY, int slot) {
        this.pathsId = pathsId;
        this.endY = endY;
        this.cameraPathId = cameraPathId;
        this.endX = endX;
        this.slot = slot;
    }

    /**
     * The flagMask passed by applyTrack() is always -1, the same value startRace() has already
     * set.
     */
    private void setWorldResources(int skySpriteId, int navGraphId, int collisionMeshId, int trackModelId, int flagMask) {
        this.skySpriteId = skySpriteId;
        this.navGraphId = navGraphId;
        this.collisionMeshId = collisionMeshId;
        this.trackModelId = trackModelId;
        this.collisionFlagMask = flagMask;
        // The sky colour and skyBelowHorizon are fixed per sky sprite; any other sprite falls back to
        // the default colour and skyBelowHorizon 0.
        switch(this.skySpriteId) {
        case 492:
            this.skyColor = 6210279;
            this.skyBelowHorizon = 55;
            break;
        case 498:
            this.skyColor = 7823205;
            this.skyBelowHorizon = 48;
            break;
        case 504:
            this.skyColor = 6069735;
            this.skyBelowHorizon = 55;
            break;
        default:
            this.skyColor = 3551357;
            this.skyBelowHorizon = 0;
        }

    }

    /**
     * The per-race fields are reset before the tables are read, so kind-specific values default to
     * 0, -1 or false unless applyKind() or applyKindData() sets them.
     */
    public final void startRace(int world, int race) {
        this.worldIndex = world;
        this.raceIndex = race;
        this.slot = 0;
        this.aiCarCount = 0;
        this.checkpointsId = -1;
        this.active = false;
        this.quickRace = false;
        this.timeUp = false;
        this.rivalCount = -1;
        this.raceFailed = false;
        this.hidden = false;
        this.introCutscene = null;
        this.winCutscene = null;
        this.loseCutscene = null;
        this.driftTarget = 0;
        this.multiplierInterval = 0;
        this.maxMultiplier = 0;
        this.driftEndDelay = 0;
        this.driftCooldown = 0;
        this.cameraTriggersId = -1;
        this.cameraPointsId = -1;
        this.collisionFlagMask = -1;
        this.hasTarget = false;
        this.bonusStartLap = 1;
        this.active = false;
        // Column 0 of a worldRaces row holds its option count, so option ids start at column 1.
        // Unlike getOption(), this lookup has no range asserts.
        int option = LookupTables.worldRaces[world][race + 1];
        // raceTable column 0, not the world argument, selects the worldResources row for the track
        // and paths.
        int raceWorld = LookupTables.raceTable[option][0];
        this.kind = LookupTables.raceTable[option][1];
        // A nonzero column 6 enables the bonus; levelData.active can still clear it below.
        this.hasBonus = LookupTables.raceTable[option][6] != 0;
        this.applyTrack(raceWorld);
        // applyKind() reads choice counts through worldIndex and raceIndex, assigned above, so it
        // sees this same option.
        this.applyKind(option);
        // Both cases take the paths and camera-path resource ids from worldResources columns 4 and
        // 5. A nonzero raceTable column 5 uses slot 1, otherwise slot 0. The two other ids are -1 in
        // both cases.
        if(LookupTables.raceTable[option][5] != 0) {
            this.setPathIds(LookupTables.worldResources[raceWorld][4], LookupTables.worldResources[raceWorld][5], -1, -1, 1);
        } else {
            this.setPathIds(LookupTables.worldResources[raceWorld][4], LookupTables.worldResources[raceWorld][5], -1, -1, 0);
        }

        // This runs before applyKindData(), which can still set the kind fields for kinds 1, 3 and
        // 4.
        if(this.game.levelData.active) {
            this.hasBonus = false;
            this.rivalCount = 0;
        }

        this.applyKindData(option);
    }

    public final void beginSelection(int world, boolean detail) throws Exception {
        MenuScreen menu = this.game.menuScreen;
        this.worldIndex = world;
        if(!detail) {
            this.game.ghostRace = false;
            this.game.ghostFlags = 0;
        }

        menu.inDetail = detail;
        // Column 0 of the world's worldRaces row is its option count.
        int count = LookupTables.worldRaces[world][0];
        int ghostIndex = -1;

        int i;
        // Only the last option may be the ghost race, and this is asserted. Dropping it from count
        // keeps it out of the menu. ghostIndex stays -1 when no option is the ghost race.
        for(i = 0; i < count; ++i) {
            if(this.isGhostRace(this.getOption(world, i))) {
                GameCanvas.assertTrue(i == count - 1, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 238, this.game);
                --count;
                ghostIndex = i;
                break;
            }
        }

        MenuPage parent;
        MenuPage child;
        if(!detail) {
            // The old list is dropped before a new array of exactly count items is built.
            this.game.menuScreen.raceListItems = null;
            this.game.menuScreen.raceListMenu = null;
            menu.raceListItems = new MenuItem[count];

            for(i = 0; i < count; ++i) {
                int option = this.getOption(world, i);
                int flag = 0;
                // A prize race uses the second title text of its kind's pair: kind 0 gives 84, or 85
                // for a prize. A kind outside 0–6 leaves 0.
                if(isPrizeRace(option)) {
                    flag = 1;
                }

                int textId = 0;
                switch(LookupTables.raceTable[option][1]) {
                case 0:
                    textId = 84 + flag;
                    break;
                case 1:
                    textId = 86 + flag;
                    break;
                case 2:
                    textId = 82 + flag;
                    break;
                case 3:
                    textId = 80 + flag;
                    break;
                case 4:
                    textId = 78 + flag;
                    break;
                case 5:
                    textId = 76 + flag;
                    break;
                case 6:
                    textId = 88 + flag;
                }

                menu.raceListItems[i] = new MenuItem(textId, 6, -1, null);
            }

            // The list page shows two rows at a time and is opened under the world map page.
            menu.raceListMenu = new MenuPage(0, menu.raceListItems, count, 6);
            menu.raceListMenu.visibleRows = 2;
            parent = menu.worldMapMenu;
            child = menu.raceListMenu;
        } else {
            // Detail mode goes straight to the ghost race, so the race list is not rebuilt.
            this.game.levelData.active = false;
            this.game.ghostRace = true;
            // In detail mode the ghost race's index becomes the current race.
            this.confirmChoice(ghostIndex);
            // Bit 0 of ghostFlags opens the opponent-car page; otherwise the own-car page opens.
            if((this.game.ghostFlags & 1) != 0) {
                parent = menu.currentMenu;
                child = menu.opponentCarMenu;
            } else {
                parent = menu.currentMenu;
                child = menu.ownCarMenu;
            }
        }

        parent.setSelectedSubmenu(child);
    }

    /**
     * Once raceIndex is set, a non-empty type-0 list makes a prize race and opens the prize page;
     * otherwise the type-1 cars are checked against the profile. If all are owned, as 3 of 3, the
     * own-car page opens with a tip, and an empty list, 0 of 0, opens it without the tip; if any
     * is missing, as 2 of 3, the opponent-car page opens previewing the first one. A ghost race
     * changes nothing beyond raceIndex.
     */
    public final void confirmChoice(int race) throws Exception {
        MenuScreen menu = this.game.menuScreen;
        this.raceIndex = race;
        MenuPage parent;
        MenuPage child;
        if(!this.isCurrentGhostRace()) {
            // The returned option is discarded; the call only runs getOption()'s range asserts for
            // the new raceIndex.
            this.getCurrentOption();
            int firstCount = this.getChoiceCount(0);
            menu.choiceIndex = 0;
            if(firstCount > 0) {
                this.prizeRace = true;
                menu.setPreviewCar(this.getChoiceValue(0, 0));
                parent = menu.raceListMenu;
                child = menu.prizeMenu;
            } else {
                int secondCount = this.getChoiceCount(1);
                int unlocked = 0;

                for(int i = 0; i < secondCount; ++i) {
                    int value = this.getChoiceValue(1, i);
                    if(this.game.profile.isCarOwned(value)) {
                        ++unlocked;
                    }
                }

                if(unlocked == secondCount) {
                    if(secondCount != 0) {
                        PopupDialog tip;
                        (tip = new PopupDialog(this.game)).addChild(new ScrollView(this.game, new TextItem(this.game, this.game.largeFont, this.game.gameText.strings[415])));
                        this.game.popups.push(tip);
                    }

                    this.prizeRace = false;
                    menu.setPreviewCar(this.game.profile.currentCar);
                    parent = menu.raceListMenu;
                    child = menu.ownCarMenu;
                } else {
                    this.prizeRace = false;
                    menu.setPreviewCar(this.getChoiceValue(1, 0));
                    parent = menu.raceListMenu;
                    child = menu.opponentCarMenu;
                }
            }

            parent.setSelectedSubmenu(child);
        }
    }

    /**
     * Action 1 stores the player's car, action 2 chooses the pink-slip slot and moves to the
     * own-car page, action 3 stores levelData's car and slot; any other action changes nothing.
     */
    public final void handleInput(int action, int value) throws Exception {
        MenuScreen menu = this.game.menuScreen;
        MenuPage current = menu.currentMenu;
        boolean blocked = this.isCurrentGhostRace();
        boolean restart = false;
        MenuPage next;
        switch(action) {
        case 1:
            this.playerCarIndex = value;
            this.game.profile.currentCar = value;
            // Only a ghost race with ghostFlags bit 0 takes this branch: it fetches the ghost
            // download, routes the own-car page to the share page under the main menu, and starts
            // the race without the mode switch below.
            if(blocked && (this.game.ghostFlags & 1) != 0) {
                this.game.online.fetchDownload(this.game.online.ghostKey);
                menu.ownCarMenu.setSelectedSubmenu(menu.shareMenu);
                menu.shareMenu.parent = menu.mainMenu;
                this.startRace(this.worldIndex, this.raceIndex);
            } else {
                restart = true;
            }
            break;
        case 2:

            if(!blocked) {
                // An already-unlocked value only shows a tip, and setSelectedSubmenu(null) follows.
                if(this.game.profile.isCarOwned(value)) {
                    PopupDialog tip;
                    (tip = new PopupDialog(this.game)).addChild(new ScrollView(this.game, new TextItem(this.game, this.game.largeFont, this.game.gameText.strings[414])));
                    this.game.popups.push(tip);
                    next = null;
                } else {
                    // With choiceIndex 0, pinkSlipSlot becomes 1. The blocked path always uses 4.
                    this.game.levelData.pinkSlipSlot = menu.choiceIndex + 1;
                    menu.setPreviewCar(this.game.profile.currentCar);
                    next = menu.ownCarMenu;
                }
            } else {
                this.game.levelData.pinkSlipSlot = 4;
                menu.setPreviewCar(this.game.profile.currentCar);
                next = menu.ownCarMenu;
            }

            current.setSelectedSubmenu(next);
           // Both flags are set even when a tip was shown and no page opened.
           this.pinkSlipRace = true;
           this.prizeRace = false;
            break;
        case 3:
            // As in action 2, choiceIndex 0 gives pinkSlipSlot 1.
            this.game.levelData.pinkSlipSlot = menu.choiceIndex + 1;
            this.game.levelData.playerCarIndex = value;
            restart = true;
        }

        // The race is set up before the menu selection is cleared, the screen repainted and the
        // game switched to mode 8192.
        if(restart) {
            this.startRace(this.worldIndex, this.raceIndex);
            current.setSelectedSubmenu(null);
            this.game.repaintNow();
            this.game.setGameMode(8192);
        }

    }

    private void applyTrack(int world) {
        // worldResources columns 3, 1, 2 and 0 give the sky sprite, nav graph, collision mesh and
        // track model.
        this.setWorldResources(LookupTables.worldResources[world][3], LookupTables.worldResources[world][1], LookupTables.worldResources[world][2], LookupTables.worldResources[world][0], -1);
    }

    private void applyKind(int option) {
        // Only kind 6 acts here: its AI car count is the type-1 choice count and rivalCount
        // becomes 0; other kinds keep aiCarCount 0 and rivalCount -1 from startRace()'s reset.
        switch(LookupTables.raceTable[option][1]) {
        case 6:
            this.aiCarCount = this.getChoiceCount(1);
            this.rivalCount = 0;
            break;
        default:
            break;
        }

    }

    private void applyKindData(int option) {
        // raceTable column 8 picks a kindData row, and -1 means no kind data. Kinds 1, 3 and
        // 4 read row 0 starting at column 1.
        int optionKind = LookupTables.raceTable[option][1];
        int track = LookupTables.raceTable[option][8];
        if(track == -1) {
            return;
        }

        // Kind 1 copies kindData columns 1–5 into the five drift fields, kinds 3 and 4 take two
        // ids each, and kind 5 or any other kind leaves the reset values.
        switch(optionKind) {
        case 1:
            this.driftTarget = LookupTables.kindData[track][0][1];
            this.multiplierInterval = LookupTables.kindData[track][0][2];
            this.maxMultiplier = LookupTables.kindData[track][0][3];
            this.driftEndDelay = LookupTables.kindData[track][0][4];
            this.driftCooldown = LookupTables.kindData[track][0][5];
            break;
        case 3:
            this.radarSpriteId = LookupTables.kindData[track][0][1];
            this.checkpointsId = LookupTables.kindData[track][0][2];
            return;
        case 4:
            this.cameraTriggersId = LookupTables.kindData[track][0][1];
            this.cameraPointsId = LookupTables.kindData[track][0][2];
            this.hasTarget = true;
            return;
        case 5:
            return;
        default:
            break;
        }

    }

    public final int getOption(int world, int index) {
        // The asserts bound world to 0–8 and index to the world's option count; index 0 reads
        // column 1.
        GameCanvas.assertTrue(world >= 0 && world < 9, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 576, this.game);
        GameCanvas.assertTrue(index >= 0 && index < LookupTables.worldRaces[world][0], "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 578, this.game);
        return LookupTables.worldRaces[world][index + 1];
    }

    public final int getCurrentOption() {
        return this.getOption(this.worldIndex, this.raceIndex);
    }

    /**
     * This counts the options whose raceTable column 7 is zero. It runs without asserts, so the
     * track must already be in range.
     */
    public static int countValidOptions(int world) {
        int count = LookupTables.worldRaces[world][0];

        // For a world with 4 options where only the last has column 7 set, the result is 3, which
        // startRandomRace() uses as the race range.
        for(int i = 0; i < LookupTables.worldRaces[world][0]; ++i) {
            if(LookupTables.raceTable[LookupTables.worldRaces[world][i + 1]][7] != 0) {
                --count;
            }
        }

        return count;
    }

    public final boolean isGhostRace(int option) {
        // option must lie in 0–34 before raceTable is read.
        GameCanvas.assertTrue(option >= 0 && option < 35, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 605, this.game);
        return LookupTables.raceTable[option][7] != 0;
    }

    public final boolean isCurrentGhostRace() {
        return this.isGhostRace(this.getCurrentOption());
    }

    public final int getKindDataRow() {
        // These repeat getOption()'s checks on the current indices before the row is read.
        GameCanvas.assertTrue(this.worldIndex >= 0 && this.worldIndex < 9, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 619, this.game);
        GameCanvas.assertTrue(this.raceIndex >= 0 && this.raceIndex < LookupTables.worldRaces[this.worldIndex][0], "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 621, this.game);
        int option = LookupTables.worldRaces[this.worldIndex][this.raceIndex + 1];
        // This is the same column 8 that applyKindData() uses as a kindData row.
        return LookupTables.raceTable[option][8];
    }


    public final int getChoiceValue(int type, int value) {
        // value must be below that list's length from getChoiceCount(); value 0 reads index 1.
        GameCanvas.assertTrue(value >= 0 && value < this.getChoiceCount(type), "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 632, this.game);
        // Each raceCars[option][type] list keeps its length at index 0 and its values from index
        // 1.
        return LookupTables.raceCars[this.getCurrentOption()][type][value + 1];
    }

    public final int getChoiceCount(int type) {
        // Only the type-0 and type-1 lists exist; in confirmChoice() type 0 drives the prize page
        // and type 1 the owned-car check.
        GameCanvas.assertTrue(type == 1 || type == 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 639, this.game);
        return LookupTables.raceCars[this.getCurrentOption()][type][0];
    }

    /**
     * No range asserts run here; beginSelection() passes option ids taken from getOption().
     */
    public static boolean isPrizeRace(int index) {
        // The index is used directly as a raceCars row. The result is true when that row's type-0
        // list is non-empty.
        return LookupTables.raceCars[index][0][0] != 0;
    }

    public final void startRandomRace() throws Exception {
        // The results fall in 0–32 for the player's car, 0–8 for the world, and below that world's
        // count of races other than its ghost race for the race.
        this.playerCarIndex = Math.abs(this.game.nextRandom()) % 33;
        int world = Math.abs(this.game.nextRandom()) % 9;
        int race = Math.abs(this.game.nextRandom()) % countValidOptions(world);
        // The prize, replay, detail and ghost state left from earlier menu use is cleared so
        // startRace() sets up a plain race.
        this.prizeRace = false;
        this.game.levelData.replay = false;
        this.game.menuScreen.inDetail = false;
        this.game.ghostRace = false;
        this.game.ghostFlags = 0;
        this.startRace(world, race);
        // startRace() clears quickRace, so quickRace has to be set after it.
        this.quickRace = true;
        this.game.repaintNow();
        // This is the same mode that handleInput() switches to after startRace().
        this.game.setGameMode(8192);
    }
}
