package com.ixtatec.fastfurious63d;

/**
 * A car's drift setup (CarAppManager.driftSetups, picked by CarData.driftSetupIndex): ten values
 * read in this order.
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
