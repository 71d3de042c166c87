/*
 * Holds the map the hero walks on, built as MapData, and fills its 16-pixel tiles with flat
 * colours in a 240 by 320 view offset by the camera. loadMap places the active hero and loads the
 * sprites; the GameScreen2 owner supplies events, scripts and battles. After each hero step,
 * stepDone checks the owner's area triggers and counts stepsLeft down to a random battle. objectAt
 * and isFree decide which tiles walkers may enter.
 */
import javax.microedition.lcdui.Graphics;

//==========================================
// The loaded maps and their view.
// Map <id> is the text file /data/m<id>.txt, one record a line ('#' starts a comment line):
//   map <columns> <rows> <chapter>
//   entry <col> <row> <direction>       entry points 0, 1, ... in file order
//   actor <actorId> <col> <row> <direction> <sprite> <kind> <autoMove> <wait> <range>
//                                       a map character; wait and range (kept as maxHp and exp)
//                                       both above 0 make it wander: a step every wait frames,
//                                       at most range tiles from where it starts
//   overlay <sprite> <frame> <col> <row>
//                                       a decoration: that frame of an Overlay sprite of
//                                       /s/overlay.txt, centred on the tile
//   enemy <id> ...                      enemies of random battles (no line: no battles)
//   row <one character a tile>          the tile rows, top to bottom
// Tiles are 16 pixels: '.' grass, ',' road, '=' door, '#' wall, 'T' tree, '~' water; the last
// three block. Columns and rows count from 0, directions are 0 up, 1 right, 2 down, 3 left.
//==========================================
class World {
    // Fill colour by tile
    static final int[] COLORS = {0x4C9A3C, 0xC8A868, 0x8A5A2A, 0x707070, 0x1E5A1E, 0x3060C0};

    GameScreen2 owner;
    MapData currentMap;
    MapData prevMap;
    // The tiles being drawn; null until a map is loaded
    byte[] view;
    short mapId;
    short entryPoint;
    int chapter;
    // Steps of the hero left before the next random battle
    int stepsLeft;

    public World(GameScreen2 owner) {
        this.owner = owner;
    }

    // Puts the active hero at the entry point. A negative id keeps the map that startSceneAt has
    // just moved to prevMap, as it is, and an entry of 0 or more then runs that scene script of
    // /bin/e0.bin (an event's opening, which its choice menu follows).
    public void loadMap(short id, short entry) {
        // The restored prevMap is cleared and the method returns before placeAt, so the hero keeps
        // his place while the scene script runs.
        if (id < 0) {
            currentMap = prevMap;
            prevMap = null;
            owner.startScript(entry, (byte) 0);
            return;
        }
        mapId = id;
        entryPoint = entry;
        currentMap = new MapData(id);
        chapter = currentMap.chapter;
        // Each load starts a fresh countdown, so leaving a map and coming back restarts it.
        stepsLeft = GameCanvas.randomInt(15, 30);
        loadSprites();
        for (int i = 0; i < currentMap.mapObjects.length; i++) {
            MapCharacter object = currentMap.mapObjects[i];
            // An actor with a pending event on this map shows that event's pose
            int event = GameScreen2.actors[object.actorId].carriedEvent();
            // An event in state s shows as pose s - 1, and an actor with no pending event gets -1.
            object.animDir = (byte) (event < 0 ? -1 : owner.events[event].state - 1);
        }
        short[] point = currentMap.entries[entry];
        // Entries hold {col, row, direction}. The tile index is row * columns + col, so col 3 on
        // row 16 of a 40-column map is 643.
        GameScreen.characters[GameScreen.activeCharacter].placeAt((short) (point[1] * currentMap.tileColumns + point[0]), (byte) point[2]);
    }

    // The tiles and sprites the map draws; the map's resetScene releases them, so the states a
    // screen switch enters the map at load them again
    void loadSprites() {
        view = currentMap.tiles;
        for (int i = 0; i < GameScreen.characters.length; i++) {
            loadSprite(GameScreen.characters[i]);
        }
        for (int i = 0; i < currentMap.mapObjects.length; i++) {
            loadSprite(currentMap.mapObjects[i]);
        }
        // Chapters whose second column is 1 also need sprite 398.
        if (GameData.chapters[chapter][1] == 1) {
            Engine.resources.loadSprite("/s/398.png", "/s/398.sprite", 398, 398);
        }
    }

    private void loadSprite(Combatant c) {
        Engine.resources.loadSprite("/s/" + c.imageId + ".png", "/s/" + c.spriteId + ".sprite", c.imageId, c.spriteId);
    }

    // Fills the tiles in view
    public void drawTiles(int camX, int camY) {
        Graphics g = GameScreen.graphics;
        g.setClip(0, 0, 240, 320);
        int columns = currentMap.tileColumns;
        // Rows run from the top visible row to the row holding pixel camY + 319, capped at the
        // map's last row. For example, camY 20 covers rows 1 to 21.
        for (int row = camY / 16; row <= (camY + 319) / 16 && row < currentMap.tileRows; row++) {
            for (int col = camX / 16; col <= (camX + 239) / 16 && col < columns; col++) {
                // Tile bytes index COLORS directly, so they must stay within 0..5.
                g.setColor(COLORS[view[row * columns + col]]);
                g.fillRect(col * 16 - camX, row * 16 - camY, 16, 16);
            }
        }
    }

    // The shown map character on or stepping onto the tile, or null
    MapCharacter objectAt(int col, int row) {
        for (int i = 0; i < currentMap.mapObjects.length; i++) {
            // Actors whose actorShown flag is false never block a tile and are never returned.
            if (ScriptVars.actorShown[currentMap.mapObjects[i].actorId] && currentMap.mapObjects[i].occupies(col, row)) {
                return currentMap.mapObjects[i];
            }
        }
        return null;
    }

    // A walker may step onto an open tile that no shown map character and, for map characters,
    // not the active hero stands on
    boolean isFree(int col, int row, Combatant walker) {
        Hero hero = GameScreen.characters[GameScreen.activeCharacter];
        // The hero is tested only against other walkers, so the hero never blocks itself.
        return currentMap.isOpen(col, row) && objectAt(col, row) == null && (hero == walker || !hero.occupies(col, row));
    }

    // After each step of the active hero: an area trigger of this map that covers its tile
    // ({map, left, top, right, bottom, event} from activateEvent, w by h tiles from the 1-based
    // col, row of the condition) runs its event; on a map with enemies a battle comes every 15
    // to 30 steps.
    void stepDone(Hero hero) {
        for (int i = 0; i < owner.eventTriggers.size(); i++) {
            int[] area = (int[]) owner.eventTriggers.elementAt(i);
            // Bounds are in pixels. The hero's 16-pixel cell must start at or after left and top
            // and end strictly before right and bottom; with left 32 and right 64, posX may be 32
            // to 47.
            if (area[0] == mapId && hero.posX >= area[1] && hero.posX + 16 < area[3]
                    && hero.posY >= area[2] && hero.posY + 16 < area[4]) {
                // The first matching trigger wins, and on that step the battle countdown is not
                // touched.
                owner.pendingTrigger = i;
                owner.checkEvents(area[5]);
                return;
            }
        }
        // The countdown runs only on maps with enemies. It is decremented before the zero test, so
        // a value of 1 means the next step starts a battle.
        if (currentMap.enemies.length > 0 && --stepsLeft == 0) {
            stepsLeft = GameCanvas.randomInt(15, 30);
            hero.setAction((byte) 0, true);
            owner.startBattle(false, 0, currentMap.enemies);
        }
    }
}
