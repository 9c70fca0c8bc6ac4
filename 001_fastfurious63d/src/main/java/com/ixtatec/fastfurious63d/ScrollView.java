package com.ixtatec.fastfurious63d;

/**
 * Wraps another item. When that item is taller than the limit set by setMaxHeight,
 * it is shown through a clipped window that scrolls in response to key bits.
 */
final class ScrollView implements LayoutItem {

    GameCanvas game;
    private LayoutItem target;
    private int maxHeight;
    private int scrollPos;
    private int scrollStep;
    private int[] margins = new int[4];

    public ScrollView(GameCanvas gameCanvas, LayoutItem content) {
        game = gameCanvas;
        target = content;
        setMaxHeight(60);
        scrollPos = 0;
        scrollStep = 10;
        setMargin(0, 2);
        setMargin(1, 2);
        setMargin(2, 0);
        setMargin(3, 0);
    }

    public final void open() throws Exception {
        // The limit becomes half the screen height; until open runs, the 60 set by the constructor
        // applies.
        setMaxHeight(GameCanvas.screenHeight >> 1);
        if (target != null) {
            target.open();
        }
    }

    public final int handleKeys(int i) {
        if (target != null) {
            if (canScroll()) {
                // Bit 2 or 0x1000000 scrolls the content up, clamped so the last row stops at the
                // window's bottom. Zeroing i consumes the key, so the target never sees it and the
                // other direction cannot also fire in this call.
                if ((i & 2) == 2 || (i & 0x1000000) == 16777216) {
                    scrollPos -= scrollStep;
                    i = 0;
                    int win = getWindowHeight();
                    if (scrollPos < -(target.getHeight() - win)) {
                        scrollPos = -(target.getHeight() - win);
                    }
                }
                // Bit 1 or 0x40000 scrolls back toward the top, where scrollPos is 0.
                if ((i & 1) == 1 || (i & 0x40000) == 262144) {
                    scrollPos += scrollStep;
                    i = 0;
                    if (scrollPos > 0) {
                        scrollPos = 0;
                    }
                }
            }
            return target.handleKeys(i);
        }
        return i;
    }

    public final void draw(int off, int off2) {
        if (canScroll()) {
            int centerX = (getWidth() >> 1) + off;
            // The upper indicator appears only when scrolled down, and only while bit 9 of
            // game.screenTime is set.
            if (scrollPos < 0 && (game.screenTime >> 9 & 0x1) == 1) {
                game.drawScrollUpArrow(centerX, off2);
            }
            int contentY = off2 + 3 + game.getScrollArrowHeight();
            int viewHeight = getWindowHeight();
            game.setClip(off, contentY, getWidth(), viewHeight);
            target.draw(off, contentY + scrollPos);
            game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int lowerIndicatorY = contentY + viewHeight + 3;
            if (scrollPos > -(target.getHeight() - viewHeight) && (game.screenTime >> 9 & 0x1) == 1) {
                game.drawScrollDownArrow(centerX, lowerIndicatorY);
            }
        } else if (target != null) {
            target.draw(off, off2);
        }
    }

    /**
     * target is null afterwards, so getWidth and getHeight must not be called again.
     */
    public final void release() {
        target.release();
        target = null;
    }

    public final int getWidth() {
        return target.getWidth();
    }

    /**
     * This is not a pure query. Whenever the target overflows, it shrinks the target's margins 0
     * and 1 by half the overflow plus one each, never below 2, moving any shortfall onto the other
     * margin. Example: margins 30 and 30 with height 100 and limit 60 become 9 and 9.
     */
    private boolean canScroll() {
        int size = target.getHeight();
        if (size > maxHeight) {
            int field0 = target.getMargin(0);
            int field1 = target.getMargin(1);
            int diff = size - maxHeight;
            field0 -= diff >> 1;
            --field0;
            field1 -= diff >> 1;
            --field1;
            if (field0 < 2) {
                field1 -= 2 - field0;
                field0 = 2;
            }
            if (field1 < 2) {
                field0 -= 2 - field1;
                field1 = 2;
            }
            if (field0 < 2) {
                field0 = 2;
            }
            target.setMargin(0, field0);
            target.setMargin(1, field1);
        }
        return target != null && target.getHeight() > maxHeight;
    }

    public final int getHeight() {
        if (canScroll()) {
            return maxHeight + getMargin(0) + getMargin(1);
        }
        return target.getHeight();
    }

    public final void setMaxHeight(int w) {
        maxHeight = w;
    }

    private int getWindowHeight() {
        if (canScroll()) {
            // Subtracts two banners plus the 3 pixels of spacing that draw adds above and
            // below.
            return maxHeight - (game.getScrollArrowHeight() << 1) - 6;
        }
        return target.getHeight();
    }

    public final int getMargin(int i) {
        return margins[i];
    }

    public final void setMargin(int i, int value) {
        margins[i] = value;
    }
}
