//==========================================
// A character standing on a map, keyed by its actor id
//==========================================
class MapCharacter extends Combatant {
    short actorId;
    byte kind;
    boolean autoMove;
    // The tile it wanders around, and frames left before its next step
    short homeTile;
    int wait;

    // From an "actor" row of a map file: actorId col row direction sprite kind autoMove wait range
    MapCharacter(short[] row, int columns) {
        actorId = row[0];
        posX = (short) (row[1] * 16);
        posY = (short) (row[2] * 16);
        tileIndex = homeTile = (short) (row[2] * columns + row[1]);
        setDirection((byte) row[3]);
        imageId = spriteId = row[4];
        kind = (byte) row[5];
        autoMove = row[6] == 1;
        maxHp = wait = row[7];
        exp = row[8];
    }

    // Wanders: every maxHp frames it turns a random way and steps there if the tile is free and at
    // most exp tiles from home
    public void tick() {
        // A step already under way is finished before any new move is chosen.
        if (!aligned()) {
            step();
            return;
        }
        // With wait 30, a new move is tried on every 30th frame spent on a tile.
        if (--wait > 0) {
            return;
        }
        wait = maxHp;
        setDirection((byte) GameCanvas.randomInt(0, 3));
        int columns = GameScreen2.world.currentMap.tileColumns;
        int col = posX / 16 + GameData.horizontalSteps[direction];
        int row = posY / 16 + GameData.verticalSteps[direction];
        // The home column and row come back from homeTile by % and /; the range is checked on each
        // axis, so the area is a square.
        if (Math.abs(col - homeTile % columns) <= exp && Math.abs(row - homeTile / columns) <= exp
                && GameScreen2.world.isFree(col, row, this)) {
            step();
        }
    }

    // Shown while its actor's flag (ScriptVars.actorShown) is set
    public void drawSelf() {
        animate();
        // actorId must be below the size of actorShown; the animation runs even while the
        // character is hidden.
        if (ScriptVars.actorShown[actorId]) {
            draw();
        }
    }
}
