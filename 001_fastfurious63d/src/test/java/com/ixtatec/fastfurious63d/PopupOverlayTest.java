package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * Per-frame overlays: a queued notice (here the storage-full notice of the #7673 cheat) is drawn
 * over the menu every frame and takes the keys until select closes it.
 */
public class PopupOverlayTest {

    /** Paints one frame and counts the pixels in the dialog frame colour. */
    private static int dialogPixels(GameCanvas game) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        Image frame = Image.createImage(w, h);
        game.paint(frame.getGraphics());
        int[] rgb = new int[w * h];
        frame.getRGB(rgb, 0, w, 0, 0, w, h);
        int count = 0;
        for (int pixel : rgb) {
            if ((pixel & 0xFFFFFF) == 0x5B5B5B) {
                count++;
            }
        }
        return count;
    }

    @Test(timeout = 120000)
    public void noticeIsDrawnOverTheMenuAndTakesTheKeys() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        MenuPage main = driver.toMainMenu().mainMenu;
        assertEquals(0, dialogPixels(game));

        for (int key : new int[] {'#', '7', '6', '7', '3'}) {
            driver.press(key);
        }
        Thread.sleep(400);
        assertTrue(game.popups.hasActive());
        assertTrue(dialogPixels(game) > 0);
        int index = main.index;
        driver.press(GameDriver.DOWN);
        assertEquals(index, main.index);

        driver.press(GameDriver.SELECT);
        Thread.sleep(400);
        assertFalse(game.popups.hasActive());
        assertEquals(0, dialogPixels(game));
        driver.press(GameDriver.DOWN);
        assertEquals(index + 1, main.index);
    }
}
