package com.ixtatec.fastfurious63d;

/**
 * An effect record of CarAppManager's effect table: ten values read in this order.
 */
final class SceneObject
{
    public int kind;
    public int x;
    public int y;
    public int z;
    public int heading;
    public int pitch;
    public int size;
    public int flags;
    public int indexA;
    public int indexB;
}
