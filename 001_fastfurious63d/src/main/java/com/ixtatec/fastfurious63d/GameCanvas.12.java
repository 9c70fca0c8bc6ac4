package com.ixtatec.fastfurious63d;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends AbstractScreen implements Runnable {
    /**
     * Read in pairs by readWord: entry i is a start offset into a chunk, and the low 16 bits of
     * entry i+1 name another entry whose high 16 bits are returned.
     */
    int[] dataWords;
    Image[] images = new Image[43];
    // Raw byte chunks read through readShort/readChar/readInt2.
    byte[][] soundData = new byte[24][];
    int[] lookupTable;
    Image[] spriteImages = new Image[43];
    long lastTime;
    static int screenWidth;
    static int screenHeight;
    // Set on a fatal error or exit request; the loop then shuts the game down.
    boolean active;
    boolean finished;
    boolean dirty;
    boolean dirty2;
    boolean dirty3;
    int stateValue;
    int stateIndex;
    int stateTimer;
    boolean optionEnabled;
    boolean requestPending;
    String label;
    // Loading spinner animation frame (0..3).
    int animFrame;
    int counter;
    // True while the game is still initialising; game updates are skipped.
    boolean debugMode;
    // Total frames the loop has ticked.
    int elapsed;
    Thread gameThread;
    boolean visible;
    boolean ready;
    int cheatFlags;
    int flags;
    boolean running;
    boolean attached;
    TextLayout bodyFont;
    /**
     * Bits from keyToFlag, OR-ed in by keyPressed; nothing in this class clears them.
     */
    int keysDown;
    int keysReleased;
    // Shows the frame rate when set.
    boolean ended;
    long startTime;
    long endTime;
    long frameDelta;
    GameText soundPlayer;
    GameModule module;
    GameCanvas game;
    int selection;
    // Current read position inside a soundData chunk.
    int readOffset;
    int tickCount;
    int effectIndex;
    String blankText = "";
    public static FastFurious63D midlet;
    // Current graphics context (set while we're painting)
    static Graphics graphics;
    // Showing the loading spinner.
    boolean isLoading = false;
    // Main thread has finished setting up.
    boolean initialized;
    static boolean debugMode2 = false;
    static boolean cheatsEnabled = false;
    // Set once an error dialog has been shown.
    static boolean demoMode = false;

    // Runs the active screen's per-frame drawing, then the frame-rate and memory overlays.
    private void drawDebugOverlay() {
        if (running && attached) {
            try {
                // 0x2000 wins over 0x1000, which wins over 0x4000; with none set only the overlays
                // draw.
                if ((flags & 0x2000) != 0) {
                    tickState();
                } else if ((flags & 0x1000) != 0) {
                    game.renderer.paint();
                } else if ((flags & 0x4000) != 0) {
                    game.controller.render();
                }

                if (ended) {
                    endTime = System.currentTimeMillis();
                    frameDelta = endTime - startTime;
                    // Clamped to 1 so the division is never by zero; a 25 ms gap shows 40.
                    if (frameDelta <= 0L) {
                        frameDelta = 1L;
                    }
                    int fps = (int)(1000L / frameDelta);
                    game.blankText = new StringBuffer().append("").append(fps).toString();
                    bodyFont.drawString(blankText, 0, blankText.length(), screenWidth >> 1, screenHeight, 9);
                    startTime = System.currentTimeMillis();
                }

                if ((cheatFlags & 0x80) != 0) {
                    game.blankText = new StringBuffer().append("").append(effectIndex).toString();
                    bodyFont.drawString(blankText, 0, blankText.length(),
                        (screenWidth >> 1) + (screenWidth >> 2), screenHeight, 9);
                }

                if ((cheatFlags & 0x20) != 0) {
                    if ((cheatFlags & 0x40) != 0) {
                        System.gc();
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, 50);
                    graphics.setColor(255, 255, 255);
                    long totalMem = Runtime.getRuntime().totalMemory();
                    long freeMem = Runtime.getRuntime().freeMemory();
                    // Anchor 24 is RIGHT|TOP, so both lines end 10 pixels from the right edge.
                    graphics.drawString(new StringBuffer().append("TotalMem: ").append(String.valueOf(totalMem)).toString(),
                        screenWidth - 10, 10, 24);
                    String gcStatus = "";
                    if (debugMode2) gcStatus = new StringBuffer().append(gcStatus).append("D").toString();
                    if ((cheatFlags & 0x40) != 0) gcStatus = new StringBuffer().append(gcStatus).append("G").toString();
                    String memInfo = new StringBuffer().append(gcStatus).append(" UsedMem: ").toString();
                    graphics.drawString(new StringBuffer().append(memInfo).append(String.valueOf(totalMem - freeMem)).toString(),
                        screenWidth - 10, 30, 24);
                }

                if (game.input != null) {
                    game.input.k();
                }
                if (game.particles != null) {
                    game.particles.h();
                }
                return;
            } catch (Exception e) {
                // Errors while drawing the overlay must not crash the game
                return;
            }
        }
    }

    // Looks up a chunk entry: sets the read offset and returns the entry's upper 16 bits.
    final int readWord(int chunkIndex) {
        try {
            acquireChunkRef(chunkIndex);
            // The short casts sign-extend, so a high half of 0x8000 or more comes back negative;
            // any out-of-range index lands in the catch and returns -1.
            short val = (short)((game.dataWords[chunkIndex + 1] & 0xFFFF) >> 0);
            short ptr = (short)((game.dataWords[val + 0] & ~0xFFFF) >> 16);
            readOffset = (game.dataWords[chunkIndex + 0] & 0xFFFFFFFF) >> 0;
            return ptr;
        } catch (Exception e) {
            return -1;
        }
    }

    final void seek(int index) {
        releaseChunkRef(index);
    }

    // Read a 16-bit little-endian value and advance the read offset.
    final short readShort(int chunkIndex) {
        // Masking with 0xFF stops bytes above 127 from sign-extending; bytes 0x34 0x12 give
        // 0x1234, and a high byte of 0x80 or more gives a negative short.
        int lo = soundData[chunkIndex][readOffset] & 0xFF;
        int hi = soundData[chunkIndex][readOffset + 1] & 0xFF;
        readOffset += 2;
        return (short)(lo | (hi << 8));
    }

    final char readChar(int chunkIndex) {
        // Always 0..255 and advances one byte; reading past the chunk end throws
        // ArrayIndexOutOfBoundsException.
        char c = (char)(soundData[chunkIndex][readOffset++] & 0xFF);
        return c;
    }

    // Read a 32-bit little-endian value from the chunk store.
    final int readInt2(int index) {
        int b0 = (int) game.readChar(index);
        int b1 = (int) game.readChar(index);
        int b2 = (int) game.readChar(index);
        int b3 = (int) game.readChar(index);
        // Each readChar advances readOffset and Java evaluates the calls left to right, so b0 is
        // the first byte; bytes 01 02 03 04 give 0x04030201.
        return (b3 << 24) | (b2 << 16) | (b1 << 8) | (b0 << 0);
    }

    final boolean isDemoMode() {
        // True only when the property is exactly "Y"; a missing property gives false.
        return ((MIDlet) midlet).getAppProperty("UNITYDEMOMODE") != null
            && ((MIDlet) midlet).getAppProperty("UNITYDEMOMODE").equals("Y");
    }

    public GameCanvas(FastFurious63D midlet) {
        GameCanvas.midlet = midlet;
        // Runs before game is assigned, so it passes null, which showError accepts; before the
        // loop starts a failure is only printed.
        assertTrue(isDoubleBuffered(),
            "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\thegamej2me.hpp", 194, game);
        debugMode = false;
        game = this;
    }

    public final synchronized void showNotify() {
        visible = true;
        dirty = true;
    }

    // Stop the state machine and flag the loop to pause.
    public final synchronized void hideNotify() {
        stopStateMachine();
        // dirty2 stops updates and repaints in run until showNotify; dirty3 makes run call
        // clearFlag once.
        dirty2 = true;
        dirty3 = true;
    }

    public final synchronized void releaseResources() {
        shutdownGame();
        System.currentTimeMillis();
    }

    // Map a hardware key code to our internal action flag (0 = unassigned key).
    private static int keyToFlag(int keyCode) {
        // Each key maps to its own bit so several can be held at once; number keys take bits 16 to
        // 25.
        if (keyCode == Canvas.KEY_NUM0) return 65536;
        if (keyCode == Canvas.KEY_NUM1) return 131072;
        if (keyCode == Canvas.KEY_NUM2) return 262144;
        if (keyCode == Canvas.KEY_NUM3) return 524288;
        if (keyCode == Canvas.KEY_NUM4) return 1048576;
        if (keyCode == Canvas.KEY_NUM5) return 2097152;
        if (keyCode == Canvas.KEY_NUM6) return 4194304;
        if (keyCode == Canvas.KEY_NUM7) return 8388608;
        if (keyCode == Canvas.KEY_NUM8) return 16777216;
        if (keyCode == Canvas.KEY_NUM9) return 33554432;
        if (keyCode == -1) return 1;
        if (keyCode == -2) return 2;
        if (keyCode == -3) return 4;
        if (keyCode == -4) return 8;
        if (keyCode == -6) return 128;
        if (keyCode == -7) return 64;
        if (keyCode == Canvas.KEY_STAR) return 32;
        if (keyCode == Canvas.KEY_POUND) return 16;
        if (keyCode == -5) return 256;
        if (keyCode == -8) return 1024;
        return 0;
    }

    protected final synchronized void keyPressed(int keyCode) {
        int flag = 0;
        // Key codes in the 0x9000x range are ignored.
        if ((keyCode & 0xffff0) != 589824) {
            flag = keyToFlag(keyCode);
        }
        if (flag != 0) keysDown |= flag;
    }

    protected final synchronized void keyReleased(int keyCode) {
        int flag = keyToFlag(keyCode);
        if (flag != 0) keysReleased |= flag;
    }

    // Start everything running: reset the timer and show the game canvas full-screen.
    public final void start() throws Exception {
        lastTime = System.currentTimeMillis();
        System.currentTimeMillis();
        // Only the first call creates the thread; debugMode keeps updateGame from running until
        // run finishes initGame.
        if (gameThread == null) {
            initialized = false;
            debugMode = true;
            setFullScreenMode(true);
            Display.getDisplay(midlet).setCurrent(this);
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    // Draw one frame: the loading spinner while loading, otherwise the active screen.
    public final synchronized void paint(Graphics g) {
        // Once a fatal error is flagged nothing more is drawn.
        if (active) {
            return;
        }
        // Drawing helpers go through this static; it is null outside paint.
        graphics = g;

        if (isLoading) {
            // Show the spinner sprite for this frame of the four-frame spin animation.
            int spinnerSprite = 604;
            switch (animFrame) {
                case 0: spinnerSprite = 604; break;
                case 1: spinnerSprite = 600; break;
                case 2: spinnerSprite = 596; break;
                case 3: spinnerSprite = 592; break;
                default: break;
            }
            // Centred: on a 240-wide screen a 40-wide sprite starts at x 100.
            drawSprite(spinnerSprite,
                (screenWidth - spriteWidth(spinnerSprite)) >> 1,
                (screenHeight - spriteHeight(spinnerSprite)) >> 1);
            // Advances once per paint, giving sprites 604, 600, 596, 592, then 604 again.
            if (++animFrame >= 4) animFrame = 0;
        } else if (!active) {
            drawDebugOverlay();
        }
        graphics = null;
    }

    // Print the message to the console before the loop runs; afterwards show it once in a text box.
    private static void showError(String title, String message, GameCanvas canvas) {
        if (!cheatsEnabled) {
            System.out.println(new StringBuffer().append(message).append(" (").append(title).append(")").toString());
            return;
        }
        if (!demoMode) {
            String bodyText;
            if (!debugMode2) {
                title = "";
                // Without debug output the title is blanked and the body is the sound player's
                // label when it and its strings are loaded, else "ERROR!".
                bodyText = (canvas != null && canvas.soundPlayer != null && canvas.soundPlayer.strings != null
                    && canvas.soundPlayer.label != null) ? canvas.soundPlayer.label : "ERROR!";
            } else {
                long totalMem = Runtime.getRuntime().totalMemory();
                long freeMem = Runtime.getRuntime().freeMemory();
                bodyText = new StringBuffer().append(message).append("\nTotal Memory: ").append(totalMem).toString();
                bodyText = new StringBuffer()
                    .append(bodyText)
                    .append("\nUsed Memory: ").append(totalMem - freeMem)
                    .toString();
            }
            String msgTitle = title;
            String msgBody = bodyText;
            // The TextBox constructor throws IllegalArgumentException when the text exceeds the
            // 1000-character limit.
            TextBox errorBox = new TextBox(msgTitle, msgBody, 1000, TextField.UNEDITABLE);
            Display.getDisplay(midlet).setCurrent(errorBox);
            // Latched, so later errors show no further box.
            demoMode = true;
        }
    }

    /**
     * Fires when value is zero, so zero counts as failure.
     */
    public static void assertZero(int value, String file, int line, GameCanvas canvas) {
        if (value == 0) {
            showError("Assert", new StringBuffer().append(file).append("(").append(line).append(") :").toString(), canvas);
        }
    }

    public static void assertTrue(boolean condition, String file, int line, GameCanvas canvas) {
        if (!condition) {
            showError("Assert", new StringBuffer().append(file).append("(").append(line).append(") :").toString(), canvas);
        }
    }

    private static void assertZeroWithMessage(int value, String file, int line, String message, GameCanvas canvas) {
        if (value == 0) {
            showError("Assert", new StringBuffer().append(file).append("(").append(line).append(") : Error: ").append(message).toString(), canvas);
        }
    }

    // The main game loop. Runs on its own thread until the game is shut down.
    public final void run() {
        if (!initialized) {
            debugMode = true;
            resetState();
            try {
                initGame();
            } catch (Exception e) {
                e.printStackTrace();
                active = true;
                initialized = true;
                return;
            }
            debugMode = false;
            elapsed = 0;
            lastTime = System.currentTimeMillis();
            initialized = true;
        }
        // From here on showError opens a text box instead of printing to the console.
        if (!cheatsEnabled) {
            cheatsEnabled = true;
        }

        while (!finished) {
            if (!dirty2) {
                if (active) {
                    if (!demoMode) {
                        hideNotify();
                        releaseResources();
                        midlet.notifyDestroyed();
                    }
                    finished = true;
                }

                try {
                    long now = System.currentTimeMillis();
                    int dt = (int)(now - lastTime);
                    lastTime = now;
                    // Don't let a long pause cause a huge jump; cap the time step.
                    int dt2 = dt;
                    // A 350 ms stall is applied as one 100 ms step, and a zero gap skips the
                    // update this frame; updateSteps is only ever 0 or 1.
                    if (dt2 > 100) dt2 = 100;
                    int updateSteps = 1;
                    if (dt2 == 0) updateSteps = 0;

                    if (!debugMode && !active) {
                        for (int i = 0; i < updateSteps; i++) {
                            updateGame(dt2);
                        }
                    }
                } catch (Exception | Error e) {
                    active = true;
                }

                elapsed++;
                // Once an error box has been shown, demoMode stays set and notifyDestroyed is
                // skipped so the box remains visible; the loop still ends.
                if (active) {
                    if (!demoMode) {
                        hideNotify();
                        releaseResources();
                        midlet.notifyDestroyed();
                    }
                    finished = true;
                }

                repaint();
                serviceRepaints();

                try {
                    // frameDelta is refreshed only while the frame-rate display is on; otherwise
                    // it keeps its last value, 0 at start, so the loop sleeps the full 40 ms plus
                    // 10. A measured 15 ms frame gives 25 + 10.
                    if (frameDelta < 40L) {
                        Thread.sleep(40L - frameDelta);
                    }
                } catch (Exception e) {
                    // Ignore sleep interruptions; loop continues
                }

                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    // Ignore; loop continues
                }
            } else if (dirty3) {
                // Runs clearFlag once per hideNotify while the loop is paused.
                dirty3 = false;
                clearFlag();
            }

            // showNotify sets dirty; this resumes the loop and restarts the timer, even in the
            // same pass that just ran clearFlag.
            if (dirty) {
                dirty = false;
                dirty2 = false;
                startTimer();
            }
        }
    }

    protected final void sizeChanged(int w, int h) {
        // The arguments are ignored; the size is read back from the canvas into the shared static
        // fields.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }
}
