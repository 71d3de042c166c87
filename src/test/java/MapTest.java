/*
 * Starts one game for the class and checks free walk on the first maps, the a_ to f_ prefixes
 * fixing the run order because each test continues with the shared hero and camera as the previous
 * one left them. Most tests put the hero straight onto a tile with Phone.place and then read
 * tileIndex, pixel position and the static camera offsets. The last test crosses screens and
 * checks which sprite ids the resource table still holds after each switch.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game onto the village (map 0), walking, collisions and the camera. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static GameCanvas game;

    /** Title, main menu entry 0, then the map in free walk. */
    @BeforeClass
    public static void newGame() {
        game = Phone.newGame();
    }

    static Hero hero() {
        // Looked up on every call, since activeCharacter is a static index the game may change.
        return GameScreen.characters[GameScreen.activeCharacter];
    }

    static int tile(int col, int row) {
        // Row-major index in a map 30 tiles wide: (15, 16) gives 16 * 30 + 15 = 495.
        return row * 30 + col;
    }

    @Test
    public void a_newGameShowsTheHeroAtTheStartAndWalkingScrollsTheView() {
        Hero hero = hero();
        assertSame(game.stage, GameCanvas.activeScreen);
        assertEquals(0, GameScreen2.world.mapId);
        assertTrue(hero.active);
        assertEquals(tile(15, 16), hero.tileIndex);
        // The camera X follows posX - 112, as the last assert checks: at column 15 that is 15 * 16
        // - 112 = 128.
        assertEquals(128, Hero.cameraX);
        assertEquals(104, Hero.cameraY);
        // Eight frames of RIGHT, then six more to finish the step: the hero must end on a tile
        // boundary at least two tiles east, on the same row.
        Phone.down(Phone.RIGHT);
        Phone.frames(8);
        Phone.up(Phone.RIGHT);
        Phone.frames(6);
        assertEquals(1, hero.direction);
        assertTrue(hero.posX >= 17 * 16 && hero.posX % 16 == 0);
        assertEquals(16 * 16, hero.posY);
        assertEquals(hero.posX - 112, Hero.cameraX);
    }

    @Test
    public void b_aWallStopsTheHero() {
        Hero hero = hero();
        Phone.place(15, 16, 2);
        Phone.down(Phone.DOWN);
        Phone.frames(20);
        Phone.up(Phone.DOWN);
        Phone.frames(4);
        // The south house's wall starts at row 19
        assertEquals(tile(15, 18), hero.tileIndex);
        assertEquals(18 * 16, hero.posY);
        assertFalse(hero.canMove());
    }

    @Test
    public void c_aMapCharacterInFrontStopsTheHeroAndCanBeTalkedTo() {
        Hero hero = hero();
        // The elder stands at (15, 14)
        Phone.place(15, 15, 0);
        assertEquals(0, GameScreen2.facingActor.actorId);
        assertEquals(1, hero.actionState);
        assertFalse(hero.canMove());
        Phone.place(15, 15, 3);
        assertNull(GameScreen2.facingActor);
        assertTrue(hero.canMove());
    }

    @Test
    public void d_theCameraStaysWithinTheMap() {
        // The camera clamps at the corners: 0 at the top left, and map size minus view size at the
        // bottom right, 30 * 16 = 480 minus 240 and 320, so 240 and 160.
        Phone.place(1, 1, 2);
        assertEquals(0, Hero.cameraX);
        assertEquals(0, Hero.cameraY);
        Phone.place(28, 28, 2);
        assertEquals(480 - 240, Hero.cameraX);
        assertEquals(480 - 320, Hero.cameraY);
        Phone.place(15, 16, 0);
        assertEquals(128, Hero.cameraX);
        assertEquals(104, Hero.cameraY);
    }

    /** Map 0's tree top (/s/overlay.txt) on tile (13, 14): over the hero north of it, under him south of it. */
    @Test
    public void e_aDecorationStandsInTheSceneByItsRow() {
        Phone.place(13, 13, 2);
        // Screen x of the middle column of tile column 13: world pixel 13 * 16 + 8 minus the
        // camera.
        int x = 13 * 16 + 8 - Hero.cameraX;
        assertEquals(0x2E8B57, Phone.pixel(x, 13 * 16 + 4 - Hero.cameraY));
        // With the hero on row 15 one colour must show inside his tile while row 14 keeps the
        // colour seen over him from the north.
        Phone.place(13, 15, 0);
        assertEquals(0xC83C3C, Phone.pixel(x, 15 * 16 - 4 - Hero.cameraY));
        assertEquals(0x2E8B57, Phone.pixel(x, 14 * 16 - 4 - Hero.cameraY));
    }

    static Object sprite(int id) {
        // The sprite table is keyed by boxed Integer ids; null means that id was released.
        return Engine.resources.sprites.get(new Integer(id));
    }

    /** A screen switch releases the screen left (resetScene) and the one entered loads its images again. */
    @Test
    public void f_aScreenLeftIsReleasedAndTheOneEnteredLoadsItsImagesAgain() {
        // The east gate: the village's sprites (the villager's, 15) go, the field's (14) and the heroes' come
        Phone.place(27, 16, 1);
        // The wait also requires state 0, so the switch has fully finished before the sprite table
        // is read.
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> GameScreen2.world.mapId == 1 && game.stage.screenState == 0, 5000);
        assertNull(sprite(15));
        assertNotNull(sprite(14));
        assertNotNull(sprite(0));
        // A random battle releases the field; its enemies left 1 HP, it is won and the field is back
        Phone.onGameThread(() -> GameScreen2.world.stepsLeft = 1);
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> GameCanvas.activeScreen == game.battleScreen && game.battleScreen.screenState == 1, 5000);
        assertNull(sprite(14));
        assertNull(sprite(0));
        // With every unit at 1 HP the battle ends quickly; the wait presses FIRE on each poll
        // until the map is back in state 0.
        Phone.onGameThread(() -> {
            for (int i = 0; i < game.battleScreen.units.length; i++) {
                game.battleScreen.units[i].hp = 1;
            }
        });
        Phone.waitFor(() -> {
            boolean back = GameCanvas.activeScreen == game.stage && game.stage.screenState == 0;
            if (!back) {
                Phone.press(Phone.FIRE);
            }
            return back;
        }, 20000);
        assertNotNull(sprite(14));
        assertNotNull(sprite(0));
        // uiImages[1] shows the map's interface images came back with the field.
        assertNotNull(GameScreen.uiImages[1]);
        // The west gate back
        Phone.place(2, 16, 3);
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> GameScreen2.world.mapId == 0 && game.stage.screenState == 0, 5000);
        assertNull(sprite(14));
        assertNotNull(sprite(15));
        // The pause overlay's return to the title: the title's menu is loaded again, the village's sprites go
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        Phone.waitFor(() -> game.menuScreen.screenState == 1, 5000);
        assertNotNull(GameScreen.smallImages[4]);
        assertNull(sprite(15));
        assertNull(sprite(0));
    }
}
