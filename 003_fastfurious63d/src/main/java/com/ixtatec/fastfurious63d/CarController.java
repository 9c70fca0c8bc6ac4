package com.ixtatec.fastfurious63d;

final class CarController {
	public GameCanvas game;
	public int trackIndex;
	public int variantIndex;
	public int offset;
	public boolean started;
	public int carType;
	public int gear;
	public int nextCheckpoint;
	public int penalty;
	public boolean replay;
	public boolean crashed;
	public boolean spun;
	public boolean retired;
	public int boost;
	public int anchorX;
	public int anchorY;
	public int sliceA;
	public int sliceB;
	public int sliceC;
	public int sliceD;
	public int sliceE;
	public int camHeight;
	public int cameraMode;
	public int jumpX;
	public int jumpY;
	public boolean jumping;
	public int sceneId;
	public int clearColor;
	public int fogDepth;
	public boolean shielded;
	public int startX;
	public int startY;
	public int originX;
	public int originY;
	public int originZ;
	public int startZ;
	public boolean needsRetry;
	public int currentLap;
	public int selectedOption;
	public boolean paused;
	public boolean waiting;
	BezAnimation headMenu;
	BezAnimation tailMenu;
	BezAnimation pendingCar;
	int menuIndex;
	BezAnimation[] menuItems;
	public CarController(GameCanvas game) {
		this.game = game;
		retired = false;
	}

	private void setCameraState(int i, int j, int k, int l, int i1) {
		startX = i;
		startZ = l;
		startY = j;
		camHeight = k;
		offset = i1;
	}

	private void setSceneConfig(int i, int j, int k, int l, int p) {
		sceneId = i;
		originX = j;
		originY = k;
		originZ = l;
		cameraMode = p;
		switch (sceneId) {
		default:
			clearColor = 3551357;
			fogDepth = 0;
			break;

		case 492:
			clearColor = 6210279;
			fogDepth = 55;
			break;

		case 498:
			clearColor = 7823205;
			fogDepth = 48;
			break;

		case 504:
			clearColor = 6069735;
			fogDepth = 55;
			break;
		}
	}

	/**
	 * Race rows are read as: column 0 location, 1 race type, 5 camera choice, 6 shield flag, 7
	 * lock flag, 8 parameter row or -1. A groupTable row holds its entry count at [0] and race
	 * indices from [1].
	 */
	public final void resetRace(int i, int j) {
		trackIndex = i;
		variantIndex = j;
		offset = 0;
		penalty = 0;
		anchorY = -1;
		started = false;
		retired = false;
		paused = false;
		nextCheckpoint = -1;
		crashed = false;
		spun = false;
		headMenu = null;
		tailMenu = null;
		pendingCar = null;
		sliceE = 0;
		sliceD = 0;
		sliceC = 0;
		sliceB = 0;
		sliceA = 0;
		jumpX = -1;
		jumpY = -1;
		cameraMode = -1;
		jumping = false;
		gear = 1;
		started = false;
		int l = LookupTables.groupTable[i][j + 1];
		int k = LookupTables.stateTable[l][0];
		carType = LookupTables.stateTable[l][1];
		shielded = LookupTables.stateTable[l][6] != 0;
		// trackIndex and variantIndex are already set above, which applyCarClass needs because
		// getEntryCount looks up the current race through them.
		applyPreset(k);
		applyCarClass(l);
		if (LookupTables.stateTable[l][5] != 0)
			setCameraState(LookupTables.partIds[k][4], LookupTables.partIds[k][5], -1, -1, 1);
		else
			setCameraState(LookupTables.partIds[k][4], LookupTables.partIds[k][5], -1, -1, 0);
		// Practice mode overrides the shield and checkpoint values, so this must come after
		// applyCarClass, which also sets nextCheckpoint.
		if (game.levelData.active) {
			shielded = false;
			nextCheckpoint = 0;
		}
		applyBonus(l);
	}

	public final void loadRaceScreen(int i, boolean flag) throws Exception {
		MenuScreen menus = game.renderer;
		trackIndex = i;
		if (!flag) {
			game.bonusAvailable = false;
			game.cameraFlags = 0;
		}
		menus.inDetail = flag;
		int j = LookupTables.groupTable[i][0];
		int k = -1;
		// A locked race is accepted only as the last entry. It is dropped from the menu count and
		// its position kept in k for the resume path.
		for (int l = 0; l < j; l++)
			if (isLocked(getCarIndex(i, l))) {
				GameCanvas.assertTrue(l == j - 1, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 238, game);
				j--;
				k = l;
				break;
			}

		if (!flag) {
			game.renderer.levelItems = null;
			game.renderer.levelMenu = null;
			menus.levelItems = new SequenceStep[j];
			for (int i1 = 0; i1 < j; i1++) {
				int j1 = getCarIndex(i, i1);
				int k1 = 0;
				if (hasIntro(j1))
					k1 = 1;
				int raceType = LookupTables.stateTable[j1][1];
				int l1 = 0;
				// The label id is a per-type base plus 1 when there is an intro. Example: type 2
				// with an intro gives 83.
				switch (raceType) {
				case 0: // '\0'
					l1 = 84 + k1;
					break;

				case 1: // '\001'
					l1 = 86 + k1;
					break;

				case 2: // '\002'
					l1 = 82 + k1;
					break;

				case 3: // '\003'
					l1 = 80 + k1;
					break;

				case 4: // '\004'
					l1 = 78 + k1;
					break;

				case 5: // '\005'
					l1 = 76 + k1;
					break;

				case 6: // '\006'
					l1 = 88 + k1;
					break;
				}
				menus.levelItems[i1] = new SequenceStep(l1, 6, -1, null);
			}

			menus.levelMenu = new Sequence(0, menus.levelItems, j, 6);
			menus.levelMenu.repeatCount = 2;
			menus.raceMenu.setNext(menus.levelMenu);
		} else {
			game.levelData.active = false;
			game.bonusAvailable = true;
			runStage(k);
			if ((game.cameraFlags & 1) != 0)
				menus.currentMenu.setNext(menus.optionsMenu);
			else
				menus.currentMenu.setNext(menus.dialogMenu);
		}
	}

	/**
	 * Picks the next menu. If list 0 has entries, the stage menu opens. If the player lacks any
	 * car from list 1, the options menu opens. Otherwise the dialog menu opens, with a notice
	 * first when list 1 is non-empty.
	 */
	public final void runStage(int i) throws Exception {
		MenuScreen menus = game.renderer;
		variantIndex = i;
		if (isCurrentLocked())
			return;
		getCurrentCar();
		int k = getEntryCount(0);
		menus.optionIndex = 0;
		if (k > 0) {
			waiting = true;
			menus.setCursor(getEntry(0, 0));
			menus.levelMenu.setNext(menus.stageMenu);
		} else {
			int l = getEntryCount(1);
			int i1 = 0;
			for (int j1 = 0; j1 < l; j1++)
				if (game.physics.isLevelDone(getEntry(1, j1)))
					i1++;

			if (i1 != l) {
				waiting = false;
				menus.setCursor(getEntry(1, 0));
				menus.levelMenu.setNext(menus.optionsMenu);
			} else {
				if (l != 0) {
					PopupDialog popup = new PopupDialog(game);
					popup.addChild(new ScrollView(game, new TextItem(game, game.largeFont,
							game.soundPlayer.strings[415])));
					game.particles.push(popup);
				}
				waiting = false;
				menus.setCursor(game.physics.currentLevel);
				menus.levelMenu.setNext(menus.dialogMenu);
			}
		}
	}

	/**
	 * i is the action code. Actions 1 and 3 set flag1, and flag1 resets the race and switches to
	 * game mode 8192.
	 */
	public final void onInput(int i, int j) throws Exception {
		MenuScreen menus = game.renderer;
		Sequence root = menus.currentMenu;
		boolean flag = isCurrentLocked();
		boolean flag1 = false;
		switch (i) {
		default:
			break;

		case 1: // '\001'
			selectedOption = j;
			game.physics.currentLevel = j;
			if (flag && (game.cameraFlags & 1) != 0) {
				game.actorList.fetchDownload(game.actorList.cachedKey);
				menus.dialogMenu.setNext(menus.shareMenu);
				menus.shareMenu.parent = menus.mainMenu;
				resetRace(trackIndex, variantIndex);
			} else {
				flag1 = true;
			}
			break;

		case 3: // '\003'
			game.levelData.lastChoice = menus.optionIndex + 1;
			game.levelData.selectedIndex = j;
			flag1 = true;
			break;

		case 2: // '\002'
			if (!flag) {
				if (game.physics.isLevelDone(j)) {
					PopupDialog popup = new PopupDialog(game);
					popup.addChild(new ScrollView(game, new TextItem(game, game.largeFont,
							game.soundPlayer.strings[414])));
					game.particles.push(popup);
					root.setNext(null);
				} else {
					game.levelData.lastChoice = menus.optionIndex + 1;
					menus.setCursor(game.physics.currentLevel);
					root.setNext(menus.dialogMenu);
				}
			} else {
				game.levelData.lastChoice = 4;
				menus.setCursor(game.physics.game.physics.currentLevel);
				root.setNext(menus.dialogMenu);
			}
			needsRetry = true;
			waiting = false;
			break;
		}
		if (flag1) {
			resetRace(trackIndex, variantIndex);
			root.setNext(null);
			game.repaintNow();
			game.setGameMode(8192);
		}
	}

	private void applyPreset(int i) {
		int j = LookupTables.partIds[i][3];
		int k = LookupTables.partIds[i][1];
		int l = LookupTables.partIds[i][2];
		int i1 = LookupTables.partIds[i][0];
		setSceneConfig(j, k, l, i1, -1);
	}

	/**
	 * Only race type 6 changes state here. Its penalty is the number of list 1 entries for the
	 * current race.
	 */
	private void applyCarClass(int i) {
		switch (LookupTables.stateTable[i][1]) {
		case 0: // '\0'
		case 1: // '\001'
		case 2: // '\002'
		case 3: // '\003'
		case 4: // '\004'
		case 5: // '\005'
		default:
			break;

		case 6: // '\006'
			penalty = getEntryCount(1);
			nextCheckpoint = 0;
			break;
		}
	}

	/**
	 * A parameter index of -1 means the race has no extra parameters. Types 1, 3 and 4 read row 0
	 * of their parameter block and skip column 0.
	 */
	private void applyBonus(int i) {
		int j = LookupTables.stateTable[i][1];
		int k = LookupTables.stateTable[i][8];
		if (k == -1)
			return;
		switch (j) {
		case 0: // '\0'
		case 2:
		default:
			break;

		case 1:
			sliceA = LookupTables.animTracks[k][0][1];
			sliceB = LookupTables.animTracks[k][0][2];
			sliceC = LookupTables.animTracks[k][0][3];
			sliceD = LookupTables.animTracks[k][0][4];
			sliceE = LookupTables.animTracks[k][0][5];
			break;

		case 3: // '\003'
			anchorX = LookupTables.animTracks[k][0][1];
			anchorY = LookupTables.animTracks[k][0][2];
			break;

		case 4: // '\004'
			jumpX = LookupTables.animTracks[k][0][1];
			jumpY = LookupTables.animTracks[k][0][2];
			jumping = true;
			break;

		case 5: // '\005'
			break;
		}
	}

	/**
	 * The track must be in 0..8 and the entry below that track's count. Entries are stored from
	 * column 1.
	 */
	public final int getCarIndex(int i, int j) {
		GameCanvas.assertTrue(i >= 0 && i < 9,
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				576, game);
		GameCanvas.assertTrue(j >= 0 && j < LookupTables.groupTable[i][0],
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				578, game);
		return LookupTables.groupTable[i][j + 1];
	}

	public final int getCurrentCar() {
		return getCarIndex(trackIndex, variantIndex);
	}

	/**
	 * Counts the races on the track whose lock flag is 0.
	 */
	public static int countActiveCars(int i) {
		int j = LookupTables.groupTable[i][0];
		for (int k = 0; k < LookupTables.groupTable[i][0]; k++) {
			int l = LookupTables.groupTable[i][k + 1];
			if (LookupTables.stateTable[l][7] != 0)
				j--;
		}

		return j;
	}

	/**
	 * Race indices must be in 0..34.
	 */
	public final boolean isLocked(int i) {
		GameCanvas.assertTrue(i >= 0 && i < 35,
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				605, game);
		if (LookupTables.stateTable[i][7] != 0)
			return true;
		else
			return false;
	}

	public final boolean isCurrentLocked() {
		return isLocked(getCurrentCar());
	}

	public final int getCurrentBonus() {
		GameCanvas.assertTrue(trackIndex >= 0 && trackIndex < 9,
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				619, game);
		GameCanvas.assertTrue(variantIndex >= 0 && variantIndex < LookupTables.groupTable[trackIndex][0],
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				621, game);
		int i = LookupTables.groupTable[trackIndex][variantIndex + 1];
		return LookupTables.stateTable[i][8];
	}

	public final int getEntry(int i, int j) {
		GameCanvas.assertTrue(j >= 0 && j < getEntryCount(i),
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				632, game);
		return LookupTables.linkTable[getCurrentCar()][i][j + 1];
	}

	/**
	 * Only list 0 and list 1 exist. Column 0 of each list holds its length and the entries follow.
	 */
	public final int getEntryCount(int i) {
		GameCanvas.assertTrue(i == 1 || i == 0,
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				639, game);
		return LookupTables.linkTable[getCurrentCar()][i][0];
	}

	public static boolean hasIntro(int i) {
		if (LookupTables.linkTable[i][0][0] != 0)
			return true;
		else
			return false;
	}

	/**
	 * The race is chosen among the unlocked entries, which relies on a locked entry only ever
	 * sitting last on a track. A track with no unlocked entries would divide by zero.
	 */
	public final void randomizeRace() throws Exception {
		selectedOption = Math.abs(game.nextRandom()) % 33;
		int i = Math.abs(game.nextRandom()) % 9;
		int j = Math.abs(game.nextRandom()) % countActiveCars(i);
		waiting = false;
		game.levelData.replay = false;
		game.renderer.inDetail = false;
		game.bonusAvailable = false;
		game.cameraFlags = 0;
		resetRace(i, j);
		// Set after resetRace because resetRace clears retired.
		retired = true;
		game.repaintNow();
		game.setGameMode(8192);
	}
}
