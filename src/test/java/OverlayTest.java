/*
 * Checks each entry of the pause overlay that the left soft key opens from free walk, one test per
 * entry in name order on a game shared by the class. The output returned by TitleTest.errors is
 * kept from before the game starts and checked once after all tests, so any error text naming a
 * .paint( call fails the class even when every test passed. Each test leaves the map in state 0
 * for the next, except the exit test, which runs last.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 30: the pause overlay opened by the left soft key on the map, one entry a test. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OverlayTest {
    static GameCanvas game;
    static ByteArrayOutputStream err;

    @BeforeClass
    public static void onTheMap() {
        err = TitleTest.errors();
        game = Phone.newGame();
    }

    @AfterClass
    public static void paintedCleanly() {
        // The captured text is the assert's message, so a failure shows it.
        assertFalse(err.toString(), err.toString().contains(".paint("));
    }

    /** Opens the overlay from map state 0 and picks entry `entry` (0..4) with the left soft key. */
    static void choose(int entry) {
        Phone.press(Phone.LEFT_SOFT);
        // The left soft key in state 0 must open the list as state -20 before the cursor moves;
        // entry 0 needs no DOWN.
        assertEquals(-20, game.stage.screenState);
        for (int i = 0; i < entry; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void a_resumeReturnsToTheMap() {
        // Only the left soft key opens the overlay, not FIRE.
        Phone.press(Phone.FIRE);
        assertEquals("fire does not open the overlay", 0, game.stage.screenState);
        choose(0);
        assertEquals(0, game.stage.screenState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("map keys work again", 11, game.stage.screenState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.stage.screenState);
    }

    @Test
    public void b_soundTurnsOnAndOff() {
        // Sound starts off, since the intro answered the sound question with right soft.
        assertFalse(GameScreen.soundEnabled);
        choose(2);
        assertEquals(-23, game.stage.screenState);
        // FIRE in -23 switches sound on and returns to the list in -20.
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.soundEnabled);
        assertEquals(-20, game.stage.screenState);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(GameScreen.soundEnabled);
        assertEquals(-20, game.stage.screenState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.stage.screenState);
        // Closing the overlay with right soft also clears menuActive.
        assertFalse(GameScreen.menuActive);
    }

    @Test
    public void c_helpPagesTurnOverTheMap() {
        choose(3);
        // The help pages are drawn over the map: the stage stays active in -24 while the title
        // screen's state 2 and cursor turn the pages.
        assertSame(game.stage, GameCanvas.activeScreen);
        assertEquals(-24, game.stage.screenState);
        assertEquals(2, game.menuScreen.screenState);
        assertEquals(0, game.menuScreen.cursor);
        Phone.press(Phone.RIGHT);
        assertEquals(1, game.menuScreen.cursor);
        // Right soft backs out one level each press: pages to list, list to map.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-20, game.stage.screenState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.stage.screenState);
    }

    @Test
    public void d_returnToTheTitleEndsTheGame() {
        choose(1);
        assertEquals(-22, game.stage.screenState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("right soft goes back to the list", -20, game.stage.screenState);
        // Entry 1 chosen again and confirmed hands over to the title and empties the party at
        // once.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertSame(game.menuScreen, GameCanvas.activeScreen);
        assertEquals(0, GameScreen.partySize);
        Phone.waitFor(() -> game.menuScreen.screenState == 1, 5000);
        // The title's own screens and a new game no longer act as if opened from the overlay
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertEquals(5, game.menuScreen.screenState);
        Phone.press(Phone.FIRE);
        assertEquals(1, game.menuScreen.screenState);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.activeScreen == game.stage && game.stage.screenState == 0, 10000);
        assertEquals(1, GameScreen.partySize);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, game.stage.screenState);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void e_exitAsksAndLeftSoftGoesBack() {
        // Exit hands over to the title screen's state 14; left soft there returns to the stage's
        // list.
        choose(4);
        assertSame(game.menuScreen, GameCanvas.activeScreen);
        assertEquals(14, game.menuScreen.screenState);
        Phone.press(Phone.LEFT_SOFT);
        assertSame("left soft goes back to the list", game.stage, GameCanvas.activeScreen);
        assertEquals(-20, game.stage.screenState);
    }
}
