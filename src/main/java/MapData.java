/*
 * Parses a map file in which each line starts with a keyword. map sets the size and allocates
 * tiles, row fills the next tile row, and entry, actor, overlay and enemy add their records. The
 * map line must come before any row or actor line, since rows need tiles and actors need
 * tileColumns. isOpen answers whether a tile can be walked on.
 */
import java.util.Vector;

//==========================================
// One map read from /data/m<id>.txt: tiles, entry points, characters, decorations and battle enemies
// (the file format is described in World.java)
//==========================================
class MapData {
    // Tile characters; a tile is stored as its index here, and the last three block walkers
    static final String TILES = ".,=#T~";

    MapCharacter[] mapObjects;
    Overlay[] overlays;
    int tileColumns;
    int tileRows;
    int widthPx;
    int heightPx;
    int chapter;
    byte[] tiles;
    // {col, row, direction} by entry number
    short[][] entries;
    // Enemy ids of random battles; empty for none
    short[] enemies = new short[0];

    MapData(int id) {
        String[] lines = GameData.readLines("/data/m" + id + ".txt");
        Vector objects = new Vector();
        Vector points = new Vector();
        Vector decorations = new Vector();
        int row = 0;
        for (int i = 0; i < lines.length; i++) {
            int space = lines[i].indexOf(' ');
            // Every line needs a space, or indexOf gives -1 and substring throws.
            String word = lines[i].substring(0, space);
            String rest = lines[i].substring(space + 1);
            if (word.equals("row")) {
                for (int col = 0; col < tileColumns; col++) {
                    // Each character is stored as its index in TILES, so '#' becomes 3 and blocks;
                    // a character missing from TILES stores -1, which isOpen treats as open.
                    tiles[row * tileColumns + col] = (byte) TILES.indexOf(rest.charAt(col));
                }
                // Rows fill the map top to bottom, in file order.
                row++;
                continue;
            }
            short[] values = GameData.numbers(rest);
            if (word.equals("map")) {
                tileColumns = values[0];
                tileRows = values[1];
                chapter = values[2];
                widthPx = tileColumns * 16;
                heightPx = tileRows * 16;
                tiles = new byte[tileColumns * tileRows];
            } else if (word.equals("entry")) {
                points.addElement(values);
            } else if (word.equals("actor")) {
                objects.addElement(new MapCharacter(values, tileColumns));
            } else if (word.equals("overlay")) {
                Overlay overlay = new Overlay();
                overlay.spriteIndex = values[0];
                overlay.frameIndex = values[1];
                overlay.tileX = values[2];
                overlay.tileY = values[3];
                decorations.addElement(overlay);
            } else if (word.equals("enemy")) {
                // A later enemy line replaces an earlier one.
                enemies = values;
            }
        }
        mapObjects = new MapCharacter[objects.size()];
        objects.copyInto(mapObjects);
        overlays = new Overlay[decorations.size()];
        decorations.copyInto(overlays);
        entries = new short[points.size()][];
        points.copyInto(entries);
    }

    // Inside the map and not a blocking tile
    boolean isOpen(int col, int row) {
        // Tiles 0 to 2 ('.', ',' and '=') are walkable; the bounds checks come first, so the index
        // stays inside tiles.
        return col >= 0 && row >= 0 && col < tileColumns && row < tileRows && tiles[row * tileColumns + col] < 3;
    }
}
