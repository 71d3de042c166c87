/*
 * Drives the field menu by key presses on one game started once for the class, and checks what
 * each screen state does to the party, the bag and the heroes' stats. The game, map and both
 * heroes are static and shared, so every test first returns to free walk (map state 0) with both
 * heroes recovered and an empty bag, which lets the tests run in any order. Each test sends keys
 * through Phone and then waits on map.screenState, because the game handles keys on its own thread
 * a few frames later.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FieldMenuTest {
    /**
     * The right soft key serves as back: it opens the field menu from state 0 and leaves each menu
     * level in turn.
     */
    static final int DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE,
            BACK = Phone.RIGHT_SOFT;
    static GameCanvas game;
    static GameScreen2 map;
    static Hero hero;
    static Hero other;

    /** One new game for the class, with hero 1 put in the party (the elder's script would add her). */
    @BeforeClass
    public static void newGame() {
        game = Phone.newGame();
        map = game.stage;
        hero = GameScreen.characters[0];
        other = GameScreen.characters[1];
        // Party place 1 points at roster entry 1; joined and partySize must agree with it, since
        // tests move the cursor to a second member (partyIndex 1) and heal her.
        GameScreen.partyOrder[1] = 1;
        other.joined = true;
        GameScreen.partySize = 2;
    }

    /** Back on the map with a healed party and an empty bag. */
    @Before
    public void onTheMap() {
        // Presses back until state 0, capped at eight presses so a screen that ignores back cannot
        // loop forever; state(0) then fails the test if the map is still not reached.
        for (int i = 0; i < 8 && map.screenState != 0; i++) {
            Phone.press(BACK);
        }
        state(0);
        // An empty bag and recovered heroes give known starting values for counts such as
        // held(8).count and for the HP arithmetic in each test.
        GameScreen.inventory.removeAllElements();
        hero.recover();
        other.recover();
    }

    /**
     * Goes through the game's own addItemById, so repeated ids stack as the game stacks them:
     * giving 8 twice yields one stack with count 2.
     */
    void give(int... items) {
        for (int id : items) {
            GameScreen.addItemById((short) id);
        }
    }

    /**
     * The key handling runs on the game thread, so the state is polled until it matches, failing
     * with a timeout after three seconds.
     */
    static void state(int s) {
        Phone.waitFor(() -> map.screenState == s, 3000);
    }

    @Test
    public void ringOfTabsAndStatus() {
        Phone.press(BACK);
        state(11);
        // Tabs reached by pressing RIGHT from state 11, in order; the last step wraps from 53 back
        // to 11, so the tabs form a ring.
        int[] ring = {12, 14, 28, 34, 52, 53, 11};
        for (int s : ring) {
            Phone.press(RIGHT);
            state(s);
        }
        // FIRE on tab 11 and then RIGHT move partyIndex on to the second member.
        Phone.press(FIRE, RIGHT);
        assertEquals(1, GameScreen2.partyIndex);
        Phone.press(BACK, BACK);
        state(0);
    }

    @Test
    public void equipSwapsPiecesAndStats() {
        give(4);
        // Attack without the weapon's share; item 4 adds 12, so the expected attack after the swap
        // is this base + 12.
        int attack = hero.attack - hero.weapon.attack;
        // Back, then RIGHT to tab 12; two FIREs lead into state 13, where DOWN and FIRE choose the
        // sword just given and return to tab 12.
        Phone.press(BACK, RIGHT, FIRE, FIRE);
        state(13);
        Phone.press(DOWN, FIRE);
        state(12);
        assertEquals(4, hero.weapon.id);
        assertEquals(attack + 12, hero.attack);
        assertNull(Phone.held(4));
        // Charm with an element, then the default charm back
        give(7);
        int mp = hero.maxMp;
        // equip is called directly, with selectedUnit set first as the hero it acts on.
        GameScreen2.selectedUnit = hero;
        GameScreen.equip(Phone.held(7));
        assertEquals(1, hero.element);
        assertEquals(5, hero.elementPower);
        assertEquals(mp + 5, hero.maxMp);
        // A new item initialised with id 3 is equipped over charm 7; element, its power and the
        // extra 5 max MP must all return to their earlier values, and charm 7 goes back to the
        // bag.
        Item charm = new Item();
        charm.init((short) 3);
        GameScreen.equip(charm);
        assertEquals(0, hero.element);
        assertEquals(0, hero.elementPower);
        assertEquals(mp, hero.maxMp);
        assertNotNull(Phone.held(7));
    }

    @Test
    public void usesAnItemOnAMember() {
        give(8, 10);
        // From full HP, 60 down: the assert below expects maxHp - 10, so item 8 heals 50 here
        // (maxHp - 60 + 50).
        hero.hp -= 60;
        // Back, two RIGHTs to tab 14 and FIRE into its list; four RIGHTs then move the cursor to
        // item 8.
        Phone.press(BACK, RIGHT, RIGHT, FIRE, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(8, GameScreen.selectedItem.id);
        Phone.press(FIRE);
        state(18);
        // FIRE in state 18 uses the item on the member under the cursor and returns to tab 14; the
        // single item 8 is used up.
        Phone.press(FIRE);
        state(14);
        assertEquals(hero.maxHp - 10, hero.hp);
        assertNull(Phone.held(8));
    }

    @Test
    public void refusesAWastedItemButNotABoost() {
        give(8, 8, 10);
        int maxHp = hero.maxHp, attack = hero.attack;
        // Item 8 on a hero at full HP: the FIRE in state 18 is refused, so both copies stay and HP
        // is unchanged.
        Phone.press(BACK, RIGHT, RIGHT, FIRE, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        state(18);
        Phone.press(FIRE);
        assertEquals(2, Phone.held(8).count);
        assertEquals(maxHp, hero.hp);
        // Back to the list and DOWN to item 10, which is accepted at full HP and raises maxHp by
        // 10 and attack by 2.
        Phone.press(BACK, DOWN, FIRE);
        state(18);
        Phone.press(FIRE);
        state(14);
        assertEquals(maxHp + 10, hero.maxHp);
        assertEquals(attack + 2, hero.attack);
        assertNull(Phone.held(10));
    }

    @Test
    public void castsAHealingSkill() {
        other.hp = 10;
        // Four LEFTs from tab 11 walk the ring backward through 53, 52 and 34 to the skill tab 28.
        Phone.press(BACK, LEFT, LEFT, LEFT, LEFT);
        state(28);
        Phone.press(FIRE, FIRE);
        state(30);
        // RIGHT moves the target from the hero to the second member before FIRE casts.
        Phone.press(RIGHT, FIRE);
        // The heal adds 30 plus the caster's magic, so from 10 HP she ends at 40 + magic; the
        // caster pays 5 MP.
        assertEquals(10 + 30 + hero.magic, other.hp);
        assertEquals(hero.maxMp - 5, hero.mp);
    }

    /** With the party in another order than the roster, the member shown is the one the item or skill reaches. */
    @Test
    public void showsTheMemberAnItemOrSkillReaches() {
        // Place 0 now holds roster entry 1; the finally block restores the order, as the other
        // tests share it.
        GameScreen.partyOrder[0] = 1;
        GameScreen.partyOrder[1] = 0;
        try {
            give(8, 10);
            other.hp = 1;
            Phone.press(BACK, RIGHT, RIGHT, FIRE, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
            state(18);
            // The panel in state 18 must show the second member, whose 1 HP leaves the bar's last
            // pixel black.
            assertEquals("her empty HP bar", 0, hpBarEnd());
            Phone.press(FIRE);
            state(14);
            assertTrue(other.hp > 1);
            // Returns to the map between the item half and the skill half; this also heals both
            // heroes, hence HP is set to 1 again.
            onTheMap();
            other.hp = 1;
            Phone.press(BACK, LEFT, LEFT, LEFT, LEFT, FIRE, FIRE);
            state(30);
            assertEquals("her empty HP bar", 0, hpBarEnd());
            Phone.press(FIRE);
            assertTrue(other.hp > 1);
        } finally {
            GameScreen.partyOrder[0] = 0;
            GameScreen.partyOrder[1] = 1;
        }
    }

    /** The last pixel of the HP bar on the member panel: black unless HP is nearly full. */
    static int hpBarEnd() {
        // Read through Phone.pixel, so the colour comes from the last finished frame with alpha
        // masked off.
        return Phone.pixel(GameScreen.originX + 96 + 62, GameScreen.originY + 48);
    }

    @Test
    public void skillNeedsMpAndAWoundedTarget() {
        Phone.press(BACK, LEFT, LEFT, LEFT, LEFT, FIRE, FIRE);
        state(30);
        // Cast on a hero at full HP is refused: MP stays at its maximum.
        Phone.press(FIRE);
        assertEquals(hero.maxMp, hero.mp);
        hero.hp = 1;
        // 4 MP is below the cost of 5, so the wounded hero stays at 1 HP.
        hero.mp = 4;
        Phone.press(FIRE);
        assertEquals(1, hero.hp);
        Phone.press(BACK);
        state(28);
        // FIRE on the skill tab with too little MP stays in 28 instead of opening the target
        // screen 30.
        Phone.press(FIRE);
        state(28);
        assertEquals(4, hero.mp);
    }

    @Test
    public void socketsAndRemovesAGem() {
        give(4, 13, 18);
        Item sword = Phone.held(4);
        // Three LEFTs from tab 11 reach tab 34; the FIREs then open states 36, 38 and 40 in turn.
        Phone.press(BACK, LEFT, LEFT, LEFT, FIRE, FIRE);
        state(36);
        Phone.press(FIRE);
        state(38);
        Phone.press(FIRE);
        state(40);
        // Two FIREs in 40 socket gem 13 and return to 38; the sword gains the gem's 3 attack and
        // element 1.
        Phone.press(FIRE, FIRE);
        state(38);
        assertEquals(1, sword.slotsUsed);
        assertEquals(12 + 3, sword.attack);
        assertEquals(1, sword.element);
        assertNull(Phone.held(13));
        // A gem of another element is refused while the host holds one
        Phone.press(RIGHT, FIRE);
        state(40);
        Phone.press(FIRE);
        state(40);
        assertEquals(1, sword.slotsUsed);
        // Remove it again
        Phone.press(BACK, BACK, BACK, DOWN, FIRE);
        state(46);
        Phone.press(FIRE);
        state(48);
        Phone.press(FIRE, FIRE);
        state(46);
        assertEquals(0, sword.slotsUsed);
        assertEquals(12, sword.attack);
        assertEquals(0, sword.element);
        assertNotNull(Phone.held(13));
    }

    @Test
    public void questLogAndItemDetails() {
        give(4);
        // Two LEFTs from tab 11 reach tab 52.
        Phone.press(BACK, LEFT, LEFT);
        state(52);
        // In a new game only quest 0 is open.
        assertArrayEquals(new short[] {0}, map.currentQuestIds);
        Phone.press(FIRE, RIGHT);
        assertEquals(1, GameScreen2.sectionIndex);
        // Back to tab 52, then three LEFTs through 34 and 28 to tab 14.
        Phone.press(BACK, LEFT, LEFT, LEFT);
        state(14);
        // The '3' key on the item list opens item details (state 78) for the sword under the
        // cursor; FIRE closes them.
        Phone.press(FIRE, '3');
        state(78);
        assertEquals(4, GameScreen.hoveredItem.id);
        Phone.press(FIRE);
        state(14);
    }
}
