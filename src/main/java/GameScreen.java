/*
 * Shared base for the game's screens, whose subclasses (map, title and battle, told apart by
 * screenKind) supply enter, resetScene, setState, key handling, tick and paint, while every screen
 * reads the static state kept here: graphics context, image banks, text tables, hero roster, party
 * order, inventory and the displayList that menus draw. Input flows through the subclasses into
 * moveCursor, which returns a new cursor and adjusts scrollOffset, and changeState runs setState
 * before storing the new state and unlocking input. The build methods refill displayList by item
 * type and drawScrollList paints it page by page. writeSave and readSaveSlot keep one binary
 * record per save slot in the same field order, and playMusic stops every started player before
 * starting one. The overlay menu borrows negative screen states from -20 to -26 and restores the
 * saved state when it closes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

//==========================================
// Base container for every game screen
//==========================================
abstract class GameScreen {
    // Active game instance
    static GameCanvas game;

    // Shared graphics context
    static Graphics graphics;

    // Shared text renderer
    static SpriteRenderer spriteRenderer;

    // Input pause switch
    static boolean inputLocked;

    // Redraw request switch
    static boolean needsRedraw;

    // Current screen state value
    byte screenState;
    byte nextScreenState;
    byte prevScreenState;

    // Timer of the current state
    int tick;

    // Frame counter
    int frameCounter;

    // Screen timer
    int frameTimer;

    // Image banks
    static Image[] iconImages;
    /**
     * Banks are filled on demand by loadImages from "/<folder>/<index>.png" and emptied by
     * clearImages; a null entry means not loaded yet or a failed load. uiImages entries 16 and 19
     * are passed to the number drawers, which treat an image as a strip of ten equal-width digit
     * glyphs.
     */
    static Image[] uiImages;
    static Image[] buttonImages;
    static Image[] smallImages;
    static Image[] logoImages;
    static Image[] cgImages;
    static Image[] logoImagesBank;

    // Text tables
    static short[][][] textTables;

    // Wrapped text blocks, their visible line counts and scroll offsets
    static short[][][] textBlocks;
    /**
     * Parallel to textBlocks and sized together by allocateTextBlocks: textBlockRows[i] is how
     * many wrapped lines fit the box height given to wrapText, and textBlockScroll[i] is the first
     * line shown, reset to 0 on each wrap.
     */
    static int[] textBlockRows;
    static int[] textBlockScroll;

    // Message or prompt shown, a row of textTables[6]
    int messageId;

    // Play time
    static long saveTime;

    // Sound toggle
    public static boolean soundEnabled;

    // Current music id
    static byte currentMusic = -1;

    // Music track of the current chapter
    static byte chapterTrack;

    // Which screen this is: 0 map, 1 title, 2 battle
    public byte screenKind;

    // Cursor bounce offsets
    public byte[] arrowOffsets = {-1, 0, 1, 0};

    // Save slot summaries
    public static byte[] saveSlotHeroLevel = new byte[3];
    /**
     * Per-slot summaries from loadSaveSummaries, where array index i is record id i + 1.
     * saveSlotHeroLevel holds the active hero's level, or -1 for an empty slot.
     */
    public static long[] saveSlotTime = new long[3];
    /**
     * saveSlotHeroIndex holds the active roster index at save time, and saveSlotEvent holds an
     * event index that drawSaveSlotEventName looks up in the stage's event table.
     */
    public static short[] saveSlotHeroIndex = new short[3];
    public static short[] saveSlotEvent = new short[3];

    // Active save slot index
    public static byte currentSaveSlot;

    // List scroll state
    public short scrollPosition;
    /**
     * scrollOffset is the first visible row and is written by moveCursor as the cursor moves;
     * scrollPosition is read as the selected entry by drawQuestLog and passed along by
     * drawSpoilsPanel.
     */
    public short scrollOffset;
    public byte itemTab;
    public short savedScrollPosition;
    public short savedScrollOffset;
    public byte savedItemTab;

    // MIDI music players
    public static Player[] players = new Player[GameData.sizes[12]];

    // Current music player id
    public static int currentPlayerIndex = -1;

    // Current music loop count
    public static int currentLoopCount = 0;

    // Hero roster
    public static Hero[] characters = new Hero[GameData.sizes[4]];

    // Party member ids
    public static short[] partyOrder = new short[GameData.sizes[5]];

    // Party size
    public static int partySize;

    // Formation index
    public static int formation;

    // Active roster index
    public static short activeCharacter;

    // Item references
    public static Item selectedItem;
    /**
     * selectedItem decides which description prepareItemText wraps and which piece the tabbed list
     * screen describes.
     */
    public static Item hoveredItem;

    // Player inventory
    public static Vector inventory = new Vector();

    // Filtered inventory view
    public static Vector displayList = new Vector();

    // Inventory enumerator
    public static Enumeration inventoryEnumerator;

    // Temporary pointer during inventory iteration
    public static Item tempItem;

    // An item waiting for its target, and the piece whose sockets are being filled or emptied
    public static Item pendingItem;
    /**
     * socketHost is the item whose slots array prepareSlotItemText reads, so it must be set before
     * that call.
     */
    public static Item socketHost;

    public byte shakeLevel = 0;
    public int shakeTime = -1;

    // Set when there is no item text to show
    public static boolean hasNoItemText;

    // List layout
    int visibleCount;
    /**
     * Set by setLayout: listOffsetX and listOffsetY centre the rows inside their box and are added
     * to every row position by drawSkillRows, while visibleCount also limits how many rows
     * drawDropRows and drawSkillRows draw.
     */
    int listOffsetX;
    int listOffsetY;

    static int charIndex;

    // State to return to when the overlay menu closes
    byte savedState;

    // Overlay menu cursor
    int menuCursor;

    // Overlay menu switches
    static boolean menuOpen;
    /**
     * menuOpen and menuActive are set together by setMenuMode and cleared together when returning
     * to the title; handleReturnKey acts on the back key only while menuOpen is true.
     */
    static boolean menuActive;
    static byte menuLayer;

    // Current panel placement
    public static int originX;
    /**
     * Written only through setOrigin, usually by drawPanelFrame, so every panel drawer sets its
     * frame first and then places its parts relative to these values.
     */
    public static int originY;
    public static int panelWidth;
    public static int panelHeight;

    // Rows per list page
    public static int pageSize;

    public GameScreen() {}

    // Scene management
    public abstract void enter(GameCanvas canvas);

    // Reset scene data
    public abstract void resetScene();

    // Setup state resources
    public abstract void setState(byte oldState, byte newState);

    // Helper: load single image
    public static Image loadImage(String path) {
        // A missing or unreadable image yields null instead of an exception, so callers must
        // tolerate null entries; loadImages retries such entries on its next call because it skips
        // only non-null ones.
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    // Helper: clear image entries
    public void clearImages(Image[] imgs, int[] idxs) {
        // Negative indexes are ignored, so index arrays can mix real entries with placeholders.
        // Nulling lets the images be collected and makes loadImages load them again later.
        for (int i = 0; i < idxs.length; i++) {
            if (idxs[i] >= 0) imgs[idxs[i]] = null;
        }
    }

    // Helper: load indexed images
    public void loadImages(Image[] imgs, int[] idxs, String folder) {
        for (int i = 0; i < idxs.length; i++) {
            // Loads /<folder>/<index>.png only for non-negative indexes that are not loaded yet.
            if (idxs[i] >= 0 && imgs[idxs[i]] == null) {
                // For example, folder "n" with index 32 loads "/n/32.png" into uiImages[32], as
                // setMenuMode requests.
                imgs[idxs[i]] = loadImage("/" + folder + "/" + idxs[i] + ".png");
            }
        }
    }

    // Input handlers
    public abstract void handleKey(int btn);
    public abstract void handleKeyRelease(int btn);

    // Paints the current state; tick runs the frame's logic
    public abstract void paint();
    public abstract void tick();

    // Switch to a new state
    public void changeState(byte oldState, byte newState) {
        // setState runs while screenState still holds the old value, so a subclass can clean up
        // the state it is leaving before the field changes. Input is unlocked only after the
        // switch completes.
        setState(oldState, newState);
        screenState = newState;
        inputLocked = false;
        // Returning the map screen to state 0 asks the stage to check its events with -1 as the
        // argument, so events can fire as soon as normal map control resumes.
        if (screenKind == 0 && newState == 0) {
            game.stage.checkEvents(-1);
        }
    }

    // Generic cursor mover
    public short moveCursor(int key, int count, int visibleRows, short cursor) {
        // Keys -2 and -4 step forward and -1 and -3 step back, both wrapping around; any other key
        // returns the cursor unchanged, and with count 0 nothing moves. The returned value is the
        // new cursor, while scrollOffset is changed in place and kept between 0 and count -
        // visibleRows.
        switch (key) {
            case -4:
            case -2:
                if (count > 0) {
                    // Wrapping forward from the last row lands on 0, which also resets the offset:
                    // with 10 rows, cursor 9 becomes 0 and scrollOffset becomes 0.
                    cursor = (short) ((cursor + 1) % count);
                    if (cursor == count - 1) {
                        // Landing on the last row shows the final page (offset count - visibleRows). With
                        // fewer rows than fit on screen, the offset would go negative, so it is
                        // held at 0.
                        scrollOffset = (short) (count - visibleRows);
                        if (count < visibleRows) {
                            scrollOffset = 0;
                        }
                    } else if (cursor == 0) {
                        scrollOffset = 0;
                    } else {
                        // Scrolls one row once the cursor passes the second-last visible row,
                        // never beyond count - visibleRows. For example, with 5 visible and offset 0, reaching
                        // cursor = 4 gives 4 > 3, so the offset becomes 1.
                        if (cursor - scrollOffset > visibleRows - 2 && scrollOffset < count - visibleRows) {
                            scrollOffset++;
                        }
                    }
                }
                break;
            case -3:
            case -1:
                if (count > 0) {
                    // Adding count - 1 before the modulo steps back without going negative. For
                    // example, 0 with 10 rows becomes 9.
                    cursor = (short) ((cursor + count - 1) % count);
                    if (cursor == 0) {
                        scrollOffset = 0;
                    } else if (cursor == count - 1) {
                        // Wrapping back from row 0 lands on count - 1 and shows the final page:
                        // with 10 rows and 5 visible, the offset becomes 5 so rows 5 to 9 show.
                        scrollOffset = (short) (count - visibleRows);
                        if (count < visibleRows) {
                            scrollOffset = 0;
                        }
                    } else if (cursor == (visibleRows < 3 ? scrollOffset - 1 : scrollOffset) && scrollOffset > 0) {
                        scrollOffset--;
                    }
                }
                break;
        }
        return cursor;
    }

    // Add item by id; stacks unless it is equipment other than someone's default piece
    public static void addItemById(short itemId) {
        // Finds the first inventory entry with this id. Items of types 0 to 7 that are nobody's
        // default piece keep separate entries, because equipment carries its own stats and sockets
        // and writeSave stores them per entry; every other match stacks by raising the existing
        // count. No match, or a match that keeps its own entry, appends a new Item built from the
        // id.
        boolean isTypeNew = true;
        if (inventory.size() != 0) {
            inventoryEnumerator = inventory.elements();
            while (inventoryEnumerator.hasMoreElements()) {
                tempItem = (Item) inventoryEnumerator.nextElement();
                if (itemId == tempItem.id) {
                    boolean keepsOwnEntry = true;
                    // Any type outside 0 to 7 always stacks.
                    if (tempItem.type != 0 && tempItem.type != 1 && tempItem.type != 2 && tempItem.type != 3
                            && tempItem.type != 4 && tempItem.type != 5 && tempItem.type != 6 && tempItem.type != 7) {
                        keepsOwnEntry = false;
                    } else {
                        // Every roster slot is read, so each must hold a Hero; a piece that is any
                        // hero's default stacks, whoever holds it.
                        for (int i = 0; i < characters.length; i++) {
                            if (tempItem.id == characters[i].defaultWeapon || tempItem.id == characters[i].defaultArmor
                                    || tempItem.id == characters[i].defaultShield || tempItem.id == characters[i].defaultCharm) {
                                keepsOwnEntry = false;
                                break;
                            }
                        }
                    }
                    if (!keepsOwnEntry) {
                        isTypeNew = false;
                        // Stacks stop at 99 and further copies are dropped; writeSave stores the
                        // count in one byte, which 99 fits.
                        if (tempItem.count < 99) {
                            tempItem.count++;
                        }
                    }
                    // Only the first entry with the id is examined, so a second entry of the same
                    // equipment id is never reached.
                    break;
                }
            }
            if (isTypeNew) {
                tempItem = new Item();
                tempItem.init(itemId);
                inventory.addElement(tempItem);
            }
        } else {
            tempItem = new Item();
            tempItem.init(itemId);
            inventory.addElement(tempItem);
        }
        // tempItem is shared by every inventory helper, so it is cleared on exit rather than left
        // pointing at an entry.
        tempItem = null;
    }

    // Add item object
    public static void addItem(Item newItem) {
        // Same rule as addItemById, but judged on newItem's type. When it stacks, newItem itself
        // is not stored and only the existing entry's count grows; when it is appended, the same
        // object goes into the inventory with its stats and socket contents, which is how equip
        // returns a worn piece intact.
        boolean isTypeNew = true;
        if (inventory.size() != 0) {
            inventoryEnumerator = inventory.elements();
            while (inventoryEnumerator.hasMoreElements()) {
                tempItem = (Item) inventoryEnumerator.nextElement();
                if (newItem.id == tempItem.id) {
                    boolean keepsOwnEntry = true;
                    if (newItem.type != 0 && newItem.type != 1 && newItem.type != 2 && newItem.type != 3
                            && newItem.type != 4 && newItem.type != 5 && newItem.type != 6 && newItem.type != 7) {
                        keepsOwnEntry = false;
                    } else {
                        for (int i = 0; i < characters.length; i++) {
                            if (newItem.id == characters[i].defaultWeapon || newItem.id == characters[i].defaultArmor
                                    || newItem.id == characters[i].defaultShield || newItem.id == characters[i].defaultCharm) {
                                keepsOwnEntry = false;
                                break;
                            }
                        }
                    }
                    if (!keepsOwnEntry) {
                        isTypeNew = false;
                        if (tempItem.count < 99) {
                            tempItem.count++;
                        }
                    }
                    break;
                }
            }
            if (isTypeNew) {
                inventory.addElement(newItem);
            }
        } else {
            inventory.addElement(newItem);
        }
        tempItem = null;
    }

    // Remove one by id
    public static void removeItemById(short itemId) {
        // Takes one unit from the first entry with the id: its count drops, or the entry is
        // removed when the count is 1 or less. An id not present changes nothing. The loop breaks
        // right after removing, so the enumeration is never advanced over the changed Vector.
        inventoryEnumerator = inventory.elements();
        while (inventoryEnumerator.hasMoreElements()) {
            tempItem = (Item) inventoryEnumerator.nextElement();
            if (itemId == tempItem.id) {
                if (tempItem.count > 1) {
                    tempItem.count--;
                } else {
                    inventory.removeElement(tempItem);
                }
                break;
            }
        }
        tempItem = null;
    }

    // Remove by reference
    public static void removeItemRef(Item target) {
        // Matches by identity, not id, so an equal copy that is not itself an inventory entry,
        // such as the default piece made by the build methods, leaves the inventory unchanged.
        inventoryEnumerator = inventory.elements();
        while (inventoryEnumerator.hasMoreElements()) {
            tempItem = (Item) inventoryEnumerator.nextElement();
            if (target == tempItem) {
                if (tempItem.count > 1) {
                    tempItem.count--;
                } else {
                    inventory.removeElement(tempItem);
                }
                break;
            }
        }
        tempItem = null;
    }

    // Check if item exists in inventory
    public static boolean containsItem(Item target) {
        // Identity test as in removeItemRef; it returns at the first match and clears tempItem on
        // both paths.
        inventoryEnumerator = inventory.elements();
        while (inventoryEnumerator.hasMoreElements()) {
            tempItem = (Item) inventoryEnumerator.nextElement();
            if (target == tempItem) {
                tempItem = null;
                return true;
            }
        }
        tempItem = null;
        return false;
    }

    // Build display list of weapons (types 0-2)
    public static void buildWeaponList(int inventHeaderRow) {
        // inventHeaderRow picks the mode. A roster index lists that hero's weapon type: a fresh
        // copy of their default weapon when they wear something else, then their current weapon,
        // then matching inventory pieces. The roster length lists non-default weapons worn by
        // party members and then all non-default inventory weapons; length + 1 lists only the
        // inventory; length + 2 pieces with a free socket; length + 3 pieces with something
        // socketed. With 4 heroes, rows 0 to 3 are per hero and 4 to 7 the other modes.
        if (!displayList.isEmpty()) {
            displayList.removeAllElements();
        }
        inventoryEnumerator = inventory.elements();
        if (inventHeaderRow < characters.length) {
            if (characters[inventHeaderRow] != null) {
                if (characters[inventHeaderRow].weapon != null) {
                    if (characters[inventHeaderRow].weaponId != characters[inventHeaderRow].defaultWeapon) {
                        // The default weapon is excluded from the inventory pass below, so it is
                        // offered here as a new Item that equip can select even though it is not
                        // an inventory entry.
                        tempItem = new Item();
                        tempItem.init(characters[inventHeaderRow].defaultWeapon);
                        displayList.addElement(tempItem);
                    }
                    // The worn weapon is listed even when it is the default, so the hero's current
                    // choice always appears in the first or second row.
                    displayList.addElement(characters[inventHeaderRow].weapon);
                }
            }
        } else if (inventHeaderRow == characters.length) {
            for (int i = 0; i < partySize; i++) {
                if (characters[partyOrder[i]] != null
                        && characters[partyOrder[i]].weaponId != characters[partyOrder[i]].defaultWeapon) {
                    displayList.addElement(characters[partyOrder[i]].weapon);
                }
            }
        }
        while (inventoryEnumerator.hasMoreElements()) {
            tempItem = (Item) inventoryEnumerator.nextElement();
            if (inventHeaderRow < characters.length) {
                // Only the hero's one weaponType passes, not all three weapon types.
                if (tempItem.type == characters[inventHeaderRow].weaponType
                        && tempItem.id != characters[inventHeaderRow].defaultWeapon) {
                    displayList.addElement(tempItem);
                }
            } else if (inventHeaderRow <= characters.length + 1) {
                if (tempItem.type == 0 || tempItem.type == 1 || tempItem.type == 2) {
                    boolean isTaken = false;
                    // Default weapons of every hero are left out of these lists.
                    for (int i = 0; i < characters.length; i++) {
                        if (tempItem.id == characters[i].defaultWeapon) {
                            isTaken = true;
                            break;
                        }
                    }
                    if (!isTaken) {
                        displayList.addElement(tempItem);
                    }
                }
            } else if (inventHeaderRow == characters.length + 2) {
                if (tempItem.type == 0 || tempItem.type == 1 || tempItem.type == 2) {
                    // A free socket means a capacity above zero and fewer sockets used than that
                    // capacity; pieces without sockets never appear.
                    if (tempItem.slotCapacity > 0 && tempItem.slotsUsed < tempItem.slotCapacity) {
                        displayList.addElement(tempItem);
                    }
                }
            } else if (inventHeaderRow == characters.length + 3) {
                if ((tempItem.type == 0 || tempItem.type == 1 || tempItem.type == 2) && tempItem.slotsUsed > 0) {
                    displayList.addElement(tempItem);
                }
            }
        }
        tempItem = null;
    }

    // Build display list of armors (types 3-4)
    public static void buildArmorList(int inventHeaderRow) {
        // Same four modes and ordering as buildWeaponList, using the armor fields and types 3 and
        // 4.
        if (!displayList.isEmpty()) {
            displayList.removeAllElements();
        }
        inventoryEnumerator = inventory.elements();
        if (inventHeaderRow < characters.length) {
            if (characters[inventHeaderRow] != null) {
                if (characters[inventHeaderRow].armor != null) {
                    if (characters[inventHeaderRow].armorId != characters[inventHeaderRow].defaultArmor) {
                        tempItem = new Item();
                        tempItem.init(characters[inventHeaderRow].defaultArmor);
                        displayList.addElement(tempItem);
                    }
                    displayList.addElement(characters[inventHeaderRow].armor);
                }
            }
        } else if (inventHeaderRow == characters.length) {
            for (int i = 0; i < partySize; i++) {
                if (characters[partyOrder[i]] != null
                        && characters[partyOrder[i]].armorId != characters[partyOrder[i]].defaultArmor) {
                    displayList.addElement(characters[partyOrder[i]].armor);
                }
            }
        }
        while (inventoryEnumerator.hasMoreElements()) {
            tempItem = (Item) inventoryEnumerator.nextElement();
            if (inventHeaderRow < characters.length) {
                // The per-hero mode matches armorType exactly.
                if (tempItem.type == characters[inventHeaderRow].armorType
                        && tempItem.id != characters[inventHeaderRow].defaultArmor) {
                    displayList.addElement(tempItem);
                }
            } else if (inventHeaderRow <= characters.length + 1) {
                if (tempItem.type == 3 || tempItem.type == 4) {
                    boolean isTaken = false;
                    for (int i = 0; i < characters.length; i++) {
                        if (tempItem.id == characters[i].defaultArmor) {
                            isTaken = true;
                            break;
                        }
                    }
                    if (!isTaken) {
                        displayList.addElement(tempItem);
                    }
                }
            } else if (inventHeaderRow == characters.length + 2) {
                if (tempItem.type == 3 || tempItem.type == 4) {
                    if (tempItem.slotCapacity > 0 && tempItem.slotsUsed < tempItem.slotCapacity) {
                        displayList.addElement(tempItem);
                    }
                }
            } else if (inventHeaderRow == characters.length + 3) {
                if ((tempItem.type == 3 || tempItem.type == 4) && tempItem.slotsUsed > 0) {
                    displayList.addElement(tempItem);
                }
            }
        }
        tempItem = null;
    }

    // Build display list of shields (types 5-6)
    public static void buildShieldList(int inventHeaderRow) {
        // Same modes and ordering as buildWeaponList, using the shield fields and types 5 and 6.
        if (!displayList.isEmpty()) {
            displayList.removeAllElements();
        }
        inventoryEnumerator = inventory.elements();
        if (inventHeaderRow < characters.length) {
            if (characters[inventHeaderRow] != null) {
                if (characters[inventHeaderRow].shield != null) {
                    if (characters[inventHeaderRow].shieldId != characters[inventHeaderRow].defaultShield) {
                        tempItem = new Item();
                        tempItem.init(characters[inventHeaderRow].defaultShield);
                        displayList.addElement(tempItem);
                    }
                    displayList.addElement(characters[inventHeaderRow].shield);
                }
            }
        } else if (inventHeaderRow == characters.length) {
            for (int i = 0; i < partySize; i++) {
                if (characters[partyOrder[i]] != null
                        && characters[partyOrder[i]].shieldId != characters[partyOrder[i]].defaultShield) {
                    displayList.addElement(characters[partyOrder[i]].shield);
                }
            }
        }
        while (inventoryEnumerator.hasMoreElements()) {
            tempItem = (Item) inventoryEnumerator.nextElement();
            if (inventHeaderRow < characters.length) {
                if (tempItem.type == characters[inventHeaderRow].shieldType
                        && tempItem.id != characters[inventHeaderRow].defaultShield) {
                    displayList.addElement(tempItem);
                }
            } else if (inventHeaderRow <= characters.length + 1) {
                if (tempItem.type == 5 || tempItem.type == 6) {
                    boolean isTaken = false;
                    for (int i = 0; i < characters.length; i++) {
                        if (tempItem.id == characters[i].defaultShield) {
                            isTaken = true;
                            break;
                        }
                    }
                    if (!isTaken) {
                        displayList.addElement(tempItem);
                    }
                }
            } else if (inventHeaderRow == characters.length + 2) {
                if (tempItem.type == 5 || tempItem.type == 6) {
                    if (tempItem.slotCapacity > 0 && tempItem.slotsUsed < tempItem.slotCapacity) {
                        displayList.addElement(tempItem);
                    }
                }
            } else if (inventHeaderRow == characters.length + 3) {
                if ((tempItem.type == 5 || tempItem.type == 6) && tempItem.slotsUsed > 0) {
                    displayList.addElement(tempItem);
                }
            }
        }
        tempItem = null;
    }

    // Build display list of charms (type 7)
    public static void buildCharmList(int inventHeaderRow) {
        // Same modes and ordering as buildWeaponList, using the charm fields and type 7.
        if (!displayList.isEmpty()) {
            displayList.removeAllElements();
        }
        inventoryEnumerator = inventory.elements();
        if (inventHeaderRow < characters.length) {
            if (characters[inventHeaderRow] != null) {
                if (characters[inventHeaderRow].charm != null) {
                    if (characters[inventHeaderRow].charmId != characters[inventHeaderRow].defaultCharm) {
                        tempItem = new Item();
                        tempItem.init(characters[inventHeaderRow].defaultCharm);
                        displayList.addElement(tempItem);
                    }
                    displayList.addElement(characters[inventHeaderRow].charm);
                }
            }
        } else if (inventHeaderRow == characters.length) {
            for (int i = 0; i < partySize; i++) {
                if (characters[partyOrder[i]] != null
                        && characters[partyOrder[i]].charmId != characters[partyOrder[i]].defaultCharm) {
                    displayList.addElement(characters[partyOrder[i]].charm);
                }
            }
        }
        while (inventoryEnumerator.hasMoreElements()) {
            tempItem = (Item) inventoryEnumerator.nextElement();
            if (inventHeaderRow < characters.length) {
                if (tempItem.type == characters[inventHeaderRow].charmType
                        && tempItem.id != characters[inventHeaderRow].defaultCharm) {
                    displayList.addElement(tempItem);
                }
            } else if (inventHeaderRow <= characters.length + 1) {
                if (tempItem.type == 7) {
                    boolean isTaken = false;
                    for (int i = 0; i < characters.length; i++) {
                        if (tempItem.id == characters[i].defaultCharm) {
                            isTaken = true;
                            break;
                        }
                    }
                    if (!isTaken) {
                        displayList.addElement(tempItem);
                    }
                }
            } else if (inventHeaderRow == characters.length + 2) {
                if (tempItem.type == 7 && tempItem.slotCapacity > 0 && tempItem.slotsUsed < tempItem.slotCapacity) {
                    displayList.addElement(tempItem);
                }
            } else if (inventHeaderRow == characters.length + 3) {
                if (tempItem.type == 7 && tempItem.slotsUsed > 0) {
                    displayList.addElement(tempItem);
                }
            }
        }
        tempItem = null;
    }

    // Build display list of types 13-16, all or one of them
    public static void buildMaterialList(int inventHeaderRow) {
        // Row 0 lists all of types 13 to 16 and rows 1 to 4 one type each; any other row leaves
        // the list empty. Inventory order is kept.
        if (!displayList.isEmpty()) {
            displayList.removeAllElements();
        }
        for (int i = 0; i < inventory.size(); i++) {
            tempItem = (Item) inventory.elementAt(i);
            switch (inventHeaderRow) {
                case 0:
                    if (tempItem.type == 13 || tempItem.type == 14
                            || tempItem.type == 15 || tempItem.type == 16) {
                        displayList.addElement(tempItem);
                    }
                    break;
                case 1:
                    if (tempItem.type == 13) {
                        displayList.addElement(tempItem);
                    }
                    break;
                case 2:
                    if (tempItem.type == 14) {
                        displayList.addElement(tempItem);
                    }
                    break;
                case 3:
                    if (tempItem.type == 15) {
                        displayList.addElement(tempItem);
                    }
                    break;
                case 4:
                    if (tempItem.type == 16) {
                        displayList.addElement(tempItem);
                    }
                    break;
                default:
                    break;
            }
        }
        tempItem = null;
    }

    // Build display list of type 12 items
    public static void buildThrowableList() {
        // Type 12 is the type whose hp and mp applyItemToParty subtracts rather than adds.
        if (!displayList.isEmpty()) {
            displayList.removeAllElements();
        }
        for (int i = 0; i < inventory.size(); i++) {
            tempItem = (Item) inventory.elementAt(i);
            switch (tempItem.type) {
                case 12:
                    displayList.addElement(tempItem);
                    break;
            }
        }
        tempItem = null;
    }

    // Build display list of type 17 items
    public static void buildKeyItemList() {
        // Same clear-and-filter pass as the other list builders, keeping only type 17 in inventory
        // order.
        if (!displayList.isEmpty()) {
            displayList.removeAllElements();
        }
        for (int i = 0; i < inventory.size(); i++) {
            tempItem = (Item) inventory.elementAt(i);
            switch (tempItem.type) {
                case 17:
                    displayList.addElement(tempItem);
                    break;
            }
        }
        tempItem = null;
    }

    // Build display list of types 8-11
    public static void buildUsableList() {
        // Types 10 and 11 have their own branches in applyItemToParty, and all four types add the
        // item's hp and mp there.
        if (!displayList.isEmpty()) {
            displayList.removeAllElements();
        }
        for (int i = 0; i < inventory.size(); i++) {
            tempItem = (Item) inventory.elementAt(i);
            switch (tempItem.type) {
                case 8: case 9: case 10: case 11:
                    displayList.addElement(tempItem);
                    break;
            }
        }
        tempItem = null;
    }

    // Add a new item from an {id, type} entry when the type matches
    public static void addWeaponEntry(short[] eventEntry) {
        // Entry 0 is the item id and entry 1 its type. Unlike the build methods these never clear
        // displayList, so calling them over a set of entries accumulates fresh Items, each created
        // from the id rather than taken from the inventory.
        if (eventEntry[1] == 0 || eventEntry[1] == 1 || eventEntry[1] == 2) {
            tempItem = new Item();
            tempItem.init(eventEntry[0]);
            displayList.addElement(tempItem);
        }
        tempItem = null;
    }

    public static void addArmorEntry(short[] eventEntry) {
        if (eventEntry[1] == 3 || eventEntry[1] == 4) {
            tempItem = new Item();
            tempItem.init(eventEntry[0]);
            displayList.addElement(tempItem);
        }
        tempItem = null;
    }

    public static void addShieldEntry(short[] eventEntry) {
        if (eventEntry[1] == 5 || eventEntry[1] == 6) {
            tempItem = new Item();
            tempItem.init(eventEntry[0]);
            displayList.addElement(tempItem);
        }
        tempItem = null;
    }

    public static void addCharmEntry(short[] eventEntry) {
        if (eventEntry[1] == 7) {
            tempItem = new Item();
            tempItem.init(eventEntry[0]);
            displayList.addElement(tempItem);
        }
        tempItem = null;
    }

    public static void addUsableEntry(short[] eventEntry) {
        if (eventEntry[1] == 8 || eventEntry[1] == 9 || eventEntry[1] == 10 || eventEntry[1] == 11) {
            tempItem = new Item();
            tempItem.init(eventEntry[0]);
            displayList.addElement(tempItem);
        }
        tempItem = null;
    }

    public static void addMaterialEntry(short[] eventEntry) {
        if (eventEntry[1] == 13 || eventEntry[1] == 14 || eventEntry[1] == 15 || eventEntry[1] == 16) {
            tempItem = new Item();
            tempItem.init(eventEntry[0]);
            displayList.addElement(tempItem);
        }
        tempItem = null;
    }

    public static void addThrowableEntry(short[] eventEntry) {
        if (eventEntry[1] == 12) {
            tempItem = new Item();
            tempItem.init(eventEntry[0]);
            displayList.addElement(tempItem);
        }
        tempItem = null;
    }

    // Equip item on the selected unit, returning the old item to the inventory
    public static void equip(Item item) {
        // The slot is the first of weapon, armor, shield and charm whose type byte equals the
        // item's type, so the order of these tests decides which slot a shared type fills.
        Item previous = null;
        if (item.type == GameScreen2.selectedUnit.weaponType) {
            previous = GameScreen2.selectedUnit.weapon;
            GameScreen2.selectedUnit.weapon = item;
            GameScreen2.selectedUnit.weaponId = item.id;
        } else if (item.type == GameScreen2.selectedUnit.armorType) {
            previous = GameScreen2.selectedUnit.armor;
            GameScreen2.selectedUnit.armor = item;
            GameScreen2.selectedUnit.armorId = item.id;
        } else if (item.type == GameScreen2.selectedUnit.shieldType) {
            previous = GameScreen2.selectedUnit.shield;
            GameScreen2.selectedUnit.shield = item;
            GameScreen2.selectedUnit.shieldId = item.id;
        } else if (item.type == GameScreen2.selectedUnit.charmType) {
            previous = GameScreen2.selectedUnit.charm;
            GameScreen2.selectedUnit.charm = item;
            GameScreen2.selectedUnit.charmId = item.id;
        }

        // The replaced piece returns to the inventory through addItem, keeping its own stats and
        // sockets, and its bonuses come off the unit. Taking off a type 7 piece also resets the
        // unit's element to 0.
        if (previous != null) {
            addItem(previous);
            GameScreen2.selectedUnit.maxHp -= previous.hp;
            GameScreen2.selectedUnit.maxMp -= previous.mp;
            GameScreen2.selectedUnit.attack -= previous.attack;
            GameScreen2.selectedUnit.defense -= previous.defense;
            GameScreen2.selectedUnit.magic -= previous.magic;
            GameScreen2.selectedUnit.magicDefense -= previous.magicDefense;
            GameScreen2.selectedUnit.agility -= previous.agility;
            GameScreen2.selectedUnit.luck -= previous.luck;
            if (previous.type == 7) {
                GameScreen2.selectedUnit.element = 0;
                GameScreen2.selectedUnit.elementPower -= previous.elementPower;
            }
        }

        // Removal is by identity: an inventory piece leaves the inventory or loses one count,
        // while a default copy built by a list method was never stored, so nothing is removed for
        // it.
        removeItemRef(item);
        GameScreen2.selectedUnit.maxHp += item.hp;
        GameScreen2.selectedUnit.maxMp += item.mp;
        GameScreen2.selectedUnit.attack += item.attack;
        GameScreen2.selectedUnit.defense += item.defense;
        GameScreen2.selectedUnit.magic += item.magic;
        GameScreen2.selectedUnit.magicDefense += item.magicDefense;
        GameScreen2.selectedUnit.agility += item.agility;
        GameScreen2.selectedUnit.luck += item.luck;
        // Only type 7 pieces set the element, replacing any previous one, while their element
        // power is added.
        if (item.type == 7) {
            GameScreen2.selectedUnit.element = item.element;
            GameScreen2.selectedUnit.elementPower += item.elementPower;
        }

        // recalculate runs after all bonuses change; hp and mp are then clamped to the new maxima,
        // so if maxHp falls from 120 to 100, hp 120 becomes 100.
        GameScreen2.selectedUnit.recalculate();
        GameScreen2.selectedUnit.hp = Math.max(0, Math.min(GameScreen2.selectedUnit.hp, GameScreen2.selectedUnit.maxHp));
        GameScreen2.selectedUnit.mp = (short) Math.max(0, Math.min(GameScreen2.selectedUnit.mp, GameScreen2.selectedUnit.maxMp));
    }

    // Apply item effect to all given members, then use up the item
    public static void applyItemToParty(Vector partyMembers, Item item) {
        // Each member in the Vector receives the whole effect, but only one unit of the item is
        // consumed at the end, whatever the member count.
        for (int i = 0; i < partyMembers.size(); i++) {
            Combatant c = (Combatant) partyMembers.elementAt(i);
            if (item.type == 11) {
                c.cured = true;
            }
            // Type 10 raises maximums and stats permanently; only heroes (side 0) get recalculate
            // afterwards.
            if (item.type == 10) {
                if (item.hp != 0) c.maxHp += item.hp;
                if (item.mp != 0) c.maxMp += item.mp;
                if (item.attack != 0) c.attack += item.attack;
                if (item.defense != 0) c.defense += item.defense;
                if (item.magic != 0) c.magic += item.magic;
                if (item.magicDefense != 0) c.magicDefense += item.magicDefense;
                if (item.agility != 0) c.agility += item.agility;
                if (item.luck != 0) c.luck += item.luck;
                if (c.side == 0) ((Hero) c).recalculate();
            }
            // Type 12 items drain instead of restore
            c.hp += item.type == 12 ? -item.hp : item.hp;
            c.mp += item.type == 12 ? -item.mp : item.mp;
            // Values are clamped to 0 through the maximum: hp 90 of 100 plus 30 gives 100, and a
            // type 12 item with hp 30 on hp 10 gives 0.
            c.hp = Math.max(0, Math.min(c.hp, c.maxHp));
            c.mp = (short) Math.max(0, Math.min(c.mp, c.maxMp));
        }
        // One unit is removed from the first inventory entry with this id, which need not be the
        // object passed in.
        removeItemById(item.id);
    }

    // Insert item into a slot on an equipped piece
    public static void attachSlotItem(Item host, int slot, Item gem) {
        // Works only while the host has a free slot. The gem is copied from its id so the slot
        // holds its own Item; the copy's bonuses are added to the host, whose element becomes the
        // gem's. For example, host attack 10 plus gem attack 5 gives 15. One gem then leaves the
        // inventory by identity.
        if (host.slotsUsed < host.slotCapacity) {
            host.slotsUsed++;
            Item copy = new Item();
            copy.init(gem.id);
            host.slots[slot] = copy;
            host.hp += host.slots[slot].hp;
            host.mp += host.slots[slot].mp;
            host.attack += host.slots[slot].attack;
            host.defense += host.slots[slot].defense;
            host.magic += host.slots[slot].magic;
            host.magicDefense += host.slots[slot].magicDefense;
            host.agility += host.slots[slot].agility;
            host.luck += host.slots[slot].luck;
            host.element = host.slots[slot].element;
            host.elementPower += host.slots[slot].elementPower;
            removeItemRef(gem);
        }
    }

    // Remove item from a slot
    public static void detachSlotItem(Item host, int slot) {
        // Reverses attachSlotItem for one slot, clamping each stat at 0. The host's element is
        // reset only when its last slot empties, so with other gems left it keeps the element of
        // the last one attached. The slot's Item goes back to the inventory before the slot is
        // nulled, since addItem needs that reference.
        if (host.slotsUsed > 0) {
            host.slotsUsed--;
            host.hp = (short) Math.max(0, host.hp - host.slots[slot].hp);
            host.mp = (short) Math.max(0, host.mp - host.slots[slot].mp);
            host.attack = (short) Math.max(0, host.attack - host.slots[slot].attack);
            host.defense = (short) Math.max(0, host.defense - host.slots[slot].defense);
            host.magic = (short) Math.max(0, host.magic - host.slots[slot].magic);
            host.magicDefense = (short) Math.max(0, host.magicDefense - host.slots[slot].magicDefense);
            host.agility = (short) Math.max(0, host.agility - host.slots[slot].agility);
            host.luck = (short) Math.max(0, host.luck - host.slots[slot].luck);
            if (host.slotsUsed == 0) {
                host.element = 0;
            }
            host.elementPower = (byte) Math.max(0, host.elementPower - host.slots[slot].elementPower);
            addItem(host.slots[slot]);
            host.slots[slot] = null;
        }
    }

    // Cast a healing skill: sum its kind-1 effects, heal the target and pay the cost
    public void castHealSkill(Combatant attacker, Combatant defender, int skillId) {
        // Healing is the skill's kind-1 effect total from BattleCalc.effectSum, capped at the
        // target's maxHp; the caster pays the skill's cost, with mp held at 0 or more.
        int healAmount = BattleCalc.effectSum(attacker, skillId, 1);
        defender.hp = Math.min(defender.maxHp, defender.hp + healAmount);
        attacker.mp = (short) Math.max(0, attacker.mp - GameData.skillDefs[skillId].cost);
    }

    // ==========================================
    // Common rendering helpers
    // ==========================================

    // Clipped image
    public static void drawClippedImage(Image img, int imageX, int imageY, int clipW, int clipH, int srcX, int srcY) {
        // The clip is set to the destination box and the whole image is drawn shifted by the
        // source offset, so only the region at (srcX, srcY) of that size shows. For example, srcY
        // 9 with height 3 on uiImages[0] shows that sheet's rows 9 to 11. The clip stays set
        // afterwards, which is why the text and fill helpers reset it.
        graphics.setClip(imageX, imageY, clipW, clipH);
        graphics.drawImage(img, imageX - srcX, imageY - srcY, 0);
    }

    // Draw text
    public static void drawText(String text, int color, Font fontObj, int textX, int textY, int anchor) {
        // The clip is widened to the whole 240 by 320 screen first, undoing any narrow clip left
        // by drawClippedImage.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.setFont(fontObj);
        if (anchor == 0) {
            graphics.drawString(text, textX, textY, 0); // Top-left
        } else {
            // Any anchor other than 0 centres the text on textX; drawEnding passes 17, which
            // equals Graphics.TOP | Graphics.HCENTER.
            graphics.drawString(text, textX, textY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Draw a wrapped text block, vertically centred in the box
    public static void drawWrappedText(int x, int y, int width, int height, int block, int anchor, int mode, int flags, int color) {
        // Lines are 16 px apart and the block is centred by its visible row count, or by one row
        // when it wrapped to a single line. For example, a 72 px box with 3 visible rows starts
        // the text (72 - 48) / 2 + 2 = 14 px below y; anchor 0 uses x, anything else the box
        // centre.
        spriteRenderer.drawLines(textBlocks[block], textBlockRows[block], textBlockScroll[block],
                anchor == 0 ? x : x + width / 2, y + (height - (textBlocks[block].length > 1 ? textBlockRows[block] : 1) * 16) / 2 + 2,
                anchor, mode, flags, color);
    }

    // Solid-color fill
    public static void fillRect(int color, int x, int y, int width, int height, int centered) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        if (centered == 0) {
            graphics.fillRect(x, y, width, height);
        } else {
            // A nonzero centered treats x as the horizontal centre, so a 100 px bar at x 120 spans
            // 70 to 170.
            graphics.fillRect(x - width / 2, y, width, height);
        }
    }

    // Filled or outlined rectangle
    public static void drawRect(boolean filled, int color, int x, int y, int width, int height) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        if (filled) {
            graphics.fillRect(x, y, width, height);
        } else {
            // MIDP drawRect covers width + 1 by height + 1 pixels, so subtracting 1 makes the
            // outline cover the same area as a fill of the same size.
            graphics.drawRect(x, y, width - 1, height - 1);
        }
    }

    // Compact bar: 0 hp, 1 mp, 2 exp
    public void drawStatBar(int imageX, int imageY, Combatant unit, int kind) {
        // The empty track at sheet row 9 is drawn first, then the filled part from row 3 * kind,
        // cut to a width proportional to the value. For example, hp 30 of 120 gives 63 * 30 / 120
        // = 15 px; multiplying before dividing keeps small ratios from rounding to zero. The
        // maximum must be nonzero.
        int barWidth = 63;
        drawClippedImage(uiImages[0], imageX, imageY, barWidth * 1, 3, 0, 9);
        switch (kind) {
            case 0:
                drawClippedImage(uiImages[0], imageX, imageY, barWidth * 1 * unit.hp / unit.maxHp, 3, 0, 3 * kind);
                break;
            case 1:
                drawClippedImage(uiImages[0], imageX, imageY, barWidth * 1 * unit.mp / unit.maxMp, 3, 0, 3 * kind);
                break;
            case 2:
                drawClippedImage(uiImages[0], imageX, imageY, barWidth * 1 * unit.exp / unit.nextExp, 3, 0, 3 * kind);
                break;
        }
    }

    // Compact "value/max" digits
    public void drawStatNumbers(int imageX, int imageY, Combatant unit, int kind) {
        // The slash glyph sits at imageX; the current value is drawn right-aligned ending there
        // and the maximum left-aligned starting 7 px to its right, so the pair reads around the
        // slash.
        int slashWidth = 7;
        drawClippedImage(uiImages[5], imageX, imageY, 7, 7, 0, 0);
        switch (kind) {
            case 0:
                drawNumberUnpadded(unit.hp, imageX, imageY, 0, uiImages[19]);
                drawNumberLeftAligned(unit.maxHp, imageX + slashWidth * 1, imageY, 0, uiImages[19]);
                break;
            case 1:
                drawNumberUnpadded(unit.mp, imageX, imageY, 0, uiImages[19]);
                drawNumberLeftAligned(unit.maxMp, imageX + slashWidth * 1, imageY, 0, uiImages[19]);
                break;
            case 2:
                drawNumberUnpadded(unit.exp, imageX, imageY, 0, uiImages[19]);
                drawNumberLeftAligned(unit.nextExp, imageX + slashWidth * 1, imageY, 0, uiImages[19]);
                break;
        }
    }

    // ==========================================
    // Message boxes
    // ==========================================

    public void drawMessageBar(short[] line) {
        // A full-width band at y 147, 26 px high, with the line centred at x 120; paging arrows
        // are added at both ends only on the map screen in states 42, 49, 25 and 26.
        drawFrameBox(16756480, 6697728, 3349018, 0, 147, 240, 26);
        spriteRenderer.drawString(line, 120, 154, 2, -1, 1, 0);
        if (screenKind == 0 && (screenState == 42 || screenState == 49 || screenState == 25 || screenState == 26)) {
            drawPageArrow(0, 154, (byte) 0);
            drawPageArrow(228, 154, (byte) 1);
        }
    }

    public void drawTextBox(short[][] lines) {
        // The box height is lines * 16 + 10 and is centred vertically. For 3 lines the box is 58
        // px high from y 131, and the first text row starts at (320 - 48) / 2 + 2 = 138.
        drawFrameBox(16756480, 6697728, 3349018, 0, (320 - lines.length * 16 - 10) / 2, 240, lines.length * 16 + 10);
        for (int i = 0; i < lines.length; i++) {
            spriteRenderer.drawString(lines[i], 120, (320 - lines.length * 16) / 2 + 2 + i * 16, 2, -1, 1, 0);
        }
    }

    // ==========================================
    // Common elements
    // ==========================================

    // Gold amount
    public void drawGold(int imageX, int imageY) {
        // Icon first, then Hero.gold left-aligned 33 px to its right and 5 px lower.
        drawClippedImage(uiImages[17], imageX, imageY, 30, 13, 0, 0);
        drawNumberLeftAligned(Hero.gold, imageX + 33, imageY + 5, 0, uiImages[19]);
    }

    // Unit name
    public void drawUnitName(int imageX, int imageY, Combatant unit) {
        // Heroes (side 0) are named from textTables[0] and all other units from textTables[1],
        // both indexed by spriteId.
        if (unit.side == 0) {
            spriteRenderer.drawString(textTables[0][unit.spriteId], imageX, imageY, 0, 0, 0, 16750080);
        } else {
            spriteRenderer.drawString(textTables[1][unit.spriteId], imageX, imageY, 0, 0, 0, 16750080);
        }
    }

    // Unit slot portrait
    public void drawCharacterSlot(int imageX, int imageY, Combatant unit, boolean large) {
        // The small version takes a 50 by 20 cell from uiImages[1] at row 20 * imageId. The large
        // version exists only for heroes, drawing the 86 by 130 portrait mirrored; a large
        // non-hero draws nothing.
        if (!large) {
            drawClippedImage(uiImages[1], imageX, imageY, 50, 20, 0, 20 * unit.imageId);
        } else if (unit.side == 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.drawRegion(((Hero) unit).portrait, 0, 0, 86, 130, Sprite.TRANS_MIRROR, imageX, imageY, 0);
        }
    }

    // List metrics
    public void setLayout(int boxWidth, int boxHeight, int rowWidth, int rowHeight) {
        // boxHeight / rowHeight gives the number of whole rows and the remainder is split to centre them. For
        // example, 100 and 17 give 5 rows with listOffsetY 7. listOffsetX is held at 0 when rowWidth is
        // wider than boxWidth.
        visibleCount = boxHeight / rowHeight;
        listOffsetX = (boxWidth - rowWidth) / 2 < 0 ? 0 : (boxWidth - rowWidth) / 2;
        listOffsetY = boxHeight % rowHeight / 2;
    }

    // Wrap a text into a block slot
    public void wrapText(short[] text, int wrapWidth, int boxHeight, int block) {
        // The block slot must already exist from allocateTextBlocks. Wrapping again resets the
        // scroll offset to the first line.
        textBlocks[block] = spriteRenderer.wrapLines(text, wrapWidth);
        textBlockRows[block] = spriteRenderer.linesForHeight(boxHeight);
        textBlockScroll[block] = 0;
    }

    // Allocate text block slots
    public void allocateTextBlocks(int count) {
        // Each call replaces all three arrays and drops every previous block, so wrapText may only
        // be called afterwards with indexes below count.
        textBlocks = new short[count][][];
        textBlockRows = new int[count];
        textBlockScroll = new int[count];
    }

    // Shop list
    public void drawDropRows(int listCount, int lineHeight, Item[] slots) {
        // Each row shows the drop's name from textTables[4], a glyph and its dropCount at 17 px
        // spacing from y 108. Drawing stops after visibleCount rows, so visibleCount must already
        // hold the number of rows that fit.
        int rowHeight = 17;
        for (int i = 0; i < listCount; i++) {
            spriteRenderer.drawString(textTables[4][slots[i].id], 62, 108 + i * rowHeight, 0, -1, 0, 0);
            drawClippedImage(uiImages[5], 154, 109 + i * rowHeight, 7, 7, 7, 0);
            drawNumberLeftAligned(slots[i].dropCount, 165, 108 + i * rowHeight, 0, uiImages[16]);

            if (i == visibleCount - 1) break;
        }
    }

    // Skill rows with their costs
    public void drawSkillRows(int x, int imageY, int rowCount, int cursor, int scroll, short[][] slots, int costOffset) {
        // Each row's skill id is column 0 of slots[i + scroll], and its name comes from
        // textTables[2]. The selected row gets 0 as its last drawString argument, instead of the
        // other rows' value, only while GameScreen2.listFocused is set. The cost is right-aligned
        // ending at x + listOffsetX + 91 + costOffset, and visibleCount ends the loop early.
        int indent = 10;
        for (int i = 0; i < rowCount; i++) {
            if (i == cursor - scroll) {
                if (GameScreen2.listFocused) {
                    spriteRenderer.drawString(textTables[2][slots[i + scroll][0]], x + listOffsetX + indent * 1, imageY + listOffsetY + i * 17 + 2, 0, -1, 0, 0);
                } else {
                    spriteRenderer.drawString(textTables[2][slots[i + scroll][0]], x + listOffsetX + indent * 1, imageY + listOffsetY + i * 17 + 2, 0, -1, 0, 16777215);
                }
            } else {
                spriteRenderer.drawString(textTables[2][slots[i + scroll][0]], x + listOffsetX + indent * 1, imageY + listOffsetY + i * 17 + 2, 0, -1, 0, 16777215);
            }

            drawNumberUnpadded(GameData.skillDefs[slots[i + scroll][0]].cost, x + listOffsetX + 176 - indent * 1 * 2 - 5 - 60 + costOffset, imageY + listOffsetY + i * 17 + 3, 0, uiImages[16]);

            if (i == visibleCount - 1) break;
        }
    }

    // Paging arrow
    public void drawPageArrow(int imageX, int imageY, byte side) {
        // Side 0 takes the first 12 px cell of the arrow sheet and side 1 the next one.
        drawClippedImage(uiImages[3], imageX, imageY, 12, 12, side * 12 * 1, 0);
    }

    // Socket slots of an item, selected slot blinking
    public void drawSlotBar(Item item, int x, int y, int selectedSlot) {
        // Items without a slots array draw nothing.
        if (item == null || item.slots == null) {
            return;
        }
        drawClippedImage(uiImages[30], x, y, 61, 18, 0, 0);
        int maxSlots = item.slots.length;
        int maxCols = uiImages[24].getWidth();
        int count = 0;
        // Sockets are 12 px apart and alternate height, even ones 5 px lower, giving a zigzag. An
        // empty socket uses the sheet's last 11 px column and a filled one column (element + 1) *
        // 11, so element 0 maps to column 11 and column 0 stays free for the cursor glyph.
        for (int i = 0; i < maxSlots; i++) {
            int col;
            if (item.slots[i] == null) {
                col = maxCols - 11;
            } else {
                ++count;
                col = (item.slots[i].element + 1) * 11;
            }
            if (i % 2 == 0) {
                drawClippedImage(uiImages[24], x + 1 + i * 12, y + 1 + 5, 11, 11, col, 0);
            } else {
                drawClippedImage(uiImages[24], x + 1 + i * 12, y + 1, 11, 11, col, 0);
            }
        }
        // The cursor glyph is overlaid on the selected socket in three of every four 4-tick
        // phases, so it disappears for 4 ticks out of every 16.
        if (game.frameTick / 4 % 4 != 0) {
            if (selectedSlot % 2 == 0) {
                drawClippedImage(uiImages[24], x + 1 + selectedSlot * 12, y + 1 + 5, 11, 11, 0, 0);
            } else {
                drawClippedImage(uiImages[24], x + 1 + selectedSlot * 12, y + 1, 11, 11, 0, 0);
            }
        }
    }

    // ==========================================
    // Menu scaffolding
    // ==========================================

    public void drawSpoilsPanel(int height) {
        // Gold and experience come from Shop and the drop rows from ShopCatalog.drops; when there
        // are no drops a fixed text is drawn in their place.
        drawFrameBox(16756480, 6697728, 3349018, 0, 55, 240, height);
        drawClippedImage(logoImages[0], 58, 61, 54, 39, 0, 0);
        drawNumberLeftAligned(Shop.goldCount, 140, 63, 0, uiImages[16]);
        drawNumberLeftAligned(Shop.expCount, 140, 77, 0, uiImages[16]);
        if (ShopCatalog.drops != null) {
            drawDropRows(ShopCatalog.drops.length, scrollPosition, ShopCatalog.drops);
        } else {
            drawText("无", 0, GameData.font, 62, 103, 0);
        }
    }

    // ==========================================
    // Formation
    // ==========================================

    // Unit stats
    public void drawLevelUpPanel(Hero hero) {
        drawPanelFrame(6697728, 176, 204, false);
        drawClippedImage(uiImages[32], originX, originY, 176, 18, 0, 0);
        spriteRenderer.drawString(textTables[0][hero.heroIndex], originX + panelWidth / 2, originY + 4, 2, 1, 0, 16756480);
        drawDoubleFrame(3349018, 3349018, originX + 10, originY + 22, 155, 160);
        // Each entry is the hero's current stat minus that hero's base in GameData.statBases, so
        // the panel shows growth above the base, while drawStatColumn shows the full values beside
        // it.
        int[] stats = new int[] {hero.maxHp - GameData.statBases[hero.heroIndex][0],
                hero.maxMp - GameData.statBases[hero.heroIndex][1], hero.attack - GameData.statBases[hero.heroIndex][2], hero.defense - GameData.statBases[hero.heroIndex][3],
                hero.magic - GameData.statBases[hero.heroIndex][4], hero.magicDefense - GameData.statBases[hero.heroIndex][5], hero.agility - GameData.statBases[hero.heroIndex][6],
                hero.luck - GameData.statBases[hero.heroIndex][7]};
        // The first row shows level - 1 with label row 0, and the current level is drawn further
        // right on the same line.
        drawNumberImagePanel(uiImages[7], 0, hero.level - 1, originX + 27, originY + 42, 62);
        drawFramedImage(uiImages[12], 0, originX + 105, originY + 45, 100, 4);
        drawNumberLeftAligned(hero.level, originX + 67 + 50, originY + 45, 0, uiImages[16]);
        // Eight label rows from uiImages[4], 13 px apart, starting one row below the level row.
        for (int i = 0; i < 8; i++) {
            drawNumberImagePanel(uiImages[4], i, stats[i], originX + 27, originY + 42 + i * 13 + 13, 62);
        }
        for (int i = 0; i < 8; i++) {
            drawFramedImage(uiImages[12], 0, originX + 105, originY + 45 + i * 13 + 13, 100, 4);
        }
        drawStatColumn(hero, originX + 67, originY + 45 + 13);
        // When the level equals column 1 of any levelTable row, a bar at y 147 names a skill; the
        // name always comes from the entry before levelIndex, not from the matching row.
        for (int i = 0; i < hero.levelTable.length; i++) {
            if (hero.level == hero.levelTable[i][1]) {
                drawFrameBox(16756480, 6697728, 3349018, 0, 147, 240, 26);
                drawClippedImage(logoImages[0], 65, 153, 54, 13, 0, 39);
                drawLearnedSkillName(hero, 115, 154);
            }
        }
    }

    /**
     * Eight values in the same order and 13 px pitch as the labels, all drawn 50 px right of
     * imageX.
     */
    public void drawStatColumn(Hero hero, int imageX, int imageY) {
        drawNumberLeftAligned(hero.hp, imageX + 50, imageY + 0, 0, uiImages[16]);
        drawNumberLeftAligned(hero.mp, imageX + 50, imageY + 13, 0, uiImages[16]);
        drawNumberLeftAligned(hero.attack, imageX + 50, imageY + 26, 0, uiImages[16]);
        drawNumberLeftAligned(hero.defense, imageX + 50, imageY + 39, 0, uiImages[16]);
        drawNumberLeftAligned(hero.magic, imageX + 50, imageY + 52, 0, uiImages[16]);
        drawNumberLeftAligned(hero.magicDefense, imageX + 50, imageY + 65, 0, uiImages[16]);
        drawNumberLeftAligned(hero.agility, imageX + 50, imageY + 78, 0, uiImages[16]);
        drawNumberLeftAligned(hero.luck, imageX + 50, imageY + 91, 0, uiImages[16]);
    }

    // Name of the last learned skill
    public void drawLearnedSkillName(Hero hero, int imageX, int imageY) {
        // levelIndex must be at least 1, since entry levelIndex - 1 is read.
        spriteRenderer.drawString(textTables[2][hero.levelTable[hero.levelIndex - 1][0]], imageX, imageY, 0, 1, 0, 14922240);
    }

    // Clear the whole screen to black
    public void clearScreen() {
        fillRect(0, 0, 0, 240, 320, 0);
    }

    // Background; flashes red in state 6
    public void paintBackground() {
        // A blackout overrides everything. On the map in state 6 the screen is filled only on even
        // frameCounter values and not filled at all on odd ones, producing the flash.
        if (game.blackout) {
            fillRect(0, 0, 0, 240, 320, 0);
        } else if (screenKind == 0 && screenState == 6) {
            if (frameCounter % 2 == 0) {
                fillRect(16711680, 0, 0, 240, 320, 0);
            }
        } else {
            fillRect(0, 0, 0, 240, 320, 0);
        }
    }

    // Draw number ending at startX, padded to two digits; digit 0 is the tenth glyph
    public void drawNumber(int number, int startX, int y, int spacing, Image source) {
        // Digits are cut from a strip where glyph d sits at column d - 1 and zero at column 9.
        // Numbers below 10 get a leading zero two glyph widths left of startX, so 7 draws as 07
        // and 0 as 00. Each further digit steps left by the glyph width plus spacing. A negative
        // number draws only the padding zero.
        int unitWidth = source.getWidth() / 10;
        int x = startX;
        int height = source.getHeight();

        if (number / 10 == 0) {
            drawClippedImage(source, x - unitWidth - unitWidth, y, unitWidth, height, 9 * unitWidth, 0);
        }

        if (number == 0) {
            drawClippedImage(source, x - unitWidth, y, unitWidth, height, 9 * unitWidth, 0);
        } else {
            while (number > 0) {
                int digit = number % 10;
                number /= 10;
                x -= unitWidth + spacing;

                if (digit != 0) {
                    drawClippedImage(source, x, y, unitWidth, height, (digit - 1) * unitWidth, 0);
                } else {
                    drawClippedImage(source, x, y, unitWidth, height, 9 * unitWidth, 0);
                }
            }
        }
    }

    // Draw number ending at startX
    public void drawNumberUnpadded(int number, int startX, int y, int padding, Image source) {
        // Same right-aligned layout as drawNumber without the leading zero; padding is the extra
        // gap between digits. A negative number draws nothing.
        int digitWidth = source.getWidth() / 10;
        int x = startX;
        int height = source.getHeight();

        if (number == 0) {
            drawClippedImage(source, x - digitWidth, y, digitWidth, height, 9 * digitWidth, 0);
        } else {
            while (number > 0) {
                int digit = number % 10;
                number /= 10;
                x -= digitWidth + padding;

                if (digit != 0) {
                    drawClippedImage(source, x, y, digitWidth, height, (digit - 1) * digitWidth, 0);
                } else {
                    drawClippedImage(source, x, y, digitWidth, height, 9 * digitWidth, 0);
                }
            }
        }
    }

    // Draw number starting at startX
    public void drawNumberLeftAligned(int number, int startX, int y, int padding, Image source) {
        int digitWidth = source.getWidth() / 10;
        int x = startX;
        int height = source.getHeight();
        // The start point is moved right by the digit count and the number is drawn backwards from
        // its last digit. For 120 with 6 px glyphs, x starts at startX + 18, and 0, 2 and 1 land
        // at +12, +6 and +0. A negative number draws nothing.
        int digitCount = countDigits(number);

        if (number == 0) {
            drawClippedImage(source, x, y, digitWidth, height, 9 * digitWidth, 0);
        } else {
            x = x + (digitCount + padding) * digitWidth;

            while (number > 0) {
                int digit = number % 10;
                number /= 10;
                x -= digitWidth + padding;

                if (digit != 0) {
                    drawClippedImage(source, x, y, digitWidth, height, (digit - 1) * digitWidth, 0);
                } else {
                    drawClippedImage(source, x, y, digitWidth, height, 9 * digitWidth, 0);
                }
            }
        }
    }

    // Digit count, at least one
    public int countDigits(int number) {
        // Zero and negative numbers count as one digit.
        int digitCount = 0;
        for (; number > 0; digitCount++) {
            number /= 10;
        }

        if (digitCount == 0) {
            digitCount++;
        }

        return digitCount;
    }

    // Labelled number
    public void drawLabelNumber(int number, int startX, int y) {
        // An empty save slot passes level -1, which draws the label without digits.
        drawClippedImage(uiImages[7], startX, y, 25, 13, 0, 0);
        drawNumberLeftAligned(number, startX + 33, y + 1, 0, uiImages[16]);
    }

    // ==========================================
    // Ending and story screens
    // ==========================================

    // Ending text
    public void drawEnding() {
        // tick rises on each paint. The two lines are centred on x 120, the first one line height
        // above the screen's middle.
        tick++;
        fillRect(0, 0, 0, 240, 320, 0);
        drawText("恭喜游戏通关", 16777215, GameData.font, 120, 160 - GameData.lineHeight, 17);
        drawText("谢谢您的支持！", 16777215, GameData.font, 120, 160, 17);
    }

    // Story illustration with colour-cycling text
    public void drawIllustration() {
        fillRect(0, 0, 0, 240, 320, 0);
        // A negative cgId means the command has no picture; otherwise the picture is centred on
        // the screen.
        if (game.stage.commands[GameScreen2.commandIndex].cgId >= 0) {
            int centerX = (240 - cgImages[game.stage.commands[GameScreen2.commandIndex].cgId].getWidth()) / 2;
            int imageY = (320 - cgImages[game.stage.commands[GameScreen2.commandIndex].cgId].getHeight()) / 2;
            drawClippedImage(cgImages[game.stage.commands[GameScreen2.commandIndex].cgId], centerX, imageY,
                    cgImages[game.stage.commands[GameScreen2.commandIndex].cgId].getWidth(),
                    cgImages[game.stage.commands[GameScreen2.commandIndex].cgId].getHeight(), 0, 0);
        }
        int height = game.stage.mapCursor.pages[game.stage.mapCursor.pageIndex].length;
        // The color index runs down and back up through waveTable, changing every two frames. With
        // 5 entries the period is 9 steps and the index goes 4, 3, 2, 1, 0, 1, 2, 3, 4.
        int index = Math.abs(game.frameTick / 2 % (2 * SpriteRenderer.waveTable.length - 1) - (SpriteRenderer.waveTable.length - 1));

        // The page's lines are centred vertically at 16 px each and drawn centred on x 120.
        for (int i = 0; i < height; i++) {
            spriteRenderer.drawString(game.stage.mapCursor.pages[game.stage.mapCursor.pageIndex][i], 120, (320 - height * 16) / 2 + i * 16, 2, -1, 0, SpriteRenderer.waveTable[index]);
        }
    }

    // Dialog portrait, left or mirrored on the right
    public void drawDialogPortrait(short side, int width, int height) {
        // Side comes from column 3 of the page header; 0 places the portrait at the left, 1 at the
        // right, and any other value draws none.
        switch (side) {
            case 0:
                drawClippedImage(game.stage.mapCursor.portrait, 0, 316 - height, width, height, 0, 0);
                break;
            case 1:
                graphics.setClip(0, 0, 240, 320);
                // Mirrored, so the right-side portrait faces the other way. Both sides sit 4 px
                // above the screen bottom.
                graphics.drawRegion(game.stage.mapCursor.portrait, 0, 0, width, height, Sprite.TRANS_MIRROR, 240 - width, 316 - height, 0);
                break;
        }
    }

    // Speaker name plate
    public void drawSpeakerName(short side, int imageX, int imageY) {
        // Column 1 of the page header is the speaker's row in textTables[7], and 0 means no
        // speaker, so no plate is drawn.
        if (game.stage.mapCursor.pageHeaders[game.stage.mapCursor.pageIndex][1] == 0) {
            return;
        }
        if (game.stage.mapCursor.portrait != null) {
            drawClippedImage(uiImages[34], 0, 242, 103, 23, 0, 0);
            // The plate image always sits at the left; the name moves right by the portrait width
            // only when a portrait is present and side is 0.
            spriteRenderer.drawString(textTables[7][game.stage.mapCursor.pageHeaders[game.stage.mapCursor.pageIndex][1]], imageX + (side == 0 ? game.stage.mapCursor.portrait.getWidth() : 0), imageY, 2, 1, 0, 16757760);
        } else {
            drawClippedImage(uiImages[34], 0, 242, 103, 23, 0, 0);
            spriteRenderer.drawString(textTables[7][game.stage.mapCursor.pageHeaders[game.stage.mapCursor.pageIndex][1]], imageX, imageY, 2, 1, 0, 16757760);
        }
    }

    // Dialog text
    public void drawDialogText() {
        // Without a speaker, n becomes -2 and the text starts at y 274 instead of 272. When a
        // portrait is on the left (column 3 of the header is 0) the text starts after the
        // portrait's width.
        int n = 0;
        if (game.stage.mapCursor.pageHeaders[game.stage.mapCursor.pageIndex][1] == 0) {
            n = -2;
        }
        if (game.stage.mapCursor.portrait != null) {
            spriteRenderer.drawLines(textBlocks[0], textBlockRows[0], textBlockScroll[0], 8 + (game.stage.mapCursor.pageHeaders[game.stage.mapCursor.pageIndex][3] == 0 ? game.stage.mapCursor.portrait.getWidth() : 0), 286 - n - 14, 0, -1, 0, 0);
        } else {
            spriteRenderer.drawLines(textBlocks[0], textBlockRows[0], textBlockScroll[0], 8, 286 - n - 14, 0, -1, 0, 0);
        }
    }

    // Bottom dialog box
    public void drawDialog() {
        // Order matters: the box first, then portrait, name and text on top, and last the prompt
        // arrow, which steps through arrowOffsets every 4 frames and so bobs by one pixel over 16
        // frames.
        drawClippedImage(uiImages[33], 0, 320 - uiImages[33].getHeight(), 240, 66, 0, 0);
        if (game.stage.mapCursor.portrait != null) {
            drawDialogPortrait(game.stage.mapCursor.pageHeaders[game.stage.mapCursor.pageIndex][3], game.stage.mapCursor.portrait.getWidth(), game.stage.mapCursor.portrait.getHeight());
        }
        drawSpeakerName(game.stage.mapCursor.pageHeaders[game.stage.mapCursor.pageIndex][3], 47, 250);
        drawDialogText();
        drawClippedImage(uiImages[15], 115, 311 + arrowOffsets[game.frameTick / 4 % 4], 9, 9, 0, 0);
    }

    // Load save slot summaries, creating three empty records on first run
    public void loadSaveSummaries() {
        // Every slot is marked empty first, so any failure below leaves the remaining slots empty.
        for (int i = 0; i < saveSlotHeroLevel.length; i++) {
            saveSlotHeroLevel[i] = -1;
        }
        RecordStore saveStore = null;
        DataInputStream inData = null;
        try {
            saveStore = RecordStore.openRecordStore("SRMSN73", true);
            // An empty store gets three one-byte records holding -1, one per slot; in a fresh
            // store these get ids 1 to 3. Nothing else is read in that case.
            if (saveStore.getNumRecords() == 0) {
                for (int i = 0; i < 3; i++) {
                    byte[] d = new byte[] {-1};
                    saveStore.addRecord(d, 0, d.length);
                }
                saveStore.closeRecordStore();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        try {
            for (int i = 0; i < 3; i++) {
                // Record ids start at 1, so slot i reads record i + 1.
                byte[] dataBuffer = saveStore.getRecord(i + 1);
                saveSlotHeroLevel[i] = dataBuffer[0];
                // A one-byte record is an empty slot. Its -1 byte has already been copied into
                // saveSlotHeroLevel.
                if (dataBuffer.length == 1) {
                    continue;
                }
                ByteArrayInputStream dataReader = new ByteArrayInputStream(dataBuffer);
                inData = new DataInputStream(dataReader);
                // The level byte is already taken from the array; the rest follows writeSave's
                // header order of time, hero index and event.
                inData.skipBytes(1);
                saveSlotTime[i] = inData.readLong();
                saveSlotHeroIndex[i] = inData.readShort();
                saveSlotEvent[i] = inData.readShort();
            }
            saveStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Save game
    public void writeSave(int currentSaveIndex) {
        // The record layout is fixed and must stay in step with readSaveSlot, which reads the same
        // fields in the same order with no version marker and no lengths except the counts written
        // for inventory, events and actor rows. Any field added here needs the matching read
        // there.
        byte[] data = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Slot summary
            saveSlotHeroLevel[currentSaveIndex] = characters[activeCharacter].level;
            // The first 13 bytes (level, time, hero index, event) form the summary that
            // loadSaveSummaries reads without parsing the rest.
            saveSlotTime[currentSaveIndex] = saveTime;
            // saveSlotHeroIndex stores the active roster index. readSaveSlot reads this
            // field back into activeCharacter.
            saveSlotHeroIndex[currentSaveIndex] = activeCharacter;
            // Records the first active event that has kind 0 and is enabled. If no event matches,
            // saveSlotEvent keeps the value this slot already held.
            int k = 0;
            for (; k < game.stage.activeEvents.size(); k++) {
                int eventId = ((Integer) game.stage.activeEvents.elementAt(k)).intValue();
                if (game.stage.events[eventId].kind == 0 && game.stage.events[eventId].flag == 1) {
                    saveSlotEvent[currentSaveIndex] = (short) eventId;
                    break;
                }
            }

            // Level comes first so loadSaveSummaries can read it straight from the array; a level
            // of 0 or more marks the slot as used.
            dos.writeByte(saveSlotHeroLevel[currentSaveIndex]);
            dos.writeLong(saveSlotTime[currentSaveIndex]);
            dos.writeShort(saveSlotHeroIndex[currentSaveIndex]);
            dos.writeShort(saveSlotEvent[currentSaveIndex]);
            // Only the active hero's tile and facing are stored; readSaveSlot puts them back after
            // the map has loaded.
            dos.writeShort(characters[activeCharacter].tileIndex);
            dos.writeByte(characters[activeCharacter].direction);
            dos.writeInt(Hero.gold);
            dos.writeShort(GameScreen2.world.mapId);
            dos.writeShort(GameScreen2.world.entryPoint);
            dos.writeByte(partySize);
            dos.writeByte(formation);

            // All of partyOrder is written, not only the first partySize entries, so the loader
            // reads a fixed count.
            for (k = 0; k < partyOrder.length; k++) {
                dos.writeShort(partyOrder[k]);
            }

            for (k = 0; k < characters.length; k++) {
                dos.writeShort(characters[k].storedValue1);
                dos.writeShort(characters[k].storedValue2);
                dos.writeShort(characters[k].storedValue3);
                dos.writeShort(characters[k].storedValue4);
                dos.writeShort(characters[k].storedValue5);
                dos.writeByte(characters[k].level);
                // Every levelTable cell is written; the loader allocates GameData.sizes[7] rows of
                // 2, so each hero's table must have that shape.
                for (int l = 0; l < characters[k].levelTable.length; l++) {
                    for (int i1 = 0; i1 < characters[k].levelTable[l].length; i1++) {
                        dos.writeShort(characters[k].levelTable[l][i1]);
                    }
                }
                dos.writeByte(characters[k].levelIndex);
                dos.writeShort(characters[k].weaponId);
                // Each worn piece stores its id, eight stat shorts, element, element power and
                // slots used, then one short per socket, -1 for empty. Socket shorts appear only
                // if the piece has a slots array, and the loader learns the socket count by
                // calling init with the id, so both sides must agree for that id.
                dos.writeShort(characters[k].weapon.hp);
                dos.writeShort(characters[k].weapon.mp);
                dos.writeShort(characters[k].weapon.attack);
                dos.writeShort(characters[k].weapon.defense);
                dos.writeShort(characters[k].weapon.magic);
                dos.writeShort(characters[k].weapon.magicDefense);
                dos.writeShort(characters[k].weapon.agility);
                dos.writeShort(characters[k].weapon.luck);
                dos.writeByte(characters[k].weapon.element);
                dos.writeByte(characters[k].weapon.elementPower);
                dos.writeByte(characters[k].weapon.slotsUsed);
                if (characters[k].weapon.slots != null) {
                    for (int l = 0; l < characters[k].weapon.slots.length; l++) {
                        if (characters[k].weapon.slots[l] != null) {
                            dos.writeShort(characters[k].weapon.slots[l].id);
                        } else {
                            dos.writeShort(-1);
                        }
                    }
                }
                dos.writeShort(characters[k].armorId);
                dos.writeShort(characters[k].armor.hp);
                dos.writeShort(characters[k].armor.mp);
                dos.writeShort(characters[k].armor.attack);
                dos.writeShort(characters[k].armor.defense);
                dos.writeShort(characters[k].armor.magic);
                dos.writeShort(characters[k].armor.magicDefense);
                dos.writeShort(characters[k].armor.agility);
                dos.writeShort(characters[k].armor.luck);
                dos.writeByte(characters[k].armor.element);
                dos.writeByte(characters[k].armor.elementPower);
                dos.writeByte(characters[k].armor.slotsUsed);
                if (characters[k].armor.slots != null) {
                    for (int l = 0; l < characters[k].armor.slots.length; l++) {
                        if (characters[k].armor.slots[l] != null) {
                            dos.writeShort(characters[k].armor.slots[l].id);
                        } else {
                            dos.writeShort(-1);
                        }
                    }
                }
                dos.writeShort(characters[k].shieldId);
                dos.writeShort(characters[k].shield.hp);
                dos.writeShort(characters[k].shield.mp);
                dos.writeShort(characters[k].shield.attack);
                dos.writeShort(characters[k].shield.defense);
                dos.writeShort(characters[k].shield.magic);
                dos.writeShort(characters[k].shield.magicDefense);
                dos.writeShort(characters[k].shield.agility);
                dos.writeShort(characters[k].shield.luck);
                dos.writeByte(characters[k].shield.element);
                dos.writeByte(characters[k].shield.elementPower);
                dos.writeByte(characters[k].shield.slotsUsed);
                if (characters[k].shield.slots != null) {
                    for (int l = 0; l < characters[k].shield.slots.length; l++) {
                        if (characters[k].shield.slots[l] != null) {
                            dos.writeShort(characters[k].shield.slots[l].id);
                        } else {
                            dos.writeShort(-1);
                        }
                    }
                }
                dos.writeShort(characters[k].charmId);
                dos.writeShort(characters[k].charm.hp);
                dos.writeShort(characters[k].charm.mp);
                dos.writeShort(characters[k].charm.attack);
                dos.writeShort(characters[k].charm.defense);
                dos.writeShort(characters[k].charm.magic);
                dos.writeShort(characters[k].charm.magicDefense);
                dos.writeShort(characters[k].charm.agility);
                dos.writeShort(characters[k].charm.luck);
                dos.writeByte(characters[k].charm.element);
                dos.writeByte(characters[k].charm.elementPower);
                dos.writeByte(characters[k].charm.slotsUsed);
                if (characters[k].charm.slots != null) {
                    for (int l = 0; l < characters[k].charm.slots.length; l++) {
                        if (characters[k].charm.slots[l] != null) {
                            dos.writeShort(characters[k].charm.slots[l].id);
                        } else {
                            dos.writeShort(-1);
                        }
                    }
                }
                dos.writeByte(characters[k].weaponType);
                dos.writeByte(characters[k].armorType);
                dos.writeByte(characters[k].shieldType);
                dos.writeByte(characters[k].charmType);
                dos.writeShort(characters[k].defaultWeapon);
                dos.writeShort(characters[k].defaultArmor);
                dos.writeShort(characters[k].defaultShield);
                dos.writeShort(characters[k].defaultCharm);
                dos.writeInt(characters[k].hp);
                dos.writeShort(characters[k].mp);
                dos.writeInt(characters[k].maxHp);
                dos.writeShort(characters[k].maxMp);
                dos.writeByte(characters[k].element);
                dos.writeByte(characters[k].elementPower);
                dos.writeShort(characters[k].attack);
                dos.writeShort(characters[k].defense);
                dos.writeShort(characters[k].magic);
                dos.writeShort(characters[k].magicDefense);
                dos.writeShort(characters[k].agility);
                dos.writeShort(characters[k].luck);
                dos.writeInt(characters[k].exp);
                dos.writeInt(characters[k].nextExp);
                dos.writeBoolean(characters[k].joined);
                // Hero.partyTurn is static yet written once per hero; the loader reads it each
                // time, so the last copy wins.
                dos.writeByte(Hero.partyTurn);
            }
            // The count is a short and each entry's count a byte. Only equipment types 0 to 7
            // carry the stat and socket block, since other items are rebuilt from their id alone.
            short itemCount = (short) inventory.size();
            dos.writeShort(itemCount);
            for (int g1 = 0; g1 < itemCount; g1++) {
                Item item = (Item) inventory.elementAt(g1);
                dos.writeShort(item.id);
                switch (item.type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        dos.writeShort(item.hp);
                        dos.writeShort(item.mp);
                        dos.writeShort(item.attack);
                        dos.writeShort(item.defense);
                        dos.writeShort(item.magic);
                        dos.writeShort(item.magicDefense);
                        dos.writeShort(item.agility);
                        dos.writeShort(item.luck);
                        dos.writeByte(item.element);
                        dos.writeByte(item.elementPower);
                        dos.writeByte(item.slotsUsed);
                        if (item.slots != null) {
                            for (int l = 0; l < item.slots.length; l++) {
                                if (item.slots[l] != null) {
                                    dos.writeShort(item.slots[l].id);
                                } else {
                                    dos.writeShort(-1);
                                }
                            }
                        }
                        break;
                }
                dos.writeByte(item.count);
            }
            // These arrays are written without lengths, so ScriptVars must have the same sizes
            // when loading.
            for (int l = 0; l < ScriptVars.actorShown.length; l++) {
                dos.writeBoolean(ScriptVars.actorShown[l]);
            }
            for (int l = 0; l < ScriptVars.flagsB.length; l++) {
                dos.writeBoolean(ScriptVars.flagsB[l]);
            }
            for (int l = 0; l < ScriptVars.variables.length; l++) {
                for (int i2 = 0; i2 < ScriptVars.variables[l].length; i2++) {
                    dos.writeShort(ScriptVars.variables[l][i2]);
                }
            }
            // Event indexes are stored as ints after a short count; the loader replays each
            // through activateEvent.
            dos.writeShort(game.stage.activeEvents.size());
            for (int l = 0; l < game.stage.activeEvents.size(); l++) {
                dos.writeInt(((Integer) game.stage.activeEvents.elementAt(l)).intValue());
            }
            // One state byte for every event in the table, in table order.
            for (int l = 0; l < game.stage.events.length; l++) {
                dos.writeByte(game.stage.events[l].state);
            }
            for (int l = 0; l < GameScreen2.actors.length; l++) {
                // Each actor stores its kind and row count, then every row; the loader allocates
                // rows of 5 shorts, so every row must have 5 entries.
                dos.writeInt(GameScreen2.actors[l].kind);
                dos.writeInt(GameScreen2.actors[l].rows.length);
                for (int i2 = 0; i2 < GameScreen2.actors[l].rows.length; i2++) {
                    for (int i3 = 0; i3 < GameScreen2.actors[l].rows[i2].length; i3++) {
                        dos.writeShort(GameScreen2.actors[l].rows[i2][i3]);
                    }
                }
            }
            // Map object positions come last because the loader can restore them only after the
            // saved map has been loaded.
            for (int l = 0; l < GameScreen2.world.currentMap.mapObjects.length; l++) {
                dos.writeShort(GameScreen2.world.currentMap.mapObjects[l].posX);
                dos.writeShort(GameScreen2.world.currentMap.mapObjects[l].posY);
            }

            // The bytes are taken before the streams close; writing the record is a separate step
            // with its own error handling.
            data = baos.toByteArray();
            dos.close();
            baos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            RecordStore saveRecord = RecordStore.openRecordStore("SRMSN73", true);
            // setRecord overwrites the slot's record, created by loadSaveSummaries, at id slot +
            // 1.
            saveRecord.setRecord(currentSaveIndex + 1, data, 0, data.length);
            saveRecord.closeRecordStore();
        } catch (Exception e1) {
        }
    }

    // Load save
    public boolean readSaveSlot(int slot) {
        RecordStore store = null;
        boolean result = true;
        try {
            // The store is opened without creating it, so a missing store raises
            // RecordStoreException and the method returns false.
            store = RecordStore.openRecordStore("SRMSN73", false);
            if (store.getNumRecords() == 0) {
                result = false;
                return result;
            }
            byte[] record = store.getRecord(slot + 1);
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);
            // The roster is replaced before parsing, so a failure part way returns false with new,
            // partly filled Heroes in place.
            for (int i = 0; i < characters.length; i++) {
                characters[i] = new Hero();
            }
            try {
                // Skips the level byte, which only the slot summary uses.
                dis.readByte();
                saveTime = dis.readLong();
                // Reads the roster index that writeSave stored in saveSlotHeroIndex. It must lie
                // within the roster, because it indexes characters immediately.
                activeCharacter = dis.readShort();
                // The saved event index is skipped; it serves only the slot summary.
                dis.readShort();
                characters[activeCharacter].tileIndex = dis.readShort();
                characters[activeCharacter].direction = dis.readByte();
                Hero.gold = dis.readInt();
                // The map id and entry are held until everything else is read, because the map
                // loads near the end.
                short stageId = dis.readShort();
                short entryPoint = dis.readShort();
                partySize = dis.readByte();
                formation = dis.readByte();

                for (int i = 0; i < partyOrder.length; i++) {
                    partyOrder[i] = dis.readShort();
                }

                // imageId, spriteId and heroIndex are not stored in the record. They always equal
                // the roster index.
                for (int i = 0; i < characters.length; i++) {
                    short index = (short) i;
                    characters[i].imageId = index;
                    characters[i].spriteId = index;
                    characters[i].heroIndex = index;
                    characters[i].storedValue1 = dis.readShort();
                    characters[i].storedValue2 = dis.readShort();
                    characters[i].storedValue3 = dis.readShort();
                    characters[i].storedValue4 = dis.readShort();
                    characters[i].storedValue5 = dis.readShort();
                    characters[i].level = dis.readByte();
                    characters[i].levelTable = new short[GameData.sizes[7]][2];
                    for (int k = 0; k < characters[i].levelTable.length; k++) {
                        for (int l = 0; l < characters[i].levelTable[k].length; l++) {
                            characters[i].levelTable[k][l] = dis.readShort();
                        }
                    }
                    characters[i].levelIndex = dis.readByte();
                    // init builds the base item from the id, including its slots array, and the
                    // saved stats then overwrite its values; socketed gems are recreated from
                    // their ids.
                    characters[i].weaponId = dis.readShort();
                    characters[i].weapon = new Item();
                    characters[i].weapon.init(characters[i].weaponId);
                    characters[i].weapon.hp = dis.readShort();
                    characters[i].weapon.mp = dis.readShort();
                    characters[i].weapon.attack = dis.readShort();
                    characters[i].weapon.defense = dis.readShort();
                    characters[i].weapon.magic = dis.readShort();
                    characters[i].weapon.magicDefense = dis.readShort();
                    characters[i].weapon.agility = dis.readShort();
                    characters[i].weapon.luck = dis.readShort();
                    characters[i].weapon.element = dis.readByte();
                    characters[i].weapon.elementPower = dis.readByte();
                    characters[i].weapon.slotsUsed = dis.readByte();
                    if (characters[i].weapon.slots != null) {
                        for (int l = 0; l < characters[i].weapon.slots.length; l++) {
                            short slotItemId = dis.readShort();
                            if (slotItemId >= 0) {
                                characters[i].weapon.slots[l] = new Item();
                                characters[i].weapon.slots[l].id = slotItemId;
                                characters[i].weapon.slots[l].init(characters[i].weapon.slots[l].id);
                            }
                        }
                    }
                    characters[i].armorId = dis.readShort();
                    characters[i].armor = new Item();
                    characters[i].armor.init(characters[i].armorId);
                    characters[i].armor.hp = dis.readShort();
                    characters[i].armor.mp = dis.readShort();
                    characters[i].armor.attack = dis.readShort();
                    characters[i].armor.defense = dis.readShort();
                    characters[i].armor.magic = dis.readShort();
                    characters[i].armor.magicDefense = dis.readShort();
                    characters[i].armor.agility = dis.readShort();
                    characters[i].armor.luck = dis.readShort();
                    characters[i].armor.element = dis.readByte();
                    characters[i].armor.elementPower = dis.readByte();
                    characters[i].armor.slotsUsed = dis.readByte();
                    if (characters[i].armor.slots != null) {
                        for (int l = 0; l < characters[i].armor.slots.length; l++) {
                            short slotItemId = dis.readShort();
                            if (slotItemId >= 0) {
                                characters[i].armor.slots[l] = new Item();
                                characters[i].armor.slots[l].id = slotItemId;
                                characters[i].armor.slots[l].init(characters[i].armor.slots[l].id);
                            }
                        }
                    }
                    characters[i].shieldId = dis.readShort();
                    characters[i].shield = new Item();
                    characters[i].shield.init(characters[i].shieldId);
                    characters[i].shield.hp = dis.readShort();
                    characters[i].shield.mp = dis.readShort();
                    characters[i].shield.attack = dis.readShort();
                    characters[i].shield.defense = dis.readShort();
                    characters[i].shield.magic = dis.readShort();
                    characters[i].shield.magicDefense = dis.readShort();
                    characters[i].shield.agility = dis.readShort();
                    characters[i].shield.luck = dis.readShort();
                    characters[i].shield.element = dis.readByte();
                    characters[i].shield.elementPower = dis.readByte();
                    characters[i].shield.slotsUsed = dis.readByte();
                    if (characters[i].shield.slots != null) {
                        for (int l = 0; l < characters[i].shield.slots.length; l++) {
                            short slotItemId = dis.readShort();
                            if (slotItemId >= 0) {
                                characters[i].shield.slots[l] = new Item();
                                characters[i].shield.slots[l].id = slotItemId;
                                characters[i].shield.slots[l].init(characters[i].shield.slots[l].id);
                            }
                        }
                    }
                    characters[i].charmId = dis.readShort();
                    characters[i].charm = new Item();
                    characters[i].charm.init(characters[i].charmId);
                    characters[i].charm.hp = dis.readShort();
                    characters[i].charm.mp = dis.readShort();
                    characters[i].charm.attack = dis.readShort();
                    characters[i].charm.defense = dis.readShort();
                    characters[i].charm.magic = dis.readShort();
                    characters[i].charm.magicDefense = dis.readShort();
                    characters[i].charm.agility = dis.readShort();
                    characters[i].charm.luck = dis.readShort();
                    characters[i].charm.element = dis.readByte();
                    characters[i].charm.elementPower = dis.readByte();
                    characters[i].charm.slotsUsed = dis.readByte();
                    if (characters[i].charm.slots != null) {
                        for (int l = 0; l < characters[i].charm.slots.length; l++) {
                            short slotItemId = dis.readShort();
                            if (slotItemId >= 0) {
                                characters[i].charm.slots[l] = new Item();
                                characters[i].charm.slots[l].id = slotItemId;
                                characters[i].charm.slots[l].init(characters[i].charm.slots[l].id);
                            }
                        }
                    }
                    characters[i].weaponType = dis.readByte();
                    characters[i].armorType = dis.readByte();
                    characters[i].shieldType = dis.readByte();
                    characters[i].charmType = dis.readByte();
                    characters[i].defaultWeapon = dis.readShort();
                    characters[i].defaultArmor = dis.readShort();
                    characters[i].defaultShield = dis.readShort();
                    characters[i].defaultCharm = dis.readShort();
                    // equipAll runs before the saved hero stats are read, so the saved hp, maxima
                    // and stats that follow replace whatever values it set.
                    characters[i].equipAll(characters[i].weapon, characters[i].armor, characters[i].shield, characters[i].charm);
                    characters[i].hp = dis.readInt();
                    characters[i].mp = dis.readShort();
                    characters[i].maxHp = dis.readInt();
                    characters[i].maxMp = dis.readShort();
                    characters[i].element = dis.readByte();
                    characters[i].elementPower = dis.readByte();
                    characters[i].attack = dis.readShort();
                    characters[i].defense = dis.readShort();
                    characters[i].magic = dis.readShort();
                    characters[i].magicDefense = dis.readShort();
                    characters[i].agility = dis.readShort();
                    characters[i].luck = dis.readShort();
                    characters[i].exp = dis.readInt();
                    characters[i].nextExp = dis.readInt();
                    characters[i].joined = dis.readBoolean();
                    Hero.partyTurn = dis.readByte();
                }
                // Entries are appended directly, bypassing addItem, so saved entries and counts
                // come back exactly, including separate equipment pieces.
                inventory.removeAllElements();
                short itemCount = dis.readShort();
                for (int i = 0; i < itemCount; i++) {
                    Item item = new Item();
                    item.id = dis.readShort();
                    item.init(item.id);
                    switch (item.type) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            item.hp = dis.readShort();
                            item.mp = dis.readShort();
                            item.attack = dis.readShort();
                            item.defense = dis.readShort();
                            item.magic = dis.readShort();
                            item.magicDefense = dis.readShort();
                            item.agility = dis.readShort();
                            item.luck = dis.readShort();
                            item.element = dis.readByte();
                            item.elementPower = dis.readByte();
                            item.slotsUsed = dis.readByte();
                            if (item.slots != null) {
                                for (int l = 0; l < item.slots.length; l++) {
                                    short slotItemId = dis.readShort();
                                    if (slotItemId >= 0) {
                                        item.slots[l] = new Item();
                                        item.slots[l].id = slotItemId;
                                        item.slots[l].init(item.slots[l].id);
                                    }
                                }
                            }
                            break;
                    }
                    item.count = dis.readByte();
                    inventory.addElement(item);
                }
                for (int i = 0; i < ScriptVars.actorShown.length; i++) {
                    ScriptVars.actorShown[i] = dis.readBoolean();
                }
                for (int i = 0; i < ScriptVars.flagsB.length; i++) {
                    ScriptVars.flagsB[i] = dis.readBoolean();
                }
                for (int i = 0; i < ScriptVars.variables.length; i++) {
                    for (int j = 0; j < ScriptVars.variables[i].length; j++) {
                        ScriptVars.variables[i][j] = dis.readShort();
                    }
                }
                // Event counters and queues are reset, then each saved active event is replayed,
                // and only after that are the saved states written over the events, so the saved
                // states win over anything activation set.
                for (int i = 0; i < game.stage.events.length; i++) {
                    game.stage.events[i].count = 0;
                    game.stage.events[i].triggered = 0;
                }
                game.stage.activeEvents.removeAllElements();
                game.stage.eventTriggers.removeAllElements();
                game.stage.pendingTrigger = -1;
                short eventCount = dis.readShort();
                for (int i = 0; i < eventCount; i++) {
                    int eventIndex = dis.readInt();
                    game.stage.activateEvent(eventIndex);
                }
                for (int i = 0; i < game.stage.events.length; i++) {
                    game.stage.events[i].state = dis.readByte();
                }
                // Actors are rebuilt from scratch, each with rows of 5 shorts.
                for (int i = 0; i < GameScreen2.actors.length; i++) {
                    GameScreen2.actors[i] = new Actor();
                    GameScreen2.actors[i].kind = dis.readInt();
                    int actorRowCount = dis.readInt();
                    GameScreen2.actors[i].rows = new short[actorRowCount][5];
                    for (int j = 0; j < actorRowCount; j++) {
                        for (int c = 0; c < GameScreen2.actors[i].rows[j].length; c++) {
                            GameScreen2.actors[i].rows[j][c] = dis.readShort();
                        }
                    }
                }
                // loadMap must run before the tile loop, because it provides the tile array that
                // the loop fills. placeAt also needs the loaded map.
                // loadMap puts the hero at the map's entry, so the saved tile and direction are kept.
                short tile = characters[activeCharacter].tileIndex;
                byte direction = characters[activeCharacter].direction;
                // Loads the saved stage at its saved entry, which must happen before placing the
                // hero and before reading map object positions; the hero is then marked active and
                // moved back to the saved tile and direction.
                game.stage.startSceneAt(stageId, entryPoint);
                characters[activeCharacter].active = true;
                characters[activeCharacter].placeAt(tile, direction);
                for (int t = 0; t < GameScreen2.world.currentMap.mapObjects.length; t++) {
                    GameScreen2.world.currentMap.mapObjects[t].posX = dis.readShort();
                    GameScreen2.world.currentMap.mapObjects[t].posY = dis.readShort();
                    // The tile index is derived from pixel position with 16 px tiles: posX 48 and
                    // posY 32 on a map 20 tiles wide give 3 + 2 * 20 = 43.
                    GameScreen2.world.currentMap.mapObjects[t].tileIndex = (short) (GameScreen2.world.currentMap.mapObjects[t].posX / 16 + GameScreen2.world.currentMap.mapObjects[t].posY / 16 * GameScreen2.world.currentMap.tileColumns);
                }
                // The finally block below closes the store on this and every other return path.
                return result;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        } catch (RecordStoreException e) {
            result = false;
            return result;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException rsnoe) {
                rsnoe.printStackTrace();
            } catch (RecordStoreException rse) {
                rse.printStackTrace();
            }
        }
    }

    // Stop all music
    public void stopAllMusic() {
        try {
            // Only started players are stopped; others keep their resources, and any exception is
            // ignored.
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null && players[i].getState() == Player.STARTED)
                {
                    players[i].stop();
                }
            }
        } catch (Exception e) {
        }
    }

    // Play music, releasing the previous player
    public void playMusic(int trackId, int loopCount) {
        // Nothing happens when sound is off or trackId is negative. The current player is closed
        // and dropped first, so playing the same track again closes it and builds a fresh one.
        // currentLoopCount is updated only when a player was current.
        if (soundEnabled && trackId >= 0) {
            stopAllMusic();
            if (GameScreen.currentPlayerIndex >= 0) {
                if (players[GameScreen.currentPlayerIndex] != null) {
                    players[GameScreen.currentPlayerIndex].close();
                }
                players[GameScreen.currentPlayerIndex] = null;
                GameScreen.currentPlayerIndex = -1;
                GameScreen.currentLoopCount = loopCount;
            }
            try {
                if (players[trackId] == null) {
                    loadPlayer(trackId);
                }
                // If the player could not be created, realize throws, the exception is ignored,
                // and currentPlayerIndex stays -1 because it is set only after prefetch succeeds.
                players[trackId].realize();
                players[trackId].prefetch();
                GameScreen.currentPlayerIndex = trackId;
                if (players[trackId] != null) {
                    players[trackId].setLoopCount(loopCount);
                    players[trackId].start();
                }
            } catch (Exception e) {
            }
        }
    }

    // Create the player for a MIDI resource
    private void loadPlayer(int trackId) {
        // For example, track 3 loads "/sound/3.mid".
        players[trackId] = createPlayer("/sound/" + trackId + ".mid", "audio/midi");
    }

    private Player createPlayer(String path, String contentType) {
        // Returns null when the stream cannot be turned into a player.
        InputStream stream = getClass().getResourceAsStream(path);
        try {
            return Manager.createPlayer(stream, contentType);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void selectChapterTrack(int chapter) {
        // Column 2 of the chapter's row in GameData.chapters is the track id.
        chapterTrack = GameData.chapters[chapter][2];
    }

    // Soft-key icon, right or left corner
    public void drawSoftKeyIcon(int stateId) {
        // State 0 draws the right half of the sheet at the bottom-right corner; any other value
        // draws the left half at the bottom-left.
        if (stateId == 0) {
            drawClippedImage(iconImages[1], 209, 304, 31, 16, 31, 0);
        } else {
            drawClippedImage(iconImages[1], 0, 304, 31, 16, 0, 0);
        }
    }

    // Open or close the overlay menu
    public void setMenuMode(boolean open) {
        // Both menu switches and the cursor are reset on open and on close.
        GameScreen.menuOpen = open;
        menuActive = open;
        menuCursor = 0;
        if (open) {
            // The current state is saved before switching to -20 so closing can return to it; the
            // images the overlay needs are loaded on open.
            savedState = screenState;
            changeState(screenState, (byte) -20);
            int[] logoIds = new int[] {13, 14, 15, 16, 2};
            loadImages(logoImagesBank, logoIds, "logo");
            int[] uiIds = new int[] {10, 11, 32};
            loadImages(uiImages, uiIds, "n");
            int[] smIds = new int[] {0};
            loadImages(smallImages, smIds, "sm");
        } else {
            // Closing restores the saved state through changeState and asks for a full redraw,
            // since the overlay covered the scene.
            changeState(screenState, savedState);
            needsRedraw = true;
            savedState = 0;
        }
    }

    // Key handling for the overlay states
    public void handleOverlayKey(int key) {
        // Each overlay state has its own handler; in state -21 any key closes the menu.
        switch (screenState) {
            case -26:
                game.menuScreen.keyHelp(key);
                break;
            case -25:
                game.menuScreen.keyExitConfirm(key);
                break;
            case -24:
                game.menuScreen.keyHelp(key);
                break;
            case -23:
                game.stage.handleSoundMenuKey(key);
                break;
            case -22:
                handleReturnKey(key);
                break;
            case -21:
                setMenuMode(false);
                break;
            case -20:
                handleOverlayMenuKey(key);
                break;
        }
    }

    // Painting for the overlay states
    public void paintOverlay() {
        // Most overlay states draw the scene first and the panel over it; -25 draws only the exit
        // dialog, -22 blanks the screen for the return prompt, and -21 draws nothing.
        switch (screenState) {
            case -26:
                game.stage.renderScene();
                game.menuScreen.drawHelpPage(32, 36);
                break;
            case -25:
                game.menuScreen.drawExitDialog();
                break;
            case -24: {
                game.stage.renderScene();
                game.menuScreen.drawHelpPage(32, 36);
                break;
            }
            case -23:
                game.stage.renderScene();
                drawConfirmPanel(176, 80, GameScreen2.menuIndex);
                break;
            case -22:
                fillRect(0, 0, 0, 240, 320, 0);
                game.drawTextBlock(new String[] {"是否回到主菜单"}, 0, 16777215, 13, 0, 214, 320, 17);
                drawPageArrows();
                break;
            case -20: {
                game.stage.renderScene();
                drawOverlayMenu(176, 136, menuCursor);
                break;
            }
        }
    }

    /**
     * The back key (-7) closes the menu and releases logo images 13 and 14. Select (-6) maps the
     * cursor to state -21 - menuCursor: 0 closes, 1 opens the return prompt, 2 the sound menu, 3
     * the help pages and 4 the exit dialog on the menu screen. Keys -2 and -1 move through the
     * five entries with wrap, so 4 + 1 gives 0 and 0 + 4 gives 4.
     */
    private void handleOverlayMenuKey(int keyCode) {
        switch (keyCode) {
            case -7: {
                GameScreen2.menuIndex = 0;
                setMenuMode(false);
                int[] logoIds = new int[] {13, 14};
                clearImages(logoImagesBank, logoIds);
                break;
            }
            case -6:
                game.menuScreen.cursor = 0;
                // screenState is assigned directly, so setState is not run for these overlay
                // states.
                screenState = (byte) (-21 - menuCursor);
                GameScreen2.menuIndex = 0;
                if (screenState == -21) {
                    setMenuMode(false);
                } else if (screenState == -22) {

                } else if (screenState == -24) {
                    game.menuScreen.screenState = 2;
                    // Help opens with one text block per page, each wrapped from an odd row of
                    // textTables[16] for a 144 by 110 box.
                    allocateTextBlocks(GameData.sizes[13]);
                    for (int i = 0; i < GameData.sizes[13]; i++) {
                        wrapText(textTables[16][i * 2 + 1], 144, 110, i);
                    }
                } else if (screenState == -25) {
                    // The exit choice makes the menu screen active in its state 14.
                    GameCanvas.activeScreen = game.menuScreen;
                    game.menuScreen.screenState = 14;
                }
                break;
            case -2:
                menuCursor = (menuCursor + 1) % 5;
                break;
            case -1:
                menuCursor = (menuCursor + 4) % 5;
                break;
            default:
                break;
        }
    }

    private void handleReturnKey(int keyCode) {
        switch (keyCode) {
            // The back key makes the stage active again in its overlay menu state when the menu
            // was open.
            case -7:
                if (menuOpen) {
                    GameCanvas.activeScreen = game.stage;
                    GameCanvas.activeScreen.screenState = -20;
                }
                break;
            case -6:
                // Confirming clears both menu switches, resets stage and world state, and requests
                // a transition with code 13 from the stage or the battle screen to the menu
                // screen; from any other screen only the switches change.
                menuOpen = menuActive = false;
                if (GameCanvas.activeScreen == game.stage) {
                    frameCounter = 0;
                    // The map moves to prevMap so the stage's resetScene releases its sprites
                    GameScreen2.world.prevMap = GameScreen2.world.currentMap;
                    game.stage.resetStageState();
                    game.stage.resetWorldState();
                    game.transitions.requestScreen(game.stage, game.menuScreen, (byte) 13);
                } else if (GameCanvas.activeScreen == game.battleScreen) {
                    frameCounter = 0;
                    game.stage.resetStageState();
                    game.stage.resetWorldState();
                    game.transitions.requestScreen(game.battleScreen, game.menuScreen, (byte) 13);
                }
                break;
        }
    }

    // Wrap the description of the selected item, if it is not equipment
    public void prepareItemText() {
        // Only non-equipment items (type above 7) have a description wrapped. For equipment,
        // hasNoItemText is set instead.
        if (selectedItem != null && selectedItem.type > 7) {
            hasNoItemText = false;
            wrapText(textTables[5][selectedItem.id], 144, 38, 0);
        } else {
            hasNoItemText = true;
        }
    }

    // Wrap the description of a socketed item
    public void prepareSlotItemText(byte slot) {
        // socketHost must be set. Only slot items of types above 7 get a description, wrapped into
        // block 0 for a 90 px box; an empty slot or equipment sets hasNoItemText instead.
        if (socketHost.slots[slot] != null && socketHost.slots[slot].type > 7) {
            hasNoItemText = false;
            wrapText(textTables[5][socketHost.slots[slot].id], 144, 90, 0);
        } else {
            hasNoItemText = true;
        }
    }

    public void drawPageArrows() {
        // Both arrows sit at the bottom screen corners, 12 px wide each.
        drawPageArrow(0, 308, (byte) 0);
        drawPageArrow(228, 308, (byte) 1);
    }

    public void openWebsite() {
        try {
            // Asks the platform to open a fixed address; a failure is only printed.
            game.midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void setOrigin(int originX, int originY, int panelWidth, int panelHeight) {
        // The parameters share the fields' names, so the class name is needed to reach the static
        // fields.
        GameScreen.originX = originX;
        GameScreen.originY = originY;
        GameScreen.panelWidth = panelWidth;
        GameScreen.panelHeight = panelHeight;
    }

    // Filled rectangle with an outline
    public void drawDoubleFrame(int darkRectColor, int lightRectColor, int rectX, int rectY, int rectWidth, int rectHeight) {
        // Filling and outlining use the same box, so the outline sits on the fill's edge pixels.
        drawRect(true, darkRectColor, rectX, rectY, rectWidth, rectHeight);
        drawRect(false, lightRectColor, rectX, rectY, rectWidth, rectHeight);
    }

    // Box with two outlines and a filled inside
    public void drawFrameBox(int fillColor, int innerColor, int outerColor, int x, int y, int width, int height) {
        // Three layers: the outer outline, a second one inset 1 px, and a fill inset 2 px, so a
        // box of width w has a fill w - 4 px wide.
        drawRect(false, outerColor, x, y, width, height);
        drawRect(false, innerColor, x + 1, y + 1, width - 2, height - 2);
        drawRect(true, fillColor, x + 2, y + 2, width - 4, height - 4);
    }

    // Left and/or right half of an image at both ends of a span
    public void drawImageEdges(Image img, int imageX, int imageY, int spanWidth, int anchor) {
        // The image's left half goes at the span's start when bit 0x04 is set and its right half
        // at the span's end when bit 0x08 is set. For a 24 px image over 175 px, the right half
        // starts at imageX + 163.
        int cornerWidth = img.getWidth() / 2;
        int cornerHeight = img.getHeight();

        if ((anchor & 0x04) != 0) // Left end
        {
            drawClippedImage(img, imageX, imageY, cornerWidth, cornerHeight, 0, 0);
        }

        if ((anchor & 0x08) != 0) // Right end
        {
            drawClippedImage(img, imageX + spanWidth - cornerWidth, imageY, cornerWidth, cornerHeight, cornerWidth, 0);
        }
    }

    // Image at one or both ends of a span, mirrored at the far end and bouncing with the frame count;
    // orientation 0 is horizontal, 2 vertical
    public void drawFramedImage(Image img, int orientation, int imageX, int imageY, int spanLength, int anchor) {
        int cornerWidth = img.getWidth();
        int cornerHeight = img.getHeight();
        // bounce cycles 0, 1, 2, 1, 0 as frameTick / 3 moves through five steps, a 15-tick cycle.
        int bounce = Math.abs(Math.abs(2 - game.frameTick / 3 % 5) - 2);

        // Pairs of Sprite transforms per orientation, near end then far end: 0 is none and mirror,
        // 1 mirror and none, 2 rotations by 90 and 270, 3 mirrored rotations by 90 and 270.
        // orientation / 2 picks the axis: 0 and 1 horizontal, 2 and 3 vertical.
        int[] transforms = new int[] {0, 2, 2, 0, 5, 6, 7, 4};

        graphics.setClip(0, 0, 240, 320);
        // Bits 0x04 or 0x10 draw the near end, pushed back by bounce; bits 0x08 or 0x20 draw the
        // far end, pushed forward, so the pair moves apart and together. For orientation 0 at x
        // 100 over 50 px with an 8 px image and bounce 2, the ends land at 98 and 144.
        if ((anchor & 0x04) != 0 || (anchor & 0x10) != 0) {
            drawRegion(img, 0, 0, cornerWidth, cornerHeight, transforms[orientation * 2], imageX - bounce * (1 - orientation / 2), imageY - bounce * (orientation / 2), 0);
        }

        if ((anchor & 0x08) != 0 || (anchor & 0x20) != 0) {
            drawRegion(img, 0, 0, cornerWidth, cornerHeight, transforms[orientation * 2 + 1], imageX + (spanLength - cornerWidth + bounce) * (1 - orientation / 2), imageY + (spanLength - cornerHeight + bounce) * (orientation / 2), 0);
        }
    }

    // Same as drawFramedImage without the bounce
    public void drawFramedImageNoBounce(Image img, int orientation, int imageX, int imageY, int spanLength, int anchor) {
        int c = img.getWidth();
        int d = img.getHeight();
        int[] transforms = new int[] {0, 2, 2, 0, 5, 6, 7, 4};

        graphics.setClip(0, 0, 240, 320);
        if ((anchor & 0x04) != 0 || (anchor & 0x10) != 0) {
            // The near end sits where drawFramedImage puts it at bounce 1 and the far end where it
            // puts it at bounce 0.
            drawRegion(img, 0, 0, c, d, transforms[orientation * 2], imageX - (1 - orientation / 2), imageY - orientation / 2, 0);
        }

        if ((anchor & 0x08) != 0 || (anchor & 0x20) != 0) {
            drawRegion(img, 0, 0, c, d, transforms[orientation * 2 + 1], imageX + (spanLength - c) * (1 - orientation / 2), imageY + (spanLength - d) * (orientation / 2), 0);
        }
    }

    // Cursor image left of a row, vertically centred
    public void drawCenteredImage(Image img, int imageX, int imageY, int imageWidth, int imageHeight) {
        // anchor 8 sets only the far-end bit, so just the mirrored copy appears, at imageX - width
        // / 3 + 50 - width + bounce, vertically centred in the row height.
        drawFramedImage(img, 0, imageX - img.getWidth() / 3, imageY + (imageHeight - img.getHeight()) / 2, 50, 8);
    }

    public static void drawRegion(Image img, int sourceX, int sourceY, int regionWidth, int regionHeight, int transform, int screenX, int screenY, int anchor) {
        // Drawn with the shared graphics context, whose clip is whatever the last helper left, so
        // callers reset the clip first as drawFramedImage does.
        graphics.drawRegion(img, sourceX, sourceY, regionWidth, regionHeight, transform, screenX, screenY, anchor);
    }

    // ==========================================
    // Panels
    // ==========================================

    // Hero status panel
    public void drawPartyMemberDetail(Hero hero, boolean titled) {
        // The header is either the hero tab icon or a title from textTables[6][messageId]. Below
        // it come the level, six stats from attack to luck 13 px apart, and gauges for hp, mp and
        // experience.
        drawHeroPanel(hero, titled);

        if (!titled) {
            drawClippedImage(iconImages[2], originX + 1 + 0, originY, 25, 14, 0, 0);
        } else {
            drawClippedImage(uiImages[32], originX, originY, 176, 18, 0, 0);
            spriteRenderer.drawString(textTables[6][messageId], originX + panelWidth / 2, originY + 4, 2, 1, 0, 16763904);
        }

        drawClippedImage(uiImages[7], originX + 67, originY + 25, 26, 13, 0, 0);
        int[] statsValues = new int[] {hero.attack, hero.defense, hero.magic, hero.magicDefense, hero.agility, hero.luck};
        drawClippedImage(uiImages[4], originX + 67, originY + 25 + 13, 26, 104, 0, 0);
        for (int statIndex = 0; statIndex < 6; statIndex++) {
            drawSmallNumberPanel(statsValues[statIndex], originX + 127 - 36, originY + 66 + statIndex * 13, 64);
        }
        drawClippedImage(uiImages[10], originX + 67, originY + 155, 48, 13, 0, 39);
        drawSmallNumberPanel(hero.level, originX + 127 - 36, originY + 25, 64);
        drawStatGauge(hero.hp, hero.maxHp, 0, originX + 96 - 28, originY + 37);
        drawStatGauge(hero.mp, hero.maxMp, 1, originX + 96 - 28, originY + 50);
        drawStatGauge(hero.exp, hero.nextExp, 2, originX + 96 - 28, originY + 167);
    }

    // Equipment panel
    public void drawEquipmentScreen(Hero hero, int selectedSlot) {
        drawHeroPanel(hero, false);
        drawClippedImage(iconImages[2], originX + 1 + 25, originY, 25, 14, 25, 0);
        // Rows are weapon, armor, shield and charm, 17 px apart. The row at selectedSlot is filled
        // only while the list has focus, but the cursor follows GameScreen2.equipSlot. The lower
        // box shows text block 0, which must already be wrapped for the chosen piece, because mode
        // 0 ignores the item's fields.
        Item[] equipped = new Item[] {hero.weapon, hero.armor, hero.shield, hero.charm};

        int statValuesOffsetX = 68;
        for (int i = 0; i < 4; i++) {
            drawDoubleFrame(3349018, 3349018, originX + statValuesOffsetX + 1, originY + 22 + i * 17, 15, 15);
            drawClippedImage(uiImages[18], originX + statValuesOffsetX, originY + 21 + i * 17, 15, 15, 136 + i * 17, 0);
            if (GameScreen2.listFocused) {
                drawDoubleFrame(i == selectedSlot ? 16756480 : 3349018, 3349018, originX + statValuesOffsetX + 19, originY + 22 + i * 17, 79, 15);
                spriteRenderer.drawString(textTables[4][equipped[i].id], originX + statValuesOffsetX + 14 + 9, originY + 24 + i * 17, 0, -1, 0, i == selectedSlot ? 0 : 16777215);
            } else {
                drawDoubleFrame(3349018, 3349018, originX + statValuesOffsetX + 19, originY + 22 + i * 17, 79, 15);
                spriteRenderer.drawString(textTables[4][equipped[i].id], originX + statValuesOffsetX + 14 + 9, originY + 24 + i * 17, 0, -1, 0, 16777215);
            }
        }
        if (GameScreen2.listFocused) {
            drawCenteredImage(uiImages[11], originX + statValuesOffsetX + 60, originY + 22 + GameScreen2.equipSlot * 17, 20, 14);
        }

        drawClippedImage(uiImages[14], originX + statValuesOffsetX + 15, originY + 92, uiImages[14].getWidth(), uiImages[14].getHeight(), 0, 0);
        drawDoubleFrame(3349018, 3349018, originX + statValuesOffsetX, originY + 109, 97, 72);
        drawItemListRows(originX + statValuesOffsetX - 3, originY + 113, 96, 65, equipped[selectedSlot], 0);
    }

    // Item list with the description of an item
    public void drawItemDetail(Hero hero, Item item, int cursor, int scroll) {
        // Six row frames over a six-row scroll list, then the description box with text block 0
        // and the gold line.
        int frameHeight = 154;
        int iconCount = 6;
        drawPanelFrame(6697728, 175, 204, true);
        drawDoubleFrame(3349018, 3349018, originX, originY, 176, 14);

        drawClippedImage(iconImages[3], originX + 1, originY, 175, 14, 0, 0);
        drawClippedImage(iconImages[2], originX + 1 + 25, originY, 25, 14, 25, 0);

        for (int i = 0; i < iconCount; i++) {
            drawDoubleFrame(3349018, 3349018, originX + 12, originY + 21 + i * 17, frameHeight, 15);
        }

        drawScrollList(iconCount, cursor, scroll, 21, false, 40, false);

        drawDoubleFrame(3349018, 3349018, originX + 12, originY + 142, frameHeight, 39);
        drawItemListRows(originX + 10, originY + 140, frameHeight, 40, item, 0);
        drawGold(originX + 45, originY + 186);
        drawImageEdges(uiImages[3], originX, originY + panelHeight - 12, 175, 12);
    }

    // Tabbed item list
    public void drawListScreen(int unused1, int unused2, int cursor, int scroll, int tabCount, int tab, boolean titled, boolean decorated, boolean showPrice) {
        // Untitled lists show the tab icon for tab; titled ones show title row 26 + shopMode when
        // decorated and row 30 otherwise. The description box is filled only while itemTab is
        // below 7.
        int rows = 5;
        int frameHeight = 154;

        drawPanelFrame(6697728, 175, 204, decorated);
        drawDoubleFrame(3349018, 3349018, originX, originY, 176, 14);

        if (!titled) {
            drawClippedImage(iconImages[3], originX + 1, originY, 175, 14, 0, 0);
            drawClippedImage(iconImages[2], originX + 1 + tab * 25, originY, 25, 14, tab * 25, 0);
        } else {
            drawClippedImage(uiImages[32], originX, originY, 176, 18, 0, 0);
            if (decorated) {
                spriteRenderer.drawString(textTables[6][26 + GameScreen2.shopMode], originX + panelWidth / 2, originY + 4, 2, -1, 0, 16756480);
            } else {
                spriteRenderer.drawString(textTables[6][30], originX + panelWidth / 2, originY + 4, 2, -1, 0, 16756480);
            }
        }

        // Tab icons, the current one highlighted
        for (int drawY = 0; drawY < tabCount; drawY++) {
            // The current itemTab's icon comes from 8 cells further along, so tab 2 uses column (2
            // + 8) * 17 = 170.
            drawClippedImage(uiImages[18], originX + 20 + drawY * 17, originY + 20, 17, 17, (drawY + (drawY == itemTab ? 8 : 0)) * 17, 0);
        }

        for (int drawY = 0; drawY < rows; drawY++) {
            drawDoubleFrame(3349018, 3349018, originX + 11, originY + 38 + drawY * 17, frameHeight, 15);
        }
        drawScrollList(rows, cursor, scroll, 38, true, 42, showPrice);

        drawDoubleFrame(3349018, 3349018, originX + 12, originY + 142, frameHeight, 39);
        if (itemTab < 7) {
            drawItemListRows(originX + 10, originY + 140, frameHeight, 40, selectedItem, 0);
        }
        drawGold(originX + 45, originY + 186);
        drawImageEdges(uiImages[3], originX, originY + panelHeight - 12, 175, 12);
    }

    // Hero skill list
    public void drawHeroSkillList(Combatant unit, int cursor, int scroll) {
        // The learned-skill count levelIndex is the row total, and visibleCount and pageSize are
        // set to 5 before drawSkillRows, which stops after that many rows. The lower box shows
        // text block 0 centred.
        drawHeroPanel((Hero) unit, false);

        int iconCount = 5;
        int statValuesOffsetX = 68;

        drawClippedImage(iconImages[2], originX + 1 + 75, originY, 25, 14, 75, 0);
        for (int row = 0; row < iconCount; row++) {
            drawDoubleFrame(3349018, 3349018, originX + statValuesOffsetX, originY + 22 + row * 17, 97, 15);
        }
        if (GameScreen2.listFocused) {
            drawRect(true, 16756480, originX + statValuesOffsetX, originY + 22 + (cursor - scroll) * 17, 97, 15);
            drawCenteredImage(uiImages[11], originX + statValuesOffsetX + 60, originY + 22 + (cursor - scroll) * 17, 20, 14);
        }

        visibleCount = iconCount;
        GameScreen.pageSize = iconCount;

        drawSkillRows(originX + statValuesOffsetX - 4, originY + 15, unit.levelIndex, cursor, scroll, unit.levelTable, 0);
        drawDoubleFrame(3349018, 3349018, originX + statValuesOffsetX, originY + 109, 97, 72);

        drawWrappedText(originX + statValuesOffsetX, originY + 109, 97, 72, 0, 2, 0, 0, 16777215);
        drawImageEdges(uiImages[3], originX, originY + panelHeight - 12, 175, 12);
    }

    // Exit dialog
    public void drawSocketChoice(int selected) {
        // An option list under tab 4, with two choice labels from rows 4 and 5 of uiImages[10].
        drawOptionList(selected, 4, false);
        for (int i = 0; i < 2; i++) {
            drawClippedImage(uiImages[10], 96, originY + 85 + i * 15, 48, 13, 0, (i + 4) * 13);
        }
    }

    // Item list with the screen title
    public void drawGemList(int cursor, int scroll) {
        // Six row frames but five list rows, leaving the sixth frame empty; the bottom box shows
        // textTables[6][messageId].
        int iconCount = 6;
        int frameHeight = 154;

        drawPanelFrame(6697728, 175, 204, true);
        drawDoubleFrame(3349018, 3349018, originX, originY, 176, 14);

        drawClippedImage(iconImages[3], originX + 1, originY, 175, 14, 0, 0);
        drawClippedImage(iconImages[2], originX + 1 + 100, originY, 25, 14, 100, 0);

        for (int row = 0; row < iconCount; row++) {
            drawDoubleFrame(3349018, 3349018, originX + 11, originY + 20 + row * 17, frameHeight, 15);
        }

        drawScrollList(iconCount - 1, cursor, scroll, 20, true, 22, false);

        drawDoubleFrame(3349018, 3349018, originX + 12, originY + 142, frameHeight, 39);

        spriteRenderer.drawString(textTables[6][messageId], 120, originY + 156, 2, 1, 1, 16777215);
        drawGold(originX + 45, originY + 186);
        drawImageEdges(uiImages[3], originX, originY + panelHeight - 12, 175, 12);
    }

    // Socket slots of one item
    public void drawSlotPanel(Item item, int slot) {
        // The socket bar for the item sits in the middle of the panel with slot as its blinking
        // cursor; a null item leaves only the frame, message and gold.
        drawPanelFrame(6697728, 175, 204, true);
        drawDoubleFrame(3349018, 3349018, originX, originY, 176, 14);

        drawClippedImage(iconImages[3], originX + 1, originY, 175, 14, 0, 0);
        drawClippedImage(iconImages[2], originX + 1 + 100, originY, 25, 14, 100, 0);

        drawDoubleFrame(3349018, 3349018, originX + 12, originY + 142, 154, 39);

        spriteRenderer.drawString(textTables[6][messageId], 120, originY + 156, 2, 1, 1, 16777215);
        if (item != null) {
            drawSlotBar(item, originX + 56, originY + 70, slot);
        }
        drawGold(originX + 45, originY + 186);
        drawImageEdges(uiImages[3], originX, originY + panelHeight - 12, 175, 12);
    }

    // Two-tab event list
    public void drawQuestLog(int tabIndex, int unused) {
        // tabIndex picks which of the two headers is filled and carries the cursor while the list
        // has focus.
        drawPanelFrame(6697728, 175, 204, true);
        drawDoubleFrame(3349018, 3349018, originX, originY, 176, 14);

        drawClippedImage(iconImages[3], originX + 1, originY, 175, 14, 0, 0);
        drawClippedImage(iconImages[2], originX + 1 + 125, originY, 25, 14, 125, 0);

        for (int i = 0; i < 2; i++) {
            if (GameScreen2.listFocused) {
                drawDoubleFrame(i == tabIndex ? 16756480 : 3349018, 3349018, originX + 10 + i * 78, originY + 20, 75, 15);
            } else {
                drawDoubleFrame(3349018, 3349018, originX + 10 + i * 78, originY + 20, 75, 15);
            }
        }

        if (GameScreen2.listFocused) {
            drawHighlightBar(uiImages[11], 16756480, originX + 6 + tabIndex * 78, originY + 20, 75, 15);
        }
        for (int i = 0; i < 2; i++) {
            drawClippedImage(uiImages[2], originX + 35 + i * 79, originY + 21, 25, 13, i * 25, 0);
        }

        drawDoubleFrame(3349018, 3349018, originX + 10, originY + 40, 154, 98);
        drawDoubleFrame(3349018, 3349018, originX + 10, originY + 140, 154, 39);
        // The entry at scrollPosition comes from currentQuestIds on tab 0 and pendingQuestIds on tab
        // 1. The counter shows scrollPosition + 1 of the tab's total.
        if (GameScreen2.sectionIndex == 0 && game.stage.currentQuestIds.length > 0 || GameScreen2.sectionIndex == 1 && game.stage.pendingQuestIds.length > 0) {
            // scrollPosition must be a valid index into the chosen id array.
            spriteRenderer.drawString(textTables[11][GameScreen2.sectionIndex == 0 ? game.stage.currentQuestIds[scrollPosition] : game.stage.pendingQuestIds[scrollPosition]], 120, originY + 39 + 4 + 20, 2, 1, 0, 16179968);

            drawWrappedText(48, originY + 59 + 20, 144, 90, 0, 0, -1, 0, 16777215);
            graphics.setClip(0, 0, 240, 320);

            drawFramedImage(uiImages[12], 3, originX + (panelWidth - uiImages[12].getWidth()) / 2, originY + 147, 25, 12);
            drawNumberBoxPanel(scrollPosition + 1, GameScreen2.sectionIndex == 0 ? game.stage.currentQuestIds.length : game.stage.pendingQuestIds.length, originX + (panelWidth - 8) / 2 + 1, originY + 156);
        }
        drawGold(originX + 45, originY + 186);
        drawImageEdges(uiImages[3], originX, originY + panelHeight - 12, 175, 12);
    }

    // Sell dialog
    public void drawSaveLoadChoice(int selected) {
        // An option list under tab 6; the two choices come from textTables[19], with the selected
        // one given 0 as the last drawString argument only while the list has focus.
        drawOptionList(selected, 6, false);
        for (int option = 0; option < 2; option++) {
            if (GameScreen2.listFocused) {
                spriteRenderer.drawString(textTables[19][option], originX + panelWidth / 2, originY + 86 + option * 15, 2, -1, 0, option == selected ? 0 : 16777215);
            } else {
                spriteRenderer.drawString(textTables[19][option], originX + panelWidth / 2, originY + 86 + option * 15, 2, -1, 0, 16777215);
            }
        }
    }

    // Save/load slots
    public void drawSavePanel(int selectedSlot, int title) {
        // Three slot boxes 38 px apart, then a fourth box for the event name.
        drawPanelFrame(6697728, 176, 204, true);
        drawDoubleFrame(3349018, 3349018, originX, originY, 176, 14);
        drawClippedImage(uiImages[32], originX, originY, 176, 18, 0, 0);

        spriteRenderer.drawString(textTables[19][title], originX + panelWidth / 2, originY + 4, 2, 1, 0, 16763904);

        int frameWidth = 154;
        for (int i = 0; i < 3; i++) {
            drawDoubleFrame(3349018, 3349018, originX + 10, originY + 27 + i * 38, frameWidth, 36);
        }

        drawDoubleFrame(3349018, 3349018, originX + 10, originY + 150, frameWidth, 36);
        // The selected slot gets the highlight fill. Party portraits appear only
        // for non-empty slots (state zero or more).
        drawRect(true, 16756480, originX + 5 + 5, originY + 27 + selectedSlot * 38, frameWidth, 36);
        // Each slot shows its number glyph, the hero level (no digits for an empty slot) and the
        // play time. The three portraits are always rows 0 to 2 of uiImages[1], not the saved
        // party.
        for (int slot = 0; slot < 3; slot++) {
            drawClippedImage(uiImages[20], originX + 13, originY + 30 + slot * 38, 11, 13, slot * 11, 0);
            drawLabelNumber(saveSlotHeroLevel[slot], originX + 25, originY + 30 + slot * 38);
            drawTimer(saveSlotTime[slot], originX + 95, originY + 30 + slot * 38);
            for (int jj = 0; jj < 3; jj++) {
                if (saveSlotHeroLevel[slot] >= 0) {
                    drawClippedImage(uiImages[1], originX + 11 + jj * 51, originY + 43 + slot * 38, 50, 20, 0, jj * 20);
                }
            }
        }
        drawFramedImage(uiImages[11], 0, originX + 5 - uiImages[11].getWidth() / 3, originY + 28 + selectedSlot * 38 + (36 - uiImages[11].getHeight()) / 2, 50, 4);

        // The event name uses currentSaveSlot, not selectedSlot, so both must agree for the name
        // to describe the highlighted slot.
        if (saveSlotHeroLevel[selectedSlot] >= 0) {
            drawSaveSlotEventName(originX, originY + 160);
        }
        drawImageEdges(uiImages[3], originX, originY + panelHeight - 12, 175, 12);
    }

    // Two-choice panel
    public void drawTwoChoicePanel(int width, int height, int selected) {
        int rowWidth = 154;
        // setOrigin centres the panel: (320 - height) * 120 / 240 is half the free height, so a
        // 204 px panel sits at y 58 and a 176 px width at x 32.
        setOrigin((240 - width) / 2, (320 - height) * 120 / 240, width, height);

        drawDoubleFrame(6697728, 6697728, originX, originY, 176, 87);
        drawClippedImage(uiImages[8], originX, originY + 85, 176, 14, 0, 0);
        drawClippedImage(uiImages[8], originX, originY - 2, 176, 14, 0, 0);

        for (int row = 0; row < 2; row++) {
            drawDoubleFrame(3349018, 3349018, originX + 10, originY + 26 + row * 17, rowWidth, 15);
            // The highlight is drawn while GameScreen2.shopMode equals the row but placed at
            // selected, so the two are expected to match.
            if (GameScreen2.shopMode == row) {
                drawHighlightBar(uiImages[11], 16756480, originX + 5, originY + 26 + selected * 17, rowWidth, 15);
            }
            drawClippedImage(uiImages[13], 105, originY + 27 + row * 17, 48, 13, 0, (row + 3) * 13);
        }
        drawImageEdges(uiImages[3], originX, originY + panelHeight - 12, 175, 12);
    }

    // Overlay menu with five entries
    public void drawOverlayMenu(int width, int height, int selected) {
        // Five entries from textTables[13], 17 px apart; the highlight is drawn at selected in the
        // loop pass where menuCursor matches.
        setOrigin((240 - width) / 2, (320 - height) * 120 / 240, width, height);

        drawDoubleFrame(6697728, 6697728, originX, originY, width, height);
        drawClippedImage(uiImages[8], originX, originY + 134, 176, 14, 0, 0);
        drawClippedImage(uiImages[8], originX, originY - 2, 176, 14, 0, 0);
        int rowWidth = 154;

        for (int j = 0; j < 5; j++) {
            drawDoubleFrame(3349018, 3349018, originX + 10, originY + 26 + j * 17, rowWidth, 15);
            if (menuCursor == j) {
                drawHighlightBar(uiImages[11], 16756480, originX + 5, originY + 26 + selected * 17, rowWidth, 15);
            }
            spriteRenderer.drawString(textTables[13][j], originX + panelWidth / 2, originY + 28 + j * 17, 2, -1, 0, j == selected ? 0 : 16777215);
        }
        drawImageEdges(uiImages[3], originX, originY + panelHeight - 12, 175, 12);
    }

    // Item information panel
    public void drawItemInfo(Item item) {
        // Title row 28 of textTables[6], then the item name and its icon from uiImages[9].
        int frameWidth = 154;
        drawPanelFrame(6697728, 176, 204, true);
        drawClippedImage(uiImages[32], originX, originY, 176, 18, 0, 0);

        spriteRenderer.drawString(textTables[6][28], originX + panelWidth / 2, originY + 5, 2, -1, 0, 16756480);

        drawDoubleFrame(3349018, 3349018, originX + 10, originY + 29, frameWidth, 18);
        drawDoubleFrame(3349018, 3349018, originX + 10, originY + 147, frameWidth, 40);

        spriteRenderer.drawString(textTables[4][item.id], originX + 39, originY + 31, 0, -1, 0, 16777215);
        drawClippedImage(uiImages[9], originX + 19, originY + 30, 15, 15, item.iconIndex * 15, 0);

        // Stat bonuses
        drawItemListRows(originX + 17, originY + 50, 100, 100, item, 1);

        // Socket slots, marked when all are filled
        if (item.slots != null) {
            // The marker's lower half is shown when every socket is used and its upper half
            // otherwise.
            drawSlotBar(item, originX + 94, originY + 70, 0);
            if (item.slotsUsed == item.slotCapacity) {
                drawClippedImage(uiImages[31], originX + 30, originY + 115, 49, 13, 0, 13);
            } else {
                drawClippedImage(uiImages[31], originX + 30, originY + 115, 49, 13, 0, 0);
            }
        }

        // Description
        drawItemListRows(originX + 10, originY + 135, 153, 65, item, 0);
        drawImageEdges(uiImages[3], originX, originY + panelHeight - 12, 175, 12);
    }

    // Two-choice confirm panel
    public void drawConfirmPanel(int width, int height, int selected) {
        // Two entries from textTables[14]; the highlight bar follows selected and appears in the
        // pass where GameScreen2.menuIndex matches a row.
        setOrigin((240 - width) / 2, (320 - height) * 120 / 240, width, height);

        drawDoubleFrame(6697728, 6697728, originX, originY, width, height);
        drawClippedImage(uiImages[8], originX, originY + 78, 176, 14, 0, 0);
        drawClippedImage(uiImages[8], originX, originY - 2, 176, 14, 0, 0);
        int rowWidth = 154;

        for (int j = 0; j < 2; j++) {
            drawDoubleFrame(3349018, 3349018, originX + 10, originY + 26 + j * 17, rowWidth, 15);
            if (GameScreen2.menuIndex == j) {
                drawHighlightBar(uiImages[11], 16756480, originX + 5, originY + 27 + selected * 17, rowWidth, 15);
            }
            spriteRenderer.drawString(textTables[14][j], originX + panelWidth / 2, originY + 28 + j * 17, 2, -1, 0, j == selected ? 0 : 16777215);
        }
        drawImageEdges(uiImages[3], originX, originY + panelHeight - 12, 175, 12);
    }

    // Skill list panel
    public void drawSkillPanel(Combatant unit, int cursor, int scroll) {
        // Six rows with the cursor bar always drawn; visibleCount and pageSize are set to 6 before
        // the rows, and costs move 50 px right through costOffset.
        int rows = 6;
        int frameHeight = 154;

        drawPanelFrame(6697728, 176, 204, false);
        drawClippedImage(uiImages[32], originX, originY, 176, 18, 0, 0);
        spriteRenderer.drawString(textTables[6][29], originX + panelWidth / 2, originY + 4, 2, -1, 0, 16756480);
        for (int row = 0; row < rows; row++) {
            drawDoubleFrame(3349018, 3349018, originX + 10, originY + 22 + row * 17, frameHeight, 15);
        }
        drawHighlightBar(uiImages[11], 16756480, originX + 5, originY + 22 + (cursor - scroll) * 17, frameHeight, 15);
        drawDoubleFrame(3349018, 3349018, originX + 10, originY + 140, frameHeight, 40);

        visibleCount = rows;
        GameScreen.pageSize = rows;
        drawSkillRows(originX + 10, originY + 15, unit.levelIndex, cursor, scroll, unit.levelTable, 50);
        drawWrappedText(originX, originY + 130, panelWidth, 60, 0, 2, 0, 0, 16777215);
        drawImageEdges(uiImages[3], originX, originY + panelHeight - 12, 175, 12);
    }

    // Centred panel background
    public void drawPanelFrame(int color, int width, int height, boolean decorated) {
        // The origin uses the given size but the frame is always drawn 176 by 204. Decorated
        // panels add a top ornament over 207 px and a strip at the bottom.
        setOrigin((240 - width) / 2, (320 - height) * 120 / 240, width, height);

        drawDoubleFrame(6697728, 6697728, originX, originY, 176, 204);
        if (decorated) {
            drawFramedImageNoBounce(uiImages[29], 0, originX - 15, originY - 19, 207, 12);
            drawClippedImage(uiImages[8], originX, originY + 202, 176, 14, 0, 0);
        }
    }

    public void drawPanelBase(Hero hero) {
        drawPanelFrame(6697728, 175, 204, true);
        drawDoubleFrame(3349018, 3349018, originX, originY, 176, 14);
    }

    // Hero panel with picture
    public void drawHeroPanel(Hero hero, boolean titled) {
        // The hero picture comes from uiImages[26 + heroIndex]. The element name is taken from the
        // party member at GameScreen2.partyIndex, not from the hero argument.
        drawPanelBase(hero);
        if (!titled) {
            drawDoubleFrame(3349018, 3349018, originX, originY, 176, 14);
            drawClippedImage(iconImages[3], originX + 1, originY, 175, 14, 0, 0);
        }

        drawClippedImage(uiImages[hero.heroIndex + 26], originX + 14, originY + 22, 50, 160, 0, 0);
        if (GameScreen2.listFocused) {
            drawFramedImage(uiImages[12], 1, originX + 5, originY + (panelWidth - 7) / 2, 165, 12);
        }
        spriteRenderer.drawString(textTables[8][characters[partyOrder[GameScreen2.partyIndex]].element], originX + 38, originY + 166, 2, 1, 0, 16777215);
        drawGold(originX + 45, originY + 186);
        drawImageEdges(uiImages[3], originX, originY + panelHeight - 12, 175, 12);
    }

    public void drawStatGauge(int value, int max, int row, int x, int y) {
        // Moves the gauge 28 px right and 2 px down from the given point.
        drawGauge(value, max, row, x + 28, y + 2);
    }

    // "value/max" with a bar below
    public void drawGauge(int value, int max, int row, int x, int y) {
        int barWidth = 63;
        int barHeight = 3;
        drawNumberBoxPanel(value, max, x + 29, y);
        drawRect(true, 0, x, y + 8, barWidth, barHeight);
        // max is raised to at least 1 before dividing, so a zero maximum draws an empty bar; 45 of
        // 90 fills 31 px of 63.
        drawClippedImage(uiImages[0], x, y + 8, barWidth * value / Math.max(1, max), barHeight, 0, row * barHeight);
    }

    // "value/max"
    public void drawNumberBoxPanel(int value, int max, int x, int y) {
        // The value ends at the slash and the maximum starts just after it, as in drawStatNumbers.
        drawClippedImage(uiImages[5], x, y, 7, 7, 0, 0);
        drawNumberUnpadded(value, x, y, 0, uiImages[19]);
        drawNumberLeftAligned(max, x + 7, y, 0, uiImages[19]);
    }

    public void drawSmallNumberPanel(int value, int imageX, int imageY, int offset) {
        int rowHeight = 13;
        // Negative values draw nothing; (13 - 8) / 2 + 1 = 3 puts the 8 px digits in the middle of
        // a 13 px row.
        if (value >= 0) {
            drawNumberUnpadded(value, imageX + offset, imageY + (rowHeight - 8) / 2 + 1, 0, uiImages[16]);
        }
    }

    // Label row from a sheet and a number
    public void drawNumberImagePanel(Image img, int row, int value, int imageX, int imageY, int offset) {
        int rowHeight = 13;
        // The label is the given row of the sheet, 13 px each; a negative value skips both label
        // and number.
        if (value >= 0) {
            drawClippedImage(img, imageX, imageY, 26, 13, 0, 13 * row);
            drawNumberUnpadded(value, imageX + offset, imageY + (rowHeight - 8) / 2 + 1, 0, uiImages[16]);
        }
    }

    // Mode 0: description text; otherwise positive stat bonuses in columns
    public void drawItemListRows(int imageX, int imageY, int imageWidth, int imageHeight, Item item, int mode) {
        if (item != null) {
            // Mode 0 draws text block 0, which must already be wrapped for this item.
            if (mode == 0) {
                drawWrappedText(imageX, imageY, imageWidth, imageHeight, 0, 2, 0, 0, 16777215);
            } else {
                int[] statValues = new int[] {item.hp, item.mp, item.attack, item.defense, item.magic, item.magicDefense, item.agility, item.luck};
                // Only positive bonuses get a row, and rows fill a column before moving 60 px
                // right. A 100 px height fits 7 rows, so an eighth bonus starts the second column.
                int linesPerColumn = imageHeight / 13;
                int drawPos = 0;
                for (int i = 0; i < 8; i++) {
                    if (statValues[i] > 0) {
                        int columnX = drawPos / linesPerColumn * 60;
                        drawClippedImage(uiImages[4], imageX + columnX, imageY + drawPos % linesPerColumn * 13, 26, 13, 0, i * 13);
                        drawNumberLeftAligned(statValues[i], imageX + columnX + 35, imageY + drawPos % linesPerColumn * 13 + 3, 0, uiImages[16]);
                        drawPos++;
                    }
                }
            }
        }
    }

    // Scrolling item list from the display list
    public void drawScrollList(int visibleRows, int cursor, int scroll, int baseY, boolean spaced, int countY, boolean showPrice) {
        // Draws min(list size, visibleRows) entries starting at scroll, so scroll plus
        // that count must not exceed the list size. It also sets pageSize and visibleCount for the
        // key handlers.
        int cellHeight = 17;
        GameScreen.pageSize = visibleRows;
        visibleCount = visibleRows;
        int count = Math.min(displayList.size(), GameScreen.pageSize);
        // The highlight and the scroll marker appear only when the list has rows and cursor is not
        // negative.
        if (count > 0 && cursor >= 0) {
            if (GameScreen2.listFocused) {
                drawHighlightBar(uiImages[11], 16756480, originX + 6, originY + baseY + (cursor - scroll) * cellHeight, 154, 15);
            }
            drawClippedImage(uiImages[14], originX + (panelWidth - uiImages[14].getWidth()) / 2, originY + 125, uiImages[14].getWidth(), uiImages[14].getHeight(), 0, 0);
        }
        for (int i = 0; i < count; i++) {
            Item item = (Item) displayList.elementAt(scroll + i);
            drawClippedImage(uiImages[9], originX + 19, originY + baseY + i * cellHeight, 15, 15, item.iconIndex * 15, 0);
            if (GameScreen2.listFocused) {
                spriteRenderer.drawString(textTables[4][item.id], originX + 39, originY + baseY + 2 + cellHeight * i, 0, -1, 0, i == cursor - scroll ? 0 : 16777215);
            } else {
                spriteRenderer.drawString(textTables[4][item.id], originX + 39, originY + baseY + 2 + cellHeight * i, 0, -1, 0, 16777215);
            }
            // Spaced lists show the price when showPrice is set and otherwise a count only for
            // stacks above 1.
            if (spaced) {
                if (showPrice) {
                    drawNumberUnpadded(item.price, originX + panelWidth - 14, originY + countY + cellHeight * i, 0, uiImages[16]);
                } else if (item.count > 1) {
                    drawNumberUnpadded(item.count, originX + panelWidth - 14, originY + countY + cellHeight * i, 0, uiImages[16]);
                }
            }
        }
    }

    // Play time as h:mm:ss, counted in 25 ticks per second
    public void drawTimer(long time, int x, int y) {
        drawClippedImage(uiImages[21], x, y, 9, 11, 0, 0);

        // Separators
        drawClippedImage(uiImages[22], x + 27, y + 4, 3, 5, 0, 0);
        drawClippedImage(uiImages[22], x + 47, y + 4, 3, 5, 0, 0);

        // Seconds, minutes and hours come from ticks / 25, / 1500 and / 90000, and hours are not
        // wrapped. For 93775 ticks this gives 31 seconds, 2 minutes and 1 hour, each padded to two
        // digits by drawNumber.
        drawNumber((int) (time / 25L % 60L), x + 66, y + 3, 1, uiImages[19]);
        drawNumber((int) (time / 1500L % 60L), x + 46, y + 3, 1, uiImages[19]);
        drawNumber((int) (time / 90000L), x + 26, y + 3, 1, uiImages[19]);
    }

    // Current event name of the selected save slot
    public void drawSaveSlotEventName(int imageX, int imageY) {
        // saveSlotEvent holds an event index. An index past the event table, or a disabled event,
        // shows no name.
        if (saveSlotEvent[currentSaveSlot] < game.stage.events.length && game.stage.events[saveSlotEvent[currentSaveSlot]].flag == 1) {
            spriteRenderer.drawString(textTables[11][saveSlotEvent[currentSaveSlot]], imageX + 88, imageY, 2, 0, 0, 16777215);
        }
    }

    // Filled row with the cursor image at its left
    public void drawHighlightBar(Image img, int color, int imageX, int imageY, int width, int height) {
        // The fill starts 5 px right of imageX; only the near end of the cursor is drawn, a third
        // of its width to the left and vertically centred.
        drawRect(true, color, imageX + 5, imageY, width, height);
        drawFramedImage(img, 0, imageX - img.getWidth() / 3, imageY + (height - img.getHeight()) / 2, 50, 4);
    }

    // Two-row option panel
    public void drawOptionList(int selected, int tab, boolean titled) {
        // Two rows 15 px apart from y 84 inside the panel, with the highlight shown only while the
        // list has focus.
        int frameWidth = 154;
        int rowsY = 84;

        drawPanelFrame(6697728, 175, 204, true);
        drawDoubleFrame(3349018, 3349018, originX, originY, 176, 14);

        if (titled) {
            drawClippedImage(uiImages[32], originX, originY, 176, 18, 0, 0);
        } else {
            drawClippedImage(iconImages[3], originX + 1, originY, 175, 14, 0, 0);
            drawClippedImage(iconImages[2], originX + 1 + tab * 25, originY, 25, 14, tab * 25, 0);
        }

        for (int i = 0; i < 2; i++) {
            if (GameScreen2.listFocused) {
                drawDoubleFrame(i == selected ? 16756480 : 3349018, 3349018, originX + 10, originY + rowsY + i * 15, frameWidth, 15);
            } else {
                drawDoubleFrame(3349018, 3349018, originX + 10, originY + rowsY + i * 15, frameWidth, 15);
            }
        }

        if (GameScreen2.listFocused) {
            drawHighlightBar(uiImages[11], 16756480, originX + 5, originY + rowsY + selected * 15, frameWidth, 15);
        }

        drawImageEdges(uiImages[3], originX, originY + panelHeight - 12, 175, 12);
    }
}
