/*
 * Works out and hands out battle spoils in two steps. collect sums the gold and experience of the
 * defeated units and rolls each unit's drop, leaving the drops in ShopCatalog.drops; award then
 * pays everything out. goldCount, expCount and ShopCatalog.drops carry the result between the two
 * calls, so collect must run first. gainExp runs the level-up loop for one hero.
 */
import java.util.Vector;

//==========================================
// Battle spoils: gold and experience, and the rules that hand them out
//==========================================
class Shop {
    // Gold and experience won in the last battle
    static int goldCount;
    static int expCount;

    // Adds up the spoils of the defeated units: all their gold and experience, and each unit's drop
    // item with its chance in percent. Equal drops share one entry.
    static void collect(Flyer[] units) {
        goldCount = 0;
        expCount = 0;
        Vector drops = new Vector();
        for (int i = 0; i < units.length; i++) {
            goldCount += units[i].rewardGold;
            expCount += units[i].rewardExp;
            // A negative dropItem means no drop. A dropChance of 30 wins on 30 of the 100 possible
            // rolls, 0 never wins and 100 always does.
            if (units[i].dropItem >= 0 && GameCanvas.randomInt(1, 100) <= units[i].dropChance) {
                Item drop = null;
                // Drops with the same id are found by search, so each id gets one entry with a
                // count.
                for (int j = 0; j < drops.size(); j++) {
                    if (((Item) drops.elementAt(j)).id == units[i].dropItem) {
                        drop = (Item) drops.elementAt(j);
                    }
                }
                if (drop == null) {
                    drop = new Item();
                    drop.init(units[i].dropItem);
                    drop.dropCount = 0;
                    drops.addElement(drop);
                }
                drop.dropCount++;
            }
        }
        // Cleared first, so a battle without drops leaves null instead of the previous battle's
        // items.
        ShopCatalog.drops = null;
        if (drops.size() > 0) {
            ShopCatalog.drops = new Item[drops.size()];
            drops.copyInto(ShopCatalog.drops);
        }
    }

    // Gives the spoils: the gold to the party, the items to the inventory and the experience to each
    // living member. Returns the members who went up a level.
    static Vector award(Hero[] members) {
        Hero.gold += goldCount;
        if (ShopCatalog.drops != null) {
            for (int i = 0; i < ShopCatalog.drops.length; i++) {
                for (int n = 0; n < ShopCatalog.drops[i].dropCount; n++) {
                    // One call per dropped copy, so two drops of one id add the item twice.
                    GameScreen.addItemById(ShopCatalog.drops[i].id);
                }
            }
        }
        Vector raised = new Vector();
        for (int i = 0; i < members.length; i++) {
            // Members at 0 hp get nothing; every living member gets the full expCount, not a share
            // of it.
            if (members[i].hp > 0 && gainExp(members[i], expCount)) {
                raised.addElement(members[i]);
            }
        }
        return raised;
    }

    // Adds experience. Each time exp reaches nextExp (up to level 99) the hero goes up a level: nextExp
    // is spent, the new nextExp follows the rule of GameScreen3.initHeroes, each of the eight stats
    // grows by a tenth of the hero's base (GameData.statBases, at least 1) with hp and mp rising along
    // their caps, and recalculate learns the skill rows of the new level. Returns whether the level
    // went up.
    static boolean gainExp(Hero hero, int exp) {
        boolean raised = false;
        hero.exp += exp;
        // The loop lets one large gain raise several levels. Hero 0 at level 1 with nextExp 120
        // gains 300: level 2 with 180 left and nextExp 140, then level 3 with 40 left and nextExp
        // 160.
        while (hero.exp >= hero.nextExp && hero.level < 99) {
            hero.exp -= hero.nextExp;
            hero.level++;
            hero.nextExp = (hero.heroIndex == 0 ? 100 : 110) + 20 * hero.level;
            short[] base = GameData.statBases[hero.heroIndex];
            // A base hp of 45 gives 4 a level, and a base of 5 gives the minimum of 1.
            int hpGain = Math.max(1, base[0] / 10);
            int mpGain = Math.max(1, base[1] / 10);
            hero.maxHp += hpGain;
            hero.hp += hpGain;
            hero.maxMp += mpGain;
            hero.mp += mpGain;
            hero.attack += Math.max(1, base[2] / 10);
            hero.defense += Math.max(1, base[3] / 10);
            hero.magic += Math.max(1, base[4] / 10);
            hero.magicDefense += Math.max(1, base[5] / 10);
            hero.agility += Math.max(1, base[6] / 10);
            hero.luck += Math.max(1, base[7] / 10);
            hero.recalculate();
            raised = true;
        }
        return raised;
    }
}
