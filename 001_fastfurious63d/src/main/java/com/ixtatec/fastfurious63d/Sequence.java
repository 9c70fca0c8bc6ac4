package com.ixtatec.fastfurious63d;

final class Sequence {

    public int repeatCount = 3;
    public SequenceStep[] steps;
    public Sequence parent = null;
    public int count;
    public int cursor;
    public boolean done;
    public int index = 0;
    public int limit;

    /**
     * kind is not stored. Only the first count entries of steps are read, so count must not exceed
     * steps.length. Null steps and steps without an owner are skipped.
     */
    public Sequence(int kind, SequenceStep[] steps, int count, int cursor) {
        this.cursor = cursor;

        this.steps = steps;
        this.count = count;
        limit = 0;
        done = false;

        // Link every child sequence back to this one
        for (int i = 0; i < this.count; i++) {
            if ((this.steps[i] == null) || (this.steps[i].owner == null)) {
                continue;
            }
            SequenceStep s = this.steps[i];
            s.owner.parent = this;
        }
    }

    /**
     * Replaces the owner of the step at index, which must be in range. Passing null detaches the
     * step, and the previous owner keeps its parent link.
     */
    public final void setNext(Sequence sequence) {
        SequenceStep s = this.steps[this.index];
        s.owner = sequence;
        if (sequence != null) {

            sequence.parent = this;
        }
    }
}
