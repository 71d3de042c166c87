/*
 * Starts a fresh game and follows the title sequence through its timed screen states to the main
 * menu, choosing sound on at the prompt and checking the music players and that painting never
 * failed.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
    /** Job 1: wipe, title picture, sound prompt (left soft: on + jingle), opening, "press any key", menu. */
    @Test
    public void introRunsToTheMainMenuWithSoundOn() {
        ByteArrayOutputStream err = TitleTest.errors();
        GameScreen3 title = Phone.start().menuScreen;
        // Each state is awaited in turn for up to 5 seconds, so all three must occur in this
        // order.
        for (int state : new int[] {8, -6, 6}) {
            Phone.waitFor(() -> title.screenState == state, 5000);
        }
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(GameScreen.soundEnabled);
        assertEquals(14, GameScreen.currentPlayerIndex);
        assertEquals(-7, title.screenState);
        Phone.press(Phone.FIRE);
        // FIRE does not skip state -7; the test then waits up to 10 seconds for state 7, with the
        // card table on its last step.
        assertEquals(-7, title.screenState);
        Phone.waitFor(() -> title.screenState == 7, 10000);
        assertEquals(title.cardTableSteps.length - 1, GameScreen3.cardTableStep);
        assertNull(GameScreen.players[14]);
        assertEquals(Player.STARTED, GameScreen.players[0].getState());
        Phone.press('5');
        assertEquals(1, title.screenState);
        assertSame(title, GameCanvas.activeScreen);
        TitleTest.assertPaintedCleanly(err);
    }
}
