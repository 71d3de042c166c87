//==========================================
// The loaded maps and their view
//==========================================
class World {
    GameScreen2 owner;
    MapData currentMap;
    MapData prevMap;
    Object view;
    short mapId;
    short stepCount;
    int chapter;

    public World(GameScreen2 owner) {
        this.owner = owner;
    }

    public void loadMap(short id, short entry) {
        mapId = id;
        stepCount = entry;
    }

    public void scrollTo(int camX, int camY) {
    }
}
