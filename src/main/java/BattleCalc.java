//==========================================
// Battle formulas
//==========================================
class BattleCalc {
    // Amount of one skill effect: its power plus the caster's magic
    public static int skillEffect(Combatant attacker, int power) {
        return power + attacker.magic;
    }

    // Damage of a plain attack: attack less half the target's defence, at least 1. The target's hp
    // drops by it, down to 0.
    public static int attack(Combatant attacker, Combatant defender) {
        return hit(defender, attacker.attack - defender.defense / 2);
    }

    // Damage of a skill: its damaging (kind 0) effects through skillEffect, less half the target's
    // magic defence, at least 1. The attacker pays the skill's cost, as castHealSkill does.
    public static int castDamageSkill(Combatant attacker, Combatant defender, int skillId) {
        int damage = 0;
        for (int i = 0; i < GameData.itemDefs[skillId].effectCount; i++) {
            if (GameData.entryDefs[GameData.itemDefs[skillId].effects[i][0]].kind == 0) {
                damage += skillEffect(attacker, GameData.itemDefs[skillId].effects[i][1]);
            }
        }
        attacker.mp = (short) Math.max(0, attacker.mp - GameData.itemDefs[skillId].cost);
        return hit(defender, damage - defender.magicDefense / 2);
    }

    private static int hit(Combatant defender, int damage) {
        damage = Math.max(1, damage);
        defender.hp = Math.max(0, defender.hp - damage);
        return damage;
    }
}
