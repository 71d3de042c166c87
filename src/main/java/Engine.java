/*
 * Caches sprite sheets and their parsed animation tables in two hashtables keyed by id: loadSprite
 * fills them, unloadImage drops them, and animationLength and drawSprite read them, so the ids
 * must be loaded before either of these is called. One shared instance serves every walker through
 * Engine.resources.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//==========================================
// Sprite sheets and their animations, keyed by id.
// /s/<imageId>.png is the sheet; /s/<spriteId>.sprite is text: the first line gives the width and
// height of a cell of the sheet (cells are numbered left to right, top to bottom), every further
// line is one animation, the cells it shows one per step. '#' starts a comment line.
//==========================================
class Engine {
    static Engine resources = new Engine();

    // Integer id -> Image, and Integer id -> short[][] (cell size, then the animations)
    Hashtable images = new Hashtable();
    Hashtable sprites = new Hashtable();

    // Ids already loaded are kept as they are
    public void loadSprite(String png, String sprite, int imageId, int spriteId) {
        if (images.get(new Integer(imageId)) == null) {
            images.put(new Integer(imageId), GameScreen.loadImage(png));
        }
        if (sprites.get(new Integer(spriteId)) == null) {
            String[] lines = GameData.readLines(sprite);
            short[][] rows = new short[lines.length][];
            for (int i = 0; i < rows.length; i++) {
                // Row 0 holds the cell width and height and row a + 1 the cells of animation a,
                // which is why both lookups add 1.
                rows[i] = GameData.numbers(lines[i]);
            }
            sprites.put(new Integer(spriteId), rows);
        }
    }

    public void unloadImage(int imageId, int spriteId) {
        images.remove(new Integer(imageId));
        // Both entries go, so the next loadSprite for these ids reads the files again.
        sprites.remove(new Integer(spriteId));
    }

    // Number of steps of an animation
    public int animationLength(int spriteId, int animation) {
        return ((short[][]) sprites.get(new Integer(spriteId)))[animation + 1].length;
    }

    // Draws step tick (wrapping round) of an animation, the cell centred on the 16-pixel tile whose
    // top-left corner is (x, y) and standing on its bottom edge. Returns the next step.
    public int drawSprite(int x, int y, int imageId, int spriteId, int animation, int tick, boolean flip) {
        Image image = (Image) images.get(new Integer(imageId));
        short[][] rows = (short[][]) sprites.get(new Integer(spriteId));
        int width = rows[0][0];
        int height = rows[0][1];
        // Step 6 of a four-step animation shows its step 2.
        int cell = rows[animation + 1][tick % rows[animation + 1].length];
        int columns = image.getWidth() / width;
        GameScreen.graphics.setClip(0, 0, 240, 320);
        // For a 96-pixel sheet of 24 by 32 cells there are 4 columns, so cell 6 is cut from (48,
        // 32) and placed at (x - 4, y - 16).
        GameScreen.graphics.drawRegion(image, cell % columns * width, cell / columns * height, width, height,
                flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + 8 - width / 2, y + 16 - height, 0);
        return tick + 1;
    }
}
