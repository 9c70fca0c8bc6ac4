package com.ixtatec.fastfurious63d;

/**
 * Mutable column and row pair, stored exactly as passed in.
 */
final class CurvePoint
{
    public CurvePoint(int cc, int y)
    {
        time = cc;
        value = y;
    }

    public int time;
    public int value;
}
