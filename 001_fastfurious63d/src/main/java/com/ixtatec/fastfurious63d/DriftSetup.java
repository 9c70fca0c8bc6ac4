package com.ixtatec.fastfurious63d;

/**
 * An effect record of CarAppManager's effect table: ten values read in this order.
 */
final class DriftSetup
{
    public int rating;
    public int slipAngle;
    public int steerGain;
    public int speedLoss;
    public int counterSteer;
    public int slipTurn;
    public int topSpeed;
    public int accelRate;
    public int nitroDuration;
    public int nitroRecharge;
}
