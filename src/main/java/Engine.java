//==========================================
// Sprite sheets and animations, keyed by id
//==========================================
class Engine {
    static Engine resources = new Engine();

    public void loadSprite(String png, String sprite, int imageId, int spriteId) {
    }

    public void unloadImage(int imageId, int spriteId) {
    }

    public int findFrame(int spriteId, int animation) {
        return 1;
    }

    public int drawSprite(int x, int y, int imageId, int spriteId, int animation, int tick, boolean flip) {
        return tick + 1;
    }
}
