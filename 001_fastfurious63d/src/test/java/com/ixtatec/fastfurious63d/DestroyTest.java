package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * destroyApp from the host saves the settings to "config" and drops the game's resources. The
 * speed-units toggle in Options is the setting that is kept in memory until then.
 */
public class DestroyTest {

    @Test(timeout = 120000)
    public void destroySavesConfigAndReleasesResources() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        MenuScreen menu = driver.toMainMenu();
        while (menu.mainMenu.items[menu.mainMenu.index].textId != 9) {
            driver.press(GameDriver.DOWN);
        }
        driver.press(GameDriver.SELECT);                    // Options
        MenuPage options = menu.currentMenu;
        while (options.items[options.index].textId != 62) {
            driver.press(GameDriver.DOWN);
        }
        driver.press(GameDriver.RIGHT);                     // speed units: toggled, not saved
        assertFalse(game.useMph);
        assertEquals(1, GameDriver.record("config")[23]);

        MIDletBridge.getMIDletAccess().destroyApp(true);

        byte[] config = GameDriver.record("config");
        assertEquals(24, config.length);
        assertEquals(52, config[3]);
        assertEquals(0, config[23]);
        assertNull(game.menuScreen);
        assertNull(game.renderer3d);
        assertNull(game.profile);
        assertNull(game.dataWords);
        assertNull(game.largeFont);
        assertFalse(game.running);
    }
}
