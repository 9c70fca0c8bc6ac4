package com.ixtatec.fastfurious63d;

/**
 * Wraps another stream. When that stream's content is taller than the limit set by setViewWidth,
 * it is shown through a clipped window that scrolls in response to key bits.
 */
final class ScrollView implements DataStream {

    GameCanvas game;
    private DataStream target;
    private int viewWidth;
    private int scrollPos;
    private int scrollStep;
    private int[] margins = new int[4];

    public ScrollView(GameCanvas gameCanvas, DataStream stream) {
        game = gameCanvas;
        target = stream;
        setViewWidth(60);
        scrollPos = 0;
        scrollStep = 10;
        writeValue(0, 2);
        writeValue(1, 2);
        writeValue(2, 0);
        writeValue(3, 0);
    }

    public final void open() throws Exception {
        // The limit becomes half the screen height; until open runs, the 60 set by the constructor
        // applies.
        setViewWidth(GameCanvas.screenHeight >> 1);
        if (target != null) {
            target.open();
        }
    }

    public final int readBits(int i) {
        if (target != null) {
            if (canScroll()) {
                // Bit 2 or 0x1000000 scrolls the content up, clamped so the last row stops at the
                // window's bottom. Zeroing i consumes the key, so the target never sees it and the
                // other direction cannot also fire in this call.
                if ((i & 2) == 2 || (i & 0x1000000) == 16777216) {
                    scrollPos -= scrollStep;
                    i = 0;
                    int win = getMaxOffset();
                    if (scrollPos < -(target.position() - win)) {
                        scrollPos = -(target.position() - win);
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
            return target.readBits(i);
        }
        return i;
    }

    public final void writeBits(int off, int off2) {
        if (canScroll()) {
            int centerWidth = (available() >> 1) + off;
            // The upper indicator appears only when scrolled down, and only while bit 9 of
            // game.credits is set.
            if (scrollPos < 0 && (game.credits >> 9 & 0x1) == 1) {
                game.drawFooterCentered(centerWidth, off2);
            }
            int win = off2 + 3;
            int rows = win + game.getBannerHeight();
            int viewHeight = getMaxOffset();
            game.setClip(off, rows, available(), viewHeight);
            target.writeBits(off, rows + scrollPos);
            game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int cols = rows + viewHeight + 3;
            if (scrollPos > -(target.position() - viewHeight) && (game.credits >> 9 & 0x1) == 1) {
                game.drawHeaderCentered(centerWidth, cols);
            }
        } else if (target != null) {
            target.writeBits(off, off2);
        }
    }

    /**
     * target is null afterwards, so available and position must not be called again.
     */
    public final void flush() {
        target.flush();
        target = null;
    }

    public final int available() {
        return target.available();
    }

    /**
     * This is not a pure query. Whenever the target overflows, it shrinks the target's margins 0
     * and 1 by half the overflow plus one each, never below 2, moving any shortfall onto the other
     * margin. Example: margins 30 and 30 with position 100 and limit 60 become 9 and 9.
     */
    private boolean canScroll() {
        int size = target.position();
        if (size > viewWidth) {
            int field0 = target.readValue(0);
            int field1 = target.readValue(1);
            int diff = size - viewWidth;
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
            target.writeValue(0, field0);
            target.writeValue(1, field1);
        }
        return target != null && target.position() > viewWidth;
    }

    public final int position() {
        if (canScroll()) {
            return viewWidth + readValue(0) + readValue(1);
        }
        return target.position();
    }

    public final void setViewWidth(int w) {
        viewWidth = w;
    }

    private int getMaxOffset() {
        if (canScroll()) {
            // Subtracts two banners plus the 3 pixels of spacing that writeBits adds above and
            // below.
            return viewWidth - (game.getBannerHeight() << 1) - 6;
        }
        return target.position();
    }

    public final int readValue(int i) {
        return margins[i];
    }

    public final void writeValue(int i, int value) {
        margins[i] = value;
    }
}
