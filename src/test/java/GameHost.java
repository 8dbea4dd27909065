import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in the host the way the program is started, drives it with its
 * keys and reads its state. Waits are bounded and poll the state.
 */
final class GameHost {

    static final long TIMEOUT_MS = 30000;

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Starts GameMIDlet in the headless host, with the given .jad when it is not null, and returns
     * the canvas that GameMIDlet made current.
     */
    static GameCanvas start(String jad) throws Exception {
        final Displayable before = current();
        String[] args = jad == null ? new String[]{"--appclassloader", "system", "GameMIDlet"}
                : new String[]{"--appclassloader", "system", "--propertiesjad", jad, "GameMIDlet"};
        Headless.main(args);
        waitFor("the canvas", () -> current() instanceof GameCanvas && current() != before);
        return (GameCanvas) current();
    }

    static Displayable current() {
        try {
            return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(2);
        }
    }

    static void press(GameCanvas canvas, int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static GameCanvas startAtMainMenu(String jad) throws Exception {
        GameCanvas canvas = start(jad);
        toMainMenu(canvas);
        return canvas;
    }

    static void assertOnMainMenu(GameCanvas canvas) {
        if (canvas.screenState != 1 || canvas.menu.screen != 0) {
            throw new AssertionError("not on the main menu");
        }
    }

    /**
     * Passes the splash, the story and the intro picture as a player does.
     */
    static void toMainMenu(final GameCanvas canvas) throws Exception {
        waitFor("the story", () -> canvas.screenState == 0 && canvas.timer >= 100);
        press(canvas, Canvas.KEY_NUM5);
        waitFor("the intro picture", () -> canvas.screenState == -10);
        press(canvas, Canvas.KEY_NUM5);
        waitFor("the main menu", () -> canvas.screenState == 1);
    }

    /**
     * From the main menu: Start Game, the level's entry, and 5 once the loading screen is ready.
     */
    static Object startLevel(final GameCanvas canvas, int level) throws Exception {
        select(canvas, 0);
        waitFor("the level list", () -> canvas.menu.screen == 20);
        for (int idx = 1; idx < level; ++idx) {
            press(canvas, Canvas.KEY_NUM8);
        }
        press(canvas, Canvas.KEY_NUM5);
        waitFor("the loading screen", () -> canvas.screenState == -3 && canvas.timer == 10);
        press(canvas, Canvas.KEY_NUM5);
        waitFor("play", () -> canvas.screenState == 3);
        return canvas.level;
    }

    /**
     * Moves the main-menu selection to the item with 2 and opens it with 5.
     */
    static void select(GameCanvas canvas, int item) throws Exception {
        assertOnMainMenu(canvas);
        while (canvas.menu.selected != item) {
            press(canvas, Canvas.KEY_NUM2);
        }
        press(canvas, Canvas.KEY_NUM5);
    }

    /**
     * From the result screen: any key, # on the submit prompt, and OK on the name form.
     */
    static void backToMainMenu(final GameCanvas canvas, String name) throws Exception {
        waitFor("the result screen", () -> canvas.screenState == 11);
        press(canvas, Canvas.KEY_NUM1);
        waitFor("the submit prompt", () -> canvas.screenState == 6);
        press(canvas, Canvas.KEY_POUND);
        waitFor("the name form", () -> current() == canvas.mainMenuScreen);
        ok(canvas.mainMenuScreen, name);
        waitFor("the main menu", () -> canvas.screenState == 1 && current() == canvas);
    }

    static void ok(MainMenuScreen screen, String name) {
        screen.nameField.setString(name);
        screen.commandAction(screen.okCommand, screen);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static int getInt(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        for (Class at = type; at != null; at = at.getSuperclass()) {
            try {
                Field found = at.getDeclaredField(name);
                found.setAccessible(true);
                return found;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /**
     * A .jad like the README's, with Score-URL on this machine at the given port.
     */
    static String jad(int port) throws Exception {
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        out.write("MIDlet-1: Game, , GameMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: Examplesoft\nMIDlet-Version: 1.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\n"
                + "Score-URL: http://127.0.0.1:" + port + "/scores\n");
        out.close();
        return file.getPath();
    }

    /**
     * Starts stubs/ScoreServer.java as a child process and waits until it takes connections.
     */
    static Process startScoreServer(final int port) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/ScoreServer.java", String.valueOf(port)).inheritIO().start();
        waitFor("the score server", () -> {
            try {
                new Socket("127.0.0.1", port).close();
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        return server;
    }
}
