package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Starts the MIDlet the way the README's headless command does and plays through the start-up
 * screens with key presses until the main menu shows.
 */
public class StartToMainMenuTest {

    private static GameCanvas startGame() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320",
                "--propertiesjad", "fastfurious63d.jad", "--rms", "memory",
                "--appclassloader", "system", FastFurious63D.class.getName()});
        Field engine = FastFurious63D.class.getDeclaredField("engine");
        engine.setAccessible(true);
        return (GameCanvas) engine.get(GameCanvas.midlet);
    }

    private static void press(GameCanvas game, int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        Thread.sleep(150);
        game.keyReleased(keyCode);
        Thread.sleep(250);
    }

    @Test(timeout = 120000)
    public void startReachesTheMainMenuAndKeysMoveThroughIt() throws Exception {
        GameCanvas game = startGame();
        // Start-up (0x4000): first-run notice, sound prompt, login prompt, logos; then the title.
        while (game.renderer == null || game.renderer.currentMenu == null || game.renderer.state < 11) {
            if ((game.flags & 0x4000) != 0 && game.controller != null) {
                int state = game.controller.state;
                if (state == 5) {
                    press(game, -7);                 // sound prompt: off
                } else if (state == 7) {
                    press(game, -2);                 // login prompt: down to "skip"
                    press(game, Canvas.KEY_NUM5);
                } else if (state == 4 || state == 8 || state == 9) {
                    press(game, Canvas.KEY_NUM5);
                }
            } else if ((game.flags & 0x1000) != 0 && game.renderer != null && game.renderer.state == 10) {
                press(game, Canvas.KEY_NUM5);        // title screen
            }
            Thread.sleep(100);
        }
        MenuScreen menu = game.renderer;
        assertEquals(0x1000, game.flags & 0x1000);
        assertSame(menu.mainMenu, menu.currentMenu);
        Sequence main = menu.mainMenu;
        assertTrue(main.count >= 5);
        assertEquals(3, main.steps[0].id);                // quick race
        assertEquals(12, main.steps[main.count - 1].id);  // quit
        assertEquals(0, main.index);

        press(game, -2);
        assertEquals(1, main.index);
        press(game, -1);
        assertEquals(0, main.index);
    }
}
