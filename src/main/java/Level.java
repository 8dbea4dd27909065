import javax.microedition.lcdui.Graphics;

/**
 * One of the seven levels that GameCanvas.initLevel builds as an anonymous class. While the level
 * is played, GameCanvas.paint calls draw and then update once a frame, and keyPressed and
 * keyReleased hand the keys on.
 */
abstract class Level {
    /**
     * The move, pose or digit on show. Levels 1, 2 and 4 use it; the others leave it at 0.
     */
    int current;

    /**
     * Each level keeps its own reference to the canvas, so nothing is stored here.
     */
    Level(GameCanvas game) {
    }

    abstract void draw(Graphics graphics);

    abstract void update();

    abstract void onKey(int key);

    /**
     * Only level 2 acts on a released key.
     */
    void onKeyReleased() {
    }
}
