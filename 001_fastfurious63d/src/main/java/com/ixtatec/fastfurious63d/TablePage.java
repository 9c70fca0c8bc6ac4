package com.ixtatec.fastfurious63d;

/**
 * A box of TableRow rows drawn inside a margin and scrolled vertically: the race result pages
 * and the award list. With setSelectable(true) one row is selected and highlighted, and the view
 * follows it; otherwise scrolling moves the view by text lines.
 */
final class TablePage {

    GameCanvas game;
    // Stay 0 and null: drawRow centres its cells and never reads column widths.
    int columnCount;
    int[] columnWidths;
    int selected;
    boolean selectable;
    int rowCount;
    int scrollY;
    boolean canScrollUp;
    boolean canScrollDown;
    private int x;
    int y;
    private int width;
    int height;
    private int margin;
    private TableRow[] rows;

    public TablePage(GameCanvas aGame) {
        this.game = aGame;
        this.rows = new TableRow[0];
    }

    public final void setPosition(int aX, int aY) {
        x = aX;
        y = aY;
    }

    public final void setSize(int aWidth, int aHeight) {
        width = aWidth;
        height = aHeight;
    }

    public final void setMargin(int aMargin) {
        margin = aMargin;
    }

    public final void setSelectable(boolean aActive) {
        selectable = aActive;
        if (selectable) {
            canScrollDown = true;
        }
    }

    /**
     * Makes room for this many more rows; addRow still grows the array by one when it is full.
     */
    public final void reserveRows(int aCapacity) {
        this.grow(aCapacity);
    }

    public final void addRow(TableRow aRow) {
        if (rowCount == rows.length) {
            this.grow(1);
        }
        aRow.setPage(this);
        rows[rowCount++] = aRow;
    }

    private void grow(int aStep) {
        TableRow[] replace = new TableRow[rows.length + aStep];
        for (int i = 0; i < rowCount; ++i) {
            replace[i] = rows[i];
        }
        rows = replace;
    }

    public final int getSelected() {
        return selected;
    }

    /**
     * Returns false when the selection or the view was already at the top.
     */
    public final boolean scrollUp() {
        canScrollUp = true;
        canScrollDown = true;
        boolean moved = true;
        if (selectable) {
            if (--selected < 0) {
                selected = 0;
                moved = false;
            }
            this.updateScroll();
        } else {
            int lineH = game.bodyFont.getLineHeight();
            scrollY -= lineH;
            if (scrollY < 0) {
                scrollY = 0;
                moved = false;
                canScrollUp = false;
            }
        }
        return moved;
    }

    /**
     * Returns false when the selection or the view was already at the bottom.
     */
    public final boolean scrollDown() {
        canScrollUp = true;
        canScrollDown = true;
        boolean moved = true;
        if (selectable) {
            if (++selected == rowCount) {
                selected = rowCount - 1;
                moved = false;
            }
            this.updateScroll();
        } else {
            int lineH = game.bodyFont.getLineHeight();
            scrollY += lineH;
            // Without selection the view stops once 11 lines are left in it.
            if (scrollY > lineH * (rowCount - 11)) {
                scrollY = lineH * (rowCount - 11);
                moved = false;
                canScrollDown = false;
            }
        }
        return moved;
    }

    /**
     * Scrolls just far enough to show the whole selected row, then flags whether rows lie above or
     * below the view.
     */
    final void updateScroll() {
        int view = height - (margin << 1);
        int total = 0;
        for (int i = 0; i < rowCount; ++i) {
            int h = rows[i].maxRowHeight(i == selected);
            if (i == selected) {
                if (total < scrollY) {
                    scrollY = total;
                }
                if (total + h > scrollY + view) {
                    scrollY = total + h - view;
                }
            }
            total += h;
        }
        canScrollUp = scrollY > 0;
        canScrollDown = scrollY + view < total;
    }

    public final void update(int aDelta) {
        // Nothing in the list changes over time.
    }

    /**
     * Rows are clipped to the box inside the margin. The up and down arrows sit just above and
     * below the box and blink with bit 9 of game.screenTime.
     */
    public final void paint() {
        int top = y + margin;
        game.setClip(x, top, width, height - (margin << 1));
        int rowY = top - scrollY;
        for (int i = 0; i < rowCount; ++i) {
            rowY = rows[i].drawRow(x + margin, rowY, width - (margin << 1), selectable && i == selected);
        }
        game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        if ((game.screenTime >> 9 & 1) == 1) {
            if (canScrollUp) {
                game.drawScrollUpArrow(x + (width >> 1), y - game.getScrollArrowHeight());
            }
            if (canScrollDown) {
                game.drawScrollDownArrow(x + (width >> 1), y + height);
            }
        }
    }

    public final void dispose() {
        for (int i = 0; i < rowCount; ++i) {
            rows[i].clear();
            rows[i] = null;
        }
        rows = null;
        rowCount = 0;
    }
}
