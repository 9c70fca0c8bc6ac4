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

    /**
     * Plays through the start-up screens as toMainMenu does, but logs in at the login prompt: the
     * name is the first letter of digitKey (multi-tap), LSOFT submits it, select closes the reply.
     */
    MenuScreen loginToMainMenu(int digitKey) throws InterruptedException {
        boolean typed = false;
        while (game.controller == null || game.controller.state <= 7) {
            if ((game.flags & 0x4000) != 0 && game.controller != null) {
                int state = game.controller.state;
                if (state == 5) {
                    press(RSOFT);                    // sound prompt: off
                } else if (state == 4 || state == 7 && (game.menuState == 8 || game.menuState == 2)) {
                    press(SELECT);                   // "enter a name", then the server's welcome
                } else if (state == 7 && game.menuState == 1 && !typed) {
                    typed = true;
                    press(digitKey);
                    press(LSOFT);
                }
            }
            Thread.sleep(100);
        }
        return toMainMenu();
    }

    /** Logs the online player in as name through OnlineRequest.login, as a new login. */
    void loginAs(String name) throws InterruptedException {
        game.actorList.hasNickname = false;
        game.actorList.login(name, null);
        while (!game.actorList.hasNickname) {
            Thread.sleep(20);
        }
    }

    /** Waits until the running online request has its answer (ready or failed). */
    void awaitOnline() throws InterruptedException {
        while (!game.actorList.dataReady && !game.actorList.failed) {
            Thread.sleep(20);
        }
    }

    /** Plays the start-up screens as toMainMenu does until the start-up controller is in state. */
    void toStartUpState(int state) throws InterruptedException {
        while (game.controller == null || game.controller.state != state) {
            int now = game.controller == null ? -1 : game.controller.state;
            if (now == 5) {
                press(RSOFT);
            } else if (now == 7) {
                press(DOWN);
                press(SELECT);
            } else if (now == 4 || now == 8 || now == 9) {
                press(SELECT);
            }
            Thread.sleep(20);
        }
    }

    /** Record 1 of the named record store, or null when the store or record is missing. */
    static byte[] record(String store) {
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
            try {
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            return null;
        }
    }

    /** Types keys one by one, e.g. a cheat combo "#8687". */
    void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Waits until the race has ended and its results pages are up and take keys. */
    void awaitResults() throws InterruptedException {
        while (game.phase != 4 && game.phase != 5) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
    }

    /** Presses select until the active popup queue is empty; returns the number of presses. */
    int dismissPopups() throws InterruptedException {
        int presses = 0;
        while (game.particles.hasActive()) {
            press(SELECT);
            presses++;
        }
        return presses;
    }
}
