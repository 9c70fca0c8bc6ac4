/*
 * Turns touch presses into GameCanvas actions and lays out the touch-button rectangles they come
 * from. The three layout methods each clear the button set, add rectangles for the current screen,
 * and finish with the two corner soft keys. Fixed controls get negative codes and list rows get
 * codes counting up from 0. handleTouchInput reads one pressed code per call and, going by the
 * overlay flag, the gameMode bits, the phase and the menu state, sends power-of-two codes through
 * triggerAction and often releaseAction. Several hit formulas, the tab bar and the 29/14 rows,
 * repeat the layout geometry, so both sides must change together.
 */
package com.ixtatec.fastfurious63d;

public abstract class CommandLayer extends ButtonCanvas {
  /**
   * Set only by showOverlay and cleared only by a -19 press; while true, handleTouchInput skips
   * every mode branch and handles only the overlay codes plus the final soft-key step.
   */
  private boolean overlayShown = false;
  /**
   * Holds the code read at the start of handleTouchInput; handleChoiceButtons and
   * handleMenuButtons read this field instead of reading a button again, and they are only called
   * from handleTouchInput after it is set.
   */
  protected int pressedButtonId;
  int startPhase;
  boolean startRequested;

  /**
   * Dispatch order: a shown overlay takes the press first. Otherwise gameMode bit 8192 selects
   * in-game handling by phase, 4096 the menu screen and 16384 the startup controller, tested in
   * that order so the first set bit wins. A set 8192 or 4096 bit together with
   * menuScreen.overlayState 1 goes straight to the choice buttons. Whatever branch ran, -10 and
   * -11 are then sent as 64 and 128 at the end.
   */
  protected final void handleTouchInput(GameCanvas engine) {
    // The press is copied into pressedButtonId and consumed at once, so every later check,
    // including the -10/-11 block below, sees the same value within this call.
    pressedButtonId = readButton();
    consumeButton();

    if (overlayShown) {
      if (pressedButtonId == -19) {
        try {
          // Each trigger is wrapped so a thrown exception is printed and handling continues; a
          // releaseAction placed after the try still runs when the trigger threw.
          engine.triggerAction(256);
        } catch (Exception e) {
          System.out.println("Caught exception e = " + e);
        }

        engine.releaseAction(256);

        overlayShown = false;
      } else if (pressedButtonId == -20) {
        try {
          engine.triggerAction(1);
        } catch (Exception e) {
          System.out.println("Caught exception e = " + e);
        }
      } else if (pressedButtonId == -21) {
        try {
          engine.triggerAction(2);
        } catch (Exception e) {
          System.out.println("Caught exception e = " + e);
        }
      }
    } else if ((((engine.gameMode & 8192) == 0) &&
        ((engine.gameMode & 4096) == 0)) || (engine.menuScreen.overlayState != 1)) {
      // Reaching here with 8192 or 4096 set means overlayState is not 1, since that combination
      // was routed to handleChoiceButtons by the final else.
      if ((engine.gameMode & 8192) != 0) {
        if (engine.phase == 3) {
          if (engine.menuScreen.overlayState == 1) {
            handleChoiceButtons(engine);
          } else if (!(pressedButtonId == -99) &&
              !(pressedButtonId == -10) &&
              !(pressedButtonId == -11)) {
            if (engine.menuScreen.overlayState == 1) {
              if (pressedButtonId == -13) {
                try {
                  engine.triggerAction(1);
                } catch (Exception e) {
                  System.out.println("Caught exception e = " + e);
                }

                engine.releaseAction(1);
              } else if (pressedButtonId == -14) {
                try {
                  engine.triggerAction(2);
                } catch (Exception e) {
                  System.out.println("Caught exception e = " + e);
                }

                engine.releaseAction(2);
              }
            } else {
              // Two-step activation: the first press of a button only stores it in itemIndex,
              // and only a repeat press of the same code acts.
              if (pressedButtonId == engine.itemIndex) { // second press activates
                // Page 0 items 2 and 3 are adjusted by which half was touched rather than
                // confirmed: item 2 is bounded by soundLevel, while item 3 has no bound and sends
                // 8 for a right-half touch and 4 for a left-half one. Any other armed item
                // confirms with 256, without a release here.
                if (engine.menuPage == 0 && engine.itemIndex == 2) {
                  // soundLevel moves within 0..5: left steps only while above 0 and right only
                  // while below 5. A touch exactly at mid-width is in neither half and does
                  // nothing.
                  if (engine.soundLevel > 0 && isInLeftHalf()) {
                    try {
                      engine.triggerAction(4);
                    } catch (Exception e) {
                      System.out.println("Caught exception e = " + e);
                    }
                    
                    engine.releaseAction(4);
                  } else if (engine.soundLevel < 5 &&
                      isInRightHalf()) {
                    try {
                      engine.triggerAction(8);
                    } catch (Exception e) {
                      System.out.println("Caught exception e = " + e);
                    }

                    engine.releaseAction(8);
                  }
                } else if (engine.menuPage == 0 && engine.itemIndex == 3) {
                  if (isInRightHalf()) {
                    try {
                      engine.triggerAction(8);
                    } catch (Exception e) {
                      System.out.println("Caught exception e = " + e);
                    }

                    engine.releaseAction(8);
                  } else if (isInLeftHalf()) {
                    try {
                      engine.triggerAction(4);
                    } catch (Exception e) {
                      System.out.println("Caught exception e = " + e);
                    }

                    engine.releaseAction(4);
                  }
                } else {
                  try {
                    engine.triggerAction(256);
                  } catch (Exception e) {
                    System.out.println("Caught exception e = " + e);
                  }
                }
              } else if (!(pressedButtonId == -8) &&
                  !(pressedButtonId == -9)) { // first press arms the button
                // -8 and -9 are never stored, so a scroll press leaves the armed item as it was.
                // For example, a press on row 4 sets itemIndex to 4; a second press on row 4 then
                // acts, while a press on row 1 re-arms to 1.
                engine.itemIndex = pressedButtonId;
              }
            }
          }
        } else if (engine.phase == 2) {
          // Any press other than -99, a soft key included, confirms with 256; the soft-key step at
          // the end of handleTouchInput still runs as well.
          if (!(pressedButtonId == -99)) {
            try {
              // screenTime is reset only when the trigger did not throw, because it follows the
              // trigger inside the try.
              engine.triggerAction(256);
              engine.screenTime = 0;
            } catch (Exception e) {
              System.out.println("Caught exception e = " + e);
            }
          }
        } else if (engine.phase == 1) {
          // For level kind 2, -7 requests a shift, and -23 sends 65536 for any kind. Kind 4
          // accepts -22 only while engine.startPhase is 0 and accepts -7 only afterwards. Other
          // kinds ignore -7 and -22 here.
          if (engine.levelData.kind == 2 && pressedButtonId == -7) {
            // shiftReady is cleared with the request, so at most one request is queued until the
            // engine sets it again.
            if (engine.shiftReady) {
              engine.shiftRequested = true;
              engine.shiftReady = false;
            }
          } else if (pressedButtonId == -23) {
            try {
              engine.triggerAction(65536);
            } catch (Exception e) {
              System.out.println("Caught exception e = " + e);
            }
          } else if (engine.levelData.kind == 4) {
            if (engine.startPhase == 0) {
              if (pressedButtonId == -22) {
                engine.startRequested = true;
              }
            } else {
              if (pressedButtonId == -7) {
                if (engine.shiftReady) {
                  engine.shiftRequested = true;
                  engine.shiftReady = false;
                }
              }
            }
          }
        } else if (engine.phase == 4) {
          // -16 and -15 are the two 32x24 arrows that layoutForState places for state 4; each
          // trigger is paired with its release, and -12 confirms the same way.
          if (pressedButtonId == -16) {
            try {
              engine.triggerAction(4);
            } catch (Exception e) {
              System.out.println("Caught exception e = " + e);
            }

            engine.releaseAction(4);
          } else if (pressedButtonId == -15) {
            try {
              engine.triggerAction(8);
            } catch (Exception e) {
              System.out.println("Caught exception e = " + e);
            }

            engine.releaseAction(8);
          } else if (pressedButtonId == -12) {
            try {
              engine.triggerAction(256);
            } catch (Exception e) {
              System.out.println("Caught exception e = " + e);
            }

            engine.releaseAction(256);
          }
        }
      } else if ((engine.gameMode & 4096) != 0) {
        handleMenuButtons(engine);
      } else if ((engine.gameMode & 16384) != 0) {
        if (!(pressedButtonId == -99)) {
          // Controller state 3 uses the same arm-then-confirm rule as phase 3, on
          // selectedLanguage, with the five rows from layoutControllerButtons giving codes 0 to 4.
          // Only -10 and -11 are kept out of selectedLanguage; other negative codes are stored.
          if (engine.controller.state == 3) {
            if (pressedButtonId == engine.controller.selectedLanguage) {
              try {
                engine.triggerAction(256);
              } catch (Exception e) {
                System.out.println("Caught exception e = " + e);
              }
            } else if (!(pressedButtonId == -10) &&
                !(pressedButtonId == -11)) {
              engine.controller.selectedLanguage = pressedButtonId;
            }
          } else {
            if (pressedButtonId == -13) {
              // Menu state 8: the button matching confirmChoice confirms with 256; the other one
              // sends 1 (or 2) to move the choice. If a trigger throws, its release in the same
              // try is skipped.
              if (engine.menuState == 8) {
                try {
                  if (engine.confirmChoice == 0) {
                    engine.triggerAction(256);
                    engine.releaseAction(256);
                  } else {
                    engine.triggerAction(1);
                    engine.releaseAction(1);
                  }
                } catch (Exception e) {
                  System.out.println("Caught exception e = " + e);
                }
              } else if (engine.menuState == 2) {
                // In menuState 2 the same two buttons simply send 1 or 2 with release, matching
                // the -13 and -14 strips laid out for that state.
                try {
                  engine.triggerAction(1);
                  engine.releaseAction(1);
                } catch (Exception e) {
                  System.out.println("Caught exception e = " + e);
                }
              }
            } else if (pressedButtonId == -14) {
              if (engine.menuState == 8) {
                try {
                  if (engine.confirmChoice == 1) {
                    engine.triggerAction(256);
                    engine.releaseAction(256);
                  } else {
                    engine.triggerAction(2);
                    engine.releaseAction(2);
                  }
                } catch (Exception e) {
                  System.out.println("Caught exception e = " + e);
                }
              } else if (engine.menuState == 2) {
                try {
                  engine.triggerAction(2);
                  engine.releaseAction(2);
                } catch (Exception e) {
                  System.out.println("Caught exception e = " + e);
                }
              }
            } else if (pressedButtonId == -12) {
              // -12 is the full-screen or 20 px confirm strip from layoutControllerButtons; it
              // sends 256 with no release in this method.
              try {
                engine.triggerAction(256);
              } catch (Exception e) {
                System.out.println("Caught exception e = " + e);
              }
            }
          }
        }
      }
    } else {
      handleChoiceButtons(engine);
    }

    // Runs after every branch, the overlay included, so the corner soft keys that close each
    // layout method act on any screen.
    if (!(pressedButtonId == -99)) {
      if (pressedButtonId == -10) {
        try {
          engine.triggerAction(64);
        } catch (Exception e) {
          System.out.println("Caught exception e = " + e);
        }
      } else if (pressedButtonId == -11) {
        try {
          engine.triggerAction(128);
        } catch (Exception e) {
          System.out.println("Caught exception e = " + e);
        }
      }
    }
  }

  private void handleChoiceButtons(GameCanvas engine) { // the two choice buttons, -13 and -14
    // The triggers follow the held state reported by isButtonHeld, so a held choice button sends
    // its trigger on every call, -13 before -14 when both are held. The release is keyed instead
    // to the code read in this call, and it is sent even when the hold checks found nothing.
    if (isButtonHeld(-13)) {
      try {
        engine.triggerAction(1);
      } catch (Exception e) {
        System.out.println("Caught exception e = " + e);
      }
    } else if (isButtonHeld(-14)) {
      try {
        engine.triggerAction(2);
      } catch (Exception e) {
        System.out.println("Caught exception e = " + e);
      }
    }

    if (pressedButtonId == -13) {
      engine.releaseAction(1);
    } else if (pressedButtonId == -14) {
      engine.releaseAction(2);
    }
  }

  /**
   * Handles presses on the menu screen: the choice overlay first, then menu state 10, where any
   * press confirms with 256. From state 11 up, the overlay state chooses between a single -12
   * confirm, the two-row message choice, or the full list with tabs, world rows, arrows and list
   * rows. Menu states below 10 ignore the press.
   */
  private void handleMenuButtons(GameCanvas engine) {
    if (engine.menuScreen.overlayState == 1) {
      handleChoiceButtons(engine);
    } else if (!(pressedButtonId == -99)) {
      if (engine.menuScreen.state == 10) {
        try {
          engine.triggerAction(256);
        } catch (Exception e) {
          System.out.println("Caught exception e = " + e);
        }
      } else if (engine.menuScreen.state >= 11) {
        // Left to the -10/-11 handling at the end of handleTouchInput.
        if (pressedButtonId == -10 || pressedButtonId == -11) {
        } else {
          if (engine.menuScreen.overlayState == 5) {
            if (pressedButtonId == -12) {
              try {
                engine.triggerAction(256);
              } catch (Exception e) {
                System.out.println("Caught exception e = " + e);
              }

              engine.releaseAction(256);
            }
          } else if (engine.menuScreen.overlayState == 4) {
            // overlayState 4 applies arm-then-confirm to messageSelection, with codes 0 and 1 from
            // the two rows layoutMenuButtons builds for that overlay; -8 and -9 never change the
            // selection.
            if (pressedButtonId == engine.menuScreen.messageSelection) {
              try {
                engine.triggerAction(256);
              } catch (Exception e) {
                System.out.println("Caught exception e = " + e);
              }

            } else if (!(pressedButtonId == -8) &&
                !(pressedButtonId == -9)) {
              engine.menuScreen.messageSelection = pressedButtonId;
            }
          } else {
            // Each fixed-control case returns, which leaves the list index math below to the row
            // codes from 0 upward that layoutMenuButtons assigns.
            if (pressedButtonId == -12) {
              try {
                engine.triggerAction(256);
              } catch (Exception e) {
                System.out.println("Caught exception e = " + e);
              }

              return;
            }

            if (pressedButtonId == -17) {
              try {
                // Tap-to-tab mapping; it must match the -17 button built in layoutMenuButtons. With
                // screenWidth 240: tabAreaWidth 177, tabMargin 31, arrowSpan 19+9=28, tabBarWidth
                // 205, tabWidth 22, bar origin 31-14=17, so touchX 100 gives (100-17)/22 = 3.
                int tabAreaWidth = (GameCanvas.screenWidth * 74) / 100;
                int tabMargin = (GameCanvas.screenWidth - tabAreaWidth) >> 1;
                int arrowSpan = (tabAreaWidth / 9) + ((tabAreaWidth / 9) >> 1);
                int tabBarWidth = tabAreaWidth + arrowSpan;
                int tabWidth = tabBarWidth / 9;
                int tab = (touchX - (tabMargin - (arrowSpan >> 1))) /
                    tabWidth;

                if (tab < 0) {
                  tab = 0;
                }

                if (tab > 8) {
                  tab = 8;
                }

                // A tap on the current tab confirms with 256 except on playMenu. A different tab
                // is taken only when profile.isWorldUnlocked allows it, otherwise the tap is
                // ignored. Any exception, one from the leaderboard load included, is printed and
                // the method still returns.
                if (engine.menuScreen.worldIndex == tab) {
                  if (!(engine.menuScreen.currentMenu == engine.menuScreen.playMenu)) {
                    engine.triggerAction(256);
                    engine.releaseAction(256);
                  }
                } else if (engine.profile.isWorldUnlocked(tab)) {
                  engine.menuScreen.worldIndex = tab;

                  // The buttons are rebuilt for the new worldIndex; on playMenu the leaderboard is
                  // then requested with the key stored at the new world's index.
                  layoutMenuButtons(engine, engine.menuScreen, engine.menuScreen.currentMenu);

                  if (engine.menuScreen.currentMenu == engine.menuScreen.playMenu) {
                    System.out.println("UPDATE SCENE LEADERBOARDS");
                    engine.online.loadBoardFor(true,
                        engine.online.leaderboardKeys[engine.menuScreen.worldIndex]);
                  }
                }
              } catch (Exception e) {
                System.out.println("Caught exception e = " + e);
              }

              return;
            } else if (pressedButtonId == -18) {
              try {
                // Rows start at y 29 and are 14 px apart, matching the 29/140 button in
                // layoutMenuButtons (10 rows of 14). For example, touchY 60 gives (60-29)/14 = 2,
                // clamped to 0..9.
                int row = (touchY - 29) / 14;

                if (row < 0) {
                  row = 0;
                }

                if (row > 9) {
                  row = 9;
                }

                // Same arm-then-confirm rule as the list: the first tap moves selectedRow, and a
                // tap on the row already selected sends 256 and its release.
                if (engine.menuScreen.selectedRow == row) {
                  engine.triggerAction(256);
                  engine.releaseAction(256);
                } else {
                  engine.menuScreen.selectedRow = row;
                }
              } catch (Exception e) {
                System.out.println("Caught exception e = " + e);
              }

              return;
            } else if (pressedButtonId == -16) {
              try {
                engine.triggerAction(4);
              } catch (Exception e) {
                System.out.println("Caught exception e = " + e);
              }

              engine.releaseAction(4);

              return;
            } else if (pressedButtonId == -15) {
              try {
                engine.triggerAction(8);
              } catch (Exception e) {
                System.out.println("Caught exception e = " + e);
              }

              engine.releaseAction(8);

              return;
            } else if (pressedButtonId == -8) {
              try {
                engine.triggerAction(1);
              } catch (Exception e) {
                System.out.println("Caught exception e = " + e);
              }

              engine.releaseAction(1);

              return;
            } else if (pressedButtonId == -9) {
              try {
                engine.triggerAction(2);
              } catch (Exception e) {
                System.out.println("Caught exception e = " + e);
              }

              engine.releaseAction(2);

              return;
            }

            // Row codes are offsets into the visible window, so firstVisible is added first and
            // hidden items are then skipped forward. For example, firstVisible 3 and row 1 give
            // index 4, and if item 4 is hidden the index becomes 5. The loop needs an item that is
            // not hidden at or after that index to stop inside the array.
            int index = engine.menuScreen.firstVisible + pressedButtonId;

            // skip entries that cannot be selected
            while ((engine.menuScreen.currentMenu.items[index].hidden)) {
              index++;
            }

            int selected = engine.menuScreen.currentMenu.index;

            // A tap on the item that is already selected acts on it; a tap on any other item only
            // moves currentMenu.index. textId 66 steps soundLevel within 0..5 by screen half, 62
            // sends 8 or 4 with no bound, and every other item confirms with 256 without a release
            // here.
            if (index == selected) {
              int kind = engine.menuScreen.currentMenu.items[selected].textId;

              if (kind == 66) { // LEFT OR RIGHT DECISION
                if (engine.soundLevel > 0 && isInLeftHalf()) {
                  try {
                    engine.triggerAction(4);
                  } catch (Exception e) {
                    System.out.println("Caught exception e = " + e);
                  }

                  engine.releaseAction(4);
                } else if (engine.soundLevel < 5 &&
                    isInRightHalf()) {
                  try {
                    engine.triggerAction(8);
                  } catch (Exception e) {
                    System.out.println("Caught exception e = " + e);
                  }

                  engine.releaseAction(8);
                }
              } else if (kind == 62) { // TAP ON LEFT OR RIGHT
                if (isInRightHalf()) {
                  try {
                    engine.triggerAction(8);
                  } catch (Exception e) {
                    System.out.println("Caught exception e = " + e);
                  }

                  engine.releaseAction(8);
                } else if (isInLeftHalf()) {
                  try {
                    engine.triggerAction(4);
                  } catch (Exception e) {
                    System.out.println("Caught exception e = " + e);
                  }

                  engine.releaseAction(4);
                }
              } else {
                try {
                  engine.triggerAction(256);
                } catch (Exception e) {
                  System.out.println("Caught exception e = " + e);
                }
              }
            } else if (pressedButtonId == -8 ||
                pressedButtonId == -9) {
              // DO NOTHING
            } else {
              engine.menuScreen.currentMenu.index = index;
            }
          }
        }
      }
    }
  }

  private boolean isInRightHalf() { // checks if touch position's in right half of screen
    // The midpoint is the integer half of getWidth(); with width 241 it is 120, so touchX 121
    // counts as right, 119 as left, and 120 as neither.
    return (touchX > (getWidth() / 2));
  }

  private boolean isInLeftHalf() {
    return (touchX < (getWidth() / 2));
  }

  /**
   * Rebuilds the startup screen's buttons. Controller state 3 is checked before menuState and
   * gives five full-width rows, 34 px tall, coded 0 to 4 at y 13, 47, 81, 115 and 149. menuStates
   * 2, 7 and 8 get choice or confirm strips. menuStates 5 and 3, and controller state 5 when
   * nothing earlier matched, get only the soft keys. Any other case is one full-screen -12.
   */
  protected final void layoutControllerButtons(GameCanvas engine, StartupController controller) {
    resetButtons();

    if (controller.state == 3) {
      int position = 17;

      for (int i = 0; i < 5; i++) {
        addButton(i, 0, position - 4, getWidth(), 34);

        position += 34;
      }
    } else if (engine.menuState == 2) {
      // -13 covers the third quarter of the height, and -14 covers the rest down to 28 px above
      // the bottom; with height 320 that is y 160 to 240 and 240 to 292.
      addButton(-13, 0, getHeight() / 2, getWidth(), getHeight() / 4);
      addButton(-14, 0, (getHeight() / 2) + (getHeight() / 4),
        getWidth(), (getHeight() - ((getHeight() / 2) + (getHeight() / 4))) -
        28);
    } else if (engine.menuState == 7) {
      addButton(-12, 0,
        ((getHeight() - engine.getRowHeight()) - 4) - 28,
        getWidth(), 20);
    } else if (engine.menuState == 8) {
      // The two strips are 20 px tall and their tops are getRowHeight()+4 apart; with height 320
      // and getRowHeight() 16, -13 starts at 252 and -14 at 272, the pair that menuState 8 maps
      // through confirmChoice.
      int position1 = ((getHeight() - ((engine.getRowHeight() + 4) << 1)) - 28);
      int position2 = ((getHeight() - engine.getRowHeight()) - 4) - 28;

      addButton(-13, 0, position1, getWidth(), 20);
      addButton(-14, 0, position2, getWidth(), 20);
    } else if (engine.menuState == 5) {
      // NO LAYOUT
    } else if (engine.menuState == 3) {
      // NO LAYOUT
    } else if (controller.state == 5) {
      // NO LAYOUT
    } else {
      addButton(-12, 0, 0, getWidth(), getHeight());
    }

    layoutNavButtons(engine);
  }

  // lays out the touch buttons for the given screen
  protected final void layoutForState(GameCanvas engine, int state) {
    // The codes placed here match the in-game branches of handleTouchInput: state 4 gives the
    // -16/-15 pair the phase 4 branch handles, and state 3 gives the 0-based rows the phase 3
    // branch arms.
    resetButtons();

    if (state == 2) {
      // The full-screen -12 button is only laid out while loadingStep is below 16.
      if (engine.loadingStep < 16) {
        addButton(-12, 0, 0, getWidth(), getHeight());
      }
    } else if (state == 3) {
      // overlayState 1 splits the screen into the -13 top half and the -14 lower half less the 28
      // px soft-key band, for handleChoiceButtons; overlay states 6 and 7 add nothing but the soft
      // keys.
      if (engine.menuScreen.overlayState == 1) {
        addButton(-13, 0, 0, getWidth(), getHeight() / 2);
        addButton(-14, 0, (getHeight() / 2), getWidth(), (getHeight() / 2) - 
            28);
      } else if (engine.menuScreen.overlayState == 6) { }
      else if (engine.menuScreen.overlayState == 7) {
      } else if (engine.menuPage == 1) {
        engine.largeFont.getLineHeight();

        int position = 0;

        // Rows begin after half a row, a full row, another half row and half the large font's line
        // height, less 9; with getRowHeight() 16 and line height 20 that is 10+20+10+10-9 = 41, so
        // the rows sit at 41, 61, 81 and so on, each 20 px tall with no gap.
        position += (engine.getRowHeight() + 4) >> 1;
        position += (engine.getRowHeight() + 4);
        position += (engine.getRowHeight() + 4) >> 1;
        position += (engine.largeFont.getLineHeight() >> 1);

        position -= 9;

        // menuPage 1 has two rows coded 0 and 1; the default page has six coded 0 to 5, the values
        // handleTouchInput keeps in itemIndex.
        for (int i = 0; i < 2; i++) {
          addButton(i, 0, position, getWidth(), engine.getRowHeight() + 4);

          position += engine.getRowHeight() + 4;
        }
      } else {
        int position = 0;

        position += (engine.getRowHeight() + 4) >> 1;
        position += (engine.getRowHeight() + 4);
        position += (engine.getRowHeight() + 4) >> 1;
        position += (engine.largeFont.getLineHeight() >> 1);

        position -= 9;

        for (int i = 0; i < 6; i++) {
          addButton(i, 0, position, getWidth(), engine.getRowHeight() + 4);

          position += engine.getRowHeight() + 4;
        }
      }
    } else if (state == 1) {
      // With height 320, areaHeight is 240, innerHeight 180 and borderHeight 60, centred
      // vertically so the area spans y 40 to 280.
      int areaHeight = (3 * getHeight()) / 4; // FULL
      int innerHeight = (3 * areaHeight) / 4; // INNER
      int borderHeight = areaHeight - innerHeight; // BORDER
      int width = GameCanvas.screenWidth;
      int height = GameCanvas.screenHeight;

      int bottomMargin = 14;
      int gap = 4;
      int buttonSprite = 220;

      // -23 is the sprite 220 button, centred horizontally with its bottom 18 px (margin 14 plus
      // gap 4) above screenHeight; the phase 1 branch sends 65536 for it.
      int buttonX = (width >> 1) - (engine.spriteWidth(buttonSprite) >> 1);
      int buttonY = height - bottomMargin - gap -
          engine.spriteHeight(buttonSprite);

      addButton(-23, buttonX, buttonY, engine.spriteWidth(buttonSprite),
        engine.spriteHeight(buttonSprite));

      // Level kinds 2 and 4 swap the pad for the -1 icon, which is 20 px larger than sprite 200
      // and starts 6 px off the left edge, and add the large -7 area above it.
      if (engine.levelData.kind == 2 || engine.levelData.kind == 4) {
        int iconY = height - engine.spriteHeight(200) - bottomMargin -
            gap - 50 - 10;

        addButton(-1, -6, iconY,
          engine.spriteWidth(200) + 20, engine.spriteHeight(200) + 20);
        // -7 fills the screen from the top down to iconY less half the gap below the -23 button.
        addButton(-7, 0, 0, getWidth(), iconY - ((height -
                buttonY) / 2));
      } else {
        // Pad layout with height 320 and width 240 (sideWidth 48): -3 and -4 split y 40 to 220
        // into left and right halves, and the 60 px strip below, y 220 to 280, is split into -6 at
        // x 0 to 48, -2 at x 48 to 192 and -5 at x 192 to 240.
        int sideWidth = getWidth() / 5;

        addButton(-1, -6, GameCanvas.screenHeight - engine.spriteHeight(200) -
          bottomMargin - gap - 50 - 10,
          engine.spriteWidth(200) + 20, engine.spriteHeight(200) + 20);
        addButton(-2, sideWidth,
          (getHeight() >> 1) + (areaHeight >> 1) - borderHeight,
          getWidth() - (sideWidth << 1), borderHeight); // BOTTOM
        addButton(-3, 0, (getHeight() >> 1) - (areaHeight >> 1),
          getWidth() / 2, areaHeight - borderHeight); // TOP LEFT
        addButton(-4, getWidth() / 2,
          (getHeight() >> 1) - (areaHeight >> 1),
          getWidth() / 2, areaHeight - borderHeight); // TOP RIGHT
        addButton(-6, 0, (getHeight() >> 1) - (areaHeight >> 1) +
          (areaHeight - borderHeight), sideWidth, borderHeight); // LEFT
        addButton(-5, getWidth() - sideWidth,
          (getHeight() >> 1) - (areaHeight >> 1) +
          (areaHeight - borderHeight), sideWidth, borderHeight); // RIGHT
      }
    } else if (state == 4) {
      // Each 32x24 arrow sits at y 24 against one side of the screen, giving the -16 and -15 codes
      // that the phase 4 branch maps to 4 and 8.
      addButton(-16, 0, 24, 32, 24);
      addButton(-15, getWidth() - 32, 24, 32, 24);
    }

    layoutNavButtons(engine);
  }

  /**
   * Rebuilds the menu screen's buttons for the given page. A hidden list gives one full-screen
   * -12. The main list pages get either an overlay layout or the list, with -8 above, rows from 0
   * and -9 below. Tabbed pages then add the tab bar, playMenu adds the -18 world rows, and
   * achievementsMenu and scoreReplyMenu add their own -8/-9 pair. handleMenuButtons decodes these
   * codes and calls this method again after a tab change.
   */
  protected final void layoutMenuButtons(GameCanvas engine, MenuScreen model,
      MenuPage menu) {
    resetButtons();

    if (engine.menuScreen.currentMenu.listHidden) {
      addButton(-12, 0, 0, getWidth(), getHeight());
    } else if (menu == model.mainMenu ||
        menu == model.settingsMenu ||
        menu == model.helpMenu ||
        menu == model.ownCarMenu ||
        menu == model.prizeMenu ||
        menu == model.modeMenu ||
        menu == model.worldMapMenu ||
        menu == model.languageMenu ||
        menu == model.opponentCarMenu ||
        menu == model.onlineMenu ||
        menu == model.tablesMenu ||
        menu == model.raceListMenu ||
        menu == model.playMenu) {
      // Two full-width rows, codes 0 and 1, end above the 28 px soft-key band and one icon height;
      // with height 320, getRowHeight() 16 and icon height 10 they start at 242 and 262.
      if (model.overlayState == 4) {
        int iconHeight = engine.spriteHeight(392);
        int height = GameCanvas.screenHeight;
        int navHeight = 28;
        int upperRowHeight = engine.getRowHeight() + 4;
        int lowerRowHeight = engine.getRowHeight() + 4;
        int rowTop = height - navHeight - iconHeight - upperRowHeight -
            lowerRowHeight;

        for (int i = 0; i < 2; i++) {
          addButton(i, 0, rowTop, getWidth(), engine.getRowHeight() + 4);

          rowTop += engine.getRowHeight() + 4;
        }
      } else if (model.overlayState == 5) {
        addButton(-12, 0, 0, getWidth(), getHeight());
      } else if (model.overlayState == 1) {
        addButton(-13, 0, 0, getWidth(), getHeight() / 2);
        addButton(-14, 0, (getHeight() / 2), getWidth(),
          (getHeight() / 2) - 28);
      } else {
        // get visible line count
        int rows = (menu.count >= engine.menuScreen.currentMenu.visibleRows)
            ? engine.menuScreen.currentMenu.visibleRows : menu.count;

        // With height 320, getRowHeight() 16, icon height 10 and 5 rows: listHeight 100, listTop
        // 182 and arrowTop 165. So -8 covers 165 to 187, the rows start at 189 and repeat every 20
        // px at 16 px tall, and -9 starts at 289.
        int iconHeight = engine.spriteHeight(392);
        int height = GameCanvas.screenHeight;
        int navHeight = 28;
        int listHeight = (engine.getRowHeight() + 4) * rows;
        int arrowHeight = iconHeight + 12;
        int listTop = (height - navHeight - listHeight) - iconHeight;
        int arrowTop = listTop - ((iconHeight >> 1) + 12);

        // Only these four pages get -16 and -15 halves filling the screen above the up arrow, for
        // paging left and right.
        if (menu == model.ownCarMenu || menu == model.opponentCarMenu ||
            menu == model.prizeMenu || menu == model.modeMenu) {
          addButton(-16, 0, 0, getWidth() / 2, arrowTop);
          addButton(-15, getWidth() / 2, 0, getWidth() / 2, arrowTop);
        }

        addButton(-8, 32, arrowTop, getWidth() - 64,
          arrowHeight);

        int rowTop = arrowTop + (iconHeight + 12 + 2);

        int count = menu.count;

        if (menu.count > engine.menuScreen.currentMenu.visibleRows) {
          count = engine.menuScreen.currentMenu.visibleRows;
        }

        for (int i = 0; i < count; i++) {
          addButton(i, 0, rowTop, getWidth(), engine.getRowHeight());

          rowTop += engine.getRowHeight() + 4;
        }

        addButton(-9, 32, rowTop, getWidth() - 64,
          arrowHeight);
      }
    }

    // Tab bar geometry here must stay in step with the -17 hit math in handleMenuButtons. For tabbed
    // lists, tabTop depends on the wrapped height of the selected tab's title, so the layout is
    // rebuilt whenever the tab changes.
    if (menu == model.worldMapMenu || menu == model.playMenu) {
      int tabAreaWidth = (GameCanvas.screenWidth * 74) / 100;
      int tabMargin = (GameCanvas.screenWidth - tabAreaWidth) >> 1;
      int arrowSpan = (tabAreaWidth / 9) + ((tabAreaWidth / 9) >> 1);
      int tabOffset = 4;
      int arrowWidth = tabMargin - (arrowSpan >> 1);
      int tabTop = 0;

      if (menu == model.playMenu) {
        tabTop = 10;
      } else {
        tabTop += engine.titleFont.measureWrappedHeight(engine.gameText.strings[416 +
            engine.menuScreen.worldIndex], 0, engine.gameText.strings[416 +
            engine.menuScreen.worldIndex].length(),
            GameCanvas.screenWidth - 40, 0);
      }

      // arrowWidth is both the width of each side arrow and the x where -17 begins, the bar origin
      // that the tab hit math subtracts; -17 is 16 px tall and sits 4 px below the arrows' top.
      addButton(-17, arrowWidth, tabTop + tabOffset,
        tabAreaWidth + arrowSpan, 16);
      addButton(-16, 0, tabTop, arrowWidth, 24);
      addButton(-15, GameCanvas.screenWidth - arrowWidth, tabTop, arrowWidth, 24);
    }

    if (menu == model.achievementsMenu) {
      int iconHeight = engine.spriteHeight(392);
      // The arrows hug the first table page: -8 starts 13 px above its top and -9 starts 7 px
      // above its bottom edge, each icon height plus 16 px tall.
      int upperTop = engine.tablePages[0].y - 5;
      int lowerTop = engine.tablePages[0].y + engine.tablePages[0].height + 1;
      int arrowHeight = iconHeight + 16;

      addButton(-8, 32, upperTop - 8, getWidth() - 64,
        arrowHeight);
      addButton(-9, 32, lowerTop - 8, getWidth() - 64,
        arrowHeight);
    }

    // 29 and 140 are the row origin and 10 rows of 14 px that handleMenuButtons assumes for -18.
    if (menu == model.playMenu) {
      int rowsHeight = 140;
      int rowsTop = 29;

      addButton(-18, 0, rowsTop, getWidth(), rowsHeight);
    }
    
    if (menu == model.scoreReplyMenu) {
      // scoreReplyMenu splits the lower half as menuState 2 does on the startup screen, but with
      // the scroll codes -8 and -9, which the list branch of handleMenuButtons turns into 1 and 2.
      addButton(-8, 0, getHeight() / 2, getWidth(),
          getHeight() / 4);
      addButton(-9, 0, (getHeight() / 2) + (getHeight() / 4),
          getWidth(), (getHeight() - ((getHeight() / 2) +
          (getHeight() / 4))) - 28);
    }

    layoutNavButtons(engine);
  }

  public final void layoutNavButtons(GameCanvas engine) { // bottom-corner soft key buttons
    // Added last by each layout method: -11 goes in the bottom-left corner and -10 in the
    // bottom-right, 32x28 each, and handleTouchInput sends 128 and 64 for them.
    addButton(-11, 0, GameCanvas.screenHeight - 28, 32, 28);
    addButton(-10, GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 28, 32,
      28);
  }

  /**
   * -19 is placed both at the bottom-left corner and over the whole box. -20 and -21 are the top
   * and bottom 18 px of the highlighted range. The overlay stays active until a -19 press in
   * handleTouchInput.
   */
  protected final void showOverlay(int x, int y, int width, int height,
      int highlightY, int highlightHeight) {
    // Overlay buttons go through addOverlayButton, and this method makes no resetButtons call. The
    // corner -19 takes the same spot as the -11 soft key. For example, highlightY 100 and
    // highlightHeight 60 give -20 at y 100 to 118 and -21 at 142 to 160.
    addOverlayButton(-19, 0, getHeight() - 28, 32, 28);
    addOverlayButton(-19, x, y, width, height);
    addOverlayButton(-20, x, highlightY, width, 18);
    addOverlayButton(-21, x, (highlightY + highlightHeight) - 18, width, 18);

    overlayShown = true;
  }
}
