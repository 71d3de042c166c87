//==========================================
// A skill: MP cost, targets and effects
//==========================================
class SkillDef {
    int cost;
    int targetType;
    int effectType;
    int effectCount;
    // [i] = {effectDefs index, power}
    short[][] effects;

    // Row: cost targetType effectType, then (effect, power) pairs
    SkillDef(short[] row) {
        cost = row[0];
        targetType = row[1];
        effectType = row[2];
        // A row of 3 + 2n values gives n effects, and an odd trailing value is ignored; for
        // example, an 8-long row yields (8 - 3) / 2 = 2 effects.
        effectCount = (row.length - 3) / 2;
        effects = new short[effectCount][2];
        for (int i = 0; i < effectCount; i++) {
            // Effect i reads its index at row[3 + 2i] and its power from the value right after it.
            effects[i][0] = row[3 + i * 2];
            effects[i][1] = row[4 + i * 2];
        }
    }
}
