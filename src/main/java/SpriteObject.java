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

    // Plays steps frameStart..frameEnd (-1: all) of animation 0 at (x, y) while visible, and
    // counts the duration down
    public void draw(boolean top) {
        if (visible) {
            // Position is shifted by the shared camera. With frameStart -1 the step is the raw
            // frame tick; otherwise it loops over the range, so frameStart 2, frameEnd 4 and tick
            // 7 give 2 + 7 % 3 = 3.
            Engine.resources.drawSprite(x - Combatant.cameraX, y - Combatant.cameraY, imageId, spriteId, 0, frameStart < 0
                    ? GameScreen.game.frameTick : frameStart + GameScreen.game.frameTick % (frameEnd - frameStart + 1), false);
        }
        // The countdown runs even while the sprite is hidden, and it stops at 0.
        if (duration > 0) {
            duration--;
        }
    }
}
