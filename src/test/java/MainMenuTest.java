/*
 * Drives one shared game through its main menu by key presses, reading the canvas and menu fields
 * after each press. It checks selection wrap-around, the sound toggle, the instructions and about
 * pages and the top-score table. The game is started once for the class, so each test must end on
 * the main menu, which the check before each test enforces.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 2 to 5 and 7: the main menu and the screens it opens. Each test starts and ends on the
 * main menu of one running game.
 */
public class MainMenuTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = GameHost.startAtMainMenu(null);
    }

    @Before
    public void onMainMenu() {
        GameHost.assertOnMainMenu(canvas);
    }

    @Test
    public void selectionWrapsOverTheSevenItems() {
        assertEquals(7, canvas.menu.items.length);
        canvas.menu.selected = 0;
        // 2 moves up, so from 0 it wraps to the last index, 6; 8 then wraps from 6 back to 0.
        GameHost.press(canvas, Canvas.KEY_NUM2);
        assertEquals(6, canvas.menu.selected);
        GameHost.press(canvas, Canvas.KEY_NUM8);
        assertEquals(0, canvas.menu.selected);
        GameHost.press(canvas, Canvas.KEY_NUM8);
        GameHost.press(canvas, Canvas.KEY_NUM8);
        assertEquals(2, canvas.menu.selected);
    }

    @Test
    public void soundTogglePausesAndResumesTheSameTrack() throws Exception {
        Player track = canvas.player;
        GameHost.select(canvas, 2);
        assertEquals("Sound on", canvas.menu.items[2]);
        assertEquals(2, canvas.soundMode);
        // The same Player object stays in place, so turning sound back on resumes this track;
        // PREFETCHED means it is stopped but still holds its resources.
        assertTrue(canvas.player == track);
        assertEquals(Player.PREFETCHED, track.getState());
        // Selecting again toggles back, so sound is left playing for the later tests.
        GameHost.press(canvas, Canvas.KEY_NUM5);
        assertEquals("Sound off", canvas.menu.items[2]);
        assertEquals(1, canvas.soundMode);
        assertTrue(canvas.player == track);
        assertEquals(Player.STARTED, track.getState());
    }

    @Test
    public void instructionsShowEachLevelsPagesAndGoBack() throws Exception {
        GameHost.select(canvas, 1);
        assertEquals(-20, canvas.menu.screen);
        // Index 0 of this list leads back to the main menu and the selected index is the level
        // number, so one press of 8 from 0 opens level 1.
        assertEquals("Main Menu", canvas.menu.items[0]);
        assertEquals("THE PHOENIX FLIGHT", canvas.menu.items[7]);
        // level 1 has one page: 8 keeps it
        GameHost.press(canvas, Canvas.KEY_NUM8);
        GameHost.press(canvas, Canvas.KEY_NUM5);
        assertEquals(-200, canvas.menu.screen);
        assertEquals(1, canvas.currentLevel);
        GameHost.press(canvas, Canvas.KEY_NUM8);
        // score holds the page number here; 8 on the only page leaves it at 1.
        assertEquals(1, canvas.score);
        GameHost.press(canvas, Canvas.KEY_NUM5);
        assertEquals(-20, canvas.menu.screen);
        // level 3 has two
        GameHost.press(canvas, Canvas.KEY_NUM8);
        GameHost.press(canvas, Canvas.KEY_NUM8);
        GameHost.press(canvas, Canvas.KEY_NUM8);
        GameHost.press(canvas, Canvas.KEY_NUM5);
        // Leaving a level's pages resets the selection to 0, so three presses of 8 reach level 3.
        assertEquals(3, canvas.currentLevel);
        GameHost.press(canvas, Canvas.KEY_NUM8);
        assertEquals(2, canvas.score);
        GameHost.press(canvas, Canvas.KEY_NUM2);
        assertEquals(1, canvas.score);
        GameHost.press(canvas, Canvas.KEY_NUM5);
        assertEquals(-20, canvas.menu.screen);
        assertEquals(0, canvas.menu.selected);
        GameHost.press(canvas, Canvas.KEY_NUM5);
        assertEquals(0, canvas.menu.screen);
        assertEquals(Player.STARTED, canvas.player.getState());
    }

    @Test
    public void topScoreShowsTheMidletsTopFive() throws Exception {
        GameHost.select(canvas, 3);
        assertEquals(2, canvas.menu.screen);
        int[] shown = paint();
        canvas.midlet.names[0] = "ZED";
        int[] renamed = paint();
        canvas.midlet.scores[4] = 77;
        int[] rescored = paint();
        // Renaming first place changes only the column from x 40, so names are drawn there and
        // scores from x 88; both are read from the midlet on every paint.
        assertTrue(differ(shown, renamed, 40));
        assertFalse(differ(shown, renamed, 88));
        assertTrue(differ(renamed, rescored, 88));
        GameHost.press(canvas, Canvas.KEY_NUM5);
        assertEquals(0, canvas.menu.screen);
    }

    @Test
    public void aboutHasTwoPages() {
        canvas.menu.selected = 5;
        GameHost.press(canvas, Canvas.KEY_NUM5);
        assertEquals(5, canvas.menu.screen);
        assertEquals(1, canvas.score);
        GameHost.press(canvas, Canvas.KEY_NUM8);
        assertEquals(2, canvas.score);
        GameHost.press(canvas, Canvas.KEY_NUM2);
        assertEquals(1, canvas.score);
        GameHost.press(canvas, Canvas.KEY_NUM5);
        assertEquals(0, canvas.menu.screen);
    }

    private static int[] paint() {
        // Renders into an offscreen image of the canvas size and returns its pixels row by row, so
        // the pixel (x, y) is at y * width + x.
        Image image = Image.createImage(canvas.width, canvas.height);
        canvas.paint(image.getGraphics());
        int[] pixels = new int[canvas.width * canvas.height];
        image.getRGB(pixels, 0, canvas.width, 0, 0, canvas.width, canvas.height);
        return pixels;
    }

    /**
     * Whether the two screens differ in the 30 px wide column from x = left, over the five rows
     * of the table.
     */
    private static boolean differ(int[] one, int[] other, int left) {
        // Covers rows 81 to 149 and, for left = 40, columns 40 to 69; left + 30 must not exceed
        // the canvas width.
        for (int y = 81; y < 150; ++y) {
            for (int x = left; x < left + 30; ++x) {
                if (one[y * canvas.width + x] != other[y * canvas.width + x]) {
                    return true;
                }
            }
        }
        return false;
    }
}
