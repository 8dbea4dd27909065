/*
 * Starts a game without the menu helper and steps it from the splash (state -1) through the story
 * pages (state 0) and the intro picture (state -10) to the main menu (state 1). It checks that the
 * track is loaded early but only started at the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Job 1: splash, story, intro picture, then the main menu with its track started.
 */
public class StartTest {

    @Test
    public void splashStoryAndIntroLeadToTheMainMenuWithItsTrack() throws Exception {
        final GameCanvas canvas = GameHost.start(null);
        assertEquals(-1, canvas.screenState);
        GameHost.waitFor("the splash bar to fill", () -> canvas.screenState == -1 && canvas.timer >= 50);
        GameHost.waitFor("the story", () -> canvas.screenState == 0 && canvas.score == 1);
        // 5 is not taken while the opening wipe runs
        GameHost.press(canvas, Canvas.KEY_NUM5);
        assertEquals(0, canvas.screenState);
        GameHost.press(canvas, Canvas.KEY_NUM8);
        GameHost.press(canvas, Canvas.KEY_NUM8);
        GameHost.press(canvas, Canvas.KEY_NUM8);
        // score counts story pages here: three presses of 8 reach page 3, and 2 goes back one.
        assertEquals(3, canvas.score);
        GameHost.press(canvas, Canvas.KEY_NUM2);
        assertEquals(2, canvas.score);
        GameHost.waitFor("the wipe to end", () -> canvas.timer >= 100);
        GameHost.press(canvas, Canvas.KEY_NUM5);
        assertEquals(-10, canvas.screenState);
        Player track = canvas.player;
        assertNotNull(track);
        // The track is created on the intro picture but not yet playing.
        assertTrue(track.getState() != Player.STARTED);
        GameHost.press(canvas, Canvas.KEY_NUM5);
        assertEquals(1, canvas.screenState);
        assertEquals(0, canvas.menu.screen);
        assertTrue(canvas.player == track);
        assertEquals(Player.STARTED, track.getState());
    }
}
