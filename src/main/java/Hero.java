/*
 * Holds one hero's roster, equipment and map state on top of Combatant's stats and movement. On
 * the map, tick finishes a step under way and then finds the map character in front, while canMove
 * and advanceMove check and report tiles through GameScreen2.world. drawSelf draws the hero when
 * active, lays the timed effect frame over it and counts the effect down. equipAll adds equipment
 * bonuses to the current stats, and recalculate sets the learned-skill count from the level.
 */
import javax.microedition.lcdui.Image;

//==========================================
// A hero of the roster
//==========================================
class Hero extends Combatant {
    // Party money and the party-wide counter
    static int gold;
    static byte partyTurn;

    short heroIndex;
    short storedValue1;
    short storedValue2;
    short storedValue3;
    short storedValue4;
    short storedValue5;

    // Equipped pieces, their ids, the item type each slot takes and the default pieces
    Item weapon;
    Item armor;
    Item shield;
    Item charm;
    short weaponId;
    short armorId;
    short shieldId;
    short charmId;
    byte weaponType;
    byte armorType;
    byte shieldType;
    byte charmType;
    short defaultWeapon;
    short defaultArmor;
    short defaultShield;
    short defaultCharm;

    byte element;
    byte elementPower;
    boolean joined;
    boolean active;
    byte actionState;
    // Script opcode 8: effectTime steps of effectSpeed ms; on every other step the hero's cell
    // flashes GameData.effectFrames[effect], as the screen does for opcode 15
    byte effect;
    int effectTime;
    int effectSpeed;
    int effectClock;
    Image portrait;

    public Hero() {
        side = 0;
    }

    // On a tile, the tile in front must be free; a step under way goes on
    public boolean canMove() {
        // posX / 16 is the tile column; at pixel (32, 48) facing direction 1, the tile checked is
        // column 3, row 3.
        return !aligned() || GameScreen2.world.isFree(posX / 16 + GameData.horizontalSteps[direction],
                posY / 16 + GameData.verticalSteps[direction], this);
    }

    public void advanceMove() {
        step();
        // stepDone is reported only once the hero lands on a tile.
        if (aligned()) {
            GameScreen2.world.stepDone(this);
        }
    }

    public void placeAt(short tile, byte dir) {
        setTile(tile);
        setDirection(dir);
    }

    // A step goes on to its tile after the key is let go. On a tile, a shown map character in
    // front becomes GameScreen2.facingActor, with actionState 1 standing or 2 walking into it.
    public void tick() {
        if (animState != 1 && !aligned()) {
            advanceMove();
        }
        GameScreen2.facingActor = aligned() ? GameScreen2.world.objectAt(posX / 16 + GameData.horizontalSteps[direction],
                posY / 16 + GameData.verticalSteps[direction]) : null;
        // 0 with nothing in front, otherwise 2 when animState is 1 and 1 when it is not.
        actionState = (byte) (GameScreen2.facingActor == null ? 0 : animState == 1 ? 2 : 1);
    }

    // Only heroes shown on the map are drawn
    public void drawSelf() {
        animate();
        if (active) {
            draw();
            if (effectTime % 2 == 1) {
                short[] cell = ((short[][]) Engine.resources.sprites.get(new Integer(spriteId)))[0];
                // The frame is the size of the sprite's first cell, centred on the tile (posX + 8)
                // with its bottom at the tile's bottom (posY + 16).
                GameScreen.drawClippedImage(GameData.effectFrames[effect], posX - cameraX + 8 - cell[0] / 2,
                        posY - cameraY + 16 - cell[1], cell[0], cell[1], 0, 0);
            }
        }
        // the effect's clock runs 40 ms a frame
        if (effectTime > 0 && (effectClock += 40) >= effectSpeed) {
            effectClock = 0;
            effectTime--;
        }
    }

    // Wears the four pieces and adds their bonuses; the charm gives the element
    public void equipAll(Item newWeapon, Item newArmor, Item newShield, Item newCharm) {
        weapon = newWeapon;
        armor = newArmor;
        shield = newShield;
        charm = newCharm;
        // All four pieces must be non-null. Their bonuses are added to the stats as they stand,
        // not to fresh bases.
        Item[] pieces = {newWeapon, newArmor, newShield, newCharm};
        for (int i = 0; i < 4; i++) {
            maxHp += pieces[i].hp;
            maxMp += pieces[i].mp;
            attack += pieces[i].attack;
            defense += pieces[i].defense;
            magic += pieces[i].magic;
            magicDefense += pieces[i].magicDefense;
            agility += pieces[i].agility;
            luck += pieces[i].luck;
        }
        element = newCharm.element;
        // The element is replaced, but elementPower is added to.
        elementPower += newCharm.elementPower;
        recalculate();
        // Clamps hp and mp to the new maxima, which drop when a piece carries negative bonuses.
        hp = Math.min(hp, maxHp);
        mp = (short) Math.min(mp, maxMp);
    }

    // Learned skills follow the level: the rows of levelTable learned at or below it
    public void recalculate() {
        levelIndex = 0;
        // levelTable must be sorted by the learn level in column 1: learn levels 1, 3 and 7 at
        // level 5 give levelIndex 2.
        while (levelIndex < levelTable.length && levelTable[levelIndex][1] <= level) {
            levelIndex++;
        }
    }

    public void recover() {
        hp = maxHp;
        mp = maxMp;
    }
}
