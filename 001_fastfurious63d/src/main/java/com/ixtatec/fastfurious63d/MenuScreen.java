/*
 * Runs the front-end menus: a loader spread over frames, a title screen, and the menu pages with a
 * 3D background, a car preview and online leaderboard views. update raises state from -1 to 10
 * with one loadStep call per frame, waits on the title screen at 10, and at 11 runs page logic,
 * the delayed preview-car load and camera easing; handleKeys routes keys by state, overlayState
 * and page kind to the option, cursor, action and back handlers; paint draws the matching screen.
 * Pages built in buildMenus are linked by their submenu and parent fields, and switchMenu changes
 * the current page and puts its cursor on 0. init must run first, reset rewinds the loader to
 * state -1, and unload and release free what the loader and init built. The canvas's screenTime,
 * highlightTime and textBuffer are shared: screenTime gates keys and blinks arrows, and textBuffer
 * carries formatted text from one call to the next.
 */
package com.ixtatec.fastfurious63d;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

// 菜单屏幕：管理菜单页面之间的切换、绘制与按键处理
final class MenuScreen
{
   /**
    * Owning canvas. Drawing, fonts, sounds, the profile, the text table, popups and online state
    * are all reached through it, and several of its fields (screenTime, highlightTime, textBuffer)
    * are shared timing and scratch values that this class both reads and resets.
    */
   GameCanvas game;

   // 滚动字幕的水平偏移
   int tickerOffset;
   // 滚动字幕文本
   String tickerText;

   // 当前选中的世界索引（0-8）
   int worldIndex;
   /**
    * Race chosen on a race list: handleAction action 6 copies the cursor position here and hands
    * it to confirmChoice. init and a confirmed progress wipe set it back to 0.
    */
   int chosenRace;
   // 排行榜中选中的行
   int selectedRow;
   /**
    * The player's own car, 0 to 35. Left and right write it back to profile.currentCar.
    */
   int ownCarIndex;
   /**
    * Position within the current list of choices from levelData. On the opponent and prize pages
    * left and right wrap it between 0 and count - 1, for example from 0 back to 2 when there are 3
    * choices; action 47 sets it to a car number parsed from a board row, or to -1 when no rows are
    * loaded.
    */
   int choiceIndex;
   /**
    * Car shown in the preview; -1 forces the next setPreviewCar to load.
    */
   int previewCar;
   /**
    * Cleared by action 5. While true, the opponent page ignores left and right, handleBack and
    * paintSelection use choiceIndex directly instead of mapping it, and loadStep case 8 may reopen
    * the online hub.
    */
   boolean inDetail;
   /**
    * Read only by loadStep case 8: when the loader finishes in detail mode with the online hub as
    * return page, true opens the share page instead of re-running the hub's first item.
    */
   boolean resumeShare;
   // 对话状态（0=普通, 1=帮助文本, 3=状态文本, 4=确认框, 5=消息框）
   byte overlayState;
   /**
    * Overlay state saved by showConfirm, showInfoBox and showConfirmText before they replace it;
    * handleKeys copies it back when a box closes and then sets overlayState to 0.
    */
   byte prevOverlayState;

   // 确认框的回调行为码与选中的按钮（0=是, 1=否）
   int messageCode;
   int messageSelection;

   /**
    * Number of slots of mainItems that buildMenus filled; releaseMenus walks only that many.
    */
   int mainItemCount;

   boolean layoutDirty;
   /**
    * Set once sound 612 has been loaded, by reset or by loadStep case 8 when it was not yet set;
    * cleared by init and unload.
    */
   boolean introReady;

   // 加载/运行状态机
   int state;
   /**
    * Milliseconds accumulated from update deltas, compared with previewReloadTime.
    */
   int elapsedTime;
   /**
    * Earliest elapsedTime at which a pending preview car may show its loading sprite and load.
    * setPreviewCar, handleBack and each update on the title screen push it to elapsedTime + 1000.
    */
   int previewReloadTime;
   /**
    * needsLoad marks a preview reload as pending; loadingShown means the loading sprite has been
    * painted since then.
    */
   boolean needsLoad;
   boolean loadingShown;
   // 车辆预览的旋转角度
   int carSpin;
   /**
    * Body font line height, refreshed by resetLayout.
    */
   int lineHeight;
   /**
    * Index of the first item drawn in the list window. moveUp and moveDown move it to keep the
    * cursor visible, switchMenu sets it to 0 (1 for the tables page), and paint forces it to 0
    * when every item fits or the cursor is on item 0.
    */
   int firstVisible;
   /**
    * Text id of the help title; openHelp picks it from the topic and paintHelp draws it.
    */
   int helpTitleId;
   /**
    * Drawn in place of the item list while overlayState is 3.
    */
   String statusText;
   /**
    * messageShown stops the intro info box from opening twice; messagePending records a request
    * made before state 11 so that loadStep case 8 can repeat it.
    */
   boolean messageShown;
   boolean messagePending;
   /**
    * Set when the title screen is left. paint then skips the splash in state 0, update jumps
    * straight past state 10 on a later load, and loadStep case 8 starts sound 612.
    */
   boolean introSkipped;
   /**
    * Set by the 0x200 key during loading; paint then shows text 46 below the screen centre until
    * reset clears it.
    */
   boolean showLoadingHint;

   // 消息框内容与滚动
   int messageLineCount;
   int messageScroll;
   int messageVisibleLines;
   String messageText;
   int textColor;
   int dimTextColor;

   // 消息框布局
   int boxMargin;
   int boxWidth;
   int boxHeight;
   int boxFooterHeight;
   int boxTop;
   int boxLeft;
   int boxLines;

   // 菜单背景相机（当前值与目标值）
   int camX;
   int camY;
   int camZ;
   int targetCamX;
   int targetCamY;
   int targetCamZ;
   int camPitch;
   int targetCamPitch;
   int camYaw;
   int targetCamYaw;
   /**
    * Roll has no target; in this class it is set only by resetLayout, to 0, and render3D rotates
    * by its current value.
    */
   int camRoll;

   /**
    * Meshes of the menu scene, loaded in loadStep case 6 and drawn by render3D on page kinds 1 to
    * 3; unload drops them.
    */
   Mesh[] models = null;
   /**
    * First mesh of the reflection file, given its own Appearance in loadStep case 7 and drawn
    * under the preview car.
    */
   Mesh reflectionPlane;
   /**
    * Reused by render3D each frame; it is reset to identity first, so nothing carries over between
    * frames.
    */
   Transform transform = new Transform();

   MenuItem[] mainItems;
   MenuPage mainMenu;
   MenuItem[] achievementItems;
   MenuPage achievementsMenu;

   public MenuItem[] languageItems;
   public MenuPage languageMenu;

   MenuItem[] ownCarItems;
   MenuPage ownCarMenu;
   MenuItem[] opponentCarItems;
   MenuPage opponentCarMenu;
   MenuItem[] prizeItems;
   MenuPage prizeMenu;
   MenuItem[] worldMapItems;
   MenuPage worldMapMenu;

   public MenuItem[] raceListItems;
   public MenuPage raceListMenu;

   MenuItem[] modeItems;
   MenuPage modeMenu;
   MenuItem[] settingsItems;
   MenuPage settingsMenu;
   MenuItem[] helpItems;
   MenuPage helpMenu;
   MenuItem[] onlineItems;
   MenuPage onlineMenu;
   MenuItem[] tableItems;
   MenuPage tablesMenu;
   MenuItem[] recommendItems;
   MenuPage recommendMenu;
   MenuItem[] myRankItems;
   MenuPage myRankMenu;
   MenuItem[] lobbyItems;
   MenuItem[] scoreReplyItems;
   MenuPage scoreReplyMenu;
   MenuItem[] tableReplyItems;
   MenuPage tableReplyMenu;
   MenuItem[] playItems;
   MenuPage playMenu;
   MenuItem[] shareItems;
   MenuPage shareMenu;

   // 当前显示的菜单
   MenuPage currentMenu;
   // 加载完成后返回的菜单
   MenuPage returnMenu;

   /**
    * Filled in loadStep case 3 and its slots nulled by unload; render3D draws slot 0 only after
    * needsLoad is cleared.
    */
   CarAppearance[] carModels;
   /**
    * Created by init and dropped by release; it supplies car data, setups and the reflection
    * texture used by the stat diagram and the 3D preview.
    */
   CarAppManager carManager;

   /**
    * Stores the canvas only. init must run before the other methods, since it creates the car
    * manager and the pages they read.
    */
   public MenuScreen( GameCanvas game )
   {
      this.game = game;
   }

   /**
    * Moves the car preview to index; values below 0 or from 36 up fall back to 0. Only a real
    * change clears the render cache and arms a delayed reload. paint shows the loading sprite once
    * previewReloadTime has passed and sets loadingShown, and update loads carModels[0] on a later frame,
    * so the slow load never starts before that sprite has been drawn.
    */
   final void setPreviewCar( int index )
   {
      // An out-of-range index shows car 0 instead of failing; for example 40 and -3 both become 0.
      if ( index < 0 || index >= 36 )
         index = 0;

      if ( index != previewCar )
      {
         game.menuScreen.carManager.clearTextures();
         // The load waits a full second: with elapsedTime 5000 the sprite and load come only once
         // elapsedTime exceeds 6000, so quick scrolling through cars only restarts the timer.
         previewReloadTime = elapsedTime + 1000;
         needsLoad = true;
         previewCar = index;
      }
   }

   // 根据当前菜单项的动作码执行操作
   private void handleAction()
      throws Exception
   {
      // The item under the cursor decides everything. Its action code is tested by several
      // separate if-chains in turn and then by a final race-setup chain; an early return skips the
      // closing page switch.
      MenuItem menuItem = currentMenu.items[ currentMenu.index ];
      int action = menuItem.action;
      // Only action 10 clears this, so starting a random race does not also open the item's
      // submenu.
      boolean transitioned = true;

      // Zeroing screenTime restarts the 250-count key lockout in handleKeys.
      game.screenTime = 0;
      game.highlightTime = 0;

      // Action 1, the main menu's last entry, and handleBack with no parent both ask the same quit
      // question, confirm code 5.
      if ( action == 1 )
      {
         game.repaintNow();
         showConfirm( 5, 45, true );
      }
      else if ( action == 2 )
      {
         // Action 2 behaves like a back key.
         handleBack();
      }

      // Online requests. Each block only starts a request; the reply is drawn later by the page
      // the item opens, once paintScreen sees dataReady.
      if ( action == 41 )
      {
         int board = menuItem.argument;
         // The board number is the item's argument, 1 to 5 or 1 to 10 depending on the community
         // code that buildMenus used.
         game.online.requestHighscore( board );
      }
      else if ( action == 44 )
      {
         game.online.requestRecommended();
      }
      else if ( action == 43 )
      {
         // The my-rank page ignores its item while the player has no rank (playerRank is 0).
         if ( currentMenu.kind == 40 && game.online.playerRank == 0 )
            return;

         // With argument 0, the main board is loaded here; if that fails the page closes back to its parent.
         if ( menuItem.argument == 0 && !game.online.loadBoard( false ) )
         {
            switchMenu( currentMenu.parent );
            return;
         }
      }
      else if ( action == 40 )
      {
         if ( menuItem.submenu == playMenu )
         {
            // The play page needs the current world's board. If it cannot load, the hub's parent
            // page returns and a popup with text 334 is pushed; the play page is not opened.
            if ( !game.online.loadBoardFor( true, game.online.leaderboardKeys[ worldIndex ] ) )
            {
               switchMenu( currentMenu.parent );

               PopupDialog dialog = new PopupDialog( game );
               dialog.addChild( new ScrollView( game, new TextItem( game, game.largeFont, game.gameText.strings[ 334 ] ) ) );
               game.popups.push( dialog );

               return;
            }

            // ghostNoticeShown is set after the first notice, so that notice appears only once.
            if ( !game.profile.ghostNoticeShown )
            {
               PopupDialog dialog = new PopupDialog( game );
               dialog.addChild( new ScrollView( game, new TextItem( game, game.largeFont, game.gameText.strings[ 385 ] ) ) );
               game.popups.push( dialog );

               game.profile.ghostNoticeShown = true;
               game.profile.save();
            }
         }

         // A newly opened board starts with its first row selected.
         selectedRow = 0;
      }
      else if ( action == 47 )
      {
         if ( !game.online.dataReady || game.online.failed )
            return;

         // ghostFlags is rebuilt here: both branches set 0x2, and only a loaded row adds 0x1.
         game.ghostFlags = 0;

         if ( game.online.boardRowCount != 0 )
         {
            // Each extra field holds a car number and a key separated by a comma. Example: "
            // 12,abc" trims to "12,abc", giving car 12 and ghostKey "abc"; the car becomes
            // choiceIndex and the preview car.
            String entry = game.online.extraFields[ selectedRow ].trim();
            int comma = entry.indexOf( ',' );

            GameCanvas.assertTrue( comma != -1, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\menu_share.hpp", 183, game );

            int parsed = Integer.parseInt( entry.substring( 0, comma ) );

            game.online.ghostKey = entry.substring( comma + 1 );
            game.levelData.pinkSlipRace = true;

            choiceIndex = parsed;
            // This race uses choice slot 4 and sets pinkSlipRace, which paintSelection reads to
            // draw the compared car.
            game.levelData.pinkSlipSlot = 4;
            setPreviewCar( choiceIndex );

            game.ghostFlags |= 0x1;
            game.ghostFlags |= 0x2;
         }
         else
         {
            // With no loaded rows, no car is compared (choiceIndex -1) and the preview shows the
            // current slot.
            choiceIndex = -1;
            setPreviewCar( ownCarIndex );
            game.ghostFlags |= 0x2;
            game.resetGhostBuffers();
         }

         // Race selection then begins for the current world with its second argument true, unlike
         // action 5.
         game.levelData.beginSelection( worldIndex, true );
      }
      else if ( action == 45 )
      {
         game.online.requestUserStats();
      }

      // Confirm codes run by runConfirmedAction: action 14 asks code 3 (progress wipe), action 13
      // code 4 (language change) and action 0x00020000 code 2 (platform request).
      if ( action == 14 )
         showConfirm( 3, 33, true );

      if ( action == 13 )
         showConfirm( 4, 154, true );

      // The help topic is the item's argument, 0 to 3 on the help page.
      if ( action == 11 )
      {
         game.repaintNow();
         openHelp( menuItem.argument, false );
      }

      if ( action == 0x00020000 )
         showConfirm( 2, 239, true );

      if ( action == 22 )
      {
         // Old pages are dropped before the new page is made.
         game.tablePages = null;

         // The award list fills the space between the header and 30 pixels above the bottom.
         // The header is the title glyph height + 15 + the input height. Example: a screen 320
         // high with values 20 and 40 gives top 75 and height 215.
         int listHeight = game.scoring.getAwardIconHeight();
         int top = game.titleFont.getLineHeight() + 15 + listHeight;
         int height = GameCanvas.screenHeight - top - 15 - 15;

         // pageTotal is 1, so the loop runs once and only tablePages[0] exists; moveUp, moveDown,
         // update and paint all read that page.
         game.pageTotal = 1;
         game.tablePages = new TablePage[ game.pageTotal ];

         for ( int i = 0; i < game.pageTotal; i++ )
         {
            tickerOffset = -20;

            game.tablePages[ i ] = new TablePage( game );
            game.tablePages[ i ].setPosition( 0, top );
            game.tablePages[ i ].setSize( GameCanvas.screenWidth, height );
            game.tablePages[ i ].setSelectable( true );
            game.tablePages[ i ].reserveRows( ScoringSystem.MAX_ENTRIES );
         }

         game.scoring.describeAwards( game.tablePages[ 0 ] );
         // The ticker starts on the first award's description; moveUp and moveDown switch it to
         // the selected award's and restart it at -20.
         tickerText = game.gameText.strings[ game.scoring.awards[ 0 ].descriptionTextId ];
      }

      // Cleared for every action that reaches this point, before the race-setup chain runs.
      game.levelData.active = false;

      if ( action == 5 )
      {
         // World selection: detail mode and ghost racing end before selection begins for the shown
         // world.
         inDetail = false;
         game.ghostRace = false;
         game.levelData.beginSelection( worldIndex, false );
      }
      else if ( action == 6 )
      {
         // On a race list the cursor index is the chosen race.
         chosenRace = currentMenu.index;
         game.levelData.confirmChoice( chosenRace );
      }
      else if ( action == 19 )
      {
         // Own-car page: input 1 carries the own car index.
         game.levelData.handleInput( 1, ownCarIndex );
      }
      else if ( action == 18 )
      {
         // When the current choice is blocked, the raw choiceIndex is passed on; otherwise its
         // mapped value is.
         int index = ( game.levelData.isCurrentGhostRace() ) ? ( choiceIndex ) : ( game.levelData.getChoiceValue( 1, choiceIndex ) );

         game.levelData.handleInput( 2, index );
      }
      else if ( action == 21 )
      {
         // Prize page: input 3 carries the mapped value of list 0 at choiceIndex.
         game.levelData.handleInput( 3, game.levelData.getChoiceValue( 0, choiceIndex ) );
      }
      else if ( action == 20 )
      {
         // Shows the own car again in the preview.
         setPreviewCar( ownCarIndex );
      }
      else if ( action == 7 )
      {
         // Career start. The next load returns to the world map, and the camera gets one pose for
         // both its current and target values, so no easing happens; update sets no target for
         // page kind 5, so the camera holds there.
         returnMenu = worldMapMenu;

         // careerHintShown is set after the first notice, so that notice shows only once.
         if ( !game.profile.careerHintShown )
         {
            PopupDialog dialog = new PopupDialog( game );
            dialog.addChild( new ScrollView( game, new TextItem( game, game.largeFont, game.gameText.strings[ 195 ] ) ) );
            game.popups.push( dialog );

            game.profile.careerHintShown = true;
            game.profile.save();
         }

         camX = -200;
         camY = -340;
         camZ = 320;
         camPitch = 16;
         camYaw = 176;
         targetCamX = -200;
         targetCamY = -340;
         targetCamZ = 320;
         targetCamPitch = 16;
         targetCamYaw = 176;
      }
      else if ( action == 10 )
      {
         // Random race: the next load returns to the main menu, and the world map the item points
         // at is not opened.
         returnMenu = mainMenu;
         game.levelData.startRandomRace();
         transitioned = false;
      }
      else if ( menuItem.submenu == onlineMenu )
      {
         // Opening the hub records it as return page, so loadStep case 8 comes back to it after a
         // load.
         returnMenu = onlineMenu;
      }

      if ( menuItem.submenu != null && transitioned )
      {
         // The parent is set each time a page opens, so back returns to whichever page opened it;
         // for example the language page opened from settings goes back to settings.
         menuItem.submenu.parent = currentMenu;
         switchMenu( menuItem.submenu );
      }
   }

   // 向右切换当前选项
   private void handleNextOption()
      throws Exception
   {
      // Left and right change a value in place without leaving the page; the item's action code
      // picks which value.
      MenuItem menuItem = currentMenu.items[ currentMenu.index ];
      int option = menuItem.action;

      if ( option == 5 )
      {
         // Moves to the next world only if it exists (index up to 8) and the profile has it
         // unlocked.
         if ( worldIndex < 8 && game.profile.isWorldUnlocked( worldIndex + 1 ) )
            worldIndex++;
      }
      else if ( option == 47 )
      {
         // On the play page the world only changes once the current board has loaded, and the new
         // world's board is requested at once.
         if ( worldIndex < 8 && game.profile.isWorldUnlocked( worldIndex + 1 ) && game.online.dataReady )
         {
            worldIndex++;
            game.online.loadBoardFor( true, game.online.leaderboardKeys[ worldIndex ] );
         }
      }
      else if ( option == 17 )
      {
         // Units toggle; paint shows text 64 when useMph is set and 63 otherwise.
         game.useMph = !game.useMph;
      }
      else if ( option == 12 )
      {
         // Toggles between 0 and 1 and saves. Going to 0 draws and sets state 612 and returns;
         // going to 1 sets soundOn and the flagged state.
         game.soundLevel = ( game.soundLevel == 0 ) ? ( 1 ) : ( 0 );
         game.setSoundLevel( game.soundLevel );
         game.saveSettings();

         if ( game.soundLevel == 0 )
         {
            // Muting stops and unloads sound 612 and returns before soundOn is touched.
            game.stopSound( 612 );
            game.unloadSound( 612 );
            return;
         }

         // Unmuting sets soundOn and plays sound 612.
         game.soundOn = true;
         game.playSound( 612 );
      }
   }

   // 向左切换当前选项
   private void handlePreviousOption()
      throws Exception
   {
      // Mirror of handleNextOption, except that moving to a lower world checks only the lower
      // bound 0 and no unlock state.
      MenuItem menuItem = currentMenu.items[ currentMenu.index ];
      int option = menuItem.action;

      if ( option == 5 )
      {
         if ( worldIndex > 0 )
            worldIndex--;
      }
      else if ( option == 47 )
      {
         if ( worldIndex > 0 && game.online.dataReady )
         {
            worldIndex--;
            game.online.loadBoardFor( true, game.online.leaderboardKeys[ worldIndex ] );
         }
      }
      else if ( option == 17 )
      {
         game.useMph = !game.useMph;
      }
      else if ( option == 12 )
      {
         // The sound toggle is the same in both directions, since it only flips between 0 and 1.
         game.soundLevel = ( game.soundLevel == 0 ) ? ( 1 ) : ( 0 );
         game.setSoundLevel( game.soundLevel );
         game.saveSettings();

         if ( game.soundLevel == 0 )
         {
            game.stopSound( 612 );
            game.unloadSound( 612 );
            return;
         }

         game.soundOn = true;
         game.playSound( 612 );
      }
   }

   // 返回父菜单；没有父菜单时弹出退出确认
   private void handleBack()
      throws Exception
   {
      // Zeroing both timers restarts the key lockout and the highlight timing, as handleAction
      // does.
      game.screenTime = 0;
      game.highlightTime = 0;

      if ( currentMenu.parent != null )
      {
         // Overlay state 2 is cleared when leaving a page.
         if ( overlayState == 2 )
            overlayState = 0;

         // Leaving a choice page restores the preview to the current choice's car: the raw
         // choiceIndex in detail mode, otherwise its mapped value.
         if ( currentMenu.parent == opponentCarMenu )
            setPreviewCar( ( inDetail ) ? ( choiceIndex ) : ( game.levelData.getChoiceValue( 1, choiceIndex ) ) );

         // The parent page opens with its cursor on item 0, not on the item that opened the child.
         switchMenu( currentMenu.parent );

         // A page change delays any pending preview load by a second.
         previewReloadTime = elapsedTime + 1000;
         return;
      }

      // The top page has no parent, so back there asks the quit question (code 5, text 45).
      showConfirm( 5, 45, true );
   }

   /**
    * Clears the pending score; handleKeys calls it when a confirm box closes without a yes.
    */
   private void dropPendingScore()
   {
      if ( game.online.scorePending )
         game.online.scorePending = false;
   }

   // 确认框选择“是”后执行对应的行为码
   private void runConfirmedAction()
      throws Exception
   {
      // The item is read at confirm time. For code 4 it is the language entry still under the
      // cursor, whose argument is the language index.
      MenuItem menuItem = currentMenu.items[ currentMenu.index ];
      GameText texts = game.gameText;

      // The code was stored by showConfirm or showConfirmText when the box opened.
      int code = messageCode;

      // A pending score is submitted with the career score, and the score reply page opens with the
      // main menu as its parent.
      if ( code == 1 && game.online.scorePending )
      {
         // The flag is cleared first, then the profile score is sent and the reply page opens.
         game.online.scorePending = false;
         game.online.submitScore( game.profile.score );

         scoreReplyMenu.parent = mainMenu;
         switchMenu( scoreReplyMenu );
         return;
      }

      try
      {
         // MIDlet.platformRequest returns true when the application must exit before the request
         // can be handled, so the game then asks to quit. A thrown exception is caught and leaves
         // the menu running.
         if ( code == 2 && ( (MIDlet) GameCanvas.midlet ).platformRequest( game.catalogUrl ) )
            game.quitRequested = true;
      }
      catch ( Exception e )
      {
      }

      // Code 3 wipes progress, resets slot and preview to 0, sets rivalRespawnTime to the highest unlocked
      // world, then goes back one menu.
      if ( code == 3 )
      {
         // The cleared profile is saved before anything else changes.
         game.profile.clear();
         game.profile.save();

         ownCarIndex = 0;
         setPreviewCar( ownCarIndex );

         // worldIndex goes to the highest world still unlocked after the wipe.
         worldIndex = game.profile.highestUnlockedWorld();
         chosenRace = 0;

         // handleBack leaves the current page for its parent.
         handleBack();
         return;
      }

      if ( code == 4 )
      {
         game.repaintNow();

         // The language is set and saved before going back, so the parent page is drawn with the
         // new texts.
         texts.setLanguage( menuItem.argument );
         texts.saveLanguage();

         handleBack();
         return;
      }

      // Code 5 is the quit question.
      if ( code == 5 )
         game.quitRequested = true;
   }

   /**
    * Runs a numbered command coming from outside the menu. Each code has its own block, most of
    * which return at once; any other code does nothing.
    */
   final void handleCommand( int command )
      throws Exception
   {
      if ( command == 11 )
      {
         // Command 11 saves the profile, repaints and switches the game to mode 0x00004000.
         game.profile.save();
         game.repaintNow();
         game.setGameMode( 0x00004000 );
         return;
      }

      if ( command == 15 )
      {
         // Command 15 switches music on; command 16 is accepted and ignored.
         if ( !game.profile.musicOn )
            game.profile.musicOn = true;
         return;
      }

      if ( command == 16 )
         return;

      if ( command == 24 )
      {
         // Command 24 only sets storeFull; update shows a popup with text 65 and clears the flag
         // on the next live frame with no overlay open.
         game.storeFull = true;
         return;
      }

      if ( command == 0 )
      {
         // Command 0 switches musicOn and vibeOn on and sets progress values.
         game.profile.musicOn = true;
         game.profile.vibeOn = true;

         // Sets the first 35 racesWon entries to 1 and ORs bits 0x80000007 into all nine world flag
         // words.
         for ( int i = 0; i < 35; i++ )
            game.profile.racesWon[ i ] = 1;

         for ( int i = 0; i < 9; i++ )
            game.profile.worldFlags[ i ] |= 0x80000007;

         if ( !game.profile.vibeOn )
         {
            PopupDialog dialog = new PopupDialog( game );
            dialog.addChild( new ScrollView( game, new TextItem( game, game.largeFont, game.gameText.strings[ 194 ] ) ) );
            game.popups.push( dialog );

            game.profile.vibeOn = true;
            game.profile.save();
         }
         return;
      }

      if ( command == 1 )
      {
         // Adds all 36 cars and sets completionRewardGiven.
         for ( int i = 0; i < 36; i++ )
            game.profile.addCar( i );

         game.profile.completionRewardGiven = true;

         PopupDialog dialog = new PopupDialog( game );
         dialog.addChild( new ScrollView( game, new TextItem( game, game.largeFont, game.gameText.strings[ 152 ] ) ) );
         game.popups.push( dialog );
         return;
      }

      if ( command == 23 )
      {
         // Command 23 fails an assertion, then pushes a popup with text 74.
         GameCanvas.assertTrue( false, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\menu_share.hpp", 1086, game );

         PopupDialog dialog = new PopupDialog( game );
         dialog.addChild( new ScrollView( game, new TextItem( game, game.largeFont, game.gameText.strings[ 74 ] ) ) );
         game.popups.push( dialog );
      }
   }

   // 绘制九个世界的图标条，返回下方的 y 坐标
   private int drawWorldIcons( int y )
   {
      // All three icon sprites are placed using the size of sprite 368.
      int iconWidth = game.spriteWidth( 368 );
      int iconHeight = game.spriteHeight( 368 );
      int width = GameCanvas.screenWidth;
      int centerX = GameCanvas.screenWidth >> 1;

      game.largeFont.getLineHeight();

      // The connecting line spans 74% of the screen and the nine icons sit eight steps apart
      // across it. Example: width 240 gives lineWidth 177 (17760 / 100), step 22 and centre 120,
      // so the line starts at x 32.
      int lineWidth = width * 74 / 100;

      game.drawLine( centerX - ( lineWidth >> 1 ), y + ( iconHeight >> 1 ),
            centerX - ( lineWidth >> 1 ) + lineWidth - ( iconWidth >> 1 ), y + ( iconHeight >> 1 ), 0x00FFFFFF );

      int step = lineWidth / 8;
      // The first icon starts half an icon height left of the line start, plus 2; each later one
      // is step pixels further right.
      int x = centerX - ( lineWidth >> 1 ) - ( iconHeight >> 1 ) + 2;

      for ( int i = 0; i < 9; i++ )
      {
         int sprite;

         // Sprite 372 marks the selected unlocked world, 368 other unlocked worlds and 364 locked
         // ones.
         if ( game.profile.isWorldUnlocked( i ) )
         {
            if ( i == worldIndex )
               sprite = 372;
            else
               sprite = 368;
         }
         else
            sprite = 364;

         game.drawSprite( sprite, x, y );

         x += step;
      }

      // Returns the y just below the icons, plus 2, where the world picture goes.
      return y + iconHeight + 2;
   }

   /**
    * Draws the page-specific background: a black fill, the bottom bar, and the text blocks of the
    * world map, play board, race detail and online result pages. Each page kind has its own block;
    * paint then draws the 3D scene and paintSelection on top.
    */
   private void paintScreen()
   {
      GameText texts = game.gameText;

      game.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
      game.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0 );

      // Car pages (kind 4) get their bottom bar from paintSelection instead.
      if ( currentMenu.kind != 4 )
         texts.drawBottomBar();

      if ( currentMenu.kind == 5 )
      {
         // World map page: title text 416 + worldIndex, blinking arrows where a move is possible,
         // the icon strip, the world picture and the world's goals.
         int y = game.largeFont.getLineHeight() >> 2;

         y = game.titleFont.drawWrapped( texts.strings[ 416 + worldIndex ], 0, texts.strings[ 416 + worldIndex ].length(),
               GameCanvas.screenWidth - 80, GameCanvas.screenWidth >> 1, y, 1, 0, -1, -1 );

         // nextWorld is capped at 8 so the unlock check never asks for world 9; the arrow test
         // also requires worldIndex below 8.
         int nextWorld = worldIndex + 1;
         if ( nextWorld > 8 )
            nextWorld--;

         // game.screenTime keeps counting between resets, so bit 9 flips every 512 counts and these
         // arrows blink at that rate.
         if ( ( game.screenTime >> 9 & 1 ) == 1 )
         {
            if ( worldIndex > 0 )
               game.drawSprite( 404, 0, y );

            if ( worldIndex < 8 && game.profile.isWorldUnlocked( nextWorld ) )
               game.drawSprite( 400, GameCanvas.screenWidth - game.spriteWidth( 400 ), y );
         }

         int top = drawWorldIcons( y );
         int x = ( GameCanvas.screenWidth - game.spriteWidth( 438 ) ) >> 1;

         // The picture ids are 438 + 6 × worldIndex, the same nine images acquired in loadStep
         // case 1.
         switch ( worldIndex )
         {
            case 0:
               game.drawSprite( 438, x, top );
               break;
            case 1:
               game.drawSprite( 444, x, top );
               break;
            case 2:
               game.drawSprite( 450, x, top );
               break;
            case 3:
               game.drawSprite( 456, x, top );
               break;
            case 4:
               game.drawSprite( 462, x, top );
               break;
            case 5:
               game.drawSprite( 468, x, top );
               break;
            case 6:
               game.drawSprite( 474, x, top );
               break;
            case 7:
               game.drawSprite( 480, x, top );
               break;
            case 8:
               game.drawSprite( 486, x, top );
               break;
            default:
               break;
         }

         // Text 304 heads the goal list, drawn below the picture.
         int textY = top + game.spriteHeight( 438 );
         int lineY = game.bodyFont.drawWrapped( texts.strings[ 304 ], 0, texts.strings[ 304 ].length(),
               GameCanvas.screenWidth, 8, textY, 0, 0, -1, -1 );

         // Each worldGoals row holds the world's three goals; a value of 0 means that goal's line
         // is skipped.
         int goalCount = LookupTables.worldGoals[ worldIndex ][ 0 ];
         int goalLevel = LookupTables.worldGoals[ worldIndex ][ 1 ];
         int goalAmount = LookupTables.worldGoals[ worldIndex ][ 2 ];

         if ( goalCount > 0 )
         {
            // A tick sprite 376 marks a goal whose profile flag is set: 4 for the first goal, 1
            // for the second, 2 for the third.
            if ( game.profile.hasWorldFlag( worldIndex, 4 ) )
               game.drawSprite( 376, 8, lineY + ( game.spriteHeight( 376 ) >> 1 ) );

            // “$” 处替换为目标值
            String format = texts.strings[ 108 ];
            // Example: with the text "Win $ races" and goalCount 3, textBuffer becomes "Win 3
            // races". When the count equals the number of valid options, text 109 goes in its
            // place. With no '$', the prefix is skipped and the whole text follows the value.
            int mark = format.indexOf( '$' );

            game.textBuffer = "";

            if ( mark != -1 )
               game.textBuffer = game.textBuffer + format.substring( 0, mark );

            if ( goalCount != RaceController.countValidOptions( worldIndex ) )
               game.textBuffer = game.textBuffer + goalCount;
            else
               game.textBuffer = game.textBuffer + texts.strings[ 109 ];

            if ( mark + 1 != -1 )
               game.textBuffer = game.textBuffer + format.substring( mark + 1 );

            lineY = game.largeFont.drawWrapped( game.textBuffer, 0, game.textBuffer.length(),
                  GameCanvas.screenWidth - ( 16 + game.spriteWidth( 376 ) ), 16 + game.spriteWidth( 376 ), lineY, 0, 0, -1, -1 );
         }

         if ( goalLevel > 0 )
         {
            if ( game.profile.hasWorldFlag( worldIndex, 1 ) )
               game.drawSprite( 376, 8, lineY + ( game.spriteHeight( 376 ) >> 1 ) );

            String format = texts.strings[ 110 ];
            int mark = format.indexOf( '$' );

            game.textBuffer = "";

            if ( mark != -1 )
               game.textBuffer = game.textBuffer + format.substring( 0, mark );

            // The level goal names its level with text 196 + goalLevel.
            game.textBuffer = game.textBuffer + texts.strings[ 196 + goalLevel ];

            if ( mark + 1 != -1 )
               game.textBuffer = game.textBuffer + format.substring( mark + 1 );

            lineY = game.largeFont.drawWrapped( game.textBuffer, 0, game.textBuffer.length(),
                  GameCanvas.screenWidth - ( 16 + game.spriteWidth( 376 ) ), 16 + game.spriteWidth( 376 ), lineY, 0, 0, -1, -1 );
         }

         if ( goalAmount > 0 )
         {
            if ( game.profile.hasWorldFlag( worldIndex, 2 ) )
               game.drawSprite( 376, 8, lineY + ( game.spriteHeight( 376 ) >> 1 ) );

            String format = texts.strings[ 111 ];
            int mark = format.indexOf( '$' );

            game.textBuffer = "";

            if ( mark != -1 )
               game.textBuffer = game.textBuffer + format.substring( 0, mark );

            // The amount goal inserts the number itself.
            game.textBuffer = game.textBuffer + goalAmount;

            if ( mark + 1 != -1 )
               game.textBuffer = game.textBuffer + format.substring( mark + 1 );

            game.largeFont.drawWrapped( game.textBuffer, 0, game.textBuffer.length(),
                  GameCanvas.screenWidth - ( 16 + game.spriteWidth( 376 ) ), 16 + game.spriteWidth( 376 ), lineY, 0, 0, -1, -1 );
         }
      }
      else if ( currentMenu.kind == 46 )
      {
         // Play board page: the option for the world's valid-option count picks the title,
         // followed by the arrows, the icon strip and a board.
         int option = game.levelData.getOption( worldIndex, RaceController.countValidOptions( worldIndex ) );
         int titleId = 0;

         // Maps the option's raceTable value 0 to 6 to a title; any other value leaves id 0.
         switch ( LookupTables.raceTable[ option ][ 1 ] )
         {
            case 0:
               titleId = 84;
               break;
            case 1:
               titleId = 86;
               break;
            case 2:
               titleId = 82;
               break;
            case 3:
               titleId = 80;
               break;
            case 4:
               titleId = 78;
               break;
            case 5:
               titleId = 76;
               break;
            case 6:
               titleId = 88;
               break;
            default:
               break;
         }

         game.titleFont.drawString( game.gameText.strings[ titleId ], 0, game.gameText.strings[ titleId ].length(),
               GameCanvas.screenWidth >> 1, 0, 1 );

         // The arrows and icon strip start 15 pixels below the title line.
         int y = 0 + ( game.titleFont.getLineHeight() + 15 );

         int nextWorld = worldIndex + 1;
         if ( nextWorld > 8 )
            nextWorld--;

         if ( ( game.screenTime >> 9 & 1 ) == 1 )
         {
            if ( worldIndex > 0 )
               game.drawSprite( 404, 0, y );

            if ( worldIndex < 8 && game.profile.isWorldUnlocked( nextWorld ) )
               game.drawSprite( 400, GameCanvas.screenWidth - game.spriteWidth( 400 ), y );
         }

         // Flags 7 show the player's rank line, outline the selected row and format scores as
         // times.
         drawLeaderboard( drawWorldIcons( y ) + 5, 7 );
      }
      else if ( currentMenu.kind == 6 )
      {
         // Race detail page (kind 6): title text 308, then the world's name line, and either a
         // description and hint for a prize race or the best time and score for the race under the
         // cursor.
         game.largeFont.getLineHeight();
         int fontHeight = game.bodyFont.getLineHeight();
         game.titleFont.getLineHeight();

         int textWidth = GameCanvas.screenWidth - 4;

         int titleBottom = game.titleFont.drawWrapped( texts.strings[ 308 ], 0, texts.strings[ 308 ].length(),
               GameCanvas.screenWidth - 80, GameCanvas.screenWidth >> 1, 0, 1, 0, -1, -1 );
         int y = titleBottom + ( ( fontHeight >> 1 ) + 1 );

         // Name, description and hint come from three blocks of nine ids, one id per world.
         int nameId = 425 + worldIndex;
         int descId = 434 + worldIndex;
         int hintId = 443 + worldIndex;

         int spaceWidth = game.bodyFont.measureWidth( " ", 0, " ".length() );
         int labelWidth = game.bodyFont.measureWidth( texts.strings[ 122 ], 0, texts.strings[ 122 ].length() );
         int centerX = GameCanvas.screenWidth >> 1;
         // The label, a space and the name are centred together; the shift applies to the whole
         // sum. Example: widths 50, 4 and 70 on a 240 screen give x = 120 - 62 = 58.
         int x = centerX - ( labelWidth + spaceWidth + game.largeFont.measureWidth( texts.strings[ nameId ], 0, texts.strings[ nameId ].length() ) >> 1 );

         game.bodyFont.drawString( texts.strings[ 122 ], 0, texts.strings[ 122 ].length(), x, y, 4 );
         game.largeFont.drawString( texts.strings[ nameId ], 0, texts.strings[ nameId ].length(), x + labelWidth + spaceWidth, y, 4 );

         y += ( fontHeight >> 1 ) + 4 + 4;

         // The option is looked up for the world and the cursor, so the page follows the race
         // under the cursor.
         if ( RaceController.isPrizeRace( game.levelData.getOption( worldIndex, currentMenu.index ) ) )
         {
            game.bodyFont.measureWidth( texts.strings[ 126 ], 0, texts.strings[ 126 ].length() );
            game.bodyFont.drawString( texts.strings[ 126 ], 0, texts.strings[ 126 ].length(), 4, y, 4 );
            y = game.largeFont.drawWrapped( texts.strings[ descId ], 0, texts.strings[ descId ].length(),
                  textWidth, 4, y + ( ( fontHeight >> 1 ) + 1 ), 0, 0, -1, -1 );
         }

         y += ( fontHeight >> 1 ) + 4;

         if ( RaceController.isPrizeRace( game.levelData.getOption( worldIndex, currentMenu.index ) ) )
         {
            game.bodyFont.drawString( texts.strings[ 123 ], 0, texts.strings[ 123 ].length(), 4, y, 4 );
            game.largeFont.drawWrapped( texts.strings[ hintId ], 0, texts.strings[ hintId ].length(),
                  textWidth, 4, y + ( fontHeight >> 1 ), 0, 0, -1, -1 );
         }
         else
         {
            int timeLabelWidth = game.bodyFont.measureWidth( texts.strings[ 120 ], 0, texts.strings[ 120 ].length() );

            game.textBuffer = "";
            // formatTime leaves its text in textBuffer, which is drawn below.
            game.formatTime( game.profile.bestTimes[ game.levelData.getOption( worldIndex, currentMenu.index ) ] );

            game.bodyFont.drawString( texts.strings[ 120 ], 0, texts.strings[ 120 ].length(), 4, y, 4 );
            game.largeFont.drawString( game.textBuffer, 0, game.textBuffer.length(), 4 + timeLabelWidth + spaceWidth, y, 4 );

            y += fontHeight + 4;

            int scoreLabelWidth = game.bodyFont.measureWidth( texts.strings[ 121 ], 0, texts.strings[ 121 ].length() );

            game.textBuffer = "";
            // The best score is appended as a plain number.
            game.textBuffer = game.textBuffer + game.profile.bestScores[ game.levelData.getOption( worldIndex, currentMenu.index ) ];

            game.bodyFont.drawString( texts.strings[ 121 ], 0, texts.strings[ 121 ].length(), 4, y, 4 );
            game.largeFont.drawString( game.textBuffer, 0, game.textBuffer.length(), 4 + scoreLabelWidth + spaceWidth, y, 4 );
         }
      }

      int centerY = GameCanvas.screenHeight >> 1;
      int centerX = GameCanvas.screenWidth >> 1;

      // A timed-out request counts as failed from here on, so the checks below show text 334
      // rather than 335.
      if ( game.online.isTimedOut() )
         game.online.failed = true;

      // Table reply page: header 321, the reply's status text and footer 373 once data is in;
      // otherwise text 334 on failure or 335 while waiting.
      if ( currentMenu.kind == 42 )
      {
         int y = GameCanvas.screenHeight >> 2;
         String header = new String( texts.strings[ 321 ] );

         if ( game.online.dataReady && !game.online.failed )
         {
            // The header's wrapped line count moves y past it, at menu-font line spacing.
            int lines = game.bodyFont.countWrappedLines( header, 0, header.length(), GameCanvas.screenWidth - 16, y, 1, 0 );

            game.bodyFont.drawWrapped( header, 0, header.length(), GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, y, 1, 0, -1, -1 );

            y += lines * game.menuFont.getLineHeight();

            game.bodyFont.drawWrapped( game.online.statusText, 0, game.online.statusText.length(),
                  GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, y, 1, 0, -1, -1 );

            y += game.menuFont.getLineHeight() << 1;

            String footer = new String( texts.strings[ 373 ] );

            game.bodyFont.drawWrapped( footer, 0, footer.length(), GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, y, 1, 0, -1, -1 );
         }
         else
         {
            int id = ( game.online.failed ) ? ( 334 ) : ( 335 );

            game.bodyFont.drawString( texts.strings[ id ], 0, texts.strings[ id ].length(), centerX, centerY, 1 );
         }
      }

      if ( currentMenu.kind == 45 )
      {
         game.drawTitle( 343 );

         // The text block sits above the bottom reserve and is messageVisibleLines + 2 lines high.
         int y = GameCanvas.screenHeight - 15 - ( game.messageVisibleLines + 2 ) * game.bodyFont.getLineHeight();

         // Score reply page. With a 320 screen, 10 visible lines and a 16-pixel line the block
         // starts at y = 320 - 15 - 192 = 113. Scrolling uses the canvas's own messageScroll,
         // messageVisibleLines and messageLineCount, not this class's fields.
         if ( game.online.dataReady && !game.online.failed )
         {
            game.bodyFont.drawWrapped( game.online.replyText, 0, game.online.replyText.length(),
                  GameCanvas.screenWidth - 5, GameCanvas.screenWidth >> 1, y, 1, 0, game.messageScroll, game.messageScroll + game.messageVisibleLines );

            // The down arrow blinks while lines remain below the window; the up arrow while the
            // window is scrolled.
            if ( game.messageScroll + game.messageVisibleLines + 1 < game.messageLineCount && ( game.screenTime >> 9 & 1 ) == 1 )
               game.drawScrollDownArrow( GameCanvas.screenWidth >> 1, y + ( game.messageVisibleLines + 1 ) * ( game.bodyFont.getLineHeight() + 1 ) );

            if ( game.messageScroll > 0 && ( game.screenTime >> 9 & 1 ) == 1 )
               game.drawScrollUpArrow( GameCanvas.screenWidth >> 1, y - 6 );
         }
         else
         {
            int id = ( game.online.failed ) ? ( 334 ) : ( 335 );

            game.bodyFont.drawString( texts.strings[ id ], 0, texts.strings[ id ].length(), centerX, centerY, 1 );
         }
      }

      if ( currentMenu.kind == 44 )
      {
         // The recommend page returns early in every branch, so the board check at the end never
         // runs for it.
         if ( game.online.dataReady && !game.online.failed )
         {
            int y = GameCanvas.screenHeight >> 3;

            // message is trimmed in place; an empty result shows text 367 instead.
            game.online.recommendedGames = game.online.recommendedGames.trim();

            if ( game.online.recommendedGames.length() > 0 )
            {
               int lines = game.bodyFont.countWrappedLines( texts.strings[ 366 ], 0, texts.strings[ 366 ].length(),
                     GameCanvas.screenWidth - 16, y + game.menuFont.getLineHeight(), 1, 0 );
               // One extra line leaves a gap between header 366 and the list text.
               lines++;

               game.bodyFont.drawWrapped( texts.strings[ 366 ], 0, texts.strings[ 366 ].length(),
                     GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, y + game.menuFont.getLineHeight(), 1, 0, -1, -1 );

               String info = "" + game.online.recommendedGames;

               game.bodyFont.drawWrapped( info, 0, info.length(), GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1,
                     y + game.menuFont.getLineHeight() * lines, 1, 0, -1, -1 );
               return;
            }

            game.bodyFont.drawWrapped( texts.strings[ 367 ], 0, texts.strings[ 367 ].length(),
                  GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, centerY, 1, 0, -1, -1 );
            return;
         }

         if ( game.online.failed )
         {
            game.bodyFont.drawString( texts.strings[ 334 ], 0, texts.strings[ 334 ].length(), centerX, centerY, 1 );
            return;
         }

         game.bodyFont.drawString( texts.strings[ 335 ], 0, texts.strings[ 335 ].length(), centerX, centerY, 1 );
         return;
      }

      // My-rank page (40) and kind 41 draw the board three title lines down with flag 1 only: rank
      // line, no row outline, raw scores.
      if ( currentMenu.kind == 40 || currentMenu.kind == 41 )
         drawLeaderboard( game.titleFont.getLineHeight() * 3, 1 );
   }

   // 绘制排行榜（flags: 1=显示玩家排名, 2=高亮选中行, 4=以时间格式显示成绩）
   private void drawLeaderboard( int y, int flags )
   {
      GameText texts = game.gameText;
      int centerX = GameCanvas.screenWidth >> 1;
      int centerY = GameCanvas.screenHeight >> 1;
      // rank keeps the last real rank drawn, so placeholder rows continue the numbering: three
      // loaded rows ranked 41 to 43 are followed by rows 44 to 50.
      int rank = 0;

      if ( game.online.dataReady && !game.online.failed )
      {
         int drawn = 0;
         int rowHeight = game.largeFont.getLineHeight();
         // Scores are drawn 64 pixels from the right edge; names start at x 32 and are passed to
         // truncateText with those two positions.
         int valueX = GameCanvas.screenWidth - 64;

         if ( game.online.boardRowCount > 0 )
         {
            // Ten rows are drawn whenever any row is loaded; rows past boardRowCount or with no
            // name become placeholders.
            for ( int row = 0; row < 10; row++ )
            {
               String value;

               if ( row < game.online.boardRowCount && game.online.boardNames[ row ] != null )
               {
                  String name = game.online.truncateText( game.online.boardNames[ row ], 32, valueX );
                  String rankText = "" + game.online.boardRanks[ row ];

                  rank = game.online.boardRanks[ row ];

                  // formatTime leaves its text in game.textBuffer, which is copied into value
                  // before anything else overwrites it.
                  game.formatTime( (int) game.online.boardScores[ row ] );

                  // Flag 4 shows the formatted time; otherwise the raw score as an integer.
                  value = ( ( flags & 4 ) != 0 ) ? ( "" + game.textBuffer ) : ( "" + (int) game.online.boardScores[ row ] );

                  boolean own = false;

                  // A row counts as the player's own only when its rank equals playerRank and
                  // its name matches the current user. It then gets a green background.
                  if ( game.online.playerRank == game.online.boardRanks[ row ] && game.online.isNickname( game.online.boardNames[ row ] ) )
                     own = true;

                  if ( own )
                     game.fillRect( 0, y - ( rowHeight >> 1 ), GameCanvas.screenWidth, rowHeight, 32768 );

                  // Flag 2 outlines the selected row.
                  if ( ( flags & 2 ) != 0 && selectedRow == row )
                     game.drawRect( 0, y - ( rowHeight >> 1 ), GameCanvas.screenWidth, rowHeight, 16752384 );

                  drawn++;

                  game.largeFont.drawString( rankText, 0, rankText.length(), 8, y, 4 );
                  game.largeFont.drawString( name, 0, name.length(), 32, y, 4 );
               }
               else
               {
                  // A cursor on a placeholder row moves to the last loaded row. Example:
                  // boardRowCount 4 and selectedRow 6 give 3.
                  if ( selectedRow == row )
                     selectedRow = game.online.boardRowCount - 1;

                  String rankText = "" + ++rank;

                  game.largeFont.drawString( rankText, 0, rankText.length(), 8, y, 4 );
                  game.largeFont.drawString( "-", 0, "-".length(), 32, y, 4 );

                  if ( ( flags & 4 ) != 0 )
                  {
                     game.formatTime( 0 );
                     value = "" + game.textBuffer;
                  }
                  else
                     value = "-";
               }

               game.largeFont.drawString( value, 0, value.length(), valueX, y, 4 );

               y += rowHeight;
            }
         }

         if ( ( flags & 1 ) != 0 )
         {
            // Without a rank (playerRank 0) text 347 is drawn; otherwise text 346 followed by a
            // space and the rank.
            if ( game.online.playerRank == 0 )
            {
               game.bodyFont.drawWrapped( texts.strings[ 347 ], 0, texts.strings[ 347 ].length(),
                     GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, y - 12, 1, 0, -1, -1 );
            }
            else
            {
               String rankText = "" + game.online.playerRank;
               String line = new String( texts.strings[ 346 ] ) + " " + rankText;

               game.bodyFont.drawWrapped( line, 0, line.length(), GameCanvas.screenWidth - 16, centerX, y - 7, 1, 0, -1, -1 );
            }
         }

         // When no named row was drawn, text 344 appears above the screen centre.
         if ( drawn == 0 )
         {
            String empty = new String( texts.strings[ 344 ] );

            game.bodyFont.drawWrapped( empty, 0, empty.length(), GameCanvas.screenWidth - 16, centerX,
                  centerY - game.menuFont.getLineHeight(), 1, 0, -1, -1 );
         }
      }
      else
      {
         int id;

         // Offline text priority: boards not loadable first, then failed, then still loading.
         if ( !game.online.canLoadBoards )
            id = 375;
         else if ( game.online.failed )
            id = 334;
         else
            id = 335;

         game.bodyFont.drawString( texts.strings[ id ], 0, texts.strings[ id ].length(), centerX, centerY, 1 );
      }
   }

   /**
    * Draws the page header and, on car pages (kind 4), the car name, stat frame, blinking arrows,
    * a position counter and the stat diamonds. The item list itself is drawn afterwards in paint.
    */
   private void paintSelection()
   {
      GameText texts = game.gameText;

      game.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );

      int titleId = -1;

      // Main, settings and help menus show the logo sprite; online, tables and my-rank menus
      // show a text title.
      if ( currentMenu != mainMenu && currentMenu != settingsMenu && currentMenu != helpMenu )
      {
         if ( currentMenu == onlineMenu )
            titleId = 314;
         else if ( currentMenu == tablesMenu )
            titleId = 372;
         else if ( currentMenu == myRankMenu )
            titleId = 453;
      }
      else
         game.drawSprite( 380, ( GameCanvas.screenWidth - game.spriteWidth( 380 ) ) >> 1, 15 );

      if ( titleId >= 0 )
         game.titleFont.drawString( texts.strings[ titleId ], 0, texts.strings[ titleId ].length(), GameCanvas.screenWidth >> 1, 10, 1 );

      if ( currentMenu.kind == 4 )
      {
         texts.drawBottomBar();

         // The title is text 97 plus the car's model index; the line below is text 196 +
         // previewCar.
         CarData car = carManager.getCarInfo( previewCar );

         game.titleFont.drawString( texts.strings[ 97 + car.modelIndex ], 0, texts.strings[ 97 + car.modelIndex ].length(),
               GameCanvas.screenWidth >> 1, 0, 1 );

         int y = 2 + ( game.bodyFont.getLineHeight() + 2 );

         game.largeFont.drawString( texts.strings[ 196 + previewCar ], 0, texts.strings[ 196 + previewCar ].length(),
               GameCanvas.screenWidth >> 1, y, 1 );

         drawStatFrame();

         // quarter is a quarter of the height less 14, and the arrows centre at one and a half
         // quarters. Example: height 320 gives quarter 76 and centre 114.
         int quarter = GameCanvas.screenHeight - 14 >> 2;
         int arrowY = quarter + ( quarter >> 1 ) - ( game.spriteHeight( 404 ) >> 1 );

         // Prize and opponent pages show a choice counter and one diamond; own-car and mode pages
         // show the owned-car counter and up to three diamonds.
         if ( currentMenu != ownCarMenu && currentMenu != modeMenu )
         {
            if ( currentMenu == prizeMenu )
            {
               int count = game.levelData.getChoiceCount( 0 );

               // With only one choice there is nothing to step through, so arrows and counter are
               // left out.
               if ( count > 1 )
               {
                  if ( ( game.screenTime >> 9 & 1 ) != 0 )
                  {
                     game.drawSprite( 404, 4, arrowY );
                     game.drawSprite( 400, GameCanvas.screenWidth - game.spriteWidth( 400 ) - 4, arrowY );
                  }

                  game.textBuffer = "";
                  // The counter is 1-based: choiceIndex 1 of 4 choices reads "2/4".
                  game.textBuffer = game.textBuffer + ( choiceIndex + 1 );
                  game.textBuffer = game.textBuffer + "/";
                  game.textBuffer = game.textBuffer + count;

                  game.largeFont.drawString( game.textBuffer, 0, game.textBuffer.length(), 0, 20 + game.spriteHeight( 404 ), 0 );
               }

               // Prize cars are drawn in yellow.
               drawCarStat( previewCar, 0xFFFF00 );
            }
            else
            {
               // Other car pages draw no arrows, counter or diamond.
               if ( currentMenu != opponentCarMenu )
                  return;

               int count = game.levelData.getChoiceCount( 1 );

               if ( count > 1 )
               {
                  if ( ( game.screenTime >> 9 & 1 ) != 0 )
                  {
                     game.drawSprite( 404, 4, arrowY );
                     game.drawSprite( 400, GameCanvas.screenWidth - game.spriteWidth( 400 ) - 4, arrowY );
                  }

                  game.textBuffer = "";
                  game.textBuffer = game.textBuffer + ( choiceIndex + 1 );
                  game.textBuffer = game.textBuffer + "/";
                  game.textBuffer = game.textBuffer + count;

                  game.largeFont.drawString( game.textBuffer, 0, game.textBuffer.length(), 0, 20 + game.spriteHeight( 404 ), 0 );
               }

               drawCarStat( previewCar, 0xFF00FF );
            }
         }
         else
         {
            int total = game.profile.countOwnedCars();

            if ( total > 1 && ( game.screenTime >> 9 & 1 ) != 0 )
            {
               game.drawSprite( 404, 4, arrowY );
               game.drawSprite( 400, GameCanvas.screenWidth - game.spriteWidth( 400 ) - 4, arrowY );
            }

            // Shows the own car's position among the owned cars as "position/total".
            int position = game.profile.rankOfOwnedCar( ownCarIndex );

            game.textBuffer = "";
            game.textBuffer = game.textBuffer + position;
            game.textBuffer = game.textBuffer + "/";
            game.textBuffer = game.textBuffer + total;

            game.largeFont.drawString( game.textBuffer, 0, game.textBuffer.length(), 0, 20 + game.spriteHeight( 404 ), 0 );

            // In detail mode the compared car is choiceIndex, skipped when -1; otherwise it is the
            // mapped choice, once confirmed. The selected car is drawn last, in cyan.
            if ( inDetail )
            {
               if ( choiceIndex >= 0 )
                  drawCarStat( choiceIndex, 0xFF00FF );
            }
            else if ( game.levelData.pinkSlipRace )
               drawCarStat( game.levelData.getChoiceValue( 1, choiceIndex ), 0xFF00FF );

            drawCarStat( previewCar, 0x00FFFF );
         }
      }
   }

   /**
    * Opens a yes/no confirm box (state 4) and keeps the previous state. code is what
    * runConfirmedAction runs on yes, and defaultYes preselects yes.
    */
   private void showConfirm( int code, int textId, boolean defaultYes )
   {
      GameText texts = game.gameText;

      messageCode = code;
      prevOverlayState = overlayState;
      overlayState = 4;
      messageSelection = ( defaultYes ) ? ( 0 ) : ( 1 );
      messageText = texts.strings[ textId ];
      // Lines are counted at the width the info box wraps at, screenWidth - 3 × boxMargin; the
      // count sets the scroll limits.
      messageLineCount = game.bodyFont.countWrappedLines( texts.strings[ textId ], 0, texts.strings[ textId ].length(),
            GameCanvas.screenWidth - boxMargin * 3, boxTop + 5, 1, 0 );
      messageScroll = 0;
      messageVisibleLines = boxLines;
   }

   /**
    * Opens the one-button info box (state 5) with text textId, scrolled to the top; like
    * showConfirm it saves the old state and counts the wrapped lines for scrolling.
    */
   private void showInfoBox( int textId )
   {
      GameText texts = game.gameText;

      prevOverlayState = overlayState;
      overlayState = 5;
      messageSelection = 0;
      messageText = texts.strings[ textId ];
      messageLineCount = game.bodyFont.countWrappedLines( texts.strings[ textId ], 0, texts.strings[ textId ].length(),
            GameCanvas.screenWidth - boxMargin * 3, boxTop + 5, 1, 0 );
      messageScroll = 0;
      messageVisibleLines = boxLines;
   }

   /**
    * Like showConfirm, but with literal text and yes preselected; lines are measured for a width
    * of screenWidth - 40.
    */
   private void showConfirmText( int code, String text )
   {
      prevOverlayState = overlayState;
      overlayState = 4;
      messageCode = code;
      messageSelection = 0;
      messageText = text;
      messageLineCount = game.bodyFont.countWrappedLines( messageText, 0, messageText.length(), GameCanvas.screenWidth - 40, boxTop + 3, 1, 0 );
      messageScroll = 0;
      messageVisibleLines = boxLines;
   }

   /**
    * Every switch puts the cursor on 0; the tables menu starts with firstVisible at 1.
    */
   private void switchMenu( MenuPage menu )
   {
      // Garbage is collected at every page change.
      System.gc();

      currentMenu = menu;
      currentMenu.index = 0;
      firstVisible = 0;

      if ( menu == tablesMenu )
      {
         currentMenu.index = 0;
         firstVisible = 1;
      }

      // 统计可见项
      currentMenu.visibleCount = 0;

      // visibleCount counts the items not hidden; a main menu whose online entry is hidden counts
      // one less than its count.
      for ( int i = 0; i < currentMenu.count; i++ )
      {
         if ( !currentMenu.items[ i ].hidden )
            currentMenu.visibleCount++;
      }
   }

   /**
    * Before state 11 the request is only recorded in messagePending. Once live, the first call
    * opens info box 47 and messageShown blocks repeats until a box close, openHelp or resetLayout
    * clears it.
    */
   private void showIntroMessage()
   {
      if ( state < 11 )
      {
         messagePending = true;
         return;
      }

      if ( !messageShown )
      {
         messageShown = true;
         showInfoBox( 47 );
      }
   }

   /**
    * Sets defaults, puts the world cursor on the highest unlocked world, creates the car manager
    * and builds every page. state -1 means the first update runs loadStep 0.
    */
   final void init()
      throws Exception
   {
      state = -1;
      textColor = 0xFFFFFF;
      dimTextColor = 0x808080;
      introReady = false;
      messageShown = false;
      overlayState = 0;
      worldIndex = game.profile.highestUnlockedWorld();
      chosenRace = 0;
      introSkipped = false;
      returnMenu = null;
      carManager = new CarAppManager( game, game.renderer3d );
      game.helpView = null;
      buildMenus();
   }

   /**
    * Drops all pages and the car manager; init must run again before the menus are used.
    */
   final void release()
   {
      releaseMenus();
      carManager = null;
   }

   /**
    * Per-frame logic: advances the loader one step per call, then in state 11 handles notices, the
    * preview load, the achievement ticker, replies on the share page and camera easing.
    */
   final void update( int delta )
      throws Exception
   {
      // elapsedTime only grows; the preview timing compares against it.
      elapsedTime += delta;

      if ( game.pauseOnShow )
         game.pauseOnShow = false;

      if ( state >= -1 && state <= 9 )
      {
         // One loader step per frame, with a repaint after each. Eleven calls take state from -1
         // to 10.
         state++;
         loadStep();
         game.repaintNow();

         if ( state == 10 )
         {
            // When the title screen was passed before, state goes straight to 11 and the splash
            // image is released.
            if ( introSkipped )
            {
               state = 11;
               game.releaseImageRef( 510 );
               game.screenTime = 0;
            }

            game.popups.open();
         }
      }
      else if ( state == 11 )
      {
         // Notices are pushed only while no overlay is open.
         if ( overlayState == 0 )
         {
            if ( game.storeFull )
            {
               PopupDialog dialog = new PopupDialog( game );
               dialog.addChild( new ScrollView( game, new TextItem( game, game.largeFont, game.gameText.strings[ 65 ] ) ) );
               game.popups.push( dialog );

               game.storeFull = false;
            }

            // Entering the race menu without car 0 owned adds it, makes it the own car and
            // shows a notice.
            if ( currentMenu == worldMapMenu && !game.profile.isCarOwned( 0 ) )
            {
               game.profile.addCar( 0 );
               ownCarIndex = 0;
               game.profile.save();

               PopupDialog dialog = new PopupDialog( game );
               dialog.addChild( new ScrollView( game, new TextItem( game, game.largeFont, game.gameText.strings[ 153 ] ) ) );
               game.popups.push( dialog );
            }
         }

         if ( currentMenu != null )
         {
            if ( currentMenu.kind == 4 )
            {
               // Spin grows by half the frame time; render3D turns the car by carSpin >> 5
               // degrees, about 15.6 degrees per second.
               carSpin += delta >> 1;

               // All three must hold: a load is pending, the loading sprite has been painted, and
               // the delay has passed.
               if ( needsLoad && loadingShown && previewReloadTime < elapsedTime )
               {
                  carModels[ 0 ].setSkin( previewCar );
                  needsLoad = false;
                  loadingShown = false;
                  System.gc();
               }
            }

            if ( currentMenu == achievementsMenu )
            {
               GameCanvas.assertTrue( tickerText != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\menu_share.hpp", 2451, game );

               // The ticker moves one pixel per update and restarts at -20 once fully past.
               // Example: text 300 wide on a 240 screen restarts after offset 540.
               tickerOffset++;

               if ( tickerOffset > game.largeFont.measureWidth( tickerText, 0, tickerText.length() ) + GameCanvas.screenWidth )
                  tickerOffset = -20;

               game.tablePages[ 0 ].update( delta );
            }

            // Share page with a reply in: the request type decides what follows.
            if ( currentMenu.kind == 47 && game.online.dataReady && !game.online.failed )
            {
               if ( game.online.failed )
               {
                  currentMenu = onlineMenu;
                  currentMenu.index = 0;
                  handleAction();
                  return;
               }

               if ( game.online.requestType == 7 )
               {
                  // Builds the key "car,id" from the upload reply; car 3 with id 65432 gives
                  // "3,65432". A non-numeric reply throws NumberFormatException out of update.
                  int contentId = Integer.parseInt( game.online.downloadUrl );
                  int raceTime = game.online.uploadedTime;
                  int car = game.online.uploadedCar;

                  game.textBuffer = "";
                  game.textBuffer = game.textBuffer + "" + car + "," + contentId;

                  game.online.ghostKey = new String( game.textBuffer );
                  // The score goes up with the world's board key and the new ghost key, and the
                  // local ghost data is then cleared.
                  game.online.submitScoreData( raceTime, game.online.leaderboardKeys[ worldIndex ], game.online.ghostKey );
                  game.clearGhostData();
               }
               else if ( game.online.requestType == 1 )
               {
                  // Request type 1 returns to the main menu.
                  switchMenu( mainMenu );
               }
               else if ( game.online.requestType == 8 )
               {
                  // The download is given to the game as ghostData only for deserializeGhost
                  // and is cleared right after.
                  game.ghostData = game.online.contentData;
                  game.resetGhostBuffers();
                  game.deserializeGhost();
                  game.online.clearContentData();
                  game.ghostData = null;
                  game.online.clearBoard();
                  game.setGameMode( 8192 );
                  return;
               }
            }
         }

         // 根据当前菜单选择相机目标
         if ( game.popups.hasActive() )
         {
            // A popup pulls the camera to the popup pose; kinds 1, 2 and 3 have their own targets,
            // and other kinds keep the last ones.
            targetCamX = 280;
            targetCamY = -300;
            targetCamZ = 1064;
            targetCamPitch = 190;
            targetCamYaw = 168;
         }
         else if ( currentMenu.kind == 1 )
         {
            targetCamX = 280;
            targetCamY = -380;
            targetCamZ = 1000;
            targetCamPitch = 16;
            targetCamYaw = 180;
         }
         else if ( currentMenu.kind == 2 || currentMenu.kind == 3 )
         {
            targetCamX = ( currentMenu.kind == 2 ) ? ( -300 ) : ( 1200 );
            targetCamY = -380;
            targetCamZ = 1064;
            targetCamPitch = 16;
            targetCamYaw = 168;
         }

         // step is the frame time in seconds; scaledDiff returns the increment added to each axis.
         float step = delta / 1000.0F;

         camX += GameCanvas.scaledDiff( camX, targetCamX, step );
         camY += GameCanvas.scaledDiff( camY, targetCamY, step );
         camZ += GameCanvas.scaledDiff( camZ, targetCamZ, step );
         camPitch += GameCanvas.scaledDiff( camPitch, targetCamPitch, step );
         camYaw += GameCanvas.scaledDiff( camYaw, targetCamYaw, step );
      }
      else
      {
         // The title screen advances by itself once game.screenTime passes 10000, taking the same
         // path as a select key in handleKeys.
         if ( state == 10 && game.screenTime > 10000 )
         {
            introSkipped = true;
            state = 11;
            game.screenTime = 0;
            game.releaseImageRef( 510 );
            game.online.markFailed();
            game.soundResumePending = false;
            game.playSound( 612 );

            if ( game.isDemoMode() )
               game.levelData.startRandomRace();

            game.highlightTime = 0;
            return;
         }

         // While the title screen waits, any preview load keeps being pushed a second ahead.
         previewReloadTime = elapsedTime + 1000;
      }
   }

   /**
    * Prepares a new pass through the loader: loads sound 612, acquires splash 510, clears the
    * loading hint and sets state -1 so update replays the steps.
    */
   final void reset()
      throws Exception
   {
      game.ghostRace = false;
      showLoadingHint = false;
      game.loadSound( 612 );
      game.acquireImageRef( 510, false );
      introReady = true;
      game.soundResumePending = false;
      game.repaintNow();
      game.screenTime = 0;
      state = -1;
   }

   /**
    * Called by loadStep case 0: clears overlays and race choice fields, sets up the camera, lays
    * out the box, finds an owned car and resets the preview and stats.
    */
   private void resetLayout()
      throws Exception
   {
      messageShown = false;
      overlayState = 0;
      game.levelData.pinkSlipSlot = -1;
      game.levelData.playerCarIndex = -1;
      game.levelData.pinkSlipRace = false;
      lineHeight = game.bodyFont.getLineHeight();
      layoutDirty = false;
      firstVisible = 0;

      // The camera starts at the popup pose and its targets are the main-menu pose, so it eases
      // into the main view.
      camX = 280;
      camY = -300;
      camZ = 1064;
      camPitch = 190;
      camYaw = 168;
      camRoll = 0;
      targetCamX = 280;
      targetCamY = -380;
      targetCamZ = 1000;
      targetCamPitch = 16;
      targetCamYaw = 180;

      computeLayout();

      ownCarIndex = game.profile.currentCar;

      // The own car comes from the profile; out-of-range values fall back to 0.
      if ( ownCarIndex < 0 || ownCarIndex >= 36 )
         ownCarIndex = 0;

      if ( !game.profile.isGameComplete() || game.profile.completionRewardGiven )
      {
         // 找到第一个已解锁的关卡
         while ( !game.profile.isCarOwned( ownCarIndex ) )
         {
            // Running past car 35 ends the search at car 0. Example: currentCar 5 not owned and 6
            // owned stops at 6.
            if ( ++ownCarIndex >= 36 )
            {
               ownCarIndex = 0;
               break;
            }
         }
      }
      else
      {
         // When cars 0 to 32 are all owned but the completion reward is not flagged, car 6 is given,
         // the flag is set and a notice is pushed.
         game.profile.addCar( 6 );
         game.profile.completionRewardGiven = true;
         game.profile.save();

         PopupDialog dialog = new PopupDialog( game );
         dialog.addChild( new ScrollView( game, new TextItem( game, game.largeFont, game.gameText.strings[ 152 ] ) ) );
         game.popups.push( dialog );
      }

      choiceIndex = 0;
      // -1 is never a valid preview index, so the first setPreviewCar after a reset always counts as a
      // change and loads a car.
      previewCar = -1;
      game.statsTotal = 0;
      game.statsBest = 0;
      game.statsLast = 0;
   }

   /**
    * Lays out the message box and restores the full clip. Example for a 240x320 screen: boxWidth
    * 210, boxLeft 15, boxHeight 160, and boxLines 10 with a 16-pixel glyph.
    */
   final void computeLayout()
   {
      boxMargin = 15;
      boxWidth = GameCanvas.screenWidth - boxMargin * 2;
      boxHeight = GameCanvas.screenHeight / 2;
      boxFooterHeight = 18;
      boxTop = 50;
      boxLeft = GameCanvas.screenWidth / 2 - boxWidth / 2;
      boxLines = boxHeight / game.menuFont.getLineHeight();
      game.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
   }

   // 分帧加载菜单资源
   private void loadStep()
      throws Exception
   {
      if ( state > 8 && state < 9 && game.idleFrames >= 10 )
      {
         state += 20;

         if ( state >= 9 )
            state = 9;
      }

      GameText texts = game.gameText;

      // update has already raised state, so each case runs once per load, in order 0 to 9; step 10
      // runs no case.
      switch ( state )
      {
         // Step 0 resets the layout and marks the preview as needing a load, with no loading
         // sprite painted yet.
         case 0:
            game.repaintNow();
            game.screenTime = 0;
            resetLayout();
            needsLoad = true;
            loadingShown = false;
            return;

         case 1:
            // Step 1 acquires the menu images; unload releases the same 21 ids.
            game.acquireImageRef( 438, false );
            game.acquireImageRef( 444, false );
            game.acquireImageRef( 450, false );
            game.acquireImageRef( 456, false );
            game.acquireImageRef( 462, false );
            game.acquireImageRef( 468, false );
            game.acquireImageRef( 474, false );
            game.acquireImageRef( 480, false );
            game.acquireImageRef( 486, false );
            game.acquireImageRef( 380, false );
            game.acquireImageRef( 376, false );
            game.acquireImageRef( 332, false );
            game.acquireImageRef( 408, false );
            game.acquireImageRef( 404, false );
            game.acquireImageRef( 400, false );
            game.acquireImageRef( 396, false );
            game.acquireImageRef( 356, false );
            game.acquireImageRef( 340, false );
            game.acquireImageRef( 336, false );
            game.acquireImageRef( 368, false );
            game.acquireImageRef( 432, false );
            carManager.ensureData();
            return;

         case 2:
            // A waiting score gets a confirm box (code 1, text 365) only when scores can be posted
            // and online is enabled; otherwise it is dropped.
            if ( game.online.scorePending )
            {
               if ( game.online.canPostScores )
               {
                  if ( !game.online.disabled )
                     showConfirmText( 1, texts.strings[ 365 ] );
                  else
                     game.online.scorePending = false;
               }
               else
                  game.online.scorePending = false;
            }

            carManager.ensureSprites();
            return;

         // Slot 0 is the preview car, loaded on demand through setPreviewCar and update. Slots 1 and 2
         // are the two cars parked in the menu scene, loaded in the next two steps.
         case 3:
            // A fresh array of three slots is made each load, and every slot gets a new
            // CarAppearance.
            carModels = new CarAppearance[ 3 ];

            for ( int i = 0; i < 3; i++ )
            {
               if ( carModels[ i ] == null )
                  carModels[ i ] = new CarAppearance( game );
            }

            carManager.ensureNitro();
            return;

         case 4:
            // Slots 1 and 2 get skins 6 and 20, one per frame.
            carModels[ 1 ].setSkin( 6 );
            return;

         case 5:
            carModels[ 2 ].setSkin( 20 );
            return;

         case 6:
            // Step 6 loads the menu scene meshes.
            models = ModelRenderer.loadMeshArray( "ff6_3d_menu.m3g" );
            carManager.ensureExtra();
            return;

         case 7:
         {
            carManager.loadReflection();

            reflectionPlane = ModelRenderer.loadMeshArray( "reflection_plane.m3g" )[ 0 ];

            // The reflection plane gets its own Appearance. It uses the engine's shared polygon
            // and compositing modes and has the car manager's reflection texture on unit 0.
            Appearance appearance = new Appearance();
            appearance.setPolygonMode( game.renderer3d.noPerspectivePolygonMode );
            appearance.setCompositingMode( game.renderer3d.additiveNoDepthCompositing );
            appearance.setTexture( 0, carManager.reflectionTexture );

            reflectionPlane.setAppearance( 0, appearance );
            return;
         }

         // Picks the first menu after loading. Coming back from an online-hub detail view either
         // re-runs the hub's first item or, with resumeShare set, opens the share page. The
         // hub cursor is forced to 0 so that handleAction reads item 0. Otherwise the menu goes
         // to returnMenu, or to the main menu when none was recorded.
         case 8:
         {
            if ( !introReady )
            {
               game.loadSound( 612 );
               introReady = true;
            }

            carManager.setPerspectiveCorrection( true );

            // introSkipped is read before the page switch and handleAction run.
            boolean skipped = introSkipped;

            if ( inDetail && returnMenu == onlineMenu )
            {
               if ( !resumeShare )
               {
                  currentMenu = onlineMenu;
                  currentMenu.index = 0;
                  handleAction();
               }
               else
                  switchMenu( shareMenu );
            }
            else
               switchMenu( ( returnMenu == null ) ? ( mainMenu ) : ( returnMenu ) );

            // With the title screen already passed, sound 612 starts here.
            if ( skipped )
            {
               game.soundResumePending = false;
               game.playSound( 612 );
            }

            // Cleared so the first preview load waits for the loading sprite to be painted again.
            loadingShown = false;

            if ( messagePending )
            {
               messagePending = false;
               showIntroMessage();
               return;
            }
            break;
         }

         case 9:
            // Step 9 zeroes the timers, so the title screen's 10000-count wait and the key lockout
            // start from here.
            game.screenTime = 0;
            game.highlightTime = 0;
            break;

         default:
            break;
      }
   }

   /**
    * Frees what the loader acquired: the splash only while still held (state below 11), the images
    * from step 1, the meshes, the reflection and the three car slots, then collects garbage.
    * currentMenu becomes null.
    */
   final void unload()
   {
      currentMenu = null;

      if ( state < 11 )
         game.releaseImageRef( 510 );

      game.releaseImageRef( 438 );
      game.releaseImageRef( 444 );
      game.releaseImageRef( 450 );
      game.releaseImageRef( 456 );
      game.releaseImageRef( 462 );
      game.releaseImageRef( 468 );
      game.releaseImageRef( 474 );
      game.releaseImageRef( 480 );
      game.releaseImageRef( 486 );
      game.releaseImageRef( 376 );
      game.releaseImageRef( 332 );
      game.releaseImageRef( 380 );
      game.releaseImageRef( 408 );
      game.releaseImageRef( 404 );
      game.releaseImageRef( 400 );
      game.releaseImageRef( 396 );
      game.releaseImageRef( 356 );
      game.releaseImageRef( 340 );
      game.releaseImageRef( 336 );
      game.releaseImageRef( 368 );
      game.releaseImageRef( 432 );

      introReady = false;
      game.menuReleased = true;
      models = null;
      reflectionPlane = null;

      if ( carManager != null )
         carManager.unloadReflection();

      for ( int i = 0; i < 3; i++ )
      {
         carModels[ i ] = null;
      }

      System.gc();
   }

   /**
    * The title id follows the topic (1 to 37, 2 to 38, 3 to 39, anything else to 35); the text is
    * parsed into a scroll view, and overlayState 1 sends keys to that view and paint to paintHelp.
    */
   final void openHelp( int topic, boolean fromMenu )
      throws Exception
   {
      int textId = game.gameText.getHelpTextId( topic );

      switch ( topic )
      {
         case 1:
            helpTitleId = 37;
            break;
         case 2:
            helpTitleId = 38;
            break;
         case 3:
            helpTitleId = 39;
            break;
         default:
            helpTitleId = 35;
            break;
      }

      loadHelpText( textId );
      messageShown = false;
      overlayState = 1;
   }

   // 解析帮助文本（\a 应用名, \s 版本, \v 厂商, \h 标题行）并生成滚动视图
   private void loadHelpText( int textId )
      throws Exception
   {
      // Text is split into items: body runs in bodyFont with no margin, and a line after an h
      // escape in titleFont with margin 8. Runs gather in game.textBuffer and each flush turns the
      // buffer into one TextItem in list.
      GameText texts = game.gameText;
      ItemStack list = new ItemStack( game );
      String s = texts.strings[ textId ];
      int length = s.length();

      game.textBuffer = "";

      boolean flush = false;
      boolean heading = false;
      int start = 0;
      int end = 0;

      for ( int pos = 0; pos < length; pos++ )
      {
         char ch = s.charAt( pos );

         // A backslash starts a two-character escape; the character after it picks the action.
         if ( ch == '\\' )
         {
            char code = s.charAt( pos + 1 );
            boolean handled = true;

            switch ( code )
            {
               case 'a':
               {
                  // The run copied in front of the property stops one character before the
                  // backslash; the property is followed by a newline.
                  int cut = pos - 1;

                  if ( start < cut )
                     game.textBuffer = game.textBuffer + s.substring( start, cut );

                  game.textBuffer = game.textBuffer + ( (MIDlet) GameCanvas.midlet ).getAppProperty( "MIDlet-Name" );
                  game.textBuffer = game.textBuffer + "\n";
                  end = pos;
                  start = pos;
                  break;
               }

               // c and l are consumed with no output.
               case 'c':
               case 'l':
                  break;

               case 'h':
                  // h ends the current run one character before the backslash and asks for a
                  // flush, so the text before it becomes its own body item.
                  end = pos - 1;
                  flush = true;
                  heading = true;
                  break;

               case 's':
               {
                  int cut = pos - 1;

                  if ( start < cut )
                     game.textBuffer = game.textBuffer + s.substring( start, cut );

                  game.textBuffer = game.textBuffer + ( (MIDlet) GameCanvas.midlet ).getAppProperty( "MIDlet-Version" );
                  game.textBuffer = game.textBuffer + "\n";
                  end = pos;
                  start = pos;
                  break;
               }

               case 'v':
               {
                  int cut = pos - 1;

                  if ( start < cut )
                     game.textBuffer = game.textBuffer + s.substring( start, cut );

                  game.textBuffer = game.textBuffer + ( (MIDlet) GameCanvas.midlet ).getAppProperty( "MIDlet-Vendor" );
                  game.textBuffer = game.textBuffer + "\n";
                  end = pos;
                  start = pos;
                  break;
               }

               default:
                  // Unknown escapes stay in the text as written.
                  handled = false;
                  break;
            }

            if ( handled )
            {
               if ( start < end )
                  game.textBuffer = game.textBuffer + s.substring( start, end );

               // pos moves past the escape pair and start marks the character after it; the loop's
               // increment then moves on one more.
               pos += 2;
               start = pos;
               end = pos;
            }
         }

         TextLayout font = game.bodyFont;
         int margin = 0;

         if ( ch == '\n' && heading )
         {
            // The newline after a heading closes it: the run becomes a title-font item with margin
            // 8, and the next run starts after the newline.
            heading = false;
            int cut = pos;
            flush = true;
            font = game.titleFont;
            margin = 8;

            if ( start < cut )
               game.textBuffer = game.textBuffer + s.substring( start, cut );

            end = start = pos + 1;
         }

         // The last character forces a flush of whatever is left.
         if ( pos == length - 1 && start != pos )
         {
            end = pos + 1;
            flush = true;
         }

         if ( flush )
         {
            if ( start < end )
               game.textBuffer = game.textBuffer + s.substring( start, end );

            // An empty buffer makes no item.
            if ( game.textBuffer.length() > 0 )
            {
               TextItem item = new TextItem( game, font, game.textBuffer );
               // Items wrap at full screen width; margin slots 0 and 1 get the same value.
               item.setMaxWidth( GameCanvas.screenWidth );
               item.setMargin( 0, margin );
               item.setMargin( 1, margin );

               game.textBuffer = "";
               list.add( item );

               start = pos;
               end = pos;
            }

            flush = false;
         }
      }

      // The view's height leaves room for the title line plus 8 and the 15-pixel bottom reserve,
      // less 4. Example: screen 320 and title 20 give 320 - 4 - 15 - 28 = 273.
      int footer = game.titleFont.getLineHeight() + 8;

      game.helpView = new ScrollView( game, list );
      game.helpView.open();
      game.helpView.setMaxHeight( GameCanvas.screenHeight - 4 - 15 - footer );
   }

   /**
    * Frees the help view and returns to the normal page (overlay 0).
    */
   final void closeHelp()
   {
      game.helpView.release();
      game.helpView = null;
      layoutDirty = false;
      messageShown = false;
      overlayState = 0;
   }

   /**
    * Draws the help overlay: black screen, bottom bar, soft key 2, the topic title at the top and
    * the scroll view 8 pixels below the title line.
    */
   final void paintHelp()
   {
      GameText texts = game.gameText;

      game.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0 );
      texts.drawBottomBar();
      texts.drawSoftKey( 2, 1 );

      game.titleFont.drawString( texts.strings[ helpTitleId ], 0, texts.strings[ helpTitleId ].length(), GameCanvas.screenWidth >> 1, 0, 1 );

      int y = 0 + game.titleFont.getLineHeight();
      y += 8;

      game.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
      game.helpView.draw( 0, y );
      game.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
   }

   /**
    * Moves the cursor up. On the play board the row cursor moves first, loading the previous page
    * from the top row; on the achievements page the table scrolls and the ticker follows; then the
    * page cursor steps to the nearest item above that is not hidden.
    */
   private void moveUp()
   {
      game.highlightTime = 0;

      if ( currentMenu.kind == 46 && game.online.dataReady && !game.online.failed )
      {
         if ( selectedRow > 0 )
         {
            selectedRow--;
         }
         else if ( selectedRow == 0 )
         {
            // 在排行榜顶部时加载前一页
            int rank = game.online.boardRanks[ selectedRow ];
            // The previous page starts ten ranks up, clamped at 0, and loads only if that start is
            // below rank - 1. Example: top rank 21 loads from 11; rank 2 loads from 0; rank 1
            // loads nothing. The cursor then goes to row 9.
            int from = rank - 10;

            if ( from < 0 )
               from = 0;

            if ( from < rank - 1 )
            {
               game.online.loadBoardPage( false, game.online.leaderboardKeys[ worldIndex ], from );
               selectedRow = 9;
            }
         }
      }

      if ( currentMenu == achievementsMenu && game.tablePages[ 0 ].scrollUp() )
      {
         tickerOffset = -20;

         int selected = game.tablePages[ 0 ].getSelected();

         tickerText = game.gameText.strings[ game.scoring.awards[ selected ].descriptionTextId ];
      }

      // A page with no items has no cursor to move.
      if ( currentMenu.count < 1 )
         return;

      boolean found = false;

      do
      {
         currentMenu.index--;

         // The cursor stops at item 0.
         if ( currentMenu.index < 0 )
            currentMenu.index = 0;

         if ( !currentMenu.items[ currentMenu.index ].hidden )
         {
            found = true;

            // If the cursor rises above the window, the window moves up, passing hidden items,
            // until it reaches the cursor.
            if ( currentMenu.index < firstVisible )
            {
               do
               {
                  firstVisible--;
               }
               while ( currentMenu.items[ firstVisible ].hidden && firstVisible > 0 );
            }
         }
      }
      while ( !found );
   }

   /**
    * Mirror of moveUp for the down key; the page cursor stops at the last item and the window
    * scrolls once the cursor would fall past visibleRows shown items.
    */
   private void moveDown()
   {
      game.highlightTime = 0;

      if ( currentMenu.kind == 46 && game.online.dataReady && !game.online.failed )
      {
         int last = game.online.boardRowCount - 1;

         if ( selectedRow < last )
         {
            selectedRow++;
         }
         else if ( selectedRow == last && last == 9 )
         {
            // 在排行榜底部时加载下一页
            int rank = game.online.boardRanks[ selectedRow ];
            // The next page loads only from a full page of ten rows. It starts at the bottom rank
            // less 1, capped at 49. Example: rank 20 loads from 19 and rank 55 from 49; the cursor
            // goes to row 0.
            int from = rank;

            if ( rank > 50 )
               from = 50;

            game.online.loadBoardPage( false, game.online.leaderboardKeys[ worldIndex ], from - 1 );
            selectedRow = 0;
         }
      }

      if ( currentMenu == achievementsMenu && game.tablePages[ 0 ].scrollDown() )
      {
         tickerOffset = -20;

         int selected = game.tablePages[ 0 ].getSelected();

         tickerText = game.gameText.strings[ game.scoring.awards[ selected ].descriptionTextId ];
      }

      if ( currentMenu.count < 1 )
         return;

      boolean done = false;

      do
      {
         currentMenu.index++;

         if ( currentMenu.index >= currentMenu.count )
         {
            currentMenu.index = currentMenu.count - 1;
            done = true;
         }
         else if ( !currentMenu.items[ currentMenu.index ].hidden )
         {
            done = true;

            int shown = 0;

            // Counts shown items from the window top to the cursor. Example: visibleRows 4,
            // firstVisible 0 and the cursor moving to 4 with none hidden give 4, so firstVisible
            // becomes 1.
            for ( int i = firstVisible; i < currentMenu.index; i++ )
            {
               if ( !currentMenu.items[ i ].hidden )
                  shown++;
            }

            if ( shown >= currentMenu.visibleRows )
            {
               do
               {
                  firstVisible++;
               }
               while ( currentMenu.items[ firstVisible ].hidden && firstVisible < currentMenu.count - currentMenu.visibleRows );
            }
         }
         else if ( currentMenu.index == currentMenu.count - 1 )
         {
            // A hidden last item sends the cursor back one and stops.
            currentMenu.index = currentMenu.index - 1;
            done = true;
         }
      }
      while ( !done );
   }

   /**
    * Routes a key bit set by state: the title screen, loading, then in state 11 either the normal
    * page handling or, for online pages with bit 0x40, the exit path at the end. Within normal
    * handling the confirm box, info box and help overlay take the keys before the page does.
    */
   final void handleKeys( int keys )
      throws Exception
   {
      // Every action and back step zeroes game.screenTime, so keys are dropped for the first 250
      // counts after one and a held key does not fire twice. Only the 0x200 bit gets through.
      if ( game.screenTime < 250 && ( keys & 0x200 ) == 0 )
         return;

      // After a resume, the first key restores the sound level and the menu music (612) before the
      // key itself is handled.
      if ( game.soundResumePending )
      {
         game.setSoundLevel( game.soundLevel );

         if ( ( game.gameMode & 0x1000 ) != 0 )
            game.playSound( 612 );
         else
            game.resetState( 612 );

         game.soundResumePending = false;
      }

      if ( state == 10 )
      {
         // Bits 0x100 and 0x200000 leave the title screen; other keys are ignored there.
         if ( ( keys & 0x100 ) != 0 || ( keys & 0x200000 ) != 0 )
         {
            introSkipped = true;
            state = 11;
            game.screenTime = 0;
            game.releaseImageRef( 510 );
            game.online.markFailed();
            game.soundResumePending = false;
            game.playSound( 612 );

            // Attract mode starts a random race at once: player car 0 to 32, world 0 to 8, and a
            // race below that world's worldRaces count.
            if ( game.isDemoMode() )
            {
               game.levelData.pinkSlipRace = false;
               game.levelData.playerCarIndex = Math.abs( game.nextRandom() ) % 33;

               int world = Math.abs( game.nextRandom() ) % 9;
               int variant = Math.abs( game.nextRandom() ) % LookupTables.worldRaces[ world ][ 0 ];

               game.levelData.startRace( world, variant );
               game.levelData.quickRace = true;
               game.repaintNow();
               game.setGameMode( 8192 );
            }

            game.highlightTime = 0;
         }

         return;
      }

      if ( state < 11 )
      {
         // During loading only bit 0x200 does anything: it shows the loading hint.
         if ( ( keys & 0x200 ) != 0 )
            showLoadingHint = true;

         return;
      }

      // The recommend page reacts only to the 0x40 key.
      if ( currentMenu.kind == 44 && ( keys & 0x40 ) == 0 )
         return;

      // Non-online pages, and online pages without bit 0x40, go through the normal handling below;
      // online pages with 0x40 skip to the exit path after it.
      if ( currentMenu.kind != 40 && currentMenu.kind != 44 && currentMenu.kind != 42 && currentMenu.kind != 47
            && currentMenu.kind != 45 && currentMenu.kind != 46 && currentMenu.kind != 41
            || ( keys & 0x40 ) == 0 )
      {
         // The my-rank page ignores every key but 0x40.
         if ( currentMenu.kind == 40 && ( keys & 0x40 ) == 0 )
            return;

         if ( currentMenu == ownCarMenu || currentMenu == opponentCarMenu || currentMenu == modeMenu || currentMenu == prizeMenu )
         {
            if ( currentMenu != ownCarMenu && currentMenu != modeMenu )
            {
               if ( currentMenu == opponentCarMenu && !inDetail )
               {
                  int count = game.levelData.getChoiceCount( 1 );

                  // Bits 4 or 0x100000 step back and 8 or 0x400000 step forward, wrapping.
                  // Example: 3 choices and choiceIndex 0 stepping back give 2. The preview follows
                  // the mapped car.
                  if ( ( keys & 4 ) != 0 || ( keys & 0x100000 ) != 0 )
                  {
                     if ( --choiceIndex < 0 )
                        choiceIndex = count - 1;
                  }
                  else if ( ( ( keys & 8 ) != 0 || ( keys & 0x400000 ) != 0 ) && ++choiceIndex >= count )
                     choiceIndex = 0;

                  setPreviewCar( game.levelData.getChoiceValue( 1, choiceIndex ) );
               }
               else if ( currentMenu == prizeMenu )
               {
                  int count = game.levelData.getChoiceCount( 0 );

                  if ( ( keys & 4 ) != 0 || ( keys & 0x100000 ) != 0 )
                  {
                     if ( --choiceIndex < 0 )
                        choiceIndex = count - 1;
                  }
                  else if ( ( ( keys & 8 ) != 0 || ( keys & 0x400000 ) != 0 ) && ++choiceIndex >= count )
                     choiceIndex = 0;

                  setPreviewCar( game.levelData.getChoiceValue( 0, choiceIndex ) );
               }
            }
            else
            {
               // In these menus left and right step through the owned cars in the order profile
               // gives. The slot is kept in currentCar and shown in the preview.
               if ( ( keys & 4 ) != 0 || ( keys & 0x100000 ) != 0 )
                  ownCarIndex = game.profile.previousOwnedCar( ownCarIndex );
               else if ( ( keys & 8 ) != 0 || ( keys & 0x400000 ) != 0 )
                  ownCarIndex = game.profile.nextOwnedCar( ownCarIndex );

               // currentCar is written back on any key here, even one that did not move the car.
               game.profile.currentCar = ownCarIndex;
               setPreviewCar( ownCarIndex );
            }
         }

         // Select does nothing on the result pages, and nothing on the score reply page while it is
         // still loading.
         if ( ( keys & 0x80 ) != 0 && overlayState != 4 )
         {
            if ( currentMenu.kind == 40 )
               return;

            if ( currentMenu.kind == 41 )
               return;

            if ( currentMenu.kind == 42 )
               return;

            if ( currentMenu.kind == 45 && game.online.isAwaitingResult() )
               return;
         }

         if ( currentMenu.kind == 45 )
         {
            // Up scrolls the reply back one line.
            if ( ( ( keys & 1 ) != 0 || ( keys & 0x40000 ) != 0 ) && game.messageScroll > 0 )
               game.messageScroll--;

            // The reply text scrolls in a 12-line window: messageScroll stops at messageLineCount - 12,
            // which is 8 for 20 lines.
            if ( ( ( keys & 2 ) != 0 || ( keys & 0x1000000 ) != 0 ) && game.messageLineCount > 12 && game.messageScroll + 12 < game.messageLineCount )
               game.messageScroll++;

            // Action keys leave the reply page for returnMenu.
            if ( ( keys & 0x80 ) != 0 || ( keys & 0x100 ) != 0 || ( keys & 0x200000 ) != 0 )
            {
               switchMenu( returnMenu );
               return;
            }

            if ( ( keys & 0x40 ) != 0 )
            {
               switchMenu( returnMenu );
               return;
            }
         }

         // Confirm box: any of these keys closes it. Only a select key with "yes" (selection 0)
         // runs runConfirmedAction. A back key or "no" drops any pending score prompt.
         if ( overlayState == 4 )
         {
            if ( ( keys & 0x80 ) != 0 || ( keys & 0x40 ) != 0 || ( keys & 0x100 ) != 0 || ( keys & 0x200000 ) != 0
                  || ( keys & 0x200 ) != 0 )
            {
               game.screenTime = 0;
               overlayState = prevOverlayState;

               if ( ( keys & 0x80 ) == 0 && ( keys & 0x100 ) == 0 && ( keys & 0x200000 ) == 0 )
               {
                  overlayState = 0;
                  dropPendingScore();
               }
               else if ( messageSelection == 0 )
               {
                  overlayState = 0;
                  runConfirmedAction();
               }
               else
               {
                  overlayState = 0;
                  dropPendingScore();
               }
            }

            // Up and down move between yes (0) and no (1) and stop at either end.
            if ( ( keys & 1 ) != 0 || ( keys & 0x40000 ) != 0 )
            {
               game.highlightTime = 0;

               if ( --messageSelection < 0 )
                  messageSelection = 0;
            }

            if ( ( keys & 2 ) != 0 || ( keys & 0x1000000 ) != 0 )
            {
               game.highlightTime = 0;

               if ( ++messageSelection > 1 )
                  messageSelection = 1;
            }
         }
         else if ( overlayState == 5 )
         {
            if ( ( keys & 0x80 ) != 0 || ( keys & 0x40 ) != 0 || ( keys & 0x100 ) != 0 || ( keys & 0x200000 ) != 0
                  || ( keys & 0x200 ) != 0 )
            {
               // Before closing, messageScroll advances by up to boxLines lines, stopping at
               // messageLineCount - boxLines - 1.
               for ( int i = 0; i < boxLines; i++ )
               {
                  if ( messageScroll < messageLineCount - boxLines - 1 )
                     messageScroll++;
               }

               overlayState = prevOverlayState;
               overlayState = 0;

               // messageShown is cleared on close.
               if ( messageShown )
                  messageShown = false;
            }

            if ( ( ( keys & 1 ) != 0 || ( keys & 0x40000 ) != 0 ) && messageScroll > 0 )
               messageScroll--;

            // Down stops when the window reaches messageLineCount - 1. Example: 15 lines with 10
            // visible stop at scroll 4.
            if ( ( ( keys & 2 ) != 0 || ( keys & 0x1000000 ) != 0 ) && messageScroll + messageVisibleLines < messageLineCount - 1
                  && messageScroll < messageLineCount - 1 )
               messageScroll++;
         }
         else if ( overlayState == 1 )
         {
            // The help view sees every key first; the back bits then close it.
            game.helpView.handleKeys( keys );

            // Back closes the help view and sets flags 4096.
            if ( ( keys & 0x40 ) != 0 || ( keys & 0x200 ) != 0 )
            {
               closeHelp();
               game.gameMode = 4096;
            }
         }
         else
         {
            // Normal page: left and right change the item's option, up and down move the cursor,
            // 0x80, 0x100 or 0x200000 act, and 0x40 or 0x200 go back. These are checked one after
            // another, so several can apply to one key set.
            if ( ( keys & 4 ) != 0 || ( keys & 0x100000 ) != 0 )
               handlePreviousOption();
            else if ( ( keys & 8 ) != 0 || ( keys & 0x400000 ) != 0 )
               handleNextOption();

            if ( ( keys & 1 ) != 0 || ( keys & 0x40000 ) != 0 )
               moveUp();

            if ( ( keys & 2 ) != 0 || ( keys & 0x1000000 ) != 0 )
               moveDown();

            if ( ( keys & 0x80 ) != 0 || ( keys & 0x100 ) != 0 || ( keys & 0x200000 ) != 0 )
               handleAction();

            if ( ( keys & 0x40 ) != 0 || ( keys & 0x200 ) != 0 )
               handleBack();
         }

         return;
      }

      // 在线页面按返回键
      if ( !game.online.failed && !game.online.dataReady )
      {
         // While a request is still running, the first press only marks it failed and stays; a
         // later press leaves the page.
         game.online.markFailed();
         return;
      }

      // Table replies go back to the tables page, score replies to returnMenu, and other online
      // pages to the hub.
      if ( currentMenu.kind == 42 )
      {
         switchMenu( tablesMenu );
         return;
      }

      if ( currentMenu.kind == 45 )
      {
         switchMenu( returnMenu );
         return;
      }

      switchMenu( onlineMenu );
   }

   // 绘制菜单背景的 3D 场景
   private void render3D()
   {
      // No 3D is drawn while a popup is open.
      if ( game.popups.hasActive() )
         return;

      game.renderer3d.setViewport( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
      game.renderFlags = 0;
      game.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
      GameCanvas.graphics.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );

      transform.setIdentity();

      if ( currentMenu.kind == 4 )
      {
         // Car pages use a fixed view with the car turning about the vertical axis.
         transform.postTranslate( 0.0F, 1.6015625F, -5.078125F );
         transform.postRotate( 34.0F, 1.0F, 0.0F, 0.0F );
         // Example: carSpin 1600 turns the car 50 degrees.
         transform.postRotate( carSpin >> 5, 0.0F, 1.0F, 0.0F );
      }
      else
      {
         // Other pages build the view from the eased camera. Positions are in 1/256 units: camX
         // 280 becomes 1.09375.
         transform.postRotate( camPitch, 1.0F, 0.0F, 0.0F );
         transform.postRotate( camYaw, 0.0F, 1.0F, 0.0F );
         transform.postRotate( camRoll, 0.0F, 0.0F, 1.0F );
         transform.postTranslate( camX * 0.00390625F, camY * 0.00390625F, camZ * 0.00390625F );
      }

      game.renderer3d.setFieldOfView( 90.0F );
      game.cameraTransform.setIdentity();
      game.renderer3d.beginFrame();

      // Scene meshes and the two parked cars are drawn on kinds 1 to 3.
      if ( currentMenu.kind == 1 || currentMenu.kind == 2 || currentMenu.kind == 3 )
      {
         for ( int i = 0; i < models.length; i++ )
            game.renderer3d.graphics.render( models[ i ], transform );
      }

      if ( currentMenu.kind != 1 && currentMenu.kind != 2 && currentMenu.kind != 3 )
      {
         // The preview car is drawn only once it has loaded.
         if ( currentMenu.kind == 4 && !needsLoad )
         {
            // 车辆及其倒影
            carModels[ 0 ].setDetailLevel( 3 );
            carModels[ 0 ].render( transform, false, 0, 15 );
            // Turning 180 degrees about z draws the same car upside down as its mirror; the turn
            // is then undone and the reflection plane is drawn with the same transform.
            transform.postRotate( 180.0F, 0.0F, 0.0F, 1.0F );
            carModels[ 0 ].render( transform, false, 0, 15 );
            transform.postRotate( 180.0F, 0.0F, 0.0F, 1.0F );
            game.renderer3d.graphics.render( reflectionPlane, transform );
         }
      }
      else
      {
         // The transforms chain: the second parked car's position builds on the first car's.
         transform.postRotate( 12.0F, 0.0F, 1.0F, 0.0F );
         transform.postTranslate( -2.375F, 0.0F, -0.33203125F );
         carModels[ 1 ].setDetailLevel( 2 );
         carModels[ 1 ].render( transform, false, 0, 15 );
         transform.postRotate( 12.0F, 0.0F, 1.0F, 0.0F );
         transform.postTranslate( 2.375F, 0.0F, 0.0F );
         transform.postRotate( 328.0F, 0.0F, 1.0F, 0.0F );
         transform.postTranslate( 1.03125F, 0.0F, 1.78125F );
         carModels[ 2 ].setDetailLevel( 2 );
         carModels[ 2 ].render( transform, false, 0, 15 );
      }

      game.renderer3d.endFrame();
   }

   // 绘制属性图的底框和四个方向的标签
   private void drawStatFrame()
   {
      // The frame sits above the item list; drawCarStat computes the same top, so both must change
      // together. Example: height 320, row 16, one row, frame 60, label 20 give 320 - 15 - 20 - 60
      // - 20 = 205.
      GameText texts = game.gameText;

      int rows = ( currentMenu.count >= currentMenu.visibleRows ) ? ( currentMenu.visibleRows ) : ( currentMenu.count );
      int frameHeight = game.spriteHeight( 432 );
      int labelHeight = game.largeFont.getLineHeight() + 4;
      int y = GameCanvas.screenHeight - 15 - ( game.getRowHeight() + 4 ) * rows - frameHeight - labelHeight;

      game.drawSprite( 432, ( GameCanvas.screenWidth >> 1 ) - ( game.spriteWidth( 432 ) >> 1 ), y );

      // Labels 18 above, 19 below, 20 left and 21 right of the frame.
      game.largeFont.drawString( texts.strings[ 18 ], 0, texts.strings[ 18 ].length(), GameCanvas.screenWidth >> 1, y, 9 );
      game.largeFont.drawString( texts.strings[ 19 ], 0, texts.strings[ 19 ].length(), GameCanvas.screenWidth >> 1, y + game.spriteHeight( 432 ), 1 );
      game.largeFont.drawString( texts.strings[ 20 ], 0, texts.strings[ 20 ].length(),
            ( GameCanvas.screenWidth >> 1 ) - ( game.spriteWidth( 432 ) >> 1 ) - 2, y + ( game.spriteHeight( 432 ) >> 1 ), 6 );
      game.largeFont.drawString( texts.strings[ 21 ], 0, texts.strings[ 21 ].length(),
            ( GameCanvas.screenWidth >> 1 ) + ( game.spriteWidth( 432 ) >> 1 ) + 2, y + ( game.spriteHeight( 432 ) >> 1 ), 4 );
   }

   // 以菱形绘制车辆的四项属性
   private void drawCarStat( int index, int color )
   {
      // Draws one diamond over the frame in the given color; each corner's distance from the
      // centre is the rating over 100 times half the frame height.
      CarData car = carManager.getCarInfo( index );

      int rows = ( currentMenu.count >= currentMenu.visibleRows ) ? ( currentMenu.visibleRows ) : ( currentMenu.count );
      int frameHeight = game.spriteHeight( 432 );
      int labelHeight = game.largeFont.getLineHeight() + 4;
      int top = GameCanvas.screenHeight - 15 - ( game.getRowHeight() + 4 ) * rows - frameHeight - labelHeight;

      // Up is the engine rating, left the tires, down the body, and right the engine's second
      // rating: the first value of the car's standard, gear and drift setups, and the last of
      // its standard setup.
      float up = carManager.standardSetups[ car.standardSetupIndex ].rating / 10;
      float left = carManager.gearSetups[ car.gearSetupIndex ].rating / 10;
      float down = carManager.driftSetups[ car.driftSetupIndex ].rating / 10;
      float right = carManager.standardSetups[ car.standardSetupIndex ].extra / 10;

      int centerX = GameCanvas.screenWidth >> 1;
      int centerY = top + ( game.spriteHeight( 432 ) >> 1 );
      // Example: frame height 60 and an engine rating of 80 put the top corner 0.8 × 30 = 24
      // pixels above centre.
      int topY = centerY - (int) ( up / 10.0F * ( game.spriteHeight( 432 ) >> 1 ) );
      int leftX = centerX - (int) ( left / 10.0F * ( game.spriteHeight( 432 ) >> 1 ) );
      int bottomY = centerY + (int) ( down / 10.0F * ( game.spriteHeight( 432 ) >> 1 ) );
      int rightX = centerX + (int) ( right / 10.0F * ( game.spriteHeight( 432 ) >> 1 ) );

      game.drawLine( centerX, topY, leftX, centerY, color );
      game.drawLine( leftX, centerY, centerX, bottomY, color );
      game.drawLine( centerX, bottomY, rightX, centerY, color );
      game.drawLine( rightX, centerY, centerX, topY, color );
   }

   /**
    * Draws the screen for the current state: the splash in state 0, only the loading hint in other
    * states below 10, the title screen in 10, and in 11 help, the confirm box or the page with its
    * 3D scene and item list. The info box and the preview loading sprite are then drawn over
    * whatever came before.
    */
   final void paint()
   {
      game.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );

      GameText texts = game.gameText;
      boolean showSoftKey = false;

      if ( state == 0 )
      {
         game.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0 );

         if ( !introSkipped )
            game.drawSprite( 510, ( GameCanvas.screenWidth - game.spriteWidth( 510 ) ) >> 1, ( GameCanvas.screenHeight - game.spriteHeight( 510 ) ) >> 1 );

         return;
      }

      if ( state <= 9 )
      {
         if ( showLoadingHint )
         {
            int y = ( ( GameCanvas.screenHeight - game.spriteHeight( 604 ) ) >> 1 ) + game.spriteHeight( 604 ) + ( game.menuFont.getLineHeight() >> 1 );

            game.bodyFont.drawString( texts.strings[ 46 ], 0, texts.strings[ 46 ].length(), GameCanvas.screenWidth >> 1, y, 1 );
         }

         return;
      }

      if ( state == 10 )
      {
         game.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0 );
         game.drawSprite( 510, ( GameCanvas.screenWidth - game.spriteWidth( 510 ) ) >> 1, ( GameCanvas.screenHeight - game.spriteHeight( 510 ) ) >> 1 );
         game.bodyFont.drawWrapped( texts.strings[ 67 ], 0, texts.strings[ 67 ].length(), GameCanvas.screenWidth - 16,
               GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - ( GameCanvas.screenHeight >> 2 ), 1, 0, -1, -1 );
      }
      else
      {
         if ( state != 11 )
            return;

         // Game mode 4098 opens help topic 3 as soon as the menus are live, unless help is already
         // open; exceptions from it are caught and dropped.
         if ( game.gameMode == 4098 && overlayState != 1 )
         {
            game.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0 );

            try
            {
               game.repaintNow();
               openHelp( 3, true );
            }
            catch ( Exception e )
            {
            }
         }
         else if ( overlayState == 1 )
         {
            paintHelp();
         }
         else if ( overlayState != 4 )
         {
            if ( currentMenu == null )
               return;

            game.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
            // paintScreen fills the background, the 3D scene is drawn over it, then the header and
            // car details.
            paintScreen();
            render3D();
            paintSelection();

            if ( overlayState != 4 && overlayState != 5 )
            {
               if ( currentMenu.kind != 42 && currentMenu.kind != 40 && currentMenu.kind != 44 && currentMenu.kind == 45 )
                  texts.drawSoftKey( 2, 1 );

               // Soft key 0 appears unless the selected item is a toggle (actions 12 or 17), the
               // page is my-rank, share, table reply or mode, the play or score reply page is
               // still waiting (or the play page has failed), or a popup is open.
               if ( currentMenu.items[ currentMenu.index ].action != 12 && currentMenu.items[ currentMenu.index ].action != 17
                     && currentMenu != myRankMenu
                     && ( currentMenu != playMenu || !game.online.isAwaitingResult() && !game.online.failed )
                     && ( currentMenu != scoreReplyMenu || !game.online.isAwaitingResult() )
                     && currentMenu != shareMenu && currentMenu != tableReplyMenu
                     && ( game.popups == null || !game.popups.hasActive() )
                     && currentMenu != modeMenu )
                  showSoftKey = true;

               if ( currentMenu == achievementsMenu )
               {
                  showSoftKey = false;

                  int selected = game.tablePages[ 0 ].getSelected();

                  game.titleFont.drawString( texts.strings[ 90 ], 0, texts.strings[ 90 ].length(), GameCanvas.screenWidth >> 1, 0, 1 );
                  game.scoring.layoutGauge( selected, ( GameCanvas.screenWidth >> 1 ) - ( game.scoring.getAwardIconWidth() >> 1 ), game.titleFont.getLineHeight() + 6, 1, 2 );
                  game.tablePages[ 0 ].paint();
                  // The ticker's x is screenWidth - tickerOffset, so the text moves left one pixel
                  // per update.
                  game.largeFont.drawString( tickerText, 0, tickerText.length(), GameCanvas.screenWidth - tickerOffset, GameCanvas.screenHeight - 15, 8 );
               }

               if ( currentMenu == shareMenu )
               {
                  int centerX = GameCanvas.screenWidth >> 1;
                  int centerY = GameCanvas.screenHeight >> 1;

                  game.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );

                  int id = ( game.online.failed ) ? ( 334 ) : ( 335 );

                  game.bodyFont.drawString( game.gameText.strings[ id ], 0, game.gameText.strings[ id ].length(), centerX, centerY, 1 );
               }

               // The main menu uses soft key 12; other pages except the score reply page use 2.
               if ( currentMenu == mainMenu )
                  texts.drawSoftKey( 12, 1 );
               else if ( currentMenu.kind != 45 )
                  texts.drawSoftKey( 2, 1 );
            }
            else
            {
               texts.drawSoftKey( 0, 0 );
               texts.drawSoftKey( 1, 1 );
            }

            if ( overlayState == 3 )
            {
               game.bodyFont.drawString( statusText, 0, statusText.length(), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - game.bodyFont.getLineHeight(), 1 );
               return;
            }

            int centerX = GameCanvas.screenWidth >> 1;
            int rows = ( currentMenu.count >= currentMenu.visibleRows ) ? ( currentMenu.visibleRows ) : ( currentMenu.count );
            int arrowHeight = game.spriteHeight( 396 );
            // The list is anchored to the bottom: listTop = height - 15 - rows × (row + 4) - arrow
            // height. Example: 320 high, row 16, 4 rows and arrow 8 give 217.
            int listTop = GameCanvas.screenHeight - 15 - ( game.getRowHeight() + 4 ) * rows - arrowHeight;

            if ( showSoftKey )
               texts.drawSoftKey( 0, 0 );

            if ( currentMenu.count <= currentMenu.visibleRows || currentMenu.index == 0 )
               firstVisible = 0;

            if ( overlayState != 4 && overlayState != 5 && firstVisible != 0 && ( game.screenTime >> 9 & 1 ) != 0 && !currentMenu.listHidden )
               game.drawScrollUpArrow( GameCanvas.screenWidth / 2, listTop - 2 );

            int y = listTop + arrowHeight;
            int itemCount = currentMenu.count;

            // Online pages draw no item list.
            if ( currentMenu.kind == 40 || currentMenu.kind == 41 || currentMenu.kind == 44 || currentMenu.kind == 45 )
               itemCount = 0;

            if ( currentMenu.kind == 42 )
               itemCount = 0;

            int row = 0;
            int index;

            for ( index = firstVisible; index < itemCount && row < currentMenu.visibleRows; index++, row++ )
            {
               // Hidden items are skipped without using up a row.
               while ( index < itemCount && currentMenu.items[ index ].hidden )
                  index++;

               if ( index >= itemCount || currentMenu.listHidden )
                  break;

               if ( index == currentMenu.index )
                  drawHighlight( y );

               MenuItem item = currentMenu.items[ index ];
               int textId = item.textId;

               // A won race gets icon 356 at the right edge.
               if ( item.action == 6 && game.profile.isRaceWon( worldIndex, index ) )
               {
                  int iconWidth = game.spriteWidth( 356 );
                  int halfHeight = game.spriteHeight( 356 ) >> 1;
                  int x = GameCanvas.screenWidth - 6 - iconWidth;

                  game.drawSprite( 356, x, y + halfHeight );
               }

               // The selected row's text is drawn in black over the highlight, and the color
               // returns to white after it.
               if ( currentMenu.index == index )
                  game.menuFont.setColor( 0 );

               // Sound item: text 29 plus 30 when muted or 31 when on, with blinking side arrows
               // while selected.
               if ( textId == 66 )
               {
                  game.textBuffer = "";
                  game.textBuffer = game.textBuffer + texts.strings[ 29 ];
                  game.textBuffer = game.textBuffer + " ";
                  game.textBuffer = game.textBuffer + texts.strings[ ( game.soundLevel == 0 ) ? ( 30 ) : ( 31 ) ];

                  game.menuFont.drawString( game.textBuffer, 0, game.textBuffer.length(), centerX, y + ( game.menuFont.getLineHeight() >> 1 ) + 3, 5 );

                  if ( index == currentMenu.index && ( game.screenTime >> 9 & 1 ) == 1 )
                  {
                     game.drawSideArrow( 10, y + 7 );
                     game.drawSideArrowFlipped( GameCanvas.screenWidth - 10 - 4, y + 7 );
                  }
               }
               else if ( textId == 62 )
               {
                  game.textBuffer = "";
                  game.textBuffer = game.textBuffer + texts.strings[ textId ];
                  game.textBuffer = game.textBuffer + " ";
                  game.textBuffer = game.textBuffer + texts.strings[ ( game.useMph ) ? ( 64 ) : ( 63 ) ];

                  game.menuFont.drawString( game.textBuffer, 0, game.textBuffer.length(), centerX, y + ( game.menuFont.getLineHeight() >> 1 ) + 3, 5 );

                  if ( index == currentMenu.index && ( game.screenTime >> 9 & 1 ) == 1 )
                  {
                     game.drawSideArrow( 10, y + 7 );
                     game.drawSideArrowFlipped( GameCanvas.screenWidth - 10 - 4, y + 7 );
                  }
               }
               else if ( textId == 6 )
               {
                  int total = game.profile.countOwnedCars();

                  game.textBuffer = "";
                  game.textBuffer = game.textBuffer + texts.strings[ textId ];
                  game.textBuffer = game.textBuffer + " ";
                  game.textBuffer = game.textBuffer + total;
                  game.textBuffer = game.textBuffer + "/";
                  // Progress shows owned cars out of 36, for example "12/36".
                  game.textBuffer = game.textBuffer + 36;

                  game.menuFont.drawString( game.textBuffer, 0, game.textBuffer.length(), centerX, y + ( game.menuFont.getLineHeight() >> 1 ) + 3, 5 );
               }
               else
               {
                  // A label set on the item wins over its text id.
                  String label = ( currentMenu.items[ index ].label != null ) ? ( currentMenu.items[ index ].label ) : ( texts.strings[ textId ] );

                  game.menuFont.drawString( label, 0, label.length(), centerX, y + ( game.menuFont.getLineHeight() >> 1 ) + 3, 5 );
               }

               if ( currentMenu.index == index )
                  game.menuFont.setColor( 0xFFFFFF );

               y += game.getRowHeight() + 4;
            }

            if ( overlayState != 4 && overlayState != 5 )
            {
               boolean more = false;

               // more is true when any item not hidden remains after the last one drawn; the down
               // arrow needs it.
               for ( int i = index; i < currentMenu.count; i++ )
               {
                  if ( !currentMenu.items[ i ].hidden )
                  {
                     more = true;
                     break;
                  }
               }

               if ( more && index < currentMenu.count && itemCount > 0 && ( game.screenTime >> 9 & 1 ) == 1 && !currentMenu.listHidden )
                  game.drawScrollDownArrow( GameCanvas.screenWidth / 2, y );
            }
         }
         else
         {
            // 确认框
            game.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0 );
            texts.drawBottomBar();
            texts.drawSoftKey( 0, 0 );
            texts.drawSoftKey( 1, 1 );

            game.bodyFont.drawWrapped( messageText, 0, messageText.length(), GameCanvas.screenWidth - 24, GameCanvas.screenWidth >> 1,
                  game.getRowHeight() + 4, 1, 0, -1, -1 );

            int arrowHeight = game.spriteHeight( 396 );
            // Confirm box: yes and no sit as two rows just above the bottom reserve, and the
            // highlight moves one row per selection step.
            int y = GameCanvas.screenHeight - 15 - arrowHeight - ( game.getRowHeight() + 4 ) - ( game.getRowHeight() + 4 );

            drawHighlight( y + ( game.getRowHeight() + 4 ) * messageSelection );

            game.menuFont.setColor( ( messageSelection == 0 ) ? ( 0 ) : ( 0xFFFFFF ) );
            game.menuFont.drawString( texts.strings[ 1 ], 0, texts.strings[ 1 ].length(), GameCanvas.screenWidth >> 1, y + ( game.menuFont.getLineHeight() >> 1 ) + 3, 5 );

            int noY = y + ( game.getRowHeight() + 4 );

            game.menuFont.setColor( ( messageSelection == 1 ) ? ( 0 ) : ( 0xFFFFFF ) );
            game.menuFont.drawString( texts.strings[ 2 ], 0, texts.strings[ 2 ].length(), GameCanvas.screenWidth >> 1, noY + ( game.menuFont.getLineHeight() >> 1 ) + 3, 5 );
            game.menuFont.setColor( 0xFFFFFF );
         }
      }

      if ( overlayState == 5 )
      {
         // 消息框
         game.fillRect( boxLeft - 2, boxTop - 2, boxWidth + 4, boxHeight + boxFooterHeight + 4 + 5, 0 );
         // Frame layers: black border, white border, black body, then grey strips for the footer
         // and the top 5 pixels.
         game.fillRect( boxLeft - 1, boxTop - 1, boxWidth + 2, boxHeight + boxFooterHeight + 2 + 5, 0xFFFFFF );
         game.fillRect( boxLeft, boxTop, boxWidth, boxHeight + 5, 0 );
         game.fillRect( boxLeft, boxTop + boxHeight + 5, boxWidth, boxFooterHeight, 0x555555 );
         game.fillRect( boxLeft, boxTop, boxWidth, 5, 0x555555 );

         game.bodyFont.drawWrapped( messageText, 0, messageText.length(), GameCanvas.screenWidth - boxMargin * 3, GameCanvas.screenWidth / 2,
               boxTop + 3 + 2, 1, 0, messageScroll, messageScroll + messageVisibleLines );

         if ( game.online.scorePending )
         {
            String label = new String( texts.strings[ 345 ] );

            game.textBuffer = "" + game.profile.score;

            String line = label + " " + game.textBuffer;
            // A pending score is shown as text 345 and the profile score, placed at boxTop + line
            // height × (messageLineCount + 1).
            int y = boxTop + game.menuFont.getLineHeight() * ( messageLineCount + 1 );

            game.bodyFont.drawString( line, 0, line.length(), GameCanvas.screenWidth >> 1, y, 5 );
         }

         if ( overlayState == 4 )
         {
            int[] buttonX = new int[] { 0, 0 };
            buttonX[ 1 ] = GameCanvas.screenWidth / 3;
            buttonX[ 0 ] = buttonX[ 1 ] * 2;

            int y = boxTop + boxHeight + 3 + 5;

            game.fillRect( buttonX[ messageSelection ] - 20, y, 40, 13, 0 );
            game.bodyFont.drawString( texts.strings[ 2 ], 0, texts.strings[ 2 ].length(), buttonX[ 0 ], y - 3, 5 );
            game.bodyFont.drawString( texts.strings[ 1 ], 0, texts.strings[ 1 ].length(), buttonX[ 1 ], y - 3, 5 );
         }
         else
         {
            int centerX = GameCanvas.screenWidth >> 1;
            int y = boxTop + boxHeight + 3 + 5;

            // The single button shows text 17.
            game.fillRect( centerX - 20, y, 40, 13, 0 );
            game.bodyFont.drawString( texts.strings[ 17 ], 0, texts.strings[ 17 ].length(), centerX, y - 3 + ( game.menuFont.getLineHeight() >> 1 ), 5 );
         }

         // Scroll arrows blink at the box's bottom and top edges when lines lie beyond the window.
         if ( messageScroll + messageVisibleLines < messageLineCount - 1 && ( game.screenTime >> 9 & 1 ) == 1 )
            game.drawScrollDownArrow( boxLeft + ( boxWidth >> 1 ), boxTop + boxHeight + 3 );

         if ( messageScroll > 0 && ( game.screenTime >> 9 & 1 ) == 1 )
            game.drawScrollUpArrow( boxLeft + ( boxWidth >> 1 ), boxTop + 2 );
      }

      if ( needsLoad && currentMenu.kind == 4 && previewReloadTime < elapsedTime )
      {
         // The loading sprite appears once the delay has passed; loadingShown then lets update
         // load the car on a later frame.
         game.drawSprite( 604, ( GameCanvas.screenWidth - game.spriteWidth( 604 ) ) >> 1, ( GameCanvas.screenHeight - game.spriteHeight( 604 ) ) >> 1 );
         loadingShown = true;
      }
   }

   /**
    * Skipped while a popup is active; otherwise draws the highlight bar one pixel lower, 3 pixels
    * in from each side, timed by highlightTime.
    */
   final void drawHighlight( int y )
   {
      if ( game.popups.hasActive() )
         return;

      y++;

      game.drawHighlightBar( 3, y, GameCanvas.screenWidth - 6, game.highlightTime );
   }

   /**
    * MenuPage takes a title id, items, a count and a kind (kept in kind); the kind drives what
    * paint draws and which keys handleKeys accepts.
    */
   private void buildMenus()
   {
      ownCarItems = new MenuItem[ 1 ];
      // MenuItem takes a text, an action code, an argument and a submenu, the fields that
      // handleAction and paint read.
      ownCarItems[ 0 ] = new MenuItem( 91, 19, -1, null );
      ownCarMenu = new MenuPage( 91, ownCarItems, 1, 4 );

      opponentCarItems = new MenuItem[ 1 ];
      // After action 18 on the opponent page, the own-car page opens.
      opponentCarItems[ 0 ] = new MenuItem( 92, 18, -1, ownCarMenu );
      opponentCarMenu = new MenuPage( 92, opponentCarItems, 1, 4 );

      prizeItems = new MenuItem[ 1 ];
      prizeItems[ 0 ] = new MenuItem( 93, 21, -1, null );
      prizeMenu = new MenuPage( 93, prizeItems, 1, 4 );

      worldMapItems = new MenuItem[ 1 ];
      worldMapItems[ 0 ] = new MenuItem( 13, 5, -1, null );
      worldMapMenu = new MenuPage( 13, worldMapItems, 1, 5 );

      raceListItems = null;
      raceListMenu = null;

      achievementItems = new MenuItem[ 1 ];
      achievementItems[ 0 ] = new MenuItem( 0, 0, -1, null );
      achievementsMenu = new MenuPage( 90, achievementItems, 1, 8 );
      // listHidden keeps paint from drawing the item list on this page.
      achievementsMenu.listHidden = true;

      modeItems = new MenuItem[ 1 ];
      modeItems[ 0 ] = new MenuItem( 0, 0, -1, null );
      modeMenu = new MenuPage( 6, modeItems, 1, 4 );
      modeMenu.listHidden = true;

      // 语言列表
      int languageCount = game.gameText.languageCount;

      // One entry per language. Action 13 asks for confirmation, and argument is the language index
      // used once it is confirmed.
      languageItems = new MenuItem[ languageCount ];

      for ( int i = 0; i < languageCount; i++ )
         languageItems[ i ] = new MenuItem( game.gameText.languages[ i ].name, 13, i, null );

      languageMenu = new MenuPage( 23, languageItems, languageCount, 0 );

      settingsItems = new MenuItem[ 4 ];
      settingsItems[ 0 ] = new MenuItem( 66, 12, 0, null );
      settingsItems[ 1 ] = new MenuItem( 62, 17, 0, null );
      settingsItems[ 2 ] = new MenuItem( 96, 14, 0, null );
      settingsItems[ 3 ] = new MenuItem( 23, 0, 0, languageMenu );
      // The language entry is hidden when fewer than two languages exist.
      settingsItems[ 3 ].hidden = languageMenu.count < 2;
      settingsMenu = new MenuPage( 9, settingsItems, 4, 2 );

      helpItems = new MenuItem[ 4 ];
      helpItems[ 0 ] = new MenuItem( 35, 11, 0, null );
      helpItems[ 1 ] = new MenuItem( 37, 11, 1, null );
      helpItems[ 2 ] = new MenuItem( 38, 11, 2, null );
      helpItems[ 3 ] = new MenuItem( 39, 11, 3, null );
      helpMenu = new MenuPage( 10, helpItems, 4, 3 );

      shareItems = new MenuItem[ 1 ];
      shareItems[ 0 ] = new MenuItem( 335, 48, 0, null );
      shareMenu = new MenuPage( 372, shareItems, 1, 47 );
      shareMenu.listHidden = true;

      tableReplyItems = new MenuItem[ 1 ];
      tableReplyItems[ 0 ] = new MenuItem( 374, 40, 0, null );
      tableReplyMenu = new MenuPage( 372, tableReplyItems, 1, 42 );

      lobbyItems = new MenuItem[ 1 ];
      lobbyItems[ 0 ] = new MenuItem( 374, 0, 0, null );
      // The kind 41 page is built, but only its items are kept.
      new MenuPage( 377, lobbyItems, 1, 41 );

      myRankItems = new MenuItem[ 1 ];
      myRankItems[ 0 ] = new MenuItem( 374, 43, 1, null );
      myRankMenu = new MenuPage( 378, myRankItems, 1, 40 );

      scoreReplyItems = new MenuItem[ 1 ];
      scoreReplyItems[ 0 ] = new MenuItem( 374, 42, 1, null );
      scoreReplyMenu = new MenuPage( 378, scoreReplyItems, 1, 45 );

      playItems = new MenuItem[ 1 ];
      // After action 47 on the play page, the own-car page opens.
      playItems[ 0 ] = new MenuItem( 382, 47, 1, ownCarMenu );
      playMenu = new MenuPage( 378, playItems, 1, 46 );

      tableItems = new MenuItem[ 10 ];

      // Mode 1 lists five boards and modes 2 and 3 list ten, ordered from the highest argument
      // down. Any other mode leaves tablesMenu null.
      if ( game.online.communityCode == 1 )
      {
         tableItems[ 0 ] = new MenuItem( 320, 41, 5, tableReplyMenu );
         tableItems[ 1 ] = new MenuItem( 319, 41, 4, tableReplyMenu );
         tableItems[ 2 ] = new MenuItem( 318, 41, 3, tableReplyMenu );
         tableItems[ 3 ] = new MenuItem( 317, 41, 2, tableReplyMenu );
         tableItems[ 4 ] = new MenuItem( 316, 41, 1, tableReplyMenu );
         tablesMenu = new MenuPage( 372, tableItems, 5, 0 );
      }
      else if ( game.online.communityCode == 2 || game.online.communityCode == 3 )
      {
         tableItems[ 0 ] = new MenuItem( 364, 41, 10, tableReplyMenu );
         tableItems[ 1 ] = new MenuItem( 363, 41, 9, tableReplyMenu );
         tableItems[ 2 ] = new MenuItem( 362, 41, 8, tableReplyMenu );
         tableItems[ 3 ] = new MenuItem( 361, 41, 7, tableReplyMenu );
         tableItems[ 4 ] = new MenuItem( 360, 41, 6, tableReplyMenu );
         tableItems[ 5 ] = new MenuItem( 359, 41, 5, tableReplyMenu );
         tableItems[ 6 ] = new MenuItem( 358, 41, 4, tableReplyMenu );
         tableItems[ 7 ] = new MenuItem( 357, 41, 3, tableReplyMenu );
         tableItems[ 8 ] = new MenuItem( 356, 41, 2, tableReplyMenu );
         tableItems[ 9 ] = new MenuItem( 355, 41, 1, tableReplyMenu );
         tablesMenu = new MenuPage( 372, tableItems, 10, 0 );
      }

      onlineItems = new MenuItem[ 4 ];

      int onlineItemCount = 0;

      if ( game.online.communityCode == 2 )
      {
         recommendItems = new MenuItem[ 1 ];
         recommendItems[ 0 ] = new MenuItem( 374, 0, 343, null );
         recommendMenu = new MenuPage( 352, recommendItems, 1, 44 );

         // The hub's entries and their order depend on the community code: mode 2 has four
         // entries, modes 3 and 1 three each.
         onlineItems[ onlineItemCount++ ] = new MenuItem( 315, 0, 0, tablesMenu );
         onlineItems[ onlineItemCount++ ] = new MenuItem( 350, 43, 0, myRankMenu );
         onlineItems[ onlineItemCount++ ] = new MenuItem( 352, 44, 0, recommendMenu );
         onlineItems[ onlineItemCount++ ] = new MenuItem( 354, 46, 0, null );
      }
      else if ( game.online.communityCode == 3 )
      {
         recommendItems = new MenuItem[ 1 ];
         recommendItems[ 0 ] = new MenuItem( 374, 0, 343, null );
         recommendMenu = new MenuPage( 352, recommendItems, 1, 44 );

         onlineItems[ onlineItemCount++ ] = new MenuItem( 350, 43, 0, myRankMenu );
         onlineItems[ onlineItemCount++ ] = new MenuItem( 315, 0, 0, tablesMenu );
         onlineItems[ onlineItemCount++ ] = new MenuItem( 353, 44, 0, recommendMenu );
      }
      else if ( game.online.communityCode == 1 )
      {
         onlineItems[ onlineItemCount++ ] = new MenuItem( 5, 40, 0, playMenu );
         onlineItems[ onlineItemCount++ ] = new MenuItem( 350, 43, 0, myRankMenu );
         onlineItems[ onlineItemCount++ ] = new MenuItem( 315, 0, 0, tablesMenu );
      }

      if ( game.online.communityCode == 2 )
         onlineMenu = new MenuPage( 348, onlineItems, onlineItemCount, 0 );
      else if ( game.online.communityCode == 1 )
         onlineMenu = new MenuPage( 314, onlineItems, onlineItemCount, 0 );
      else if ( game.online.communityCode == 3 )
         onlineMenu = new MenuPage( 349, onlineItems, onlineItemCount, 0 );

      mainItemCount = 0;

      // Eight slots fit the longest list: two race items, the online entry, achievements, options,
      // the optional More Games item, help and quit.
      mainItems = new MenuItem[ 8 ];
      mainItems[ mainItemCount++ ] = new MenuItem( 3, 10, 0, worldMapMenu );
      mainItems[ mainItemCount++ ] = new MenuItem( 4, 7, 0, worldMapMenu );

      // With online disabled the hub entry is still added but hidden, so it takes a slot without
      // being shown.
      if ( game.online.disabled )
      {
         mainItems[ mainItemCount ] = new MenuItem( 6, 0, 0, onlineMenu );
         mainItems[ mainItemCount++ ].hidden = true;
      }
      else if ( game.online.communityCode == 2 )
      {
         mainItems[ mainItemCount++ ] = new MenuItem( 348, 0, 0, onlineMenu );
      }
      else if ( game.online.communityCode == 1 )
      {
         mainItems[ mainItemCount++ ] = new MenuItem( 314, 0, 0, onlineMenu );
      }
      else if ( game.online.communityCode == 3 )
      {
         mainItems[ mainItemCount++ ] = new MenuItem( 349, 0, 0, onlineMenu );
      }

      mainItems[ mainItemCount++ ] = new MenuItem( 90, 22, 0, achievementsMenu );
      mainItems[ mainItemCount++ ] = new MenuItem( 9, 0, 0, settingsMenu );

      // The catalog entry (action 0x00020000) exists only when hasCatalog is set.
      if ( game.hasCatalog )
         mainItems[ mainItemCount++ ] = new MenuItem( 238, 0x00020000, 0, null );

      mainItems[ mainItemCount++ ] = new MenuItem( 10, 0, 0, helpMenu );
      mainItems[ mainItemCount++ ] = new MenuItem( 12, 1, 0, null );

      mainMenu = new MenuPage( 50, mainItems, mainItemCount, 1 );
      mainMenu.count = mainItemCount;

      // The main menu is current right after building.
      currentMenu = mainMenu;
      messageShown = false;
      messagePending = false;
   }

   private void releaseMenus()
   {
      // Each item's label is cleared before its slot is nulled, and each page reference is
      // dropped; the loops use the sizes buildMenus used, with null checks for unfilled slots.
      for ( int i = 0; i < mainItemCount; i++ )
      {
         if ( mainItems[ i ] != null )
         {
            mainItems[ i ].clearLabel();
            mainItems[ i ] = null;
         }
      }
      mainMenu = null;

      for ( int i = 0; i < 1; i++ )
      {
         if ( ownCarItems[ i ] != null )
         {
            ownCarItems[ i ].clearLabel();
            ownCarItems[ i ] = null;
         }
      }
      ownCarMenu = null;

      for ( int i = 0; i < 1; i++ )
      {
         if ( opponentCarItems[ i ] != null )
         {
            opponentCarItems[ i ].clearLabel();
            opponentCarItems[ i ] = null;
         }
      }
      opponentCarMenu = null;

      for ( int i = 0; i < 1; i++ )
      {
         if ( prizeItems[ i ] != null )
         {
            prizeItems[ i ].clearLabel();
            prizeItems[ i ] = null;
         }
      }
      prizeMenu = null;

      for ( int i = 0; i < 1; i++ )
      {
         if ( worldMapItems[ i ] != null )
         {
            worldMapItems[ i ].clearLabel();
            worldMapItems[ i ] = null;
         }
      }
      worldMapMenu = null;

      // Skipped while raceListMenu is null, as buildMenus leaves it.
      if ( raceListMenu != null )
      {
         for ( int i = 0; i < raceListMenu.count; i++ )
         {
            if ( raceListItems[ i ] != null )
            {
               raceListItems[ i ].clearLabel();
               raceListItems[ i ] = null;
            }
         }
         raceListItems = null;
      }

      for ( int i = 0; i < 1; i++ )
      {
         if ( modeItems[ i ] != null )
         {
            modeItems[ i ].clearLabel();
            modeItems[ i ] = null;
         }
      }
      modeMenu = null;

      // The achievement table pages are dropped along with the menus.
      if ( game.tablePages != null )
         game.tablePages = null;

      for ( int i = 0; i < 1; i++ )
      {
         if ( achievementItems[ i ] != null )
         {
            achievementItems[ i ].clearLabel();
            achievementItems[ i ] = null;
         }
      }
      achievementsMenu = null;

      if ( languageMenu != null )
      {
         for ( int i = 0; i < languageMenu.count; i++ )
         {
            if ( languageItems[ i ] != null )
            {
               languageItems[ i ].clearLabel();
               languageItems[ i ] = null;
            }
         }
         languageMenu = null;
      }

      for ( int i = 0; i < 4; i++ )
      {
         if ( settingsItems[ i ] != null )
         {
            settingsItems[ i ].clearLabel();
            settingsItems[ i ] = null;
         }
      }
      settingsMenu = null;

      // Help items are dropped without release.
      for ( int i = 0; i < 4; i++ )
         helpItems[ i ] = null;
      helpMenu = null;

      for ( int i = 0; i < 4; i++ )
      {
         if ( onlineItems[ i ] != null )
         {
            onlineItems[ i ].clearLabel();
            onlineItems[ i ] = null;
         }
      }
      onlineMenu = null;

      // All ten table slots are checked; with community code 1 only five are filled.
      for ( int i = 0; i < 10; i++ )
      {
         if ( tableItems[ i ] != null )
         {
            tableItems[ i ].clearLabel();
            tableItems[ i ] = null;
         }
      }
      tablesMenu = null;

      for ( int i = 0; i < 1; i++ )
      {
         if ( myRankItems[ i ] != null )
         {
            myRankItems[ i ].clearLabel();
            myRankItems[ i ] = null;
         }
      }
      myRankMenu = null;

      for ( int i = 0; i < 1; i++ )
      {
         if ( shareItems[ i ] != null )
         {
            shareItems[ i ].clearLabel();
            shareItems[ i ] = null;
         }
      }
      shareMenu = null;

      for ( int i = 0; i < 1; i++ )
      {
         if ( tableReplyItems[ i ] != null )
         {
            tableReplyItems[ i ].clearLabel();
            tableReplyItems[ i ] = null;
         }
      }
      tableReplyMenu = null;

      for ( int i = 0; i < 1; i++ )
      {
         if ( lobbyItems[ i ] != null )
         {
            lobbyItems[ i ].clearLabel();
            lobbyItems[ i ] = null;
         }
      }

      for ( int i = 0; i < 1; i++ )
      {
         if ( scoreReplyItems[ i ] != null )
         {
            scoreReplyItems[ i ].clearLabel();
            scoreReplyItems[ i ] = null;
         }
      }
      scoreReplyMenu = null;

      for ( int i = 0; i < 1; i++ )
      {
         if ( playItems[ i ] != null )
         {
            playItems[ i ].clearLabel();
            playItems[ i ] = null;
         }
      }
      playMenu = null;

      // recommendItems exists only for modes 2 and 3.
      if ( game.online.communityCode == 2 || game.online.communityCode == 3 )
      {
         for ( int i = 0; i < 1; i++ )
         {
            if ( recommendItems[ i ] != null )
            {
               recommendItems[ i ].clearLabel();
               recommendItems[ i ] = null;
            }
         }
         recommendMenu = null;
      }
   }
}
