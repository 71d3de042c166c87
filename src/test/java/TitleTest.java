/*
 * Exercises the title's main menu in one started game shared by all tests: cursor wrapping, the
 * web link, the sound prompt and the help pages. Keys go in through Phone, and the title's
 * screenState and cursor are read directly. The @After check requires every test to end in state 1
 * and scans System.err for traces through GameScreen3.paint.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Title main menu and entries 2..5; each test starts and ends on the main menu. */
public class TitleTest {
    static GameScreen3 title;
    /**
     * Holds all System.err output since toMenu, so a single paint failure also fails every later
     * check.
     */
    static ByteArrayOutputStream err;

    @BeforeClass
    public static void toMenu() {
        err = errors();
        title = Phone.startToMenu().menuScreen;
        assertFalse(GameScreen.soundEnabled);
    }

    @After
    public void backOnTheMenu() {
        assertEquals(1, title.screenState);
        assertPaintedCleanly(err);
    }

    /** Copies System.err into a buffer: the frame loop prints the trace of any exception and goes on. */
    static ByteArrayOutputStream errors() {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        PrintStream out = System.err;
        // Each byte goes both to the previous System.err and to the buffer; a second call wraps
        // this stream, so earlier buffers keep collecting.
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                copy.write(b);
            }
        }, true));
        return copy;
    }

    static void assertPaintedCleanly(ByteArrayOutputStream err) {
        // The whole buffer is the failure message, so a failure shows the trace.
        assertFalse(err.toString(), err.toString().contains("GameScreen3.paint"));
    }

    static void choose(int entry) {
        choose(title, entry);
    }

    /** Moves the main-menu cursor with RIGHT to an entry and chooses it with FIRE. */
    static void choose(GameScreen3 title, int entry) {
        // The cursor wraps over entries 0 to 6, so only an entry in that range ends the loop.
        while (title.cursor != entry) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void menuCursorWrapsAndLeftSoftChoosesAbout() {
        while (title.cursor != 0) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.LEFT);
        assertEquals(6, title.cursor);
        Phone.press(Phone.RIGHT);
        assertEquals(0, title.cursor);
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT_SOFT);
        // UP, DOWN and the right soft key neither move the cursor nor leave the menu.
        assertEquals(0, title.cursor);
        assertEquals(1, title.screenState);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        // Two LEFT presses put the cursor on 5, yet the left soft key still opens state 4.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, title.screenState);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void webLinkRequestsThePortalAndStaysOnTheMenu() {
        Vector<String> messages = new Vector<>();
        Message.addListener((level, caption, text, throwable) -> messages.add(text));
        choose(2);
        Phone.waitFor(() -> !messages.isEmpty(), 5000);
        // The request surfaces as an emulator message, and the cursor stays on entry 2.
        assertTrue(messages.get(0), messages.get(0).endsWith(" http://portal.example/gamecms/go/jpgd"));
        assertEquals(2, title.cursor);
    }

    @Test
    public void soundOnStartsMusicAndOffStopsIt() {
        choose(3);
        assertEquals(5, title.screenState);
        assertEquals(0, title.cursor);
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.soundEnabled);
        Player music = GameScreen.players[0];
        assertEquals(Player.STARTED, music.getState());
        assertEquals(3, title.cursor);
        // Sound on closes the prompt with the cursor back on 3; FIRE reopens it with the cursor on
        // 0, and RIGHT moves to 1, the choice that turns sound off.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        assertEquals(1, title.cursor);
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.soundEnabled);
        assertEquals(Player.PREFETCHED, music.getState());
    }

    @Test
    public void rightSoftLeavesSoundOff() {
        choose(3);
        assertEquals(0, title.cursor);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(GameScreen.soundEnabled);
        assertEquals(3, title.cursor);
    }

    @Test
    public void helpLaysOutEveryPageAndGoesBack() {
        choose(4);
        assertEquals(2, title.screenState);
        assertEquals(0, title.cursor);
        for (int page = 0; page < GameData.sizes[13]; page++) {
            StringBuffer text = new StringBuffer();
            for (short[] line : GameScreen.textBlocks[page]) {
                // Every wrapped line must fit in 144 pixels of the game font, and the lines joined
                // without separators must equal the page's source text, entry 2 * page + 1 of
                // table 16; page 2, for example, is entry 5.
                assertTrue(GameData.font.stringWidth(SpriteRenderer.toString(line)) <= 144);
                text.append(SpriteRenderer.toString(line));
            }
            assertEquals(SpriteRenderer.toString(GameScreen.textTables[16][2 * page + 1]), text.toString());
        }
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, title.cursor);
    }

    @Test
    public void helpPagesWrap() {
        choose(4);
        Phone.press(Phone.LEFT);
        assertEquals(GameData.sizes[13] - 1, title.cursor);
        Phone.press(Phone.RIGHT);
        assertEquals(0, title.cursor);
        // FIRE leaves the help pages and returns to the menu, as the @After check requires.
        Phone.press(Phone.FIRE);
    }
}
