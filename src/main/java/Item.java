//==========================================
// An inventory item, equipment piece or socket gem
//==========================================
class Item {
    // Item definitions by id, from the `item` rows of /data/game.txt: type hp mp attack defense magic
    // magicDefense agility luck element elementPower sockets price icon
    static short[][] defs = GameData.table("item");

    short id;
    byte type;
    short hp;
    short mp;
    short attack;
    short defense;
    short magic;
    short magicDefense;
    short agility;
    short luck;
    byte element;
    byte elementPower;
    byte slotCapacity;
    byte slotsUsed;
    Item[] slots;
    byte count = 1;
    int price;
    /**
     * Shop.collect uses dropCount to count identical drops.
     */
    int dropCount;
    int iconIndex;

    // Fills the item from its definition; sockets start empty
    public void init(short itemId) {
        // itemId must index defs, and its row needs at least 14 values, or the array access
        // throws.
        short[] d = defs[itemId];
        id = itemId;
        type = (byte) d[0];
        hp = d[1];
        mp = d[2];
        attack = d[3];
        defense = d[4];
        magic = d[5];
        magicDefense = d[6];
        agility = d[7];
        luck = d[8];
        element = (byte) d[9];
        elementPower = (byte) d[10];
        slotCapacity = (byte) d[11];
        // An item without sockets gets null rather than an empty array.
        slots = slotCapacity > 0 ? new Item[slotCapacity] : null;
        slotsUsed = 0;
        // Re-running init with another id resets the stack to 1 and clears the sockets.
        count = 1;
        price = d[12];
        iconIndex = d[13];
    }
}
