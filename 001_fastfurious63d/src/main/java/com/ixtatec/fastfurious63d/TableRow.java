/*
 * Holds one row of a display table as a growable array of TextSprite cells. initCells allocates
 * the array, cells are appended through addCellValue and its wrappers, updateColumnWidths widens
 * the column widths of the attached TablePage, and drawRow lays out one to three cells around the
 * row's horizontal centre. setPage must come before updateColumnWidths or drawRow, which assert
 * that a page is set.
 */
package com.ixtatec.fastfurious63d;

final class TableRow {

    GameCanvas game;
    TablePage page;
    private boolean cellsInitialised;
    private int count;
    private int capacity;
    private int growStep;
    private TextSprite[] cells;

    public TableRow(GameCanvas aGame) {
        this.game = aGame;
        this.cellsInitialised = false;
        this.growStep = 1;
        this.page = null;
        this.count = 0;
        this.capacity = 0;
        this.cells = null;
    }

    /**
     * Gives the copy new cells with the same type, text and sprite id. If the source was never
     * initialised, the copy stays empty.
     */
    public TableRow(TableRow src) {
        this.game = src.game;
        this.page = src.page;
        this.growStep = src.growStep;
        this.cellsInitialised = false;
        this.cells = null;
        this.count = 0;
        this.capacity = 0;

        if (src.cellsInitialised) {
            this.initCells(src.capacity);
            for (int p = 0; p < src.count; ++p) {
                this.addCellCopy(src.cells[p]);
            }
        }
    }

    public final void initCells(int size) {
        this.grow(size);
        this.cellsInitialised = true;
    }

    public final void clear() {
        this.clearCells();
        this.cellsInitialised = false;
    }

    private void clearCells() {

        for (int i = 0; i < count; ++i) {
            cells[i] = null;
        }
        cells = null;
        count = 0;
        capacity = 0;
    }

    private void addCellCopy(TextSprite aCell) {
        this.addCellValue(aCell.type, aCell.text, aCell.spriteId);
    }

    public final void addSpriteCell(int aType, int value) {
        this.addCellValue(aType, null, value);
    }

    public final void addCellValue(int aType, String aText, int aValue) {

        // Grows when only one free slot remains, keeping a spare. Example: capacity 3 and count 2
        // grow the array to 4, after which count becomes 3.
        if (count == capacity - 1) {
            this.grow(growStep);
        }
        count++;

        TextSprite cell = new TextSprite(this.game);
        cell.type = (short) aType;
        cell.setText(aText);
        cell.spriteId = aValue;

        cells[count - 1] = cell;
    }

    public final void addTextCell(int aType, String aString) {
        this.addCellValue(aType, aString, -1);
    }

    public final int getCount() {
        return count;
    }

    private void grow(int aStep) {
        TextSprite[] replace = new TextSprite[capacity + aStep];

        int i = 0;
        // Copies the first count cells into the larger array and leaves the rest null.
        for (int p = capacity + aStep; i < p; ++i) {
            replace[i] = i < count ? cells[i] : null;
        }

        cells = replace;
        capacity += aStep;
    }

    private int getCellWidth(int aColumn) {
        int result;

        int a,
         b;
        a = cells[aColumn].getWidth();
        b = cells[aColumn].getWidth();

        result = a > b ? a : b;

        return result;
    }

    public final void updateColumnWidths() {
        GameCanvas.assertTrue(page != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\displaytable.hpp", 564, game);

        int numCols = page.columnCount;
        int[] w = page.columnWidths;

        for (int i = 0; i < numCols; ++i) {

            int width;
            if (i < count) {
                width = getCellWidth(i);
            } else {
                // Columns without a cell get the average cell width
                int total = 0;
                for (int j = 0; j < count; ++j) {
                    total += getCellWidth(j);
                }
                // Example: two cells of widths 30 and 50 with four columns give columns 2 and 3 a
                // width of 80/4 = 20.
                width = total / numCols;
            }

            // Widths only grow, so the page keeps the widest value seen across all rows.
            w[i] = width > w[i] ? width : w[i];
        }
    }

    public final int maxRowHeight(boolean aSelectedRow) {
        int result = 0;
        for (int i = 0; i < count; ++i) {
            int x = cells[i].getHeight();
            result = x > result ? x : result;
        }

        return result;
    }

    public final void setPage(TablePage aPage) {
        page = aPage;
    }

    /**
     * Returns the y just below the row for one to three cells. Any other count draws only the
     * highlight and returns y unchanged. A selected row's highlight extends 70 pixels to the left
     * when pageTotal is 1.
     */
    public final int drawRow(int x, int y, int w, boolean aSelectedRow) {
        int h = this.maxRowHeight(aSelectedRow);

        if (aSelectedRow) {
            int pX = game.pageTotal == 1 ? 70 : 0;
            game.fillRect(x - pX, y, w + pX, h, 0xF9820C);
        }

        GameCanvas.assertTrue(page != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\displaytable.hpp", 633, game);
        int cy = y + (h >> 1) - 1;

        // The middle cell is centred on e, and the outer cells are placed against its left and
        // right edges.
        if (count == 3) {
            int e, d;

            d = cells[1].getWidth();
            e = x + (w >> 1);

            cells[0].draw(e - (d >> 1), cy, 6);
            cells[1].draw(e - (d >> 1), cy, 4);
            cells[2].draw(e + (d >> 1), cy, 4);

            return y + h;

        } else if (count == 2) {

            int e;
            e = x + (w >> 1);

            cells[0].draw(e - 1, cy, 6);
            cells[1].draw(e + 1, cy, 4);

            return y + h;

        } else if (count == 1) {

            cells[0].draw(x + (w >> 1), cy, 5);

            return y + h;
        }

        return y;
    }
}
