package com.ixtatec.fastfurious63d;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;

/**
 * Test helper: starts the MIDlet in MicroEmulator the way the README's headless command does
 * (one game per test JVM; surefire forks a JVM per test class) and presses keys on its canvas.
 */
final class GameDriver {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
    static final int SELECT = Canvas.KEY_NUM5;

    final GameCanvas game;

    private GameDriver(GameCanvas game) {
        this.game = game;
    }

    static GameDriver start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320",
                "--propertiesjad", "fastfurious63d.jad", "--rms", "memory",
                "--appclassloader", "system", FastFurious63D.class.getName()});
        Field engine = FastFurious63D.class.getDeclaredField("engine");
        engine.setAccessible(true);
        return new GameDriver((GameCanvas) engine.get(GameCanvas.midlet));
    }

    void press(int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        Thread.sleep(150);
        game.keyReleased(keyCode);
        Thread.sleep(250);
    }

    /** Plays through the start-up screens (sound off, no login) and the title. */
    MenuScreen toMainMenu() throws InterruptedException {
        while (game.renderer == null || game.renderer.currentMenu == null || game.renderer.state < 11) {
            if ((game.flags & 0x4000) != 0 && game.controller != null) {
                int state = game.controller.state;
                if (state == 5) {
                    press(RSOFT);                    // sound prompt: off
                } else if (state == 7) {
                    press(DOWN);                     // login prompt: down to "skip"
                    press(SELECT);
                } else if (state == 4 || state == 8 || state == 9) {
                    press(SELECT);
                }
            } else if ((game.flags & 0x1000) != 0 && game.renderer != null && game.renderer.state == 10) {
                press(SELECT);                       // title screen
            }
            Thread.sleep(100);
        }
        return game.renderer;
    }
}
