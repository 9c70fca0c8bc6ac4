package com.ixtatec.fastfurious63d;

/**
 * Two point lists, each with a count field kept apart from its array.
 */
final class CurveChannel
{

    public int keyCount;
    public CurvePoint keys[];
    public int controlPointCount;
    public CurvePoint controlPoints[];
}
