/*
 * Builds the canvas on the first startApp only, shows it and starts its frame loop on a new
 * thread; later startApp calls do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//==========================================
// The MIDlet: shows the canvas and runs its frame loop
//==========================================
public class GameMIDlet extends MIDlet {
    GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
