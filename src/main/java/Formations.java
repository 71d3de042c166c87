//==========================================
// Battle positions
//==========================================
class Formations {
    // Enemy picture centres: [count - 1][slot][x, y], for 1 to 3 enemies
    static short[][][] positions = {
        {{120, 90}},
        {{75, 90}, {165, 90}},
        {{45, 80}, {120, 100}, {195, 80}}};
    // Hero icon centres: [formation - 1][slot][x, y], for 1 or 2 heroes
    static short[][][] memberPositions = {
        {{70, 195}},
        {{40, 185}, {105, 205}}};
    // True for a random battle, false for a scripted one
    static boolean randomBattle;
}
