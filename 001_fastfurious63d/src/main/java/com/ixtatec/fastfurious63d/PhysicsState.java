package com.ixtatec.fastfurious63d;

final class PhysicsState {

    public short gear;
    public int timer;
    public int speed;
    public int position;

    public PhysicsState() {
        this.reset();
    }

    /**
     * The constructor uses this too. A gear of -1 is the reset value, and the other fields return
     * to zero.
     */
    public final void reset() {
        this.gear = -1;
        this.timer = 0;
        this.position = 0;
        this.speed = 0;
    }

}
