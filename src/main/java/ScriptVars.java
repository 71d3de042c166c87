//==========================================
// Saved world flags
//==========================================
class ScriptVars {
    // Per actor: shown on its map, its second flag, and script-set values
    static boolean[] actorShown = new boolean[GameData.sizes[6]];
    static boolean[] flagsB = new boolean[GameData.sizes[6]];
    /**
     * Three values per actor; every array here is sized by GameData.sizes[6], so actor ids must
     * stay below it.
     */
    static short[][] variables = new short[GameData.sizes[6]][3];
}
