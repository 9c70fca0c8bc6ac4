package com.ixtatec.fastfurious63d;

final class SurfacePoint {

    public short triangle;
    public int height;
    public int x;
    public int y;

    public SurfacePoint() {
        this.reset();
    }

    /**
     * The constructor uses this too. A triangle of -1 (off the mesh) is the reset value, and the other fields return
     * to zero.
     */
    public final void reset() {
        this.triangle = -1;
        this.height = 0;
        this.y = 0;
        this.x = 0;
    }

}
