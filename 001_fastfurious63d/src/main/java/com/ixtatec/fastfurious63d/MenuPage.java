package com.ixtatec.fastfurious63d;

final class MenuPage {

    public int visibleRows = 3;
    public MenuItem[] items;
    public MenuPage parent = null;
    public int count;
    public int kind;
    public boolean listHidden;
    public int index = 0;
    public int visibleCount;

    /**
     * titleId is not stored. Only the first count entries of steps are read, so count must not exceed
     * steps.length. Null steps and steps without a submenu are skipped.
     */
    public MenuPage(int titleId, MenuItem[] steps, int count, int kind) {
        this.kind = kind;

        this.items = steps;
        this.count = count;
        visibleCount = 0;
        listHidden = false;

        // Link every child sequence back to this one
        for (int i = 0; i < this.count; i++) {
            if ((this.items[i] == null) || (this.items[i].submenu == null)) {
                continue;
            }
            this.items[i].submenu.parent = this;
        }
    }

    /**
     * Replaces the submenu of the item at index, which must be in range. Passing null detaches the
     * item, and the previous submenu keeps its parent link.
     */
    public final void setSelectedSubmenu(MenuPage sequence) {
        this.items[this.index].submenu = sequence;
        if (sequence != null) {

            sequence.parent = this;
        }
    }
}
