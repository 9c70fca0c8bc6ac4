package com.ixtatec.fastfurious63d;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

/**
 * Angles here use a full turn of 16777216 (quarter 4194304, half 8388608), and * 0.000021457672
 * converts them to degrees; camera positions use 256 units per M3G unit, hence * 0.00390625.
 */
public final class GameCanvas extends AbstractScreen implements Runnable {
	int[] intTable;

	Image[] shapeThumbnails = new Image[43];
	byte[][] shapeData = new byte[24][];

	int dataLength;

	byte[] buffer;

	int lastIndex = -1;

	int[] scratchBuffer;

	Image[] shapeImages = new Image[43];

	boolean ready;

	static int width;

	static int height;

	boolean active;

	boolean visible;

	boolean pending;

	boolean dirty;

	int counter;

	boolean enabled;

	boolean started;

	String caption;

	int selection;

	int scroll;

	boolean raceOver;

	boolean exiting;

	boolean fading;

	boolean restartPending;

	TextLayout titleLayout;

	TextLayout bodyLayout;

	TextLayout footerLayout;

	MenuController menuController;

	ModelRenderer renderer;

	MenuScreen menuScreen;

	ScoringSystem scoring;

	OnlineRequest onlineRequest;

	GameCanvas game;

	int raceState;

	int elapsedTime;

	int nextCheckTime;

	int lapIndex;

	int menuIndex;

	int frameCount;

	int phase;

	int targetCarIndex;

	int raceClock;

	Transform cameraTransform;

	boolean playerCarInputLocked;

	boolean cutsceneEnabled;

	PhysicsState groundProbe;

	int cameraYaw;

	int cameraPitch;

	int cameraDistance;

	int cameraHeightOffset;

	int cameraDistanceBias;

	int cameraHeightBase;

	int cameraLift;

	int cameraPitchOffset;

	int cameraRollOffset;

	int cameraYawOffset;

	int cameraMode;

	int cameraView;

	int shakeTime;

	int boostTime;

	int specialView;

	int terrainPitch;

	short[] opponentStart1;

	short[] playerStart;

	short[] opponentStart2;

	short[] opponentStart3;

	CollisionMesh collisionMesh;

	int cameraX;

	int cameraY;

	int cameraHeight;

	int targetYaw;

	int lookX;

	int lookY;

	int lookHeight;

	float fieldOfView;

	float fovOffset;

	int cameraWorldX;

	int cameraWorldZ;

	RaceConfig raceConfig;

	Car[] cars;

	Car[] trackCars;

	int challengeProgress;

	int challengeStep;

	int challengeTarget;

	// Six ints per trigger: type, x, y, radius squared, first point, last point
	int[] cutTriggers;

	int cutTriggerCount;

	int activeTrigger;

	int activeTriggerType;

	// Four ints per point: x, y, height, duration
	int[] cutPoints;

	int cutFrom;

	int cutTo;

	int cutTime;

	int difficulty;

	int messageEndTime;

	int messageFrame;

	boolean messageSticky;

	String message;

	private void updateCheckpointCamera(int dt) {
		if (!this.cutsceneEnabled)
			return;
		// A type 0 fly-through cannot be interrupted once started, but a type 1 fixed camera can
		// be replaced; type 1 does not break, so a later matching trigger overrides an earlier
		// one.
		if (this.activeTrigger == -1 || this.activeTriggerType == 1)
			for (int i = 0; i < this.cutTriggerCount; i++) {
				int type = this.cutTriggers[i * 6 + 0];
				int cpX = this.cutTriggers[i * 6 + 1];
				int cpY = this.cutTriggers[i * 6 + 2];
				int radius2 = this.cutTriggers[i * 6 + 3];
				int pointIndex = this.cutTriggers[i * 6 + 4];
				// Shifting by 4 before squaring keeps dx * dx in int range; radius2 must be in the
				// same reduced units.
				int dx = cpX - this.cars[0].posX >> 4;
				int dy = cpY - this.cars[0].posY >> 4;
				int dist2 = dx * dx + dy * dy;
				if (dist2 < radius2) {
					if (type == 0) {
						this.activeTrigger = i;
						applyCameraMode();
						this.activeTriggerType = type;
						this.cutFrom = pointIndex;
						this.cutTo = pointIndex + 1;
						this.cutTime = 0;
						this.cameraX = this.cutPoints[this.cutFrom * 4 + 0];
						this.cameraY = this.cutPoints[this.cutFrom * 4 + 1];
						this.cameraHeight = this.cutPoints[this.cutFrom * 4 + 2];
						this.lookX = this.cutPoints[this.cutTo * 4 + 0];
						this.lookY = this.cutPoints[this.cutTo * 4 + 1];
						this.lookHeight = this.cutPoints[this.cutTo * 4 + 2];
						break;
					}
					this.activeTrigger = i;
					applyCameraMode();
					this.activeTriggerType = type;
					this.cutFrom = pointIndex;
					this.cutTo = -1;
					this.cutTime = 0;
					this.cameraX = this.cutPoints[this.cutFrom * 4 + 0];
					this.cameraY = this.cutPoints[this.cutFrom * 4 + 1];
					this.cameraHeight = this.cutPoints[this.cutFrom * 4 + 2];
					this.lookX = this.cars[0].posX;
					this.lookY = this.cars[0].posY;
					this.lookHeight = this.cars[0].posZ;
				}
			}
		if (this.activeTrigger != -1) {
			int type = this.cutTriggers[this.activeTrigger * 6 + 0];
			int cpX = this.cutTriggers[this.activeTrigger * 6 + 1];
			int cpY = this.cutTriggers[this.activeTrigger * 6 + 2];
			int radius2 = this.cutTriggers[this.activeTrigger * 6 + 3];
			int lastPoint = this.cutTriggers[this.activeTrigger * 6 + 5];
			if (type == 1) {
				this.cameraX = this.cutPoints[this.cutFrom * 4 + 0];
				this.cameraY = this.cutPoints[this.cutFrom * 4 + 1];
				this.cameraHeight = this.cutPoints[this.cutFrom * 4 + 2];
				this.lookX = this.cars[0].posX;
				this.lookY = this.cars[0].posY;
				this.lookHeight = this.cars[0].posZ;
				int dx = cpX - this.cars[0].posX >> 4;
				int dy = cpY - this.cars[0].posY >> 4;
				int dist2 = dx * dx + dy * dy;
				if (dist2 > radius2) {
					this.activeTrigger = -1;
					this.activeTriggerType = -1;
					// Waypoints hold five ints each. On leaving the trigger radius, the camera
					// drops back to the car's current waypoint and its heading.
					this.cameraX = this.cars[0].waypoints[this.cars[0].waypointIndex * 5 + 0] << 4;
					this.cameraY = this.cars[0].waypoints[this.cars[0].waypointIndex * 5 + 1] << 4;
					this.cameraHeight = this.cars[0].posZ;
					int yaw = this.cars[0].waypoints[this.cars[0].waypointIndex * 5 + 2] << 8;
					while (yaw > 16777216)
						yaw -= 16777216;
					this.targetYaw = yaw;
					applyCameraMode();
					return;
				}
			} else if (type == 0) {
				// The last segment's stamp is rewritten on every frame from difficulty, so values
				// stored there in the data are never used.
				if (this.difficulty == 1) {
					this.cutPoints[(lastPoint - 1) * 4 + 3] = 16;
				} else if (this.difficulty == 2) {
					this.cutPoints[(lastPoint - 1) * 4 + 3] = 24;
				} else {
					this.cutPoints[(lastPoint - 1) * 4 + 3] = 29;
				}
				// The fourth field of a point is read as a cumulative time stamp in hundreds:
				// cutTime runs from the from-point's stamp to the to-point's, so the pair must
				// differ or the division below is by zero. For example, stamps 10 and 16 with
				// cutTime 1300 give half way.
				int totalTime = this.cutPoints[this.cutTo * 4 + 3] * 100;
				int sx = this.cutPoints[this.cutFrom * 4 + 0];
				int sy = this.cutPoints[this.cutFrom * 4 + 1];
				int sz = this.cutPoints[this.cutFrom * 4 + 2];
				int stime = this.cutPoints[this.cutFrom * 4 + 3] * 100;
				int ex = this.cutPoints[this.cutTo * 4 + 0];
				int ey = this.cutPoints[this.cutTo * 4 + 1];
				int ez = this.cutPoints[this.cutTo * 4 + 2];
				float shift_f = (float) totalTime - stime;
				float dx_f = ex - sx;
				float dy_f = ey - sy;
				float dz_f = ez - sz;
				float delta_f = this.cutTime - stime;
				if (this.cutTo < lastPoint && type != 1) {
					this.cameraX = (int) (sx + dx_f / shift_f * delta_f);
					this.cameraY = (int) (sy + dy_f / shift_f * delta_f);
					this.cameraHeight = (int) (sz + dz_f / shift_f * delta_f);
				} else {
					this.cameraX = sx;
					this.cameraY = sy;
					this.cameraHeight = sz;
				}
				int nextPoint = this.cutTo + 1;
				sx = this.cutPoints[this.cutTo * 4 + 0];
				sy = this.cutPoints[this.cutTo * 4 + 1];
				sz = this.cutPoints[this.cutTo * 4 + 2];
				stime = this.cutPoints[this.cutFrom * 4 + 3] * 100;
				// nextPoint is read even when cutTo equals lastPoint, so cutPoints must hold one
				// point past lastPoint.
				ex = this.cutPoints[nextPoint * 4 + 0];
				ey = this.cutPoints[nextPoint * 4 + 1];
				ez = this.cutPoints[nextPoint * 4 + 2];
				shift_f = (float) totalTime - stime;
				dx_f = ex - sx;
				dy_f = ey - sy;
				dz_f = ez - sz;
				delta_f = this.cutTime - stime;
				if (this.cutTo < lastPoint) {
					this.lookX = (int) (sx + dx_f / shift_f * delta_f);
					this.lookY = (int) (sy + dy_f / shift_f * delta_f);
					this.lookHeight = (int) (sz + dz_f / shift_f * delta_f);
				} else {
					this.lookX = sx;
					this.lookY = sy;
					this.lookHeight = sz;
				}
				this.cutTime += dt;
				// cutTime is not reset when advancing, which only works because the stamps are
				// cumulative.
				if (this.cutTime >= totalTime)
					if (this.cutTo < lastPoint) {
						this.cutFrom++;
						this.cutTo++;
					} else {
						this.activeTrigger = -1;
						this.activeTriggerType = -1;
						applyCameraMode();
					}
			}
			int dx = this.cameraX - this.lookX << 8;
			int dy = this.cameraY - this.lookY << 8;
			int dz = this.cameraHeight - this.lookHeight << 8;
			this.targetYaw = fixedAtan2(dx, dy);
			if (this.cameraY > this.lookY)
				fixedAtan2(dz, dx);
			else if (dx > -dy)
				fixedAtan2(dz, dx);
			else
				fixedAtan2(dz, -dy);
			this.cameraYaw = this.targetYaw;
			return;
		}
		this.cameraX = this.cars[0].posX;
		this.cameraY = this.cars[0].posY;
		this.cameraHeight = this.cars[0].posZ;
		if (this.playerCarInputLocked)
			return;
		this.targetYaw = this.cars[0].heading;
		// Velocity is reversed to give the travel direction; zero velocity is guarded because
		// atan2(0, 0) has no direction.
		if (this.cars[0].skidding && this.game.cameraView != 2)
			if (this.cars[0].velX == 0 && this.cars[0].velY == 0)
				this.targetYaw = this.cars[0].heading;
			else
				this.targetYaw = fixedAtan2(-this.cars[0].velX, -this.cars[0].velY) & 16777215;
		if (this.raceState == 4 && this.game.raceConfig.mode == 0) {
			PhysicsState ground = new PhysicsState();
			// The collision mesh takes positions 256 times finer than the camera fields and a
			// negated Y. The same conversion appears wherever slideAlongSurface is called.
			this.collisionMesh.slideAlongSurface(this.trackCars[0].waypoints[0] << 12, -this.trackCars[0].waypoints[1] << 12, ground);
			this.cameraX = this.trackCars[0].waypoints[0] << 4;
			this.cameraY = this.trackCars[0].waypoints[1] << 4;
			this.cameraHeight = ground.posZ >> 8;
			this.targetYaw = (this.trackCars[0].waypoints[2] << 8) + 4194304;
			this.cameraYaw = (this.trackCars[0].waypoints[2] << 8) + 4194304;
			this.cars[0].nitroTime = 0;
			this.shakeTime = 0;
			this.cameraMode = 10;
			applyCameraMode();
			return;
		}
		this.targetYaw &= 16777215;
		// Unwrap so the gap is under half a turn and smoothing takes the short way. For example,
		// camera 16000000 and target 100000 becomes -777216, crossing zero forwards.
		if (this.cameraYaw - this.targetYaw > 8388608)
			this.cameraYaw -= 16777216;
		else if (this.cameraYaw - this.targetYaw < -8388608)
			this.cameraYaw += 16777216;
		if (Math.abs(this.cameraYaw - this.targetYaw) < 25000)
			this.cameraYaw = this.targetYaw;
		else {
			this.cameraYaw -= this.targetYaw;
			// Skid recovery turns at a constant rate, 80 * (speed squared >> 16) per time unit.
			// The cap is 10000, 1250 while crashed, and during recovery it grows back. For
			// example, recoverTimer 512 gives 1250 + 4375 = 5625.
			if (this.elapsedTime > 5000 && this.cars[0].skidding) {
				int speed2 = this.cars[0].velX * this.cars[0].velX + this.cars[0].velY * this.cars[0].velY >> 16;
				int rot = speed2 * 80;
				int maxAngle = 10000;
				if (!this.cars[0].crashed) {
					if (this.cars[0].recoverTimer > 0) {
						if (this.cars[0].recoverTimer < 1024)
							maxAngle = 1250 + (8750 * (1024 - this.cars[0].recoverTimer) >> 10);
						else
							maxAngle = 1250;
					}
				} else
					maxAngle = 1250;
				if (rot > maxAngle)
					rot = maxAngle;
				// Clamp at zero so a large dt cannot swing the offset past the target.
				if (this.cameraYaw > 0) {
					this.cameraYaw -= dt * rot;
					if (this.cameraYaw < 0)
						this.cameraYaw = 0;
				} else if (this.cameraYaw < 0) {
					this.cameraYaw += dt * rot;
					if (this.cameraYaw > 0)
						this.cameraYaw = 0;
				}
			} else {
				// Exponential decay: the factor is taken as 1.0 = 65536 (4 + 4 + 8 bits of shift),
				// and the pre-shifts keep the product within int range.
				this.cameraYaw = (this.cameraYaw >> 4) * (interpolateCoarse(-dt * 12) >> 4) >> 8;
			}
			this.cameraYaw += this.targetYaw;
		}
		this.cameraYaw &= 16777215;
	}

	private int getCameraYaw() {
		return this.cameraYaw + this.cameraYawOffset;
	}

	private void updateCameraTransform(int dt) {
		int mode = this.cameraMode;
		if (this.boostTime > 0)
			mode = 3;
		if (this.specialView != 0)
			mode = 11;
		float extraAng = 0.0f;
		switch (mode) {
			case 0 :
				extraAng = -2.0f;
				break;
			case 1 :
				extraAng = -2.0f;
				break;
			case 2 :
				extraAng = 2.0f;
				break;
		}
		this.fieldOfView = 90.0f + extraAng + this.fovOffset;
		if (!this.playerCarInputLocked) {
			// Nitro widens the view. With duration 2000, it adds 12.5 degrees at time 500, 15 just
			// after, and falls to 0 at the end.
			if (this.cars[0].nitroState == 1)
				if (this.cars[0].nitroTime > this.cars[0].nitroDuration >> 2)
					this.fieldOfView += (this.cars[0].nitroDuration - this.cars[0].nitroTime) * 0.01f;
				else
					this.fieldOfView += this.cars[0].nitroTime * 0.025f;
			// The 20 to 120 clamp is skipped while input is locked.
			if (this.fieldOfView >= 120.0f)
				this.fieldOfView = 120.0f;
			else if (this.fieldOfView <= 20.0f)
				this.fieldOfView = 20.0f;
		}
		if (this.cutsceneEnabled) {
			if (this.activeTrigger == -1)
				this.game.renderer.setFieldOfView(this.fieldOfView);
			else
				this.game.renderer.setFieldOfView(90.0f);
		}
		int pitch = this.cameraPitchOffset;
		int roll = this.cameraRollOffset;
		int rotY = this.cameraYawOffset;
		if (this.activeTrigger == -1) {
			if (this.cameraView != 2 && this.cameraView != 10) {
				this.cameraDistance = this.cars[0].speed >> 6;
				if (this.cars[0].airTime > 0) {
					// This writes the cap back into the car's airTime, not just a local copy.
					if (this.cars[0].airTime > 1200)
						this.cars[0].airTime = 1200;
					this.cameraDistance -= this.cars[0].airTime >> 5;
					pitch += this.cars[0].airTime << 7;
				}
				// The clamp comes before the nitro and bias terms, so those can push the distance
				// past -200 or 500.
				if (this.cameraDistance < -200)
					this.cameraDistance = -200;
				else if (this.cameraDistance > 500)
					this.cameraDistance = 500;
				if (this.cars[0].nitroState == 1) {
					this.cameraDistance += (this.cars[0].nitroTime - (this.cars[0].nitroDuration >> 1)) / 50;
				}
				this.cameraDistance += this.cameraDistanceBias;
			} else
				this.cameraDistance = this.cameraDistanceBias;
		} else {
			this.cameraDistance = 0;
			this.cameraLift = 0;
			this.cameraHeightOffset = 0;
		}
		// The sine and cosine results are 14-bit fixed point (16384 = 1.0), indexed by a 16-bit
		// angle.
		int offX = interpolateSin(this.cameraYaw >> 8) * this.cameraDistance >> 14;
		int offZ = cosine(this.cameraYaw >> 8) * this.cameraDistance >> 14;
		if (this.shakeTime > 0) {
			// Shake adds up to about 0.35 degrees of random pitch and yaw.
			pitch += (nextRandom() & 32767) - 16383;
			rotY += (nextRandom() & 32767) - 16383;
		}
		this.cameraTransform.setIdentity();
		this.cameraTransform.postTranslate((this.cameraX + offX) * 0.00390625f,
		    (this.cameraHeight + this.cameraLift + this.cameraHeightOffset) * 0.00390625f,
		    (this.cameraY + offZ) * 0.00390625f);
		if (this.activeTrigger != -1) {
			this.cameraTransform.postRotate(this.cameraYaw * 0.000021457672f, 0, 1, 0);
			this.cameraTransform.postRotate(-(this.cameraPitch * 0.000021457672f), 1, 0, 0);
		} else if (this.cameraView == 2) {
			int eyeAng = this.targetYaw;
			this.cameraTransform.postRotate(eyeAng * 0.000021457672f, 0, 1, 0);
			this.cameraTransform.postRotate(pitch * 0.000021457672f, 1, 0, 0);
			this.cameraTransform.postRotate(roll * 0.000021457672f, 0, 0, 1);
			this.cameraTransform.postRotate(rotY * 0.000021457672f, 0, 1, 0);
		} else if (this.cameraView == 10) {
			// The half-turn offset makes view 10 look backwards.
			int eyeAng = this.targetYaw + 8388608;
			this.cameraTransform.postRotate(eyeAng * 0.000021457672f, 0, 1, 0);
			this.cameraTransform.postRotate(pitch * 0.000021457672f, 1, 0, 0);
			this.cameraTransform.postRotate(roll * 0.000021457672f, 0, 0, 1);
			this.cameraTransform.postRotate(rotY * 0.000021457672f, 0, 1, 0);
		} else {
			this.cameraTransform.postRotate(this.cameraYaw * 0.000021457672f, 0, 1, 0);
			this.cameraTransform.postRotate(pitch * 0.000021457672f, 1, 0, 0);
			this.cameraTransform.postRotate(roll * 0.000021457672f, 0, 0, 1);
			this.cameraTransform.postRotate(rotY * 0.000021457672f, 0, 1, 0);
			// Probe the ground ahead, 1408 units at 90 degrees field of view, at two points 300
			// units to either side, starting from the rear wheel contacts.
			float cutCamDist_f = 6.5f - this.fieldOfView / 90.0f;
			int cutCamDist = (int) (cutCamDist_f * 256.0f);
			this.groundProbe.posX = this.cars[0].wheelContacts[2].posX;
			this.groundProbe.posY = this.cars[0].wheelContacts[2].posY;
			this.groundProbe.posZ = this.cars[0].wheelContacts[2].posZ;
			this.groundProbe.owner = this.cars[0].wheelContacts[2].owner;
			int sin = interpolateSin(this.cameraYaw >> 8);
			int cos = cosine(this.cameraYaw >> 8);
			int sideX = -cos;
			int sideY = sin;
			int offX1 = this.cameraX + (sin * cutCamDist >> 14);
			int offZ1 = this.cameraY + (cos * cutCamDist >> 14);
			offX1 = offX1 + (sideX * -300 >> 14);
			offZ1 = offZ1 + (sideY * -300 >> 14);
			this.collisionMesh.slideAlongSurface(offX1 << 8, -offZ1 << 8, this.groundProbe);
			// Owner -1 means no surface was found, so a flat point at camera height is used
			// instead.
			if (this.groundProbe.owner == -1) {
				this.groundProbe.posX = offX1 << 8;
				this.groundProbe.posY = -offZ1 << 8;
				this.groundProbe.posZ = this.cameraHeight << 8;
			}
			int cutCamTime1 = (((this.groundProbe.posX >> 8) - this.cameraX) * sin
			    + ((-this.groundProbe.posY >> 8) - this.cameraY) * cos) >> 14;
			int cutCamHeight1 = this.groundProbe.posZ;
			this.groundProbe.posX = this.cars[0].wheelContacts[3].posX;
			this.groundProbe.posY = this.cars[0].wheelContacts[3].posY;
			this.groundProbe.posZ = this.cars[0].wheelContacts[3].posZ;
			this.groundProbe.owner = this.cars[0].wheelContacts[3].owner;
			int offX2 = this.cameraX + (sin * cutCamDist >> 14);
			int offZ2 = this.cameraY + (cos * cutCamDist >> 14);
			offX2 = offX2 - (sideX * -300 >> 14);
			offZ2 = offZ2 - (sideY * -300 >> 14);
			this.collisionMesh.slideAlongSurface(offX2 << 8, -offZ2 << 8, this.groundProbe);
			if (this.groundProbe.owner == -1) {
				this.groundProbe.posX = offX2 << 8;
				this.groundProbe.posY = -offZ2 << 8;
				this.groundProbe.posZ = this.cameraHeight << 8;
			}
			int longCamTime = (((this.groundProbe.posX >> 8) - this.cameraX) * sin
			    + ((-this.groundProbe.posY >> 8) - this.cameraY) * cos) >> 14;
			// Use the nearer of the two forward distances.
			if (cutCamTime1 > longCamTime)
				cutCamTime1 = longCamTime;
			// Summing the two heights and shifting by 9 averages them and converts them to camera
			// units.
			int camHeight1 = (cutCamHeight1 + this.groundProbe.posZ) >> 9;
			int bobHeight1 = 0;
			// The camera pitches only when the ground ahead is higher than the camera.
			if (camHeight1 > this.cameraHeight)
				bobHeight1 = fixedAtan2(camHeight1 - this.cameraHeight, cutCamTime1) >> 8;
			this.terrainPitch -= bobHeight1;
			this.terrainPitch = this.terrainPitch * interpolateCoarse(-dt * 8) >> 16;
			this.terrainPitch += bobHeight1;
			int targetPitch = this.terrainPitch << 8;
			this.cameraPitch -= targetPitch;
			// The camera moves about 22% toward the target on each call regardless of dt, so the
			// rate depends on the frame rate.
			this.cameraPitch = this.cameraPitch * 200 >> 8;
			this.cameraPitch += targetPitch;
			this.cameraTransform.postRotate(-(this.cameraPitch * 0.000021457672f), 1, 0, 0);
			this.cameraTransform.postTranslate(0,
			    2,
			    cutCamTime1 * 0.00390625f * 256.0f * 0.00390625f);
			this.cameraHeightOffset = this.cameraHeightBase;
		}
		float[] m = new float[16];
		this.cameraTransform.get(m);
		// Transform.get is row-major, so m[3] and m[11] are the X and Z translation. The cast
		// truncates to whole units before the shift.
		this.cameraWorldX = (int) m[3] << 8;
		this.cameraWorldZ = (int) m[11] << 8;
	}

	private void resetRace() throws Exception {
		// In phase 8, mode 5 only unlinks the target car and nothing else is reset. targetCarIndex
		// must be valid here, and next must be non-null whenever prev is.
		if (this.phase == 8) {
			if (this.raceConfig.mode == 5) {
				this.trackCars[this.targetCarIndex].detached = true;
				this.trackCars[this.targetCarIndex].attached = false;
				if (this.trackCars[this.targetCarIndex].prev != null) {
					if (this.trackCars[this.targetCarIndex].prev.prev != null)
						this.trackCars[this.targetCarIndex].prev.attached = true;
					this.trackCars[this.targetCarIndex].prev.next = this.trackCars[this.targetCarIndex].next;
					this.trackCars[this.targetCarIndex].next.prev = this.trackCars[this.targetCarIndex].prev;
					this.trackCars[this.targetCarIndex].prev = null;
					this.trackCars[this.targetCarIndex].next = null;
				}
			}
			return;
		}
		// The target index is cleared, so phase 8 cannot reuse it until it is set again.
		this.targetCarIndex = -1;
		this.game.scoring.startBonus();
		this.game.scoring.reset();
		this.raceClock = 0;
		this.lapIndex = 0;
		clearMessage();
		this.boostTime = 0;
		this.shakeTime = 0;
		this.specialView = 0;
		this.elapsedTime = 0;
		if (this.raceConfig.mode == 4) {
			if (this.raceConfig.track == 1)
				this.raceConfig.timeLimit = 105000;
			else if (this.raceConfig.track == 4)
				this.raceConfig.timeLimit = 90000;
			else
				this.raceConfig.timeLimit = 120000;
		} else if (this.raceConfig.mode == 5) {
			this.raceConfig.timeLimit = 10000;
			// Starting just past the limit keeps the first check from being due at once.
			this.nextCheckTime = this.raceConfig.timeLimit + 1;
		}
		if (this.raceConfig.quickStart)
			this.game.elapsedTime = 4000;
		if (this.game.raceConfig.mode == 3) {
			this.challengeProgress = 0;
			this.challengeStep = 4000;
			this.challengeTarget = this.raceConfig.track == 3 ? 32000 : 17000;
		}
		if (this.game.raceConfig.mode != 2 && this.game.raceConfig.mode != 4) {
			this.cars[0].controllable = true;
		} else {
			this.cars[0].controllable = false;
			this.raceConfig.rankingEnabled = false;
		}
		for (int i = 0; i < 4; i++)
			this.cars[i].finished = false;
		if (this.game.raceConfig.mode == 2) {
			this.cars[0].posX = this.playerStart[0] << 4;
			this.cars[0].posY = this.playerStart[1] << 4;
			this.cars[1].posX = this.opponentStart1[0] << 4;
			this.cars[1].posY = this.opponentStart1[1] << 4;
			this.cars[2].posX = this.opponentStart2[0] << 4;
			this.cars[2].posY = this.opponentStart2[1] << 4;
			this.cars[3].posX = this.opponentStart3[0] << 4;
			this.cars[3].posY = this.opponentStart3[1] << 4;
			for (int i = 0; i < 4; i++)
				if (this.cars[i].model.currentAnimation != null) {
					AnimationFrames frames = this.cars[i].model.animationSet.frames[this.cars[i].model.currentAnimation.frameIndex];
					this.cars[i].frameOffset = scaleMajor(frames.top);
					// *100/100 leaves the value unchanged, giving twice vertexCount.
					this.cars[i].frameSpan = frames.vertexCount * 100 / 100 * 2;
				}
		} else if (this.game.raceConfig.mode == 4)
			for (int i = 0; i < 4; i++)
				if (this.cars[i].model.currentAnimation != null) {
					AnimationFrames frames = this.cars[i].model.animationSet.frames[this.cars[i].model.currentAnimation.frameIndex];
					this.cars[i].frameOffset = scaleMajor(frames.top);
					this.cars[i].frameSpan = frames.vertexCount * 100 / 100 * 2;
				}
		// A single 16-unit physics step settles the new positions before the first frame.
		updatePhysics(16);
	}

	private void showMessage(String message, boolean sticky) {
		// A sticky message can be replaced only by another sticky one; clearMessage is the only
		// other way to remove it.
		if (this.messageSticky && !sticky)
			return;
		this.messageSticky = sticky;
		this.messageEndTime = this.elapsedTime + 1500;
		this.messageFrame = -1;
		this.message = message;
	}

	final void clearMessage() {
		this.messageEndTime = 0;
		this.messageFrame = -1;
		this.messageSticky = false;
		this.message = null;
	}

}
