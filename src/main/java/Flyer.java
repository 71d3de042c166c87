//==========================================
// An enemy unit in battle
//==========================================
class Flyer extends Combatant {
    /**
     * Holds the battle's units; Shop.collect takes such an array and sums their spoils.
     */
    static Flyer[] units;

    // Enemy types, rows of "enemy" in /data/game.txt: maxHp maxMp attack defense magic magicDefense
    // agility luck exp gold dropItem dropChance(%)
    static short[][] table = GameData.table("enemy");

    // Enemy type
    short enemyType;

    // Spoils when defeated
    int rewardExp;
    int rewardGold;
    short dropItem;
    int dropChance;

    public Flyer() {
        // Side 1 is the enemy side, against 0 for Hero.
        side = 1;
    }

    // Takes the stats of its type; the type is also the name row (textTables[1]) and picture (/m/<type>.png)
    public void load() {
        // enemyType must be set first and must index a row of at least twelve values, or the array
        // access throws; hp and mp start full.
        short[] row = table[enemyType];
        hp = maxHp = row[0];
        mp = maxMp = row[1];
        attack = row[2];
        defense = row[3];
        magic = row[4];
        magicDefense = row[5];
        agility = row[6];
        luck = row[7];
        rewardExp = row[8];
        rewardGold = row[9];
        dropItem = row[10];
        dropChance = row[11];
        spriteId = imageId = enemyType;
    }
}
