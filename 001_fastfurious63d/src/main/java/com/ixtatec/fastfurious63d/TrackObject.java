package com.ixtatec.fastfurious63d;

/**
 * A placed object record of CarAppManager's item table: eleven values read in this order.
 */
final class TrackObject
{
    public int typeId;
    public int x;
    public int y;
    public int z;
    public int heading;
    public int pitch;
    public int roll;
    public int radius;
    public int indexA;
    public int indexB;
    public int extra;
}
