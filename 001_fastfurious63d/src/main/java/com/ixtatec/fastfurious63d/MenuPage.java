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
     * kind is not stored. Only the first count entries of steps are read, so count must not exceed
     * steps.length. Null steps and steps without an owner are skipped.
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
            MenuItem s = this.items[i];
            s.submenu.parent = this;
        }
    }

    /**
     * Replaces the owner of the step at index, which must be in range. Passing null detaches the
     * step, and the previous owner keeps its parent link.
     */
    public final void setSelectedSubmenu(MenuPage sequence) {
        MenuItem s = this.items[this.index];
        s.submenu = sequence;
        if (sequence != null) {

            sequence.parent = this;
        }
    }
}
