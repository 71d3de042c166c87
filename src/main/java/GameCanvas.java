/*
 * Owns the off-screen buffer, the GameScreen statics and the screens, and runs a fixed-rate frame
 * loop on its own thread. The constructor sets up the shared images, the text tables and the
 * screens before any of them runs, then asks the Transition for the menu screen. Each frame, run
 * drains the key events that keyPressed and keyReleased queued on the UI thread and feeds them to
 * activeScreen. It then ticks and paints that screen into the buffer and shows the buffer through
 * repaint and serviceRepaints. Helpers for centred text and random numbers sit alongside.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//==========================================
// The full-screen canvas: owns the screens and runs the frame loop
//==========================================
class GameCanvas extends Canvas implements Runnable {
    // The screen that gets keys, ticks and paints
    static GameScreen activeScreen;

    static Random random = new Random();

    GameMIDlet midlet;
    GameScreen2 stage;
    GameScreen3 menuScreen;
    BattleScreen battleScreen;
    Transition transitions;

    // Frames run so far, and the title's own paint counter
    int frameTick;
    int tick;
    boolean quitRequested;
    // The key code being handled
    int pressedKey;
    boolean blackout;

    // Off-screen buffer kept between frames
    Image buffer;
    // Key events queued by the UI thread: {key code, 1 pressed / 0 released}
    Vector keys = new Vector();

    GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        buffer = Image.createImage(240, 320);
        // Every screen draws through this one Graphics into buffer; paint only copies the finished
        // buffer to the display.
        GameScreen.graphics = buffer.getGraphics();
        GameScreen.spriteRenderer = new SpriteRenderer();
        GameScreen.game = this;
        GameScreen.iconImages = new Image[4];
        GameScreen.uiImages = new Image[35];
        GameScreen.smallImages = new Image[7];
        GameScreen.logoImages = new Image[1];
        GameScreen.cgImages = new Image[8];
        GameScreen.logoImagesBank = new Image[17];
        // Text tables 0 to 19 are read once here, from /t/<n>.txt, before any screen is built.
        GameScreen.textTables = new short[20][][];
        for (int i = 0; i < GameScreen.textTables.length; i++) {
            GameScreen.textTables[i] = GameData.readText(i);
        }
        transitions = new Transition(this);
        menuScreen = new GameScreen3();
        stage = new GameScreen2();
        stage.events = Event.loadAll();
        battleScreen = new BattleScreen();
        stage.enter(this);
        battleScreen.enter(this);
        transitions.requestScreen(menuScreen, menuScreen, (byte) 8);
    }

    public void run() {
        while (!quitRequested) {
            long start = System.currentTimeMillis();
            try {
                // Keys are handled in arrival order; while inputLocked is set, presses are dropped
                // but releases still reach the screen.
                while (keys.size() > 0) {
                    int[] key = (int[]) keys.elementAt(0);
                    keys.removeElementAt(0);
                    if (key[1] == 1) {
                        pressedKey = key[0];
                        if (!GameScreen.inputLocked) {
                            activeScreen.handleKey(key[0]);
                        }
                    } else {
                        activeScreen.handleKeyRelease(key[0]);
                    }
                }
                activeScreen.tick();
                activeScreen.paint();
            } catch (Exception e) {
                e.printStackTrace();
            }
            frameTick++;
            // saveTime counts only the frames spent outside the menu screen.
            if (activeScreen != menuScreen) {
                GameScreen.saveTime++;
            }
            repaint();
            serviceRepaints();
            // The target is 40 ms a frame, about 25 per second: a frame that took 15 ms sleeps 25
            // ms, and a frame that ran over still sleeps 1 ms.
            long wait = 40 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        // Reached only once quitRequested is set; music stops before the MIDlet is destroyed.
        activeScreen.stopAllMusic();
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        // Runs on the UI thread and only queues the key; run handles it on the game thread, and
        // Vector's synchronized methods let both threads share the queue.
        keys.addElement(new int[] {keyCode, 1});
    }

    protected void keyReleased(int keyCode) {
        keys.addElement(new int[] {keyCode, 0});
    }

    // Lines centred in the box (x, y, width, height), one font line apart
    public void drawTextBlock(String[] lines, int first, int color, int x, int y, int width, int height, int anchor) {
        // top centres the block vertically: 3 lines of height 20 in a box of height 100 at y 0
        // give top 20, so the lines sit at 20, 40 and 60, each centred on x + width / 2 by anchor
        // 17 (HCENTER | TOP).
        int top = y + (height - (lines.length - first) * GameData.lineHeight) / 2;
        for (int i = first; i < lines.length; i++) {
            GameScreen.drawText(lines[i], color, GameData.font, x + width / 2, top + (i - first) * GameData.lineHeight, 17);
        }
    }

    // A random int from min to max, both included
    static int randomInt(int min, int max) {
        // The shift by one clears the sign bit, so the remainder is never negative; with min 1 and
        // max 6 the result is 1 plus a value from 0 to 5.
        return min + (random.nextInt() >>> 1) % (max - min + 1);
    }

    // A random order of 1..n
    static int[] shuffledIndices(int n) {
        // Fisher-Yates shuffle of 1..n: each position i, counting down from the end, swaps with a
        // random j from 0 to i. For n of 0 or 1 the order comes back unchanged.
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i + 1;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = randomInt(0, i);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        return order;
    }
}
