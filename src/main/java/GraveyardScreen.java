/**
 * Runs a turn-based board game on a 176 by 208 pixel screen: a story page, map and character
 * choice, the board, and a three-letter name entry after a high score. The field screen picks the
 * page; on the board, state and subState pick the step of the current turn. update advances these
 * steps once per frame from frame counters, keyPressed and keyReleased move them on the player's
 * input, and paint draws whatever they select. Unit 0 is steered by keys and units 1 to 3 decide
 * in update's state 9, while advanceTurn hands the turn on and catches a negative balance.
 */
public final class GraveyardScreen implements GameScreen {
   /**
    * Receives mode and state changes: mode 1 with state 6 when pausing or on the soft key that
    * pauses, state 3 to leave for the menu, and mode 2 is put back to 0 in enter.
    */
   private GameScreen2 host;
   /**
    * Supplies the glyph tables for the fonts, stageLevel (how many maps are unlocked), the save
    * and load calls, the score and the high-score list.
    */
   private SaveData settings;
   /**
    * Four units; index 0 is the player and 1 to 3 are computer opponents. The array is created
    * when the character is confirmed, replaced by loadCharacters in continueGame, and refilled
    * slot by slot in startLevel.
    */
   public Unit[] units;
   /**
    * Index into units of the unit whose turn it is, kept in 0 to 3; advanceTurn steps past units
    * with pose 1, which marks a unit that is out of the game.
    */
   public int activeUnit;
   /**
    * Pixel offset of the board while a unit walks. Each half step in state 7 changes it by 11, and
    * drawBoard subtracts it from the view origin so the board slides smoothly between whole-cell
    * positions of viewCol and viewRow.
    */
   private int scrollDx = 0;
   private int scrollDy = 0;
   /**
    * Cursor position on screen in pixels. Whole cell moves keep it on multiples of 22; a held key
    * moves it in 4 pixel steps, and keyReleased snaps it back to the grid. It stays within 0 to
    * 154 across and 0 to 176 down.
    */
   private int cursorX = 0;
   private int cursorY = 0;
   /**
    * Board scroll in whole cells; the top-left board pixel on screen is viewCol * 22, viewRow *
    * 22. viewCol is kept in 0 to 8 and viewRow in 0 to 7 by clampScroll and by the walk in state
    * 7.
    */
   private int viewRow = 0;
   private int viewCol = 0;
   /**
    * Frame counters for the dice roll in state 1, subState 0: moveTimer measures the whole roll,
    * moveSubTimer paces each change of the shown faces.
    */
   private int moveTimer;
   private int moveSubTimer;
   /**
    * The two dice values that decide the move. The player's come from 1 + randomInt(6) when
    * choosing the roll action; a computer's from 1 + randomInt(5) in state 9.
    */
   private int stepA;
   private int stepB;
   /**
    * Faces drawn while the dice spin. They count up and wrap from 6 to 1 during the first frames
    * of the roll, then are set to stepA and stepB.
    */
   private int diceA = 2;
   private int diceB = 4;
   private CardEffect eventHandler;
   public LevelMap map;
   /**
    * On the character page, the highlighted character 0 to 5, laid out as two rows of three;
    * confirming makes it units[0].type, and the opponents are drawn to differ from it.
    */
   private int selectedLevel = 0;
   /**
    * On the board, key 49 turns this into the index of the unit the view jumps to; drawTooltip
    * shows the status of units[selectTimer + activeUnit]. Cursor and confirm keys put it back to
    * 0.
    */
   private int selectTimer;
   /**
    * 1 means "no" is highlighted and the purchase or upgrade will not happen; it is forced to 1
    * when diamonds cannot cover the cost.
    */
   private int cannotAfford = 0;
   /**
    * Scroll position of the story page, counted in lines; keyPressed keeps it from going below 0
    * or past the last screenful of lines.
    */
   private int helpScroll = 0;
   /**
    * Vertical lift in pixels of the rent figure drawn in state 8; it grows by one on each of the
    * first five frames, so the text floats up five pixels.
    */
   private int effectTimer = 0;
   /**
    * Set when the character is confirmed. From then the character page shows the opponents' picks
    * for 21 frames, ignores keys, and update then switches to the board.
    */
   private boolean started = false;
   /**
    * Set once the active unit has used a magic card this turn. It hatches out the card action for
    * the player, stops a computer from choosing a second card, and advanceTurn clears it when the
    * turn passes.
    */
   private boolean turnPending = false;
   /**
    * Set when landing on the jail cell spends a bail card; the next step out of state 3 then ends
    * the turn through advanceTurn instead of letting the unit roll.
    */
   private boolean bailUsed;
   /**
    * False while a direction key is held on the board. update then repeats the cursor movement
    * each frame after a short delay, and keyReleased sets it back and snaps the cursor to the
    * grid.
    */
   private boolean cursorIdle = true;
   /**
    * drawBackground paints the tiled backdrop only while this is false and then sets it, so the
    * backdrop is drawn once; steps that uncover the board set it back to false to have it painted
    * again.
    */
   private boolean backgroundDrawn = false;
   /**
    * Keeps the same unit playing when advanceTurn runs. A double sets it and card type 7 from a
    * chance box sets it; the next dice roll, a jailed or out unit, or the pause card clear it.
    */
   private boolean extraTurn = false;
   /**
    * Set in state 6 when the game is decided in the player's favour; state 14 then saves the score
    * and moves to state 5.
    */
   private boolean levelCleared = false;
   /**
    * Raised by advanceTurn when the active unit's diamonds are below 0; state 14 then puts that
    * unit out and clears its graves.
    */
   private boolean unitDefeated = false;
   /**
    * Set when a walk wraps past the last path cell, which also pays 200 diamonds; paint shows
    * "+200" above the walking unit until the walk ends.
    */
   private boolean passedStart = false;
   /**
    * The last key pressed on the board idle state; update repeats its cursor movement while the
    * key stays down.
    */
   private int lastKey;
   /**
    * Position in the card list chosen by the player, kept so the card can still be removed after
    * the target picker of subState 2 closes.
    */
   private int chosenCell;
   private int introTimer;
   private int settleTimer;
   private int purchaseTimer;
   private int waitTimer;
   /**
    * Highlighted button of the player's action popup: 0 roll, 1 magic cards, 2 map, 3 sell, 4
    * save, following the labels and the confirm handling.
    */
   private int actionIndex = 0;
   private int phaseTimer;
   private int fadeTimer;
   /**
    * Shared list cursor: the highlighted row relative to listOffset, the index of the first
    * visible row, and the number of entries. The card list, the sale list and the target picker
    * all reuse them, so each exit puts them back to 0.
    */
   private int listIndex = 0;
   private int listOffset = 0;
   private int listCount = 0;
   /**
    * What a computer decided to do in state 9: a card type from chooseCard, or a grave from
    * findCheapestGrave, and -1 when nothing was chosen. The highlight in state 1 walks until it
    * reaches this entry.
    */
   private int pendingAction = -1;
   /**
    * Number of units still in the game, shared across instances. It is set to 4 on a new game or
    * level, recounted from poses in continueGame, and lowered by one for each bankruptcy.
    */
   public static int unitCount = 4;
   /**
    * For a computer's nightmare card, a random pick that state 1, subState 2 turns into a slot
    * among the remaining opponents.
    */
   private int targetUnit;
   /**
    * Which of the three name letters the arrows change, 0 to 2. Each letter holds a character code
    * kept between 65 and 90, so (char) gives A to Z and a new entry starts at AAA.
    */
   private int nameIndex = 0;
   private int letter0 = 65;
   private int letter1 = 65;
   private int letter2 = 65;
   private TextRenderer titleFont;
   private TextRenderer font;
   private TextRenderer smallFont;
   private TextRenderer buttonFont;
   private TextRenderer textFont;
   /**
    * Text wrapped by a font into display lines; it is rewritten by paint for the card, chance and
    * story texts and by update for the fortune notices of state 15.
    */
   private String[] lines;
   /**
    * Top-level page: 0 character choice, 1 map choice, 2 the board, 3 name entry, 4 story. Play
    * starts on the story page, or on the map page when all three maps are unlocked.
    */
   public byte screen = 4;
   /**
    * On the board, the step of the current turn; subState picks the panel within state 1, such as
    * the dice roll, card list, target picker, map, sale list, save notice and action popup.
    */
   public byte state = 0;
   public byte subState = 0;
   /**
    * Map highlighted on the map page, kept between 0 and stageLevel - 1 by the left and right
    * keys.
    */
   private byte mapIndex = 0;

   /**
    * Builds the five fonts from the glyph tables in SaveData. The board is not set up here:
    * keyPressed, startLevel or continueGame create map, units and eventHandler before the board is
    * shown.
    */
   public GraveyardScreen(GameScreen2 g, SaveData d) {
      this.host = g;
      this.settings = d;
      this.titleFont = new TextRenderer((short)21, SaveData.widthsB, (byte)5, SaveData.upperChars);
      this.font = new TextRenderer((short)20, SaveData.widthsA, (byte)11, SaveData.alphaNumChars);
      this.font.setKerning(1);
      this.smallFont = new TextRenderer((short)24, SaveData.widthsC, (byte)9, SaveData.fullChars);
      this.buttonFont = new TextRenderer((short)25, SaveData.widthsD, (byte)7, SaveData.digitChars);
      this.buttonFont.setKerning(1);
      this.textFont = new TextRenderer((short)26, SaveData.widthsE, (byte)8, SaveData.textChars);
      this.textFont.setKerning(-1);
      if (d.stageLevel == 3) {
         this.screen = 1;
      }

   }

   /**
    * Mode 3 resumes the saved game through continueGame; mode 2 is put back to 0.
    */
   public final void enter() {
      switch(this.host.getMode()) {
      case 0:
      default:
         break;
      case 2:
         this.host.setMode((byte)0);
         break;
      case 3:
         this.continueGame();
      }

   }

   /**
    * Puts the host into mode 1 and state 6, the same pair the pause soft key uses on the board.
    */
   public final void pause() {
      this.host.setMode((byte)1);
      this.host.setState((byte)6);
   }

   public final void resume() {
   }

   /**
    * Advances one frame. Only the character page and the board have timed behaviour. Most board
    * states first count frames in a timer and then act, so a computer's choices stay on screen
    * long enough to be seen; many of them stop early when activeUnit is 0 and wait for keyPressed
    * instead.
    */
   public final void update() {
      switch(this.screen) {
      case 0:
         // introTimer must pass 20, so the board appears on the 21st frame after confirming, with
         // the player active and the view centred on the player's unit.
         if (this.started) {
            ++this.introTimer;
            if (this.introTimer > 20) {
               this.introTimer = 0;
               this.started = false;
               this.activeUnit = 0;
               this.clampScroll(this.activeUnit);
               this.syncView(this.activeUnit);
               this.screen = 2;
               this.state = 0;
            }
         }
         break;
      case 2:
         // All four units animate every frame, including those that are out or jailed.
         for(int i = 0; i < 4; ++i) {
            this.units[i].updateAnimation();
         }

         switch(this.state) {
         // State 0 is the player's idle turn. A jailed player is moved to the jail notice of state
         // 16 after three frames so the turn can pass.
         case 0:
            if (this.units[this.activeUnit].getPose() == 2) {
               ++this.phaseTimer;
               if (this.phaseTimer > 2) {
                  this.state = 16;
                  this.phaseTimer = 0;
               }
            } else if (!this.cursorIdle) {
               ++this.phaseTimer;
               if (this.phaseTimer > 3) {
                  // key held down: keep scrolling the cursor
                  switch(this.lastKey) {
                  case -4:
                  case 54:
                     // Moving right, the cursor moves freely until 110 pixels; beyond that the
                     // view scrolls one whole cell per frame until viewCol reaches 8, and only
                     // then does the cursor go on to 154. With cursorX 110 and viewCol 3, the next
                     // frame gives viewCol 4 and the cursor stays put.
                     if (this.cursorX < 110 || this.viewCol >= 8) {
                        if (this.cursorX < 154) {
                           this.cursorX += 4;
                        }
                     } else {
                        ++this.viewCol;
                     }
                     break;
                  case -3:
                  case 52:
                     // Moving left mirrors this around 44 pixels: the view scrolls back while
                     // viewCol is above 0, and the cursor then moves down to 0. Up and down below
                     // work the same way with 164 and 44 as the thresholds.
                     if (this.cursorX > 44 || this.viewCol <= 0) {
                        if (this.cursorX > 0) {
                           this.cursorX -= 4;
                        }
                     } else {
                        --this.viewCol;
                     }
                     break;
                  case -2:
                  case 56:
                     if (this.viewRow >= 7 || this.cursorY < 164) {
                        if (this.cursorY < 176) {
                           this.cursorY += 4;
                        }
                     } else {
                        ++this.viewRow;
                     }
                     break;
                  case -1:
                  case 50:
                     if (this.viewRow <= 0 || this.cursorY > 44) {
                        if (this.cursorY > 0) {
                           this.cursorY -= 4;
                        }
                     } else {
                        --this.viewRow;
                     }
                  }
               }
            }
            break;
         case 1:
            switch(this.subState) {
            // The roll takes eleven frames: the faces spin during the first five, frames six to
            // ten show the real values, and the eleventh computes the destination and starts the
            // walk.
            case 0:
               ++this.moveTimer;
               ++this.moveSubTimer;
               if (this.moveTimer > 10) {
                  this.moveTimer = 0;
                  this.moveSubTimer = 0;
                  // a double grants another turn
                  if (!this.extraTurn && this.stepA == this.stepB) {
                     this.extraTurn = true;
                  } else if (this.extraTurn) {
                     this.extraTurn = false;
                  }

                  // destination receives the target index, wrapped around the path. With 40 cells,
                  // index 38 and a roll of 3 + 4 give 45 % 40 = 5.
                  if (this.units[this.activeUnit].index + this.stepA + this.stepB >= this.map.cells.length) {
                     this.units[this.activeUnit].destination = (this.units[this.activeUnit].index + this.stepA + this.stepB) % this.map.cells.length;
                  } else {
                     this.units[this.activeUnit].destination = this.units[this.activeUnit].index + this.stepA + this.stepB;
                  }

                  this.state = 7;
                  this.backgroundDrawn = false;
               } else if (this.moveTimer > 5 && this.moveTimer <= 10) {
                  this.diceA = this.stepA;
                  this.diceB = this.stepB;
               } else if (this.moveSubTimer > 0) {
                  ++this.diceA;
                  ++this.diceB;
                  if (this.diceA > 6) {
                     this.diceA = 1;
                  }

                  if (this.diceB > 6) {
                     this.diceB = 1;
                  }

                  this.moveSubTimer = 0;
               }
               break;
            case 1:
               // Card choice for the player happens in keyPressed; here only a computer's choice
               // is played out.
               if (this.activeUnit == 0) {
                  break;
               }

               // The highlight moves one row per frame until findCard at the highlighted position
               // returns the chosen card type, then holds for four more frames before the card is
               // used.
               if (this.pendingAction == this.units[this.activeUnit].findCard(this.listIndex + this.listOffset)) {
                  ++this.phaseTimer;
                  if (this.phaseTimer > 3) {
                     this.turnPending = true;
                     // Card type 2 needs a target. A draw at or above activeUnit is shifted up by
                     // one so the active unit is skipped: with activeUnit 2, a draw of 2 gives
                     // unit 3. Draws repeat while the target is under misfortune (fortune 1 or 4),
                     // jailed (pose 2) or out (pose 1).
                     if (this.units[this.activeUnit].findCard(this.listIndex + this.listOffset) == 2) {
                        int target;
                        do {
                           this.targetUnit = GameScreen3.randomInt(3);
                           if (this.targetUnit >= this.activeUnit) {
                              target = this.targetUnit + 1;
                           } else {
                              target = this.targetUnit;
                           }
                        } while(this.units[target].getFortune() == 1 || this.units[target].getFortune() == 4 || this.units[target].getPose() == 2 || this.units[target].getPose() == 1);

                        // The target picker of subState 2 then animates the highlight to that
                        // opponent.
                        this.subState = 2;
                     } else {
                        this.eventHandler.applyMagicCard((byte)this.units[this.activeUnit].findCard(this.listIndex + this.listOffset), this);
                        // applyMagicCard may itself start a walk (state 7). Only otherwise is the
                        // outcome shown in state 3.
                        if (this.state != 7) {
                           this.state = 3;
                        }
                     }

                     // The card is removed by its list position whether it was applied here or
                     // handed to the picker.
                     this.units[this.activeUnit].removeCard(this.listIndex + this.listOffset);
                     this.phaseTimer = 0;
                     this.listIndex = 0;
                     this.listOffset = 0;
                     this.backgroundDrawn = false;
                  }
               } else {
                  // No match yet: step the highlight down. It stops at row 4 and scrolls the list
                  // while rows remain below, then steps back if it passed the last entry.
                  ++this.listIndex;
                  if (this.listIndex > 4) {
                     this.listIndex = 4;
                     if (this.listOffset + 5 < this.listCount) {
                        ++this.listOffset;
                     }
                  }

                  if (this.listIndex > this.listCount - this.listOffset - 1) {
                     --this.listIndex;
                  }
               }
               break;
            // Computer target picker: the highlight advances one slot every four frames until it
            // reaches targetUnit, then the card is applied and the result is shown in state 3.
            case 2:
               if (this.activeUnit == 0) {
                  break;
               }

               ++this.phaseTimer;
               if (this.phaseTimer > 3) {
                  // targetUnit is brought into the range of slots: with unitCount 3 there are two
                  // opponents, so a value of 2 becomes 2 - 1 = 1; with unitCount 4 it stays as it
                  // is.
                  if (this.targetUnit > unitCount - 2) {
                     this.targetUnit -= unitCount - 2;
                  }

                  if (this.listIndex == this.targetUnit) {
                     int count = 0;

                     // Slots number the units that are neither active nor out, in index order,
                     // matching the picker paint; the loop finds the unit index behind the chosen
                     // slot.
                     for(int i = 0; i < 4; ++i) {
                        if (i != this.activeUnit && this.units[i].getPose() != 1) {
                           if (count == this.targetUnit) {
                              this.eventHandler.applyMagicCard((byte)2, this, i);
                              break;
                           }

                           ++count;
                        }
                     }

                     this.listIndex = 0;
                     this.state = 3;
                  } else {
                     ++this.listIndex;
                  }

                  this.phaseTimer = 0;
               }
               break;
            case 4:
               if (this.activeUnit == 0) {
                  break;
               }

               // Computer sale. The highlight walks to the grave returned by findCheapestGrave; the
               // value returned by sellGrave is then added to diamonds.
               if (this.pendingAction == this.units[this.activeUnit].findGrave(this.listIndex + this.listOffset, this.map)) {
                  ++this.phaseTimer;
                  if (this.phaseTimer > 3) {
                     this.units[this.activeUnit].diamonds += this.map.sellGrave(this.units[this.activeUnit], this.listOffset + this.listIndex);
                     this.state = 9;
                     this.phaseTimer = 0;
                     this.listIndex = 0;
                     this.listOffset = 0;
                     this.backgroundDrawn = false;
                  }
               } else {
                  // The sale list shows nine rows here: the highlight stops at row 8 and scrolls
                  // while more graves follow, then steps back past the end.
                  ++this.listIndex;
                  if (this.listIndex > 8) {
                     this.listIndex = 8;
                     if (this.listOffset + 9 < this.listCount) {
                        ++this.listOffset;
                     }
                  }

                  if (this.listIndex > this.listCount - this.listOffset - 1) {
                     --this.listIndex;
                  }
               }
               break;
            // After saving, the notice stays for eleven frames and play returns to the player's
            // idle state.
            case 5:
               ++this.phaseTimer;
               if (this.phaseTimer > 10) {
                  this.state = 0;
                  this.phaseTimer = 0;
               }
            }
            break;
         case 2:
            if (this.activeUnit == 0) {
               break;
            }

            // Computer purchase: after four frames the grave is bought only when cannotAfford is
            // 0, charging baseCostOf for the cell; either way the move ends in state 14.
            ++this.purchaseTimer;
            if (this.purchaseTimer > 3) {
               if (this.cannotAfford == 0) {
                  this.map.owners[this.units[this.activeUnit].index] = this.units[this.activeUnit].type;
                  ++this.units[this.activeUnit].graveCount;
                  this.units[this.activeUnit].diamonds -= this.map.baseCostOf(this.units[this.activeUnit].index);
               }

               this.state = 14;
               this.purchaseTimer = 0;
               this.backgroundDrawn = false;
            }
            break;
         // Result of a computer's card: shown for six frames. A spent bail card ends the turn;
         // otherwise turnPending blocks a second card and the unit goes back to state 9 to sell or
         // roll.
         case 3:
            if (this.activeUnit == 0) {
               break;
            }

            ++this.phaseTimer;
            if (this.phaseTimer > 5) {
               this.phaseTimer = 0;
               if (this.activeUnit == 0) {
                  this.state = 0;
               } else {
                  this.state = 9;
               }

               if (this.bailUsed) {
                  this.bailUsed = false;
                  this.advanceTurn();
               } else if (!this.turnPending) {
                  this.turnPending = true;
               }
            }
            break;
         case 4:
            // The chance box shows closed for ten frames, then the card text. A computer moves on
            // after 51 frames; the player moves on with any key after ten frames.
            ++this.waitTimer;
            if (this.activeUnit != 0 && this.waitTimer > 50) {
               this.state = 14;
               this.clampScroll(this.activeUnit);
               this.backgroundDrawn = false;
               this.waitTimer = 0;
            }
            break;
         case 5:
            break;
         case 6:
            if (this.activeUnit == 0) {
               break;
            }

            // After eleven frames of the bankruptcy notice the game is either won or the turn
            // passes.
            ++this.phaseTimer;
            if (this.phaseTimer > 10) {
               // The level is over when only one unit remains, or when the player is still in and
               // all three opponents are out. The player's own bankruptcy never sets levelCleared;
               // state 6 then waits for a key that leads to host state 3.
               if (unitCount == 1 || this.units[0].getPose() != 1 && this.units[1].getPose() == 1 && this.units[2].getPose() == 1 && this.units[3].getPose() == 1) {
                  this.levelCleared = true;
               }

               if (this.levelCleared) {
                  this.activeUnit = 0;
                  this.clampScroll(this.activeUnit);
                  this.syncView(this.activeUnit);
                  this.state = 14;
               } else {
                  this.advanceTurn();
               }

               this.phaseTimer = 0;
               this.backgroundDrawn = false;
            }
            break;
         case 7:
            // walk one half cell at a time towards the target cell
            if (this.units[this.activeUnit].index != this.units[this.activeUnit].destination) {
               // The target cell's pixel position comes from map.cells[next]: x = cell %
               // map.columns * 22 and y = cell / map.rows * 22. With both equal to 10, cell 23
               // sits at x 66, y 44. The unit moves 11 px per frame, horizontally first,
               // then vertically.
               int next = this.units[this.activeUnit].index + 1;
               // The path is a loop: the step after the last cell is cell 0.
               if (next >= this.map.cells.length) {
                  next = 0;
               }

               if (this.units[this.activeUnit].x != this.map.cells[next] % this.map.columns * 22) {
                  if (this.units[this.activeUnit].x > this.map.cells[next] % this.map.columns * 22) {
                     this.units[this.activeUnit].setPose((byte)6);
                     this.units[this.activeUnit].x -= 11;
                     // The board scrolls against the walk while the view can still move, so the
                     // unit keeps its screen place; at the edge of the view the offset stays and
                     // the unit itself moves across the screen.
                     if (this.viewCol > 0) {
                        this.scrollDx += 11;
                     }
                  } else {
                     this.units[this.activeUnit].setPose((byte)5);
                     this.units[this.activeUnit].x += 11;
                     if (this.viewCol < 8) {
                        this.scrollDx -= 11;
                     }
                  }
               } else if (this.units[this.activeUnit].y != this.map.cells[next] / this.map.rows * 22) {
                  if (this.units[this.activeUnit].y > this.map.cells[next] / this.map.rows * 22) {
                     this.units[this.activeUnit].setPose((byte)3);
                     this.units[this.activeUnit].y -= 11;
                     if (this.viewRow > 0) {
                        this.scrollDy += 11;
                     }
                  } else {
                     this.units[this.activeUnit].setPose((byte)4);
                     this.units[this.activeUnit].y += 11;
                     if (this.viewRow < 7) {
                        this.scrollDy -= 11;
                     }
                  }
               } else {
                  // The target cell is reached: index advances. Wrapping from the last cell to 0
                  // counts as passing the start and pays 200 diamonds.
                  ++this.units[this.activeUnit].index;
                  if (this.units[this.activeUnit].index >= this.map.cells.length) {
                     this.units[this.activeUnit].index = 0;
                     this.units[this.activeUnit].diamonds += 200;
                     this.passedStart = true;
                  }

                  // Two half steps of 11 make 22, one whole cell, which is folded into the view.
                  // Walking right with viewCol 3 gives scrollDx -11, then -22, so viewCol becomes
                  // 4 and the offset is cleared.
                  if (this.scrollDx == 22) {
                     --this.viewCol;
                  } else if (this.scrollDx == -22) {
                     ++this.viewCol;
                  }

                  if (this.scrollDy == 22) {
                     --this.viewRow;
                  } else if (this.scrollDy == -22) {
                     ++this.viewRow;
                  }

                  // Clamp the view to the scroll range; the offsets are then reset even when the
                  // walk did not scroll.
                  if (this.viewCol < 0) {
                     this.viewCol = 0;
                  } else if (this.viewCol > 8) {
                     this.viewCol = 8;
                  }

                  if (this.viewRow < 0) {
                     this.viewRow = 0;
                  } else if (this.viewRow > 7) {
                     this.viewRow = 7;
                  }

                  this.scrollDx = 0;
                  this.scrollDy = 0;
               }
               break;
            }

            // Arrived: index equals the destination. The view recentres on the unit,
            // and the landing cell is resolved through map.cellAction.
            this.clampScroll(this.activeUnit);
            this.syncView(this.activeUnit);
            // The "+200" label lasts only while walking, so the flag is dropped on arrival.
            if (this.passedStart) {
               this.passedStart = false;
            }

            this.units[this.activeUnit].setPose((byte)0);
            // cellAction codes handled here are 2 buy, 4 chance box, 8 rent, 10 jail, 11 upgrade,
            // and 12 and 13 luck changes. Fortunes 2 and 3 act as good luck: free grave, free
            // upgrade, no rent, no jail. Fortunes 1 and 4 act as misfortune: no buying or
            // upgrading, and rent is doubled in state 8.
            switch(this.map.cellAction(this.units[this.activeUnit].type, this.units[this.activeUnit].index)) {
            case 2:
               switch(this.units[this.activeUnit].getFortune()) {
               // Normal fortune opens the purchase dialog of state 2 and works out whether the
               // cost can be met.
               case 0:
                  this.state = 2;
                  // cannotAfford is both the rule and the highlighted button. A value of 1 selects
                  // "no" and blocks the purchase. Ending at exactly 0 diamonds is allowed; only a
                  // negative result is refused.
                  if (this.units[this.activeUnit].diamonds - this.map.baseCostOf(this.units[this.activeUnit].index) < 0) {
                     this.cannotAfford = 1;
                  } else {
                     this.cannotAfford = 0;
                  }
                  break;
               // Misfortune forbids the purchase. Only the player gets a notice in state 15; a
               // computer keeps state 7, which the end of this step turns into 14.
               case 1:
               case 4:
                  if (this.activeUnit == 0) {
                     this.lines = this.textFont.wrapText("厄运之神\n禁止购买\n墓地".toCharArray(), 90);
                     this.state = 15;
                  }
                  break;
               case 2:
               case 3:
                  // Good luck takes the grave for free: owner and graveCount change, but diamonds
                  // are untouched.
                  this.map.owners[this.units[this.activeUnit].index] = this.units[this.activeUnit].type;
                  ++this.units[this.activeUnit].graveCount;
                  if (this.activeUnit == 0) {
                     this.lines = this.textFont.wrapText("幸运之神\n免费购买\n墓地".toCharArray(), 90);
                     this.state = 15;
                  } else {
                     this.state = 14;
                  }
               }
               break;
            // The card drawn depends on the unit's fortune; applyChanceCard acts on the active
            // unit and the map, and state 4 then shows the box.
            case 4:
               this.eventHandler.applyChanceCard(this.eventHandler.drawChanceCard(this.units[this.activeUnit].getFortune()), this.units[this.activeUnit], this.activeUnit, this.map);
               // Card type 7 keeps the same unit for another turn through extraTurn, just like a
               // double.
               if (this.eventHandler.chanceCard == 7) {
                  this.extraTurn = true;
               }

               this.state = 4;
               break;
            // Anyone without good luck pays rent in state 8. A lucky player sees a notice; a lucky
            // computer just ends the move.
            case 8:
               if (this.units[this.activeUnit].getFortune() != 2 && this.units[this.activeUnit].getFortune() != 3) {
                  this.state = 8;
               } else if (this.activeUnit == 0) {
                  this.lines = this.textFont.wrapText("幸运之神\n免付租金".toCharArray(), 90);
                  this.state = 15;
               }
               break;
            case 10:
               if (this.units[this.activeUnit].getFortune() != 2 && this.units[this.activeUnit].getFortune() != 3) {
                  this.bailUsed = false;

                  // a bail card (7) is used up instead of going to jail
                  for(int i = 0; i < this.units[this.activeUnit].cards.size(); ++i) {
                     // Cards are stored as objects whose string form is the card number, so each
                     // is parsed before comparison.
                     if (Integer.parseInt(this.units[this.activeUnit].cards.elementAt(i).toString()) == 7) {
                        this.bailUsed = true;
                        this.eventHandler.applyMagicCard((byte)7, this);
                        this.units[this.activeUnit].cards.removeElementAt(i);
                        break;
                     }
                  }

                  if (this.bailUsed) {
                     this.state = 3;
                  } else {
                     // Pose 2 marks the unit as jailed; the turn loop and drawing both check it,
                     // and drawBoard draws jailed units inside the jail.
                     this.units[this.activeUnit].setPose((byte)2);
                     // Three turns in jail; see advanceTurn. Each unit has its own spot inside the
                     // 44 x 44 jail square at jailX/jailY, so jailed units do not overlap.
                     this.units[this.activeUnit].jailTurns = 3;
                     switch(this.activeUnit) {
                     case 0:
                        this.units[this.activeUnit].x = this.map.jailX + 12;
                        this.units[this.activeUnit].y = this.map.jailY + 22;
                        break;
                     case 1:
                        this.units[this.activeUnit].x = this.map.jailX + 6;
                        this.units[this.activeUnit].y = this.map.jailY + 15;
                        break;
                     case 2:
                        this.units[this.activeUnit].x = this.map.jailX + 14;
                        this.units[this.activeUnit].y = this.map.jailY + 14;
                        break;
                     case 3:
                        this.units[this.activeUnit].x = this.map.jailX + 18;
                        this.units[this.activeUnit].y = this.map.jailY + 16;
                     }

                     // The jail notice of state 10 stays sixteen frames and then advanceTurn
                     // passes the turn; the view is clamped to the unit's new place in the jail.
                     this.state = 10;
                     this.clampScroll(this.activeUnit);
                  }
               } else if (this.activeUnit == 0) {
                  this.lines = this.textFont.wrapText("幸运之神\n免于监禁".toCharArray(), 90);
                  this.state = 15;
               }
               break;
            case 11:
               switch(this.units[this.activeUnit].getFortune()) {
               case 0:
                  // Level 4 is the top level, so a grave there offers no upgrade and the move
                  // simply ends.
                  if (this.map.levels[this.units[this.activeUnit].index] != 4) {
                     this.state = 11;
                     if (this.units[this.activeUnit].diamonds - this.map.levelCostOf(this.units[this.activeUnit].index) < 0) {
                        this.cannotAfford = 1;
                     } else {
                        this.cannotAfford = 0;
                     }
                  } else {
                     this.state = 14;
                  }
                  break;
               case 1:
               case 4:
                  if (this.map.levels[this.units[this.activeUnit].index] != 4 && this.activeUnit == 0) {
                     this.lines = this.textFont.wrapText("厄运之神\n禁止升级\n墓地".toCharArray(), 90);
                     this.state = 15;
                  }
                  break;
               case 2:
               case 3:
                  // Good luck raises the level for free, without going past 4; diamonds are
                  // untouched.
                  if (this.map.levels[this.units[this.activeUnit].index] != 4) {
                     ++this.map.levels[this.units[this.activeUnit].index];
                  }

                  if (this.activeUnit == 0) {
                     this.lines = this.textFont.wrapText("幸运之神\n免费升级\n墓地".toCharArray(), 90);
                     this.state = 15;
                  } else {
                     this.state = 14;
                  }
               }
               break;
            case 12:
               // Luck cell: fortune becomes 3 unless the unit is under misfortune, in which case
               // nothing happens and the move ends in state 14.
               if (this.units[this.activeUnit].getFortune() != 1 && this.units[this.activeUnit].getFortune() != 4) {
                  this.units[this.activeUnit].setFortune((byte)3);
                  // map.luckPickup holds a cell in [0] and a flag in [1]; landing on that cell sets
                  // the flag. map.misfortunePickup works the same way for fortune 4 below.
                  if (this.map.luckPickup[0] == this.map.cells[this.units[this.activeUnit].index]) {
                     this.map.luckPickup[1] = 1;
                  }

                  this.state = 12;
               }
               break;
            case 13:
               if (this.units[this.activeUnit].getFortune() != 2 && this.units[this.activeUnit].getFortune() != 3) {
                  this.units[this.activeUnit].setFortune((byte)4);
                  if (this.map.misfortunePickup[0] == this.map.cells[this.units[this.activeUnit].index]) {
                     this.map.misfortunePickup[1] = 1;
                  }

                  this.state = 13;
               }
               break;
            default:
               break;
            }

            // Any landing that set no state of its own, including the cases that only show
            // something to the player, ends the move here.
            if (this.state == 7) {
               this.state = 14;
            }
            break;
         case 8:
            // Frames one to five lift the floating rent figure; on frame eleven the rent is
            // settled and the turn passes.
            ++this.fadeTimer;
            if (this.fadeTimer < 6) {
               ++this.effectTimer;
            }

            if (this.fadeTimer > 10) {
               this.fadeTimer = 0;
               // Misfortune (fortune 1 or 4) doubles the rent, so a rent of 120 becomes
               // 240. The rent is charged even when it drives diamonds negative; bankruptcy is
               // checked later in advanceTurn.
               int rent;
               if (this.units[this.activeUnit].getFortune() != 1 && this.units[this.activeUnit].getFortune() != 4) {
                  rent = this.map.rentOf(this.units[this.activeUnit].index);
               } else {
                  rent = this.map.rentOf(this.units[this.activeUnit].index) * 2;
               }

               // a jailed owner collects nothing
               for(int i = 0; i < 4; ++i) {
                  if (this.units[i].type == this.map.owners[this.units[this.activeUnit].index] && this.units[i].getPose() == 2) {
                     rent = 0;
                     break;
                  }
               }

               this.units[this.activeUnit].diamonds -= rent;

               // The rent goes to the first other unit whose type owns the cell. If the owner is
               // jailed the rent is already 0, so nothing changes hands.
               for(int i = 0; i < 4; ++i) {
                  if (i != this.activeUnit && this.map.owners[this.units[this.activeUnit].index] == this.units[i].type) {
                     this.units[i].diamonds += rent;
                     break;
                  }
               }

               this.backgroundDrawn = false;
               this.effectTimer = 0;
               this.advanceTurn();
            }
            break;
         // Computer decision, every 3 frames. A jailed unit goes to state 16. Otherwise the unit
         // plays a card if chooseCard returns one and none was used this turn. Failing that, it
         // sells a grave when diamonds are under 300 and findCheapestGrave finds one. Failing that,
         // it rolls two dice of 1 + randomInt(5) each.
         case 9:
            this.clampScroll(this.activeUnit);
            this.syncView(this.activeUnit);
            ++this.settleTimer;
            if (this.settleTimer > 2) {
               // A jailed computer skips straight to the jail notice of state 16.
               if (this.units[this.activeUnit].getPose() != 2) {
                  this.listIndex = 0;
                  this.listOffset = 0;
                  this.pendingAction = this.units[this.activeUnit].chooseCard(this.map);
                  // chooseCard picks a card for this map; it is played only if no card was used
                  // yet this turn.
                  if (this.pendingAction != -1 && !this.turnPending) {
                     boolean hasTarget = false;
                     // A nightmare card needs an opponent that is free of misfortune and has pose
                     // 0. Without one the card is dropped for this turn by setting turnPending, so
                     // three frames later the unit sells or rolls instead.
                     if (this.pendingAction == 2) {
                        for(int i = 0; i < 4; ++i) {
                           if (this.activeUnit != i && this.units[i].getFortune() != 1 && this.units[i].getFortune() != 4 && this.units[i].getPose() == 0) {
                              hasTarget = true;
                           }
                        }
                     }

                     // listCount sizes the card list the highlight walks through in subState 1.
                     if (!hasTarget && this.pendingAction == 2) {
                        this.turnPending = true;
                     } else {
                        this.listCount = this.units[this.activeUnit].countCards();
                        this.state = 1;
                        this.subState = 1;
                     }
                  } else if (this.units[this.activeUnit].diamonds < 300 && this.units[this.activeUnit].findCheapestGrave(this.map) != -1) {
                     this.pendingAction = this.units[this.activeUnit].findCheapestGrave(this.map);
                     this.listCount = this.units[this.activeUnit].graveCount;
                     this.state = 1;
                     this.subState = 4;
                  } else {
                     // Computer dice run from 1 to 5 each, so a computer moves between 2 and 10
                     // cells.
                     this.stepA = GameScreen3.randomInt(5) + 1;
                     this.stepB = GameScreen3.randomInt(5) + 1;
                     this.state = 1;
                     this.subState = 0;
                  }
               } else {
                  this.state = 16;
               }

               this.settleTimer = 0;
            }
            break;
         // Jail, fortune and jailed notices stay sixteen frames before the turn passes.
         case 10:
         case 15:
         case 16:
            ++this.phaseTimer;
            if (this.phaseTimer > 15) {
               this.phaseTimer = 0;
               this.advanceTurn();
            }
            break;
         case 11:
            if (this.activeUnit == 0) {
               break;
            }

            ++this.purchaseTimer;
            // Computer upgrade: after eleven frames the level goes up only when cannotAfford is 0,
            // charging levelCostOf before the level changes.
            if (this.purchaseTimer > 10) {
               if (this.cannotAfford == 0) {
                  this.units[this.activeUnit].diamonds -= this.map.levelCostOf(this.units[this.activeUnit].index);
                  ++this.map.levels[this.units[this.activeUnit].index];
               }

               this.state = 14;
               this.purchaseTimer = 0;
               this.backgroundDrawn = false;
            }
            break;
         // The five-turn luck or misfortune notice stays 51 frames for a computer; the player
         // closes it with a key.
         case 12:
         case 13:
            if (this.activeUnit == 0) {
               break;
            }

            ++this.phaseTimer;
            if (this.phaseTimer > 50) {
               this.phaseTimer = 0;
               this.advanceTurn();
            }
            break;
         // End of a move. levelCleared leads to the level-cleared state. A bankruptcy flagged by
         // advanceTurn is carried out here. Otherwise the turn passes.
         case 14:
            ++this.settleTimer;
            if (this.settleTimer > 2) {
               if (this.levelCleared) {
                  this.levelCleared = false;
                  // The player's diamonds at the end of the level become the score.
                  this.settings.setScore(this.units[0].diamonds);
                  this.state = 5;
               } else if (this.unitDefeated) {
                  // bankrupt: the unit leaves and its graves become free
                  if (this.units[this.activeUnit].getFortune() == 4) {
                     this.map.moveMisfortunePickup();
                  }

                  // Pose 1 puts the unit out; advanceTurn and drawing skip it from now on.
                  this.units[this.activeUnit].setPose((byte)1);
                  this.units[this.activeUnit].graveCount = 0;
                  --unitCount;

                  // Each grave owned by the bankrupt unit is freed and put back to level 1, so
                  // other units can buy it again.
                  for(int i = 0; i < this.map.owners.length; ++i) {
                     if (this.map.owners[i] == this.units[this.activeUnit].type) {
                        this.map.owners[i] = -1;
                        this.map.levels[i] = 1;
                     }
                  }

                  this.unitDefeated = false;
                  if (this.activeUnit == 0) {
                  }

                  this.state = 6;
               } else {
                  this.advanceTurn();
               }

               this.settleTimer = 0;
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Ends the current unit's turn and picks the next one. A negative balance is checked first: it
    * sends play to state 14 for bankruptcy, and the turn does not pass. A balance of exactly 0 is
    * not bankrupt. While extraTurn is set, the same unit plays again, so the jail, fortuneTurns and
    * turnPending bookkeeping below runs only when the turn really changes hands.
    */
   public final void advanceTurn() {
      // A jailed or out unit cannot keep a bonus turn.
      if ((this.units[this.activeUnit].getPose() == 2 || this.units[this.activeUnit].getPose() == 1) && this.extraTurn) {
         this.extraTurn = false;
      }

      if (this.units[this.activeUnit].diamonds < 0 && this.units[this.activeUnit].getPose() != 1) {
         this.unitDefeated = true;
         this.state = 14;
      } else {
         if (!this.extraTurn) {
            // Step to the next unit, wrapping from 3 to 0, and keep stepping past units that are
            // out.
            do {
               ++this.activeUnit;
               if (this.activeUnit < 0) {
                  this.activeUnit = 3;
               } else if (this.activeUnit > 3) {
                  this.activeUnit = 0;
               }
            } while(this.units[this.activeUnit].getPose() == 1);

            // Jail countdown. Jailing sets jailTurns to 3, and each time the jailed unit comes up
            // the count drops by one and the turn is spent in state 16. When the unit comes up with
            // jailTurns already 0, it is freed to the home cell and plays. So a jailed unit misses
            // three turns, and the notice shows 3, 2, 1.
            if (this.units[this.activeUnit].jailTurns != 0 && this.units[this.activeUnit].getPose() == 2) {
               --this.units[this.activeUnit].jailTurns;
            } else if (this.units[this.activeUnit].jailTurns == 0 && this.units[this.activeUnit].getPose() == 2) {
               this.units[this.activeUnit].setPose((byte)0);
               // A freed unit leaves jail onto the map's exit cell, with its index set to match
               // its new position.
               this.units[this.activeUnit].x = this.map.exitX;
               this.units[this.activeUnit].y = this.map.exitY;
               this.units[this.activeUnit].index = this.map.exitIndex;
            }

            // Luck or misfortune (fortune other than 0) lasts while fortuneTurns counts down. The
            // state returns to 0 on the first turn that starts with fortuneTurns already 0.
            if (this.units[this.activeUnit].getFortune() != 0 && this.units[this.activeUnit].fortuneTurns != 0) {
               --this.units[this.activeUnit].fortuneTurns;
            } else if (this.units[this.activeUnit].fortuneTurns == 0 && this.units[this.activeUnit].getFortune() != 0) {
               this.units[this.activeUnit].setFortune((byte)0);
            }

            // The new turn starts with card use allowed again.
            if (this.turnPending) {
               this.turnPending = false;
            }
         }

         // The player gets the idle state with the view centred on the player's unit; a computer
         // goes to the decision step of state 9.
         if (this.activeUnit == 0) {
            this.state = 0;
            this.clampScroll(this.activeUnit);
            this.syncView(this.activeUnit);
         } else {
            this.state = 9;
         }

      }
   }

   /**
    * Puts the cursor on unit h's screen position for the current view: with x 132 and viewCol 2,
    * cursorX becomes 132 - 44 = 88. Units that are out leave the cursor where it is. Call after
    * clampScroll, since it reads the view.
    */
   public final void syncView(int h) {
      if (this.units[h].getPose() != 1) {
         this.cursorX = this.units[h].x - this.viewCol * 22;
         this.cursorY = this.units[h].y - this.viewRow * 22;
      }
   }

   /**
    * Chooses the view so unit h sits near the screen centre of 88 by 104, rounding down to whole
    * cells. With x 242, viewCol is (242 - 88) / 22 = 7; with x 300 it would be 9 and is clamped to
    * 8. Positions near the top-left give 0.
    */
   public final void clampScroll(int h) {
      if (this.units[h].x - 88 > 0) {
         this.viewCol = (this.units[h].x - 88) / 22;
         if (this.viewCol > 8) {
            this.viewCol = 8;
         }
      } else {
         this.viewCol = 0;
      }

      if (this.units[h].y - 104 > 0) {
         this.viewRow = (this.units[h].y - 104) / 22;
         if (this.viewRow > 7) {
            this.viewRow = 7;
         }
      } else {
         this.viewRow = 0;
      }

   }

   /**
    * Writes grave owners, grave levels, units, the two fortune pickups and the stage into
    * settings, then saveStage commits them; continueGame reads the same parts back.
    */
   public final void saveProgress() {
      this.settings.saveLandOwner(this.map.owners);
      this.settings.saveLandLevel(this.map.levels);
      this.settings.saveCharacters(this.units);
      this.settings.saveElfs(this.map.luckPickup, this.map.misfortunePickup);
      this.settings.setStage((byte)this.map.level);
      this.settings.saveStage();
   }

   /**
    * Rebuilds a saved game: the map for the saved stage first, then the saved levels and owners in
    * place of the map's own, then the pickups, a new CardEffect and the units. The player always
    * resumes on the idle state with the view on unit 0.
    */
   public final void continueGame() {
      this.map = new LevelMap(this.settings.getStage());
      this.settings.loadLandOwner();
      this.settings.loadLandLevel();
      this.map.levels = this.settings.landLevelData;
      this.map.owners = this.settings.landOwnerData;
      this.settings.loadElfs(this.map.luckPickup, this.map.misfortunePickup);
      this.eventHandler = new CardEffect();
      this.units = this.settings.loadCharacters(this.map);
      // unitCount is recounted from the loaded units, since only those without pose 1 are still
      // playing.
      unitCount = 0;

      for(int i = 0; i < 4; ++i) {
         if (this.units[i].getPose() != 1) {
            ++unitCount;
         }
      }

      this.activeUnit = 0;
      this.clampScroll(this.activeUnit);
      this.syncView(this.activeUnit);
      this.screen = 2;
      this.state = 0;
   }

   /**
    * Starts the next level: LevelMap gets level + 1, the current map's level plus one, and each
    * unit is rebuilt on the new map with the same character type. All four units return, so
    * unitCount is back to 4.
    */
   public final void startLevel(int level, Unit[] previous) {
      this.map = new LevelMap(level + 1);
      int i = 0;

      while(true) {
         if (i >= 4) {
            unitCount = 4;
            this.activeUnit = 0;
            this.clampScroll(this.activeUnit);
            this.syncView(this.activeUnit);
            this.screen = 2;
            this.state = 0;
            return;
         }

         // previous may be this.units itself; only the type is read from each slot before that
         // slot is replaced.
         this.units[i] = new Unit(previous[i].type, this.map);
         ++i;
      }
   }

   private void exitToMenu() {
      this.host.setState((byte)3);
   }

   /**
    * Draws the soft-key labels: leftLabel centred at x 22 in the bottom-left button, rightLabel at
    * x 150 in the bottom-right one; the right label comes first in the parameters. A null label
    * draws neither its button nor its text.
    */
   public void drawButtons(SpriteRenderer g, String rightLabel, String leftLabel) {
      g.setClip(0, 193, 45, 15);
      if (leftLabel != null) {
         g.drawImage(18, 0, 193);
         // The baseline is 208 minus the font spacing minus 15 pixels, placing the text inside the
         // 15 pixel high button strip at the bottom.
         this.titleFont.drawCentered(g, 22 - this.titleFont.measureString(leftLabel) / 2, 208 - this.titleFont.getSpacing() - 2 - 5 - 8, leftLabel);
      }

      if (rightLabel != null) {
         g.drawFrame(18, 131, 193, 45, 15, 0, 0, 1);
         this.titleFont.drawCentered(g, 150 - this.titleFont.measureString(rightLabel) / 2, 208 - this.titleFont.getSpacing() - 2 - 5 - 8, rightLabel);
      }

   }

   public final void paint(SpriteRenderer g) {
      MusicPlayer.play();
      switch(this.screen) {
      // Character page: six portraits in two rows of three with a coloured bar under each, the
      // name of the highlighted character, and a frame and marker on the highlighted one.
      case 0:
         this.drawSky(g);
         g.setClip(0, 0, 176, 19);
         g.drawImage(16, 0, -40);
         g.setClip(0, 193, 45, 15);
         g.drawImage(18, 0, 193);
         g.drawFrame(18, 131, 193, 45, 15, 0, 0, 1);
         this.font.drawCentered(g, 88 - this.font.measureString("选择角色") / 2, 4, "选择角色");
         this.drawButtons(g, "返回", "选择");
         g.setClip(25, 49, 22, 22);
         g.drawImage(12, 25, 49);
         g.setClip(76, 49, 22, 22);
         g.drawImage(12, 54, 49);
         g.setClip(125, 49, 22, 22);
         g.drawImage(12, 81, 49);
         g.setClip(25, 108, 22, 22);
         g.drawImage(12, -41, 108);
         g.setClip(76, 108, 22, 22);
         g.drawImage(12, -12, 108);
         g.setClip(125, 108, 22, 22);
         g.drawImage(12, 15, 108);
         g.setClip(0, 0, 176, 208);
         g.setColor(255, 0, 0);
         g.fillRect(16, 72, 41, 14);
         g.setColor(255, 255, 0);
         g.fillRect(66, 72, 41, 14);
         g.setColor(102, 0, 255);
         g.fillRect(116, 72, 41, 14);
         g.setColor(0, 255, 0);
         g.fillRect(16, 130, 41, 14);
         g.setColor(161, 218, 218);
         g.fillRect(66, 130, 41, 14);
         g.setColor(101, 101, 101);
         g.fillRect(116, 130, 41, 14);
         g.setColor(55, 82, 127);
         g.fillRoundRect(18, 149, 139, 34, 2, 2);
         g.setColor(255, 255, 199);
         g.fillRoundRect(19, 150, 137, 32, 2, 2);
         g.setColor(255, 225, 40);
         g.fillRoundRect(20, 151, 135, 30, 2, 2);
         g.setColor(77, 182, 168);
         g.drawRect(21, 152, 132, 27);
         g.setColor(255, 255, 255);
         switch(this.selectedLevel) {
         case 0:
            this.font.drawAligned(g, 88, 162, "莉莉", (byte)1);
            break;
         case 1:
            this.font.drawAligned(g, 88, 162, "凯特", (byte)1);
            break;
         case 2:
            this.font.drawAligned(g, 88, 162, "丹尼", (byte)1);
            break;
         case 3:
            this.font.drawAligned(g, 88, 162, "阿库", (byte)1);
            break;
         case 4:
            this.font.drawAligned(g, 88, 162, "罗尼", (byte)1);
            break;
         case 5:
            this.font.drawAligned(g, 88, 162, "阿瞬", (byte)1);
         }

         if (this.selectedLevel < 3) {
            // 176 * (15 + n * 50) / 176 equals 15 + n * 50, so the three columns start at x 15, 65
            // and 115; the top row's frame is at y 44 and the bottom row's at y 102.
            g.drawRect(176 * (15 + this.selectedLevel * 50) / 176, 44, 42, 42);
            g.setClip(176 * (15 + this.selectedLevel * 50) / 176 + 11, 32, 30, 12);
            g.drawImage(13, 176 * (15 + this.selectedLevel * 50) / 176 + 11, 32);
         } else {
            g.drawRect(176 * (15 + (this.selectedLevel - 3) * 50) / 176, 102, 42, 42);
            g.setClip(176 * (15 + (this.selectedLevel - 3) * 50) / 176 + 11, 90, 30, 12);
            g.drawImage(13, 176 * (15 + (this.selectedLevel - 3) * 50) / 176 + 11, 90);
         }

         // Once confirmed, each opponent's portrait is framed too, and the label image is shifted
         // 12 pixels further for each opponent slot.
         if (this.started) {
            g.setClip(0, 0, 176, 208);

            for(int i = 1; i < 4; ++i) {
               g.setColor(255, 255, 255);
               g.setClip(0, 0, 176, 208);
               switch(this.units[i].type) {
               case 0:
               case 1:
               case 2:
                  g.drawRect(176 * (15 + this.units[i].type * 50) / 176, 44, 42, 42);
                  g.setClip(176 * (15 + this.units[i].type * 50) / 176 + 2, 32, 37, 12);
                  g.drawImage(13, 176 * (15 + this.units[i].type * 50) / 176 + 2, 20 - (i - 1) * 12);
                  break;
               case 3:
               case 4:
               case 5:
                  g.drawRect(176 * (15 + (this.units[i].type - 3) * 50) / 176, 102, 42, 42);
                  g.setClip(176 * (15 + (this.units[i].type - 3) * 50) / 176 + 2, 90, 37, 12);
                  g.drawImage(13, 176 * (15 + (this.units[i].type - 3) * 50) / 176 + 2, 78 - (i - 1) * 12);
               }

               g.setClip(0, 0, 176, 208);
            }
         }
         break;
      // Map page: the map picture, the highlighted map's name with a marker on it, and "locked"
      // labels over the maps that stageLevel has not opened yet.
      case 1:
         this.drawSky(g);
         g.setClip(0, 0, 176, 19);
         g.drawImage(16, 0, -40);
         g.setClip(0, 193, 45, 15);
         g.drawImage(18, 0, 193);
         g.drawFrame(18, 131, 193, 45, 15, 0, 0, 1);
         g.setClip(0, 0, 176, 208);
         this.font.drawCentered(g, 88 - this.font.measureString("选择地图") / 2, 4, "选择地图");
         g.drawImage(2, 0, 35);
         g.setColor(55, 82, 127);
         g.fillRoundRect(18, 159, 139, 34, 2, 2);
         g.setColor(255, 255, 199);
         g.fillRoundRect(19, 160, 137, 32, 2, 2);
         g.setColor(255, 225, 40);
         g.fillRoundRect(20, 161, 135, 30, 2, 2);
         g.setColor(77, 182, 168);
         g.drawRect(21, 162, 132, 27);
         switch(this.mapIndex) {
         case 0:
            this.font.drawAligned(g, 88, 171, "废教堂", (byte)1);
            g.setClip(82, 100, 14, 18);
            g.drawImage(13, 45, 83);
            break;
         case 1:
            this.font.drawAligned(g, 88, 171, "掩埋地", (byte)1);
            g.setClip(28, 34, 14, 18);
            g.drawImage(13, -9, 17);
            break;
         case 2:
            this.font.drawAligned(g, 88, 171, "安息室", (byte)1);
            g.setClip(120, 60, 14, 18);
            g.drawImage(13, 83, 43);
         }

         g.setClip(0, 0, 176, 208);
         // stageLevel 1 leaves two maps locked and stageLevel 2 leaves one; at 3 all are open.
         if (this.settings.stageLevel == 1) {
            this.buttonFont.drawCentered(g, 42, 51, "已锁定");
            this.buttonFont.drawCentered(g, 150, 75, "已锁定");
         } else if (this.settings.stageLevel == 2) {
            this.buttonFont.drawCentered(g, 150, 75, "已锁定");
         }

         this.drawButtons(g, "返回", "选择");
         break;
      case 2:
         switch(this.state) {
         case 0:
         case 9:
         case 14:
            // Board view: the board and jail, the cursor, every visible unit that is neither
            // active nor jailed, and then the active unit on top. Jailed units are drawn by
            // drawBoard inside the jail.
            this.drawBoard(g);
            g.drawImage(28, this.cursorX, this.cursorY);

            // Units are drawn only when their 22 by 22 box overlaps the 176 by 208 window at the
            // view origin.
            for(int i = 0; i < 4; ++i) {
               if (LevelMap.intersects(this.units[i].x, this.units[i].y, 22, 22, this.viewCol * 22, this.viewRow * 22, 176, 208) && i != this.activeUnit && this.units[i].getPose() != 2) {
                  this.units[i].draw(g, this.units[i].x - this.viewCol * 22, this.units[i].y - this.viewRow * 22);
               }
            }

            if (this.units[this.activeUnit].getPose() != 2 && LevelMap.intersects(this.units[this.activeUnit].x, this.units[this.activeUnit].y, 22, 22, this.viewCol * 22, this.viewRow * 22, 176, 208)) {
               this.units[this.activeUnit].draw(g, this.units[this.activeUnit].x - this.viewCol * 22, this.units[this.activeUnit].y - this.viewRow * 22);
            }

            this.drawTooltip(g);
            break;
         case 1:
            switch(this.subState) {
            case 0:
               this.drawBackground(g);
               this.drawTile(g, 38, 72);
               g.setColor(255, 255, 255);
               g.fillRoundRect(60, 95, 20, 20, 8, 8);
               g.fillRoundRect(96, 95, 20, 20, 8, 8);
               g.setColor(0, 0, 0);
               g.drawRoundRect(60, 95, 20, 20, 8, 8);
               g.drawRoundRect(96, 95, 20, 20, 8, 8);

               // die 1 draws diceA in the left box at x 60 and die 0 draws diceB in the right box
               // at x 96.
               for(int die = 0; die < 2; ++die) {
                  int left;
                  int face;
                  if (die == 1) {
                     face = this.diceA;
                     left = 60;
                  } else {
                     face = this.diceB;
                     left = 96;
                  }

                  g.setColor(0, 0, 0);
                  switch(face) {
                  case 1:
                     g.setColor(255, 0, 0);
                     g.fillArc(left + 7, 102, 6, 6, 0, 360);
                     break;
                  case 2:
                     g.fillArc(left + 3, 98, 5, 5, 0, 360);
                     g.fillArc(left + 13, 108, 5, 5, 0, 360);
                     break;
                  case 3:
                     g.fillArc(left + 3, 98, 5, 5, 0, 360);
                     g.fillArc(left + 8, 103, 5, 5, 0, 360);
                     g.fillArc(left + 13, 107, 5, 5, 0, 360);
                     break;
                  case 4:
                     g.setColor(255, 0, 0);
                     g.fillArc(left + 3, 98, 5, 5, 0, 360);
                     g.fillArc(left + 13, 98, 5, 5, 0, 360);
                     g.fillArc(left + 3, 107, 5, 5, 0, 360);
                     g.fillArc(left + 13, 107, 5, 5, 0, 360);
                     break;
                  case 5:
                     g.fillArc(left + 3, 98, 5, 5, 0, 360);
                     g.fillArc(left + 13, 98, 5, 5, 0, 360);
                     g.fillArc(left + 8, 103, 5, 5, 0, 360);
                     g.fillArc(left + 13, 108, 5, 5, 0, 360);
                     g.fillArc(left + 3, 108, 5, 5, 0, 360);
                     break;
                  case 6:
                     g.fillArc(left + 3, 97, 5, 5, 0, 360);
                     g.fillArc(left + 3, 109, 5, 5, 0, 360);
                     g.fillArc(left + 3, 103, 5, 5, 0, 360);
                     g.fillArc(left + 13, 109, 5, 5, 0, 360);
                     g.fillArc(left + 13, 103, 5, 5, 0, 360);
                     g.fillArc(left + 13, 97, 5, 5, 0, 360);
                  }
               }
               break;
            case 1:
               // Magic card list: a row for each card type held with how many of it, up to eight
               // rows, then a box describing the highlighted card.
               this.drawHeader(g);
               this.smallFont.drawCentered(g, 124, 31, "编号");
               this.smallFont.drawCentered(g, 58, 31, "卡片名称");
               g.setClip(0, 0, 176, 19);
               g.drawImage(16, 0, -40);
               this.font.drawAligned(g, 88, 2, "魔法卡", (byte)1);
               g.setClip(0, 193, 45, 15);
               g.drawImage(18, 0, 193);
               g.drawFrame(18, 131, 193, 45, 15, 0, 0, 1);
               this.drawButtons(g, "返回", "选择");
               g.setColor(55, 153, 153);
               g.fillRect(34, 53 + 17 * this.listIndex + 3, 72, 17);
               // shown counts rows drawn, listed counts card types found so far, and count is how
               // many of the current type the unit holds. Types before listOffset are counted but
               // not drawn, so the list scrolls by whole types.
               int shown = 0;
               int listed = 0;
               int count = 0;

               // one row per card kind held, with its count
               for(int card = 0; card < 8; ++card) {
                  for(int i = 0; i < this.units[this.activeUnit].cards.size(); ++i) {
                     if (card == Integer.parseInt(this.units[this.activeUnit].cards.elementAt(i).toString())) {
                        ++count;
                     }
                  }

                  if (count != 0) {
                     // Holding cards 3, 3 and 7 with listOffset 0 gives two rows: type 3 with
                     // count 2 and type 7 with count 1.
                     if (shown < 8 && listed >= this.listOffset) {
                        switch(card) {
                        case 0:
                           this.textFont.drawCentered(g, 54, 55 + 12 * shown, "均富卡");
                           break;
                        case 1:
                           this.textFont.drawCentered(g, 54, 55 + 12 * shown, "幸运卡");
                           break;
                        case 2:
                           this.textFont.drawCentered(g, 54, 55 + 12 * shown, "梦魇卡");
                           break;
                        case 3:
                           this.textFont.drawCentered(g, 54, 55 + 12 * shown, "掠夺卡");
                           break;
                        case 4:
                           this.textFont.drawCentered(g, 54, 55 + 12 * shown, "升级卡");
                           break;
                        case 5:
                           this.textFont.drawCentered(g, 54, 55 + 12 * shown, "贬值卡");
                           break;
                        case 6:
                           this.textFont.drawCentered(g, 54, 55 + 12 * shown, "暂停卡");
                           break;
                        case 7:
                           this.textFont.drawCentered(g, 54, 55 + 12 * shown, "保释卡");
                        }

                        this.textFont.drawCentered(g, 123, 55 + 12 * shown, "" + count);
                        ++shown;
                     }

                     ++listed;
                  }

                  count = 0;
               }

               // The down arrow appears while types remain below the eight visible rows; the up
               // arrow appears once the list has scrolled.
               if (this.listCount > 8 && this.listOffset + 8 < this.listCount) {
                  g.drawFrame(15, 136, 113, 5, 3, 0, -30, 2);
               }

               if (this.listOffset != 0) {
                  g.setClip(136, 55, 5, 3);
                  g.drawImage(15, 136, 25);
               }

               g.setClip(0, 0, 176, 208);
               g.setColor(55, 82, 127);
               g.fillRoundRect(33, 120, 109, 47, 6, 6);
               g.setColor(255, 199, 255);
               g.fillRoundRect(34, 121, 107, 45, 4, 4);
               g.setColor(225, 225, 90);
               g.fillRoundRect(35, 122, 105, 43, 2, 2);
               g.setColor(77, 182, 168);
               g.fillRect(36, 123, 103, 41);
               // findCard turns the highlighted list position into a card type, and that type
               // picks the description wrapped into the box.
               switch(this.units[this.activeUnit].findCard(this.listIndex + this.listOffset)) {
               case 0:
                  this.lines = this.textFont.wrapText("合计所有对手\n的财富，得到\n平均份额".toCharArray(), 102);
                  break;
               case 1:
                  this.lines = this.textFont.wrapText("幸运之神给你\n带来3轮好运。".toCharArray(), 102);
                  break;
               case 2:
                  this.lines = this.textFont.wrapText("恶魔给你带来\n3轮厄运。".toCharArray(), 102);
                  break;
               case 3:
                  this.lines = this.textFont.wrapText("掠夺你现在踏\n上的墓地。".toCharArray(), 102);
                  break;
               case 4:
                  this.lines = this.textFont.wrapText("升级当前墓地\n一个级别。".toCharArray(), 102);
                  break;
               case 5:
                  this.lines = this.textFont.wrapText("降低当前墓地\n一个级别。".toCharArray(), 102);
                  break;
               case 6:
                  this.lines = this.textFont.wrapText("原地停止一轮。".toCharArray(), 102);
                  break;
               case 7:
                  this.lines = this.textFont.wrapText("保释出监狱".toCharArray(), 102);
               }

               for(int i = 0; i < this.lines.length; ++i) {
                  this.textFont.drawCentered(g, 87, 124 + i * 17, this.lines[i]);
               }
               break;
            // Target picker: a slot for each opponent still in the game, in index order, with its
            // portrait and a name for the unit index; the highlight sits on slot listIndex.
            case 2:
               this.drawTile(g, 38, 72);
               g.setColor(0, 0, 255);
               g.fillRoundRect(47 + this.listIndex * 27, 86, 26, 26, 4, 4);
               g.setColor(0, 203, 255);
               g.fillRoundRect(48 + this.listIndex * 27, 87, 24, 24, 4, 4);
               // slot advances only for units drawn, the same numbering keyPressed and update use
               // to find the chosen target.
               int slot = 0;

               for(int i = 0; i < 4; ++i) {
                  if (i != this.activeUnit && this.units[i].getPose() != 1) {
                     g.setClip(49 + slot * 27, 91, 22, 16);
                     g.drawImage(12, 49 + slot * 27 - this.units[i].type * 22, -63);
                     String label = "";
                     switch(i) {
                     case 0:
                        label = "玩家";
                        break;
                     case 1:
                        label = "电脑A";
                        break;
                     case 2:
                        label = "电脑B";
                        break;
                     case 3:
                        label = "电脑C";
                     }

                     this.font.drawAligned(g, 176 * (58 + 28 * slot) / 176, 114, label, (byte)1);
                     ++slot;
                  }
               }
               break;
            // Map overview: the whole board from drawOverview, and each remaining unit's grave
            // count beside its row.
            case 3:
               this.drawSky(g);
               this.map.drawOverview(g, this.units);
               this.drawButtons(g, "返回", null);
               this.font.drawCentered(g, 88 - this.font.measureString("地图") / 2, 4, "地图");

               for(int i = 0; i < 4; ++i) {
                  if (this.units[i].getPose() != 1) {
                     switch(i) {
                     case 0:
                        this.textFont.drawCentered(g, 23, 63, "" + this.units[i].graveCount);
                        break;
                     case 1:
                        this.textFont.drawCentered(g, 23, 75, "" + this.units[i].graveCount);
                        break;
                     case 2:
                        this.textFont.drawCentered(g, 23, 87, "" + this.units[i].graveCount);
                        break;
                     case 3:
                        this.textFont.drawCentered(g, 23, 99, "" + this.units[i].graveCount);
                     }
                  }
               }
               break;
            // Sale list: the active unit's graves in map order with group and number, level and
            // sale price. Up to thirteen rows are drawn after skipping listOffset graves.
            case 4:
               this.drawHeader(g);
               g.setClip(0, 0, 176, 19);
               g.drawImage(16, 0, -40);
               this.font.drawAligned(g, 88, 2, "出售", (byte)1);
               g.setClip(0, 193, 45, 15);
               g.drawImage(18, 0, 193);
               g.drawFrame(18, 131, 193, 45, 15, 0, 0, 1);
               this.drawButtons(g, "返回", "选择");
               this.smallFont.drawCentered(g, 46, 33, "墓地");
               this.smallFont.drawCentered(g, 91, 33, "级别");
               g.setClip(116, 43, 8, 6);
               g.drawImage(15, 111, 14);
               g.setClip(0, 0, 176, 208);
               g.setColor(55, 153, 153);
               g.fillRect(34, 56 + this.listIndex * 17, 72, 17);
               int row = 0;
               int owned = 0;

               // owned counts the unit's graves found so far, so the first listOffset of them are
               // skipped before rows are drawn.
               for(int i = 0; i < this.map.owners.length; ++i) {
                  if (this.map.owners[i] == this.units[this.activeUnit].type) {
                     if (row < 13 && owned >= this.listOffset) {
                        this.textFont.drawCentered(g, 48, 55 + 17 * row, (char)this.map.groups[i] + " " + this.map.groupIndexes[i]);
                        this.textFont.drawCentered(g, 95, 55 + 17 * row, "" + this.map.levels[i]);
                        // The sale price shown is 180% of rentOf, rounded down: 50 gives 90.
                        this.textFont.drawCentered(g, 125, 55 + 17 * row, "" + this.map.rentOf(i) * 180 / 100);
                        ++row;
                     }

                     ++owned;
                  }
               }

               // graveCount sizes the sell list.
               if (this.units[this.activeUnit].graveCount > 13 && this.listOffset + 13 < this.units[this.activeUnit].graveCount) {
                  g.drawFrame(15, 136, 164, 5, 3, 0, -30, 2);
               }

               if (this.listOffset != 0) {
                  g.setClip(136, 55, 5, 3);
                  g.drawImage(15, 136, 25);
               }
               break;
            // Save notice: the word is centred across the 176 pixel width and vertically around y
            // 104.
            case 5:
               this.drawBackground(g);
               this.drawTile(g, 38, 72);
               this.font.drawCentered(g, (176 - this.font.measureString("保存")) / 2, 104 - this.font.getSpacing() / 2, "保存");
               break;
            // Action popup above the active unit: five buttons with the highlighted one framed and
            // its label above, and the unavailable buttons hatched.
            case 6:
               this.drawBoard(g);
               this.drawTooltip(g);
               this.units[this.activeUnit].draw(g, this.units[this.activeUnit].x - this.viewCol * 22, this.units[this.activeUnit].y - this.viewRow * 22);
               // The popup is placed 17 pixels left of and 32 pixels above the unit on screen,
               // including any walk offset, and pushed down to y 0 when that would go above the
               // screen.
               int popupX = this.units[this.activeUnit].x - (this.viewCol * 22 - this.scrollDx) - 17;
               int popupY;
               if ((popupY = this.units[this.activeUnit].y - (this.viewRow * 22 - this.scrollDy) - 32) < 0) {
                  popupY = 0;
               }

               // A popup running off the left edge moves to x 3; one that would pass the right
               // edge moves to x 91, so its 82 pixel width ends at 173.
               if (popupX < 0) {
                  popupX = 3;
               } else if (popupX + 82 > 176) {
                  popupX = 91;
               }

               // keep the action popup clear of the status bar
               if (LevelMap.intersects(popupX, popupY, 82, 30, 0, 0, 88, 19)) {
                  popupY = this.units[this.activeUnit].y + 22 + 2;
               }

               g.setColor(255, 255, 255);
               g.fillRoundRect(popupX, popupY - 4, 82, 34, 8, 8);
               g.setColor(0, 0, 0);
               g.drawRoundRect(popupX, popupY - 4, 82, 34, 8, 8);
               g.setColor(153, 234, 255);

               // Button i starts at popupX + 4 + 15 * i, so the five 14 pixel buttons fill about
               // 74 pixels of the popup.
               for(int i = 0; i < 5; ++i) {
                  g.fillRoundRect(popupX + 4 + 15 * i, popupY + 13, 14, 14, 2, 2);
               }

               g.setColor(0, 203, 255);
               g.fillRoundRect(popupX + 3 + this.actionIndex * 15, popupY + 12, 15, 15, 2, 2);
               g.setColor(0, 0, 255);
               g.drawRoundRect(popupX + 3 + this.actionIndex * 15, popupY + 12, 15, 15, 2, 2);
               g.setClip(popupX + 5, popupY + 13, 58, 14);
               g.drawImage(15, popupX + 5, popupY + 13);
               g.setClip(popupX + 5 + 61, popupY + 14, 11, 12);
               g.drawImage(15, popupX + 5 + 61 - 22, popupY + 14 - 22);
               g.setClip(0, 0, 176, 208);
               switch(this.actionIndex) {
               case 0:
                  this.buttonFont.drawCentered(g, popupX + 4 + 40, popupY - 5, "掷骰子");
                  break;
               case 1:
                  this.buttonFont.drawCentered(g, popupX + 4 + 40, popupY - 5, "魔法卡片");
                  break;
               case 2:
                  this.buttonFont.drawCentered(g, popupX + 4 + 40, popupY - 5, "地图");
                  break;
               case 3:
                  this.buttonFont.drawCentered(g, popupX + 4 + 40, popupY - 5, "出售");
                  break;
               case 4:
                  this.buttonFont.drawCentered(g, popupX + 4 + 40, popupY - 5, "保存");
               }

               g.setColor(255, 255, 255);
               // hatch out the actions that are not available
               if (this.units[this.activeUnit].cards.size() == 0 || this.turnPending) {
                  for(int i = 1; i < 7; ++i) {
                     g.drawLine(popupX + 5 + 14, popupY + 13 + i * 2, popupX + 5 + 14 + 12, popupY + 13 + i * 2);
                  }
               }

               // Selling is hatched unless the unit owns the cell it stands on, the same test
               // keyPressed uses to skip that button.
               if (this.map.owners[this.units[this.activeUnit].index] != this.units[this.activeUnit].type) {
                  for(int i = 1; i < 7; ++i) {
                     g.drawLine(popupX + 5 + 44, popupY + 13 + i * 2, popupX + 5 + 12 + 44, popupY + 13 + i * 2);
                  }
               }
               break;
            default:
               break;
            }
            break;
         // Purchase dialog: the cell's terrain, group and number, the price from baseCostOf, and
         // the yes and no buttons. The highlight sits on yes at x 80 when cannotAfford is 0 and on
         // no at x 105 when it is 1.
         case 2:
            this.drawBackground(g);
            this.drawTile(g, 38, 72);
            this.drawTooltip(g);
            g.setColor(255, 255, 199);
            g.drawRect(50, 84, 26, 26);
            this.textFont.drawCentered(g, 102, 77, "买?");
            g.setClip(91, 96, 8, 6);
            g.drawImage(15, 86, 67);
            g.setClip(98, 95, 22, 22);
            this.textFont.drawCentered(g, 112, 95, "" + this.map.baseCostOf(this.units[this.activeUnit].index));
            g.setClip(52, 86, 22, 22);
            g.drawImage(this.map.terrainImage, 52, 86);
            this.font.drawCentered(g, 52, 113, (char)this.map.groups[this.units[this.activeUnit].index] + " " + this.map.groupIndexes[this.units[this.activeUnit].index]);
            g.setColor(0, 0, 255);
            g.fillRoundRect(80 + 25 * this.cannotAfford, 109, 25, 20, 4, 4);
            g.setColor(0, 203, 255);
            g.fillRoundRect(81 + 25 * this.cannotAfford, 110, 23, 18, 4, 4);
            this.buttonFont.drawCentered(g, 92, 110, "是");
            this.buttonFont.drawCentered(g, 121, 110, "否");
            break;
         // Card result: the board with a panel holding the text CardEffect keeps for the last
         // card; only the player gets an OK button.
         case 3:
            this.drawBoard(g);
            this.drawTile(g, 38, 72);
            this.eventHandler.drawMagicCardText(g, this.textFont);
            if (this.activeUnit == 0) {
               this.drawButtons(g, null, "确定");
            }
            break;
         // Chance box panel: for the first ten frames of waitTimer a closed box, then the drawn
         // card's text.
         case 4:
            this.drawBackground(g);
            g.setColor(55, 82, 127);
            g.fillRoundRect(49, 54, 77, 100, 2, 2);
            g.setColor(255, 255, 199);
            g.fillRoundRect(50, 55, 76, 98, 2, 2);
            g.setColor(225, 225, 90);
            g.fillRoundRect(51, 56, 74, 96, 2, 2);
            g.setColor(77, 182, 168);
            g.drawRect(52, 57, 71, 93);
            if (this.waitTimer < 10) {
               // closed chance box
               for(int x = 54; x < 122; x += 8) {
                  for(int y = 59; y < 149; y += 8) {
                     int width = 8;
                     int height = 8;
                     // The box is tiled in 8 pixel squares; the last row and column are cut to 4
                     // pixels so the tiles end at y 149 and x 122.
                     if (y + 8 > 149) {
                        height = 4;
                     }

                     if (x + 8 > 122) {
                        width = 4;
                     }

                     g.setClip(x, y, width, height);
                     g.drawImage(15, x - 58, y);
                  }
               }

               g.setClip(62, 72, 12, 15);
               g.drawImage(15, 62, 58);
               g.setClip(102, 72, 12, 15);
               g.drawImage(15, 102, 58);
               g.setClip(62, 120, 12, 15);
               g.drawImage(15, 62, 106);
               g.setClip(102, 120, 12, 15);
               g.drawImage(15, 102, 106);
               g.setClip(84, 72, 8, 15);
               g.drawImage(15, 72, 58);
               this.lines = this.font.wrapText("机遇盒".toCharArray(), 70);

               for(int i = 0; i < this.lines.length; ++i) {
                  this.font.drawAligned(g, 88, 93 + 12 * i, this.lines[i], (byte)1);
               }

               g.setClip(84, 120, 8, 15);
               g.drawImage(15, 72, 106);
            } else {
               this.eventHandler.drawChanceCardText(g, this.textFont);
               if (this.activeUnit == 0) {
                  this.drawButtons(g, null, "确定");
               }
            }
            break;
         case 5:
            this.drawBackground(g);
            g.drawImage(4, 53, 74);
            break;
         // Bankruptcy: the player sees a full image, a computer a short notice in a panel.
         case 6:
            this.drawBackground(g);
            if (this.activeUnit == 0) {
               g.drawImage(3, 45, 74);
            } else {
               this.drawTile(g, 38, 72);
               this.textFont.drawCentered(g, (176 - this.textFont.measureString("破产")) / 2, (208 - this.textFont.getSpacing()) / 2, "破产");
            }
            break;
         // During a walk the active unit is drawn at its position plus the scroll offsets, so it
         // stays in step with the sliding board.
         case 7:
            this.drawBoard(g);
            if (this.units[this.activeUnit].getPose() != 2 && LevelMap.intersects(this.units[this.activeUnit].x, this.units[this.activeUnit].y, 22, 22, this.viewCol * 22, this.viewRow * 22, 176, 208)) {
               this.units[this.activeUnit].draw(g, this.units[this.activeUnit].x - this.viewCol * 22 + this.scrollDx, this.units[this.activeUnit].y - this.viewRow * 22 + this.scrollDy);
            }

            // The "+200" label follows the unit one line above it while passedStart is set.
            if (this.passedStart) {
               this.buttonFont.drawCentered(g, this.units[this.activeUnit].x - this.viewCol * 22 + this.scrollDx, this.units[this.activeUnit].y - this.viewRow * 22 + this.scrollDy - this.buttonFont.getSpacing(), "+200");
            }
            break;
         // Rent: the amount floats up by effectTimer above the paying unit. It shows twice the
         // rent under misfortune and "- 0" when the owner is jailed, matching what update charges.
         case 8:
            this.drawBoard(g);
            if (this.units[this.activeUnit].getPose() != 2 && LevelMap.intersects(this.units[this.activeUnit].x, this.units[this.activeUnit].y, 22, 22, this.viewCol * 22, this.viewRow * 22, 176, 208)) {
               this.units[this.activeUnit].draw(g, this.units[this.activeUnit].x - this.viewCol * 22 + this.scrollDx, this.units[this.activeUnit].y - this.viewRow * 22 + this.scrollDy);
            }

            g.setClip(0, 0, 176, 208);

            for(int i = 0; i < 4; ++i) {
               if (this.activeUnit != i) {
                  if (this.units[i].type == this.map.owners[this.units[this.activeUnit].index] && this.units[i].getPose() != 2) {
                     if (this.units[this.activeUnit].getFortune() == 4 || this.units[this.activeUnit].getFortune() == 1) {
                        this.buttonFont.drawCentered(g, this.units[this.activeUnit].x - this.viewCol * 22, this.units[this.activeUnit].y - this.viewRow * 22 + 3 - this.effectTimer, "- " + this.map.rentOf(this.units[this.activeUnit].index) * 2);
                     } else {
                        this.buttonFont.drawCentered(g, this.units[this.activeUnit].x - this.viewCol * 22, this.units[this.activeUnit].y - this.viewRow * 22 + 3 - this.effectTimer, "- " + this.map.rentOf(this.units[this.activeUnit].index));
                     }
                  } else if (this.units[i].type == this.map.owners[this.units[this.activeUnit].index] && this.units[i].getPose() == 2) {
                     this.buttonFont.drawCentered(g, this.units[this.activeUnit].x - this.viewCol * 22, this.units[this.activeUnit].y - this.viewRow * 22 + 3 - this.effectTimer, "- 0");
                  }
               }
            }
            break;
         // Jail notice after landing on the jail cell.
         case 10:
            this.drawTile(g, 38, 72);
            this.textFont.drawAligned(g, 88, 104 - this.textFont.getSpacing() / 2, "关入监狱", (byte)1);
            break;
         // Upgrade dialog: like the purchase dialog, with levelCostOf as the price and a picture
         // of the grave at its current level.
         case 11:
            this.drawBackground(g);
            this.drawTile(g, 38, 72);
            this.drawTooltip(g);
            g.setColor(255, 255, 199);
            g.drawRect(50, 84, 26, 26);
            this.textFont.drawCentered(g, 102, 82, "升级?");
            g.setClip(91, 96, 8, 6);
            g.drawImage(15, 86, 67);
            g.setClip(98, 95, 22, 22);
            this.textFont.drawCentered(g, 112, 95, "" + this.map.levelCostOf(this.units[this.activeUnit].index));
            g.setClip(52, 86, 22, 22);
            g.drawImage(this.map.terrainImage, 52, 86);
            // Level 1 takes its picture from image 7, columns chosen by the owner's type; higher
            // levels take it from image 14, one 22 pixel row lower for each level above 2.
            if (this.map.levels[this.units[this.activeUnit].index] == 1) {
               g.drawImage(7, 52 - 22 * this.map.owners[this.units[this.activeUnit].index], 42);
            } else {
               g.drawImage(this.map.terrainImage, 30, 86);
               g.drawImage(14, 52 - this.map.owners[this.units[this.activeUnit].index] * 22, 42 + 22 * (this.map.levels[this.units[this.activeUnit].index] - 2));
            }

            g.setClip(0, 0, 176, 208);
            this.font.drawCentered(g, 52, 113, (char)this.map.groups[this.units[this.activeUnit].index] + " " + this.map.groupIndexes[this.units[this.activeUnit].index]);
            g.setColor(0, 0, 255);
            g.fillRoundRect(80 + 25 * this.cannotAfford, 105, 25, 17, 4, 4);
            g.setColor(0, 203, 255);
            g.fillRoundRect(81 + 25 * this.cannotAfford, 106, 23, 15, 4, 4);
            this.buttonFont.drawCentered(g, 92, 108, "是");
            this.buttonFont.drawCentered(g, 121, 108, "否");
            break;
         // Five-turn luck or misfortune notice, chosen by whether the state is 12 or 13.
         case 12:
         case 13:
            this.drawTile(g, 38, 72);
            if (this.state == 12) {
               this.lines = this.textFont.wrapText("神让你的\n运气将持\n续5轮".toCharArray(), 90);
            } else {
               this.lines = this.textFont.wrapText("神让你的\n厄运将持\n续5轮".toCharArray(), 90);
            }

            for(int i = 0; i < this.lines.length; ++i) {
               this.textFont.drawCentered(g, 87, 77 + i * 17, this.lines[i]);
            }

            if (this.activeUnit == 0) {
               this.drawButtons(g, null, "确定");
            }
            break;
         // Fortune notice: shows the lines prepared by update when the unit landed, 13 pixels
         // apart.
         case 15:
            this.drawTile(g, 38, 72);

            for(int i = 0; i < this.lines.length; ++i) {
               this.textFont.drawCentered(g, 87, 78 + i * 13, this.lines[i]);
            }
            break;
         // Jailed unit's turn: how many days remain.
         case 16:
            this.drawTile(g, 38, 72);
            this.textFont.drawAligned(g, 88, 94 - this.textFont.getSpacing() / 2, "关押中", (byte)1);
            // jailTurns + 1 is shown because advanceTurn has already lowered the count: a unit
            // jailed with 3 sees 3 on its first jailed turn, then 2, then 1.
            this.textFont.drawAligned(g, 88, 108, "剩余天数: " + (this.units[this.activeUnit].jailTurns + 1), (byte)1);
            break;
         default:
            break;
         }
         break;
      // Name entry: three letters with arrow marks above and below the one nameIndex selects, 15
      // pixels apart.
      case 3:
         this.drawSky(g);
         this.drawTile(g, 38, 72);
         g.setClip(0, 0, 176, 19);
         g.drawImage(16, 0, -40);
         g.setClip(0, 193, 45, 15);
         g.drawImage(18, 0, 193);
         this.font.drawCentered(g, 88 - this.font.measureString("新卡片") / 2, 4, "新卡片");
         this.font.drawCentered(g, 67, 102, "" + (char)this.letter0);
         this.font.drawCentered(g, 82, 102, "" + (char)this.letter1);
         this.font.drawCentered(g, 97, 102, "" + (char)this.letter2);
         // The marks sit at x 68 + 15 * nameIndex, under the letters drawn at 67, 82 and 97.
         g.setClip(68 + 15 * this.nameIndex, 96, 5, 3);
         g.drawImage(15, 68 + 15 * this.nameIndex, 66);
         g.drawFrame(15, 68 + 15 * this.nameIndex, 114, 5, 3, 0, -30, 2);
         this.drawButtons(g, null, "确定");
         break;
      // Story page: a title, a panel, the wrapped story text, an up arrow once it has scrolled,
      // and a skip button.
      case 4:
         this.drawSky(g);
         g.setClip(0, 0, 176, 19);
         g.drawImage(16, 0, -40);
         this.font.drawCentered(g, (176 - this.font.measureString("故事背景")) / 2, 1, "故事背景");
         g.setColor(225, 225, 90);
         g.fillRect(2, 20, 172, 173);
         g.setColor(0, 0, 0);
         g.drawRect(2, 20, 172, 173);
         // wrapText breaks the text at the newlines and within 152 pixels, and keyPressed compares
         // helpScroll with the resulting number of lines.
         this.lines = this.smallFont.wrapText("\n    在死亡墓场，\n最重要的是能支配\n更多的墓地，建设\n墓地来祭奠亡灵。\n亡灵只赋予运气给\n祭祀他的人。".toCharArray(), 152);
         if (this.helpScroll > 0) {
            g.setClip(160, 29, 5, 3);
            g.drawImage(15, 160, -1);
         }

         // Each line is spaced by the font spacing plus 9 pixels, starting at y 17.
         for(int i = 0; i < this.lines.length; ++i) {
            this.smallFont.drawCentered(g, 87, 15 + (i * (this.smallFont.getSpacing() + 5 + 4) + 2), this.lines[i]);
         }

         this.drawButtons(g, null, "跳过");
         break;
      default:
         break;
      }

   }

   /**
    * Covers the screen with image 19 in 32 pixel tiles, 6 across and 7 down, but only while
    * backgroundDrawn is false; the flag is set on the first tile, so later calls draw nothing
    * until it is reset.
    */
   public final void drawBackground(SpriteRenderer g) {
      if (!this.backgroundDrawn) {
         for(int x = 0; x < 176; x += 32) {
            for(int y = 0; y < 208; y += 32) {
               g.drawImage(19, x, y);
               this.backgroundDrawn = true;
            }
         }
      }

   }

   /**
    * Draws a 99 by 64 panel at x, y from five nested rectangles, each one pixel in on each side.
    * 176 * x / 176 and 208 * y / 208 equal x and y.
    */
   public final void drawTile(SpriteRenderer g, int x, int y) {
      g.setColor(55, 82, 127);
      g.fillRect(176 * x / 176, 208 * y / 208, 99, 64);
      g.setColor(255, 255, 199);
      g.fillRect(176 * (x + 1) / 176, 208 * (y + 1) / 208, 97, 62);
      g.setColor(255, 225, 40);
      g.fillRect(176 * (x + 2) / 176, 208 * (y + 2) / 208, 95, 60);
      g.setColor(77, 182, 168);
      g.fillRect(176 * (x + 3) / 176, 208 * (y + 3) / 208, 93, 58);
      g.setColor(255, 225, 40);
      g.fillRect(176 * (x + 4) / 176, 208 * (y + 4) / 208, 91, 56);
   }

   /**
    * Backdrop, then a dark-edged panel from x 29 to 146 and y 48 to 170, and two column headers
    * cut from image 18.
    */
   public final void drawHeader(SpriteRenderer g) {
      this.drawBackground(g);
      g.setColor(0, 0, 0);
      g.fillRoundRect(29, 48, 117, 122, 6, 6);
      g.setColor(225, 225, 90);
      g.fillRoundRect(30, 49, 115, 120, 6, 6);
      g.setClip(29, 38, 87, 14);
      g.drawImage(18, -16, 38);
      g.setClip(91, 38, 55, 14);
      g.drawImage(18, 14, 38);
   }

   /**
    * Fills the screen with horizontal bands in blue shades, lighter at the top and darker at the
    * bottom, and leaves the colour black for the next drawing.
    */
   public final void drawSky(SpriteRenderer g) {
      g.setColor(54, 207, 255);
      g.fillRect(0, 0, 176, 52);
      g.setColor(50, 193, 255);
      g.fillRect(0, 52, 176, 11);
      g.setColor(46, 176, 255);
      g.fillRect(0, 63, 176, 19);
      g.setColor(43, 163, 255);
      g.fillRect(0, 82, 176, 13);
      g.fillRect(0, 100, 176, 13);
      g.setColor(40, 151, 255);
      g.fillRect(0, 95, 176, 6);
      g.fillRect(0, 113, 176, 26);
      g.setColor(29, 134, 250);
      g.fillRect(0, 138, 176, 53);
      g.fillRect(0, 195, 176, 3);
      g.setColor(26, 121, 255);
      g.fillRect(0, 191, 176, 5);
      g.fillRect(0, 198, 176, 10);
      g.setColor(0, 0, 0);
   }

   /**
    * Draws the board at the view origin minus the walk offset, then the jail in three layers when
    * it is on screen.
    */
   public final void drawBoard(SpriteRenderer g) {
      // The origin moves opposite to scrollDx and scrollDy, so a negative scrollDx during a walk
      // to the right shifts the board left.
      this.map.drawView(g, this.viewCol * 22 - this.scrollDx, this.viewRow * 22 - this.scrollDy);
      // jail: back wall, the jailed units, then the bars in front
      if (LevelMap.intersects(this.map.jailX, this.map.jailY, 44, 44, this.viewCol * 22 - this.scrollDx, this.viewRow * 22 - this.scrollDy, 176, 208)) {
         if (this.map.jailX - (this.viewCol * 22 - this.scrollDx) < 0 && this.map.jailY - (this.viewRow * 22 - this.scrollDy) > 0) {
            g.setClip(0, this.map.jailY - (this.viewRow * 22 - this.scrollDy), this.map.jailX - (this.viewCol * 22 - this.scrollDx) + 44, 44);
         } else if (this.map.jailX - (this.viewCol * 22 - this.scrollDx) > 0 && this.map.jailY - (this.viewRow * 22 - this.scrollDy) < 0) {
            g.setClip(this.map.jailX - (this.viewCol * 22 - this.scrollDx), 0, 44, this.map.jailY - (this.viewRow * 22 - this.scrollDy) + 44);
         } else {
            g.setClip(this.map.jailX - (this.viewCol * 22 - this.scrollDx), this.map.jailY - (this.viewRow * 22 - this.scrollDy), 44, 44);
         }

         // With the clip on the jail square, drawing image 7 44 pixels to the left shows its
         // second 44 pixel block as the back layer; the bars after the units come from the first
         // block.
         g.drawImage(7, this.map.jailX - (this.viewCol * 22 - this.scrollDx) - 44, this.map.jailY - (this.viewRow * 22 - this.scrollDy));

         for(int i = 0; i < 4; ++i) {
            if (this.units[i].getPose() == 2 && i != this.activeUnit && LevelMap.intersects(this.units[i].x, this.units[i].y, 22, 22, this.viewCol * 22, this.viewRow * 22, 176, 208)) {
               this.units[i].draw(g, this.units[i].x - (this.viewCol * 22 - this.scrollDx), this.units[i].y - (this.viewRow * 22 - this.scrollDy));
            }
         }

         if (LevelMap.intersects(this.units[this.activeUnit].x, this.units[this.activeUnit].y, 22, 22, this.viewCol * 22, this.viewRow * 22, 176, 208)) {
            this.units[this.activeUnit].draw(g, this.units[this.activeUnit].x - (this.viewCol * 22 - this.scrollDx), this.units[this.activeUnit].y - (this.viewRow * 22 - this.scrollDy));
         }

         // The clip is rebuilt for the front layer because drawing the units changed it. When the
         // jail sticks out past the left edge, the clip starts at x 0 with a narrower width: a
         // jail at screen x -10 gets a width of 34.
         if (this.map.jailX - (this.viewCol * 22 - this.scrollDx) < 0 && this.map.jailY - (this.viewRow * 22 - this.scrollDy) > 0) {
            g.setClip(0, this.map.jailY - (this.viewRow * 22 - this.scrollDy), this.map.jailX - (this.viewCol * 22 - this.scrollDx) + 44, 44);
         } else if (this.map.jailX - (this.viewCol * 22 - this.scrollDx) > 0 && this.map.jailY - (this.viewRow * 22 - this.scrollDy) < 0) {
            g.setClip(this.map.jailX - (this.viewCol * 22 - this.scrollDx), 0, 44, this.map.jailY - (this.viewRow * 22 - this.scrollDy) + 44);
         } else {
            g.setClip(this.map.jailX - (this.viewCol * 22 - this.scrollDx), this.map.jailY - (this.viewRow * 22 - this.scrollDy), 44, 44);
         }

         g.drawImage(7, this.map.jailX - (this.viewCol * 22 - this.scrollDx), this.map.jailY - (this.viewRow * 22 - this.scrollDy));
      }

      g.setClip(0, 0, 176, 208);
   }

   /**
    * Status bar and cell information. The top-left bar is skipped while the cursor overlaps it, so
    * it never hides the cell under the cursor.
    */
   public final void drawTooltip(SpriteRenderer g) {
      // During the player's turn activeUnit is 0, so the bar shows units[selectTimer], the unit
      // chosen with key 49.
      if (!LevelMap.intersects(0, 0, 88, 19, this.cursorX, this.cursorY, 22, 22)) {
         g.drawFrame(17, 0, 0, 22, 19, 0, -(this.units[this.selectTimer + this.activeUnit].type * 19), 1);
         g.setClip(22, 0, 22, 19);
         g.drawImage(17, 22, 0 - this.units[this.selectTimer + this.activeUnit].type * 19);
         g.setClip(40, 0, 22, 19);
         g.drawImage(17, 40, 0 - this.units[this.selectTimer + this.activeUnit].type * 19);
         g.setClip(58, 0, 22, 19);
         g.drawImage(17, 58, 0 - this.units[this.selectTimer + this.activeUnit].type * 19);
         g.setClip(66, 0, 22, 19);
         g.drawImage(17, 66, 0 - this.units[this.selectTimer + this.activeUnit].type * 19);
         g.setClip(84, 0, 22, 19);
         g.drawImage(17, 84, 0 - this.units[this.selectTimer + this.activeUnit].type * 19);
         g.setClip(0, 0, 176, 208);
         g.setColor(255, 255, 255);
         g.fillArc(2, 1, 24, 16, 0, 360);
         g.setClip(4, 1, 22, 16);
         g.drawImage(12, 4 - this.units[this.selectTimer + this.activeUnit].type * 22, -153);
         g.setClip(2, 3, 120, 30);
         this.smallFont.drawCentered(g, 40, 3, this.units[this.selectTimer + this.activeUnit].label);
         g.setClip(2, 3, 120, 30);
         this.smallFont.drawCentered(g, 83, 3, "" + this.units[this.selectTimer + this.activeUnit].diamonds);
      }

      // info bar for the cell under the cursor
      for(int i = 0; i < this.map.cells.length; ++i) {
         // The cell under the cursor is numbered as column plus row times map.rows. With cursorX
         // 44, viewCol 3, cursorY 66, viewRow 1 and 10 rows, it is 5 + 4 * 10 = 45. The loop stops
         // at the first path cell with that number.
         if (this.cursorX / 22 + this.viewCol + (this.cursorY / 22 + this.viewRow) * this.map.rows == this.map.cells[i]) {
            if (this.map.occupied[i]) {
               g.setClip(51, 189, 118, 18);
               g.drawImage(16, 51, 189);
               this.font.drawCentered(g, 67, 190, (char)this.map.groups[i] + " " + this.map.groupIndexes[i]);
               g.setClip(115, 197, 8, 6);
               g.drawImage(15, 110, 168);
               g.setClip(0, 0, 176, 208);
               g.setColor(100, 100, 255);
               g.fillRect(148, 180, 26, 26);
               g.setClip(150, 182, 22, 22);
               g.drawImage(this.map.terrainImage, 150, 182);
               switch(this.map.cellAction(this.units[this.activeUnit].type, i)) {
               case 2:
                  this.smallFont.drawAligned(g, 92, 186, "买", (byte)1);
                  this.smallFont.drawCentered(g, 133, 191, "" + this.map.baseCostOf(i));
                  break;
               case 8:
                  this.smallFont.drawAligned(g, 92, 186, "费用", (byte)1);

                  // Rent info: one small mark for each grave countOwnedInGroup reports in the
                  // cell's group, placed 6 pixels apart from right to left.
                  for(int j = 0; j < this.map.countOwnedInGroup(i); ++j) {
                     g.setClip(141 - j * 6, 191, 7, 6);
                     g.drawImage(15, 128 - j * 6, 162);
                  }

                  this.smallFont.drawCentered(g, 133, 191, "" + this.map.rentOf(i));
                  g.setClip(150, 182, 22, 22);
                  if (this.map.levels[i] == 1) {
                     g.drawImage(7, 150 - 22 * this.map.owners[i], 138);
                  } else {
                     g.drawImage(this.map.terrainImage, 128, 182);
                     g.drawImage(14, 150 - this.map.owners[i] * 22, 138 + 22 * (this.map.levels[i] - 2));
                     // From level 2 up, maps other than level 0 add a second layer from image 14
                     // chosen by the map's level.
                     if (this.map.level != 0) {
                        g.drawImage(14, 18 - (this.map.level - 1) * 22, 138 + 22 * (this.map.levels[i] - 2));
                     }
                  }
                  break;
               case 11:
                  this.smallFont.drawAligned(g, 92, 186, "升级", (byte)1);
                  this.smallFont.drawCentered(g, 133, 191, "" + this.map.levelCostOf(i));
                  g.setClip(150, 182, 22, 22);
                  if (this.map.levels[i] == 1) {
                     g.drawImage(7, 150 - 22 * this.map.owners[i], 138);
                  } else {
                     g.drawImage(this.map.terrainImage, 128, 182);
                     g.drawImage(14, 150 - this.map.owners[i] * 22, 138 + 22 * (this.map.levels[i] - 2));
                     if (this.map.level != 0) {
                        g.drawImage(14, 18 - (this.map.level - 1) * 22, 138 + 22 * (this.map.levels[i] - 2));
                     }
                  }
                  break;
               default:
                  break;
               }
            } else {
               // Cells that are not grave cells are matched against map objects, whose coordinates
               // are scaled by 22/16 into board pixels: an object at 32, 48 lands at 44, 66.
               for(int j = 0; j < this.map.objects.length; ++j) {
                  // An object is shown only when its board position minus the view offset equals
                  // the cursor exactly, which holds while the cursor sits on the grid.
                  if (this.map.objects[j][1] * 22 / 16 - this.viewCol * 22 == this.cursorX && this.map.objects[j][2] * 22 / 16 - this.viewRow * 22 == this.cursorY) {
                     g.setClip(51, 189, 118, 18);
                     g.drawImage(16, 51, 189);
                     g.setClip(0, 0, 176, 208);
                     g.setColor(100, 100, 255);
                     g.fillRect(148, 180, 26, 26);
                     g.setColor(255, 225, 40);
                     g.fillRect(150, 182, 22, 22);
                     switch(this.map.objects[j][0]) {
                     case 1:
                        this.font.drawCentered(g, 106, 188, "机遇盒");
                        g.setClip(150, 177, 22, 22);
                        g.drawImage(7, 39, 177);
                        break;
                     case 2:
                        this.font.drawAligned(g, 106, 188, "开始点", (byte)1);
                        g.setClip(150, 177, 22, 22);
                        g.drawImage(7, 62, 177);
                        break;
                     case 3:
                        this.font.drawAligned(g, 106, 188, "监狱", (byte)1);
                        g.setClip(150, 177, 22, 22);
                        g.drawImage(7, 62, 155);
                     }
                  }
               }
            }

            g.setClip(0, 0, 176, 208);
            return;
         }
      }

   }

   /**
    * Handles a key press by page and, on the board, by state. On the board most choices act only
    * when activeUnit is 0; a computer's turn listens just to the pause and exit soft keys in
    * states 7 and 9.
    */
   public final void keyPressed(int key) {
      switch(this.screen) {
      // Keys on the character page are ignored once a character has been confirmed and the
      // opponents are shown.
      case 0:
         if (!this.started) {
            switch(key) {
            case -7:
               this.screen = 1;
               return;
            case -6:
            case -5:
            case 53:
               // The player's unit takes the highlighted character; each opponent is drawn again
               // and again until it differs from the player and from the opponents already chosen,
               // so the four types are distinct.
               this.started = true;
               this.units = new Unit[4];
               this.units[0] = new Unit((byte)this.selectedLevel, this.map);

               // opponents get three distinct other characters
               int pick;
               while((pick = GameScreen3.randomInt(6)) == this.selectedLevel) {
               }

               this.units[1] = new Unit((byte)pick, this.map);

               while((pick = GameScreen3.randomInt(6)) == this.selectedLevel || pick == this.units[1].type) {
               }

               this.units[2] = new Unit((byte)pick, this.map);

               while((pick = GameScreen3.randomInt(6)) == this.selectedLevel || pick == this.units[1].type || pick == this.units[2].type) {
               }

               this.units[3] = new Unit((byte)pick, this.map);
               unitCount = 4;
               break;
            case -4:
            case 54:
               if (this.started) {
                  return;
               }

               // Left and right wrap within a row of three: right from 2 goes to 0 and from 5 goes
               // to 3. Left mirrors this.
               if (this.selectedLevel == 2) {
                  this.selectedLevel = 0;
               } else if (this.selectedLevel == 5) {
                  this.selectedLevel = 3;
               } else {
                  ++this.selectedLevel;
               }
               break;
            case -3:
            case 52:
               if (this.started) {
                  return;
               }

               if (this.selectedLevel == 0) {
                  this.selectedLevel = 2;
               } else if (this.selectedLevel == 3) {
                  this.selectedLevel = 5;
               } else {
                  --this.selectedLevel;
               }
               break;
            case -2:
            case -1:
            case 50:
            case 56:
               if (this.started) {
                  return;
               }

               // Up and down both swap rows by adding or removing 3, so 1 becomes 4 and 4 becomes
               // 1.
               if (this.selectedLevel < 3) {
                  this.selectedLevel += 3;
               } else {
                  this.selectedLevel -= 3;
               }
            }
         }
         break;
      // Map page: confirming builds the chosen map and a new CardEffect before the character page,
      // so the units created there can be placed on the map.
      case 1:
         switch(key) {
         case -7:
            this.host.setState((byte)3);
            break;
         case -6:
         case -5:
         case 53:
            this.map = new LevelMap(this.mapIndex);
            this.eventHandler = new CardEffect();
            this.screen = 0;
            break;
         case -4:
         case 54:
            // The right key lowers mapIndex and wraps to the last unlocked map; the left key
            // raises it and wraps to 0.
            --this.mapIndex;
            if (this.mapIndex < 0) {
               this.mapIndex = (byte)(this.settings.stageLevel - 1);
            }
            break;
         case -3:
         case 52:
            ++this.mapIndex;
            if (this.mapIndex > this.settings.stageLevel - 1) {
               this.mapIndex = 0;
            }
         }
         break;
      case 2:
         switch(this.state) {
         // The player's idle board. Cursor keys and the popup key work only when the player is not
         // jailed; the pause and exit soft keys below work either way.
         case 0:
            if (this.units[0].getPose() != 2) {
               this.lastKey = key;
               switch(key) {
               case -5:
               case 53:
                  // Opening the popup recentres the view on the active unit first, so the popup is
                  // placed next to it.
                  this.selectTimer = 0;
                  this.clampScroll(this.activeUnit);
                  this.syncView(this.activeUnit);
                  this.state = 1;
                  this.subState = 6;
                  break;
               case -4:
               case 54:
                  // Right: at 110 pixels or more the view scrolls one cell while viewCol is below
                  // 8, else the cursor moves one cell up to 154. Clearing cursorIdle starts the
                  // held-key repeat in update.
                  if (this.cursorX >= 110 && this.viewCol < 8) {
                     ++this.viewCol;
                  } else if (this.cursorX < 154) {
                     this.cursorX += 22;
                  }

                  this.selectTimer = 0;
                  this.cursorIdle = false;
                  break;
               case -3:
               case 52:
                  if (this.cursorX <= 44 && this.viewCol > 0) {
                     --this.viewCol;
                  } else if (this.cursorX > 0) {
                     this.cursorX -= 22;
                  }

                  this.selectTimer = 0;
                  this.cursorIdle = false;
                  break;
               case -2:
               case 56:
                  if (this.viewRow < 7 && this.cursorY >= 154) {
                     ++this.viewRow;
                  } else if (this.cursorY < 176) {
                     this.cursorY += 22;
                  }

                  this.selectTimer = 0;
                  this.cursorIdle = false;
                  break;
               case -1:
               case 50:
                  if (this.viewRow > 0 && this.cursorY <= 44) {
                     --this.viewRow;
                  } else if (this.cursorY > 0) {
                     this.cursorY -= 22;
                  }

                  this.selectTimer = 0;
                  this.cursorIdle = false;
                  break;
               // Key 49 cycles through the units still in the game, wrapping from 3 to 0, and
               // centres the view and cursor on the one reached.
               case 49:
                  // jump the view to the next unit still in the game
                  do {
                     ++this.selectTimer;
                     if (this.selectTimer > 3) {
                        this.selectTimer = 0;
                     }
                  } while(this.units[this.selectTimer].getPose() == 1);

                  this.clampScroll(this.selectTimer);
                  this.syncView(this.selectTimer);
               }
            }

            // These soft keys apply in the idle state whatever was pressed above: one pauses the
            // game, the other leaves for the menu.
            switch(key) {
            case -7:
               this.host.setMode((byte)1);
               this.host.setState((byte)6);
               break;
            case -6:
               this.host.setMode((byte)1);
               this.exitToMenu();
            }
            break;
         case 1:
            switch(this.subState) {
            // Player's card list. Cancel returns to the popup; confirm applies the highlighted
            // card if its rule allows.
            case 1:
               if (this.activeUnit != 0) {
                  break;
               }

               switch(key) {
               case -7:
                  this.subState = 6;
                  this.listIndex = 0;
                  this.listOffset = 0;
                  this.backgroundDrawn = false;
                  break;
               case -6:
               case -5:
               case 53:
                  // findCard turns the list position into a card type; the position is kept in
                  // chosenCell for the target picker.
                  this.chosenCell = this.listIndex + this.listOffset;
                  switch(this.units[this.activeUnit].findCard(this.chosenCell)) {
                  case 0:
                     this.eventHandler.applyMagicCard((byte)0, this);
                     this.state = 3;
                     this.units[this.activeUnit].removeCard(this.chosenCell);
                     break;
                  case 1:
                     this.eventHandler.applyMagicCard((byte)1, this);
                     this.state = 3;
                     this.units[this.activeUnit].removeCard(this.chosenCell);
                     break;
                  case 2:
                     this.subState = 2;
                     break;
                  // The plunder card needs a grave owned by someone else under the player;
                  // otherwise nothing happens and the card is kept.
                  case 3:
                     if (this.map.owners[this.units[this.activeUnit].index] != -1 && this.map.owners[this.units[this.activeUnit].index] != this.units[this.activeUnit].type) {
                        this.eventHandler.applyMagicCard((byte)3, this);
                        this.units[this.activeUnit].removeCard(this.chosenCell);
                        this.state = 3;
                     }
                     break;
                  // The upgrade card needs a grave the player owns under them; otherwise it is
                  // kept.
                  case 4:
                     if (this.map.owners[this.units[this.activeUnit].index] != -1 && this.map.owners[this.units[this.activeUnit].index] == this.units[this.activeUnit].type) {
                        this.eventHandler.applyMagicCard((byte)4, this);
                        this.state = 3;
                        this.units[this.activeUnit].removeCard(this.chosenCell);
                     }
                     break;
                  // The devaluing card works on any owned grave, the player's own included.
                  case 5:
                     if (this.map.owners[this.units[this.activeUnit].index] != -1) {
                        this.eventHandler.applyMagicCard((byte)5, this);
                        this.units[this.activeUnit].removeCard(this.chosenCell);
                        this.state = 3;
                     }
                     break;
                  // The pause card ends the card step: turnPending blocks further cards and a
                  // pending bonus turn is dropped.
                  case 6:
                     this.eventHandler.applyMagicCard((byte)6, this);
                     this.turnPending = true;
                     this.extraTurn = false;
                     this.units[this.activeUnit].removeCard(this.chosenCell);
                  }

                  this.listIndex = 0;
                  this.listOffset = 0;
                  this.backgroundDrawn = false;
                  break;
               case -2:
               case 56:
                  // The player's list shows eight rows: the highlight stops at row 7 and scrolls
                  // while more entries follow, then steps back if it passed the last one.
                  ++this.listIndex;
                  if (this.listIndex > 7) {
                     this.listIndex = 7;
                     if (this.listOffset + 8 < this.listCount) {
                        ++this.listOffset;
                     }
                  }

                  if (this.listIndex > this.listCount - this.listOffset - 1) {
                     --this.listIndex;
                  }
                  break;
               case -1:
               case 50:
                  // Up: moving above row 0 keeps the highlight at 0 and scrolls the list up if it
                  // has been scrolled.
                  --this.listIndex;
                  if (this.listIndex >= 0) {
                     break;
                  }

                  this.listIndex = 0;
                  if (this.listOffset > 0) {
                     --this.listOffset;
                  }
               }
               break;
            // Player's target picker: left and right cycle through unitCount - 1 opponents, and
            // confirm applies the card to the one in the highlighted slot.
            case 2:
               if (this.activeUnit != 0) {
                  break;
               }

               switch(key) {
               case -7:
                  this.listIndex = 0;
                  this.subState = 1;
                  break;
               case -6:
               case -5:
               case 53: {
                  // map the highlighted slot to the opponent shown there
                  int target = 0;
                  int count = 0;

                  for(int i = 0; i < 4; ++i) {
                     if (i != this.activeUnit && this.units[i].getPose() != 1) {
                        if (count == this.listIndex) {
                           target = i;
                           break;
                        }

                        ++count;
                     }
                  }

                  this.eventHandler.applyMagicCard((byte)2, this, target);
                  this.units[this.activeUnit].removeCard(this.chosenCell);
                  this.listIndex = 0;
                  this.turnPending = true;
                  this.backgroundDrawn = false;
                  this.state = 3;
                  break;
               }
               // With unitCount 3 there are two opponents, so the slot wraps from 1 back to 0.
               case -4:
               case 54:
                  ++this.listIndex;
                  if (this.listIndex > unitCount - 2) {
                     this.listIndex = 0;
                  }
                  break;
               case -3:
               case 52:
                  --this.listIndex;
                  if (this.listIndex < 0) {
                     this.listIndex = unitCount - 2;
                  }
               }
               break;
            case 3:
               switch(key) {
               case -7:
                  this.subState = 6;
               }
               break;
            // Player's sale list; the left soft key sells the highlighted grave and adds the value
            // sellGrave returns to diamonds.
            case 4:
               if (this.activeUnit != 0) {
                  break;
               }

               switch(key) {
               case -7:
                  this.listIndex = 0;
                  this.listOffset = 0;
                  this.subState = 6;
                  this.backgroundDrawn = false;
                  break;
               case -6:
                  // The grave is picked by its position in the list, listOffset + listIndex.
                  this.units[this.activeUnit].diamonds += this.map.sellGrave(this.units[this.activeUnit], this.listOffset + this.listIndex);
                  this.subState = 6;
                  this.backgroundDrawn = false;
                  this.listIndex = 0;
                  this.listOffset = 0;
                  break;
               case -2:
               case 56:
                  ++this.listIndex;
                  // 13 visible rows; graveCount is the number of graves in the list.
                  if (this.listIndex > 12) {
                     this.listIndex = 12;
                     if (this.listOffset + 13 < this.units[this.activeUnit].graveCount) {
                        ++this.listOffset;
                     }
                  }

                  if (this.listIndex > this.units[this.activeUnit].graveCount - this.listOffset - 1) {
                     --this.listIndex;
                  }
                  break;
               case -1:
               case 50:
                  --this.listIndex;
                  if (this.listIndex >= 0) {
                     break;
                  }

                  this.listIndex = 0;
                  if (this.listOffset != 0) {
                     --this.listOffset;
                  }
               }
               break;
            // Any key closes the save notice and returns to the idle state.
            case 5:
               this.phaseTimer = 0;
               this.state = 0;
               break;
            // Action popup: the soft keys pause or exit, confirm runs the highlighted action, left
            // and right move between the buttons.
            case 6:
               switch(key) {
               case -7:
                  this.host.setMode((byte)1);
                  this.host.setState((byte)6);
                  break;
               case -6:
                  this.host.setMode((byte)1);
                  this.exitToMenu();
                  break;
               case -5:
               case 53:
                  switch(this.actionIndex) {
                  case 0:
                     // The player's dice run from 1 to 6 each, so a move covers 2 to 12 cells.
                     this.stepA = GameScreen3.randomInt(6) + 1;
                     this.stepB = GameScreen3.randomInt(6) + 1;
                     this.subState = 0;
                     break;
                  case 1:
                     this.subState = 1;
                     this.listCount = this.units[this.activeUnit].countCards();
                     break;
                  case 2:
                     this.subState = 3;
                     break;
                  case 3:
                     this.subState = 4;
                     break;
                  // Saving writes the game through saveProgress before the notice of subState 5 is
                  // shown.
                  case 4:
                     this.saveProgress();
                     this.subState = 5;
                  }

                  this.actionIndex = 0;
                  break;
               // Right skips buttons that cannot be used. At button 0 with no cards, right gives
               // 1, skipped to 2; at button 2 on a cell the player does not own, right gives 3,
               // skipped to 4.
               case -4:
               case 54:
                  ++this.actionIndex;
                  if (this.actionIndex > 4) {
                     this.actionIndex = 0;
                  }

                  if (this.actionIndex == 1 && (this.units[this.activeUnit].cards.size() == 0 || this.turnPending)) {
                     ++this.actionIndex;
                  }

                  if (this.actionIndex == 3 && this.map.owners[this.units[this.activeUnit].index] != this.units[this.activeUnit].type) {
                     ++this.actionIndex;
                  }
                  break;
               case -3:
               case 52:
                  --this.actionIndex;
                  if (this.actionIndex < 0) {
                     this.actionIndex = 4;
                  }

                  if (this.actionIndex == 1 && (this.units[this.activeUnit].cards.size() == 0 || this.turnPending)) {
                     --this.actionIndex;
                  }

                  if (this.actionIndex == 3 && this.map.owners[this.units[this.activeUnit].index] != this.units[this.activeUnit].type) {
                     --this.actionIndex;
                  }
                  break;
               // Key 48 closes the popup without acting.
               case 48:
                  this.state = 0;
               }
               break;
            default:
               break;
            }
            break;
         // Player's purchase dialog: confirm buys only when cannotAfford is 0 and resets it for
         // the next dialog; the arrows toggle between yes and no.
         case 2:
            if (this.activeUnit != 0) {
               break;
            }

            switch(key) {
            case -5:
            case 53:
               if (this.cannotAfford == 0) {
                  this.map.owners[this.units[this.activeUnit].index] = this.units[this.activeUnit].type;
                  ++this.units[this.activeUnit].graveCount;
                  this.units[this.activeUnit].diamonds -= this.map.baseCostOf(this.units[this.activeUnit].index);
               }

               this.state = 14;
               this.cannotAfford = 0;
               this.backgroundDrawn = false;
               break;
            case -4:
            case -3:
            case 52:
            case 54:
               // After toggling, the choice is forced back to no when the cost is more than the
               // diamonds, so yes cannot be picked then.
               if (this.cannotAfford == 0) {
                  this.cannotAfford = 1;
               } else {
                  this.cannotAfford = 0;
               }

               if (this.units[this.activeUnit].diamonds - this.map.baseCostOf(this.units[this.activeUnit].index) < 0) {
                  this.cannotAfford = 1;
               }
            }
            break;
         // Confirm closes the card result as update does for a computer: a spent bail card ends
         // the turn, otherwise a second card is blocked and the player is back to idle.
         case 3:
            switch(key) {
            case -5:
            case 53:
               this.phaseTimer = 0;
               if (this.activeUnit == 0) {
                  this.state = 0;
               } else {
                  this.state = 9;
               }

               if (this.bailUsed) {
                  this.bailUsed = false;
                  this.advanceTurn();
               } else if (!this.turnPending) {
                  this.turnPending = true;
               }
            }
            break;
         // Any key after the first ten frames closes the chance box.
         case 4:
            if (this.waitTimer > 10) {
               this.state = 14;
               this.clampScroll(this.activeUnit);
               this.phaseTimer = 0;
               this.waitTimer = 0;
               this.backgroundDrawn = false;
            }
            break;
         // Level cleared: a high score goes to name entry; with all three maps open, play returns
         // to the menu; otherwise the next map may be unlocked and the next level starts.
         case 5:
            if (this.settings.isHighScore()) {
               this.screen = 3;
            } else if (this.settings.stageLevel == 3) {
               this.exitToMenu();
            } else {
               // A new map is unlocked only when the one just cleared was the last open one:
               // clearing map level 0 with stageLevel 1 gives 2 > 1, so stageLevel becomes 2.
               if (this.map.level + 2 > this.settings.stageLevel) {
                  ++this.settings.stageLevel;
                  this.settings.saveStageLevel();
               }

               this.startLevel(this.map.level, this.units);
            }
            break;
         // After the player's own bankruptcy a key leaves for host state 3.
         case 6:
            if (this.activeUnit == 0) {
               this.host.setState((byte)3);
            }
            break;
         case 7:
            switch(key) {
            case -7:
               this.host.setMode((byte)1);
               this.host.setState((byte)6);
               break;
            case -6:
               this.host.setMode((byte)1);
               this.exitToMenu();
            }
            break;
         case 9:
            switch(key) {
            case -7:
               this.host.setMode((byte)1);
               this.host.setState((byte)6);
               break;
            case -6:
               this.host.setMode((byte)1);
               this.exitToMenu();
            }
            break;
         // Player's upgrade dialog, handled like the purchase dialog but with levelCostOf and a
         // raised grave level.
         case 11:
            if (this.activeUnit != 0) {
               break;
            }

            switch(key) {
            case -5:
            case 53:
               if (this.cannotAfford == 0) {
                  this.units[this.activeUnit].diamonds -= this.map.levelCostOf(this.units[this.activeUnit].index);
                  ++this.map.levels[this.units[this.activeUnit].index];
               }

               this.state = 14;
               this.cannotAfford = 0;
               this.backgroundDrawn = false;
               break;
            case -4:
            case -3:
            case 52:
            case 54:
               if (this.cannotAfford == 0) {
                  this.cannotAfford = 1;
               } else {
                  this.cannotAfford = 0;
               }

               if (this.units[this.activeUnit].diamonds - this.map.levelCostOf(this.units[this.activeUnit].index) < 0) {
                  this.cannotAfford = 1;
               }
            }
            break;
         // Confirm closes the five-turn luck or misfortune notice and passes the turn.
         case 12:
         case 13:
            switch(key) {
            case -5:
            case 53:
               this.phaseTimer = 0;
               this.advanceTurn();
            }
            break;
         default:
            break;
         }
         break;
      // Name entry: the arrows pick and change the letters; the left soft key records the name and
      // continues as after a cleared level.
      case 3:
         switch(key) {
         case -6:
            // The name is the three letters joined in order, such as "AAA" when left unchanged.
            this.settings.addHighScore("" + (char)this.letter0 + (char)this.letter1 + (char)this.letter2);
            if (this.settings.stageLevel == 3) {
               this.exitToMenu();
               return;
            }

            // Same unlock rule as a cleared level without a high score.
            if (this.map.level + 2 > this.settings.stageLevel) {
               ++this.settings.stageLevel;
               this.settings.saveStageLevel();
            }

            this.startLevel(this.map.level, this.units);
            return;
         case -4:
         case 54:
            ++this.nameIndex;
            if (this.nameIndex > 2) {
               this.nameIndex = 0;
            }
            break;
         case -3:
         case 52:
            --this.nameIndex;
            if (this.nameIndex < 0) {
               this.nameIndex = 2;
            }
            break;
         // Down steps the selected letter forward and wraps from Z to A; up steps it back and
         // wraps from A to Z.
         case -2:
         case 56:
            switch(this.nameIndex) {
            case 0:
               ++this.letter0;
               if (this.letter0 > 90) {
                  this.letter0 = 65;
               }
               break;
            case 1:
               ++this.letter1;
               if (this.letter1 > 90) {
                  this.letter1 = 65;
               }
               break;
            case 2:
               ++this.letter2;
               if (this.letter2 > 90) {
                  this.letter2 = 65;
               }
            }
            break;
         case -1:
         case 50:
            switch(this.nameIndex) {
            case 0:
               --this.letter0;
               if (this.letter0 < 65) {
                  this.letter0 = 90;
               }
               break;
            case 1:
               --this.letter1;
               if (this.letter1 < 65) {
                  this.letter1 = 90;
               }
               break;
            case 2:
               --this.letter2;
               if (this.letter2 < 65) {
                  this.letter2 = 90;
               }
            }
         }
         break;
      // Story page: the left soft key goes to map choice; up and down scroll the text.
      case 4:
         switch(key) {
         case -6:
            this.screen = 1;
            return;
         case -2:
         case 56:
            ++this.helpScroll;
            // Scrolling stops where the lines that fit in 170 pixels at the font spacing would
            // pass the end of the text.
            if (this.helpScroll + 170 / this.smallFont.getSpacing() > this.lines.length) {
               --this.helpScroll;
               return;
            }
            return;
         case -1:
         case 50:
            --this.helpScroll;
            if (this.helpScroll < 0) {
               this.helpScroll = 0;
               return;
            }
            return;
         default:
            return;
         }
      default:
         break;
      }

   }

   /**
    * On release of a held direction key, the cursor is snapped to the cell grid in the direction
    * of travel and the repeat state ends.
    */
   public final void keyReleased(int key) {
      if (!this.cursorIdle) {
         this.cursorIdle = true;
         // snap the cursor back onto the cell grid
         switch(key) {
         case -4:
         case 54:
            // Moving right, the cursor rounds up to the next cell: 114 leaves 4 over, so 18 is
            // added and it lands on 132. Left and up round down instead.
            if (this.cursorX % 22 != 0) {
               this.cursorX += 22 - this.cursorX % 22;
            }
            break;
         case -3:
         case 52:
            if (this.cursorX % 22 != 0) {
               this.cursorX -= this.cursorX % 22;
            }
            break;
         case -2:
         case 56:
            if (this.cursorY % 22 != 0) {
               this.cursorY += 22 - this.cursorY % 22;
            }
            break;
         case -1:
         case 50:
            if (this.cursorY % 22 != 0) {
               this.cursorY -= this.cursorY % 22;
            }
         }

         // Rounding up can pass the last row or column; the cursor is then held at the edge and
         // the view scrolls one cell instead.
         if (this.cursorY > 176) {
            this.cursorY = 176;
            if (this.viewRow < 6) {
               ++this.viewRow;
            }
         }

         if (this.cursorX > 154) {
            this.cursorX = 154;
            if (this.viewCol < 8) {
               ++this.viewCol;
            }
         }

         this.phaseTimer = 0;
      }

   }
}
