package com.ixtatec.fastfurious63d;

/**
 * Two point lists, each with a count field kept apart from its array.
 */
final class ShapeData
{

    public int pointCount;
    public IntPair points[];
    public int altPointCount;
    public IntPair altPoints[];
}
