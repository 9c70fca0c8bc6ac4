package com.ixtatec.fastfurious63d;

/**
 * Per-race selection state read from LookupTables. It also drives the menus that choose a track's
 * option and its follow-up choices.
 */
final class RaceController {

    public GameCanvas game;
    public int trackIndex;
    public int carIndex;
    public int startX;
    public int startY;
    public int endX;
    public int slot;
    public int endY;
    public boolean active;
    public int kind;
    public int lapCount;
    public int choiceCount;
    public boolean restoring;
    public boolean hasBonus;
    public boolean skipped;
    public boolean hidden;
    public boolean done;
    public int bonusTriggerX;
    public int bonusTriggerY;
    public int bonusLife;
    public int bonusOriginX;
    public int bonusStartTurn;
    public int bonusStartLap;
    public int animIndex;
    public int frameCount;
    public int bonusRespawn;
    public int bonusTargetX;
    public int bonusTargetY;
    public boolean hasTarget;
    public int styleD;
    public int trackColor;
    public int trackW;
    public int trackH;
    public int trackOffsetX;
    public int trackOffsetY;
    public int secondaryTrack;

    public boolean confirmed;
    public int lastChoice;
    public int selectedIndex;
    public boolean cancelled;

    public boolean waiting;
    public boolean replay;
    public boolean countdownHeld;
    public int timeLimit;
    public boolean rankingEnabled;

    BezAnimation pnode2;

    BezAnimation pnode3;
    BezAnimation pnode4;
    int btlink_count;
    BezAnimation[] btlink;

    public RaceController(GameCanvas game) {
        this.game = game;
        this.done = false;
    }

    private void setPositions(int startX, int startY, int endX, int endY, int slot) {
        this.startX = startX;
        this.endY = endY;
        this.startY = startY;
        this.endX = endX;
        this.slot = slot;
    }

    private void setStyle(int track, int offsetX, int offsetY, int secondary, int style) {
        this.trackW = track;
        this.trackOffsetX = offsetX;
        this.trackOffsetY = offsetY;
        this.secondaryTrack = secondary;
        this.styleD = style;
        // Colour and trackH are fixed per trackW value. Any other width falls back to the default
        // colour with trackH 0.
        switch(this.trackW) {
        case 492:
            this.trackColor = 6210279;
            this.trackH = 55;
            break;
        case 498:
            this.trackColor = 7823205;
            this.trackH = 48;
            break;
        case 504:
            this.trackColor = 6069735;
            this.trackH = 55;
            break;
        default:
            this.trackColor = 3551357;
            this.trackH = 0;
        }

    }

    /**
     * Every field is reset before the tables are read, so nothing carries over from the previous
     * race.
     */
    public final void startRace(int track, int car) {
        this.trackIndex = track;
        this.carIndex = car;
        this.slot = 0;
        this.choiceCount = 0;
        this.bonusTriggerY = -1;
        this.active = false;
        this.done = false;
        this.cancelled = false;
        this.bonusLife = -1;
        this.skipped = false;
        this.hidden = false;
        this.pnode2 = null;
        this.pnode3 = null;
        this.pnode4 = null;
        this.animIndex = 0;
        this.frameCount = 0;
        this.bonusRespawn = 0;
        this.bonusStartTurn = 0;
        this.bonusOriginX = 0;
        this.bonusTargetX = -1;
        this.bonusTargetY = -1;
        this.styleD = -1;
        this.hasTarget = false;
        this.bonusStartLap = 1;
        this.active = false;
        // Column 0 of a groupTable row holds its option count, so option ids start at column 1.
        // Unlike getOption(), this lookup has no range asserts.
        int option = LookupTables.groupTable[track][car + 1];
        int part = LookupTables.stateTable[option][0];
        this.kind = LookupTables.stateTable[option][1];
        this.hasBonus = LookupTables.stateTable[option][6] != 0;
        this.applyTrack(part);
        this.applyKind(option);
        // Both cases take the start coordinates from partIds columns 4 and 5. A nonzero
        // stateTable column 5 uses slot 1, otherwise slot 0. End coordinates are -1 in both
        // cases.
        if(LookupTables.stateTable[option][5] != 0) {
            this.setPositions(LookupTables.partIds[part][4], LookupTables.partIds[part][5], -1, -1, 1);
        } else {
            this.setPositions(LookupTables.partIds[part][4], LookupTables.partIds[part][5], -1, -1, 0);
        }

        // This runs before applyBonus(), which can still set the bonus fields for kinds 1, 3 and
        // 4.
        if(this.game.levelData.active) {
            this.hasBonus = false;
            this.bonusLife = 0;
        }

        this.applyBonus(option);
    }

    public final void beginSelection(int track, boolean detail) throws Exception {
        MenuScreen menu = this.game.renderer;
        this.trackIndex = track;
        if(!detail) {
            this.game.bonusAvailable = false;
            this.game.cameraFlags = 0;
        }

        menu.inDetail = detail;
        int count = LookupTables.groupTable[track][0];
        int blockedIndex = -1;

        int i;
        // Only the last option may be blocked, and this is asserted. Dropping it from count keeps
        // it out of the menu. blockedIndex stays -1 when no option is blocked.
        for(i = 0; i < count; ++i) {
            if(this.isBlocked(this.getOption(track, i))) {
                GameCanvas.assertTrue(i == count - 1, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 238, this.game);
                --count;
                blockedIndex = i;
                break;
            }
        }

        Sequence parent;
        Sequence child;
        if(!detail) {
            this.game.renderer.levelItems = null;
            this.game.renderer.levelMenu = null;
            menu.levelItems = new SequenceStep[count];

            for(i = 0; i < count; ++i) {
                int option = this.getOption(track, i);
                int flag = 0;
                // A flagged entry uses the second icon of its kind's pair: kind 0 gives 84, or 85
                // when flagged. A kind outside 0–6 leaves icon 0.
                if(hasFlag(option)) {
                    flag = 1;
                }

                int icon = 0;
                switch(LookupTables.stateTable[option][1]) {
                case 0:
                    icon = 84 + flag;
                    break;
                case 1:
                    icon = 86 + flag;
                    break;
                case 2:
                    icon = 82 + flag;
                    break;
                case 3:
                    icon = 80 + flag;
                    break;
                case 4:
                    icon = 78 + flag;
                    break;
                case 5:
                    icon = 76 + flag;
                    break;
                case 6:
                    icon = 88 + flag;
                }

                menu.levelItems[i] = new SequenceStep(icon, 6, -1, null);
            }

            menu.levelMenu = new Sequence(0, menu.levelItems, count, 6);
            menu.levelMenu.repeatCount = 2;
            parent = menu.raceMenu;
            child = menu.levelMenu;
        } else {
            this.game.levelData.active = false;
            this.game.bonusAvailable = true;
            // In detail mode the blocked entry's index becomes the current car.
            this.confirmChoice(blockedIndex);
            if((this.game.cameraFlags & 1) != 0) {
                parent = menu.currentMenu;
                child = menu.optionsMenu;
            } else {
                parent = menu.currentMenu;
                child = menu.dialogMenu;
            }
        }

        parent.setNext(child);
    }

    /**
     * This does nothing when the current option is blocked. Otherwise a non-empty type-0 list
     * opens the choice menu. If every type-1 value is already unlocked, it opens the garage. If
     * not, it opens the options menu.
     */
    public final void confirmChoice(int car) throws Exception {
        MenuScreen menu = this.game.renderer;
        this.carIndex = car;
        Sequence parent;
        Sequence child;
        if(!this.isCurrentBlocked()) {
            this.getCurrentOption();
            int firstCount = this.getChoiceCount(0);
            menu.optionIndex = 0;
            if(firstCount > 0) {
                this.waiting = true;
                menu.setCursor(this.getChoiceValue(0, 0));
                parent = menu.levelMenu;
                child = menu.stageMenu;
            } else {
                int secondCount = this.getChoiceCount(1);
                int unlocked = 0;

                for(int i = 0; i < secondCount; ++i) {
                    int value = this.getChoiceValue(1, i);
                    if(this.game.physics.isLevelDone(value)) {
                        ++unlocked;
                    }
                }

                // An empty type-1 list also reaches the garage, because 0 == 0, but shows no tip.
                if(unlocked == secondCount) {
                    if(secondCount != 0) {
                        PopupDialog tip;
                        (tip = new PopupDialog(this.game)).addChild(new ScrollView(this.game, new TextItem(this.game, this.game.largeFont, this.game.soundPlayer.strings[415])));
                        this.game.particles.push(tip);
                    }

                    this.waiting = false;
                    menu.setCursor(this.game.physics.currentLevel);
                    parent = menu.levelMenu;
                    child = menu.dialogMenu;
                } else {
                    this.waiting = false;
                    menu.setCursor(this.getChoiceValue(1, 0));
                    parent = menu.levelMenu;
                    child = menu.optionsMenu;
                }
            }

            parent.setNext(child);
        }
    }

    /**
     * Action 1 picks a selection, action 2 a choice value, and action 3 an option value. Actions 1
     * and 3 normally end in the restart block below.
     */
    public final void handleInput(int action, int value) throws Exception {
        MenuScreen menu = this.game.renderer;
        Sequence current = menu.currentMenu;
        boolean blocked = this.isCurrentBlocked();
        boolean restart = false;
        Sequence next;
        switch(action) {
        case 1:
            this.selectedIndex = value;
            this.game.physics.currentLevel = value;
            // When blocked with camera flag bit 0 set, the race starts here without the repaint or
            // the mode switch below.
            if(blocked && (this.game.cameraFlags & 1) != 0) {
                this.game.actorList.fetchDownload(this.game.actorList.cachedKey);
                menu.dialogMenu.setNext(menu.shareMenu);
                menu.shareMenu.parent = menu.mainMenu;
                this.startRace(this.trackIndex, this.carIndex);
            } else {
                restart = true;
            }
            break;
        case 2:

            if(!blocked) {
                // An already-unlocked value only shows a tip, and setNext(null) follows.
                if(this.game.physics.isLevelDone(value)) {
                    PopupDialog tip;
                    (tip = new PopupDialog(this.game)).addChild(new ScrollView(this.game, new TextItem(this.game, this.game.largeFont, this.game.soundPlayer.strings[414])));
                    this.game.particles.push(tip);
                    next = null;
                } else {
                    // With optionIndex 0, lastChoice becomes 1. The blocked path always uses 4.
                    this.game.levelData.lastChoice = menu.optionIndex + 1;
                    menu.setCursor(this.game.physics.currentLevel);
                    next = menu.dialogMenu;
                }
            } else {
                this.game.levelData.lastChoice = 4;
                menu.setCursor(this.game.physics.game.physics.currentLevel);
                next = menu.dialogMenu;
            }

            current.setNext(next);
           // This is set even when no child menu was opened.
           this.confirmed = true;
           this.waiting = false;
            break;
        case 3:
            this.game.levelData.lastChoice = menu.optionIndex + 1;
            this.game.levelData.selectedIndex = value;
            restart = true;
        }

        if(restart) {
            // The race state must be filled in before the mode switch to 8192.
            this.startRace(this.trackIndex, this.carIndex);
            current.setNext(null);
            this.game.repaintNow();
            this.game.setGameMode(8192);
        }

    }

    private void applyTrack(int part) {
        this.setStyle(LookupTables.partIds[part][3], LookupTables.partIds[part][1], LookupTables.partIds[part][2], LookupTables.partIds[part][0], -1);
    }

    private void applyKind(int option) {
        switch(LookupTables.stateTable[option][1]) {
        case 6:
            this.choiceCount = this.getChoiceCount(1);
            this.bonusLife = 0;
            break;
        default:
            break;
        }

    }

    private void applyBonus(int option) {
        // stateTable column 8 picks an animTracks row, and -1 means no bonus data. Kinds 1, 3 and
        // 4 read row 0 starting at column 1.
        int optionKind = LookupTables.stateTable[option][1];
        int track = LookupTables.stateTable[option][8];
        if(track == -1) {
            return;
        }

        switch(optionKind) {
        case 1:
            this.animIndex = LookupTables.animTracks[track][0][1];
            this.frameCount = LookupTables.animTracks[track][0][2];
            this.bonusRespawn = LookupTables.animTracks[track][0][3];
            this.bonusStartTurn = LookupTables.animTracks[track][0][4];
            this.bonusOriginX = LookupTables.animTracks[track][0][5];
            break;
        case 3:
            this.bonusTriggerX = LookupTables.animTracks[track][0][1];
            this.bonusTriggerY = LookupTables.animTracks[track][0][2];
            return;
        case 4:
            this.bonusTargetX = LookupTables.animTracks[track][0][1];
            this.bonusTargetY = LookupTables.animTracks[track][0][2];
            this.hasTarget = true;
            return;
        case 5:
            return;
        default:
            break;
        }

    }

    public final int getOption(int track, int index) {
        // Valid tracks are 0–8. The index must be below the row's count, and the +1 skips that
        // count column.
        GameCanvas.assertTrue(track >= 0 && track < 9, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 576, this.game);
        GameCanvas.assertTrue(index >= 0 && index < LookupTables.groupTable[track][0], "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 578, this.game);
        return LookupTables.groupTable[track][index + 1];
    }

    public final int getCurrentOption() {
        return this.getOption(this.trackIndex, this.carIndex);
    }

    /**
     * This counts the options whose stateTable column 7 is zero. It runs without asserts, so the
     * track must already be in range.
     */
    public static int countValidOptions(int track) {
        int count = LookupTables.groupTable[track][0];

        for(int i = 0; i < LookupTables.groupTable[track][0]; ++i) {
            if(LookupTables.stateTable[LookupTables.groupTable[track][i + 1]][7] != 0) {
                --count;
            }
        }

        return count;
    }

    public final boolean isBlocked(int option) {
        // Option ids run from 0 to 34.
        GameCanvas.assertTrue(option >= 0 && option < 35, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 605, this.game);
        return LookupTables.stateTable[option][7] != 0;
    }

    public final boolean isCurrentBlocked() {
        return this.isBlocked(this.getCurrentOption());
    }

    public final int getCurrentFlag() {
        GameCanvas.assertTrue(this.trackIndex >= 0 && this.trackIndex < 9, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 619, this.game);
        GameCanvas.assertTrue(this.carIndex >= 0 && this.carIndex < LookupTables.groupTable[this.trackIndex][0], "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 621, this.game);
        int option = LookupTables.groupTable[this.trackIndex][this.carIndex + 1];
        // This is the same column 8 that applyBonus() uses as an animTracks row.
        return LookupTables.stateTable[option][8];
    }


    public final int getChoiceValue(int type, int value) {
        GameCanvas.assertTrue(value >= 0 && value < this.getChoiceCount(type), "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 632, this.game);
        // Each linkTable[option][type] list keeps its length at index 0 and its values from index
        // 1.
        return LookupTables.linkTable[this.getCurrentOption()][type][value + 1];
    }

    public final int getChoiceCount(int type) {
        GameCanvas.assertTrue(type == 1 || type == 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 639, this.game);
        return LookupTables.linkTable[this.getCurrentOption()][type][0];
    }

    public static boolean hasFlag(int index) {
        // The index is used directly as a linkTable row. The result is true when that row's type-0
        // list is non-empty.
        return LookupTables.linkTable[index][0][0] != 0;
    }

    public final void randomizeChoice() throws Exception {
        // The results fall in 0–32 for the selection, 0–8 for the track, and below that track's
        // valid-option count for the car.
        this.selectedIndex = Math.abs(this.game.nextRandom()) % 33;
        int track = Math.abs(this.game.nextRandom()) % 9;
        int car = Math.abs(this.game.nextRandom()) % countValidOptions(track);
        this.waiting = false;
        this.game.levelData.replay = false;
        this.game.renderer.inDetail = false;
        this.game.bonusAvailable = false;
        this.game.cameraFlags = 0;
        this.startRace(track, car);
        // startRace() clears done, so done has to be set after it.
        this.done = true;
        this.game.repaintNow();
        this.game.setGameMode(8192);
    }
}
