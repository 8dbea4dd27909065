/*
 * Starts a score server process on a free port and one game pointed at it, then checks the local
 * top five, the # and * choices on the submit prompt, the country picker and the Global Scorecard.
 * Tests share the game and reset the top five before each run. They reach the prompt through
 * playToPrompt, return through assertMainMenuBack, and read or fill the server directly over HTTP.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 5, 6, 18 and 19 with the score server's stand-in running: the local top five, the submit
 * prompt, the country picker and the Global Scorecard. Each test starts and ends on the main menu
 * of one running game.
 */
public class ScoreTest {

    static Process server;
    static String url;
    static GameCanvas canvas;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        int port = GameHost.freePort();
        url = "http://127.0.0.1:" + port + "/scores";
        server = GameHost.startScoreServer(port);
        canvas = GameHost.startAtMainMenu(GameHost.jad(port));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void onMainMenuWithAnEmptyTopFive() {
        GameHost.assertOnMainMenu(canvas);
        canvas.midlet.names = new String[]{"-", "-", "-", "-", "-"};
        canvas.midlet.scores = new int[5];
    }

    /**
     * Plays level 4 to a score of rights and on to the submit prompt.
     */
    static void playToPrompt(final GameCanvas canvas, int rights) throws Exception {
        Object level = GameHost.startLevel(canvas, 4);
        for (int idx = 0; idx < rights; ++idx) {
            // Key 1 plus the level's current index is the right answer, so each press scores one.
            GameHost.press(canvas, Canvas.KEY_NUM1 + GameHost.getInt(level, "current"));
        }
        // Then presses a different key 3 * rights / 7 + 1 times, for example 2 wrong presses for 4
        // rights and 1 for 1 or 2; the level must then end by itself for the wait below.
        for (int idx = 0; idx <= 3 * rights / 7; ++idx) {
            GameHost.press(canvas, Canvas.KEY_NUM1 + (GameHost.getInt(level, "current") + 1) % 9);
        }
        GameHost.waitFor("the result screen", () -> canvas.screenState == 11);
        assertEquals(rights, canvas.lastScore);
        // 0 moves from the result screen to the submit prompt.
        GameHost.press(canvas, Canvas.KEY_NUM0);
        assertEquals(6, canvas.screenState);
    }

    static void assertMainMenuBack(final GameCanvas canvas) throws Exception {
        // The name form is a separate screen, so this waits for the canvas to be shown again.
        GameHost.waitFor("the main menu", () -> GameHost.current() == canvas);
        assertEquals(1, canvas.screenState);
        assertEquals(0, canvas.menu.screen);
        assertEquals(Player.STARTED, canvas.player.getState());
    }

    @Test
    public void poundKeepsNameAndScoreInTheStoredTopFive() throws Exception {
        playToPrompt(canvas, 4);
        // # saves locally only, so the form opens with submit false.
        GameHost.press(canvas, Canvas.KEY_POUND);
        GameHost.waitFor("the name form", () -> GameHost.current() == canvas.mainMenuScreen);
        assertFalse(canvas.mainMenuScreen.submit);
        GameHost.ok(canvas.mainMenuScreen, "ann");
        assertMainMenuBack(canvas);
        int rank = indexOf("ann");
        assertEquals(4, canvas.midlet.scores[rank]);
        String[] names = (String[]) canvas.midlet.names.clone();
        int[] scores = (int[]) canvas.midlet.scores.clone();
        // Clearing the arrays and reloading proves the entry was stored, not just held in memory;
        // the server never receives it.
        canvas.midlet.names = new String[5];
        canvas.midlet.scores = new int[5];
        canvas.midlet.loadScores();
        assertArrayEquals(names, canvas.midlet.names);
        assertArrayEquals(scores, canvas.midlet.scores);
        assertFalse(fetch().contains("ann"));
    }

    @Test
    public void topFiveKeepsTheHighestFirstAndLeavesOutALowerScore() throws Exception {
        // A separate screen on the same midlet feeds seven entries straight in, without playing.
        MainMenuScreen screen = new MainMenuScreen(canvas.midlet);
        int[] entries = {50, 90, 70, 90, 60, 80, 40};
        for (int idx = 0; idx < entries.length; ++idx) {
            screen.setup(false, entries[idx]);
            GameHost.ok(screen, "p" + idx);
        }
        // Traced: ties keep the earlier entry first, so p1 comes before p3, and the two lowest, 50
        // and 40, drop out.
        assertArrayEquals(new int[]{90, 90, 80, 70, 60}, canvas.midlet.scores);
        assertArrayEquals(new String[]{"p1", "p3", "p5", "p2", "p4"}, canvas.midlet.names);
        assertMainMenuBack(canvas);
    }

    @Test
    public void starPicksACountryAndSendsTheScore() throws Exception {
        playToPrompt(canvas, 2);
        GameHost.press(canvas, Canvas.KEY_STAR);
        assertEquals(10, canvas.screenState);
        GameCanvas.ScorePanel panel = canvas.scorePanel;
        GameHost.press(canvas, Canvas.KEY_NUM4);
        // 4 and 6 step the row with wrap-around: from 25, two steps forward give 1, so the rows
        // run 0 to 25.
        assertEquals(25, panel.row);
        GameHost.press(canvas, Canvas.KEY_NUM6);
        GameHost.press(canvas, Canvas.KEY_NUM6);
        assertEquals(1, panel.row);
        GameHost.press(canvas, Canvas.KEY_NUM2);
        assertEquals("other", panel.countries[1][panel.column]);
        GameHost.press(canvas, Canvas.KEY_NUM8);
        GameHost.press(canvas, Canvas.KEY_NUM8);
        // 2 and 8 step the column within row 1; two steps past "other" reach Bangladesh, which 5
        // stores on the midlet.
        GameHost.press(canvas, Canvas.KEY_NUM5);
        assertEquals("Bangladesh", canvas.midlet.country);
        GameHost.waitFor("the name form", () -> GameHost.current() == canvas.mainMenuScreen);
        assertTrue(canvas.mainMenuScreen.submit);
        GameHost.ok(canvas.mainMenuScreen, "bo");
        assertMainMenuBack(canvas);
        assertEquals(2, canvas.midlet.scores[indexOf("bo")]);
        // The send finishes after the menu returns, so the check polls the server for the line
        // score;country;name.
        GameHost.waitFor("the entry on the server", () -> fetch().contains("2;Bangladesh;bo\n"));
    }

    @Test
    public void globalScorecardListsTheServersBest() throws Exception {
        post("120;Peru;cy");
        post("7;Chile;di");
        GameHost.select(canvas, 4);
        assertEquals(4, canvas.menu.screen);
        // # on the scorecard prompt goes back without loading, while * loads.
        GameHost.press(canvas, Canvas.KEY_POUND);
        assertEquals(0, canvas.menu.screen);
        GameHost.select(canvas, 4);
        GameHost.press(canvas, Canvas.KEY_STAR);
        final HighScoreScreen screen = canvas.highScoreScreen;
        GameHost.waitFor("the scorecard", () -> GameHost.current() == screen);
        GameHost.waitFor("the rows", () -> text(screen).contains("cy"));
        String rows = text(screen);
        // Rows read rank, name, score and country, highest score first.
        assertTrue(rows, rows.startsWith("1. cy  120  Peru\n"));
        assertTrue(rows, rows.indexOf("cy") < rows.indexOf("di"));
        screen.commandAction(screen.backCommand, screen);
        GameHost.waitFor("the game", () -> GameHost.current() == canvas);
        // This # leaves screen 4 as the earlier one did, so the next test starts on the main menu.
        GameHost.press(canvas, Canvas.KEY_POUND);
    }

    static String text(Form form) {
        StringBuffer all = new StringBuffer();
        for (int idx = 0; idx < form.size(); ++idx) {
            all.append(((StringItem) form.get(idx)).getText());
        }
        return all.toString();
    }

    private static int indexOf(String name) {
        for (int idx = 0; idx < 5; ++idx) {
            if (name.equals(canvas.midlet.names[idx])) {
                return idx;
            }
        }
        // Fails the test with a message when the name missed the top five.
        throw new AssertionError(name + " is not in the top five");
    }

    private static String fetch() throws Exception {
        InputStream in = new URL(url).openStream();
        // The \A delimiter reads the whole body as one token; an empty body gives no token, so
        // fetch returns "" rather than throwing.
        Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String text = all.hasNext() ? all.next() : "";
        in.close();
        return text;
    }

    private static void post(String line) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(line.getBytes("UTF-8"));
        out.close();
        assertEquals(200, connection.getResponseCode());
    }
}
