/*
 * Boots the game in a headless MicroEmulator and drives it only through key events and the game's
 * own static fields. Everything after the boot waits by polling: keys go to the display and are
 * followed by two frames, frames counts the game loop's frameTick, and waitFor turns any condition
 * into a timed poll. onGameThread is how tests change game state mid-run: it swaps in a one-shot
 * screen so the work runs inside the loop's tick, between two frames.
 */
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator without a display and drives it by keys. */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet and waits for the title screen's main menu (title state 1) unless told to stop earlier. */
    static GameCanvas start() {
        // Headless AWT is set before the emulator starts, so no window opens.
        System.setProperty("java.awt.headless", "true");
        // Records kept in memory, so each JVM run starts with no saves; classes from the system
        // loader, so tests share the game's static fields; a 240 by 320 screen.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "GameMIDlet"});
        // Both statics are set by the running game; until then there is nothing to drive.
        waitFor(() -> GameScreen.game != null && GameCanvas.activeScreen != null, 10000);
        return GameScreen.game;
    }

    /** Starts and walks the intro to the main menu: wipe, title, sound off, opening, any key. */
    static GameCanvas startToMenu() {
        GameCanvas game = start();
        // States 6 and 7 are reached on their own; right soft answers the sound question and FIRE
        // passes the opening.
        waitFor(() -> GameCanvas.activeScreen.screenState == 6, 10000);
        press(RIGHT_SOFT);
        waitFor(() -> GameCanvas.activeScreen.screenState == 7, 20000);
        press(FIRE);
        waitFor(() -> GameCanvas.activeScreen.screenState == 1, 5000);
        return game;
    }

    /** Main menu entry 0: a new game, on the first map in free walk (the switch's lock on keys lifted). */
    static GameCanvas newGame() {
        GameCanvas game = startToMenu();
        press(FIRE);
        // inputLocked must be clear as well, so the keys sent next reach the map.
        waitFor(() -> GameCanvas.activeScreen == game.stage && game.stage.screenState == 0 && !GameScreen.inputLocked, 10000);
        return game;
    }

    /**
     * Each key is a full press and release, four frames in all, before the next one.
     */
    static void press(int... keys) {
        for (int key : keys) {
            down(key);
            up(key);
        }
    }

    /** Puts the active hero on a tile of the map, facing dir. */
    static void place(int col, int row, int dir) {
        Hero hero = GameScreen.characters[GameScreen.activeCharacter];
        // Row-major index from the current map's width; placeAt runs on the game thread.
        onGameThread(() -> hero.placeAt((short) (row * GameScreen2.world.currentMap.tileColumns + col), (byte) dir));
    }

    static void down(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // Two frames let the game loop see the event before the caller goes on.
        frames(2);
    }

    static void up(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        frames(2);
    }

    /** Waits for n frames of the game loop. */
    static void frames(int n) {
        // Ends once frameTick has moved n past its current value, or fails after ten seconds.
        int end = GameScreen.game.frameTick + n;
        waitFor(() -> GameScreen.game.frameTick >= end, 10000);
    }

    static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 5 ms; a timeout or an interrupt becomes an AssertionError, so JUnit reports
        // a failure.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The colour of the last drawn frame at screen pixel (x, y), read between two frames. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        // getRGB on the game's buffer runs inside a tick, so no frame is being drawn meanwhile;
        // the mask drops the alpha byte.
        onGameThread(() -> GameScreen.game.buffer.getRGB(rgb, 0, 1, x, y, 1, 1));
        return rgb[0] & 0xFFFFFF;
    }

    /** Runs work on the game thread between two frames, so the game never sees it half done. */
    static void onGameThread(Runnable work) {
        // The real screen is kept and a throwaway one put in its place; its first tick puts the
        // real screen back before running the work, so the work runs once.
        GameScreen screen = GameCanvas.activeScreen;
        Throwable[] failure = new Throwable[1];
        boolean[] done = new boolean[1];
        GameCanvas.activeScreen = new GameScreen() {
            public void tick() {
                GameCanvas.activeScreen = screen;
                try {
                    work.run();
                } catch (Throwable t) {
                    // Caught on the game thread and rethrown on the test thread after done is set.
                    failure[0] = t;
                }
                done[0] = true;
            }

            // The other screen callbacks do nothing for the single tick this screen is active.
            public void enter(GameCanvas canvas) {}
            public void resetScene() {}
            public void setState(byte from, byte to) {}
            public void handleKey(int key) {}
            public void handleKeyRelease(int key) {}
            public void paint() {}
        };
        waitFor(() -> done[0], 5000);
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        // Two more frames let the game draw with the change before the caller reads anything.
        frames(2);
    }

    /** The inventory stack of item id, or null. */
    static Item held(int id) {
        // First stack with the id, in bag order.
        for (int i = 0; i < GameScreen.inventory.size(); i++) {
            Item item = (Item) GameScreen.inventory.elementAt(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }
}
