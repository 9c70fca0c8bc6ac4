package com.ixtatec.fastfurious63d;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

// 菜单屏幕：管理菜单页面之间的切换、绘制与按键处理
final class MenuScreen
{
   GameCanvas game;

   // 滚动字幕的水平偏移
   int scrollOffset;
   // 滚动字幕文本
   String pendingText;

   // 当前选中的世界索引（0-8）
   int carIndex;
   /**
    * Cursor position at which action 6 last confirmed a choice.
    */
   int savedIndex;
   // 排行榜中选中的行
   int detailIndex;
   /**
    * Current level slot, 0 to 35. Left and right write it back to physics.currentLevel.
    */
   int slotIndex;
   /**
    * Position in the current choice list; -1 when no car is compared.
    */
   int optionIndex;
   /**
    * Car shown in the preview; -1 forces the next setCursor to load.
    */
   int selectedIndex;
   boolean inDetail;
   boolean resumeShare;
   // 对话状态（0=普通, 1=帮助文本, 3=状态文本, 4=确认框, 5=消息框）
   byte transitionState;
   byte prevTransitionState;

   // 确认框的回调行为码与选中的按钮（0=是, 1=否）
   int messageCode;
   int messageSelection;

   int mainItemCount;

   boolean layoutDirty;
   boolean introReady;

   // 加载/运行状态机
   int state;
   /**
    * Milliseconds accumulated from update deltas, compared with nextRepaintTime.
    */
   int elapsedTime;
   int nextRepaintTime;
   /**
    * needsLoad marks a preview reload as pending; loadDone means the loading sprite has been
    * painted since then.
    */
   boolean needsLoad;
   boolean loadDone;
   // 车辆预览的旋转角度
   int carSpin;
   int lineHeight;
   int firstVisible;
   int helpTitleId;
   String statusText;
   boolean messageShown;
   boolean messagePending;
   boolean introSkipped;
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
   int camRoll;

   Mesh[] models = null;
   Mesh reflectionPlane;
   Transform transform = new Transform();

   SequenceStep[] mainItems;
   Sequence mainMenu;
   SequenceStep[] carItems;
   Sequence carMenu;

   public SequenceStep[] carListItems;
   public Sequence carList;

   SequenceStep[] dialogItems;
   Sequence dialogMenu;
   SequenceStep[] optionsItems;
   Sequence optionsMenu;
   SequenceStep[] stageItems;
   Sequence stageMenu;
   SequenceStep[] raceItems;
   Sequence raceMenu;

   public SequenceStep[] levelItems;
   public Sequence levelMenu;

   SequenceStep[] modeItems;
   Sequence modeMenu;
   SequenceStep[] settingsItems;
   Sequence settingsMenu;
   SequenceStep[] difficultyItems;
   Sequence difficultyMenu;
   SequenceStep[] garageItems;
   Sequence garageMenu;
   SequenceStep[] rankItems;
   Sequence rankMenu;
   SequenceStep[] endItems;
   Sequence endMenu;
   SequenceStep[] creditItems;
   Sequence creditMenu;
   SequenceStep[] lobbyItems;
   SequenceStep[] retryItems;
   Sequence retryMenu;
   SequenceStep[] prevItems;
   Sequence prevMenu;
   SequenceStep[] playItems;
   Sequence playMenu;
   SequenceStep[] shareItems;
   Sequence shareMenu;

   // 当前显示的菜单
   Sequence currentMenu;
   // 加载完成后返回的菜单
   Sequence returnMenu;

   CarAppearance[] carModels;
   CarAppManager renderer;

   public MenuScreen( GameCanvas game )
   {
      this.game = game;
   }

   /**
    * Moves the car preview to index; values below 0 or from 36 up fall back to 0. Only a real
    * change clears the render cache and arms a delayed reload. paint shows the loading sprite once
    * nextRepaintTime has passed and sets loadDone, and update loads carModels[0] on a later frame,
    * so the slow load never starts before that sprite has been drawn.
    */
   final void setCursor( int index )
   {
      if ( index < 0 || index >= 36 )
         index = 0;

      if ( index != selectedIndex )
      {
         game.renderer.renderer.clearTextures();
         nextRepaintTime = elapsedTime + 1000;
         needsLoad = true;
         selectedIndex = index;
      }
   }

   // 根据当前菜单项的动作码执行操作
   private void handleAction()
      throws Exception
   {
      SequenceStep menuItem = currentMenu.steps[ currentMenu.index ];
      int action = menuItem.low;
      boolean transitioned = true;

      // Zeroing credits restarts the 250-count key lockout in handleKeys.
      game.credits = 0;
      game.cursorY = 0;

      // Actions 1 and 2 still run through the checks below; only checks with a matching code
      // react.
      if ( action == 1 )
      {
         game.repaintNow();
         showMessage( 5, 45, true );
      }
      else if ( action == 2 )
      {
         handleBack();
      }

      if ( action == 41 )
      {
         int board = menuItem.high;
         game.actorList.requestHighscore( board );
      }
      else if ( action == 44 )
      {
         game.actorList.requestRecommended();
      }
      else if ( action == 43 )
      {
         // The credits page ignores its item while the player has no rank (totalGhostCount is 0).
         if ( currentMenu.cursor == 40 && game.actorList.totalGhostCount == 0 )
            return;

         // With high 0, ghosts are loaded here; if that fails the page closes back to its parent.
         if ( menuItem.high == 0 && !game.actorList.loadGhosts( false ) )
         {
            switchMenu( currentMenu.parent );
            return;
         }
      }
      else if ( action == 40 )
      {
         if ( menuItem.owner == playMenu )
         {
            // Entering play loads the current world's leaderboard. If that fails, it returns to
            // the parent and pushes a notice instead of opening the play menu.
            if ( !game.actorList.loadGhostsFor( true, game.actorList.leaderboardKeys[ carIndex ] ) )
            {
               switchMenu( currentMenu.parent );

               PopupDialog dialog = new PopupDialog( game );
               dialog.addChild( new ScrollView( game, new TextItem( game, game.largeFont, game.soundPlayer.strings[ 334 ] ) ) );
               game.particles.push( dialog );

               return;
            }

            // cheatsOn is set after the first notice, so that notice appears only once.
            if ( !game.physics.cheatsOn )
            {
               PopupDialog dialog = new PopupDialog( game );
               dialog.addChild( new ScrollView( game, new TextItem( game, game.largeFont, game.soundPlayer.strings[ 385 ] ) ) );
               game.particles.push( dialog );

               game.physics.cheatsOn = true;
               game.physics.erase();
            }
         }

         detailIndex = 0;
      }
      else if ( action == 47 )
      {
         // Nothing happens until leaderboard data is in and the request has not failed.
         if ( !game.actorList.dataReady || game.actorList.failed )
            return;

         game.cameraFlags = 0;

         if ( game.actorList.loadedGhostCount != 0 )
         {
            // An entry reads "<number>,<key>"; the assert requires the comma. Example: " 12,abc "
            // gives preview index 12 and cached key "abc".
            String entry = game.actorList.extraFields[ detailIndex ].trim();
            int comma = entry.indexOf( ',' );

            GameCanvas.assertTrue( comma != -1, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\menu_share.hpp", 183, game );

            int parsed = Integer.parseInt( entry.substring( 0, comma ) );

            game.actorList.cachedKey = entry.substring( comma + 1 );
            game.levelData.confirmed = true;

            optionIndex = parsed;
            game.levelData.lastChoice = 4;
            setCursor( optionIndex );

            game.cameraFlags |= 0x1;
            game.cameraFlags |= 0x2;
         }
         else
         {
            // With no loaded rows, no car is compared (optionIndex -1) and the preview shows the
            // current slot.
            optionIndex = -1;
            setCursor( slotIndex );
            game.cameraFlags |= 0x2;
            game.clearBuffers();
         }

         game.levelData.beginSelection( carIndex, true );
      }
      else if ( action == 45 )
      {
         game.actorList.requestUserStats();
      }

      if ( action == 14 )
         showMessage( 3, 33, true );

      if ( action == 13 )
         showMessage( 4, 154, true );

      if ( action == 11 )
      {
         game.repaintNow();
         setScreenState( menuItem.high, false );
      }

      if ( action == 0x00020000 )
         showMessage( 2, 239, true );

      if ( action == 22 )
      {
         game.opponents = null;

         // The opponent list fills the space between the header and 30 pixels above the bottom.
         // The header is the title glyph height + 15 + the input height. Example: a screen 320
         // high with values 20 and 40 gives top 75 and height 215.
         int listHeight = game.input.getPrimaryValue();
         int top = game.bufferWide.getGlyphWidth() + 15 + listHeight;
         int height = GameCanvas.screenHeight - top - 15 - 15;

         game.pageTotal = 1;
         game.opponents = new Opponent[ game.pageTotal ];

         for ( int i = 0; i < game.pageTotal; i++ )
         {
            scrollOffset = -20;

            game.opponents[ i ] = new Opponent( game );
            game.opponents[ i ].setPosition( 0, top );
            game.opponents[ i ].setSize( GameCanvas.screenWidth, height );
            game.opponents[ i ].setActive( true );
            game.opponents[ i ].setAction( 24 );
         }

         game.input.describeEntries( game.opponents[ 0 ] );
         // The scrolling caption starts with the text of the first input item.
         pendingText = game.soundPlayer.strings[ game.input.entries[ 0 ].textId ];
      }

      // active is cleared for every action that gets this far.
      game.levelData.active = false;

      if ( action == 5 )
      {
         inDetail = false;
         game.bonusAvailable = false;
         game.levelData.beginSelection( carIndex, false );
      }
      else if ( action == 6 )
      {
         savedIndex = currentMenu.index;
         game.levelData.confirmChoice( savedIndex );
      }
      else if ( action == 19 )
      {
         game.levelData.handleInput( 1, slotIndex );
      }
      else if ( action == 18 )
      {
         // When the current choice is blocked, the raw optionIndex is passed on; otherwise its
         // mapped value is.
         int index = ( game.levelData.isCurrentBlocked() ) ? ( optionIndex ) : ( game.levelData.getChoiceValue( 1, optionIndex ) );

         game.levelData.handleInput( 2, index );
      }
      else if ( action == 21 )
      {
         game.levelData.handleInput( 3, game.levelData.getChoiceValue( 0, optionIndex ) );
      }
      else if ( action == 20 )
      {
         setCursor( slotIndex );
      }
      else if ( action == 7 )
      {
         returnMenu = raceMenu;

         // hintsOn is set after the first notice, so that notice shows only once.
         if ( !game.physics.hintsOn )
         {
            PopupDialog dialog = new PopupDialog( game );
            dialog.addChild( new ScrollView( game, new TextItem( game, game.largeFont, game.soundPlayer.strings[ 195 ] ) ) );
            game.particles.push( dialog );

            game.physics.hintsOn = true;
            game.physics.erase();
         }

         // Current and target pose are set alike, so entering this menu cuts the camera instead of
         // easing it.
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
         // Action 10 records mainMenu as the return target but stays put: transitioned is false,
         // so its submenu is not opened here.
         returnMenu = mainMenu;
         game.levelData.randomizeChoice();
         transitioned = false;
      }
      else if ( menuItem.owner == garageMenu )
      {
         returnMenu = garageMenu;
      }

      if ( menuItem.owner != null && transitioned )
      {
         // The parent link is rewritten on every entry, so handleBack returns to whichever menu
         // opened the submenu.
         menuItem.owner.parent = currentMenu;
         switchMenu( menuItem.owner );
      }
   }

   // 向右切换当前选项
   private void handleNextOption()
      throws Exception
   {
      SequenceStep menuItem = currentMenu.steps[ currentMenu.index ];
      int option = menuItem.low;

      if ( option == 5 )
      {
         // Steps only into an unlocked world, and never past 8.
         if ( carIndex < 8 && game.physics.isWorldUnlocked( carIndex + 1 ) )
            carIndex++;
      }
      else if ( option == 47 )
      {
         // Also waits for leaderboard data and reloads ghosts for the new world's leaderboard.
         if ( carIndex < 8 && game.physics.isWorldUnlocked( carIndex + 1 ) && game.actorList.dataReady )
         {
            carIndex++;
            game.actorList.loadGhostsFor( true, game.actorList.leaderboardKeys[ carIndex ] );
         }
      }
      else if ( option == 17 )
      {
         game.showHelp = !game.showHelp;
      }
      else if ( option == 12 )
      {
         // Toggles between 0 and 1 and saves. Going to 0 draws and sets state 612 and returns;
         // going to 1 sets visible and the flagged state.
         game.difficulty2 = ( game.difficulty2 == 0 ) ? ( 1 ) : ( 0 );
         game.setDifficulty( game.difficulty2 );
         game.saveSettings();

         if ( game.difficulty2 == 0 )
         {
            game.drawState( 612 );
            game.setState( 612 );
            return;
         }

         game.visible = true;
         game.setStateFlagged( 612 );
      }
   }

   // 向左切换当前选项
   private void handlePreviousOption()
      throws Exception
   {
      SequenceStep menuItem = currentMenu.steps[ currentMenu.index ];
      int option = menuItem.low;

      if ( option == 5 )
      {
         // Stops at world 0; going left needs no unlock check.
         if ( carIndex > 0 )
            carIndex--;
      }
      else if ( option == 47 )
      {
         if ( carIndex > 0 && game.actorList.dataReady )
         {
            carIndex--;
            game.actorList.loadGhostsFor( true, game.actorList.leaderboardKeys[ carIndex ] );
         }
      }
      else if ( option == 17 )
      {
         game.showHelp = !game.showHelp;
      }
      else if ( option == 12 )
      {
         game.difficulty2 = ( game.difficulty2 == 0 ) ? ( 1 ) : ( 0 );
         game.setDifficulty( game.difficulty2 );
         game.saveSettings();

         if ( game.difficulty2 == 0 )
         {
            game.drawState( 612 );
            game.setState( 612 );
            return;
         }

         game.visible = true;
         game.setStateFlagged( 612 );
      }
   }

   // 返回父菜单；没有父菜单时弹出退出确认
   private void handleBack()
      throws Exception
   {
      game.credits = 0;
      game.cursorY = 0;

      if ( currentMenu.parent != null )
      {
         // State 2 does not survive leaving a submenu.
         if ( transitionState == 2 )
            transitionState = 0;

         // Leaving a choice page restores the preview to the current choice's car: the raw
         // optionIndex in detail mode, otherwise its mapped value.
         if ( currentMenu.parent == optionsMenu )
            setCursor( ( inDetail ) ? ( optionIndex ) : ( game.levelData.getChoiceValue( 1, optionIndex ) ) );

         switchMenu( currentMenu.parent );

         // Holds off the next car reload for a second after the menu change.
         nextRepaintTime = elapsedTime + 1000;
         return;
      }

      // At the top menu, back asks to quit (code 5, with "yes" preselected).
      showMessage( 5, 45, true );
   }

   private void clearPendingAction()
   {
      if ( game.actorList.pending )
         game.actorList.pending = false;
   }

   // 确认框选择“是”后执行对应的行为码
   private void handlePlatformRequest()
      throws Exception
   {
      // The item is read at confirm time. For code 4 it is the language entry still under the
      // cursor, whose high is the language index.
      SequenceStep menuItem = currentMenu.steps[ currentMenu.index ];
      GameText texts = game.soundPlayer;

      int code = messageCode;

      // A pending score is submitted with the career score, and the retry page opens with the
      // main menu as its parent.
      if ( code == 1 && game.actorList.pending )
      {
         game.actorList.pending = false;
         game.actorList.submitScore( game.physics.score );

         retryMenu.parent = mainMenu;
         switchMenu( retryMenu );
         return;
      }

      // A failing platformRequest is ignored; the game quits only when the call returns true.
      try
      {
         if ( code == 2 && ( (MIDlet) GameCanvas.midlet ).platformRequest( game.label ) )
            game.active = true;
      }
      catch ( Exception e )
      {
      }

      // Code 3 wipes progress, resets slot and preview to 0, sets carIndex to the highest unlocked
      // world, then goes back one menu.
      if ( code == 3 )
      {
         game.physics.clear();
         game.physics.erase();

         slotIndex = 0;
         setCursor( slotIndex );

         carIndex = game.physics.highestUnlockedWorld();
         savedIndex = 0;

         handleBack();
         return;
      }

      if ( code == 4 )
      {
         game.repaintNow();

         texts.setLanguage( menuItem.high );
         texts.saveLanguage();

         handleBack();
         return;
      }

      if ( code == 5 )
         game.active = true;
   }

   final void handleCommand( int command )
      throws Exception
   {
      if ( command == 11 )
      {
         game.physics.erase();
         game.repaintNow();
         game.setGameMode( 0x00004000 );
         return;
      }

      if ( command == 15 )
      {
         if ( !game.physics.musicOn )
            game.physics.musicOn = true;
         return;
      }

      if ( command == 16 )
         return;

      if ( command == 24 )
      {
         game.ready = true;
         return;
      }

      if ( command == 0 )
      {
         game.physics.musicOn = true;
         game.physics.vibeOn = true;

         // Sets the first 35 unlocks to 1 and ORs bits 0x80000007 into all nine world flag
         // words.
         for ( int i = 0; i < 35; i++ )
            game.physics.unlocks[ i ] = 1;

         for ( int i = 0; i < 9; i++ )
            game.physics.worldFlags[ i ] |= 0x80000007;

         if ( !game.physics.vibeOn )
         {
            PopupDialog dialog = new PopupDialog( game );
            dialog.addChild( new ScrollView( game, new TextItem( game, game.largeFont, game.soundPlayer.strings[ 194 ] ) ) );
            game.particles.push( dialog );

            game.physics.vibeOn = true;
            game.physics.erase();
         }
         return;
      }

      if ( command == 1 )
      {
         // Marks all 36 levels complete and sets tutorialDone.
         for ( int i = 0; i < 36; i++ )
            game.physics.markLevelComplete( i );

         game.physics.tutorialDone = true;

         PopupDialog dialog = new PopupDialog( game );
         dialog.addChild( new ScrollView( game, new TextItem( game, game.largeFont, game.soundPlayer.strings[ 152 ] ) ) );
         game.particles.push( dialog );
         return;
      }

      if ( command == 23 )
      {
         GameCanvas.assertTrue( false, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\menu_share.hpp", 1086, game );

         PopupDialog dialog = new PopupDialog( game );
         dialog.addChild( new ScrollView( game, new TextItem( game, game.largeFont, game.soundPlayer.strings[ 74 ] ) ) );
         game.particles.push( dialog );
      }
   }

   // 绘制九个世界的图标条，返回下方的 y 坐标
   private int drawItemList( int y )
   {
      int iconWidth = game.spriteWidth( 368 );
      int iconHeight = game.spriteHeight( 368 );
      int width = GameCanvas.screenWidth;
      int centerX = GameCanvas.screenWidth >> 1;

      game.largeFont.getGlyphWidth();

      int lineWidth = width * 74 / 100;

      game.drawLine( centerX - ( lineWidth >> 1 ), y + ( iconHeight >> 1 ),
            centerX - ( lineWidth >> 1 ) + lineWidth - ( iconWidth >> 1 ), y + ( iconHeight >> 1 ), 0x00FFFFFF );

      // Nine icons use eight gaps, so the first and last icon sit one lineWidth apart. Example:
      // 240 wide gives lineWidth 177, step 22 and 176 between the ends.
      int step = lineWidth / 8;
      int x = centerX - ( lineWidth >> 1 ) - ( iconHeight >> 1 ) + 2;

      for ( int i = 0; i < 9; i++ )
      {
         int sprite;

         // Locked worlds use 364, unlocked ones 368, and the selected unlocked world 372.
         if ( game.physics.isWorldUnlocked( i ) )
         {
            if ( i == carIndex )
               sprite = 372;
            else
               sprite = 368;
         }
         else
            sprite = 364;

         game.drawSprite( sprite, x, y );

         x += step;
      }

      return y + iconHeight + 2;
   }

   private void paintScreen()
   {
      GameText texts = game.soundPlayer;

      game.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
      game.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0 );

      if ( currentMenu.cursor != 4 )
         texts.drawBottomBar();

      if ( currentMenu.cursor == 5 )
      {
         int y = game.largeFont.getGlyphWidth() >> 2;

         y = game.bufferWide.drawWrapped( texts.strings[ 416 + carIndex ], 0, texts.strings[ 416 + carIndex ].length(),
               GameCanvas.screenWidth - 80, GameCanvas.screenWidth >> 1, y, 1, 0, -1, -1 );

         int nextWorld = carIndex + 1;
         if ( nextWorld > 8 )
            nextWorld--;

         // game.credits keeps counting between resets, so bit 9 flips every 512 counts and these
         // arrows blink at that rate.
         if ( ( game.credits >> 9 & 1 ) == 1 )
         {
            if ( carIndex > 0 )
               game.drawSprite( 404, 0, y );

            if ( carIndex < 8 && game.physics.isWorldUnlocked( nextWorld ) )
               game.drawSprite( 400, GameCanvas.screenWidth - game.spriteWidth( 400 ), y );
         }

         int top = drawItemList( y );
         int x = ( GameCanvas.screenWidth - game.spriteWidth( 438 ) ) >> 1;

         switch ( carIndex )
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

         int textY = top + game.spriteHeight( 438 );
         int lineY = game.bodyFont.drawWrapped( texts.strings[ 304 ], 0, texts.strings[ 304 ].length(),
               GameCanvas.screenWidth, 8, textY, 0, 0, -1, -1 );

         // Each rangeTable row holds the world's three goals; a value of 0 means that goal's line
         // is skipped.
         int goalCount = LookupTables.rangeTable[ carIndex ][ 0 ];
         int goalLevel = LookupTables.rangeTable[ carIndex ][ 1 ];
         int goalAmount = LookupTables.rangeTable[ carIndex ][ 2 ];

         if ( goalCount > 0 )
         {
            // The 376 mark appears when the world flag for that goal is set: 4, 1 and 2 for the
            // three goals.
            if ( game.physics.hasWorldFlag( carIndex, 4 ) )
               game.drawSprite( 376, 8, lineY + ( game.spriteHeight( 376 ) >> 1 ) );

            // “$” 处替换为目标值
            String format = texts.strings[ 108 ];
            int mark = format.indexOf( '$' );

            game.blankText = "";

            if ( mark != -1 )
               game.blankText = game.blankText + format.substring( 0, mark );

            // When the count equals the world's number of valid options, text 109 replaces the
            // number.
            if ( goalCount != RaceController.countValidOptions( carIndex ) )
               game.blankText = game.blankText + goalCount;
            else
               game.blankText = game.blankText + texts.strings[ 109 ];

            // mark + 1 is never -1, so the tail after '$' is always appended. With no '$', the
            // whole format follows the value.
            if ( mark + 1 != -1 )
               game.blankText = game.blankText + format.substring( mark + 1 );

            lineY = game.largeFont.drawWrapped( game.blankText, 0, game.blankText.length(),
                  GameCanvas.screenWidth - ( 16 + game.spriteWidth( 376 ) ), 16 + game.spriteWidth( 376 ), lineY, 0, 0, -1, -1 );
         }

         if ( goalLevel > 0 )
         {
            if ( game.physics.hasWorldFlag( carIndex, 1 ) )
               game.drawSprite( 376, 8, lineY + ( game.spriteHeight( 376 ) >> 1 ) );

            String format = texts.strings[ 110 ];
            int mark = format.indexOf( '$' );

            game.blankText = "";

            if ( mark != -1 )
               game.blankText = game.blankText + format.substring( 0, mark );

            // goalLevel selects a text from 197 upward.
            game.blankText = game.blankText + texts.strings[ 196 + goalLevel ];

            if ( mark + 1 != -1 )
               game.blankText = game.blankText + format.substring( mark + 1 );

            lineY = game.largeFont.drawWrapped( game.blankText, 0, game.blankText.length(),
                  GameCanvas.screenWidth - ( 16 + game.spriteWidth( 376 ) ), 16 + game.spriteWidth( 376 ), lineY, 0, 0, -1, -1 );
         }

         if ( goalAmount > 0 )
         {
            if ( game.physics.hasWorldFlag( carIndex, 2 ) )
               game.drawSprite( 376, 8, lineY + ( game.spriteHeight( 376 ) >> 1 ) );

            String format = texts.strings[ 111 ];
            int mark = format.indexOf( '$' );

            game.blankText = "";

            if ( mark != -1 )
               game.blankText = game.blankText + format.substring( 0, mark );

            game.blankText = game.blankText + goalAmount;

            if ( mark + 1 != -1 )
               game.blankText = game.blankText + format.substring( mark + 1 );

            game.largeFont.drawWrapped( game.blankText, 0, game.blankText.length(),
                  GameCanvas.screenWidth - ( 16 + game.spriteWidth( 376 ) ), 16 + game.spriteWidth( 376 ), lineY, 0, 0, -1, -1 );
         }
      }
      else if ( currentMenu.cursor == 46 )
      {
         int option = game.levelData.getOption( carIndex, RaceController.countValidOptions( carIndex ) );
         int titleId = 0;

         // Maps the option's stateTable value 0 to 6 to a title; any other value leaves id 0.
         switch ( LookupTables.stateTable[ option ][ 1 ] )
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

         game.bufferWide.drawString( game.soundPlayer.strings[ titleId ], 0, game.soundPlayer.strings[ titleId ].length(),
               GameCanvas.screenWidth >> 1, 0, 1 );

         int y = 0 + ( game.bufferWide.getGlyphWidth() + 15 );

         int nextWorld = carIndex + 1;
         if ( nextWorld > 8 )
            nextWorld--;

         if ( ( game.credits >> 9 & 1 ) == 1 )
         {
            if ( carIndex > 0 )
               game.drawSprite( 404, 0, y );

            if ( carIndex < 8 && game.physics.isWorldUnlocked( nextWorld ) )
               game.drawSprite( 400, GameCanvas.screenWidth - game.spriteWidth( 400 ), y );
         }

         setTextLayout( drawItemList( y ) + 5, 7 );
      }
      else if ( currentMenu.cursor == 6 )
      {
         game.largeFont.getGlyphWidth();
         int fontHeight = game.bodyFont.getGlyphWidth();
         game.bufferWide.getGlyphWidth();

         int textWidth = GameCanvas.screenWidth - 4;

         int titleBottom = game.bufferWide.drawWrapped( texts.strings[ 308 ], 0, texts.strings[ 308 ].length(),
               GameCanvas.screenWidth - 80, GameCanvas.screenWidth >> 1, 0, 1, 0, -1, -1 );
         int y = titleBottom + ( ( fontHeight >> 1 ) + 1 );

         int nameId = 425 + carIndex;
         int descId = 434 + carIndex;
         int hintId = 443 + carIndex;

         int spaceWidth = game.bodyFont.measureWidth( " ", 0, " ".length() );
         int labelWidth = game.bodyFont.measureWidth( texts.strings[ 122 ], 0, texts.strings[ 122 ].length() );
         int centerX = GameCanvas.screenWidth >> 1;
         // + binds tighter than >>, so the label, space and name widths are summed and then halved
         // to centre the line.
         int x = centerX - ( labelWidth + spaceWidth + game.largeFont.measureWidth( texts.strings[ nameId ], 0, texts.strings[ nameId ].length() ) >> 1 );

         game.bodyFont.drawString( texts.strings[ 122 ], 0, texts.strings[ 122 ].length(), x, y, 4 );
         game.largeFont.drawString( texts.strings[ nameId ], 0, texts.strings[ nameId ].length(), x + labelWidth + spaceWidth, y, 4 );

         y += ( fontHeight >> 1 ) + 4 + 4;

         if ( RaceController.hasFlag( game.levelData.getOption( carIndex, currentMenu.index ) ) )
         {
            game.bodyFont.measureWidth( texts.strings[ 126 ], 0, texts.strings[ 126 ].length() );
            game.bodyFont.drawString( texts.strings[ 126 ], 0, texts.strings[ 126 ].length(), 4, y, 4 );
            y = game.largeFont.drawWrapped( texts.strings[ descId ], 0, texts.strings[ descId ].length(),
                  textWidth, 4, y + ( ( fontHeight >> 1 ) + 1 ), 0, 0, -1, -1 );
         }

         y += ( fontHeight >> 1 ) + 4;

         if ( RaceController.hasFlag( game.levelData.getOption( carIndex, currentMenu.index ) ) )
         {
            game.bodyFont.drawString( texts.strings[ 123 ], 0, texts.strings[ 123 ].length(), 4, y, 4 );
            game.largeFont.drawWrapped( texts.strings[ hintId ], 0, texts.strings[ hintId ].length(),
                  textWidth, 4, y + ( fontHeight >> 1 ), 0, 0, -1, -1 );
         }
         else
         {
            int timeLabelWidth = game.bodyFont.measureWidth( texts.strings[ 120 ], 0, texts.strings[ 120 ].length() );

            game.blankText = "";
            // formatTime leaves its text in blankText, which is drawn below.
            game.formatTime( game.physics.bestTimes[ game.levelData.getOption( carIndex, currentMenu.index ) ] );

            game.bodyFont.drawString( texts.strings[ 120 ], 0, texts.strings[ 120 ].length(), 4, y, 4 );
            game.largeFont.drawString( game.blankText, 0, game.blankText.length(), 4 + timeLabelWidth + spaceWidth, y, 4 );

            y += fontHeight + 4;

            int scoreLabelWidth = game.bodyFont.measureWidth( texts.strings[ 121 ], 0, texts.strings[ 121 ].length() );

            game.blankText = "";
            game.blankText = game.blankText + game.physics.stars[ game.levelData.getOption( carIndex, currentMenu.index ) ];

            game.bodyFont.drawString( texts.strings[ 121 ], 0, texts.strings[ 121 ].length(), 4, y, 4 );
            game.largeFont.drawString( game.blankText, 0, game.blankText.length(), 4 + scoreLabelWidth + spaceWidth, y, 4 );
         }
      }

      int centerY = GameCanvas.screenHeight >> 1;
      int centerX = GameCanvas.screenWidth >> 1;

      // Once the request times out it is marked failed, so every online page below shows the
      // failure text.
      if ( game.actorList.isTimedOut() )
         game.actorList.failed = true;

      if ( currentMenu.cursor == 42 )
      {
         int y = GameCanvas.screenHeight >> 2;
         String header = new String( texts.strings[ 321 ] );

         if ( game.actorList.dataReady && !game.actorList.failed )
         {
            int lines = game.bodyFont.countWrappedLines( header, 0, header.length(), GameCanvas.screenWidth - 16, y, 1, 0 );

            game.bodyFont.drawWrapped( header, 0, header.length(), GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, y, 1, 0, -1, -1 );

            y += lines * game.menuFont.getGlyphWidth();

            game.bodyFont.drawWrapped( game.actorList.statusText, 0, game.actorList.statusText.length(),
                  GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, y, 1, 0, -1, -1 );

            y += game.menuFont.getGlyphWidth() << 1;

            String footer = new String( texts.strings[ 373 ] );

            game.bodyFont.drawWrapped( footer, 0, footer.length(), GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, y, 1, 0, -1, -1 );
         }
         else
         {
            int id = ( game.actorList.failed ) ? ( 334 ) : ( 335 );

            game.bodyFont.drawString( texts.strings[ id ], 0, texts.strings[ id ].length(), centerX, centerY, 1 );
         }
      }

      if ( currentMenu.cursor == 45 )
      {
         game.drawMessage( 343 );

         // The text block sits above the bottom reserve and is animFrames + 2 lines high.
         int y = GameCanvas.screenHeight - 15 - ( game.animFrames + 2 ) * game.bodyFont.getGlyphWidth();

         if ( game.actorList.dataReady && !game.actorList.failed )
         {
            game.bodyFont.drawWrapped( game.actorList.replyText, 0, game.actorList.replyText.length(),
                  GameCanvas.screenWidth - 5, GameCanvas.screenWidth >> 1, y, 1, 0, game.animLength, game.animLength + game.animFrames );

            if ( game.animLength + game.animFrames + 1 < game.animTime && ( game.credits >> 9 & 1 ) == 1 )
               game.drawHeaderCentered( GameCanvas.screenWidth >> 1, y + ( game.animFrames + 1 ) * ( game.bodyFont.getGlyphWidth() + 1 ) );

            if ( game.animLength > 0 && ( game.credits >> 9 & 1 ) == 1 )
               game.drawFooterCentered( GameCanvas.screenWidth >> 1, y - 6 );
         }
         else
         {
            int id = ( game.actorList.failed ) ? ( 334 ) : ( 335 );

            game.bodyFont.drawString( texts.strings[ id ], 0, texts.strings[ id ].length(), centerX, centerY, 1 );
         }
      }

      if ( currentMenu.cursor == 44 )
      {
         if ( game.actorList.dataReady && !game.actorList.failed )
         {
            int y = GameCanvas.screenHeight >> 3;

            // message is trimmed in place; an empty result shows text 367 instead.
            game.actorList.message = game.actorList.message.trim();

            if ( game.actorList.message.length() > 0 )
            {
               int lines = game.bodyFont.countWrappedLines( texts.strings[ 366 ], 0, texts.strings[ 366 ].length(),
                     GameCanvas.screenWidth - 16, y + game.menuFont.getGlyphWidth(), 1, 0 );
               // One extra line separates the label from the info.
               lines++;

               game.bodyFont.drawWrapped( texts.strings[ 366 ], 0, texts.strings[ 366 ].length(),
                     GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, y + game.menuFont.getGlyphWidth(), 1, 0, -1, -1 );

               String info = "" + game.actorList.message;

               game.bodyFont.drawWrapped( info, 0, info.length(), GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1,
                     y + game.menuFont.getGlyphWidth() * lines, 1, 0, -1, -1 );
               return;
            }

            game.bodyFont.drawWrapped( texts.strings[ 367 ], 0, texts.strings[ 367 ].length(),
                  GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, centerY, 1, 0, -1, -1 );
            return;
         }

         if ( game.actorList.failed )
         {
            game.bodyFont.drawString( texts.strings[ 334 ], 0, texts.strings[ 334 ].length(), centerX, centerY, 1 );
            return;
         }

         game.bodyFont.drawString( texts.strings[ 335 ], 0, texts.strings[ 335 ].length(), centerX, centerY, 1 );
         return;
      }

      if ( currentMenu.cursor == 40 || currentMenu.cursor == 41 )
         setTextLayout( game.bufferWide.getGlyphWidth() * 3, 1 );
   }

   // 绘制排行榜（flags: 1=显示玩家排名, 2=高亮选中行, 4=以时间格式显示成绩）
   private void setTextLayout( int y, int flags )
   {
      GameText texts = game.soundPlayer;
      int centerX = GameCanvas.screenWidth >> 1;
      int centerY = GameCanvas.screenHeight >> 1;
      int rank = 0;

      if ( game.actorList.dataReady && !game.actorList.failed )
      {
         int drawn = 0;
         int rowHeight = game.largeFont.getGlyphWidth();
         int valueX = GameCanvas.screenWidth - 64;

         if ( game.actorList.loadedGhostCount > 0 )
         {
            // Always draws 10 rows. Rows past the loaded entries continue the rank numbering with
            // "-", or with a zero time when times are formatted. Example: three loaded rows ranked
            // 41 to 43 leave rows 4 to 10 numbered 44 to 50.
            for ( int row = 0; row < 10; row++ )
            {
               String value;

               if ( row < game.actorList.loadedGhostCount && game.actorList.ghostNames[ row ] != null )
               {
                  String name = game.actorList.truncateText( game.actorList.ghostNames[ row ], 32, valueX );
                  String rankText = "" + game.actorList.ghostRanks[ row ];

                  rank = game.actorList.ghostRanks[ row ];

                  // formatTime leaves its text in game.blankText, which is copied into value
                  // before anything else overwrites it.
                  game.formatTime( (int) game.actorList.ghostScores[ row ] );

                  value = ( ( flags & 4 ) != 0 ) ? ( "" + game.blankText ) : ( "" + (int) game.actorList.ghostScores[ row ] );

                  boolean own = false;

                  // A row counts as the player's own only when its rank equals totalGhostCount and
                  // its name matches the current user. It then gets a green background.
                  if ( game.actorList.totalGhostCount == game.actorList.ghostRanks[ row ] && game.actorList.isNickname( game.actorList.ghostNames[ row ] ) )
                     own = true;

                  if ( own )
                     game.fillRect( 0, y - ( rowHeight >> 1 ), GameCanvas.screenWidth, rowHeight, 32768 );

                  if ( ( flags & 2 ) != 0 && detailIndex == row )
                     game.drawRect( 0, y - ( rowHeight >> 1 ), GameCanvas.screenWidth, rowHeight, 16752384 );

                  drawn++;

                  game.largeFont.drawString( rankText, 0, rankText.length(), 8, y, 4 );
                  game.largeFont.drawString( name, 0, name.length(), 32, y, 4 );
               }
               else
               {
                  // A selection on an empty row is pulled back to the last loaded row, or to -1
                  // when no rows are loaded.
                  if ( detailIndex == row )
                     detailIndex = game.actorList.loadedGhostCount - 1;

                  String rankText = "" + ++rank;

                  game.largeFont.drawString( rankText, 0, rankText.length(), 8, y, 4 );
                  game.largeFont.drawString( "-", 0, "-".length(), 32, y, 4 );

                  if ( ( flags & 4 ) != 0 )
                  {
                     game.formatTime( 0 );
                     value = "" + game.blankText;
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
            if ( game.actorList.totalGhostCount == 0 )
            {
               game.bodyFont.drawWrapped( texts.strings[ 347 ], 0, texts.strings[ 347 ].length(),
                     GameCanvas.screenWidth - 16, GameCanvas.screenWidth >> 1, y - 12, 1, 0, -1, -1 );
            }
            else
            {
               String rankText = "" + game.actorList.totalGhostCount;
               String line = new String( texts.strings[ 346 ] ) + " " + rankText;

               game.bodyFont.drawWrapped( line, 0, line.length(), GameCanvas.screenWidth - 16, centerX, y - 7, 1, 0, -1, -1 );
            }
         }

         if ( drawn == 0 )
         {
            String empty = new String( texts.strings[ 344 ] );

            game.bodyFont.drawWrapped( empty, 0, empty.length(), GameCanvas.screenWidth - 16, centerX,
                  centerY - game.menuFont.getGlyphWidth(), 1, 0, -1, -1 );
         }
      }
      else
      {
         int id;

         // Offline text priority: ghosts not loadable first, then failed, then still loading.
         if ( !game.actorList.canLoadGhosts )
            id = 375;
         else if ( game.actorList.failed )
            id = 334;
         else
            id = 335;

         game.bodyFont.drawString( texts.strings[ id ], 0, texts.strings[ id ].length(), centerX, centerY, 1 );
      }
   }

   private void paintSelection()
   {
      GameText texts = game.soundPlayer;

      game.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );

      int titleId = -1;

      // Main, settings and difficulty menus show the logo sprite; garage, rank and credit menus
      // show a text title.
      if ( currentMenu != mainMenu && currentMenu != settingsMenu && currentMenu != difficultyMenu )
      {
         if ( currentMenu == garageMenu )
            titleId = 314;
         else if ( currentMenu == rankMenu )
            titleId = 372;
         else if ( currentMenu == creditMenu )
            titleId = 453;
      }
      else
         game.drawSprite( 380, ( GameCanvas.screenWidth - game.spriteWidth( 380 ) ) >> 1, 15 );

      if ( titleId >= 0 )
         game.bufferWide.drawString( texts.strings[ titleId ], 0, texts.strings[ titleId ].length(), GameCanvas.screenWidth >> 1, 10, 1 );

      if ( currentMenu.cursor == 4 )
      {
         texts.drawBottomBar();

         CarData car = renderer.getCarInfo( selectedIndex );

         game.bufferWide.drawString( texts.strings[ 97 + car.typeId ], 0, texts.strings[ 97 + car.typeId ].length(),
               GameCanvas.screenWidth >> 1, 0, 1 );

         int y = 2 + ( game.bodyFont.getGlyphWidth() + 2 );

         game.largeFont.drawString( texts.strings[ 196 + selectedIndex ], 0, texts.strings[ 196 + selectedIndex ].length(),
               GameCanvas.screenWidth >> 1, y, 1 );

         drawStatFrame();

         // - binds tighter than >>, so this is (screenHeight - 14) / 4. Example: 320 gives 76, and
         // the arrows are centred on 114.
         int quarter = GameCanvas.screenHeight - 14 >> 2;
         int arrowY = quarter + ( quarter >> 1 ) - ( game.spriteHeight( 404 ) >> 1 );

         if ( currentMenu != dialogMenu && currentMenu != modeMenu )
         {
            if ( currentMenu == stageMenu )
            {
               int count = game.levelData.getChoiceCount( 0 );

               if ( count > 1 )
               {
                  if ( ( game.credits >> 9 & 1 ) != 0 )
                  {
                     game.drawSprite( 404, 4, arrowY );
                     game.drawSprite( 400, GameCanvas.screenWidth - game.spriteWidth( 400 ) - 4, arrowY );
                  }

                  // The counter shows the 1-based choice position out of the total, for example
                  // "2/5".
                  game.blankText = "";
                  game.blankText = game.blankText + ( optionIndex + 1 );
                  game.blankText = game.blankText + "/";
                  game.blankText = game.blankText + count;

                  game.largeFont.drawString( game.blankText, 0, game.blankText.length(), 0, 20 + game.spriteHeight( 404 ), 0 );
               }

               drawCarStat( selectedIndex, 0xFFFF00 );
            }
            else
            {
               if ( currentMenu != optionsMenu )
                  return;

               int count = game.levelData.getChoiceCount( 1 );

               if ( count > 1 )
               {
                  if ( ( game.credits >> 9 & 1 ) != 0 )
                  {
                     game.drawSprite( 404, 4, arrowY );
                     game.drawSprite( 400, GameCanvas.screenWidth - game.spriteWidth( 400 ) - 4, arrowY );
                  }

                  game.blankText = "";
                  game.blankText = game.blankText + ( optionIndex + 1 );
                  game.blankText = game.blankText + "/";
                  game.blankText = game.blankText + count;

                  game.largeFont.drawString( game.blankText, 0, game.blankText.length(), 0, 20 + game.spriteHeight( 404 ), 0 );
               }

               drawCarStat( selectedIndex, 0xFF00FF );
            }
         }
         else
         {
            int total = game.physics.countCompletedLevels();

            if ( total > 1 && ( game.credits >> 9 & 1 ) != 0 )
            {
               game.drawSprite( 404, 4, arrowY );
               game.drawSprite( 400, GameCanvas.screenWidth - game.spriteWidth( 400 ) - 4, arrowY );
            }

            // Shows the current slot's position among completed levels as "position/total".
            int position = game.physics.rankOfLevel( slotIndex );

            game.blankText = "";
            game.blankText = game.blankText + position;
            game.blankText = game.blankText + "/";
            game.blankText = game.blankText + total;

            game.largeFont.drawString( game.blankText, 0, game.blankText.length(), 0, 20 + game.spriteHeight( 404 ), 0 );

            // In detail mode the compared car is optionIndex, skipped when -1; otherwise it is the
            // mapped choice, once confirmed. The selected car is drawn last, in cyan.
            if ( inDetail )
            {
               if ( optionIndex >= 0 )
                  drawCarStat( optionIndex, 0xFF00FF );
            }
            else if ( game.levelData.confirmed )
               drawCarStat( game.levelData.getChoiceValue( 1, optionIndex ), 0xFF00FF );

            drawCarStat( selectedIndex, 0x00FFFF );
         }
      }
   }

   /**
    * Opens a yes/no confirm box (state 4) and keeps the previous state. code is what
    * handlePlatformRequest runs on yes, and defaultYes preselects yes.
    */
   private void showMessage( int code, int textId, boolean defaultYes )
   {
      GameText texts = game.soundPlayer;

      messageCode = code;
      prevTransitionState = transitionState;
      transitionState = 4;
      messageSelection = ( defaultYes ) ? ( 0 ) : ( 1 );
      messageText = texts.strings[ textId ];
      messageLineCount = game.bodyFont.countWrappedLines( texts.strings[ textId ], 0, texts.strings[ textId ].length(),
            GameCanvas.screenWidth - boxMargin * 3, boxTop + 5, 1, 0 );
      messageScroll = 0;
      messageVisibleLines = boxLines;
   }

   /**
    * Opens an info box (state 5) with a single button.
    */
   private void setInfoText( int textId )
   {
      GameText texts = game.soundPlayer;

      prevTransitionState = transitionState;
      transitionState = 5;
      messageSelection = 0;
      messageText = texts.strings[ textId ];
      messageLineCount = game.bodyFont.countWrappedLines( texts.strings[ textId ], 0, texts.strings[ textId ].length(),
            GameCanvas.screenWidth - boxMargin * 3, boxTop + 5, 1, 0 );
      messageScroll = 0;
      messageVisibleLines = boxLines;
   }

   /**
    * Like showMessage, but with literal text and yes preselected; lines are measured for a width
    * of screenWidth - 40.
    */
   private void showTextMessage( int code, String text )
   {
      prevTransitionState = transitionState;
      transitionState = 4;
      messageCode = code;
      messageSelection = 0;
      messageText = text;
      messageLineCount = game.bodyFont.countWrappedLines( messageText, 0, messageText.length(), GameCanvas.screenWidth - 40, boxTop + 3, 1, 0 );
      messageScroll = 0;
      messageVisibleLines = boxLines;
   }

   /**
    * Every switch puts the cursor on 0; the rank menu starts with firstVisible at 1.
    */
   private void switchMenu( Sequence menu )
   {
      System.gc();

      currentMenu = menu;
      currentMenu.index = 0;
      firstVisible = 0;

      if ( menu == rankMenu )
      {
         currentMenu.index = 0;
         firstVisible = 1;
      }

      // 统计可见项
      currentMenu.limit = 0;

      for ( int i = 0; i < currentMenu.count; i++ )
      {
         if ( !currentMenu.steps[ i ].active )
            currentMenu.limit++;
      }
   }

   /**
    * Shown at most once until messageShown is cleared; before state 11 it is only flagged.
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
         setInfoText( 47 );
      }
   }

   final void init()
      throws Exception
   {
      // -1 makes the first update step to state 0, whose loadStep runs resetLayout before any
      // assets are loaded.
      state = -1;
      textColor = 0xFFFFFF;
      dimTextColor = 0x808080;
      introReady = false;
      messageShown = false;
      transitionState = 0;
      carIndex = game.physics.highestUnlockedWorld();
      savedIndex = 0;
      introSkipped = false;
      returnMenu = null;
      renderer = new CarAppManager( game, game.resources );
      game.fontSet = null;
      buildMenus();
   }

   final void release()
   {
      releaseMenus();
      renderer = null;
      renderer = null;
   }

   final void update( int delta )
      throws Exception
   {
      elapsedTime += delta;

      if ( game.hasFocus )
         game.hasFocus = false;

      // States -1 to 9 advance one per update, and loadStep does one slice of loading per step
      // with a repaint in between. At 10 the title screen waits for a key unless the intro was
      // skipped. 11 is the running menu.
      if ( state >= -1 && state <= 9 )
      {
         state++;
         loadStep();
         game.repaintNow();

         if ( state == 10 )
         {
            if ( introSkipped )
            {
               state = 11;
               game.releaseImageRef( 510 );
               game.credits = 0;
            }

            game.particles.open();
         }
      }
      else if ( state == 11 )
      {
         // Notices are pushed only while no box or help view is open.
         if ( transitionState == 0 )
         {
            if ( game.ready )
            {
               PopupDialog dialog = new PopupDialog( game );
               dialog.addChild( new ScrollView( game, new TextItem( game, game.largeFont, game.soundPlayer.strings[ 65 ] ) ) );
               game.particles.push( dialog );

               game.ready = false;
            }

            // Entering the race menu with level 0 still locked unlocks it, selects slot 0 and
            // shows a notice.
            if ( currentMenu == raceMenu && !game.physics.isLevelDone( 0 ) )
            {
               game.physics.markLevelComplete( 0 );
               slotIndex = 0;
               game.physics.erase();

               PopupDialog dialog = new PopupDialog( game );
               dialog.addChild( new ScrollView( game, new TextItem( game, game.largeFont, game.soundPlayer.strings[ 153 ] ) ) );
               game.particles.push( dialog );
            }
         }

         if ( currentMenu != null )
         {
            if ( currentMenu.cursor == 4 )
            {
               // carSpin grows by half the frame time, and render3D turns the car by carSpin >> 5
               // degrees, about 15.6 degrees per second.
               carSpin += delta >> 1;

               // These are the same conditions as the loading-sprite draw in paint. The reload
               // waits at least 1000 ms after the last cursor change and until that sprite has
               // been painted.
               if ( needsLoad && loadDone && nextRepaintTime < elapsedTime )
               {
                  carModels[ 0 ].setSkin( selectedIndex );
                  needsLoad = false;
                  loadDone = false;
                  System.gc();
               }
            }

            if ( currentMenu == carMenu )
            {
               GameCanvas.assertTrue( pendingText != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\menu_share.hpp", 2451, game );

               // The caption moves one pixel per update and restarts at -20 once it has travelled
               // its own width plus the screen width.
               scrollOffset++;

               if ( scrollOffset > game.largeFont.measureWidth( pendingText, 0, pendingText.length() ) + GameCanvas.screenWidth )
                  scrollOffset = -20;

               game.opponents[ 0 ].update( delta );
            }

            if ( currentMenu.cursor == 47 && game.actorList.dataReady && !game.actorList.failed )
            {
               if ( game.actorList.failed )
               {
                  currentMenu = garageMenu;
                  currentMenu.index = 0;
                  handleAction();
                  return;
               }

               if ( game.actorList.requestType == 7 )
               {
                  // Builds the key "car,id" from the upload reply; car 3 with id 65432 gives
                  // "3,65432". A non-numeric reply throws NumberFormatException out of update.
                  int time = Integer.parseInt( game.actorList.downloadUrl );
                  int slot = game.actorList.cursor;
                  int car = game.actorList.limit;

                  game.blankText = "";
                  game.blankText = game.blankText + "" + car + "," + time;

                  game.actorList.cachedKey = new String( game.blankText );
                  game.actorList.submitScoreData( slot, game.actorList.leaderboardKeys[ carIndex ], game.actorList.cachedKey );
                  game.clearSaveBuffer();
               }
               else if ( game.actorList.requestType == 1 )
               {
                  switchMenu( mainMenu );
               }
               else if ( game.actorList.requestType == 8 )
               {
                  // The download is given to the game as saveBuffer only for deserializeState
                  // and is cleared right after.
                  game.saveBuffer = game.actorList.uploadData;
                  game.clearBuffers();
                  game.deserializeState();
                  game.actorList.clearUploadData();
                  game.saveBuffer = null;
                  game.actorList.clearGhosts();
                  game.setGameMode( 8192 );
                  return;
               }
            }
         }

         // 根据当前菜单选择相机目标
         if ( game.particles.hasActive() )
         {
            // This is the pose resetLayout starts from, so the camera backs out to it while a
            // dialog is up.
            targetCamX = 280;
            targetCamY = -300;
            targetCamZ = 1064;
            targetCamPitch = 190;
            targetCamYaw = 168;
         }
         else if ( currentMenu.cursor == 1 )
         {
            targetCamX = 280;
            targetCamY = -380;
            targetCamZ = 1000;
            targetCamPitch = 16;
            targetCamYaw = 180;
         }
         else if ( currentMenu.cursor == 2 || currentMenu.cursor == 3 )
         {
            // Kinds 2 and 3 look at opposite sides, x = -300 or 1200. Other kinds keep their last
            // target.
            targetCamX = ( currentMenu.cursor == 2 ) ? ( -300 ) : ( 1200 );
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
         // The title screen advances by itself once game.credits passes 10000, taking the same
         // path as a select key in handleKeys.
         if ( state == 10 && game.credits > 10000 )
         {
            introSkipped = true;
            state = 11;
            game.credits = 0;
            game.releaseImageRef( 510 );
            game.actorList.markFailed();
            game.countdownDone = false;
            game.setStateFlagged( 612 );

            if ( game.isDemoMode() )
               game.levelData.randomizeChoice();

            game.cursorY = 0;
            return;
         }

         // Keeps any pending car reload at least a second away while the menu is not running.
         nextRepaintTime = elapsedTime + 1000;
      }
   }

   /**
    * Restarts the menu from the splash. State -1 makes loading start over on the next update.
    */
   final void reset()
      throws Exception
   {
      game.bonusAvailable = false;
      showLoadingHint = false;
      game.runStateStep( 612 );
      game.acquireImageRef( 510, false );
      introReady = true;
      game.countdownDone = false;
      game.repaintNow();
      game.credits = 0;
      state = -1;
   }

   private void resetLayout()
      throws Exception
   {
      messageShown = false;
      transitionState = 0;
      game.levelData.lastChoice = -1;
      game.levelData.selectedIndex = -1;
      game.levelData.confirmed = false;
      lineHeight = game.bodyFont.getGlyphWidth();
      layoutDirty = false;
      firstVisible = 0;

      // The camera starts at the dialog overview pose and eases to the main menu target.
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

      slotIndex = game.physics.currentLevel;

      // A stored slot outside 0 to 35 falls back to 0.
      if ( slotIndex < 0 || slotIndex >= 36 )
         slotIndex = 0;

      if ( !game.physics.isGameComplete() || game.physics.tutorialDone )
      {
         // 找到第一个已解锁的关卡
         while ( !game.physics.isLevelDone( slotIndex ) )
         {
            // If no slot from the stored one up to 35 is unlocked, slot 0 is used.
            if ( ++slotIndex >= 36 )
            {
               slotIndex = 0;
               break;
            }
         }
      }
      else
      {
         // When levels 0 to 32 are all done but the tutorial is not flagged, level 6 is unlocked,
         // the flag is set and a notice is pushed.
         game.physics.markLevelComplete( 6 );
         game.physics.tutorialDone = true;
         game.physics.erase();

         PopupDialog dialog = new PopupDialog( game );
         dialog.addChild( new ScrollView( game, new TextItem( game, game.largeFont, game.soundPlayer.strings[ 152 ] ) ) );
         game.particles.push( dialog );
      }

      optionIndex = 0;
      // -1 is never a valid preview index, so the first setCursor after a reset always counts as a
      // change and loads a car.
      selectedIndex = -1;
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
      boxLines = boxHeight / game.menuFont.getGlyphWidth();
      game.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
   }

   // 分帧加载菜单资源
   private void loadStep()
      throws Exception
   {
      if ( state > 8 && state < 9 && game.counter >= 10 )
      {
         state += 20;

         if ( state >= 9 )
            state = 9;
      }

      GameText texts = game.soundPlayer;

      switch ( state )
      {
         case 0:
            game.repaintNow();
            game.credits = 0;
            resetLayout();
            needsLoad = true;
            loadDone = false;
            return;

         case 1:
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
            renderer.ensureData();
            return;

         // A score left over from the last race is offered for upload only when the network is
         // available and online play is not disabled. In every other case the pending flag is
         // dropped, so the prompt never appears later.
         case 2:
            if ( game.actorList.pending )
            {
               if ( game.actorList.canPostScores )
               {
                  if ( !game.actorList.disabled )
                     showTextMessage( 1, texts.strings[ 365 ] );
                  else
                     game.actorList.pending = false;
               }
               else
                  game.actorList.pending = false;
            }

            renderer.ensureSprites();
            return;

         // Slot 0 is the preview car, loaded on demand through setCursor and update. Slots 1 and 2
         // are the two cars parked in the menu scene, loaded in the next two steps.
         case 3:
            carModels = new CarAppearance[ 3 ];

            for ( int i = 0; i < 3; i++ )
            {
               if ( carModels[ i ] == null )
                  carModels[ i ] = new CarAppearance( game );
            }

            renderer.ensureNitro();
            return;

         case 4:
            carModels[ 1 ].setSkin( 6 );
            return;

         case 5:
            carModels[ 2 ].setSkin( 20 );
            return;

         case 6:
            models = ModelRenderer.loadMeshArray( "ff6_3d_menu.m3g" );
            renderer.ensureExtra();
            return;

         case 7:
         {
            renderer.loadReflection();

            reflectionPlane = ModelRenderer.loadMeshArray( "reflection_plane.m3g" )[ 0 ];

            // The reflection plane gets its own Appearance. It uses the engine's shared polygon
            // and compositing modes and has the renderer's reflection texture on unit 0.
            Appearance appearance = new Appearance();
            appearance.setPolygonMode( game.resources.backPolygonMode );
            appearance.setCompositingMode( game.resources.blendCompositing );
            appearance.setTexture( 0, renderer.reflectionTexture );

            reflectionPlane.setAppearance( 0, appearance );
            return;
         }

         // Picks the first menu after loading. Coming back from a garage detail view either
         // re-runs the garage's first item or, with resumeShare set, opens the share page. The
         // garage cursor is forced to 0 so that handleAction reads item 0. Otherwise the menu goes
         // to returnMenu, or to the main menu when none was recorded.
         case 8:
         {
            if ( !introReady )
            {
               game.runStateStep( 612 );
               introReady = true;
            }

            renderer.setEnabled( true );

            boolean skipped = introSkipped;

            if ( inDetail && returnMenu == garageMenu )
            {
               if ( !resumeShare )
               {
                  currentMenu = garageMenu;
                  currentMenu.index = 0;
                  handleAction();
               }
               else
                  switchMenu( shareMenu );
            }
            else
               switchMenu( ( returnMenu == null ) ? ( mainMenu ) : ( returnMenu ) );

            if ( skipped )
            {
               game.countdownDone = false;
               game.setStateFlagged( 612 );
            }

            loadDone = false;

            if ( messagePending )
            {
               messagePending = false;
               showIntroMessage();
               return;
            }
            break;
         }

         case 9:
            game.credits = 0;
            game.cursorY = 0;
            break;

         default:
            break;
      }
   }

   final void unload()
   {
      currentMenu = null;

      // The splash is unloaded here only before state 11, because every path into state 11 already
      // unloads it.
      if ( state < 11 )
         game.releaseImageRef( 510 );

      // Releases exactly the sprites loaded in loadStep step 1, so keep the two lists in step.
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

      if ( renderer != null )
         renderer.unloadReflection();

      for ( int i = 0; i < 3; i++ )
      {
         carModels[ i ] = null;
         carModels[ i ] = null;
      }

      System.gc();
   }

   final void setScreenState( int topic, boolean fromMenu )
      throws Exception
   {
      int textId = game.soundPlayer.getFontId( topic );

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

      loadText( textId );
      messageShown = false;
      transitionState = 1;
   }

   // 解析帮助文本（\a 应用名, \s 版本, \v 厂商, \h 标题行）并生成滚动视图
   private void loadText( int textId )
      throws Exception
   {
      GameText texts = game.soundPlayer;
      SegmentChain list = new SegmentChain( game );
      String s = texts.strings[ textId ];
      int length = s.length();

      game.blankText = "";

      boolean flush = false;
      boolean heading = false;
      int start = 0;
      int end = 0;

      for ( int pos = 0; pos < length; pos++ )
      {
         char ch = s.charAt( pos );

         if ( ch == '\\' )
         {
            // A backslash must be followed by another character, as pos + 1 is read unchecked. \c
            // and \l are consumed with no effect, and any other letter is left in the text.
            char code = s.charAt( pos + 1 );
            boolean handled = true;

            switch ( code )
            {
               case 'a':
               {
                  int cut = pos - 1;

                  if ( start < cut )
                     game.blankText = game.blankText + s.substring( start, cut );

                  game.blankText = game.blankText + ( (MIDlet) GameCanvas.midlet ).getAppProperty( "MIDlet-Name" );
                  game.blankText = game.blankText + "\n";
                  end = pos;
                  start = pos;
                  break;
               }

               case 'c':
               case 'l':
                  break;

               case 'h':
                  end = pos - 1;
                  flush = true;
                  heading = true;
                  break;

               case 's':
               {
                  int cut = pos - 1;

                  if ( start < cut )
                     game.blankText = game.blankText + s.substring( start, cut );

                  game.blankText = game.blankText + ( (MIDlet) GameCanvas.midlet ).getAppProperty( "MIDlet-Version" );
                  game.blankText = game.blankText + "\n";
                  end = pos;
                  start = pos;
                  break;
               }

               case 'v':
               {
                  int cut = pos - 1;

                  if ( start < cut )
                     game.blankText = game.blankText + s.substring( start, cut );

                  game.blankText = game.blankText + ( (MIDlet) GameCanvas.midlet ).getAppProperty( "MIDlet-Vendor" );
                  game.blankText = game.blankText + "\n";
                  end = pos;
                  start = pos;
                  break;
               }

               default:
                  handled = false;
                  break;
            }

            if ( handled )
            {
               if ( start < end )
                  game.blankText = game.blankText + s.substring( start, end );

               pos += 2;
               start = pos;
               end = pos;
            }
         }

         // Font and margin are reset for every character, so a heading item can only be built in
         // the same iteration that meets its closing newline.
         TextLayout font = game.bodyFont;
         int margin = 0;

         if ( ch == '\n' && heading )
         {
            heading = false;
            int cut = pos;
            flush = true;
            font = game.bufferWide;
            margin = 8;

            if ( start < cut )
               game.blankText = game.blankText + s.substring( start, cut );

            end = start = pos + 1;
         }

         // The last character forces a flush, so trailing text without a newline still becomes an
         // item.
         if ( pos == length - 1 && start != pos )
         {
            end = pos + 1;
            flush = true;
         }

         if ( flush )
         {
            if ( start < end )
               game.blankText = game.blankText + s.substring( start, end );

            // An empty run produces no item, and start and end then stay where they were.
            if ( game.blankText.length() > 0 )
            {
               TextItem item = new TextItem( game, font, game.blankText );
               item.setAnchor( GameCanvas.screenWidth );
               item.writeValue( 0, margin );
               item.writeValue( 1, margin );

               game.blankText = "";
               list.add( item );

               start = pos;
               end = pos;
            }

            flush = false;
         }
      }

      // The view height leaves room for the title line (its glyph height plus 8), a 4-pixel top
      // gap and the 15 pixels reserved at the bottom, as for the menu list.
      int footer = game.bufferWide.getGlyphWidth() + 8;

      game.fontSet = new ScrollView( game, list );
      game.fontSet.open();
      game.fontSet.setViewWidth( GameCanvas.screenHeight - 4 - 15 - footer );
   }

   final void closeHelp()
   {
      game.fontSet.flush();
      game.fontSet = null;
      layoutDirty = false;
      messageShown = false;
      transitionState = 0;
   }

   final void paintHelp()
   {
      GameText texts = game.soundPlayer;

      game.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0 );
      texts.drawBottomBar();
      texts.drawEntry( 2, 1 );

      game.bufferWide.drawString( texts.strings[ helpTitleId ], 0, texts.strings[ helpTitleId ].length(), GameCanvas.screenWidth >> 1, 0, 1 );

      int y = 0 + game.bufferWide.getGlyphWidth();
      y += 8;

      game.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
      game.fontSet.writeBits( 0, y );
      game.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
   }

   private void moveUp()
   {
      game.cursorY = 0;

      if ( currentMenu.cursor == 46 && game.actorList.dataReady && !game.actorList.failed )
      {
         if ( detailIndex > 0 )
         {
            detailIndex--;
         }
         else if ( detailIndex == 0 )
         {
            // 在排行榜顶部时加载前一页
            int rank = game.actorList.ghostRanks[ detailIndex ];
            // Example: a top row ranked 15 loads from offset 5 and puts the selection on row 9 of
            // the new page. At rank 1, from is 0, which is not below 0, so nothing loads.
            int from = rank - 10;

            if ( from < 0 )
               from = 0;

            if ( from < rank - 1 )
            {
               game.actorList.loadGhostsPage( false, game.actorList.leaderboardKeys[ carIndex ], from );
               detailIndex = 9;
            }
         }
      }

      if ( currentMenu == carMenu && game.opponents[ 0 ].scrollUp() )
      {
         scrollOffset = -20;

         int selected = game.opponents[ 0 ].getSelected();

         pendingText = game.soundPlayer.strings[ game.input.entries[ selected ].textId ];
      }

      if ( currentMenu.count < 1 )
         return;

      boolean found = false;

      // The cursor stops at 0 and the loop ends only on a visible item, so item 0 of any menu that
      // reaches here must not be hidden.
      do
      {
         currentMenu.index--;

         if ( currentMenu.index < 0 )
            currentMenu.index = 0;

         if ( !currentMenu.steps[ currentMenu.index ].active )
         {
            found = true;

            if ( currentMenu.index < firstVisible )
            {
               // firstVisible steps back over hidden items but never below 0, which keeps the
               // selected row on screen.
               do
               {
                  firstVisible--;
               }
               while ( currentMenu.steps[ firstVisible ].active && firstVisible > 0 );
            }
         }
      }
      while ( !found );
   }

   private void moveDown()
   {
      game.cursorY = 0;

      if ( currentMenu.cursor == 46 && game.actorList.dataReady && !game.actorList.failed )
      {
         int last = game.actorList.loadedGhostCount - 1;

         if ( detailIndex < last )
         {
            detailIndex++;
         }
         else if ( detailIndex == last && last == 9 )
         {
            // 在排行榜底部时加载下一页
            int rank = game.actorList.ghostRanks[ detailIndex ];
            // Example: a bottom row ranked 20 loads from offset 19 and selects row 0. Ranks above
            // 50 are capped, so the offset never exceeds 49. Only a full page (last == 9) triggers
            // this.
            int from = rank;

            if ( rank > 50 )
               from = 50;

            game.actorList.loadGhostsPage( false, game.actorList.leaderboardKeys[ carIndex ], from - 1 );
            detailIndex = 0;
         }
      }

      if ( currentMenu == carMenu && game.opponents[ 0 ].scrollDown() )
      {
         scrollOffset = -20;

         int selected = game.opponents[ 0 ].getSelected();

         pendingText = game.soundPlayer.strings[ game.input.entries[ selected ].textId ];
      }

      if ( currentMenu.count < 1 )
         return;

      boolean done = false;

      // Walks forward to the next visible item; reaching the end leaves the cursor on the last
      // index. The list scrolls once repeatCount visible items lie between firstVisible and the
      // cursor.
      do
      {
         currentMenu.index++;

         if ( currentMenu.index >= currentMenu.count )
         {
            currentMenu.index = currentMenu.count - 1;
            done = true;
         }
         else if ( !currentMenu.steps[ currentMenu.index ].active )
         {
            done = true;

            int shown = 0;

            for ( int i = firstVisible; i < currentMenu.index; i++ )
            {
               if ( !currentMenu.steps[ i ].active )
                  shown++;
            }

            if ( shown >= currentMenu.repeatCount )
            {
               do
               {
                  firstVisible++;
               }
               while ( currentMenu.steps[ firstVisible ].active && firstVisible < currentMenu.count - currentMenu.repeatCount );
            }
         }
         else if ( currentMenu.index == currentMenu.count - 1 )
         {
            currentMenu.index = currentMenu.index - 1;
            done = true;
         }
      }
      while ( !done );
   }

   final void handleKeys( int keys )
      throws Exception
   {
      // Every action and back step zeroes game.credits, so keys are dropped for the first 250
      // counts after one and a held key does not fire twice. Only the 0x200 bit gets through.
      if ( game.credits < 250 && ( keys & 0x200 ) == 0 )
         return;

      // After a resume, the first key restores difficulty and sound before the key itself is
      // handled.
      if ( game.countdownDone )
      {
         game.setDifficulty( game.difficulty2 );

         if ( ( game.flags & 0x1000 ) != 0 )
            game.setStateFlagged( 612 );
         else
            game.resetState( 612 );

         game.countdownDone = false;
      }

      if ( state == 10 )
      {
         // On the title screen only these select bits do anything. They jump straight to state 11.
         if ( ( keys & 0x100 ) != 0 || ( keys & 0x200000 ) != 0 )
         {
            introSkipped = true;
            state = 11;
            game.credits = 0;
            game.releaseImageRef( 510 );
            game.actorList.markFailed();
            game.countdownDone = false;
            game.setStateFlagged( 612 );

            // Attract mode starts a random race at once: selection 0 to 32, world 0 to 8, and a
            // race below that world's groupTable count.
            if ( game.isDemoMode() )
            {
               game.levelData.confirmed = false;
               game.levelData.selectedIndex = Math.abs( game.nextRandom() ) % 33;

               int world = Math.abs( game.nextRandom() ) % 9;
               int variant = Math.abs( game.nextRandom() ) % LookupTables.groupTable[ world ][ 0 ];

               game.levelData.startRace( world, variant );
               game.levelData.done = true;
               game.repaintNow();
               game.setGameMode( 8192 );
            }

            game.cursorY = 0;
         }

         return;
      }

      // While loading, only the 0x200 bit has an effect, and it only shows the loading hint.
      if ( state < 11 )
      {
         if ( ( keys & 0x200 ) != 0 )
            showLoadingHint = true;

         return;
      }

      // The user-info page reacts only to the 0x40 key.
      if ( currentMenu.cursor == 44 && ( keys & 0x40 ) == 0 )
         return;

      // Ordinary menus, and online pages without the 0x40 key, take the normal path below. The
      // 0x40 key on an online page falls through to the block after it.
      if ( currentMenu.cursor != 40 && currentMenu.cursor != 44 && currentMenu.cursor != 42 && currentMenu.cursor != 47
            && currentMenu.cursor != 45 && currentMenu.cursor != 46 && currentMenu.cursor != 41
            || ( keys & 0x40 ) == 0 )
      {
         if ( currentMenu.cursor == 40 && ( keys & 0x40 ) == 0 )
            return;

         if ( currentMenu == dialogMenu || currentMenu == optionsMenu || currentMenu == modeMenu || currentMenu == stageMenu )
         {
            if ( currentMenu != dialogMenu && currentMenu != modeMenu )
            {
               if ( currentMenu == optionsMenu && !inDetail )
               {
                  int count = game.levelData.getChoiceCount( 1 );

                  // Left and right cycle through the choices with wrap-around: with 3 choices,
                  // left from 0 gives 2 and right from 2 gives 0. The preview follows the choice's
                  // mapped value.
                  if ( ( keys & 4 ) != 0 || ( keys & 0x100000 ) != 0 )
                  {
                     if ( --optionIndex < 0 )
                        optionIndex = count - 1;
                  }
                  else if ( ( ( keys & 8 ) != 0 || ( keys & 0x400000 ) != 0 ) && ++optionIndex >= count )
                     optionIndex = 0;

                  setCursor( game.levelData.getChoiceValue( 1, optionIndex ) );
               }
               else if ( currentMenu == stageMenu )
               {
                  int count = game.levelData.getChoiceCount( 0 );

                  if ( ( keys & 4 ) != 0 || ( keys & 0x100000 ) != 0 )
                  {
                     if ( --optionIndex < 0 )
                        optionIndex = count - 1;
                  }
                  else if ( ( ( keys & 8 ) != 0 || ( keys & 0x400000 ) != 0 ) && ++optionIndex >= count )
                     optionIndex = 0;

                  setCursor( game.levelData.getChoiceValue( 0, optionIndex ) );
               }
            }
            else
            {
               // In these menus left and right step through level slots in the order physics
               // gives. The slot is kept in currentLevel and shown in the preview.
               if ( ( keys & 4 ) != 0 || ( keys & 0x100000 ) != 0 )
                  slotIndex = game.physics.previousCompletedLevel( slotIndex );
               else if ( ( keys & 8 ) != 0 || ( keys & 0x400000 ) != 0 )
                  slotIndex = game.physics.nextCompletedLevel( slotIndex );

               game.physics.currentLevel = slotIndex;
               setCursor( slotIndex );
            }
         }

         // Select does nothing on the result pages, and nothing on the stats page while it is
         // still loading.
         if ( ( keys & 0x80 ) != 0 && transitionState != 4 )
         {
            if ( currentMenu.cursor == 40 )
               return;

            if ( currentMenu.cursor == 41 )
               return;

            if ( currentMenu.cursor == 42 )
               return;

            if ( currentMenu.cursor == 45 && game.actorList.isIdle() )
               return;
         }

         if ( currentMenu.cursor == 45 )
         {
            if ( ( ( keys & 1 ) != 0 || ( keys & 0x40000 ) != 0 ) && game.animLength > 0 )
               game.animLength--;

            // The stats text scrolls in a 12-line window: animLength stops at animTime - 12,
            // which is 8 for 20 lines.
            if ( ( ( keys & 2 ) != 0 || ( keys & 0x1000000 ) != 0 ) && game.animTime > 12 && game.animLength + 12 < game.animTime )
               game.animLength++;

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
         // runs handlePlatformRequest. A back key or "no" drops any pending score prompt.
         if ( transitionState == 4 )
         {
            if ( ( keys & 0x80 ) != 0 || ( keys & 0x40 ) != 0 || ( keys & 0x100 ) != 0 || ( keys & 0x200000 ) != 0
                  || ( keys & 0x200 ) != 0 )
            {
               game.credits = 0;
               transitionState = prevTransitionState;

               if ( ( keys & 0x80 ) == 0 && ( keys & 0x100 ) == 0 && ( keys & 0x200000 ) == 0 )
               {
                  transitionState = 0;
                  clearPendingAction();
               }
               else if ( messageSelection == 0 )
               {
                  transitionState = 0;
                  handlePlatformRequest();
               }
               else
               {
                  transitionState = 0;
                  clearPendingAction();
               }
            }

            // Up and down move between yes (0) and no (1), clamped to that range.
            if ( ( keys & 1 ) != 0 || ( keys & 0x40000 ) != 0 )
            {
               game.cursorY = 0;

               if ( --messageSelection < 0 )
                  messageSelection = 0;
            }

            if ( ( keys & 2 ) != 0 || ( keys & 0x1000000 ) != 0 )
            {
               game.cursorY = 0;

               if ( ++messageSelection > 1 )
                  messageSelection = 1;
            }
         }
         else if ( transitionState == 5 )
         {
            if ( ( keys & 0x80 ) != 0 || ( keys & 0x40 ) != 0 || ( keys & 0x100 ) != 0 || ( keys & 0x200000 ) != 0
                  || ( keys & 0x200 ) != 0 )
            {
               // Before closing, a dismiss key advances the info box scroll by up to boxLines.
               for ( int i = 0; i < boxLines; i++ )
               {
                  if ( messageScroll < messageLineCount - boxLines - 1 )
                     messageScroll++;
               }

               transitionState = prevTransitionState;
               transitionState = 0;

               if ( messageShown )
                  messageShown = false;
            }

            if ( ( ( keys & 1 ) != 0 || ( keys & 0x40000 ) != 0 ) && messageScroll > 0 )
               messageScroll--;

            if ( ( ( keys & 2 ) != 0 || ( keys & 0x1000000 ) != 0 ) && messageScroll + messageVisibleLines < messageLineCount - 1
                  && messageScroll < messageLineCount - 1 )
               messageScroll++;
         }
         else if ( transitionState == 1 )
         {
            game.fontSet.readBits( keys );

            // Back closes the help view and sets flags 4096.
            if ( ( keys & 0x40 ) != 0 || ( keys & 0x200 ) != 0 )
            {
               closeHelp();
               game.flags = 4096;
            }
         }
         else
         {
            // Left and right change option values, up and down move the cursor, select acts and
            // back goes up. One key mask can trigger several of these, in this order.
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
      if ( !game.actorList.failed && !game.actorList.dataReady )
      {
         game.actorList.markFailed();
         return;
      }

      if ( currentMenu.cursor == 42 )
      {
         switchMenu( rankMenu );
         return;
      }

      if ( currentMenu.cursor == 45 )
      {
         switchMenu( returnMenu );
         return;
      }

      switchMenu( garageMenu );
   }

   // 绘制菜单背景的 3D 场景
   private void render3D()
   {
      // Nothing is drawn behind an active dialog.
      if ( game.particles.hasActive() )
         return;

      game.resources.setViewport( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
      game.renderFlags = 0;
      game.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
      GameCanvas.graphics.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );

      transform.setIdentity();

      if ( currentMenu.cursor == 4 )
      {
         // The preview uses a fixed camera tilted 34 degrees, with the car turned by carSpin >> 5
         // degrees.
         transform.postTranslate( 0.0F, 1.6015625F, -5.078125F );
         transform.postRotate( 34.0F, 1.0F, 0.0F, 0.0F );
         transform.postRotate( carSpin >> 5, 0.0F, 1.0F, 0.0F );
      }
      else
      {
         transform.postRotate( camPitch, 1.0F, 0.0F, 0.0F );
         transform.postRotate( camYaw, 0.0F, 1.0F, 0.0F );
         transform.postRotate( camRoll, 0.0F, 0.0F, 1.0F );
         // Positions are kept in 1/256 units; camX -200 becomes -0.78125.
         transform.postTranslate( camX * 0.00390625F, camY * 0.00390625F, camZ * 0.00390625F );
      }

      game.resources.setFieldOfView( 90.0F );
      game.cameraTransform.setIdentity();
      game.resources.beginFrame();

      if ( currentMenu.cursor == 1 || currentMenu.cursor == 2 || currentMenu.cursor == 3 )
      {
         for ( int i = 0; i < models.length; i++ )
            game.resources.graphics.render( models[ i ], transform );
      }

      if ( currentMenu.cursor != 1 && currentMenu.cursor != 2 && currentMenu.cursor != 3 )
      {
         // The preview is skipped while a reload is pending, so the previous car never shows.
         if ( currentMenu.cursor == 4 && !needsLoad )
         {
            // 车辆及其倒影
            carModels[ 0 ].setDetailLevel( 3 );
            carModels[ 0 ].render( transform, false, 0, 15 );
            // A 180-degree turn about Z draws the car again, mirrored, as its reflection. The
            // second turn restores the transform before the plane is drawn.
            transform.postRotate( 180.0F, 0.0F, 0.0F, 1.0F );
            carModels[ 0 ].render( transform, false, 0, 15 );
            transform.postRotate( 180.0F, 0.0F, 0.0F, 1.0F );
            game.resources.graphics.render( reflectionPlane, transform );
         }
      }
      else
      {
         // Transforms accumulate, so the second car is placed relative to the first.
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

      game.resources.endFrame();
   }

   // 绘制属性图的底框和四个方向的标签
   private void drawStatFrame()
   {
      GameText texts = game.soundPlayer;

      int rows = ( currentMenu.count >= currentMenu.repeatCount ) ? ( currentMenu.repeatCount ) : ( currentMenu.count );
      int frameHeight = game.spriteHeight( 432 );
      int labelHeight = game.largeFont.getGlyphWidth() + 4;
      // The frame sits above the visible list rows. Example: height 320, item height 16, 1 row,
      // frame 60 and label 14 give y = 211. drawCarStat repeats this formula and must stay in
      // step.
      int y = GameCanvas.screenHeight - 15 - ( game.getRowHeight() + 4 ) * rows - frameHeight - labelHeight;

      game.drawSprite( 432, ( GameCanvas.screenWidth >> 1 ) - ( game.spriteWidth( 432 ) >> 1 ), y );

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
      CarData car = renderer.getCarInfo( index );

      int rows = ( currentMenu.count >= currentMenu.repeatCount ) ? ( currentMenu.repeatCount ) : ( currentMenu.count );
      int frameHeight = game.spriteHeight( 432 );
      int labelHeight = game.largeFont.getGlyphWidth() + 4;
      int top = GameCanvas.screenHeight - 15 - ( game.getRowHeight() + 4 ) * rows - frameHeight - labelHeight;

      // Up is the engine rating, left the tires, down the body, and right the engine's second
      // rating: the first value of the car's items, lights and effects setups, and the last of
      // its items setup.
      float up = renderer.items[ car.start ].typeId / 10;
      float left = renderer.lights[ car.length ].left / 10;
      float down = renderer.effects[ car.flags ].kind / 10;
      float right = renderer.items[ car.start ].extra / 10;

      int centerX = GameCanvas.screenWidth >> 1;
      int centerY = top + ( game.spriteHeight( 432 ) >> 1 );
      // Each axis reaches half the frame height at 10 after the division by ten; 5 reaches a
      // quarter of it.
      int topY = centerY - (int) ( up / 10.0F * ( game.spriteHeight( 432 ) >> 1 ) );
      int leftX = centerX - (int) ( left / 10.0F * ( game.spriteHeight( 432 ) >> 1 ) );
      int bottomY = centerY + (int) ( down / 10.0F * ( game.spriteHeight( 432 ) >> 1 ) );
      int rightX = centerX + (int) ( right / 10.0F * ( game.spriteHeight( 432 ) >> 1 ) );

      game.drawLine( centerX, topY, leftX, centerY, color );
      game.drawLine( leftX, centerY, centerX, bottomY, color );
      game.drawLine( centerX, bottomY, rightX, centerY, color );
      game.drawLine( rightX, centerY, centerX, topY, color );
   }

   final void paint()
   {
      game.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );

      GameText texts = game.soundPlayer;
      boolean showSoftKey = false;

      // 0 is the splash, 1 to 9 loading with an optional hint, 10 the title screen, and 11 the
      // menus.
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
            int y = ( ( GameCanvas.screenHeight - game.spriteHeight( 604 ) ) >> 1 ) + game.spriteHeight( 604 ) + ( game.menuFont.getGlyphWidth() >> 1 );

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

         if ( game.flags == 4098 && transitionState != 1 )
         {
            game.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0 );

            // Failures while opening help from paint are dropped so painting continues.
            try
            {
               game.repaintNow();
               setScreenState( 3, true );
            }
            catch ( Exception e )
            {
            }
         }
         else if ( transitionState == 1 )
         {
            paintHelp();
         }
         else if ( transitionState != 4 )
         {
            if ( currentMenu == null )
               return;

            game.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
            paintScreen();
            render3D();
            paintSelection();

            if ( transitionState != 4 && transitionState != 5 )
            {
               if ( currentMenu.cursor != 42 && currentMenu.cursor != 40 && currentMenu.cursor != 44 && currentMenu.cursor == 45 )
                  texts.drawEntry( 2, 1 );

               if ( currentMenu.steps[ currentMenu.index ].low != 12 && currentMenu.steps[ currentMenu.index ].low != 17
                     && currentMenu != creditMenu
                     && ( currentMenu != playMenu || !game.actorList.isIdle() && !game.actorList.failed )
                     && ( currentMenu != retryMenu || !game.actorList.isIdle() )
                     && currentMenu != shareMenu && currentMenu != prevMenu
                     && ( game.particles == null || !game.particles.hasActive() )
                     && currentMenu != modeMenu )
                  showSoftKey = true;

               if ( currentMenu == carMenu )
               {
                  showSoftKey = false;

                  int selected = game.opponents[ 0 ].getSelected();

                  game.bufferWide.drawString( texts.strings[ 90 ], 0, texts.strings[ 90 ].length(), GameCanvas.screenWidth >> 1, 0, 1 );
                  game.input.layoutGauge( selected, ( GameCanvas.screenWidth >> 1 ) - ( game.input.getPrimaryLimit() >> 1 ), game.bufferWide.getGlyphWidth() + 6, 1, 2 );
                  game.opponents[ 0 ].paint();
                  game.largeFont.drawString( pendingText, 0, pendingText.length(), GameCanvas.screenWidth - scrollOffset, GameCanvas.screenHeight - 15, 8 );
               }

               if ( currentMenu == shareMenu )
               {
                  int centerX = GameCanvas.screenWidth >> 1;
                  int centerY = GameCanvas.screenHeight >> 1;

                  game.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );

                  int id = ( game.actorList.failed ) ? ( 334 ) : ( 335 );

                  game.bodyFont.drawString( game.soundPlayer.strings[ id ], 0, game.soundPlayer.strings[ id ].length(), centerX, centerY, 1 );
               }

               if ( currentMenu == mainMenu )
                  texts.drawEntry( 12, 1 );
               else if ( currentMenu.cursor != 45 )
                  texts.drawEntry( 2, 1 );
            }
            else
            {
               texts.drawEntry( 0, 0 );
               texts.drawEntry( 1, 1 );
            }

            if ( transitionState == 3 )
            {
               game.bodyFont.drawString( statusText, 0, statusText.length(), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - game.bodyFont.getGlyphWidth(), 1 );
               return;
            }

            int centerX = GameCanvas.screenWidth >> 1;
            int rows = ( currentMenu.count >= currentMenu.repeatCount ) ? ( currentMenu.repeatCount ) : ( currentMenu.count );
            int arrowHeight = game.spriteHeight( 396 );
            int listTop = GameCanvas.screenHeight - 15 - ( game.getRowHeight() + 4 ) * rows - arrowHeight;

            if ( showSoftKey )
               texts.drawEntry( 0, 0 );

            // The scroll offset resets when the list fits or the cursor is on the first item.
            if ( currentMenu.count <= currentMenu.repeatCount || currentMenu.index == 0 )
               firstVisible = 0;

            if ( transitionState != 4 && transitionState != 5 && firstVisible != 0 && ( game.credits >> 9 & 1 ) != 0 && !currentMenu.done )
               game.drawFooterCentered( GameCanvas.screenWidth / 2, listTop - 2 );

            int y = listTop + arrowHeight;
            int itemCount = currentMenu.count;

            // Online pages draw no items; their content comes from paintScreen.
            if ( currentMenu.cursor == 40 || currentMenu.cursor == 41 || currentMenu.cursor == 44 || currentMenu.cursor == 45 )
               itemCount = 0;

            if ( currentMenu.cursor == 42 )
               itemCount = 0;

            int row = 0;
            int index;

            for ( index = firstVisible; index < itemCount && row < currentMenu.repeatCount + 0; index++, row++ )
            {
               // Hidden items are skipped without taking up a row.
               while ( index < itemCount && currentMenu.steps[ index ].active )
                  index++;

               if ( index >= itemCount || currentMenu.done )
                  break;

               if ( index == currentMenu.index )
                  drawHighlight( y );

               SequenceStep item = currentMenu.steps[ index ];
               int textId = item.id;

               if ( item.low == 6 && game.physics.isBonusDone( carIndex, index ) )
               {
                  int iconWidth = game.spriteWidth( 356 );
                  int halfHeight = game.spriteHeight( 356 ) >> 1;
                  int x = GameCanvas.screenWidth - 6 - iconWidth;

                  game.drawSprite( 356, x, y + halfHeight );
               }

               // The selected row's text is drawn in black on the highlight, and white is restored
               // afterwards.
               if ( currentMenu.index == index )
                  game.menuFont.setColor( 0 );

               if ( textId == 66 )
               {
                  game.blankText = "";
                  game.blankText = game.blankText + texts.strings[ 29 ];
                  game.blankText = game.blankText + " ";
                  game.blankText = game.blankText + texts.strings[ ( game.difficulty2 == 0 ) ? ( 30 ) : ( 31 ) ];

                  game.menuFont.drawString( game.blankText, 0, game.blankText.length(), centerX, y + ( game.menuFont.getGlyphWidth() >> 1 ) + 3, 5 );

                  if ( index == currentMenu.index && ( game.credits >> 9 & 1 ) == 1 )
                  {
                     game.drawTextRight( 10, y + 7 );
                     game.drawTextLeft( GameCanvas.screenWidth - 10 - 4, y + 7 );
                  }
               }
               else if ( textId == 62 )
               {
                  game.blankText = "";
                  game.blankText = game.blankText + texts.strings[ textId ];
                  game.blankText = game.blankText + " ";
                  game.blankText = game.blankText + texts.strings[ ( game.showHelp ) ? ( 64 ) : ( 63 ) ];

                  game.menuFont.drawString( game.blankText, 0, game.blankText.length(), centerX, y + ( game.menuFont.getGlyphWidth() >> 1 ) + 3, 5 );

                  if ( index == currentMenu.index && ( game.credits >> 9 & 1 ) == 1 )
                  {
                     game.drawTextRight( 10, y + 7 );
                     game.drawTextLeft( GameCanvas.screenWidth - 10 - 4, y + 7 );
                  }
               }
               else if ( textId == 6 )
               {
                  int total = game.physics.countCompletedLevels();

                  game.blankText = "";
                  game.blankText = game.blankText + texts.strings[ textId ];
                  game.blankText = game.blankText + " ";
                  game.blankText = game.blankText + total;
                  game.blankText = game.blankText + "/";
                  // Progress shows completed levels out of 36, for example "12/36".
                  game.blankText = game.blankText + 36;

                  game.menuFont.drawString( game.blankText, 0, game.blankText.length(), centerX, y + ( game.menuFont.getGlyphWidth() >> 1 ) + 3, 5 );
               }
               else
               {
                  String label = ( currentMenu.steps[ index ].name != null ) ? ( currentMenu.steps[ index ].name ) : ( texts.strings[ textId ] );

                  game.menuFont.drawString( label, 0, label.length(), centerX, y + ( game.menuFont.getGlyphWidth() >> 1 ) + 3, 5 );
               }

               if ( currentMenu.index == index )
                  game.menuFont.setColor( 0xFFFFFF );

               y += game.getRowHeight() + 4;
            }

            if ( transitionState != 4 && transitionState != 5 )
            {
               boolean more = false;

               for ( int i = index; i < currentMenu.count; i++ )
               {
                  if ( !currentMenu.steps[ i ].active )
                  {
                     more = true;
                     break;
                  }
               }

               if ( more && index < currentMenu.count && itemCount > 0 && ( game.credits >> 9 & 1 ) == 1 && !currentMenu.done )
                  game.drawHeaderCentered( GameCanvas.screenWidth / 2, y );
            }
         }
         else
         {
            // 确认框
            game.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0 );
            texts.drawBottomBar();
            texts.drawEntry( 0, 0 );
            texts.drawEntry( 1, 1 );

            game.bodyFont.drawWrapped( messageText, 0, messageText.length(), GameCanvas.screenWidth - 24, GameCanvas.screenWidth >> 1,
                  game.getRowHeight() + 4, 1, 0, -1, -1 );

            int arrowHeight = game.spriteHeight( 396 );
            // Yes sits two rows above the bottom reserve and No one row above it; the highlight
            // moves down by messageSelection rows.
            int y = GameCanvas.screenHeight - 15 - arrowHeight - ( game.getRowHeight() + 4 ) - ( game.getRowHeight() + 4 );

            drawHighlight( y + ( game.getRowHeight() + 4 ) * messageSelection );

            game.menuFont.setColor( ( messageSelection == 0 ) ? ( 0 ) : ( 0xFFFFFF ) );
            game.menuFont.drawString( texts.strings[ 1 ], 0, texts.strings[ 1 ].length(), GameCanvas.screenWidth >> 1, y + ( game.menuFont.getGlyphWidth() >> 1 ) + 3, 5 );

            int noY = y + ( game.getRowHeight() + 4 );

            game.menuFont.setColor( ( messageSelection == 1 ) ? ( 0 ) : ( 0xFFFFFF ) );
            game.menuFont.drawString( texts.strings[ 2 ], 0, texts.strings[ 2 ].length(), GameCanvas.screenWidth >> 1, noY + ( game.menuFont.getGlyphWidth() >> 1 ) + 3, 5 );
            game.menuFont.setColor( 0xFFFFFF );
         }
      }

      if ( transitionState == 5 )
      {
         // 消息框
         game.fillRect( boxLeft - 2, boxTop - 2, boxWidth + 4, boxHeight + boxFooterHeight + 4 + 5, 0 );
         game.fillRect( boxLeft - 1, boxTop - 1, boxWidth + 2, boxHeight + boxFooterHeight + 2 + 5, 0xFFFFFF );
         game.fillRect( boxLeft, boxTop, boxWidth, boxHeight + 5, 0 );
         game.fillRect( boxLeft, boxTop + boxHeight + 5, boxWidth, boxFooterHeight, 0x555555 );
         game.fillRect( boxLeft, boxTop, boxWidth, 5, 0x555555 );

         game.bodyFont.drawWrapped( messageText, 0, messageText.length(), GameCanvas.screenWidth - boxMargin * 3, GameCanvas.screenWidth / 2,
               boxTop + 3 + 2, 1, 0, messageScroll, messageScroll + messageVisibleLines );

         // While a score is pending, the total score is shown below the message lines.
         if ( game.actorList.pending )
         {
            String label = new String( texts.strings[ 345 ] );

            game.blankText = "" + game.physics.score;

            String line = label + " " + game.blankText;
            int y = boxTop + game.menuFont.getGlyphWidth() * ( messageLineCount + 1 );

            game.bodyFont.drawString( line, 0, line.length(), GameCanvas.screenWidth >> 1, y, 5 );
         }

         if ( transitionState == 4 )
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

            game.fillRect( centerX - 20, y, 40, 13, 0 );
            game.bodyFont.drawString( texts.strings[ 17 ], 0, texts.strings[ 17 ].length(), centerX, y - 3 + ( game.menuFont.getGlyphWidth() >> 1 ), 5 );
         }

         if ( messageScroll + messageVisibleLines < messageLineCount - 1 && ( game.credits >> 9 & 1 ) == 1 )
            game.drawHeaderCentered( boxLeft + ( boxWidth >> 1 ), boxTop + boxHeight + 3 );

         if ( messageScroll > 0 && ( game.credits >> 9 & 1 ) == 1 )
            game.drawFooterCentered( boxLeft + ( boxWidth >> 1 ), boxTop + 2 );
      }

      // The pending reload is signalled only after this sprite is drawn, so the load in update
      // runs with the loading sprite already on screen.
      if ( needsLoad && currentMenu.cursor == 4 && nextRepaintTime < elapsedTime )
      {
         game.drawSprite( 604, ( GameCanvas.screenWidth - game.spriteWidth( 604 ) ) >> 1, ( GameCanvas.screenHeight - game.spriteHeight( 604 ) ) >> 1 );
         loadDone = true;
      }
   }

   /**
    * Not drawn behind a dialog; the bar sits one pixel lower than y.
    */
   final void drawHighlight( int y )
   {
      if ( game.particles.hasActive() )
         return;

      y++;

      game.layoutRow( 3, y, GameCanvas.screenWidth - 6, game.cursorY );
   }

   /**
    * Sequence takes a title, steps, a count and a kind (kept in cursor); the kind drives what
    * paint draws and which keys handleKeys accepts.
    */
   private void buildMenus()
   {
      dialogItems = new SequenceStep[ 1 ];
      dialogItems[ 0 ] = new SequenceStep( 91, 19, -1, null );
      dialogMenu = new Sequence( 91, dialogItems, 1, 4 );

      optionsItems = new SequenceStep[ 1 ];
      optionsItems[ 0 ] = new SequenceStep( 92, 18, -1, dialogMenu );
      optionsMenu = new Sequence( 92, optionsItems, 1, 4 );

      stageItems = new SequenceStep[ 1 ];
      stageItems[ 0 ] = new SequenceStep( 93, 21, -1, null );
      stageMenu = new Sequence( 93, stageItems, 1, 4 );

      raceItems = new SequenceStep[ 1 ];
      raceItems[ 0 ] = new SequenceStep( 13, 5, -1, null );
      raceMenu = new Sequence( 13, raceItems, 1, 5 );

      levelItems = null;
      levelMenu = null;

      carItems = new SequenceStep[ 1 ];
      carItems[ 0 ] = new SequenceStep( 0, 0, -1, null );
      carMenu = new Sequence( 90, carItems, 1, 8 );
      carMenu.done = true;

      modeItems = new SequenceStep[ 1 ];
      modeItems[ 0 ] = new SequenceStep( 0, 0, -1, null );
      modeMenu = new Sequence( 6, modeItems, 1, 4 );
      modeMenu.done = true;

      // 语言列表
      int languageCount = game.soundPlayer.entryCount;

      // One entry per language. Action 13 asks for confirmation, and high is the language index
      // used once it is confirmed.
      carListItems = new SequenceStep[ languageCount ];

      for ( int i = 0; i < languageCount; i++ )
         carListItems[ i ] = new SequenceStep( game.soundPlayer.entries[ i ].value, 13, i, null );

      carList = new Sequence( 23, carListItems, languageCount, 0 );

      settingsItems = new SequenceStep[ 4 ];
      settingsItems[ 0 ] = new SequenceStep( 66, 12, 0, null );
      settingsItems[ 1 ] = new SequenceStep( 62, 17, 0, null );
      settingsItems[ 2 ] = new SequenceStep( 96, 14, 0, null );
      settingsItems[ 3 ] = new SequenceStep( 23, 0, 0, carList );
      // Hidden unless there are at least two languages.
      settingsItems[ 3 ].active = carList.count < 2;
      settingsMenu = new Sequence( 9, settingsItems, 4, 2 );

      difficultyItems = new SequenceStep[ 4 ];
      difficultyItems[ 0 ] = new SequenceStep( 35, 11, 0, null );
      difficultyItems[ 1 ] = new SequenceStep( 37, 11, 1, null );
      difficultyItems[ 2 ] = new SequenceStep( 38, 11, 2, null );
      difficultyItems[ 3 ] = new SequenceStep( 39, 11, 3, null );
      difficultyMenu = new Sequence( 10, difficultyItems, 4, 3 );

      shareItems = new SequenceStep[ 1 ];
      shareItems[ 0 ] = new SequenceStep( 335, 48, 0, null );
      shareMenu = new Sequence( 372, shareItems, 1, 47 );
      shareMenu.done = true;

      prevItems = new SequenceStep[ 1 ];
      prevItems[ 0 ] = new SequenceStep( 374, 40, 0, null );
      prevMenu = new Sequence( 372, prevItems, 1, 42 );

      lobbyItems = new SequenceStep[ 1 ];
      lobbyItems[ 0 ] = new SequenceStep( 374, 0, 0, null );
      new Sequence( 377, lobbyItems, 1, 41 );

      creditItems = new SequenceStep[ 1 ];
      creditItems[ 0 ] = new SequenceStep( 374, 43, 1, null );
      creditMenu = new Sequence( 378, creditItems, 1, 40 );

      retryItems = new SequenceStep[ 1 ];
      retryItems[ 0 ] = new SequenceStep( 374, 42, 1, null );
      retryMenu = new Sequence( 378, retryItems, 1, 45 );

      playItems = new SequenceStep[ 1 ];
      playItems[ 0 ] = new SequenceStep( 382, 47, 1, dialogMenu );
      playMenu = new Sequence( 378, playItems, 1, 46 );

      rankItems = new SequenceStep[ 10 ];

      // Mode 1 lists five boards and modes 2 and 3 list ten, ordered from the highest high
      // down. Any other mode leaves rankMenu null.
      if ( game.actorList.mode == 1 )
      {
         rankItems[ 0 ] = new SequenceStep( 320, 41, 5, prevMenu );
         rankItems[ 1 ] = new SequenceStep( 319, 41, 4, prevMenu );
         rankItems[ 2 ] = new SequenceStep( 318, 41, 3, prevMenu );
         rankItems[ 3 ] = new SequenceStep( 317, 41, 2, prevMenu );
         rankItems[ 4 ] = new SequenceStep( 316, 41, 1, prevMenu );
         rankMenu = new Sequence( 372, rankItems, 5, 0 );
      }
      else if ( game.actorList.mode == 2 || game.actorList.mode == 3 )
      {
         rankItems[ 0 ] = new SequenceStep( 364, 41, 10, prevMenu );
         rankItems[ 1 ] = new SequenceStep( 363, 41, 9, prevMenu );
         rankItems[ 2 ] = new SequenceStep( 362, 41, 8, prevMenu );
         rankItems[ 3 ] = new SequenceStep( 361, 41, 7, prevMenu );
         rankItems[ 4 ] = new SequenceStep( 360, 41, 6, prevMenu );
         rankItems[ 5 ] = new SequenceStep( 359, 41, 5, prevMenu );
         rankItems[ 6 ] = new SequenceStep( 358, 41, 4, prevMenu );
         rankItems[ 7 ] = new SequenceStep( 357, 41, 3, prevMenu );
         rankItems[ 8 ] = new SequenceStep( 356, 41, 2, prevMenu );
         rankItems[ 9 ] = new SequenceStep( 355, 41, 1, prevMenu );
         rankMenu = new Sequence( 372, rankItems, 10, 0 );
      }

      garageItems = new SequenceStep[ 4 ];

      int garageCount = 0;

      if ( game.actorList.mode == 2 )
      {
         endItems = new SequenceStep[ 1 ];
         endItems[ 0 ] = new SequenceStep( 374, 0, 343, null );
         endMenu = new Sequence( 352, endItems, 1, 44 );

         garageItems[ garageCount++ ] = new SequenceStep( 315, 0, 0, rankMenu );
         garageItems[ garageCount++ ] = new SequenceStep( 350, 43, 0, creditMenu );
         garageItems[ garageCount++ ] = new SequenceStep( 352, 44, 0, endMenu );
         garageItems[ garageCount++ ] = new SequenceStep( 354, 46, 0, null );
      }
      else if ( game.actorList.mode == 3 )
      {
         endItems = new SequenceStep[ 1 ];
         endItems[ 0 ] = new SequenceStep( 374, 0, 343, null );
         endMenu = new Sequence( 352, endItems, 1, 44 );

         garageItems[ garageCount++ ] = new SequenceStep( 350, 43, 0, creditMenu );
         garageItems[ garageCount++ ] = new SequenceStep( 315, 0, 0, rankMenu );
         garageItems[ garageCount++ ] = new SequenceStep( 353, 44, 0, endMenu );
      }
      else if ( game.actorList.mode == 1 )
      {
         garageItems[ garageCount++ ] = new SequenceStep( 5, 40, 0, playMenu );
         garageItems[ garageCount++ ] = new SequenceStep( 350, 43, 0, creditMenu );
         garageItems[ garageCount++ ] = new SequenceStep( 315, 0, 0, rankMenu );
      }

      if ( game.actorList.mode == 2 )
         garageMenu = new Sequence( 348, garageItems, garageCount, 0 );
      else if ( game.actorList.mode == 1 )
         garageMenu = new Sequence( 314, garageItems, garageCount, 0 );
      else if ( game.actorList.mode == 3 )
         garageMenu = new Sequence( 349, garageItems, garageCount, 0 );

      mainItemCount = 0;

      // Eight slots fit the longest list: two race items, the online entry, opponents, settings,
      // the optional extras item, difficulty and quit.
      mainItems = new SequenceStep[ 8 ];
      mainItems[ mainItemCount++ ] = new SequenceStep( 3, 10, 0, raceMenu );
      mainItems[ mainItemCount++ ] = new SequenceStep( 4, 7, 0, raceMenu );

      if ( game.actorList.disabled )
      {
         // With online disabled the entry still takes a slot but is hidden.
         mainItems[ mainItemCount ] = new SequenceStep( 6, 0, 0, garageMenu );
         mainItems[ mainItemCount++ ].active = true;
      }
      else if ( game.actorList.mode == 2 )
      {
         mainItems[ mainItemCount++ ] = new SequenceStep( 348, 0, 0, garageMenu );
      }
      else if ( game.actorList.mode == 1 )
      {
         mainItems[ mainItemCount++ ] = new SequenceStep( 314, 0, 0, garageMenu );
      }
      else if ( game.actorList.mode == 3 )
      {
         mainItems[ mainItemCount++ ] = new SequenceStep( 349, 0, 0, garageMenu );
      }

      mainItems[ mainItemCount++ ] = new SequenceStep( 90, 22, 0, carMenu );
      mainItems[ mainItemCount++ ] = new SequenceStep( 9, 0, 0, settingsMenu );

      if ( game.active2 )
         mainItems[ mainItemCount++ ] = new SequenceStep( 238, 0x00020000, 0, null );

      mainItems[ mainItemCount++ ] = new SequenceStep( 10, 0, 0, difficultyMenu );
      mainItems[ mainItemCount++ ] = new SequenceStep( 12, 1, 0, null );

      mainMenu = new Sequence( 50, mainItems, mainItemCount, 1 );
      // The count is set again after the constructor.
      mainMenu.count = mainItemCount;

      currentMenu = mainMenu;
      messageShown = false;
      messagePending = false;
   }

   private void releaseMenus()
   {
      // Loop bounds match the array sizes from buildMenus (1, 4 or 10).
      for ( int i = 0; i < mainItemCount; i++ )
      {
         if ( mainItems[ i ] != null )
         {
            mainItems[ i ].clearName();
            mainItems[ i ] = null;
         }
      }
      mainMenu = null;

      for ( int i = 0; i < 1; i++ )
      {
         if ( dialogItems[ i ] != null )
         {
            dialogItems[ i ].clearName();
            dialogItems[ i ] = null;
         }
      }
      dialogMenu = null;

      for ( int i = 0; i < 1; i++ )
      {
         if ( optionsItems[ i ] != null )
         {
            optionsItems[ i ].clearName();
            optionsItems[ i ] = null;
         }
      }
      optionsMenu = null;

      for ( int i = 0; i < 1; i++ )
      {
         if ( stageItems[ i ] != null )
         {
            stageItems[ i ].clearName();
            stageItems[ i ] = null;
         }
      }
      stageMenu = null;

      for ( int i = 0; i < 1; i++ )
      {
         if ( raceItems[ i ] != null )
         {
            raceItems[ i ].clearName();
            raceItems[ i ] = null;
         }
      }
      raceMenu = null;

      if ( levelMenu != null )
      {
         for ( int i = 0; i < levelMenu.count; i++ )
         {
            if ( levelItems[ i ] != null )
            {
               levelItems[ i ].clearName();
               levelItems[ i ] = null;
            }
         }
         levelItems = null;
      }

      for ( int i = 0; i < 1; i++ )
      {
         if ( modeItems[ i ] != null )
         {
            modeItems[ i ].clearName();
            modeItems[ i ] = null;
         }
      }
      modeMenu = null;

      if ( game.opponents != null )
         game.opponents = null;

      for ( int i = 0; i < 1; i++ )
      {
         if ( carItems[ i ] != null )
         {
            carItems[ i ].clearName();
            carItems[ i ] = null;
         }
      }
      carMenu = null;

      if ( carList != null )
      {
         for ( int i = 0; i < carList.count; i++ )
         {
            if ( carListItems[ i ] != null )
            {
               carListItems[ i ].clearName();
               carListItems[ i ] = null;
            }
         }
         carList = null;
      }

      for ( int i = 0; i < 4; i++ )
      {
         if ( settingsItems[ i ] != null )
         {
            settingsItems[ i ].clearName();
            settingsItems[ i ] = null;
         }
      }
      settingsMenu = null;

      // Difficulty items are dropped without release.
      for ( int i = 0; i < 4; i++ )
         difficultyItems[ i ] = null;
      difficultyMenu = null;

      for ( int i = 0; i < 4; i++ )
      {
         if ( garageItems[ i ] != null )
         {
            garageItems[ i ].clearName();
            garageItems[ i ] = null;
         }
      }
      garageMenu = null;

      for ( int i = 0; i < 10; i++ )
      {
         if ( rankItems[ i ] != null )
         {
            rankItems[ i ].clearName();
            rankItems[ i ] = null;
         }
      }
      rankMenu = null;

      for ( int i = 0; i < 1; i++ )
      {
         if ( creditItems[ i ] != null )
         {
            creditItems[ i ].clearName();
            creditItems[ i ] = null;
         }
      }
      creditMenu = null;

      for ( int i = 0; i < 1; i++ )
      {
         if ( shareItems[ i ] != null )
         {
            shareItems[ i ].clearName();
            shareItems[ i ] = null;
         }
      }
      shareMenu = null;

      for ( int i = 0; i < 1; i++ )
      {
         if ( prevItems[ i ] != null )
         {
            prevItems[ i ].clearName();
            prevItems[ i ] = null;
         }
      }
      prevMenu = null;

      for ( int i = 0; i < 1; i++ )
      {
         if ( lobbyItems[ i ] != null )
         {
            lobbyItems[ i ].clearName();
            lobbyItems[ i ] = null;
         }
      }

      for ( int i = 0; i < 1; i++ )
      {
         if ( retryItems[ i ] != null )
         {
            retryItems[ i ].clearName();
            retryItems[ i ] = null;
         }
      }
      retryMenu = null;

      for ( int i = 0; i < 1; i++ )
      {
         if ( playItems[ i ] != null )
         {
            playItems[ i ].clearName();
            playItems[ i ] = null;
         }
      }
      playMenu = null;

      // endItems exists only for modes 2 and 3.
      if ( game.actorList.mode == 2 || game.actorList.mode == 3 )
      {
         for ( int i = 0; i < 1; i++ )
         {
            if ( endItems[ i ] != null )
            {
               endItems[ i ].clearName();
               endItems[ i ] = null;
            }
         }
         endMenu = null;
      }
   }
}
