//==========================================
// A sprite spawned by a script
//==========================================
class SpriteObject {
    short stepId;
    short x;
    short y;
    short imageId;
    short spriteId;
    byte frameStart;
    byte frameEnd;
    short duration;
    boolean visible;

    public void draw(boolean top) {
    }
}
