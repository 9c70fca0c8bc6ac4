package com.ixtatec.fastfurious63d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Career race list (kind 6) and its pickers (kind 4), up to the step before a race starts: the
 * prize list and the opponent-car list cycle with wrap-around, the own-car picker cycles over the
 * owned cars only, the 3-D preview loads the car shown, and Back from the own-car picker puts the
 * opponent's car back in the preview.
 */
public class CareerPickerTest {

    @Test(timeout = 120000)
    public void pickersCycleAndPreviewFollows() throws Exception {
        GameDriver driver = GameDriver.start();
        GameCanvas game = driver.game;
        MenuScreen menu = driver.toMainMenu();
        game.profile.ownedCars[5] = 1;
        game.profile.ownedCars[9] = 1;

        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);
        driver.dismissPopups();
        driver.press(GameDriver.SELECT);
        assertSame(menu.raceListMenu, menu.currentMenu);
        assertEquals(6, menu.currentMenu.kind);
        assertEquals(2, menu.currentMenu.count);

        // Race 0 offers a prize: the choice list 6, 1.
        driver.press(GameDriver.SELECT);
        assertSame(menu.prizeMenu, menu.currentMenu);
        assertEquals(4, menu.currentMenu.kind);
        assertEquals(6, menu.previewCar);
        driver.press(GameDriver.RIGHT);
        assertEquals(1, menu.choiceIndex);
        assertEquals(1, menu.previewCar);
        driver.press(GameDriver.RIGHT);
        assertEquals(0, menu.choiceIndex);
        driver.press(GameDriver.LEFT);
        assertEquals(1, menu.choiceIndex);
        while (menu.needsLoad) {
            Thread.sleep(50);
        }
        assertEquals(1, menu.carModels[0].skinIndex);

        // Race 1 is a pink-slip race for car 24 or 11, then the own car to bet.
        driver.press(GameDriver.RSOFT);
        assertSame(menu.raceListMenu, menu.currentMenu);
        driver.press(GameDriver.DOWN);
        driver.press(GameDriver.SELECT);
        assertSame(menu.opponentCarMenu, menu.currentMenu);
        assertEquals(24, menu.previewCar);
        driver.press(GameDriver.RIGHT);
        assertEquals(11, menu.previewCar);
        driver.press(GameDriver.SELECT);
        assertSame(menu.ownCarMenu, menu.currentMenu);
        assertTrue(game.levelData.pinkSlipRace);
        assertEquals(0, menu.previewCar);
        int[] owned = {5, 9, 0};
        for (int car : owned) {
            driver.press(GameDriver.RIGHT);
            assertEquals(car, menu.previewCar);
            assertEquals(car, game.profile.currentCar);
        }
        driver.press(GameDriver.LEFT);
        assertEquals(9, menu.previewCar);

        driver.press(GameDriver.RSOFT);
        assertSame(menu.opponentCarMenu, menu.currentMenu);
        assertEquals(11, menu.previewCar);
        assertEquals(0x1000, game.gameMode);
    }
}
