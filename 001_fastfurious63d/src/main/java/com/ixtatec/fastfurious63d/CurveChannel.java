package com.ixtatec.fastfurious63d;

/**
 * One animation curve: its keys and, per segment, two Bezier control points; each count is kept
 * apart from its array.
 */
final class CurveChannel
{

    public int keyCount;
    public CurvePoint keys[];
    public int controlPointCount;
    public CurvePoint controlPoints[];
}
