/*
 * Holds the setup of the current race, filled from LookupTables rows, and drives the menus that
 * lead into it. loadRaceScreen lists a track's races or, when resuming, jumps to its ghost race;
 * selectRace picks the prize, opponent-car or own-car menu; onInput reacts to the player's choice.
 * resetRace copies world, camera, sky, shield, rival and per-type parameters into the public
 * fields. Most lookups go through trackIndex and raceIndex, so both must point at a valid race
 * before getCurrentRaceId, getEntry or getEntryCount run.
 */
package com.ixtatec.fastfurious63d;

final class CarController {
	public GameCanvas game;
	public int trackIndex;
	public int raceIndex;
	public int offset;
	public boolean started;
	public int raceType;
	public int gear;
	/**
	 * Reset to -1 by resetRace; race type 6 and practice mode set it to 0.
	 */
	public int rivalCount;
	public int aiCarCount;
	public boolean replay;
	public boolean crashed;
	public boolean spun;
	public boolean quickRace;
	public int boost;
	/**
	 * anchorY stays -1 after resetRace unless race type 3 supplies a parameter row.
	 */
	public int anchorX;
	public int anchorY;
	public int driftTarget;
	public int multiplierInterval;
	public int maxMultiplier;
	public int driftEndDelay;
	public int driftCooldown;
	public int camHeight;
	public int collisionFlagMask;
	/**
	 * jumpX and jumpY stay -1 and jumping false unless race type 4 supplies a parameter row.
	 */
	public int jumpX;
	public int jumpY;
	public boolean jumping;
	public int skySpriteId;
	public int skyColor;
	public int skyBelowHorizon;
	public boolean shielded;
	public int pathsId;
	public int cameraPathId;
	public int navGraphId;
	public int collisionMeshId;
	public int trackModelId;
	public int startZ;
	public boolean needsRetry;
	public int currentLap;
	public int selectedOption;
	public boolean paused;
	public boolean waiting;
	BezAnimation introCutscene;
	BezAnimation winCutscene;
	BezAnimation loseCutscene;
	int extraCutsceneCount;
	BezAnimation[] extraCutscenes;
	public CarController(GameCanvas game) {
		this.game = game;
		quickRace = false;
	}

	/**
	 * resetRace passes -1 for camHeight and startZ, and 0 or 1 for offset.
	 */
	private void setCameraState(int i, int j, int k, int l, int i1) {
		pathsId = i;
		startZ = l;
		cameraPathId = j;
		camHeight = k;
		offset = i1;
	}

	/**
	 * The sky colour and skyBelowHorizon follow from the sky sprite id alone; any id other than
	 * the three listed gets the default colour with skyBelowHorizon 0.
	 */
	private void setWorldResources(int i, int j, int k, int l, int p) {
		skySpriteId = i;
		navGraphId = j;
		collisionMeshId = k;
		trackModelId = l;
		collisionFlagMask = p;
		switch (skySpriteId) {
		default:
			skyColor = 3551357;
			skyBelowHorizon = 0;
			break;

		case 492:
			skyColor = 6210279;
			skyBelowHorizon = 55;
			break;

		case 498:
			skyColor = 7823205;
			skyBelowHorizon = 48;
			break;

		case 504:
			skyColor = 6069735;
			skyBelowHorizon = 55;
			break;
		}
	}

	/**
	 * Race rows are read as: column 0 location, 1 race type, 5 camera choice, 6 shield flag, 7
	 * ghost-race flag, 8 parameter row or -1. A worldRaces row holds its entry count at [0] and race
	 * indices from [1].
	 */
	public final void resetRace(int i, int j) {
		trackIndex = i;
		raceIndex = j;
		offset = 0;
		aiCarCount = 0;
		anchorY = -1;
		started = false;
		quickRace = false;
		paused = false;
		rivalCount = -1;
		crashed = false;
		spun = false;
		introCutscene = null;
		winCutscene = null;
		loseCutscene = null;
		driftCooldown = 0;
		driftEndDelay = 0;
		maxMultiplier = 0;
		multiplierInterval = 0;
		driftTarget = 0;
		jumpX = -1;
		jumpY = -1;
		collisionFlagMask = -1;
		jumping = false;
		gear = 1;
		started = false;
		// l is the global race id used to index raceTable. k is the location, which indexes
		// worldResources.
		int l = LookupTables.worldRaces[i][j + 1];
		int k = LookupTables.raceTable[l][0];
		raceType = LookupTables.raceTable[l][1];
		shielded = LookupTables.raceTable[l][6] != 0;
		// trackIndex and raceIndex are already set above, which applyRaceType needs because
		// getEntryCount looks up the current race through them.
		applyPreset(k);
		applyRaceType(l);
		// Both branches take the paths and camera path from worldResources columns 4 and 5; a
		// non-zero camera choice only turns offset from 0 into 1.
		if (LookupTables.raceTable[l][5] != 0)
			setCameraState(LookupTables.worldResources[k][4], LookupTables.worldResources[k][5], -1, -1, 1);
		else
			setCameraState(LookupTables.worldResources[k][4], LookupTables.worldResources[k][5], -1, -1, 0);
		// Practice mode overrides shielded and rivalCount, so this must come after
		// applyRaceType, which also sets rivalCount.
		if (game.levelData.active) {
			shielded = false;
			rivalCount = 0;
		}
		// Runs last so the per-type values overwrite the zeros and -1s set above; with no
		// parameter row those reset values stay.
		applyKindData(l);
	}

	public final void loadRaceScreen(int i, boolean flag) throws Exception {
		MenuScreen menus = game.menuScreen;
		trackIndex = i;
		// flag false builds the race list for the track; flag true resumes the ghost race straight
		// away.
		if (!flag) {
			game.ghostRace = false;
			game.ghostFlags = 0;
		}
		menus.inDetail = flag;
		int j = LookupTables.worldRaces[i][0];
		int k = -1;
		// A ghost race is accepted only as the last entry. It is dropped from the menu count and
		// its position kept in k for the resume path.
		for (int l = 0; l < j; l++)
			if (isGhostRace(getRaceId(i, l))) {
				GameCanvas.assertTrue(l == j - 1, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp", 238, game);
				j--;
				k = l;
				break;
			}

		if (!flag) {
			game.menuScreen.raceListItems = null;
			game.menuScreen.raceListMenu = null;
			menus.raceListItems = new MenuItem[j];
			for (int i1 = 0; i1 < j; i1++) {
				int j1 = getRaceId(i, i1);
				int k1 = 0;
				// k1 is 1 when the race has any list 0 entries, the same count that makes
				// selectRace open the prize menu.
				if (hasIntro(j1))
					k1 = 1;
				int raceType = LookupTables.raceTable[j1][1];
				int l1 = 0;
				// Each race type owns a pair of adjacent text ids, base plus k1: type 0 with list
				// 0 entries gives 85, without gives 84. A type outside 0 to 6 leaves l1 at 0.
				switch (raceType) {
				case 0:
					l1 = 84 + k1;
					break;

				case 1:
					l1 = 86 + k1;
					break;

				case 2:
					l1 = 82 + k1;
					break;

				case 3:
					l1 = 80 + k1;
					break;

				case 4:
					l1 = 78 + k1;
					break;

				case 5:
					l1 = 76 + k1;
					break;

				case 6:
					l1 = 88 + k1;
					break;
				}
				menus.raceListItems[i1] = new MenuItem(l1, 6, -1, null);
			}

			menus.raceListMenu = new MenuPage(0, menus.raceListItems, j, 6);
			menus.raceListMenu.visibleRows = 2;
			menus.worldMapMenu.setSelectedSubmenu(menus.raceListMenu);
		} else {
			game.levelData.active = false;
			game.ghostRace = true;
			// k is the ghost race, so selectRace only records raceIndex and returns; bit 0 of
			// ghostFlags then picks the car menu here.
			selectRace(k);
			if ((game.ghostFlags & 1) != 0)
				menus.currentMenu.setSelectedSubmenu(menus.opponentCarMenu);
			else
				menus.currentMenu.setSelectedSubmenu(menus.ownCarMenu);
		}
	}

	/**
	 * Picks the next menu. If list 0 has entries, the prize menu opens. If the player lacks any
	 * car from list 1, the opponent car menu opens. Otherwise the own car menu opens, with a notice
	 * first when list 1 is non-empty.
	 */
	public final void selectRace(int i) throws Exception {
		MenuScreen menus = game.menuScreen;
		raceIndex = i;
		if (isCurrentGhostRace())
			return;
		getCurrentRaceId();
		int k = getEntryCount(0);
		menus.choiceIndex = 0;
		if (k > 0) {
			// waiting is set only on the prize path; both other paths clear it.
			waiting = true;
			menus.setPreviewCar(getEntry(0, 0));
			menus.raceListMenu.setSelectedSubmenu(menus.prizeMenu);
		} else {
			int l = getEntryCount(1);
			int i1 = 0;
			// Counts how many list 1 cars the player owns: with 3 entries and 2 owned, i1 is 2,
			// not 3, so the opponent car menu opens previewing the first list 1 car.
			for (int j1 = 0; j1 < l; j1++)
				if (game.profile.isCarOwned(getEntry(1, j1)))
					i1++;

			if (i1 != l) {
				waiting = false;
				menus.setPreviewCar(getEntry(1, 0));
				menus.raceListMenu.setSelectedSubmenu(menus.opponentCarMenu);
			} else {
				// With an empty list 1 all cars count as owned, and no notice is shown.
				if (l != 0) {
					PopupDialog popup = new PopupDialog(game);
					popup.addChild(new ScrollView(game, new TextItem(game, game.largeFont,
							game.gameText.strings[415])));
					game.popups.push(popup);
				}
				waiting = false;
				menus.setPreviewCar(game.profile.currentCar);
				menus.raceListMenu.setSelectedSubmenu(menus.ownCarMenu);
			}
		}
	}

	/**
	 * i is the action code. Actions 1 and 3 set flag1, and flag1 resets the race and switches to
	 * game mode 8192.
	 */
	public final void onInput(int i, int j) throws Exception {
		MenuScreen menus = game.menuScreen;
		MenuPage root = menus.currentMenu;
		boolean flag = isCurrentGhostRace();
		boolean flag1 = false;
		switch (i) {
		default:
			break;

		case 1:
			selectedOption = j;
			game.profile.currentCar = j;
			// For a ghost race with bit 0 set, the download keyed by ghostKey is fetched and the
			// share menu opens under the main menu; the race is reset but the game mode is not
			// changed.
			if (flag && (game.ghostFlags & 1) != 0) {
				game.online.fetchDownload(game.online.ghostKey);
				menus.ownCarMenu.setSelectedSubmenu(menus.shareMenu);
				menus.shareMenu.parent = menus.mainMenu;
				resetRace(trackIndex, raceIndex);
			} else {
				flag1 = true;
			}
			break;

		case 3:
			// The slot is the menu choice plus one, so choice 0 gives slot 1; action 2 on a ghost
			// race uses slot 4.
			game.levelData.pinkSlipSlot = menus.choiceIndex + 1;
			game.levelData.playerCarIndex = j;
			flag1 = true;
			break;

		case 2:
			// On a normal race, picking a car the player already owns shows a notice and closes
			// the submenu; otherwise the own car menu opens.
			if (!flag) {
				if (game.profile.isCarOwned(j)) {
					PopupDialog popup = new PopupDialog(game);
					popup.addChild(new ScrollView(game, new TextItem(game, game.largeFont,
							game.gameText.strings[414])));
					game.popups.push(popup);
					root.setSelectedSubmenu(null);
				} else {
					game.levelData.pinkSlipSlot = menus.choiceIndex + 1;
					menus.setPreviewCar(game.profile.currentCar);
					root.setSelectedSubmenu(menus.ownCarMenu);
				}
			} else {
				game.levelData.pinkSlipSlot = 4;
				menus.setPreviewCar(game.profile.game.profile.currentCar);
				root.setSelectedSubmenu(menus.ownCarMenu);
			}
			// Every action 2 branch sets needsRetry and clears waiting.
			needsRetry = true;
			waiting = false;
			break;
		}
		if (flag1) {
			resetRace(trackIndex, raceIndex);
			root.setSelectedSubmenu(null);
			game.repaintNow();
			game.setGameMode(8192);
		}
	}

	private void applyPreset(int i) {
		// worldResources columns map to sky sprite (3), nav graph (1), collision mesh (2) and
		// track model (0); the collision flag mask is always -1 here.
		setWorldResources(LookupTables.worldResources[i][3], LookupTables.worldResources[i][1],
				LookupTables.worldResources[i][2], LookupTables.worldResources[i][0], -1);
	}

	/**
	 * Only race type 6 changes state here. Its aiCarCount is the number of list 1 entries for the
	 * current race.
	 */
	private void applyRaceType(int i) {
		switch (LookupTables.raceTable[i][1]) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		default:
			break;

		case 6:
			aiCarCount = getEntryCount(1);
			rivalCount = 0;
			break;
		}
	}

	/**
	 * Reads only sub-row 0 of the parameter row, columns 1 to 5; race types 0, 2, 5 and unknown
	 * types take nothing from it.
	 */
	private void applyKindData(int i) {
		int j = LookupTables.raceTable[i][1];
		int k = LookupTables.raceTable[i][8];
		// A -1 parameter row returns before the type is checked, so no type gets its values.
		if (k == -1)
			return;
		switch (j) {
		case 0:
		case 2:
		default:
			break;

		case 1:
			driftTarget = LookupTables.kindData[k][0][1];
			multiplierInterval = LookupTables.kindData[k][0][2];
			maxMultiplier = LookupTables.kindData[k][0][3];
			driftEndDelay = LookupTables.kindData[k][0][4];
			driftCooldown = LookupTables.kindData[k][0][5];
			break;

		case 3:
			anchorX = LookupTables.kindData[k][0][1];
			anchorY = LookupTables.kindData[k][0][2];
			break;

		case 4:
			jumpX = LookupTables.kindData[k][0][1];
			jumpY = LookupTables.kindData[k][0][2];
			jumping = true;
			break;

		case 5:
			break;
		}
	}

	public final int getRaceId(int i, int j) {
		// Track indices run 0 to 8 and race positions from 0 up to the track's entry count.
		GameCanvas.assertTrue(i >= 0 && i < 9,
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				576, game);
		GameCanvas.assertTrue(j >= 0 && j < LookupTables.worldRaces[i][0],
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				578, game);
		return LookupTables.worldRaces[i][j + 1];
	}

	public final int getCurrentRaceId() {
		return getRaceId(trackIndex, raceIndex);
	}

	/**
	 * Counts the races on the track whose ghost-race flag is 0.
	 */
	public static int countListedRaces(int i) {
		// Starts from the full count and subtracts each ghost-flagged race: 5 races with one ghost
		// race gives 4. Static and unchecked, so i must be a valid track.
		int j = LookupTables.worldRaces[i][0];
		for (int k = 0; k < LookupTables.worldRaces[i][0]; k++) {
			int l = LookupTables.worldRaces[i][k + 1];
			if (LookupTables.raceTable[l][7] != 0)
				j--;
		}

		return j;
	}

	public final boolean isGhostRace(int i) {
		// Race ids run 0 to 34.
		GameCanvas.assertTrue(i >= 0 && i < 35,
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				605, game);
		if (LookupTables.raceTable[i][7] != 0)
			return true;
		else
			return false;
	}

	public final boolean isCurrentGhostRace() {
		return isGhostRace(getCurrentRaceId());
	}

	public final int getKindDataRow() {
		GameCanvas.assertTrue(trackIndex >= 0 && trackIndex < 9,
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				619, game);
		GameCanvas.assertTrue(raceIndex >= 0 && raceIndex < LookupTables.worldRaces[trackIndex][0],
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				621, game);
		// Same lookup as getCurrentRaceId, with the same range checks, followed by column 8 of
		// that race.
		int i = LookupTables.worldRaces[trackIndex][raceIndex + 1];
		return LookupTables.raceTable[i][8];
	}

	public final int getEntry(int i, int j) {
		GameCanvas.assertTrue(j >= 0 && j < getEntryCount(i),
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				632, game);
		// Each list stores its count at [0] and its cars from [1], so entry j is read at j + 1.
		return LookupTables.raceCars[getCurrentRaceId()][i][j + 1];
	}

	public final int getEntryCount(int i) {
		// Only lists 0 and 1 exist for each race.
		GameCanvas.assertTrue(i == 1 || i == 0,
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\race.hpp",
				639, game);
		return LookupTables.raceCars[getCurrentRaceId()][i][0];
	}

	/**
	 * Static and takes a global race id; true when list 0 of that race is non-empty.
	 */
	public static boolean hasIntro(int i) {
		if (LookupTables.raceCars[i][0][0] != 0)
			return true;
		else
			return false;
	}

	/**
	 * The race is chosen among the listed races, which relies on the ghost race only ever
	 * sitting last on a track. A track with no listed races would divide by zero.
	 */
	public final void randomizeRace() throws Exception {
		// selectedOption falls in 0 to 32 and the track in 0 to 8.
		selectedOption = Math.abs(game.nextRandom()) % 33;
		int i = Math.abs(game.nextRandom()) % 9;
		int j = Math.abs(game.nextRandom()) % countListedRaces(i);
		waiting = false;
		// Replay, detail and ghost state are cleared so the random race starts as a normal one.
		game.levelData.replay = false;
		game.menuScreen.inDetail = false;
		game.ghostRace = false;
		game.ghostFlags = 0;
		resetRace(i, j);
		// Set after resetRace because resetRace clears quickRace.
		quickRace = true;
		game.repaintNow();
		game.setGameMode(8192);
	}
}
