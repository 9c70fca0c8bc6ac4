package com.ixtatec.fastfurious63d;

final class SequenceStep {

    public Sequence owner;
    public int low;
    public int high;
    public int id;
    public String name = null;
    public boolean active;

    /**
     * Steps built this way have a null name.
     */
    public SequenceStep(int id, int low, int high, Sequence owner) {
        this.id = id;
        this.low = low;
        this.high = high;
        this.owner = owner;
        active = false;
    }

    /**
     * Name-based steps use id -1. A null name throws NullPointerException from the String copy.
     */
    public SequenceStep(String name, int low, int high, Sequence owner) {
        this.name = new String(name);
        this.id = -1;
        this.low = low;
        this.high = high;
        this.owner = owner;
        active = false;
    }

    final void clearName() {
        if (this.name != null) {
            this.name = null;
        }
    }
}
