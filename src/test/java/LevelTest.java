/*
 * Plays each level through the keys on one running game and checks its score, its end and the
 * state it leaves. Level objects are read by field name through GameHost, and the tests wait on
 * those fields or on canvas.timer before pressing, so a press lands in the intended phase. Each
 * test ends with backToMainMenu or toMainMenuByPause, because the next test's @Before insists on
 * the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 9 to 17: the level list, each level from its loading screen to its result screen, and the
 * pause menu. Each test starts and ends on the main menu of one running game.
 */
public class LevelTest {

    /**
     * Shared by every test and started once, so a test that fails before returning to the main
     * menu makes the tests after it fail too.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = GameHost.startAtMainMenu(null);
    }

    @Before
    public void onMainMenu() {
        GameHost.assertOnMainMenu(canvas);
        // Reseeding before each test makes the canvas's random draws repeat the same way whatever
        // order JUnit picks.
        canvas.random.setSeed(7);
    }

    @Test
    public void levelListOpensTheLoadingScreenAndPlayStartsAtZero() throws Exception {
        GameHost.select(canvas, 0);
        assertEquals(20, canvas.menu.screen);
        assertEquals(7, canvas.menu.items.length);
        // One 8 moves from the first of the 7 entries to the second, hence currentLevel 2.
        GameHost.press(canvas, Canvas.KEY_NUM8);
        GameHost.press(canvas, Canvas.KEY_NUM5);
        assertEquals(-3, canvas.screenState);
        assertEquals(2, canvas.currentLevel);
        // The level is built while the loading screen runs; 5 is pressed only once timer reaches
        // 10.
        GameHost.waitFor("the level to be built", () -> canvas.timer >= 5 && canvas.level != null);
        GameHost.waitFor("the loading screen to be ready", () -> canvas.timer == 10);
        // Set beforehand so the checks below show that starting play clears seconds back to 0.
        canvas.seconds = 3;
        GameHost.press(canvas, Canvas.KEY_NUM5);
        assertEquals(3, canvas.screenState);
        assertEquals(0, canvas.score);
        assertEquals(0, canvas.seconds);
        toMainMenuByPause();
    }

    @Test
    public void craneRepeatedRightGivesALongerRoundAndWrongEndsIt() throws Exception {
        final Object level = GameHost.startLevel(canvas, 1);
        // Five rights in a five-move round give 5 points, and the next round grows to six targets.
        enterPattern(level, 5);
        GameHost.waitFor("the longer round", () -> GameHost.getInt(level, "targetCount") == 6);
        assertEquals(5, canvas.score);
        // With no rights the round fails; subState -1 and lastScore still 5.
        enterPattern(level, 0);
        GameHost.waitFor("the result screen", () -> canvas.screenState == 11);
        assertEquals(-1, canvas.subState);
        assertEquals(5, canvas.lastScore);
        GameHost.backToMainMenu(canvas, "crane");
    }

    @Test
    public void craneFourOfFiveIsNotMoreThanEightyPercent() throws Exception {
        final Object level = GameHost.startLevel(canvas, 1);
        // Four of five is exactly 80 %, and the level ends with targetCount still 5 and lastScore
        // 4.
        enterPattern(level, 4);
        GameHost.waitFor("the result screen", () -> canvas.screenState == 11);
        assertEquals(5, GameHost.getInt(level, "targetCount"));
        assertEquals(4, canvas.lastScore);
        GameHost.backToMainMenu(canvas, "crane");
    }

    /**
     * Enters the shown moves, the first rights of them right and the rest wrong.
     */
    private static void enterPattern(final Object level, int rights) throws Exception {
        GameHost.waitFor("the input phase", () -> GameHost.getInt(level, "phase") == 4);
        int[] shown = (int[]) GameHost.get(level, "shownPattern");
        for (int idx = 0; idx < shown.length; ++idx) {
            // Move m is key 1 + m. A wrong key uses (m + 1) % 8, which never equals m: shown 3
            // gives key 4 right and key 5 wrong, shown 7 gives key 1 wrong.
            GameHost.press(canvas, Canvas.KEY_NUM1 + (idx < rights ? shown[idx] : (shown[idx] + 1) % 8));
        }
    }

    @Test
    public void monkeyScoresWhileBalancedAndFallsOffTheBar() throws Exception {
        final Object level = GameHost.startLevel(canvas, 2);
        long end = System.currentTimeMillis() + GameHost.TIMEOUT_MS;
        while (canvas.score < 1 && System.currentTimeMillis() < end) {
            // Pushes the slider back towards the middle every 5 ms until the first point; keys are
            // pressed here but never released.
            canvas.keyPressed(GameHost.getInt(level, "sliderX") > canvas.width / 2 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6);
            Thread.sleep(5);
        }
        assertEquals(1, canvas.score);
        // After the first point the slider moves at speed 2 and subState is 1.
        assertEquals(2, GameHost.getInt(level, "slideSpeed"));
        assertEquals(1, canvas.subState);
        // 6 stays held until the fall is seen and is released only afterwards, level 2 being the
        // one level that acts on a release.
        canvas.keyPressed(Canvas.KEY_NUM6);
        GameHost.waitFor("the fall", () -> canvas.subState == -1);
        canvas.keyReleased(Canvas.KEY_NUM6);
        GameHost.waitFor("the result screen", () -> canvas.screenState == 11);
        assertEquals(1, canvas.lastScore);
        GameHost.backToMainMenu(canvas, "monkey");
    }

    @Test
    public void tigerHitAddsATileAndAMissEndsTheLevel() throws Exception {
        final Object level = GameHost.startLevel(canvas, 3);
        // Both bars stopped on target give 2 points and a second tile; mode back to 1 means the
        // next round's power bar is sweeping.
        stopBars(level, "mode", "focusTarget", true);
        GameHost.waitFor("the next round", () -> GameHost.getInt(level, "state") == 0 && GameHost.getInt(level, "mode") == 1);
        assertEquals(2, canvas.score);
        assertEquals(2, ((int[]) GameHost.get(level, "stack")).length);
        // Both bars stopped far from target end the level with the 2 points kept.
        stopBars(level, "mode", "focusTarget", false);
        GameHost.waitFor("the result screen", () -> canvas.screenState == 11);
        assertEquals(-1, canvas.subState);
        assertEquals(2, canvas.lastScore);
        GameHost.backToMainMenu(canvas, "tiger");
    }

    @Test
    public void elephantHitAddsTwoPointsAndAMissEndsTheLevel() throws Exception {
        final Object level = GameHost.startLevel(canvas, 6);
        stopBars(level, "pose", "timingTarget", true);
        // The points are in as soon as the second bar is stopped, before the next round starts.
        assertEquals(2, canvas.score);
        GameHost.waitFor("the next round", () -> GameHost.getInt(level, "pose") == 1);
        stopBars(level, "pose", "timingTarget", false);
        GameHost.waitFor("the result screen", () -> canvas.screenState == 11);
        assertEquals(2, canvas.lastScore);
        GameHost.backToMainMenu(canvas, "elephant");
    }

    /**
     * Presses 5 on the power bar, then on the second bar, each either at its target or well away
     * from it. The bars sweep while the mode field is 1 (or 2) and 4 (or 5).
     */
    private static void stopBars(Object level, String mode, String secondTarget, boolean hit) throws Exception {
        stopBar(level, mode, 1, "powerTarget", hit);
        stopBar(level, mode, 4, secondTarget, hit);
    }

    private static void stopBar(final Object level, final String mode, final int sweeping, final String target,
                                final boolean hit) throws Exception {
        // The bar's position is canvas.timer, and target t stands at 6 * t + 3. Example: target 4
        // gives 27, a hit is timer 24 to 30, and a miss needs timer below -3 or above 57.
        GameHost.waitFor("the bar near " + (hit ? "" : "no ") + "target", () -> {
            int now = GameHost.getInt(level, mode);
            int aim = 6 * GameHost.getInt(level, target) + 3;
            int value = canvas.timer;
            boolean near = Math.abs(value - aim) <= 3;
            return (now == sweeping || now == sweeping + 1) && (hit ? near : Math.abs(value - aim) > 30);
        });
        // Pressed straight after the condition holds, so the bar has little time to move off the
        // window.
        GameHost.press(canvas, Canvas.KEY_NUM5);
    }

    @Test
    public void woodpeckerCountsRightDigitsAndEndsPastThirtyPercentMisses() throws Exception {
        final Object level = GameHost.startLevel(canvas, 4);
        for (int idx = 0; idx < 7; ++idx) {
            GameHost.press(canvas, Canvas.KEY_NUM1 + GameHost.getInt(level, "current"));
        }
        assertEquals(7, canvas.score);
        // three misses in ten presses are 30 %, which is still allowed
        for (int idx = 0; idx < 3; ++idx) {
            // (current + 1) % 9 always differs from current among the digits 0 to 8.
            GameHost.press(canvas, Canvas.KEY_NUM1 + (GameHost.getInt(level, "current") + 1) % 9);
        }
        final int frames = GameHost.getInt(level, "frames");
        // Two frames of update (or frames wrapping to 0) let the level judge 3 misses in 10
        // presses before the next miss.
        GameHost.waitFor("two more frames", () -> GameHost.getInt(level, "frames") >= frames + 2 || GameHost.getInt(level, "frames") == 0);
        assertEquals(1, canvas.subState);
        // A fourth miss, 4 in 11, ends the level with the 7 points kept.
        GameHost.press(canvas, Canvas.KEY_NUM1 + (GameHost.getInt(level, "current") + 1) % 9);
        GameHost.waitFor("the result screen", () -> canvas.screenState == 11);
        assertEquals(7, canvas.lastScore);
        GameHost.backToMainMenu(canvas, "woodpecker");
    }

    @Test
    public void soundOffKeepsTheKissAndGameOverTracksStill() throws Exception {
        // Main-menu item 2 switches sound off; the player stays silent for a right digit, the
        // game-over and the return to the menu, and item 2 again starts the menu track at once.
        GameHost.select(canvas, 2);
        final Object level = GameHost.startLevel(canvas, 4);
        GameHost.press(canvas, Canvas.KEY_NUM1 + GameHost.getInt(level, "current"));
        assertTrue(canvas.player.getState() != Player.STARTED);
        GameHost.press(canvas, Canvas.KEY_NUM1 + (GameHost.getInt(level, "current") + 1) % 9);
        GameHost.waitFor("the game-over track", () -> canvas.subState == -1);
        assertTrue(canvas.player.getState() != Player.STARTED);
        GameHost.backToMainMenu(canvas, "quiet");
        assertTrue(canvas.player.getState() != Player.STARTED);
        GameHost.select(canvas, 2);
        assertEquals(Player.STARTED, canvas.player.getState());
    }

    @Test
    public void dragonReachesTheTopAtAnEvenPaceAndTiresAtFullPower() throws Exception {
        Object level = GameHost.startLevel(canvas, 5);
        for (int idx = 0; idx < 22; ++idx) {
            GameHost.press(canvas, Canvas.KEY_NUM6);
        }
        // 22 presses give 110, 5 each; 30 presses stop at 120, so power goes no higher.
        assertEquals(110, GameHost.getInt(level, "power"));
        GameHost.waitFor("the top", () -> canvas.subState == 1);
        int seconds = canvas.seconds;
        assertTrue(seconds > 10);
        // Reaching the top scores 100 minus the seconds taken.
        assertEquals(100 - seconds, canvas.score);
        GameHost.waitFor("the result screen", () -> canvas.screenState == 11);
        assertEquals(100 - seconds, canvas.lastScore);
        GameHost.backToMainMenu(canvas, "dragon");

        level = GameHost.startLevel(canvas, 5);
        for (int idx = 0; idx < 30; ++idx) {
            GameHost.press(canvas, Canvas.KEY_NUM6);
        }
        assertEquals(120, GameHost.getInt(level, "power"));
        GameHost.waitFor("the fall", () -> canvas.subState == -1);
        // At full power the dragon tires before the top and scores nothing.
        assertTrue(GameHost.getInt(level, "stamina") < 600);
        assertTrue(GameHost.getInt(level, "climbed") < 1200);
        GameHost.waitFor("the result screen", () -> canvas.screenState == 11);
        assertEquals(0, canvas.lastScore);
        GameHost.backToMainMenu(canvas, "dragon");
    }

    @Test
    public void phoenixLandingScoresAndThreeFallsEndTheLevel() throws Exception {
        final Object level = GameHost.startLevel(canvas, 7);
        // angles 57 to 66 with the middle power land on the first roof
        jump(level, 57, 66, 36, 52);
        // Landing on the first roof gives 2 points.
        GameHost.waitFor("the landing", () -> canvas.score == 2);
        // Waits for the scroll to the next roof to stop, so the next jump starts from a steady
        // view.
        GameHost.waitFor("the next roof", () -> GameHost.getInt(level, "stage") == 2 && GameHost.getInt(level, "scrolling") == 0);
        for (int lives = 2; lives >= 0; --lives) {
            // a near-vertical jump comes down beside the roof
            jump(level, 3, 9, 0, 78);
            final int left = lives;
            GameHost.waitFor("the fall", () -> GameHost.getInt(level, "lives") == left);
        }
        GameHost.waitFor("the result screen", () -> canvas.screenState == 11);
        assertEquals(-1, canvas.subState);
        assertEquals(2, canvas.lastScore);
        GameHost.backToMainMenu(canvas, "phoenix");
    }

    private static void jump(final Object level, final int fromAngle, final int toAngle, final int fromPower,
                             final int toPower) throws Exception {
        GameHost.waitFor("the angle", () -> {
            int phase = GameHost.getInt(level, "phase");
            int angle = GameHost.getInt(level, "angle");
            // Read only while aiming (phase 0 or 6); stopping 3 short of the upper bound leaves
            // room for the angle to move before the press.
            return (phase == 0 || phase == 6) && angle >= fromAngle && angle <= toAngle - 3;
        });
        GameHost.press(canvas, Canvas.KEY_NUM5);
        // The power is read from canvas.timer while it runs.
        GameHost.waitFor("the power", () -> canvas.timer >= fromPower && canvas.timer <= toPower - 3);
        GameHost.press(canvas, Canvas.KEY_NUM5);
        // Phase 3 right after the second press shows the jump is under way.
        assertEquals(3, GameHost.getInt(level, "phase"));
    }

    @Test
    public void pauseFreezesAndThePauseMenuContinuesRestartsOrLeaves() throws Exception {
        final Object level = GameHost.startLevel(canvas, 4);
        // Key -7 toggles pause; frames standing still for 300 ms shows update stops while paused.
        GameHost.press(canvas, -7);
        assertTrue(canvas.paused);
        int frames = GameHost.getInt(level, "frames");
        Thread.sleep(300);
        assertEquals(frames, GameHost.getInt(level, "frames"));
        GameHost.press(canvas, -7);
        assertTrue(!canvas.paused);
        GameHost.waitFor("play to go on", () -> GameHost.getInt(level, "frames") != frames);

        GameHost.press(canvas, Canvas.KEY_STAR);
        assertEquals(1, canvas.screenState);
        assertEquals(99, canvas.menu.screen);
        // 5 on the first entry resumes the same level object, unpaused.
        GameHost.press(canvas, Canvas.KEY_NUM5);
        assertEquals(3, canvas.screenState);
        assertTrue(!canvas.paused);
        assertTrue(canvas.level == level);

        // *, 8, 5 picks the second entry: a new loading screen builds a new level 4.
        GameHost.press(canvas, Canvas.KEY_STAR);
        GameHost.press(canvas, Canvas.KEY_NUM8);
        GameHost.press(canvas, Canvas.KEY_NUM5);
        assertEquals(-3, canvas.screenState);
        GameHost.waitFor("a new level", () -> canvas.timer == 10 && canvas.level != level);
        assertEquals(4, canvas.currentLevel);
        GameHost.press(canvas, Canvas.KEY_NUM5);
        assertEquals(3, canvas.screenState);
        toMainMenuByPause();
    }

    /**
     * * and Main Menu in the pause menu: the level is freed and the main menu's track plays.
     */
    private static void toMainMenuByPause() {
        // *, 8, 8, 5 picks the third entry; the level is dropped and the main menu's track plays.
        GameHost.press(canvas, Canvas.KEY_STAR);
        GameHost.press(canvas, Canvas.KEY_NUM8);
        GameHost.press(canvas, Canvas.KEY_NUM8);
        GameHost.press(canvas, Canvas.KEY_NUM5);
        assertNull(canvas.level);
        assertEquals(1, canvas.screenState);
        assertEquals(0, canvas.menu.screen);
        assertNotNull(canvas.player);
        assertEquals(Player.STARTED, canvas.player.getState());
    }
}
