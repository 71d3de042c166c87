import javax.microedition.lcdui.Image;

//==========================================
// A hero of the roster
//==========================================
class Hero extends Combatant {
    // Party money and the party-wide counter
    static int gold;
    static byte partyTurn;

    short heroIndex;
    short storedValue1;
    short storedValue2;
    short storedValue3;
    short storedValue4;
    short storedValue5;

    // Equipped pieces, their ids, the item type each slot takes and the default pieces
    Item weapon;
    Item armor;
    Item shield;
    Item charm;
    short weaponId;
    short armorId;
    short shieldId;
    short charmId;
    byte weaponType;
    byte armorType;
    byte shieldType;
    byte charmType;
    short defaultWeapon;
    short defaultArmor;
    short defaultShield;
    short defaultCharm;

    byte element;
    byte elementPower;
    boolean joined;
    boolean active;
    byte actionState;
    byte effect;
    int effectTime;
    int effectSpeed;
    Image portrait;

    public Hero() {
        side = 0;
    }

    public boolean canMove() {
        return false;
    }

    public void advanceMove() {
    }

    public void placeAt(short tile, byte dir) {
    }

    public void equipAll(Item w, Item a, Item s, Item c) {
        weapon = w;
        armor = a;
        shield = s;
        charm = c;
    }

    public void recalculate() {
    }

    public void recover() {
        hp = maxHp;
        mp = maxMp;
    }
}
