//==========================================
// Battle formulas
//==========================================
class BattleCalc {
    public static int skillEffect(Combatant attacker, int power) {
        return power;
    }
}
