/*
 * Checks the main menu's exit entry: the left soft key cancels its confirmation, while the right
 * soft key confirms and leads to a quit screen whose key ends the MIDlet, stops the music and
 * halts the frame counter.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleExitTest {
    /** Job 7: exit asks first (left soft goes back), then the quit screen ends the MIDlet and the music. */
    @Test
    public void exitEndsTheMidletAndStopsTheMusic() throws InterruptedException {
        ByteArrayOutputStream err = TitleTest.errors();
        GameCanvas game = Phone.startToMenu();
        GameScreen3 title = game.menuScreen;
        TitleTest.choose(title, 3);
        Phone.press(Phone.FIRE);
        // Sound was just turned on through entry 3, so this player is playing.
        Player music = GameScreen.players[0];
        // Kept from the emulator's own close on destroy, so its state shows what the canvas did
        MIDletBridge.removeMediaPlayer(music);
        TitleTest.choose(title, 6);
        assertEquals(14, title.screenState);
        Phone.press(Phone.FIRE);
        assertEquals(14, title.screenState);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, title.screenState);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-8, title.screenState);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertEquals(Player.STARTED, music.getState());
        // The music still plays in state -8; this key goes straight to the display, and the wait
        // below ends once the emulator has replaced the MIDlet.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        assertTrue(game.quitRequested);
        assertEquals(Player.PREFETCHED, music.getState());
        // An unchanged frameTick after 200 ms shows that the frame loop no longer runs.
        int frame = game.frameTick;
        Thread.sleep(200);
        assertEquals(frame, game.frameTick);
        TitleTest.assertPaintedCleanly(err);
    }
}
