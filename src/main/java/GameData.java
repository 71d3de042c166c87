/*
 * Loads every static game table the first time the class is used. /data/game.txt becomes named
 * rows of numbers, and the static block turns them into sizes, opcode sizes, stat bases, chapters,
 * start events, shop lists, and skill and effect definitions. It also loads the effect frames and
 * the map decorations of /s/overlay.txt, putting each box image into Engine.resources. Parsing
 * runs from readLines to lines, through numbers and readTables to a Hashtable of Vectors of short
 * rows; table, rows and grouped then turn those rows into arrays. readText reads the text tables
 * as UTF-16 code units.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

//==========================================
// Static game tables, read from /data/game.txt before any screen class loads
//==========================================
class GameData {
    // Counts and settings: [0] start map, [1] start entry, [4] heroes, [5] party slots, [6] actors,
    // [7] skill rows per hero, [12] music tracks, [13] help pages
    static short[] sizes;
    // Bytes per script record, by opcode
    static short[] commandSizes;
    // [shop][entry] = {item id, item type}
    static short[][][] shopItems;
    static SkillDef[] skillDefs;
    static EffectDef[] effectDefs;
    // [hero][maxHp, maxMp, attack, defense, magic, magicDefense, agility, luck]
    static short[][] statBases;
    // Per chapter; [chapter][2] is the chapter's music track and [chapter][1] == 1 shows the flyers
    static byte[][] chapters;
    static Image[] effectFrames;
    /**
     * Steps for directions 0 to 3, with y growing downward: 0 is up, 1 right, 2 down and 3 left.
     */
    static short[] verticalSteps = {-1, 0, 1, 0};
    static short[] horizontalSteps = {0, 1, 0, -1};
    // Events active at a new game
    static Vector startEvents = new Vector();
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * drawTextBlock spaces its lines by this height.
     */
    static int lineHeight = font.getHeight();

    // Rows of /data/game.txt by their first word
    static Hashtable tables = readTables("/data/game.txt");

    static {
        // Static initializers run in textual order, so tables is already read when this block
        // runs; placed above that field, table() would meet a null Hashtable.
        sizes = table("size")[0];
        commandSizes = table("command")[0];
        statBases = table("base");
        // Each value is cast to byte, so chapter values must stay within -128..127.
        chapters = bytes(table("chapter"));
        short[][] rows = table("start");
        for (int i = 0; i < rows.length; i++) {
            // Only the first number of each start row is kept, boxed as the event id.
            startEvents.addElement(new Integer(rows[i][0]));
        }
        shopItems = grouped(table("shop"));
        rows = table("skill");
        skillDefs = new SkillDef[rows.length];
        for (int i = 0; i < rows.length; i++) {
            skillDefs[i] = new SkillDef(rows[i]);
        }
        rows = table("effect");
        effectDefs = new EffectDef[rows.length];
        for (int i = 0; i < rows.length; i++) {
            effectDefs[i] = new EffectDef();
            // Only the first number of each effect row, its kind, is used.
            effectDefs[i].kind = rows[i][0];
        }
        effectFrames = new Image[3];
        for (int i = 0; i < effectFrames.length; i++) {
            effectFrames[i] = GameScreen.loadImage("/fx/" + i + ".png");
        }
        // Map decorations, read like this file from /s/overlay.txt; the part boxes are cut from /s/<image>.png
        Hashtable parts = readTables("/s/overlay.txt");
        // Unlike table, rows gets the Vector directly, so the overlay file must have both box and
        // frame rows.
        Overlay.boxes = rows((Vector) parts.get("box"));
        Overlay.frames = grouped(rows((Vector) parts.get("frame")));
        for (int i = 0; i < Overlay.boxes.length; i++) {
            // Each box's image is read from /s/<image>.png and stored under its image number,
            // which is the key Overlay.draw looks up.
            Engine.resources.images.put(new Integer(Overlay.boxes[i][0]), GameScreen.loadImage("/s/" + Overlay.boxes[i][0] + ".png"));
        }
    }

    // The rows of a table, without the leading word
    static short[][] table(String name) {
        Vector rows = (Vector) tables.get(name);
        // An absent table gives an empty array, never null.
        return rows(rows == null ? new Vector() : rows);
    }

    // A Vector of number rows as an array
    static short[][] rows(Vector rows) {
        short[][] out = new short[rows.size()][];
        rows.copyInto(out);
        return out;
    }

    // Rows grouped by their first number, which is left out: [first][row]
    static short[][][] grouped(short[][] rows) {
        // The number of groups comes from the last row's first number, so rows must be sorted by
        // it. Rows starting 0, 0, 2 give three groups, and group 1 is empty.
        short[][][] out = new short[rows.length == 0 ? 0 : rows[rows.length - 1][0] + 1][][];
        for (int s = 0; s < out.length; s++) {
            Vector group = new Vector();
            for (int i = 0; i < rows.length; i++) {
                if (rows[i][0] == s) {
                    short[] rest = new short[rows[i].length - 1];
                    System.arraycopy(rows[i], 1, rest, 0, rest.length);
                    group.addElement(rest);
                }
            }
            out[s] = rows(group);
        }
        return out;
    }

    static byte[][] bytes(short[][] rows) {
        byte[][] out = new byte[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            out[i] = new byte[rows[i].length];
            for (int j = 0; j < rows[i].length; j++) {
                out[i][j] = (byte) rows[i][j];
            }
        }
        return out;
    }

    // Reads a text resource as lines; '#' starts a comment line
    static String[] readLines(String path) {
        Vector lines = new Vector();
        try {
            InputStream in = GameData.class.getResourceAsStream(path);
            StringBuffer buf = new StringBuffer();
            byte[] chunk = new byte[1024];
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            // A missing resource leaves in null, and the exception is caught below, giving an
            // empty array.
            for (int n; (n = in.read(chunk)) > 0;) {
                bytes.write(chunk, 0, n);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            // The loop runs one past the end with a made-up newline, so a last line without one is
            // kept; a carriage return is dropped, so CRLF files read like LF files.
            for (int i = 0; i <= text.length(); i++) {
                char c = i < text.length() ? text.charAt(i) : '\n';
                if (c == '\n') {
                    String line = buf.toString();
                    // Only lines starting with # are dropped; blank lines are kept.
                    if (!line.startsWith("#")) {
                        lines.addElement(line);
                    }
                    buf.setLength(0);
                } else if (c != '\r') {
                    buf.append(c);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the one empty line left by a final newline is removed.
        if (lines.size() > 0 && ((String) lines.lastElement()).length() == 0) {
            lines.removeElementAt(lines.size() - 1);
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    // Splits a line of whitespace-separated numbers
    static short[] numbers(String line) {
        Vector values = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            // Any character up to the space character, such as a tab, separates values.
            boolean space = i == line.length() || line.charAt(i) <= ' ';
            if (!space && start < 0) {
                start = i;
            } else if (space && start >= 0) {
                values.addElement(line.substring(start, i));
                start = -1;
            }
        }
        short[] out = new short[values.size()];
        for (int i = 0; i < out.length; i++) {
            // Each value is cut to 16 bits, so 40000 becomes -25536. A word that is not a number
            // throws NumberFormatException, which is not caught here.
            out[i] = (short) Integer.parseInt((String) values.elementAt(i));
        }
        return out;
    }

    // Number rows grouped by their first word
    static Hashtable readTables(String path) {
        Hashtable out = new Hashtable();
        String[] lines = readLines(path);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // A line without a space, such as a lone word or a blank line, is skipped; rows keep
            // their file order under their word.
            int space = line.indexOf(' ');
            if (space < 0) {
                continue;
            }
            String name = line.substring(0, space);
            if (out.get(name) == null) {
                out.put(name, new Vector());
            }
            ((Vector) out.get(name)).addElement(numbers(line.substring(space)));
        }
        return out;
    }

    // Text table n: one entry a line, as UTF-16 code units
    static short[][] readText(int n) {
        String[] lines = readLines("/t/" + n + ".txt");
        short[][] out = new short[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            out[i] = new short[lines[i].length()];
            for (int j = 0; j < out[i].length; j++) {
                out[i][j] = (short) lines[i].charAt(j);
            }
        }
        return out;
    }
}
