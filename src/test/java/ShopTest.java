/*
 * Drives the shopkeeper's shop with key presses in one game shared by all tests, and checks gold,
 * bag and tab contents at each screen state. visitShopkeeper resets the bag and the gold, and
 * leave returns the map to state 0, so the tests do not depend on their order.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShopTest {
    static final int DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE, BACK = Phone.RIGHT_SOFT;
    static GameCanvas game;
    static GameScreen2 map;

    @BeforeClass
    public static void newGame() {
        game = Phone.newGame();
        map = game.stage;
    }

    /** With the given money and an empty bag, walks into the shopkeeper and reads his line: shop 0. */
    static void visitShopkeeper(int gold) {
        // Clearing the bag first makes the inventory counts asserted by the tests exact.
        GameScreen.inventory.removeAllElements();
        Hero.gold = gold;
        GameScreen.characters[GameScreen.activeCharacter].placeAt((short) (16 * 30 + 12), (byte) 1);
        Phone.press(LEFT);
        state(5);
        Phone.press(FIRE);
        state(22);
        assertEquals(0, GameScreen2.shopIndex);
    }

    /** Leaves the shop; the shopkeeper's script ends and the map follows. */
    static void leave() {
        Phone.press(BACK, BACK);
        state(0);
    }

    static void state(int s) {
        Phone.waitFor(() -> map.screenState == s, 3000);
    }

    @Test
    public void buysOnlyWithEnoughMoney() {
        visitShopkeeper(200);
        Phone.press(FIRE);
        state(23);
        assertEquals(4, GameScreen.selectedItem.id);
        Phone.press(FIRE);
        state(25);
        Phone.press(FIRE);
        state(23);
        // One purchase of item 4 costs 120, so 200 - 120 leaves 80.
        assertEquals(200 - 120, Hero.gold);
        assertNotNull(Phone.held(4));
        // A second purchase with 80 gold, less than the 120 price, passes through state 27 instead
        // of 25 and leaves the gold and the bag unchanged.
        Phone.press(FIRE);
        state(27);
        Phone.press(FIRE);
        state(23);
        assertEquals(80, Hero.gold);
        assertEquals(1, GameScreen.inventory.size());
        leave();
    }

    @Test
    public void sellsForAnEighthOfThePrice() {
        visitShopkeeper(0);
        GameScreen.addItemById((short) 4);
        Phone.press(DOWN, FIRE);
        state(24);
        Phone.press(FIRE);
        state(26);
        Phone.press(FIRE);
        state(24);
        // Selling item 4 pays an eighth of its 120 price, 120 / 8 = 15, and removes it from the
        // bag.
        assertEquals(120 / 8, Hero.gold);
        assertNull(Phone.held(4));
        leave();
    }

    @Test
    public void lastShopSellsUsableItemsOnOneTab() {
        // No one keeps shop 1: the shopkeeper's shop turned into it, as a script could
        visitShopkeeper(0);
        // This is set after the shopkeeper's line but before FIRE, so the list that opens is shop
        // 1's.
        GameScreen2.shopIndex = 1;
        Phone.press(FIRE);
        state(23);
        Phone.press(RIGHT);
        assertEquals(4, map.itemTab);
        assertEquals(4, GameScreen.displayList.size());
        assertEquals(8, GameScreen.selectedItem.id);
        leave();
    }
}
