//==========================================
// An inventory item, equipment piece or socket gem
//==========================================
class Item {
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
    int sellPrice;
    int buyPrice;
    int iconIndex;

    public void init(short itemId) {
        id = itemId;
    }
}
