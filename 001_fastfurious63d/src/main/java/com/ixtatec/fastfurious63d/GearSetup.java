package com.ixtatec.fastfurious63d;

/**
 * Each rpm array holds five entries, one per gear.
 */
final class GearSetup
{

	public int nitroDuration;
	public int nitroRecharge;
	public int accelRate;
	public int[] rpmMin = new int[5];
	public int[] rpmLimit = new int[5];
	public int[] rpmMax = new int[5];
	public int[] shiftRpm = new int[5];
	public int topSpeed;
	public int rating;

}
