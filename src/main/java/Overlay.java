//==========================================
// A map decoration drawn from part boxes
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

    public void draw() {
    }
}
