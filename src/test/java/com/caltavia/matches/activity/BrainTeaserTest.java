/*
 * Plays the brain-teaser screens under Robolectric: tests open settings, start the puzzle it
 * launches, move matches by touch events on EquationView, and check buttons, the indicator,
 * dialogs and the settings file saved through FileUtility. No move is fixed: findMove searches the
 * shown equation for a one-match move whose outcome a predicate accepts, and drag turns it into
 * touch points through left and SEGMENTS, which assume 100 px a width unit. isTrue evaluates
 * equations with exp4j, apart from the app, and waitFor polls in real time while running the main
 * looper.
 */
package com.caltavia.matches.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltavia.matches.Const;
import com.caltavia.matches.R;
import com.caltavia.matches.Utilities.FileUtility;
import com.caltavia.matches.activity.BrainTeaserSettingsActivity.BrainTeaserSettings;
import com.caltavia.matches.algorythm.replacements.MatchesPositionsDecoder;
import com.caltavia.matches.algorythm.replacements.ReplacementsGenerationAlgorithm;
import com.caltavia.matches.component.EquationView;
import com.caltavia.matches.component.LevelView;

import de.congrace.exp4j.PostfixExpression;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrainTeaserTest {

    /** Touch points of the seven segments of a digit drawn 300 x 500 px, in segment order. */
    private static final int[][] SEGMENTS = {{50, 375}, {50, 125}, {150, 18}, {250, 125}, {250, 375}, {150, 481}, {150, 250}};

    private static ActivityController<BrainTeaserSettingsActivity> openSettings(BrainTeaserSettings saved) {
        // Robolectric gives each test fresh app files, so null means no saved settings and the
        // screen starts as on first run.
        if (saved != null)
            FileUtility.saveObject(saved, RuntimeEnvironment.getApplication(), Const.BRAIN_TEASER_SETTINGS_FILENAME);
        return Robolectric.buildActivity(BrainTeaserSettingsActivity.class).setup();
    }

    /** Done on the settings screen, which pauses it as the started puzzle comes to the front. */
    private static BrainTeaserActivity startPuzzle(ActivityController<BrainTeaserSettingsActivity> settings) {
        settings.get().findViewById(R.id.btnDone).performClick();
        // Robolectric does not run the started activity, so the intent the click asked for is
        // taken and built by hand below, after the settings screen is paused so that tests can
        // resume it later.
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        settings.pause();
        return Robolectric.buildActivity(BrainTeaserActivity.class, intent).setup().get();
    }

    private static LevelView level(ActivityController<BrainTeaserSettingsActivity> settings, int id) {
        return settings.get().findViewById(id);
    }

    private static boolean isTrue(String equation) {
        String[] sides = equation.split("=");
        try {
            // exp4j gives the left side as a double, which is compared with the integer on the
            // right, so 7/2=3 is false because 3.5 is not 3. A missing '=', an expression exp4j
            // rejects or a right side that is not an integer all end in the catch as false.
            return PostfixExpression.fromInfix(sides[0]).calculate() == Integer.parseInt(sides[1]);
        } catch (Exception e) {
            return false;
        }
    }

    /** A move {element, segment, element, segment} of one match whose resulting equation is wanted (null: no digits). */
    private static int[] findMove(String equation, Predicate<String> wanted) {
        // Tries every ordered pair of places, i and s for the match taken, j and t for where it
        // goes, and returns the first fit in this order, so one equation always gives the same
        // move.
        for (int i = 0; i < equation.length(); i++)
            for (int j = 0; j < equation.length(); j++)
                for (int s = 0; s < 7; s++)
                    for (int t = 0; t < 7; t++) {
                        char[] chars = equation.toCharArray();
                        if (!Character.isDigit(chars[i]) || !Character.isDigit(chars[j]) || i == j && s == t) continue;
                        // The clones keep the shared table intact. When i == j, to is the same
                        // array as from, so the match moves inside one digit: a 9 that loses
                        // top-right (3) and gains bottom-left (0) becomes 6.
                        boolean[] from = MatchesPositionsDecoder.positions[chars[i] - '0'].clone();
                        boolean[] to = i == j ? from : MatchesPositionsDecoder.positions[chars[j] - '0'].clone();
                        if (!from[s] || to[t]) continue;
                        from[s] = false;
                        to[t] = true;
                        int first = MatchesPositionsDecoder.getCorrespondingNumber(from);
                        int second = MatchesPositionsDecoder.getCorrespondingNumber(to);
                        chars[i] = Character.forDigit(first, 10);
                        chars[j] = Character.forDigit(second, 10);
                        // A layout that forms no digit decodes to -1, and the predicate then gets
                        // null rather than a garbled string.
                        if (wanted.test(first < 0 || second < 0 ? null : new String(chars)))
                            return new int[]{i, s, j, t};
                    }
        throw new AssertionError("no such move in " + equation);
    }

    /**
     * Counts width units before the element, three per digit and one per other character: in
     * 12+3=15, element 3 starts at 3+3+1 = 7 units, which is 700 px. Passing the full length gives
     * the whole width.
     */
    private static int left(String equation, int element) {
        int units = 0;
        for (int k = 0; k < element; k++)
            units += Character.isDigit(equation.charAt(k)) ? 3 : 1;
        return units * 100;
    }

    private static boolean touch(View view, int action, int x, int y) {
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Drags a match on the view drawn at 100 px a width unit, once an undo under way lets it. */
    private static void drag(EquationView view, String equation, int[] move) throws InterruptedException {
        int width = left(equation, equation.length());
        // The view is laid out and drawn at exactly the width left computes and 500 px high, the
        // size SEGMENTS assume for each digit.
        view.layout(0, 0, width, 500);
        view.draw(new Canvas(Bitmap.createBitmap(width, 500, Bitmap.Config.ARGB_8888)));
        // The press point is the element's left edge plus the segment's offset: element 1, segment
        // 3 gives x = 300 + 250 = 550 and y = 125.
        int x = left(equation, move[0]) + SEGMENTS[move[1]][0], y = SEGMENTS[move[1]][1];
        long deadline = SystemClock.uptimeMillis() + 5000;
        // The press is retried every 20 ms for up to 5 s until the view accepts it; after that the
        // drag goes on anyway.
        while (!touch(view, MotionEvent.ACTION_DOWN, x, y) && SystemClock.uptimeMillis() < deadline)
            Thread.sleep(20);
        x = left(equation, move[2]) + SEGMENTS[move[3]][0];
        y = SEGMENTS[move[3]][1];
        touch(view, MotionEvent.ACTION_MOVE, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    private static void waitFor(Predicate<Void> done, int seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        // Each round sleeps 20 ms of real time and then runs what the main looper has due. A
        // timeout returns quietly and leaves the caller's asserts to catch it.
        while (!done.test(null) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int indicator(BrainTeaserActivity game) {
        return shadowOf(((ImageView) game.findViewById(R.id.ivReplaceIndicator1)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void solvedPuzzleSavesGoldAndUnlocksNextLevels() throws Exception {
        ActivityController<BrainTeaserSettingsActivity> settings = openSettings(null);
        LevelView secondMove = level(settings, R.id.replaceentLevel2View);
        assertTrue(secondMove.isLocked());
        assertFalse(secondMove.findViewById(R.id.btnLevel).isEnabled());
        assertTrue(level(settings, R.id.replaceentLevel1View).isSelected());

        BrainTeaserActivity game = startPuzzle(settings);
        EquationView view = game.findViewById(R.id.equationView);
        View done = game.findViewById(R.id.btnDone);
        View undo = game.findViewById(R.id.btnUndo);
        String task = view.getCurrentEquation();
        assertFalse(done.isEnabled());

        // A move that leaves some element as no digit still enables Done and shows the burned
        // indicator, but Done then only answers with a toast.
        drag(view, task, findMove(task, after -> after == null));
        assertTrue(done.isEnabled());
        assertEquals(R.drawable.match2_burned, indicator(game));
        done.performClick();
        assertEquals("Some matches form no digit", ShadowToast.getTextOfLatestToast());
        undo.performClick();
        // Undo takes time; its button turning disabled again marks the end, after which the task,
        // Done and the indicator are as they were.
        waitFor(x -> !undo.isEnabled(), 5);
        assertEquals(task, view.getCurrentEquation());
        assertFalse(done.isEnabled());
        assertEquals(R.drawable.match2, indicator(game));
        assertEquals("", ((TextView) game.findViewById(R.id.tvTime)).getText().toString());

        drag(view, task, findMove(task, after -> after != null && isTrue(after)));
        done.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Congratulations! The equation is right.", shadowOf(dialog).getMessage().toString());
        assertFalse(done.isEnabled());
        // This is read back while the win dialog is still open, so the result must be saved when
        // the win is shown, not when the game is left.
        BrainTeaserSettings saved = (BrainTeaserSettings) FileUtility.loadObject(game, Const.BRAIN_TEASER_SETTINGS_FILENAME);
        assertArrayEquals(new int[]{1, 0, -1}, saved.replacementsLevels);
        assertArrayEquals(new int[]{1, 0, -1}, saved.equationComplexityLevels);
        assertArrayEquals(new int[]{0, 0, -1}, saved.timelimitLevels);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog passes the button click on through the main looper, so the looper is idled
        // before the game can be seen finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());

        // Resuming the screen paused in startPuzzle is what brings the saved result onto the views
        // that were found before the game.
        settings.resume();
        assertFalse(secondMove.isLocked());
        LevelView firstMove = level(settings, R.id.replaceentLevel1View);
        assertEquals(View.VISIBLE, firstMove.findViewById(R.id.ivFirstGold).getVisibility());
        assertEquals(View.GONE, firstMove.findViewById(R.id.ivSecondGold).getVisibility());
    }

    @Test
    public void falseEquationEndsTheGameWithTheAnswer() throws Exception {
        BrainTeaserActivity game = startPuzzle(openSettings(null));
        EquationView view = game.findViewById(R.id.equationView);
        String task = view.getCurrentEquation();
        drag(view, task, findMove(task, after -> after != null && !isTrue(after)));
        game.findViewById(R.id.btnDone).performClick();

        String[] message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().split("\n");
        assertEquals("The equation is false.", message[0]);
        assertEquals("The right answer is:", message[1]);
        assertTrue(isTrue(message[2]));
        assertFalse(game.findViewById(R.id.btnDone).isEnabled());
    }

    @Test
    public void timeRunsOutOnTheFastestLevel() throws Exception {
        BrainTeaserSettings saved = new BrainTeaserSettings();
        saved.replacementsLevels = new int[]{3, 3, 3};
        saved.equationComplexityLevels = new int[]{3, 3, 3};
        saved.timelimitLevels = new int[]{0, 0, 0};
        // With every level saved at these values the congratulations text shows; choosing
        // time-limit level 3 then moves the selection off level 1.
        ActivityController<BrainTeaserSettingsActivity> settings = openSettings(saved);
        assertEquals(View.VISIBLE, settings.get().findViewById(R.id.tvCongratulations).getVisibility());
        level(settings, R.id.timelimitLevel3View).findViewById(R.id.btnLevel).performClick();
        assertTrue(level(settings, R.id.timelimitLevel3View).isSelected());
        assertFalse(level(settings, R.id.timelimitLevel1View).isSelected());

        BrainTeaserActivity game = startPuzzle(settings);
        TextView time = game.findViewById(R.id.tvTime);
        waitFor(x -> time.length() > 0, 5);
        assertEquals("00:14", time.getText().toString());
        // Waits up to 20 s of real time for the time-out dialog, after which the timer must read
        // 00:00.
        waitFor(x -> ShadowAlertDialog.getLatestAlertDialog() != null, 20);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message.startsWith("Time is out!\nThe right answer is:\n"));
        assertEquals("00:00", time.getText().toString());
    }

    /**
     * ActionComponentsDivider seeds its Random with the clock, and the sign it draws first changes
     * only every few seconds. Instrumented, it reads Robolectric's clock, moved on by about a second
     * a round, while the rest of the generator keeps the real clock to retry failed moves.
     */
    @Test
    @Config(instrumentedPackages = "com.caltavia.matches.algorythm.replacements.ActionComponentsDivider")
    public void generatedAnswersAreTrueAndMovesKeepTheMatches() {
        for (int i = 0; i < 300; i++) {
            // Under Robolectric, SystemClock.sleep moves the test clock instead of blocking, so
            // the 300 rounds cost little real time.
            SystemClock.sleep(977);
            ReplacementsGenerationAlgorithm.Result result = new ReplacementsGenerationAlgorithm().generate(3, 1 + i % 3);
            assertTrue(result.correctAnswer, isTrue(result.correctAnswer));
            // A move relocates matches without adding or removing any, so the task and the answer
            // must light the same number of segments.
            assertEquals(matches(result.correctAnswer), matches(result.task));
        }
    }

    /**
     * Counts lit segments over the digits only, with signs adding nothing: 1+7=8 gives 2 + 3 + 7 =
     * 12.
     */
    private static int matches(String equation) {
        int count = 0;
        for (char c : equation.toCharArray())
            if (Character.isDigit(c))
                for (boolean segment : MatchesPositionsDecoder.positions[c - '0'])
                    count += segment ? 1 : 0;
        return count;
    }

    @Test
    public void divisionWithARemainderIsNotCorrect() {
        Context context = RuntimeEnvironment.getApplication();
        EquationView view = new EquationView(context);
        // Integer division would make 7/2 equal 3 and accept this equation.
        view.setEquation("7/2=3");
        assertFalse(view.isEquationCorrect());
        view.setEquation("8/2=4");
        assertTrue(view.isEquationCorrect());
    }
}
