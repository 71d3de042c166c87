/*
 * Describes one map decoration: frames and boxes, shared by all overlays, give the parts of each
 * sprite frame, and each instance holds its chosen part's box and position. draw only blits the
 * part shifted by the camera, so those fields must be filled first.
 */
import javax.microedition.lcdui.Image;

//==========================================
// A map decoration drawn from part boxes; the maps list theirs
//==========================================
class Overlay {
    // frames[sprite][frame] = (part, dx, dy) triplets; boxes[part] = {image, x, y, w, h}
    static short[][][] frames;
    static short[][] boxes;

    int spriteIndex;
    int frameIndex;
    int partIndex;
    int boxImage;
    int offsetX;
    int offsetY;
    int boxX;
    int boxY;
    int width;
    int height;
    int drawX;
    int drawY;
    int tileX;
    int tileY;

    // The part found by the visibility test, cut from Engine image boxImage
    public void draw() {
        GameScreen.drawClippedImage((Image) Engine.resources.images.get(new Integer(boxImage)), drawX - Combatant.cameraX,
                drawY - Combatant.cameraY, width, height, boxX, boxY);
    }
}
