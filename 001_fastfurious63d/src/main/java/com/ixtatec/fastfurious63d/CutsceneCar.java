/*
 * Plays a car through a scripted cutscene. Each moveTo call takes a new pose and derives velocity
 * and forward speed from the move. It then probes the four wheels against the collision mesh,
 * rebuilds the M3G transform and may emit damage smoke. attachAppearance must run before moveTo,
 * render or release, because each of them reads appearance. After bindCar, pushToCar hands the
 * pose, velocity and wheel contact objects to the bound Car. The owner canvas supplies random
 * numbers, trig lookups, the collision mesh, particles and a shared scratch matrix.
 */
package com.ixtatec.fastfurious63d;

import javax.microedition.m3g.Transform;

final class CutsceneCar
{
	public GameCanvas owner;
	public SurfacePoint[] wheels;
	public int posX;
	public int planeZ;
	public int height;
	public int prevX;
	public int prevPlaneZ;
	public int prevHeight;
	public int velX;
	public int velZ;
	public int pitch;
	public int roll;
	public int heading;
	public int speed;
	public int dirX;
	public int dirZ;
	public int angle;
	public CarAppearance appearance;
	public Car boundCar;
	public Transform transform;
	public int savedDetailLevel;
	/**
	 * Scratch output of updateWheel for one wheel: X offset, Z offset and vertical position.
	 */
	public int[] wheelOffset;
	public int[] matrix;
	public boolean snapToGround;
	public boolean active;
	public boolean ownsAppearance;
	public int damage;

	public CutsceneCar(GameCanvas game, GameCanvas owner)
	{
		this.owner = owner;
		damage = 0;
		wheelOffset = new int[3];
		matrix = new int[16];
		wheels = new SurfacePoint[4];
		for (int i = 0; i < 4; i++) {
			wheels[i] = new SurfacePoint();
		}
		transform = new Transform();
		appearance = null;
		ownsAppearance = false;
		snapToGround = false;
		active = true;
		boundCar = null;
	}

	public final void attachAppearance(CarAppearance appearance, boolean ownsAppearance)
	{
		this.appearance = appearance;
		this.ownsAppearance = ownsAppearance;
	}

	/**
	 * Reads appearance, so appearance must be non-null. After this call wheelOffset, matrix and
	 * wheels are null, and moveTo must not run again. appearance is cleared only when this object
	 * owns it.
	 */
	public final void release()
	{
		appearance.detailLevel = savedDetailLevel;
		matrix = null;
		wheelOffset = null;
		wheels = null;
		if (ownsAppearance)
		{
			appearance = null;
		}
		boundCar = null;
	}

	/**
	 * planeZ and height map to the car's posZ and posY. Height is raised by 30.
	 */
	public final void pushToCar()
	{
		if (boundCar != null)
		{
			boundCar.posX = posX;
			boundCar.posZ = planeZ;
			boundCar.posY = height + 30;
			boundCar.pitch = pitch;
			boundCar.roll = roll;
			boundCar.heading = heading;
			// Angular rates and vertical velocity are zeroed, so only horizontal velocity and
			// speed carry over.
			boundCar.pitchVel = 0;
			boundCar.rollVel = 0;
			boundCar.yawVel = 0;
			boundCar.velX = velX;
			boundCar.velZ = velZ;
			boundCar.velY = 0;
			boundCar.groundHeight = height;
			boundCar.groundedWheels = 0;
			boundCar.speed = speed;
			boundCar.forwardSpeed = speed;
			boundCar.updateTransform();
			// These are the same SurfacePoint objects, not copies, so a later moveTo here also
			// changes the car's wheels.
			boundCar.wheels[0] = wheels[0];
			boundCar.wheels[1] = wheels[1];
			boundCar.wheels[2] = wheels[2];
			boundCar.wheels[3] = wheels[3];
		}
	}

	public final void bindCar(Car car)
	{
		boundCar = car;
		// Damage is copied once, so applySmoke follows the car's damage at bind time only.
		damage = boundCar.damage;
	}

	/**
	 * deltaMs must be nonzero because both velocities divide by it. updateWheels reads the
	 * transform before updateTransform rebuilds it, so the wheels are placed with the previous
	 * call's orientation.
	 */
	public final void moveTo(int deltaMs, int invFrameTime, int newX, int newZ, int newHeight, int newPitch, int newRoll, int newHeading)
	{
		prevX = posX;
		prevPlaneZ = planeZ;
		prevHeight = height;
		posX = newX;
		planeZ = newZ;
		height = newHeight;
		pitch = newPitch;
		roll = newRoll;
		heading = newHeading;
		// For example, a 50-unit move in 25 ms gives (50 << 10) / 25 = 2048.
		velX = (((posX - prevX) << 10) / deltaMs);
		velZ = (((planeZ - prevPlaneZ) << 10) / deltaMs);
		computeDirection();
		appearance.wheelSpin += speed;
		updateWheels(deltaMs);
		updateTransform();
		applySmoke();
	}

	// Randomly emits a smoke particle behind the car, more often as damage grows.
	private void applySmoke()
	{
		// With damage 0 the absolute value can never be below 0, so no smoke appears. Above 67200
		// a puff is emitted on every call.
		if (Math.abs(owner.nextRandom() % 89600 
				- 89600 + damage + damage * 5 / 4) < damage || damage > 67200) 
		{
			int sinHeading = owner.interpolateSin(heading >> 8);
			int cosHeading = owner.cosine(heading >> 8);
			int sideDirX = -cosHeading;
			// The rear distance puts the puff behind the car, and a random -100 to 99 jitters it
			// along and across the heading.
			int along = -appearance.getRearDistance() + Math.abs(owner.nextRandom()) % 200 - 100;
			int across = Math.abs(owner.nextRandom()) % 200 - 100;
			int smokeX = posX + ((sinHeading * along + sideDirX * across) >> 14);
			int smokeZ = planeZ + ((cosHeading * along + sinHeading * across) >> 14);
			// Z is negated here and again inside emit, so the particle lands at planeZ. Positions
			// and velocities are scaled by 256.
			owner.particleSystem.emit(null, smokeX << 8, -(smokeZ << 8), height << 8, velX << 8, velZ << 8, -327680, ParticleEmitter.PARTICLE_TYPE_BLACK_SMOKE, 1000);
		}
	}

	private void computeDirection()
	{
		dirX = -owner.interpolateSin(heading >> 8);
		dirZ = -owner.cosine(heading >> 8);
		// speed is the velocity projected on the facing direction, so sideways sliding adds
		// nothing to it.
		int forwardProj = velX * dirX + velZ * dirZ;
		speed = forwardProj >> 14;
		angle = heading >> 8;
	}

	private void updateWheels(int deltaMs)
	{
		// The transform is read into the owner's shared tempMatrix, then converted to 16.16 fixed
		// point; 1.0f becomes 65536.
		transform.get(owner.renderer3d.tempMatrix);
		int i = 0;
		while (i < 16)
		{
			matrix[i] = (int) (owner.renderer3d.tempMatrix[i] * 65536.0f);
			i++;
		}
		int col1x = matrix[8];
		int col1z = -matrix[10];
		int col1h = -matrix[6];
		int col0x = matrix[0];
		int col0z = -matrix[2];
		int col0h = matrix[4];
		int wheelRadius = 70;
		// In 16.16, any value of matrix[5] from -1.0 up to just below 0 shifts to -1. For example,
		// -32768 gives a radius of 70 + 350 = 420.
		if (matrix[5] < 0) 
		{
			wheelRadius += (matrix[5] >> 16) * -350;
		}
		int wheelOffX = 0;
		int wheelOffZ = 0;
		int groundedCount = 0;
		int totalHeight = 0;
		int i2 = posX;
		int j = planeZ;
		for (int k = 0; k < 4; k++) {
			wheelOffset[0] = 0;
			wheelOffset[1] = 0;
			wheelOffset[2] = 0;
			updateWheel(k, wheelRadius, col1x, col1z, col1h, col0x, col0z, col0h);
			wheelOffX = wheelOffset[0];
			wheelOffZ = wheelOffset[1];
			// Shift binds looser than +, so the whole sum (offset plus position) is scaled by 256.
			owner.collisionMesh.slideAlongSurface(
				wheelOffX + i2 << 8, -(wheelOffZ + j) << 8, wheels[k]
			);
			// Only wheels whose triangle is not -1 count toward the height average. groundedCount > 0
			// below also prevents division by zero.
			if (wheels[k].triangle != -1) {
				int avg = wheels[k].height >> 8;
				groundedCount++;
				totalHeight += avg;
			}
		}
		// Height gains the mean ground height of the grounded wheels. Pitch and roll use all four
		// wheel heights, whichever wheels are grounded. With snapToGround false the probes still
		// run, but the pose stays as given.
		if (groundedCount > 0 && snapToGround) {
			height = height + totalHeight / groundedCount;
			// Wheels 0 and 1 are the +len pair, so this is front minus rear, halved. For example,
			// fronts at 512 and rears at 0 give (512 + 512) >> 1 = 512.
			int pitchDelta = wheels[0].height - wheels[2].height
					+ (wheels[1].height
							- wheels[3].height)
					>> 1;
			pitch += owner.fixedAtan2(pitchDelta, appearance.getHalfLength() << 9);
			int rollDelta = wheels[0].height - wheels[1].height
					+ (wheels[2].height
							- wheels[3].height)
					>> 1;
			roll += owner.fixedAtan2(rollDelta, appearance.getHalfWidth() << 9);
		}
		for (int l = 0; l < 4; l++) {
			appearance.wheelLift[l] = 0;
		}
	}

	/**
	 * Wheel 0 is at (+len, +wid), 1 at (+len, -wid), 2 at (-len, +wid), and any other value at
	 * (-len, -wid). Results go through wheelOffset.
	 */
	private void updateWheel(int wheel, int wheelRadius, int c1x, int c1z, int c1h, int c0x, int c0z, int c0h)
	{
		int wheelOffX = 0;
		int wheelOffZ = 0;
		int wheelWorldZ = 0;
		int halfLength = appearance.getHalfLength();
		int halfWidth = appearance.getHalfWidth();
		switch (wheel)
		{
		case 0:
			// Shifting right by 16 drops the 16.16 scale of the matrix entries.
			wheelOffX = (c1x * halfLength + c0x * halfWidth) >> 16;
			wheelOffZ = (c1z * halfLength + c0z * halfWidth) >> 16;
			int heightOffset = (c1h * halfLength + c0h * halfWidth) >> 16;
			wheelWorldZ = heightOffset + (height - wheelRadius);
			break;
		case 1:
			wheelOffX = (c1x * halfLength + c0x * -halfWidth) >> 16;
			wheelOffZ = (c1z * halfLength + c0z * -halfWidth) >> 16;
			int heightOffset2 = (c1h * halfLength + c0h * -halfWidth) >> 16;
			wheelWorldZ = heightOffset2 + (height - wheelRadius);
			break;
		case 2:
			wheelOffX = (c1x * -halfLength + c0x * halfWidth) >> 16;
			wheelOffZ = (c1z * -halfLength + c0z * halfWidth) >> 16;
			int heightOffset3 = (c1h * -halfLength + c0h * halfWidth) >> 16;
			wheelWorldZ = heightOffset3 + (height - wheelRadius);
			break;
		default:
			wheelOffX = (c1x * -halfLength + c0x * -halfWidth) >> 16;
			wheelOffZ = (c1z * -halfLength + c0z * -halfWidth) >> 16;
			int heightOffset4 = (c1h * -halfLength + c0h * -halfWidth) >> 16;
			wheelWorldZ = heightOffset4 + (height - wheelRadius);
			break;
		}
		wheelOffset[0] = wheelOffX;
		wheelOffset[1] = wheelOffZ;
		wheelOffset[2] = wheelWorldZ;
	}

	private void updateTransform()
	{
		// Positions are scaled by 1/256. Rotations are applied in the order heading about Y, pitch
		// about X, then roll about Z.
		transform.setIdentity();
		transform.postTranslate(posX * 0.00390625f, height * 0.00390625f, planeZ * 0.00390625f);
		transform.postRotate(heading * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
		transform.postRotate(pitch * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
		transform.postRotate(roll * 2.1457672E-5f, 0.0f, 0.0f, 1.0f);
	}

	public final void render()
	{
		// The ground shadow is drawn only while active; the car is always drawn.
		if (active)
			appearance.renderGroundShadow(wheels, heading);
		appearance.render(transform, false, 0, 15);
	}
}
