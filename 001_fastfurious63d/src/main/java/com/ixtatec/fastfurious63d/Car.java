/*
 * Simulates one racing car. Player input or AI decides steering and throttle, wheel contacts
 * against race.collisionMesh hold the car up and push it off walls, and the result is drawn
 * through an M3G Transform. update(dt, stiffness) makes the per-frame decisions (progress along a
 * node path, steering, throttle, drift scoring, nitro) and changes velocities. updateSuspension
 * then moves the car, probes the four wheels, runs the spring and tilt in updateBody and rebuilds
 * the transform, while integrate advances pitch, roll and heading from their rates. collide
 * resolves one pair of cars with an oriented box test and splits impulses by mass, and much state
 * is shared through the GameCanvas: held keys, raceTime, car 0 as race.racers[0], the ranked
 * race.allCars and the replay buffers filled and read by recordReplay, loadReplay and playReplay.
 */
package com.ixtatec.fastfurious63d;

import javax.microedition.m3g.Transform;

/**
 * Vehicle physics and renderer state: position, velocity, gears, drift, wheel slots, and Transform model for rendering.
 */
final class Car {

    /**
     * Shared race canvas. It supplies the trig lookups, raceTime, held keys, the racer list, the
     * collision mesh, the particle system and the replay buffers that these methods read and
     * write.
     */
    public GameCanvas race;

    /**
     * Created by reset only when null. It supplies car dimensions and setup indices, and it
     * receives wheel spin, steer angle and wheel lift in each update.
     */
    public CarAppearance appearance;

    /**
     * Counts down by dt while the player has two grounded wheels, and gets 200 added when it has
     * run out and tire smoke is emitted.
     */
    public int smokeTimer;

    /**
     * Marks a chasing car. Steering goes through applyPursuit, speed limits through updatePursuit,
     * the brake rate rises to 6, and only hits from such cars damage the player.
     */
    public boolean isPursuer;

    public boolean isPlayer;

    /**
     * Drives the brake lights in render and a small bonus in maxSteer. The AI throttle code also
     * treats it as the decision to call applyBrake.
     */
    public boolean braking;

    /**
     * For the player it grows by dt while the brake is held and shrinks otherwise. For the AI it
     * is set to 1000 when braking for a curve, and while positive it keeps the easing branch of
     * aiAccelerate active.
     */
    public int brakeTimer;

    public boolean reversing;

    /**
     * When true, updateDirection turns the path direction, lateral distance and target heading
     * half a turn. Pursuers toggle it in updatePursuit.
     */
    public boolean wrongWay;

    /**
     * Set when the smoothed forwardMotion drops below -64 and cleared when it rises above 64.
     * While it is set, updateTrackProgress walks the path backwards.
     */
    public boolean facingBackwards;

    /**
     * While set, the car steers along shortcutPath, and nodeOffset is measured through the
     * shortcut-to-main node map in updateShortcutOffset.
     */
    public boolean onShortcut;

    /**
     * Wrecked cars skip updateSuspension, collision and rendering, and findCarAhead ignores them.
     */
    public boolean wrecked;

    private boolean behindCamera;

    /**
     * Records which of race.pathA and race.pathB chooseLine currently follows. lineSwitchTime
     * counts time since the last switch and lowers the margin needed to switch.
     */
    private boolean onAltLine;

    private int lineSwitchTime;

    /**
     * A value at or below zero selects the braking branches of applyPlayerThrottle and raises the
     * steering rate. It is -(1 << brakeShift) while the brake is held and 500000000 once it is
     * released during phase 1.
     */
    public int brakeForce;

    /**
     * Works with nitroState. In state 0 nitro is ready; in state 1 it burns while nitroTime counts
     * down from nitroDuration; in state 2 it recharges while nitroTime counts up to nitroRecharge.
     */
    public int nitroTime;

    public int nitroDuration;

    public int nitroRecharge;

    public int nitroState;

    /**
     * Five-entry per-gear tables allocated by reset. updateGauge maps speed within a gear onto
     * gearRpmMin..gearRpmMax and moves on while the rpm reaches car 0's shiftRpm.
     */
    public int[] gearRpmMin;

    public int[] gearRpmLimit;

    public int[] gearRpmMax;

    public int[] shiftRpm;

    public int rpm;

    /**
     * Current front-wheel steer. steerPlayer eases it toward a signed target, yawVel is pulled
     * toward it, and updateVectors adds steering × 8 to heading before the >> 8 to get the wheel
     * heading.
     */
    private int steering;

    public boolean driftEnabled;

    public boolean drifting;

    /**
     * Player drift input: 16384 for key 8, -16384 for key 4, and 0 when neither or both are held.
     */
    private int driftSteerInput;

    /**
     * Speed along the direction of travel, written in updateDrift. steerAlongPath uses it for the
     * drift look-ahead.
     */
    public int driftSpeed;

    /**
     * Vertical ground velocity under the wheels. updateBody copies it when drift is enabled
     * outside special mode, and updateDrift subtracts twice this value from the allowed speed.
     */
    public int bounceVelocity;

    /**
     * World position. The model is translated by position / 256, wheel and particle coordinates
     * use position << 8 with Z negated, and path nodes store position >> 4.
     */
    public int posX;

    public int posZ;

    public int posY;

    /**
     * Velocity in position units per 1024 units of dt: position advances by vel × dt >> 10.
     */
    public int velX;

    public int velZ;

    public int velY;

    /**
     * Uses the same units as heading. integrate adds pitchVel × dt and clamps pitch and roll to
     * ±2097152, a eighth of a turn.
     */
    public int pitch;

    public int roll;

    /**
     * 24-bit angle where 16777216 is one full turn, 4194304 a quarter and 2097152 is 45°.
     * race.interpolateSin and race.cosine take it shifted right by 8. pitch and roll use the same
     * units.
     */
    public int heading;

    /**
     * Rates of pitch, roll and heading; integrate multiplies each one by dt.
     */
    public int pitchVel;

    public int rollVel;

    public int yawVel;

    /**
     * Ghost position and heading interpolated by playReplay, which copies them into posX, posZ and
     * heading.
     */
    public int replayX;

    public int replayZ;

    public int replayHeading;

    public boolean stopped;

    /**
     * Copied from forwardSpeed in each update unless the car is towed.
     */
    public int speed;

    public int prevSpeed;

    /**
     * Highest forwardSpeed seen since the last reset.
     */
    private int topSpeed;

    /**
     * Number of wheels whose bottom lies below the mesh this frame. Player steering needs at least
     * 1; throttle and AI steering need at least 2.
     */
    public int groundedWheels;

    /**
     * Wheels that were over a mesh triangle in the previous updateBody. The spring runs only when
     * this count and the current one are both 4.
     */
    private int supportedWheels;

    /**
     * Average ground height under the four wheels from the last fully supported frame. Its change
     * per frame gives the ground's vertical velocity.
     */
    public int groundHeight;

    /**
     * Manhattan distance to race.camX and race.camZ, refreshed in integrate. render culls the car
     * at 25000 and drops its shadow at 8000.
     */
    public int cameraDistance;

    /**
     * modelTransform as 16.16 fixed point, refreshed at the start of updateSuspension. matrix[5],
     * the Y part of the local Y axis, tells upright from upside down.
     */
    private int[] matrix;

    /**
     * Output buffer of computeWheelPosition: x, z, height; what the caller stores there first is
     * ignored.
     */
    private int[] wheelOffset;

    /**
     * Four contact points. Wheels 0 and 1 sit at +halfLength and 2 and 3 at -halfLength; wheels 0
     * and 2 sit at +halfWidth. Their x is position << 8 and their y is -Z << 8.
     */
    public SurfacePoint[] wheels;

    /**
     * Scratch contact point for checkStuck's wheel-to-wheel slide tests.
     */
    private SurfacePoint probe;

    private SurfacePoint savedState;

    public int lastGroundedTime;

    /**
     * Time spent with at least one grounded wheel. It is capped at 100000 and zeroed in the air;
     * updateBody uses it to choose airborne damping.
     */
    public int groundTime;

    public long driftScoreTotal;

    /**
     * Raw score of the current drift chain: elapsed time × multiplier. It is posted after scaling
     * by 6553/65536.
     */
    public long driftScore;

    /**
     * raceTime when scoring last accrued, or 0 while no drift is being scored. driftEndTime is
     * when a finished drift will be posted, or 0 when nothing is pending.
     */
    public long driftStartTime;

    public long driftEndTime;

    public int bestDriftScore;

    /**
     * 1, 2 or 3 according to the raw score of the last posted drift. Below 10 it keeps its
     * previous value.
     */
    public long driftRank;

    /**
     * Grows by 1 each multiplierInterval of continuous drifting, up to maxMultiplier. Each wall
     * push in updateSuspension and each posted drift reset it to 1.
     */
    public long driftMultiplier;

    public long nextMultiplierTime;

    public long multiplierInterval;

    public long maxMultiplier;

    /**
     * Grace period after a drift stops before it is posted. A new drift that starts within it
     * carries the score on.
     */
    public long driftEndDelay;

    /**
     * After a wall push, drifts cannot score until driftCooldown has passed; driftResumeTime holds
     * that moment.
     */
    public long driftCooldown;

    /**
     * Depth each wheel sits below the ground, 0 when clear. It drives the pitch and roll torques
     * and the drawn wheel lift.
     */
    private int[] wheelPenetration;

    /**
     * Set to 1024 by hits and wall pushes and reduced by dt in each update. Steering and
     * counter-steer responses scale by (1024 - impactDamping) / 1024, so they recover over 1024
     * units of dt.
     */
    public int impactDamping;

    public long driftResumeTime;

    /**
     * Node array with five shorts per node. These are X and Z as position >> 4, a 16-bit angle and
     * a mesh triangle index. Slot 4 is read as an index into race.pathA while on a shortcut.
     */
    public short[] path;

    /**
     * The line steerAlongPath follows: shortcutPath, race.pathA or race.pathB as chooseLine picks.
     * It is cleared after each forward update unless the car is on a shortcut.
     */
    public short[] activePath;

    public short[] shortcutPath;

    /**
     * Node count used to wrap indices. pathEnd is the node count at which followPathForward
     * records the finish.
     */
    public int pathLength;

    public int pathEnd;

    /**
     * Current path node. It moves by at most one node per update, in either direction.
     */
    public int node;

    public int lapCount;

    /**
     * Nodes car 0 is ahead of this car, negative when car 0 is behind. applyAiThrottle counts laps
     * in it; updateAiDriftGap does not.
     */
    public int gapToPlayer;

    /**
     * Index passed to reset, -1 until then. It shifts the AI speed limit by (slot - 1) ×
     * targetSpeed / 8 and identifies the car in scoring events.
     */
    public int slot;

    /**
     * 0 while racing, otherwise the finishing order taken from race.finishedCount. A non-zero
     * value stops path following and makes the AI brake.
     */
    public int finishPlace;

    /**
     * Node difference to car 0, wrapped into half a path either way.
     */
    public int nodeOffset;

    /**
     * Position in race.allCars around which findCarAhead searches.
     */
    public int rank;

    /**
     * Speed the throttle eases toward. baseTargetSpeed and baseGrip are the values
     * updateSuspension restores outside special mode.
     */
    public int targetSpeed;

    /**
     * Rate constant in the throttle easing; larger values close the gap to the target speed
     * faster.
     */
    public int acceleration;

    public int grip;

    public int baseTargetSpeed;

    public int baseGrip;

    /**
     * Multiplier, divided by 256, that turns sideways acceleration into roll rate in
     * applyBodyTilt.
     */
    public int rollFactor;

    /**
     * Slow running average of forwardSpeed. aiAccelerate treats a value under targetSpeed / 32 as
     * stuck.
     */
    public int averageSpeed;

    /**
     * The AI reverses while this is positive. It counts down and rests at -4000 until the next
     * stuck check.
     */
    public int reverseTimer;

    /**
     * Smoothed speed along the path direction. Its sign change, with ±64 hysteresis, flips
     * facingBackwards.
     */
    public int forwardMotion;

    /**
     * Time since render last found the car in view. Two cars both hidden for over 2000 skip
     * collision.
     */
    public int hiddenTime;

    public int elapsed;

    public int idleTime;

    /**
     * AI behaviour. 1 waits until gapToPlayer is under 8 and then picks 2 or 3; 2 and 3 brake and
     * aim a quarter turn aside; 4 stops steering and brakes; 5 and 6 hold back ahead of car 0; 7
     * heads straight at car 0; 8 recovers from a slide; 9 brakes. aiModeTime counts time spent in
     * the mode.
     */
    public int aiMode;

    public int aiModeTime;

    private int peakDisplaySpeed;

    /**
     * Accumulated hit damage. 89600 is the wreck threshold, and above 67200 the car smokes in
     * every update.
     */
    public int damage;

    /**
     * Factor from force to damage, set by setDurability; reset makes it 1.0.
     */
    public float damageScale;

    /**
     * Number of nodes followPathBackward has stepped back since the car last went forward.
     */
    public int nodesBack;

    /**
     * Signed sideways distance from the path line. Cars compare it to decide which side to avoid
     * or chase on.
     */
    private int lateralOffset;

    /**
     * Sideways aim added to the AI target heading. approachSteerBias slides it toward the value
     * computed this frame.
     */
    public int steerBias;

    /**
     * Progress through the current node segment: 0 at the node and 16384 at the next one. Shifting
     * it right by 6 gives 256 per node, the scale used by the gap measures.
     */
    public int nodeProgress;

    /**
     * Rebuilt from position, heading, pitch and roll by updateTransform. updateSuspension reads
     * its axes back to place the wheels.
     */
    public Transform modelTransform;

    /**
     * Direction of the current path segment, taken from race.cosLookup and sinLookup >> 4. Dot
     * products with position offsets give forwardDistance and lateralDistance.
     */
    private int pathDirX;

    private int pathDirZ;

    /**
     * 16-bit angle, 65536 per turn, compared against heading >> 8 (or the travel angle >> 8).
     */
    private int targetHeading;

    /**
     * Change of path angle (16-bit units, wrapped to about ±32768) from this node to a few nodes on;
     * AI braking scales with it.
     */
    private int curve;

    /**
     * Sideways distance from the followed line. AI steering adds lateralDistance << 2 to pull the
     * car back onto it.
     */
    private int lateralDistance;

    /**
     * Offset from the next node projected onto the segment direction. It is negative until the car
     * passes that node.
     */
    private int forwardDistance;

    /**
     * Velocity at the start of update, so applyBodyTilt sees only this update's change.
     */
    private int prevVelX;

    private int prevVelZ;

    /**
     * Unit vectors in 1 << 14 fixed point. Forward is (-sin, -cos) of heading, and side is forward
     * turned a quarter turn.
     */
    public int forwardX;

    public int forwardZ;

    public int sideX;

    public int sideZ;

    public int forwardSpeed;

    /**
     * Sideways speed, used by counter-steer, tire smoke and drift scoring. prevLateralSpeed holds
     * the previous update's value and is used to detect the start of a slide.
     */
    private int lateralSpeed;

    private int prevLateralSpeed;

    /**
     * 16-bit heading of the front wheels. wheelSideX and wheelSideZ form the axis across them,
     * along which grip removes velocity.
     */
    private int wheelHeading;

    private int wheelSideX;

    private int wheelSideZ;

    /**
     * Four bits chosen in render from the camera angle and passed to appearance.render.
     */
    public int viewMask;

    /**
     * Cleared in every updateVectors. applyAiThrottle and updateAiDriftGap copy it into braking.
     */
    private boolean aiBraking;

    /**
     * Three-int in/out buffer. applyPursuit takes aim, offset and bias; findCarAhead returns
     * index, offset and gap; avoidTraffic returns its bias in scratch[2].
     */
    private int[] scratch;

    /**
     * Separation of the two boxes along each car's axes, set in collide; a negative value means
     * overlap. Fields without "other" use this car's axes.
     */
    private int overlapX;

    private int overlapZ;

    private int otherOverlapX;

    private int otherOverlapZ;

    /**
     * Extents of a car's box projected onto the other car's axes. collide sets them on both cars.
     */
    private int hullBase;

    private int hullSide;

    private int hullEnd;

    /**
     * Collision mass, 112 after reset. Each car's share of an impulse is the other car's mass over
     * the sum of both.
     */
    public int mass;

    /**
     * How far the cars close along each axis in this step: the absolute relative velocity
     * component × dt >> 10. It widens the overlap test.
     */
    private int relSpeedX;

    private int relSpeedZ;

    private int otherRelSpeedX;

    private int otherRelSpeedZ;

    /**
     * Other car's position minus this car's. localX/Z and otherLocalX/Z express that offset in
     * each car's axes.
     */
    private int deltaX;

    private int deltaZ;

    private int localX;

    private int localZ;

    private int otherLocalX;

    private int otherLocalZ;

    /**
     * Contact normal and contact point, set by the contactOn* methods. The normal always has a
     * positive dot product with deltaX and deltaZ, so it points from this car toward the other.
     */
    private int normalX;

    private int normalZ;

    private int contactX;

    private int contactZ;

    /**
     * Overlap on the contact axis and the closing distance along it, both consumed by
     * resolveContact.
     */
    private int penetration;

    private int sweep;

    public int replayIndex;

    /**
     * Ghost cars skip collision entirely.
     */
    public boolean ghost;

    /**
     * Divides grip to give the player's sideways friction. steerPlayer sets it from the standard
     * setup.
     */
    private int sideFrictionDivisor;

    private int coastTime;

    private int hitCooldown;

    /**
     * While positive, updatePursuit drops mode 7 back to 0.
     */
    private int chaseCooldown;

    /**
     * Set by startSpin. While it is set, updateSpin moves the car and updateBody and steering are
     * skipped. A full turn of pitch or yaw, or a wheel impulse, ends it.
     */
    public boolean spinning;

    public int spinPitch;

    public int spinYaw;

    /**
     * Band 0 to 5 of displaySpeed, set only in special mode.
     */
    public int speedLevel;

    public int shownSpeedLevel;

    /**
     * Alternate rule set. Target speed and grip are not restored, AI traffic avoidance and
     * rubber-banding are off, and the gauge and speed level are driven.
     */
    public boolean specialMode;

    /**
     * Projected screen position, read from race.renderer3d after the car is drawn.
     */
    public int screenX;

    public int screenY;

    /**
     * Car this one follows as a trailer; trailer is the car behind it. A car with a trailer but no
     * towedBy leads a chain.
     */
    public Car towedBy;

    public Car trailer;

    /**
     * Only damageable non-player cars take damage, and only in level kind 5.
     */
    public boolean damageable;

    /**
     * While positive, the player's heading is eased toward the path direction.
     */
    public int alignTime;

    /**
     * Only allocates buffers through init. reset must still run before use, since it creates
     * appearance and the gear tables.
     */
    public Car(GameCanvas race) {
        this.race = race;
        init();
    }

    /**
     * Allocates the fixed buffers once. The gear tables, appearance and savedState stay null until
     * reset.
     */
    private void init() {
        slot = -1;
        matrix = new int[16];
        wheels = new SurfacePoint[4];
        wheelPenetration = new int[4];
        wheelOffset = new int[3];
        scratch = new int[3];
        savedState = null;
        gearRpmMin = null;
        gearRpmLimit = null;
        gearRpmMax = null;
        shiftRpm = null;
        appearance = null;
        probe = new SurfacePoint();
        modelTransform = new Transform();
        for (int wheel = 0; wheel < 4; wheel++) {
            wheels[wheel] = new SurfacePoint();
        }
    }

    /**
     * Returns the state to its start values and assigns the slot. Arrays are allocated only when
     * missing, so a car can be reset between races without new allocation. applyModeSpeed can
     * replace the default speed and grip afterwards.
     */
    public final void reset(int slot) {
        if (appearance == null) {
            appearance = new CarAppearance(race);
        }
        this.slot = slot;
        finishPlace = 0;
        path = null;
        pathLength = 0;
        pathEnd = 0;
        activePath = null;
        shortcutPath = null;
        isPursuer = false;
        isPlayer = false;
        hitCooldown = 0;
        chaseCooldown = 0;
        braking = false;
        reversing = false;
        wrongWay = false;
        facingBackwards = false;
        onShortcut = false;
        wrecked = false;
        behindCamera = false;
        onAltLine = false;
        lineSwitchTime = 0;
        brakeForce = 0;
        nitroTime = 0;
        nitroDuration = 0;
        nitroRecharge = 0;
        nitroState = 0;
        towedBy = null;
        trailer = null;
        damageable = false;
        alignTime = 0;
        if (gearRpmMin == null) {
            gearRpmMin = new int[5];
        }
        if (gearRpmLimit == null) {
            gearRpmLimit = new int[5];
        }
        if (gearRpmMax == null) {
            gearRpmMax = new int[5];
        }
        if (shiftRpm == null) {
            shiftRpm = new int[5];
        }
        steering = 0;
        posY = 0;
        posZ = 0;
        posX = 0;
        velY = 0;
        velZ = 0;
        velX = 0;
        heading = 0;
        roll = 0;
        pitch = 0;
        yawVel = 0;
        rollVel = 0;
        pitchVel = 0;
        speed = 0;
        prevSpeed = 0;
        topSpeed = 0;
        groundedWheels = 0;
        supportedWheels = 0;
        groundHeight = 0;
        cameraDistance = 0;
        impactDamping = 0;
        driftResumeTime = 0L;
        node = 0;
        nodesBack = 0;
        lapCount = 0;
        gapToPlayer = 0;
        nodeOffset = 0;
        rank = 0;
        // averageSpeed starts at this value, so aiAccelerate's stuck check begins from cruising
        // speed.
        targetSpeed = 14000;
        baseTargetSpeed = 14000;
        acceleration = 100;
        grip = 85;
        baseGrip = 85;
        rollFactor = 128;
        averageSpeed = targetSpeed;
        reverseTimer = 0;
        forwardMotion = 0;
        hiddenTime = 0;
        elapsed = 0;
        aiMode = 0;
        aiModeTime = 0;
        peakDisplaySpeed = 0;
        lateralOffset = 0;
        steerBias = 0;
        nodeProgress = 0;
        pathDirX = 0;
        pathDirZ = 0;
        targetHeading = 0;
        curve = 0;
        lateralDistance = 0;
        forwardDistance = 0;
        prevVelX = 0;
        prevVelZ = 0;
        forwardX = 0;
        forwardZ = 0;
        sideX = 0;
        sideZ = 0;
        forwardSpeed = 0;
        lateralSpeed = 0;
        prevLateralSpeed = 0;
        wheelHeading = 0;
        wheelSideX = 0;
        wheelSideZ = 0;
        aiBraking = false;
        overlapX = 0;
        overlapZ = 0;
        otherOverlapX = 0;
        otherOverlapZ = 0;
        hullBase = 0;
        hullSide = 0;
        hullEnd = 0;
        relSpeedX = 0;
        relSpeedZ = 0;
        otherRelSpeedX = 0;
        otherRelSpeedZ = 0;
        deltaX = 0;
        deltaZ = 0;
        localX = 0;
        localZ = 0;
        otherLocalX = 0;
        otherLocalZ = 0;
        normalX = 0;
        normalZ = 0;
        contactX = 0;
        contactZ = 0;
        penetration = 0;
        sweep = 0;
        spinning = false;
        spinPitch = 0;
        spinYaw = 0;
        brakeTimer = 0;
        idleTime = 0;
        smokeTimer = 0;
        sideFrictionDivisor = 0;
        coastTime = 0;
        mass = 112;
        driftEnabled = false;
        specialMode = false;
        driftSpeed = 0;
        bounceVelocity = 0;
        driftSteerInput = 0;
        drifting = false;
        groundTime = 0;
        damage = 0;
        damageScale = 1.0F;
        replayIndex = 0;
        ghost = false;
        stopped = false;
        driftScoreTotal = 0L;
        driftScore = 0L;
        driftStartTime = 0L;
        driftEndTime = 0L;
        driftMultiplier = 1L;
        nextMultiplierTime = 0L;
        multiplierInterval = 0L;
        maxMultiplier = 0L;
        bestDriftScore = 0;
        driftRank = 0L;
        lastGroundedTime = 0;
        if (savedState == null) {
            savedState = new SurfacePoint();
        }
    }

    /**
     * Stores the node array. node is left unchanged, so placeOnTrack or respawnAt is needed to put
     * the car onto the path.
     */
    public final void setPath(short[] path, int pathLength, int spare, int pathEnd) {
        this.path = path;
        this.pathLength = pathLength;
        this.pathEnd = pathEnd;
    }

    /**
     * Modes 0, 5 and 6 take the top speed from the car's standard setup. Other cars in mode 5 get
     * 3/4 for good; elsewhere they get 5/4 speed and 4/3 grip until updateSuspension restores the
     * base values. Each call compounds: 14000 becomes 17500.
     */
    public final void applyModeSpeed() {
        // Pursuers and cars on a shortcut skip the setup lookup and start from their current
        // targetSpeed.
        if (!isPursuer && !onShortcut && (race.levelData.kind == 0 || race.levelData.kind == 5 || race.levelData.kind == 6)
                && appearance.variant != null) {
            targetSpeed = appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].topSpeed;
            baseTargetSpeed = targetSpeed;
        }
        if (!isPlayer) {
            if (race.levelData.kind == 5) {
                targetSpeed = targetSpeed * 3 / 4;
                baseTargetSpeed = targetSpeed;
            } else {
                targetSpeed = targetSpeed * 5 / 4;
            }
            // Every non-player car gets the grip raise, whatever the level kind.
            grip = grip * 4 / 3;
        }
    }

    /**
     * Afterwards reset restores appearance, the gear tables and savedState, but not matrix, wheels,
     * wheelPenetration, wheelOffset or scratch.
     */
    public final void release() {
        if (matrix != null) {
            matrix = null;
        }
        if (wheels != null) {
            wheels = null;
        }
        if (wheelPenetration != null) {
            wheelPenetration = null;
        }
        if (wheelOffset != null) {
            wheelOffset = null;
        }
        if (scratch != null) {
            scratch = null;
        }
        if (savedState != null) {
            savedState = null;
        }
        if (appearance != null) {
            appearance = null;
        }
        if (gearRpmMin != null) {
            gearRpmMin = null;
        }
        if (gearRpmLimit != null) {
            gearRpmLimit = null;
        }
        if (gearRpmMax != null) {
            gearRpmMax = null;
        }
        if (shiftRpm != null) {
            shiftRpm = null;
        }
    }

    /**
     * Runs only for the player in special mode when race.gearSpeeds exists. It chooses the
     * displayed gear and sets rpm, race.gearFraction and race.rpmGauge.
     */
    public final void updateGauge() {
        if (specialMode && isPlayer && this.race.gearSpeeds != null) {
            int gear;
            // Each gear's speed band runs from gearSpeeds[gear] to gearSpeeds[gear + 1], so
            // race.gearSpeeds needs six entries. The loop stops at the first gear whose rpm stays
            // below car 0's shiftRpm for that gear.
            for (gear = 0; gear < 5; gear++) {
                int low = this.race.gearSpeeds[gear];
                int high = this.race.gearSpeeds[gear + 1];
                float range;
                float fraction;
                // With an empty band, fraction falls back to the raw speed difference instead of
                // dividing by zero.
                if ((range = high - low) == 0.0F) {
                    fraction = speed - low;
                } else {
                    fraction = (speed - low) / range;
                }
                this.race.gearFraction = fraction;
                int rpmLow = gearRpmMin[gear];
                int rpmHigh = gearRpmMax[gear];
                int value = rpm = (int) (this.race.gearFraction * (rpmHigh - rpmLow) + rpmLow);
                // Example: fraction 0.5 between rpm 1000 and 7000 gives rpm 4000, and the gauge
                // reads 4000 / 100 × 2 = 80.
                this.race.rpmGauge = value / 100 * 2;
                if (value < this.race.racers[0].shiftRpm[gear]) {
                    break;
                }
            }
            // If no gear stops the loop, gear ends at 5. It is shown as 4, keeping the rpm
            // computed for gear 4.
            if (gear > 4) {
                gear = 4;
            }
            this.race.currentGear = gear;
            return;
        }
    }

    /**
     * Clears the wheel contacts and aims the car along its nearest node. Position is not changed
     * here.
     */
    public final void placeOnTrack() {
        wheels[0].reset();
        wheels[1].reset();
        wheels[2].reset();
        wheels[3].reset();
        node = findNearestNode();
        // Path angles are 16-bit and sit a quarter turn off the heading convention. Adding 16384
        // and shifting by 8 gives the 24-bit heading, so path angle 0 becomes 4194304.
        heading = (path[node * 5 + 2] & 0xffff) + 16384 << 8;
    }

    /**
     * Puts all four wheels on the node's position and mesh triangle. The height is queried once
     * and copied, so the car starts level.
     */
    private void snapWheels(int index) {
        wheels[0].triangle = path[index * 5 + 3];
        wheels[0].x = path[index * 5 + 0] << 12;
        wheels[0].y = -path[index * 5 + 1] << 12;
        wheels[1].triangle = path[index * 5 + 3];
        wheels[1].x = path[index * 5 + 0] << 12;
        wheels[1].y = -path[index * 5 + 1] << 12;
        wheels[2].triangle = path[index * 5 + 3];
        wheels[2].x = path[index * 5 + 0] << 12;
        wheels[2].y = -path[index * 5 + 1] << 12;
        wheels[3].triangle = path[index * 5 + 3];
        wheels[3].x = path[index * 5 + 0] << 12;
        wheels[3].y = -path[index * 5 + 1] << 12;
        race.collisionMesh.updateHeight(wheels[0]);
        wheels[1].height = wheels[0].height;
        wheels[2].height = wheels[0].height;
        wheels[3].height = wheels[0].height;
        bounceVelocity = 0;
    }

    /**
     * Drops the car onto a node with no motion. It runs update and updateSuspension twice, zeroing
     * the rates after each pass, so the suspension settles without the settling motion carrying
     * over.
     */
    public final void respawnAt(int index) {
        snapWheels(index);
        posY = wheels[0].height >> 8;
        groundHeight = posY;
        groundedWheels = 0;
        pitch = 0;
        roll = 0;
        pitchVel = 0;
        rollVel = 0;
        yawVel = 0;
        velX = 0;
        velZ = 0;
        velY = 0;
        forwardMotion = 0;
        update(100, 655);
        updateSuspension(100, 655);
        pitchVel = 0;
        rollVel = 0;
        yawVel = 0;
        velX = 0;
        velZ = 0;
        velY = 0;
        groundHeight = posY;
        update(100, 655);
        updateSuspension(100, 655);
        pitchVel = 0;
        rollVel = 0;
        yawVel = 0;
        velX = 0;
        velZ = 0;
        velY = 0;
        bounceVelocity = 0;
    }

    // Pushes the player away from walls hit between wheel pairs and respawns after being stuck too long.
    private void checkStuck(int dt) {
        if (isPlayer) {
            // dir is the car's forward axis and cross its sideways axis, the same vectors
            // updateVectors builds.
            int dirX = -race.interpolateSin(heading >> 8);
            int dirZ;
            int crossX = dirZ = -race.cosine(heading >> 8);
            int crossZ = -dirX;
            int blocked = 0;
            probe.x = wheels[0].x;
            probe.y = wheels[0].y;
            probe.height = wheels[0].height;
            probe.triangle = wheels[0].triangle;
            // Slides a probe from wheel 0 toward wheel 1. If the mesh stops it short, a wall lies
            // between the two, and the car is pushed along the matching axis. Each push is axis ×
            // 10 × dt >> 14, which is 160 at dt 16 for a full-length axis.
            race.collisionMesh.slideAlongSurface(wheels[1].x, wheels[1].y, probe);
            if (probe.x != wheels[1].x || probe.y != wheels[1].y) {
                velX -= dirX * 10 * dt >> 14;
                velZ -= dirZ * 10 * dt >> 14;
                blocked = 1;
            }
            probe.x = wheels[2].x;
            probe.y = wheels[2].y;
            probe.height = wheels[2].height;
            probe.triangle = wheels[2].triangle;
            race.collisionMesh.slideAlongSurface(wheels[3].x, wheels[3].y, probe);
            if (probe.x != wheels[3].x || probe.y != wheels[3].y) {
                velX += dirX * 10 * dt >> 14;
                velZ += dirZ * 10 * dt >> 14;
                blocked |= 2;
            }
            probe.x = wheels[0].x;
            probe.y = wheels[0].y;
            probe.height = wheels[0].height;
            probe.triangle = wheels[0].triangle;
            race.collisionMesh.slideAlongSurface(wheels[2].x, wheels[2].y, probe);
            if (probe.x != wheels[2].x || probe.y != wheels[2].y) {
                velX += crossX * 10 * dt >> 14;
                velZ += crossZ * 10 * dt >> 14;
                blocked |= 4;
            }
            probe.x = wheels[1].x;
            probe.y = wheels[1].y;
            probe.height = wheels[1].height;
            probe.triangle = wheels[1].triangle;
            race.collisionMesh.slideAlongSurface(wheels[3].x, wheels[3].y, probe);
            if (probe.x != wheels[3].x || probe.y != wheels[3].y) {
                velX -= crossX * 10 * dt >> 14;
                velZ -= crossZ * 10 * dt >> 14;
                blocked |= 8;
            }
            // race.stuckTime grows while any pair is blocked and resets on the first clear frame.
            // After 4000 the car is put back at its current node, facing along the path.
            if (blocked != 0) {
                race.stuckTime += dt;
                if (race.stuckTime > 4000) {
                    race.stuckTime = 0;
                    posX = path[node * 5 + 0] << 4;
                    posZ = path[node * 5 + 1] << 4;
                    heading = (path[node * 5 + 2] & 0xffff) + 16384 << 8;
                    respawnAt(node);
                    return;
                }
            } else {
                race.stuckTime = 0;
            }
        }
    }

    /**
     * Moves the car by its velocity and keeps it on the mesh. Each wheel is slid to its predicted
     * spot, and any shortfall becomes a velocity push, wall damage and yaw. It then runs
     * updateBody for height and tilt, rebuilds the transform and checks for being stuck.
     */
    public final void updateSuspension(int dt, int stiffness) {
        if (wrecked) {
            return;
        }
        // The body axes come from the last transform. The length axis and width axis below are its
        // Z and X columns, with Z negated to match the wheel coordinates.
        modelTransform.get(race.renderer3d.tempMatrix);
        for (int k = 0; k < 16; k++) {
            matrix[k] = (int) (race.renderer3d.tempMatrix[k] * 65536.0F);
        }
        int lengthX = matrix[8];
        int lengthZ = -matrix[10];
        int lengthY = -matrix[6];
        int widthX = matrix[0];
        int widthZ = -matrix[2];
        int widthY = matrix[4];
        int rideHeight = 70;
        // When the body's up axis points down, matrix[5] >> 16 is -1 for any negative value. The
        // ride height then becomes 420, holding an upside-down car higher.
        if (matrix[5] < 0) {
            rideHeight = 70 + (matrix[5] >> 16) * -350;
        }
        int offX = 0;
        int offZ = 0;
        int offY = 0;
        int spareX = 0;
        int spareZ = 0;
        int heightSum = 0;
        int grounded = 0;
        int supported = 0;
        // The predicted position uses the current velocity. It is recomputed after each wheel, so
        // a push from one wheel already affects where the next wheel is tested.
        int nextX = posX + (velX * dt >> 10);
        int nextZ = posZ + (velZ * dt >> 10);
        for (int wheel = 0; wheel < 4; wheel++) {
            wheelOffset[0] = offX;
            wheelOffset[1] = offZ;
            wheelOffset[2] = offY;
            computeWheelPosition(wheel, rideHeight, lengthX, lengthZ, lengthY, widthX, widthZ, widthY, dt);
            offX = wheelOffset[0];
            offZ = wheelOffset[1];
            offY = wheelOffset[2];
            wheelPenetration[wheel] = 0;
            int wheelX = nextX + offX;
            int wheelZ = nextZ + offZ;
            // slideAlongSurface moves the wheel's contact point toward the target and stops it at
            // walls. A triangle of -1 means the wheel is off the mesh.
            race.collisionMesh.slideAlongSurface(wheelX << 8, -wheelZ << 8, wheels[wheel]);
            if (wheels[wheel].triangle != -1) {
                int ground = wheels[wheel].height >> 8;
                // offY is the wheel bottom's height. Being below ground counts the wheel as
                // grounded and records how deep it sits.
                if (offY < ground) {
                    grounded++;
                    wheelPenetration[wheel] = ground - offY;
                }
                supported++;
                heightSum += ground;
                // push is how far the mesh held the wheel short of its target, in position << 8.
                // wheels.y stores -Z, hence the + for Z.
                int pushX = (wheelX << 8) - wheels[wheel].x;
                int pushZ = (wheelZ << 8) + wheels[wheel].y;
                // Example: a push of 6400 with stiffness 655 gives 6400 >> 6 = 100, then 100 × 655
                // >> 8 = 255 removed from velocity.
                int impulseX = (pushX >> 6) * stiffness >> 8;
                int impulseZ = (pushZ >> 6) * stiffness >> 8;
                velX -= impulseX;
                velZ -= impulseZ;
                if (impulseX != 0 || impulseZ != 0) {
                    int force;
                    // Force is the squared push >> 13. It passes 1000 once the squared length
                    // exceeds about 8.2 million, about 2024 per component when both are equal
                    // (2100 and 2100 give 1076).
                    if ((force = impulseX * impulseX + impulseZ * impulseZ >> 13) > 1000) {
                        takeDamage(force, null);
                    }
                    // Any wall push stops drift scoring until driftCooldown passes and resets the
                    // multiplier.
                    driftResumeTime = race.raceTime + driftCooldown;
                    driftMultiplier = 1L;
                }
                // Towed cars take no yaw from wall pushes; followHitch sets their heading.
                if (towedBy == null) {
                    applyWheelTorque(wheel, impulseX, impulseZ, offX, offZ);
                }
            }
            nextX = posX + (velX * dt >> 10);
            nextZ = posZ + (velZ * dt >> 10);
        }
        if (isPlayer && grounded > 0) {
            lastGroundedTime = race.raceTime;
        }
        if (grounded > 0) {
            groundTime += dt;
            if (groundTime > 100000) {
                groundTime = 100000;
            }
        } else {
            groundTime = 0;
        }
        // In each frame where the player has a grounded wheel, the vibration timer restarts and
        // race.vibrate is called.
        if (isPlayer && grounded > 0) {
            if (lastGroundedTime < race.raceTime - 100) {
                race.vibrationLength = 1000;
            }
            race.vibrationTime = 0;
            race.vibrating = true;
            race.vibrate();
            lastGroundedTime = race.raceTime;
        }
        // Undoes the temporary speed and grip raise from applyModeSpeed, except in special mode.
        if (!specialMode) {
            targetSpeed = baseTargetSpeed;
            grip = baseGrip;
        }
        posX = nextX;
        posZ = nextZ;
        // A spinning car skips the spring and tilt; updateSpin moves it instead.
        if (!spinning) {
            updateBody(dt, stiffness, supported, grounded, heightSum);
        }
        updateTransform();
        checkStuck(dt);
    }

    /**
     * Sets height from a damped spring over the ground when all four wheels are over the mesh,
     * otherwise from free fall. It then turns the wheel depths into pitch and roll torque and
     * damps the rates by attitude and ground contact.
     */
    private void updateBody(int dt, int stiffness, int supportedWheels, int grounded, int heightSum) {
        // Height only changes when all four wheels are over the mesh. Otherwise only the tilt
        // torques and damping below run.
        if (supportedWheels == 4) {
            // heightSum becomes the average ground height under the four wheels.
            heightSum >>= 2;
            int clearance = 16;
            // upside down: slow down, drop input and respawn after a while
            if (matrix[5] < 32768) {
                clearance = -200;
                velX = (int) (velX * 0.92F);
                velZ = (int) (velZ * 0.92F);
                this.race.heldKeys = 0;
                this.race.flipTime += dt;
                if (this.race.flipTime > 4000) {
                    pitchVel = 0;
                    pitch = 0;
                    rollVel = 0;
                    roll = 0;
                    this.race.flipTime = 0;
                    posX = path[node * 5 + 0] << 4;
                    posZ = path[node * 5 + 1] << 4;
                    respawnAt(node);
                    return;
                }
            } else {
                this.race.flipTime = 0;
            }
            // this.supportedWheels still holds the previous frame's count, so the spring needs two
            // fully supported frames in a row plus a grounded wheel.
            if (this.supportedWheels == 4 && grounded > 0) {
                // The ground's vertical speed comes from how much the average ground height
                // changed. A rise of 2 with stiffness 655 gives 2 × 655 >> 6 = 20.
                int groundVel = (heightSum - groundHeight) * stiffness >> 6;
                if (driftEnabled && !specialMode) {
                    bounceVelocity = groundVel;
                }
                // The body rests 8 units above the average ground height.
                int restHeight = heightSum - 8;
                int oldVelY;
                int relVel;
                // Closed-form damped spring: the offset and its rate are rotated by an angle that
                // grows with dt and scaled by a decay. The -1040384 clamp keeps the decay argument
                // inside interpolateFine's range.
                int relVelScaled = (relVel = (oldVelY = velY) - groundVel) << 8;
                int oldY;
                int relY;
                int relYScaled;
                int compression = relYScaled = (relY = (oldY = posY) - restHeight) << 8;
                int damped = ((relVelScaled << 8) + compression * 78) / 1963;
                int decayArg;
                if ((decayArg = dt * -20000 >> 2) < -1040384) {
                    decayArg = -1040384;
                }
                int decay = this.race.interpolateFine(decayArg);
                int cos = this.race.cosine(80000 * dt >> 10);
                int sin = this.race.interpolateSin(80000 * dt >> 10);
                int newOffset;
                if ((newOffset = decay * (compression * cos + damped * sin >> 16) >> 14) < -2500) {
                    newOffset = -2500;
                }
                int newVelRaw;
                int newVelScaled = (newVelRaw = -78 * newOffset + (1963 * decay >> 12) * (-compression * sin + damped * cos >> 18)) >> 8;
                int offsetY = newOffset >> 8;
                int springVel = newVelScaled >> 8;
                int springY = offsetY + restHeight;
                int springVelY = springVel + groundVel;
                // Free-fall height for this step, with gravity 3584: at dt 16, velY loses 3584 ×
                // 16 >> 10 = 56.
                int fallY = posY + (velY * dt >> 10) - (3584 * dt * dt >> 20);
                // The spring can only hold or push up. If it would pull the body below free fall,
                // the car falls freely instead.
                if (springY < fallY) {
                    posY = fallY;
                    velY -= 3584 * dt >> 10;
                } else {
                    velY = springVelY;
                    posY = springY;
                }
                // The body never sinks below heightSum - clearance; that is 16 below the ground
                // average when upright and 200 above it when flipped.
                if (posY < heightSum - clearance) {
                    posY = heightSum - clearance;
                    if (velY < groundVel) {
                        velY = groundVel;
                    }
                }
            } else {
                // When the spring conditions fail, the body falls freely but stays above the same
                // floor.
                posY += (velY * dt >> 10) - (3584 * dt * dt >> 20);
                velY -= 3584 * dt >> 10;
                if (posY < heightSum - clearance) {
                    posY = heightSum - clearance;
                }
            }
        }
        // Keeps this frame's counts for the next call and for the steering and throttle checks.
        this.supportedWheels = supportedWheels;
        groundHeight = heightSum;
        groundedWheels = grounded;
        Car car;
        int value;
        tilt: {
            // Wheels 0 and 1 minus wheels 2 and 3 give the pitch torque, and wheels 0 and 2 minus
            // 1 and 3 the roll torque. Example: wheels 0 and 1 at depth 20, dt 16, upright gives
            // pitchVel += 40 × 16 >> 2 = 160. The pitch torque changes sign once |pitch| passes an
            // eighth of a turn, and the roll torque changes sign when exactly one of |pitch| and
            // |roll| passes it.
            if (Math.abs(pitch) > 2097152) {
                pitchVel -= (wheelPenetration[0] - wheelPenetration[2] + (wheelPenetration[1] - wheelPenetration[3])) * dt >> 2;
                if (Math.abs(roll) < 2097152) {
                    car = this;
                    value = car.rollVel - ((wheelPenetration[0] - wheelPenetration[1] + (wheelPenetration[2] - wheelPenetration[3])) * dt >> 1);
                    break tilt;
                }
                car = this;
            } else {
                pitchVel += (wheelPenetration[0] - wheelPenetration[2] + (wheelPenetration[1] - wheelPenetration[3])) * dt >> 2;
                if (Math.abs(roll) > 2097152) {
                    car = this;
                    value = car.rollVel - ((wheelPenetration[0] - wheelPenetration[1] + (wheelPenetration[2] - wheelPenetration[3])) * dt >> 1);
                    break tilt;
                }
                car = this;
            }
            value = car.rollVel + ((wheelPenetration[0] - wheelPenetration[1] + (wheelPenetration[2] - wheelPenetration[3])) * dt >> 1);
        }
        car.rollVel = value;
        Car target;
        int current;
        GameCanvas canvas;
        int scale;
        int factor;
        // Upright and airborne, the rates decay lightly and are clamped to ±3000. Upright and
        // grounded, pitch damps at 40 and roll at 30. Upside down, damping scales with the
        // grounded wheel count, so with none it stops.
        if (matrix[5] > 0) {
            if (groundTime <= 0) {
                pitchVel = pitchVel * this.race.interpolateCoarse(-dt * 2) >> 16;
                rollVel = rollVel * this.race.interpolateCoarse(-dt * 2) >> 16;
                if (rollVel > 3000) {
                    rollVel = 3000;
                } else if (rollVel < -3000) {
                    rollVel = -3000;
                }
                if (pitchVel > 3000) {
                    pitchVel = 3000;
                    return;
                }
                if (pitchVel < -3000) {
                    pitchVel = -3000;
                    return;
                }
                return;
            }
            pitchVel = pitchVel * this.race.interpolateCoarse(-dt * 40) >> 16;
            target = this;
            current = rollVel;
            canvas = this.race;
            scale = -dt;
            factor = 30;
        } else {
            pitchVel = pitchVel * this.race.interpolateCoarse(-dt * 20 * grounded) >> 16;
            target = this;
            current = rollVel;
            canvas = this.race;
            scale = -dt * 10;
            factor = grounded;
        }
        target.rollVel = current * canvas.interpolateCoarse(scale * factor) >> 16;
    }

    /**
     * Rotates the corner (±halfLength, ±halfWidth) by the body axes in 16.16 fixed point. The
     * output holds x and z offsets from the position and an absolute y for the wheel bottom,
     * including this step's vertical motion.
     */
    private void computeWheelPosition(int wheel, int rideHeight, int lengthX, int lengthZ, int lengthY, int widthX, int widthZ, int widthY, int dt) {
        int resultX = 0;
        int resultZ = 0;
        int resultY = 0;
        int halfLength = appearance.getHalfLength();
        int halfWidth = appearance.getHalfWidth();
        int x;
        int z;
        int yPart;
        int widthTerm;
        int widthSign;
        switch (wheel) {
            case 0:
                x = lengthX * halfLength + widthX * halfWidth >> 16;
                z = lengthZ * halfLength + widthZ * halfWidth >> 16;
                yPart = lengthY * halfLength;
                widthTerm = widthY;
                widthSign = halfWidth;
                break;
            case 1:
                x = lengthX * halfLength + widthX * -halfWidth >> 16;
                z = lengthZ * halfLength + widthZ * -halfWidth >> 16;
                yPart = lengthY * halfLength;
                widthTerm = widthY;
                widthSign = -halfWidth;
                break;
            case 2:
                x = lengthX * -halfLength + widthX * halfWidth >> 16;
                z = lengthZ * -halfLength + widthZ * halfWidth >> 16;
                yPart = lengthY * -halfLength;
                widthTerm = widthY;
                widthSign = halfWidth;
                break;
            default:
                x = lengthX * -halfLength + widthX * -halfWidth >> 16;
                z = lengthZ * -halfLength + widthZ * -halfWidth >> 16;
                yPart = lengthY * -halfLength;
                widthTerm = widthY;
                widthSign = -halfWidth;
                break;
        }
        // posY - rideHeight puts the wheel bottom below the body. velY × dt >> 10 is where it will
        // be after this step.
        int y = (yPart + widthTerm * widthSign >> 16) + (posY - rideHeight) + (velY * dt >> 10);
        wheelOffset[0] = x;
        wheelOffset[1] = z;
        wheelOffset[2] = y;
    }

    /**
     * Turns a wall push on one wheel into yaw, and ends a spin when the push changes yaw.
     */
    private void applyWheelTorque(int wheel, int impulseX, int impulseZ, int offX, int offZ) {
        // Torque is the cross product of the push and the wheel's offset, scaled by 30 >> 14.
        // Example: a push (0, 100) at offset (200, 0) gives 100 × 200 × 30 >> 14 = 36.
        int torque = (impulseZ * offX - impulseX * offZ) * 30 >> 14;
        // Wheels 2 and 3 turn the car an eighth as much, 36 becoming 4 in the example.
        if (wheel >= 2) {
            torque >>= 3;
        }
        int newYaw = torque + yawVel;
        if ((impulseX | impulseZ) == 0) {
            return;
        }
        // yawVel only moves to the new value when that moves it further in the new value's
        // direction. Example: with yawVel 100, a torque of -50 gives 50 and yawVel stays 100; with
        // yawVel -100, a torque of 300 gives 200 and yawVel becomes 200.
        int hit = 0;
        if (newYaw > 0) {
            hit = 1;
            impactDamping = 1024;
            if (groundedWheels >= 0 && yawVel < newYaw) {
                yawVel = newYaw;
            }
        } else if (newYaw < 0) {
            hit = 1;
            impactDamping = 1024;
            if (groundedWheels >= 0 && yawVel > newYaw) {
                yawVel = newYaw;
            }
        }
        if (spinning && hit != 0) {
            spinning = false;
            spinPitch = 0;
            spinYaw = 0;
            race.spinDirection = 0;
        }
    }

    /**
     * Linear search over the path for the node closest to the car. Ties keep the lower index, and
     * an empty path returns 0.
     */
    public final int findNearestNode() {
        int best = 0;
        int bestDistance = 1073741824;
        for (int index = 0; index < pathLength; index++) {
            int dx = posX - (path[index * 5 + 0] << 4);
            int dz = posZ - (path[index * 5 + 1] << 4);
            // Shifting dx and dz right by 4 before squaring keeps the sum in int range for offsets
            // up to about 740000 per axis.
            int distance = (dx >> 4) * (dx >> 4) + (dz >> 4) * (dz >> 4);
            if (bestDistance > distance) {
                bestDistance = distance;
                best = index;
            }
        }
        return best;
    }

    /**
     * Drift scores only while sliding sideways above 2000 at a speed over 3500, and after any
     * wall-hit cooldown has passed.
     */
    private boolean canScoreDrift() {
        if (Math.abs(lateralSpeed) > 2000 && Math.abs(speed) > 3500 && driftResumeTime < race.raceTime) {
            return true;
        }
        return false;
    }

    private boolean isAirborne() {
        if (groundedWheels == 0) {
            return true;
        }
        return false;
    }

    /**
     * Three states. While scoring, time accrues times the multiplier. When the slide stops, a post
     * time is set. When that time passes with no new drift, the rank is set and the scaled score
     * is added and sent to race.scoring.
     */
    private void updateDriftScore() {
        Car car;
        long value;
        if (driftStartTime != 0L) {
            if (!canScoreDrift()) {
                driftEndTime = race.raceTime + driftEndDelay;
                driftStartTime = 0L;
                return;
            }
            // Each call adds the time since the last call times the multiplier. 16 ms at
            // multiplier 3 adds 48.
            driftScore += (race.raceTime - driftStartTime) * driftMultiplier;
            driftStartTime = race.raceTime;
            if (race.raceTime <= nextMultiplierTime) {
                return;
            }
            // The multiplier rises by one step per multiplierInterval of continuous drifting,
            // never past maxMultiplier.
            if (driftMultiplier < maxMultiplier) {
                driftMultiplier += 1L;
            }
            car = this;
            value = race.raceTime + multiplierInterval;
        } else if (canScoreDrift()) {
            // A drift that starts after the last one was posted scores from zero; one that starts
            // within driftEndDelay carries the unposted score on.
            if (driftEndTime == 0L) {
                driftScore = 0L;
            }
            driftStartTime = race.raceTime;
            car = this;
            value = race.raceTime + multiplierInterval;
        } else {
            // Waits until the grace period after the last drift has passed with no new drift.
            if (driftEndTime == 0L || race.raceTime <= driftEndTime) {
                return;
            }
            // The rank uses the raw score, before the scaling below.
            if (driftScore >= 3000L) {
                driftRank = 3L;
            } else if (driftScore >= 1500L) {
                driftRank = 2L;
            } else if (driftScore >= 10L) {
                driftRank = 1L;
            }
            // Posted score is raw × 6553 >> 16: 5 s of drifting at multiplier 2 gives 10000 raw,
            // rank 3, and 999 posted.
            driftScore = driftScore * 6553L >> 16;
            driftScoreTotal += driftScore;
            if (driftScore > bestDriftScore) {
                bestDriftScore = (int) driftScore;
            }
            race.scoring.onEvent((short) 0, (int) driftScore);
            driftEndTime = 0L;
            driftMultiplier = 1L;
            car = this;
            value = 0L;
        }
        car.nextMultiplierTime = value;
    }

    // Key bits: 2 brake, 4 and 8 steering, 0x100 nitro (with their alternate bits).
    public final void update(int dt, int stiffness) {
        // Black smoke from near the rear of the car comes from a random roll that can only pass
        // when damage is non-zero, and it comes every update once damage passes 67200.
        if (Math.abs(this.race.nextRandom() % 89600 - 89600 + damage + damage * 5 / 4) < damage || damage > 67200) {
            int sin = this.race.interpolateSin(heading >> 8);
            int cos;
            int sideDirX = -(cos = this.race.cosine(heading >> 8));
            int sideDirZ = sin;
            int along = -appearance.getRearDistance() + Math.abs(this.race.nextRandom()) % 200 - 100;
            int across = Math.abs(this.race.nextRandom()) % 200 - 100;
            int smokeX = this.posX + (sin * along + sideDirX * across >> 14);
            int smokeZ = posZ + (cos * along + sideDirZ * across >> 14);
            this.race.particleSystem.emit(null, smokeX << 8, -(smokeZ << 8), posY << 8, velX << 8, velZ << 8, -327680, ParticleEmitter.PARTICLE_TYPE_BLACK_SMOKE, 1000);
        }
        // While alignTime lasts, the player's heading closes on the path angle plus a quarter
        // turn, by a share scaled by dt / 320 of the wrapped difference.
        if (isPlayer && alignTime > 0) {
            alignTime -= dt;
            int target = (path[node * 5 + 2] << 8) + 4194304;
            int wrapped;
            // Keeps the 24-bit target at or below one full turn.
            while (true) {
                wrapped = target;
                if (target <= 16777216) {
                    break;
                }
                target = wrapped - 16777216;
            }
            heading += GameCanvas.wrappedScaledDiff(heading, wrapped, dt / 320.0F);
        }
        if (specialMode) {
            updateSpeedLevel();
        }
        if (hitCooldown > 0) {
            hitCooldown -= dt;
        }
        if (chaseCooldown > 0) {
            chaseCooldown -= dt;
        }
        // Tire smoke for the player. A new slide (lateral speed rising past 1500) or a slow roll
        // emits light smoke from wheel 2 or 3, and a slide above 3500 emits heavy smoke from any
        // wheel. Burning nitro suppresses it.
        if (isPlayer && groundedWheels >= 2) {
            int wheel = 0;
            int intensity = 0;
            if (Math.abs(lateralSpeed) > 1500) {
                if (Math.abs(prevLateralSpeed) < 1500) {
                    intensity = 1;
                    wheel = (this.race.nextRandom() & 1) + 2;
                } else if (Math.abs(lateralSpeed) > 3500) {
                    intensity = 3;
                    wheel = this.race.nextRandom() & 3;
                } else {
                    intensity = 2;
                    wheel = (this.race.nextRandom() & 1) + 2;
                }
            } else if (speed > 500 && speed < 3000) {
                wheel = (this.race.nextRandom() & 1) + 2;
                intensity = prevSpeed > 500 && prevSpeed < 3000 ? 2 : 1;
            }
            if (this.smokeTimer > 0) {
                this.smokeTimer -= dt;
            }
            if (intensity != 0 && nitroState != 1) {
                // The particle starts halfway between the chosen wheel and the car's centre, 16384
                // above the wheel.
                this.race.particleSystem.emit(null, wheels[wheel].x + (this.posX << 8) >> 1, wheels[wheel].y - (posZ << 8) >> 1, wheels[wheel].height + 16384, velX << 8,
                        velZ << 8, velY << 8, ParticleEmitter.PARTICLE_TYPE_TIRE_SMOKE, 2000);
                if (this.smokeTimer <= 0) {
                    this.smokeTimer += 200;
                }
            }
        }
        // Forward and side vectors and speeds must be fresh before the steering and throttle code
        // below uses them.
        updateVectors();
        aiModeTime += dt;
        hiddenTime += dt;
        elapsed += dt;
        appearance.wheelSpin += forwardSpeed;
        appearance.steerAngle = steering;
        for (int wheel = 0; wheel < 4; wheel++) {
            int drop;
            int limit;
            // The drawn wheel lift is depth minus 80, clamped to ±36: a depth of 100 gives 20, and
            // a depth of 150 gives 36.
            if ((drop = wheelPenetration[wheel] - 70 - 10) > 36) {
                limit = 36;
                drop = limit;
            } else if (drop < -36) {
                limit = -36;
                drop = limit;
            }
            appearance.wheelLift[wheel] = (short) drop;
        }
        if (topSpeed < forwardSpeed) {
            topSpeed = forwardSpeed;
        }
        prevSpeed = speed;
        if (towedBy == null) {
            speed = forwardSpeed;
        }
        if (displaySpeed() > peakDisplaySpeed) {
            peakDisplaySpeed = displaySpeed();
        }
        // The average keeps 224/256 of the old value: at 14000 with a forward speed of 6000 it
        // becomes 13000.
        averageSpeed = averageSpeed * 224 + forwardSpeed * 32 >> 8;
        if (towedBy == null) {
            updateTrackProgress(dt);
        }
        updateNodeOffset();
        updateDirection();
        // The steering and throttle branches use the drift state from before this frame's toggle,
        // so a change takes effect next frame.
        boolean wasDrifting = this.drifting;
        if (driftEnabled) {
            // Drift mode turns off when the brake is held below speed 1024, and on above 1024 when
            // not reversing and not braking.
            if (speed < 1024 && ((this.race.heldKeys & 2) == 2 || (this.race.heldKeys & 0x1000000) == 16777216)) {
                drifting = false;
            } else if (!this.drifting && speed > 1024 && !reversing && (this.race.heldKeys & 2) != 2 && (this.race.heldKeys & 0x1000000) != 16777216) {
                drifting = true;
            }
        }
        // In level kind 1, AI cars drift only at speeds of 4096 and above.
        if (!isPlayer && this.race.levelData.kind == 1) {
            Car car;
            boolean value;
            if (speed < 4096) {
                car = this;
                value = false;
            } else {
                car = this;
                value = true;
            }
            car.driftEnabled = value;
        }
        // Spinning cars get no steering. Otherwise the player and the AI each use drift steering
        // or normal steering.
        if (isPlayer) {
            if (!spinning) {
                if (driftEnabled && wasDrifting) {
                    updateDrift(dt);
                } else {
                    steerPlayer(dt);
                }
            }
        } else if (!spinning) {
            if (driftEnabled && wasDrifting) {
                updateDrift(dt);
            } else {
                steerAi(dt);
            }
        }
        // Throttle and grip need two grounded wheels. In the air only the brake key is read, so
        // brake lights still follow it.
        if (groundedWheels >= 2) {
            if (isPlayer) {
                if (driftEnabled && wasDrifting) {
                    updateDriftBrake();
                } else {
                    applyPlayerThrottle(dt);
                }
            } else if (driftEnabled && wasDrifting) {
                updateAiDriftGap();
            } else {
                applyAiThrottle(dt);
            }
        } else {
            Car car;
            boolean value;
            if ((this.race.heldKeys & 2) != 2 && (this.race.heldKeys & 0x1000000) != 16777216) {
                car = this;
                value = false;
            } else {
                car = this;
                value = true;
            }
            car.braking = value;
        }
        // The tilt uses the velocity change since updateVectors, so it must follow the steering
        // and throttle code.
        applyBodyTilt();
        // impactDamping fades back to 0 after a hit.
        impactDamping -= dt;
        if (impactDamping < 0) {
            impactDamping = 0;
        }
        if (isPlayer) {
            updateDriftScore();
        }
        updateNitro(dt);
    }

    // Keeps a trailer behind the car that tows it.
    public final void followHitch(int dt) {
        // Takes the tower's path and nearest node, sits a fixed distance behind it, and eases its
        // heading toward the path direction at the lead car's node.
        if (this.towedBy != null) {
            path = this.towedBy.path;
            pathLength = this.towedBy.pathLength;
            node = findNearestNode();
            onShortcut = false;
            wrecked = false;
            int sin = this.race.interpolateSin(this.towedBy.heading >> 8);
            int cos;
            int negCos = -(cos = this.race.cosine(this.towedBy.heading >> 8));
            int distance = 0;
            // Skins 33 and 34 set the hitch distance; 34 uses 1880 when it pulls a trailer of its
            // own. Any other skin gives 0.
            if (this.towedBy.appearance.skinIndex == 33) {
                distance = 950;
            } else if (this.towedBy.appearance.skinIndex == 34) {
                distance = trailer == null ? 1300 : 1880;
            }
            // The trailer is placed from the tower's position along the tower's heading. Its
            // horizontal velocity is zeroed because position is set directly.
            posX = this.towedBy.posX + (sin * distance + negCos >> 14);
            posZ = this.towedBy.posZ + (cos * distance + sin >> 14);
            velX = 0;
            velZ = 0;
            if (velY > 1024) {
                velY = 1024;
            }
            Car leader;
            // Walks towedBy links until reaching the car that is not itself towed, which is the
            // head of the chain.
            for (Car car = this; (leader = car.towedBy).towedBy != null; car = leader) {}
            // Path angle shifted to 24 bits plus a quarter turn, as in placeOnTrack, then wrapped
            // to at most one turn.
            int target = (leader.path[node * 5 + 2] << 8) + 4194304;
            int wrapped;
            while (true) {
                wrapped = target;
                if (target <= 16777216) {
                    break;
                }
                target = wrapped - 16777216;
            }
            heading += GameCanvas.wrappedScaledDiff(heading, wrapped, dt / 500.0F);
            return;
        }
    }

    /**
     * While burning, emits two flame particles per update and moves to recharge once the time runs
     * out. While recharging, returns to ready after nitroRecharge.
     */
    private void updateNitro(int dt) {
        Car car;
        int state;
        if (nitroState == 1) {
            nitroTime -= dt;
            // The flames start at model vertices 10 and 11, taken through the current transform.
            // vertexOffsets are scaled by 1/256 into model units and the result by 256 back into
            // position units.
            for (int side = 0; side < 2; side++) {
                Transform transform = new Transform();
                float[] values = new float[16];
                transform.set(modelTransform);
                transform.postTranslate(appearance.model.vertexOffsets[10 + side][0] * 0.00390625F, appearance.model.vertexOffsets[10 + side][1] * 0.00390625F,
                        appearance.model.vertexOffsets[10 + side][2] * 0.00390625F);
                transform.get(values);
                int exhaustX = (int) (values[3] * 256.0F);
                int exhaustZ = (int) (values[11] * 256.0F);
                race.particleSystem.emit(appearance.smokeAppearance, exhaustX << 8, -(exhaustZ << 8), (posY << 8) + 2048, velX << 8, velZ << 8, -48, ParticleEmitter.PARTICLE_TYPE_NITRO_FLAME, 350);
            }
            if (nitroTime >= 0) {
                return;
            }
            nitroTime = 0;
            car = this;
            state = 2;
        } else {
            if (nitroState != 2) {
                return;
            }
            nitroTime += dt;
            if (nitroTime < nitroRecharge) {
                return;
            }
            nitroTime = 0;
            car = this;
            state = 0;
        }
        car.nitroState = state;
    }

    /**
     * Copies the recorded run into the ghost buffers so playReplay can play it back; the recording
     * buffers are left as they are.
     */
    public final void loadReplay() {
        race.ghostSampleCount = race.recordSampleCount;
        race.ghostClock = race.recordClock;
        race.ghostSampleTime = race.recordSampleTime;
        race.ghostStartX = race.recordStartX;
        race.ghostStartZ = race.recordStartZ;
        race.ghostStartY = race.recordStartY;
        race.ghostX = race.recordX;
        race.ghostZ = race.recordZ;
        race.ghostY = race.recordY;
        for (int index = 0; index < race.ghostSampleCount; index++) {
            race.ghostDeltaX[index] = race.recordDeltaX[index];
            race.ghostDeltaZ[index] = race.recordDeltaZ[index];
            race.ghostDeltaY[index] = race.recordDeltaY[index];
            race.ghostPitch[index] = race.recordPitch[index];
            race.ghostRoll[index] = race.recordRoll[index];
            race.ghostHeading[index] = race.recordHeading[index];
            race.ghostDeltaTimes[index] = race.recordDeltaTimes[index];
        }
    }

    /**
     * Moves the ghost along the recorded samples. The position comes from a cubic spline through
     * neighbouring deltas, velocity from the frame-to-frame difference, and heading from linear
     * blending of the recorded heading bytes.
     */
    public final void playReplay(int dt) {
        race.ghostClock += dt;
        // Delta times are unsigned bytes, hence the & 0xff. The index advances past every sample
        // that has finished and stops one short of the last.
        while (race.ghostSampleTime + (race.ghostDeltaTimes[replayIndex] & 0xff) < race.ghostClock && replayIndex + 1 < race.ghostSampleCount) {
            race.ghostSampleTime += race.ghostDeltaTimes[replayIndex] & 0xff;
            race.ghostX += race.ghostDeltaX[replayIndex];
            race.ghostZ += race.ghostDeltaZ[replayIndex];
            race.ghostY += race.ghostDeltaY[replayIndex];
            replayIndex++;
        }
        int prevTime = race.ghostSampleTime;
        if (replayIndex >= 1) {
            prevTime -= race.ghostDeltaTimes[replayIndex - 1] & 0xff;
        }
        int startTime = race.ghostSampleTime;
        int endTime;
        int nextTime = (endTime = race.ghostSampleTime + (race.ghostDeltaTimes[replayIndex] & 0xff)) + (race.ghostDeltaTimes[replayIndex + 1] & 0xff);
        int now;
        if ((now = race.ghostClock) > endTime) {
            now = endTime;
        }
        int blend = 0;
        if (endTime != startTime) {
            // blend is the position within the current sample in 1/16384: from 1000 to 1200 with
            // the clock at 1050, it is 4096.
            blend = (now - startTime << 14) / (endTime - startTime);
        }
        int prevDx = 0;
        int prevDz = 0;
        if (replayIndex >= 1) {
            prevDx = -race.ghostDeltaX[replayIndex - 1];
            prevDz = -race.ghostDeltaZ[replayIndex - 1];
        }
        byte dx = race.ghostDeltaX[replayIndex];
        byte dz = race.ghostDeltaZ[replayIndex];
        int nextDx = race.ghostDeltaX[replayIndex + 1];
        int nextDz = race.ghostDeltaZ[replayIndex + 1];
        // The neighbouring deltas are rescaled to this sample's duration, so uneven spacing does
        // not kink the curve. The previous one is negated, so the four points are prev, 0, dx, dx
        // + next, relative to the sample start.
        if (startTime - prevTime > 0) {
            prevDx = prevDx * (endTime - startTime) / (startTime - prevTime);
            prevDz = prevDz * (endTime - startTime) / (startTime - prevTime);
        }
        if (nextTime - endTime > 0) {
            nextDx = nextDx * (endTime - startTime) / (nextTime - endTime);
            nextDz = nextDz * (endTime - startTime) / (nextTime - endTime);
        }
        int sumX = nextDx + dx;
        int sumZ = nextDz + dz;
        replayX = race.cubicInterp(prevDx << 8, 0, dx << 8, sumX << 8, blend) >> 3;
        replayZ = race.cubicInterp(prevDz << 8, 0, dz << 8, sumZ << 8, blend) >> 3;
        // Recorded coordinates are position >> 5. The spline works on values << 8, so the >> 3
        // plus ghostX << 5 brings the result back to position units.
        replayX += race.ghostX << 5;
        replayZ += race.ghostZ << 5;
        int fraction = blend >> 6;
        posX = replayX;
        posZ = replayZ;
        // dt must be non-zero here. The << 10 gives the same velocity units that the physics uses.
        velX = (posX - race.ghostPrevX << 10) / dt;
        velZ = (posZ - race.ghostPrevZ << 10) / dt;
        race.ghostPrevX = posX;
        race.ghostPrevZ = posZ;
        byte current = race.ghostHeading[replayIndex];
        byte previous = replayIndex >= 1 ? race.ghostHeading[replayIndex - 1] : current;
        int turn;
        int wrapped;
        // Recorded headings are heading >> 16, 256 per turn. The step is wrapped the short way: a
        // previous value of 120 and a current value of -126 give +10, and halfway through, 120 ×
        // 256 + 10 × 128 = 32000, shifted to 24 bits.
        if ((turn = current - previous) > 128) {
            wrapped = turn - 256;
            turn = wrapped;
        } else if (turn < -128) {
            wrapped = turn + 256;
            turn = wrapped;
        }
        replayHeading = (previous << 8) + turn * fraction;
        replayHeading <<= 8;
        heading = replayHeading;
    }

    // Records position deltas, splitting steps that do not fit into a byte.
    public final void recordReplay(int dt) {
        // recordClock always advances, so the 200 ms spacing holds even after the buffer is full.
        race.recordClock += dt;
        if (race.recordSampleCount < 900) {
            // The first sample stores zero deltas and the start position, which later samples are
            // measured from.
            if (race.recordSampleCount == 0) {
                int index = race.recordSampleCount;
                race.recordDeltaTimes[index] = 0;
                race.recordDeltaX[index] = 0;
                race.recordDeltaZ[index] = 0;
                race.recordDeltaY[index] = 0;
                race.recordPitch[index] = (byte) (pitch >> 16);
                race.recordRoll[index] = (byte) (roll >> 16);
                race.recordHeading[index] = (byte) (heading >> 16);
                race.recordStartX = posX >> 5;
                race.recordStartZ = posZ >> 5;
                race.recordStartY = posY >> 5;
                race.recordSampleTime = 0;
                race.recordX = posX >> 5;
                race.recordZ = posZ >> 5;
                race.recordY = posY >> 5;
                race.recordSampleCount++;
            }
            // A sample is taken only after more than 200 of clock has passed since the last one.
            if (race.recordClock - race.recordSampleTime > 200) {
                int index;
                GameCanvas.assertTrue((index = race.recordSampleCount) > 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2434, race);
                Car car = this;
                while (true) {
                    int deltaTime = car.race.recordClock - race.recordSampleTime;
                    int dx = (posX >> 5) - race.recordX;
                    int dz = (posZ >> 5) - race.recordZ;
                    int dy = (posY >> 5) - race.recordY;
                    // When time and all three deltas fit in bytes, one sample is written and the
                    // reference point moves to the current position.
                    if (deltaTime <= 255 && dx >= -128 && dx <= 127 && dz >= -128 && dz <= 127 && dy >= -128 && dy <= 127) {
                        GameCanvas.assertTrue(deltaTime <= 255, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2494, race);
                        GameCanvas.assertTrue(dx >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2495, race);
                        GameCanvas.assertTrue(dx <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2496, race);
                        GameCanvas.assertTrue(dz >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2497, race);
                        GameCanvas.assertTrue(dz <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2498, race);
                        GameCanvas.assertTrue(dy >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2499, race);
                        GameCanvas.assertTrue(dy <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2500, race);
                        // Past 900 samples the write is skipped but the reference point still
                        // moves, so later deltas stay small.
                        if (race.recordSampleCount < 900) {
                            race.recordDeltaTimes[index] = (byte) deltaTime;
                            race.recordDeltaX[index] = (byte) dx;
                            race.recordDeltaZ[index] = (byte) dz;
                            race.recordDeltaY[index] = (byte) dy;
                            race.recordPitch[index] = (byte) (pitch >> 16);
                            race.recordRoll[index] = (byte) (roll >> 16);
                            race.recordHeading[index] = (byte) (heading >> 16);
                            race.recordSampleCount++;
                        }
                        race.recordSampleTime = race.recordClock;
                        race.recordX = posX >> 5;
                        race.recordZ = posZ >> 5;
                        race.recordY = posY >> 5;
                        return;
                    }
                    // Too large a gap is split. steps = max(time, 2|d|) + 1 keeps each step under
                    // 128 and its time under 256. Example: time 210 and dx 300 give steps of 127
                    // and 127 at time 89 each, then a final sample of 46 at time 32, three samples
                    // in all.
                    int steps = deltaTime;
                    if (deltaTime < Math.abs(dx) << 1) {
                        steps = Math.abs(dx) << 1;
                    }
                    if (steps < Math.abs(dz) << 1) {
                        steps = Math.abs(dz) << 1;
                    }
                    if (steps < Math.abs(dy) << 1) {
                        steps = Math.abs(dy) << 1;
                    }
                    steps++;
                    int stepTime = (deltaTime << 8) / steps;
                    int stepX = (dx << 8) / steps;
                    int stepZ = (dz << 8) / steps;
                    int stepY = (dy << 8) / steps;
                    GameCanvas.assertTrue(stepTime <= 255, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2461, race);
                    GameCanvas.assertTrue(stepX >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2462, race);
                    GameCanvas.assertTrue(stepX <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2463, race);
                    GameCanvas.assertTrue(stepZ >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2464, race);
                    GameCanvas.assertTrue(stepZ <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2465, race);
                    GameCanvas.assertTrue(stepY >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2466, race);
                    GameCanvas.assertTrue(stepY <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2467, race);
                    race.recordSampleTime += stepTime;
                    race.recordX += stepX;
                    race.recordZ += stepZ;
                    race.recordY += stepY;
                    if (race.recordSampleCount < 900) {
                        race.recordDeltaTimes[index] = (byte) stepTime;
                        race.recordDeltaX[index] = (byte) stepX;
                        race.recordDeltaZ[index] = (byte) stepZ;
                        race.recordDeltaY[index] = (byte) stepY;
                        race.recordPitch[index] = (byte) (pitch >> 16);
                        race.recordRoll[index] = (byte) (roll >> 16);
                        race.recordHeading[index] = (byte) (heading >> 16);
                        race.recordSampleCount++;
                        index = race.recordSampleCount;
                    }
                    car = this;
                }
            }
        }
    }

    /**
     * Derives the heading vectors and speeds that steering, throttle, tilt and collision use. It
     * also saves velocity for applyBodyTilt.
     */
    public final void updateVectors() {
        prevVelX = velX;
        prevVelZ = velZ;
        forwardX = -race.interpolateSin(heading >> 8);
        forwardZ = -race.cosine(heading >> 8);
        sideX = forwardZ;
        sideZ = -forwardX;
        forwardSpeed = velX * forwardX + velZ * forwardZ >> 14;
        prevLateralSpeed = lateralSpeed;
        lateralSpeed = velX * sideX + velZ * sideZ >> 14;
        // Wheel heading in 16-bit units. wheelSide is the axis across the front wheels, along
        // which grip acts.
        wheelHeading = heading + steering * 8 >> 8;
        wheelSideX = -race.cosine(wheelHeading);
        wheelSideZ = race.interpolateSin(wheelHeading);
        aiBraking = false;
    }

    /**
     * Advances the node along the path in the current direction and refreshes the target heading,
     * lateral distance and progress.
     */
    public final void updateTrackProgress(int dt) {
        if (facingBackwards) {
            followPathBackward();
        } else {
            nodesBack = 0;
            followPathForward(dt);
        }
        // If the player is farther than about 724 path units from its node (squared 524288), the
        // node is found again by search.
        if (isPlayer) {
            int dx = (posX >> 4) - path[node * 5 + 0];
            int dz = (posZ >> 4) - path[node * 5 + 1];
            int distance;
            if ((distance = dx * dx + dz * dz) > 524288) {
                node = findNearestNode();
            }
        }
        // Path angles sit a quarter turn from the heading convention, so this converts the target
        // for comparison with heading >> 8.
        targetHeading += 16384;
    }

    /**
     * Steps the node back at most once per call when the car has passed the node behind it. It
     * then sets lateral distance and progress and steers the player or AI back along the path.
     */
    private void followPathBackward() {
        int steps = 0;
        if (finishPlace == 0) {
            int prev;
            int dx;
            int dz;
            while (true) {
                // Below node 0 the previous node is taken as 1, not the last node.
                if ((prev = node - 1) < 0) {
                    node = 0;
                    prev = 1;
                }
                dx = posX - (path[prev * 5 + 0] << 4);
                dz = posZ - (path[prev * 5 + 1] << 4);
                targetHeading = path[prev * 5 + 2] + 32768 & 0xffff;
                pathDirZ = -race.sinLookup(-targetHeading >> 8) >> 4;
                pathDirX = -race.cosLookup(-targetHeading >> 8) >> 4;
                forwardDistance = dx * pathDirX + dz * pathDirZ;
                // The loop runs a second time only to recompute distances for the new previous
                // node, so the node changes by at most one per call.
                if (forwardDistance < 0 || steps > 0) {
                    break;
                }
                steps++;
                nodesBack++;
                node = prev;
                if (prev == pathLength - 1) {
                    lapCount--;
                }
            }
            lateralDistance = dx * pathDirZ - dz * pathDirX >> 10;
            lateralOffset = lateralDistance;
            int nodeDx = posX - (path[node * 5 + 0] << 4);
            int nodeDz = posZ - (path[node * 5 + 1] << 4);
            int along = nodeDx * pathDirX + nodeDz * pathDirZ;
            if (node == 1) {
                node = 0;
            }
            if (node > 0) {
                // Progress is the share of the segment covered times 16384, mirrored for the
                // backward walk.
                nodeProgress = (along << 4) / (-forwardDistance + along >> 10);
            } else if (nodeProgress > 0) {
                nodeProgress = nodeProgress * -1;
            }
            if (isPlayer) {
                setTargetHeading(prev, false);
            } else {
                steerBackward(along, prev);
            }
        }
        // On a shortcut, lateralDistance is measured against shortcutPath instead, with the
        // opposite sign to chooseLine's.
        if (onShortcut && shortcutPath != null) {
            activePath = shortcutPath;
            short angle = activePath[node * 5 + 2];
            int dx = posX - (activePath[node * 5 + 0] << 4);
            int dz = posZ - (activePath[node * 5 + 1] << 4);
            lateralDistance = -(dx * (-race.sinLookup(-angle >> 8) >> 4) - dz * (-race.cosLookup(-angle >> 8) >> 4) >> 10);
        }
    }

    /**
     * Forward takes the node's path angle; backward adds half a turn. Both are masked to 16 bits.
     */
    private void setTargetHeading(int index, boolean forward) {
        Car car;
        int value;
        if (forward) {
            car = this;
            value = path[index * 5 + 2];
        } else {
            car = this;
            value = path[index * 5 + 2] + 32768;
        }
        car.targetHeading = value & 0xffff;
    }

    /**
     * AI target heading when walking backwards. It blends the reversed angles of the two nodes
     * behind by progress and look-ahead, and measures the curve from this node to two behind the
     * previous one.
     */
    private void steerBackward(int along, int prev) {
        // Look-ahead grows with forward speed. A negative speed clamps it to the nearest nodes.
        int lookAhead = forwardSpeed * 200 >> 8;
        int nodesAhead = forwardSpeed >> 16;
        int fraction = lookAhead - (nodesAhead << 16);
        if (nodesAhead < 0) {
            nodesAhead = 0;
            fraction = 0;
        }
        int first = node - 1 - nodesAhead;
        int second = node - 2 - nodesAhead;
        if (first < 0) {
            first += pathLength;
        }
        if (second < 0) {
            second += pathLength;
        }
        targetHeading = path[first * 5 + 2] + 32768 & 0xffff;
        int next;
        // The second angle is moved by a full turn when needed, so the blend takes the short way
        // round.
        if ((next = path[second * 5 + 2] + 32768 & 0xffff) - targetHeading > 32768) {
            next -= 65536;
        }
        if (next - targetHeading < -32768) {
            next += 65536;
        }
        // blend runs over 0..16384 as the car crosses the segment, pushed ahead by the look-ahead
        // fraction.
        int blend = (along + (fraction * (-forwardDistance + along) >> 12) << 4) / (-forwardDistance + along >> 10);
        targetHeading += (next - targetHeading) * blend >> 14;
        int before;
        if ((before = prev - 2) < 0) {
            before += pathLength;
        }
        // curve is the angle change wrapped to ±32768. A sharper bend gives a larger |curve|, and
        // aiAccelerate brakes on it.
        curve = (path[node * 5 + 2] & 0xffff) - (path[before * 5 + 2] & 0xffff) & 0xffff;
        Car car;
        int value;
        if (curve > 32768) {
            car = this;
            value = car.curve - 65536;
        } else {
            if (curve >= -32768) {
                return;
            }
            car = this;
            value = car.curve + 65536;
        }
        car.curve = value;
    }

    /**
     * Steps the node forward at most once per call. It records the finish at pathEnd, sets lateral
     * distance and progress, picks the line and steers the player or AI along it.
     */
    private void followPathForward(int dt) {
        int steps = 0;
        if (finishPlace == 0) {
            int next;
            int dx;
            int dz;
            while (true) {
                // Reaching pathEnd takes the next finishing place once; finishPlace then becomes
                // non-zero and later calls skip all of this.
                if ((next = node + 1) >= pathEnd) {
                    race.finishedCount++;
                    finishPlace = race.finishedCount;
                }
                dx = posX - (path[next * 5 + 0] << 4);
                dz = posZ - (path[next * 5 + 1] << 4);
                targetHeading = path[node * 5 + 2] & 0xffff;
                pathDirZ = -race.sinLookup(-targetHeading >> 8) >> 4;
                pathDirX = -race.cosLookup(-targetHeading >> 8) >> 4;
                forwardDistance = dx * pathDirX + dz * pathDirZ;
                int nextAngle = path[next * 5 + 2] & 0xffff;
                int nextDirZ = -race.sinLookup(-nextAngle >> 8) >> 4;
                int nextDirX = -race.cosLookup(-nextAngle >> 8) >> 4;
                // The pass test uses the average of this and the next node's directions, so the
                // crossing line bisects the bend at the next node.
                int averageDirZ = nextDirZ + pathDirZ >> 1;
                int passed;
                if ((passed = dx * (nextDirX + pathDirX >> 1) + dz * averageDirZ) < 0 || steps > 0) {
                    break;
                }
                steps++;
                node = next;
                if (next == 0 && race.phase == 1) {
                    completeLap();
                }
            }
            // Signed sideways distance from the current segment, from the cross product with the
            // path direction.
            lateralDistance = dx * pathDirZ - dz * pathDirX >> 10;
            lateralOffset = lateralDistance;
            // Line choice is skipped in level kinds 2 and 4.
            if (race.levelData.kind != 2 && race.levelData.kind != 4) {
                chooseLine(dt);
            }
            int nodeDx = posX - (path[node * 5 + 0] << 4);
            int nodeDz = posZ - (path[node * 5 + 1] << 4);
            int along = nodeDx * pathDirX + nodeDz * pathDirZ;
            int span;
            Car car;
            int value;
            // A zero span leaves progress at 0 instead of dividing by zero.
            if ((span = -forwardDistance + along >> 10) == 0) {
                car = this;
                value = 0;
            } else {
                car = this;
                value = (along << 4) / span;
            }
            car.nodeProgress = value;
            // The player only gets a target heading. AI cars steer along activePath when one is
            // set.
            if (isPlayer) {
                setTargetHeading(node, true);
            } else if (activePath != null) {
                steerAlongPath(activePath, along, next);
            }
            // activePath lasts only through this update unless the car is on a shortcut.
            if (!onShortcut) {
                activePath = null;
                return;
            }
            return;
        }
    }

    // Picks between the racing line and the alternative line, with hysteresis.
    private void chooseLine(int dt) {
        // On a shortcut the shortcut line is followed and lateralDistance is measured against it.
        if (onShortcut) {
            if (shortcutPath != null) {
                activePath = shortcutPath;
                short angle = activePath[node * 5 + 2];
                int dx = posX - (activePath[node * 5 + 0] << 4);
                int dz = posZ - (activePath[node * 5 + 1] << 4);
                lateralDistance = dx * (-race.sinLookup(-angle >> 8) >> 4) - dz * (-race.cosLookup(-angle >> 8) >> 4) >> 10;
            }
            return;
        }
        Car car;
        short[] line;
        // Switching is considered only for cars whose path is race.pathA; any other path is
        // followed as is.
        if (path == race.pathA) {
            activePath = race.pathB;
            short angle = activePath[node * 5 + 2];
            int dx = posX - (activePath[node * 5 + 0] << 4);
            int dz = posZ - (activePath[node * 5 + 1] << 4);
            int altDistance = dx * (-race.sinLookup(-angle >> 8) >> 4) - dz * (-race.cosLookup(-angle >> 8) >> 4) >> 10;
            lineSwitchTime += dt;
            // The switch margin starts at 300. It drops to 100 after 2000 and to 0 after 4000 of
            // staying on one line, but only while both distances differ by less than 100. Example:
            // lateral 500 and alternative 150 with margin 300 switches, since 150 < 200.
            int margin = 300;
            if (Math.abs(lateralDistance - altDistance) < 100) {
                if (lineSwitchTime > 2000) {
                    margin = 100;
                }
                if (lineSwitchTime > 4000) {
                    margin = 0;
                }
            }
            // On the alternative line, the car returns to pathA only when pathA is closer by the
            // margin; otherwise it keeps pathB's distance.
            if (onAltLine) {
                if (Math.abs(lateralDistance) < Math.abs(altDistance) - margin) {
                    onAltLine = false;
                    activePath = race.pathA;
                    lineSwitchTime = 0;
                    return;
                }
                activePath = race.pathB;
                lateralDistance = altDistance;
                return;
            }
            if (Math.abs(altDistance) < Math.abs(lateralDistance) - margin) {
                onAltLine = true;
                activePath = race.pathB;
                lineSwitchTime = 0;
                lateralDistance = altDistance;
                return;
            }
            car = this;
            line = race.pathA;
        } else {
            car = this;
            line = path;
        }
        car.activePath = line;
    }

    /**
     * AI target heading along a line. In drift mode it aims at a point ahead interpolated between
     * two nodes. Otherwise it blends the two nodes' angles. It also measures the curve to two
     * nodes past the next.
     */
    private void steerAlongPath(short[] line, int along, int next) {
        int lookAhead;
        int nodesAhead;
        int base;
        int shift;
        // Drift look-ahead is in 1/4096 of a node. With driftSpeed 10000, ahead is 3072 + 7812 =
        // 10884: 2 nodes on, fraction 2692.
        if (driftEnabled) {
            int ahead;
            nodesAhead = (ahead = 3072 + (driftSpeed * 200 >> 8)) >> 12;
            lookAhead = ahead;
            base = nodesAhead;
            shift = 12;
        } else {
            int ahead = forwardSpeed * 200 >> 8;
            nodesAhead = forwardSpeed >> 16;
            lookAhead = ahead;
            base = nodesAhead;
            shift = 16;
        }
        int fraction = lookAhead - (base << shift);
        if (nodesAhead < 0) {
            nodesAhead = 0;
            fraction = 0;
        }
        // Look-ahead nodes wrap around the end of the path.
        int first = node + nodesAhead;
        int second = node + 1 + nodesAhead;
        if (first >= pathLength) {
            first -= pathLength;
        }
        if (second >= pathLength) {
            second -= pathLength;
        }
        int nextAngle = 0;
        if (!driftEnabled) {
            // The second angle is moved by a full turn if needed, so the blend takes the short
            // way.
            targetHeading = line[first * 5 + 2] & 0xffff;
            if ((nextAngle = line[second * 5 + 2] & 0xffff) - targetHeading > 32768) {
                nextAngle -= 65536;
            }
            if (nextAngle - targetHeading < -32768) {
                nextAngle += 65536;
            }
        }
        int scaled;
        int offset = (scaled = fraction * (-forwardDistance + along)) >> 12;
        int span;
        // A zero span gives blend 0, so the first node is aimed at.
        int blend = (span = -forwardDistance + along >> 10) == 0 ? 0 : (along + offset << 4) / span;
        Car car;
        int value;
        if (driftEnabled) {
            // The aim point lies between the two look-ahead nodes; fixedAtan2 gives the 24-bit
            // direction to it, shifted to 16 bits.
            int firstX = line[first * 5 + 0] << 4;
            int firstZ = line[first * 5 + 1] << 4;
            int secondX = line[second * 5 + 0] << 4;
            int secondZ = line[second * 5 + 1] << 4;
            int aimX = firstX + ((secondX - firstX) * blend >> 14);
            int aimZ = firstZ + ((secondZ - firstZ) * blend >> 14);
            car = this;
            value = race.fixedAtan2(-(posZ - aimZ), posX - aimX) >> 8;
        } else {
            car = this;
            value = car.targetHeading + ((nextAngle - targetHeading) * blend >> 14);
        }
        car.targetHeading = value;
        int after;
        if ((after = next + 2) >= pathLength) {
            after -= pathLength;
        }
        // curve compares this node's angle with the one two nodes past the next, wrapped to about
        // ±32768.
        curve = (line[node * 5 + 2] & 0xffff) - (line[after * 5 + 2] & 0xffff) & 0xffff;
        Car adjusted;
        int wrapped;
        if (curve > 32768) {
            adjusted = this;
            wrapped = adjusted.curve - 65536;
        } else {
            if (curve >= -32768) {
                return;
            }
            adjusted = this;
            wrapped = adjusted.curve + 65536;
        }
        adjusted.curve = wrapped;
    }

    /**
     * Pursuers and shortcut cars do not count laps. A counted lap resets race.catchUpTime.
     */
    private void completeLap() {
        if (!isPursuer && !onShortcut) {
            lapCount++;
            race.catchUpTime = 0;
        }
    }

    /**
     * Node difference to car 0, wrapped into half a path. With pathLength 200, node 190 and car 0
     * at 5, 185 becomes -15.
     */
    private void updateNodeOffset() {
        if (onShortcut) {
            updateShortcutOffset();
        } else {
            nodeOffset = node - race.racers[0].node;
        }
        Car car;
        int value;
        if (nodeOffset > pathLength >> 1) {
            car = this;
            value = car.nodeOffset - pathLength;
        } else {
            if (nodeOffset >= -pathLength >> 1) {
                return;
            }
            car = this;
            value = car.nodeOffset + pathLength;
        }
        car.nodeOffset = value;
    }

    /**
     * Shortcut nodes carry their main-line node in slot 4, with negative values stored as -n - 1,
     * so -6 means node 5. Offsets to car 0 and to pathA are measured from that node.
     */
    private void updateShortcutOffset() {
        int mainNode;
        if ((mainNode = path[node * 5 + 4]) < 0) {
            mainNode = -mainNode - 1;
        }
        nodeOffset = mainNode - race.racers[0].node;
        short angle = race.pathA[mainNode * 5 + 2];
        int dx = posX - (race.pathA[mainNode * 5 + 0] << 4);
        int dz = posZ - (race.pathA[mainNode * 5 + 1] << 4);
        lateralOffset = dx * (-race.sinLookup(-angle >> 8) >> 4) - dz * (-race.cosLookup(-angle >> 8) >> 4) >> 10;
        nodeProgress = 0;
    }

    /**
     * Flips the path direction and target while facingBackwards or wrongWay, and updates the
     * smoothed forward motion that sets facingBackwards.
     */
    private void updateDirection() {
        if (facingBackwards) {
            pathDirX = -pathDirX;
            pathDirZ = -pathDirZ;
            lateralDistance = -lateralDistance;
            targetHeading += 32768;
            lateralOffset = -lateralOffset;
            // forwardMotion keeps 200/256 of the old value. From 0, a component of -300 gives
            // -16800 >> 8 = -66, which sets facingBackwards.
            forwardMotion = forwardMotion * 200 + (velX * pathDirX + velZ * pathDirZ >> 10) * 56;
            forwardMotion >>= 8;
            if (forwardMotion > 64) {
                facingBackwards = false;
            }
        } else {
            forwardMotion = forwardMotion * 200 + (velX * pathDirX + velZ * pathDirZ >> 10) * 56;
            forwardMotion >>= 8;
            if (forwardMotion < -64) {
                facingBackwards = true;
            }
        }
        // wrongWay flips the same values again, independent of facingBackwards.
        if (wrongWay) {
            pathDirX = -pathDirX;
            pathDirZ = -pathDirZ;
            lateralDistance = -lateralDistance;
            targetHeading += 32768;
        }
        // The target heading is always left in 0..65535.
        targetHeading &= 0xffff;
    }

    /**
     * Player steering on the ground. steering eases toward a speed- and grip-based target for the
     * held direction, yawVel relaxes toward steering, and counterSteer resists sliding. In the
     * air, yaw just decays.
     */
    private void steerPlayer(int dt) {
        if (groundedWheels >= 1) {
            int rate = appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].steerRate;
            // While braking with brakeForce at -(1 << brakeShift), this adds exactly 12 to the
            // steering rate for brakeShift of 4 or more.
            if (brakeForce <= 0) {
                rate += 12 * (-brakeForce >> 4) >> appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].brakeShift - 4;
            }
            int target = playerSteerTarget();
            // Key 4 wins when both steering keys are held. With neither, steering decays toward 0.
            if ((race.heldKeys & 4) != 4 && (race.heldKeys & 0x100000) != 1048576) {
                if ((race.heldKeys & 8) != 8 && (race.heldKeys & 0x400000) != 4194304) {
                    steering = steering * race.interpolateCoarse(-dt * 20) >> 16;
                    coastTime -= dt * 2;
                } else {
                    // Steering harder into an existing turn: positive yawVel raises the key-8
                    // target by twice its value, capped at steerLimit.
                    if (yawVel > 0) {
                        target += yawVel * 2;
                    }
                    if (target > appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].steerLimit) {
                        target = appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].steerLimit;
                    }
                    // Adding the target, decaying, then subtracting it eases steering toward
                    // -target without overshoot.
                    steering += target;
                    steering = steering * race.interpolateCoarse(-dt * rate) >> 16;
                    steering -= target;
                }
            } else {
                if (yawVel < 0) {
                    target -= yawVel * 2;
                }
                if (target > appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].steerLimit) {
                    target = appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].steerLimit;
                }
                steering -= target;
                steering = steering * race.interpolateCoarse(-dt * rate) >> 16;
                steering += target;
            }
            // coastTime is kept within 0..2000.
            if (coastTime > 2000) {
                coastTime = 2000;
            } else if (coastTime < 0) {
                coastTime = 0;
            }
            sideFrictionDivisor = coastTime > 2000 ? 9 : appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].sideFrictionDivisor;
            // yawVel is damped toward 0 around steering, and it also moves 4 × dt closer to 0
            // without crossing it, so the car settles at the steering value.
            yawVel -= steering;
            yawVel = yawVel * race.interpolateCoarse(-dt * appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].yawDamping) >> 16;
            if (yawVel > 0) {
                yawVel -= dt * 4;
                if (yawVel < 0) {
                    yawVel = 0;
                }
            } else {
                yawVel += dt * 4;
                if (yawVel > 0) {
                    yawVel = 0;
                }
            }
            yawVel += steering;
            counterSteer(dt);
            return;
        }
        // Airborne: yaw decays and coasting resets.
        yawVel = yawVel * race.interpolateCoarse(-dt * 8) >> 16;
        coastTime = 0;
    }

    /**
     * Drift steering and throttle. The slip between heading and travel direction shapes the yaw
     * torque and lowers the allowed speed, and the velocity is turned along with the heading. It
     * needs two grounded wheels.
     */
    private void updateDrift(int dt) {
        if (groundedWheels < 2) {
            return;
        }
        GameCanvas.assertTrue(true, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 3592, race);
        int slipAngle = appearance.carManager.driftSetups[appearance.variant.driftSetupIndex].slipAngle;
        int steerGain = appearance.carManager.driftSetups[appearance.variant.driftSetupIndex].steerGain;
        int speedLoss = appearance.carManager.driftSetups[appearance.variant.driftSetupIndex].speedLoss;
        int counterSteer = appearance.carManager.driftSetups[appearance.variant.driftSetupIndex].counterSteer;
        int slipTurn = appearance.carManager.driftSetups[appearance.variant.driftSetupIndex].slipTurn;
        int speedCap = appearance.carManager.driftSetups[appearance.variant.driftSetupIndex].topSpeed;
        int accelRate = appearance.carManager.driftSetups[appearance.variant.driftSetupIndex].accelRate;
        if (this.isPlayer) {
            Car car;
            int input;
            // Neither steering key, or both, gives no input.
            if ((race.heldKeys & 4) != 4 && (race.heldKeys & 0x100000) != 1048576 || (race.heldKeys & 8) != 8 && (race.heldKeys & 0x400000) != 4194304) {
                if ((race.heldKeys & 8) == 8 || (race.heldKeys & 0x400000) == 4194304) {
                    car = this;
                    input = 16384;
                } else if ((race.heldKeys & 4) == 4 || (race.heldKeys & 0x100000) == 1048576) {
                    car = this;
                    input = -16384;
                } else {
                    car = this;
                    input = 0;
                }
            } else {
                car = this;
                input = 0;
            }
            car.driftSteerInput = input;
        }
        int turnRate = 0;
        // Near-zero velocity has no travel direction, so the drift ends here.
        if ((velX >> 8) * (velX >> 8) + (velZ >> 8) * (velZ >> 8) < 2) {
            drifting = false;
            return;
        }
        // travelAngle is the 24-bit direction of motion. slip is heading minus travel, wrapped to
        // ±half a turn.
        int travelAngle = race.fixedAtan2(-velX, -velZ) & 0xffffff;
        int facing;
        int slip;
        int wrapped;
        if ((slip = (facing = heading & 0xffffff) - travelAngle) > 8388608) {
            wrapped = slip - 16777216;
            slip = wrapped;
        } else if (slip < -8388608) {
            wrapped = slip + 16777216;
            slip = wrapped;
        }
        // Past 6291456 (three eighths of a turn) the drift ends after this frame.
        if (Math.abs(slip) > 6291456) {
            drifting = false;
        }
        int slipValue = slip;
        // Inside slipAngle, where limit << 14 reaches a quarter turn at 256, the response follows
        // a sine that reaches full strength at the limit. Past it, -cos of the scaled excess gives
        // half strength, capped at half a turn. Example: slipAngle 64 and slip 524288 give a sine
        // of an eighth of a turn, about 0.71 of full.
        int limit = slipAngle;
        int innerScale = 65536 / limit;
        int outerScale = 65536 / (256 - limit << 2);
        int response;
        if (slipValue > 0) {
            if (slipValue < limit << 14) {
                response = -race.interpolateSin((slipValue >> 8) * innerScale >> 8) >> 0;
            } else {
                int excess;
                int angle;
                if ((angle = ((excess = slipValue - (limit << 14)) >> 8) * outerScale >> 8) > 32768) {
                    angle = 32768;
                }
                response = -race.cosine(angle) >> 1;
            }
        } else {
            int magnitude;
            int value;
            int shift;
            if ((magnitude = -slipValue) < limit << 14) {
                value = -race.interpolateSin((magnitude >> 8) * innerScale >> 8);
                shift = 0;
            } else {
                int excess;
                int angle;
                if ((angle = ((excess = magnitude - (limit << 14)) >> 8) * outerScale >> 8) > 32768) {
                    angle = 32768;
                }
                value = -race.cosine(angle);
                shift = 1;
            }
            int shifted;
            response = -(shifted = value >> shift);
        }
        int steerResponse = response;
        Car steered;
        int current;
        int delta;
        int result;
        // Player drift has two styles. The default adds torque from input and slip response and
        // turns by the square root of slip. Simple steering steers yaw toward the travel direction
        // plus input.
        if (this.isPlayer) {
            if (!race.simpleSteering) {
                // turnRate is ±2√|slip| × slipTurn >> 8. The heading and the velocity both turn by
                // it further down.
                turnRate = ((slip > 0 ? (int) ModelRenderer.fastSqrt(slip) : -(int) ModelRenderer.fastSqrt(-slip)) << 1) * slipTurn >> 8;
                int torque = -(driftSteerInput * counterSteer >> 7) + (steerResponse * steerGain >> 10);
                yawVel += torque * dt >> 5;
                steered = this;
                result = yawVel * race.interpolateFine(-dt * 800) >> 16;
            } else {
                int diff;
                int wrappedDiff;
                if ((diff = facing - travelAngle) > 8388608) {
                    wrappedDiff = diff - 16777216;
                    diff = wrappedDiff;
                } else if (diff < -8388608) {
                    wrappedDiff = diff + 16777216;
                    diff = wrappedDiff;
                }
                int target;
                // Simple steering aims yaw at the wrapped heading-to-travel difference plus input
                // × 650. Damping eases off right after an impact.
                int correction = (-(target = diff + driftSteerInput * 650) >> 8) * 30 >> 8;
                yawVel -= correction;
                int damping = 350 * (1024 - impactDamping) >> 10;
                yawVel = yawVel * race.interpolateFine(-dt * damping) >> 16;
                steered = this;
                current = steered.yawVel;
                delta = correction;
                result = current + delta;
            }
        } else {
            // AI drift: the error between target and travel direction, plus the steer bias,
            // averaged with twice the heading error, minus the slip turn.
            int aim = this.targetHeading;
            int travel = travelAngle >> 8;
            int offset;
            int adjusted;
            if ((offset = this.targetHeading - travel) > 32768) {
                adjusted = aim - 65536;
                aim = adjusted;
            } else if (offset < -32768) {
                adjusted = aim + 65536;
                aim = adjusted;
            }
            scratch[2] = 0;
            avoidTraffic();
            int error = aim + approachSteerBias(dt, scratch[2]) - travel;
            heading &= 0xffffff;
            int headingAim = this.targetHeading;
            int headingOffset;
            int headingAdjusted;
            if ((headingOffset = this.targetHeading - (heading >> 8)) > 32768) {
                headingAdjusted = headingAim - 65536;
                headingAim = headingAdjusted;
            } else if (headingOffset < -32768) {
                headingAdjusted = headingAim + 65536;
                headingAim = headingAdjusted;
            }
            // The heading error counts double before the sum is divided by 4.
            int correction = error + (headingAim - (heading >> 8) << 1) >> 2;
            turnRate = ((slip > 0 ? (int) ModelRenderer.fastSqrt(slip) : -(int) ModelRenderer.fastSqrt(-slip)) << 1) * slipTurn >> 8;
            int steer = correction - turnRate;
            yawVel -= steer;
            yawVel = yawVel * race.interpolateFine(-dt * 400) >> 16;
            steered = this;
            current = steered.yawVel;
            delta = steer;
            result = current + delta;
        }
        steered.yawVel = result;
        Car accelerated;
        int currentVel;
        int axis;
        int amount;
        int newVel;
        // Holding the brake in drift removes dt × 4 of speed along the car's forward axis.
        if (this.isPlayer && ((race.heldKeys & 2) == 2 || (race.heldKeys & 0x1000000) == 16777216)) {
            int brake = dt * 4;
            velX -= forwardX * brake >> 14;
            accelerated = this;
            currentVel = accelerated.velZ;
            axis = this.forwardZ;
            amount = brake;
            newVel = currentVel - (axis * amount >> 14);
        } else {
            // Nitro can start only after 4000 of race time, when it is ready and the key is held.
            if (race.raceTime > 4000 && this.isPlayer && nitroState == 0 && ((race.heldKeys & 0x100) == 256 || (race.heldKeys & 0x200000) == 2097152)) {
                nitroTime = nitroDuration;
                nitroState = 1;
            }
            // The speed along travel becomes driftSpeed.
            int dirX = -race.interpolateSin(travelAngle >> 8);
            int dirZ = -race.cosine(travelAngle >> 8);
            int along = dirX * velX + dirZ * velZ >> 14;
            driftSpeed = along;
            int cap = this.targetSpeed;
            if (!this.isPlayer) {
                cap = rubberBandSpeed();
            }
            int reduced;
            // The allowed speed drops with slip: cap 14000, speedLoss 64 and slip 2097152 give
            // 14000 - 8192 × 3500 >> 14 = 12250. Twice the bounce is then removed, and the result
            // is clamped to 1000 and the setup's topSpeed.
            int allowed = (reduced = cap - (Math.abs(slip >> 8) * (cap * speedLoss >> 8) >> 14)) - bounceVelocity * 2;
            int ceiling = speedCap;
            int bound;
            if (allowed < 1000) {
                bound = 1000;
                allowed = bound;
            } else if (allowed > ceiling) {
                bound = ceiling;
                allowed = bound;
            }
            int rate = accelRate;
            if (along < allowed) {
                // Below the allowed speed, speed eases toward it. The whole velocity vector is
                // scaled, so direction is kept.
                int newSpeed = allowed + (race.interpolateFine(-(dt * rate) >> 4) * (along - allowed) >> 16);
                // Nitro raises the target by 3000 only for this easing, then restores it.
                if (nitroState == 1) {
                    this.targetSpeed += 3000;
                    int excess;
                    int decayed;
                    newSpeed = (decayed = (excess = newSpeed - this.targetSpeed) * race.interpolateCoarse(-(dt * (acceleration + 300)) >> 8) >> 16) + this.targetSpeed;
                    this.targetSpeed -= 3000;
                }
                velX = velX * newSpeed / along;
                accelerated = this;
                newVel = velZ * newSpeed / along;
            } else {
                // At or above the allowed speed, dt × 2 is removed along travel.
                int brake = dt * 2;
                velX -= dirX * brake >> 14;
                accelerated = this;
                currentVel = accelerated.velZ;
                axis = dirZ;
                amount = brake;
                newVel = currentVel - (axis * amount >> 14);
            }
        }
        accelerated.velZ = newVel;
        // The velocity turns by the same angle as the heading, reduced right after an impact, so
        // the slide keeps its shape.
        int turnStep = turnRate * dt >> 8;
        heading += turnRate * dt;
        heading &= 0xffffff;
        int rotation = turnStep * (1024 - impactDamping) >> 10;
        int oldVelX = velX;
        velX = velX * race.cosine(rotation) + velZ * race.interpolateSin(rotation) >> 14;
        velZ = -oldVelX * race.interpolateSin(rotation) + velZ * race.cosine(rotation) >> 14;
    }

    /**
     * AI steering on the ground after 4000 of race time, except in mode 4. Aim is the target
     * heading pulled back toward the line, plus pursuit or avoidance bias, then clamped. yawVel
     * relaxes toward the error, and a counter-steer resists sliding.
     */
    private void steerAi(int dt) {
        if (groundedWheels >= 2 && aiMode != 4 && race.raceTime > 4000) {
            int aim = this.targetHeading;
            // Pursuer modes 3 and 2 aim a quarter turn to one side or the other.
            if (isPursuer) {
                int adjusted;
                if (aiMode == 3) {
                    adjusted = aim + 16384;
                    aim = adjusted;
                } else if (aiMode == 2) {
                    adjusted = aim - 16384;
                    aim = adjusted;
                }
            }
            heading &= 0xffffff;
            int offset;
            int wrapped;
            // The offset of target from heading is wrapped to the short way; aim takes the same
            // full-turn shift.
            if ((offset = this.targetHeading - (heading >> 8)) > 32768) {
                wrapped = aim - 65536;
                aim = wrapped;
            } else if (offset < -32768) {
                wrapped = aim + 65536;
                aim = wrapped;
            }
            // The steer limit falls with speed; see maxSteer.
            int limit = maxSteer(offset);
            int correction;
            int bound;
            // The pull back to the line is four times lateralDistance, within the steer limit,
            // reversed while reversing.
            if ((correction = lateralDistance << 2) > limit) {
                bound = limit;
                correction = bound;
            } else if (correction < -limit) {
                bound = -limit;
                correction = bound;
            }
            if (reverseTimer > 0) {
                correction = -correction;
            }
            // No line correction at node 0.
            if (node > 0) {
                aim -= correction;
            }
            if (isPursuer) {
                scratch[0] = aim;
                scratch[1] = offset;
                scratch[2] = 0;
                applyPursuit();
                aim = scratch[0];
            } else {
                scratch[2] = 0;
                if (!specialMode) {
                    avoidTraffic();
                }
            }
            int biased;
            int error;
            int clamped;
            // The final error is clamped to the same limit, so bias cannot exceed it.
            if ((error = (biased = aim + approachSteerBias(dt, scratch[2])) - (heading >> 8)) > limit) {
                clamped = limit;
                error = clamped;
            } else if (error < -limit) {
                clamped = -limit;
                error = clamped;
            }
            // A pursuer sliding sideways faster than 2/3 of its forward speed enters mode 8. There
            // yaw only decays for 2000 before mode 0 resumes.
            if (isPursuer && aiMode != 8 && Math.abs(lateralSpeed) * 3 > Math.abs(forwardSpeed) << 1) {
                aiMode = 8;
                aiModeTime = 0;
            }
            Car car;
            int value;
            if (isPursuer && aiMode == 8) {
                if (aiModeTime > 2000) {
                    aiMode = 0;
                    aiModeTime = 0;
                }
                car = this;
                value = yawVel * race.interpolateCoarse(-dt * 8) >> 16;
            } else {
                // yawVel is damped toward 0 around the error and nudged 4 × dt toward 0, so it
                // settles at the error.
                yawVel -= error;
                yawVel = yawVel * race.interpolateCoarse(-dt * 75) >> 16;
                if (yawVel > 0) {
                    yawVel -= dt * 4;
                    if (yawVel < 0) {
                        yawVel = 0;
                    }
                } else {
                    yawVel += dt * 4;
                    if (yawVel > 0) {
                        yawVel = 0;
                    }
                }
                car = this;
                value = car.yawVel + error;
            }
            car.yawVel = value;
            aiCounterSteer(dt);
            return;
        }
        // Without steering, yaw decays.
        yawVel = yawVel * race.interpolateCoarse(-dt * 8) >> 16;
    }

    // Reads aim, offset and bias from scratch and writes them back adjusted for the chase mode.
    private void applyPursuit() {
        int aim = scratch[0];
        int offset = scratch[1];
        int bias = scratch[2];
        Car car;
        int value;
        // Mode 7 aims straight at car 0 and clears the bias.
        if (aiMode == 7) {
            int dx = race.racers[0].posX - posX;
            int dz = race.racers[0].posZ - posZ;
            targetHeading = (race.fixedAtan2(-dx, -dz) & 0xffffff) >> 8;
            aim = targetHeading;
            int wrapped;
            if ((offset = targetHeading - (heading >> 8)) > 32768) {
                wrapped = aim - 65536;
                aim = wrapped;
            } else if (offset < -32768) {
                wrapped = aim + 65536;
                aim = wrapped;
            }
            car = this;
            value = 0;
            car.steerBias = value;
        } else if (!wrongWay) {
            int base;
            // Mode 5 steers toward twice the lateral gap to car 0, within ±pursuitBiasLimit.
            if (aiMode != 0 && aiMode != 6) {
                if (aiMode != 5) {
                    scratch[0] = aim;
                    scratch[1] = offset;
                    scratch[2] = bias;
                    return;
                }
                int cap;
                if ((bias = race.racers[0].lateralOffset - lateralOffset << 1) > race.pursuitBiasLimit) {
                    cap = race.pursuitBiasLimit;
                    bias = cap;
                } else if (bias < -race.pursuitBiasLimit) {
                    cap = -race.pursuitBiasLimit;
                    bias = cap;
                }
                base = aim;
            } else {
                // Modes 0 and 6 act only when distanceToPlayer is below -90, meaning this car is
                // more than 90/256 of a node ahead of car 0.
                int gap;
                if ((gap = distanceToPlayer()) >= -90) {
                    scratch[0] = aim;
                    scratch[1] = offset;
                    scratch[2] = bias;
                    return;
                }
                // Mode 0 aims half the clamped lateral gap toward car 0 and leaves steerBias
                // alone.
                if (aiMode != 6) {
                    int cap;
                    if ((bias = race.racers[0].lateralOffset - lateralOffset) > race.pursuitBiasLimit) {
                        cap = race.pursuitBiasLimit;
                        bias = cap;
                    } else if (bias < -race.pursuitBiasLimit) {
                        cap = -race.pursuitBiasLimit;
                        bias = cap;
                    }
                    aim += bias / 2;
                    scratch[0] = aim;
                    scratch[1] = offset;
                    scratch[2] = bias;
                    return;
                }
                // Mode 6 uses twice the lateral gap within a cap that shrinks as the gap closes.
                bias = race.racers[0].lateralOffset - lateralOffset << 1;
                int cap;
                // In mode 6 the allowed bias shrinks as the gap closes. pursuitBiasLimit 1000 at gap
                // -200 gives 950, and it never drops below 0.
                if ((cap = race.pursuitBiasLimit + (gap >> 2)) < 0) {
                    cap = 0;
                }
                int clamped;
                if (bias > cap) {
                    clamped = cap;
                    bias = clamped;
                } else if (bias < -cap) {
                    clamped = -cap;
                    bias = clamped;
                }
                base = aim;
            }
            aim = base + bias;
            car = this;
            value = bias;
            car.steerBias = value;
        }
        scratch[0] = aim;
        scratch[1] = offset;
        scratch[2] = bias;
    }

    /**
     * Player steering target. In drift mode it is a fixed 5120 scaled by speed. Otherwise it falls
     * with speed and scales with grip, and braking adds half.
     */
    private int playerSteerTarget() {
        // Both targets ramp in with speed: forwardSpeed / 4, clamped to ±256, reaches full at
        // 1024.
        if (driftEnabled) {
            int scaled;
            int bound;
            if ((scaled = forwardSpeed >> 2) > 256) {
                bound = 256;
                scaled = bound;
            } else if (scaled < -256) {
                bound = -256;
                scaled = bound;
            }
            return 5120 * scaled >> 8;
        }
        int base;
        int target;
        // The steering target falls with speed: 4312 at rest and 2593 at speed 10000. It is then
        // scaled by grip/64 and capped at the standard setup's steerLimit.
        if ((target = (base = 1104000 - Math.abs(forwardSpeed) * 44 >> 8) * grip >> 6) > appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].steerLimit) {
            target = appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].steerLimit;
        }
        int scaled;
        int bound;
        if ((scaled = forwardSpeed >> 2) > 256) {
            bound = 256;
            scaled = bound;
        } else if (scaled < -256) {
            bound = -256;
            scaled = bound;
        }
        int result = target * scaled >> 8;
        // With brakeForce at -(1 << brakeShift), braking adds half the result: 3443 becomes 5164
        // before the steerLimit cap.
        if (brakeForce <= 0 && (result += result * (-brakeForce >> 4) >> appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].brakeShift - 3)
                > appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].steerLimit) {
            result = appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].steerLimit;
        }
        return result;
    }

    /**
     * Largest AI heading error allowed. It falls with speed, from 4312 at rest to 1906 at
     * forwardSpeed 14000, and ramps in below speed 1024: at 512 it is 4224 × 128 >> 8 = 2112.
     */
    private int maxSteer(int offset) {
        int limit;
        if ((limit = 1104000 - Math.abs(forwardSpeed) * 44 >> 8) > 16384) {
            limit = 16384;
        }
        // Braking raises the limit by 1/512, never past 16384.
        if (braking) {
            limit += limit >> 9;
        }
        if (limit > 16384) {
            limit = 16384;
        }
        // A pursuer whose target is more than half a turn off gets three times the limit, capped
        // at 16384.
        if (isPursuer && Math.abs(offset) > 32768 && (limit *= 3) > 16384) {
            limit = 16384;
        }
        int scale;
        if ((scale = Math.abs(forwardSpeed >> 2)) > 256) {
            scale = 256;
        }
        return limit * scale >> 8;
    }

    /**
     * Counter-steer that resists sideways sliding. amount is lateralSpeed × 80 >> 8 within
     * steerLimit. Example: lateral 1000 at dt 16 gives 312, then 312 × 16 × 20 >> 11 = 48 off
     * yawVel normally, and 243 in drift mode with factor 100.
     */
    private void counterSteer(int dt) {
        if (driftEnabled && reversing) {
            return;
        }
        int amount;
        int max;
        if ((amount = lateralSpeed * 80 >> 8) > appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].steerLimit) {
            max = appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].steerLimit;
            amount = max;
        } else if (amount < -appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].steerLimit) {
            max = -appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].steerLimit;
            amount = max;
        }
        Car car;
        int current;
        int scaled;
        int factor;
        // In drift mode there is no counter-steer while braking or reversing, and impacts do not
        // reduce it.
        if (driftEnabled) {
            if ((race.heldKeys & 2) == 2 || (race.heldKeys & 0x1000000) == 16777216) {
                return;
            }
            car = this;
            current = car.yawVel;
            scaled = amount * dt;
            factor = 100;
        } else {
            int damped = amount * (1024 - impactDamping) >> 10;
            car = this;
            current = car.yawVel;
            scaled = damped * dt;
            factor = 20;
        }
        car.yawVel = current - (scaled * factor >> 11);
    }

    // Steers away from the player when close and around the car ahead; result goes to scratch[2].
    private void avoidTraffic() {
        // After 8000 of race time, within about 141 path units of car 0 (squared 20000), steerBias
        // is set at ±5000 away from car 0's side, scaled by closeness: distance 5000 gives 3750.
        // scratch[2] is left as it was.
        if (race.raceTime > 8000) {
            int dx = race.racers[0].posX - posX >> 4;
            int dz = race.racers[0].posZ - posZ >> 4;
            int distance;
            if ((distance = dx * dx + dz * dz) < 20000) {
                int side;
                Car car;
                int value;
                if ((side = race.racers[0].lateralOffset - lateralOffset) < 0) {
                    car = this;
                    value = 5000;
                } else {
                    car = this;
                    value = -5000;
                }
                car.steerBias = value;
                steerBias = steerBias * (20000 - distance) / 20000;
                return;
            }
        }
        // Shortcut cars do no further avoidance.
        if (onShortcut) {
            return;
        }
        int bias = scratch[2];
        int range = 750;
        if (onShortcut) {
            range = 600;
        }
        if (findCarAhead(range)) {
            int index = scratch[0];
            int offset = scratch[1];
            int gap = scratch[2];
            Car other;
            Car car;
            int value;
            // For normal cars ahead within gap 200, steer 1100 away from their side, halved under
            // 90. steerBias is set directly too.
            if (!(other = race.allCars[index]).isPursuer && !other.onShortcut) {
                if (gap < 200) {
                    bias = offset > 0 ? -1100 : 1100;
                    if (gap < 90) {
                        bias >>= 1;
                    }
                    car = this;
                    value = bias;
                    car.steerBias = value;
                }
            } else if (gap < 300) {
                // Pursuers and shortcut cars ahead within 300 are swerved around harder: 3500, or
                // 5000 when closing by more than 5000 or when the other car is slower than 1000.
                int swerve = 3500;
                if (speed - other.speed > 5000 || other.speed < 1000) {
                    swerve = 5000;
                }
                if (swerve == 0) {
                    car = this;
                    value = 0;
                } else {
                    // The bias is the swerve less how far the car is already offset, zero if
                    // already clear. Offset 1000 with swerve 3500 gives -2500, and offset 4000
                    // gives 0.
                    if (offset > 0 ? (bias = -swerve + offset) > 0 : (bias = swerve + offset) < 0) {
                        bias = 0;
                    }
                    int bound;
                    if (bias > 5000) {
                        bound = 5000;
                        bias = bound;
                    } else if (bias < -5000) {
                        bound = -5000;
                        bias = bound;
                    }
                    car = this;
                    value = bias;
                }
                car.steerBias = value;
            }
        }
        scratch[2] = bias;
    }

    // On success scratch holds the car's ranking index, lateral offset and gap.
    private boolean findCarAhead(int range) {
        // First checks cars ranked ahead (lower index) on the same node, less than 400 ahead by
        // progress. Then checks cars ranked behind, stopping at the first intact car more than one
        // node on. Gaps are in 1/256 of a node: next node with progress 8192 behind gives 256 -
        // 128 = 128.
        int matches = 0;
        for (int index = rank - 1; index >= 0; index--) {
            Car other;
            int nodeGap;
            int gap;
            int offset;
            if (!(other = race.allCars[index]).wrecked && (nodeGap = other.node - node) == 0 && (gap = other.nodeProgress - nodeProgress >> 6) > 0 && gap < 400
                    && Math.abs(offset = other.lateralOffset - lateralOffset) < range) {
                scratch[0] = index;
                scratch[1] = offset;
                scratch[2] = gap;
                return true;
            }
        }
        for (int index = rank + 1; index < 11; index++) {
            Car other;
            if (!(other = race.allCars[index]).wrecked) {
                int nodeGap;
                if ((nodeGap = other.node - node) > 1) {
                    return false;
                }
                int gap;
                int offset;
                if ((gap = (nodeGap << 8) + (other.nodeProgress - nodeProgress >> 6)) > 10 && gap < 400 && Math.abs(offset = other.lateralOffset - lateralOffset) < range) {
                    scratch[0] = index;
                    scratch[1] = offset;
                    scratch[2] = gap;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gap to car 0 in 1/256 of a node, with the node difference wrapped the short way round. With
     * pathLength 200, car 0 at 2 and this car at 198, -196 becomes 4, giving 1024 plus the
     * progress difference.
     */
    private int distanceToPlayer() {
        int nodeGap;
        int wrapped;
        if ((nodeGap = race.racers[0].node - node) < -pathLength >> 1) {
            wrapped = nodeGap + pathLength;
            nodeGap = wrapped;
        } else if (nodeGap > pathLength >> 1) {
            wrapped = nodeGap - pathLength;
            nodeGap = wrapped;
        }
        return (nodeGap << 8) + (race.racers[0].nodeProgress - nodeProgress >> 6);
    }

    /**
     * Moves steerBias toward the target by 2 × dt per call without passing it. At dt 16 that is 32
     * per frame, so 0 to 5000 takes 157 frames.
     */
    private int approachSteerBias(int dt, int target) {
        if (this.steerBias < target) {
            this.steerBias += dt << 1;
            if (this.steerBias > target) {
                this.steerBias = target;
            }
        } else if (this.steerBias > target) {
            this.steerBias -= dt << 1;
            if (this.steerBias < target) {
                this.steerBias = target;
            }
        }
        return this.steerBias;
    }

    /**
     * AI counter-steer: like counterSteer with a fixed ±16384 limit and factor 20, reduced after
     * impacts.
     */
    private void aiCounterSteer(int dt) {
        int amount;
        int bound;
        if ((amount = lateralSpeed * 80 >> 8) > 16384) {
            bound = 16384;
            amount = bound;
        } else if (amount < -16384) {
            bound = -16384;
            amount = bound;
        }
        int damped = amount * (1024 - impactDamping) >> 10;
        yawVel -= damped * dt * 20 >> 11;
    }

    /**
     * Reads the player's keys, then accelerates, brakes or reverses along the forward axis, and
     * finally applies grip across the front wheels.
     */
    private void applyPlayerThrottle(int dt) {
        braking = false;
        reversing = false;
        // With no brake key, the nitro key starts nitro when it is ready after 4000 of race time.
        // Otherwise the brake timer runs down, and in phase 1 brakeForce goes positive so the
        // accelerate branch runs.
        if ((race.heldKeys & 2) != 2 && (race.heldKeys & 0x1000000) != 16777216) {
            if ((race.heldKeys & 0x100) != 256 && (race.heldKeys & 0x200000) != 2097152) {
                if (brakeTimer > 0) {
                    brakeTimer -= dt;
                }
                if (race.phase == 1) {
                    brakeForce = 500000000;
                }
            } else if (race.raceTime > 4000 && !specialMode && nitroState == 0) {
                nitroTime = nitroDuration;
                nitroState = 1;
            }
        } else {
            // Holding the brake sets brakeForce to -(1 << brakeShift), which makes the braking
            // rate below exactly dt × 4.
            brakeForce = -(1 << appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].brakeShift);
            braking = true;
            brakeTimer += dt;
        }
        throttle: {
            Car car;
            int value;
            velocity: {
                int current;
                int axis;
                int amount;
                push: {
                    int step;
                    Car pushed;
                    if (brakeForce <= 0 && nitroState != 1) {
                        // Braking below forward speed 64 reverses instead, easing toward
                        // -reverseSpeed. Any change is forced negative, so it only pushes
                        // backwards.
                        if (braking && this.forwardSpeed < 64) {
                            int forward;
                            int shifted;
                            int decayed;
                            int restored;
                            int change;
                            if ((change = (restored = (decayed = (shifted = (forward = this.forwardSpeed) + appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].reverseSpeed)
                                    * race.interpolateCoarse(-dt >> 1) >> 16) - appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].reverseSpeed) - this.forwardSpeed) > 0) {
                                change *= -1;
                            }
                            velX += forwardX * change >> 14;
                            velZ += this.forwardZ * change >> 14;
                            reversing = true;
                            braking = false;
                            break throttle;
                        }
                        // Braking while moving forward removes dt × 4 (64 at dt 16) and never goes
                        // below zero.
                        if (this.forwardSpeed > 0) {
                            int rate;
                            int brake;
                            if ((brake = (rate = dt * 4) * -brakeForce >> appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].brakeShift) > this.forwardSpeed) {
                                brake = this.forwardSpeed;
                            }
                            velX -= forwardX * brake >> 14;
                            car = this;
                            value = car.velZ - (this.forwardZ * brake >> 14);
                            break velocity;
                        }
                        // Rolling backwards with brakeForce at or below zero is pushed back toward
                        // 0 at the same rate.
                        if (this.forwardSpeed >= 0) {
                            break throttle;
                        }
                        int rate;
                        if ((step = (rate = dt * 4) * -brakeForce >> appearance.carManager.standardSetups[appearance.variant.standardSetupIndex].brakeShift) > -this.forwardSpeed) {
                            step = -this.forwardSpeed;
                        }
                        pushed = this;
                    } else {
                        // Accelerating: speed eases toward targetSpeed, or toward targetSpeed +
                        // 3000 with nitro. The share closed per step comes from
                        // race.interpolateCoarse of -(dt × acceleration) >> 8.
                        if (this.forwardSpeed > -16) {
                            int forward = this.forwardSpeed;
                            int newSpeed;
                            if (nitroState == 1) {
                                targetSpeed += 3000;
                                int excess;
                                int decayed;
                                newSpeed = (decayed = (excess = forward - targetSpeed) * race.interpolateCoarse(-(dt * (acceleration + 300)) >> 8) >> 16) + targetSpeed;
                                targetSpeed -= 3000;
                            } else {
                                int excess;
                                int decayed;
                                newSpeed = (decayed = (excess = forward - targetSpeed) * race.interpolateCoarse(-(dt * acceleration) >> 8) >> 16) + targetSpeed;
                            }
                            velX += forwardX * (newSpeed - this.forwardSpeed) >> 14;
                            car = this;
                            current = car.velZ;
                            axis = this.forwardZ;
                            amount = newSpeed - this.forwardSpeed;
                            break push;
                        }
                        // Rolling backwards faster than 16 while accelerating is pushed back
                        // toward 0 by dt × 4.
                        if ((step = dt * 4) > -this.forwardSpeed) {
                            step = -this.forwardSpeed;
                        }
                        pushed = this;
                    }
                    pushed.velX += forwardX * step >> 14;
                    car = this;
                    current = car.velZ;
                    axis = this.forwardZ;
                    amount = step;
                }
                value = current + (axis * amount >> 14);
            }
            car.velZ = value;
        }
        int sideSpeed;
        Car slowed;
        int newVel;
        // sideSpeed is velocity across the front wheels; grip removes it in the direction opposite
        // to its sign.
        if ((sideSpeed = velX * wheelSideX + velZ * wheelSideZ >> 14) > 0) {
            int friction;
            // Side friction is dt × grip / sideFrictionDivisor and is capped at the side speed so it
            // never flips the slide. sideFrictionDivisor must be nonzero; steerPlayer sets it and reset
            // leaves it at 0.
            if ((friction = dt * grip / sideFrictionDivisor) > sideSpeed) {
                friction = sideSpeed;
            }
            velX -= wheelSideX * friction >> 14;
            slowed = this;
            newVel = slowed.velZ - (wheelSideZ * friction >> 14);
        } else {
            if (sideSpeed >= 0) {
                return;
            }
            int friction;
            if ((friction = dt * grip / sideFrictionDivisor) > -sideSpeed) {
                friction = -sideSpeed;
            }
            velX += wheelSideX * friction >> 14;
            slowed = this;
            newVel = slowed.velZ + (wheelSideZ * friction >> 14);
        }
        slowed.velZ = newVel;
    }

    /**
     * In drift mode the throttle is handled in updateDrift; this only sets the brake flag from the
     * keys.
     */
    private void updateDriftBrake() {
        braking = false;
        reversing = false;
        if ((race.heldKeys & 2) != 2 && (race.heldKeys & 0x1000000) != 16777216) {
            return;
        }
        braking = true;
    }

    /**
     * Maps displaySpeed into five bands split at 25, 50, 75 and 95; speed 0 gives level 0.
     */
    private void updateSpeedLevel() {
        int shown;
        Car car;
        int level;
        if ((shown = displaySpeed()) > 0 && shown < 25) {
            car = this;
            level = 1;
        } else if (shown > 25 && shown < 50) {
            car = this;
            level = 2;
        } else if (shown > 50 && shown < 75) {
            car = this;
            level = 3;
        } else if (shown > 75 && shown < 95) {
            car = this;
            level = 4;
        } else if (shown > 95) {
            car = this;
            level = 5;
        } else {
            car = this;
            level = 0;
        }
        car.speedLevel = level;
        shownSpeedLevel = speedLevel;
    }

    /**
     * AI throttle. It sets braking from timers, finish and mode, measures the lap-aware gap to car
     * 0, then accelerates or brakes and applies grip.
     */
    private void applyAiThrottle(int dt) {
        if (brakeTimer > 0) {
            brakeTimer -= dt;
        } else {
            braking = false;
        }
        if (race.levelData.kind != 5) {
            braking = aiBraking;
        }
        // A finished car only brakes.
        if (finishPlace != 0) {
            applyBrake(dt);
            return;
        }
        // Modes 2 and 3 brake and fall back to 0 after 3000; modes 4 and 9 always brake.
        if (aiMode == 2 || aiMode == 3) {
            if (aiModeTime > 3000) {
                aiMode = 0;
            }
            braking = true;
        }
        if (aiMode == 4 || aiMode == 9) {
            braking = true;
        }
        Car car;
        int total;
        int own;
        // The gap counts laps: car 0 on lap 2 at node 10 and this car on lap 1 at node 190, with
        // pathLength 200, gives 10 + 400 - 190 - 200 = 20. wrongWay reverses the node direction.
        if (wrongWay) {
            car = this;
            total = -race.racers[0].node + (race.racers[0].lapCount + 1) * pathLength - -node;
            own = lapCount + 1;
        } else {
            car = this;
            total = race.racers[0].node + race.racers[0].lapCount * pathLength - node;
            own = lapCount;
        }
        car.gapToPlayer = total - own * pathLength;
        // In special mode, slot 0 does not accelerate while race.maxSpeed is under 100.
        if (!braking && (slot != 0 || !specialMode || race.maxSpeed >= 100)) {
            aiAccelerate(dt);
        }
        if (braking) {
            applyBrake(dt);
        }
        int sideSpeed;
        Car slowed;
        int newVel;
        // AI grip removes dt × grip >> 3 of sideways speed, 170 at dt 16 with grip 85, never more
        // than there is.
        if ((sideSpeed = velX * wheelSideX + velZ * wheelSideZ >> 14) > 0) {
            int friction;
            if ((friction = dt * grip >> 3) > sideSpeed) {
                friction = sideSpeed;
            }
            velX -= wheelSideX * friction >> 14;
            slowed = this;
            newVel = slowed.velZ - (wheelSideZ * friction >> 14);
        } else {
            int friction;
            if ((friction = dt * grip >> 3) > -sideSpeed) {
                friction = -sideSpeed;
            }
            velX += wheelSideX * friction >> 14;
            slowed = this;
            newVel = slowed.velZ + (wheelSideZ * friction >> 14);
        }
        slowed.velZ = newVel;
    }

    /**
     * In AI drift mode only the brake flag and the node gap to car 0 (without laps) are set;
     * updateDrift does the rest.
     */
    private void updateAiDriftGap() {
        braking = aiBraking;
        if (finishPlace != 0) {
            braking = true;
        }
        Car car;
        int playerNode;
        int own;
        if (wrongWay) {
            car = this;
            playerNode = -race.racers[0].node;
            own = -node;
        } else {
            car = this;
            playerNode = race.racers[0].node;
            own = node;
        }
        car.gapToPlayer = playerNode - own;
    }

    // Target speed adjusted by the gap to the player.
    private int rubberBandSpeed() {
        int limit = this.targetSpeed;
        int bonus = 0;
        int value;
        if (gapToPlayer > 0) {
            // Behind by at least catchUpGap nodes, the boost is catchUpBoost × 256: 10 gives
            // +2560.
            if (gapToPlayer >= race.catchUpGap) {
                value = race.catchUpBoost << 8;
                bonus = value;
            }
        } else if (gapToPlayer < 0) {
            // The AI gets a full catch-up boost once catchUpGap behind. Ahead of car 0 it loses
            // leadSlowdown × 256, or that divided by the nodes left to leadSlowRange: amount 10,
            // nodes 20, gap -15 gives -512. The result is floored at 6400.
            value = gapToPlayer <= -race.leadSlowRange ? -(race.leadSlowdown << 8) : -(race.leadSlowdown << 8) / (race.leadSlowRange + gapToPlayer);
            bonus = value;
        }
        int result;
        if ((result = limit + bonus) < 6400) {
            result = 6400;
        }
        return result;
    }

    /**
     * AI speed control. It reverses out when stuck, sets a rubber-band limit from the gap to car 0
     * and slot, brakes for curves, and eases forward speed toward the limit.
     */
    private void aiAccelerate(int dt) {
        // The stuck check runs only after the timer has run down to -4000, so reversals are at
        // least 4000 apart. Stuck means averageSpeed under targetSpeed / 32, which is 437 for
        // 14000.
        reverseTimer -= dt;
        if (reverseTimer < -4000) {
            reverseTimer = -4000;
            if (averageSpeed < this.targetSpeed >> 5) {
                reverseTimer = 1500;
                if (isPursuer) {
                    reverseTimer += 1500;
                }
            }
        }
        // Reversing eases speed toward -15000. Pursuers and shortcut cars reverse only when
        // gapToPlayer is over 2.
        if (reverseTimer > 0 && (!isPursuer && !onShortcut || gapToPlayer > 2)) {
            int forward;
            int shifted;
            int decayed;
            int newSpeed = (decayed = (shifted = (forward = this.forwardSpeed) + 15000) * race.interpolateCoarse(-dt >> 1) >> 16) - 15000;
            velX += forwardX * (newSpeed - this.forwardSpeed) >> 14;
            velZ += forwardZ * (newSpeed - this.forwardSpeed) >> 14;
            return;
        }
        if (this.forwardSpeed > -64) {
            int limit = this.targetSpeed;
            if (!onShortcut) {
                int adjusted;
                if (driftEnabled) {
                    adjusted = rubberBandSpeed();
                    limit = adjusted;
                } else {
                    // Same rubber band as rubberBandSpeed, skipped entirely in special mode.
                    int bonus = 0;
                    if (!specialMode) {
                        int value;
                        if (gapToPlayer > 0) {
                            if (gapToPlayer >= race.catchUpGap) {
                                value = race.catchUpBoost << 8;
                                bonus = value;
                            }
                        } else if (gapToPlayer < 0) {
                            value = gapToPlayer <= -race.leadSlowRange ? -(race.leadSlowdown << 8) : -(race.leadSlowdown << 8) / (race.leadSlowRange + gapToPlayer);
                            bonus = value;
                        }
                    }
                    if (!specialMode) {
                        limit += bonus;
                    }
                    if (limit < 6400) {
                        adjusted = 6400;
                        limit = adjusted;
                    }
                }
                if (isPursuer) {
                    updatePursuit(limit);
                } else if (!specialMode) {
                    // Slots spread the field: slot 3 loses 2 × 14000 / 8 = 3500, and slot 0 gains
                    // 1750.
                    limit -= (slot - 1) * (this.targetSpeed >> 3);
                }
            }
            // Brakes when speed × |curve| / 256 passes 512000. A curve of 8192 brakes above speed
            // 16000. brakeTimer then keeps the easing branch active for 1000.
            if (braking || this.forwardSpeed * (Math.abs(curve) >> 8) > 512000) {
                braking = true;
                brakeTimer = 1000;
                return;
            }
            // Special-mode nitro eases toward the limit plus 3000.
            if (nitroState == 1 && specialMode) {
                int accel = acceleration;
                int forward = this.forwardSpeed;
                int boosted = limit + 3000;
                int excess;
                int decayed;
                int newSpeed = (decayed = (excess = forward - boosted) * race.interpolateCoarse(-(dt * accel + 300) >> 8) >> 16) + boosted;
                velX += forwardX * (newSpeed - this.forwardSpeed) >> 14;
                velZ += forwardZ * (newSpeed - this.forwardSpeed) >> 14;
                return;
            }
            // Below the limit, or during brakeTimer, speed eases toward the limit at the
            // acceleration rate.
            if (this.forwardSpeed < limit || brakeTimer > 0) {
                int accel = acceleration;
                int forward;
                int excess;
                int decayed;
                int newSpeed = (decayed = (excess = (forward = this.forwardSpeed) - limit) * race.interpolateCoarse(-(dt * accel) >> 8) >> 16) + limit;
                velX += forwardX * (newSpeed - this.forwardSpeed) >> 14;
                velZ += forwardZ * (newSpeed - this.forwardSpeed) >> 14;
                return;
            }
            // Above the limit, the easing is 24 times slower.
            if (this.forwardSpeed > limit) {
                int accel = acceleration;
                int forward;
                int excess;
                int decayed;
                int newSpeed = (decayed = (excess = (forward = this.forwardSpeed) - limit) * race.interpolateCoarse(-(dt * accel) / 24) >> 16) + limit;
                velX += forwardX * (newSpeed - this.forwardSpeed) >> 14;
                velZ += forwardZ * (newSpeed - this.forwardSpeed) >> 14;
                return;
            }
        } else {
            // Rolling backwards faster than 64 sets braking, so applyBrake stops it.
            braking = true;
        }
    }

    /**
     * Chooses pursuit modes from the gap to car 0 and decides when to brake or hold back. Negative
     * gaps mean car 0 is behind this car.
     */
    private void updatePursuit(int limit) {
        // When car 0 barely moves along the track and sits on the same node, chase it directly in
        // mode 7, braking if this car is more than 5000 faster.
        if (Math.abs(race.racers[0].forwardMotion) < 1000 && Math.abs(gapToPlayer) < 1) {
            aiMode = 7;
            if (speed > race.racers[0].speed + 5000) {
                braking = true;
            }
        }
        if (aiMode == 7) {
            if (chaseCooldown > 0) {
                aiMode = 0;
                return;
            }
        } else {
            // Mode 1 waits for gapToPlayer under 8 and then randomly picks aiming left or right (2
            // or 3).
            if (aiMode == 1) {
                if (gapToPlayer < 8) {
                    Car car;
                    int mode;
                    if (race.nextRandom() >= 0) {
                        car = this;
                        mode = 2;
                    } else {
                        car = this;
                        mode = 3;
                    }
                    car.aiMode = mode;
                    aiModeTime = 0;
                }
                return;
            }
            // More than one node ahead of car 0, outside mode 6, flips wrongWay.
            if (gapToPlayer < -1 && aiMode != 6) {
                wrongWay = !wrongWay;
                return;
            }
            if (!wrongWay && (aiMode == 6 || aiMode == 5 || aiMode == 0)) {
                int nodeGap;
                int wrapped;
                if ((nodeGap = race.racers[0].node - node) < -pathLength >> 1) {
                    wrapped = nodeGap + pathLength;
                    nodeGap = wrapped;
                } else if (nodeGap > pathLength >> 1) {
                    wrapped = nodeGap - pathLength;
                    nodeGap = wrapped;
                }
                int gap;
                // Closer than 32/256 of a node ahead, curves count a quarter as much.
                if ((gap = (nodeGap << 8) + (race.racers[0].nodeProgress - nodeProgress >> 6)) > -32) {
                    curve >>= 2;
                }
                Car car;
                // Mode 6 leaves once car 0 is within 250/256 of a node; it brakes while this car
                // is faster than car 0 minus 3000.
                if (aiMode == 6) {
                    curve >>= 2;
                    if (gap > -250) {
                        aiMode = 0;
                        return;
                    }
                    if (speed <= race.racers[0].speed - 3000) {
                        return;
                    }
                    car = this;
                } else if (aiMode == 5) {
                    curve = 0;
                    if (gap > -74) {
                        aiMode = 0;
                        return;
                    }
                    if (Math.abs(race.racers[0].lateralOffset - lateralOffset) >= 200 && speed <= race.racers[0].speed - 200) {
                        return;
                    }
                    car = this;
                } else {
                    if (gap < 1024 && speed > race.racers[0].speed + 2000) {
                        braking = true;
                    }
                    if (gap >= -120) {
                        return;
                    }
                    aiMode = 5;
                    car = this;
                }
                car.braking = true;
            }
        }
    }

    /**
     * Removes dt × 4 of forward speed, dt × 6 for pursuers (96 at dt 16), toward zero without
     * passing it.
     */
    private void applyBrake(int dt) {
        int rate = 4;
        if (isPursuer) {
            rate = 6;
        }
        Car car;
        int newVel;
        if (forwardSpeed > 0) {
            int brake;
            if ((brake = dt * rate) > forwardSpeed) {
                brake = forwardSpeed;
            }
            velX -= forwardX * brake >> 14;
            car = this;
            newVel = car.velZ - (forwardZ * brake >> 14);
        } else {
            if (forwardSpeed >= 0) {
                return;
            }
            int brake;
            if ((brake = dt * rate) > -forwardSpeed) {
                brake = -forwardSpeed;
            }
            velX += forwardX * brake >> 14;
            car = this;
            newVel = car.velZ + (forwardZ * brake >> 14);
        }
        car.velZ = newVel;
    }

    /**
     * Tips the body from this update's velocity change. Forward acceleration raises pitch rate at
     * ×2, except while spinning, and sideways acceleration across the front wheels lowers roll
     * rate by rollFactor / 256.
     */
    private void applyBodyTilt() {
        int accelX = velX - prevVelX;
        int accelZ = velZ - prevVelZ;
        int forwardAccel = accelX * forwardX + accelZ * forwardZ >> 14;
        if (!spinning) {
            pitchVel += forwardAccel << 1;
        }
        int sideAccel = accelX * wheelSideX + accelZ * wheelSideZ >> 14;
        rollVel -= rollFactor * sideAccel >> 8;
    }

    // Oriented box test between the two cars, including the distance moved this frame.
    public final void collide(Car other, int dt, int tolerance) {
        // Ghosts, wrecked cars, and pairs both unseen for over 2000 never collide.
        if (ghost) {
            return;
        }
        if (wrecked) {
            return;
        }
        if (!other.wrecked && !other.ghost) {
            if (other.hiddenTime > 2000 && hiddenTime > 2000) {
                return;
            }
            Car self = this;
            Car target = other;
            int sin = this.race.interpolateSin(self.heading >> 8);
            int negCos = -this.race.cosine(self.heading >> 8);
            int otherSin = this.race.interpolateSin(target.heading >> 8);
            int otherNegCos = -this.race.cosine(target.heading >> 8);
            // Relative velocity components on each car's axes, times dt >> 10, give how far the
            // cars close this step. The box test subtracts them, so fast cars cannot pass through
            // each other.
            relSpeedX = (Math.abs(negCos * (self.velX - target.velX) + sin * (self.velZ - target.velZ)) >> 14) * dt >> 10;
            relSpeedZ = (Math.abs(-sin * (self.velX - target.velX) + negCos * (self.velZ - target.velZ)) >> 14) * dt >> 10;
            otherRelSpeedX = (Math.abs(otherNegCos * (self.velX - target.velX) + otherSin * (self.velZ - target.velZ)) >> 14) * dt >> 10;
            otherRelSpeedZ = (Math.abs(-otherSin * (self.velX - target.velX) + otherNegCos * (self.velZ - target.velZ)) >> 14) * dt >> 10;
            // The heading difference >> 16 is the angle in 1/256 of a turn; it indexes
            // race.sineTable to project each box's half extents onto the other car's axes.
            short cornerScale = this.race.sineTable[(target.heading - self.heading >> 16 & 0x3f) + 32];
            short sideScale = this.race.sineTable[target.heading - self.heading >> 16 & 0x7f];
            short endScale = this.race.sineTable[(target.heading - self.heading >> 16) + 64 & 0x7f];
            self.hullBase = cornerScale * (self.appearance.getHalfWidth() * 92682 >> 16) >> 14;
            self.hullSide = sideScale * (self.appearance.getHalfLength() - self.appearance.getHalfWidth()) >> 14;
            self.hullEnd = endScale * (self.appearance.getHalfLength() - self.appearance.getHalfWidth()) >> 14;
            target.hullBase = cornerScale * (target.appearance.getHalfWidth() * 92682 >> 16) >> 14;
            target.hullSide = sideScale * (target.appearance.getHalfLength() - target.appearance.getHalfWidth()) >> 14;
            target.hullEnd = endScale * (target.appearance.getHalfLength() - target.appearance.getHalfWidth()) >> 14;
            // The offset between the cars, expressed in this car's axes (localX/Z) and in the
            // other car's axes (otherLocalX/Z).
            deltaX = target.posX - self.posX;
            deltaZ = target.posZ - self.posZ;
            localX = -deltaX * negCos - deltaZ * sin >> 14;
            localZ = deltaX * sin - deltaZ * negCos >> 14;
            otherLocalX = deltaX * otherNegCos + deltaZ * otherSin >> 14;
            otherLocalZ = -deltaX * otherSin + deltaZ * otherNegCos >> 14;
            // Each overlap is the offset on an axis minus both cars' extents on it; a negative
            // value means the boxes overlap along that axis.
            overlapX = Math.abs(localX) - target.hullBase - target.hullSide - self.appearance.getHalfWidth();
            overlapZ = Math.abs(localZ) - target.hullBase - target.hullEnd - self.appearance.getHalfLength();
            otherOverlapX = Math.abs(otherLocalX) - self.hullBase - self.hullSide - target.appearance.getHalfWidth();
            otherOverlapZ = Math.abs(otherLocalZ) - self.hullBase - self.hullEnd - target.appearance.getHalfLength();
            // The cars touch only when all four axes overlap after allowing for this step's
            // motion.
            if (overlapX - relSpeedX < 0 && overlapZ - relSpeedZ < 0 && otherOverlapX - otherRelSpeedX < 0 && otherOverlapZ - otherRelSpeedZ < 0) {
                findContact(target);
                resolveContact(target, dt, tolerance);
                // Two AI cars on the same path are separated by moving the other car onto the
                // other line.
                if (path == target.path && !self.isPlayer && !target.isPlayer && this.race.pathB != null) {
                    Car moved;
                    short[] line;
                    if (target.path != this.race.pathB) {
                        moved = target;
                        line = this.race.pathB;
                    } else {
                        moved = target;
                        line = this.race.pathA;
                    }
                    moved.path = line;
                }
            }
            return;
        }
    }

    /**
     * Uses the axis with the largest (least negative) overlap as the contact axis, then sets the
     * normal, contact point, penetration and sweep for it.
     */
    private void findContact(Car other) {
        Car self = this;
        Car target = other;
        int sin = this.race.interpolateSin(self.heading >> 8);
        int negCos = -this.race.cosine(self.heading >> 8);
        int otherSin = this.race.interpolateSin(target.heading >> 8);
        int otherNegCos = -this.race.cosine(target.heading >> 8);
        normalX = 0;
        normalZ = 1;
        contactX = 0;
        contactZ = 0;
        // One of the other car's axes wins; its side or end is chosen by which of its two overlaps
        // is larger.
        if (otherOverlapX > otherOverlapZ && otherOverlapX > overlapX && otherOverlapX > overlapZ
                || otherOverlapX <= otherOverlapZ && otherOverlapZ > overlapX && otherOverlapZ > overlapZ) {
            if (otherOverlapX > otherOverlapZ) {
                contactOnSelfSide(self, target, otherNegCos, otherSin);
                return;
            }
            contactOnSelfEnd(self, target, otherNegCos, otherSin);
            return;
        }
        if (overlapX > overlapZ) {
            contactOnOtherSide(self, target, negCos, sin);
            return;
        }
        contactOnOtherEnd(self, target, negCos, sin);
    }

    /**
     * Contact on the other car's width axis. The point is this car's hull corner nearest to it.
     * The two negations at the end make the normal point from this car toward the other, as in the
     * other cases.
     */
    private void contactOnSelfSide(Car self, Car other, int dirX, int dirZ) {
        int reach = self.hullBase + self.hullSide + self.otherRelSpeedX;
        short scale;
        int along = (scale = race.sineTable[(self.heading - other.heading >> 16 & 0x7f) + 64]) * (self.appearance.getHalfLength() - self.appearance.getHalfWidth()) >> 14;
        Car car;
        int value;
        if (otherLocalX < 0) {
            reach = -reach;
            along = -along;
            this.normalX = dirX;
            car = this;
            value = dirZ;
        } else {
            this.normalX = -dirX;
            car = this;
            value = -dirZ;
        }
        car.normalZ = value;
        this.normalX = -this.normalX;
        normalZ = -normalZ;
        contactX = self.posX + (dirX * reach - dirZ * along >> 14);
        contactZ = self.posZ + (dirZ * reach + dirX * along >> 14);
        penetration = otherOverlapX;
        sweep = otherRelSpeedX;
    }

    /**
     * Contact on the other car's length axis, built as in contactOnSelfSide with the axes swapped.
     */
    private void contactOnSelfEnd(Car self, Car other, int dirX, int dirZ) {
        int reach = self.hullBase + self.hullEnd + self.otherRelSpeedZ;
        short scale;
        int along = (scale = race.sineTable[((other.heading - self.heading >> 16) + 64 & 0x7f) + 64]) * (self.appearance.getHalfLength() - self.appearance.getHalfWidth()) >> 14;
        Car car;
        int value;
        if (otherLocalZ < 0) {
            reach = -reach;
            along = -along;
            this.normalX = -dirZ;
            car = this;
            value = dirX;
        } else {
            this.normalX = dirZ;
            car = this;
            value = -dirX;
        }
        car.normalZ = value;
        this.normalX = -this.normalX;
        normalZ = -normalZ;
        contactX = self.posX + (dirX * along - dirZ * reach >> 14);
        contactZ = self.posZ + (dirZ * along + dirX * reach >> 14);
        penetration = otherOverlapZ;
        sweep = otherRelSpeedZ;
    }

    /**
     * Contact on this car's width axis. The point lies on the other car's hull, and the normal
     * points toward the other car.
     */
    private void contactOnOtherSide(Car self, Car other, int dirX, int dirZ) {
        int reach = other.hullBase + other.hullSide + other.relSpeedX;
        short scale;
        int along = (scale = race.sineTable[(other.heading - self.heading >> 16 & 0x7f) + 64]) * (other.appearance.getHalfLength() - other.appearance.getHalfWidth()) >> 14;
        Car car;
        int value;
        if (localX < 0) {
            reach = -reach;
            along = -along;
            this.normalX = dirX;
            car = this;
            value = dirZ;
        } else {
            this.normalX = -dirX;
            car = this;
            value = -dirZ;
        }
        car.normalZ = value;
        contactX = other.posX + (dirX * reach - dirZ * along >> 14);
        contactZ = other.posZ + (dirZ * reach + dirX * along >> 14);
        penetration = overlapX;
        sweep = relSpeedX;
    }

    /**
     * Contact on this car's length axis, built as in contactOnOtherSide with the axes swapped.
     */
    private void contactOnOtherEnd(Car self, Car other, int dirX, int dirZ) {
        int reach = other.hullBase + other.hullEnd + other.relSpeedZ;
        short scale;
        int along = (scale = race.sineTable[((self.heading - other.heading >> 16) + 64 & 0x7f) + 64]) * (other.appearance.getHalfLength() - other.appearance.getHalfWidth()) >> 14;
        Car car;
        int value;
        if (localZ < 0) {
            reach = -reach;
            along = -along;
            this.normalX = -dirZ;
            car = this;
            value = dirX;
        } else {
            this.normalX = dirZ;
            car = this;
            value = -dirX;
        }
        car.normalZ = value;
        contactX = other.posX + (dirX * along - dirZ * reach >> 14);
        contactZ = other.posZ + (dirZ * along + dirX * reach >> 14);
        penetration = overlapZ;
        sweep = relSpeedZ;
    }

    /**
     * Deals damage from the closing speed, applies a yaw impulse from the contact's lever arms,
     * then applies the remaining linear impulse with a push-out for boxes that already overlap.
     */
    private void resolveContact(Car other, int dt, int tolerance) {
        Car self = this;
        Car target = other;
        penetration -= sweep;
        int depth;
        // depth equals the original overlap negated, so pushBack is non-zero only when the boxes
        // already intersect; it grows with dt.
        int pushBack = (depth = -penetration - sweep) < 0 ? 0 : depth * dt >> 2;
        int gap;
        // slack is positive only when the boxes were still apart and only this step's motion
        // brought them together. It softens the impulse, scaled by tolerance / 64.
        int slack = (gap = penetration + sweep) < 0 ? 0 : gap * tolerance >> 6;
        int closing;
        // With the normal pointing toward the other car, a positive relative velocity along it
        // means closing. Both cars take damage from that speed.
        if ((closing = (self.velX - target.velX) * normalX + (self.velZ - target.velZ) * normalZ >> 14) > 0) {
            target.takeDamage(closing, self);
            self.takeDamage(closing, target);
        }
        int selfDx = contactX - self.posX;
        int selfDz = contactZ - self.posZ;
        // The lever arms are the cross products of normal and contact offset. A spinning car's
        // edge speed, yawVel × arm × 1608 >> 16 after the shifts, adds to the closing speed.
        int selfArm = normalZ * selfDx - normalX * selfDz >> 14;
        int otherDx = contactX - target.posX;
        int otherDz = contactZ - target.posZ;
        int otherArm = normalZ * otherDx - normalX * otherDz >> 14;
        int spinClosing;
        int spinImpulse;
        // The spin impulse comes first; the closing speed is then recomputed with the new yaw
        // rates for the linear impulse.
        if ((spinImpulse = (spinClosing = closing - ((selfArm * (self.yawVel >> 8) - otherArm * (target.yawVel >> 8) >> 8) * 1608 >> 16)) - slack) > 0) {
            applySpinImpulse(self, target, spinImpulse, selfArm, otherArm);
        }
        int newClosing;
        int newSpinClosing;
        int withSlack;
        int impulse;
        if ((impulse = (withSlack = (newSpinClosing = (newClosing = (self.velX - target.velX) * normalX + (self.velZ - target.velZ) * normalZ >> 14)
                - ((selfArm * (self.yawVel >> 8) - otherArm * (target.yawVel >> 8) >> 8) * 1608 >> 16)) - slack) + pushBack) > 0) {
            applyImpulse(self, target, impulse);
        }
    }

    /**
     * Splits a yaw impulse between the cars by mass and lever arm. A chain leader makes the other
     * car spin out instead, and middle links of a chain get no yaw.
     */
    private void applySpinImpulse(Car first, Car second, int impulse, int firstArm, int secondArm) {
        if (!driftEnabled) {
            if (!first.isPursuer) {
                first.impactDamping = 1024;
            }
            if (!second.isPursuer) {
                second.impactDamping = 1024;
            }
        }
        // share is impulse × 256 over the summed mass; each car's yaw change uses the other car's
        // mass.
        int share = (impulse << 8) / (first.mass + second.mass);
        // A car that leads a chain, with no tower and a trailer, is not turned; the car that hit
        // it starts a spin.
        if (first.towedBy == null && first.trailer != null) {
            second.startSpin(second, first, impulse);
            return;
        }
        if (second.towedBy == null && second.trailer != null) {
            first.startSpin(first, second, impulse);
            return;
        }
        Car car;
        int value;
        if (first.towedBy == null || first.trailer == null) {
            if (second.towedBy != null && second.trailer != null) {
                car = first;
                value = car.yawVel + (firstArm * share * second.mass >> 14);
            } else {
                first.yawVel += firstArm * share * second.mass >> 14;
                car = second;
                value = car.yawVel - (secondArm * share * first.mass >> 14);
            }
        } else {
            car = second;
            value = car.yawVel - (secondArm * share * first.mass >> 14);
        }
        car.yawVel = value;
    }

    /**
     * Makes both non-pursuer cars ignore steering input for a moment, then pushes them apart.
     */
    private void applyImpulse(Car first, Car second, int impulse) {
        if (!first.isPursuer) {
            first.impactDamping = 1024;
        }
        if (!second.isPursuer) {
            second.impactDamping = 1024;
        }
        if (second.isPlayer && first.isPursuer || first.isPlayer && second.isPursuer || !first.isPlayer || second.onShortcut) {}
        pushApart(first, second, impulse);
    }

    /**
     * Durability 100 gives 89600 / 25600 = 3.5, so force 1000 does 3500 damage.
     */
    public final void setDurability(int value) {
        damageScale = 89600.0F / (value << 8);
    }

    /**
     * Turns a contact force into damage during phase 1. Non-player cars take it in level kind 5
     * and only from the player. The player takes it only from pursuers. Reaching 89600 wrecks the
     * car or fails the race and starts a cut scene.
     */
    private void takeDamage(int force, Car other) {
        if (this.race.phase != 1) {
            return;
        }
        // Acts only on even race.frameCount.
        if ((this.race.frameCount & 1) != 0) {
            return;
        }
        // Wall pushes in updateSuspension pass null, so only car contacts get past here.
        if (other == null) {
            return;
        }
        int amount;
        // Damage under 1000 is ignored and is capped at 15000 per hit.
        if ((amount = (int) (damageScale * force)) < 1000) {
            return;
        }
        if (amount > 15000) {
            amount = 15000;
        }
        GameCanvas canvas;
        Car focus;
        if (!isPlayer) {
            Car car;
            int value;
            // A chain leader that is hit takes a quarter of the other car's velocity and stops
            // that car. A hit on a towed car gives the other car the chain head's velocity.
            if (this.towedBy == null && trailer != null) {
                int otherVelX = other.velX;
                int otherVelZ = other.velZ;
                other.velX -= otherVelX;
                other.velZ -= otherVelZ;
                velX += otherVelX >> 2;
                car = this;
                value = car.velZ + (otherVelZ >> 2);
                car.velZ = value;
            } else if (this.towedBy != null) {
                Car leader;
                for (Car link = this; (leader = link.towedBy).towedBy != null; link = leader) {}
                other.velX = leader.velX;
                car = other;
                value = leader.velZ;
                car.velZ = value;
            }
            // Non-player damage counts only in level kind 5, for damageable cars not yet wrecked.
            if (this.race.levelData.kind != 5) {
                return;
            }
            if (!damageable) {
                return;
            }
            if (damage >= 89600) {
                return;
            }
            // Hits from other AI cars do no damage and post no event.
            if (other != null && !other.isPlayer) {
                amount = 0;
            }
            damage += amount;
            if (amount > 0) {
                this.race.scoring.onEvent((short) 3, slot);
            }
            if (damage < 89600) {
                return;
            }
            aiMode = 4;
            // A trailer hitched directly to a chain leader, or skin 35, is wrecked at once. Others
            // start cut scene 3 with race.wreckedIndex set.
            if (this.towedBy != null && this.towedBy.towedBy == null) {
                damageable = false;
                wrecked = true;
                return;
            }
            if (appearance.skinIndex == 35) {
                damageable = false;
                wrecked = true;
                return;
            }
            this.race.startCutScene(3, null, 8);
            this.race.wreckedIndex = slot;
            canvas = this.race;
            focus = this.race.racers[0];
        } else {
            // A player hit of over 7000 adds a random pitch kick of 0 to 511.
            if (amount > 7000 && other != null) {
                pitchVel += this.race.nextRandom() & 0x1ff;
            }
            // Only pursuers damage the player; each damaging hit posts an event for that pursuer's
            // slot.
            if (!other.isPursuer) {
                return;
            }
            if (damage < 89600) {
                damage += amount;
            }
            if (amount > 0) {
                this.race.scoring.onEvent((short) 11, other.slot);
            }
            if (damage < 89600) {
                return;
            }
            // When the player's damage reaches 89600, every rival stops (mode 4), the race fails
            // and cut scene 2 starts.
            for (int index = 0; index < this.race.levelData.aiCarCount; index++) {
                this.race.rivalCars[index].aiMode = 4;
            }
            this.race.levelData.raceFailed = true;
            this.race.startCutScene(2, null, 4);
            canvas = this.race;
            focus = this;
        }
        // Both wreck paths anchor the scene at the focus car's node and enter phase 6.
        canvas.setSceneAnchorNode(focus.node);
        this.race.enterPhase(6);
    }

    /**
     * Starts a spin-out: a full yaw rate toward the side the contact came from, upward vertical
     * speed, and spinning set so updateSpin moves the car.
     */
    private void startSpin(Car car, Car other, int impulse) {
        Car target;
        int value;
        if (car.otherLocalX < 0) {
            target = car;
            value = 16384;
        } else {
            target = car;
            value = -16384;
        }
        target.yawVel = value;
        car.velY = Math.abs(car.velY);
        car.spinning = true;
        race.spinDirection = 1;
    }

    /**
     * Splits the linear impulse by the other car's mass along the normal. share uses integer
     * division: impulse 800 with two masses of 112 gives 800 / 224 = 3, so each car changes by 3 ×
     * 112 × 16384 >> 15 = 168.
     */
    private void pushApart(Car first, Car second, int impulse) {
        int share = impulse / (first.mass + second.mass);
        first.velX -= normalX * share * second.mass >> 15;
        first.velZ -= normalZ * share * second.mass >> 15;
        second.velX += normalX * share * first.mass >> 15;
        second.velZ += normalZ * share * first.mass >> 15;
        // Each car also rolls by the impulse times the normal's sideways component relative to its
        // own forward axis.
        first.rollVel += impulse * (-normalX * first.forwardZ + normalZ * first.forwardX >> 14) >> 15;
        second.rollVel += impulse * (normalX * second.forwardZ - normalZ * second.forwardX >> 14) >> 15;
    }

    private void updateCameraDistance() {
        cameraDistance = Math.abs(posX - race.camX) + Math.abs(posZ - race.camZ);
    }

    /**
     * Advances pitch, roll and heading by their rates, runs any spin, rebuilds the transform and
     * clamps pitch and roll to ±2097152.
     */
    public final void integrate(int dt) {
        updateCameraDistance();
        pitch += pitchVel * dt;
        roll += rollVel * dt;
        Car car;
        int current;
        int delta;
        if (groundedWheels >= 0) {
            car = this;
            current = car.heading;
            delta = yawVel * dt;
        } else {
            car = this;
            current = car.heading;
            delta = yawVel * dt >> 1;
        }
        car.heading = current + delta;
        if (spinning) {
            updateSpin(dt);
        }
        updateTransform();
        if (pitch > 2097152) {
            pitch = 2097152;
        } else if (pitch < -2097152) {
            pitch = -2097152;
        }
        Car rolled;
        int rollLimit;
        if (roll > 2097152) {
            rolled = this;
            rollLimit = 2097152;
        } else {
            if (roll >= -2097152) {
                return;
            }
            rolled = this;
            rollLimit = -2097152;
        }
        rolled.roll = rollLimit;
    }

    /**
     * Moves a spinning car. A full turn of pitch or yaw ends the spin; past about 141° of pitch,
     * gravity pulls the car down and vertical speed is zeroed once posY is below 10. Roll is held
     * within ±1048576.
     */
    private void updateSpin(int dt) {
        spinPitch += pitchVel * dt;
        spinYaw += yawVel * dt;
        if (Math.abs(spinPitch) > Math.abs(16777216)) {
            spinning = false;
            spinPitch = 0;
            race.spinDirection = 0;
        } else if (Math.abs(spinPitch) > Math.abs(6553600)) {
            velY -= 3584 * dt >> 10;
            if (posY < 10) {
                velY = 0;
            }
            posY += velY * dt >> 10;
        } else {
            posY += velY * dt >> 10;
        }
        if (Math.abs(spinYaw) > Math.abs(16777216)) {
            spinning = false;
            spinYaw = 0;
            race.spinDirection = 0;
        }
        Car car;
        int value;
        if (roll > 1048576) {
            car = this;
            value = 1048576;
        } else {
            if (roll >= -1048576) {
                return;
            }
            car = this;
            value = -1048576;
        }
        car.roll = value;
    }

    /**
     * Builds modelTransform in the order translate, yaw about Y, pitch about X, roll about Z.
     * Position is divided by 256 for model units, and 2.1457672e-05 is 360 / 16777216, degrees per
     * heading unit.
     */
    public final void updateTransform() {
        this.modelTransform.setIdentity();
        this.modelTransform.postTranslate(posX * 0.00390625F, posY * 0.00390625F, posZ * 0.00390625F);
        Transform transform;
        float angle;
        // The last car of a towed chain, with a tower but no trailer, is drawn turned 180°.
        if (towedBy != null && trailer == null) {
            transform = this.modelTransform;
            angle = heading * 2.1457672e-05F - 180.0F;
        } else {
            transform = this.modelTransform;
            angle = heading * 2.1457672e-05F;
        }
        transform.postRotate(angle, 0.0F, 1.0F, 0.0F);
        this.modelTransform.postRotate(pitch * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
        this.modelTransform.postRotate(roll * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Angle between the car's heading and the direction to a point, plus half a turn, kept in
     * 0..16777215.
     */
    private int angleTo(int x, int z) {
        int direction = race.fixedAtan2(posX - x, posZ - z) & 0xffffff;
        int facing;
        return (facing = heading & 0xffffff) - direction + 8388608 & 0xffffff;
    }

    /**
     * Draws the car unless it is wrecked, is hidden in camera mode 2 as the watched car, is too
     * far away, or lies behind the camera. It adds the shadow, brake lights and nitro flame where
     * they apply.
     */
    public final void render() {
        if (wrecked) {
            return;
        }
        if (race.cameraMode == 2 && (this.isPlayer || specialMode && slot == 0) && race.phase == 1 && race.fovOffset == 0.0F && race.activeTrigger == -1) {
            hiddenTime = 0;
            return;
        }
        int viewX = -race.interpolateSin(race.cameraYaw >> 8);
        int viewZ = -race.cosine(race.cameraYaw >> 8);
        // Behind means more than 1536 position units behind the camera plane, since the view
        // vector is in 1 << 14 units.
        behindCamera = (posX - race.camX) * viewX + (posZ - race.camZ) * viewZ < -25165824;
        if (!behindCamera && cameraDistance < 25000) {
            hiddenTime = 0;
            if (cameraDistance < 8000 && race.phase == 1) {
                appearance.renderGroundShadow(wheels, heading);
            }
            int angle = angleTo(race.cameraWorldX, race.cameraWorldZ);
            if (race.phase == 1 && (towedBy == null || trailer != null) && race.activeTrigger == -1) {
                // one nibble per eighth of the view angle
                int sector = (angle + 1048576 & 0xffffff) >> 21;
                viewMask = 1717606800 >> (sector << 2) & 0xf;
                // The player's grounded car in sector 0 uses mask 3; an airborne player car uses
                // all four bits.
                if (this.isPlayer) {
                    if (!isAirborne()) {
                        if (sector == 0) {
                            viewMask = 3;
                        }
                    } else {
                        viewMask = 15;
                    }
                }
            } else {
                viewMask = 15;
            }
            appearance.render(modelTransform, braking, cameraDistance, viewMask);
            screenX = race.renderer3d.screenX;
            screenY = race.renderer3d.screenY;
            if (braking) {
                appearance.renderBrakeLights(modelTransform, wheels, posY);
            }
            // The nitro flame is drawn for the player or in special mode, unless gameMode has bit
            // 0x1000.
            if ((specialMode || this.isPlayer) && (race.gameMode & 0x1000) != 4096 && nitroState == 1) {
                appearance.renderNitro(modelTransform);
            }
        }
    }

    /**
     * Always reads car 0's speed, whichever car it is called on. Speed 14000 gives (14000 × 1000
     * >> 10) × 572 >> 16 = 119.
     */
    public final int displaySpeed() {
        return (race.racers[0].speed * 1000 >> 2 >> 8) * 572 >> 16;
    }
}
