/*
 * Entry point that builds the GameCanvas at construction and forwards lifecycle calls to it: the
 * first startApp starts it, later calls show it, pause hides it, and destroy releases its
 * resources. An Error or Exception in startApp is printed, then the MIDlet asks to be destroyed.
 */
package com.ixtatec.fastfurious63d;

import javax.microedition.midlet.MIDlet;

public class FastFurious63D extends MIDlet {

    private GameCanvas engine;
    boolean started = false;

    public FastFurious63D() {
        engine = new GameCanvas(this);
        started = false;
    }

    protected final void destroyApp(boolean unconditional) {
        engine.releaseResources();
    }

    protected final void pauseApp() {
        engine.hideNotify();
    }

    protected final void startApp() {
        try {
            if (!started) {
                started = true;
                engine.start();
            } else {
                engine.showNotify();
            }
        } catch (Error | Exception e) {
            System.out.println(e);

            notifyDestroyed();
        }
    }
}
