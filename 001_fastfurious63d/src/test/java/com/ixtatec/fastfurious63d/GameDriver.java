package com.ixtatec.fastfurious63d;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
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
        return start("fastfurious63d.jad");
    }

    /** Starts the MIDlet as start() does, with the app properties of the given JAD file. */
    static GameDriver start(String jad) throws Exception {
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320",
                "--propertiesjad", jad, "--rms", "memory",
                "--appclassloader", "system", FastFurious63D.class.getName()});
        return new GameDriver(engine());
    }

    private static GameCanvas engine() throws Exception {
        Field engine = FastFurious63D.class.getDeclaredField("engine");
        engine.setAccessible(true);
        return (GameCanvas) engine.get(GameCanvas.midlet);
    }

    /**
     * Ends the MIDlet as the host does (destroyApp) and starts it again in the same emulator, whose
     * record stores are kept; returns the driver of the new game.
     */
    static GameDriver restart() throws Exception {
        FastFurious63D old = GameCanvas.midlet;
        org.microemu.MIDletBridge.getMIDletAccess().destroyApp(true);
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        while (GameCanvas.midlet == old) {
            Thread.sleep(20);
        }
        return new GameDriver(engine());
    }

    void press(int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        Thread.sleep(150);
        game.keyReleased(keyCode);
        Thread.sleep(250);
    }

    /** Plays through the start-up screens (sound off, no login) and the title. */
    MenuScreen toMainMenu() throws InterruptedException {
        while (game.menuScreen == null || game.menuScreen.currentMenu == null || game.menuScreen.state < 11) {
            if ((game.gameMode & 0x4000) != 0 && game.controller != null) {
                int state = game.controller.state;
                if (state == 5) {
                    press(RSOFT);                    // sound prompt: off
                } else if (state == 7) {
                    press(DOWN);                     // login prompt: down to "skip"
                    press(SELECT);
                } else if (state == 4 || state == 8 || state == 9) {
                    press(SELECT);
                }
            } else if ((game.gameMode & 0x1000) != 0 && game.menuScreen != null && game.menuScreen.state == 10) {
                press(SELECT);                       // title screen
            }
            Thread.sleep(100);
        }
        return game.menuScreen;
    }

    /**
     * Plays through the start-up screens as toMainMenu does, but logs in at the login prompt: the
     * name is the first letter of digitKey (multi-tap), LSOFT submits it, select closes the reply.
     */
    MenuScreen loginToMainMenu(int digitKey) throws InterruptedException {
        boolean typed = false;
        while (game.controller == null || game.controller.state <= 7) {
            if ((game.gameMode & 0x4000) != 0 && game.controller != null) {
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
        game.online.hasNickname = false;
        game.online.login(name, null);
        while (!game.online.hasNickname) {
            Thread.sleep(20);
        }
    }

    /** Waits until the running online request has its answer (ready or failed). */
    void awaitOnline() throws InterruptedException {
        while (!game.online.dataReady && !game.online.failed) {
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

    /**
     * From the main menu, or the career world map where a career race returns to, to a career
     * race: Career, the world with LEFT/RIGHT, the race with DOWN, then select through the pickers
     * with their first choices (closing any notice) until the race starts loading. The world and
     * race must be unlocked (cheat #6736 unlocks them all).
     */
    void startCareerRace(int world, int race) throws InterruptedException {
        MenuScreen menu = game.menuScreen;
        dismissPopups();
        if (menu.currentMenu == menu.mainMenu) {
            while (menu.mainMenu.index > 0) {
                press(UP);
            }
            press(DOWN);
            press(SELECT);
            dismissPopups();
        }
        while (menu.worldIndex < world) {
            press(RIGHT);
        }
        while (menu.worldIndex > world) {
            press(LEFT);
        }
        press(SELECT);
        for (int i = 0; i < race; i++) {
            press(DOWN);
        }
        while ((game.gameMode & 0x2000) == 0) {
            press(SELECT);
            dismissPopups();
        }
    }

    /**
     * From the start of a race's loading to its green light: select at "press 5", on each
     * briefing page and the objective, then select skips the intro; returns once the race runs
     * and the countdown has gone.
     */
    void toGreenLight() throws InterruptedException {
        while (game.phase != 1) {
            if (game.phase == 2 && game.loadingStep >= 16 || game.phase == 6) {
                press(SELECT);
            }
            Thread.sleep(50);
        }
        while (game.raceTime <= 4000) {
            Thread.sleep(50);
        }
    }

    /** Presses and lets go of a key at once, for keys that act the moment they go down. */
    void tap(int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        Thread.sleep(60);
        game.keyReleased(keyCode);
    }

    private int heldKey;

    /**
     * One step of a player at the wheel; call it every few tens of milliseconds while the race
     * runs. Holds LEFT or RIGHT to head for aim (world x and z), or when aim is null for the car's
     * racing path two nodes ahead, taken on the inside of the bend; in a drift it holds the slide
     * at the angle that follows the bends instead. Lets go while the race is not in its driving
     * state.
     */
    void steer(int[] aim) {
        Car car = game.racers[0];
        int key = 0;
        if (game.phase == 1 && car.isPlayer) {
            short[] path = car.path;
            int next = Math.max(1, Math.min(car.node + 2, car.pathLength - 2)) * 5;
            // Path points are 16 world units each; three times the bend's second difference
            // points to its inside.
            double dx = aim != null ? aim[0] - car.posX
                    : (path[next] + 3 * (path[next + 5] - 2 * path[next] + path[next - 5])) * 16 - car.posX;
            double dz = aim != null ? aim[1] - car.posZ
                    : (path[next + 1] + 3 * (path[next + 6] - 2 * path[next + 1] + path[next - 4])) * 16 - car.posZ;
            // A car heads along (-sin, -cos) of its heading, a full turn being 2^24.
            double want = Math.atan2(-dx, -dz);
            double heading = (car.heading & 0xffffff) * 2 * Math.PI / (1 << 24);
            double error;
            if (car.drifting) {
                double travel = Math.atan2(-car.velX, -car.velZ);
                error = 0.35 + 2 * Math.IEEEremainder(want - travel, 2 * Math.PI)
                        - Math.IEEEremainder(heading - travel, 2 * Math.PI);
            } else {
                error = Math.IEEEremainder(want - heading, 2 * Math.PI);
            }
            key = error > 0.04 ? LEFT : error < -0.04 ? RIGHT : 0;
        }
        if (key != heldKey) {
            if (heldKey != 0) {
                game.keyReleased(heldKey);
            }
            if (key != 0) {
                game.keyPressed(key);
            }
            heldKey = key;
        }
    }

    /** Steers along the racing path and fires nitro whenever it is ready, until the race ends. */
    void driveToEnd() throws InterruptedException {
        while (game.phase == 1 || game.phase == 6) {
            steer(null);
            if (game.phase == 1 && game.racers[0].nitroState == 0) {
                tap(SELECT);
            }
            Thread.sleep(30);
        }
        steer(null);
    }

    /** Waits until the race has ended and its results pages are up and take keys. */
    void awaitResults() throws InterruptedException {
        while (game.phase != 4 && game.phase != 5) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
    }

    /** The texts of every cell of the first results page, in order. */
    List<String> resultTexts() throws Exception {
        Field rowsField = TablePage.class.getDeclaredField("rows");
        Field cellsField = TableRow.class.getDeclaredField("cells");
        rowsField.setAccessible(true);
        cellsField.setAccessible(true);
        TablePage page = game.tablePages[0];
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < page.rowCount; i++) {
            TableRow row = ((TableRow[]) rowsField.get(page))[i];
            for (int j = 0; j < row.getCount(); j++) {
                texts.add(((TextSprite[]) cellsField.get(row))[j].text);
            }
        }
        return texts;
    }

    /** Whether the results page says the race was won: "You win!", or the prize won. */
    boolean resultWon() throws Exception {
        List<String> texts = resultTexts();
        String[] strings = game.gameText.strings;
        return texts.get(0).equals(strings[58]) || texts.get(0).equals(strings[123]) && texts.get(1).equals(strings[124]);
    }

    /** From the results pages, once any notice on them is closed, back to the menus. */
    void leaveResults() throws InterruptedException {
        dismissPopups();
        press(SELECT);
        while ((game.gameMode & 0x1000) == 0 || game.menuScreen.state < 11) {
            Thread.sleep(50);
        }
        Thread.sleep(500);                           // the menus drop keys for 250 ms after a step
    }

    /** The text lines of the notice or award pop-up on screen, joined by spaces; null if none. */
    String popupText() throws Exception {
        Method peek = PopupManager.class.getDeclaredMethod("peekActive");
        peek.setAccessible(true);
        Object popup = peek.invoke(game.popups);
        if (popup == null) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        for (Object child : (Object[]) field(popup, "children")) {
            Object item = child instanceof ScrollView ? field(child, "target") : child;
            if (item instanceof TextItem) {
                for (String line : (String[]) field(item, "lines")) {
                    if (line != null) {
                        text.append(text.length() > 0 ? " " : "").append(line);
                    }
                }
            }
        }
        return text.toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Presses select until the active popup queue is empty; returns the number of presses. */
    int dismissPopups() throws InterruptedException {
        int presses = 0;
        while (game.popups.hasActive()) {
            press(SELECT);
            presses++;
        }
        return presses;
    }
}
