/*
 * Runs a whole handset game on one MIDP canvas. A loop thread asks for a repaint about every 60
 * ms, and both paint and keyPressed branch on screenState: splash, story pages, title image,
 * menus, level loading, play, result and score submission. The inner Menu class runs the menu
 * screens and starts a level by setting currentLevel and screenState. On the loading screen, paint
 * calls initLevel, which builds one of seven anonymous Level subclasses. During play, each frame
 * calls the level's draw and then its update, and key presses go to its onKey. The shared fields
 * timer, score, subState and seconds mean different things on different screens, and only one
 * Player holds music at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Implements Runnable so that run(), started from the constructor through startThread, can act as
 * the frame loop. Painting and key handling arrive on the platform's event thread, while the loop
 * thread only requests repaints and counts seconds.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Owning MIDlet, used for the display, the top-score arrays names and scores, the chosen
     * country and exit().
     */
    GameMIDlet midlet;
    /**
     * Layout assumes a fixed 128 by 160 screen. Every position in this class is derived from these
     * two fields rather than from the canvas size the device reports.
     */
    int width = 128;
    int height = 160;
    /**
     * Selects what paint and keyPressed do. -1 is the splash bar, 0 the story pages, -10 the title
     * image, 1 the menu, -3 loading plus instructions, 3 play, 11 the level result, 6 the submit
     * prompt and 10 the country list. 2 paints nothing.
     */
    int screenState;
    /**
     * Level status. loadCommonImages sets it to 1 whenever a level is built, and most levels set
     * -1 once the run is over, which their draw methods then count down to the result screen.
     * Levels 3, 5 and 7 reset it to 0 at start and give 1 their own meaning (a hit in level 3, a
     * win in level 5).
     */
    int subState;
    /**
     * Created in the constructor with screen 0. Reused afterwards by switching its screen,
     * including the in-game menu 99.
     */
    Menu menu;
    /**
     * Glyph sheet passed to TextRenderer.drawString for highlighted text. normalFont below is the
     * one used for everything else.
     */
    Image selectedFont;
    Image normalFont;
    Image backgroundImage;
    /**
     * Per-level backdrop image, replaced by each level's initializer and dropped by releaseLevel.
     */
    Image levelBackground;
    Image movesImage;
    /**
     * Holds the splash logo first, then the title picture shown on screen -10 (swapped in when the
     * splash ends). A key press on the title screen nulls it, and level 1 loads yet another image
     * into it.
     */
    Image logoImage;
    Image scoreBackground;
    /**
     * Ten digit images indexed by digit value 0 to 9. They are loaded once by loadCommonImages and
     * used for scores, counters and numbered markers.
     */
    Image[] digitImages;
    TextRenderer textRenderer;
    MainMenuScreen mainMenuScreen;
    HighScoreScreen highScoreScreen;
    ScorePanel scorePanel;
    /**
     * The single current music player. It is null after stopMusic or when creation failed, and
     * every sound method checks for that.
     */
    Player player;
    /**
     * Raw MIDI bytes read once at startup so that each new Player can be built from memory.
     * readResource leaves an entry null if its resource could not be read.
     */
    byte[] mainMusicData;
    byte[] gameOverMusicData;
    byte[] kissMusicData;
    /**
     * General frame counter whose meaning depends on the screen. It drives splash progress, the
     * story wipe, the loading count and the loading bar. During play it is the move index in level
     * 1, the loop index in level 2 and the sweeping bar value in levels 3, 6 and 7.
     */
    int timer;
    /**
     * Level number 1 to 7 used by initLevel, the instruction texts and the result title. It is 0
     * until a level is chosen, so the constructor's initLevel builds no level.
     */
    int currentLevel;
    // also used as the page index on the text screens
    int score;
    /**
     * Score captured when a run ends, either through setStatus or directly by a level. It is
     * handed to mainMenuScreen.setup from the submit prompt.
     */
    int lastScore;
    /**
     * Current level object. paint, keyPressed and keyReleased call it only while screenState is 3.
     */
    Level level;
    /**
     * Shared generator. Callers mask nextInt() with 0x7fffffff before taking a remainder, so every
     * picked value is non-negative.
     */
    Random random = new Random();
    Thread thread;
    /**
     * While true, paint shows only a pause label, keys skip the level and seconds stop counting.
     */
    boolean paused;
    /**
     * Whole seconds counted by run() while not paused. Levels reset it to time speed-ups, and
     * level 5 uses it for its score.
     */
    int seconds;
    /**
     * Start time of the current loop pass, used to sleep away the rest of the 60 ms frame.
     */
    long frameStart;
    long frameTime;
    /**
     * Time the current one-second interval began. It is renewed on the pass after secondTicked is
     * cleared.
     */
    long lastSecondTime;
    boolean secondTicked;
    /**
     * 1 means music on and 2 means music off. applySoundSetting and the menu's sound item both
     * branch on it.
     */
    int soundMode;
    /**
     * Last image that loaded successfully. loadImage returns it, so a failed load hands back the
     * previous image, or null if nothing has loaded yet.
     */
    Image loadedImage;

    /**
     * Builds the renderer and the screens, loads sounds, fonts and images, then starts the loop.
     * The canvas opens on the splash (screenState -1) with timer 0.
     */
    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        textRenderer = new TextRenderer(width, height);
        highScoreScreen = new HighScoreScreen(midlet);
        screenState = -1;
        timer = 0;
        soundMode = 1;
        // Sounds must be read before the Menu is built, because Menu(0) runs setScreen(0), which
        // calls playBgm on mainMusicData.
        loadSounds();
        // Screen 0 prepares a looping background track but does not start it. It starts later,
        // when the title screen's key calls resumeMusic.
        menu = new Menu(0);
        selectedFont = loadImage("/res/t/bNT.png");
        normalFont = loadImage("/res/t/wNT.png");
        backgroundImage = loadImage("/res/mbg.png");
        logoImage = loadImage("/res/l_s40.png");
        // currentLevel is still 0 here, so initLevel only loads the score images and clears
        // level-related fields. No Level is created.
        initLevel();
        // Started last so that the first repaint the loop requests finds every field and image
        // already set.
        startThread();
    }

    /**
     * Menu screens and their key handling, identified by the screen number. A list screen fills
     * items and lets keys 8 and 2 move selected. A text screen puts its text into the shared
     * TextRenderer and keeps whatever items array the last list screen left behind.
     */
    final class Menu {
        /**
         * Highlighted row. setScreen resets it to 0, and keys 8 and 2 move it around items with
         * wrap-around.
         */
        int selected;
        /**
         * Current menu screen number. Some key paths assign it directly instead of calling
         * setScreen, so that items, selection and music are left untouched.
         */
        int screen;
        /**
         * Length of items, taken once when the screen is set and used as the modulus for moving
         * the selection.
         */
        int count;
        String[] items;
        private final GameCanvas game;

        Menu(int initialScreen) {
            game = GameCanvas.this;
            setScreen(initialScreen);
        }

        /**
         * Switches to a screen and prepares its content. For text screens the text is set once
         * here, or the page counter score is reset to 1.
         */
        final void setScreen(int newScreen) {
            screen = newScreen;
            switch (screen) {
                // Instructions list. Entry 0 returns to the main menu, and entries 1 to 7 are the
                // level names, whose index becomes currentLevel directly.
                case -20:
                    items = new String[]{"Main Menu", "THE CRANE'S STANCE", "THE MONKEY'S SHADOW", "THE TIGER'S PAW",
                            "THE WOODPECKER'S DANCE", "THE DRAGON'S BACK", "THE ELEPHANT'S MIGHT",
                            "THE PHOENIX FLIGHT"};
                    break;
                case 0:
                    items = new String[]{"Start Game", "Instructions", "", "Top Score", "Global Scorecard",
                            "About Examplesoft", "Exit"};
                    // Closing the old player and building a new looping one means that each return
                    // to the main menu restarts the background track from the beginning. The new
                    // track stays stopped until resumeMusic or applySoundSetting starts it.
                    game.stopMusic();
                    game.playBgm();
                    // The third entry names the action the toggle will perform. While sound is on
                    // (mode 1) it offers "Sound off", and while sound is off (mode 2) it offers
                    // "Sound on".
                    switch (game.soundMode) {
                        case 1:
                            items[2] = "Sound off";
                            break;
                        case 2:
                            items[2] = "Sound on";
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    game.textRenderer.setText("Use Key 2 / 4 / 6 / 8  to navigate.Press 5 to kiss. Press 0 to reload. So pop a breath mint & let's get kissing! ", 20);
                    break;
                case 4:
                    game.textRenderer.setText("Retrieval of Global Scorecard depends on carrier network and handset compatibility", 20);
                    break;
                // About screen. score serves as its page number, 1 or 2, and keys 8 and 2 switch
                // between the pages.
                case 5:
                    game.score = 1;
                    break;
                case 6:
                    game.textRenderer.setText("Congratulation!All Mission Completed!Thanks For Playing", 20);
                    break;
                case 10:
                    items = new String[]{"Main Menu", "Story Mode", "Action Mode"};
                    break;
                // Level picker used by Start Game. Unlike the instructions list it has no "Main
                // Menu" entry, so entry i starts level i + 1.
                case 20:
                    items = new String[]{"THE CRANE'S STANCE", "THE MONKEY'S SHADOW", "THE TIGER'S PAW",
                            "THE WOODPECKER'S DANCE", "THE DRAGON'S BACK", "THE ELEPHANT'S MIGHT",
                            "THE PHOENIX FLIGHT"};
                    break;
                case 30:
                    game.score = 1;
                    break;
                case 66:
                    game.textRenderer.setText("Submit your score to compete with gamers all around the globe. (This feature will depend on carrier networks and handset compatibility)", 20);
                    break;
                // In-game menu opened by the star key during play: Continue, New Game, Main Menu
                // and Exit.
                case 99:
                    items = new String[]{"Continue", "New Game", "Main Menu", "Exit"};
                    break;
                default:
                    break;
            }
            // On text screens items is the array left by the previous list screen, so count comes
            // from that array. The first call therefore has to be a list screen, and both
            // constructors used in this file pass 0 or 99.
            count = items.length;
            selected = 0;
        }

        /**
         * Paints the current screen on black and the shared background. List screens draw their
         * items, and text screens draw the renderer's current text.
         */
        final void draw(Graphics graphics) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, game.width, game.height);
            game.drawBackground(graphics);
            switch (screen) {
                // Screen -200 shows one level's instructions, using currentLevel and the page
                // number in score.
                case -200:
                    game.drawInstructions(graphics);
                    break;
                case -20:
                case 99:
                    drawItems(graphics, items, 50, 13);
                    break;
                case 0:
                case 10:
                case 20:
                    drawItems(graphics, items, 55, 13);
                    break;
                case 1:
                case 5:
                case 6:
                case 30:
                    drawStoryBody(graphics);
                    break;
                // Top-five table. Row i is drawn at y 81 + 16 i, under a white rule at 77 + 16 i,
                // with rank, name and score columns at x 25, 55 and 95. It reads the first five
                // entries of midlet.names and midlet.scores.
                case 2:
                    TextRenderer.drawString(graphics, "Top Score", game.width / 2, 52, game.normalFont);
                    TextRenderer.drawString(graphics, "Top 5", 25, 65, game.normalFont);
                    TextRenderer.drawString(graphics, "Name", 60, 65, game.normalFont);
                    TextRenderer.drawString(graphics, "Score", 96, 65, game.normalFont);
                    for (int idx = 0; idx < 5; ++idx) {
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(8, 35 + 16 * idx + 42, 108, 1);
                    }
                    for (int idx = 0; idx < 5; ++idx) {
                        TextRenderer.drawString(graphics, (idx + 1) + "", 25, 39 + 16 * idx + 42, game.normalFont);
                    }
                    for (int idx = 0; idx < 5; ++idx) {
                        TextRenderer.drawString(graphics, game.midlet.names[idx] + "", 55, 39 + 16 * idx + 42, game.normalFont);
                    }
                    for (int idx = 0; idx < 5; ++idx) {
                        TextRenderer.drawString(graphics, game.midlet.scores[idx] + "", 95, 39 + 16 * idx + 42, game.normalFont);
                    }
                    break;
                // Scorecard notice. The two labels show which soft keys onKey accepts on this
                // screen: pound to go back and star to continue.
                case 4:
                    game.textRenderer.draw(graphics, 52, 12, game.normalFont);
                    TextRenderer.drawString(graphics, "Back(#)", game.width - 25, game.height - 12, game.normalFont);
                    TextRenderer.drawString(graphics, "Continue(*)", 40, game.height - 12, game.normalFont);
                    break;
                default:
                    break;
            }
        }

        /**
         * Draws each label centred at y = top + idx * spacing and switches to the selected font
         * for the highlighted row. The dark bars sit 2 px above the text. For example, with top 50
         * and spacing 13, row 2 has its text at y 76 and its bar at y 74.
         */
        private void drawItems(Graphics graphics, String[] labels, int top, int spacing) {
            for (int idx = 0; idx < labels.length; ++idx) {
                // Only screens -20, 99 and 20 draw grey bars behind their rows. The bars for
                // screen 20 are shifted down 5 px to match that screen's top of 55.
                switch (screen) {
                    case -20:
                    case 99:
                        graphics.setColor(0x303030);
                        graphics.fillRect(2, 66 + 13 * idx - 18, game.width - 4, 11);
                        break;
                    case 20:
                        graphics.setColor(0x303030);
                        graphics.fillRect(2, 66 + 13 * idx - 18 + 5, game.width - 4, 11);
                        break;
                    default:
                        break;
                }
                if (idx == selected) {
                    TextRenderer.drawString(graphics, labels[idx], game.width / 2, top + idx * spacing, game.selectedFont);
                } else {
                    TextRenderer.drawString(graphics, labels[idx], game.width / 2, top + idx * spacing, game.normalFont);
                }
            }
        }

        /**
         * Body of the text screens. On the about screen the text is set again each frame from the
         * page number in score, with "}" drawn on the first page and "{" on the second.
         */
        private void drawStoryBody(Graphics graphics) {
            switch (screen) {
                case 5:
                    switch (game.score) {
                        case 1:
                            game.textRenderer.setText("Did you know that Fugu is a fatal delicacy? Now  experience the same heart pounding but yet deliciously prepared menu of games ", 20);
                            TextRenderer.drawString(graphics, "}", game.width / 2, game.height - 10, game.normalFont);
                            break;
                        case 2:
                            game.textRenderer.setText(" @www.examplesoft.example. What r u waiting for? Get Hooked!", 20);
                            TextRenderer.drawString(graphics, "{", game.width / 2, game.height - 10, game.normalFont);
                            break;
                        default:
                            break;
                    }
                    game.textRenderer.draw(graphics, 50, 12, game.normalFont);
                    break;
                case 6:
                    game.textRenderer.draw(graphics, 55, 12, game.normalFont);
                    break;
                default:
                    game.textRenderer.draw(graphics, 55, 15, game.normalFont);
                    break;
            }
        }

        /**
         * Routes a key by screen. Text screens handle their own keys here, and every list screen
         * falls through to handleKey. Each negative key code is handled together with the numeric
         * key it mirrors.
         */
        final void onKey(int key) {
            switch (screen) {
                // Inside a level's instructions, 5 returns to the instructions list. 8 and 2 turn
                // pages only for levels 3 to 7, because drawInstructions gives levels 1 and 2 a
                // single page.
                case -200:
                    switch (key) {
                        case -5:
                        case KEY_NUM5:
                            setScreen(-20);
                            break;
                        case -2:
                        case KEY_NUM8:
                            switch (game.currentLevel) {
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    game.score = 2;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -1:
                        case KEY_NUM2:
                            switch (game.currentLevel) {
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    game.score = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // The screen is assigned directly rather than through setScreen. items still holds
                // the main-menu labels, because these text screens never replace them, and
                // selected was already reset to 0 when the screen was entered. The background
                // track is not rebuilt either.
                case 1:
                case 2:
                    switch (key) {
                        case -5:
                        case KEY_NUM5:
                            screen = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (key) {
                        case -7:
                        case KEY_POUND:
                            screen = 0;
                            break;
                        case -6:
                        case KEY_STAR:
                            // Leaves this canvas: the high-score screen is refreshed and made
                            // current on the display.
                            game.highScoreScreen.refresh();
                            game.midlet.display.setCurrent(game.highScoreScreen);
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    switch (key) {
                        case -5:
                        case KEY_NUM5:
                            screen = 0;
                            break;
                        case -2:
                        case KEY_NUM8:
                            game.score = 2;
                            break;
                        case -1:
                        case KEY_NUM2:
                            game.score = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                // Any key here leads to the submit prompt. Menu screen 66 receives the submit
                // text, screenState 6 makes paint draw the prompt, and currentLevel is reset to 1.
                case 6:
                    setScreen(66);
                    game.screenState = 6;
                    game.currentLevel = 1;
                    break;
                default:
                    handleKey(key);
                    break;
            }
        }

        /**
         * Handles keys on list screens. 5 acts on the selected entry, and 8 and 2 move the
         * selection. Screens -100 and 30 use 8 and 2 as page keys instead.
         */
        private void handleKey(int key) {
            switch (key) {
                case -5:
                case KEY_NUM5:
                    switch (screen) {
                        case -30:
                            break;
                        // Instructions list: entry 0 goes home, and any other entry opens that
                        // level's instruction pages.
                        case -20:
                            switch (selected) {
                                case 0:
                                    // setScreen(0) leaves a fresh, stopped background track.
                                    // applySoundSetting then starts it only if sound is on.
                                    setScreen(0);
                                    game.applySoundSetting();
                                    break;
                                default:
                                    // Entry index equals the level number here, because entry 0 is
                                    // "Main Menu". Page 1 is selected through score.
                                    game.timer = 0;
                                    game.currentLevel = selected;
                                    game.score = 1;
                                    screen = -200;
                                    break;
                            }
                            break;
                        case 0:
                            switch (selected) {
                                case 0:
                                    setScreen(20);
                                    break;
                                case 1:
                                    setScreen(-20);
                                    break;
                                // Toggles the sound mode. The existing player is paused or resumed
                                // rather than rebuilt, and the label changes to offer the opposite
                                // action.
                                case 2:
                                    switch (game.soundMode) {
                                        case 1:
                                            items[2] = "Sound on";
                                            game.soundMode = 2;
                                            game.pauseMusic();
                                            break;
                                        case 2:
                                            items[2] = "Sound off";
                                            game.soundMode = 1;
                                            game.resumeMusic();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    setScreen(2);
                                    break;
                                case 4:
                                    setScreen(4);
                                    break;
                                case 5:
                                    setScreen(5);
                                    break;
                                case 6:
                                    game.midlet.exit();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 10:
                            switch (selected) {
                                case 0:
                                    setScreen(0);
                                    break;
                                case 1:
                                    setScreen(30);
                                    break;
                                case 2:
                                    setScreen(20);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Starts the chosen level. screenState -3 makes paint show its
                        // instructions and build the level on the fifth frame. The score is the
                        // page number until the start key resets it.
                        case 20:
                            game.timer = 0;
                            game.currentLevel = selected + 1;
                            game.screenState = -3;
                            game.paused = false;
                            game.score = 1;
                            // pauseMusic followed by stopMusic leaves player null, so no music
                            // plays while the level loads.
                            game.pauseMusic();
                            game.stopMusic();
                            break;
                        case 30:
                            game.screenState = 3;
                            game.score = 0;
                            break;
                        case 99:
                            switch (selected) {
                                // Continue resumes the running level as it was. The level object
                                // was kept and only paused.
                                case 0:
                                    game.screenState = 3;
                                    game.paused = false;
                                    break;
                                // New Game rebuilds the same level. With timer 0 the loading
                                // screen calls initLevel again on its fifth frame, which discards
                                // the old level.
                                case 1:
                                    game.screenState = -3;
                                    game.timer = 0;
                                    game.score = 1;
                                    game.paused = false;
                                    break;
                                case 2:
                                    // Main Menu: free the level and rebuild the menu. The track
                                    // that setScreen(0) prepared is then closed and replaced by a
                                    // new looping one before applySoundSetting starts it or leaves
                                    // it stopped.
                                    game.currentLevel = 1;
                                    game.releaseLevel();
                                    game.menu.setScreen(0);
                                    game.stopMusic();
                                    game.playBgm();
                                    game.applySoundSetting();
                                    game.screenState = 1;
                                    break;
                                case 3:
                                    game.midlet.exit();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Key 8 moves down. On list screens the selection wraps from the last entry back
                // to 0.
                case -2:
                case KEY_NUM8:
                    switch (screen) {
                        case -100:
                            switch (game.score) {
                                case 1:
                                    game.score = 2;
                                    break;
                                case 2:
                                    game.score = 3;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            game.score = 2;
                            break;
                        default:
                            // For example, on the seven-entry main menu, pressing 8 on entry 6
                            // gives (6 + 1) % 7 = 0.
                            selected = (selected + 1) % count;
                            break;
                    }
                    break;
                case -1:
                case KEY_NUM2:
                    switch (screen) {
                        case -100:
                            switch (game.score) {
                                case 2:
                                    game.score = 1;
                                    break;
                                case 3:
                                    game.score = 2;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            game.score = 1;
                            break;
                        default:
                            // Pressing 2 on entry 0 gives -1, and adding count wraps it to the
                            // last entry, 6 on the seven-entry main menu.
                            if (--selected < 0) {
                                selected += count;
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Country picker shown on screenState 10. Keys 4 and 6 choose a first letter, 8 and 2 choose a
     * country within that letter, and 5 stores the choice in the MIDlet.
     */
    final class ScorePanel {
        /**
         * row is the letter index 0 to 25, and column is the position inside countries[row].
         * Changing the letter resets column to 0, so column always stays inside the current list.
         */
        int row;
        int column;
        String[][] countries;
        String[] letters;
        private final GameCanvas game;

        ScorePanel() {
            game = GameCanvas.this;
            row = 0;
            column = 0;
            letters = new String[]{"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m",
                    "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
            // One list per letter a to z, in the same order as letters. Every list ends with
            // "other", so no list is empty.
            countries = new String[][]{
                    {"Algeria", "Argentina", "Armenia", "Australia", "Austria", "Azerbaijan", "other"}, //A
                    {"Bahrain", "Bangladesh", "Belgium", "Bolivia", "Bosnia", "Botswana", "Brazil", "Brunei", "Bulgaria", "other"}, //B
                    {"Cambodia", "Canada", "Chile", "China", "Colombia", "Croatia", "Cuba", "Cyprus", "Czech Republic", "other"}, //C
                    {"Denmark", "other"}, //D
                    {"Ecuador", "Egypt", "Estonia", "Ethiopia", "other"}, //E
                    {"Finland", "France", "other"}, //F
                    {"Germany", "Ghana", "Greece", "other"}, //G
                    {"Hong Kong", "Hungary", "other"}, //H
                    {"India", "Indonesia", "Iran", "Ireland", "Israel", "Italy", "other"}, //I
                    {"Jamaica", "Japan", "Jordan", "other"}, //J
                    {"Kazakhstan", "Kenya", "Kuwait", "other"}, //K
                    {"Latvia", "Lebanon", "Libya", "Lithuania", "other"}, //L
                    {"Macao", "Macedonia", "Malaysia", "Mauritius", "Mexico", "Morocco", "other"}, //M
                    {"Namibia", "Nepal", "Netherlands", "New Zealand", "Nigeria", "Norway", "other"}, //N
                    {"Oman", "other"}, //O
                    {"Pakistan", "Paraguay", "Peru", "Philippines", "Poland", "Portugal", "other"}, //P
                    {"Qatar", "other"}, //Q
                    {"Romania", "Russia", "other"}, //R
                    {"Saudi Arabia", "Serbia", "Singapore", "Slovakia", "Slovenia", "South Africa", "Spain", "Sri Lanka", "Sweden", "Switzerland", "Syria", "other"}, //S
                    {"Taiwan", "Tanzania", "Thailand", "Turkey", "other"}, //T
                    {"Uganda", "Ukraine", "United Arab Emirates", "United Kingdom", "United States", "Uruguay", "other"}, //U
                    {"Venezuela", "Vietnam", "other"}, //V
                    {"other"}, //W
                    {"other"}, //X
                    {"Yemen", "other"}, //Y
                    {"Zambia", "Zimbabwe", "other"}}; //Z
        }

        /**
         * Draws the letter strip at y 60, 8 px apart from x 6, and then the chosen letter's
         * countries at y 68 + 7 idx, with the selected one highlighted.
         */
        final void draw(Graphics graphics) {
            TextRenderer.drawString(graphics, "select your country", game.width / 2, 48, game.normalFont);
            // only 15 letters fit; past the 15th the row scrolls so the selected letter stays last
            for (int idx = 0; idx < 15; ++idx) {
                // For row 20 ('u'), the strip shows letters 6 to 20 ('g' to 'u'), with 'u'
                // highlighted in the last slot. For rows below 15 the strip is simply letters 0 to
                // 14.
                if (row < 15) {
                    if (idx == row) {
                        TextRenderer.drawString(graphics, letters[idx], 6 + idx * 8, 60, game.selectedFont);
                    } else {
                        TextRenderer.drawString(graphics, letters[idx], 6 + idx * 8, 60, game.normalFont);
                    }
                } else if (idx == 14) {
                    TextRenderer.drawString(graphics, letters[idx + (row - 14)], 6 + idx * 8, 60, game.selectedFont);
                } else {
                    TextRenderer.drawString(graphics, letters[idx + (row - 14)], 6 + idx * 8, 60, game.normalFont);
                }
            }
            for (int idx = 0; idx < countries[row].length; ++idx) {
                if (idx == column) {
                    TextRenderer.drawString(graphics, countries[row][idx], game.width / 2, 18 + idx * 7 + 50, game.selectedFont);
                } else {
                    TextRenderer.drawString(graphics, countries[row][idx], game.width / 2, 18 + idx * 7 + 50, game.normalFont);
                }
            }
        }

        final void onKey(int key) {
            switch (key) {
                case -5:
                case KEY_NUM5:
                    // Stores the highlighted country name and then hands the display to the
                    // main-menu screen.
                    game.midlet.country = countries[row][column];
                    game.showMainMenu();
                    break;
                case -4:
                case KEY_NUM6:
                    // 6 moves to the next letter and wraps from 'z' (25) to 'a' (0).
                    row = row >= 25 ? 0 : row + 1;
                    column = 0;
                    break;
                case -3:
                case KEY_NUM4:
                    // 4 moves back a letter. From 'a' (0) it jumps to 25, 'z'.
                    row = row <= 0 ? row + 25 : row - 1;
                    column = 0;
                    break;
                case -2:
                case KEY_NUM8:
                    // 8 moves down the list and wraps from "other" to the first entry.
                    column = column >= countries[row].length - 1 ? 0 : column + 1;
                    break;
                case -1:
                case KEY_NUM2:
                    // 2 moves up. From the first entry it jumps to the last, length - 1, which is
                    // always "other".
                    column = column <= 0 ? column + (countries[row].length - 1) : column - 1;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates and starts a new loop thread unless the caller is the loop thread itself.
     */
    final void startThread() {
        if (Thread.currentThread() != thread) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Reads the three tunes into memory once. Later Player objects are created from these bytes.
     */
    private void loadSounds() {
        mainMusicData = readResource("/res/sd/bm.mid");
        gameOverMusicData = readResource("/res/sd/go.mid");
        kissMusicData = readResource("/res/sd/k.mid");
    }

    /**
     * Builds the background player from memory and prepares it, but does not start it. The
     * previous player is not closed here, which is why every caller in this class calls stopMusic
     * first.
     */
    final void playBgm() {
        try {
            // player is cleared first, so that the assignment from createPlayer fully decides what
            // player holds afterwards.
            player = null;
            player = createPlayer(mainMusicData);
            player.prefetch();
            player.realize();
            // A loop count of -1 makes the track repeat without end once it is started.
            player.setLoopCount(-1);
        } catch (MediaException e) {
        }
    }

    /**
     * Starts or continues the current player. After pauseMusic this continues from where it
     * stopped, because stop() keeps the media position.
     */
    final void resumeMusic() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops playback but keeps the player, so resumeMusic can continue it. The sound toggle and
     * level start rely on this.
     */
    final void pauseMusic() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops and closes the player and drops the reference, so nothing can resume it. A new track
     * has to be built afterwards.
     */
    final void stopMusic() {
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces whatever was playing, including the background track, with one pass of the kiss
     * sound, started only when sound is on. The background track returns only when the menu
     * rebuilds it.
     */
    final void playKissTrack() {
        // Closing first ensures that only one player exists, because the new one replaces the
        // reference.
        stopMusic();
        // The new player comes back unrealized with the default single play. start() realizes and
        // prefetches it implicitly, so no further preparation is needed before applySoundSetting.
        player = createPlayer(kissMusicData);
        applySoundSetting();
    }

    /**
     * Replaces the current track with one pass of the game-over tune, started only when sound is
     * on.
     */
    final void playGameOverTrack() {
        stopMusic();
        player = createPlayer(gameOverMusicData);
        applySoundSetting();
    }

    /**
     * Builds the Level for currentLevel. The shared digit and score images load first, then the
     * previous level is released, then the new level's initializer loads its own images. Levels 1
     * to 7 each get an anonymous subclass, and any other number leaves level null.
     */
    private void initLevel() {
        // Sets subState to 1 as well. Levels 3, 5 and 7 change it again in their initializers, and
        // level 4 relies on this 1 to start running.
        loadCommonImages();
        // The old level and its images are dropped before the new ones load, so the two sets are
        // not held in memory together.
        releaseLevel();
        switch (currentLevel) {
            case 1:
                // Level 1, memory. The game shows a random sequence of targetCount poses, each
                // labelled with the key 1 to 8 that matches it, and the player repeats the
                // sequence. More than 80 % correct starts the next round with one more pose and a
                // changed pace. Anything less ends the level.
                level = new Level(this) {
                    Image[] bodyImages;
                    Image[] handImages;
                    Image sdImage;
                    Image x2Image;
                    Image goImage;
                    int targetCount;
                    // Pose indices 0 to 7 chosen by showNext, one per step of the round.
                    int[] shownPattern;
                    // Pose indices entered by the player, compared slot by slot with shownPattern.
                    int[] inputPattern;
                    int frames;
                    // Pace value. A new pose appears after delay / 10 frames, and the level waits
                    // the same time before judging a round.
                    int delay;
                    int correct;
                    // Round stage. 1, 2 and 3 show the sequence, -4 is the wipe into input, 4 is
                    // input, -5 is the wipe into the next round and -12 means failed.
                    int phase;
                    // Index of the oldest input still drawn, so drawMoves shows at most the last
                    // five inputs.
                    int inputCount;
                    private final GameCanvas game;

                    {
                        game = GameCanvas.this;
                        game.levelBackground = game.loadImage("/res/l1/bg.png");
                        sdImage = game.loadImage("/res/l1/sd.png");
                        game.movesImage = game.loadImage("/res/moves.png");
                        x2Image = game.loadImage("/res/l1/x2.png");
                        bodyImages = new Image[8];
                        for (int idx = 0; idx < bodyImages.length; ++idx) {
                            bodyImages[idx] = game.loadImage("/res/l1/" + idx + ".png");
                        }
                        handImages = new Image[3];
                        for (int idx = 0; idx < handImages.length; ++idx) {
                            handImages[idx] = game.loadImage("/res/l1/h" + idx + ".png");
                        }
                        // The first round shows 5 poses, with a new one roughly every 22 frames
                        // (delay 200, so delay / 10 = 20).
                        phase = 1;
                        targetCount = 5;
                        delay = 200;
                        resetPatterns();
                        // Swaps the shared logo image for this level's image. The second
                        // loadCommonImages call finds the images cached and only sets subState to
                        // 1 again.
                        game.logoImage = null;
                        game.logoImage = game.loadImage("/res/lv.png");
                        game.loadCommonImages();
                    }

                    // Paints the backdrop and board. After a failure (subState -1) it also counts
                    // frames in delay, which was reset to 0 on failure, and shows the result
                    // screen after 10 frames.
                    final void draw(Graphics graphics) {
                        graphics.drawImage(game.levelBackground, 0, game.height, 36);
                        drawBoard(graphics);
                        switch (game.subState) {
                            case -1:
                                delay++;
                                graphics.drawImage(goImage, game.width / 2, game.height - 50, 33);
                                if (delay == 10) {
                                    game.screenState = 11;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // Draws the board for the current round stage. The pose image, its position
                    // and the hand image all depend on current, the pose index kept by the Level
                    // base class.
                    private void drawBoard(Graphics graphics) {
                        graphics.drawImage(sdImage, game.width / 2 + 4, game.height - 16, 33);
                        switch (phase) {
                            // While the sequence is shown, each pose carries the digit image
                            // current + 1, which is the number of the key that answers it.
                            case -11:
                            case 1:
                            case 2:
                            case 3:
                                switch (current) {
                                    case 0:
                                        graphics.drawImage(bodyImages[current], game.width / 2 - 33, game.height - 20, 36);
                                        // Before the first pose of a round is shown, timer is 0,
                                        // so the resting pose 0 appears without a number.
                                        if (game.timer != 0) {
                                            graphics.drawImage(game.digitImages[current + 1], game.width / 2, game.height - 20 - 88, 33);
                                        }
                                        graphics.drawImage(handImages[0], game.width / 2 - 33 + 18, game.height - 20 - 88 + 13, 20);
                                        break;
                                    case 1:
                                        graphics.drawImage(bodyImages[current], game.width / 2 - 28, game.height - 20, 36);
                                        graphics.drawImage(game.digitImages[current + 1], game.width / 2, game.height - 20 + 18, 33);
                                        graphics.drawImage(handImages[0], game.width / 2 - 28 + 7, game.height - 20 - 60, 20);
                                        break;
                                    case 2:
                                        graphics.drawImage(bodyImages[current], game.width / 2 - 28, game.height - 20, 36);
                                        graphics.drawImage(game.digitImages[current + 1], 30, game.height - 20 - 50, 33);
                                        graphics.drawImage(handImages[1], game.width / 2 - 28 + 9, game.height - 20 - 66, 20);
                                        break;
                                    case 3:
                                        graphics.drawImage(bodyImages[current], game.width / 2 - 28, game.height - 20, 36);
                                        graphics.drawImage(game.digitImages[current + 1], game.width - 30, game.height - 20 - 50, 33);
                                        graphics.drawImage(handImages[2], game.width / 2 - 28 + 21, game.height - 20 - 65, 20);
                                        break;
                                    case 4:
                                        graphics.drawImage(bodyImages[current], game.width / 2 - 40, game.height - 20, 36);
                                        graphics.drawImage(game.digitImages[current + 1], 30, game.height - 20 - 50, 33);
                                        graphics.drawImage(handImages[1], game.width / 2 - 40 + 29, game.height - 20 - 78, 20);
                                        break;
                                    case 5:
                                        graphics.drawImage(bodyImages[current], game.width / 2 - 40, game.height - 20, 36);
                                        graphics.drawImage(game.digitImages[current + 1], game.width - 30, game.height - 20 - 50, 33);
                                        graphics.drawImage(handImages[2], game.width / 2 - 40 + 25, game.height - 20 - 78, 20);
                                        break;
                                    case 6:
                                        graphics.drawImage(bodyImages[current], game.width / 2 - 34, game.height - 20, 36);
                                        graphics.drawImage(game.digitImages[current + 1], 20, game.height - 20 - 50, 33);
                                        graphics.drawImage(handImages[1], game.width / 2 - 34 + 17, game.height - 20 - 71, 20);
                                        break;
                                    case 7:
                                        graphics.drawImage(bodyImages[current], game.width / 2 - 34, game.height - 20, 36);
                                        graphics.drawImage(game.digitImages[current + 1], game.width - 15, game.height - 20 - 49, 33);
                                        graphics.drawImage(handImages[2], game.width / 2 - 34 + 25, game.height - 20 - 71, 20);
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            // Wipe after a successful round. For the first 16 frames (width / 8)
                            // black bars widen over the old board, for the next 16 they narrow
                            // again, and then the next round starts.
                            case -5:
                                graphics.drawImage(bodyImages[0], game.width / 2 - 33, game.height - 20, 36);
                                graphics.setColor(0);
                                if (frames++ < game.width / 8) {
                                    game.drawScore(graphics, 10, 10);
                                    drawMoves(graphics);
                                    for (int idx = 0; idx < 10; ++idx) {
                                        // 2 * frames / 2 equals frames in integer arithmetic, so
                                        // each of the ten bars is frames pixels wide, centred on x
                                        // = 20 idx + 10.
                                        graphics.fillRect(idx * 20 + 10 - frames / 2, 0, 2 * frames / 2, game.height);
                                    }
                                } else if (frames < game.width / 4) {
                                    graphics.drawImage(handImages[0], game.width / 2 - 33 + 18, game.height - 20 - 88 + 13, 20);
                                    for (int idx = 0; idx < 10; ++idx) {
                                        graphics.fillRect(idx * 20 + 10 - (game.width / 4 - frames) / 2, 0, 2 * (game.width / 4 - frames) / 2, game.height);
                                    }
                                } else {
                                    // Starts the longer round in stage 2. timer restarts as the
                                    // show index, the input window restarts, and the pattern
                                    // arrays are reallocated to the new targetCount.
                                    phase = 2;
                                    game.timer = 0;
                                    inputCount = 0;
                                    resetPatterns();
                                    graphics.drawImage(handImages[0], game.width / 2 - 33 + 18, game.height - 20 - 88 + 13, 20);
                                }
                                break;
                            // Wipe from showing into input. Bars close over the hand, then open on
                            // the moves strip, and the input stage 4 begins with frames reset.
                            case -4:
                                graphics.drawImage(bodyImages[0], game.width / 2 - 33, game.height - 20, 36);
                                graphics.setColor(0);
                                if (frames++ < game.width / 8) {
                                    graphics.drawImage(handImages[0], game.width / 2 - 33 + 18, game.height - 20 - 88 + 13, 20);
                                    for (int idx = 0; idx < 10; ++idx) {
                                        graphics.fillRect(idx * 20 + 10 - frames / 2, 0, 2 * frames / 2, game.height);
                                    }
                                } else if (frames < game.width / 4) {
                                    graphics.drawImage(game.movesImage, 10, game.height, 36);
                                    game.drawScore(graphics, 10, 10);
                                    for (int idx = 0; idx < 10; ++idx) {
                                        graphics.fillRect(idx * 20 + 10 - (game.width / 4 - frames) / 2, 0, 2 * (game.width / 4 - frames) / 2, game.height);
                                    }
                                } else {
                                    phase = 4;
                                    frames = 0;
                                    graphics.drawImage(game.movesImage, 0, game.height, 36);
                                    game.drawScore(graphics, 10, 10);
                                    return;
                                }
                                break;
                            // Input stage: the body pose for the last key pressed, the row of
                            // entered moves and the score.
                            case 4:
                                switch (current) {
                                    case 0:
                                        graphics.drawImage(bodyImages[current], game.width / 2 - 33, game.height - 20, 36);
                                        break;
                                    case 1:
                                        graphics.drawImage(bodyImages[current], game.width / 2 - 28, game.height - 20, 36);
                                        break;
                                    case 2:
                                        graphics.drawImage(bodyImages[current], game.width / 2 - 28, game.height - 20, 36);
                                        break;
                                    case 3:
                                        graphics.drawImage(bodyImages[current], game.width / 2 - 28, game.height - 20, 36);
                                        break;
                                    case 4:
                                        graphics.drawImage(bodyImages[current], game.width / 2 - 40, game.height - 20, 36);
                                        break;
                                    case 5:
                                        graphics.drawImage(bodyImages[current], game.width / 2 - 40, game.height - 20, 36);
                                        break;
                                    case 6:
                                        graphics.drawImage(bodyImages[current], game.width / 2 - 34, game.height - 20, 36);
                                        break;
                                    case 7:
                                        graphics.drawImage(bodyImages[current], game.width / 2 - 34, game.height - 20, 36);
                                        break;
                                    default:
                                        break;
                                }
                                drawMoves(graphics);
                                game.drawScore(graphics, 10, 10);
                                return;
                            default:
                                break;
                        }
                    }

                    // Allocates both arrays at the current targetCount. This is needed after
                    // targetCount grows, because showNext and onKey index them up to targetCount -
                    // 1.
                    private void resetPatterns() {
                        shownPattern = null;
                        inputPattern = null;
                        shownPattern = new int[targetCount];
                        inputPattern = new int[targetCount];
                        System.gc();
                    }

                    // Draws entered moves from inputCount up to timer - 1, left to right from x 67
                    // in steps of 12. Each entry is the digit of the key pressed, and a cross
                    // image marks every entry that differs from the shown pose.
                    private void drawMoves(Graphics graphics) {
                        graphics.drawImage(game.movesImage, 0, game.height, 36);
                        int start = inputCount;
                        int slot = 0;
                        while (start < game.timer) {
                            graphics.drawImage(game.digitImages[inputPattern[start] + 1], 77 + 12 * slot - 10, game.height, 36);
                            if (shownPattern[start] != inputPattern[start]) {
                                graphics.drawImage(x2Image, 77 + 12 * slot - 10, game.height - 8, 36);
                            }
                            start++;
                            slot++;
                        }
                    }

                    // Per-frame logic after draw. Showing stages advance the sequence, and the
                    // input stage judges the round once every move has been entered.
                    final void update() {
                        switch (phase) {
                            case 1:
                            case 2:
                            case 3:
                                showNext();
                                return;
                            case 4:
                                // The && stops early, so frames only counts once the last input is
                                // in, giving a pause of about delay / 10 frames before judging.
                                if (targetCount == game.timer && frames++ > delay / 10) {
                                    // The integer percentage must exceed 80. With 5 moves that
                                    // needs all 5 correct, because 4 of 5 gives exactly 80, while
                                    // with 6 moves 5 correct (83) is enough.
                                    if (100 * correct / targetCount > 80) {
                                        phase = -5;
                                        targetCount++;
                                        // Pace after each won round: 200 becomes 160, then 120,
                                        // then 80, then 100. After that it alternates between 60
                                        // and 100, because any value under 100 is raised to 100
                                        // and any other value loses 40.
                                        if (delay < 100) {
                                            delay = 100;
                                        } else {
                                            delay -= 40;
                                        }
                                        correct = 0;
                                        frames = 0;
                                        return;
                                    }
                                    // Failure. The game-over tune replaces the music, the stage
                                    // becomes -12, which drawBoard ignores, and setStatus(-1)
                                    // records lastScore and starts the countdown in draw.
                                    game.playGameOverTrack();
                                    goImage = game.loadImage("/res/go.png");
                                    delay = 0;
                                    phase = -12;
                                    game.setStatus(-1);
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // Shows one new pose every delay / 10 + 2 frames, because the counter test
                    // succeeds only when frames already exceeds delay / 10. After targetCount
                    // poses it switches to the input wipe.
                    private void showNext() {
                        if (frames++ > delay / 10) {
                            // All poses of the round are shown. timer and current restart at 0, so
                            // input begins at slot 0 with the resting pose.
                            if (game.timer == targetCount) {
                                phase = -4;
                                game.timer = 0;
                                current = 0;
                                frames = 0;
                                return;
                            }
                            // A random pose 0 to 7. If it repeats the current pose it is moved to
                            // the next one, so two consecutive poses always differ.
                            int pick = (game.random.nextInt() & 0x7fffffff) % 8;
                            if (current == pick) {
                                current = (current + 1) % 8;
                            } else {
                                current = pick;
                            }
                            game.playKissTrack();
                            shownPattern[game.timer] = current;
                            frames = 0;
                            game.timer++;
                        }
                    }

                    // Accepts keys 1 to 8 only during input and only while slots remain. The key's
                    // offset from KEY_NUM1 is the pose index, so key 3 stands for pose 2, whose
                    // label is the digit 3.
                    final void onKey(int key) {
                        switch (phase) {
                            case 4:
                                if (key >= KEY_NUM1 && key <= KEY_NUM8 && targetCount != game.timer) {
                                    game.playKissTrack();
                                    // current follows the key, so drawBoard shows the pose the
                                    // player just chose.
                                    current = key - KEY_NUM1;
                                    inputPattern[game.timer] = current;
                                    if (shownPattern[game.timer] == inputPattern[game.timer]) {
                                        correct++;
                                        game.score++;
                                    }
                                    if (game.timer < targetCount) {
                                        // After five entries each new input moves the display
                                        // window by one. On a 7-move round, the 6th input sets
                                        // inputCount to 1, so entries 1 to 5 are drawn.
                                        if (game.timer >= 5) {
                                            inputCount++;
                                        }
                                        game.timer++;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                };
                return;
            case 2:
                // Level 2, balance. A marker slides along a bar, the body pose follows the
                // marker's distance from the centre, and each pose pushes the marker further
                // toward its own side. Keys 4 and 6 steer while they are held, and leaving the bar
                // ends the level. The score rises by one, and the drift by 2, about every 4
                // seconds.
                level = new Level(this) {
                    Backdrop backdrop;
                    Image[] spriteImages;
                    Image[] poseImages;
                    int[][] spriteState;
                    Image hImage;
                    Image eImage;
                    Image bzImage;
                    Image tImage;
                    Image goImage;
                    Image bImage;
                    Image crImage;
                    Image w0Image;
                    Image w2Image;
                    Image w1Image;
                    Image w4Image;
                    // Counts frames after failure. At 25 the result screen opens.
                    int frames;
                    // Marker x position. It starts at width / 2 (64), and leaving roughly 6 to 118
                    // fails the level.
                    int sliderX;
                    // Extra drift in tenths of a pixel, added every 4 seconds. It speeds up both
                    // the pose push and the player's steering.
                    int slideSpeed;
                    // Frames since the lean side last changed. The effect images are drawn while
                    // this is below 3.
                    int holdFrames;
                    // Last off-centre pose, used to detect a change of lean and restart
                    // holdFrames. The centre pose 3 never updates it.
                    int lastPose;
                    // Steering set by key press (2 for left, 4 for right) and cleared on key
                    // release. It keeps acting every frame while the key is held.
                    int steer;
                    private final GameCanvas game;

                    {
                        game = GameCanvas.this;
                        game.levelBackground = game.loadImage("/res/l2/bg.png");
                        spriteImages = new Image[3];
                        for (int idx = 0; idx < spriteImages.length; ++idx) {
                            spriteImages[idx] = game.loadImage("/res/l2/y" + idx + ".png");
                        }
                        poseImages = new Image[7];
                        for (int idx = 0; idx < poseImages.length; ++idx) {
                            poseImages[idx] = game.loadImage("/res/l2/d" + idx + ".png");
                        }
                        spriteState = new int[3][3];
                        for (int idx = 0; idx < spriteState.length; ++idx) {
                            spawnSprite(idx);
                        }
                        w0Image = game.loadImage("/res/l2/w0.png");
                        w1Image = game.loadImage("/res/l2/w1.png");
                        w2Image = game.loadImage("/res/l2/w2.png");
                        w4Image = game.loadImage("/res/l2/w4.png");
                        hImage = game.loadImage("/res/l2/h.png");
                        eImage = game.loadImage("/res/l2/e.png");
                        bzImage = game.loadImage("/res/l2/bz.png");
                        tImage = game.loadImage("/res/l2/t.png");
                        bImage = game.loadImage("/res/l2/b.png");
                        crImage = game.loadImage("/res/l2/cr.png");
                        backdrop = new Backdrop(GameCanvas.this, null);
                        // The second argument, 100, matches the height passed to backdrop.draw in
                        // draw.
                        backdrop.init(game.width, 100);
                        sliderX = game.width / 2;
                    }

                    // Places a drifting sprite just off the right edge (x = width + 0 to 59), at y
                    // 8 to 42, moving left 1 or 2 px per frame.
                    private void spawnSprite(int idx) {
                        spriteState[idx][0] = (game.random.nextInt() & 0x7fffffff) % 60 + game.width;
                        spriteState[idx][1] = (game.random.nextInt() & 0x7fffffff) % 35 + 8;
                        spriteState[idx][2] = (game.random.nextInt() & 0x7fffffff) % 2 + 1;
                    }

                    // Paints the scene. drawPose also moves the marker and drawSlider checks the
                    // bounds, so part of the level's motion happens during painting.
                    final void draw(Graphics graphics) {
                        backdrop.draw(graphics, 0, 0, game.width, 100, 0x66CCFE, 0xB7F4FE, backdrop.offset);
                        graphics.drawImage(game.levelBackground, 0, game.height, 36);
                        drawSprites(graphics);
                        game.drawScore(graphics, 10, 10);
                        drawPose(graphics);
                        graphics.drawImage(hImage, game.width / 2, 63, 17);
                        // Extra face images only for the outermost poses 0 and 6 and for the
                        // centre pose 3.
                        switch (current) {
                            case 0:
                            case 6:
                                graphics.drawImage(bzImage, game.width / 2, 79, 17);
                                break;
                            case 3:
                                graphics.drawImage(eImage, game.width / 2, 74, 17);
                                break;
                            default:
                                break;
                        }
                        drawSlider(graphics);
                        // After failure, counts 25 frames and then switches to the result screen.
                        switch (game.subState) {
                            case -1:
                                frames++;
                                graphics.drawImage(goImage, game.width / 2, game.height - 20, 33);
                                if (frames == 25) {
                                    game.screenState = 11;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // Draws the bar and marker, then checks the marker's bounds. Below x 6 or
                    // above x 122 it is pulled back 2 px inside and the level fails, once only,
                    // because of the subState check.
                    private void drawSlider(Graphics graphics) {
                        graphics.drawImage(bImage, game.width / 2, game.height - 10, 33);
                        graphics.drawImage(crImage, sliderX, game.height - 10, 33);
                        if (sliderX < game.width / 2 - 58) {
                            sliderX = game.width / 2 - 56;
                            if (game.subState != -1) {
                                game.playGameOverTrack();
                                game.setStatus(-1);
                                goImage = game.loadImage("/res/go.png");
                            }
                        } else if (sliderX > game.width / 2 + 58) {
                            sliderX = game.width / 2 + 56;
                            if (game.subState != -1) {
                                game.playGameOverTrack();
                                game.setStatus(-1);
                                goImage = game.loadImage("/res/go.png");
                            }
                        }
                    }

                    // Draws the pose for current and moves the marker by that pose's push, in
                    // tenths of a pixel, truncated. From x 30 in pose 0 with no extra drift, (300
                    // - 22) / 10 = 27 gives -3 px. The centre pose from 64 gives (640 - 8) / 10 =
                    // 63, so even the centre drifts left by 1.
                    private void drawPose(Graphics graphics) {
                        switch (current) {
                            case 0:
                                graphics.drawImage(poseImages[current], game.width / 2, 71, 17);
                                graphics.drawImage(tImage, game.width / 2 - 41 + 9, 95, 17);
                                graphics.drawImage(tImage, game.width / 2 + 35 - 9, 80, 17);
                                // The effect images show only while the lean side is unchanged and
                                // for 3 frames after it changed.
                                switch (lastPose) {
                                    case 0:
                                        if (holdFrames++ < 3) {
                                            graphics.drawImage(w0Image, game.width / 2 - 52 + 9, 93, 17);
                                            graphics.drawImage(w0Image, game.width / 2 + 27 - 9, 73, 17);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                sliderX = (sliderX * 10 - 22 - slideSpeed) / 10;
                                return;
                            case 1:
                                graphics.drawImage(poseImages[current], game.width / 2 + 1, 75, 17);
                                graphics.drawImage(tImage, game.width / 2 - 41 + 11, 85, 17);
                                graphics.drawImage(tImage, game.width / 2 + 39 - 9, 80, 17);
                                switch (lastPose) {
                                    case 1:
                                        if (holdFrames++ < 3) {
                                            graphics.drawImage(w1Image, game.width / 2 - 48 + 11, 85, 17);
                                            graphics.drawImage(w1Image, game.width / 2 + 25 - 9, 75, 17);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                sliderX = (sliderX * 10 - 18 - slideSpeed) / 10;
                                return;
                            case 2:
                                graphics.drawImage(poseImages[current], game.width / 2 + 1, 79, 17);
                                graphics.drawImage(tImage, game.width / 2 - 41 + 10, 87, 17);
                                graphics.drawImage(tImage, game.width / 2 + 39 - 8, 82, 17);
                                switch (lastPose) {
                                    case 2:
                                        if (holdFrames++ < 3) {
                                            graphics.drawImage(w1Image, game.width / 2 - 48 + 9, 85, 17);
                                            graphics.drawImage(w1Image, game.width / 2 + 25 - 9, 78, 17);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                sliderX = (sliderX * 10 - 12 - slideSpeed) / 10;
                                return;
                            case 3:
                                graphics.drawImage(poseImages[current], game.width / 2, 82, 17);
                                graphics.drawImage(tImage, game.width / 2 - 41 + 9, 85, 17);
                                graphics.drawImage(tImage, game.width / 2 + 39 - 9, 85, 17);
                                sliderX = (sliderX * 10 - 8 - slideSpeed) / 10;
                                return;
                            case 4:
                                graphics.drawImage(poseImages[current], game.width / 2 + 1, 79, 17);
                                graphics.drawImage(tImage, game.width / 2 - 41 + 11, 83, 17);
                                graphics.drawImage(tImage, game.width / 2 + 39 - 9, 88, 17);
                                switch (lastPose) {
                                    case 4:
                                        if (holdFrames++ < 3) {
                                            graphics.drawImage(w4Image, game.width / 2 - 48 + 19, 78, 17);
                                            graphics.drawImage(w4Image, game.width / 2 + 25 + 19, 85, 17);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Right-side poses push right. From 75 in pose 4, (750 + 12) / 10
                                // = 76 gives +1. The truncation makes the right pushes (+1, +1,
                                // +2) weaker than the left ones (-3, -2, -2).
                                sliderX = (sliderX * 10 + 12 + slideSpeed) / 10;
                                return;
                            case 5:
                                graphics.drawImage(poseImages[current], game.width / 2, 76, 17);
                                graphics.drawImage(tImage, game.width / 2 - 41 + 10, 78, 17);
                                graphics.drawImage(tImage, game.width / 2 + 39 - 10, 86, 17);
                                switch (lastPose) {
                                    case 5:
                                        if (holdFrames++ < 3) {
                                            graphics.drawImage(w1Image, game.width / 2 - 48 + 26 + 9, 75, 17);
                                            graphics.drawImage(w1Image, game.width / 2 + 25 + 30 - 9, 85, 17);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                sliderX = (sliderX * 10 + 18 + slideSpeed) / 10;
                                return;
                            case 6:
                                graphics.drawImage(poseImages[current], game.width / 2 + 1, 71, 17);
                                graphics.drawImage(tImage, game.width / 2 - 37 + 9, 76, 17);
                                graphics.drawImage(tImage, game.width / 2 + 38 - 9, 91, 17);
                                switch (lastPose) {
                                    case 6:
                                        if (holdFrames++ < 3) {
                                            graphics.drawImage(w2Image, game.width / 2 - 52 + 25 + 9, 73, 17);
                                            graphics.drawImage(w2Image, game.width / 2 + 27 + 25 - 9, 93, 17);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                sliderX = (sliderX * 10 + 22 + slideSpeed) / 10;
                                break;
                            default:
                                break;
                        }
                    }

                    // Uses the shared game.timer as the loop index, so timer holds 3 after every
                    // frame of this level. No other code in this level reads it.
                    private void drawSprites(Graphics graphics) {
                        game.timer = 0;
                        while (game.timer < spriteImages.length) {
                            graphics.drawImage(spriteImages[game.timer], spriteState[game.timer][0], spriteState[game.timer][1], 20);
                            moveSprite(game.timer);
                            game.timer++;
                        }
                    }

                    // Ramps difficulty, maps the marker position to a pose, then applies steering
                    // and bounds.
                    final void update() {
                        // seconds is reset after each step, so the step fires when seconds reaches
                        // 4, about every 4 seconds. The first one comes 4 seconds after the start
                        // key set seconds to 0.
                        if (game.subState != -1 && (game.seconds + 1) % 5 == 0) {
                            slideSpeed += 2;
                            game.score++;
                            game.seconds = 0;
                        }
                        // Bands measured from the centre 64. 60 to 68 is pose 3. 42 to 58 is pose
                        // 2 and 24 to 40 is pose 1. 70 to 86 is pose 4, 88 to 104 pose 5 and 106
                        // to 122 pose 6. The band for pose 0 ends below 23, and its lower limit is
                        // -123. The exact boundary values 23, 41, 59, 69, 87 and 105 fall in no
                        // band and leave the pose unchanged.
                        if (sliderX > game.width / 2 - 5 && sliderX < game.width / 2 + 5) {
                            current = 3;
                        } else if (sliderX > game.width / 2 - 5 - 18 && sliderX < game.width / 2 - 5) {
                            current = 2;
                            if (lastPose != 2) {
                                lastPose = 2;
                                holdFrames = 0;
                            }
                        } else if (sliderX > game.width / 2 - 5 - 36 && sliderX < game.width / 2 - 5 - 18) {
                            current = 1;
                            if (lastPose != 1) {
                                lastPose = 1;
                                holdFrames = 0;
                            }
                        } else if (sliderX > game.width / -2 - 5 - 54 && sliderX < game.width / 2 - 5 - 36) {
                            current = 0;
                            if (lastPose != 0) {
                                lastPose = 0;
                                holdFrames = 0;
                            }
                        } else if (sliderX > game.width / 2 + 5 && sliderX < game.width / 2 + 5 + 18) {
                            current = 4;
                            if (lastPose != 4) {
                                lastPose = 4;
                                holdFrames = 0;
                            }
                        } else if (sliderX > game.width / 2 + 5 + 18 && sliderX < game.width / 2 + 5 + 36) {
                            current = 5;
                            if (lastPose != 5) {
                                lastPose = 5;
                                holdFrames = 0;
                            }
                        } else if (sliderX > game.width / 2 + 5 + 36 && sliderX < game.width / 2 + 5 + 54) {
                            current = 6;
                            if (lastPose != 6) {
                                lastPose = 6;
                                holdFrames = 0;
                            }
                        }
                        // Steering and the tighter bounds are applied after the pose has been
                        // chosen, so the new position decides next frame's pose.
                        clampSlider();
                    }

                    // Moves a sprite left by its speed, first respawning it on the right once it
                    // has passed x -100 (sprite 0) or x -80 (the others).
                    private void moveSprite(int idx) {
                        switch (idx) {
                            case 0:
                                if (spriteState[idx][0] < -100) {
                                    spawnSprite(idx);
                                }
                                break;
                            default:
                                if (spriteState[idx][0] < -80) {
                                    spawnSprite(idx);
                                }
                                break;
                        }
                        spriteState[idx][0] -= spriteState[idx][2];
                    }

                    final void onKeyReleased() {
                        steer = 0;
                    }

                    // Applies held steering, about 4 px per frame plus the extra drift, then
                    // enforces the bounds: below 5 the marker is set to 6 and above 119 to 118.
                    // Either case fails the level once. From 64, left steering gives (640 - 20) /
                    // 10 - 2 = 60.
                    private void clampSlider() {
                        switch (steer) {
                            case 2:
                                sliderX = (sliderX * 10 - 20 - slideSpeed) / 10 - 2;
                                break;
                            case 4:
                                sliderX = (sliderX * 10 + 20 + slideSpeed) / 10 + 2;
                                break;
                            default:
                                break;
                        }
                        if (sliderX < game.width / 2 - 59) {
                            sliderX = game.width / 2 - 58;
                            if (game.subState != -1) {
                                game.playGameOverTrack();
                                game.setStatus(-1);
                                goImage = game.loadImage("/res/go.png");
                            }
                        }
                        if (sliderX > game.width / 2 + 55) {
                            sliderX = game.width / 2 + 54;
                            if (game.subState != -1) {
                                game.playGameOverTrack();
                                game.setStatus(-1);
                                goImage = game.loadImage("/res/go.png");
                            }
                        }
                    }

                    // Only 4 and 6 steer. The values match the cases in clampSlider, and
                    // onKeyReleased clears them.
                    final void onKey(int key) {
                        switch (key) {
                            case -4:
                            case KEY_NUM6:
                                steer = 4;
                                break;
                            case -3:
                            case KEY_NUM4:
                                steer = 2;
                                break;
                            default:
                                break;
                        }
                    }
                };
                return;
            case 3:
                // Level 3, strike. A power bar sweeps up and down until 5 fixes it, then a focus
                // bar sweeps until 5 fixes that. Hitting both targets within one step breaks the
                // stack and scores 2, and the round then restarts with one more tile and faster
                // bars. A miss plays the strike, then sparks, and ends the level.
                level = new Level(this) {
                    Backdrop backdrop;
                    Image[] spriteImages;
                    Image[] hImages;
                    Image[] sImages;
                    Image hdImage;
                    Image ztImage;
                    Image s0Image;
                    Image s1Image;
                    Image fImage;
                    Image pImage;
                    Image rImage;
                    Image wImage;
                    Image eImage;
                    Image gImage;
                    // Per-sprite x, y and speed, filled by spawnSprite.
                    int[][] spriteState;
                    // Only its length is used, as the number of tiles. A hit replaces it with an
                    // array one longer.
                    int[] stack;
                    // Tile count, starting at 1 and grown before each new array is allocated.
                    int stackSize;
                    // 0 is play, 1 is the closing wipe after a hit, and 2 is the opening wipe into
                    // the next round.
                    int state;
                    // Frame counter shared by the strike animation, the hit pause and both wipes.
                    // Each phase resets it or continues from the value the previous one left.
                    int counter;
                    // Bar speed. It rises by 11 on each hit, which gives the step sizes explained
                    // by the comment in the initializer.
                    int speed;
                    // Bar and hero mode. 1 and 2 mean power sweeping up and down, 4 and 5 focus
                    // sweeping up and down, 3 the strike animation and -2 the outcome.
                    int mode;
                    // Target cell 5 to 16 for power. A press counts when power / 6 is within one
                    // of it.
                    int powerTarget;
                    // Power value fixed by the first press, 0 to 118. After failure it becomes the
                    // frame counter before the result screen.
                    int power;
                    // Target cell 5 to 16 for focus, judged like the power target.
                    int focusTarget;
                    int focus;
                    // Loop index for the bar cells, kept as a field and reused by every loop in
                    // drawBars.
                    int col;
                    private final GameCanvas game;

                    {
                        game = GameCanvas.this;
                        game.levelBackground = game.loadImage("/res/l3/bg.png");
                        spriteImages = new Image[3];
                        for (int idx = 0; idx < spriteImages.length; ++idx) {
                            spriteImages[idx] = game.loadImage("/res/l2/y" + idx + ".png");
                        }
                        hImages = new Image[3];
                        for (int idx = 0; idx < hImages.length; ++idx) {
                            hImages[idx] = game.loadImage("/res/l3/h" + idx + ".png");
                        }
                        sImages = new Image[2];
                        for (int idx = 0; idx < sImages.length; ++idx) {
                            sImages[idx] = game.loadImage("/res/l7/s" + idx + ".png");
                        }
                        spriteState = new int[3][3];
                        for (int idx = 0; idx < spriteState.length; ++idx) {
                            spawnSprite(idx);
                        }
                        pImage = game.loadImage("/res/p.png");
                        rImage = game.loadImage("/res/r.png");
                        wImage = game.loadImage("/res/w.png");
                        eImage = game.loadImage("/res/e.png");
                        gImage = game.loadImage("/res/g.png");
                        game.loadImage("/res/l2/cr.png");
                        ztImage = game.loadImage("/res/l3/zt.png");
                        hdImage = game.loadImage("/res/l3/hd.png");
                        s0Image = game.loadImage("/res/l3/s0.png");
                        s1Image = game.loadImage("/res/l3/s1.png");
                        fImage = game.loadImage("/res/l3/f.png");
                        // Starts with one tile, matching stackSize.
                        stack = new int[1];
                        backdrop = new Backdrop(GameCanvas.this, null);
                        backdrop.init(game.width, 136);
                        // Bar speed is (speed + 10) / 10 per frame: 2 at the start, 3 after one
                        // hit (speed 22), 4 after two.
                        speed = 11;
                        stackSize = 1;
                        resetState();
                        pickTargets();
                    }

                    // Puts the level at play state 0 with the power bar sweeping up and no
                    // outcome, subState 0.
                    private void resetState() {
                        game.subState = 0;
                        state = 0;
                        mode = 1;
                    }

                    // Two independent random targets 5 to 16. They are drawn as markers and
                    // checked by onKey.
                    private void pickTargets() {
                        powerTarget = (game.random.nextInt() & 0x7fffffff) % 12 + 5;
                        focusTarget = (game.random.nextInt() & 0x7fffffff) % 12 + 5;
                    }

                    private void spawnSprite(int idx) {
                        spriteState[idx][0] = (game.random.nextInt() & 0x7fffffff) % 100 + game.width;
                        spriteState[idx][1] = (game.random.nextInt() & 0x7fffffff) % 60 + 8;
                        spriteState[idx][2] = (game.random.nextInt() & 0x7fffffff) % 2 + 1;
                    }

                    // Paints according to state. Play draws the scene, bars and hero. The wipes
                    // draw black bars, and when the closing wipe finishes it starts the next
                    // round.
                    final void draw(Graphics graphics) {
                        switch (state) {
                            case 0:
                                backdrop.draw(graphics, 0, 0, game.width, 136, 0x66CCFE, 0xB7F4FE, backdrop.offset);
                                graphics.drawImage(game.levelBackground, 0, game.height, 36);
                                drawSprites(graphics);
                                drawBars(graphics);
                                drawHero(graphics);
                                graphics.drawImage(ztImage, game.width / 2, game.height - 18, 33);
                                game.drawScore(graphics, 5, game.height - 22);
                                switch (game.subState) {
                                    case -1:
                                        // After failure, power (cleared when the level failed)
                                        // becomes a frame counter; the result screen follows 20
                                        // frames later.
                                        power++;
                                        graphics.drawImage(fImage, game.width / 2, game.height - 20, 33);
                                        if (power == 20) {
                                            game.screenState = 11;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            case 1:
                                // counter continues from the 21 left by the hit animation, so
                                // counter - 20 starts at 1 and the wipe closes over width/8 = 16
                                // frames. On its last frame a tile is added and speed raised. The
                                // subState -1 set there lasts only until resetState on the next
                                // frame.
                                if (counter - 20 < game.width / 8) {
                                    if (counter - 20 == game.width / 8 - 1) {
                                        game.subState = -1;
                                        stack = null;
                                        stack = new int[++stackSize];
                                        speed += 11;
                                    }
                                    counter++;
                                    for (int idx = 0; idx < 10; ++idx) {
                                        graphics.setColor(0);
                                        graphics.fillRect(idx * 20 + 10 - (counter - 20) / 2, 0, 2 * (counter - 20) / 2, game.height);
                                    }
                                    break;
                                }
                                game.timer = 0;
                                counter = 0;
                                resetState();
                                pickTargets();
                                state = 2;
                                return;
                            // Opening wipe. The scene is drawn under bars that narrow as counter
                            // rises to 32 (width / 4), then play resumes with seconds reset.
                            case 2:
                                backdrop.draw(graphics, 0, 0, game.width, 136, 0x66CCFE, 0xB7F4FE, backdrop.offset);
                                graphics.drawImage(game.levelBackground, 0, game.height, 36);
                                drawSprites(graphics);
                                drawBars(graphics);
                                drawHero(graphics);
                                graphics.drawImage(ztImage, game.width / 2, game.height - 18, 33);
                                game.drawScore(graphics, 5, game.height - 22);
                                counter++;
                                if (counter < game.width / 4) {
                                    for (int idx = 0; idx < 10; ++idx) {
                                        graphics.setColor(0);
                                        graphics.fillRect(idx * 20 + 10 - (game.width / 4 - counter) / 2, 0, 2 * (game.width / 4 - counter) / 2, game.height);
                                    }
                                    break;
                                }
                                state = 0;
                                game.seconds = 0;
                                counter = 0;
                                break;
                            default:
                                break;
                        }
                    }

                    // Draws the unbroken tiles, 3 px apart, rising from just above the base.
                    private void drawStack(Graphics graphics) {
                        for (int idx = 0; idx < stack.length; ++idx) {
                            graphics.drawImage(s0Image, game.width / 2, game.height - 18 - 19 - idx * 3, 33);
                        }
                    }

                    // Draws the broken tiles after a hit, at the base height, 3 px apart.
                    private void drawStackTop(Graphics graphics) {
                        for (int idx = 0; idx < stack.length; ++idx) {
                            graphics.drawImage(s1Image, game.width / 2, game.height - 18 - idx * 3, 33);
                        }
                    }

                    // Draws both bars as 16 cells with their right edges at x 50 + 5 col (anchor
                    // 24 is TOP|RIGHT), power at y 10 and focus at y 25. A value v fills v / 7
                    // cells, so 118 fills all 16. The two target markers are drawn last, 5 px to
                    // the left of their cell positions.
                    private void drawBars(Graphics graphics) {
                        graphics.drawImage(pImage, 0, 10, 20);
                        for (col = 0; col < 16; ++col) {
                            graphics.drawImage(wImage, 60 + col * 5 - 10, 10, 24);
                        }
                        graphics.drawImage(eImage, 0, 25, 20);
                        for (col = 0; col < 16; ++col) {
                            graphics.drawImage(wImage, 60 + col * 5 - 10, 25, 24);
                        }
                        // Moves 1, 2, 4 and 5 move the shared timer. During the strike and the
                        // outcome, the fixed power and focus values are shown.
                        switch (mode) {
                            case -2:
                            case 3:
                                for (col = 0; col < focus / 7; ++col) {
                                    graphics.drawImage(gImage, 60 + col * 5 - 10, 25, 24);
                                }
                                for (col = 0; col < power / 7; ++col) {
                                    graphics.drawImage(rImage, 60 + col * 5 - 10, 10, 24);
                                }
                                break;
                            case 1:
                                // game.timer holds the sweeping bar value while it moves; a press
                                // copies it into power or focus.
                                game.timer += (speed + 10) / 10;
                                // The sweep reverses at 118 and at 0, so timer stays within 0 to
                                // 118.
                                if (game.timer > 118) {
                                    mode = 2;
                                    game.timer = 118;
                                }
                                for (col = 0; col < game.timer / 7; ++col) {
                                    graphics.drawImage(rImage, 60 + col * 5 - 10, 10, 24);
                                }
                                break;
                            case 2:
                                game.timer -= (speed + 10) / 10;
                                if (game.timer < 0) {
                                    mode = 1;
                                    game.timer = 0;
                                }
                                for (col = 0; col < game.timer / 7; ++col) {
                                    graphics.drawImage(rImage, 60 + col * 5 - 10, 10, 24);
                                }
                                break;
                            case 4:
                                game.timer += (speed + 10) / 10;
                                if (game.timer > 118) {
                                    mode = 5;
                                    game.timer = 118;
                                }
                                for (col = 0; col < game.timer / 7; ++col) {
                                    graphics.drawImage(gImage, 60 + col * 5 - 10, 25, 24);
                                }
                                for (col = 0; col < power / 7; ++col) {
                                    graphics.drawImage(rImage, 60 + col * 5 - 10, 10, 24);
                                }
                                break;
                            case 5:
                                game.timer -= (speed + 10) / 10;
                                if (game.timer < 0) {
                                    mode = 4;
                                    game.timer = 0;
                                }
                                for (col = 0; col < game.timer / 7; ++col) {
                                    graphics.drawImage(gImage, 60 + col * 5 - 10, 25, 24);
                                }
                                for (col = 0; col < power / 7; ++col) {
                                    graphics.drawImage(rImage, 60 + col * 5 - 10, 10, 24);
                                }
                                break;
                            default:
                                break;
                        }
                        graphics.drawImage(rImage, 55 + powerTarget * 5 - 10, 10, 24);
                        graphics.drawImage(gImage, 55 + focusTarget * 5 - 10, 25, 24);
                    }

                    // Draws the hero, whose height rises 5 px for every two tiles, and the tiles.
                    // In the outcome mode it also plays the miss or hit sequence.
                    private void drawHero(Graphics graphics) {
                        switch (mode) {
                            case -2:
                                graphics.drawImage(hImages[2], game.width / 2 + 8, game.height - 25 - 5 * (stack.length / 2), 33);
                                graphics.drawImage(hdImage, game.width / 2 - 10, game.height - 44 - (stack.length - 1) * 3, 33);
                                switch (game.subState) {
                                    // After a miss (subState 0), counter rises 5 per frame. An
                                    // object falls until 60, rests until 100, then sparks rise
                                    // until 230. The level then fails at 235, 47 frames after the
                                    // strike.
                                    case 0:
                                        counter += 5;
                                        if (counter > 10 && counter < 60) {
                                            graphics.drawImage(fImage, game.width / 2 + 2,
                                                    game.height - 81 - 5 * (stack.length / 2) + (counter - 10) / 10, 33);
                                        } else if (counter >= 60 && counter <= 100) {
                                            graphics.drawImage(fImage, game.width / 2 + 2, game.height - 81 - 5 * (stack.length / 2) + 4, 33);
                                        } else if (counter > 100 && counter < 230) {
                                            switch (counter % 2) {
                                                case 0:
                                                    graphics.drawImage(sImages[0], game.width / 2 + (game.random.nextInt() & 0x7fffffff) % 5,
                                                            game.height - 90 - 9 * (counter - 80) / 25, 33);
                                                    break;
                                                case 1:
                                                    graphics.drawImage(sImages[1], game.width / 2 - (game.random.nextInt() & 0x7fffffff) % 5,
                                                            game.height - 90 - 9 * (counter - 80) / 25, 33);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else if (counter > 230 && game.subState != -1) {
                                            game.setStatus(-1);
                                            power = 0;
                                            game.playGameOverTrack();
                                            fImage = game.loadImage("/res/go.png");
                                        }
                                        drawStack(graphics);
                                        return;
                                    // After a hit (subState 1), the broken tiles stay for 21
                                    // frames. At counter 20 the score rises by 2 and the closing
                                    // wipe starts, with counter left at 21.
                                    case 1:
                                        drawStackTop(graphics);
                                        if (counter <= 20) {
                                            switch (counter) {
                                                case 20:
                                                    state = 1;
                                                    game.score += 2;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            counter++;
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                                graphics.drawImage(hImages[2], game.width / 2 + 8, game.height - 25 - 5 * (stack.length / 2), 33);
                                graphics.drawImage(hdImage, game.width / 2 - 10, game.height - 44 - (stack.length - 1) * 3, 33);
                                drawStack(graphics);
                                return;
                            // Strike animation over six frames of hero images. It then switches to
                            // the outcome mode -2 with counter reset to 0.
                            case 3:
                                if (counter++ < 2) {
                                    graphics.drawImage(hImages[1], game.width / 2 + 8, game.height - 25 - 5 * (stack.length / 2), 33);
                                } else if (counter < 4) {
                                    graphics.drawImage(hImages[0], game.width / 2 + 8, game.height - 25 - 5 * (stack.length / 2), 33);
                                } else if (counter < 6) {
                                    graphics.drawImage(hImages[1], game.width / 2 + 8, game.height - 25 - 5 * (stack.length / 2), 33);
                                } else if (counter < 8) {
                                    graphics.drawImage(hImages[2], game.width / 2 + 8, game.height - 25 - 5 * (stack.length / 2), 33);
                                    graphics.drawImage(hdImage, game.width / 2 - 10, game.height - 44 - (stack.length - 1) * 3, 33);
                                    mode = -2;
                                    counter = 0;
                                }
                                drawStack(graphics);
                                return;
                            default:
                                break;
                        }
                    }

                    // All timing for this level runs in draw and onKey, so there is nothing to do
                    // here.
                    final void update() {
                    }

                    private void drawSprites(Graphics graphics) {
                        for (int idx = 0; idx < spriteImages.length; ++idx) {
                            graphics.drawImage(spriteImages[idx], spriteState[idx][0], spriteState[idx][1], 20);
                            moveSprite(idx);
                        }
                    }

                    private void moveSprite(int idx) {
                        switch (idx) {
                            case 0:
                                if (spriteState[idx][0] < -100) {
                                    spawnSprite(idx);
                                }
                                break;
                            default:
                                if (spriteState[idx][0] < -80) {
                                    spawnSprite(idx);
                                }
                                break;
                        }
                        spriteState[idx][0] -= spriteState[idx][2];
                    }

                    // Only 5 matters, and only during play. Keys pressed during the strike, the
                    // outcome or the wipes do nothing.
                    final void onKey(int key) {
                        switch (key) {
                            case -5:
                            case KEY_NUM5:
                                switch (state) {
                                    case 0:
                                        switch (mode) {
                                            case 1:
                                            case 2:
                                                // Fixes power from the sweep and restarts the shared
                                                // value at 0, so the focus sweep begins empty.
                                                power = game.timer;
                                                game.timer = 0;
                                                mode = 4;
                                                return;
                                            case 4:
                                            case 5:
                                                focus = game.timer;
                                                mode = 3;
                                                // Each value is compared in steps of 6. With
                                                // powerTarget 10, power / 6 must be 9 to 11, which
                                                // means power 54 to 71. Both bars must hit for
                                                // subState 1, and otherwise setStatus(0) records
                                                // lastScore and leaves subState 0 for the miss
                                                // sequence.
                                                if (power / 6 >= powerTarget - 1 && power / 6 <= powerTarget + 1
                                                        && focus / 6 >= focusTarget - 1 && focus / 6 <= focusTarget + 1) {
                                                    game.subState = 1;
                                                    return;
                                                }
                                                game.setStatus(0);
                                                return;
                                            default:
                                                return;
                                        }
                                    default:
                                        return;
                                }
                            default:
                                break;
                        }
                    }

                    final void onKeyReleased() {
                    }
                };
                return;
            case 4:
                // Level 4, reaction. A random digit 1..9 shows in one of three places and changes
                // every delay frames; the player presses that digit. Every press counts in presses
                // and every wrong one in misses. The level ends when misses exceed 30 % of
                // presses.
                level = new Level(this) {
                    Image[] stanceImages;
                    Image goImage;
                    Image x2Image;
                    // Which of three screen positions shows the current digit. It changes on each
                    // digit change and never repeats the previous position.
                    int pose;
                    // Body image index. A key press copies pose into it, and it returns to the
                    // idle value 3 after a few frames.
                    int stance;
                    // Digits 1 to 9 the player pressed, as shown in the answer row of up to five
                    // slots.
                    int[] answers;
                    // 1 marks a wrong answer in the matching slot. Index 5 holds the result for
                    // pendingKey until update shifts it in.
                    int[] answerState;
                    // Number of filled answer slots, 0 to 5.
                    int answerCount;
                    int frames;
                    // Frame counter for returning the body to idle after a key press.
                    int settle;
                    int presses;
                    int misses;
                    // Frames between digit changes. It is lowered by 3 every 8 seconds. After the
                    // level ends it counts the frames to the result screen.
                    int delay;
                    // Digit waiting to be shifted into the full answer row, or 0 when nothing is
                    // waiting.
                    int pendingKey;
                    private final GameCanvas game;

                    {
                        game = GameCanvas.this;
                        game.levelBackground = game.loadImage("/res/l4/bg.png");
                        game.movesImage = game.loadImage("/res/moves.png");
                        x2Image = game.loadImage("/res/l1/x2.png");
                        stanceImages = new Image[4];
                        for (int idx = 0; idx < stanceImages.length; ++idx) {
                            switch (idx) {
                                case 0:
                                    stanceImages[idx] = game.loadImage("/res/l1/6.png");
                                    break;
                                case 1:
                                    stanceImages[idx] = game.loadImage("/res/l1/2.png");
                                    break;
                                case 2:
                                    stanceImages[idx] = game.loadImage("/res/l1/4.png");
                                    break;
                                case 3:
                                    stanceImages[idx] = game.loadImage("/res/l4/h.png");
                                    break;
                                default:
                                    break;
                            }
                        }
                        // A new digit appears every 52 frames at first, because update needs
                        // frames to exceed delay.
                        delay = 50;
                        stance = 3;
                        // current is 0 to 8. The digit shown and expected is current + 1.
                        current = (game.random.nextInt() & 0x7fffffff) % 9;
                        answers = new int[5];
                        answerState = new int[6];
                    }

                    // subState is 1 while playing and -1 after failure. The game-over picture
                    // appears after 10 frames and the result screen at frame 20.
                    final void draw(Graphics graphics) {
                        switch (game.subState) {
                            case -1:
                                delay++;
                                if (delay > 10) {
                                    graphics.drawImage(goImage, game.width / 2, game.height - 20, 33);
                                }
                                if (delay == 20) {
                                    game.screenState = 11;
                                }
                                break;
                            case 1:
                                graphics.drawImage(game.levelBackground, 0, 0, 20);
                                drawStance(graphics);
                                drawPose(graphics);
                                game.drawScore(graphics, 10, 10);
                                graphics.drawImage(game.movesImage, 0, game.height, 36);
                                drawAnswers(graphics);
                                return;
                            default:
                                break;
                        }
                    }

                    // Draws each filled slot's digit at x 65 + 12 idx on the bottom edge, with a
                    // cross over wrong answers.
                    private void drawAnswers(Graphics graphics) {
                        for (int idx = 0; idx < answerCount; ++idx) {
                            graphics.drawImage(game.digitImages[answers[idx]], 75 + 12 * idx - 10, game.height, 36);
                            switch (answerState[idx]) {
                                case 1:
                                    graphics.drawImage(x2Image, 75 + 12 * idx - 10, game.height - 5, 36);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // Shows the expected digit current + 1 at one of three fixed points chosen by
                    // pose.
                    private void drawPose(Graphics graphics) {
                        switch (pose) {
                            case 0:
                                graphics.drawImage(game.digitImages[current + 1], 52, 145, 36);
                                return;
                            case 1:
                                graphics.drawImage(game.digitImages[current + 1], 60, 120, 36);
                                return;
                            case 2:
                                graphics.drawImage(game.digitImages[current + 1], 62, 70, 36);
                                break;
                            default:
                                break;
                        }
                    }

                    // Idle is 3. Values 0 to 2 show the stance for the position the player just
                    // answered.
                    private void drawStance(Graphics graphics) {
                        switch (stance) {
                            case 0:
                                graphics.drawImage(stanceImages[2], 48, 54, 20);
                                return;
                            case 1:
                                graphics.drawImage(stanceImages[1], 55, 64, 20);
                                return;
                            case 2:
                                graphics.drawImage(stanceImages[0], 55, 55, 20);
                                return;
                            case 3:
                                graphics.drawImage(stanceImages[3], 80, 60, 20);
                                break;
                            default:
                                break;
                        }
                    }

                    // Each frame it changes the digit when due, moves a pending answer into the
                    // row, returns the body to idle, speeds up over time and ends the level when
                    // too many answers were wrong.
                    final void update() {
                        switch (game.subState) {
                            case 1:
                                // With delay 50 the digit changes every 52 frames. Both the digit
                                // and its position are forced to differ from their previous
                                // values.
                                if (frames++ > delay) {
                                    int pick = (game.random.nextInt() & 0x7fffffff) % 9;
                                    if (current == pick) {
                                        current = (current + 1) % 9;
                                    } else {
                                        current = pick;
                                    }
                                    int pickPose = (game.random.nextInt() & 0x7fffffff) % 3;
                                    if (pose == pickPose) {
                                        pose = (pose + 1) % 3;
                                    } else {
                                        pose = pickPose;
                                    }
                                    frames = 0;
                                }
                                // Once the five answer slots are full, each new key waits in
                                // pendingKey, its result in answerState[5], and the row scrolls
                                // left by one here.
                                if (pendingKey != 0) {
                                    for (int idx = 0; idx < 4; ++idx) {
                                        answers[idx] = answers[idx + 1];
                                        answerState[idx] = answerState[idx + 1];
                                    }
                                    answers[4] = pendingKey;
                                    answerState[4] = answerState[5];
                                    pendingKey = 0;
                                }
                                // The stance stays for 5 frames (settle 0 to 4) and then returns
                                // to idle.
                                if (stance != 3 && settle++ > 3) {
                                    stance = 3;
                                    settle = 0;
                                }
                                // The level continues while misses are at most 30 % of presses.
                                // With 10 presses, 3 misses pass (300 <= 300) and a 4th fails. A
                                // wrong first press fails at once, because 100 > 30.
                                if (100 * misses <= 30 * presses) {
                                    // Every 8 seconds the digit changes 3 frames sooner.
                                    if (game.seconds > 7) {
                                        game.seconds = 0;
                                        delay -= 3;
                                        return;
                                    }
                                    break;
                                }
                                // Failure happens only once. delay restarts as the countdown used
                                // by draw, and lastScore keeps the digits answered correctly.
                                if (game.subState != -1) {
                                    game.playGameOverTrack();
                                    game.subState = -1;
                                    delay = 0;
                                    goImage = game.loadImage("/res/go.png");
                                    game.lastScore = game.score;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // Compares the digit pressed (key - KEY_NUM0) with the expected current + 1. A
                    // miss is counted and marked in the slot, and a hit scores one point.
                    private void checkAnswer(int key, int expected, int slot) {
                        if (key - KEY_NUM0 != expected + 1) {
                            misses++;
                            answerState[slot] = 1;
                            return;
                        }
                        game.score++;
                        answerState[slot] = 0;
                    }

                    final void onKey(int key) {
                        // Only keys 1..9 count, and each counts in presses whether right or wrong.
                        if (key >= KEY_NUM1 && key <= KEY_NUM9) {
                            game.playKissTrack();
                            presses++;
                            if (answerCount < 5) {
                                answers[answerCount] = key - KEY_NUM0;
                                checkAnswer(key, current, answerCount);
                                answerCount++;
                            } else {
                                pendingKey = key - KEY_NUM0;
                                checkAnswer(key, current, 5);
                            }
                            // The body takes the stance for the digit's current position, whether
                            // the answer was right or wrong.
                            stance = pose;
                        }
                    }

                    final void onKeyReleased() {
                    }
                };
                return;
            case 5:
                // Level 5, stairs. power (0..120, 6 raises it and 4 lowers it in steps of 5) sets
                // both climbing speed and stamina use. stamina starts at 12000; the level fails
                // when it drops below 600. climbed is the height climbed, 0..1200; reaching 1200
                // wins with 100 - seconds points.
                level = new Level(this) {
                    Image tImage;
                    Image hImage;
                    Image ltImage;
                    Image tt2Image;
                    Image goImage;
                    Image tSmall;
                    Image w1Image;
                    Image eImage;
                    Image sImage;
                    Image dImage;
                    Image wImage;
                    Image gImage;
                    Image rImage;
                    Backdrop backdrop;
                    Image[] bodyImages;
                    Image[] spriteImages;
                    Image[] zImages;
                    int[][] spriteState;
                    // Tile image index for each of the five rows of the stair side drawn by
                    // drawRows.
                    int[] lanes;
                    // Copy of seconds shown by drawDigits. It stops updating once the climb is won
                    // or lost.
                    int secondsShown;
                    // Loop index kept as a field and reused by every drawing loop in this level.
                    int loopIdx;
                    int stamina;
                    // Counts frames during a step animation and is reset when a step starts.
                    int tick;
                    // Runner state. 1 is the start pose, -1 the first climb onto the stairs, 2
                    // standing on a stair and -2 the step animation.
                    int phase;
                    // Frame count inside the current part of an animation.
                    int phaseTicks;
                    // Part of the current animation, 0 to 3.
                    int sceneState;
                    int climbed;
                    // Scenery offsets in hundredths of a pixel, changed during steps.
                    int sceneX;
                    int sceneY;
                    // Stair offsets in quarter pixels, grown for 25 frames of each step and reset
                    // when the next step starts.
                    int stairsX;
                    int stairsY;
                    int animTicks;
                    // Frame counter for automatic steps during play, and for the 20 frames before
                    // the result screen after a win or loss.
                    int waitTicks;
                    // Random value 35 to 39, renewed every 12 frames. It adds 7 to each frame's
                    // stamina cost.
                    int speedBase;
                    int speedTicks;
                    int power;
                    // Set to 1 by the first key press.
                    int started;
                    private final GameCanvas game;

                    {
                        game = GameCanvas.this;
                        tImage = game.loadImage("/res/l5/t.png");
                        hImage = game.loadImage("/res/l5/h.png");
                        ltImage = game.loadImage("/res/l5/lt.png");
                        tt2Image = game.loadImage("/res/l5/tt2.png");
                        spriteImages = new Image[2];
                        for (int idx = 0; idx < spriteImages.length; ++idx) {
                            spriteImages[idx] = game.loadImage("/res/l2/y" + (idx + 1) + ".png");
                        }
                        bodyImages = new Image[4];
                        bodyImages[0] = game.loadImage("/res/l5/0.png");
                        bodyImages[1] = game.loadImage("/res/l5/1.png");
                        bodyImages[2] = game.loadImage("/res/l5/3.png");
                        bodyImages[3] = game.loadImage("/res/l5/4.png");
                        tSmall = game.loadImage("/res/t.png");
                        eImage = game.loadImage("/res/e.png");
                        sImage = game.loadImage("/res/s.png");
                        dImage = game.loadImage("/res/l5/d.png");
                        w1Image = game.loadImage("/res/l2/w1.png");
                        wImage = game.loadImage("/res/w.png");
                        rImage = game.loadImage("/res/r.png");
                        gImage = game.loadImage("/res/g.png");
                        zImages = new Image[4];
                        for (int idx = 0; idx < zImages.length; ++idx) {
                            zImages[idx] = game.loadImage("/res/l5/z" + idx + ".png");
                        }
                        spriteState = new int[2][3];
                        for (int idx = 0; idx < spriteState.length; ++idx) {
                            spawnSprite(idx);
                        }
                        lanes = new int[5];
                        for (int idx = 0; idx < 5; ++idx) {
                            switch (idx) {
                                case 0:
                                    lanes[idx] = 1;
                                    break;
                                case 1:
                                    lanes[idx] = 2;
                                    break;
                                case 2:
                                    lanes[idx] = 3;
                                    break;
                                case 3:
                                    lanes[idx] = 1;
                                    break;
                                case 4:
                                    lanes[idx] = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        backdrop = new Backdrop(GameCanvas.this, null);
                        backdrop.init(game.width, game.height);
                        // Stamina bar cells show stamina / 700, so 12000 fills all 17.
                        stamina = 12000;
                        climbed = 0;
                        game.seconds = 0;
                        secondsShown = 0;
                        waitTicks = 0;
                        // Sets 0 (playing) over the 1 left by initLevel. A win sets 1 and a loss
                        // sets -1.
                        game.subState = 0;
                        tick = 0;
                        phaseTicks = 0;
                        phase = 1;
                    }

                    private void spawnSprite(int idx) {
                        spriteState[idx][0] = (game.random.nextInt() & 0x7fffffff) % 100 + game.width;
                        spriteState[idx][1] = (game.random.nextInt() & 0x7fffffff) % 60 + 8;
                        spriteState[idx][2] = (game.random.nextInt() & 0x7fffffff) % 2 + 1;
                    }

                    // Paints the scene. drawMeter moves the climb and drawStaminaBar drains
                    // stamina, so both advance during painting. After a win or loss it counts 20
                    // frames and then opens the result screen.
                    final void draw(Graphics graphics) {
                        backdrop.draw(graphics, 0, 0, game.width, game.height, 0x9399AE, 0xFCFF05, backdrop.offset);
                        drawMeter(graphics);
                        drawSprites(graphics);
                        drawScenery(graphics);
                        drawRunner(graphics);
                        drawStaminaBar(graphics);
                        drawPowerBar(graphics);
                        drawDigits(graphics);
                        switch (game.subState) {
                            // Loss. When the result screen opens, score and lastScore are cleared,
                            // so a failed climb reports 0.
                            case -1:
                                waitTicks++;
                                graphics.drawImage(goImage, game.width / 2, game.height - 20, 33);
                                switch (waitTicks) {
                                    case 20:
                                        game.screenState = 11;
                                        game.score = 0;
                                        game.lastScore = 0;
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            // Win. lastScore takes the score set when the top was reached.
                            case 1:
                                waitTicks++;
                                switch (waitTicks) {
                                    case 20:
                                        game.screenState = 11;
                                        game.lastScore = game.score;
                                        return;
                                    default:
                                        return;
                                }
                            default:
                                break;
                        }
                    }

                    // Draws the runner. The animated phases step through four parts, each with its
                    // own frame count, and finish standing on a stair (phase 2).
                    private void drawRunner(Graphics graphics) {
                        switch (phase) {
                            // One step up the stairs, taking 4, 9, 8 and 12 frames in its four
                            // parts. If power is above 100, an effect image is added in the last
                            // part.
                            case -2:
                                switch (sceneState) {
                                    case 0:
                                        phaseTicks++;
                                        if (phaseTicks < 4) {
                                            graphics.drawImage(bodyImages[1], 45, game.height - 13 - 13 - 21 - 16 + 8 - 2 * phaseTicks, 36);
                                            break;
                                        }
                                        graphics.drawImage(bodyImages[1], 45, game.height - 13 - 13 - 21 - 16 + 8 - 8, 36);
                                        sceneState = 1;
                                        phaseTicks = 0;
                                        break;
                                    case 1:
                                        phaseTicks++;
                                        if (phaseTicks < 9) {
                                            graphics.drawImage(bodyImages[1], 45, game.height - 13 - 13 - 21 - 16 + 8 - 8 - phaseTicks, 36);
                                            break;
                                        }
                                        graphics.drawImage(bodyImages[1], 45, game.height - 13 - 13 - 21 - 16 + 8 - 8 - 9, 36);
                                        sceneState = 2;
                                        phaseTicks = 0;
                                        break;
                                    case 2:
                                        phaseTicks++;
                                        if (phaseTicks < 8) {
                                            graphics.drawImage(bodyImages[2], 45, game.height - 13 - 13 - 21 - 16 + 8 - 8 - 9 - phaseTicks / 2, 36);
                                            break;
                                        }
                                        graphics.drawImage(bodyImages[2], 45, game.height - 13 - 13 - 21 - 16 + 8 - 8 - 9 - 4, 36);
                                        sceneState = 3;
                                        phaseTicks = 0;
                                        break;
                                    case 3:
                                        phaseTicks++;
                                        if (phaseTicks < 6) {
                                            graphics.drawImage(bodyImages[2], 45 + 2 * phaseTicks,
                                                    game.height - 13 - 13 - 21 - 16 + 8 - 8 - 9 - 4 + 3 * phaseTicks / 2, 36);
                                            break;
                                        }
                                        if (phaseTicks < 12) {
                                            graphics.drawImage(bodyImages[3], 52, game.height - 13 - 13 - 21 - 16 + 8 + 2, 36);
                                            if (power > 100) {
                                                graphics.drawImage(w1Image, 51 - phaseTicks / 2,
                                                        game.height - 13 - 13 - 21 - 16 + 8 - 8 - 9 - 4 + 18 - phaseTicks / 3 - 20, 36);
                                            }
                                            break;
                                        }
                                        graphics.drawImage(bodyImages[3], 52, game.height - 13 - 13 - 21 - 16 + 8 + 2, 36);
                                        sceneState = 0;
                                        phaseTicks = 0;
                                        phase = 2;
                                        break;
                                    default:
                                        break;
                                }
                                tick++;
                                break;
                            // First climb from the start pose onto the stairs, taking 4, 9, 10 and
                            // 6 frames. It ends on a stair in phase 2.
                            case -1:
                                switch (sceneState) {
                                    case 0:
                                        phaseTicks++;
                                        if (phaseTicks < 4) {
                                            graphics.drawImage(bodyImages[1], -9, game.height - 13 - 3 * phaseTicks, 36);
                                            break;
                                        }
                                        graphics.drawImage(bodyImages[1], -9, game.height - 13 - 13, 36);
                                        sceneState = 1;
                                        phaseTicks = 0;
                                        break;
                                    case 1:
                                        phaseTicks++;
                                        if (phaseTicks < 9) {
                                            graphics.drawImage(bodyImages[1], -9 + 2 * phaseTicks, game.height - 13 - 13 - 2 * phaseTicks, 36);
                                            break;
                                        }
                                        graphics.drawImage(bodyImages[1], 10, game.height - 13 - 13 - 21, 36);
                                        sceneState = 2;
                                        phaseTicks = 0;
                                        break;
                                    case 2:
                                        phaseTicks++;
                                        if (phaseTicks < 10) {
                                            graphics.drawImage(bodyImages[2], 10 + 2 * phaseTicks, game.height - 13 - 13 - 21 - phaseTicks, 36);
                                            break;
                                        }
                                        graphics.drawImage(bodyImages[2], 32, game.height - 13 - 13 - 21 - 16, 36);
                                        sceneState = 3;
                                        phaseTicks = 0;
                                        break;
                                    case 3:
                                        phaseTicks++;
                                        if (phaseTicks < 6) {
                                            graphics.drawImage(bodyImages[3], 32 + 3 * phaseTicks, game.height - 13 - 13 - 21 - 16 + phaseTicks, 36);
                                            break;
                                        }
                                        graphics.drawImage(bodyImages[3], 57, game.height - 13 - 13 - 21 - 16 + 8, 36);
                                        sceneState = 0;
                                        phaseTicks = 0;
                                        phase = 2;
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            case 1:
                                graphics.drawImage(bodyImages[0], 2, game.height - 13, 36);
                                return;
                            case 2:
                                graphics.drawImage(bodyImages[0], 52, game.height - 13 - 13 - 21 - 16 + 8 + 2, 36);
                                return;
                            default:
                                break;
                        }
                    }

                    // Draws the progress line and its marker, and advances the climb by power / 26
                    // per frame. Power 120 adds 4 per frame and reaches 1200 in 300 frames. Power
                    // 26 to 51 adds 1, and power under 26 adds nothing.
                    private void drawMeter(Graphics graphics) {
                        graphics.setColor(0);
                        graphics.drawLine(5, 5, 125, 5);
                        graphics.drawLine(5, 3, 5, 7);
                        graphics.drawLine(125, 3, 125, 7);
                        // Reaching the top wins once. The score is 100 - seconds, so a 45-second
                        // climb scores 55. waitTicks restarts as the countdown used by draw.
                        if (climbed >= 1200) {
                            climbed = 1200;
                            if (game.subState != 1) {
                                game.subState = 1;
                                waitTicks = 0;
                                game.score = 100 - game.seconds;
                            }
                        } else if (game.subState != -1) {
                            climbed += power / 26;
                        }
                        // climbed / 10 places the marker between x 6 and 126, along the 5..125
                        // line.
                        graphics.drawImage(dImage, 6 + climbed / 10, 8, 33);
                    }

                    // During a step the scenery moves diagonally by 2 * power / 3 hundredths per
                    // frame. At power 60 that is 0.4 px, and it builds up across steps.
                    private void drawScenery(Graphics graphics) {
                        switch (phase) {
                            case -2:
                                sceneX -= 2 * power / 3;
                                sceneY += 2 * power / 3;
                                break;
                            default:
                                break;
                        }
                        graphics.drawImage(hImage, -15 + sceneX / 100, game.height + sceneY / 100, 36);
                        graphics.drawImage(tImage, sceneX / 100, game.height + sceneY / 100, 36);
                        graphics.drawImage(tImage, 70 + sceneX / 100, game.height + sceneY / 100, 36);
                        graphics.drawImage(tt2Image, game.width, game.height, 40);
                        drawStairs(graphics);
                    }

                    // During a step the stairs move 6 and 5 quarter-pixels per frame for 25
                    // frames, about 37 px left and 31 px down. Once phase is 2 again the default
                    // branch draws them at their resting place.
                    private void drawStairs(Graphics graphics) {
                        switch (phase) {
                            case -2:
                                for (loopIdx = -1; loopIdx < 15; ++loopIdx) {
                                    graphics.drawImage(ltImage, 10 - stairsX / 4 + loopIdx * 12, 147 + stairsY / 4 - loopIdx * 10, 20);
                                }
                                drawRows(graphics, -15 + stairsX / 4, 80 + stairsY / 4);
                                if (animTicks++ < 24) {
                                    stairsX += 6;
                                    stairsY += 5;
                                    return;
                                }
                                break;
                            default:
                                for (loopIdx = -1; loopIdx < 11; ++loopIdx) {
                                    graphics.drawImage(ltImage, 10 + loopIdx * 12, 147 - loopIdx * 10, 20);
                                }
                                drawRows(graphics, -15, 80);
                                break;
                        }
                    }

                    // Draws eight diagonal columns of five tiles each, all offset from rowX and
                    // rowY. Each column picks its images through lanes.
                    private void drawRows(Graphics graphics, int rowX, int rowY) {
                        for (loopIdx = 0; loopIdx < 5; ++loopIdx) {
                            graphics.drawImage(zImages[lanes[loopIdx]], game.width - (rowX - 36) - 30, rowY + loopIdx * 22 - 30, 20);
                        }
                        for (loopIdx = 0; loopIdx < 5; ++loopIdx) {
                            graphics.drawImage(zImages[lanes[loopIdx]], game.width - (rowX - 18) - 30, rowY + loopIdx * 22 - 15, 20);
                        }
                        for (loopIdx = 0; loopIdx < 5; ++loopIdx) {
                            graphics.drawImage(zImages[lanes[loopIdx]], game.width - rowX - 30, rowY + loopIdx * 22, 20);
                        }
                        for (loopIdx = 0; loopIdx < 5; ++loopIdx) {
                            graphics.drawImage(zImages[lanes[loopIdx]], game.width - (rowX + 18) - 30, rowY + loopIdx * 22 + 15, 20);
                        }
                        for (loopIdx = 0; loopIdx < 5; ++loopIdx) {
                            graphics.drawImage(zImages[lanes[loopIdx]], game.width - (rowX + 36) - 30, rowY + loopIdx * 22 + 30, 20);
                        }
                        for (loopIdx = 0; loopIdx < 5; ++loopIdx) {
                            graphics.drawImage(zImages[lanes[loopIdx]], game.width - (rowX + 54) - 30, rowY + loopIdx * 22 + 45, 20);
                        }
                        for (loopIdx = 0; loopIdx < 5; ++loopIdx) {
                            graphics.drawImage(zImages[lanes[loopIdx]], game.width - (rowX + 72) - 30, rowY + loopIdx * 22 + 60, 20);
                        }
                        for (loopIdx = 0; loopIdx < 5; ++loopIdx) {
                            graphics.drawImage(zImages[lanes[loopIdx]], game.width - (rowX + 90) - 15, rowY + loopIdx * 22 + 105, 20);
                        }
                    }

                    private void drawSprites(Graphics graphics) {
                        for (loopIdx = 0; loopIdx < spriteImages.length; ++loopIdx) {
                            graphics.drawImage(spriteImages[loopIdx], spriteState[loopIdx][0], spriteState[loopIdx][1], 20);
                            moveSprite(loopIdx);
                        }
                    }

                    private void moveSprite(int idx) {
                        switch (idx) {
                            case 0:
                                if (spriteState[idx][0] < -100) {
                                    spawnSprite(idx);
                                }
                                break;
                            default:
                                if (spriteState[idx][0] < -80) {
                                    spawnSprite(idx);
                                }
                                break;
                        }
                        spriteState[idx][0] -= spriteState[idx][2];
                    }

                    // Power bar: 17 white cells from x 41, 5 px apart, with power / 7 filled.
                    // Power 120 fills all 17.
                    private void drawPowerBar(Graphics graphics) {
                        graphics.drawImage(sImage, 0, 20, 36);
                        for (loopIdx = 0; loopIdx < 17; ++loopIdx) {
                            graphics.drawImage(wImage, 41 + 5 * loopIdx, 20, 36);
                        }
                        for (loopIdx = 0; loopIdx < power / 7; ++loopIdx) {
                            graphics.drawImage(rImage, 41 + 5 * loopIdx, 20, 36);
                        }
                    }

                    // Draws the stamina bar, then charges this frame's stamina. The cost is paid
                    // every frame, even before the first key.
                    private void drawStaminaBar(Graphics graphics) {
                        graphics.drawImage(eImage, 0, 35, 36);
                        for (loopIdx = 0; loopIdx < 17; ++loopIdx) {
                            graphics.drawImage(wImage, 41 + 5 * loopIdx, 35, 36);
                        }
                        for (loopIdx = 0; loopIdx < stamina / 700; ++loopIdx) {
                            graphics.drawImage(gImage, 41 + 5 * loopIdx, 35, 36);
                        }
                        // stamina drains while the top has not been reached
                        if (climbed <= 1180) {
                            // The cost per frame is 3 * power / 12 + speedBase / 5, with power /
                            // 13 given back up to power 110 and power / 11 added above it.
                            // Standing still costs 7, so stamina runs out after about 1600 frames.
                            // Power 100 costs 25 + 7 - 7 = 25, and at 3 per frame the climb stops
                            // draining after 394 frames, with about 2150 left. Power 120 costs 30
                            // + 7 + 10 = 47 and fails after about 243 frames, before its 300-frame
                            // climb ends.
                            if (power > 110) {
                                stamina = stamina - 3 * power / 12 - speedBase / 5 - power / 11;
                                return;
                            }
                            stamina = stamina - 3 * power / 12 - speedBase / 5 + power / 13;
                        }
                    }

                    // Elapsed seconds in the bottom-right corner: one digit below 10, two digits
                    // from 10 to 98, and nothing from 99 on.
                    private void drawDigits(Graphics graphics) {
                        graphics.drawImage(tSmall, game.width - 25 - 36 - 5, game.height - 3, 36);
                        if (secondsShown < 10) {
                            graphics.drawImage(game.digitImages[secondsShown], game.width, game.height - 3, 40);
                            return;
                        }
                        if (secondsShown < 99) {
                            graphics.drawImage(game.digitImages[secondsShown / 10], game.width - 10, game.height - 3, 40);
                            graphics.drawImage(game.digitImages[secondsShown % 10], game.width, game.height - 3, 40);
                        }
                    }

                    // Per-frame logic: checks for failure, takes automatic steps scaled by power,
                    // and renews speedBase.
                    final void update() {
                        // stamina/200 <= 2 means stamina is below 600. The failure score set
                        // here is cleared by the end screen.
                        if (stamina / 200 <= 2 && game.subState != -1) {
                            game.playGameOverTrack();
                            game.score = 100 - game.seconds;
                            goImage = game.loadImage("/res/go.png");
                            game.setStatus(-1);
                            waitTicks = 0;
                            return;
                        }
                        if (game.subState == 0) {
                            // With power above 0, a step starts every 42 - 2 * power / 4 frames.
                            // Power 40 steps every 22 frames, and from power 80 on it steps every
                            // frame while standing on a stair.
                            if (power > 0 && waitTicks++ > 40 - 2 * power / 4) {
                                switch (phase) {
                                    case 2:
                                        phase = -2;
                                        tick = 0;
                                        animTicks = 0;
                                        stairsX = 0;
                                        stairsY = 0;
                                        break;
                                    default:
                                        break;
                                }
                                waitTicks = 0;
                            }
                            // speedBase is renewed every 12 frames, since the test succeeds when
                            // speedTicks reaches 11.
                            if (speedTicks++ > 10) {
                                speedBase = (game.random.nextInt() & 0x7fffffff) % 5 + 35;
                                speedTicks = 0;
                            }
                            secondsShown = game.seconds;
                        }
                    }

                    // Any key first advances the runner: from the start pose it begins the climb,
                    // and on a stair it starts a step. Then 6 and 4 change power by 5 within 0 to
                    // 120.
                    final void onKey(int key) {
                        switch (phase) {
                            case 1:
                                phase = -1;
                                break;
                            case 2:
                                phase = -2;
                                tick = 0;
                                animTicks = 0;
                                stairsX = 0;
                                stairsY = 0;
                                break;
                            default:
                                break;
                        }
                        switch (key) {
                            case -4:
                            case KEY_NUM6:
                                // Power moves in steps of 5 from 0, so the cap of 120 is reached
                                // exactly. It takes 24 presses.
                                if (power >= 120) {
                                    power = 120;
                                    break;
                                }
                                power += 5;
                                break;
                            case -3:
                            case KEY_NUM4:
                                if (power <= 0) {
                                    power = 0;
                                    break;
                                }
                                power -= 5;
                                break;
                            default:
                                break;
                        }
                        switch (started) {
                            case 0:
                                started = 1;
                                break;
                            default:
                                break;
                        }
                    }

                    final void onKeyReleased() {
                    }
                };
                return;
            case 6:
                // Level 6, lift. Like level 3, a power bar and then a timing bar sweep until 5
                // fixes each. Hitting both targets within one step plays the lift, adds 2 points
                // and speeds up the bars. A miss plays the lift, then sparks and the game-over
                // picture, and the result screen opens 70 frames later.
                level = new Level(this) {
                    Backdrop backdrop;
                    Image[] spriteImages;
                    Image[] poseImages;
                    Image[] sImages;
                    Image w1Image;
                    Image w4Image;
                    Image hImage;
                    Image sImage;
                    Image yImage;
                    Image pImage;
                    Image rImage;
                    Image wImage;
                    Image eImage;
                    Image gImage;
                    Image p5Image;
                    Image q6Image;
                    Image q7Image;
                    Image goImage;
                    int[][] spriteState;
                    // Always 0 here. draw paints only that mode, and onKey accepts 5 only in it.
                    int mode;
                    // 0 before the first lift, 1 after a hit and -1 after a miss. The -1 blocks
                    // further presses and starts the failure sequence in draw.
                    int hit;
                    // Bar speed: each step is (counter + 10) / 10, so 11 gives 2 and five hits
                    // (36) give 4. After a miss it restarts at 0 and counts the failure frames.
                    int counter;
                    // Bar and figure state. 1 and 2 mean power sweeping, 4 and 5 timing sweeping,
                    // and 3 the lift animation.
                    int pose;
                    // Target cell 5 to 16, judged like level 3: the value / 6 must be within one
                    // of it.
                    int powerTarget;
                    int power;
                    int timingTarget;
                    int timing;
                    // Frame counter of the lift animation, 0 to 41.
                    int frame;
                    int loopIdx;
                    private final GameCanvas game;

                    {
                        game = GameCanvas.this;
                        game.levelBackground = game.loadImage("/res/l3/bg.png");
                        spriteImages = new Image[2];
                        for (int idx = 0; idx < spriteImages.length; ++idx) {
                            spriteImages[idx] = game.loadImage("/res/l2/y" + (idx + 1) + ".png");
                        }
                        sImages = new Image[2];
                        for (int idx = 0; idx < sImages.length; ++idx) {
                            sImages[idx] = game.loadImage("/res/l7/s" + idx + ".png");
                        }
                        poseImages = new Image[4];
                        for (int idx = 0; idx < poseImages.length; ++idx) {
                            poseImages[idx] = game.loadImage("/res/l6/" + idx + ".png");
                        }
                        w1Image = game.loadImage("/res/l2/w1.png");
                        w4Image = game.loadImage("/res/l2/w4.png");
                        hImage = game.loadImage("/res/l2/h.png");
                        yImage = game.loadImage("/res/l6/y.png");
                        sImage = game.loadImage("/res/l6/s.png");
                        pImage = game.loadImage("/res/p.png");
                        rImage = game.loadImage("/res/r.png");
                        wImage = game.loadImage("/res/w.png");
                        eImage = game.loadImage("/res/e.png");
                        gImage = game.loadImage("/res/g.png");
                        game.loadImage("/res/l2/cr.png");
                        p5Image = game.loadImage("/res/l6/5.png");
                        q6Image = game.loadImage("/res/l6/6.png");
                        q7Image = game.loadImage("/res/l6/7.png");
                        spriteState = new int[2][3];
                        for (int idx = 0; idx < spriteState.length; ++idx) {
                            spawnSprite(idx);
                        }
                        backdrop = new Backdrop(GameCanvas.this, null);
                        backdrop.init(game.width, 136);
                        // Starting speed 11 gives 2 per frame, the same as level 3.
                        counter = 11;
                        resetMode();
                        pickTargets();
                    }

                    // Puts the figure on the rising power sweep.
                    private void resetMode() {
                        mode = 0;
                        pose = 1;
                    }

                    private void pickTargets() {
                        powerTarget = (game.random.nextInt() & 0x7fffffff) % 12 + 5;
                        timingTarget = (game.random.nextInt() & 0x7fffffff) % 12 + 5;
                    }

                    private void spawnSprite(int idx) {
                        spriteState[idx][0] = (game.random.nextInt() & 0x7fffffff) % 100 + game.width;
                        spriteState[idx][1] = (game.random.nextInt() & 0x7fffffff) % 60 + 8;
                        spriteState[idx][2] = (game.random.nextInt() & 0x7fffffff) % 2 + 1;
                    }

                    // Paints the scene, bars, figure and score. After a miss it also counts the
                    // failure frames: sparks rise for 50 frames, the game-over tune starts at 55,
                    // and the result screen opens after 70.
                    final void draw(Graphics graphics) {
                        switch (mode) {
                            case 0:
                                backdrop.draw(graphics, 0, 0, game.width, 136, 0x66CCFE, 0xB7F4FE, backdrop.offset);
                                graphics.drawImage(game.levelBackground, 0, game.height, 36);
                                drawSprites(graphics);
                                drawBars(graphics);
                                drawStage(graphics);
                                game.drawScore(graphics, 5, game.height - 22);
                                switch (hit) {
                                    case -1:
                                        counter++;
                                        if (counter < 50) {
                                            switch (counter % 2) {
                                                case 0:
                                                    graphics.drawImage(sImages[0], game.width / 2 + (game.random.nextInt() & 0x7fffffff) % 5,
                                                            game.height - 3 * (counter + 25), 33);
                                                    return;
                                                case 1:
                                                    graphics.drawImage(sImages[1], game.width / 2 - (game.random.nextInt() & 0x7fffffff) % 5,
                                                            game.height - 3 * (counter + 25), 33);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            return;
                                        }
                                        switch (counter) {
                                            case 55:
                                                game.playGameOverTrack();
                                                break;
                                            default:
                                                break;
                                        }
                                        graphics.drawImage(goImage, game.width / 2, game.height - 10, 33);
                                        if (counter > 70) {
                                            game.screenState = 11;
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            default:
                                break;
                        }
                    }

                    // Same bar layout as level 3: 16 cells right-anchored at x 50 + 5 col, power
                    // at y 10 and timing at y 25, each filling value / 7 cells. The markers show
                    // the targets.
                    private void drawBars(Graphics graphics) {
                        graphics.drawImage(pImage, 0, 10, 20);
                        for (loopIdx = 0; loopIdx < 16; ++loopIdx) {
                            graphics.drawImage(wImage, 60 + loopIdx * 5 - 10, 10, 24);
                        }
                        graphics.drawImage(eImage, 0, 25, 20);
                        for (loopIdx = 0; loopIdx < 16; ++loopIdx) {
                            graphics.drawImage(wImage, 60 + loopIdx * 5 - 10, 25, 24);
                        }
                        // While sweeping, the shared game.timer carries the moving value and
                        // reverses at 118 and at 0. During the lift the fixed values are shown.
                        switch (pose) {
                            case -2:
                            case 3:
                                for (loopIdx = 0; loopIdx < timing / 7; ++loopIdx) {
                                    graphics.drawImage(gImage, 60 + loopIdx * 5 - 10, 25, 24);
                                }
                                for (loopIdx = 0; loopIdx < power / 7; ++loopIdx) {
                                    graphics.drawImage(rImage, 60 + loopIdx * 5 - 10, 10, 24);
                                }
                                break;
                            case 1:
                                game.timer += (counter + 10) / 10;
                                if (game.timer > 118) {
                                    pose = 2;
                                    game.timer = 118;
                                }
                                for (loopIdx = 0; loopIdx < game.timer / 7; ++loopIdx) {
                                    graphics.drawImage(rImage, 60 + loopIdx * 5 - 10, 10, 24);
                                }
                                break;
                            case 2:
                                game.timer -= (counter + 10) / 10;
                                if (game.timer < 0) {
                                    pose = 1;
                                    game.timer = 0;
                                }
                                for (loopIdx = 0; loopIdx < game.timer / 7; ++loopIdx) {
                                    graphics.drawImage(rImage, 60 + loopIdx * 5 - 10, 10, 24);
                                }
                                break;
                            case 4:
                                game.timer += (counter + 10) / 10;
                                if (game.timer > 118) {
                                    pose = 5;
                                    game.timer = 118;
                                }
                                for (loopIdx = 0; loopIdx < game.timer / 7; ++loopIdx) {
                                    graphics.drawImage(gImage, 60 + loopIdx * 5 - 10, 25, 24);
                                }
                                for (loopIdx = 0; loopIdx < power / 7; ++loopIdx) {
                                    graphics.drawImage(rImage, 60 + loopIdx * 5 - 10, 10, 24);
                                }
                                break;
                            case 5:
                                game.timer -= (counter + 10) / 10;
                                if (game.timer < 0) {
                                    pose = 4;
                                    game.timer = 0;
                                }
                                for (loopIdx = 0; loopIdx < game.timer / 7; ++loopIdx) {
                                    graphics.drawImage(gImage, 60 + loopIdx * 5 - 10, 25, 24);
                                }
                                for (loopIdx = 0; loopIdx < power / 7; ++loopIdx) {
                                    graphics.drawImage(rImage, 60 + loopIdx * 5 - 10, 10, 24);
                                }
                                break;
                            default:
                                break;
                        }
                        graphics.drawImage(rImage, 55 + powerTarget * 5 - 10, 10, 24);
                        graphics.drawImage(gImage, 55 + timingTarget * 5 - 10, 25, 24);
                    }

                    // Draws the base and figure. For the lift (pose 3) it runs a 41-frame
                    // animation: rise for 12 frames, hold until frame 30, lower until 41, then
                    // restart the power sweep with new targets.
                    private void drawStage(Graphics graphics) {
                        switch (pose) {
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                                graphics.drawImage(p5Image, game.width / 2, game.height - 15 - 5, 33);
                                graphics.drawImage(q6Image, game.width / 2 - 50, game.height - 15 - 10, 33);
                                graphics.drawImage(q6Image, game.width / 2 + 50, game.height - 15 - 10, 33);
                                graphics.drawImage(hImage, game.width / 2, game.height - 15 - 10, 33);
                                graphics.drawImage(poseImages[0], game.width / 2, game.height - 15 - 10 - 30 - 2 + 5, 33);
                                drawTarget(graphics, game.width / 2, game.height - 15 - 10);
                                return;
                            case 3:
                                graphics.drawImage(p5Image, game.width / 2, game.height - 15 - 5, 33);
                                if (frame < 12) {
                                    graphics.drawImage(hImage, game.width / 2, game.height - 15 - 10, 33);
                                    drawPose(graphics, frame / 3);
                                } else if (frame < 30) {
                                    graphics.drawImage(sImage, game.width / 2, game.height - 15 - 10, 33);
                                    drawTarget(graphics, game.width / 2, game.height - 15 - 10 - 15);
                                    graphics.drawImage(q7Image, game.width / 2 - 50, game.height - 15 - 10 - 2, 33);
                                    graphics.drawImage(q7Image, game.width / 2 + 50, game.height - 15 - 10 - 2, 33);
                                    // The flash needs counter above 30, which takes at least four
                                    // hits, since 11 + 5 × 4 = 31.
                                    if (counter > 30) {
                                        drawFlash(graphics);
                                    }
                                } else if (frame < 41) {
                                    graphics.drawImage(hImage, game.width / 2, game.height - 15 - 10, 33);
                                    drawPose(graphics, (41 - frame) / 3);
                                } else {
                                    graphics.drawImage(hImage, game.width / 2, game.height - 15 - 10, 33);
                                    graphics.drawImage(poseImages[0], game.width / 2, game.height - 15 - 30 - 10, 33);
                                    graphics.drawImage(q6Image, game.width / 2 - 50, game.height - 15 - 10, 33);
                                    graphics.drawImage(q6Image, game.width / 2 + 50, game.height - 15 - 10, 33);
                                    drawTarget(graphics, game.width / 2, game.height - 15 - 10);
                                    // Restarts on the falling power sweep with timer 0, which
                                    // reverses at once into the rising sweep.
                                    pose = 2;
                                    frame = 0;
                                    pickTargets();
                                }
                                frame++;
                                break;
                            default:
                                break;
                        }
                    }

                    // Draws one of four lift steps. The figure, the target and the side images
                    // move up as step rises from 0 to 3.
                    private void drawPose(Graphics graphics, int step) {
                        switch (step) {
                            case 0:
                                graphics.drawImage(poseImages[step], game.width / 2, game.height - 15 - 10 - 30 - 1 + 5, 33);
                                drawTarget(graphics, game.width / 2, game.height - 15 - 10 - 1);
                                graphics.drawImage(q6Image, game.width / 2 - 50, game.height - 15 - 10, 33);
                                graphics.drawImage(q6Image, game.width / 2 + 50, game.height - 15 - 10, 33);
                                return;
                            case 1:
                                graphics.drawImage(poseImages[step], game.width / 2, game.height - 15 - 10 - 30 - 4 + 8, 33);
                                drawTarget(graphics, game.width / 2, game.height - 15 - 10 - 4);
                                graphics.drawImage(q6Image, game.width / 2 - 50, game.height - 15 - 10, 33);
                                graphics.drawImage(q6Image, game.width / 2 + 50, game.height - 15 - 10, 33);
                                return;
                            case 2:
                                graphics.drawImage(poseImages[step], game.width / 2, game.height - 15 - 10 - 30 - 6 + 8, 33);
                                drawTarget(graphics, game.width / 2, game.height - 15 - 10 - 6);
                                graphics.drawImage(q7Image, game.width / 2 - 50, game.height - 15 - 10, 33);
                                graphics.drawImage(q7Image, game.width / 2 + 50, game.height - 15 - 10, 33);
                                return;
                            case 3:
                                graphics.drawImage(poseImages[step], game.width / 2, game.height - 15 - 10 - 30 - 10 + 4 + 8, 33);
                                drawTarget(graphics, game.width / 2, game.height - 15 - 10 - 10 + 4);
                                graphics.drawImage(q7Image, game.width / 2 - 50, game.height - 15 - 10 - 2, 33);
                                graphics.drawImage(q7Image, game.width / 2 + 50, game.height - 15 - 10 - 2, 33);
                                break;
                            default:
                                break;
                        }
                    }

                    private void drawTarget(Graphics graphics, int x, int y) {
                        graphics.drawImage(yImage, x - 50, y - 15, 33);
                        graphics.drawImage(yImage, x + 50, y - 15, 33);
                    }

                    // Effect images that spread 1 px per frame to each side, drawn only for frames
                    // 12 to 16 of the lift.
                    private void drawFlash(Graphics graphics) {
                        if (frame - 11 < 3) {
                            graphics.drawImage(w1Image, game.width / 2 - 15 - (frame - 11), game.height - 5 - 75 - 10, 33);
                            graphics.drawImage(w4Image, game.width / 2 + 15 + frame - 11, game.height - 5 - 75 - 10, 33);
                            return;
                        }
                        if (frame - 11 < 6) {
                            graphics.drawImage(w1Image, game.width / 2 - 15 - (frame - 11), game.height - 5 - 75 - 10, 33);
                            graphics.drawImage(w4Image, game.width / 2 + 15 + frame - 11, game.height - 5 - 75 - 10, 33);
                        }
                    }

                    // All timing for this level runs in draw and onKey.
                    final void update() {
                    }

                    private void drawSprites(Graphics graphics) {
                        for (int idx = 0; idx < spriteImages.length; ++idx) {
                            graphics.drawImage(spriteImages[idx], spriteState[idx][0], spriteState[idx][1], 20);
                            moveSprite(idx);
                        }
                    }

                    private void moveSprite(int idx) {
                        switch (idx) {
                            case 0:
                                if (spriteState[idx][0] < -100) {
                                    spawnSprite(idx);
                                }
                                break;
                            default:
                                if (spriteState[idx][0] < -80) {
                                    spawnSprite(idx);
                                }
                                break;
                        }
                        spriteState[idx][0] -= spriteState[idx][2];
                    }

                    // Only 5 during play, and only before a miss. The first press fixes power and
                    // the second fixes timing and judges both.
                    final void onKey(int key) {
                        switch (key) {
                            case -5:
                            case KEY_NUM5:
                                switch (mode) {
                                    case 0:
                                        if (hit != -1) {
                                            switch (pose) {
                                                case 1:
                                                case 2:
                                                    power = game.timer;
                                                    game.timer = 0;
                                                    pose = 4;
                                                    return;
                                                case 4:
                                                case 5:
                                                    timing = game.timer;
                                                    game.timer = 0;
                                                    pose = 3;
                                                    // Hit: the bars speed up (counter + 5), 2 points are
                                                    // added and the lift plays.
                                                    if (power / 6 >= powerTarget - 1 && power / 6 <= powerTarget + 1
                                                            && timing / 6 >= timingTarget - 1 && timing / 6 <= timingTarget + 1) {
                                                        counter += 5;
                                                        hit = 1;
                                                        game.score += 2;
                                                        return;
                                                    }
                                                    // Miss: counter restarts as the failure frame count,
                                                    // and lastScore is taken directly, which leaves
                                                    // subState at 1.
                                                    if (hit != -1) {
                                                        counter = 0;
                                                        hit = -1;
                                                        goImage = game.loadImage("/res/go.png");
                                                        game.lastScore = game.score;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            default:
                                break;
                        }
                    }

                    final void onKeyReleased() {
                    }
                };
                return;
            case 7:
                // Level 7, jumps. A rope swings an angle until 5 freezes it. A power meter then
                // sweeps until a second press sets jump power 25, 30 or 35, and the jump follows
                // that angle and power. Landing on the marked roof scores 2 and scrolls to the
                // next of twelve stages, looping forever. Falling or overshooting costs one of
                // three lives.
                level = new Level(this) {
                    Backdrop backdrop;
                    Image[] spriteImages;
                    Image[] stageImages;
                    Image[] sImages;
                    Image[] poseImages;
                    Image goImage;
                    Image x2Image;
                    Image cImage;
                    Image wImage;
                    Image rImage;
                    Image pImage;
                    int[][] spriteState;
                    int[] stagePattern;
                    int mode;
                    int speed;
                    int phase;
                    int power;
                    int frames;
                    int idx;
                    int stage;
                    // Lives left, 3 at start. drawLives shows the digit, and at 0 the level ends
                    // once the fall animation is over.
                    int lives;
                    // Top-left position of the jumper. Jumps, landings, scrolling and respawns all
                    // change it.
                    int ballX;
                    int ballY;
                    // 1 while in the air. Each frame after landing increases it, and at 7 the next
                    // stage begins.
                    int hops;
                    private int[] angleTable;
                    // Launch angle in degrees, swinging between 3 and 87 in steps of 3 while phase
                    // is 0 or 6.
                    int angle;
                    int angleDir;
                    // Background scroll in hundredths of a pixel, moving back 0.5 px per scrolling
                    // frame.
                    int scrollX;
                    int scrollY;
                    // Set on the frame the jumper touches the target ledge. It stops further
                    // landing tests and makes countHop run every frame.
                    boolean landed;
                    // Bottom edge of the roofs. It rises and falls with the jump and is kept no
                    // higher than the screen bottom.
                    int anchorY;
                    // 1 from a successful landing until the next stage is in place.
                    int scrolling;
                    // Left edges of up to three roof images. Each stage places, scrolls and tests
                    // against different ones.
                    int anchorA;
                    int anchorB;
                    int anchorC;
                    // Where a lost life respawns: the jumper's position when the current stage
                    // began.
                    int startBallX;
                    int startBallY;
                    private final GameCanvas game;

                    {
                        game = GameCanvas.this;
                        // sine of 0..89 degrees scaled to 0..255
                        angleTable = new int[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87,
                                91, 95, 100, 104, 108, 112, 116, 120, 124, 128, 131, 135, 139, 143, 146, 150, 154, 157,
                                161, 164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209,
                                212, 214, 217, 219, 221, 223, 226, 228, 230, 232, 233, 235, 237, 238, 240, 242, 243,
                                244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254, 255, 255, 255, 255, 255};
                        // The first advanceAngle takes 6 to 3 and then reverses, so the angle
                        // covers 3 to 87.
                        angle = 6;
                        angleDir = -1;
                        scrollX = 0;
                        // Roofs start on the screen bottom.
                        anchorY = game.height;
                        game.levelBackground = game.loadImage("/res/l7/bg2.png");
                        spriteImages = new Image[2];
                        for (int i = 0; i < spriteImages.length; ++i) {
                            spriteImages[i] = game.loadImage("/res/l2/y" + (i + 1) + ".png");
                        }
                        sImages = new Image[2];
                        for (int i = 0; i < sImages.length; ++i) {
                            sImages[i] = game.loadImage("/res/l7/s" + i + ".png");
                        }
                        poseImages = new Image[4];
                        idx = 0;
                        while (idx < poseImages.length) {
                            switch (idx) {
                                case 0:
                                    poseImages[idx] = game.loadImage("/res/l5/0.png");
                                    break;
                                case 1:
                                    poseImages[idx] = game.loadImage("/res/l5/2.png");
                                    break;
                                case 2:
                                    poseImages[idx] = game.loadImage("/res/l5/1.png");
                                    break;
                                case 3:
                                    poseImages[idx] = game.loadImage("/res/l5/4.png");
                                    break;
                                default:
                                    break;
                            }
                            idx++;
                        }
                        // Roof images 0 to 3, plus one more image in slot 4 used by stages 1 and
                        // 10 to 12.
                        stageImages = new Image[5];
                        for (int i = 0; i < 4; ++i) {
                            stageImages[i] = game.loadImage("/res/l7/" + i + ".png");
                        }
                        stageImages[4] = game.loadImage("/res/l5/h.png");
                        stagePattern = new int[10];
                        for (int i = 0; i < stagePattern.length; ++i) {
                            switch (i) {
                                case 0:
                                    stagePattern[i] = 4;
                                    break;
                                case 1:
                                    stagePattern[i] = 0;
                                    break;
                                case 2:
                                    stagePattern[i] = 1;
                                    break;
                                case 3:
                                    stagePattern[i] = 2;
                                    break;
                                case 4:
                                    stagePattern[i] = 3;
                                    break;
                                case 5:
                                    stagePattern[i] = 2;
                                    break;
                                case 6:
                                    stagePattern[i] = 0;
                                    break;
                                case 7:
                                    stagePattern[i] = 3;
                                    break;
                                case 8:
                                    stagePattern[i] = 2;
                                    break;
                                case 9:
                                    stagePattern[i] = 4;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Starts on stage 1, standing at 25, 82.
                        stage = 1;
                        ballX = 25;
                        ballY = 82;
                        hops = 1;
                        // This image is drawn beside the lives count until the level fails, when
                        // it is replaced by the game-over picture.
                        goImage = game.loadImage("/res/l7/h.png");
                        x2Image = game.loadImage("/res/l1/x2.png");
                        cImage = game.loadImage("/res/l7/c.png");
                        wImage = game.loadImage("/res/w.png");
                        rImage = game.loadImage("/res/r.png");
                        pImage = game.loadImage("/res/p.png");
                        spriteState = new int[2][3];
                        for (int i = 0; i < spriteState.length; ++i) {
                            spawnSprite(i);
                        }
                        backdrop = new Backdrop(GameCanvas.this, null);
                        backdrop.init(game.width, game.height);
                        speed = 11;
                        lives = 3;
                        resetLevel();
                        // Advances the shared generator once without using the value.
                        skipRandom();
                        // Stage 1 roofs: the image in slot 4 at x -52, the first target roof at
                        // 70, and a third position at 0.
                        anchorA = -52;
                        anchorB = 70;
                        anchorC = 0;
                        scrolling = 0;
                        startBallX = ballX;
                        startBallY = ballY;
                    }

                    // Table sine for whole degrees. Negative angles use their absolute value, and
                    // angles are taken modulo 90, so sinTable(90) returns the entry for 0.
                    private int sinTable(int i) {
                        if (i < 0) {
                            i = Math.abs(i);
                        }
                        return angleTable[i % 90];
                    }

                    // Cosine through sin(90 - i). cosTable(3) reads entry 87, which is 255.
                    private int cosTable(int i) {
                        return sinTable(90 - i);
                    }

                    // Reverses when the angle has passed below 5 or above 85, then steps by 3.
                    // From 6 with direction -1: 3, then 6, 9, and so on up to 87, then back.
                    private void advanceAngle() {
                        if (angle < 5 || angle > 85) {
                            angleDir *= -1;
                        }
                        angle += 3 * angleDir;
                    }

                    // Starts stage play with the angle swinging and no outcome.
                    private void resetLevel() {
                        game.subState = 0;
                        mode = 0;
                        phase = 0;
                    }

                    private void skipRandom() {
                        game.random.nextInt();
                    }

                    private void spawnSprite(int i) {
                        spriteState[i][0] = (game.random.nextInt() & 0x7fffffff) % 100 + game.width;
                        spriteState[i][1] = (game.random.nextInt() & 0x7fffffff) % 60 + 8;
                        spriteState[i][2] = (game.random.nextInt() & 0x7fffffff) % 2 + 1;
                    }

                    // Paints sky, two side-by-side copies of the scrolling background, sprites,
                    // the rope gauge, the power meter, the roofs and the score. While playing it
                    // adds the jumper and lives. After the last life it shows the game-over
                    // picture and opens the result screen on frame 10.
                    final void draw(Graphics graphics) {
                        switch (mode) {
                            case 0:
                                backdrop.draw(graphics, 0, 0, game.width, 128, 0x66CCFE, 0xB7F4FE, backdrop.offset);
                                graphics.drawImage(game.levelBackground, scrollX / 100, game.height + 2 + scrollY, 36);
                                graphics.drawImage(game.levelBackground, game.width + scrollX / 100, game.height + 2 + scrollY, 36);
                                drawSprites(graphics);
                                drawRope(graphics);
                                drawMeter(graphics);
                                drawAnchors(graphics);
                                game.drawScore(graphics, game.width - 90, game.height - 22);
                                switch (game.subState) {
                                    case -1:
                                        frames++;
                                        graphics.drawImage(goImage, game.width / 2, game.height - 10, 33);
                                        if (frames == 10) {
                                            game.screenState = 11;
                                            game.lastScore = game.score;
                                        }
                                        return;
                                    case 0:
                                        drawBall(graphics);
                                        drawLives(graphics);
                                        return;
                                    default:
                                        return;
                                }
                            default:
                                break;
                        }
                    }

                    // Angle gauge: a filled disc with an overlay image, and a two-pixel line from
                    // (15, 15) whose end is at (20 + sin / 20, 15 - cos / 20). At angle 3 the end
                    // is at (20, 3), nearly straight up. At 87 it is at (32, 15), level.
                    private void drawRope(Graphics graphics) {
                        graphics.setColor(0xFAFA00);
                        graphics.fillArc(1, 0, 29, 29, 0, 360);
                        graphics.drawImage(cImage, 0, 0, 20);
                        graphics.setColor(0);
                        graphics.drawLine(15, 15, 50 + sinTable(angle) / 20 - 5 - 30, 15 - cosTable(angle) / 20);
                        graphics.drawLine(15, 14, 50 + sinTable(angle) / 20 - 5 - 30, 15 - cosTable(angle) / 20 - 1);
                    }

                    // Power meter: 15 white cells from x 32, 5 px apart, filled by timer / 5.
                    // While phase is 1 or 2 the shared timer sweeps 0 to 78 and back in steps of
                    // (speed + 10) / 10, which is 2.
                    private void drawMeter(Graphics graphics) {
                        graphics.drawImage(pImage, game.width / 2 + 8, 3, 17);
                        for (idx = 0; idx < 15; ++idx) {
                            graphics.drawImage(wImage, 62 + idx * 5 - 30, 12, 17);
                        }
                        for (idx = 0; idx < game.timer / 5; ++idx) {
                            graphics.drawImage(rImage, 62 + idx * 5 - 30, 12, 17);
                        }
                        switch (phase) {
                            case 1:
                                game.timer += (speed + 10) / 10;
                                if (game.timer > 78) {
                                    phase = 2;
                                    game.timer = 78;
                                    return;
                                }
                                break;
                            case 2:
                                game.timer -= (speed + 10) / 10;
                                if (game.timer < 0) {
                                    phase = 1;
                                    game.timer = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // Counts frames after landing. On the seventh the stage is cleared, the score
                    // rises by 2, and scrolling begins, during which update stops the swing and
                    // onKey ignores 5 until the next stage is set.
                    private void countHop() {
                        if (hops++ > 6) {
                            phase = 6;
                            frames = 0;
                            skipRandom();
                            hops = 1;
                            scrolling = 1;
                            game.score += 2;
                            landed = false;
                        }
                    }

                    // Draws the jumper and moves it during a jump. Phase -6 is the sparks after a
                    // lost life, phases 0, 1, 2 and 6 draw it standing, and phase 3 is the jump.
                    private void drawBall(Graphics graphics) {
                        switch (phase) {
                            case -6:
                                // Stages 11 and 12 draw no sparkle, so frames is advanced here. In
                                // stages 1 to 10 it is advanced by drawSparkle, which drawAnchors
                                // calls before drawBall in each frame.
                                if (stage == 12 || stage == 11) {
                                    frames++;
                                }
                                // Sparks rise 3 px per frame for 50 frames. After frame 65 the
                                // jumper either respawns or, with no lives left, the level fails
                                // once.
                                if (frames < 50) {
                                    switch (frames % 2) {
                                        case 0:
                                            graphics.drawImage(sImages[0], game.width / 2 + (game.random.nextInt() & 0x7fffffff) % 5,
                                                    game.height - 3 * frames, 33);
                                            return;
                                        case 1:
                                            graphics.drawImage(sImages[1], game.width / 2 - (game.random.nextInt() & 0x7fffffff) % 5,
                                                    game.height - 3 * frames, 33);
                                            break;
                                        default:
                                            break;
                                    }
                                    return;
                                }
                                if (frames > 65) {
                                    if (lives <= 0) {
                                        if (game.subState != -1) {
                                            game.playGameOverTrack();
                                            goImage = game.loadImage("/res/go.png");
                                            game.subState = -1;
                                            frames = 0;
                                            return;
                                        }
                                        break;
                                    }
                                    // Respawn at the start of the current stage, in phase 6,
                                    // waiting for 5.
                                    ballX = startBallX;
                                    ballY = startBallY;
                                    phase = 6;
                                    frames = 0;
                                }
                                break;
                            case 0:
                            case 1:
                            case 2:
                            case 6:
                                graphics.drawImage(poseImages[0], ballX, ballY, 20);
                                return;
                            // Jump: 10 rising frames, then falling while hops is 1, and only the
                            // landed image after that. Each rising frame moves the jumper up by
                            // power * sin(90 - angle) / 1600 and right by power * sin(angle) /
                            // 1400. At power 30 and angle 30 that is 30 * 221 / 1600 = 4 up and 30
                            // * 128 / 1400 = 2 right, with the roofs moving down 1.
                            case 3:
                                if (frames < 10) {
                                    graphics.drawImage(poseImages[1], ballX, ballY, 20);
                                    ballY -= power * sinTable(90 - angle) / 1600;
                                    ballX += power * cosTable(90 - angle) / 1400;
                                    anchorY += power * sinTable(90 - angle) / 6000;
                                } else {
                                    // Falling mirrors the rise, so the jumper comes back down at
                                    // the same horizontal speed until it lands or leaves the
                                    // screen.
                                    switch (hops) {
                                        case 1:
                                            graphics.drawImage(poseImages[2], ballX, ballY, 20);
                                            ballY += power * sinTable(90 - angle) / 1600;
                                            ballX += power * cosTable(90 - angle) / 1400;
                                            anchorY -= power * sinTable(90 - angle) / 6000;
                                            break;
                                        default:
                                            graphics.drawImage(poseImages[3], ballX, ballY, 20);
                                            break;
                                    }
                                    switch (stage) {
                                        case 1:
                                            // Each stage tests a 20 by 20 box, starting 10 px
                                            // below the jumper's y, against a 1-px-high,
                                            // 10-px-wide ledge on its target roof. Touching edges
                                            // count as overlap. On contact the jumper is snapped
                                            // onto the ledge.
                                            if (!landed && rectsOverlap(ballX, ballY + 10, 20, 20, anchorB + 15, anchorY - 63, 10, 1)) {
                                                landed = true;
                                                ballY = anchorY - 63 - 25;
                                                ballX = anchorB + 15;
                                            }
                                            if (landed) {
                                                countHop();
                                            }
                                            break;
                                        case 2:
                                            if (!landed && rectsOverlap(ballX, ballY + 10, 20, 20, anchorB + 80, anchorY - 63, 10, 1)) {
                                                ballY = anchorY - 63 - 25;
                                                ballX = anchorB + 76;
                                                landed = true;
                                            }
                                            if (landed) {
                                                countHop();
                                            }
                                            break;
                                        case 3:
                                            if (!landed && rectsOverlap(ballX, ballY + 10, 20, 20, anchorA + 12, anchorY - 43, 10, 1)) {
                                                ballY = anchorY - 43 - 30;
                                                ballX = anchorA + 12;
                                                landed = true;
                                            }
                                            if (landed) {
                                                countHop();
                                            }
                                            break;
                                        case 4:
                                            if (!landed && rectsOverlap(ballX, ballY + 10, 20, 20, anchorC + 15, anchorY - 55 + 8, 10, 1)) {
                                                ballY = anchorY - 55 - 30 + 8;
                                                ballX = anchorC + 15;
                                                landed = true;
                                            }
                                            if (landed) {
                                                countHop();
                                            }
                                            break;
                                        case 5:
                                            if (!landed && rectsOverlap(ballX, ballY + 10, 20, 20, anchorB + 7, anchorY - 66, 10, 1)) {
                                                ballY = anchorY - 66 - 30;
                                                ballX = anchorB + 7;
                                                landed = true;
                                            }
                                            if (landed) {
                                                countHop();
                                            }
                                            break;
                                        case 6:
                                            if (!landed && rectsOverlap(ballX, ballY + 10, 20, 20, anchorA + 15, anchorY - 59 + 8, 10, 1)) {
                                                ballY = anchorY - 59 + 8 - 30;
                                                ballX = anchorA + 15;
                                                landed = true;
                                            }
                                            if (landed) {
                                                countHop();
                                            }
                                            break;
                                        case 7:
                                            if (!landed && rectsOverlap(ballX, ballY + 10, 20, 20, anchorC + 20, anchorY - 63, 10, 1)) {
                                                ballY = anchorY - 63 - 30;
                                                ballX = anchorC + 15;
                                                landed = true;
                                            }
                                            if (landed) {
                                                countHop();
                                            }
                                            break;
                                        case 8:
                                            if (!landed && rectsOverlap(ballX, ballY + 10, 20, 20, anchorC + 76, anchorY - 63, 10, 1)) {
                                                ballY = anchorY - 63 - 25;
                                                ballX = anchorC + 76;
                                                landed = true;
                                            }
                                            if (landed) {
                                                countHop();
                                            }
                                            break;
                                        case 9:
                                            if (!landed && rectsOverlap(ballX, ballY + 10, 20, 20, anchorA + 7, anchorY - 66, 10, 1)) {
                                                ballY = anchorY - 66 - 30;
                                                ballX = anchorA + 7;
                                                landed = true;
                                            }
                                            if (landed) {
                                                countHop();
                                            }
                                            break;
                                        case 10:
                                            if (!landed && rectsOverlap(ballX, ballY + 10, 20, 20, anchorB + 15, anchorY - 55 + 9, 10, 1)) {
                                                ballY = anchorY - 55 + 13 - 30;
                                                ballX = anchorB + 15;
                                                landed = true;
                                            }
                                            if (landed) {
                                                countHop();
                                            }
                                            break;
                                        case 11:
                                            // Stages 11 and 12 use a 60-px-wide ledge starting at
                                            // x 80, and also require the jumper to be right of 80
                                            // or left of 110.
                                            if (!landed && ballX > 80 && rectsOverlap(ballX, ballY + 10, 20, 20, 80, anchorY - 50, 60, 1)) {
                                                ballY = anchorY - 50 - 25;
                                                landed = true;
                                            }
                                            if (landed) {
                                                countHop();
                                            }
                                            break;
                                        case 12:
                                            if (!landed && ballX < 110 && rectsOverlap(ballX, ballY + 10, 20, 20, 80, anchorY - 50, 60, 1)) {
                                                ballY = anchorY - 50 - 25;
                                                landed = true;
                                            }
                                            if (landed) {
                                                countHop();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Counts jump frames. The first 10 are the rise.
                                frames++;
                                return;
                            default:
                                break;
                        }
                    }

                    // Draws the roofs for the stage at their anchors on anchorY (anchor 36 is
                    // BOTTOM|LEFT). While waiting, neither jumping nor scrolling, it blinks a
                    // marker over the target ledge and advances frames through drawSparkle.
                    private void drawAnchors(Graphics graphics) {
                        // anchorY only moves down from the screen bottom, so the roofs never rise
                        // above their resting line.
                        if (anchorY <= game.height) {
                            anchorY = game.height;
                        }
                        switch (stage) {
                            case 1:
                                graphics.drawImage(stageImages[4], anchorA, anchorY, 36);
                                graphics.drawImage(stageImages[0], anchorB, anchorY, 36);
                                if (phase != 3 && scrolling != 1) {
                                    drawSparkle(graphics, anchorB + 20, anchorY - 63);
                                    return;
                                }
                                break;
                            case 2:
                                graphics.drawImage(stageImages[0], anchorB, anchorY, 36);
                                graphics.drawImage(stageImages[1], anchorA, anchorY, 36);
                                if (phase != 3 && scrolling != 1) {
                                    drawSparkle(graphics, anchorB + 80, anchorY - 63);
                                    return;
                                }
                                break;
                            case 3:
                                graphics.drawImage(stageImages[0], anchorB, anchorY, 36);
                                graphics.drawImage(stageImages[1], anchorA, anchorY, 36);
                                graphics.drawImage(stageImages[2], anchorC, anchorY, 36);
                                if (phase != 3 && scrolling != 1) {
                                    drawSparkle(graphics, anchorA + 12, anchorY - 43);
                                    return;
                                }
                                break;
                            case 4:
                                graphics.drawImage(stageImages[1], anchorA, anchorY, 36);
                                graphics.drawImage(stageImages[2], anchorC, anchorY, 36);
                                graphics.drawImage(stageImages[3], anchorB, anchorY, 36);
                                if (phase != 3 && scrolling != 1) {
                                    drawSparkle(graphics, anchorC + 20, anchorY - 55);
                                    return;
                                }
                                break;
                            case 5:
                                graphics.drawImage(stageImages[2], anchorC, anchorY, 36);
                                graphics.drawImage(stageImages[3], anchorB, anchorY, 36);
                                graphics.drawImage(stageImages[2], anchorA, anchorY, 36);
                                if (phase != 3 && scrolling != 1) {
                                    drawSparkle(graphics, anchorB + 7, anchorY - 66);
                                    return;
                                }
                                break;
                            case 6:
                                graphics.drawImage(stageImages[3], anchorB, anchorY, 36);
                                graphics.drawImage(stageImages[2], anchorA, anchorY, 36);
                                graphics.drawImage(stageImages[0], anchorC, anchorY, 36);
                                if (phase != 3 && scrolling != 1) {
                                    drawSparkle(graphics, anchorA + 15, anchorY - 59);
                                    return;
                                }
                                break;
                            case 7:
                                graphics.drawImage(stageImages[2], anchorA, anchorY, 36);
                                graphics.drawImage(stageImages[0], anchorC, anchorY, 36);
                                graphics.drawImage(stageImages[3], anchorB, anchorY, 36);
                                if (phase != 3 && scrolling != 1) {
                                    drawSparkle(graphics, anchorC + 20, anchorY - 63);
                                    return;
                                }
                                break;
                            case 8:
                                graphics.drawImage(stageImages[0], anchorC, anchorY, 36);
                                graphics.drawImage(stageImages[3], anchorA, anchorY, 36);
                                if (phase != 3 && scrolling != 1) {
                                    drawSparkle(graphics, anchorC + 76, anchorY - 63);
                                    return;
                                }
                                break;
                            case 9:
                                graphics.drawImage(stageImages[0], anchorC, anchorY, 36);
                                graphics.drawImage(stageImages[3], anchorA, anchorY, 36);
                                graphics.drawImage(stageImages[2], anchorB, anchorY, 36);
                                if (phase != 3 && scrolling != 1) {
                                    drawSparkle(graphics, anchorA + 7, anchorY - 66);
                                    return;
                                }
                                break;
                            case 10:
                                graphics.drawImage(stageImages[3], anchorA, anchorY, 36);
                                graphics.drawImage(stageImages[2], anchorB, anchorY, 36);
                                graphics.drawImage(stageImages[4], anchorC, anchorY, 36);
                                if (phase != 3 && scrolling != 1) {
                                    drawSparkle(graphics, anchorB + 15, anchorY - 59);
                                    return;
                                }
                                break;
                            // Stages 11 and 12 draw no marker, which is why drawBall advances
                            // frames itself in those stages.
                            case 11:
                                graphics.drawImage(stageImages[2], anchorB, anchorY, 36);
                                graphics.drawImage(stageImages[4], anchorC, anchorY, 36);
                                return;
                            case 12:
                                graphics.drawImage(stageImages[4], anchorC, anchorY, 36);
                                graphics.drawImage(stageImages[0], anchorA, anchorY, 36);
                                break;
                            default:
                                break;
                        }
                    }

                    // Icon at the bottom left, with the lives digit just to its right.
                    private void drawLives(Graphics graphics) {
                        graphics.drawImage(goImage, 0, game.height - 5, 36);
                        graphics.drawImage(game.digitImages[lives], goImage.getWidth(), game.height - 5, 36);
                    }

                    // Advances frames and blinks the marker, which is hidden on every third frame.
                    private void drawSparkle(Graphics graphics, int x, int y) {
                        frames++;
                        if (frames % 3 != 0) {
                            graphics.drawImage(x2Image, x, y, 20);
                        }
                    }

                    // Moves the background 0.5 px left per call. It returns to 0 after one screen
                    // width, where the second copy drawn beside the first lines up again.
                    private void scrollBack() {
                        if (scrollX <= -game.width * 100) {
                            scrollX = 0;
                            return;
                        }
                        scrollX -= 50;
                    }

                    private void resetAnchors() {
                        startBallX = ballX;
                        startBallY = ballY;
                        // Clears scrolling and the shared timer together. The new start position is
                        // where a lost life respawns.
                        scrolling = game.timer = 0;
                    }

                    // Swings the angle while waiting, scrolls to the next stage after a landing,
                    // and takes a life when the jumper falls below y 170 or passes x 118.
                    final void update() {
                        switch (phase) {
                            case 0:
                            case 6:
                                advanceAngle();
                                break;
                            default:
                                break;
                        }
                        // scrolling is 1 from landing until the next stage is set up; key 5 is
                        // ignored meanwhile. Each stage scrolls roofs and ball left 2 px per frame
                        // until its reference roof reaches x 20 (-74 for stage 8 and -86 for stage
                        // 12), then places the next roof off to the right.
                        switch (scrolling) {
                            case 1:
                                // scroll the scene left until the next pair of roofs is in place
                                switch (stage) {
                                    // Stage 1 scrolls until its target roof is left of x 20, then
                                    // puts two roofs off the right edge for stage 2 and makes the
                                    // current position the respawn point.
                                    case 1:
                                        if (anchorB >= 20) {
                                            anchorB -= 2;
                                            anchorA -= 2;
                                            ballX -= 2;
                                            scrollBack();
                                            break;
                                        }
                                        // Placing roofs beyond width hides them until the next
                                        // scroll brings them in.
                                        anchorC = game.width + 33 + 30;
                                        anchorA = game.width + 20;
                                        stage = 2;
                                        resetAnchors();
                                        break;
                                    case 2:
                                        if (ballX >= 20) {
                                            anchorA -= 2;
                                            anchorB -= 2;
                                            anchorC -= 2;
                                            ballX -= 2;
                                            scrollBack();
                                            break;
                                        }
                                        anchorC = game.width + 15;
                                        stage = 3;
                                        resetAnchors();
                                        break;
                                    case 3:
                                        if (anchorA >= 20) {
                                            anchorA -= 2;
                                            anchorB -= 2;
                                            anchorC -= 2;
                                            ballX -= 2;
                                            scrollBack();
                                            break;
                                        }
                                        anchorB = game.width + 10;
                                        stage = 4;
                                        resetAnchors();
                                        break;
                                    case 4:
                                        if (anchorC >= 20) {
                                            anchorC -= 2;
                                            anchorB -= 2;
                                            anchorA -= 2;
                                            ballX -= 2;
                                            scrollBack();
                                            break;
                                        }
                                        anchorA = game.width;
                                        stage = 5;
                                        resetAnchors();
                                        break;
                                    case 5:
                                        if (anchorB >= 20) {
                                            anchorB -= 2;
                                            anchorA -= 2;
                                            anchorC -= 2;
                                            ballX -= 2;
                                            scrollBack();
                                            break;
                                        }
                                        anchorC = game.width;
                                        stage = 6;
                                        resetAnchors();
                                        break;
                                    case 6:
                                        if (anchorA >= 20) {
                                            anchorB -= 2;
                                            anchorA -= 2;
                                            anchorC -= 2;
                                            ballX -= 2;
                                            scrollBack();
                                            break;
                                        }
                                        anchorB = game.width + 100;
                                        stage = 7;
                                        resetAnchors();
                                        break;
                                    case 7:
                                        if (anchorC >= 20) {
                                            anchorB -= 2;
                                            anchorA -= 2;
                                            anchorC -= 2;
                                            ballX -= 2;
                                            scrollBack();
                                            break;
                                        }
                                        anchorA = game.width;
                                        stage = 8;
                                        resetAnchors();
                                        break;
                                    case 8:
                                        // Stage 8 scrolls until its roof passes x -74, moving only
                                        // roofs A and C.
                                        if (anchorC >= -74) {
                                            anchorA -= 2;
                                            anchorC -= 2;
                                            ballX -= 2;
                                            scrollBack();
                                            break;
                                        }
                                        anchorB = game.width - 20;
                                        stage = 9;
                                        resetAnchors();
                                        break;
                                    case 9:
                                        if (anchorA >= 20) {
                                            anchorB -= 2;
                                            anchorA -= 2;
                                            anchorC -= 2;
                                            ballX -= 2;
                                            scrollBack();
                                            break;
                                        }
                                        anchorC = game.width + 15;
                                        stage = 10;
                                        resetAnchors();
                                        break;
                                    case 10:
                                        if (anchorB >= 20) {
                                            anchorB -= 2;
                                            anchorA -= 2;
                                            anchorC -= 2;
                                            ballX -= 2;
                                            scrollBack();
                                            break;
                                        }
                                        anchorA = game.width + 70;
                                        stage = 11;
                                        resetAnchors();
                                        break;
                                    case 11:
                                        if (anchorC >= 20) {
                                            anchorB -= 2;
                                            anchorA -= 2;
                                            anchorC -= 2;
                                            ballX -= 2;
                                            scrollBack();
                                            break;
                                        }
                                        anchorA = game.width;
                                        stage = 12;
                                        resetAnchors();
                                        break;
                                    // Stage 12 scrolls until its roof passes x -86, then renames
                                    // its roofs as A and B for the next cycle and returns to stage
                                    // 1. The stages repeat until the lives run out.
                                    case 12:
                                        if (anchorC >= -86) {
                                            anchorC -= 2;
                                            anchorA -= 2;
                                            ballX -= 2;
                                            scrollBack();
                                            break;
                                        }
                                        anchorB = anchorA;
                                        anchorA = anchorC;
                                        stage = 1;
                                        resetAnchors();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        // The phase check takes only one life per fall, because phase -6 holds
                        // until the respawn.
                        if ((ballY > game.height + 10 || ballX > game.width + 10 - 20) && phase != -6) {
                            lives--;
                            phase = -6;
                            frames = 0;
                        }
                    }

                    private void drawSprites(Graphics graphics) {
                        for (int i = 0; i < spriteImages.length; ++i) {
                            graphics.drawImage(spriteImages[i], spriteState[i][0], spriteState[i][1], 20);
                            moveSprite(i);
                        }
                    }

                    private void moveSprite(int i) {
                        switch (i) {
                            case 0:
                                if (spriteState[i][0] < -100) {
                                    spawnSprite(i);
                                }
                                break;
                            default:
                                if (spriteState[i][0] < -80) {
                                    spawnSprite(i);
                                }
                                break;
                        }
                        spriteState[i][0] -= spriteState[i][2];
                    }

                    // Only 5 matters, and only when not scrolling. The first press freezes the
                    // angle and starts the meter, and the second converts the meter into jump
                    // power and jumps.
                    final void onKey(int key) {
                        switch (key) {
                            case -5:
                            case KEY_NUM5:
                                switch (mode) {
                                    case 0:
                                        switch (scrolling) {
                                            case 0:
                                                switch (phase) {
                                                    case 0:
                                                    case 6:
                                                        phase = 1;
                                                        return;
                                                    case 1:
                                                    case 2:
                                                        // Meter bands: 0 to 29 gives power 25, 30 to 59
                                                        // gives 30, and 60 to 78 gives 35.
                                                        if (game.timer >= 0 && game.timer < 30) {
                                                            power = 25;
                                                        } else if (game.timer >= 30 && game.timer < 60) {
                                                            power = 30;
                                                        } else if (game.timer >= 60) {
                                                            power = 35;
                                                        }
                                                        phase = 3;
                                                        frames = 0;
                                                        return;
                                                    default:
                                                        return;
                                                }
                                            default:
                                                return;
                                        }
                                    default:
                                        return;
                                }
                            default:
                                break;
                        }
                    }

                    final void onKeyReleased() {
                    }
                };
                break;
            default:
                break;
        }
    }

    /**
     * Drops the level, the two lazily built screens and the level backdrop, then asks for garbage
     * collection. mainMenuScreen and scorePanel are rebuilt on demand by keyPressed.
     */
    final void releaseLevel() {
        level = null;
        mainMenuScreen = null;
        scorePanel = null;
        levelBackground = null;
        System.gc();
    }

    /**
     * Loads the score background and digits only if they are missing, so repeated calls cost
     * nothing. It also resets subState to 1.
     */
    final void loadCommonImages() {
        if (scoreBackground == null) {
            scoreBackground = loadImage("/res/sc.png");
        }
        if (digitImages == null) {
            digitImages = new Image[10];
            for (int idx = 0; idx < digitImages.length; idx++) {
                digitImages[idx] = loadImage("/res/sn/" + idx + ".png");
            }
        }
        subState = 1;
    }

    /**
     * Draws the score panel and up to three digits of score: one digit at x + 65, two at x + 65
     * and x + 77, and three at x + 65, x + 77 and x + 89. A score of 1000 or more shows only the
     * panel.
     */
    public final void drawScore(Graphics graphics, int x, int y) {
        graphics.drawImage(scoreBackground, x, y, 20);
        if (score < 10) {
            graphics.drawImage(digitImages[score], x + 65, y, 20);
        } else if (score <= 99) {
            graphics.drawImage(digitImages[score / 10], x + 65, y, 20);
            graphics.drawImage(digitImages[score % 10], x + 62 + 20 - 5, y, 20);
        } else if (score <= 999) {
            graphics.drawImage(digitImages[score / 100], x + 70 - 5, y, 20);
            graphics.drawImage(digitImages[score % 100 / 10], x + 62 + 20 - 5, y, 20);
            graphics.drawImage(digitImages[score % 10], x + 74 + 20 - 5, y, 20);
        }
    }

    /**
     * Sets the level status and records the score at the same moment, so the result and submit
     * screens get the score the level ended with.
     */
    final void setStatus(int status) {
        subState = status;
        lastScore = score;
    }

    /**
     * repaint() only queues a paint request, so the loop thread never paints itself.
     */
    private void requestRepaint() {
        repaint();
    }

    /**
     * Paints and advances the current screen. Splash, loading, wipe and play all move on by one
     * step per paint, so their timing follows the repaint rate.
     */
    public final void paint(Graphics graphics) {
        switch (screenState) {
            // Title picture, shown until 5 is pressed.
            case -10:
                graphics.drawImage(logoImage, 0, 0, 20);
                return;
            // Loading: timer counts paints. On the fifth the level is built behind the
            // instructions. At 11 it is pulled back to 10 and stays there, and keyPressed waits
            // for exactly 10 before starting.
            case -3:
                ++timer;
                switch (timer) {
                    case 5:
                        initLevel();
                        break;
                    case 11:
                        --timer;
                        break;
                    default:
                        break;
                }
                drawInstructions(graphics);
                drawProgressBar(graphics);
                return;
            // Splash with a progress bar. It moves to the story pages when its count reaches 106.
            case -1:
                drawSplash(graphics);
                return;
            // Story page, over which black bands open while timer climbs to 100.
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                drawStoryText(graphics);
                drawWipe(graphics, width / 2, height / 2, width, height);
                return;
            case 1:
                menu.draw(graphics);
                return;
            case 2:
                return;
            // Draw comes before update, so a level's update sees the state its draw just left.
            case 3:
                if (!paused) {
                    level.draw(graphics);
                    level.update();
                    return;
                }
                TextRenderer.drawString(graphics, "PAUSE", width / 2, height / 2 - 15, selectedFont);
                return;
            case 6:
                drawBackground(graphics);
                drawSubmitPrompt(graphics);
                return;
            case 10:
                drawBackground(graphics);
                scorePanel.draw(graphics);
                return;
            // Level result: the level's name and the final score.
            case 11:
                drawBackground(graphics);
                switch (subState) {
                    case -1:
                        graphics.setColor(0xFF0000);
                        break;
                    default:
                        break;
                }
                switch (currentLevel) {
                    case 1:
                        TextRenderer.drawString(graphics, "THE CRANE'S STANCE", width / 2, 75, selectedFont);
                        break;
                    case 2:
                        TextRenderer.drawString(graphics, "THE MONKEY'S SHADOW", width / 2, 75, selectedFont);
                        break;
                    case 3:
                        TextRenderer.drawString(graphics, "THE TIGER'S PAW", width / 2, 75, selectedFont);
                        break;
                    case 4:
                        TextRenderer.drawString(graphics, "THE WOODPECKER'S DANCE", width / 2, 75, selectedFont);
                        break;
                    case 5:
                        TextRenderer.drawString(graphics, "THE DRAGON'S BACK", width / 2, 75, selectedFont);
                        break;
                    case 6:
                        TextRenderer.drawString(graphics, "THE ELEPHANT'S MIGHT", width / 2, 75, selectedFont);
                        break;
                    case 7:
                        TextRenderer.drawString(graphics, "THE PHOENIX FLIGHT", width / 2, 75, selectedFont);
                        break;
                    default:
                        break;
                }
                drawScore(graphics, 15, 100);
                break;
            default:
                break;
        }
    }

    /**
     * Adds 4 to timer per frame until 100, shrinking four black bands toward the edges. At timer 4
     * the top band is 80 - 3 = 77 px tall. At 100 every size is negative, and fillRect draws
     * nothing for a width or height of zero or less.
     */
    private void drawWipe(Graphics graphics, int centerX, int centerY, int areaWidth, int areaHeight) {
        if (timer < 100) {
            timer += 4;
            graphics.setColor(0);
            graphics.fillRect(0, 0, areaWidth, areaHeight / 2 - 17 * timer / 20);
            graphics.fillRect(0, centerY + 17 * timer / 20, areaWidth, areaHeight / 2 - 17 * timer / 20);
            graphics.fillRect(0, 0, areaWidth / 2 - 16 * timer / 20, areaHeight);
            graphics.fillRect(centerX + 16 * timer / 20, 0, areaWidth / 2 - 16 * timer / 20, areaHeight);
        }
    }

    /**
     * Submit prompt. The pound key declines and the star key continues to country selection.
     */
    private void drawSubmitPrompt(Graphics graphics) {
        textRenderer.setText("Submit your score to compete with gamers all around the globe. (This feature will depend on carrier networks and handset compatibility)", 20);
        textRenderer.draw(graphics, 50, 12, normalFont);
        TextRenderer.drawString(graphics, "No(#)", width - 20, height - 15, normalFont);
        TextRenderer.drawString(graphics, "Yes(*)", 20, height - 15, normalFont);
    }

    /**
     * Story page 1, 2 or 3 from score. "}" marks a page that has a next page, and "{" one that has
     * a previous page.
     */
    private void drawStoryText(Graphics graphics) {
        switch (score) {
            case 1:
                textRenderer.setText("Master Lin, the eighteenth in the line of Lin masters has  dedicated his life to  imparting the ancient  Shaolin skills that have  been passed down his  family for generations.  Eager pupils line the gates", 25);
                TextRenderer.drawString(graphics, "}", width / 2, height - 5, normalFont);
                break;
            case 2:
                textRenderer.setText(" of his academy hoping to learn the ancient arts and further  their prospects  in the Hong  Kong movie industry and maybe  one day even feature asthe  villain in a Bond movie.Master  Lin's mobile academy now allows  millions around the worldto do", 25);
                TextRenderer.drawString(graphics, "}", width / 2, height - 5, normalFont);
                TextRenderer.drawString(graphics, "{", width / 2, height - 10, normalFont);
                break;
            case 3:
                textRenderer.setText(" the same. Who knows, one  day you could be a Kung Fu star too....", 25);
                TextRenderer.drawString(graphics, "{", width / 2, height - 5, normalFont);
                break;
            default:
                break;
        }
        textRenderer.draw(graphics, 10, 13, normalFont);
    }

    /**
     * Draws the title and instruction text for currentLevel. Levels 3 to 7 have two pages chosen
     * by score, and levels 1 and 2 have one.
     */
    final void drawInstructions(Graphics graphics) {
        drawBackground(graphics);
        switch (currentLevel) {
            case 1:
                TextRenderer.drawString(graphics, "THE CRANE'S STANCE", width / 2, 52, normalFont);
                textRenderer.setText("Master Lin says 'The  patience of a crane  for a young apprentice is must'. Memorize the  kungfu moves and hit  the right keys to  follow in the steps  of the Master.", 24);
                break;
            case 2:
                TextRenderer.drawString(graphics, "THE MONKEY'S SHADOW", width / 2, 52, normalFont);
                textRenderer.setText("Master Lin says 'Study the ways of a monkey to learn respect for ancestors'.Use keys LEFT/4 and RIGHT/6 to balance yourself on the bamboo staff.", 25);
                break;
            case 3:
                TextRenderer.drawString(graphics, "THE TIGER'S PAW", width / 2, 52, normalFont);
                switch (score) {
                    case 1:
                        textRenderer.setText("Master Lin says 'A tiger's  paw has power of a 1000 bulls'. Use the right combination of  Power and Focus to break the  tiles.Press Joystick/5 to ", 24);
                        TextRenderer.drawString(graphics, "}", width / 2, height - 10, normalFont);
                        break;
                    case 2:
                        textRenderer.setText(" select Power and press  Joystick/5 again to select Focus.", 24);
                        TextRenderer.drawString(graphics, "{", width / 2, height - 10, normalFont);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                TextRenderer.drawString(graphics, "THE WOODPECKER'S DANCE", width / 2, 52, normalFont);
                switch (score) {
                    case 1:
                        textRenderer.setText("Master Lin says 'Dance like a woodpecker but sting like a bee'. Practice kungfu moves by pressing the right key which shows on the", 23);
                        TextRenderer.drawString(graphics, "}", width / 2, height - 10, normalFont);
                        break;
                    case 2:
                        textRenderer.setText(" screen.The more you practice, the more quick and agile you  become..", 23);
                        TextRenderer.drawString(graphics, "{", width / 2, height - 10, normalFont);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                TextRenderer.drawString(graphics, "THE DRAGON'S BACK", width / 2, 52, normalFont);
                switch (score) {
                    case 1:
                        textRenderer.setText("Master Lin says 'Judge not the task, doubt not your ability, try not to fail'.Your endurance will be measured by stamina and speed at which you climb the stairs to the top ", 25);
                        TextRenderer.drawString(graphics, "}", width / 2, height - 10, normalFont);
                        break;
                    case 2:
                        textRenderer.setText(" of the temple. Press 6/Joystick Right to reduce pace, press 4 /Joystick Left to increase pace. Conserve energy as well as maintain a steady speed to reach the top.", 25);
                        TextRenderer.drawString(graphics, "{", width / 2, height - 10, normalFont);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                TextRenderer.drawString(graphics, "THE ELEPHANT'S MIGHT", width / 2, 52, normalFont);
                switch (score) {
                    case 1:
                        textRenderer.setText("Master Lin says 'Might lies in the mind and elephants have long memories'.Build you strength by lifting weights(Young monks). Use the right combination of Power and", 25);
                        TextRenderer.drawString(graphics, "}", width / 2, height - 10, normalFont);
                        break;
                    case 2:
                        textRenderer.setText("Use the right combination of Power and Timing to lift successfully. Press Joystick/5 to select Power and press Joystick/5 again to select Timing.", 25);
                        TextRenderer.drawString(graphics, "{", width / 2, height - 10, normalFont);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                TextRenderer.drawString(graphics, "THE PHOENIX FLIGHT", width / 2, 52, normalFont);
                switch (score) {
                    case 1:
                        textRenderer.setText("Master Lin says 'Rise from the ashes to fly like the phoenix'. Learn flying skills by jumping over roof tops and trees.Press Joystick/5 to select Power and", 24);
                        TextRenderer.drawString(graphics, "}", width / 2, height - 10, normalFont);
                        break;
                    case 2:
                        textRenderer.setText(" press Joystick/5 again to select Angle.", 24);
                        TextRenderer.drawString(graphics, "{", width / 2, height - 10, normalFont);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        textRenderer.draw(graphics, 65, 11, normalFont);
    }

    /**
     * Loading bar, 88 px wide at y 150, filling 8 px per frame. It is drawn only while timer is
     * below 7.
     */
    private void drawProgressBar(Graphics graphics) {
        if (timer < 7) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(20, height - 10, width - 40, 5);
            graphics.setColor(0xFF0000);
            graphics.fillRect(20, height - 10, 8 * timer, 5);
        }
    }

    /**
     * Splash: logo centred on white, with a bar filling to timer - 5 px of 100. The count moves 2
     * per frame between 10 and 15 and between 60 and 90, and 1 per frame elsewhere. The extra step
     * stops at 90, so the count passes through 106 exactly.
     */
    private void drawSplash(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, width, height);
        graphics.drawImage(logoImage, width / 2, height / 2, 3);
        ++timer;
        if (timer < 105) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect((width - 100) / 2, height - 20, 100, 10);
        }
        if (timer <= 105 && timer >= 5) {
            if (timer > 10 && timer <= 90) {
                ++timer;
            }
            if (timer > 15 && timer <= 60) {
                --timer;
            }
            graphics.setColor(0xFF0000);
            graphics.fillRect((width - 100) / 2, height - 20, timer - 5, 10);
        }
        switch (timer) {
            case 105:
                return;
            // Ends the splash. The story screen starts on page 1 with timer 0 for its wipe, and
            // the title picture replaces the logo.
            case 106:
                screenState = 0;
                timer = 0;
                logoImage = null;
                logoImage = loadImage("/res/it.png");
                score = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Routes a key press by screenState. Menu and country screens pass keys on to their objects,
     * and during play keys go to the level unless paused.
     */
    public final void keyPressed(int key) {
        switch (screenState) {
            // Title screen: 5 opens the menu, frees the picture and starts the background track
            // prepared by Menu(0).
            case -10:
                switch (key) {
                    case -5:
                    case KEY_NUM5:
                        screenState = 1;
                        logoImage = null;
                        resumeMusic();
                        break;
                    default:
                        break;
                }
                return;
            // Loading: 5 starts play only after the loading count has settled at 10, which is
            // after initLevel ran on frame 5. It resets score from page number to 0 and restarts
            // seconds.
            case -3:
                switch (key) {
                    case -5:
                    case KEY_NUM5:
                        if (timer == 10) {
                            timer = 0;
                            screenState = 3;
                            score = 0;
                            seconds = 0;
                        }
                        break;
                    // Page keys work only for levels that have two instruction pages.
                    case -2:
                    case KEY_NUM8:
                        switch (currentLevel) {
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                score = 2;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        switch (currentLevel) {
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                score = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Story: 5 works only after the wipe has finished (timer 100). 8 and 2 page between 1
            // and 3.
            case 0:
                switch (key) {
                    case -5:
                    case KEY_NUM5:
                        if (timer >= 100) {
                            timer = 0;
                            screenState = -10;
                        }
                        break;
                    case -2:
                    case KEY_NUM8:
                        switch (score) {
                            case 1:
                                score = 2;
                                break;
                            case 2:
                                score = 3;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        switch (score) {
                            case 2:
                                score = 1;
                                break;
                            case 3:
                                score = 2;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                menu.onKey(key);
                return;
            case 3:
                switch (key) {
                    case -7:
                        // -7 toggles pause in place; other keys reach the level only while it
                        // runs. -6 or star toggles it and opens the in-game menu 99, whose
                        // Continue entry clears it again.
                        paused = !paused;
                        return;
                    case -6:
                    case KEY_STAR:
                        paused = !paused;
                        if (menu == null) {
                            menu = new Menu(99);
                        } else {
                            menu.setScreen(99);
                        }
                        screenState = 1;
                        return;
                    // Gameplay keys reach the level only while it runs.
                    default:
                        if (!paused) {
                            level.onKey(key);
                        }
                        return;
                }
            case 4:
                return;
            case 5:
                return;
            // Submit prompt. Pound hands the display to mainMenuScreen set up with false. Star
            // builds the country list if needed, sets mainMenuScreen up with true, and shows the
            // list.
            case 6:
                switch (key) {
                    case -7:
                    case KEY_POUND:
                        mainMenuScreen.setup(false, lastScore);
                        midlet.display.setCurrent(mainMenuScreen);
                        break;
                    case -6:
                    case KEY_STAR:
                        if (scorePanel == null) {
                            scorePanel = new ScorePanel();
                        }
                        mainMenuScreen.setup(true, lastScore);
                        screenState = 10;
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                return;
            case 10:
                scorePanel.onKey(key);
                return;
            // Any key on the result screen resets the menu to its main screen (rebuilding the
            // stopped background track), makes sure mainMenuScreen exists, and shows the submit
            // prompt.
            case 11:
                menu.setScreen(0);
                if (mainMenuScreen == null) {
                    mainMenuScreen = new MainMenuScreen(midlet);
                }
                screenState = 6;
                break;
            default:
                break;
        }
    }

    /**
     * Releases are forwarded only during play. Only level 2 acts on them, by stopping its
     * steering.
     */
    public final void keyReleased(int key) {
        switch (screenState) {
            case 3:
                level.onKeyReleased();
                break;
            default:
                break;
        }
    }

    /**
     * Frame loop. It requests a repaint, sleeps out the rest of a 60 ms frame, and counts whole
     * seconds. Since repaint only queues, frameTime measures little beyond the request, and the
     * loop runs close to 16 passes per second.
     */
    public final void run() {
        while (true) {
            frameStart = System.currentTimeMillis();
            // Begins a new one-second interval on the pass after the previous one ended.
            if (!secondTicked) {
                lastSecondTime = System.currentTimeMillis();
                secondTicked = true;
            }
            requestRepaint();
            frameTime = System.currentTimeMillis() - frameStart;
            if (frameTime < 60L) {
                try {
                    Thread.sleep(60L - frameTime);
                } catch (InterruptedException ex) {
                }
            }
            // A second counts only when at least 1000 ms have passed and the game is not paused.
            // Paused seconds pass uncounted.
            if (System.currentTimeMillis() - lastSecondTime >= 1000L) {
                if (!paused) {
                    ++seconds;
                }
                secondTicked = false;
            }
        }
    }

    /**
     * Overlap of two rectangles given by corner and size, with touching edges counted. A box at x
     * 0 with width 20 overlaps one starting at x 20.
     */
    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if ((y2 + h2) < y1 || y2 > (y1 + h1) || (x2 + w2) < x1 || x2 > (x1 + w1))
            return false;
        return true;
    }

    public final void drawBackground(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
    }

    /**
     * Brings the current player in line with soundMode: start when on, stop when off.
     */
    final void applySoundSetting() {
        switch (soundMode) {
            case 1:
                resumeMusic();
                break;
            case 2:
                pauseMusic();
                break;
            default:
                break;
        }
    }

    /**
     * Wraps the bytes as an in-memory MIDI player. It returns null if the data is missing or the
     * platform refuses it.
     */
    private static Player createPlayer(byte[] musicData) {
        try {
            return Manager.createPlayer(new ByteArrayInputStream(musicData), "audio/midi");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a bundled resource byte by byte into memory. The array is assigned only after the
     * whole stream is read, so any exception leaves the result null.
     */
    private byte[] readResource(String resourcePath) {
        byte[] resourceData = null;
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int b;
            while ((b = stream.read()) > -1) {
                buffer.write(b);
            }
            resourceData = buffer.toByteArray();
            stream.close();
            buffer.close();
        } catch (Exception e) {
        }
        return resourceData;
    }

    // on failure the previously loaded image is returned
    final Image loadImage(String filePath) {
        try {
            // The field changes only when createImage succeeds, so before the first success a
            // failed load returns null.
            loadedImage = Image.createImage(filePath);
        } catch (Exception e) {
        }
        return loadedImage;
    }

    /**
     * Hands the display to the main-menu screen built earlier from the result screen.
     */
    public final void showMainMenu() {
        midlet.display.setCurrent(mainMenuScreen);
    }
}
