/*
 * Runs the map screen as a state machine on screenState: handleKey, paint and tick each switch on
 * it, and setState, given the old and new state, releases the images of the state being left and
 * loads those of the next. Map events are activated, tested against their conditions and run step
 * by step through runEvent, which loads a scene, follows branches and starts a command script.
 * loadScript reads a script from a binary resource into Command objects, and updateCommands
 * advances it each tick, running chained commands together as one stage. The other handlers drive
 * the party, equipment, skill, item, shop, socket, quest and save menus. These share the inherited
 * list fields scrollPosition, scrollOffset, displayList and selectedItem with static cursors such
 * as partyIndex and listFocused.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Map screen: walks the active character, runs map events and their command scripts, and drives
 * the in-map menus, shop and slot screens. screenState selects the behaviour of handleKey,
 * paint and tick.
 */
public class GameScreen2 extends GameScreen {

  /**
   * Counts ticks in the save states 9 and 10. The test uses the incremented value against 21, so
   * each message stays up for 22 ticks before the save is written or the slot panel returns.
   */
  public byte saveMessageTimer;
  /**
   * Map events indexed by event id. checkEvent, followBranches, triggerDependency and finishEvent
   * read their conditions, choices, requirements and targets tables, and every event id stored in
   * those tables must index this array.
   */
  public Event[] events;
  /**
   * Boxed ids of the events activateEvent has switched on, in activation order. checkEvents scans
   * it front to back, finishEvent removes an id and hands the actor marker to the newest match,
   * and buildQuestLists keeps its order.
   */
  public Vector activeEvents = new Vector();
  /**
   * Area triggers added by activateEvent, one int[6] per type-1 condition: the condition's column
   * 1, the pixel box as left, top, right and bottom, then the owning event id. finishEvent removes
   * the entry at index pendingTrigger.
   */
  public Vector eventTriggers = new Vector();
  /**
   * -1 when no area trigger is pending. While it is 0 or more, checkEvent counts every type-1
   * condition as met, and finishEvent uses it as an index into eventTriggers before setting it
   * back to -1.
   */
  public int pendingTrigger = -1;
  /**
   * Indexed by actorId and sized from GameData.sizes[6] when the class loads.
   */
  public static Actor[] actors = new Actor[GameData.sizes[6]];
  /**
   * Event that runEvent drives in state 1 and whose choices fill the branch menu of state 2; -1
   * when none runs.
   */
  public static short selectedEvent = -1;
  /**
   * Result of followBranches; true keeps the event active after it finishes.
   */
  boolean eventStaysActive;
  /**
   * Branch of the selected event picked by followBranches; runEvent step 3 reads columns 1 and 2
   * of choices[branchIndex] as script id and script file.
   */
  public byte branchIndex;
  /**
   * Current runEvent step, 0 to 4, or -1 when no event runs. After a script ends, updateScript
   * uses it to choose between the branch menu, runEvent and the map.
   */
  public byte eventStep = -1;
  /**
   * Event ids listed in section 0 of the quest log in state 52, rebuilt by buildQuestLists and
   * indexed by scrollPosition.
   */
  public short[] currentQuestIds;
  /**
   * Event ids listed in section 1 of the quest log, built in the same pass as currentQuestIds.
   */
  public short[] pendingQuestIds;
  /**
   * Decoded commands of the running script, or null after resetStageState. State 60 tests it to
   * return to the script instead of the map.
   */
  public Command[] commands;
  /**
   * Raw bytes of one script record. readScriptBytes fills it and loadScript's finally block clears
   * it, so it holds data only while a script is being parsed.
   */
  public byte[] scriptBytes;
  /**
   * Index of the first command of the current stage. updateCommands moves it on by 1 or by
   * stageSpan. States 57 and 61 and setState's image lists read commands[commandIndex] as the
   * command that opened them.
   */
  public static short commandIndex;
  public static boolean stageDone;
  /**
   * Number of commands in the current stage. The command being run is commands[commandIndex +
   * stageSpan - 1], and opcodes 16 and 25 tag their sprites with that same index.
   */
  public static byte stageSpan;
  /**
   * True once chained commands have widened the stage past one command. updateCommands then
   * advances by stageSpan only when every command of the stage is done.
   */
  public static boolean stageAdvance;
  /**
   * Holds the loaded dialog: pages of character codes, seven header shorts per page, the page and
   * line cursors, the portrait image and the speaking actor.
   */
  public MapCursor mapCursor = new MapCursor();
  /**
   * Sprites spawned by opcode 16. They join the depth sort in renderScene, and updateCommands
   * unloads and removes them whenever it moves past a stage.
   */
  public Vector spriteObjects = new Vector();
  /**
   * Sprites spawned by opcode 25. renderScene draws them after the sorted pass, so they lie over
   * the map, and they are released along with spriteObjects.
   */
  public Vector overlayObjects = new Vector();
  /**
   * Map character the active character faces, or null. The map state uses it to start that actor's
   * event or own script, and resetStageState clears it.
   */
  public static MapCharacter facingActor;
  /**
   * Row of GameData.shopItems for the open shop, set by opcode 17. The last row is treated as a
   * usable-items shop whose buy list cannot change tab.
   */
  public static byte shopIndex;
  public static World world;
  /**
   * Cursor shared by the two-option menus: 0 or 1 in the save/load choice of state 53 and in the
   * sound menu. handleState53 sets it to 7 on leaving to the map.
   */
  public static byte menuIndex;
  /**
   * Index into partyOrder of the member shown in the party, equipment, skill and item-use screens.
   * The side keys wrap it modulo partySize.
   */
  public static byte partyIndex;
  /**
   * Index into partyOrder of the member a healing skill is cast on in state 30.
   */
  public static byte targetIndex;
  /**
   * Equipment slot 0 to 3. The switches on selectedUnit map them to weapon, armor, shield and
   * charm.
   */
  public static byte equipSlot;
  /**
   * Party member whose equipment states 12 and 13 show and change.
   */
  public static Hero selectedUnit;
  /**
   * Choice in the shop panel of state 22. 0 opens the shop's own stock in state 23, where items
   * are bought. 1 opens the party's items in state 24, where they are sold.
   */
  public static byte shopMode;
  /**
   * Choice in the socket panel of state 34. 0 starts the attaching flow at state 35, and 1 starts
   * the removing flow at state 45.
   */
  public static byte listIndex;
  /**
   * Slot being viewed on socketHost or selectedItem; it wraps modulo that item's slotCapacity.
   */
  public static byte slotIndex;
  /**
   * Quest log section: 0 lists currentQuestIds and 1 lists pendingQuestIds.
   */
  public static byte sectionIndex;
  /**
   * Sort keys that renderScene builds and frees within a single call.
   */
  public static int[] drawOrder;
  /**
   * Becomes true in state 55 once the ending has run long enough. paint then shows the exit
   * prompt, and the next key other than -2 leaves for the menu screen.
   */
  public boolean pendingExit;
  /**
   * Visible rows passed to moveCursor for the main menu of state 4, alongside its entry count of
   * 7.
   */
  private int mainMenuVisibleRows = 7;
  /**
   * Focus flag shared by the menu states. When false, the side keys jump to other screens and -6,
   * -5 or -2 give focus. When true, keys act inside the list, and -7 drops focus before a second
   * -7 leaves.
   */
  public static boolean listFocused;
  /**
   * Two ambient flyers, each holding x, y and a step of +1 or -1 added to x per frame, created on
   * the first updateFlyers call.
   */
  int[][] flyers;
  /**
   * Animation frame returned by the last drawSprite call and passed into the next one, so both
   * flyers share one frame counter.
   */
  int flyerTick;
  /**
   * Cursor of the main menu in state 4, 0 to 6, read by selectMainMenu.
   */
  short mainMenuCursor;
  /**
   * Main-menu scroll saved after each cursor move; setState copies it back into scrollOffset when
   * state 4 is entered.
   */
  short mainMenuOffset;

  /**
   * The world is built around this screen at construction, and screenKind is set to 0 for the base
   * class.
   */
  public GameScreen2() {
    world = new World(this);
    screenKind = 0;
  }

  /**
   * Only the map state reacts to key release; every other state ignores it.
   */
  public void handleKeyRelease(int key) {
    switch (screenState) {
      case 0: {
        handleMapKeyRelease(key);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * menuActive takes every key before the state dispatch; unlisted states clear needsRedraw.
   */
  public void handleKey(int key) {
    if (menuActive) {
      handleOverlayKey(key);
      return;
    }
    switch (screenState) {
      case 0: {
        handleMapKey(key);
        break;
      }
      case 2: {
        handleState2(key);
        break;
      }
      case 4: {
        handleState4(key);
        break;
      }
      case 5: {
        handleState5(key);
        break;
      }
      case 7: {
        handleState7(key);
        break;
      }
      case 8: {
        handleState8(key);
        break;
      }
      case 11: {
        handleState11(key);
        break;
      }
      case 12: {
        handleState12(key);
        break;
      }
      case 13: {
        handleState13(key);
        break;
      }
      case 14: {
        handleState14(key);
        break;
      }
      case 15: {
        handleState15(key);
        break;
      }
      case 16: {
        handleState16(key);
        break;
      }
      case 17: {
        handleState17(key);
        break;
      }
      case 18: {
        handleState18(key);
        break;
      }
      case 19: {
        handleState19(key);
        break;
      }
      case 20: {
        handleState20(key);
        break;
      }
      case 21: {
        handleState21(key);
        break;
      }
      case 22: {
        handleState22(key);
        break;
      }
      case 23: {
        handleState23(key);
        break;
      }
      case 24: {
        handleState24(key);
        break;
      }
      case 25: {
        handleState25(key);
        break;
      }
      case 26: {
        handleState26(key);
        break;
      }
      case 27: {
        handleState27(key);
        break;
      }
      case 28: {
        handleState28(key);
        break;
      }
      case 29: {
        handleState29(key);
        break;
      }
      case 30: {
        handleState30(key);
        break;
      }
      case 31: {
        handleState31(key);
        break;
      }
      case 32: {
        handleState32(key);
        break;
      }
      case 33: {
        handleState33(key);
        break;
      }
      case 34: {
        handleState34(key);
        break;
      }
      case 35: {
        handleState35(key);
        break;
      }
      case 36: {
        handleState36(key);
        break;
      }
      case 37: {
        handleState37(key);
        break;
      }
      case 38: {
        handleState38(key);
        break;
      }
      case 39: {
        handleState39(key);
        break;
      }
      case 40: {
        handleState40(key);
        break;
      }
      case 41: {
        handleState41(key);
        break;
      }
      case 42: {
        handleState42(key);
        break;
      }
      case 43: {
        handleState43(key);
        break;
      }
      case 44: {
        handleState44(key);
        break;
      }
      case 45: {
        handleState45(key);
        break;
      }
      case 46: {
        handleState46(key);
        break;
      }
      case 47: {
        handleState47(key);
        break;
      }
      case 48: {
        handleState48(key);
        break;
      }
      case 49: {
        handleState49(key);
        break;
      }
      case 50: {
        handleState50(key);
        break;
      }
      case 51: {
        handleState51(key);
        break;
      }
      case 52: {
        handleState52(key);
        break;
      }
      case 53: {
        handleState53(key);
        break;
      }
      case 54: {
        handleSoundMenuKey(key);
        break;
      }
      case 55: {
        handleState55(key);
        break;
      }
      case 56: {
        handleState56(key);
        break;
      }
      case 57: {
        handleState57(key);
        break;
      }
      case 66: {
        handleState66(key);
        break;
      }
      case 67: {
        handleState67(key);
        break;
      }
      case 68: {
        handleState68(key);
        break;
      }
      case 69: {
        handleState69(key);
        break;
      }
      case 70: {
        handleState70(key);
        break;
      }
      case 71: {
        handleState71(key);
        break;
      }
      case 72: {
        handleState72(key);
        break;
      }
      case 73: {
        handleState73(key);
        break;
      }
      case 78: {
        handleState78(key);
        break;
      }
      default: {
        needsRedraw = false;
        break;
      }
    }
  }

  /**
   * Painting takes one of two paths: the overlay menu alone, or the map scene with the current
   * state's panel drawn over it.
   */
  public void paint() {
    if (menuActive) {
      paintOverlay();
      return;
    }
    // tick sets needsRedraw at its start, so after each tick the map is redrawn here first, and
    // the state's panel below then draws on top of it.
    if (needsRedraw) {
      renderScene();
      needsRedraw = false;
    }
    switch (screenState) {
      case 0: {
        drawSoftKeyIcon(0);
        drawSoftKeyIcon(1);
        break;
      }
      case 2: {
        // The branch menu built by updateScript: a 32-pixel row a branch, the one under the cursor
        // lit
        drawFrameBox(16756480, 6697728, 3349018, 42, 105, 156, 110);
        // Row y is 105 + listOffsetY + (i - scrollOffset) * 32. With scrollOffset 0, the third
        // branch (i = 2) sits at 105 + listOffsetY + 64.
        for (int i = scrollOffset; i < textBlocks.length && i < scrollOffset + visibleCount; i++) {
          if (i == scrollPosition) {
            drawRect(true, 6697728, 46, 105 + listOffsetY + (i - scrollOffset) * 32, 148, 32);
          }
          drawWrappedText(42, 105 + listOffsetY + (i - scrollOffset) * 32, 156, 32, i, 2, -1, 0, i == scrollPosition ? 16777215 : 0);
        }
        break;
      }
      case 5: {
        drawDialog();
        break;
      }
      case 6:
      case 59:
      case 61: {
        paintBackground();
        break;
      }
      case 7: {
        // States 7 and 8 share the slot panel; the second argument, 0 or 1, separates the save
        // panel of state 7 from the load panel of state 8.
        drawSavePanel(currentSaveSlot, 0);
        break;
      }
      case 8: {
        drawSavePanel(currentSaveSlot, 1);
        break;
      }
      case 9: {
        // While saving, the slot panel stays under the message bar. messageId is 6 before the
        // write in state 9 and 7 after it in state 10.
        drawSavePanel(currentSaveSlot, 0);
        drawMessageBar(textTables[6][messageId]);
        break;
      }
      case 10: {
        drawSavePanel(currentSaveSlot, 0);
        drawMessageBar(textTables[6][messageId]);
        break;
      }
      case 11: {
        // State 11 passes false as the last flag, while the item and skill message states pass
        // true for the same member panel.
        drawPartyMemberDetail(characters[partyOrder[partyIndex]], false);
        break;
      }
      case 12:
      case 67: {
        // equipSlot picks the worn item whose description is wrapped into block 0 before the
        // equipment panel is drawn. State 67 shares this drawing with state 12.
        Item item = null;
        switch (equipSlot) {
          case 0:
            item = selectedUnit.weapon;
            break;
          case 1:
            item = selectedUnit.armor;
            break;
          case 2:
            item = selectedUnit.shield;
            break;
          case 3:
            item = selectedUnit.charm;
            break;
          default:
            break;
        }
        wrapText(textTables[5][item.id], 84, 70, 0);
        drawEquipmentScreen(selectedUnit, equipSlot);
        break;
      }
      case 13: {
        drawItemDetail(characters[partyOrder[partyIndex]], selectedItem, scrollPosition, scrollOffset);
        break;
      }
      case 14: {
        // Tab 7 draws no description, and neither does an empty list with selectedItem null.
        if (itemTab < 7 && selectedItem != null) {
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
        }
        // The three trailing flags of drawListScreen vary by screen. The item menu passes false,
        // true, false, the buy list true, true, true, and the sell list true, true, false.
        drawListScreen(8, itemTab, scrollPosition, scrollOffset, 8, 2, false, true, false);
        break;
      }
      case 15: {
        drawMessageBar(textTables[6][messageId]);
        break;
      }
      case 17:
      case 19:
      case 20:
      case 21: {
        // The item-use flow draws the member under partyIndex. Its messages come from messageId,
        // which the key handlers set before entering 17, 19, 20 or 21.
        drawPartyMemberDetail(characters[partyOrder[partyIndex]], true);
        break;
      }
      case 18: {
        drawPartyMemberDetail(characters[partyOrder[partyIndex]], true);
        break;
      }
      case 22: {
        // Two-choice shop panel at 176 by 87, with shopMode marking the current choice.
        drawTwoChoicePanel(176, 87, shopMode);
        break;
      }
      case 23: {
        drawListScreen(8, itemTab, scrollPosition, scrollOffset, 8, 2, true, true, true);
        break;
      }
      case 24: {
        drawListScreen(8, itemTab, scrollPosition, scrollOffset, 8, 2, true, true, false);
        break;
      }
      case 25:
      case 26:
      case 27: {
        drawListScreen(8, itemTab, scrollPosition, scrollOffset, 8, 2, true, true, false);
        drawMessageBar(textTables[6][messageId]);
        break;
      }
      case 28: {
        drawHeroSkillList(characters[partyOrder[partyIndex]], scrollPosition, scrollOffset);
        break;
      }
      case 29:
      case 31:
      case 32:
      case 33: {
        // The skill target states draw the target member at targetIndex, not the caster at
        // partyIndex.
        drawPartyMemberDetail(characters[partyOrder[targetIndex]], true);
        break;
      }
      case 30: {
        drawPartyMemberDetail(characters[partyOrder[targetIndex]], true);
        break;
      }
      case 34: {
        // Two-choice socket panel, with listIndex marking the current choice.
        drawSocketChoice(listIndex);
        break;
      }
      case 35: {
        drawListScreen(8, itemTab, scrollPosition, scrollOffset, 4, 4, false, true, false);
        drawMessageBar(textTables[6][messageId]);
        break;
      }
      case 36: {
        drawListScreen(8, itemTab, scrollPosition, scrollOffset, 4, 4, false, true, false);
        break;
      }
      case 37: {
        // Slot panels of the socket flow draw selectedItem with slotIndex marked.
        drawSlotPanel(selectedItem, slotIndex);
        break;
      }
      case 38: {
        drawSlotPanel(selectedItem, slotIndex);
        break;
      }
      case 39: {
        drawGemList(scrollPosition, scrollOffset);
        break;
      }
      case 40: {
        drawGemList(scrollPosition, scrollOffset);
        break;
      }
      case 41: {
        drawSlotPanel(selectedItem, slotIndex);
        break;
      }
      case 42: {
        drawGemList(scrollPosition, scrollOffset);
        break;
      }
      case 43: {
        drawSlotPanel(selectedItem, slotIndex);
        break;
      }
      case 44: {
        drawSlotPanel(selectedItem, slotIndex);
        break;
      }
      case 45: {
        drawListScreen(8, itemTab, scrollPosition, scrollOffset, 4, 4, false, true, false);
        break;
      }
      case 46: {
        drawListScreen(8, itemTab, scrollPosition, scrollOffset, 4, 4, false, true, false);
        break;
      }
      case 47: {
        drawSlotPanel(selectedItem, slotIndex);
        break;
      }
      case 48: {
        drawSlotPanel(selectedItem, slotIndex);
        break;
      }
      case 49: {
        drawSlotPanel(selectedItem, slotIndex);
        break;
      }
      case 50: {
        drawSlotPanel(selectedItem, slotIndex);
        break;
      }
      case 51: {
        drawListScreen(8, itemTab, scrollPosition, scrollOffset, 4, 4, false, true, false);
        drawMessageBar(textTables[6][messageId]);
        break;
      }
      case 52: {
        // Quest log for the section in sectionIndex, scrolled by scrollOffset.
        drawQuestLog(sectionIndex, scrollOffset);
        break;
      }
      case 53: {
        // Save/load choice, with menuIndex 0 or 1 marked.
        drawSaveLoadChoice(menuIndex);
        break;
      }
      case 55: {
        // Until pendingExit is set the ending plays; after that the screen is filled black and the
        // prompt from textTables[6][22] is drawn centred at x 120.
        if (!pendingExit) {
          drawEnding();
          break;
        }
        fillRect(0, 0, 0, 240, 320, 0);
        spriteRenderer.drawString(textTables[6][22], 120, 154, 2, -1, 0, 0x00FFFFFF);
        break;
      }
      case 56: {
        // The text box of opcode 11 reads its current page through game.stage's mapCursor.
        drawTextBox(game.stage.mapCursor.pages[game.stage.mapCursor.pageIndex]);
        break;
      }
      case 57: {
        drawIllustration();
        break;
      }
      case 58:
      case 60:
      case 62:
      case 63: {
        // The pause states ahead of a transition only clear the screen.
        clearScreen();
        break;
      }
      case 64: {
        paintBackground();
        break;
      }
      case 65: {
        paintBackground();
        break;
      }
      case 77: {
        drawSlotPanel(selectedItem, slotIndex);
        break;
      }
      case 78: {
        // Info view opened by key 51 from the list states; hoveredItem holds the item and
        // prevScreenState the state to return to.
        drawItemInfo(hoveredItem);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Per-frame work for the current state: it sets GameScreen.needsRedraw, then moves the map, runs
   * events and scripts, times messages and starts screen transitions. Timed states count either
   * tick, where ++tick >= 41 waits 41 ticks, or frameCounter, where ++frameCounter > 5 waits 6.
   */
  public void tick() {
    GameScreen.needsRedraw = true;
    switch (screenState) {
      case 0: {
        needsRedraw = true;
        // Map objects advance before the active character each tick.
        tickMapObjects();
        characters[activeCharacter].tick();
        // While a facing actor is set, the active character does not walk this tick: the
        // interaction check runs, and the break then skips the movement code below.
        if (facingActor != null) {
          // When animState is 1 and actionState is 2, the actor's pending event is checked if it
          // has one. Otherwise its script runs, with ownScriptId() and ownScriptFile() passed as script id
          // and file.
          if (characters[activeCharacter].animState == 1 && characters[activeCharacter].actionState == 2) {
            if (actors[facingActor.actorId].carriedEvent() >= 0) {
              checkEvents(actors[facingActor.actorId].carriedEvent());
            } else {
              startActorScript(actors[facingActor.actorId].ownScriptId(), actors[facingActor.actorId].ownScriptFile());
            }
          }
          // The action goes back to 0 whether or not an interaction started.
          characters[activeCharacter].setAction((byte) 0, true);
          break;
        }
        // With animState 1 the character advances while canMove allows it and is stopped
        // otherwise.
        if (characters[activeCharacter].animState == 1) {
          if (characters[activeCharacter].canMove()) {
            characters[activeCharacter].advanceMove();
            break;
          }
          characters[activeCharacter].stopMove();
        }
        break;
      }
      case 1: {
        needsRedraw = true;
        // runEvent performs one step per tick. Between steps 3 and 4 the screen leaves for state 3
        // to run the branch script, and updateScript sends it back to state 1 when that script
        // ends.
        runEvent(selectedEvent);
        break;
      }
      case 3: {
        needsRedraw = true;
        // updateScript advances the script by one tick and picks the next state once it ends.
        updateScript();
        break;
      }
      case 4:
      case 5:
      case 56: {
        needsRedraw = true;
        break;
      }
      case 6: {
        // listFocused is set on every tick of the wait, and the battle screen is requested on the
        // sixth tick.
        needsRedraw = true;
        listFocused = true;
        if (++frameCounter > 5) {
          frameCounter = 0;
          game.transitions.requestScreen(this, game.battleScreen, (byte) 0);
        }
        break;
      }
      case 9: {
        needsRedraw = true;
        // The save is written on the 22nd tick, after the message has been on screen. messageId 7
        // then shows for another 22 ticks in state 10 before slot choice returns.
        if (++saveMessageTimer > 21) {
          saveMessageTimer = 0;
          writeSave(currentSaveSlot);
          this.messageId = 7;
          changeState(screenState, (byte) 10);
        }
        break;
      }
      case 10: {
        needsRedraw = true;
        if (++saveMessageTimer > 21) {
          saveMessageTimer = 0;
          changeState(screenState, (byte) 7);
        }
        break;
      }
      case 15: {
        needsRedraw = true;
        // State 15's message closes by itself after 41 ticks, or sooner on a key.
        if (++tick >= 41) {
          tick = 0;
          changeState(screenState, (byte) 16);
        }
        break;
      }
      case 17:
      case 19:
      case 20:
      case 21: {
        needsRedraw = true;
        // These message states last one tick before target choice in state 18; a key in them leads
        // to the same place.
        changeState(screenState, (byte) 18);
        break;
      }
      case 23: {
        // The buy and sell lists re-wrap the selected item's description on every tick.
        if (selectedItem != null) {
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
        }
        break;
      }
      case 24: {
        if (selectedItem != null) {
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
        }
        break;
      }
      case 27: {
        needsRedraw = true;
        break;
      }
      case 29: {
        needsRedraw = true;
        // Skill message states last one tick. 29, 31 and 33 return to target choice in 30, and 32
        // returns to the skill list in 28.
        changeState(screenState, (byte) 30);
        break;
      }
      case 31: {
        needsRedraw = true;
        changeState(screenState, (byte) 30);
        break;
      }
      case 32: {
        needsRedraw = true;
        changeState(screenState, (byte) 28);
        break;
      }
      case 33: {
        needsRedraw = true;
        changeState(screenState, (byte) 30);
        break;
      }
      case 35: {
        needsRedraw = true;
        // States 35, 37, 39 and 45 each hand over after one tick, to 36, 38, 40 and 46 in turn.
        changeState(screenState, (byte) 36);
        break;
      }
      case 37: {
        needsRedraw = true;
        changeState(screenState, (byte) 38);
        break;
      }
      case 39: {
        needsRedraw = true;
        changeState(screenState, (byte) 40);
        break;
      }
      case 41: {
        needsRedraw = true;
        // Refused materials show their message for 41 ticks before the material list returns.
        if (++tick >= 41) {
          tick = 0;
          changeState(screenState, (byte) 40);
        }
        break;
      }
      case 43: {
        needsRedraw = true;
        // The description of the slot just filled is refreshed, and the host is selected again for
        // the slot panel of state 38.
        if (socketHost.slots[slotIndex] != null) {
          prepareSlotItemText(slotIndex);
        }
        selectedItem = socketHost;
        changeState(screenState, (byte) 38);
        break;
      }
      case 44: {
        needsRedraw = true;
        // When the host has no free slot left, after 41 ticks the host list is rebuilt for the
        // host's own tab. Types 0 to 2 use tab 0, 3 and 4 tab 1, 5 and 6 tab 2, and 7 tab 3, and
        // the list's first item is selected.
        if (++tick >= 41) {
          scrollPosition = 0;
          scrollOffset = 0;
          switch (socketHost.type) {
            case 0:
            case 1:
            case 2: {
              buildWeaponList(characters.length + 2);
              itemTab = 0;
              break;
            }
            case 3:
            case 4: {
              buildArmorList(characters.length + 2);
              itemTab = 1;
              break;
            }
            case 5:
            case 6: {
              buildShieldList(characters.length + 2);
              itemTab = 2;
              break;
            }
            case 7: {
              buildCharmList(characters.length + 2);
              itemTab = 3;
              break;
            }
            default: {
              break;
            }
          }
          if (!displayList.isEmpty()) {
            selectedItem = (Item) displayList.elementAt(0);
            prepareItemText();
          } else {
            selectedItem = null;
          }
          tick = 0;
          changeState(screenState, (byte) 36);
        }
        break;
      }
      case 45: {
        needsRedraw = true;
        changeState(screenState, (byte) 46);
        break;
      }
      case 47: {
        needsRedraw = true;
        // After a removal, states 47 and 50 hold their message for 41 ticks and return to the
        // removal slot panel in state 48.
        if (++tick >= 41) {
          tick = 0;
          changeState(screenState, (byte) 48);
        }
        break;
      }
      case 50: {
        needsRedraw = true;
        if (++tick >= 41) {
          tick = 0;
          changeState(screenState, (byte) 48);
        }
        break;
      }
      case 51: {
        needsRedraw = true;
        // This is the same rebuild for the removing flow, reached when the host has no used slots
        // left. The list argument is characters.length + 3, as in state 46.
        if (++tick >= 41) {
          slotIndex = 0;
          scrollPosition = 0;
          scrollOffset = 0;
          switch (socketHost.type) {
            case 0:
            case 1:
            case 2: {
              buildWeaponList(characters.length + 3);
              itemTab = 0;
              break;
            }
            case 3:
            case 4: {
              buildArmorList(characters.length + 3);
              itemTab = 1;
              break;
            }
            case 5:
            case 6: {
              buildShieldList(characters.length + 3);
              itemTab = 2;
              break;
            }
            case 7: {
              buildCharmList(characters.length + 3);
              itemTab = 3;
              break;
            }
            default: {
              break;
            }
          }
          if (!displayList.isEmpty()) {
            selectedItem = (Item) displayList.elementAt(0);
            prepareItemText();
          } else {
            selectedItem = null;
          }
          tick = 0;
          changeState(screenState, (byte) 46);
        }
        break;
      }
      case 55: {
        // The exit prompt becomes available once tick passes 12 per frame of textTables[17] plus
        // 100; with 5 frames that is after 160.
        if (tick > textTables[17].length * 12 + 100) {
          // pendingExit is raised only here, and the key handler of state 55 clears it.
          pendingExit = true;
        }
        break;
      }
      case 58: {
        needsRedraw = true;
        // 58, 59 and the pauses after them wait six ticks, since frameCounter first passes 5 on
        // the sixth.
        if (++frameCounter > 5) {
          frameCounter = 0;
          changeState(screenState, (byte) 3);
        }
        break;
      }
      case 59: {
        needsRedraw = true;
        if (++frameCounter > 5) {
          frameCounter = 0;
          changeState(screenState, (byte) 57);
        }
        break;
      }
      case 60: {
        needsRedraw = true;
        if (++frameCounter > 5) {
          frameCounter = 0;
          // A loaded script resumes in state 3; without one the map state takes over.
          if (commands != null) {
            changeState(screenState, (byte) 3);
            break;
          }
          changeState(screenState, (byte) 0);
        }
        break;
      }
      case 61: {
        needsRedraw = true;
        // State 61 carries out opcode 14's map change after its transition. It reads the same
        // command, which stays at commandIndex because updateCommands does not run while the
        // screen is in state 61.
        if (++frameCounter > 5) {
          frameCounter = 0;
          short tile = commands[commandIndex].tile;
          startSceneAt(commands[commandIndex].targetMap, commands[commandIndex].targetEntry);
          // The command's tile and direction place the active character on the map just loaded,
          // and actionState -1 is set as resetStageState also does.
          characters[activeCharacter].placeAt(tile, commands[commandIndex].direction);
          characters[activeCharacter].actionState = -1;
          // With continues, the stage screen is entered in state 60, which pauses six ticks before
          // the script resumes. Otherwise it is entered in state 3 directly.
          if (commands[commandIndex].continues) {
            game.transitions.requestScreen(this, game.stage, (byte) 60);
            break;
          }
          game.transitions.requestScreen(this, game.stage, (byte) 3);
        }
        break;
      }
      case 62: {
        // State 62 lasts a single tick before the map.
        changeState(screenState, (byte) 0);
        break;
      }
      case 63: {
        needsRedraw = true;
        if (++frameCounter > 5) {
          frameCounter = 0;
          changeState(screenState, (byte) 0);
        }
        break;
      }
      case 64: {
        needsRedraw = true;
        if (++frameCounter > 5) {
          frameCounter = 0;
          // The chosen slot is loaded, and the stage is re-entered in state 63, which returns to
          // the map after six more ticks.
          readSaveSlot(currentSaveSlot);
          game.transitions.requestScreen(this, game.stage, (byte) 63);
        }
        break;
      }
      case 65: {
        needsRedraw = true;
        if (++frameCounter > 5) {
          frameCounter = 0;
          // prevMap keeps the current map, both resets run, and the menu screen is then requested
          // in its state 13.
          world.prevMap = world.currentMap;
          game.stage.resetStageState();
          game.stage.resetWorldState();
          game.transitions.requestScreen(this, game.menuScreen, (byte) 13);
        }
        break;
      }
      case 77: {
        needsRedraw = true;
        // Post-increment means tick values 0 to 8 are tested, so the pause lasts nine ticks.
        // nextScreenState is then restored by direct assignment rather than through changeState,
        // and cleared.
        if (tick++ >= 8) {
          tick = 0;
          screenState = nextScreenState;
          nextScreenState = 0;
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  public void enter(GameCanvas game) {
    this.game = game;
  }

  /**
   * Releases this screen's images: each character's sprite, each object sprite of the previous
   * map, the tile view, sprites 399 and 398, and fixed UI and icon sets.
   */
  public void resetScene() {
    for (int i = 0; i < characters.length; i++) {
      Engine.resources.unloadImage(characters[i].imageId, characters[i].spriteId);
    }
    // The previous map's object sprites are released and prevMap is dropped, so a second call has
    // none to release.
    if (world.prevMap != null) {
      for (int i = 0; i < world.prevMap.mapObjects.length; i++) {
        Engine.resources.unloadImage(world.prevMap.mapObjects[i].imageId, world.prevMap.mapObjects[i].spriteId);
      }
      world.prevMap = null;
    }
    world.view = null;
    Engine.resources.unloadImage(399, 399);
    Engine.resources.unloadImage(398, 398);
    int[] ids = new int[]{1, 7, 10, 11, 19, 20, 21, 22};
    clearImages(uiImages, ids);
    int[] iconIds = new int[]{0};
    clearImages(iconImages, iconIds);
  }

  /**
   * For the listed target states the images of the state being left are released first. Any other
   * target keeps them loaded, so a message or pop-up state can draw over a list whose images stay
   * in memory. The target's own images are loaded last in every case.
   */
  public void setState(byte from, byte to) {
    switch (to) {
      case 0:
      case 3:
      case 5:
      case 7:
      case 8:
      case 11:
      case 12:
      case 14:
      case 22:
      case 28:
      case 34:
      case 53:
      case 54:
      case 58: {
        releaseStateImages(from);
        break;
      }
      case 4: {
        // Entering the main menu restores the scroll position saved in mainMenuOffset.
        scrollOffset = mainMenuOffset;
        releaseStateImages(from);
        break;
      }
      default: {
        break;
      }
    }
    loadStateImages(to);
  }

  /**
   * Release lists must mirror the loads in loadStateImages; 36 and 46 release the set that was
   * loaded on entering 35 and 45.
   */
  public void releaseStateImages(byte screen) {
    switch (screen) {
      case 3: {
        int[] ids = new int[]{0, 1};
        clearImages(iconImages, ids);
        break;
      }
      case 5: {
        // The portrait is dropped together with the dialog frame images.
        mapCursor.portrait = null;
        int[] ids = new int[]{15, 33, 34};
        clearImages(uiImages, ids);
        break;
      }
      case 7:
      case 8: {
        int[] ids = new int[]{20, 21, 22, 32};
        clearImages(uiImages, ids);
        break;
      }
      case 11: {
        int[] ids = new int[]{2, 3};
        clearImages(iconImages, ids);
        int[] uiIds = new int[]{4, 10, 12, 17, 26, 27, 28};
        clearImages(uiImages, uiIds);
        break;
      }
      case 12: {
        int[] ids = new int[]{2, 3};
        clearImages(iconImages, ids);
        int[] uiIds = new int[]{4, 10, 12, 14, 17, 18, 23, 24, 26, 27, 28, 30};
        clearImages(uiImages, uiIds);
        break;
      }
      case 13: {
        int[] ids = new int[]{9, 17};
        clearImages(uiImages, ids);
        break;
      }
      case 14: {
        int[] ids = new int[]{4, 9, 10, 12, 14, 17, 18, 23, 24, 26, 27, 28, 32};
        clearImages(uiImages, ids);
        int[] iconIds = new int[]{2, 3};
        clearImages(iconImages, iconIds);
        break;
      }
      case 22: {
        int[] ids = new int[]{13, 32};
        clearImages(uiImages, ids);
        break;
      }
      case 23:
      case 24: {
        int[] ids = new int[]{4, 9, 13, 14, 17, 18, 24, 32};
        clearImages(uiImages, ids);
        break;
      }
      case 28: {
        int[] ids = new int[]{4, 10, 12, 17, 26, 27, 28, 32};
        clearImages(uiImages, ids);
        int[] iconIds = new int[]{2, 3};
        clearImages(iconImages, iconIds);
        break;
      }
      case 34: {
        int[] ids = new int[]{2, 3};
        clearImages(iconImages, ids);
        int[] uiIds = new int[]{10, 12, 25, 24, 30};
        clearImages(uiImages, uiIds);
        break;
      }
      case 36:
      case 46: {
        int[] ids = new int[]{4, 9, 14, 17, 18, 24};
        clearImages(uiImages, ids);
        break;
      }
      case 52: {
        int[] ids = new int[]{2, 12, 17};
        clearImages(uiImages, ids);
        break;
      }
      case 53: {
        int[] ids = new int[]{2, 3};
        clearImages(iconImages, ids);
        int[] uiIds = new int[]{10, 12};
        clearImages(uiImages, uiIds);
        break;
      }
      case 57: {
        // The CG released is the one named by the current command, so commandIndex must be the
        // same as when state 57 was entered.
        int[] ids = new int[]{commands[commandIndex].cgId};
        clearImages(cgImages, ids);
        break;
      }
      case 78: {
        // Of its loads, 3 and 32 stay: the title and the map's entry load them for every panel.
        int[] ids = new int[]{9, 24, 30, 31};
        clearImages(uiImages, ids);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Loads the images a state draws, each set under its own prefix: wm for icons, n for UI images
   * and CG for illustrations. States not listed load nothing.
   */
  public void loadStateImages(byte screen) {
    switch (screen) {
      case 0: {
        int[] ids = new int[]{0, 1};
        loadImages(iconImages, ids, "wm");
        break;
      }
      case 4: {
        Engine.resources.loadSprite("/s/302.png", "/s/302.sprite", 302, 302);
        break;
      }
      case 5: {
        // The dialog opens on its current page. The portrait named by header slot 1 is loaded
        // before the text is wrapped, because the wrap width is 226 minus the portrait width; a
        // 48-pixel portrait leaves 178.
        loadPortrait(mapCursor.pageHeaders[mapCursor.pageIndex][1]);
        int[] ids = new int[]{15, 33, 34};
        loadImages(uiImages, ids, "n");
        allocateTextBlocks(1);
        wrapText(mapCursor.pages[mapCursor.pageIndex][mapCursor.lineIndex], 226 - (mapCursor.portrait != null ? mapCursor.portrait.getWidth() : 0), 32, 0);
        break;
      }
      case 7:
      case 8: {
        int[] ids = new int[]{20, 21, 22, 32};
        loadImages(uiImages, ids, "n");
        break;
      }
      case 11: {
        int[] ids = new int[]{2, 3};
        loadImages(iconImages, ids, "wm");
        int[] uiIds = new int[]{4, 10, 12, 17, 26, 27, 28};
        loadImages(uiImages, uiIds, "n");
        break;
      }
      case 12: {
        int[] ids = new int[]{2, 3};
        loadImages(iconImages, ids, "wm");
        int[] uiIds = new int[]{4, 10, 12, 14, 17, 18, 23, 24, 26, 27, 28, 30};
        loadImages(uiImages, uiIds, "n");
        break;
      }
      case 13: {
        int[] ids = new int[]{9, 17};
        loadImages(uiImages, ids, "n");
        break;
      }
      case 14: {
        int[] ids = new int[]{2, 3};
        loadImages(iconImages, ids, "wm");
        int[] uiIds = new int[]{4, 9, 10, 12, 14, 17, 18, 23, 24, 26, 27, 28, 32};
        loadImages(uiImages, uiIds, "n");
        break;
      }
      case 22: {
        int[] ids = new int[]{13, 32};
        loadImages(uiImages, ids, "n");
        break;
      }
      case 23:
      case 24: {
        int[] ids = new int[]{4, 9, 13, 14, 17, 18, 24, 32};
        loadImages(uiImages, ids, "n");
        break;
      }
      case 28: {
        int[] ids = new int[]{4, 10, 12, 17, 26, 27, 28, 32};
        loadImages(uiImages, ids, "n");
        int[] iconIds = new int[]{2, 3};
        loadImages(iconImages, iconIds, "wm");
        break;
      }
      case 34: {
        int[] ids = new int[]{2, 3};
        loadImages(iconImages, ids, "wm");
        int[] uiIds = new int[]{10, 12, 25, 24, 30};
        loadImages(uiImages, uiIds, "n");
        break;
      }
      case 35:
      case 45: {
        int[] ids = new int[]{4, 9, 14, 17, 18, 24};
        loadImages(uiImages, ids, "n");
        break;
      }
      case 52: {
        int[] ids = new int[]{2, 12, 17};
        loadImages(uiImages, ids, "n");
        break;
      }
      case 53: {
        int[] ids = new int[]{2, 3};
        loadImages(iconImages, ids, "wm");
        int[] uiIds = new int[]{10, 12};
        loadImages(uiImages, uiIds, "n");
        break;
      }
      case 57: {
        // The CG id comes from the current command, and releaseStateImages clears the same id when
        // state 57 is left.
        int[] ids = new int[]{commands[commandIndex].cgId};
        loadImages(cgImages, ids, "CG");
        break;
      }
      case 78: {
        int[] ids = new int[]{3, 9, 24, 30, 31, 32};
        loadImages(uiImages, ids, "n");
        break;
      }
      case 3:
      case 60:
      case 62:
      case 63: {
        // The states a screen switch enters the map at: the screen left has released the map's
        // sprites and the gauges, digits, labels, cursor and frames its panels draw
        world.loadSprites();
        int[] ids = new int[]{0, 1, 5, 7, 11, 16, 19, 29, 32};
        loadImages(uiImages, ids, "n");
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Switches an event on: marks it triggered, appends it to activeEvents, and turns each of its
   * type-1 conditions into a pixel box in eventTriggers. Other condition types add nothing here
   * and are tested later by checkEvent.
   */
  public void activateEvent(int eventId) {
    events[eventId].triggered = 1;
    activeEvents.addElement(new Integer(eventId));
    for (int i = 0; i < events[eventId].conditions.length; i++) {
      if (events[eventId].conditions[i][0] == 1) {
        // Columns 2 and 3 are scaled by 16 and moved back one tile, and columns 4 and 5 add their
        // size plus one tile. For example {1, c, 3, 2, 2, 1} gives left 32, top 16, right 32 + 32
        // + 16 = 80, bottom 16 + 16 + 16 = 48.
        int left = events[eventId].conditions[i][2] * 16 - 16;
        int top = events[eventId].conditions[i][3] * 16 - 16;
        int right = left + events[eventId].conditions[i][4] * 16 + 16;
        int bottom = top + events[eventId].conditions[i][5] * 16 + 16;
        int[] trigger = new int[6];
        trigger[0] = events[eventId].conditions[i][1];
        trigger[1] = left;
        trigger[2] = top;
        trigger[3] = right;
        trigger[4] = bottom;
        trigger[5] = eventId;
        eventTriggers.addElement(trigger);
      }
    }
  }

  /**
   * Tests events after the active character stops. A negative id scans every active event in
   * order. A non-negative id tests that one event as a direct talk, the only case in which type-0
   * conditions can count.
   */
  public void checkEvents(int eventId) {
    characters[activeCharacter].setAction((byte) 0, true);
    if (eventId < 0) {
      // The loop has no body: checkEvent does the work, and the condition stops at the first event
      // it starts.
      for (int i = 0; i < activeEvents.size() && !checkEvent(((Integer) activeEvents.elementAt(i)).intValue(), false); i++) {
      }
    } else {
      checkEvent(eventId, true);
    }
  }

  public void setEventStep(byte step) {
    this.eventStep = step;
  }

  /**
   * Counts the event's met conditions. When every condition is met, the event becomes
   * selectedEvent at step 0 and state 1 begins. Otherwise a direct talk falls back to the actor's
   * own script, and a pending area trigger is dropped. Returns whether the event started.
   */
  private boolean checkEvent(int eventId, boolean direct) {
    int met = 0;
    for (int i = 0; i < events[eventId].conditions.length; i++) {
      switch (events[eventId].conditions[i][0]) {
        case 0: {
          // A type-0 condition needs a direct talk on the map in column 1 while facing the actor
          // in column 2.
          if (!direct
              || events[eventId].conditions[i][1] != world.mapId
              || facingActor == null
              || events[eventId].conditions[i][2] != facingActor.actorId) {
            break;
          }
          met++;
          break;
        }
        case 1: {
          // Any pending area trigger satisfies a type-1 condition; its column 1 is not compared
          // here.
          if (pendingTrigger >= 0) {
            met++;
          }
          break;
        }
        case 2: {
          // Columns 1 to 3 are passed to checkStat as character index, stat and value.
          if (checkStat(events[eventId].conditions[i][1], events[eventId].conditions[i][2], events[eventId].conditions[i][3])) {
            met++;
          }
          break;
        }
        case 3: {
          // Column 1 is the item id and column 2 the count that must be held.
          if (hasItemCount(events[eventId].conditions[i][1], events[eventId].conditions[i][2])) {
            met++;
          }
          break;
        }
        default: {
          break;
        }
      }
    }
    // An event with no conditions passes at once, since 0 >= 0.
    if (met >= events[eventId].conditions.length) {
      selectedEvent = (short) eventId;
      setEventStep((byte) 0);
      changeState(screenState, (byte) 1);
      return true;
    }
    if (direct && characters[activeCharacter].actionState == 1 && facingActor != null) {
      startActorScript(actors[facingActor.actorId].ownScriptId(), actors[facingActor.actorId].ownScriptFile());
    }
    if (pendingTrigger >= 0) {
      pendingTrigger = -1;
    }
    return false;
  }

  /**
   * Follows the selected event's branches according to choiceMode, calling triggerDependency for
   * each branch taken and leaving branchIndex on the last branch taken. Mode 0 takes every branch,
   * 1 the branch picked in state 2, 2 every branch whose requirement holds, and 3 the last one
   * whose requirement holds. Returns true when any branch taken named the event itself, which
   * keeps it active.
   */
  private boolean followBranches(int eventId) {
    boolean triggered = false;
    switch (events[eventId].choiceMode) {
      case 0: {
        for (int i = 0; i < events[eventId].choices.length; i++) {
          branchIndex = (byte) i;
          // branchIndex ends on the last branch, so runEvent starts that branch's script.
          if (triggerDependency(eventId, events[eventId].choices[i][0])) {
            triggered = true;
          }
        }
        break;
      }
      case 1: {
        // Mode 1 takes only the branch under the state-2 menu cursor, then resets the cursor for
        // the next menu.
        branchIndex = (byte) scrollPosition;
        if (triggerDependency(eventId, events[eventId].choices[scrollPosition][0])) {
          triggered = true;
        }
        scrollPosition = 0;
        break;
      }
      case 2: {
        for (int i = 0; i < events[eventId].requirements.length; i++) {
          // A requirement with column 0 equal to 0 asks that item column 1 be held column 2 times.
          // Any other value n tests checkStat on character n - 1, so {3, 4, 50} asks that
          // characters[2].attack be at least 50.
          switch (events[eventId].requirements[i][0]) {
            case 0: {
              if (hasItemCount(events[eventId].requirements[i][1], events[eventId].requirements[i][2])) {
                branchIndex = (byte) i;
                if (triggerDependency(eventId, events[eventId].choices[i][0])) {
                  triggered = true;
                }
              }
              break;
            }
            default: {
              if (checkStat(events[eventId].requirements[i][0] - 1, events[eventId].requirements[i][1], events[eventId].requirements[i][2])) {
                branchIndex = (byte) i;
                if (triggerDependency(eventId, events[eventId].choices[i][0])) {
                  triggered = true;
                }
              }
              break;
            }
          }
        }
        break;
      }
      case 3: {
        int matched = 0;
        // Mode 3 scans from the last requirement back and returns at the first that holds, so
        // later rows win over earlier ones. When none holds, nothing is taken and false is
        // returned.
        for (int i = events[eventId].requirements.length - 1; i >= 0; i--) {
          switch (events[eventId].requirements[i][0]) {
            case 0: {
              if (hasItemCount(events[eventId].requirements[i][1], events[eventId].requirements[i][2])) {
                matched = 1;
                branchIndex = (byte) i;
                if (triggerDependency(eventId, events[eventId].choices[i][0])) {
                  triggered = true;
                }
              }
              break;
            }
            default: {
              if (checkStat(events[eventId].requirements[i][0] - 1, events[eventId].requirements[i][1], events[eventId].requirements[i][2])) {
                matched = 1;
                branchIndex = (byte) i;
                if (triggerDependency(eventId, events[eventId].choices[i][0])) {
                  triggered = true;
                }
              }
              break;
            }
          }
          if (matched != 0) {
            return triggered;
          }
        }
        return triggered;
      }
      default: {
        break;
      }
    }
    return triggered;
  }

  /**
   * If no branch looped back to this event (eventStaysActive false), the event is retired. Its actor
   * marker is cleared, it leaves activeEvents, and its pending area trigger is dropped. Another
   * active event on the same actor and map then takes over the marker, and the event's targets are
   * applied. When eventStaysActive is true only pendingTrigger is cleared, and the event stays active.
   */
  private void finishEvent(int eventId) {
    if (!eventStaysActive) {
      events[eventId].triggered = 0;
      if (events[eventId].actor >= 0) {
        // The actor's marker is cleared: no carried event and animation direction -1.
        actors[events[eventId].actor].assign(events[eventId].mapId, (short) -1, (byte) -1);
        if (world.mapId == events[eventId].mapId) {
          for (int i = 0; i < world.currentMap.mapObjects.length; i++) {
            if (world.currentMap.mapObjects[i].actorId == events[eventId].actor) {
              // On the current map the actor's object stops its event animation.
              world.currentMap.mapObjects[i].animDir = -1;
              world.currentMap.mapObjects[i].animFrame = 0;
              break;
            }
          }
        }
      }
      int i = 0;
      while (i < activeEvents.size()) {
        if (((Integer) activeEvents.elementAt(i)).intValue() != eventId) {
          i++;
          continue;
        }
        activeEvents.removeElementAt(i);
        if (pendingTrigger >= 0) {
          // pendingTrigger is used here as an index into eventTriggers, not as an event id.
          eventTriggers.removeElementAt(pendingTrigger);
          pendingTrigger = -1;
        }
        break;
      }
      // the most recent remaining event on the same actor takes over its marker
      int j = activeEvents.size() - 1;
      while (j >= 0) {
        int other = ((Integer) activeEvents.elementAt(j)).intValue();
        if (events[other].actor < 0
            || events[other].mapId != events[eventId].mapId
            || events[other].actor != events[eventId].actor) {
          j--;
          continue;
        }
        // The other event's id and its state minus one become the actor's marker and animation
        // direction.
        actors[events[other].actor].assign(events[other].mapId, (short) other, (byte) (events[other].state - 1));
        if (world.mapId == events[other].mapId) {
          for (int n = 0; n < world.currentMap.mapObjects.length; n++) {
            if (world.currentMap.mapObjects[n].actorId == events[other].actor) {
              world.currentMap.mapObjects[n].animDir = (byte) (events[other].state - 1);
              world.currentMap.mapObjects[n].animFrame = 0;
              break;
            }
          }
        }
        break;
      }
      for (int n = 0; n < events[eventId].targets.length; n++) {
        // Column 1 of a target row is the actor, with -1 meaning none; columns 0, 2 and 3 are
        // passed to setOwnScript.
        if (events[eventId].targets[n][1] != -1) {
          actors[events[eventId].targets[n][1]].setOwnScript(events[eventId].targets[n][0], events[eventId].targets[n][2], (byte) events[eventId].targets[n][3]);
        }
      }
      return;
    }
    pendingTrigger = -1;
  }

  /**
   * Runs one step of the selected event per tick of state 1; eventStep is the step. Step 0 loads
   * the event's scene and moves to 1 when choiceMode is 1, otherwise to 2. Steps 1 and 2 evaluate
   * the branches, 3 starts the chosen branch's script, and 4 finishes the event and returns to
   * state 0.
   */
  public void runEvent(int eventId) {
    switch (eventStep) {
      case 0: {
        // The event's scene map and entry are loaded before its branches are followed.
        startSceneAt(events[eventId].sceneMap, events[eventId].sceneEntry);
        if (events[eventId].choiceMode != 1) {
          setEventStep((byte) 2);
          break;
        }
        setEventStep((byte) 1);
        break;
      }
      case 1:
      case 2: {
        // True here means some branch named this event itself; finishEvent reads it at step 4.
        eventStaysActive = followBranches(eventId);
        setEventStep((byte) 3);
        break;
      }
      case 3: {
        setEventStep((byte) 4);
        // An event with no choices starts no script, and step 4 follows on the next tick.
        if (events[eventId].choices.length > 0) {
          // The branch index was left by followBranches; it is reset so the next event starts
          // from branch 0.
          startScript(events[eventId].choices[branchIndex][1], (byte) events[eventId].choices[branchIndex][2]);
          branchIndex = 0;
        }
        break;
      }
      case 4: {
        finishEvent(eventId);
        // These fields are reset only after finishEvent has read eventStaysActive.
        eventStaysActive = false;
        selectedEvent = -1;
        eventStep = -1;
        changeState(screenState, (byte) 0);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Handles one branch target. Negative targets do nothing. A target equal to the current event
   * returns true, which keeps that event active. For any other target that is not yet triggered,
   * its count goes up, and when the count reaches delay the count resets and the target is
   * activated. Every case other than self returns false.
   */
  private boolean triggerDependency(int eventId, int dependency) {
    if (dependency < 0) {
      return false;
    }
    if (dependency == eventId) {
      return true;
    }
    if (events[dependency].triggered == 0) {
      events[dependency].count++;
      // With delay 3, the third branch to name the event activates it. A delay of 0 or 1 activates
      // it on the first.
      if (events[dependency].count >= events[dependency].delay) {
        events[dependency].count = 0;
        activateEvent(dependency);
        if (events[dependency].actor >= 0) {
          // If the new event has an actor, the actor takes its marker, and on the current map the
          // matching object starts animating in direction state - 1.
          actors[events[dependency].actor].assign(events[dependency].mapId, (short) dependency, (byte) (events[dependency].state - 1));
          if (world.mapId == events[dependency].mapId) {
            for (int i = 0; i < world.currentMap.mapObjects.length; i++) {
              if (world.currentMap.mapObjects[i].actorId == events[dependency].actor) {
                world.currentMap.mapObjects[i].animDir = (byte) (events[dependency].state - 1);
                world.currentMap.mapObjects[i].animFrame = 0;
                return false;
              }
            }
            return false;
          }
        }
      }
    }
    return false;
  }

  /**
   * Adds up count over every inventory stack with the given id, so split stacks combine, and
   * compares the total with amount. An empty inventory gives false even for an amount of 0, while
   * any non-empty one gives true for 0.
   */
  private boolean hasItemCount(int itemId, int amount) {
    if (inventory.size() != 0) {
      int total = 0;
      inventoryEnumerator = inventory.elements();
      while (inventoryEnumerator.hasMoreElements()) {
        tempItem = (Item) inventoryEnumerator.nextElement();
        if (itemId == tempItem.id) {
          total += tempItem.count;
        }
      }
      // tempItem and inventoryEnumerator are shared fields; tempItem is cleared after the scan.
      tempItem = null;
      if (total >= amount) {
        return true;
      }
    }
    return false;
  }

  /**
   * Stat 0 needs an exact match; every other stat needs at least the value. Stats 11 and 12 are
   * party-wide and ignore the character index.
   */
  private boolean checkStat(int character, int stat, int value) {
    switch (stat) {
      case 0: {
        if (characters[character].hpLevel == value) {
          return true;
        }
        break;
      }
      case 1: {
        if (characters[character].level >= value) {
          return true;
        }
        break;
      }
      case 2: {
        if (characters[character].maxHp >= value) {
          return true;
        }
        break;
      }
      case 3: {
        if (characters[character].maxMp >= value) {
          return true;
        }
        break;
      }
      case 4: {
        if (characters[character].attack >= value) {
          return true;
        }
        break;
      }
      case 5: {
        if (characters[character].defense >= value) {
          return true;
        }
        break;
      }
      case 6: {
        if (characters[character].magic >= value) {
          return true;
        }
        break;
      }
      case 7: {
        if (characters[character].magicDefense >= value) {
          return true;
        }
        break;
      }
      case 8: {
        if (characters[character].agility >= value) {
          return true;
        }
        break;
      }
      case 9: {
        if (characters[character].luck >= value) {
          return true;
        }
        break;
      }
      case 10: {
        if (characters[character].exp >= value) {
          return true;
        }
        break;
      }
      case 11: {
        if (Hero.partyTurn >= value) {
          return true;
        }
        break;
      }
      case 12: {
        if (Hero.gold >= value) {
          return true;
        }
        break;
      }
      default: {
        break;
      }
    }
    return false;
  }

  /**
   * Rebuilds currentQuestIds (kind 0) and pendingQuestIds (kind 1) from active events with flag 1,
   * keeping activeEvents order. A counting pass sizes the arrays exactly, so either may be empty,
   * and callers check length before indexing.
   */
  private void buildQuestLists() {
    int readyCount = 0;
    int waitingCount = 0;
    for (int i = 0; i < activeEvents.size(); i++) {
      int eventId = ((Integer) activeEvents.elementAt(i)).intValue();
      if (events[eventId].kind == 0 && events[eventId].flag == 1) {
        readyCount++;
      } else if (events[eventId].kind == 1 && events[eventId].flag == 1) {
        waitingCount++;
      }
    }
    currentQuestIds = new short[readyCount];
    pendingQuestIds = new short[waitingCount];
    int ready = 0;
    int waiting = 0;
    for (int i = 0; i < activeEvents.size(); i++) {
      int eventId = ((Integer) activeEvents.elementAt(i)).intValue();
      if (events[eventId].kind == 0 && events[eventId].flag == 1 && currentQuestIds.length > 0) {
        currentQuestIds[ready] = (short) eventId;
        ready++;
      } else if (events[eventId].kind == 1 && events[eventId].flag == 1 && pendingQuestIds.length > 0) {
        pendingQuestIds[waiting] = (short) eventId;
        waiting++;
      }
    }
  }

  /**
   * Loads the script and starts it with a one-command stage in state 3. An id or file of -1 means
   * no script, and nothing changes.
   */
  public void startScript(short scriptId, byte file) {
    if (scriptId != -1 && file != -1) {
      loadScript(scriptId, file);
      stageSpan = 1;
      stageAdvance = false;
      changeState(screenState, (byte) 3);
      return;
    }
  }

  /**
   * Parses the script record into commands. Each record starts with an opcode short and a chained
   * flag, followed by fields that depend on the opcode. Opcodes 20, 21 and any unknown opcode read
   * nothing more. On an exception before the end, commands keeps its previous value, and
   * scriptBytes is always cleared by the finally block.
   */
  private void loadScript(short scriptId, byte file) {
    readScriptBytes(scriptId, file);
    DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(scriptBytes));
    Vector commandList = new Vector();
    int offset = 0;
    try {
      while (offset < scriptBytes.length) {
        Command cmd = new Command();
        cmd.opcode = dataInputStream.readShort();
        cmd.chained = dataInputStream.readBoolean();
        switch (cmd.opcode) {
          case 0: {
            cmd.subType = dataInputStream.readByte();
            cmd.targetId = dataInputStream.readShort();
            cmd.direction = dataInputStream.readByte();
            cmd.moveType = dataInputStream.readByte();
            cmd.frameStart = dataInputStream.readByte();
            cmd.duration = dataInputStream.readShort();
            cmd.frameEnd = dataInputStream.readByte();
            cmd.loopMode = dataInputStream.readByte();
            break;
          }
          case 1: {
            cmd.subType = dataInputStream.readByte();
            cmd.targetId = dataInputStream.readShort();
            cmd.tile = dataInputStream.readShort();
            cmd.direction = dataInputStream.readByte();
            break;
          }
          case 2: {
            cmd.subType = dataInputStream.readByte();
            cmd.targetId = dataInputStream.readShort();
            cmd.tile = dataInputStream.readShort();
            cmd.frameStart = dataInputStream.readByte();
            cmd.duration = dataInputStream.readShort();
            cmd.frameEnd = dataInputStream.readByte();
            cmd.loopMode = dataInputStream.readByte();
            cmd.activeFlag = dataInputStream.readBoolean();
            break;
          }
          case 3: {
            cmd.targetId = dataInputStream.readShort();
            break;
          }
          case 4: {
            cmd.subType = dataInputStream.readByte();
            cmd.targetId = dataInputStream.readShort();
            cmd.activeFlag = dataInputStream.readBoolean();
            break;
          }
          case 5: {
            cmd.targetId = dataInputStream.readShort();
            break;
          }
          case 6: {
            cmd.targetId = dataInputStream.readShort();
            break;
          }
          case 7: {
            cmd.targetId = dataInputStream.readShort();
            break;
          }
          case 8: {
            cmd.targetId = dataInputStream.readShort();
            cmd.effect = dataInputStream.readByte();
            break;
          }
          case 9: {
            cmd.dialogId = dataInputStream.readShort();
            cmd.dialogFile = dataInputStream.readByte();
            break;
          }
          case 10: {
            cmd.dialogId = dataInputStream.readShort();
            cmd.cgId = dataInputStream.readByte();
            cmd.dialogFile = dataInputStream.readByte();
            cmd.withTransition = dataInputStream.readBoolean();
            cmd.continues = dataInputStream.readBoolean();
            break;
          }
          case 11: {
            cmd.dialogId = dataInputStream.readShort();
            cmd.dialogFile = dataInputStream.readByte();
            break;
          }
          case 12: {
            cmd.scrollDirection = dataInputStream.readByte();
            cmd.scrollStep = dataInputStream.readByte();
            cmd.scrollFrames = dataInputStream.readShort();
            break;
          }
          case 13: {
            cmd.enemyCount = dataInputStream.readByte();
            // Command fixes the lengths of values and extraValues, and one short is read per
            // element.
            for (int i = 0; i < cmd.values.length; i++) {
              cmd.values[i] = dataInputStream.readShort();
            }
            for (int i = 0; i < cmd.extraValues.length; i++) {
              cmd.extraValues[i] = dataInputStream.readShort();
            }
            break;
          }
          case 14: {
            cmd.targetMap = dataInputStream.readShort();
            cmd.targetEntry = dataInputStream.readShort();
            cmd.tile = dataInputStream.readShort();
            cmd.direction = dataInputStream.readByte();
            cmd.withTransition = dataInputStream.readBoolean();
            cmd.continues = dataInputStream.readBoolean();
            break;
          }
          case 15: {
            cmd.strongShake = dataInputStream.readBoolean();
            cmd.shakeType = dataInputStream.readByte();
            cmd.duration = dataInputStream.readShort();
            break;
          }
          case 16: {
            cmd.tileX = dataInputStream.readShort();
            cmd.tileY = dataInputStream.readShort();
            cmd.imageId = dataInputStream.readShort();
            cmd.spriteId = dataInputStream.readShort();
            cmd.frameStart = dataInputStream.readByte();
            cmd.duration = dataInputStream.readShort();
            cmd.frameEnd = dataInputStream.readByte();
            break;
          }
          case 17: {
            cmd.shopId = dataInputStream.readByte();
            break;
          }
          case 18: {
            cmd.sign = dataInputStream.readByte();
            cmd.subject = dataInputStream.readShort();
            cmd.amount = dataInputStream.readInt();
            break;
          }
          case 19: {
            cmd.sign = dataInputStream.readByte();
            cmd.amount = dataInputStream.readInt();
            break;
          }
          case 22: {
            cmd.subType = dataInputStream.readByte();
            cmd.targetId = dataInputStream.readShort();
            cmd.animDir = dataInputStream.readByte();
            cmd.duration = dataInputStream.readShort();
            break;
          }
          case 23: {
            cmd.sign = dataInputStream.readByte();
            cmd.targetId = dataInputStream.readShort();
            cmd.subject = dataInputStream.readShort();
            cmd.amount = dataInputStream.readInt();
            break;
          }
          case 24: {
            cmd.showAll = dataInputStream.readBoolean();
            break;
          }
          case 25: {
            cmd.tileX = dataInputStream.readShort();
            cmd.tileY = dataInputStream.readShort();
            cmd.imageId = dataInputStream.readShort();
            cmd.spriteId = dataInputStream.readShort();
            cmd.frameStart = dataInputStream.readByte();
            cmd.duration = dataInputStream.readShort();
            cmd.frameEnd = dataInputStream.readByte();
            break;
          }
          case 26: {
            cmd.targetId = dataInputStream.readShort();
            for (int i = 0; i < cmd.values.length; i++) {
              cmd.values[i] = dataInputStream.readShort();
            }
            break;
          }
          default: {
            break;
          }
        }
        // The offset advances by the size table, not by the bytes actually read, so commandSizes
        // must match each record. Opcode 3, for example, reads 2 + 1 + 2 = 5 bytes, and
        // commandSizes[3] must be 5 for the loop to end at the record's end.
        offset += GameData.commandSizes[cmd.opcode];
        commandList.addElement(cmd);
      }
      commands = new Command[commandList.size()];
      for (int i = 0; i < commands.length; i++) {
        commands[i] = (Command) commandList.elementAt(i);
      }
      commandList.removeAllElements();
      dataInputStream = null;
    } catch (Exception e) {
      return;
    } finally {
      scriptBytes = null;
    }
  }

  private void readScriptBytes(short scriptId, byte file) {
    DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/bin/e").append(file).append(".bin").toString()));
    try {
      short count = dataInputStream.readShort();
      for (int i = 0; i < count; i++) {
        if (scriptId == dataInputStream.readShort()) {
          scriptBytes = new byte[dataInputStream.readInt()];
          // The offset therefore counts from the byte after the matching entry's own fields, not
          // from the end of the whole index.
          dataInputStream.skip(dataInputStream.readInt());
          break;
        }
        dataInputStream.skip(8L);
      }
      dataInputStream.read(scriptBytes);
      dataInputStream.close();
      return;
    } catch (Exception e) {
    }
  }

  /**
   * Runs one command for one tick and sets cmd.done once it has finished. Most opcodes finish in a
   * single call. Opcodes 0, 1, 2, 12, 15, 16, 22 and 25 can need several ticks, and updateCommands
   * calls them again while done stays false.
   */
  private void executeCommand(Command cmd) {
    Combatant target = null;
    switch (cmd.opcode) {
      case 0: {
        // A subType other than 0 targets the map object with that actorId; 0 targets a party
        // character by index.
        if (cmd.subType != 0) {
          for (int i = 0; i < world.currentMap.mapObjects.length; i++) {
            if (world.currentMap.mapObjects[i].actorId == cmd.targetId) {
              target = world.currentMap.mapObjects[i];
              break;
            }
          }
        } else {
          target = characters[cmd.targetId];
        }
        if (target != null) {
          // moveTimer -1 means unset, so the duration is loaded only on the first call and counts
          // down between calls.
          if (target.moveTimer == -1) {
            target.moveTimer = cmd.duration;
          }
          target.stepMode = cmd.loopMode;
          target.setAnimation((byte) 4, false);
          target.setDirection(cmd.direction);
          // moveType 0 animates in place and finishes when the timer reaches 0 at step 0, or
          // straight away when the duration itself was -1.
          if (cmd.moveType == 0) {
            target.setAction((byte) 0, false);
            if (target.moveTimer == 0 && target.stepIndex == 0) {
              cmd.done = true;
            } else if (target.moveTimer == -1) {
              cmd.done = true;
            }
          } else if (target.animState != 1) {
            target.setAction((byte) 1, false);
          } else {
            target.stopMove();
          }
          // On finishing, the saved animation returns and the timer is unset. Step mode 0 clears
          // the frame range. Other modes keep the range and park stepIndex on the last walk frame,
          // so a four-frame walk leaves it at 3.
          if (cmd.done) {
            target.setAnimation(target.savedAnimMode, false);
            target.moveTimer = -1;
            if (target.stepMode == 0) {
              target.setFrameRange((byte) -1, (byte) -1);
              break;
            }
            target.setFrameRange(cmd.frameStart, cmd.frameEnd);
            target.stepIndex = Engine.resources.animationLength(target.spriteId, target.walkAnimation) - 1;
            break;
          }
          target.setFrameRange(cmd.frameStart, cmd.frameEnd);
          break;
        }
        // A target that cannot be found finishes the command at once, so the script does not
        // stall.
        cmd.done = true;
        break;
      }
      case 1: {
        if (cmd.subType != 0) {
          for (int i = 0; i < world.currentMap.mapObjects.length; i++) {
            if (world.currentMap.mapObjects[i].actorId == cmd.targetId) {
              target = world.currentMap.mapObjects[i];
              break;
            }
          }
        } else {
          target = characters[cmd.targetId];
        }
        if (target != null) {
          // With no path yet, the walk starts from the target's tile in pixels. With 20 columns,
          // tile 45 starts at 5 * 16 = 80 and 2 * 16 = 32, and a goal tile of 45 becomes column 5,
          // row 2. If beginPath refuses, the command is tried again next tick.
          if (target.path == null) {
            if (target.beginPath(target.tileIndex % world.currentMap.tileColumns * 16, target.tileIndex / world.currentMap.tileColumns * 16)) {
              target.setAnimation((byte) 4, false);
              target.setPathTarget((short) (cmd.tile % world.currentMap.tileColumns), (short) (cmd.tile / world.currentMap.tileColumns));
              target.computePath();
              target.setAction((byte) 1, true);
            }
            break;
          }
          // Once the path is used up, the target faces cmd.direction, stands still, drops the
          // path, and the command ends.
          if (target.pathIndex >= target.path.length) {
            target.setAnimation(target.savedAnimMode, false);
            target.setDirection(cmd.direction);
            target.setAction((byte) 0, true);
            target.path = null;
            cmd.done = true;
            return;
          }
          // Each step faces the direction stored in column 2 of the path entry before advancing.
          target.setDirection((byte) target.path[target.pathIndex][2]);
          target.setFrameRange((byte) -1, (byte) -1);
          target.advancePath();
          break;
        }
        cmd.done = true;
        break;
      }
      case 2: {
        // Showing a map actor sets actorShown and copies activeFlag into flagsB; a party character
        // is marked active instead.
        if (cmd.subType != 0) {
          ScriptVars.actorShown[cmd.targetId] = true;
          if (cmd.activeFlag) {
            ScriptVars.flagsB[cmd.targetId] = true;
          } else {
            ScriptVars.flagsB[cmd.targetId] = false;
          }
          for (int i = 0; i < world.currentMap.mapObjects.length; i++) {
            if (world.currentMap.mapObjects[i].actorId == cmd.targetId) {
              target = world.currentMap.mapObjects[i];
              break;
            }
          }
        } else {
          characters[cmd.targetId].active = true;
          target = characters[cmd.targetId];
        }
        if (target != null) {
          target.setTile(cmd.tile);
          if (target.moveTimer == -1) {
            target.moveTimer = cmd.duration;
          }
          target.stepMode = cmd.loopMode;
          // The same timer rule as opcode 0 decides when the placement's animation ends.
          if (target.moveTimer == 0 && target.stepIndex == 0) {
            cmd.done = true;
          } else if (target.moveTimer == -1) {
            cmd.done = true;
          }
          if (cmd.done) {
            target.moveTimer = -1;
            if (target.stepMode == 0) {
              target.setFrameRange((byte) -1, (byte) -1);
              break;
            }
            target.setFrameRange(cmd.frameStart, cmd.frameEnd);
            target.stepIndex = Engine.resources.animationLength(target.spriteId, target.walkAnimation) - 1;
            break;
          }
          target.setFrameRange(cmd.frameStart, cmd.frameEnd);
          break;
        }
        cmd.done = true;
        break;
      }
      case 3: {
        Engine.resources.loadSprite(
          new StringBuffer().append("/s/").append(characters[cmd.targetId].imageId).append(".png").toString(),
          new StringBuffer().append("/s/").append(characters[cmd.targetId].spriteId).append(".sprite").toString(),
          characters[cmd.targetId].imageId,
          characters[cmd.targetId].spriteId);
        // The new character takes the active character's tile and pixel position and stands idle.
        characters[cmd.targetId].tileIndex = characters[activeCharacter].tileIndex;
        characters[cmd.targetId].posX = characters[activeCharacter].posX;
        characters[cmd.targetId].posY = characters[activeCharacter].posY;
        characters[cmd.targetId].active = true;
        characters[cmd.targetId].setAction((byte) 0, true);
        cmd.done = true;
        break;
      }
      case 4: {
        // subType 0 deactivates a party character. Otherwise the map actor is hidden, and its
        // flagsB takes activeFlag.
        if (cmd.subType == 0) {
          characters[cmd.targetId].active = false;
        } else {
          ScriptVars.actorShown[cmd.targetId] = false;
          if (cmd.activeFlag) {
            ScriptVars.flagsB[cmd.targetId] = true;
          } else {
            ScriptVars.flagsB[cmd.targetId] = false;
          }
        }
        cmd.done = true;
        break;
      }
      case 5: {
        // Control passes to another character. The old one is hidden and its sprite unloaded, and
        // the new one is loaded at the same tile and pixel position, facing the same way, before
        // activeCharacter switches to it.
        characters[activeCharacter].active = false;
        characters[activeCharacter].actionState = -1;
        Engine.resources.unloadImage(characters[activeCharacter].imageId, characters[activeCharacter].spriteId);
        Engine.resources.loadSprite(
          new StringBuffer().append("/s/").append(characters[cmd.targetId].imageId).append(".png").toString(),
          new StringBuffer().append("/s/").append(characters[cmd.targetId].spriteId).append(".sprite").toString(),
          characters[cmd.targetId].imageId,
          characters[cmd.targetId].spriteId);
        characters[cmd.targetId].tileIndex = characters[activeCharacter].tileIndex;
        characters[cmd.targetId].posX = characters[activeCharacter].posX;
        characters[cmd.targetId].posY = characters[activeCharacter].posY;
        characters[cmd.targetId].active = true;
        characters[cmd.targetId].setDirection(characters[activeCharacter].direction);
        characters[cmd.targetId].setAction((byte) 0, true);
        activeCharacter = cmd.targetId;
        cmd.done = true;
        break;
      }
      case 6: {
        // The character is appended at partySize and marked joined, and formation, the count
        // startBattle sizes members by, grows by one.
        partyOrder[partySize] = cmd.targetId;
        characters[partyOrder[partySize]].joined = true;
        partySize++;
        formation++;
        cmd.done = true;
        break;
      }
      case 7: {
        int i = 0;
        // The first partyOrder entry equal to the id is removed by shifting later entries left.
        // The last entry keeps its old value, partySize shrinks, and formation shrinks only for a
        // joined member. An id not in the party changes nothing.
        while (i < partyOrder.length) {
          if (partyOrder[i] != cmd.targetId) {
            i++;
            continue;
          }
          if (characters[partyOrder[i]].joined) {
            formation--;
          }
          if (i < partyOrder.length - 1) {
            for (int j = i; j < partyOrder.length - 1; j++) {
              partyOrder[j] = partyOrder[j + 1];
            }
          }
          partySize--;
          break;
        }
        cmd.done = true;
        break;
      }
      case 8: {
        // Starts the given effect on the character with effectTime 6 and effectSpeed 100.
        characters[cmd.targetId].effect = cmd.effect;
        characters[cmd.targetId].effectTime = 6;
        characters[cmd.targetId].effectSpeed = 100;
        cmd.done = true;
        break;
      }
      case 9: {
        loadDialog(cmd.dialogId, new StringBuffer().append("/bin/d").append(cmd.dialogFile).append(".bin").toString());
        updateSpeaker();
        changeState(screenState, (byte) 5);
        cmd.done = true;
        break;
      }
      case 10: {
        // Loads the illustration's pages and sets the fade. With a transition it opens through the
        // six-tick pause of state 59, and otherwise in state 57 directly.
        loadDialog(cmd.dialogId, new StringBuffer().append("/bin/d").append(cmd.dialogFile).append(".bin").toString());
        spriteRenderer.setFade(0xFFFFFF, 0);
        if (cmd.withTransition) {
          changeState(screenState, (byte) 59);
        } else {
          changeState(screenState, (byte) 57);
        }
        cmd.done = true;
        break;
      }
      case 11: {
        // The text box of state 56 closes on any key except -2 and returns to the script.
        loadDialog(cmd.dialogId, new StringBuffer().append("/bin/d").append(cmd.dialogFile).append(".bin").toString());
        changeState(screenState, (byte) 56);
        cmd.done = true;
        break;
      }
      case 12: {
        // Target camera 0,0 means not started, so the first call copies the current camera into
        // it.
        if (Hero.targetCameraX == 0 && Hero.targetCameraY == 0) {
          Hero.targetCameraX = Hero.cameraX;
          Hero.targetCameraY = Hero.cameraY;
        }
        switch (cmd.scrollDirection) {
          case 0:
          case 2: {
            // Each tick moves the target by scrollStep times the direction's entry in
            // verticalSteps or horizontalSteps. The real camera follows only while the target
            // stays within 0 and the map size minus the 240 by 320 view, so on a 640-pixel-high
            // map cameraY stops at 320.
            Hero.targetCameraY += cmd.scrollStep * GameData.verticalSteps[cmd.scrollDirection];
            if (Hero.targetCameraY >= 0 && Hero.targetCameraY <= world.currentMap.heightPx - 320) {
              Hero.cameraY = Hero.targetCameraY;
            }
            break;
          }
          case 1:
          case 3: {
            Hero.targetCameraX += cmd.scrollStep * GameData.horizontalSteps[cmd.scrollDirection];
            if (Hero.targetCameraX >= 0 && Hero.targetCameraX <= world.currentMap.widthPx - 240) {
              Hero.cameraX = Hero.targetCameraX;
            }
            break;
          }
          default: {
            break;
          }
        }
        // After scrollFrames ticks the target is reset to 0,0 for the next scroll, and the command
        // ends.
        cmd.scrollFrames--;
        if (cmd.scrollFrames <= 0) {
          Hero.targetCameraX = 0;
          Hero.targetCameraY = 0;
          cmd.done = true;
        }
        break;
      }
      case 13: {
        // Starts a fixed battle with the command's enemy count and id list.
        startBattle(true, cmd.enemyCount, cmd.values);
        cmd.done = true;
        break;
      }
      case 14: {
        // With a transition, the map change is left to state 61, which reads this same command.
        // Without one, the new map loads now and the stage screen is requested in state 60 or 3,
        // as in state 61.
        if (cmd.withTransition) {
          changeState(screenState, (byte) 61);
        } else {
          startSceneAt(cmd.targetMap, cmd.targetEntry);
          characters[activeCharacter].placeAt(cmd.tile, cmd.direction);
          characters[activeCharacter].actionState = -1;
          if (cmd.continues) {
            game.transitions.requestScreen(this, game.stage, (byte) 60);
          } else {
            game.transitions.requestScreen(this, game.stage, (byte) 3);
          }
        }
        cmd.done = true;
        break;
      }
      case 15: {
        // shakeTime -1 means idle, so the level and time are loaded only on the first call. A
        // strong shake of type 2 gives level 7: renderScene jitters at 5 and above and picks
        // effect frame 7 % 5 - 1 = 1.
        if (shakeTime == -1) {
          shakeLevel = (byte) ((cmd.strongShake ? 5 : 0) + cmd.shakeType);
          shakeTime = cmd.duration;
          if (shakeTime == -1) {
            cmd.done = true;
            return;
          }
        }
        // renderScene counts shakeTime down once per rendered scene. The command ends when it
        // reaches 0, or at once when the duration is -1, and the shake is then reset.
        if (shakeTime == 0) {
          cmd.done = true;
        }
        if (cmd.done) {
          shakeLevel = 0;
          shakeTime = -1;
        }
        break;
      }
      case 16: {
        // The sprite is spawned once, tagged with this command's index, and loaded from
        // /s/<image>.png and /s/<sprite>.sprite.
        if (!cmd.spawned) {
          SpriteObject sprite = new SpriteObject();
          sprite.stepId = (short) (commandIndex + stageSpan - 1);
          spriteObjects.addElement(sprite);
          sprite.x = (short) (cmd.tileX * 16);
          sprite.y = (short) (cmd.tileY * 16);
          sprite.imageId = cmd.imageId;
          sprite.spriteId = cmd.spriteId;
          sprite.frameStart = cmd.frameStart;
          sprite.duration = cmd.duration;
          sprite.frameEnd = cmd.frameEnd;
          Engine.resources.loadSprite(
            new StringBuffer().append("/s/").append(sprite.imageId).append(".png").toString(),
            new StringBuffer().append("/s/").append(sprite.spriteId).append(".sprite").toString(),
            sprite.imageId, sprite.spriteId);
          sprite.visible = true;
          cmd.spawned = true;
        }
        // The tag finds this command's sprite on each later call. The command ends once the
        // sprite's duration is 0, and the sprite is then hidden.
        for (int i = 0; i < spriteObjects.size(); i++) {
          SpriteObject sprite = (SpriteObject) spriteObjects.elementAt(i);
          if (commandIndex + stageSpan - 1 == sprite.stepId) {
            if (sprite.duration == 0) {
              cmd.done = true;
            }
            if (cmd.done) {
              sprite.visible = false;
            }
            return;
          }
        }
        return;
      }
      case 17: {
        // Opens the shop panel of state 22 for the command's shop row; handleState22's -7 returns
        // to the script in state 3.
        shopIndex = cmd.shopId;
        changeState(screenState, (byte) 22);
        cmd.done = true;
        break;
      }
      case 18: {
        // sign 0 removes the item amount times; any other sign adds it amount times.
        if (cmd.sign == 0) {
          for (int i = 0; i < cmd.amount; i++) {
            removeItemById(cmd.subject);
          }
        } else {
          for (int i = 0; i < cmd.amount; i++) {
            addItemById(cmd.subject);
          }
        }
        cmd.done = true;
        break;
      }
      case 19: {
        if (cmd.sign == 0) {
          // Gold lost is clamped at zero, so 30 gold minus 50 leaves 0; gold gained is not capped.
          Hero.gold = Hero.gold - cmd.amount < 0 ? 0 : Hero.gold - cmd.amount;
        } else {
          Hero.gold += cmd.amount;
        }
        cmd.done = true;
        break;
      }
      case 20: {
        // Every member up to partySize is recovered.
        for (int i = 0; i < partySize; i++) {
          characters[partyOrder[i]].recover();
        }
        cmd.done = true;
        break;
      }
      case 21: {
        // Starts track 0, resets tick for the exit timer of state 55, sets the fade and enters the
        // ending state.
        playMusic(0, -1);
        tick = 0;
        spriteRenderer.setFade(0, 0xFFFFFF);
        changeState(screenState, (byte) 55);
        cmd.done = true;
        break;
      }
      case 22: {
        if (cmd.subType != 0) {
          for (int i = 0; i < world.currentMap.mapObjects.length; i++) {
            if (world.currentMap.mapObjects[i].actorId == cmd.targetId) {
              target = world.currentMap.mapObjects[i];
              break;
            }
          }
        } else {
          target = characters[cmd.targetId];
        }
        if (target != null) {
          // Column animDir is stored minus one, so 0 gives -1, the value used elsewhere for no
          // animation.
          target.animDir = (byte) (cmd.animDir - 1);
          // animTimer follows the same rule as the shake timer: loaded once from duration, with -1
          // finishing at once, and the command ends when it reaches 0 on frame 0.
          if (target.animTimer == -1) {
            target.animFrame = 0;
            target.animTimer = cmd.duration;
            if (target.animTimer == -1) {
              cmd.done = true;
              return;
            }
          }
          if (target.animTimer == 0 && target.animFrame == 0) {
            cmd.done = true;
          }
          if (cmd.done) {
            target.animDir = -1;
            target.animFrame = 0;
            target.animTimer = -1;
          }
          break;
        }
        cmd.done = true;
        break;
      }
      case 23: {
        int factor;
        // sign 0 makes the amount negative and any other sign positive.
        if (cmd.sign == 0) {
          factor = -1;
        } else {
          factor = 1;
        }
        Combatant member = characters[cmd.targetId];
        switch (cmd.subject) {
          case 0: {
            // Stat 0 is set, not added, to factor times amount and clamped at 0, so sign 0 always
            // gives 0.
            member.hpLevel = (byte) (factor * cmd.amount);
            if (member.hpLevel < 0) {
              member.hpLevel = 0;
            }
            break;
          }
          case 1: {
            // Level is clamped to 0 to 99, HP to 0 to maxHp and MP to 0 to maxMp; the remaining
            // stats are not clamped.
            member.level += factor * cmd.amount;
            member.level = (byte) Math.max(0, Math.min(member.level, 99));
            break;
          }
          case 2: {
            member.hp += factor * cmd.amount;
            member.hp = Math.max(0, Math.min(member.hp, member.maxHp));
            break;
          }
          case 3: {
            member.mp += factor * cmd.amount;
            member.mp = (short) Math.max(0, Math.min(member.mp, member.maxMp));
            break;
          }
          case 4: {
            member.attack += factor * cmd.amount;
            break;
          }
          case 5: {
            member.defense += factor * cmd.amount;
            break;
          }
          case 6: {
            member.magic += factor * cmd.amount;
            break;
          }
          case 7: {
            member.magicDefense += factor * cmd.amount;
            break;
          }
          case 8: {
            member.agility += factor * cmd.amount;
            break;
          }
          case 9: {
            member.luck += factor * cmd.amount;
            break;
          }
          case 10: {
            member.exp += factor * cmd.amount;
            if (member.exp < 0) {
              member.exp = 0;
            }
            break;
          }
          case 11: {
            Hero.partyTurn += factor * cmd.amount;
            if (Hero.partyTurn < 0) {
              Hero.partyTurn = 0;
            }
            break;
          }
          default: {
            break;
          }
        }
        ((Hero) member).recalculate();
        cmd.done = true;
        break;
      }
      case 24: {
        // Shows or hides every kind-1 object on the current map, setting actorShown and flagsB
        // together.
        if (cmd.showAll) {
          for (int i = 0; i < world.currentMap.mapObjects.length; i++) {
            if (world.currentMap.mapObjects[i].kind == 1) {
              ScriptVars.actorShown[world.currentMap.mapObjects[i].actorId] = true;
              ScriptVars.flagsB[world.currentMap.mapObjects[i].actorId] = true;
            }
          }
        } else {
          for (int i = 0; i < world.currentMap.mapObjects.length; i++) {
            if (world.currentMap.mapObjects[i].kind == 1) {
              ScriptVars.actorShown[world.currentMap.mapObjects[i].actorId] = false;
              ScriptVars.flagsB[world.currentMap.mapObjects[i].actorId] = false;
            }
          }
        }
        cmd.done = true;
        break;
      }
      case 25: {
        // Works like opcode 16, but the sprite goes to overlayObjects and is drawn over the map.
        if (!cmd.spawned) {
          SpriteObject sprite = new SpriteObject();
          sprite.stepId = (short) (commandIndex + stageSpan - 1);
          overlayObjects.addElement(sprite);
          sprite.x = (short) (cmd.tileX * 16);
          sprite.y = (short) (cmd.tileY * 16);
          sprite.imageId = cmd.imageId;
          sprite.spriteId = cmd.spriteId;
          sprite.frameStart = cmd.frameStart;
          sprite.duration = cmd.duration;
          sprite.frameEnd = cmd.frameEnd;
          Engine.resources.loadSprite(
            new StringBuffer().append("/s/").append(sprite.imageId).append(".png").toString(),
            new StringBuffer().append("/s/").append(sprite.spriteId).append(".sprite").toString(),
            sprite.imageId, sprite.spriteId);
          sprite.visible = true;
          cmd.spawned = true;
        }
        for (int i = 0; i < overlayObjects.size(); i++) {
          SpriteObject sprite = (SpriteObject) overlayObjects.elementAt(i);
          if (commandIndex + stageSpan - 1 == sprite.stepId) {
            if (sprite.duration == 0) {
              cmd.done = true;
            }
            if (cmd.done) {
              sprite.visible = false;
            }
            return;
          }
        }
        return;
      }
      case 26: {
        for (int i = 0; i < cmd.values.length; i++) {
          // Copies into the actor's frame table entry by entry; values must not be longer than
          // ScriptVars.variables[targetId].
          ScriptVars.variables[cmd.targetId][i] = cmd.values[i];
        }
        cmd.done = true;
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Advances the running script by one tick. First it checks whether the current stage has
   * finished and, if so, moves past it, unloading the sprites spawned by opcodes 16 and 25. It
   * then runs the stage's commands. Take A, B chained and C chained followed by a plain D: on one
   * tick A runs, then B, then C, stageSpan becomes 3, and D waits.
   */
  private void updateCommands() {
    if (commands != null) {
      if (stageAdvance) {
        boolean allDone = true;
        // The stage ends only when all its commands are done. Either way stageSpan drops back to
        // 1, and the loop below widens it again over the chain.
        for (int i = 0; i < stageSpan; i++) {
          allDone &= commands[commandIndex + i].done;
        }
        if (allDone) {
          for (int i = 0; i < spriteObjects.size(); i++) {
            SpriteObject sprite = (SpriteObject) spriteObjects.elementAt(i);
            Engine.resources.unloadImage(sprite.imageId, sprite.spriteId);
          }
          for (int i = 0; i < overlayObjects.size(); i++) {
            SpriteObject sprite = (SpriteObject) overlayObjects.elementAt(i);
            Engine.resources.unloadImage(sprite.imageId, sprite.spriteId);
          }
          spriteObjects.removeAllElements();
          overlayObjects.removeAllElements();
          commandIndex += stageSpan;
        }
        stageSpan = 1;
        stageAdvance = false;
      } else if (commands[commandIndex].done) {
        for (int i = 0; i < spriteObjects.size(); i++) {
          SpriteObject sprite = (SpriteObject) spriteObjects.elementAt(i);
          Engine.resources.unloadImage(sprite.imageId, sprite.spriteId);
        }
        for (int i = 0; i < overlayObjects.size(); i++) {
          SpriteObject sprite = (SpriteObject) overlayObjects.elementAt(i);
          Engine.resources.unloadImage(sprite.imageId, sprite.spriteId);
        }
        spriteObjects.removeAllElements();
        overlayObjects.removeAllElements();
        commandIndex++;
      }
      // stageDone is raised only here; updateScript reacts to it and resetStageState clears it.
      if (commandIndex >= commands.length) {
        stageDone = true;
        return;
      }
      // chained commands run in the same frame as the one before them
      while (commandIndex < commands.length) {
        // Each pass runs the stage's last command if it is not done yet, so a widened stage gives
        // each unfinished chained command one call per tick.
        if (!commands[commandIndex + stageSpan - 1].done) {
          executeCommand(commands[commandIndex + stageSpan - 1]);
        }
        // The stage stops widening at the script's end or at the first command without the chained
        // flag.
        if (commandIndex + stageSpan == commands.length || !commands[commandIndex + stageSpan].chained) {
          return;
        }
        stageSpan++;
        stageAdvance = true;
      }
      return;
    }
  }

  /**
   * Runs the script in state 3. Once it finishes, the stage is cleared and the next state is
   * chosen. Step 1 builds the branch menu for state 2, and any other step returns to state 1 so
   * runEvent continues. With no event running, the map state 0 follows. State 55 returns early and
   * keeps the stage as it is.
   */
  public void updateScript() {
    updateCommands();
    // Opcode 21 enters state 55 during updateCommands, and this check leaves the ended script
    // untouched there.
    if (screenState == 55) {
      return;
    }
    if (stageDone) {
      resetStageState();
      // eventStep -1 means a script started outside an event, so the map follows its end.
      if (eventStep != -1) {
        switch (eventStep) {
          case 1: {
            scrollPosition = 0;
            scrollOffset = 0;
            setLayout(156, 110, 156, 32);
            allocateTextBlocks(events[selectedEvent].choices.length);
            for (int i = 0; i < events[selectedEvent].choices.length; i++) {
              short choice = events[selectedEvent].choices[i][0];
              // A branch to another event shows that event's label from textTables[11]. The
              // event itself shows frame 0 of textTables[10], and a negative value -n shows
              // frame n - 1; for example, -3 shows frame 2.
              if (choice >= 0 && choice != selectedEvent) {
                wrapText(textTables[11][choice], 144, 32, i);
              } else {
                wrapText(textTables[10][choice == selectedEvent ? 0 : Math.abs(choice) - 1], 144, 32, i);
              }
            }
            changeState(screenState, (byte) 2);
            break;
          }
          default: {
            changeState(screenState, (byte) 1);
            break;
          }
        }
      } else {
        changeState(screenState, (byte) 0);
      }
    }
  }

  /**
   * Loads a dialog from a binary file. The file holds count ids, then count int offsets in which
   * entry k starts at the value in slot k - 1 and entry 0 at 0, then the dialog data. If the id is
   * absent, mapCursor is left as it was.
   */
  private void loadDialog(short dialogId, String path) {
    try {
      DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(path));
      boolean found = false;
      short count = dataInputStream.readShort();
      for (short i = 0; i < count; i++) {
        if (dialogId == dataInputStream.readShort()) {
          found = true;
          // dialogId now holds the id's position in the index, not the id.
          dialogId = i;
          dataInputStream.skip((count - 1 - i) * 2);
          break;
        }
      }
      if (!found) {
        return;
      }
      int offset = 0;
      // For count 3 and position 2, the loader skips one int, reads slot 1 as the start, reads
      // slot 2 and skips none, and then skips start bytes into the data.
      if (dialogId != 0) {
        dataInputStream.skip((dialogId - 1) * 4);
        offset = dataInputStream.readInt();
      }
      dataInputStream.readInt();
      dataInputStream.skip((count - dialogId - 1) * 4);
      dataInputStream.skip(offset);
      short pageCount = dataInputStream.readShort();
      mapCursor.pages = new short[pageCount][][];
      mapCursor.pageHeaders = new short[pageCount][7];
      // The page offset table is passed over; pages are read one after another.
      dataInputStream.readInt();
      dataInputStream.skip((pageCount - 1) * 4);
      for (int page = 0; page < pageCount; page++) {
        // Seven header shorts per page. Slot 1 is the portrait id passed to loadPortrait, and
        // slots 4 to 6 are read by updateSpeaker.
        for (int i = 0; i < 7; i++) {
          mapCursor.pageHeaders[page][i] = dataInputStream.readShort();
        }
        short lineCount = dataInputStream.readShort();
        mapCursor.pages[page] = new short[lineCount][];
        for (int line = 0; line < lineCount; line++) {
          // Each text line is stored with its byte length, halved into a count of 16-bit codes, so
          // a length of 10 yields 5 codes.
          short length = (short) (dataInputStream.readShort() / 2);
          mapCursor.pages[page][line] = new short[length];
          for (int i = 0; i < length; i++) {
            mapCursor.pages[page][line][i] = (short) (dataInputStream.readUnsignedShort() & 0xFFFF);
          }
        }
      }
      dataInputStream.close();
      return;
    } catch (Exception e) {
    }
  }

  /**
   * Points mapCursor.speaker at the current page's speaker and starts its animation. pageHeaders[5]
   * is the actor id, with a negative value meaning none. A nonzero pageHeaders[4] selects a map
   * object instead of a party character. pageHeaders[6] minus one becomes animDir. The previous
   * speaker is reset first, so only one actor animates.
   */
  private void updateSpeaker() {
    if (mapCursor.speaker != null) {
      mapCursor.speaker.animDir = -1;
      mapCursor.speaker.animFrame = 0;
    }
    if (mapCursor.pageHeaders[mapCursor.pageIndex][5] >= 0) {
      if (mapCursor.pageHeaders[mapCursor.pageIndex][4] != 0) {
        for (int i = 0; i < world.currentMap.mapObjects.length; i++) {
          if (world.currentMap.mapObjects[i].actorId == mapCursor.pageHeaders[mapCursor.pageIndex][5]) {
            mapCursor.speaker = world.currentMap.mapObjects[i];
            mapCursor.speaker.animDir = (byte) (mapCursor.pageHeaders[mapCursor.pageIndex][6] - 1);
            mapCursor.speaker.animFrame = 0;
            return;
          }
        }
        return;
      }
      mapCursor.speaker = characters[mapCursor.pageHeaders[mapCursor.pageIndex][5]];
      mapCursor.speaker.animDir = (byte) (mapCursor.pageHeaders[mapCursor.pageIndex][6] - 1);
      mapCursor.speaker.animFrame = 0;
    }
  }

  /**
   * Loads /h/<id>.png as the dialog portrait, dropping the old reference first.
   */
  private void loadPortrait(short portraitId) {
    mapCursor.portrait = null;
    mapCursor.portrait = loadImage(new StringBuffer().append("/h/").append(portraitId).append(".png").toString());
  }

  /**
   * Keeps the outgoing map in prevMap, so resetScene can release its object sprites, then loads
   * the new map at the given entry and stops the active character.
   */
  public void startSceneAt(short mapId, short entry) {
    if (world.currentMap != null) {
      world.prevMap = world.currentMap;
    }
    world.currentMap = null;
    world.loadMap(mapId, entry);
    characters[activeCharacter].setAction((byte) 0, true);
  }

  /**
   * Stops the active character before starting the script, so it does not keep walking during the
   * scene.
   */
  public void startActorScript(short scriptId, byte file) {
    characters[activeCharacter].setAction((byte) 0, true);
    startScript(scriptId, file);
  }

  /**
   * Fills game.battleScreen with units and members, then moves to state 6. With fixed set, one unit
   * is placed per id that is not -1, in slot order. Otherwise 1 to 3 units get shuffled slots and
   * random ids. The ids are first sorted descending, which moves negatives to the end and reorders
   * the caller's array, and length then counts only the non-negative ones. The units are finally
   * re-sorted by slot.
   */
  public void startBattle(boolean fixed, int enemyCount, short[] enemyIds) {
    int length = enemyIds.length;
    if (!fixed) {
      // The random case uses 1 to 3 units, each given a shuffled slot.
      game.battleScreen.units = new Flyer[GameCanvas.randomInt(1, 3)];
      int[] order = GameCanvas.shuffledIndices(game.battleScreen.units.length);
      // Descending bubble sort: {-1, 5, 2} becomes {5, 2, -1}, so length 2 and the random pick
      // below draw only from 5 and 2.
      for (int i = 0; i < enemyIds.length - 1; i++) {
        for (int j = 0; j < enemyIds.length - 1 - i; j++) {
          if (enemyIds[j] < enemyIds[j + 1]) {
            short swap = enemyIds[j];
            enemyIds[j] = enemyIds[j + 1];
            enemyIds[j + 1] = swap;
          }
        }
      }
      for (int i = 0; i < enemyIds.length; i++) {
        if (enemyIds[i] < 0) {
          length--;
        }
      }
      for (int i = 0; i < game.battleScreen.units.length; i++) {
        game.battleScreen.units[i] = new Flyer();
        // slot is order[i] - 1, so the shuffled values are taken as starting at 1. Positions come
        // from the table for the unit count and that slot.
        game.battleScreen.units[i].slot = (byte) (order[i] - 1);
        game.battleScreen.units[i].setPosition(
          Formations.positions[game.battleScreen.units.length - 1][game.battleScreen.units[i].slot][0],
          Formations.positions[game.battleScreen.units.length - 1][game.battleScreen.units[i].slot][1]);
        game.battleScreen.units[i].baseX = game.battleScreen.units[i].battleX;
        game.battleScreen.units[i].baseY = game.battleScreen.units[i].battleY;
        game.battleScreen.units[i].enemyType = enemyIds[GameCanvas.randomInt(0, length - 1)];
      }
      for (int i = 0; i < game.battleScreen.units.length - 1; i++) {
        for (int j = 0; j < game.battleScreen.units.length - 1 - i; j++) {
          if (game.battleScreen.units[j].slot > game.battleScreen.units[j + 1].slot) {
            Flyer swap = game.battleScreen.units[j];
            game.battleScreen.units[j] = game.battleScreen.units[j + 1];
            game.battleScreen.units[j + 1] = swap;
          }
        }
      }
      Formations.randomBattle = true;
    } else {
      // In a fixed battle enemyCount must equal the number of ids that are not -1, since each such
      // id fills the next slot.
      game.battleScreen.units = new Flyer[enemyCount];
      int slot = 0;
      for (int i = 0; i < enemyIds.length; i++) {
        if (enemyIds[i] != -1) {
          game.battleScreen.units[slot] = new Flyer();
          game.battleScreen.units[slot].slot = (byte) slot;
          game.battleScreen.units[slot].setPosition(
            Formations.positions[game.battleScreen.units.length - 1][slot][0],
            Formations.positions[game.battleScreen.units.length - 1][slot][1]);
          game.battleScreen.units[slot].baseX = game.battleScreen.units[slot].battleX;
          game.battleScreen.units[slot].baseY = game.battleScreen.units[slot].battleY;
          game.battleScreen.units[slot].enemyType = enemyIds[i];
          slot++;
        }
      }
      Formations.randomBattle = false;
    }
    // members has formation entries, and each joined member in partyOrder takes the next slot in
    // the formation table.
    game.battleScreen.members = new Hero[formation];
    int slot = 0;
    for (int i = 0; i < partySize; i++) {
      if (characters[partyOrder[i]].joined) {
        game.battleScreen.members[slot] = characters[partyOrder[i]];
        game.battleScreen.members[slot].slot = (byte) slot;
        game.battleScreen.members[slot].setPosition(
          Formations.memberPositions[formation - 1][slot][0],
          Formations.memberPositions[formation - 1][slot][1]);
        game.battleScreen.members[slot].baseX = game.battleScreen.members[slot].battleX;
        game.battleScreen.members[slot].baseY = game.battleScreen.members[slot].battleY;
        slot++;
      }
    }
    // The current map is kept in prevMap before state 6 hands over to the battle screen.
    world.prevMap = world.currentMap;
    changeState(screenState, (byte) 6);
  }

  /**
   * Ticks only the map objects that are shown, that have positive maxHp and exp, and that are of
   * kind 0, or of kind 1 with autoMove set.
   */
  private void tickMapObjects() {
    for (int i = 0; i < world.currentMap.mapObjects.length; i++) {
      if ((world.currentMap.mapObjects[i].kind == 0 && ScriptVars.actorShown[world.currentMap.mapObjects[i].actorId]
          || world.currentMap.mapObjects[i].kind == 1 && ScriptVars.actorShown[world.currentMap.mapObjects[i].actorId] && world.currentMap.mapObjects[i].autoMove)
          && world.currentMap.mapObjects[i].maxHp > 0 && world.currentMap.mapObjects[i].exp > 0) {
        world.currentMap.mapObjects[i].tick();
      }
    }
  }

  /**
   * Draws the map scene. It culls objects and overlays to the 240 by 320 view, depth-sorts them
   * with the characters and spawned sprites, draws tiles and sorted items with the shake offsets,
   * and finally draws flyers, overlay sprites and effect frames on top.
   */
  public void renderScene() {
    Vector objectList = new Vector();
    for (int i = 0; i < world.currentMap.mapObjects.length; i++) {
      // Objects up to 16 pixels outside the view are kept, so partly visible ones are still drawn.
      if (world.currentMap.mapObjects[i].posX >= Hero.cameraX - 16 && world.currentMap.mapObjects[i].posX < Hero.cameraX + 240 + 16
          && world.currentMap.mapObjects[i].posY >= Hero.cameraY - 16 && world.currentMap.mapObjects[i].posY < Hero.cameraY + 320 + 16) {
        objectList.addElement(world.currentMap.mapObjects[i]);
      }
    }
    MapCharacter[] visibleObjects = new MapCharacter[objectList.size()];
    objectList.copyInto(visibleObjects);
    objectList.removeAllElements();
    objectList = null;
    Vector overlayList = new Vector();
    for (int i = 0; i < world.currentMap.overlays.length; i++) {
      if (isSpriteVisible(world.currentMap.overlays[i])) {
        overlayList.addElement(world.currentMap.overlays[i]);
      }
    }
    Overlay[] visibleOverlays = new Overlay[overlayList.size()];
    overlayList.copyInto(visibleOverlays);
    overlayList.removeAllElements();
    overlayList = null;
    // each key holds the index, the kind in the thousands digit and the position above it, so sorting gives the draw order
    drawOrder = new int[visibleObjects.length + visibleOverlays.length + characters.length + spriteObjects.size()];
    int n = 0;
    int i1 = 0;
    while (i1 < visibleObjects.length) {
      drawOrder[n] = i1 + visibleObjects[i1].posX * 10000 + visibleObjects[i1].posY * 1000000;
      i1++;
      n++;
    }
    int i2 = 0;
    while (i2 < characters.length) {
      drawOrder[n] = i2 + 1000 + characters[i2].posX * 10000 + characters[i2].posY * 1000000;
      i2++;
      n++;
    }
    int i3 = 0;
    while (i3 < spriteObjects.size()) {
      drawOrder[n] = i3 + 2000 + ((SpriteObject) spriteObjects.elementAt(i3)).x * 10000 + ((SpriteObject) spriteObjects.elementAt(i3)).y * 1000000;
      i3++;
      n++;
    }
    int i4 = 0;
    while (i4 < visibleOverlays.length) {
      drawOrder[n] = i4 + 3000 + visibleOverlays[i4].tileX * 16 * 10000 + visibleOverlays[i4].tileY * 16 * 1000000;
      i4++;
      n++;
    }
    insertionSort(drawOrder);
    // A shake level of 5 or more offsets the tiles by 2 pixels in a direction chosen by frameTick
    // % 4, and each translate is undone right after the drawing.
    if (shakeLevel >= 5) {
      if (game.frameTick % 4 == 0) {
        graphics.translate(-2, -2);
      } else if (game.frameTick % 4 == 1) {
        graphics.translate(2, 2);
      } else if (game.frameTick % 4 == 2) {
        graphics.translate(2, -2);
      } else {
        graphics.translate(-2, 2);
      }
    }
    // The camera is clamped at 0 before the tiles are drawn.
    if (world.view != null) {
      Hero.cameraX = (short) Math.max(0, Hero.cameraX);
      Hero.cameraY = (short) Math.max(0, Hero.cameraY);
      world.drawTiles(Hero.cameraX, Hero.cameraY);
    }
    if (shakeLevel >= 5) {
      if (game.frameTick % 4 == 0) {
        graphics.translate(2, 2);
      } else if (game.frameTick % 4 == 1) {
        graphics.translate(-2, -2);
      } else if (game.frameTick % 4 == 2) {
        graphics.translate(-2, 2);
      } else {
        graphics.translate(2, -2);
      }
    }
    for (int i = 0; i < drawOrder.length; i++) {
      // The thousands digit of the key picks the list and the last three digits the index: 3 for
      // overlays, 2 for spawned sprites, 1 for characters and 0 for map objects.
      if (drawOrder[i] / 1000 % 10 == 3) {
        if (shakeLevel >= 5) {
          if (game.frameTick % 4 == 0) {
            graphics.translate(-2, -2);
          } else if (game.frameTick % 4 == 1) {
            graphics.translate(2, 2);
          } else if (game.frameTick % 4 == 2) {
            graphics.translate(2, -2);
          } else {
            graphics.translate(-2, 2);
          }
        }
        visibleOverlays[drawOrder[i] % 1000].draw();
        if (shakeLevel >= 5) {
          if (game.frameTick % 4 == 0) {
            graphics.translate(2, 2);
          } else if (game.frameTick % 4 == 1) {
            graphics.translate(-2, -2);
          } else if (game.frameTick % 4 == 2) {
            graphics.translate(-2, 2);
          } else {
            graphics.translate(2, -2);
          }
        }
      } else if (drawOrder[i] / 1000 % 10 == 2) {
        ((SpriteObject) spriteObjects.elementAt(drawOrder[i] % 1000)).draw(false);
      } else if (drawOrder[i] / 1000 % 10 == 1) {
        characters[drawOrder[i] % 1000].drawSelf();
      } else if (drawOrder[i] / 1000 % 10 == 0) {
        visibleObjects[drawOrder[i] % 1000].drawSelf();
      }
    }
    visibleObjects = null;
    visibleOverlays = null;
    // Flyers are drawn only when the chapter's column 1 is 1.
    if (GameData.chapters[world.chapter][1] == 1) {
      updateFlyers();
    }
    for (int i = 0; i < overlayObjects.size(); i++) {
      ((SpriteObject) overlayObjects.elementAt(i)).draw(true);
    }
    // Levels 1 to 3, mod 5, flash effectFrames[level - 1] on frames where frameTick % 5 is 0 or 2.
    // Level 4 shows frames 1 and 2 on the first two frames of five.
    switch (shakeLevel % 5) {
      case 1:
      case 2:
      case 3: {
        if (game.frameTick % 5 != 0 && game.frameTick % 5 != 2) {
          break;
        }
        drawClippedImage(GameData.effectFrames[shakeLevel % 5 - 1], 0, 0, 240, 320, 0, 0);
        break;
      }
      case 4: {
        if (game.frameTick % 5 < 2) {
          drawClippedImage(GameData.effectFrames[1 + game.frameTick % 5], 0, 0, 240, 320, 0, 0);
        }
        break;
      }
      default: {
        break;
      }
    }
    // shakeTime counts down once per scene drawn, which is the clock opcode 15 waits on.
    if (shakeTime > 0) {
      shakeTime--;
    }
    drawOrder = null;
  }

  /**
   * Tests each part of the overlay's current frame, stored as triples of part, x offset and y
   * offset, against the view. It writes the part's box and draw position into the overlay as it
   * goes and returns true at the first part inside, leaving those fields on that part. For tile
   * 10, width 32 and offset 0, drawX is 160 - 16 + 8 = 152.
   */
  private boolean isSpriteVisible(Overlay overlay) {
    for (int i = 0; i < Overlay.frames[overlay.spriteIndex][overlay.frameIndex].length / 3; i++) {
      overlay.partIndex = Overlay.frames[overlay.spriteIndex][overlay.frameIndex][i * 3];
      overlay.offsetX = Overlay.frames[overlay.spriteIndex][overlay.frameIndex][i * 3 + 1] * 1;
      overlay.offsetY = Overlay.frames[overlay.spriteIndex][overlay.frameIndex][i * 3 + 2] * 1;
      overlay.boxImage = Overlay.boxes[overlay.partIndex][0];
      overlay.boxX = Overlay.boxes[overlay.partIndex][1] * 1;
      overlay.boxY = Overlay.boxes[overlay.partIndex][2] * 1;
      overlay.width = Overlay.boxes[overlay.partIndex][3] * 1;
      overlay.height = Overlay.boxes[overlay.partIndex][4] * 1;
      overlay.drawX = overlay.tileX * 16 - overlay.width / 2 + overlay.offsetX + 8;
      overlay.drawY = overlay.tileY * 16 - overlay.height / 2 + overlay.offsetY + 8;
      if (overlay.drawX > Hero.cameraX - overlay.width && overlay.drawX < Hero.cameraX + 240
          && overlay.drawY > Hero.cameraY - overlay.height && overlay.drawY < Hero.cameraY + 320) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sorts ascending in place, stopping at the first value not greater, so equal keys keep their
   * order. {3, 1, 2} first becomes {1, 3, 2}, with the shifted 3 and values[0] = 1, and then {1,
   * 2, 3}.
   */
  public void insertionSort(int[] values) {
    for (int i = 1; i < values.length; i++) {
      int value = values[i];
      for (int j = i - 1; j >= 0; j--) {
        if (value >= values[j]) {
          values[j + 1] = value;
          break;
        }
        values[j + 1] = values[j];
        if (j == 0) {
          values[0] = value;
        }
      }
    }
  }

  /**
   * Two flyers cross the view, the even one in the top 160 pixels and the odd one in the lower
   * band, moving one pixel per frame. Once one is more than 120 pixels beyond either side of the
   * camera, it restarts at a random side heading inward, at a new height in its band.
   */
  private void updateFlyers() {
    if (flyers == null) {
      flyers = new int[2][3];
      for (int i = 0; i < flyers.length; i++) {
        flyers[i][0] = GameCanvas.randomInt(Hero.cameraX, Hero.cameraX + 240);
        flyers[i][1] = GameCanvas.randomInt(Hero.cameraY + (i % 2 == 0 ? 0 : 160), Hero.cameraY + 160 + (i % 2 == 0 ? 0 : 160));
        flyers[i][2] = i % 2 == 0 ? 1 : -1;
      }
    }
    for (int i = 0; i < flyers.length; i++) {
      flyerTick = Engine.resources.drawSprite(flyers[i][0] - Hero.cameraX, flyers[i][1] - Hero.cameraY, 398, 398, 0, flyerTick, false);
      flyers[i][0] += 1 * flyers[i][2];
      if (flyers[i][0] < Hero.cameraX - 120 || flyers[i][0] > Hero.cameraX + 360) {
        if (GameCanvas.randomInt(0, 1) % 2 == 0) {
          flyers[i][0] = Hero.cameraX - 120;
          flyers[i][2] = 1;
        } else {
          flyers[i][0] = Hero.cameraX + 360;
          flyers[i][2] = -1;
        }
        flyers[i][1] = GameCanvas.randomInt(Hero.cameraY + (i % 2 == 0 ? 0 : 160), Hero.cameraY + 160 + (i % 2 == 0 ? 0 : 160));
      }
    }
  }

  /**
   * Releasing any of the four movement keys stops the walk.
   */
  private void handleMapKeyRelease(int key) {
    switch (key) {
      case -4:
      case -3:
      case -2:
      case -1: {
        characters[activeCharacter].setAction((byte) 0, true);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Map keys: -7 opens the party screen, and -6 or -5 talk to a faced actor or otherwise open the
   * overlay menu. Keys -4, -3, -2 and -1 face directions 1, 3, 2 and 0 and start walking.
   */
  private void handleMapKey(int key) {
    switch (key) {
      case -7: {
        menuIndex = 0;
        tick = 0;
        scrollOffset = 0;
        changeState(screenState, (byte) 11);
        break;
      }
      case -6:
      case -5: {
        // A talk needs actionState 1 and a faced actor. The actor's animation stops, then its
        // carried event is tested directly, or its own script starts when it carries none.
        if (characters[activeCharacter].actionState == 1 && facingActor != null) {
          facingActor.animDir = -1;
          facingActor.animFrame = 0;
          if (actors[facingActor.actorId].carriedEvent() >= 0) {
            checkEvents(actors[facingActor.actorId].carriedEvent());
            break;
          }
          startActorScript(actors[facingActor.actorId].ownScriptId(), actors[facingActor.actorId].ownScriptFile());
          break;
        }
        // The menu opens only for key -6, and only when it equals game.pressedKey.
        if (-6 == game.pressedKey) {
          setMenuMode(true);
        }
        break;
      }
      case -4: {
        characters[activeCharacter].setDirection((byte) 1);
        characters[activeCharacter].setAction((byte) 1, true);
        break;
      }
      case -3: {
        characters[activeCharacter].setDirection((byte) 3);
        characters[activeCharacter].setAction((byte) 1, true);
        break;
      }
      case -2: {
        characters[activeCharacter].setDirection((byte) 2);
        characters[activeCharacter].setAction((byte) 1, true);
        break;
      }
      case -1: {
        characters[activeCharacter].setDirection((byte) 0);
        characters[activeCharacter].setAction((byte) 1, true);
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState56(int key) {
    // Any key except -2 closes the text box and returns to the script.
    if (key != -2) {
      mapCursor.stop();
      changeState(screenState, (byte) 3);
    }
  }

  /**
   * Any key except -2 moves the text cursor by textBlockRows. Once the line is fully shown, the next
   * line is drawn, then the next page with its speaker and portrait. After the last page the
   * dialog returns to the script in state 3.
   */
  private void handleState5(int key) {
    if (key != -2) {
      textBlockScroll[0] += textBlockRows[0];
      if (textBlockScroll[0] >= textBlocks[0].length) {
        if (mapCursor.lineIndex >= mapCursor.pages[mapCursor.pageIndex].length - 1) {
          if (mapCursor.pageIndex >= mapCursor.pages.length - 1) {
            if (mapCursor.speaker != null) {
              mapCursor.speaker.animDir = -1;
              mapCursor.speaker.animFrame = 0;
            }
            mapCursor.stop();
            textBlocks = null;
            changeState(screenState, (byte) 3);
            return;
          }
          mapCursor.pageIndex++;
          mapCursor.lineIndex = 0;
          updateSpeaker();
          loadPortrait(mapCursor.pageHeaders[mapCursor.pageIndex][1]);
        } else {
          mapCursor.lineIndex++;
        }
        wrapText(mapCursor.pages[mapCursor.pageIndex][mapCursor.lineIndex], 226 - (mapCursor.portrait != null ? mapCursor.portrait.getWidth() : 0), 32, 0);
      }
    }
  }

  private void handleState22(int key) {
    // -7 leaves the shop back to the script in state 3, and -2 or -1 toggle between the two
    // choices.
    switch (key) {
      case -7: {
        shopMode = 0;
        changeState(screenState, (byte) 3);
        prevScreenState = 0;
        break;
      }
      case -6:
      case -5: {
        listFocused = true;
        // Buying lists the shop row's ids: the last row through addUsableEntry on tab 4, other
        // rows through addWeaponEntry on tab 0. The first entry is selected, one text block
        // allocated and the list laid out.
        if (shopMode == 0) {
          displayList.removeAllElements();
          if (shopIndex == GameData.shopItems.length - 1) {
            itemTab = 4;
            for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
              addUsableEntry(GameData.shopItems[shopIndex][i]);
            }
          } else {
            itemTab = 0;
            for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
              addWeaponEntry(GameData.shopItems[shopIndex][i]);
            }
          }
          scrollPosition = 0;
          scrollOffset = 0;
          if (!displayList.isEmpty()) {
            selectedItem = (Item) displayList.elementAt(0);
          } else {
            selectedItem = null;
          }
          allocateTextBlocks(1);
          setLayout(156, 90, 156, 16);
          changeState(screenState, (byte) 23);
          break;
        }
        // Selling opens the party's weapon list built with characters.length + 1, the argument
        // every sell-list tab uses.
        itemTab = 0;
        scrollPosition = 0;
        scrollOffset = 0;
        buildWeaponList(characters.length + 1);
        if (!displayList.isEmpty()) {
          selectedItem = (Item) displayList.elementAt(0);
        } else {
          selectedItem = null;
        }
        allocateTextBlocks(1);
        setLayout(156, 90, 156, 16);
        changeState(screenState, (byte) 24);
        break;
      }
      case -2:
      case -1: {
        shopMode = (byte) ((shopMode + 1) % 2);
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState57(int key) {
    if (key != -2) {
      // On the last page the illustration ends. continues goes to the six-tick pause of state 58
      // before the script resumes, and otherwise state 3 follows directly.
      if (mapCursor.pageIndex >= mapCursor.pages.length - 1) {
        mapCursor.stop();
        if (commands[commandIndex].continues) {
          changeState(screenState, (byte) 58);
        } else {
          changeState(screenState, (byte) 3);
        }
      } else {
        mapCursor.pageIndex++;
      }
    }
  }

  private void handleState4(int key) {
    // -7 leaves the main menu for the map, restarting the chapter track and resetting the menu's
    // cursor and scroll. -6 or -5 open the entry under mainMenuCursor.
    switch (key) {
      case -7: {
        selectChapterTrack(world.chapter);
        menuIndex = 0;
        tick = 0;
        mainMenuCursor = 0;
        savedScrollOffset = 0;
        scrollOffset = 0;
        mainMenuOffset = 0;
        changeState(screenState, (byte) 0);
        break;
      }
      case -6:
      case -5: {
        selectMainMenu();
        break;
      }
      case -4: {
        // mainMenuOffset copies scrollOffset after the move so setState can restore it.
        mainMenuCursor = moveCursor(-4, 7, mainMenuVisibleRows, mainMenuCursor);
        mainMenuOffset = scrollOffset;
        break;
      }
      case -3: {
        mainMenuCursor = moveCursor(-3, 7, mainMenuVisibleRows, mainMenuCursor);
        mainMenuOffset = scrollOffset;
        break;
      }
      default: {
        break;
      }
    }
  }

  private void selectMainMenu() {
    // Entries 0 to 6 open, in order, the party, equipment, items, skills, socket, quest log and
    // save/load screens, each with its cursors reset.
    switch (mainMenuCursor) {
      case 0: {
        partyIndex = 0;
        changeState(screenState, (byte) 11);
        break;
      }
      case 1: {
        partyIndex = 0;
        equipSlot = 0;
        selectedUnit = characters[partyOrder[partyIndex]];
        allocateTextBlocks(1);
        changeState(screenState, (byte) 12);
        hasNoItemText = true;
        break;
      }
      case 2: {
        itemTab = 0;
        scrollPosition = 0;
        scrollOffset = 0;
        slotIndex = 0;
        allocateTextBlocks(1);
        setLayout(156, 90, 156, 16);
        buildWeaponList(characters.length);
        if (!displayList.isEmpty()) {
          selectedItem = (Item) displayList.elementAt(0);
          prepareItemText();
        } else {
          selectedItem = null;
        }
        changeState(screenState, (byte) 14);
        break;
      }
      case 3: {
        partyIndex = 0;
        scrollPosition = 0;
        scrollOffset = 0;
        allocateTextBlocks(1);
        setLayout(156, 110, 156, 16);
        wrapText(textTables[3][characters[partyOrder[partyIndex]].levelTable[scrollPosition][0]], 84, 70, 0);
        changeState(screenState, (byte) 28);
        break;
      }
      case 4: {
        listIndex = 0;
        changeState(screenState, (byte) 34);
        break;
      }
      case 5: {
        sectionIndex = 0;
        scrollPosition = 0;
        allocateTextBlocks(1);
        buildQuestLists();
        if (currentQuestIds.length > 0) {
          wrapText(textTables[18][currentQuestIds[scrollPosition]], 144, 90, 0);
        }
        changeState(screenState, (byte) 52);
        break;
      }
      case 6: {
        menuIndex = 0;
        changeState(screenState, (byte) 53);
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState7(int key) {
    // Save slot choice among three slots that wrap, so 2 + 1 gives 0. Confirm shows message 6 and
    // enters state 9, where tick writes the save.
    switch (key) {
      case -7: {
        menuIndex = 0;
        changeState(screenState, (byte) 53);
        break;
      }
      case -6:
      case -5: {
        messageId = 6;
        changeState(screenState, (byte) 9);
        break;
      }
      case -2: {
        currentSaveSlot++;
        if (currentSaveSlot > 2) {
          currentSaveSlot = 0;
        }
        break;
      }
      case -1: {
        currentSaveSlot--;
        if (currentSaveSlot < 0) {
          currentSaveSlot = 2;
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState8(int key) {
    // Load slot choice. -7 returns to the save/load choice with load marked, and confirm enters
    // the six-tick pause of state 64 before the slot is read.
    switch (key) {
      case -7: {
        menuIndex = 1;
        changeState(screenState, (byte) 53);
        break;
      }
      case -6:
      case -5: {
        listFocused = false;
        // Only slots with a saveSlotHeroLevel above -1 can be loaded.
        if (saveSlotHeroLevel[currentSaveSlot] > -1) {
          changeState(screenState, (byte) 64);
        }
        break;
      }
      case -2: {
        currentSaveSlot++;
        if (currentSaveSlot > 2) {
          currentSaveSlot = 0;
        }
        break;
      }
      case -1: {
        currentSaveSlot--;
        if (currentSaveSlot < 0) {
          currentSaveSlot = 2;
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * With listFocused false the side keys jump to other menus; with it true they cycle the eight item
   * tabs. Adding 7 mod 8 steps back one, so tab 0 goes to 7.
   */
  private void handleState14(int key) {
    switch (key) {
      case -7: {
        if (listFocused) {
          listFocused = false;
          break;
        }
        selectedItem = null;
        itemTab = 0;
        scrollPosition = 0;
        changeState(screenState, (byte) 0);
        break;
      }
      case -6:
      case -5: {
        if (!listFocused) {
          listFocused = true;
          break;
        }
        if (selectedItem != null) {
          // Only types 8, 10 and 11 can be used from this list. They go to member choice through
          // the one-tick message state 17, with message 8.
          switch (selectedItem.type) {
            case 8:
            case 10:
            case 11: {
              pendingItem = selectedItem;
              partyIndex = 0;
              messageId = 8;
              tick = 0;
              changeState(screenState, (byte) 17);
              break;
            }
            default: {
              break;
            }
          }
        }
        break;
      }
      case -4: {
        // Unfocused side keys jump to other screens: -4 to the skill list, -3 to equipment.
        if (!listFocused) {
          partyIndex = 0;
          scrollPosition = 0;
          scrollOffset = 0;
          allocateTextBlocks(1);
          setLayout(156, 110, 156, 16);
          wrapText(textTables[3][characters[partyOrder[partyIndex]].levelTable[scrollPosition][0]], 84, 70, 0);
          changeState(screenState, (byte) 28);
          break;
        }
        itemTab++;
        itemTab %= 8;
        switch (itemTab) {
          case 0: {
            buildWeaponList(characters.length);
            break;
          }
          case 1: {
            buildArmorList(characters.length);
            break;
          }
          case 2: {
            buildShieldList(characters.length);
            break;
          }
          case 3: {
            buildCharmList(characters.length);
            break;
          }
          case 4: {
            buildUsableList();
            break;
          }
          case 5: {
            buildThrowableList();
            break;
          }
          case 6: {
            buildMaterialList(0);
            break;
          }
          case 7: {
            buildKeyItemList();
            break;
          }
          default: {
            break;
          }
        }
        scrollPosition = 0;
        scrollOffset = 0;
        if (!displayList.isEmpty()) {
          selectedItem = (Item) displayList.elementAt(0);
          prepareItemText();
          break;
        }
        selectedItem = null;
        break;
      }
      case -3: {
        if (!listFocused) {
          partyIndex = 0;
          equipSlot = 0;
          selectedUnit = characters[partyOrder[partyIndex]];
          allocateTextBlocks(1);
          changeState(screenState, (byte) 12);
          hasNoItemText = true;
          break;
        }
        itemTab += 7;
        itemTab %= 8;
        switch (itemTab) {
          case 0: {
            buildWeaponList(characters.length);
            break;
          }
          case 1: {
            buildArmorList(characters.length);
            break;
          }
          case 2: {
            buildShieldList(characters.length);
            break;
          }
          case 3: {
            buildCharmList(characters.length);
            break;
          }
          case 4: {
            buildUsableList();
            break;
          }
          case 5: {
            buildThrowableList();
            break;
          }
          case 6: {
            buildMaterialList(0);
            break;
          }
          case 7: {
            buildKeyItemList();
            break;
          }
          default: {
            break;
          }
        }
        scrollPosition = 0;
        scrollOffset = 0;
        if (!displayList.isEmpty()) {
          selectedItem = (Item) displayList.elementAt(0);
          prepareItemText();
          break;
        }
        selectedItem = null;
        break;
      }
      case -2: {
        if (listFocused) {
          if (selectedItem != null) {
            scrollPosition = moveCursor(-2, displayList.size(), visibleCount, scrollPosition);
            selectedItem = (Item) displayList.elementAt(scrollPosition);
            prepareItemText();
          }
          break;
        }
        listFocused = true;
        break;
      }
      case -1: {
        if (listFocused && selectedItem != null) {
          scrollPosition = moveCursor(-1, displayList.size(), visibleCount, scrollPosition);
          selectedItem = (Item) displayList.elementAt(scrollPosition);
          prepareItemText();
        }
        break;
      }
      // Key 51 opens the info view for the selected item and remembers this state in
      // prevScreenState for the return.
      case 51: {
        if (listFocused && selectedItem != null) {
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
          hoveredItem = selectedItem;
          prevScreenState = screenState;
          changeState(screenState, (byte) 78);
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Forwards keys to the item menu's handler, passing -6 for both confirm keys, and refreshes the
   * item text after each move; -7 returns to state 14 itself.
   */
  private void handleState66(int key) {
    switch (key) {
      case -7: {
        changeState(screenState, (byte) 14);
        break;
      }
      case -6:
      case -5: {
        handleState14(-6);
        break;
      }
      case -4: {
        handleState14(-4);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      case -3: {
        handleState14(-3);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      case -2: {
        handleState14(-2);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      case -1: {
        handleState14(-1);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState15(int key) {
    // Any of -7, -6 or -5 ends the message early and moves to the slot view of state 16.
    switch (key) {
      case -7:
      case -6:
      case -5: {
        tick = 0;
        changeState(screenState, (byte) 16);
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState16(int key) {
    // Slot view of selectedItem. A confirm key returns to the item list, and -4 and -3 step
    // through slots modulo slotCapacity, so with capacity 3 slot 2 steps forward to 0.
    switch (key) {
      case -7:
      case -6:
      case -5: {
        slotIndex = 0;
        prepareItemText();
        changeState(screenState, (byte) 14);
        break;
      }
      case -4: {
        slotIndex = (byte) (++slotIndex % selectedItem.slotCapacity);
        if (selectedItem.slots[slotIndex] != null) {
          prepareSlotItemText(slotIndex);
        }
        break;
      }
      case -3: {
        // slotIndex + slotCapacity - 1, mod slotCapacity, steps back one; slotCapacity must be positive.
        slotIndex = (byte) ((slotIndex + (selectedItem.slotCapacity - 1)) % selectedItem.slotCapacity);
        if (selectedItem.slots[slotIndex] != null) {
          prepareSlotItemText(slotIndex);
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * The use message gives way to member choice on a key, as it also does after one tick.
   */
  private void handleState17(int key) {
    switch (key) {
      case -7:
      case -6:
      case -5: {
        tick = 0;
        changeState(screenState, (byte) 18);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Refuses an item whose effect would be wasted. At full HP and MP, any item with an HP or MP
   * effect is refused. Full HP alone refuses HP-only items, and full MP alone refuses MP-only
   * items. Equip type 10 is never refused. A null pendingItem leads to state 21.
   */
  private void handleState18(int key) {
    switch (key) {
      case -7: {
        partyIndex = 0;
        changeState(screenState, (byte) 14);
        break;
      }
      case -6:
      case -5: {
        if (pendingItem != null) {
          if (characters[partyOrder[partyIndex]].hp == characters[partyOrder[partyIndex]].maxHp && characters[partyOrder[partyIndex]].mp == characters[partyOrder[partyIndex]].maxMp) {
            if (pendingItem.hp != 0 && pendingItem.type != 10) {
              messageId = 2;
              tick = 0;
              changeState(screenState, (byte) 19);
              return;
            }
            if (pendingItem.mp != 0 && pendingItem.type != 10) {
              messageId = 2;
              tick = 0;
              changeState(screenState, (byte) 20);
              return;
            }
          } else if (characters[partyOrder[partyIndex]].hp == characters[partyOrder[partyIndex]].maxHp) {
            if (pendingItem.hp != 0 && pendingItem.mp == 0 && pendingItem.type != 10) {
              messageId = 2;
              tick = 0;
              changeState(screenState, (byte) 19);
              return;
            }
          } else if (characters[partyOrder[partyIndex]].mp == characters[partyOrder[partyIndex]].maxMp && pendingItem.mp != 0 && pendingItem.hp == 0 && pendingItem.type != 10) {
            messageId = 2;
            tick = 0;
            changeState(screenState, (byte) 20);
            return;
          }
          Vector targets = new Vector();
          targets.addElement(characters[partyOrder[partyIndex]]);
          // The item is applied to a one-member list and the usable list is rebuilt. If the used
          // stack is no longer held, the first remaining item is selected.
          applyItemToParty(targets, selectedItem);
          buildUsableList();
          if (!containsItem(pendingItem)) {
            pendingItem = null;
            if (!displayList.isEmpty()) {
              scrollPosition = 0;
              scrollOffset = 0;
              selectedItem = (Item) displayList.elementAt(scrollPosition);
              prepareItemText();
            } else {
              selectedItem = null;
            }
          }
          changeState(screenState, (byte) 14);
          break;
        }
        messageId = 9;
        tick = 0;
        changeState(screenState, (byte) 21);
        break;
      }
      case -4: {
        // The side keys wrap over the party; with partySize 3, stepping back from 0 gives (0 + 2)
        // % 3 = 2.
        partyIndex = (byte) ((partyIndex + 1) % partySize);
        break;
      }
      case -3: {
        partyIndex = (byte) ((partyIndex + partySize - 1) % partySize);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Not-enough-MP message from the skill list; a key returns to the list.
   */
  private void handleState32(int key) {
    switch (key) {
      case -7:
      case -6:
      case -5: {
        tick = 0;
        changeState(screenState, (byte) 28);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Not-enough-MP message during target choice; a key returns to target choice.
   */
  private void handleState33(int key) {
    switch (key) {
      case -7:
      case -6:
      case -5: {
        tick = 0;
        changeState(screenState, (byte) 30);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Full-HP message from target choice; a key returns to it.
   */
  private void handleState31(int key) {
    switch (key) {
      case -7:
      case -6:
      case -5: {
        tick = 0;
        changeState(screenState, (byte) 30);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Refusal messages for HP or MP at full return to member choice on a key.
   */
  private void handleState19(int key) {
    switch (key) {
      case -7:
      case -6:
      case -5: {
        tick = 0;
        changeState(screenState, (byte) 18);
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState20(int key) {
    switch (key) {
      case -7:
      case -6:
      case -5: {
        tick = 0;
        changeState(screenState, (byte) 18);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Message shown when no item was pending; a key returns to member choice.
   */
  private void handleState21(int key) {
    switch (key) {
      case -7:
      case -6:
      case -5: {
        tick = 0;
        changeState(screenState, (byte) 18);
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState30(int key) {
    // Target choice for a healing skill. The skill is levelTable[scrollPosition][0] of the caster.
    // The caster needs MP at least its cost, and a target at full HP is refused. Otherwise
    // castHealSkill runs with caster, target and skill id, and the state stays at 30.
    switch (key) {
      case -7: {
        targetIndex = 0;
        changeState(screenState, (byte) 28);
        break;
      }
      case -6:
      case -5: {
        if (characters[partyOrder[partyIndex]].mp >= GameData.skillDefs[characters[partyOrder[partyIndex]].levelTable[scrollPosition][0]].cost) {
          if (characters[partyOrder[targetIndex]].hp >= characters[partyOrder[targetIndex]].maxHp) {
            messageId = 2;
            tick = 0;
            changeState(screenState, (byte) 31);
            break;
          }
          castHealSkill(characters[partyOrder[partyIndex]], characters[partyOrder[targetIndex]], characters[partyOrder[partyIndex]].levelTable[scrollPosition][0]);
          break;
        }
        messageId = 1;
        tick = 0;
        changeState(screenState, (byte) 33);
        break;
      }
      case -4: {
        targetIndex = (byte) ((targetIndex + 1) % partySize);
        break;
      }
      case -3: {
        targetIndex = (byte) ((targetIndex + partySize - 1) % partySize);
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState28(int key) {
    // Skill list of the member under partyIndex, bounded by its levelIndex. Confirm acts only on
    // skills with targetType 1 and effectType 0, checking MP before target choice; other skills do
    // nothing here.
    switch (key) {
      case -7: {
        if (listFocused) {
          listFocused = false;
          break;
        }
        partyIndex = 0;
        scrollPosition = 0;
        changeState(screenState, (byte) 0);
        break;
      }
      case -6:
      case -5: {
        if (!listFocused) {
          listFocused = true;
          break;
        }
        if (GameData.skillDefs[characters[partyOrder[partyIndex]].levelTable[scrollPosition][0]].targetType == 1 && GameData.skillDefs[characters[partyOrder[partyIndex]].levelTable[scrollPosition][0]].effectType == 0) {
          if (characters[partyOrder[partyIndex]].mp < GameData.skillDefs[characters[partyOrder[partyIndex]].levelTable[scrollPosition][0]].cost) {
            messageId = 1;
            tick = 0;
            changeState(screenState, (byte) 32);
            break;
          }
          targetIndex = 0;
          messageId = 8;
          tick = 0;
          changeState(screenState, (byte) 29);
        }
        break;
      }
      case -4: {
        if (!listFocused) {
          listIndex = 0;
          changeState(screenState, (byte) 34);
          break;
        }
        // Changing member resets the list and wraps the new member's first skill description.
        scrollPosition = 0;
        scrollOffset = 0;
        partyIndex = (byte) ((partyIndex + 1) % partySize);
        wrapText(textTables[3][characters[partyOrder[partyIndex]].levelTable[scrollPosition][0]], 84, 70, 0);
        break;
      }
      case -3: {
        if (!listFocused) {
          itemTab = 0;
          scrollPosition = 0;
          scrollOffset = 0;
          slotIndex = 0;
          allocateTextBlocks(1);
          setLayout(156, 90, 156, 16);
          buildWeaponList(characters.length);
          if (!displayList.isEmpty()) {
            selectedItem = (Item) displayList.elementAt(0);
            prepareItemText();
          } else {
            selectedItem = null;
          }
          changeState(screenState, (byte) 14);
          break;
        }
        scrollPosition = 0;
        scrollOffset = 0;
        partyIndex = (byte) ((partyIndex + partySize - 1) % partySize);
        wrapText(textTables[3][characters[partyOrder[partyIndex]].levelTable[scrollPosition][0]], 84, 70, 0);
        break;
      }
      case -2: {
        if (listFocused) {
          scrollPosition = moveCursor(-2, characters[partyOrder[partyIndex]].levelIndex, visibleCount, scrollPosition);
          wrapText(textTables[3][characters[partyOrder[partyIndex]].levelTable[scrollPosition][0]], 84, 70, 0);
          break;
        }
        listFocused = true;
        break;
      }
      case -1: {
        if (listFocused) {
          scrollPosition = moveCursor(-1, characters[partyOrder[partyIndex]].levelIndex, visibleCount, scrollPosition);
          wrapText(textTables[3][characters[partyOrder[partyIndex]].levelTable[scrollPosition][0]], 84, 70, 0);
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState29(int key) {
    // The target message gives way to target choice on a key, as it also does after one tick.
    switch (key) {
      case -7:
      case -6:
      case -5: {
        tick = 0;
        changeState(screenState, (byte) 30);
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState34(int key) {
    // Socket menu with two choices that -2 and -1 both toggle. Confirm opens choice 0 with list
    // argument characters.length + 2 and message 12, or choice 1 with characters.length + 3 and
    // message 17.
    switch (key) {
      case -7: {
        if (listFocused) {
          listFocused = false;
          break;
        }
        listIndex = 0;
        changeState(screenState, (byte) 0);
        break;
      }
      case -6:
      case -5: {
        if (!listFocused) {
          listFocused = true;
          break;
        }
        if (listIndex == 0) {
          itemTab = 0;
          scrollPosition = 0;
          scrollOffset = 0;
          slotIndex = 0;
          allocateTextBlocks(1);
          setLayout(156, 90, 156, 16);
          buildWeaponList(characters.length + 2);
          if (!displayList.isEmpty()) {
            selectedItem = (Item) displayList.elementAt(0);
            wrapText(textTables[5][selectedItem.id], 144, 38, 0);
          } else {
            selectedItem = null;
          }
          messageId = 12;
          tick = 0;
          changeState(screenState, (byte) 35);
          break;
        }
        itemTab = 0;
        scrollPosition = 0;
        scrollOffset = 0;
        slotIndex = 0;
        allocateTextBlocks(1);
        setLayout(156, 90, 156, 16);
        buildWeaponList(characters.length + 3);
        if (!displayList.isEmpty()) {
          selectedItem = (Item) displayList.elementAt(0);
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
        } else {
          selectedItem = null;
        }
        messageId = 17;
        tick = 0;
        changeState(screenState, (byte) 45);
        break;
      }
      case -4: {
        // Unfocused side keys jump to other screens: -4 to the quest log, -3 to the skill list.
        if (!listFocused) {
          sectionIndex = 0;
          scrollPosition = 0;
          allocateTextBlocks(1);
          buildQuestLists();
          if (currentQuestIds.length > 0) {
            wrapText(textTables[18][currentQuestIds[scrollPosition]], 144, 90, 0);
          }
          changeState(screenState, (byte) 52);
        }
        break;
      }
      case -3: {
        if (!listFocused) {
          partyIndex = 0;
          scrollPosition = 0;
          scrollOffset = 0;
          allocateTextBlocks(1);
          setLayout(156, 110, 156, 16);
          wrapText(textTables[3][characters[partyOrder[partyIndex]].levelTable[scrollPosition][0]], 84, 70, 0);
          changeState(screenState, (byte) 28);
        }
        break;
      }
      case -2: {
        if (listFocused) {
          listIndex = (byte) ((listIndex + 1) % 2);
          break;
        }
        listFocused = true;
        break;
      }
      case -1: {
        if (listFocused) {
          listIndex = (byte) ((listIndex + 1) % 2);
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * The socket intro message gives way to the host list on a key, as it also does after one tick.
   */
  private void handleState35(int key) {
    switch (key) {
      case -7:
      case -6:
      case -5: {
        tick = 0;
        changeState(screenState, (byte) 36);
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState36(int key) {
    // Host list for attaching. Confirm makes the selection socketHost and saves the list cursor
    // and tab for the way back. The side keys cycle the four equipment tabs, where (itemTab + 3) %
    // 4 steps back one, so tab 0 goes to 3.
    switch (key) {
      case -7: {
        selectedItem = null;
        itemTab = 0;
        scrollPosition = 0;
        listIndex = 0;
        changeState(screenState, (byte) 34);
        break;
      }
      case -6:
      case -5: {
        if (selectedItem != null) {
          socketHost = selectedItem;
          savedScrollPosition = scrollPosition;
          savedScrollOffset = scrollOffset;
          savedItemTab = itemTab;
          if (socketHost.slots[slotIndex] != null) {
            prepareSlotItemText(slotIndex);
          }
          messageId = 23;
          tick = 0;
          changeState(screenState, (byte) 37);
        }
        break;
      }
      case -4: {
        itemTab = (byte) (++itemTab % 4);
        switch (itemTab) {
          case 0: {
            buildWeaponList(characters.length + 2);
            break;
          }
          case 1: {
            buildArmorList(characters.length + 2);
            break;
          }
          case 2: {
            buildShieldList(characters.length + 2);
            break;
          }
          case 3: {
            buildCharmList(characters.length + 2);
            break;
          }
          default: {
            break;
          }
        }
        scrollPosition = 0;
        scrollOffset = 0;
        if (!displayList.isEmpty()) {
          selectedItem = (Item) displayList.elementAt(0);
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
          break;
        }
        selectedItem = null;
        break;
      }
      case -3: {
        itemTab = (byte) ((itemTab + 3) % 4);
        switch (itemTab) {
          case 0: {
            buildWeaponList(characters.length + 2);
            break;
          }
          case 1: {
            buildArmorList(characters.length + 2);
            break;
          }
          case 2: {
            buildShieldList(characters.length + 2);
            break;
          }
          case 3: {
            buildCharmList(characters.length + 2);
            break;
          }
          default: {
            break;
          }
        }
        scrollPosition = 0;
        scrollOffset = 0;
        if (!displayList.isEmpty()) {
          selectedItem = (Item) displayList.elementAt(0);
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
          break;
        }
        selectedItem = null;
        break;
      }
      case -2: {
        if (selectedItem != null) {
          scrollPosition = moveCursor(-2, displayList.size(), visibleCount, scrollPosition);
          selectedItem = (Item) displayList.elementAt(scrollPosition);
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
        }
        break;
      }
      case -1: {
        if (selectedItem != null) {
          scrollPosition = moveCursor(-1, displayList.size(), visibleCount, scrollPosition);
          selectedItem = (Item) displayList.elementAt(scrollPosition);
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
        }
        break;
      }
      case 51: {
        if (selectedItem != null) {
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
          hoveredItem = selectedItem;
          prevScreenState = screenState;
          changeState(screenState, (byte) 78);
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Forwards keys to the host list's handler and refreshes the item text after each move; -7
   * returns to state 36 itself.
   */
  private void handleState71(int key) {
    switch (key) {
      case -7: {
        changeState(screenState, (byte) 36);
        break;
      }
      case -6:
      case -5: {
        handleState36(-6);
        break;
      }
      case -4: {
        handleState36(-4);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      case -3: {
        handleState36(-3);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      case -2: {
        handleState36(-2);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      case -1: {
        handleState36(-1);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * The host message gives way to the slot panel on a key, as it also does after one tick.
   */
  private void handleState37(int key) {
    switch (key) {
      case -7:
      case -6:
      case -5: {
        tick = 0;
        changeState(screenState, (byte) 38);
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState38(int key) {
    // Slot panel of socketHost. -7 rebuilds the host list on the saved tab and selects its first
    // item.
    switch (key) {
      case -7: {
        slotIndex = 0;
        scrollPosition = savedScrollPosition;
        scrollOffset = savedScrollOffset;
        itemTab = savedItemTab;
        switch (itemTab) {
          case 0: {
            buildWeaponList(characters.length + 2);
            break;
          }
          case 1: {
            buildArmorList(characters.length + 2);
            break;
          }
          case 2: {
            buildShieldList(characters.length + 2);
            break;
          }
          case 3: {
            buildCharmList(characters.length + 2);
            break;
          }
          default: {
            break;
          }
        }
        scrollPosition = 0;
        scrollOffset = 0;
        if (!displayList.isEmpty()) {
          selectedItem = (Item) displayList.elementAt(0);
          prepareItemText();
        } else {
          selectedItem = null;
        }
        changeState(screenState, (byte) 36);
        break;
      }
      case -6:
      case -5: {
        // Confirm on an empty slot lists the materials that fit the host type: types 0 to 2 use
        // filter 1, 3 and 4 use 2, 5 and 6 use 3, and 7 uses 4. An occupied slot ignores confirm.
        if (socketHost.slots[slotIndex] == null) {
          itemTab = 6;
          scrollPosition = 0;
          scrollOffset = 0;
          switch (socketHost.type) {
            case 0:
            case 1:
            case 2: {
              buildMaterialList(1);
              break;
            }
            case 3:
            case 4: {
              buildMaterialList(2);
              break;
            }
            case 5:
            case 6: {
              buildMaterialList(3);
              break;
            }
            case 7: {
              buildMaterialList(4);
              break;
            }
            default: {
              break;
            }
          }
          if (!displayList.isEmpty()) {
            selectedItem = (Item) displayList.elementAt(0);
            prepareItemText();
          } else {
            selectedItem = null;
          }
          messageId = 13;
          tick = 0;
          changeState(screenState, (byte) 39);
        }
        break;
      }
      case -4: {
        slotIndex = (byte) (++slotIndex % socketHost.slotCapacity);
        if (socketHost.slots[slotIndex] != null) {
          prepareSlotItemText(slotIndex);
        }
        break;
      }
      case -3: {
        slotIndex = (byte) ((slotIndex + (socketHost.slotCapacity - 1)) % socketHost.slotCapacity);
        if (socketHost.slots[slotIndex] != null) {
          prepareSlotItemText(slotIndex);
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * The material message gives way to the material list on a key, as it also does after one tick.
   */
  private void handleState39(int key) {
    switch (key) {
      case -7:
      case -6:
      case -5: {
        tick = 0;
        changeState(screenState, (byte) 40);
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState40(int key) {
    // Material list for the chosen slot. -7 reselects the host and returns to its slot panel.
    // Confirm keeps the selection as pendingItem and asks for confirmation in state 42 with
    // message 14.
    switch (key) {
      case -7: {
        selectedItem = socketHost;
        changeState(screenState, (byte) 38);
        break;
      }
      case -6:
      case -5: {
        if (selectedItem != null) {
          // A selection whose element differs from socketHost's is refused only while socketHost has
          // used slots.
          if (selectedItem.element != socketHost.element && socketHost.slotsUsed != 0) {
            messageId = 24;
            tick = 0;
            changeState(screenState, (byte) 41);
            break;
          }
          pendingItem = selectedItem;
          messageId = 14;
          changeState(screenState, (byte) 42);
        }
        break;
      }
      case -2: {
        if (selectedItem != null) {
          scrollPosition = moveCursor(-2, displayList.size(), visibleCount, scrollPosition);
          selectedItem = (Item) displayList.elementAt(scrollPosition);
          prepareItemText();
        }
        break;
      }
      case -1: {
        if (selectedItem != null) {
          scrollPosition = moveCursor(-1, displayList.size(), visibleCount, scrollPosition);
          selectedItem = (Item) displayList.elementAt(scrollPosition);
          prepareItemText();
        }
        break;
      }
      case 51: {
        if (selectedItem != null) {
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
          hoveredItem = selectedItem;
          prevScreenState = screenState;
          changeState(screenState, (byte) 78);
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Forwards keys to the material list's handler and refreshes the item text after moves; -7
   * returns to state 40 itself.
   */
  private void handleState72(int key) {
    switch (key) {
      case -7: {
        changeState(screenState, (byte) 40);
        break;
      }
      case -6:
      case -5: {
        handleState40(-6);
        break;
      }
      case -2: {
        handleState40(-2);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      case -1: {
        handleState40(-1);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * The refusal message gives way to the material list on a key, as it also does after 41 ticks.
   */
  private void handleState41(int key) {
    switch (key) {
      case -7:
      case -6:
      case -5: {
        tick = 0;
        changeState(screenState, (byte) 40);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Attaches the chosen item and rebuilds the list, picking a new selection if the attached item
   * is no longer held. It then chooses state 43 or 44 by whether free slots remain. Finally
   * screenState is set to 77 with the chosen state queued.
   */
  private void handleState42(int key) {
    switch (key) {
      case -7: {
        changeState(screenState, (byte) 40);
        break;
      }
      case -6:
      case -5: {
        if (pendingItem != null) {
          attachSlotItem(socketHost, slotIndex, pendingItem);
          switch (socketHost.type) {
            case 0:
            case 1:
            case 2: {
              buildMaterialList(1);
              break;
            }
            case 3:
            case 4: {
              buildMaterialList(2);
              break;
            }
            case 5:
            case 6: {
              buildMaterialList(3);
              break;
            }
            case 7: {
              buildMaterialList(4);
              break;
            }
            default: {
              break;
            }
          }
          if (!containsItem(pendingItem)) {
            if (!displayList.isEmpty()) {
              scrollPosition = 0;
              scrollOffset = 0;
              // When the attached stack is no longer held, the first remaining material becomes
              // both selectedItem and pendingItem.
              pendingItem = selectedItem = (Item) displayList.elementAt(scrollPosition);
              prepareItemText();
            } else {
              selectedItem = null;
              pendingItem = null;
            }
          }
          if (socketHost.slotsUsed < socketHost.slotCapacity) {
            messageId = 15;
            tick = 0;
            changeState(screenState, (byte) 43);
          } else {
            // A full host resets slotIndex to 0 for the text refreshed below.
            slotIndex = 0;
            messageId = 16;
            tick = 0;
            changeState(screenState, (byte) 44);
          }
          if (socketHost.slots[slotIndex] != null) {
            prepareSlotItemText(slotIndex);
          }
          tick = 0;
          // nextScreenState takes screenState as changeState left it, 43 or 44, and state 77 holds
          // for nine ticks before restoring it.
          nextScreenState = screenState;
          screenState = 77;
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState43(int key) {
    // A key after a successful attach returns to the host's slot panel with the host reselected.
    switch (key) {
      case -7:
      case -6:
      case -5: {
        if (socketHost.slots[slotIndex] != null) {
          prepareSlotItemText(slotIndex);
        }
        selectedItem = socketHost;
        tick = 0;
        changeState(screenState, (byte) 38);
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState44(int key) {
    // A key after the host filled up rebuilds the host list for the host's own tab, as tick does
    // after 41 ticks.
    switch (key) {
      case -7:
      case -6:
      case -5: {
        scrollPosition = 0;
        scrollOffset = 0;
        switch (socketHost.type) {
          case 0:
          case 1:
          case 2: {
            buildWeaponList(characters.length + 2);
            itemTab = 0;
            break;
          }
          case 3:
          case 4: {
            buildArmorList(characters.length + 2);
            itemTab = 1;
            break;
          }
          case 5:
          case 6: {
            buildShieldList(characters.length + 2);
            itemTab = 2;
            break;
          }
          case 7: {
            buildCharmList(characters.length + 2);
            itemTab = 3;
            break;
          }
          default: {
            break;
          }
        }
        if (!displayList.isEmpty()) {
          selectedItem = (Item) displayList.elementAt(0);
          prepareItemText();
        } else {
          selectedItem = null;
        }
        tick = 0;
        changeState(screenState, (byte) 36);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * The removal intro gives way to the removal host list on a key, as it also does after one tick.
   */
  private void handleState45(int key) {
    switch (key) {
      case -7:
      case -6:
      case -5: {
        tick = 0;
        changeState(screenState, (byte) 46);
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState46(int key) {
    // Host list for removing, mirroring state 36 with list argument characters.length + 3; -7
    // returns to the socket menu with choice 1 marked.
    switch (key) {
      case -7: {
        selectedItem = null;
        itemTab = 0;
        scrollPosition = 0;
        listIndex = 1;
        changeState(screenState, (byte) 34);
        break;
      }
      case -6:
      case -5: {
        if (selectedItem != null) {
          socketHost = selectedItem;
          savedScrollPosition = scrollPosition;
          savedScrollOffset = scrollOffset;
          savedItemTab = itemTab;
          if (socketHost.slots[slotIndex] != null) {
            prepareSlotItemText(slotIndex);
          }
          messageId = 23;
          tick = 0;
          changeState(screenState, (byte) 47);
        }
        break;
      }
      case -4: {
        itemTab = (byte) (++itemTab % 4);
        switch (itemTab) {
          case 0: {
            buildWeaponList(characters.length + 3);
            break;
          }
          case 1: {
            buildArmorList(characters.length + 3);
            break;
          }
          case 2: {
            buildShieldList(characters.length + 3);
            break;
          }
          case 3: {
            buildCharmList(characters.length + 3);
            break;
          }
          default: {
            break;
          }
        }
        scrollPosition = 0;
        scrollOffset = 0;
        if (!displayList.isEmpty()) {
          selectedItem = (Item) displayList.elementAt(0);
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
          break;
        }
        selectedItem = null;
        break;
      }
      case -3: {
        itemTab = (byte) ((itemTab + 3) % 4);
        switch (itemTab) {
          case 0: {
            buildWeaponList(characters.length + 3);
            break;
          }
          case 1: {
            buildArmorList(characters.length + 3);
            break;
          }
          case 2: {
            buildShieldList(characters.length + 3);
            break;
          }
          case 3: {
            buildCharmList(characters.length + 3);
            break;
          }
          default: {
            break;
          }
        }
        scrollPosition = 0;
        scrollOffset = 0;
        if (!displayList.isEmpty()) {
          selectedItem = (Item) displayList.elementAt(0);
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
          break;
        }
        selectedItem = null;
        break;
      }
      case -2: {
        if (selectedItem != null) {
          scrollPosition = moveCursor(-2, displayList.size(), visibleCount, scrollPosition);
          selectedItem = (Item) displayList.elementAt(scrollPosition);
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
        }
        break;
      }
      case -1: {
        if (selectedItem != null) {
          scrollPosition = moveCursor(-1, displayList.size(), visibleCount, scrollPosition);
          selectedItem = (Item) displayList.elementAt(scrollPosition);
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
        }
        break;
      }
      case 51: {
        if (selectedItem != null) {
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
          hoveredItem = selectedItem;
          prevScreenState = screenState;
          changeState(screenState, (byte) 78);
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Forwards keys to the removal host list's handler and refreshes the item text after moves; -7
   * returns to state 46 itself.
   */
  private void handleState73(int key) {
    switch (key) {
      case -7: {
        changeState(screenState, (byte) 46);
        break;
      }
      case -6:
      case -5: {
        handleState46(-6);
        break;
      }
      case -4: {
        handleState46(-4);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      case -3: {
        handleState46(-3);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      case -2: {
        handleState46(-2);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      case -1: {
        handleState46(-1);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * The host message gives way to the removal slot panel on a key, as it also does after 41 ticks.
   */
  private void handleState47(int key) {
    switch (key) {
      case -7:
      case -6:
      case -5: {
        tick = 0;
        changeState(screenState, (byte) 48);
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState48(int key) {
    // Removal slot panel. -7 rebuilds the saved tab's list but reselects the host. Confirm on an
    // occupied slot asks to detach it with message 19, and an empty slot ignores confirm.
    switch (key) {
      case -7: {
        slotIndex = 0;
        scrollPosition = savedScrollPosition;
        scrollOffset = savedScrollOffset;
        itemTab = savedItemTab;
        switch (itemTab) {
          case 0: {
            buildWeaponList(characters.length + 3);
            break;
          }
          case 1: {
            buildArmorList(characters.length + 3);
            break;
          }
          case 2: {
            buildShieldList(characters.length + 3);
            break;
          }
          case 3: {
            buildCharmList(characters.length + 3);
            break;
          }
          default: {
            break;
          }
        }
        selectedItem = socketHost;
        changeState(screenState, (byte) 46);
        break;
      }
      case -6:
      case -5: {
        if (socketHost.slots[slotIndex] != null) {
          messageId = 19;
          changeState(screenState, (byte) 49);
        }
        break;
      }
      case -4: {
        slotIndex = (byte) (++slotIndex % socketHost.slotCapacity);
        if (socketHost.slots[slotIndex] != null) {
          prepareSlotItemText(slotIndex);
        }
        break;
      }
      case -3: {
        slotIndex = (byte) ((slotIndex + (socketHost.slotCapacity - 1)) % socketHost.slotCapacity);
        if (socketHost.slots[slotIndex] != null) {
          prepareSlotItemText(slotIndex);
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState49(int key) {
    // Detaching picks the next state from slotsUsed: slots still used leads to message 20 in state
    // 50, and none left leads to message 21 in state 51.
    switch (key) {
      case -7: {
        changeState(screenState, (byte) 48);
        break;
      }
      case -6:
      case -5: {
        detachSlotItem(socketHost, slotIndex);
        if (socketHost.slotsUsed > 0) {
          messageId = 20;
          tick = 0;
          changeState(screenState, (byte) 50);
        } else {
          messageId = 21;
          tick = 0;
          changeState(screenState, (byte) 51);
        }
        if (socketHost.slots[slotIndex] != null) {
          prepareSlotItemText(slotIndex);
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * The detach message gives way to the removal slot panel on a key, as it also does after 41
   * ticks.
   */
  private void handleState50(int key) {
    switch (key) {
      case -7:
      case -6:
      case -5: {
        tick = 0;
        changeState(screenState, (byte) 48);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * A key after the last slot was emptied rebuilds the host list on the host's own tab, as tick
   * does after 41 ticks.
   */
  private void handleState51(int key) {
    switch (key) {
      case -7:
      case -6:
      case -5: {
        slotIndex = 0;
        scrollPosition = 0;
        scrollOffset = 0;
        switch (socketHost.type) {
          case 0:
          case 1:
          case 2: {
            buildWeaponList(characters.length + 3);
            itemTab = 0;
            break;
          }
          case 3:
          case 4: {
            buildArmorList(characters.length + 3);
            itemTab = 1;
            break;
          }
          case 5:
          case 6: {
            buildShieldList(characters.length + 3);
            itemTab = 2;
            break;
          }
          case 7: {
            buildCharmList(characters.length + 3);
            itemTab = 3;
            break;
          }
          default: {
            break;
          }
        }
        if (!displayList.isEmpty()) {
          selectedItem = (Item) displayList.elementAt(0);
          prepareItemText();
        } else {
          selectedItem = null;
        }
        tick = 0;
        changeState(screenState, (byte) 46);
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState11(int key) {
    // Party screen. When focused, -4 and -3 step through members; when not, they jump to equipment
    // and to the save/load choice.
    switch (key) {
      case -7: {
        if (listFocused) {
          listFocused = false;
          break;
        }
        partyIndex = 0;
        changeState(screenState, (byte) 0);
        break;
      }
      case -6:
      case -5: {
        if (!listFocused) {
          listFocused = true;
        }
        break;
      }
      case -4: {
        if (!listFocused) {
          partyIndex = 0;
          equipSlot = 0;
          selectedUnit = characters[partyOrder[partyIndex]];
          allocateTextBlocks(1);
          changeState(screenState, (byte) 12);
          hasNoItemText = true;
          break;
        }
        partyIndex = (byte) ((partyIndex + 1) % partySize);
        break;
      }
      case -3: {
        if (!listFocused) {
          menuIndex = 0;
          changeState(screenState, (byte) 53);
          break;
        }
        partyIndex = (byte) ((partyIndex + partySize - 1) % partySize);
        break;
      }
      case -2: {
        if (!listFocused) {
          listFocused = true;
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState12(int key) {
    // Equipment screen for selectedUnit. When focused, -2 and -1 step the slot, confirm opens the
    // candidate list for it, and -4 and -3 change member and reset the slot to 0.
    switch (key) {
      case -7: {
        if (listFocused) {
          listFocused = false;
          break;
        }
        partyIndex = 0;
        equipSlot = 0;
        changeState(screenState, (byte) 0);
        break;
      }
      case -6:
      case -5: {
        if (!listFocused) {
          listFocused = true;
          break;
        }
        switch (equipSlot) {
          // These list builders take the member's partyOrder entry, where the menus elsewhere pass
          // characters.length plus an offset.
          case 0: {
            GameScreen.buildWeaponList(partyOrder[partyIndex]);
            itemTab = 0;
            break;
          }
          case 1: {
            GameScreen.buildArmorList(partyOrder[partyIndex]);
            itemTab = 1;
            break;
          }
          case 2: {
            GameScreen.buildShieldList(partyOrder[partyIndex]);
            itemTab = 2;
            break;
          }
          case 3: {
            GameScreen.buildCharmList(partyOrder[partyIndex]);
            itemTab = 3;
            break;
          }
          default: {
            break;
          }
        }
        scrollPosition = 0;
        scrollOffset = 0;
        if (!displayList.isEmpty()) {
          selectedItem = (Item) displayList.elementAt(0);
          Item item = null;
          switch (equipSlot) {
            case 0: {
              item = selectedUnit.weapon;
              break;
            }
            case 1: {
              item = selectedUnit.armor;
              break;
            }
            case 2: {
              item = selectedUnit.shield;
              break;
            }
            case 3: {
              item = selectedUnit.charm;
              break;
            }
            default: {
              break;
            }
          }
          wrapText(textTables[5][item.id], 144, 38, 0);
        } else {
          selectedItem = null;
        }
        setLayout(156, 90, 156, 16);
        changeState(screenState, (byte) 13);
        break;
      }
      case -4: {
        if (!listFocused) {
          itemTab = 0;
          scrollPosition = 0;
          scrollOffset = 0;
          slotIndex = 0;
          allocateTextBlocks(1);
          setLayout(156, 90, 156, 16);
          buildWeaponList(characters.length);
          if (!displayList.isEmpty()) {
            selectedItem = (Item) displayList.elementAt(0);
            prepareItemText();
          } else {
            selectedItem = null;
          }
          changeState(screenState, (byte) 14);
          break;
        }
        partyIndex = (byte) ((partyIndex + 1) % partySize);
        selectedUnit = characters[partyOrder[partyIndex]];
        equipSlot = 0;
        break;
      }
      case -3: {
        if (!listFocused) {
          partyIndex = 0;
          changeState(screenState, (byte) 11);
          break;
        }
        partyIndex = (byte) ((partyIndex + partySize - 1) % partySize);
        selectedUnit = characters[partyOrder[partyIndex]];
        equipSlot = 0;
        break;
      }
      case -2: {
        if (listFocused) {
          equipSlot++;
          equipSlot %= 4;
          Item item = null;
          switch (equipSlot) {
            case 0: {
              item = selectedUnit.weapon;
              break;
            }
            case 1: {
              item = selectedUnit.armor;
              break;
            }
            case 2: {
              item = selectedUnit.shield;
              break;
            }
            case 3: {
              item = selectedUnit.charm;
              break;
            }
            default: {
              break;
            }
          }
          wrapText(textTables[5][item.id], 84, 70, 0);
          break;
        }
        listFocused = true;
        break;
      }
      case -1: {
        if (listFocused) {
          // Adding 3 modulo 4 steps the slot back by one, so slot 0 goes to 3.
          equipSlot += 3;
          equipSlot %= 4;
          Item item = null;
          switch (equipSlot) {
            case 0: {
              item = selectedUnit.weapon;
              break;
            }
            case 1: {
              item = selectedUnit.armor;
              break;
            }
            case 2: {
              item = selectedUnit.shield;
              break;
            }
            case 3: {
              item = selectedUnit.charm;
              break;
            }
            default: {
              break;
            }
          }
          wrapText(textTables[5][item.id], 84, 70, 0);
        }
        break;
      }
      case 51: {
        if (listFocused) {
          Item item = null;
          switch (equipSlot) {
            case 0: {
              item = selectedUnit.weapon;
              break;
            }
            case 1: {
              item = selectedUnit.armor;
              break;
            }
            case 2: {
              item = selectedUnit.shield;
              break;
            }
            case 3: {
              item = selectedUnit.charm;
              break;
            }
            default: {
              break;
            }
          }
          hoveredItem = item;
          wrapText(textTables[5][item.id], 144, 38, 0);
          prevScreenState = screenState;
          changeState(screenState, (byte) 78);
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Forwards keys to the equipment handler, passing -6 for both confirm keys, and refreshes the
   * item text after each move; -7 returns to state 12 itself.
   */
  private void handleState67(int key) {
    switch (key) {
      case -7: {
        changeState(screenState, (byte) 12);
        break;
      }
      case -6:
      case -5: {
        handleState12(-6);
        break;
      }
      case -4: {
        handleState12(-4);
        switch (equipSlot) {
          case 0: {
            Item weapon = selectedUnit.weapon;
            break;
          }
          case 1: {
            Item head = selectedUnit.armor;
            break;
          }
          case 2: {
            Item body = selectedUnit.shield;
            break;
          }
          case 3: {
            Item accessory = selectedUnit.charm;
            break;
          }
          default: {
            break;
          }
        }
        prepareItemText();
        break;
      }
      case -3: {
        handleState12(-3);
        switch (equipSlot) {
          case 0: {
            Item weapon = selectedUnit.weapon;
            break;
          }
          case 1: {
            Item head = selectedUnit.armor;
            break;
          }
          case 2: {
            Item body = selectedUnit.shield;
            break;
          }
          case 3: {
            Item accessory = selectedUnit.charm;
            break;
          }
          default: {
            break;
          }
        }
        prepareItemText();
        break;
      }
      case -2: {
        handleState12(-2);
        switch (equipSlot) {
          case 0: {
            Item weapon = selectedUnit.weapon;
            break;
          }
          case 1: {
            Item head = selectedUnit.armor;
            break;
          }
          case 2: {
            Item body = selectedUnit.shield;
            break;
          }
          case 3: {
            Item accessory = selectedUnit.charm;
            break;
          }
          default: {
            break;
          }
        }
        prepareItemText();
        break;
      }
      case -1: {
        handleState12(-1);
        switch (equipSlot) {
          case 0: {
            Item weapon = selectedUnit.weapon;
            break;
          }
          case 1: {
            Item head = selectedUnit.armor;
            break;
          }
          case 2: {
            Item body = selectedUnit.shield;
            break;
          }
          case 3: {
            Item accessory = selectedUnit.charm;
            break;
          }
          default: {
            break;
          }
        }
        prepareItemText();
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState13(int key) {
    // Candidate list for the equipment slot. Confirm equips the selection only when it is not
    // already worn in any of the four slots, and returns to the equipment screen either way.
    switch (key) {
      case -7: {
        scrollPosition = 0;
        changeState(screenState, (byte) 12);
        break;
      }
      case -6:
      case -5: {
        if (selectedItem != selectedUnit.weapon && selectedItem != selectedUnit.armor
            && selectedItem != selectedUnit.shield && selectedItem != selectedUnit.charm) {
          equip(selectedItem);
        }
        changeState(screenState, (byte) 12);
        break;
      }
      case -2: {
        if (selectedItem != null) {
          scrollPosition = moveCursor(-2, displayList.size(), visibleCount, scrollPosition);
          selectedItem = (Item) displayList.elementAt(scrollPosition);
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
        }
        break;
      }
      case -1: {
        if (selectedItem != null) {
          scrollPosition = moveCursor(-1, displayList.size(), visibleCount, scrollPosition);
          selectedItem = (Item) displayList.elementAt(scrollPosition);
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
        }
        break;
      }
      case 51: {
        if (selectedItem != null) {
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
          hoveredItem = selectedItem;
          prevScreenState = screenState;
          changeState(screenState, (byte) 78);
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Forwards keys to the candidate list's handler and refreshes the item text after moves; -7
   * returns to state 13 itself.
   */
  private void handleState68(int key) {
    switch (key) {
      case -7: {
        changeState(screenState, (byte) 13);
        break;
      }
      case -6:
      case -5: {
        handleState13(-6);
        break;
      }
      case -2: {
        handleState13(-2);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      case -1: {
        handleState13(-1);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState25(int key) {
    // Purchase confirmation. State 23 entered here only when gold was at least the price, so the
    // deduction cannot go below 0 unless gold changed in between. One copy of the item is added.
    switch (key) {
      case -7: {
        changeState(screenState, (byte) 23);
        break;
      }
      case -6:
      case -5: {
        Hero.gold -= selectedItem.price;
        addItemById(selectedItem.id);
        changeState(screenState, (byte) 23);
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState26(int key) {
    switch (key) {
      case -7: {
        changeState(screenState, (byte) 24);
        break;
      }
      case -6:
      case -5: {
        // Selling pays an eighth of the price, rounded down, so a price of 100 yields 12. If the
        // sold stack is gone, the current tab's list is rebuilt and its first item selected.
        Hero.gold += selectedItem.price / 8;
        removeItemRef(selectedItem);
        if (!containsItem(selectedItem)) {
          switch (itemTab) {
            case 0: {
              buildWeaponList(characters.length + 1);
              break;
            }
            case 1: {
              buildArmorList(characters.length + 1);
              break;
            }
            case 2: {
              buildShieldList(characters.length + 1);
              break;
            }
            case 3: {
              buildCharmList(characters.length + 1);
              break;
            }
            case 4: {
              buildUsableList();
              break;
            }
            case 5: {
              buildThrowableList();
              break;
            }
            case 6: {
              buildMaterialList(0);
              break;
            }
            default: {
              break;
            }
          }
          if (!displayList.isEmpty()) {
            scrollPosition = 0;
            scrollOffset = 0;
            selectedItem = (Item) displayList.elementAt(scrollPosition);
            prepareItemText();
          } else {
            selectedItem = null;
          }
        }
        changeState(screenState, (byte) 24);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * The not-enough-gold message returns to the buy list on a key.
   */
  private void handleState27(int key) {
    switch (key) {
      case -7:
      case -6:
      case -5: {
        tick = 0;
        changeState(screenState, (byte) 23);
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState23(int key) {
    // Buy list. -7 returns to the shop panel with buying marked. Confirm buys through state 25
    // when gold covers the price, or shows message 10 in state 27 otherwise.
    switch (key) {
      case -7: {
        listFocused = false;
        shopMode = 0;
        scrollPosition = 0;
        itemTab = 0;
        selectedItem = null;
        displayList.removeAllElements();
        changeState(screenState, (byte) 22);
        break;
      }
      case -6:
      case -5: {
        if (selectedItem != null) {
          if (Hero.gold >= selectedItem.price) {
            messageId = 11;
            changeState(screenState, (byte) 25);
            break;
          }
          messageId = 10;
          tick = 0;
          changeState(screenState, (byte) 27);
        }
        break;
      }
      case -4: {
        // Shops other than the last row cycle seven tabs, refiltering the shop's ids with the
        // matching add entry method; adding 6 modulo 7 steps back one.
        if (shopIndex != GameData.shopItems.length - 1) {
          itemTab++;
          itemTab %= 7;
          switch (itemTab) {
            case 0: {
              if (!displayList.isEmpty()) {
                displayList.removeAllElements();
              }
              for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
                addWeaponEntry(GameData.shopItems[shopIndex][i]);
              }
              break;
            }
            case 1: {
              if (!displayList.isEmpty()) {
                displayList.removeAllElements();
              }
              for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
                addArmorEntry(GameData.shopItems[shopIndex][i]);
              }
              break;
            }
            case 2: {
              if (!displayList.isEmpty()) {
                displayList.removeAllElements();
              }
              for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
                addShieldEntry(GameData.shopItems[shopIndex][i]);
              }
              break;
            }
            case 3: {
              if (!displayList.isEmpty()) {
                displayList.removeAllElements();
              }
              for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
                addCharmEntry(GameData.shopItems[shopIndex][i]);
              }
              break;
            }
            case 4: {
              if (!displayList.isEmpty()) {
                displayList.removeAllElements();
              }
              for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
                addUsableEntry(GameData.shopItems[shopIndex][i]);
              }
              break;
            }
            case 5: {
              if (!displayList.isEmpty()) {
                displayList.removeAllElements();
              }
              for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
                addThrowableEntry(GameData.shopItems[shopIndex][i]);
              }
              break;
            }
            case 6: {
              if (!displayList.isEmpty()) {
                displayList.removeAllElements();
              }
              for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
                addMaterialEntry(GameData.shopItems[shopIndex][i]);
              }
              break;
            }
            default: {
              break;
            }
          }
          scrollPosition = 0;
          scrollOffset = 0;
          if (!displayList.isEmpty()) {
            selectedItem = (Item) displayList.elementAt(0);
            wrapText(textTables[5][selectedItem.id], 144, 38, 0);
            break;
          }
          selectedItem = null;
        }
        break;
      }
      case -3: {
        if (shopIndex != GameData.shopItems.length - 1) {
          itemTab += 6;
          itemTab %= 7;
          switch (itemTab) {
            case 0: {
              if (!displayList.isEmpty()) {
                displayList.removeAllElements();
              }
              for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
                addWeaponEntry(GameData.shopItems[shopIndex][i]);
              }
              break;
            }
            case 1: {
              if (!displayList.isEmpty()) {
                displayList.removeAllElements();
              }
              for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
                addArmorEntry(GameData.shopItems[shopIndex][i]);
              }
              break;
            }
            case 2: {
              if (!displayList.isEmpty()) {
                displayList.removeAllElements();
              }
              for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
                addShieldEntry(GameData.shopItems[shopIndex][i]);
              }
              break;
            }
            case 3: {
              if (!displayList.isEmpty()) {
                displayList.removeAllElements();
              }
              for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
                addCharmEntry(GameData.shopItems[shopIndex][i]);
              }
              break;
            }
            case 4: {
              if (!displayList.isEmpty()) {
                displayList.removeAllElements();
              }
              for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
                addUsableEntry(GameData.shopItems[shopIndex][i]);
              }
              break;
            }
            case 5: {
              if (!displayList.isEmpty()) {
                displayList.removeAllElements();
              }
              for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
                addThrowableEntry(GameData.shopItems[shopIndex][i]);
              }
              break;
            }
            case 6: {
              if (!displayList.isEmpty()) {
                displayList.removeAllElements();
              }
              for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
                addMaterialEntry(GameData.shopItems[shopIndex][i]);
              }
              break;
            }
            default: {
              break;
            }
          }
          scrollPosition = 0;
          scrollOffset = 0;
          if (!displayList.isEmpty()) {
            selectedItem = (Item) displayList.elementAt(0);
            wrapText(textTables[5][selectedItem.id], 144, 38, 0);
            break;
          }
          selectedItem = null;
        }
        break;
      }
      case -2: {
        if (selectedItem != null) {
          scrollPosition = moveCursor(-2, displayList.size(), visibleCount, scrollPosition);
          selectedItem = (Item) displayList.elementAt(scrollPosition);
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
        }
        break;
      }
      case -1: {
        if (selectedItem != null) {
          scrollPosition = moveCursor(-1, displayList.size(), visibleCount, scrollPosition);
          selectedItem = (Item) displayList.elementAt(scrollPosition);
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
        }
        break;
      }
      case 51: {
        if (selectedItem != null) {
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
          hoveredItem = selectedItem;
          prevScreenState = screenState;
          changeState(screenState, (byte) 78);
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Forwards keys to the buy list's handler and refreshes the item text after moves; -7 returns to
   * state 23 itself.
   */
  private void handleState69(int key) {
    switch (key) {
      case -7: {
        changeState(screenState, (byte) 23);
        break;
      }
      case -6:
      case -5: {
        handleState23(-6);
        break;
      }
      case -4: {
        handleState23(-4);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      case -3: {
        handleState23(-3);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      case -2: {
        handleState23(-2);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      case -1: {
        handleState23(-1);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState24(int key) {
    // Sell list. -7 returns to the shop panel with selling marked, and confirm asks for
    // confirmation in state 26 with message 11.
    switch (key) {
      case -7: {
        listFocused = false;
        shopMode = 1;
        scrollPosition = 0;
        itemTab = 0;
        selectedItem = null;
        displayList.removeAllElements();
        changeState(screenState, (byte) 22);
        break;
      }
      case -6:
      case -5: {
        if (selectedItem != null) {
          messageId = 11;
          changeState(screenState, (byte) 26);
        }
        break;
      }
      case -4: {
        // The seven sell tabs each rebuild from the party's items; tab 7 of the item menu is not
        // among them.
        itemTab++;
        itemTab %= 7;
        switch (itemTab) {
          case 0: {
            buildWeaponList(characters.length + 1);
            break;
          }
          case 1: {
            buildArmorList(characters.length + 1);
            break;
          }
          case 2: {
            buildShieldList(characters.length + 1);
            break;
          }
          case 3: {
            buildCharmList(characters.length + 1);
            break;
          }
          case 4: {
            buildUsableList();
            break;
          }
          case 5: {
            buildThrowableList();
            break;
          }
          case 6: {
            buildMaterialList(0);
            break;
          }
          default: {
            break;
          }
        }
        scrollPosition = 0;
        scrollOffset = 0;
        if (!displayList.isEmpty()) {
          selectedItem = (Item) displayList.elementAt(0);
          if (selectedItem != null) {
            wrapText(textTables[5][selectedItem.id], 144, 38, 0);
          }
          break;
        }
        selectedItem = null;
        break;
      }
      case -3: {
        itemTab += 6;
        itemTab %= 7;
        switch (itemTab) {
          case 0: {
            buildWeaponList(characters.length + 1);
            break;
          }
          case 1: {
            buildArmorList(characters.length + 1);
            break;
          }
          case 2: {
            buildShieldList(characters.length + 1);
            break;
          }
          case 3: {
            buildCharmList(characters.length + 1);
            break;
          }
          case 4: {
            buildUsableList();
            break;
          }
          case 5: {
            buildThrowableList();
            break;
          }
          case 6: {
            buildMaterialList(0);
            break;
          }
          default: {
            break;
          }
        }
        scrollPosition = 0;
        scrollOffset = 0;
        if (!displayList.isEmpty()) {
          selectedItem = (Item) displayList.elementAt(0);
          if (selectedItem != null) {
            wrapText(textTables[5][selectedItem.id], 144, 38, 0);
          }
          break;
        }
        selectedItem = null;
        break;
      }
      case -2: {
        if (selectedItem != null) {
          scrollPosition = moveCursor(-2, displayList.size(), visibleCount, scrollPosition);
          selectedItem = (Item) displayList.elementAt(scrollPosition);
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
        }
        break;
      }
      case -1: {
        if (selectedItem != null) {
          scrollPosition = moveCursor(-1, displayList.size(), visibleCount, scrollPosition);
          selectedItem = (Item) displayList.elementAt(scrollPosition);
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
        }
        break;
      }
      case 51: {
        if (selectedItem != null) {
          wrapText(textTables[5][selectedItem.id], 144, 38, 0);
          hoveredItem = selectedItem;
          prevScreenState = screenState;
          changeState(screenState, (byte) 78);
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Forwards keys to the sell list's handler and refreshes the item text after moves; -7 returns
   * to state 24 itself.
   */
  private void handleState70(int key) {
    switch (key) {
      case -7: {
        changeState(screenState, (byte) 24);
        break;
      }
      case -6:
      case -5: {
        handleState24(-6);
        break;
      }
      case -4: {
        handleState24(-4);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      case -3: {
        handleState24(-3);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      case -2: {
        handleState24(-2);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      case -1: {
        handleState24(-1);
        if (selectedItem != null) {
          prepareItemText();
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState52(int key) {
    // Quest log. When focused, -4 and -3 both switch section, and -2 and -1 wrap within the
    // section: with 3 entries, 2 steps forward to 0 and 0 steps back to 2. An empty section
    // ignores moves.
    switch (key) {
      case -7: {
        if (listFocused) {
          listFocused = false;
          break;
        }
        sectionIndex = 0;
        scrollPosition = 0;
        changeState(screenState, (byte) 0);
        break;
      }
      case -6:
      case -5: {
        if (!listFocused) {
          listFocused = true;
        }
        break;
      }
      case -4: {
        if (!listFocused) {
          menuIndex = 0;
          changeState(screenState, (byte) 53);
          break;
        }
        scrollPosition = 0;
        if (sectionIndex == 0) {
          sectionIndex = 1;
          if (pendingQuestIds.length > 0) {
            wrapText(textTables[18][pendingQuestIds[scrollPosition]], 144, 90, 0);
          }
          break;
        }
        sectionIndex = 0;
        if (currentQuestIds.length > 0) {
          wrapText(textTables[18][currentQuestIds[scrollPosition]], 144, 90, 0);
        }
        break;
      }
      case -3: {
        if (!listFocused) {
          listIndex = 0;
          changeState(screenState, (byte) 34);
          break;
        }
        scrollPosition = 0;
        if (sectionIndex == 0) {
          sectionIndex = 1;
          if (pendingQuestIds.length > 0) {
            wrapText(textTables[18][pendingQuestIds[scrollPosition]], 144, 90, 0);
          }
          break;
        }
        sectionIndex = 0;
        if (currentQuestIds.length > 0) {
          wrapText(textTables[18][currentQuestIds[scrollPosition]], 144, 90, 0);
        }
        break;
      }
      case -2: {
        if (listFocused) {
          if (sectionIndex == 0 && currentQuestIds.length > 0) {
            scrollPosition = (short) (++scrollPosition % currentQuestIds.length);
            wrapText(textTables[18][currentQuestIds[scrollPosition]], 144, 90, 0);
            break;
          }
          if (sectionIndex == 1 && pendingQuestIds.length > 0) {
            scrollPosition = (short) (++scrollPosition % pendingQuestIds.length);
            wrapText(textTables[18][pendingQuestIds[scrollPosition]], 144, 90, 0);
          }
          break;
        }
        listFocused = true;
        break;
      }
      case -1: {
        if (listFocused) {
          if (sectionIndex == 0 && currentQuestIds.length > 0) {
            scrollPosition = (short) ((scrollPosition + currentQuestIds.length - 1) % currentQuestIds.length);
            wrapText(textTables[18][currentQuestIds[scrollPosition]], 144, 90, 0);
            break;
          }
          if (sectionIndex == 1 && pendingQuestIds.length > 0) {
            scrollPosition = (short) ((scrollPosition + pendingQuestIds.length - 1) % pendingQuestIds.length);
            wrapText(textTables[18][pendingQuestIds[scrollPosition]], 144, 90, 0);
          }
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  private void handleState53(int key) {
    // Save/load choice. When focused, -2 and -1 toggle the option and confirm opens it; when not,
    // -4 jumps to the party screen and -3 to the quest log.
    switch (key) {
      case -7: {
        if (listFocused) {
          listFocused = false;
          break;
        }
        menuIndex = 7;
        changeState(screenState, (byte) 0);
        break;
      }
      case -6:
      case -5: {
        if (!listFocused) {
          listFocused = true;
          break;
        }
        handleSubMenuSelect();
        break;
      }
      case -4: {
        if (!listFocused) {
          partyIndex = 0;
          changeState(screenState, (byte) 11);
        }
        break;
      }
      case -3: {
        if (!listFocused) {
          sectionIndex = 0;
          scrollPosition = 0;
          allocateTextBlocks(1);
          buildQuestLists();
          if (currentQuestIds.length > 0) {
            wrapText(textTables[18][currentQuestIds[scrollPosition]], 144, 90, 0);
          }
          changeState(screenState, (byte) 52);
        }
        break;
      }
      case -2: {
        if (listFocused) {
          menuIndex++;
          menuIndex %= 2;
          break;
        }
        listFocused = true;
        break;
      }
      case -1: {
        if (listFocused) {
          menuIndex++;
          menuIndex %= 2;
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Reads the slot summaries and opens slot choice at slot 0: menuIndex 0 opens saving and 1 opens
   * loading.
   */
  private void handleSubMenuSelect() {
    if (menuIndex == 0) {
      loadSaveSummaries();
      currentSaveSlot = 0;
      changeState(screenState, (byte) 7);
    } else if (menuIndex == 1) {
      loadSaveSummaries();
      currentSaveSlot = 0;
      changeState(screenState, (byte) 8);
    }
  }

  /**
   * menuIndex 0 turns sound on, starting the music if it was off, and 1 turns it off. Every exit
   * sets menuLayer 2 and targets state -20.
   */
  public void handleSoundMenuKey(int key) {
    switch (key) {
      case -7: {
        menuLayer = 2;
        changeState(screenState, (byte) -20);
        break;
      }
      case -6:
      case -5: {
        if (menuIndex == 0) {
          if (!soundEnabled) {
            soundEnabled = true;
            selectChapterTrack(world.chapter);
            playMusic(chapterTrack, -1);
          }
          menuLayer = 2;
          changeState(screenState, (byte) -20);
          break;
        }
        soundEnabled = false;
        stopAllMusic();
        menuLayer = 2;
        changeState(screenState, (byte) -20);
        break;
      }
      case -2:
      case -1: {
        menuIndex++;
        menuIndex %= 2;
        break;
      }
      default: {
        break;
      }
    }
  }

  public void handleState55(int key) {
    // Once pendingExit is set, any key except -2 resets stage and world state and returns to the
    // menu screen in its state 1.
    if (key != -2 && pendingExit) {
      pendingExit = false;
      tick = 0;
      world.prevMap = world.currentMap;
      game.stage.resetStageState();
      game.stage.resetWorldState();
      game.transitions.requestScreen(this, game.menuScreen, (byte) 1);
    }
  }

  /**
   * Any key closes the info view and returns to the state that opened it.
   */
  private void handleState78(int key) {
    changeState(screenState, prevScreenState);
    prevScreenState = 0;
    hoveredItem = null;
  }

  private void handleState2(int key) {
    // Branch menu. -6 or -5 return to runEvent, whose step 1 follows the branch under
    // scrollPosition, and -2 and -1 move over the event's choices.
    switch (key) {
      case -6:
      case -5: {
        changeState(screenState, (byte) 1);
        break;
      }
      case -2: {
        scrollPosition = moveCursor(-2, events[selectedEvent].choices.length, visibleCount, scrollPosition);
        break;
      }
      case -1: {
        scrollPosition = moveCursor(-1, events[selectedEvent].choices.length, visibleCount, scrollPosition);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Clears the running script, so updateCommands does nothing until startScript loads another.
   */
  public void resetStageState() {
    characters[activeCharacter].actionState = -1;
    commandIndex = 0;
    stageDone = false;
    commands = null;
    // Clearing facingActor keeps the map state from starting the last actor's event again.
    facingActor = null;
  }

  /**
   * Clears the game state kept across maps: event step, party, formation, gold, party turn,
   * inventory, list, and the shared Flyer units and camera.
   */
  public void resetWorldState() {
    eventStep = -1;
    partySize = 0;
    formation = 0;
    Hero.gold = 0;
    Hero.partyTurn = 0;
    inventory.removeAllElements();
    displayList.removeAllElements();
    if (Flyer.units != null) {
      for (int i = 0; i < Flyer.units.length; i++) {
        Flyer.units[i] = null;
      }
      Flyer.units = null;
    }
    Flyer.cameraY = 0;
    Flyer.cameraX = 0;
  }
}
