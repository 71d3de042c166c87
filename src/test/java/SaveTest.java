/*
 * Saves and loads through the field menu's save tab and the title's load screen, in name order on
 * one game, since later tests read slots that earlier ones wrote and savedTile carries the saved
 * position between them. Save slot n is record n + 1 of the record store, and record reads it
 * straight from the store for byte checks. Each load is checked against a game changed after the
 * save, so every asserted field shows restored state rather than state left over.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5, 28 and 29: save in the field menu, load there and from the title (RecordStore "SRMSN73"). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static GameCanvas game;
    static GameScreen2 map;
    // The hero's tile in the game saved in slot 1
    static short savedTile;

    @BeforeClass
    public static void onTheMap() {
        game = Phone.newGame();
        map = game.stage;
    }

    static Hero hero() {
        return GameScreen.characters[GameScreen.activeCharacter];
    }

    static byte[] record(int slot) throws Exception {
        // Opened without creating, so it throws if no store exists; the store is closed after each
        // read.
        RecordStore store = RecordStore.openRecordStore("SRMSN73", false);
        // Record ids start at 1, so slot 0 is record 1.
        byte[] data = store.getRecord(slot + 1);
        store.closeRecordStore();
        return data;
    }

    /** From the map: field menu, tab 53 (left of the first tab), entry 0 save or 1 load. */
    static void openSlots(int entry) {
        Phone.press(Phone.RIGHT_SOFT);
        // LEFT from tab 11 wraps to tab 53.
        Phone.press(Phone.LEFT);
        assertEquals(53, map.screenState);
        Phone.press(Phone.FIRE);
        if (entry == 1) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // Save opens the slot list as state 7, load as state 8.
        assertEquals(7 + entry, map.screenState);
    }

    /** Leaves the slots (7 or 8) and the field menu for the map. */
    static void backToTheMap() {
        // At most four presses; the assert fails the test if state 0 is not reached.
        for (int i = 0; i < 4 && map.screenState != 0; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        assertEquals(0, map.screenState);
    }

    /**
     * Holds the key for the given frames, then ten frames to settle on a tile.
     */
    static void walk(int key, int frames) {
        Phone.down(key);
        Phone.frames(frames);
        Phone.up(key);
        Phone.frames(10);
    }

    /**
     * The list opens on slot 0, so one DOWN per slot; FIRE on a filled slot goes to 64 at once,
     * and 0 follows once the load is done.
     */
    static void loadSlotOnTheMap(int slot) {
        openSlots(1);
        for (int i = 0; i < slot; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(64, map.screenState);
        Phone.waitFor(() -> map.screenState == 0, 5000);
    }

    @Test
    public void a_anEmptySlotIsRefusedOnTheMap() {
        openSlots(1);
        // The first look at the store makes three empty one-byte records
        assertArrayEquals(new byte[] {-1, -1, -1}, GameScreen.saveSlotHeroLevel);
        // FIRE on empty slot 0 keeps the list in state 8.
        Phone.press(Phone.FIRE);
        assertEquals(8, map.screenState);
        backToTheMap();
    }

    /** Pages on with FIRE through dialogue and narration until the map is in state s. */
    static void readUntil(int s) {
        Phone.waitFor(() -> {
            // States 5 and 56 page on FIRE; the map must also be the active screen.
            if (map.screenState == 5 || map.screenState == 56) {
                Phone.press(Phone.FIRE);
            }
            return GameCanvas.activeScreen == map && map.screenState == s;
        }, 20000);
    }

    /** FIRE at the elder (from the tile below him) and take his errand: letter, herbs, money, Yue'er joins. */
    static void takeTheErrand() {
        // Tile (15, 15) facing 0, just below the elder at (15, 14).
        Phone.onGameThread(() -> hero().placeAt((short) (15 * 30 + 15), (byte) 0));
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        // Reading stops in state 2, where the FIRE answers the elder, then goes on to free walk.
        readUntil(2);
        Phone.press(Phone.FIRE);
        readUntil(0);
        assertEquals(2, GameScreen.partySize);
        assertTrue(map.activeEvents.contains(new Integer(1)));
    }

    @Test
    public void b_aSavedGameComesBackOnTheMap() throws Exception {
        // Walks east so the saved tile differs from the new-game tile 16 * 30 + 15.
        walk(Phone.RIGHT, 12);
        savedTile = hero().tileIndex;
        assertNotEquals("the hero left the entry tile", 16 * 30 + 15, savedTile);
        int hp = hero().hp;
        openSlots(0);
        // DOWN picks slot 1; FIRE shows state 9 until the write finishes and the list in 7
        // returns.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(9, map.screenState);
        Phone.waitFor(() -> map.screenState == 7, 5000);
        // Slot 1 now holds the hero's level; slot 0 keeps the empty marker -1.
        assertEquals(hero().level, GameScreen.saveSlotHeroLevel[1]);
        assertEquals(-1, GameScreen.saveSlotHeroLevel[0]);
        backToTheMap();

        // Changes after the save, the errand (second member, gold, items, event 1) and HP 1, which
        // the load must all undo.
        takeTheErrand();
        hero().hp = 1;
        loadSlotOnTheMap(1);
        assertEquals(0, GameScreen2.world.mapId);
        assertEquals(savedTile, hero().tileIndex);
        assertEquals(1, hero().direction);
        assertEquals(1, GameScreen.partySize);
        assertFalse(GameScreen.characters[1].joined);
        assertEquals(0, Hero.gold);
        assertEquals(0, GameScreen.inventory.size());
        assertEquals(hp, hero().hp);
        assertEquals("the elder's errand is open again", 0, GameScreen2.actors[0].carriedEvent());
        assertFalse(map.activeEvents.contains(new Integer(1)));
        // Taking the errand again activates the letter event again
        takeTheErrand();
        // Back on the saved tile facing 1, so slot 2 holds the same position and the title load
        // can check it.
        Phone.onGameThread(() -> hero().placeAt(savedTile, (byte) 1));
        // This game, the errand taken, goes to slot 2
        openSlots(0);
        // UP from slot 0 wraps to slot 2.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> map.screenState == 7, 5000);
        backToTheMap();
    }

    @Test
    public void c_aSavedGameComesBackFromTheTitle() {
        // Out of the east gate to the field (map 1)
        Phone.onGameThread(() -> hero().placeAt((short) (16 * 30 + 27), (byte) 1));
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> GameScreen2.world.mapId == 1 && map.screenState == 0, 5000);
        // Pause overlay, return to the title (clears party, money and items), main menu entry 1
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        GameScreen3 title = game.menuScreen;
        Phone.waitFor(() -> title.screenState == 1, 5000);
        // Gold 0 shows the return to the title cleared it before any load.
        assertEquals(0, Hero.gold);
        // Entry 1 of the title menu opens the slot list in state 3.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(3, title.screenState);
        assertEquals(-1, GameScreen.saveSlotHeroLevel[0]);
        assertEquals(hero().level, GameScreen.saveSlotHeroLevel[1]);
        // Slot 2 was written after slot 1.
        assertTrue(GameScreen.saveSlotTime[2] > GameScreen.saveSlotTime[1]);
        Phone.press(Phone.FIRE);
        assertEquals("an empty slot does nothing", 3, title.screenState);
        // UP from slot 0 wraps to slot 2, the save made with the errand taken.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(12, title.screenState);
        Phone.waitFor(() -> GameCanvas.activeScreen == map && map.screenState == 0, 5000);
        assertEquals(0, GameScreen2.world.mapId);
        assertEquals(savedTile, hero().tileIndex);
        assertEquals(1, hero().direction);
        // The errand's gold, second member, first item 17, event 1 and the elder's -1 all come
        // back from slot 2.
        assertEquals(100, Hero.gold);
        assertEquals(2, GameScreen.partySize);
        assertTrue(GameScreen.characters[1].joined);
        assertEquals(17, ((Item) GameScreen.inventory.elementAt(0)).id);
        assertTrue(map.activeEvents.contains(new Integer(1)));
        assertEquals(-1, GameScreen2.actors[0].carriedEvent());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("map keys work after the load", 11, map.screenState);
        Phone.press(Phone.RIGHT_SOFT);
    }

    /** Writing, reading and writing again gives the same bytes, with the summary and position first. */
    @Test
    public void d_theRecordReadsBackAsWritten() throws Exception {
        byte[][] bytes = new byte[2][];
        // Built on the game thread: a sword with gem 13 in slot 1 and slot 0 empty, armour with
        // the same gem in slot 0, and gold 123456, so the record must keep slot positions and not
        // only counts.
        Phone.onGameThread(() -> {
            try {
                Hero hero = hero();
                Item sword = new Item();
                sword.init((short) 4);
                Item gem = new Item();
                gem.init((short) 13);
                sword.slots[1] = gem;
                sword.slotsUsed = 1;
                sword.attack += gem.attack;
                hero.weapon = sword;
                hero.weaponId = sword.id;
                Item armor = new Item();
                armor.init((short) 5);
                armor.slots[0] = gem;
                armor.slotsUsed = 1;
                GameScreen.inventory.addElement(armor);
                Hero.gold = 123456;
                // Write, wipe gold and bag, read back, write again; equal bytes show reading
                // restores all that writing stores.
                map.writeSave(0);
                bytes[0] = record(0);
                Hero.gold = 0;
                GameScreen.inventory.removeAllElements();
                map.readSaveSlot(0);
                map.writeSave(0);
                bytes[1] = record(0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertArrayEquals(bytes[0], bytes[1]);
        assertEquals(123456, Hero.gold);
        Item armor = (Item) GameScreen.inventory.lastElement();
        assertEquals(13, armor.slots[0].id);
        assertEquals(4, hero().weapon.id);
        assertNull(hero().weapon.slots[0]);
        assertEquals(13, hero().weapon.slots[1].id);
        // Record start: level byte, save time long (within 1000 ms of saveTime), active character
        // short, one short not checked, tile short, direction byte, gold int, map id short and
        // entry point short.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes[0]));
        assertEquals(hero().level, in.readByte());
        assertEquals(GameScreen.saveTime, in.readLong(), 1000);
        assertEquals(GameScreen.activeCharacter, in.readShort());
        in.readShort();
        assertEquals(hero().tileIndex, in.readShort());
        assertEquals(hero().direction, in.readByte());
        assertEquals(123456, in.readInt());
        assertEquals(GameScreen2.world.mapId, in.readShort());
        assertEquals(GameScreen2.world.entryPoint, in.readShort());
    }

    /** A slot holding only the empty marker, or no store at all, loads nothing and says so. */
    @Test
    public void e_aLoadWithoutAGameFails() {
        boolean[] loaded = new boolean[2];
        Phone.onGameThread(() -> {
            try {
                RecordStore store = RecordStore.openRecordStore("SRMSN73", false);
                // Record 1, slot 0, overwritten with the one-byte empty marker.
                store.setRecord(1, new byte[] {-1}, 0, 1);
                store.closeRecordStore();
                loaded[0] = map.readSaveSlot(0);
                // With the whole store deleted, readSaveSlot must return false; a thrown exception
                // would fail through onGameThread.
                RecordStore.deleteRecordStore("SRMSN73");
                loaded[1] = map.readSaveSlot(0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertFalse("the empty slot", loaded[0]);
        assertFalse("no store", loaded[1]);
    }
}
