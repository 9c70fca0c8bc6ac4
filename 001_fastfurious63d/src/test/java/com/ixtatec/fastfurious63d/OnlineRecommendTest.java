package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * U30: "recommend a game" exists only for the SPR and CNG communities, so the game starts with a
 * copy of the JAD that says OPERATORCOMMUNITY: SPR. The item asks the server and its page (kind
 * 44) shows the games the server stand-in holds (stubs/unity/recommended.txt), joined with commas.
 */
public class OnlineRecommendTest {

    @Test(timeout = 120000)
    public void sprHubRecommendItemListsTheServersGames() throws Exception {
        File jad = File.createTempFile("spr", ".jad");
        jad.deleteOnExit();
        String games = "";
        for (String line : Files.readAllLines(Paths.get("stubs/unity/recommended.txt"))) {
            if (line.trim().length() > 0) {
                games += (games.length() > 0 ? "," : "") + line.trim();
            }
        }
        String properties = new String(Files.readAllBytes(Paths.get("fastfurious63d.jad")), "UTF-8");
        Files.write(jad.toPath(), properties.replace("OPERATORCOMMUNITY: IPC", "OPERATORCOMMUNITY: SPR").getBytes("UTF-8"));
        GameDriver driver = GameDriver.start(jad.getPath());
        MenuScreen menu = driver.loginToMainMenu(Canvas.KEY_NUM2);
        OnlineRequest online = driver.game.online;

        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // online hub (348)
        assertSame(menu.onlineMenu, menu.currentMenu);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);                                 // recommend (352)
        assertSame(menu.recommendMenu, menu.currentMenu);
        driver.awaitOnline();
        assertEquals(4, online.requestType);
        assertFalse(online.failed);
        assertEquals(games, online.recommendedGames);

        driver.press(GameDriver.RSOFT);
        assertSame(menu.onlineMenu, menu.currentMenu);
    }
}
