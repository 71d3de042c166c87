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
    byte savedAnimMode;
    int walkAnimation;

    // Scripted moves and animations
    int moveTimer = -1;
    byte stepMode;
    int stepIndex;
    int[][] path;
    int pathIndex;
    /**
     * -1 shows the walk animation; 0 or more shows pose animation 4 + animDir.
     */
    byte animDir = -1;
    int animFrame;
    /**
     * Like moveTimer, -1 leaves it idle and a positive value counts down to 0.
     */
    int animTimer = -1;

    // Battle placement
    byte slot;
    short battleX;
    short battleY;
    short baseX;
    short baseY;

    // A walker moves this many pixels a frame, so a 16-pixel step takes four frames
    static final int SPEED = 4;

    // Direction of the step under way; animation mode (4 while a script poses the walker); the
    // steps of the animation shown (-1: all), stepIndex counting from the first of them
    byte stepDir;
    byte animMode;
    byte rangeStart = -1;
    byte rangeEnd = -1;
    // Target tile of a scripted walk
    short pathCol;
    short pathRow;

    public void setAction(byte action, boolean flag) {
        animState = action;
    }

    // The walk animation follows the facing
    public void setDirection(byte d) {
        direction = d;
        // Walk animation d is the one for facing d; poses use 4 + animDir.
        walkAnimation = d;
    }

    // Scripts pose a walker with mode 4 and then restore the mode kept in savedAnimMode
    public void setAnimation(byte mode, boolean flag) {
        if (mode == 4 && animMode != 4) {
            // Only the first switch to mode 4 saves, so posing twice keeps the mode from before
            // the first.
            savedAnimMode = animMode;
        }
        animMode = mode;
    }

    public void setFrameRange(byte first, byte last) {
        rangeStart = first;
        rangeEnd = last;
    }

    // Stands on the first step of the animation
    public void stopMove() {
        stepIndex = 0;
    }

    public void setTile(short tile) {
        int columns = GameScreen2.world.currentMap.tileColumns;
        tileIndex = tile;
        // With 20 columns, tile 45 is column 5, row 2, so posX 80 and posY 32.
        posX = (short) (tile % columns * 16);
        posY = (short) (tile / columns * 16);
        moved();
    }

    // Starts at the given tile corner (the walker's tile, so one caught between two tiles goes to
    // the tile it was stepping onto)
    public boolean beginPath(int px, int py) {
        posX = (short) px;
        posY = (short) py;
        return true;
    }

    public void setPathTarget(short col, short row) {
        pathCol = col;
        pathRow = row;
    }

    // Shortest way over open tiles, map characters aside: rows {col, row, direction} of each step.
    // An unreachable target gives no steps.
    public void computePath() {
        MapData map = GameScreen2.world.currentMap;
        int columns = map.tileColumns;
        // The start tile is the one under the walker's top-left corner, which beginPath puts on a
        // tile corner.
        int start = posX / 16 + posY / 16 * columns;
        int goal = pathRow * columns + pathCol;
        // from[t] is the tile the search came from plus 1, 0 while t is not reached
        int[] from = new int[map.tiles.length];
        // Each tile enters the queue at most once, so a queue the size of the map never overflows.
        int[] queue = new int[map.tiles.length];
        int head = 0;
        int tail = 0;
        // The start is stored as start + 1 so that tile 0 is not mistaken for unreached.
        from[start] = start + 1;
        queue[tail++] = start;
        // Breadth-first: the search stops as soon as the goal is reached or no tile is left.
        while (head < tail && from[goal] == 0) {
            int t = queue[head++];
            for (int d = 0; d < 4; d++) {
                int col = t % columns + GameData.horizontalSteps[d];
                int row = t / columns + GameData.verticalSteps[d];
                if (map.isOpen(col, row) && from[row * columns + col] == 0) {
                    from[row * columns + col] = t + 1;
                    queue[tail++] = row * columns + col;
                }
            }
        }
        int length = 0;
        // Counts the steps back from goal to start; an unreached goal, or a goal equal to the
        // start, gives 0.
        for (int t = goal; from[goal] != 0 && t != start; t = from[t] - 1) {
            length++;
        }
        path = new int[length][3];
        for (int i = length - 1, t = goal; i >= 0; i--, t = from[t] - 1) {
            int previous = from[t] - 1;
            path[i][0] = t % columns;
            path[i][1] = t / columns;
            // Direction from the tile before: one row up 0, one column right 1, one row down 2,
            // else 3. With 10 columns on open ground, start 23 and goal 25 give steps {4, 2, 1}
            // and {5, 2, 1}.
            path[i][2] = t == previous - columns ? 0 : t == previous + 1 ? 1 : t == previous + columns ? 2 : 3;
        }
        pathIndex = 0;
    }

    // One frame along the path; reaching the step's tile moves on to the next step
    public void advancePath() {
        // Must not run once pathIndex reaches path.length, an empty path included.
        int[] next = path[pathIndex];
        tileIndex = (short) (next[1] * GameScreen2.world.currentMap.tileColumns + next[0]);
        stepDir = (byte) next[2];
        move();
        // With SPEED 4 a step takes four calls before pathIndex moves on.
        if (posX == next[0] * 16 && posY == next[1] * 16) {
            pathIndex++;
        }
    }

    boolean aligned() {
        return posX % 16 == 0 && posY % 16 == 0;
    }

    // Whether the walker stands on the tile or is stepping onto or off it
    boolean occupies(int col, int row) {
        // At posX 20, between columns 1 and 2, the walker occupies both.
        return posX < col * 16 + 16 && posX + 16 > col * 16 && posY < row * 16 + 16 && posY + 16 > row * 16;
    }

    // One frame of a step: on a tile it starts a step in the facing direction
    void step() {
        if (aligned()) {
            // Direction is only taken at a tile corner, so a turn waits until the step under way
            // ends; tileIndex becomes the tile being stepped onto.
            stepDir = direction;
            tileIndex = (short) ((posY / 16 + GameData.verticalSteps[stepDir]) * GameScreen2.world.currentMap.tileColumns
                    + posX / 16 + GameData.horizontalSteps[stepDir]);
        }
        move();
    }

    void move() {
        posX += SPEED * GameData.horizontalSteps[stepDir];
        posY += SPEED * GameData.verticalSteps[stepDir];
        // stepIndex wraps at the number of steps shown.
        stepIndex = (stepIndex + 1) % steps();
        moved();
    }

    // Number of animation steps shown
    int steps() {
        // A range of 2 to 5 shows 4 steps.
        return rangeStart < 0 ? Engine.resources.animationLength(spriteId, walkAnimation) : rangeEnd - rangeStart + 1;
    }

    // The camera keeps the active hero in the middle of the view, within the map
    void moved() {
        if (this == GameScreen.characters[GameScreen.activeCharacter]) {
            MapData map = GameScreen2.world.currentMap;
            // With posX 300 on a 640-pixel map the camera goes to 188; at posX 50 it is held at 0,
            // and near the right edge at widthPx - 240.
            cameraX = (short) Math.max(0, Math.min(posX - 112, map.widthPx - 240));
            cameraY = (short) Math.max(0, Math.min(posY - 152, map.heightPx - 320));
        }
    }

    // Once a drawn frame: the script timers count down; a walker standing still while a script
    // poses it (mode 4) or times it cycles its steps, and a pose (animDir) its frames, one every
    // 4 frames
    void animate() {
        if (moveTimer > 0) {
            moveTimer--;
        }
        if (animTimer > 0) {
            animTimer--;
        }
        if (GameScreen.game.frameTick % 4 == 0) {
            // animState 1 stops the step cycle.
            if ((animMode == 4 || moveTimer >= 0) && animState != 1) {
                stepIndex = (stepIndex + 1) % steps();
            }
            if (animDir >= 0) {
                animFrame = (animFrame + 1) % Engine.resources.animationLength(spriteId, 4 + animDir);
            }
        }
    }

    // The pose of animDir (animation 4 + animDir), else the walk animation at stepIndex; a step
    // past the end of the range shows its last step
    void draw() {
        if (animDir >= 0) {
            Engine.resources.drawSprite(posX - cameraX, posY - cameraY, imageId, spriteId, 4 + animDir, animFrame, false);
        } else {
            Engine.resources.drawSprite(posX - cameraX, posY - cameraY, imageId, spriteId, walkAnimation,
                    rangeStart < 0 ? stepIndex : rangeStart + Math.min(stepIndex, rangeEnd - rangeStart), false);
        }
    }

    public void setPosition(short x, short y) {
        // Battle placement only; posX and posY, the map position, are left as they are.
        battleX = x;
        battleY = y;
    }
}
