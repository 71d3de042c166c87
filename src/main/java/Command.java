//==========================================
// One script record
//==========================================
class Command {
    short opcode;
    byte subType;
    boolean chained;
    boolean done;
    boolean spawned;
    short targetId;
    byte direction;
    byte moveType;
    byte loopMode;
    byte frameStart;
    byte frameEnd;
    short duration;
    short tile;
    boolean activeFlag;
    boolean withTransition;
    boolean continues;
    boolean strongShake;
    boolean showAll;
    byte effect;
    short dialogId;
    byte dialogFile;
    byte cgId;
    byte scrollDirection;
    byte scrollStep;
    short scrollFrames;
    byte enemyCount;
    /**
     * Every record starts with three zeroed values, so reading values[0] to values[2] never fails
     * even when a script sets none.
     */
    short[] values = new short[3];
    /**
     * Starts as an empty array rather than null, so loops over it run zero times.
     */
    short[] extraValues = new short[0];
    short targetMap;
    short targetEntry;
    byte shakeType;
    short tileX;
    short tileY;
    short imageId;
    short spriteId;
    byte shopId;
    byte sign;
    short subject;
    int amount;
    byte animDir;
}
