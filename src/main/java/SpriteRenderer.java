/*
 * Converts short[] texts to Strings and draws them on the shared GameScreen.graphics with
 * GameData.font, inside the full 240 by 320 screen. wrapLines cuts a text into pixel-wide lines,
 * and drawLines draws a run of them 16 pixels apart, the same step linesForHeight divides by.
 * setFade rewrites the static waveTable, which every instance shares.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//==========================================
// Draws the short[] texts (UTF-16 code units) with the system font
//==========================================
class SpriteRenderer {
    // Colours the story text cycles through
    static int[] waveTable = {0xFFFFFF, 0xAAAAAA, 0x555555, 0x000000};

    // Draws one line; anchor 0 = left edge at x, 2 = centred on x; y is the top; style 1 adds a black outline
    public void drawString(short[] text, int x, int y, int anchor, int style, int flag, int color) {
        Graphics g = GameScreen.graphics;
        // Resets the clip to the full screen so that an earlier, narrower clip cannot cut the
        // text.
        g.setClip(0, 0, 240, 320);
        g.setFont(GameData.font);
        String s = toString(text);
        int left = anchor == 2 ? x - GameData.font.stringWidth(s) / 2 : x;
        if (style == 1) {
            g.setColor(0);
            for (int i = 0; i < 4; i++) {
                // Java's % keeps the sign, so for i = 0..3 the offsets are (-1,0), (0,-1), (1,0)
                // and (0,1): the four neighbours of the text.
                g.drawString(s, left + (i - 1) % 2, y + (i - 2) % 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(color);
        g.drawString(s, left, y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws lines[first .. first + count - 1], 16 pixels apart
    public void drawLines(short[][] lines, int count, int first, int x, int y, int anchor, int style, int flag, int color) {
        for (int i = 0; i < count && first + i < lines.length; i++) {
            drawString(lines[first + i], x, y + i * 16, anchor, style, flag, color);
        }
    }

    // Breaks a text into lines no wider than width pixels; '\n' also breaks
    public short[][] wrapLines(short[] text, int width) {
        Font font = GameData.font;
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        int lineWidth = 0;
        // The loop runs one index past the end so that the last line is flushed. An empty text
        // gives one empty line, and a trailing '\n' gives a final empty line.
        for (int i = 0; i <= text.length; i++) {
            if (i == text.length || text[i] == '\n') {
                lines.addElement(slice(text, start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int w = font.charWidth((char) text[i]);
            // The i > start test keeps at least one character on each line, so a glyph wider than
            // width gets a line of its own. Breaks fall between any two characters, not at spaces.
            if (lineWidth + w > width && i > start) {
                lines.addElement(slice(text, start, i));
                // The overflowing character begins the next line; a '\n' is dropped instead.
                start = i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        short[][] out = new short[lines.size()][];
        lines.copyInto(out);
        return out;
    }

    // Lines that fit in a height, 16 pixels a line
    public int linesForHeight(int height) {
        return Math.max(1, height / 16);
    }

    // Fills waveTable with a ramp from one colour to another
    public void setFade(int from, int to) {
        for (int i = 0; i < waveTable.length; i++) {
            int color = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                int a = from >> shift & 0xFF;
                int b = to >> shift & 0xFF;
                // Interpolates each channel in a straight line. With 4 entries, entry i is a + (b
                // - a) * i / 3, so a fade from 0xFFFFFF to 0 gives 255, 170, 85 and 0 per channel.
                color |= (a + (b - a) * i / (waveTable.length - 1)) << shift;
            }
            waveTable[i] = color;
        }
    }

    static String toString(short[] text) {
        StringBuffer buf = new StringBuffer(text.length);
        for (int i = 0; i < text.length; i++) {
            buf.append((char) text[i]);
        }
        return buf.toString();
    }

    static short[] slice(short[] text, int from, int to) {
        short[] out = new short[to - from];
        System.arraycopy(text, from, out, 0, out.length);
        return out;
    }
}
