/*
 * Tracks a place in paged dialogue data by page and line index, alongside a portrait and a
 * speaker.
 */
import javax.microedition.lcdui.Image;

//==========================================
// Dialogue and story page cursor
//==========================================
class MapCursor {
    short[][][] pages;
    short[][] pageHeaders;
    int pageIndex;
    int lineIndex;
    Image portrait;
    Combatant speaker;

    /**
     * Rewinds to the first line of the first page, leaving pages, headers, portrait and speaker
     * set.
     */
    public void stop() {
        pageIndex = 0;
        lineIndex = 0;
    }
}
