package com.ixtatec.fastfurious63d;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Virtual-button registry under CommandLayer. Each button is {id, x, y, width, height}; overlay
 * buttons are kept apart from the screen layout. Nothing here records touches (PointerCanvas's
 * pointer handlers are final and empty), so no button is ever pressed or held: readButton
 * returns -99 (none).
 */
public abstract class ButtonCanvas extends Canvas {

    protected int touchX;
    protected int touchY;

    private final Vector buttons = new Vector();
    private final Vector overlayButtons = new Vector();
    private int pressedButton = -99;
    private int heldButton = -99;

    // id of the pressed button, -99 if none; it stays pending until consumeButton
    public final int readButton() {
        return pressedButton;
    }

    public final void consumeButton() {
        pressedButton = -99;
    }

    public final boolean isButtonHeld(int id) {
        return heldButton == id;
    }

    // clears the screen layout; overlay buttons stay until reset
    public final void resetButtons() {
        buttons.removeAllElements();
    }

    public final void addButton(int id, int x, int y, int width, int height) {
        buttons.addElement(new int[] {id, x, y, width, height});
    }

    public final void addOverlayButton(int id, int x, int y, int width, int height) {
        overlayButtons.addElement(new int[] {id, x, y, width, height});
    }

    // drops the overlay buttons and any pressed or held state
    public final void reset() {
        overlayButtons.removeAllElements();
        pressedButton = -99;
        heldButton = -99;
    }
}
