package com.ixtatec.fastfurious63d;

/**
 * Holds child DataStreams in a growable array. available() reports the widest child and position()
 * the sum of the children's advances, both cached by recalculateSize().
 */
final class SegmentChain implements DataStream {

  
    public SegmentChain(GameCanvas game) {
        this.children = null;
        this.capacity = 0;
        this.count = 0;
     // The sides array is already allocated by its field initializer. With no children yet, these
     // calls store zeros in it rather than forwarding.
     this.writeValue(0, 0);
     this.writeValue(1, 0);
     this.writeValue(2, 0);
     this.writeValue(3, 0);
     this.recalculateSize();
    }

    public final void open() throws Exception {
        for(int i = 0; i < this.count; ++i) {
            this.children[i].open();
        }

     // The cached sizes are rebuilt from the children after they open. add() never refreshes them,
     // so they stay stale until the next open().
     this.recalculateSize();
    }

    public final int readBits(int value) {
        int result = value;

        for(int i = 0; i < this.count; ++i) {
            // Each child transforms the previous child's result, so child order changes the
            // outcome.
            result = this.children[i].readBits(result);
        }

        return result;
    }

    // Places the children one after another, each centred on the chain's widest extent.
    public final void writeBits(int x, int y) {
        for(int i = 0; i < this.count; ++i) {
            int size = this.children[i].available();
            int advance = this.children[i].position();
            int childY = y;
            // With maxHeight 20 and a child size of 8, the child is drawn at x + 10 - 4 = x + 6.
            int childX = x + (this.maxHeight >> 1) - (size >> 1);
            this.children[i].writeBits(childX, childY);
            y += advance;
        }

    }

    public final void flush() {
        for(int i = 0; i < this.count; ++i) {
            this.children[i].flush();
            this.children[i] = null;
        }

    this.children = null;
    }

    public final int available() {
        return this.maxHeight;
    }

    public final int position() {
        return this.totalWidth;
    }

    public final int readValue(int side) {
        // Side 0 goes to the first child and side 1 to the last. Sides 2 and 3, and any side of an
        // empty chain, use the local array.
        if(this.count > 0 && side == 0) {
            return this.children[0].readValue(side);
        } else if(this.count > 0 && side == 1) {
            return this.children[this.count - 1].readValue(side);
        } else {
            return this.sides[side];
        }
    }

    public final void writeValue(int side, int value) {
        if(this.count > 0 && side == 0) {
            this.children[0].writeValue(side, value);
        } else if(this.count > 0 && side == 1) {
            this.children[this.count - 1].writeValue(side, value);
        } else {
            this.sides[side] = value;
        }
    }

    /**
     * Only the constructor and open() call this.
     */
    private void recalculateSize() {
        this.maxHeight = 0;
        this.totalWidth = 0;

        for(int i = 0; i < this.count; ++i) {
            int size = this.children[i].available();
            if(this.maxHeight < size) {
                this.maxHeight = size;
            }

            this.totalWidth += this.children[i].position();
        }

    }

    public final void add(DataStream child) {
        // Capacity grows by one slot, so every add at full capacity copies the whole array.
        if(this.count == this.capacity) {
         this.grow(1);
        }

        ++this.count;
        this.children[this.count - 1] = child;
    }

    private void grow(int amount) {
        this.capacity += amount;
        DataStream[] old = this.children;
        this.children = new DataStream[this.capacity];

        for(int i = 0; i < this.capacity; ++i) {
        this.children[i] = null;
            if(i < this.count) {
            this.children[i] = old[i];
            }
        }

    }


    private DataStream[] children;
    private int capacity;
    private int count;
    private int maxHeight;
    private int totalWidth;
    private int[] sides = new int[4];
}
