/*
 * Points a fresh game at a free port with nothing listening, sends a score through the country
 * picker and name form, then asks for the Global Scorecard, checking that both report the failure
 * while the game keeps running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Jobs 6 and 19 with no score server listening: each screen says so and the game goes on.
 */
public class ScoreServerDownTest {

    @Test
    public void bothScreensSayTheServerIsUnreachable() throws Exception {
        final GameCanvas canvas = GameHost.startAtMainMenu(GameHost.jad(GameHost.freePort()));
        ScoreTest.playToPrompt(canvas, 1);
        GameHost.press(canvas, Canvas.KEY_STAR);
        GameHost.press(canvas, Canvas.KEY_NUM5);
        GameHost.ok(canvas.mainMenuScreen, "ed");
        GameHost.waitFor("the alert", () -> GameHost.current() instanceof Alert);
        assertTrue(((Alert) GameHost.current()).getString().indexOf("could not be reached") >= 0);
        assertEquals(1, canvas.screenState);
        // The name is still stored locally even though sending failed.
        assertEquals("ed", canvas.midlet.names[0]);
        // The alert closes on its own, with no key press.
        GameHost.waitFor("the main menu", () -> GameHost.current() == canvas);

        GameHost.select(canvas, 4);
        GameHost.press(canvas, Canvas.KEY_STAR);
        GameHost.waitFor("the message", () -> ScoreTest.text(canvas.highScoreScreen).indexOf("not available") >= 0);
    }
}
