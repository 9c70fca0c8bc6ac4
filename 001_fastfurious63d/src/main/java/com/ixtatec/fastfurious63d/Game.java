package com.ixtatec.fastfurious63d;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

public final class Game extends GameBase implements Runnable {
	int[] dataWords;
	Image[] images = new Image[43];
	byte[][] soundData = new byte[24][];
	int dataIndex;
	byte[] buffer;
	int lastIndex = -1;
	int[] scratchBuffer;
	Image[] spriteImages = new Image[43];
	long lastTime;
	boolean soundEnabled;
	static int screenWidth;
	static int screenHeight;
	boolean paused;
	boolean pauseRequested;
	boolean dirtyFlag;
	boolean running;
	int phase;
	int mode;
	boolean locked;
	boolean finished;
	int sessionId;
	int config;
	int[] comboKeys = new int[5];
	int comboIndex;
	int credits;
	boolean quit;
	boolean active;
	TextLayout headerFont;
	TextLayout bodyFont;
	TextLayout footerFont;
	int updateCounter;
	int eventFlags;
	boolean hasSave;
	long saveStartTime;
	GameText soundPlayer;
	MenuScreen renderer;
	GameInput input;
	PopupManager particles;
	OnlineRequest actorList;
	Game game;
	short[] shortTable;
	int raceMode;
	int countdown;
	int lanes;
	int animTimer;
	BezAnimation aiDriver;
	int previewId;
	ParticleEffect[] buttonList;
	Transform[] transforms;
	int[] curveSegmentLengths;
	short[] curveControlPoints;
	int curvePointCount;
	int originX;
	int materialCount;
	boolean active2;
	int bufferIndex;
	boolean hasTextures;
	int selectedLevel;
	boolean bonusAvailable;
	int bonusRank;
	int indexB;
	int currentLap;
	int indexD;
	int bestLapTime;
	int indexF;
	int indexG;
	int indexH;
	int gear;
	int countA2;
	int countB2;
	int combo;
	int maxNitro;
	byte[] saveBuffer;
	GameProfile physics;
	RaceController levelData;
	int currentTrack;
	boolean canContinue;
	int currentPage;
	int pageTotal;
	Opponent[] opponents;
	Car[] playerCars;
	int checkpointCount;
	int checkpointPassedCount;
	String blankText = "";

	/**
	 * Builds two result pages and updates saved progress, badges, best time and stars. Every new
	 * achievement is queued as its own dialog.
	 */
	private void buildResultScreen() throws Exception {
		DialogScreen dialog;
		DisplayTable firstRow;
		DisplayTable row;
		StringBuffer sb;
		Game self;
		final GameText texts = this.game.soundPlayer;
		final int dark = levelData.trackIndex;
		int newBadges = 0;
		int option = this.game.levelData.getCurrentOption();
		active2 = false;
		game.levelData.hasNickname = true;
		levelData.resultPending = false;
		credits = 0;
		bufferIndex = 0;

		sendSyncEnd();
		stopStateMachine();

		playerCars[0].gearOffset = 0;
		playerCars[0].flashTimer = 0;
		formatTime(countdown - 4000);
		currentPage = 0;
		pageTotal = 2;
		// Page 0 receives the result rows, and page 1 is passed to describeTotals.
		game.opponents = new Opponent[pageTotal];
		for (int page = 0; page < pageTotal; page++) {
			game.opponents[page] = new Opponent(game);
			game.opponents[page].setPosition(0, 40);
			// Pages start 40 px down and leave 15 px at the bottom.
			game.opponents[page].setSize(screenWidth, screenHeight - 40 - 15);
			game.opponents[page].setMargin(10);
		}
		if (!hasTextures && bonusAvailable) {
			game.maxNitro = game.countB2;
			playerCars[0].pushRecording();
			game.currentLap = 0;
			game.indexD = 0;
			game.bestLapTime = 0;
			game.indexF = 0;
			game.indexD = game.indexG;
			game.bestLapTime = game.indexH;
			game.indexF = game.gear;
		}
		if (levelData.won)
			currentTrack = 4;
		// This runs after the won check, so a win forced here leaves currentTrack unchanged.
		if (raceMode == 5) {
			if (levelData.kind == 6)
				levelData.won = true;
			else
				currentTrack = 0;
		}
		game.renderer.flagK = false;
		if (game.levelData.isCurrentBlocked()
				&& raceMode != 5
				&& game.canContinue) {
			int i;
			i = countdown - 4000;
			serializeState();
			game.indexB = 0;
			game.countA2 = 0;
			game.countB2 = 0;
			game.combo = 0;
			game.blankText = "";
			sb = new StringBuffer();
			// The uploaded score is the time value as decimal text.
			game.blankText = sb.append(game.blankText).append(i).toString();
			game.actorList.uploadContent(game.actorList.ghostDataKeys[game.renderer.carIndex], saveBuffer,
					"I_SCORE", blankText);
			game.renderer.flagK = true;
			game.actorList.cursor = i;
			game.actorList.limit = levelData.selectedIndex;
			bonusRank = 0;
		}
		if (!game.actorList.disabled
				&& !game.levelData.done
				&& !game.levelData.isCurrentBlocked())
			game.actorList.pending = true;

		// This stays -1 unless kind is 1, and then any driftScore of -1 or more passes the checks
		// below.
		int star_score = -1;
		if (levelData.kind == 1) {
			int flag = game.levelData.getCurrentFlag();
			star_score = LookupTables.driftTargets[flag][0][1];
		}
		if (currentTrack == 1
				&& !levelData.won
				&& playerCars[0].driftScore >= star_score
				&& !game.levelData.done
				&& !game.levelData.isCurrentBlocked())
			game.physics.unlocks[game.levelData.getCurrentOption()] = 1;

		if (!game.levelData.done) {
			int completedLaps = -1;
			if (levelData.confirmed) {
				if (canContinue) {
					completedLaps = !game.levelData.isCurrentBlocked() ?
							game.levelData.getChoiceValue(1, levelData.lapLimit - 1)
							: selectedLevel;
					if (!physics.isLevelDone(completedLaps)) {
						showStatusMessage(completedLaps, true, null);
						physics.markLevelComplete(completedLaps);
					}
				} else {
					showStatusMessage(levelData.selectedIndex, false, null);
					physics.markLevelIncomplete(levelData.selectedIndex);
					physics.coins = 0;
				}
			} else if (levelData.kind == 6
					&& levelData.won) {
				physics.markLevelIncomplete(levelData.selectedIndex);
			}
			if (currentTrack == 1
					&& levelData.waiting) {
				int levid = levelData.selectedIndex;
				if (!physics.isLevelDone(levid))
					levelData.resultPending = true;
				physics.markLevelComplete(levid);
			}
			// Bit 1: level goal, bit 2: drift goal, bit 4: bonus goal; goals of -1 count as met.
			int badges_earned = game.physics.worldFlags[dark] & 7;
			if (!game.levelData.isCurrentBlocked()) {
				int levelGoal = LookupTables.trackGoals[dark][1];
				if (levelGoal != -1) {
					// completedLaps stays -1 unless the level is confirmed and canContinue, so
					// only that path earns bit 1.
					if (canContinue && completedLaps == levelGoal)
						game.physics.worldFlags[dark] |= 1;
				} else {
					badges_earned |= 1;
					game.physics.worldFlags[dark] |= 1;
				}
				int driftGoal = LookupTables.trackGoals[dark][2];
				if (driftGoal != -1) {
					// Strictly greater, unlike the >= test against star_score.
					if (playerCars[0].bestDrift > driftGoal)
						game.physics.worldFlags[dark] |= 2;
				} else {
					badges_earned |= 2;
					game.physics.worldFlags[dark] |= 2;
				}
				int bonusGoal = LookupTables.trackGoals[dark][0];
				if (bonusGoal != -1) {
					int total = RaceController.bonusCount(dark);
					int count = 0;
					for (int bonus = 0; bonus < total; bonus++) {
						if (game.physics.isBonusDone(dark, bonus))
							count++;
					}
					if (count >= bonusGoal)
						game.physics.worldFlags[dark] |= 4;
				} else {
					badges_earned |= 4;
					game.physics.worldFlags[dark] |= 4;
				}
				if ((game.physics.worldFlags[dark] & 7) == 7) {
					// There are nine tracks. Filling the last one instead triggers 23 once every
					// bonus is done.
					if (dark + 1 < 9) {
						// The top bit marks a track as unlocked.
						boolean newlyUnlocked = (game.physics.worldFlags[dark + 1] & 0x80000000)
								!= Integer.MIN_VALUE;
						// newlyUnlocked has to be read before this bit is set, or it would always
						// be false.
						game.physics.worldFlags[dark + 1] |= 0x80000000;
						if (newlyUnlocked) {
							game.renderer.carIndex = dark + 1;
							dialog = new DialogScreen(game);
							dialog.add(new Panel(game,
									new TextLabel(game, game.headerFont, game.soundPlayer.strings[237])));
							game.particles.push(dialog, 0);
						}
					} else if (game.physics.allBonusesDone())
						game.input.trigger(23);
				}
			}
			// & binds tighter than ^, so this XORs the bits held before the checks with bits 0-2
			// after them. A goal of -1 sets the bit in both, so the bits cancel and no message
			// appears. Before 1 and after 7 gives 6.
			newBadges = badges_earned ^ game.physics.worldFlags[dark] & 7;
			physics.erase();
		}

		input.endBonus();
		game.input.commit();
		input.describeTotals(game.opponents[1]);

		if (raceMode == 5)
			credits = 0;
		int resultText = currentTrack == 1 ? 69 : currentTrack == 2 ? 70 :
				currentTrack == 3 ? 71 : 72;
		int i;
		if (levelData.waiting) {
			firstRow = new DisplayTable(game);
			firstRow.initCells(2);
			firstRow.addCellValue(2, texts.strings[123], -1);
			i = currentTrack == 1 ? 124 : 125;
			firstRow.addCellValue(1, texts.strings[i], -1);
			game.opponents[0].addRow(firstRow);
			if (levelData.kind == 4
					&& levelData.won) {
				row = new DisplayTable(game);
				row.initCells(1);
				row.addCellValue(1, texts.strings[233], -1);
			} else {
				row = new DisplayTable(game);
				row.initCells(1);
				i = 131 + renderer.carIndex * 2
						+ (currentTrack > 1 ? 1 : 0);
				row.addCellValue(1, texts.strings[i], -1);
			}
			game.opponents[0].addRow(row);
			row = new DisplayTable(game);
			row.initCells(1);
			row.addCellValue(2, " ", -1);
			game.opponents[0].addRow(row);
		} else {
			firstRow = new DisplayTable(game);
			firstRow.initCells(2);
			i = currentTrack == 1 && playerCars[0].driftScore
					>= star_score ? 58 : 59;
			firstRow.addCellValue(2, texts.strings[i], -1);
			game.opponents[0].addRow(firstRow);
			if (levelData.lost) {
				row = new DisplayTable(game);
				row.initCells(1);
				row.addCellValue(1, texts.strings[235], -1);
			} else if (levelData.won) {
				row = new DisplayTable(game);
				row.initCells(1);
				row.addCellValue(1, texts.strings[233], -1);
			} else {
				row = new DisplayTable(game);
				row.initCells(2);
				row.addCellValue(2, texts.strings[114], -1);
				row.addCellValue(1, texts.strings[resultText], -1);
			}
			game.opponents[0].addRow(row);
			row = new DisplayTable(game);
			row.initCells(2);
			row.addCellValue(2, texts.strings[115], -1);
			formatTime(countdown - 4000);
			row.addCellValue(1, game.blankText, -1);
			game.opponents[0].addRow(row);
			row = new DisplayTable(game);
			row.initCells(1);
			row.addCellValue(2, " ", -1);
			game.opponents[0].addRow(row);
			if (star_score != -1) {
				row = new DisplayTable(game);
				row.initCells(2);
				row.addCellValue(2, texts.strings[119], -1);
				i = playerCars[0].driftScore >= star_score ?
						124 : 125;
				row.addCellValue(1, texts.strings[i], -1);
				game.opponents[0].addRow(row);
				row = new DisplayTable(game);
				row.initCells(2);
				row.addCellValue(2, texts.strings[117], -1);
				game.blankText = "";
				sb = new StringBuffer();
				game.blankText = sb.append(game.blankText).append(playerCars[0].driftScore).toString();
				row.addCellValue(1, game.blankText, -1);
				game.opponents[0].addRow(row);
				row = new DisplayTable(game);
				row.initCells(2);
				row.addCellValue(2, texts.strings[126], -1);
				game.blankText = "";
				sb = new StringBuffer();
				game.blankText = sb.append(game.blankText).append(star_score).toString();
				row.addCellValue(1, game.blankText, -1);
				game.opponents[0].addRow(row);
				row = new DisplayTable(game);
				row.initCells(1);
				row.addCellValue(2, " ", -1);
				game.opponents[0].addRow(row);
			}
		}

		int requiredGains = LookupTables.trackGoals[dark][0];
		int targetTime2 = LookupTables.trackGoals[dark][1];
		int targetDrift = LookupTables.trackGoals[dark][2];
		if (newBadges != 0) {
			if ((newBadges & 4) != 0) {
				String smsUnlock = game.soundPlayer.strings[108];
				int replacePos = smsUnlock.indexOf('$');
				game.blankText = "";
				if (replacePos != -1) {
					sb = new StringBuffer();
					game.blankText = sb.append(game.blankText).append(smsUnlock
							.substring(
									0,
									replacePos)).toString();
				}
				// renderer.carIndex may just have been set to dark + 1 by the unlock step, so this
				// compares against that track's bonus count. When they are equal, strings[109]
				// replaces the number.
				sb = requiredGains != RaceController.bonusCount(game.renderer.carIndex)
						? (new StringBuffer()).append((self = game).blankText)
						.append(requiredGains) : (new StringBuffer()).append((self = game).blankText)
						.append(game.soundPlayer.strings[109]);
				self.blankText = sb.toString();
				// This is always true, since indexOf returns at least -1. Without a '$' the whole
				// template follows the value.
				if (replacePos + 1 != -1) {
					sb = new StringBuffer();
					game.blankText = sb.append(game.blankText).append(smsUnlock
							.substring(replacePos + 1)).toString();
				}
				sendTextMessage(game.blankText);
			}
			if ((newBadges & 2) != 0) {
				String smsStar2 = texts.strings[111];
				int replacePos = smsStar2.indexOf('$');
				game.blankText = "";
				if (replacePos != -1) {
					sb = new StringBuffer();
					game.blankText = sb.append(game.blankText).append(smsStar2
							.substring(
									0,
									replacePos))
							.toString();
				}
				sb = new StringBuffer();
				game.blankText = sb.append(game.blankText).append(targetDrift).toString();
				if (replacePos + 1 != -1) {
					sb = new StringBuffer();
					game.blankText = sb.append(game.blankText).append(smsStar2
							.substring(
									replacePos + 1))
							.toString();
				}
				sendTextMessage(game.blankText);
			}
			if ((newBadges & 1) != 0) {
				String smsStar1 = texts.strings[110];
				int replacePos = smsStar1.indexOf('$');
				game.blankText = "";
				if (replacePos != -1) {
					sb = new StringBuffer();
					game.blankText = sb.append(game.blankText).append(smsStar1
							.substring(
									0,
									replacePos)).toString();
				}
				sb = new StringBuffer();
				game.blankText = sb.append(game.blankText).append(texts.strings[196
						+ targetTime2]).toString();
				if (replacePos + 1 != -1) {
					sb = new StringBuffer();
					game.blankText = sb.append(game.blankText).append(smsStar1
							.substring(
									replacePos + 1)).toString();
				}
				sendTextMessage(game.blankText);
			}
		}

		if (currentTrack == 1
				&& levelData.waiting
				&& levelData.resultPending) {
			game.blankText = "";
			sb = new StringBuffer();
			game.blankText = sb.append(game.blankText).append(texts.strings[127]).toString();
			sb = new StringBuffer();
			game.blankText = sb.append(game.blankText).append(" ").toString();
			sb = new StringBuffer();
			game.blankText = sb.append(game.blankText).append(texts.strings[128]).toString();
			game.showStatusMessage(levelData.selectedIndex, true,
					game.blankText);
		}
		if (playerCars[0].raceState > 0) {
			// This is milliseconds. 83456 compares as 1 minute, 23 seconds and 45 hundredths, so
			// anything under 10 ms is ignored.
			int carralbum = game.countdown - 4000;
			// A stored time of 0 or less means none is recorded yet, so any time counts as better.
			int npc_waypoints_r = game.physics.bestTimes[option];
			boolean better_time;
			// Compares minutes, then seconds, then hundredths of a second.
			if (npc_waypoints_r <= 0)
				better_time = true;
			else {
				int time1_t = npc_waypoints_r / 60000;
				int time2_t = carralbum / 60000;
				if (time2_t < time1_t)
					better_time = true;
				else {
					if (time2_t > time1_t)
						better_time = false;
					else {

						time1_t = npc_waypoints_r / 1000 % 60;
						time2_t = carralbum / 1000 % 60;
						if (time2_t < time1_t)
							better_time = true;
						else {
							if (time2_t > time1_t)
								better_time = false;
							else {

								time1_t = npc_waypoints_r / 10 % 100;
								time2_t = carralbum / 10 % 100;
								if (time2_t < time1_t)
									better_time = true;
								else
									better_time = time1_t == 0;
							}
						}
					}
				}
			}

			// Kind 3 only counts as better if every checkpoint was passed.
			if (levelData.kind == 3)
				better_time = better_time && checkpointPassedCount == checkpointCount;

			if (!levelData.done
					&& better_time
					&& levelData.kind != 5) {
				game.physics.bestTimes[option] = carralbum;
				dialog = new DialogScreen(game);
				dialog.add(new Panel(game, new TextLabel(game, game.headerFont, texts.strings[149])));
				game.particles.push(dialog);
			}
			if (!levelData.done) {
				int currentStars = game.physics.stars[option];
				// Stars only ever rise. A lower total leaves the stored value.
				if (currentStars < game.input.total) {
					game.physics.stars[option] = game.input.total;
					dialog = new DialogScreen(game);
					dialog.add(new Panel(game, new TextLabel(game,
							game.headerFont, texts.strings[150])));
					game.particles.push(dialog);
				}
			}
			game.physics.erase();
		}
		row = new DisplayTable(game);
		row.initCells(2);
		row.addCellValue(2, texts.strings[117], -1);
		game.blankText = "";
		sb = new StringBuffer();
		game.blankText = sb.append(game.blankText).append(game.input.total).toString();
		row.addCellValue(1, game.blankText, -1);
		game.opponents[0].addRow(row);
	}

	private void sendTextMessage(final String message) throws Exception {
		GameText texts = game.soundPlayer;
		DialogScreen dialog = new DialogScreen(game);
		TextLabel label = new TextLabel(game, game.headerFont,
				message);
		label.writeValue(0, 20);
		label.writeValue(1, 0);
		dialog.add(label);
		dialog.add(new TextLabel(game, game.bodyFont, texts.strings[113]));
		dialog.setAction(428);
		game.particles.push(dialog);
	}

	private void showStatusMessage(int stateID, boolean completed,
								   String details) throws Exception {
		Game game = this;
		GameText texts = this.soundPlayer;
		DialogScreen dialog = new DialogScreen(game);
		if (details != null) {
			// The label shows game.blankText as it stands on entry, and details only decides
			// whether it appears. blankText is overwritten just below.
			TextLabel label = new TextLabel(game, game.bodyFont,
					game.blankText);
			label.writeValue(1, 4);
			dialog.add(label);
		}
		int message = completed ? 301 : 302;
		game.blankText = "";
		game.blankText = new StringBuffer().append(game.blankText)
				.append(texts.strings[196 + stateID]).toString();
		game.blankText = new StringBuffer().append(game.blankText)
				.append(" ").toString();
		game.blankText = new StringBuffer().append(game.blankText)
				.append(texts.strings[message]).toString();
		dialog.add(new TextLabel(game, game.headerFont, game.blankText));
		int index = completed ? 384 : 388;
		SpriteItem sprite = new SpriteItem(game, index);
		sprite.writeValue(1, 12);
		dialog.add(sprite);
		game.particles.push(dialog);
	}

	private void resetCutsceneState() {
		this.animTimer = 0;
		this.aiDriver = null;
		this.previewId = 0;
		this.buttonList = null;
		this.transforms = null;
		game.laneOffsets = new int[3];
		game.cache = new int[3];
	}

	private void clearScratchArrays() {
		game.laneOffsets = null;
		game.cache = null;
	}

	// Beyond either end, the point is extended along the last segment's heading.
	private void computeCurvePoint(int lengthIndex, int[] result) {

		short[] controlPoints = this.curveControlPoints;
		int controlPointCount = this.curvePointCount;
		int[] segmentLengths = this.curveSegmentLengths;

		int currIndex;
		if (lengthIndex < 0) {

			currIndex = 0;
		} else if (lengthIndex > controlPointCount - 2) {

			currIndex = controlPointCount - 2;
		} else {

			result[0] = controlPoints[lengthIndex * 5 + 0] << 4;
			result[1] = controlPoints[lengthIndex * 5 + 1] << 4;
			return;
		}

		// By precedence this is -(segmentLength * (lengthIndex - currIndex)). lengthIndex -1 with
		// a first segment of 100 gives 100. lengthIndex equal to the count minus 1 gives minus the
		// last segment's length.
		int offset = -(segmentLengths[currIndex]
				* ((lengthIndex - currIndex) << 8)) >> 8;

		// 2.1457672e-05 is 360/2^24, so a full turn is 2^24 units. The stored angle is shifted up
		// by 8, and 4194304 (2^22) adds a quarter turn before the sign flip.
		int angle = -((controlPoints[currIndex * 5 + 2] << 8) + 4194304);
		int x = controlPoints[currIndex * 5 + 0] << 4;
		int y = controlPoints[currIndex * 5 + 1] << 4;

		result[0] = 0;
		result[1] = 0;
		Transform transform = new Transform();
		float[] matrix = new float[16];
		transform.setIdentity();
		// Inputs are shifted left by 4 and scaled by 1/256, and the result is scaled back by 256,
		// so output matches the in-range branch. The translate after the rotation moves offset
		// along the segment's local y axis.
		transform.postTranslate(x * 0.00390625F, y * 0.00390625F, 0.0F);
		transform.postRotate(angle * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
		transform.postTranslate(0.0F, offset * 0.00390625F, 0.0F);
		transform.get(matrix);
		// Transform.get fills the array row-major, so elements 3 and 7 are the x and y
		// translation.
		result[0] = (int) (matrix[3] * 256.0F);
		result[1] = (int) (matrix[7] * 256.0F);
	}

	// Walks the signed distance along the segments from the given point and interpolates
	// between the four surrounding control points.
	private void interpolateCurve(int currentPoint, int pointProgress) {

		short[] controlPoints = this.curveControlPoints;
		int controlPointCount = this.curvePointCount;
		int[] segmentLengths = this.curveSegmentLengths;
		int[] point = new int[2];

		this.originX = 0;
		this.materialCount = 0;

		assertTrue(controlPoints != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 752, game);
		// The clamps use the count minus 2, so at least two control points are needed.
		assertTrue(controlPointCount != 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 753, game);
		assertTrue(segmentLengths != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 754, game);

		// A positive pointProgress makes length negative and walks toward lower indices. Zero or a
		// negative value walks forward.
		int length = -pointProgress;
		int idx = currentPoint;
		int offset;
		if (length < 0) {

			length = -length;
			for (;;) {

				// The index clamps at 0, so walking past the start keeps subtracting the first
				// segment while idx goes negative.
				int segmentLength = segmentLengths[idx - 1 > 0 ? idx - 1 : 0];
				if (segmentLength >= length) {

					// offset is a fraction of one segment, with 2^14 as a whole segment, measured
					// from the new idx. A segment of 100 with 25 left to go back gives 12288,
					// three quarters along.
					offset = ((segmentLength - length) << 14) / segmentLength;
					idx--;
					break;
				}
				length -= segmentLength;
				idx--;
			}

		} else {
			for (;;) {
				// The index clamps to the last segment, so walking past the end keeps using it
				// while idx keeps rising.
				int segmentLength = segmentLengths[idx < controlPointCount - 2 ? idx
						: controlPointCount - 2];
				if (length <= segmentLength) {
					offset = (length << 14) / segmentLength;
					break;
				}
				length -= segmentLength;
				idx++;

			}

		}

		// These neighbours may fall outside the control points, and computeCurvePoint extrapolates
		// them.
		int point1 = idx - 1;
		int point2 = idx;
		int point3 = idx + 1;
		int point4 = idx + 2;

		this.computeCurvePoint(point1, point);
		int point1X = point[0];
		int point1Y = point[1];
		this.computeCurvePoint(point2, point);
		int point2X = point[0];
		int point2Y = point[1];
		this.computeCurvePoint(point3, point);
		int point3X = point[0];
		int point3Y = point[1];
		this.computeCurvePoint(point4, point);
		int point4X = point[0];
		int point4Y = point[1];
		this.originX = this.interpolateCurveAxis(point1X, point2X, point3X,
				point4X, offset);
		this.materialCount = this.interpolateCurveAxis(point1Y, point2Y,
				point3Y, point4Y, offset);
	}
}
