package com.ixtatec.fastfurious63d;

import javax.microedition.m3g.Transform;

final class ParticleEffect
{
	public GameCanvas owner;
	public PhysicsState[] wheels;
	public int posX;
	public int posY;
	public int posZ;
	public int prevX;
	public int prevY;
	public int prevZ;
	public int velX;
	public int velZ;
	public int pitch;
	public int roll;
	public int heading;
	public int speed;
	public int dirX;
	public int dirZ;
	public int angle;
	public CarAppearance model;
	public Car view;
	public Transform transform;
	public int tilt;
	public int[] scratch;
	public int[] matrix;
	public boolean onGround;
	public boolean active;
	public boolean ownsModel;
	public int distance;

	/**
	 * The first GameCanvas parameter is not stored; only owner is kept.
	 */
	public ParticleEffect(GameCanvas game, GameCanvas owner)
	{
		this.owner = owner;
		distance = 0;
		scratch = new int[3];
		matrix = new int[16];
		wheels = new PhysicsState[4];
		for (int i = 0; i < 4; i++) {
			wheels[i] = new PhysicsState();
		}
		transform = new Transform();
		model = null;
		ownsModel = false;
		onGround = false;
		active = true;
		view = null;
	}

	public final void attachModel(CarAppearance model, boolean ownsModel)
	{
		this.model = model;
		this.ownsModel = ownsModel;
	}

	/**
	 * Reads model, so model must be non-null. After this call scratch, matrix and wheels are null,
	 * and moveTo must not run again. model is cleared only when this object owns it.
	 */
	public final void release()
	{
		model.detailLevel = tilt;
		matrix = null;
		scratch = null;
		wheels = null;
		if (ownsModel)
		{
			model = null;
		}
		view = null;
	}

	/**
	 * posY holds the ground-plane Z and posZ holds height, so they map to view.posZ and
	 * view.posY. Height is raised by 30.
	 */
	public final void pushToView()
	{
		if (view != null)
		{
			view.posX = posX;
			view.posZ = posY;
			view.posY = posZ + 30;
			view.pitch = pitch;
			view.roll = roll;
			view.heading = heading;
			view.pitchVel = 0;
			view.rollVel = 0;
			view.yawVel = 0;
			view.velX = velX;
			view.velZ = velZ;
			view.velY = 0;
			view.groundHeight = posZ;
			view.groundedWheels = 0;
			view.speed = speed;
			view.forwardSpeed = speed;
			view.updateTransform();
			view.axle[0] = wheels[0];
			view.axle[1] = wheels[1];
			view.axle[2] = wheels[2];
			view.axle[3] = wheels[3];
		}
	}

	public final void bindView(Car car)
	{
		view = car;
		distance = view.damage;
	}

	/**
	 * deltaMs must be non-zero. Velocity is displacement shifted left by 10 and divided by
	 * deltaMs; for example, 64 units over 32 ms gives 2048. Velocity must come before
	 * computeDirection, which reads it. updateWheels uses the transform from the previous call and
	 * may change posZ, pitch and roll, so updateTransform runs after it.
	 */
	public final void moveTo(int deltaMs, int lateralError, int newX, int newZ, int newHeight, int newPitch, int newRoll, int newHeading)
	{
		prevX = posX;
		prevY = posY;
		prevZ = posZ;
		posX = newX;
		posY = newZ;
		posZ = newHeight;
		pitch = newPitch;
		roll = newRoll;
		heading = newHeading;
		velX = (((posX - prevX) << 10) / deltaMs);
		velZ = (((posY - prevY) << 10) / deltaMs);
		computeDirection();
		model.steer += speed;
		updateWheels(deltaMs);
		updateTransform();
		applySmoke();
	}

	// Randomly emits a smoke particle behind the car, more often as distance grows.
	private void applySmoke()
	{
		if (Math.abs(owner.nextRandom() % 89600 
				- 89600 + distance + distance * 5 / 4) < distance || distance > 67200) 
		{
			int fwdScale = owner.interpolateSin(heading >> 8);
			int cosHeading = owner.cosine(heading >> 8);
			int fwdScale1 = -cosHeading;
			int fwdScale2 = -model.getLength() + Math.abs(owner.nextRandom()) % 200 - 100;
			int fwdScale3 = Math.abs(owner.nextRandom()) % 200 - 100;
			// Rotates a local offset by heading. Sine and cosine are 14-bit fixed point, hence the
			// shift right by 14.
			int smokeX = posX + ((fwdScale * fwdScale2 + fwdScale1 * fwdScale3) >> 14);
			int smokeZ = posY + ((cosHeading * fwdScale2 + fwdScale * fwdScale3) >> 14);
			// Z is negated here and negated again inside emit, so the particle receives smokeZ
			// shifted left by 8.
			owner.camera.emit(null, smokeX << 8, -(smokeZ << 8), posZ << 8, velX << 8, velZ << 8, -327680, 4, 1000);
		}
	}

	private void computeDirection()
	{
		dirX = -owner.interpolateSin(heading >> 8);
		dirZ = -owner.cosine(heading >> 8);
		int forwardProj = velX * dirX + velZ * dirZ;
		// A forward projection of velocity onto the heading, brought back from 14-bit fixed point.
		speed = forwardProj >> 14;
		angle = heading >> 8;
	}

	private void updateWheels(int deltaMs)
	{
		transform.get(owner.resources.tempMatrix);
		int i = 0;
		while (i < 16)
		{
			// Converts the float matrix to 16.16 fixed point.
			matrix[i] = (int) (owner.resources.tempMatrix[i] * 65536.0f);
			i++;
		}
		int col1x = matrix[8];
		int col1z = -matrix[10];
		int col1h = -matrix[6];
		int col0x = matrix[0];
		int col0z = -matrix[2];
		int col0h = matrix[4];
		int wheelRadius = 70;
		if (matrix[5] < 0) 
		{
			// matrix[5] shifted right by 16 floors to -1 for any value in (-1, 0). For example,
			// -32768 gives a radius of 70 + 350 = 420.
			wheelRadius += (matrix[5] >> 16) * -350;
		}
		int wheelOffX = 0;
		int wheelOffZ = 0;
		int groundedCount = 0;
		int totalHeight = 0;
		int i2 = posX;
		int j = posY;
		for (int k = 0; k < 4; k++) {
			scratch[0] = 0;
			scratch[1] = 0;
			scratch[2] = 0;
			updateWheel(k, wheelRadius, col1x, col1z, col1h, col0x, col0z, col0h);
			wheelOffX = scratch[0];
			wheelOffZ = scratch[1];
			int worldZ = scratch[2];
			owner.collisionMesh.slideAlongSurface(
				wheelOffX + i2 << 8, -(wheelOffZ + j) << 8, wheels[k]
			);
			// Only wheels whose gear is not -1 count toward the height average. groundedCount > 0
			// below also prevents division by zero.
			if (wheels[k].gear != -1) {
				int avg = wheels[k].timer >> 8;
				groundedCount++;
				totalHeight += avg;
			}
		}
		if (groundedCount > 0 && onGround) {
			posZ = posZ + totalHeight / groundedCount;
			// + binds tighter than >>, so the whole sum is halved.
			int pitchDelta = wheels[0].timer - wheels[2].timer
					+ (wheels[1].timer
							- wheels[3].timer)
					>> 1;
			pitch += owner.fixedAtan2(pitchDelta, model.getWidth() << 9);
			int rollDelta = wheels[0].timer - wheels[1].timer
					+ (wheels[2].timer
							- wheels[3].timer)
					>> 1;
			roll += owner.fixedAtan2(rollDelta, model.getHeight() << 9);
		}
		for (int l = 0; l < 4; l++) {
			model.wheelLift[l] = 0;
		}
	}

	/**
	 * Wheel 0 is at (+len, +wid), 1 at (+len, -wid), 2 at (-len, +wid), and any other value at
	 * (-len, -wid). Results go through scratch.
	 */
	private void updateWheel(int wheel, int wheelRadius, int c1x, int c1z, int c1h, int c0x, int c0z, int c0h)
	{
		int wheelOffX = 0;
		int wheelOffZ = 0;
		int wheelWorldZ = 0;
		int halfLength = model.getWidth();
		int halfWidth = model.getHeight();
		switch (wheel)
		{
		case 0:
			wheelOffX = (c1x * halfLength + c0x * halfWidth) >> 16;
			wheelOffZ = (c1z * halfLength + c0z * halfWidth) >> 16;
			int heightOffset = (c1h * halfLength + c0h * halfWidth) >> 16;
			wheelWorldZ = heightOffset + (posZ - wheelRadius);
			break;
		case 1:
			wheelOffX = (c1x * halfLength + c0x * -halfWidth) >> 16;
			wheelOffZ = (c1z * halfLength + c0z * -halfWidth) >> 16;
			int heightOffset2 = (c1h * halfLength + c0h * -halfWidth) >> 16;
			wheelWorldZ = heightOffset2 + (posZ - wheelRadius);
			break;
		case 2:
			wheelOffX = (c1x * -halfLength + c0x * halfWidth) >> 16;
			wheelOffZ = (c1z * -halfLength + c0z * halfWidth) >> 16;
			int heightOffset3 = (c1h * -halfLength + c0h * halfWidth) >> 16;
			wheelWorldZ = heightOffset3 + (posZ - wheelRadius);
			break;
		default:
			wheelOffX = (c1x * -halfLength + c0x * -halfWidth) >> 16;
			wheelOffZ = (c1z * -halfLength + c0z * -halfWidth) >> 16;
			int heightOffset4 = (c1h * -halfLength + c0h * -halfWidth) >> 16;
			wheelWorldZ = heightOffset4 + (posZ - wheelRadius);
			break;
		}
		scratch[0] = wheelOffX;
		scratch[1] = wheelOffZ;
		scratch[2] = wheelWorldZ;
	}

	private void updateTransform()
	{
		transform.setIdentity();
		// Positions are 8-bit fixed point (1/256). The axes are reordered so that posZ, the
		// height, becomes Y.
		transform.postTranslate(posX * 0.00390625f, posZ * 0.00390625f, posY * 0.00390625f);
		// 2.1457672E-5 is 360/2^24, so a full turn is 2^24 units and heading >> 8 spans 0 to
		// 65535.
		transform.postRotate(heading * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
		transform.postRotate(pitch * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
		transform.postRotate(roll * 2.1457672E-5f, 0.0f, 0.0f, 1.0f);
	}

	public final void applyToModel()
	{
		// Shadow vertices are refreshed only while active; the model is always rendered.
		if (active)
			model.updateShadowVerts(wheels, heading);
		model.render(transform, false, 0, 15);
	}
}
