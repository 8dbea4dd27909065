/*
 * Checks both ways out. In a first game, main-menu item 6 ends the MIDlet. In a second game
 * started fresh, * during level 4 opens the pause menu (screen 99), then 2 moves its selection and
 * 5 opens it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 8: Exit in the main menu and in the pause menu ends the MIDlet.
 */
public class ExitTest {

    @Test
    public void exitEndsTheMidletFromEitherMenu() throws Exception {
        final GameCanvas canvas = GameHost.startAtMainMenu(null);
        assertTrue(MIDletBridge.getCurrentMIDlet() == canvas.midlet);
        GameHost.select(canvas, 6);
        // The bridge's current MIDlet moving away from this one shows it has ended; the wait gives
        // up after GameHost's timeout.
        GameHost.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != canvas.midlet);

        final GameCanvas again = GameHost.startAtMainMenu(null);
        GameHost.startLevel(again, 4);
        GameHost.press(again, Canvas.KEY_STAR);
        assertEquals(99, again.menu.screen);
        GameHost.press(again, Canvas.KEY_NUM2);
        GameHost.press(again, Canvas.KEY_NUM5);
        GameHost.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != again.midlet);
    }
}
