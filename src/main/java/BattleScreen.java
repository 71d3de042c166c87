/*
 * Runs one turn-based fight as a state machine. handleKey moves the command, list and target
 * cursors and, on confirm, carries out the action at once through BattleCalc or applyItemToParty;
 * show then holds the result in state 6. tick leaves states 0 and 6 through advance, which picks
 * the next member, the next enemy attack, or the end of the battle. actor, command, target,
 * skillId and item carry a choice from state to state, and frameCounter times states 0, 6 and 9.
 * paint draws the enemies, the party panels and the overlay of the current state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//==========================================
// The battle screen behind game.battleScreen. GameScreen2.startBattle fills units and members; the
// battle starts in state 0. Each living member in turn picks a command (attack, skill, item),
// which is carried out at once; when every member has acted, each living enemy attacks a random
// living member. Victory shows the spoils and level-ups and returns to the map at state 60;
// defeat resets the world and shows the title.
//
// States: 0 opening, 1 command, 2 enemy target, 3 skill list, 4 member target, 5 item list,
// 6 an action is shown, 7 spoils, 8 level-up panels, 9 defeat.
//==========================================
class BattleScreen extends GameScreen {
    /**
     * Enemies, indexed by target and enemyIndex; a unit at hp 0 is neither drawn nor chosen.
     */
    Flyer[] units;
    /**
     * The party, indexed by actor, and by target in state 4.
     */
    Hero[] members;

    static String[] commandNames = {"攻击", "技能", "物品"};

    // Member choosing a command, the command (0 attack, 1 skill, 2 item) and the chosen target
    int actor;
    int command;
    int target;
    /**
     * Set in state 3, as item is in state 5; both are kept while a target is chosen.
     */
    int skillId;
    Item item;

    // Enemy phase: the enemy acting
    boolean enemyPhase;
    /**
     * -1 before the first enemy of a phase acts.
     */
    int enemyIndex;

    // The unit hit or healed by the last action, and by how much
    Combatant shownTarget;
    int shownAmount;

    // Members who went up a level, shown one after another
    Vector raised;
    int raisedIndex;

    // A short message and its remaining frames
    short[] message;
    int messageTimer;

    // Enemy pictures by type
    Image[] pictures;

    public BattleScreen() {
        screenKind = 2;
    }

    public void enter(GameCanvas canvas) {
        game = canvas;
    }

    // Releases the battle's own pictures
    public void resetScene() {
        pictures = null;
        // logoImages[0] holds the picture loaded for the spoils state.
        logoImages[0] = null;
    }

    public void setState(byte oldState, byte newState) {
        if (newState == 0) {
            // A new battle: enemy stats and pictures, and the images the panels draw from
            Flyer.units = units;
            // Indexed by enemyType, so units of one type share a slot, each load replacing the
            // last.
            pictures = new Image[Flyer.table.length];
            for (int i = 0; i < units.length; i++) {
                units[i].load();
                pictures[units[i].enemyType] = loadImage("/m/" + units[i].enemyType + ".png");
            }
            loadImages(uiImages, new int[] {0, 1, 3, 4, 5, 7, 9, 11, 12, 14, 16, 17, 19, 32}, "n");
            // Restarts the count the opening waits on; enemyPhase false makes the first advance
            // pick a member.
            frameCounter = 0;
            messageTimer = 0;
            enemyPhase = false;
        } else if (newState == 7) {
            logoImages[0] = loadImage("/logo/17.png");
        }
    }

    public void handleKey(int key) {
        switch (screenState) {
            case 1:
                if (key == -1 || key == -2) {
                    // Up (-1) adds 2 and down (-2) adds 1, modulo 3: from 0, up goes to 2 and down
                    // goes to 1.
                    command = (command + (key == -1 ? 2 : 1)) % commandNames.length;
                } else if (key == -5 || key == -6) {
                    if (command == 0) {
                        chooseEnemy();
                    } else if (command == 1 && members[actor].levelIndex > 0) {
                        scrollPosition = 0;
                        scrollOffset = 0;
                        allocateTextBlocks(1);
                        describeSkill();
                        changeState(screenState, (byte) 3);
                    } else if (command == 2) {
                        // Battle items: restoring ones (types 8 to 11) and throwing ones (type 12)
                        displayList.removeAllElements();
                        for (int i = 0; i < inventory.size(); i++) {
                            Item it = (Item) inventory.elementAt(i);
                            if (it.type >= 8 && it.type <= 12) {
                                displayList.addElement(it);
                            }
                        }
                        // With no battle item the screen stays on the command.
                        if (displayList.size() > 0) {
                            scrollPosition = 0;
                            scrollOffset = 0;
                            selectedItem = (Item) displayList.elementAt(0);
                            allocateTextBlocks(1);
                            prepareItemText();
                            changeState(screenState, (byte) 5);
                        }
                    }
                }
                break;
            case 2:
                if (key == -1 || key == -3 || key == -2 || key == -4) {
                    // Adding length - 1 steps back by one: with 3 enemies, 0 goes to 2.
                    int step = key == -1 || key == -3 ? units.length - 1 : 1;
                    do {
                        // Dead enemies are skipped; at least one is alive here, since advance ends
                        // the battle when none are.
                        target = (target + step) % units.length;
                    } while (units[target].hp == 0);
                } else if (key == -5 || key == -6) {
                    if (command == 0) {
                        show(units[target], BattleCalc.attack(members[actor], units[target]));
                    } else if (command == 1) {
                        show(units[target], BattleCalc.castDamageSkill(members[actor], units[target], skillId));
                    } else {
                        useItem(units[target]);
                    }
                } else if (key == -7) {
                    // Back to where the target choice came from: attack to the command, skill to
                    // the skill list, item to the item list.
                    changeState(screenState, (byte) (command == 0 ? 1 : command == 1 ? 3 : 5));
                }
                break;
            case 3:
                if (key == -1 || key == -2) {
                    // scrollPosition is the row of levelTable chosen, among the levelIndex learned
                    // rows.
                    scrollPosition = moveCursor(key, members[actor].levelIndex, 6, scrollPosition);
                    describeSkill();
                } else if (key == -5 || key == -6) {
                    skillId = members[actor].levelTable[scrollPosition][0];
                    // Not enough mp: a message shows for 20 frames and the list stays open.
                    if (GameData.skillDefs[skillId].cost > members[actor].mp) {
                        message = textTables[6][1];
                        messageTimer = 20;
                    } else if (GameData.skillDefs[skillId].targetType == 1) {
                        target = actor;
                        changeState(screenState, (byte) 4);
                    } else {
                        chooseEnemy();
                    }
                } else if (key == -7) {
                    changeState(screenState, (byte) 1);
                }
                break;
            case 4:
                if (key == -1 || key == -3 || key == -2 || key == -4) {
                    // Fallen members are not skipped here, unlike enemies in state 2.
                    target = (target + (key == -1 || key == -3 ? members.length - 1 : 1)) % members.length;
                } else if (key == -5 || key == -6) {
                    if (command == 1) {
                        int before = members[target].hp;
                        castHealSkill(members[actor], members[target], skillId);
                        // The amount shown is the hp gained, measured around the cast.
                        show(members[target], members[target].hp - before);
                    } else {
                        useItem(members[target]);
                    }
                } else if (key == -7) {
                    changeState(screenState, (byte) (command == 1 ? 3 : 5));
                }
                break;
            case 5:
                if (key == -1 || key == -2) {
                    scrollPosition = moveCursor(key, displayList.size(), 5, scrollPosition);
                    selectedItem = (Item) displayList.elementAt(scrollPosition);
                    prepareItemText();
                } else if (key == -5 || key == -6) {
                    item = selectedItem;
                    // Type 12 items are thrown at an enemy; restoring ones aim at a member,
                    // starting on the actor.
                    if (item.type == 12) {
                        chooseEnemy();
                    } else {
                        target = actor;
                        changeState(screenState, (byte) 4);
                    }
                } else if (key == -7) {
                    changeState(screenState, (byte) 1);
                }
                break;
            case 7:
            case 8:
                if (key == -5 || key == -6) {
                    // Coming from the spoils, raisedIndex is still 0, so the first panel shows
                    // raised[0]; each confirm in state 8 moves on, and past the last one, or with
                    // nobody raised, the map returns.
                    if (screenState == 8) {
                        raisedIndex++;
                    }
                    if (raisedIndex < raised.size()) {
                        changeState(screenState, (byte) 8);
                    } else {
                        // Back to the map, which resumes the script of a scripted battle
                        GameScreen2.listFocused = false;
                        game.transitions.requestScreen(this, game.stage, (byte) 60);
                    }
                }
                break;
        }
    }

    public void handleKeyRelease(int key) {
    }

    public void tick() {
        // Counts down in every state, so a message stays up across state changes.
        if (messageTimer > 0) {
            messageTimer--;
        }
        switch (screenState) {
            case 0:
                // frameCounter was cleared on entering state 0, so the opening lasts six ticks.
                if (++frameCounter > 5) {
                    // -1 so that advance's actor + 1 starts the search at member 0.
                    actor = -1;
                    advance();
                }
                break;
            case 6:
                // show cleared frameCounter, so each action is shown for eleven ticks.
                if (++frameCounter > 10) {
                    advance();
                }
                break;
            case 9:
                if (++frameCounter > 25) {
                    // As the map does for the ending: the world is reset and the title shown
                    GameScreen2.listFocused = false;
                    game.stage.resetStageState();
                    game.stage.resetWorldState();
                    game.transitions.requestScreen(this, game.menuScreen, (byte) 13);
                }
                break;
        }
    }

    public void paint() {
        paintBackground();
        fillRect(0x182838, 0, 0, 240, 236, 0);
        // True for four frames, false for the next four.
        boolean blink = game.frameTick / 4 % 2 == 0;
        for (int i = 0; i < units.length; i++) {
            Flyer unit = units[i];
            if (unit.hp > 0) {
                Image picture = pictures[unit.enemyType];
                // The frame box, name and bar are placed from the picture's centre and half
                // height.
                int half = picture.getHeight() / 2;
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(picture, unit.battleX, unit.battleY, Graphics.HCENTER | Graphics.VCENTER);
                if (screenState == 2 && i == target && blink) {
                    drawRect(false, 0xFFFF00, unit.battleX - picture.getWidth() / 2 - 2, unit.battleY - half - 2, picture.getWidth() + 4, half * 2 + 4);
                }
                drawUnitName(unit.battleX - 24, unit.battleY + half + 2, unit);
                drawStatBar(unit.battleX - 31, unit.battleY + half + 20, unit, 0);
            }
        }
        drawDoubleFrame(6697728, 3349018, 0, 236, 240, 84);
        for (int i = 0; i < members.length; i++) {
            Hero member = members[i];
            drawCharacterSlot(member.battleX - 25, member.battleY - 10, member, false);
            // Status panels sit side by side: member 0 at x 4, member 1 at x 120.
            int x = 4 + i * 116;
            // The acting member is framed in states 1 to 5; in state 4 the chosen member blinks.
            if ((screenState >= 1 && screenState <= 5 && i == actor) || (screenState == 4 && i == target && blink)) {
                drawRect(false, 0xFFFF00, member.battleX - 27, member.battleY - 12, 54, 24);
                drawRect(false, 0xFFFF00, x - 2, 239, 114, 78);
            }
            drawUnitName(x, 242, member);
            drawStatBar(x, 266, member, 0);
            drawStatNumbers(x + 90, 264, member, 0);
            drawStatBar(x, 284, member, 1);
            drawStatNumbers(x + 90, 282, member, 1);
        }
        switch (screenState) {
            case 1:
                drawDoubleFrame(3349018, 3349018, 156, 156, 78, 70);
                // Highlight row y = 160 + command * 21, matching the names drawn below it.
                drawRect(true, 16756480, 158, 160 + command * 21, 74, 19);
                for (int i = 0; i < commandNames.length; i++) {
                    drawText(commandNames[i], i == command ? 0 : 0xFFFFFF, GameData.font, 195, 161 + i * 21, 17);
                }
                break;
            case 3:
                drawSkillPanel(members[actor], scrollPosition, scrollOffset);
                break;
            case 5:
                drawListScreen(0, 0, scrollPosition, scrollOffset, 0, 0, true, false, false);
                break;
            case 6:
                // frameCounter grows each tick, so the number rises one pixel each tick.
                drawNumberLeftAligned(shownAmount, shownTarget.battleX - 8, shownTarget.battleY - 30 - frameCounter, 0, uiImages[16]);
                break;
            case 7:
                drawSpoilsPanel(110);
                break;
            case 8:
                drawLevelUpPanel((Hero) raised.elementAt(raisedIndex));
                break;
            case 9:
                drawFrameBox(16756480, 6697728, 3349018, 0, 147, 240, 26);
                drawText("全军覆没", 0, GameData.font, 120, 151, 17);
                break;
        }
        if (messageTimer > 0) {
            drawMessageBar(message);
        }
    }

    // Next step after an action: victory, defeat, the next living member's command, or the next
    // living enemy's attack; after the last enemy a new round starts.
    void advance() {
        frameCounter = 0;
        // Victory is checked before defeat.
        if (living(units) == 0) {
            Shop.collect(units);
            // raised must hold Heroes, since state 8 draws each one as a Hero.
            raised = Shop.award(members);
            raisedIndex = 0;
            changeState(screenState, (byte) 7);
            return;
        }
        if (living(members) == 0) {
            changeState(screenState, (byte) 9);
            return;
        }
        if (!enemyPhase) {
            // nextLiving returns members.length once no living member is left after the last
            // actor, which starts the enemy phase.
            actor = nextLiving(members, actor + 1);
            if (actor < members.length) {
                command = 0;
                changeState(screenState, (byte) 1);
                return;
            }
            enemyPhase = true;
            enemyIndex = -1;
        }
        enemyIndex = nextLiving(units, enemyIndex + 1);
        if (enemyIndex < units.length) {
            Hero victim = null;
            // pick counts down over living members only: with members 0 and 2 alive and pick 1,
            // member 0 takes it to 0 and member 2 is hit.
            int pick = GameCanvas.randomInt(0, living(members) - 1);
            for (int i = 0; i < members.length; i++) {
                if (members[i].hp > 0 && pick-- == 0) {
                    victim = members[i];
                }
            }
            // victim is set, since living(members) was found above 0.
            show(victim, BattleCalc.attack(units[enemyIndex], victim));
            return;
        }
        // All enemies have acted: a new round starts with the first living member on attack.
        enemyPhase = false;
        actor = nextLiving(members, 0);
        command = 0;
        changeState(screenState, (byte) 1);
    }

    // Shows the result of an action for a few frames (state 6)
    void show(Combatant unit, int amount) {
        shownTarget = unit;
        // Healing and damage both show as positive numbers.
        shownAmount = Math.abs(amount);
        frameCounter = 0;
        // Called from state 6 for an enemy attack, it stays there and the cleared frameCounter
        // restarts the display.
        if (screenState != 6) {
            changeState(screenState, (byte) 6);
        }
    }

    void useItem(Combatant unit) {
        // The shown amount is the hp change, so an item that leaves hp unchanged shows 0.
        int before = unit.hp;
        Vector targets = new Vector();
        targets.addElement(unit);
        applyItemToParty(targets, item);
        show(unit, unit.hp - before);
    }

    void chooseEnemy() {
        // The first living enemy is the default target.
        target = nextLiving(units, 0);
        changeState(screenState, (byte) 2);
    }

    void describeSkill() {
        wrapText(textTables[3][members[actor].levelTable[scrollPosition][0]], 144, 38, 0);
    }

    static int living(Combatant[] list) {
        int count = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i].hp > 0) {
                count++;
            }
        }
        return count;
    }

    // The first living unit from start on, or the list length
    static int nextLiving(Combatant[] list, int start) {
        // With hp {0, 5, 0}: start 0 gives 1, and start 2 gives 3, the list length.
        while (start < list.length && list[start].hp == 0) {
            start++;
        }
        return start;
    }
}
