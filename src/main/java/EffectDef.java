//==========================================
// A skill effect kind: 1 heals, 0 damages
//==========================================
class EffectDef {
    /**
     * BattleCalc.effectSum sums only the effects whose kind matches the one asked for.
     */
    int kind;
}
