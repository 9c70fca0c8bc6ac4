package com.ixtatec.fastfurious63d;

/**
 * Holds child items in a growable array. getWidth() reports the widest child and getHeight()
 * the sum of the children's heights, both cached by recalculateSize().
 */
final class ItemStack implements LayoutItem {

  
    public ItemStack(GameCanvas game) {
        this.children = null;
        this.capacity = 0;
        this.count = 0;
     // The margins array is already allocated by its field initializer. With no children yet, these
     // calls store zeros in it rather than forwarding.
     this.setMargin(0, 0);
     this.setMargin(1, 0);
     this.setMargin(2, 0);
     this.setMargin(3, 0);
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

    public final int handleKeys(int value) {
        int result = value;

        for(int i = 0; i < this.count; ++i) {
            // Each child transforms the previous child's result, so child order changes the
            // outcome.
            result = this.children[i].handleKeys(result);
        }

        return result;
    }

    // Places the children one after another, each centred on the chain's widest extent.
    public final void draw(int x, int y) {
        for(int i = 0; i < this.count; ++i) {
            int size = this.children[i].getWidth();
            int advance = this.children[i].getHeight();
            // With maxWidth 20 and a child width of 8, the child is drawn at x + 10 - 4 = x + 6.
            int childX = x + (this.maxWidth >> 1) - (size >> 1);
            this.children[i].draw(childX, y);
            y += advance;
        }

    }

    public final void release() {
        for(int i = 0; i < this.count; ++i) {
            this.children[i].release();
            this.children[i] = null;
        }

    this.children = null;
    }

    public final int getWidth() {
        return this.maxWidth;
    }

    public final int getHeight() {
        return this.totalHeight;
    }

    public final int getMargin(int side) {
        // Side 0 goes to the first child and side 1 to the last. Sides 2 and 3, and any side of an
        // empty chain, use the local array.
        if(this.count > 0 && side == 0) {
            return this.children[0].getMargin(side);
        } else if(this.count > 0 && side == 1) {
            return this.children[this.count - 1].getMargin(side);
        } else {
            return this.margins[side];
        }
    }

    public final void setMargin(int side, int value) {
        if(this.count > 0 && side == 0) {
            this.children[0].setMargin(side, value);
        } else if(this.count > 0 && side == 1) {
            this.children[this.count - 1].setMargin(side, value);
        } else {
            this.margins[side] = value;
        }
    }

    /**
     * Only the constructor and open() call this.
     */
    private void recalculateSize() {
        this.maxWidth = 0;
        this.totalHeight = 0;

        for(int i = 0; i < this.count; ++i) {
            int size = this.children[i].getWidth();
            if(this.maxWidth < size) {
                this.maxWidth = size;
            }

            this.totalHeight += this.children[i].getHeight();
        }

    }

    public final void add(LayoutItem child) {
        // Capacity grows by one slot, so every add at full capacity copies the whole array.
        if(this.count == this.capacity) {
         this.grow(1);
        }

        ++this.count;
        this.children[this.count - 1] = child;
    }

    private void grow(int amount) {
        this.capacity += amount;
        LayoutItem[] old = this.children;
        this.children = new LayoutItem[this.capacity];

        for(int i = 0; i < this.capacity; ++i) {
        this.children[i] = null;
            if(i < this.count) {
            this.children[i] = old[i];
            }
        }

    }


    private LayoutItem[] children;
    private int capacity;
    private int count;
    private int maxWidth;
    private int totalHeight;
    private int[] margins = new int[4];
}
