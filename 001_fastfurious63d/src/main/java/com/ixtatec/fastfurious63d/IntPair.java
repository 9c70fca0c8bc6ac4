package com.ixtatec.fastfurious63d;

/**
 * Mutable column and row pair, stored exactly as passed in.
 */
final class IntPair
{
    public IntPair(int cc, int y)
    {
        column = cc;
        row = y;
    }

    public int column;
    public int row;
}
