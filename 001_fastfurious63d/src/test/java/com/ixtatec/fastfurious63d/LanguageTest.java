package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

/**
 * U2: langs.utf8 lists English and French. At the first start (with no operator community among
 * the app properties, which would keep English) the language list comes up; DOWN and select take
 * French, whose strings the menus then show, and "currentLanguage2" keeps it after a restart.
 * Options > Language, after its confirm (text 154), switches back to English.
 */
public class LanguageTest {

    @Test(timeout = 180000)
    public void firstStartChoiceIsKeptAndOptionsSwitchBack() throws Exception {
        File jad = File.createTempFile("noop", ".jad");
        jad.deleteOnExit();
        StringBuffer properties = new StringBuffer();
        for (String line : Files.readAllLines(Paths.get("fastfurious63d.jad"))) {
            if (!line.startsWith("OPERATORCOMMUNITY")) {
                properties.append(line).append('\n');
            }
        }
        Files.write(jad.toPath(), properties.toString().getBytes("UTF-8"));
        GameDriver driver = GameDriver.start(jad.getPath());
        GameCanvas game = driver.game;
        driver.toStartUpState(3);                                        // the language list
        Thread.sleep(500);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // Francais
        driver.toMainMenu();
        assertEquals("Course rapide", game.gameText.strings[3]);
        assertEquals(1, GameDriver.record("currentLanguage2")[0]);

        driver = GameDriver.restart();
        game = driver.game;
        MenuScreen menu = driver.toMainMenu();
        assertEquals("Course rapide", game.gameText.strings[3]);

        while (menu.mainMenu.items[menu.mainMenu.index].textId != 9) {
            driver.press(GameDriver.DOWN);
        }
        driver.press(GameDriver.SELECT);                                 // Options
        MenuPage options = menu.currentMenu;
        while (options.items[options.index].textId != 23) {
            driver.press(GameDriver.DOWN);
        }
        driver.press(GameDriver.SELECT);
        assertSame(menu.languageMenu, menu.currentMenu);
        driver.press(GameDriver.SELECT);                                 // English
        assertEquals(game.gameText.strings[154], menu.messageText);
        driver.press(GameDriver.SELECT);                                 // yes
        assertEquals("Quick Race", game.gameText.strings[3]);
        assertEquals(0, GameDriver.record("currentLanguage2")[0]);
    }
}
