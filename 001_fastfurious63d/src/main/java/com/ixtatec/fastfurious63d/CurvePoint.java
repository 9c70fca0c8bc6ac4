package com.ixtatec.fastfurious63d;

/**
 * A curve key or Bezier control point: time in ms and value, stored exactly as passed in.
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
