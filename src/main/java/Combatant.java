//==========================================
// Anything that walks on a map or fights: heroes, map characters and enemies
//==========================================
class Combatant {
    // Map camera, top-left corner in pixels
    static short cameraX;
    static short cameraY;

    // Camera scroll accumulator of script opcode 12
    static short targetCameraX;
    static short targetCameraY;

    // Battle and status values
    int hp;
    int maxHp;
    short mp;
    short maxMp;
    short attack;
    short defense;
    short magic;
    short magicDefense;
    short agility;
    short luck;
    int exp;
    int nextExp;
    byte level;
    byte hpLevel;
    byte side;
    boolean cured;

    // Skill table: rows of {skill id, level learned}, and the learned row count
    short[][] levelTable;
    byte levelIndex;

    // Sprite and map placement
    short imageId;
    short spriteId;
    short tileIndex;
    short posX;
    short posY;
    byte direction;
    byte animState;
    byte savedDir;
    int spriteFrames;

    // Scripted moves and animations
    int moveTimer = -1;
    byte stepMode;
    int stepIndex;
    int[][] path;
    int pathIndex;
    byte animDir = -1;
    int animFrame;
    int animTimer = -1;

    // Battle placement
    byte slot;
    short battleX;
    short battleY;
    short baseX;
    short baseY;

    public void setAction(byte action, boolean flag) {
        animState = action;
    }

    public void setDirection(byte d) {
        direction = d;
    }

    public void setAnimation(byte mode, boolean flag) {
    }

    public void setFrameRange(byte first, byte last) {
    }

    public void stopMove() {
    }

    public void setTile(short tile) {
    }

    public boolean beginPath(int px, int py) {
        return true;
    }

    public void setPathTarget(short col, short row) {
    }

    public void computePath() {
    }

    public void advancePath() {
    }

    public void tick() {
    }

    public void drawSelf() {
    }

    public void setPosition(short x, short y) {
        battleX = x;
        battleY = y;
    }
}
