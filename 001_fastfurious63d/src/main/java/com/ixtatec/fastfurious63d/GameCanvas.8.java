package com.ixtatec.fastfurious63d;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

/**
 * Cutscene player: runs a BezAnimation whose objects are cars, props, static meshes (ids 21-24)
 * and the camera (id 255). It places each object relative to the anchor position in laneOffsets
 * and the anchor heading in cache[2].
 */
public final class GameCanvas extends AbstractScreen implements Runnable {

	int[] values;

	Image[] images = new Image[43];

	byte[][] soundData = new byte[24][];

	byte[] buffer;

	int lastIndex = -1;

	Image[] spriteImages = new Image[43];

	long lastTime;

	boolean visible;

	int difficulty2;

	boolean active2;

	String label;

	int animFrame;

	int counter;

	boolean debugMode;

	int elapsed;

	boolean ready;

	int comboIndex;

	int cheatFlags;

	int[] comboKeys = new int[5];

	int credits;

	TextLayout bufferWide;

	int cameraAngle;

	boolean ended;

	long startTime;

	long endTime;

	long frameDelta;

	HudRenderer hud;

	GameText soundPlayer;

	MenuController controller;

	ModelRenderer resources;

	MenuScreen renderer;

	ScoringSystem input;

	ParticleEmitter camera;

	OnlineRequest actorList;

	GameCanvas game;

	int phase;

	int activeCars;

	int animPhase;

	BezAnimation aiDriver;

	int fuelLevel;

	ParticleEffect[] buttonList;

	Transform[] transforms;

	int cameraIndex;

	int[] laneOffsets;

	int cacheCount;

	int currentPoint;

	int originX;

	int materialCount;

	boolean hasSkin;

	int animFrames;

	int eventFlags;

	Transform cameraTransform;

	PhysicsState camera2;

	int angle;

	int spriteCount;

	int camX;

	int camZ;

	int camY;

	RaceController levelData;

	Car[] playerCars;

	Car[] aiCars;

	Car[] allCars;

	Car[] allCars2;


	// Advances the cutscene by n time units and places every animated object and the camera.
	private void renderObjects(int n) {
		boolean freeRoam = game.aiDriver.hasFlag(2);
		boolean stayOnTerrain = game.aiDriver.hasFlag(1);
		// n must be nonzero or this divides by zero. For n = 33 the value is 1985.
		int invFrameTime = 65536 / n;
		Object ball = null;
		Transform tmpTransform = new Transform();
		float[] fv = new float[16];
		animPhase += n;
		// Reaching the end hands over to finishScene and places nothing this frame.
		if (animPhase >= aiDriver.getMaxTime()) {
			game.finishScene();
			return;
		}
		for (int i = 0; i < aiDriver.getObjectCount(); i++) {
			int offsetX = aiDriver.evaluate(i, 0, animPhase) >> 8;
			int offsetY = aiDriver.evaluate(i, 1, animPhase) >> 8;
			int offsetZ = aiDriver.evaluate(i, 2, animPhase) >> 8;
			int pitch = aiDriver.evaluate(i, 3, animPhase) << 8;
			int roll = aiDriver.evaluate(i, 4, animPhase) << 8;
			int yaw = aiDriver.evaluate(i, 5, animPhase) << 8;
			int baseX = 0;
			int baseY = 0;
			int headingOffset = 0;
			if (freeRoam == true) {
				// interpolateCurve leaves its result in originX/materialCount. Sampling at offsetY
				// and at offsetY-500 gives two points, and the heading comes from the line between
				// them.
				interpolateCurve(currentPoint, offsetY);
				baseX = originX;
				baseY = materialCount;
				interpolateCurve(currentPoint, offsetY - 500);
				offsetY = 0;
				headingOffset = fixedAtan2(originX - baseX, materialCount - baseY) + 0x800000;
				// A full turn is 0x1000000 units, and 2.1457672e-05 is 360/0x1000000 degrees per
				// unit. The loop only reduces values above one turn; negative values pass
				// unchanged.
				for (; headingOffset > 0x1000000; headingOffset -= 0x1000000) {
					;
				}
				yaw += headingOffset;
			} else {
				yaw += game.cache[2];
			}
			tmpTransform.setIdentity();
			// Rotates the animated offset by the anchor heading so the path follows the anchor's
			// orientation. 0.00390625 is 1/256, which turns 24.8 fixed point into float.
			tmpTransform.postRotate((float) (game.cache[2] + headingOffset) * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
			tmpTransform.postTranslate((float) offsetX * 0.00390625F, (float) offsetY * 0.00390625F, (float) offsetZ * 0.00390625F);
			tmpTransform.get(fv);
			// fv[3], fv[7] and fv[11] are the translation column of the row-major matrix.
			// Multiplying by 256 brings it back to 24.8 fixed point.
			int rotatedX = (int) (fv[3] * 256F);
			int rotatedY = (int) (fv[7] * 256F);
			int rotatedZ = (int) (fv[11] * 256F);
			int worldX = -rotatedX + (game.laneOffsets[0] + baseX);
			int worldY = rotatedY + (game.laneOffsets[1] + baseY);
			int worldZ = rotatedZ + game.laneOffsets[2];
			if (aiDriver.getObjectId(i) == 255 && stayOnTerrain == true) {
				PhysicsState ground;
				(ground = new PhysicsState()).reset();
				game.cameraProjector.sampleGround(worldX << 8, -worldY << 8, ground);
				// sampleGround takes coordinates shifted left 8 with the second one negated. Its
				// height comes back in ground.timer, shifted 8 further.
				worldZ += ground.timer >> 8;
			}
			int pitchAngle;
			Transform transform;
			if (aiDriver.getObjectId(i) == 255) {
				// The camera needs an extra quarter turn of pitch and a half turn of yaw compared
				// with scene objects.
				pitchAngle = pitch - 0x400000;
				yaw -= 0x800000;
				game.camX = worldX;
				game.camZ = worldY;
				game.camY = worldZ;
				game.angle = yaw;
				// Channel 6 holds the field of view in 16.16 fixed point, since 1.5258789e-05 is
				// 1/65536.
				game.resources.setFieldOfView((float) aiDriver.evaluate(i, 6, animPhase) * 1.5258789e-05F);
				transform = cameraTransform;
			} else {
				pitchAngle = -pitch;
				transform = transforms[i];
			}
			Transform transform1 = transform;
			transform.setIdentity();
			// Game Y and Z are swapped here, so height goes on the 3D Y axis; moveTo below swaps
			// them back.
			transform1.postTranslate((float) worldX * 0.00390625F, (float) worldZ * 0.00390625F, (float) worldY * 0.00390625F);
			transform1.postRotate((float) yaw * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
			transform1.postRotate((float) pitchAngle * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
			transform1.postRotate((float) roll * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
			switch (aiDriver.getObjectId(i)) {
				default:
					break;

				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 30:
					int yOffset;
					// -170/256 ≈ -0.66 units. Skins 35 and 33 sit at -373/256 and -433/256. These
					// are the same drops that ids 14 (-1.4570312) and 12 (-1.6914062) apply
					// directly.
					yOffset = -170;
					if (buttonList[i] != null) {
						int skin;
						if ((skin = buttonList[i].model.skinIndex) == 35) {
							yOffset = -373;
						}
						if (skin == 33) {
							yOffset = -433;
						}
					}
					transform1.postTranslate(0.0F, (float) yOffset * 0.00390625F, 0.0F);
					break;

				case 14:
					transform1.postTranslate(0.0F, -1.4570312F, 0.0F);
					break;

				case 13:
					transform1.postTranslate(0.0F, -1.515625F, 0.0F);
					break;

				case 12:
					transform1.postTranslate(0.0F, -1.6914062F, 0.0F);
					break;
			}
			transform1.get(fv);
			int objX = (int) (fv[3] * 256F);
			int objY = (int) (fv[7] * 256F);
			int objZ = (int) (fv[11] * 256F);
			if (game.buttonList[i] != null) {
				game.buttonList[i].moveTo(n, invFrameTime, objX, objZ, objY, pitchAngle, roll, yaw);
			}
		}
		game.findNearestPath();
		float[] cameraMatrix = new float[16];
		cameraTransform.get(cameraMatrix);
		camera.setWind((int) cameraMatrix[2] << 16, (int) cameraMatrix[6] << 16, (int) cameraMatrix[10] << 16);
		camera.update(n);
	}

	private void stopSounds() {
		// Draws nothing until the animation has advanced at least once.
		if (animPhase <= 0) {
			return;
		}
		game.render();
		game.soundPlayer.drawBottomBar();
		game.soundPlayer.drawEntry(7, 0);
		game.soundPlayer.drawEntry(94, 1);
	}


	private void updateAnimations() {
		for (int i = 0; i < aiDriver.getObjectCount(); i++) {
			switch (aiDriver.getObjectId(i)) {
				default:
					break;

				case 21:
					game.resources.renderMesh(game.resources.meshes, transforms[i], 0);
					break;

				case 22:
					game.resources.renderMesh(game.resources.meshes, transforms[i], 1);
					break;

				case 23:
					game.resources.renderMesh(game.resources.meshes, transforms[i], 2);
					break;

				case 24:
					game.resources.renderMesh(game.resources.meshes, transforms[0], 1);
					break;

				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 30:
					if (buttonList[i] != null) {
						buttonList[i].applyToModel();
					}
					break;
			}
		}

	}

	private void startScene() {
		assertTrue(aiDriver != null,
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 1350, game);
		animPhase = 0;
		credits = 0;
		renderer.renderer.setActive(true);
		loadObjects();
	}


	private void handleKeyInput(int keys) {
		// Keys are ignored until credits reaches 400; startScene resets credits to 0.
		if (credits < 400) {
			return;
		}

		// 0x200 is tested here first, so it never reaches the finish test below. Exceptions from
		// the state request are swallowed.
		if ((keys & 0x80) == 128 || (keys & 0x200) == 512) {
			try {
				repaintNow();
				requestState();
			} catch (Exception exception) {
			}
			return;
		}

		if ((keys & 0x40) == 64 || (keys & 0x100) == 256 || (keys & 0x200000) == 0x200000) {
			game.finishScene();
		}
	}

	final void setSequence(int kind, BezAnimation bezanimation, int colorZoomSpeed) {
		// Input stays locked until finishScene unlocks it.
		game.input.lock();
		hasSkin = false;

		switch (kind) {
			case -1:
				aiDriver = bezanimation;
				break;

			case 0:
				aiDriver = game.levelData.nodeA;
				hasSkin = true;
				break;

			case 1:
				aiDriver = game.levelData.nodeB;
				break;

			case 2:
				aiDriver = game.levelData.nodeC;
				break;

			case 3:
				hasSkin = true;
				// The remainder lies between -(optionCount-1) and optionCount-1, so its absolute
				// value is a valid index.
				aiDriver = game.levelData.options[Math.abs(game.nextRandom() % game.levelData.optionCount)];
				break;

			default:
				assertZero(0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 1426,
						game);
				break;
		}
		boolean freeRoam = game.aiDriver.hasFlag(2);
		boolean stayOnTerrain = game.aiDriver.hasFlag(1);
		assertTrue(aiDriver != null,
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 1434, game);
		cameraIndex = colorZoomSpeed;
		PhysicsState ground = new PhysicsState();
		// The anchor is the current camera position at ground height, turned to the heading of
		// allCars2[0].
		game.cameraProjector.sampleGround(game.camX << 8, -game.camZ << 8, ground);
		game.laneOffsets[0] = game.camX;
		game.laneOffsets[1] = game.camZ;
		game.laneOffsets[2] = ground.timer >> 8;
		game.cache[0] = 0;
		game.cache[1] = 0;
		game.cache[2] = game.allCars2[0].heading;
		// The camera's height is added per frame from the ground when flag 1 is set, so the base
		// height must be 0.
		if (stayOnTerrain == true) {
			game.laneOffsets[2] = 0;
		}
		// In free-roam mode the curve supplies the base position and heading, so the anchor
		// offsets are zeroed.
		if (freeRoam == true) {
			game.cache[0] = 0;
			game.cache[1] = 0;
			game.cache[2] = 0;
			game.laneOffsets[0] = 0;
			game.laneOffsets[1] = 0;
		}
	}

	final void setSpawnPoint(int k) {
		boolean freeRoam = game.aiDriver.hasFlag(2);
		boolean stayOnTerrain = game.aiDriver.hasFlag(1);
		// trackNodes holds 5 ints per node. Node 3 uses indices 15, 16 and 17 for X, Z and
		// heading.
		game.laneOffsets[0] = game.allCars2[0].trackNodes[k * 5 + 0] << 4;
		game.laneOffsets[1] = game.allCars2[0].trackNodes[k * 5 + 1] << 4;
		game.cache[0] = 0;
		game.cache[1] = 0;
		if (stayOnTerrain == true) {
			game.laneOffsets[2] = 0;
		} else {
			PhysicsState ground = new PhysicsState();
			// Shifting left 12 equals the <<4 above followed by the <<8 that sampleGround expects.
			game.cameraProjector.sampleGround(game.allCars2[0].trackNodes[k * 5 + 0] << 12,
					-game.allCars2[0].trackNodes[k * 5 + 1] << 12, ground);
			game.laneOffsets[2] = ground.timer >> 8;
		}
		if (freeRoam == true) {
			game.cache[0] = 0;
			game.cache[1] = 0;
			game.cache[2] = 0;
			game.laneOffsets[0] = 0;
			game.laneOffsets[1] = 0;
		} else {
			// A track heading maps to the anchor heading as a quarter turn (0x400000) plus the
			// node value shifted left 8.
			game.cache[2] = (0x400000 + (game.allCars2[0].trackNodes[k * 5 + 2] << 8));
		}
		// renderObjects reads currentPoint when free-roam sampling the curve.
		game.currentPoint = k;
	}

	private void setPositions(int posX, int posY, int posZ, int rotX, int rotY, int rotZ) {
		game.enemyCount = 0;
		game.bobOffset = 0;
		game.liftOffset = 0;
		game.pickupIndex = 0;
		game.bulletCount = 0;
		game.ambientColor = 0;
		game.laneOffsets[0] = posX;
		game.laneOffsets[1] = posY;
		game.laneOffsets[2] = posZ;
		game.cache[0] = rotX;
		game.cache[1] = rotY;
		game.cache[2] = rotZ;
	}

	private void finishScene() {
		game.input.unlock();
		// Play out the rest of the animation in a few large steps.
		if (animPhase < aiDriver.getMaxTime()) {
			int maxTime;
			// Example: maxTime 300, animPhase 100. step = (200-67)/5 = 26, and steps are batched
			// until they pass 33, so two steps of 52 run and the last 26 is dropped, giving 204.
			// Then one step of 33 gives 237, and a final step of 62 ends at 299.
			if ((maxTime = aiDriver.getMaxTime()) - animPhase > 66) {
				int step;
				if ((step = (maxTime - animPhase - 67) / 5) > 0) {
					int accumulated = 0;
					for (int pass = 0; pass < 5; pass++) {
						if ((accumulated += step) <= 33) {
							continue;
						}
						renderObjects(accumulated);
						accumulated = 0;
					}

				}
			}
			int remaining;
			if ((remaining = maxTime - animPhase) > 33) {
				renderObjects(33);
				remaining -= 33;
			}
			int last;
			// The last step stops one unit short of getMaxTime. If it reached the end,
			// renderObjects would take its end branch and call finishScene again from inside
			// finishScene.
			if ((last = remaining - 1) > 0) {
				renderObjects(last);
			}
		}
		eventFlags = 0;
		game.camX = game.laneOffsets[0];
		game.camZ = game.laneOffsets[1];
		game.camY = game.laneOffsets[2];
		releaseSprites();
		if (phase != 3) {
			// Camera index 8 switches to state 1 instead.
			setState2(cameraIndex == 8 ? 1 : cameraIndex);
		}
		renderer.renderer.setActive(false);
		int node = playerCars[1].nearestNode();
		int offset = 0;
		playerCars[1].curNode = node;
		// Each follower goes 2048 curve units behind the one before it, the first at offset 0.
		// Each gets its leader's height plus 30, zero velocity and rotation rates, and its
		// leader's wheels.
		for (Car car = playerCars[1]; car.follower != null; car = car.follower) {
			interpolateCurve(node, offset);
			offset -= 2048;
			car.follower.curNode = node;
			car.follower.posX = originX;
			car.follower.posZ = materialCount;
			car.follower.height = car.follower.leader.height + 30;
			car.follower.velX = 0;
			car.follower.velZ = 0;
			car.follower.velY = 0;
			car.follower.pitchRate = 0;
			car.follower.rollRate = 0;
			car.follower.yawRate = 0;
			car.follower.wheels[0] = car.follower.leader.wheels[0];
			car.follower.wheels[1] = car.follower.leader.wheels[1];
			car.follower.wheels[2] = car.follower.leader.wheels[2];
			car.follower.wheels[3] = car.follower.leader.wheels[3];
			car.follower.heading = 0x400000 + (allCars2[0].trackNodes[node * 5 + 2] << 8);
		}

		playerCars[0].wreckTimer = 3000;
	}


	private void loadObjects() {
		// The object count sizes both transforms and buttonList, and at least one object is
		// required.
		fuelLevel = aiDriver.getObjectCount();
		assertTrue(fuelLevel > 0,
				"c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_state_cutscene_share.hpp", 1697, game);
		transforms = new Transform[fuelLevel];
		buttonList = new ParticleEffect[fuelLevel];
		for (int i = 0; i < fuelLevel; i++) {
			buttonList[i] = null;
			switch (aiDriver.getObjectId(i)) {
				case 0:
					buttonList[i] = new ParticleEffect(this, game);
					buttonList[i].attachModel(playerCars[0].model, false);
					buttonList[i].bindView(playerCars[0]);
					break;

				case 1:
					// For level kind 6, ids 1-5 bind aiCars[id-1] when that many AI cars exist.
					// Otherwise they bind playerCars[id] when targetIndex is at least id.
					// Unmatched ids leave a null entry.
					if (game.levelData.kind == 6) {
						if (levelData.aiCount > 0) {
							buttonList[i] = new ParticleEffect(this, game);
							buttonList[i].attachModel(aiCars[0].model, false);
							buttonList[i].bindView(aiCars[0]);
						}
					} else if (game.levelData.targetIndex > 0) {
						buttonList[i] = new ParticleEffect(this, game);
						buttonList[i].attachModel(playerCars[1].model, false);
						buttonList[i].bindView(playerCars[1]);
					}
					break;

				case 2:
					if (game.levelData.kind == 6) {
						if (levelData.aiCount > 1) {
							buttonList[i] = new ParticleEffect(this, game);
							buttonList[i].attachModel(aiCars[1].model, false);
							buttonList[i].bindView(aiCars[1]);
						}
					} else if (game.levelData.targetIndex > 1) {
						buttonList[i] = new ParticleEffect(this, game);
						buttonList[i].attachModel(playerCars[2].model, false);
						buttonList[i].bindView(playerCars[2]);
					}
					break;

				case 3:
					if (game.levelData.kind == 6) {
						if (levelData.aiCount > 2) {
							buttonList[i] = new ParticleEffect(this, game);
							buttonList[i].attachModel(aiCars[2].model, false);
							buttonList[i].bindView(aiCars[2]);
						}
					} else if (game.levelData.targetIndex > 2) {
						buttonList[i] = new ParticleEffect(this, game);
						buttonList[i].attachModel(playerCars[3].model, false);
						buttonList[i].bindView(playerCars[3]);
					}
					break;

				case 4:
					if (game.levelData.kind == 6) {
						if (levelData.aiCount > 3) {
							buttonList[i] = new ParticleEffect(this, game);
							buttonList[i].attachModel(aiCars[3].model, false);
							buttonList[i].bindView(aiCars[3]);
						}
					} else if (game.levelData.targetIndex > 3) {
						buttonList[i] = new ParticleEffect(this, game);
						buttonList[i].attachModel(playerCars[4].model, false);
						buttonList[i].bindView(playerCars[4]);
					}
					break;

				case 5:
					if (game.levelData.kind == 6) {
						if (levelData.aiCount > 4) {
							buttonList[i] = new ParticleEffect(this, game);
							buttonList[i].attachModel(aiCars[4].model, false);
							buttonList[i].bindView(aiCars[4]);
						}
					} else if (game.levelData.targetIndex > 4) {
						buttonList[i] = new ParticleEffect(this, game);
						buttonList[i].attachModel(playerCars[5].model, false);
						buttonList[i].bindView(playerCars[5]);
					}
					break;

				case 6:
					// Ids 6-15 get a standalone appearance with a fixed skin instead of an
					// existing car.
					CarAppearance carAppearance;
					(carAppearance = new CarAppearance(game)).setSkin(27);
					buttonList[i] = new ParticleEffect(this, game);
					buttonList[i].attachModel(carAppearance, true);
					break;

				case 16:
					buttonList[i] = new ParticleEffect(this, game);
					buttonList[i].attachModel(allCars[0].model, false);
					buttonList[i].bindView(allCars[0]);
					break;

				case 17:
					if (game.levelData.targetIndex > 0) {
						buttonList[i] = new ParticleEffect(this, game);
						buttonList[i].attachModel(allCars[1].model, false);
						buttonList[i].bindView(allCars[1]);
					}
					break;

				case 18:
					if (game.levelData.targetIndex > 1) {
						buttonList[i] = new ParticleEffect(this, game);
						buttonList[i].attachModel(allCars[2].model, false);
						buttonList[i].bindView(allCars[2]);
					}
					break;

				case 19:
					if (game.levelData.targetIndex > 2) {
						buttonList[i] = new ParticleEffect(this, game);
						buttonList[i].attachModel(allCars[3].model, false);
						buttonList[i].bindView(allCars[3]);
					}
					break;

				case 20:
					if (game.levelData.targetIndex > 3) {
						buttonList[i] = new ParticleEffect(this, game);
						buttonList[i].attachModel(allCars[4].model, false);
						buttonList[i].bindView(allCars[4]);
					}
					break;

				case 7:
					(carAppearance = new CarAppearance(game)).setSkin(21);
					buttonList[i] = new ParticleEffect(this, game);
					buttonList[i].attachModel(carAppearance, true);
					break;

				case 8:
					(carAppearance = new CarAppearance(game)).setSkin(5);
					buttonList[i] = new ParticleEffect(this, game);
					buttonList[i].attachModel(carAppearance, true);
					break;

				case 9:
					(carAppearance = new CarAppearance(game)).setSkin(10);
					buttonList[i] = new ParticleEffect(this, game);
					buttonList[i].attachModel(carAppearance, true);
					break;

				case 10:
					(carAppearance = new CarAppearance(game)).setSkin(15);
					buttonList[i] = new ParticleEffect(this, game);
					buttonList[i].attachModel(carAppearance, true);
					break;

				case 11:
					(carAppearance = new CarAppearance(game)).setSkin(0);
					buttonList[i] = new ParticleEffect(this, game);
					buttonList[i].attachModel(carAppearance, true);
					break;

				case 12:
					(carAppearance = new CarAppearance(game)).setSkin(33);
					buttonList[i] = new ParticleEffect(this, game);
					buttonList[i].attachModel(carAppearance, true);
					break;

				case 13:
					(carAppearance = new CarAppearance(game)).setSkin(34);
					buttonList[i] = new ParticleEffect(this, game);
					buttonList[i].attachModel(carAppearance, true);
					break;

				case 14:
					(carAppearance = new CarAppearance(game)).setSkin(35);
					buttonList[i] = new ParticleEffect(this, game);
					buttonList[i].attachModel(carAppearance, true);
					break;

				case 15:
					(carAppearance = new CarAppearance(game)).setSkin(18);
					buttonList[i] = new ParticleEffect(this, game);
					buttonList[i].attachModel(carAppearance, true);
					break;

				case 30:
					// cacheCount -1 means no car for id 30.
					if (cacheCount != -1) {
						buttonList[i] = new ParticleEffect(this, game);
						buttonList[i].attachModel(allCars2[cacheCount].model, false);
						buttonList[i].bindView(allCars2[cacheCount]);
					}
					break;
			}
			if (buttonList[i] != null) {
				// The current detail level is kept in tilt before being forced to 3.
				buttonList[i].tilt = buttonList[i].model.detailLevel;
				buttonList[i].model.setDetailLevel(3);
				buttonList[i].onGround = game.aiDriver.hasFlag(1);
			}
			// Every object gets a transform, including ids with no effect, because mesh ids 21-23
			// render with their own entry.
			transforms[i] = new Transform();
		}

	}


}
