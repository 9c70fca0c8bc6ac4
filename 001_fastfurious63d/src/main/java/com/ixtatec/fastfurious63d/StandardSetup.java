package com.ixtatec.fastfurious63d;

/**
 * A car's standard setup (CarAppManager.standardSetups, picked by CarData.standardSetupIndex):
 * eleven values read in this order.
 */
final class StandardSetup
{
    public int rating;
    public int topSpeed;
    public int steerRate;
    public int brakeShift;
    public int steerLimit;
    public int sideFrictionDivisor;
    public int yawDamping;
    public int reverseSpeed;
    public int nitroDuration;
    public int nitroRecharge;
    public int extra;
}
