package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

/**
 * U7, the demo: with UNITYDEMOMODE: Y among the app properties (a copy of the JAD with that line),
 * the title screen left alone for 10 s starts a random race (RaceController.startRandomRace), which
 * loads by itself as a quick race up to its "press 5" page.
 */
public class DemoRaceTest {

    @Test(timeout = 120000)
    public void idleTitleStartsARandomRace() throws Exception {
        File jad = File.createTempFile("demo", ".jad");
        jad.deleteOnExit();
        byte[] properties = Files.readAllBytes(Paths.get("fastfurious63d.jad"));
        Files.write(jad.toPath(), (new String(properties, "UTF-8") + "UNITYDEMOMODE: Y\n").getBytes("UTF-8"));
        GameDriver driver = GameDriver.start(jad.getPath());
        GameCanvas game = driver.game;
        while (game.menuScreen == null || game.menuScreen.state != 10 || (game.gameMode & 0x1000) == 0) {
            int state = (game.gameMode & 0x4000) != 0 && game.controller != null ? game.controller.state : -1;
            if (state == 5) {
                driver.press(GameDriver.RSOFT);                          // sound prompt: off
            } else if (state == 7) {
                driver.press(GameDriver.DOWN);                           // login prompt: skip
                driver.press(GameDriver.SELECT);
            } else if (state == 3 && game.controller.timer >= 400 || state == 4 || state == 8 || state == 9) {
                driver.press(GameDriver.SELECT);                         // English, notice, logos
            }
            Thread.sleep(50);
        }
        long idle = System.currentTimeMillis();
        while ((game.gameMode & 0x2000) == 0) {
            Thread.sleep(50);
        }
        assertTrue(System.currentTimeMillis() - idle > 9000);
        assertTrue(game.levelData.quickRace);                                 // a quick race
        while (game.phase != 2 || game.loadingStep != 16) {
            Thread.sleep(50);
        }
        assertEquals(0x2000, game.gameMode);
    }
}
