//==========================================
// Battle positions
//==========================================
class Formations {
    // [count - 1][slot][x, y]
    static short[][][] positions;
    static short[][][] memberPositions;
    static boolean useFlag;
}
