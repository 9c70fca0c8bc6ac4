/*
 * Runs the startup sequence as a numbered state machine driven by update, render and handleKey.
 * The sequence is: splash, profile and resource loading, language choice, a first-run notice, a
 * sound prompt, online login or menu, two image screens, then the switch to game mode 4096. timer
 * counts milliseconds since the last state change, and a value above 3000 makes update advance
 * state. States that wait for input have timer held at 1000 instead, so time alone does not move
 * them on, and state -99 never advances. start must run before the first update to reset state and
 * acquire the splash image.
 */
package com.ixtatec.fastfurious63d;

import javax.microedition.midlet.MIDlet;

final class StartupController
{

public StartupController(GameCanvas game)
{
    this.game = game;
    state = 0;
    initialized = false;
}

final void start()
    throws Exception
{
    if(state != -99)
        state = 0;
    // Starting at 1 rather than 0 lets render's timer > 0 test pass, so the splash draws on the
    // first frame.
    timer = 1;
    elapsed = 1;
    game.acquireImageRef(516, false);
}

/**
 * Releases image 516 from start and images 522 and 526 from loadResources.
 */
final void stop()
{
    game.firstRun = false;
    game.releaseImageRef(516);
    game.releaseImageRef(526);
    game.releaseImageRef(522);
}

final void update(int ms)
    throws Exception
{
    // A gap over 10000 ms counts as 100 ms, so one long frame cannot skip a timed screen.
    if(ms > 10000)
        ms = 100;
    GameText gameText = game.gameText;
    // States 3, 4, 5, 7 and -99 do not accumulate time. The next block pins their timer at 1000,
    // which also passes handleKey's 400 ms and 1000 ms gates.
    if(timer <= 3000 && state != 5 && state != -99 && state != 7)
    {
		if(state == 4 || state == 3)
		;else	
        timer += ms;
    }
	if(timer <= 3000 && (state == 5 || state == -99 || state == 7 || state == 4 || state == 3)){
        timer = 1000;
        elapsed += ms;
    }
    // State 0 waits for render, which advances it to 1 after drawing the splash once.
    if(state == 0)
    {
        loginPending = false;
        return;
    }
	if(state == 7)
        game.updateScreenState();
    else
    if(state == 1){
        maxLoginChoice = 1;
        game.profile.load();
        game.hasCatalog = false;
        game.catalogUrl = null;
        // The catalog URL comes from the application property; without that property hasCatalog
        // stays false.
        if(((MIDlet)GameCanvas.midlet).getAppProperty("UNITYGAMECATALOGURL") != null)
        {
            game.hasCatalog = true;
            game.catalogUrl = new String(((MIDlet)GameCanvas.midlet).getAppProperty("UNITYGAMECATALOGURL"));
        }
        // Forces the advance below within this same call.
        timer = 3001;
    } else
    if(state == 2)
        loadResources();
    // A loginPending flag set in an earlier call re-enters state 7 with fresh timers and a menu
    // update.
    if(loginPending){
        loginPending = false;
        state = 7;
        game.updateMenuState();
        timer = 0;
        elapsed = 0;
    }
    // Several steps can chain in one call: from state 2, with a saved language and firstRun false,
    // state goes 2, 3, 4 and then 5.
    if(timer > 3000)
    {
        if(state != -99)
            state++;
        timer = 0;
        elapsed = 0;
        // language selection is skipped when a language is already stored or only the default applies
        if(state == 3)
        {
            if(gameText.loadSavedLanguage())
            {
                game.online.setLanguage(gameText.langIndex);
                state++;
            } else
            if(gameText.languageCount == 1 || game.online.operatorMode)
            {
                gameText.setLanguage(0);
                gameText.saveLanguage();
                state++;
            }
        }
		// The first-run notice is shown only while game.firstRun is set.
		if(state == 4 && !game.firstRun){
			state++;
		}
		if(state == 6)
			state++;
        if(state == 7){
            // With online enabled, awaitingServer chooses between text entry and the menu screen.
            // Without it, the flow goes to state 8.
            if(!game.online.disabled){
                if(!game.awaitingServer)
                {
                    game.startTextEntry();
                    loginPending = true;
                } else
                {
                    state = 7;
                    game.updateMenuState();
                }
            } else
            {
                state = 8;
            }
		}
        timer = 0;
        elapsed = 0;
    }
    // Reached only by advancing from state 9; the mode switch repeats on every later update.
    if(state >= 10)
    {
        game.setGameMode(4096);
        if(game.online.disabled)
            game.menuScreen.mainItems[2].hidden = true;
    }
}

final void render()
{
    GameText gameText = game.gameText;
    // A timer freshly reset to 0 skips drawing for that frame.
    if(timer < 3000 && timer > 0)
    {
    game.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    game.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0xffffff);
    switch(state)
    {
    case 0:
    case 1:
        game.drawSprite(516, (GameCanvas.screenWidth - game.spriteWidth(516)) >> 1, (GameCanvas.screenHeight - game.spriteHeight(516)) >> 1);
        if(state == 0)
            state++;
        break;
   	 case 2:
        game.drawSprite(516, (GameCanvas.screenWidth - game.spriteWidth(516)) >> 1, (GameCanvas.screenHeight - game.spriteHeight(516)) >> 1);
        break;
    // language list
    case 3:
        game.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        // Rows are 34 px apart. For selectedLanguage 2 the highlight starts at y 81 and its label
        // is drawn at y 85, at half the screen width.
        int column = 17;
        int allChoicesWidth = GameCanvas.screenWidth >> 1;
        game.fillRect(4, 13 + selectedLanguage * 34, GameCanvas.screenWidth - 4 * 1, 34, 8429708);
        for(int choice = 0; choice < game.gameText.languageCount; choice++)
        {
            game.bodyFont.drawString(game.gameText.languages[choice].name, 0, game.gameText.languages[choice].name.length(), allChoicesWidth, column, 1);
            column += 34;
        }
		game.drawSprite(344, 0, GameCanvas.screenHeight - game.spriteHeight(344));
        break;
     case 4:
        if(game.firstRun)
        {
            game.firstRun = false;
            game.saveSettings();
        }
		game.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
       	// strings are loaded by now, because every path into state 4 passes state 3, where
       	// setLanguage runs.
       	game.bodyFont.drawWrapped(gameText.strings[75], 0, gameText.strings[75].length(), GameCanvas.screenWidth - 16, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 3,1, 0, -1, -1);
		gameText.drawBottomBar();
        gameText.drawSoftKey(0, 0);
        break;
   
    case 5:
        game.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        game.bodyFont.drawWrapped(gameText.strings[0], 0, gameText.strings[0].length(), GameCanvas.screenWidth - 8 * 3, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 1, 0, -1, -1);
        // textBuffer is cleared on every frame of the sound prompt.
        game.textBuffer = "";
        gameText.drawBottomBar();
        gameText.drawSoftKey(0, 0);
        gameText.drawSoftKey(1, 1);
        break;
	// -99 draws nothing and stays, as update never advances it.
	case -99:
		break;
	// This state draws nothing and jumps ahead on the next update.
	case 6:
		timer = 3001;
		state++;
		break;
	case 7:
		game.drawCurrentScreen();
	    break;
    case 8:
        game.drawSprite(522, (GameCanvas.screenWidth - game.spriteWidth(522)) >> 1, (GameCanvas.screenHeight - game.spriteHeight(522)) >> 1);
            game.bodyFont.drawWrapped(gameText.strings[67], 0, gameText.strings[67].length(), GameCanvas.screenWidth - 8 * 2, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - (GameCanvas.screenHeight >> 2), 1, 0, -1, -1);
        break;
    case 9:
        game.drawSprite(526, (GameCanvas.screenWidth - game.spriteWidth(526)) >> 1, (GameCanvas.screenHeight - game.spriteHeight(526)) >> 1);
            game.bodyFont.drawWrapped(gameText.strings[67], 0, gameText.strings[67].length(), GameCanvas.screenWidth - 8 * 2, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - (GameCanvas.screenHeight >> 2), 1, 0, -1, -1);
        break;
    }
    }
}

final void handleKey(int keyCode)
    throws Exception
{
    GameText gameText = game.gameText;
    // In state 7 every key goes to the game's own handler.
    if(state == 7)
    {
        game.handleKey(keyCode);
        return;
    }
    if(state >= 10)
        return;
    // Below 1000 ms, keys are ignored in state 2, and states 8 and 9 take their skip bits at once.
    if(timer < 1000){
        if(state == 2)
            return;
        if(state == 8 || state == 9)
        {
            if((keyCode & 0x100) == 256 || (keyCode & 0x200000) == 0x200000)
                timer = 3001;
            return;
        }
    }
	// Keys are dropped while timer is below 400; waiting states pass this once update has pinned
	// their timer at 1000.
	if(timer < 400)
        return;
    if(state == 3){//选择语言
        if((keyCode & 0x80) == 128 || (keyCode & 0x100) == 256 || (keyCode & 0x200000) == 0x200000)
        {
		
            // This advances state directly instead of setting 3001, and skips the first-run notice
            // when firstRun is false.
            gameText.setLanguage(selectedLanguage);
            gameText.saveLanguage();
            game.online.setLanguage(selectedLanguage);
            timer = 0;
            elapsed = 0;
            state++;
            if(state == 4)
            {
                if(!game.firstRun)
                    state++;
            }
        } else
        if(((keyCode & 1) == 1 || (keyCode & 262144) == 262144) && selectedLanguage > 0)
            selectedLanguage--;
        else
		if(((keyCode & 2) == 2 || (keyCode & 16777216) == 0x1000000) && selectedLanguage < game.gameText.languageCount -  1)
            selectedLanguage++;
    } else
    if(state == 4){
        if((keyCode & 0x80) == 128 || (keyCode & 0x100) == 256 || (keyCode & 0x200000) == 0x200000)
        {
            // Only the listed bits leave the notice, through the timer > 3000 advance in the next
            // update.
            game.saveSettings();
            timer = 3001;
        }
        else
            return;
    } else
	if(state == 5){
        if((keyCode & 0x80) == 128){
            // When enabling, a soundLevel of 0 or below becomes 2.
            if(game.soundLevel <= 0)
                game.soundLevel = 2;
            game.setSoundLevel(game.soundLevel);
            game.soundOn = true;
            timer = 3001;
        } else
        if((keyCode & 0x40) == 64){
            game.soundLevel = 0;
            game.setSoundLevel(game.soundLevel);
            game.soundOn = false;
            timer = 3001;
        }
		
        // Settings are saved for any key here, even one that changes neither sound field.
        game.saveSettings();
        return;
    } else if((keyCode & 0x100) == 256 || (keyCode & 0x200000) == 0x200000)
        timer = 3001;
}

/**
 * Runs only once, because initialized stops the repeat calls from state 2. Images are acquired
 * before loadSineTable, loadDecayTable and the subsystem inits.
 */
private void loadResources()
    throws Exception
{
    if(initialized)
        return;
	
    // Sprites 420 and 424 serve drawBottomBar, 344, 348 and 352 serve drawSoftKey, and 522 and 526
    // serve states 8 and 9; stop releases 522 and 526.
    game.acquireImageRef(604, false);
    game.acquireImageRef(600, false);
    game.acquireImageRef(596, false);
    game.acquireImageRef(592, false);
	
    game.acquireImageRef(424, false);
    game.acquireImageRef(420, false);
	
    game.acquireImageRef(352, false);
    game.acquireImageRef(348, false);
    game.acquireImageRef(344, false);
	
    game.acquireImageRef(104, false);
	
    game.acquireImageRef(6, true);
    game.acquireImageRef(2, true);
	
    game.acquireImageRef(360, false);
    game.acquireImageRef(392, false);
	
    game.acquireImageRef(526, false);
    game.acquireImageRef(522, false);
	
    game.loadSineTable();
    game.loadDecayTable();
    game.renderer3d.init();
    game.menuScreen.init();
    game.particleSystem.loadAppearances();
    initialized = true;
}

GameCanvas game;
int state;
/**
 * Milliseconds since the last state change, or 1000 while a waiting state is held; above 3000 it
 * triggers an advance.
 */
int timer;
/**
 * Counts milliseconds like timer but keeps growing in the held states; it is reset on each
 * advance.
 */
int elapsed;
int maxLoginChoice;
/**
 * Row highlighted in the language list, kept within 0 to languageCount - 1 by handleKey.
 */
int selectedLanguage;
boolean loginPending;
boolean initialized;

}
