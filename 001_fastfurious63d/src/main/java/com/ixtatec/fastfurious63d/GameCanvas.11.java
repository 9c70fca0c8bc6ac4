package com.ixtatec.fastfurious63d;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

/**
 * Screen that runs the game loop and the online name-entry menus. The high bits of flags choose
 * which subsystem gets updates and keys. The priority order is 0x2000, then 0x1000, then 0x4000.
 */
public final class GameCanvas extends AbstractScreen implements Runnable
{
	int[] pixelBuffer;
	Image[] images = new Image[43];
	byte[][] imageData = new byte[24][];
	int imageCount;
	int[] imageOffsets;
	Image[] mirroredImages = new Image[43];
	static int screenWidth;
	static int screenHeight;
	boolean active;
	boolean shown;
	boolean repaintPending;
	boolean sizeChanged;
	int frameCount;
	boolean soundEnabled;
	boolean firstRun;
	boolean active2;
	String label;
	int selectedItem;
	int counter; //counter for keys
	boolean hasFocus;
	int comboIndex;
	int cheatFlags;
	int[] comboKeys = new int[5];
	int flags;
	int credits;
	boolean hasSave;
	boolean running;
	boolean attached;
	boolean countdownDone;
	TextLayout largeFont;
	TextLayout bodyFont;
	TextLayout bufferSmall;
	TextLayout bufferWide;
	TextLayout captionFont;
	TextLayout hintFont;
	TextLayout wideFont;
	TextLayout menuFont;
	TextLayout listFont;
	TextLayout arrowFont;
	int keysDown;
	int cameraAngle;
	boolean ended;
	long startTime;
	long endTime;
	long frameDelta;
	GameText soundPlayer;
	MenuController controller;
	Renderer renderer;
	UnlockTracker input;
	ParticleSystem particles;
	Scene scene;
	Hud hud;
	OnlineRequest actorList;
	GameCanvas game;
	short[] indexBuffer;
	int[] stripLengths;
	int phase;
	int viewWidth;
	int viewHeight;
	int viewOffset;
	Track track;
	int entryCount;
	Entry[] entries;
	Transform[] transforms;
	int transformCount;
	int[] vertexData;
	int[] normalData;
	int vertexCount;
	int[] colorData;
	short[] texCoords;
	int animTime;
	int animLength;
	int animFrames;
	byte[] saveData;
	Car[] playerCars;
	String[] keyLabels = new String[11];
	int submitTime;
	int labelHeight;
	int entryMode;
	int entryCursorBottom;
	int entryCursorTop;
	char currentChar;
	int charIndex;
	int menuState;
	String message;
	boolean entryOnTop;
	int confirmChoice;
	int menuCredits;
	char[] charBuffer = new char[12];
	char[] digitBuffer = new char[10];
	final int[] menuIndexDefault = {16};
	public static FastFurious63D midlet;
	static boolean debugMode2 = false;

	private void drawStatusLine()
	{
		// draw login status info
		GameText gameText = game.soundPlayer;

		if (game.actorList.hasNickname)
		{
			drawMessage(324);

			game.setClip(0, 0, screenWidth, screenHeight);

			String sNick = new String(game.actorList.nickname);

			// prefix the nickname with a greeting
			String sMsg = new String(gameText.strings[326]);
			sMsg = sMsg + " " + sNick;

			// truncate msg to fit screen
			sMsg = game.actorList.truncateText(sMsg, 5, screenWidth - 5);

			int baseHeight = screenHeight - game.getRowHeight() - 4 - 15;
			// draw message body
			int nBaseLine = baseHeight;
			game.renderer.drawHint(nBaseLine);

			// draw hint
			confirmChoice = 0;
			if (confirmChoice == 0)
				hintFont.setColor(0); //black
			hintFont.drawString(sMsg, 0, sMsg.length(), screenWidth >> 1, nBaseLine + 3, 1);

			gameText.drawEntry(0, 0);
		}
	}
	
	private void drawConfirmDialog()
	{
		//draw dialog (Login/Logout/Confirm)
		drawMessage(323);

		GameText gameText = game.soundPlayer;

		gameText.drawBottomBar();

		gameText.drawEntry(0, 0);

		// Two button rows sit above a 15 px bottom margin. With a row height of 12, the first
		// baseline is height - 47 and the second is height - 31.
		int baseHeight = screenHeight - ((game.getRowHeight() + 4) << 1) - 15;

		int nBaseLine = baseHeight;

		// second button row
		int nBaseLine2 = screenHeight - game.getRowHeight() - 4 - 15;
		
		// The highlight bar is drawn under the selected row. The text colours of the two rows are
		// swapped to match.
		if (confirmChoice == 0)
		{
			game.renderer.drawHint(nBaseLine);
			hintFont.setColor(0); //black
		}
		else
		{
			game.renderer.drawHint(nBaseLine2);
			hintFont.setColor(0xFFFFFF); //white
		}
		
		switch (game.actorList.mode)
		{
		case 1: //login request.
			hintFont.drawString(gameText.strings[330], 0, gameText.strings[330].length(), screenWidth >> 1, nBaseLine + 3, 1);
			break;
		case 2: //logout request.
			hintFont.drawString(gameText.strings[368], 0, gameText.strings[368].length(), screenWidth >> 1, nBaseLine + 3, 1);
			break;
		case 3:
			hintFont.drawString(gameText.strings[369], 0, gameText.strings[369].length(), screenWidth >> 1, nBaseLine + 3, 1);
			break;
		}

		if (confirmChoice == 0)
			hintFont.setColor(0xFFFFFF); //white
		else
			hintFont.setColor(0); //black

		hintFont.drawString(gameText.strings[327], 0, gameText.strings[327].length(), screenWidth >> 1, nBaseLine2 + 3, 1);
	}

	private void drawMainMenu()
	{
		int key = screenWidth >> 2;

		int nLimit = screenWidth - key;
		int clipWidth = screenHeight;
		int clipHeight = screenHeight;

		game.setClip(0, 0, clipWidth, clipHeight);

		menuCredits++;
		if (menuCredits < -44)
			menuCredits = -44; //wrap around

		// menuCredits scrolls from -44 to screenWidth / 2. For a width of 240, key = 60 and the
		// limit is 180 - 60 = 120.
		if (menuCredits > nLimit - key)
			menuCredits = -44; //wrap around

		switch ( game.actorList.mode )
		{
		case 1:
			drawMessage(314);
			break;
		case 2:
			drawMessage(348);
			break;
		case 3:
			drawMessage(349);
			break;
		}
		//message about successful or failed login/out
		if (game.actorList.failed)
			bodyFont.drawString(game.soundPlayer.strings[334], 0, game.soundPlayer.strings[334].length(), screenWidth >> 1, screenHeight >> 1, 1);
		else
			bodyFont.drawString(game.soundPlayer.strings[335], 0, game.soundPlayer.strings[335].length(), screenWidth >> 1, screenHeight >> 1, 1);
	}

	final void drawCurrentScreen()
	{
		renderFrame();
		
		GameText gameText = game.soundPlayer;
		switch (menuState)
		{
			case 1:
				drawTextEntry();
				return;
			case 2:
				{
					drawMessage(328);
		
					int msgYEnd = screenHeight - 15;
					
					int key = (animFrames + 2) * bodyFont.getGlyphWidth();
		
					int nBaseLine = msgYEnd - key;
		
					bodyFont.drawWrapped(message, 0, message.length(),
						screenWidth - 5, screenWidth / 2, nBaseLine, 1,
						0, animLength, animLength + animFrames);
					
					// The arrow below blinks only while more lines remain past the window. The
					// arrow above blinks only after scrolling down.
					if(animLength + animFrames + 1 < animTime && (credits >> 9 & 1) == 1) //if more lines below and blinking time cycle is on
						drawHeaderCentered(screenWidth >> 1, nBaseLine + (animFrames + 1) * (game.bodyFont.getGlyphWidth() + 1));
		
					if (animLength > 0 && (credits >> 9 & 1) == 1) //if not viewing first lines and blinking time cycle is on
						drawFooterCentered(screenWidth >> 1, nBaseLine - 6);
		
					gameText.drawEntry(0, 0);
					
					return;
				}
			case 3:
				{
					int nTextCursor = drawMessage(379);
					nTextCursor = nTextCursor + 25;
					// draw the input string to screen
					if (message.length() > 0) //if there is message to be shown
					{
						largeFont.drawWrapped(message, 0, message.length(), screenWidth - 16, screenWidth >> 1, nTextCursor, 1, 0, -1, -1);
					}
					gameText.drawEntry(2, 1);
					return;
				}
			case 4:
				drawMainMenu();
				return;
			case 5:
				{
					drawMessage(334);
		
					largeFont.drawWrapped(gameText.strings[370], 0, gameText.strings[370].length(), screenWidth - 16, screenWidth >> 1, screenHeight >> 1, 1, 0, -1, -1);
		
					gameText.drawEntry(0, 0);
					return;
				}
			case 7:
				// draw online login status message.
				drawStatusLine();
				return;
			case 8:
				//draw confirm login/logout
				drawConfirmDialog();
				return;
			default:
				return;
		}
	}
	
	final void handleKey(int keyCode) throws Exception
	{
		MenuController mc = game.controller;

		switch (menuState)
		{
			case 1:
				// Back (0x40) on an empty name line, where the cursor is still -1, opens the
				// confirmation menu instead of deleting.
				if ((keyCode & 0x40) == 64 && entryCursorTop < 0) //on first line
				{
					menuState = 8; //confirmation screen
					return;
				}

				if ((keyCode & 0x80) == 128)
				{
					submitTime = game.credits;
					menuState = 4;
					submitName();
					return;
				}

				// In these modes, up and down switch between the name line and the password line.
				// In all other modes, every key goes to the name editor.
				if (game.actorList.isSprMode() || game.actorList.isCngMode())
					if ((keyCode & 2) == 2 || (keyCode & 1) == 1)
						entryOnTop = !entryOnTop; //switch between name and password line
					else
						handleNameKey(keyCode);
				else
					handleNameKey(keyCode);
				return;
			case 2:
				if ((keyCode & 0x80) == 128 || (keyCode & 0x100) == 256 || (keyCode & 0x200000) == 2097152)
					enterResultState();

				if ((keyCode & 1) == 1 || (keyCode & 0x40000) == 262144)
				{
					if (animLength > 0)
						animLength -= 1;
				}

				if ((keyCode & 2) == 2 || (keyCode & 0x1000000) == 16777216)
				{
					// animLength is the first visible line. It only scrolls while lines remain
					// beyond the 7-line window.
					if (animTime > 7 && animLength + 7 < animTime)
					{
						animLength += 1;
					}
				}
				return;
			case 3:
				if ((keyCode & 0x40) == 64 || (keyCode & 0x100) == 256 || (keyCode & 0x200000) == 2097152 || (keyCode & 0x200) == 512)
					menuState = 1;
				return;
			case 4:
				return;
			case 5:
				if ((keyCode & 0x80) == 128)
				{
					game.actorList.disable();
					mc.state = mc.state + 1;
					menuState = -1;
					return;
				}
				return;
			case 7:
				// Input is ignored until 400 ms of credits have passed, so a held key cannot
				// confirm at once.
				if (game.credits > 400)
				{
					if ((keyCode & 1) == 1 || (keyCode & 0x40000) == 262144)
					{
						if (confirmChoice > 0)
						{
							confirmChoice--;
						}
						game.cursorY = 0;
					}
					else if ((keyCode & 2) == 2 || (keyCode & 0x1000000) == 16777216)
					{
						// confirmChoice is capped by the controller's menuItem count.
						if (confirmChoice < game.controller.menuItem)
						{
							confirmChoice++;
						}
						game.cursorY = 0;
					}
					else if ((keyCode & 0x100) == 256 || (keyCode & 0x200000) == 2097152 || (keyCode & 0x80) == 128)
					{
						if (confirmChoice == 0)
						{
							enterResultState();
							return;
						}

						if (confirmChoice == 1)
						{
							game.actorList.disable();
							enterResultState();
						}
					}
				}
				return;
			case 8: //confirmation menu
				if ((keyCode & 1) == 1 || (keyCode & 0x40000) == 262144)
				{
					if (confirmChoice > 0)
					{
						confirmChoice--;
					}
					game.cursorY = 0;
				}
				else if ((keyCode & 2) == 2 || (keyCode & 0x1000000) == 16777216)
				{
					if (confirmChoice < game.controller.menuItem)
					{
						confirmChoice++;
					}
					game.cursorY = 0;
				}
				else if ((keyCode & 0x100) == 256 || (keyCode & 0x200000) == 2097152 || (keyCode & 0x80) == 128)
				{
					if (confirmChoice == 0)
					{
						menuState = 1; //back to text entry
						return;
					}

					if (confirmChoice == 1)
					{
						game.actorList.disable();
						enterResultState();
					}
				}
				return;
		}
	}

	private void submitName()
	{
		submitTime = game.credits;

		char[] aName = new char[11];

		for (int i = 0; i < 11; i++)
		{
			aName[i] = 0;
			// Blank name cells become NUL characters in the submitted name.
			if (charBuffer[i] != ' ')
				aName[i] = charBuffer[i];
		}

		String sPass = new String("");

		for (int i = 0; i < 10; i++)
		{
			if (digitBuffer[i] != ' ')
				sPass += digitBuffer[i];
		}

		// The password is sent with its space padding kept.
		String sPass2 = new String(digitBuffer); //pass without removing spaces

		game.actorList.disabled = false;

		String sName = new String(aName);

		sName.trim();

		if (game.actorList.isSprMode() || game.actorList.isCngMode())
			game.actorList.login(sName, sPass2);
		else
			game.actorList.login(sName, null); //without password
	}

	final void showMessage(String msg, boolean bEnterName)
	{
		this.message = msg;

		if (bEnterName) //enter name
			menuState = 3;
		else //show message
		{
			if (msg != null)
			{
				// animTime counts the wrapped lines at the body width. animFrames = 6 sets the
				// visible line count used by the drawing code.
				animTime = bodyFont.countWrappedLines(msg, 0, msg.length(), screenWidth - 5, 0, 1, 0);
				animLength = 0;
				animFrames = 6;
			}
			menuState = 2; //show message
		}
	}

	private void handleNameKey(int keyCode)
	{
		boolean bChanged = false;
		if (entryOnTop == true)
		{
			// Multi-tap input. Pressing the same key again within the timeout cycles the character
			// in place. Any other key first advances the cursor, up to index 9, which gives 10
			// characters per line.
			if (entryMode >= game.credits - 1000 && labelHeight == keyCode) //if the same key is pressed continuously
			{
			}
			else
			{
				// Delete keys never advance the cursor.
				if (entryCursorTop < 9 && keyCode != 64 && keyCode != 1024 && keyCode != 4 && keyCode != 512)
				{
					entryCursorTop++;
					bChanged = true;
				}
				currentChar = ' ';
				charIndex = 0;
			}
		}
		else
		{
			if (entryMode >= game.credits - 60 && labelHeight == keyCode)
			{
			}
			else
			{
				if (entryCursorBottom < 9 && keyCode != 64 && keyCode != 1024 && keyCode != 4 && keyCode != 512)
				{
					entryCursorBottom++;
					bChanged = true;
				}
				currentChar = ' ';
				charIndex = 0;
			}
		}

		labelHeight = keyCode;

		switch (keyCode)
		{
			case 4:
			case 64:
			case 512:
			case 1024:
				// delete the last character
				if (entryOnTop == true)
				{
					if (entryCursorTop <= -1)
					{
						return;
					}
					charBuffer[entryCursorTop--] = ' ';
				}
				else
				{
					if (entryCursorBottom <= -1)
					{
						return;
					}
					digitBuffer[entryCursorBottom--] = ' ';
				}
				return;
		}

		if (keyCode == 16)
			cycleNameChar(10);
		else if (keyCode == 65536)
			cycleNameChar(0);
		else if (keyCode == 131072)
			cycleNameChar(1);
		else if (keyCode == 262144)
			cycleNameChar(2);
		else if (keyCode == 524288)
			cycleNameChar(3);
		else if (keyCode == 1048576)
			cycleNameChar(4);
		else if (keyCode == 2097152)
			cycleNameChar(5);
		else if (keyCode == 4194304)
			cycleNameChar(6);
		else if (keyCode == 8388608)
			cycleNameChar(7);
		else if (keyCode == 16777216)
			cycleNameChar(8);
		else if (keyCode == 33554432)
			cycleNameChar(9);
		else
		{
			// The key typed no character, so undo the cursor advance made above.
			if (bChanged)
			{
				if (entryOnTop == true)
					entryCursorTop--;
				else
					entryCursorBottom--;
			}
			return;
		}
		if (entryOnTop == true)
			charBuffer[entryCursorTop] = currentChar;
		else
			digitBuffer[entryCursorBottom] = (char) ('0' + currentChar);
		entryMode = game.credits;
	}

	private void cycleNameChar(int wKey)
	{
		// Each press takes the next character of keyLabels[wKey]. charIndex wraps to 0 after the
		// last one. The lower line only gets a value when the label is not empty.
		if (charIndex < keyLabels[wKey].length())
		{
			if (entryOnTop == true)
				currentChar = (char) keyLabels[wKey].charAt(charIndex++);
			else
				currentChar = (char)wKey;
		}

		if (charIndex == keyLabels[wKey].length())
			charIndex = 0;
	}

	private void enterResultState()
	{
		menuState = 10;
		game.controller.state = game.controller.state + 1;
	}

	private void initGame2() throws Exception
	{
		running = false;
		hasFocus = false;
		keysDown = 0;
		cameraAngle = 0;
		countdownDone = false;
		active2 = false;
		label = null;

		if ( ((MIDlet) midlet ).getAppProperty("UNITYDEMOMODE") != null )
			((MIDlet) midlet ).getAppProperty("UNITYDEMOMODE").equals("Y");

		if ( ((MIDlet) midlet ).getAppProperty("UNITYGAMECATALOGURL") != null )
		{
			active2 = true;
			label = new String(( (MIDlet) midlet ).getAppProperty("UNITYGAMECATALOGURL"));
		}

		largeFont = new TextLayout(this);
		bodyFont = new TextLayout(this);
		bufferSmall = new TextLayout(this);
		bufferWide = new TextLayout(this);
		captionFont = new TextLayout(this);

		largeFont.reset();
		bodyFont.reset();
		bufferSmall.reset();
		bufferWide.reset();
		captionFont.reset();

		largeFont.load(935, 701);
		bodyFont.load(930, 698);
		bufferSmall.load(922, 695);
		bufferWide.load(940, 704);
		captionFont.load(917, 692);

		largeFont.setColor(16777215); //white
		bodyFont.setColor(16777215); //white
		bufferSmall.setColor(16777215); //white
		bufferWide.setColor(16777215); //white
		captionFont.setColor(16777215); //white

		// These fields are aliases, not copies. Setting the colour of hintFont also changes
		// bufferSmall.
		hintFont = bufferSmall;
		wideFont = bufferWide;
		menuFont = bodyFont;
		listFont = bodyFont;
		arrowFont = largeFont;

		actorList.readAppProperties();
		initGame3();

		// The first mode is 0x4000, so resumeFromMode starts the menu controller.
		flags = 16384;
		credits = 0;
		hasSave = true;
		resumeFromMode();

		startTime = System.currentTimeMillis();
		endTime = 0L;
		frameDelta = 1L;
		ended = false;
	}

	private void shutdownGame2()
	{
		// Settings are saved before any resource is released.
		saveSettings();
		
		// release bitmap resources
		releaseImageRef(604);
		releaseImageRef(600);
		releaseImageRef(596);
		releaseImageRef(592);
		releaseImageRef(104);

		releaseImageRef(424);
		releaseImageRef(420);
		releaseImageRef(352);
		releaseImageRef(348);
		releaseImageRef(344);
		releaseImageRef(6);
		releaseImageRef(2);

		releaseImageRef(360);
		releaseImageRef(392);
		
		// release text handlers
		largeFont.release();
		bodyFont.release();
		bufferSmall.release();
		bufferWide.release();
		captionFont.release();

		// The alias fields are cleared as well, because they point to the same released objects.
		largeFont = null;
		bodyFont = null;
		bufferSmall = null;
		bufferWide = null;
		captionFont = null;

		hintFont = null;
		wideFont = null;
		menuFont = null;
		listFont = null;
		arrowFont = null;

		game.soundPlayer.reset();

		destroyGame();

		game.renderer.exit();

		game.resources.dispose();
	}

	private void resumeFromMode() throws Exception
	{
		// Start errors are swallowed. If one happens, running stays false and updates and keys are
		// skipped.
		try
		{
			if ((flags & 0x2000) != 0)
			{
				game.resources.load();
				resetGame();
			}
			else if ((flags & 0x1000) != 0)
			{
				game.resources.load();
				game.renderer.restartLevel();
			}
			else if ((flags & 0x4000) != 0)
			{
				runStateStep(612);
				startStateMachine();
				game.controller.start();
			}

			running = true;
			attached = false;

		}
		catch (Exception ex) {
			// just ignore start errors
		}
	}

	private void pauseFromMode()
	{
		// running is cleared before unloading, so updates and key handlers stop acting on
		// half-released state.
		running = false;
		attached = false;

		try
		{
			if ((flags & 0x2000) != 0)
			{
				unloadLevel();
				game.resources.unload();
			}
			else if ((flags & 0x1000) != 0)
			{
				game.renderer.release();
				game.resources.unload();
			}
			else if ((flags & 0x4000) != 0)
			{
				game.controller.stop();
			}
		}

		catch (Exception ex)
		{
			// just ignore errors
		}
	}

	private void onFocusChanged(boolean visible)
	{
		// Focus changes are ignored while active is set. Only a visible=true call acts.
		if (active) return;

		try {
			if (!visible) return;

			// Outside mode 0x2000, regaining focus always restarts state 612 with the countdown
			// marked done.
			if ((flags & 0x2000) == 0)
			{
				stopStateMachine();
				countdownDone = true;
				setState(612);
				return;
			}

			else
			{
				if (phase == 7) return;

				requestState();

			}

		}
		catch (Exception ex)
		{
			// just ignore errors
		}
	}

	private void onFocusLost(boolean visible)
	{
		// Losing visibility is handled like regaining focus.
		if (!visible)
		{
			try
			{
				onFocusChanged(true);
			}
			catch (Exception ex)
			{
				// just ignore errors
			}
		}

	}

	final void setGameMode(int mode) throws Exception
	{
		// The current mode is paused unless both 0x1000 and 0x0800 are set.
		if (( flags & 0x1800 ) != 6144)
			pauseFromMode();
		
		switch (mode)
		{
			case 4096:
			case 4097:
			case 4098:
			case 6144:
			case 16384:
			case 32768:
			case 131072:
			case 262144:
				game.particles.setActiveQueue(0);
				break;

			case 8192:
			case 65536:
				game.particles.setActiveQueue(1);
				game.particles.open();
				break;
		}
		// Runs after the old mode's resources are released and before the new mode loads its own.
		System.gc();

		// flags is replaced, not merged, so resumeFromMode sees only the new mode's bits.
		flags = mode;

		resumeFromMode();
	}

	private void updateGame(int milliSec) throws Exception
	{
		counter += 1;
		game.cursorY += milliSec;

		if (running == false)
			return;

		// dispatch buffered key presses, one bit per key
		for (int map = 1; map != 67108864; map <<= 1)
		{
			if ((map & keysDown) != 0)
				handleKeyInput2(map);
		}
		keysDown = 0;

		// dispatch buffered key releases
		for (int map = 1; map != 67108864; map <<= 1)
		{
			if ((map & cameraAngle) != 0)
				handleKeyRelease(map);
		}
		cameraAngle = 0;

		// credits counts elapsed milliseconds. Menu drawing tests bit 9 of it, so blink states
		// flip every 512 ms.
		if (hasSave)
			credits += milliSec;

		try
		{
			if ((flags & 0x2000) != 0)
				updateState(milliSec);
			else if ((flags & 0x1000) != 0)
				game.renderer.update(milliSec);
			else if ((flags & 0x4000) != 0)
				game.controller.update(milliSec);

			if (game.input != null)
				game.input.update(milliSec);

			if (game.particles != null)
				game.particles.advance(milliSec);
		}
		catch (Exception ex) {}

		attached = true;
	}

	private void handleCommand(int mode) throws Exception
	{
		if (mode == 18)
		{
			firstRun = true;
			saveSettings();
			return;
		}
		if (mode == 6)
		{
			cheatFlags = (cheatFlags ^ 4);
			return;
		}
		if (mode == 17)
		{
			cheatFlags = (cheatFlags ^ 16);
			return;
		}
		if (mode == 10)
		{
			ended = !ended;
			return;
		}
		if (mode == 26)
		{
			cheatFlags = (cheatFlags ^ 128);
			return;
		}
		if (mode == 4)
		{
			cheatFlags = (cheatFlags ^ 1);
			return;
		}
		if (mode == 7)
		{
			cheatFlags = (cheatFlags ^ 8);
			return;
		}
		if (mode == 8)
		{
			cheatFlags = (cheatFlags ^ 2);
			return;
		}
		if (mode == 19)
		{
			debugMode2 = !debugMode2;
			return;
		}
		if (mode == 20)
		{
			cheatFlags = (cheatFlags ^ 32);
			return;
		}
		if (mode == 21)
		{
			cheatFlags = (cheatFlags ^ 64);
			return;
		}

		if (mode == 22)
		{
			// driftMode 2 locks the setting. Otherwise this toggles between 0 and 1 and updates
			// all four player cars.
			if (game.bestTime.driftMode == 2)
				return;

			if (game.bestTime.driftMode == 1)
			{
				game.bestTime.driftMode = 0;
				for (int car = 0; car < 4; car++)
					playerCars[car].drifting = false;
			}
			else
			{
				game.bestTime.driftMode = 1;
				for (int car = 0; car < 4; car++)
					playerCars[car].drifting = true;
			}

			return;
		}

		if (mode == 27)
		{
			// Triggers all 24 unlock indices after setting the state mask.
			game.input.setStateMask(0x3, 0);

			for (int unlockIndex = 0; unlockIndex < 24; unlockIndex++)
				game.input.trigger(unlockIndex);

			return;
		}

		// Commands that are not cheats go only to the game or the renderer. The menu mode 0x4000
		// ignores them.
		if ((flags & 0x2000) != 0)
			onKeyAction(mode);
		else if ((flags & 0x1000) != 0)
			game.renderer.handleCommand(mode);
	}

	private void handleKeyInput2(int keyCode) throws Exception
	{
		if (running == false)
			return;

		counter = 0;

		// Cheat combos must start with key 16 (menuIndexDefault[0]). Any other first key keeps
		// comboIndex at 0.
		if (comboIndex < 1)
		{
			if (keyCode == menuIndexDefault[comboIndex])
				comboIndex += 1;
			else
				comboIndex = 0;
		}
		else
		{
			final int prevIndex = comboIndex - 1;

			// store the key hit
			boolean hasCase = false;
			int caseIndex = -1;
			// comboIndex is one ahead of the stored keys. After the start key, the first combo key
			// goes to comboKeys[0].
			comboKeys[prevIndex] = keyCode;
			comboIndex++;

			// look for a key sequence matching the keys entered so far
			for (int index = 0; index < 28; index++)
			{
				hasCase = true;
				for (int prevLoop = 0; prevLoop <= prevIndex; prevLoop++)
				{
					if (carTuningTable[index][prevLoop] != comboKeys[prevLoop])
					{
						hasCase = false; //not equal
						break;
					}
				}

				if (hasCase && carTuningTable[index][prevIndex + 1] == -1)
				{
					caseIndex = index;
					break;
				}

				hasCase = false;
			}

			if (hasCase)
			{
				handleCommand(caseIndex);
				comboIndex = 0;
				return;
			}

			// comboKeys holds 5 keys, so the combo restarts after the fifth stored key. This keeps
			// prevIndex within the array.
			if (prevIndex >= 4)
			{
				comboIndex = 0;
			}
		}

		// Keys that are part of an unfinished combo still reach the active subsystem. Only a
		// completed combo is swallowed.
		keyCode = game.particles.applyActive(keyCode);

		if ((flags & 0x2000) != 0)
		{
			handleState(keyCode);
			return;
		}
		if ((flags & 0x1000) != 0)
		{
			game.renderer.handleKey(keyCode);
			return;
		}
		if ((flags & 0x4000) != 0)
		{
			game.controller.handleKey(keyCode);
			return;
		}
	}

	private void handleKeyRelease(int keyCode)
	{
		// Releases are forwarded only after a full update frame (attached) and only in mode
		// 0x2000.
		if (running && attached)
		{
			if ((flags & 0x2000) != 0)
			{
				notifyState(keyCode);
			}
			return;
		}
	}
}
