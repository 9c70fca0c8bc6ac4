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
	 * lock flag, 8 parameter row or -1. A trackRaces row holds its entry count at [0] and race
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
		int l = LookupTables.trackRaces[i][j + 1];
		int k = LookupTables.races[l][0];
		carType = LookupTables.races[l][1];
		shielded = LookupTables.races[l][6] != 0;
		// trackIndex and variantIndex are already set above, which applyCarClass needs because
		// getEntryCount looks up the current race through them.
		applyPreset(k);
		applyCarClass(l);
		if (LookupTables.races[l][5] != 0)
			setCameraState(LookupTables.locations[k][5], LookupTables.locations[k][5], -1, -1, 1);
		else
			setCameraState(LookupTables.locations[k][4], LookupTables.locations[k][5], -1, -1, 0);
		// Practice mode overrides the shield and checkpoint values, so this must come after
		// applyCarClass, which also sets nextCheckpoint.
		if (game.session.isPracticeMode()) {
			shielded = false;
			nextCheckpoint = 0;
		}
		applyBonus(l);
	}

	public final void loadRaceScreen(int i, boolean flag) throws Exception {
		MenuScreen menus = game.menus;
		trackIndex = i;
		if (!flag) {
			game.resuming = false;
			game.resumeFlags = 0;
		}
		menus.resumeMode = flag;
		int j = LookupTables.trackRaces[i][0];
		int k = -1;
		// A locked race is accepted only as the last entry. It is dropped from the menu count and
		// its position kept in k for the resume path.
		for (int l = 0; l < j; l++)
			if (isLocked(getCarIndex(i, l))) {
				GameCanvas.check(l == j - 1, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 238, game);
				j--;
				k = l;
				break;
			}

		if (!flag) {
			game.menus.raceItems = null;
			game.menus.raceMenu = null;
			menus.raceItems = new SequenceStep[j];
			for (int i1 = 0; i1 < j; i1++) {
				int j1 = getCarIndex(i, i1);
				int k1 = 0;
				if (hasIntro(i1))
					k1 = 1;
				int raceType = LookupTables.races[j1][1];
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
				menus.raceItems[i1] = new SequenceStep(l1, 6, -1, null);
			}

			menus.raceMenu = new Sequence(0, menus.raceItems, j, 6);
			menus.raceMenu.style = 2;
			menus.trackMenu.open(menus.raceMenu);
		} else {
			game.session.active = false;
			game.resuming = true;
			runStage(k);
			if ((game.resumeFlags & 1) != 0)
				menus.rootMenu.open(menus.requirementMenu);
			else
				menus.rootMenu.open(menus.carMenu);
		}
	}

	/**
	 * Picks the next menu. If list 0 has entries, the unlock menu opens. If the player lacks any
	 * car from list 1, the requirement menu opens. Otherwise the car menu opens, with a notice
	 * first when list 1 is non-empty.
	 */
	public final void runStage(int i) throws Exception {
		MenuScreen menus = game.menus;
		variantIndex = i;
		if (isCurrentLocked())
			return;
		getCurrentCar();
		int k = getEntryCount(0);
		menus.step = 0;
		if (k > 0) {
			waiting = true;
			menus.selectCar(getEntry(0, 0));
			menus.raceMenu.open(menus.unlockMenu);
		} else {
			int l = getEntryCount(1);
			int i1 = 0;
			for (int j1 = 0; j1 < l; j1++)
				if (game.garage.hasCar(getEntry(1, j1)))
					i1++;

			if (i1 != l) {
				waiting = false;
				menus.selectCar(getEntry(1, 0));
				menus.raceMenu.open(menus.requirementMenu);
			} else {
				if (l != 0) {
					Widget popup = new Widget(game);
					popup.add(new ScrollView(game, new TextItem(game, game.font,
							game.texts.strings[415])));
					game.popups.show(popup);
				}
				waiting = false;
				menus.selectCar(game.garage.selectedCar);
				menus.raceMenu.open(menus.carMenu);
			}
		}
	}

	/**
	 * i is the action code. Actions 1 and 3 set flag1, and flag1 resets the race and switches to
	 * state 8192.
	 */
	public final void onInput(int i, int j) throws Exception {
		MenuScreen menus = game.menus;
		Sequence root = menus.rootMenu;
		boolean flag = isCurrentLocked();
		boolean flag1 = false;
		switch (i) {
		default:
			break;

		case 1: // '\001'
			selectedOption = j;
			game.garage.selectedCar = j;
			if (flag && (game.resumeFlags & 1) != 0) {
				game.screens.setScreen(game.screens.garageScreen);
				menus.carMenu.open(menus.confirmMenu);
				menus.confirmMenu.parent = menus.resultMenu;
				resetRace(trackIndex, variantIndex);
			} else {
				flag1 = true;
			}
			break;

		case 3: // '\003'
			game.session.returnLevel = menus.step + 1;
			game.session.choice = j;
			flag1 = true;
			break;

		case 2: // '\002'
			if (!flag) {
				if (game.garage.hasCar(j)) {
					Widget popup = new Widget(game);
					popup.add(new ScrollView(game, new TextItem(game, game.font,
							game.texts.strings[414])));
					game.popups.show(popup);
					root.open(null);
				} else {
					game.session.returnLevel = menus.step + 1;
					menus.selectCar(game.garage.selectedCar);
					root.open(menus.carMenu);
				}
			} else {
				game.session.returnLevel = 4;
				menus.selectCar(game.garage.game.garage.selectedCar);
				root.open(menus.carMenu);
			}
			needsRetry = true;
			waiting = false;
			break;
		}
		if (flag1) {
			resetRace(trackIndex, variantIndex);
			root.open(null);
			game.prepareTransition();
			game.setState(8192);
		}
	}

	private void applyPreset(int i) {
		int j = LookupTables.locations[i][3];
		int k = LookupTables.locations[i][1];
		int l = LookupTables.locations[i][2];
		int i1 = LookupTables.locations[i][0];
		setSceneConfig(j, k, l, i1, -1);
	}

	/**
	 * Only race type 6 changes state here. Its penalty is the number of list 1 entries for the
	 * current race.
	 */
	private void applyCarClass(int i) {
		switch (LookupTables.races[i][1]) {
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
		int j = LookupTables.races[i][1];
		int k = LookupTables.races[i][8];
		if (k == -1)
			return;
		switch (j) {
		case 0: // '\0'
		case 2:
		default:
			break;

		case 1:
			sliceA = LookupTables.raceParams[k][0][1];
			sliceB = LookupTables.raceParams[k][0][2];
			sliceC = LookupTables.raceParams[k][0][3];
			sliceD = LookupTables.raceParams[k][0][4];
			sliceE = LookupTables.raceParams[k][0][5];
			break;

		case 3: // '\003'
			anchorX = LookupTables.raceParams[k][0][1];
			anchorY = LookupTables.raceParams[k][0][2];
			break;

		case 4: // '\004'
			jumpX = LookupTables.raceParams[k][0][1];
			jumpY = LookupTables.raceParams[k][0][2];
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
		GameCanvas.check(i >= 0 && i < 9,
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				576, game);
		GameCanvas.check(j >= 0 && j < LookupTables.trackRaces[i][0],
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				578, game);
		return LookupTables.trackRaces[i][j + 1];
	}

	public final int getCurrentCar() {
		return getCarIndex(trackIndex, variantIndex);
	}

	/**
	 * Counts the races on the track whose lock flag is 0.
	 */
	public static int countActiveCars(int i) {
		int j = LookupTables.trackRaces[i][0];
		for (int k = 0; k < LookupTables.trackRaces[i][0]; k++) {
			int l = LookupTables.trackRaces[i][k + 1];
			if (LookupTables.races[l][7] != 0)
				j--;
		}

		return j;
	}

	/**
	 * Race indices must be in 0..34.
	 */
	public final boolean isLocked(int i) {
		GameCanvas.check(i >= 0 && i < 35,
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				605, game);
		if (LookupTables.races[i][7] != 0)
			return true;
		else
			return false;
	}

	public final boolean isCurrentLocked() {
		return isLocked(getCurrentCar());
	}

	public final int getCurrentBonus() {
		GameCanvas.check(trackIndex >= 0 && trackIndex < 9,
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				619, game);
		GameCanvas.check(variantIndex >= 0 && variantIndex < LookupTables.trackRaces[trackIndex][0],
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				621, game);
		int i = LookupTables.trackRaces[trackIndex][variantIndex + 1];
		return LookupTables.races[i][8];
	}

	public final int getEntry(int i, int j) {
		GameCanvas.check(j >= 0 && j < getEntryCount(i),
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				632, game);
		return LookupTables.requirements[getCurrentCar()][i][j + 1];
	}

	/**
	 * Only list 0 and list 1 exist. Column 0 of each list holds its length and the entries follow.
	 */
	public final int getEntryCount(int i) {
		GameCanvas.check(i == 1 || i == 0,
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				639, game);
		return LookupTables.requirements[getCurrentCar()][i][0];
	}

	public static boolean hasIntro(int i) {
		if (LookupTables.requirements[i][0][0] != 0)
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
		game.session.retry = false;
		game.menus.resumeMode = false;
		game.resuming = false;
		game.resumeFlags = 0;
		resetRace(i, j);
		// Set after resetRace because resetRace clears retired.
		retired = true;
		game.prepareTransition();
		game.setState(8192);
	}
}
