//==========================================
// Battle formulas
//==========================================
class BattleCalc {
    // Amount of one skill effect: its power plus the caster's magic
    public static int skillEffect(Combatant attacker, int power) {
        // With power 30 and magic 12 an effect amounts to 42.
        return power + attacker.magic;
    }

    // Sum of a skill's effects of one kind (1 heals, 0 damages) through skillEffect
    public static int effectSum(Combatant attacker, int skillId, int kind) {
        int sum = 0;
        for (int i = 0; i < GameData.skillDefs[skillId].effectCount; i++) {
            // Each effect row holds an effect definition id and its power; rows of another kind
            // are skipped.
            if (GameData.effectDefs[GameData.skillDefs[skillId].effects[i][0]].kind == kind) {
                sum += skillEffect(attacker, GameData.skillDefs[skillId].effects[i][1]);
            }
        }
        return sum;
    }

    // Damage of a plain attack: attack less half the target's defence, at least 1. The target's hp
    // drops by it, down to 0.
    public static int attack(Combatant attacker, Combatant defender) {
        // Attack 20 against defence 15 deals 20 - 7 = 13; attack 5 against defence 20 gives -5,
        // raised to 1.
        return hit(defender, attacker.attack - defender.defense / 2);
    }

    // Damage of a skill: its damaging (kind 0) effects, less half the target's magic defence, at
    // least 1. The attacker pays the skill's cost, as castHealSkill does.
    public static int castDamageSkill(Combatant attacker, Combatant defender, int skillId) {
        // Mp drops by the cost, clamped at 0, before the damage is worked out; BattleScreen checks
        // the cost beforehand.
        attacker.mp = (short) Math.max(0, attacker.mp - GameData.skillDefs[skillId].cost);
        return hit(defender, effectSum(attacker, skillId, 0) - defender.magicDefense / 2);
    }

    private static int hit(Combatant defender, int damage) {
        damage = Math.max(1, damage);
        // The returned damage is not cut to the hp left: 13 damage on 5 hp leaves 0 and returns
        // 13.
        defender.hp = Math.max(0, defender.hp - damage);
        return damage;
    }
}
