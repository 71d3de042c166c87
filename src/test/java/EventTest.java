/*
 * Plays one new game through the sample world's events in name order, so each test begins where
 * the previous one left the shared game and map. hero() builds the game on first use. state waits
 * for a map state, and readUntil also presses FIRE through dialogue (5) and the picture and
 * narration states (56, 57). run checks an event directly on the game thread. Most tests move the
 * hero with Phone.place and key presses, then check the map's text, inventory, party and event
 * table. The g test swaps in its own event table and restores the real one in finally.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Map events on the sample world, one new game played through in order (data/events.txt, tools/story.txt). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventTest {
    static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE;
    static GameCanvas game;
    static GameScreen2 map;

    static Hero hero() {
        // The game is created on the first call, whichever test makes it.
        if (game == null) {
            game = Phone.newGame();
            map = game.stage;
        }
        return GameScreen.characters[GameScreen.activeCharacter];
    }

    static void state(int s) {
        Phone.waitFor(() -> GameCanvas.activeScreen == map && map.screenState == s, 10000);
    }

    /** Pages on with FIRE through dialogue, pictures and narration until the map is in state s. */
    static void readUntil(int s) {
        readUntil(() -> GameCanvas.activeScreen == map && map.screenState == s);
    }

    static void readUntil(Phone.Condition done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.holds()) {
            assertTrue("stuck in state " + map.screenState, System.currentTimeMillis() < end);
            int now = map.screenState;
            // FIRE is pressed only in states whose page waits for it; every other state is given
            // one frame to move on.
            if (now == 5 || now == 56 || now == 57) {
                Phone.press(FIRE);
            } else {
                Phone.frames(1);
            }
        }
    }

    /** Checks event e of the table as talking to its actor does, and waits until it has run. */
    static void run(int e) {
        // checkEvents runs on the game thread, as it does when input is handled.
        Phone.onGameThread(() -> map.checkEvents(e));
        // The event is done once no step is pending and the map is idle in state 0.
        Phone.waitFor(() -> map.eventStep == -1 && map.screenState == 0, 5000);
    }

    static String text(short[] line) {
        return SpriteRenderer.toString(line);
    }

    static int held(int id) {
        int n = 0;
        for (int i = 0; i < GameScreen.inventory.size(); i++) {
            Item item = (Item) GameScreen.inventory.elementAt(i);
            n += item.id == id ? item.count : 0;
        }
        return n;
    }

    /** Job 12/13: FIRE at the elder runs his event; its scene shows dialogue with his portrait and name plate. */
    @Test
    public void a_talkingToTheElderShowsHisDialogue() {
        hero();
        // UP turns the hero to face the elder, actor 0.
        Phone.press(UP);
        assertEquals(0, GameScreen2.facingActor.actorId);
        Phone.press(FIRE);
        state(5);
        // The elder's portrait is 64 pixels wide, and his name plate comes from text table 7 at
        // the index in the page header.
        assertEquals(64, map.mapCursor.portrait.getWidth());
        assertEquals("村长", text(GameScreen.textTables[7][map.mapCursor.pageHeaders[0][1]]));
        assertEquals(0, ((MapCharacter) map.mapCursor.speaker).actorId);
        assertEquals("林风，你来得正好。", text(map.textBlocks[0][0]));
        // DOWN does not turn the page; FIRE moves to the next line.
        Phone.press(DOWN);
        assertEquals(0, map.mapCursor.lineIndex);
        Phone.press(FIRE);
        assertEquals(1, map.mapCursor.lineIndex);
        readUntil(2);
    }

    /** Job 12: choiceMode 1 shows the branches; UP/DOWN and FIRE follow one, and "not now" keeps the event. */
    @Test
    public void b_theChoiceMenuFollowsTheChosenBranch() {
        state(2);
        assertEquals("送信给隐士", text(map.textBlocks[0][0]));
        assertEquals("以后再说", text(map.textBlocks[1][0]));
        // DOWN, UP, DOWN leaves the cursor on the second branch, "not now".
        Phone.press(DOWN);
        Phone.press(UP);
        Phone.press(DOWN);
        assertEquals(1, map.scrollPosition);
        Phone.press(FIRE);
        state(5);
        assertEquals("这样啊……等你准备好了再来找我吧。", text(map.mapCursor.pages[0][0]));
        readUntil(0);
        // Choosing "not now" keeps event 0 on the elder, so pressing FIRE again reopens the menu
        // on the first branch.
        assertEquals(0, GameScreen2.actors[0].carriedEvent());
        Phone.press(FIRE);
        readUntil(2);
        assertEquals(0, map.scrollPosition);
        Phone.press(FIRE);
        state(5);
        // The first branch's dialogue uses name index 6.
        assertEquals(6, map.mapCursor.pageHeaders[0][1]);
    }

    /** Opcodes 18/19/3/6/23/4: the errand gives the letter, herbs and money, Yue'er joins and leaves the map, attack rises. */
    @Test
    public void c_theElderGivesItemsAndMoneyAndYueerJoins() {
        Hero lin = GameScreen.characters[0];
        int gold = Hero.gold;
        int attack = lin.attack;
        // State 56 shows the narration for the letter.
        readUntil(56);
        assertEquals("得到了村长的信。", text(map.mapCursor.pages[0][0]));
        readUntil(0);
        // The errand leaves the letter (17) once, two herbs (8), 100 more gold and 2 more attack.
        assertEquals(1, held(17));
        assertEquals(2, held(8));
        assertEquals(gold + 100, Hero.gold);
        assertEquals(attack + 2, lin.attack);
        assertEquals(2, GameScreen.partySize);
        // Character 1, Yue'er, fills the second party slot.
        assertEquals(1, GameScreen.partyOrder[1]);
        assertTrue(GameScreen.characters[1].joined);
        // She walks on with the party: the elder's door is free again
        assertFalse(GameScreen.characters[1].active);
        // The errand is retired: the elder now has his own words, and the letter event is active
        assertEquals(-1, GameScreen2.actors[0].carriedEvent());
        assertTrue(map.activeEvents.contains(new Integer(1)));
        Phone.press(FIRE);
        state(5);
        assertEquals("隐士就住在田野的尽头，出了东门一直往东走。路上小心。", text(map.mapCursor.pages[0][0]));
        readUntil(0);
    }

    /** Opcode 23 on HP and MP: a script's damage or drain moves them within 0..max. */
    @Test
    public void c_thenStatCommandsMoveHpAndMpWithinRange() throws Exception {
        Hero lin = GameScreen.characters[0];
        // executeCommand is private, so the test reaches it through reflection.
        Method execute = GameScreen2.class.getDeclaredMethod("executeCommand", Command.class);
        execute.setAccessible(true);
        // sign (0 lowers), subject (2 HP, 3 MP), amount, then the HP and MP expected
        int[][] steps = {{0, 2, 50, lin.maxHp - 50, lin.maxMp}, {1, 2, 999, lin.maxHp, lin.maxMp},
                {0, 3, 10, lin.maxHp, lin.maxMp - 10}, {0, 3, 999, lin.maxHp, 0}};
        lin.recover();
        for (int[] step : steps) {
            Command stat = new Command();
            stat.opcode = 23;
            stat.sign = (byte) step[0];
            stat.subject = (short) step[1];
            stat.amount = step[2];
            // Each command runs on the game thread before HP and MP are read. The steps cover
            // lowering from full, a raise of 999 capped at the maximum, and a drain of 999 that
            // stops at 0.
            Phone.onGameThread(() -> {
                try {
                    execute.invoke(map, stat);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            assertEquals(step[3], lin.hp);
            assertEquals(step[4], lin.mp);
        }
        lin.recover();
    }

    /** Job 15: stepping onto the east gate teleports to the field with a wipe; the west gate leads back. */
    @Test
    public void d_theGatesTakeTheHeroToTheFieldAndBack() {
        // The hero is placed on the east gate tile facing right, and stepping right enters the
        // gate.
        Phone.place(27, 16, 1);
        Phone.press(RIGHT);
        // States 61 and 60 are the wipe around the map change.
        state(61);
        state(60);
        state(0);
        assertEquals(1, GameScreen2.world.mapId);
        // The hero arrives at col 3, row 16 of the 40-column field, which is tile 643, facing
        // right.
        assertEquals(16 * 40 + 3, hero().tileIndex);
        assertEquals(1, hero().direction);
        Phone.press(LEFT);
        Phone.press(LEFT);
        state(61);
        state(0);
        assertEquals(0, GameScreen2.world.mapId);
        // Back in the 30-column village, the hero stands at col 27, row 16, which is tile 507,
        // facing left.
        assertEquals(16 * 30 + 27, hero().tileIndex);
        assertEquals(3, hero().direction);
    }

    /** Job 14: the sage's legend: a story picture of two pages, narration, then the other script effects. */
    @Test
    public void e_theSageShowsAStoryPictureAndNarration() {
        // HP 1 lets the later test see the sage's heal refill it.
        hero().hp = 1;
        Phone.place(18, 16, 2);
        Phone.press(FIRE);
        state(5);
        // After state 59, state 57 shows picture 0 with its two pages.
        readUntil(59);
        state(57);
        assertNotNull(GameScreen.cgImages[0]);
        assertEquals(2, map.mapCursor.pages.length);
        assertEquals("很久以前，", text(map.mapCursor.pages[0][0]));
        // DOWN keeps the page; FIRE turns it.
        Phone.press(DOWN);
        assertEquals(0, map.mapCursor.pageIndex);
        Phone.press(FIRE);
        assertEquals(1, map.mapCursor.pageIndex);
        Phone.press(FIRE);
        // States 58 and then 56 follow: the picture is released before the narration.
        state(58);
        state(56);
        assertNull(GameScreen.cgImages[0]);
        assertEquals("传说那位隐士", text(map.mapCursor.pages[0][0]));
    }

    /** Opcode 15: the sage's shake flashes /fx/0.png (white) over the whole screen on its flash ticks. */
    @Test
    public void e_thenAShakeFlashesTheScreen() {
        Phone.press(FIRE);
        // The flash shows only on some ticks, so the test looks for white in up to eight reads of
        // pixel (5, 5).
        Phone.waitFor(() -> map.shakeLevel == 6, 10000);
        boolean flashed = false;
        for (int i = 0; i < 8; i++) {
            flashed |= Phone.pixel(5, 5) == 0xFFFFFF;
        }
        assertTrue(flashed);
        // Yue'er speaks while she is the controlled hero (opcode 5), after the sage's tricks
        state(5);
        // Yue'er is character 1.
        assertEquals(1, GameScreen.activeCharacter);
    }

    /** Opcode 8: after the sage's heal the hero's cell flashes white; the legend ends with the party healed. */
    @Test
    public void e_thenHealingFlashesTheHero() {
        readUntil(() -> hero().effectTime > 0);
        boolean flashed = false;
        long end = System.currentTimeMillis() + 5000;
        while (hero().effectTime > 0 && System.currentTimeMillis() < end) {
            // Samples a point of the hero's cell, 8 pixels right and 4 down from its top-left in
            // screen coordinates, for as long as effectTime lasts, up to 5 seconds.
            flashed |= Phone.pixel(hero().posX - Hero.cameraX + 8, hero().posY - Hero.cameraY + 4) == 0xFFFFFF;
        }
        assertTrue(flashed);
        readUntil(0);
        assertEquals(0, GameScreen.activeCharacter);
        assertEquals(hero().maxHp, hero().hp);
        // The sage stands at (18, 17), just below the hero placed at (18, 16) facing down, and
        // ends facing up.
        MapCharacter sage = GameScreen2.world.objectAt(18, 17);
        assertEquals(3, sage.actorId);
        assertEquals(0, sage.direction);
        assertEquals(0, map.shakeLevel);
    }

    /** Rules: every condition must hold (a stat one here); without the letter the level picks his words and the event stays. */
    @Test
    public void f_theGuardChoosesByRequirements() {
        Hero lin = hero();
        Phone.place(25, 15, 0);
        // Level 0 fails the guard's stat condition, so FIRE leaves the map in state 0.
        lin.level = 0;
        Phone.press(FIRE);
        Phone.frames(6);
        assertEquals(0, map.screenState);
        lin.level = 1;
        // At level 1 without the letter, the guard gives his warning, and event 2 stays on him.
        GameScreen.removeItemById((short) 17);
        Phone.press(FIRE);
        state(5);
        assertEquals("最近村外常有山贼出没，出门可要当心。", text(map.mapCursor.pages[0][0]));
        readUntil(0);
        assertEquals(2, GameScreen2.actors[2].carriedEvent());
    }

    /** Rules of choiceMode 0, 2 and 3, the delay of an activated event and unmet conditions, on a table of test events. */
    @Test
    public void g_choiceModesAndConditionsOnATestTable() {
        Event[] events = map.events;
        Vector active = map.activeEvents;
        // Filler events whose condition does not hold here; they only record whether a branch has
        // triggered them.
        String none = "event 0 0 -1 0 0 0 -1 -1 0\nif 0 9 9\n";
        // The first and third needs hold, given the two herbs of item 8 and the 50 or more gold
        // asserted below; the middle need does not hold.
        String needs = "need 0 8 1\nbranch %d -1 -1\nneed 1 1 99\nbranch %d -1 -1\nneed 1 12 50\nbranch %d -1 -1\n";
        // Events 0, 4 and 8 hold only on a direct check facing the guard, as when talking to him
        Phone.place(25, 15, 0);
        String talk = "if 0 0 2\n";
        // Event ids are 0 with fillers 1 to 3, 4 with fillers 5 to 7, 8 branching to 9 and to
        // itself, 9 whose sixth field gives a delay, and 10 with an item condition. The last field
        // of each event is its choiceMode.
        map.events = Event.parse(("event 0 0 -1 0 0 0 -1 -1 2\n" + talk + String.format(needs, 1, 2, 3) + none + none + none
                + "event 0 0 -1 0 0 0 -1 -1 3\n" + talk + String.format(needs, 5, 6, 7) + none + none + none
                + "event 0 0 -1 0 0 0 -1 -1 0\n" + talk + "branch 9 -1 -1\nbranch 8 -1 -1\n"
                + "event 0 0 -1 0 0 2 -1 -1 0\nif 0 9 9\n"
                + "event 0 0 -1 0 0 0 -1 -1 0\nif 3 8 99\nbranch 2 -1 -1\n").split("\n"));
        map.activeEvents = new Vector();
        try {
            assertEquals(2, held(8));
            assertTrue(Hero.gold >= 50);
            // Only the tested events are activated; the fillers record triggers through branches
            // alone.
            for (int e : new int[] {0, 4, 8, 10}) {
                map.activateEvent(e);
            }
            // 2: every branch whose requirement holds
            run(0);
            assertArrayEquals(new int[] {0, 1, 0, 1}, triggered(0, 1, 2, 3));
            // 3: only the last one that holds
            run(4);
            assertArrayEquals(new int[] {0, 0, 0, 1}, triggered(4, 5, 6, 7));
            // 0: every branch; the one back to itself keeps it, and event 9 needs two visits
            run(8);
            assertArrayEquals(new int[] {1, 0}, triggered(8, 9));
            run(8);
            assertArrayEquals(new int[] {1, 1}, triggered(8, 9));
            // Two herbs are not 99: event 10 does not fire, and its branch activates nothing
            run(10);
            // Event 10 counts as triggered, but its branch needs 99 herbs, so event 2 stays at 0.
            assertArrayEquals(new int[] {1, 0}, triggered(10, 2));
        } finally {
            // The real table is restored even after a failure, so later tests see the game's
            // events.
            map.events = events;
            map.activeEvents = active;
        }
    }

    /** Walking into the shopkeeper runs his event, whose script opens shop 0 and carries on after it. */
    @Test
    public void h_walkingIntoTheShopkeeperOpensTheShop() {
        // The hero is placed beside the shopkeeper, and LEFT walks into him, which starts his
        // event.
        Phone.place(12, 16, 1);
        Phone.press(LEFT);
        state(5);
        Phone.press(FIRE);
        // State 22 is shop 0; the right soft key leaves it, and the script ends in state 0.
        state(22);
        assertEquals(0, GameScreen2.shopIndex);
        Phone.press(Phone.RIGHT_SOFT);
        state(0);
        // Event 4 is now carried by the shopkeeper.
        assertEquals(4, GameScreen2.actors[1].carriedEvent());
    }

    /** Job 31 and a condition on an item: the hermit ends the game only for the letter; any key then leads to the title. */
    @Test
    public void i_theLetterToTheHermitEndsTheGameAndTheTitleFollows() {
        Phone.place(27, 16, 1);
        Phone.press(RIGHT);
        Phone.waitFor(() -> GameScreen2.world.mapId == 1, 5000);
        state(0);
        // The hero stands at col 36, row 16 of the field, facing the hermit.
        Phone.place(36, 16, 1);
        // Without the letter the hermit only greets the hero.
        GameScreen.removeItemById((short) 17);
        Phone.press(FIRE);
        state(5);
        assertEquals("老夫在此隐居多年。年轻人，有何贵干？", text(map.mapCursor.pages[0][0]));
        readUntil(0);
        GameScreen.addItemById((short) 17);
        Phone.press(FIRE);
        // With the letter, state 55 is the ending: the letter is spent and Yue'er leaves the
        // party.
        readUntil(55);
        assertEquals(0, held(17));
        assertEquals(1, GameScreen.partySize);
        Phone.press(FIRE);
        assertEquals(55, map.screenState);
        // FIRE before pendingExit and DOWN after it both keep state 55; only the FIRE after that
        // leads to the title.
        Phone.waitFor(() -> map.pendingExit, 15000);
        Phone.press(DOWN);
        assertEquals(55, map.screenState);
        Phone.press(FIRE);
        Phone.waitFor(() -> GameCanvas.activeScreen == game.menuScreen && game.menuScreen.screenState == 1, 5000);
        assertEquals(0, Hero.gold);
        assertEquals(0, GameScreen.inventory.size());
        // A new game starts from the start events again, the letter event included
        Phone.press(FIRE);
        state(0);
        assertEquals(0, GameScreen2.world.mapId);
        assertEquals(0, map.events[1].triggered);
        // A new game activates the start events again.
        assertEquals("[0, 2, 4, 5, 6, 7]", map.activeEvents.toString());
        assertEquals(0, GameScreen2.actors[0].carriedEvent());
    }

    static int[] triggered(int... ids) {
        int[] out = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            out[i] = map.events[ids[i]].triggered;
        }
        return out;
    }
}
