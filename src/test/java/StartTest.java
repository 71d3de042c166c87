import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnTheTitleAndReachesTheMainMenu() {
        GameCanvas game = Phone.startToMenu();
        assertSame(game.menuScreen, GameCanvas.activeScreen);
        assertEquals(1, game.menuScreen.screenState);
        int frame = game.frameTick;
        Phone.frames(3);
        assertTrue(game.frameTick > frame);
    }
}
