/*
 * Plays battles through a real game on the Phone harness. A single game from Phone.newGame is
 * shared, and name order makes the scripted battle, the random battle and the defeat run one after
 * another on the same state. until retries a step for up to 30 seconds, toBattle pages through
 * dialogue until the first battle command, and stepIntoBattle forces a random battle by setting
 * stepsLeft to 1. The last three tests call BattleCalc and Shop directly on heroes and enemies
 * built by hand, with worked numbers.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() {
        game = Phone.newGame();
    }

    /** Repeats step until done holds, for at most 30 seconds. */
    static void until(Phone.Condition done, Runnable step) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.holds()) {
            // Fails with "stuck" instead of hanging when the condition never comes.
            assertTrue("stuck", System.currentTimeMillis() < end);
            step.run();
        }
    }

    /** Pages through the map's dialogue until the battle's first command. */
    static void toBattle() {
        until(() -> GameCanvas.activeScreen == game.battleScreen, () -> {
            // State 5 is a dialogue page and is paged on with FIRE; any other state is simply
            // given a frame.
            if (game.stage.screenState == 5) {
                Phone.press(Phone.FIRE);
            }
            Phone.frames(1);
        });
        // Battle state 1 is the command prompt.
        Phone.waitFor(() -> game.battleScreen.screenState == 1, 5000);
    }

    /** Steps once on the field with one step left before a random battle. */
    static void stepIntoBattle() {
        // Set on the game thread; because the countdown is decremented before its zero test, the
        // next step reaches 0 and starts a battle.
        Phone.onGameThread(() -> GameScreen2.world.stepsLeft = 1);
        Phone.press(Phone.RIGHT);
        toBattle();
    }

    /** Waits for a command, the spoils or the end of the battle; returns the battle state. */
    static int waitTurn() {
        // States 1 and 7 are the command prompt and the spoils. Leaving the battle screen, as a
        // defeat does, makes this return -1.
        Phone.waitFor(() -> GameCanvas.activeScreen != game.battleScreen || game.battleScreen.screenState == 1
                || game.battleScreen.screenState == 7, 10000);
        return GameCanvas.activeScreen == game.battleScreen ? game.battleScreen.screenState : -1;
    }

    /** Attacks the first living enemy with every command until the spoils show. */
    static void fightToSpoils() {
        // Each round presses FIRE twice, once for the first command and once for the first target.
        until(() -> waitTurn() != 1, () -> {
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
        });
        assertEquals(7, game.battleScreen.screenState);
    }

    static void backToMap(int state) {
        until(() -> GameCanvas.activeScreen != game.battleScreen, () -> Phone.press(Phone.FIRE));
        Phone.waitFor(() -> game.stage.screenState == state, 5000);
        // After a battle the list must not keep focus, and the hero's image must be loaded again.
        assertFalse(GameScreen2.listFocused);
        assertNotNull(Engine.resources.images.get(new Integer(GameScreen.characters[0].imageId)));
    }

    static int count(int itemId) {
        int n = 0;
        for (int i = 0; i < GameScreen.inventory.size(); i++) {
            Item item = (Item) GameScreen.inventory.elementAt(i);
            n += item.id == itemId ? item.count : 0;
        }
        return n;
    }

    /** The guard's script (opcode 13) starts the bandit battle; the heal skill, attacks, spoils, level-up, the script resumes. */
    @Test
    public void aScriptedBattleIsWonWithSpoilsAndLevelUp() {
        Hero hero = GameScreen.characters[0];
        int gold = Hero.gold;
        Phone.place(25, 15, 0);
        // The test gives item 17, the letter, so that the guard's script leads into the bandit
        // battle.
        Phone.onGameThread(() -> GameScreen.addItemById((short) 17));
        Phone.press(Phone.FIRE);
        toBattle();
        BattleScreen battle = game.battleScreen;
        assertEquals(2, battle.units[0].enemyType);
        // Two FIREs attack; by the next command the enemy has hurt the hero.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(1, waitTurn());
        int hp = hero.hp;
        assertTrue(hp < hero.maxHp);
        // DOWN selects the second command. FIRE opens the skill list in state 3, the next FIRE
        // picks a target in state 4, and the last FIRE casts the skill.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(3, battle.screenState);
        Phone.press(Phone.FIRE);
        assertEquals(4, battle.screenState);
        Phone.press(Phone.FIRE);
        // The heal is capped at maxHp, and the skill costs 5 MP.
        assertEquals(Math.min(hero.maxHp, hp + BattleCalc.skillEffect(hero, 30)), hero.hp);
        assertEquals(hero.maxMp - 5, hero.mp);
        fightToSpoils();
        assertEquals(100, Shop.goldCount);
        assertEquals(60, Shop.expCount);
        assertEquals(5, ShopCatalog.drops[0].id);
        assertEquals(gold + 100, Hero.gold);
        assertEquals(1, count(5));
        // 60 exp brings the hero to level 2 with 10 left over.
        assertEquals(2, hero.level);
        assertEquals(10, hero.exp);
        Phone.press(Phone.FIRE);
        assertEquals(8, battle.screenState);
        // The game returns to the map in dialogue state 5 because the guard's script resumes.
        backToMap(5);
        assertNotNull(game.stage.commands);
        until(() -> game.stage.screenState == 0, () -> Phone.press(Phone.FIRE));
        // The guard's event hands over to event 3, which now carries his marker
        assertEquals(3, GameScreen2.actors[2].carriedEvent());
    }

    /** Walking on the field starts a random battle; a thrown item, attacks, spoils. */
    @Test
    public void bRandomBattleIsWonWithAThrownItem() {
        // The east gate tile of map 0 leads to field map 1.
        Phone.place(27, 16, 1);
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> GameScreen2.world.mapId == 1 && game.stage.screenState == 0, 5000);
        Phone.onGameThread(() -> {
            // Item 12 is the thrown item; recover refills the hero before the fight.
            GameScreen.addItemById((short) 12);
            GameScreen.characters[0].recover();
        });
        stepIntoBattle();
        BattleScreen battle = game.battleScreen;
        int n = battle.units.length;
        assertTrue(n >= 1 && n <= 3);
        // Two DOWNs reach the item command, and the list is then scrolled until item 12 is
        // selected.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        until(() -> GameScreen.selectedItem.id == 12, () -> Phone.press(Phone.DOWN));
        Phone.press(Phone.FIRE);
        Flyer enemy = battle.units[battle.target];
        Phone.press(Phone.FIRE);
        // The item does 40 damage, the result never goes below 0, and the item is used up.
        assertEquals(Math.max(0, enemy.maxHp - 40), enemy.hp);
        assertEquals(0, count(12));
        int gold = Hero.gold;
        fightToSpoils();
        assertEquals(gold + Shop.goldCount, Hero.gold);
        int exp = 0;
        for (int i = 0; i < n; i++) {
            // The exp total is the sum of every unit's rewardExp.
            exp += battle.units[i].rewardExp;
        }
        assertEquals(exp, Shop.expCount);
        backToMap(0);
    }

    @Test
    public void cDefeatShowsTheTitle() {
        // With 1 HP the hero falls to the first enemy blow.
        Phone.onGameThread(() -> GameScreen.characters[0].hp = 1);
        stepIntoBattle();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(-1, waitTurn());
        Phone.waitFor(() -> game.menuScreen.screenState == 1, 5000);
        assertSame(game.menuScreen, GameCanvas.activeScreen);
        // The title shown after a defeat finds gold and the inventory emptied.
        assertEquals(0, Hero.gold);
        assertEquals(0, GameScreen.inventory.size());
        assertFalse(GameScreen2.listFocused);
    }

    static Hero hero(int level, int nextExp) {
        Hero h = new Hero();
        short[] base = GameData.statBases[0];
        h.hp = h.maxHp = base[0];
        h.mp = h.maxMp = base[1];
        h.attack = base[2];
        h.magic = base[4];
        h.level = (byte) level;
        h.nextExp = nextExp;
        // A level-1 hero with the first stat base; levelTable and levelIndex are what levelUpRules
        // checks Shop.gainExp against.
        h.levelTable = new short[][] {{0, 1}, {1, 2}, {0, 9}, {0, 9}};
        h.levelIndex = 1;
        return h;
    }

    @Test
    public void damageRules() {
        Hero h = hero(1, 50);
        Flyer e = new Flyer();
        e.hp = e.maxHp = 30;
        e.defense = 9;
        e.magicDefense = 6;
        // An attack of 12 against defense 9 does 8, taking the enemy from 30 HP to 22.
        assertEquals(12 - 4, BattleCalc.attack(h, e));
        assertEquals(22, e.hp);
        h.attack = 2;
        // An attack of 2 against defense 9 still does 1 damage, leaving 21 HP.
        assertEquals(1, BattleCalc.attack(h, e));
        // Skill 1 does skillEffect at 25, less 3 against magic defense 6. HP is not taken below 0,
        // and the skill costs 6 MP, from 30 to 24.
        int damage = BattleCalc.skillEffect(h, 25) - 3;
        assertEquals(damage, BattleCalc.castDamageSkill(h, e, 1));
        assertEquals(Math.max(0, 21 - damage), e.hp);
        assertEquals(30 - 6, h.mp);
        e.hp = 30;
        Item bomb = new Item();
        bomb.init((short) 12);
        Vector targets = new Vector();
        targets.addElement(e);
        // Item 12 used on a 30-HP enemy leaves it at 0.
        GameScreen.applyItemToParty(targets, bomb);
        assertEquals(0, e.hp);
    }

    @Test
    public void levelUpRules() {
        Hero h = hero(1, 50);
        // 49 of the 50 needed is not enough to level up.
        assertFalse(Shop.gainExp(h, 49));
        // One gain over three levels: 50, 140 and 160 are spent
        assertTrue(Shop.gainExp(h, 311));
        assertEquals(4, h.level);
        // 49 + 311 = 360 in all; taking away the three thresholds leaves 10.
        assertEquals(360 - 50 - 140 - 160, h.exp);
        // At level 4, nextExp becomes 100 + 20 * 4 = 180.
        assertEquals(100 + 20 * 4, h.nextExp);
        // Three level-ups add 12 HP and 1 attack each, and HP is refilled to the new maximum.
        assertEquals(120 + 3 * 12, h.maxHp);
        assertEquals(120 + 3 * 12, h.hp);
        assertEquals(12 + 3, h.attack);
        assertEquals(2, h.levelIndex);
    }

    @Test
    public void rewardRules() {
        Flyer[] units = new Flyer[3];
        for (int i = 0; i < 3; i++) {
            units[i] = new Flyer();
            units[i].enemyType = (short) (i == 1 ? 0 : 2);
            units[i].load();
        }
        // Unit 1 gets no drop chance, so only the two type-2 enemies drop item 5, stacked into one
        // entry with count 2.
        units[1].dropChance = 0;
        Shop.collect(units);
        // Enemy types 2, 0 and 2 give 100 + 8 + 100 gold and 60 + 12 + 60 exp.
        assertEquals(100 + 8 + 100, Shop.goldCount);
        assertEquals(60 + 12 + 60, Shop.expCount);
        assertEquals(1, ShopCatalog.drops.length);
        assertEquals(2, ShopCatalog.drops[0].dropCount);
        Hero alive = hero(5, 1000);
        Hero dead = hero(5, 1000);
        dead.hp = 0;
        Hero.gold = 7;
        GameScreen.inventory.removeAllElements();
        // award returns an empty Vector here. Gold goes from 7 to 7 + 208 = 215, two of item 5
        // join the inventory, the living hero takes all 132 exp and the fallen hero none.
        assertEquals(0, Shop.award(new Hero[] {alive, dead}).size());
        assertEquals(215, Hero.gold);
        assertEquals(2, count(5));
        assertEquals(132, alive.exp);
        assertEquals(0, dead.exp);
        units[0].dropChance = 0;
        units[2].dropChance = 0;
        Shop.collect(units);
        // When nothing drops, drops is null rather than an empty array.
        assertNull(ShopCatalog.drops);
    }
}
