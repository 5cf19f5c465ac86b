/*
 * Plays the last-match game under Robolectric: startGame sets the game type and match count on the
 * settings screen, presses Complete and builds the LastMatchActivity it asked for. Tests then tap
 * matches, burn them, and read the turn label, burned count, toasts, dialogs and sounds. Android's
 * moves appear only once idle has moved the main looper's clock on by 20 s. Building
 * LastMatchActivity with no intent shows what it brings back after the last game was destroyed.
 */
package com.caltavia.matches.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caltavia.matches.Const;
import com.caltavia.matches.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LastMatchTest {

    /** Chooses the settings on LastMatchSettingsActivity and starts the game its Complete starts. */
    private static ActivityController<LastMatchActivity> startGame(int gameTypeRadio, int matchCount) {
        LastMatchSettingsActivity settings = Robolectric.buildActivity(LastMatchSettingsActivity.class).setup().get();
        ((RadioGroup) settings.findViewById(R.id.rgGameType)).check(gameTypeRadio);
        ((SeekBar) settings.findViewById(R.id.sbMatchCnt)).setProgress(matchCount);
        settings.findViewById(R.id.btnComplete).performClick();
        // Robolectric does not run the started activity, so its intent is checked and then built
        // here.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(LastMatchActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LastMatchActivity.class, intent).setup();
    }

    private static void click(LastMatchActivity game, int... matches) {
        for (int match : matches)
            ((ViewGroup) game.findViewById(R.id.llScrollContent)).getChildAt(match).performClick();
    }

    private static String text(LastMatchActivity game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    }

    @Test
    public void twoPlayersPlayToTheLastMatch() {
        LastMatchSettingsActivity settings = Robolectric.buildActivity(LastMatchSettingsActivity.class).setup().get();
        SeekBar count = settings.findViewById(R.id.sbMatchCnt);
        // A progress of 3 is lifted to 5, and the label shows the lifted value.
        count.setProgress(3);
        assertEquals(5, count.getProgress());
        assertEquals("Matches: 5", ((TextView) settings.findViewById(R.id.tvMatchCnt)).getText().toString());

        LastMatchActivity game = startGame(R.id.rbtnPP, 6).get();
        // Complete stored the game type's ordinal and the match count in preferences.
        SharedPreferences prefs = game.getSharedPreferences(Const.PREFS_NAME, 0);
        assertEquals(Const.LastMatchGameType.PLAYER_PLAYER.ordinal(), prefs.getInt(LastMatchSettingsActivity.PREF_GAME_TYPE, -1));
        assertEquals(6, prefs.getInt(LastMatchSettingsActivity.PREF_MATCH_CNT, -1));
        assertEquals(6, game.matchesList.size());
        assertEquals("Player 1", text(game, R.id.tvStep));

        // A turn holds at most three matches: the fourth tap is refused, a second tap on a chosen
        // match drops it, and a third tap chooses it again.
        click(game, 0, 1, 2, 3);
        assertEquals(3, game.choosedCount);
        assertFalse(game.matchesList.get(3).isChoosed);
        click(game, 2);
        assertEquals(2, game.choosedCount);
        click(game, 2);
        assertEquals(View.VISIBLE, game.btnBurn.getVisibility());
        // Burning ends the turn: 3 of 6 matches are gone, Player 2 plays, and Burn is hidden.
        game.btnBurn.performClick();
        assertEquals("3/6", text(game, R.id.tvChoosedNumber));
        assertEquals("Player 2", text(game, R.id.tvStep));
        assertEquals(View.INVISIBLE, game.btnBurn.getVisibility());

        // The tap on burned match 0 counts for nothing. With three matches left only two may be
        // taken, since taking all three would include the last, so the third tap gets a toast.
        click(game, 0, 3, 4, 5);
        assertEquals(2, game.choosedCount);
        assertFalse(game.matchesList.get(5).isChoosed);
        assertEquals("The last match cannot be taken", ShadowToast.getTextOfLatestToast());
        game.btnBurn.performClick();
        // Burning leaves one match, and the dialog gives it to the other player.
        assertEquals("5/6", text(game, R.id.tvChoosedNumber));
        assertEquals("Player 1 gets the last match.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void androidLeavesFourNPlusOneAndWins() {
        ActivityController<LastMatchActivity> controller = startGame(R.id.rbtnAP, 6);
        LastMatchActivity game = controller.get();
        assertEquals("Android", text(game, R.id.tvStep));
        // A player's tap during Android's turn is ignored.
        click(game, 5);
        assertFalse(game.matchesList.get(5).isChoosed);
        // Android's first move shows after this pause and resume and an idle: taking 1 of 6 leaves
        // 5, which is 4n + 1 with n = 1.
        controller.pause().resume();
        idle();
        assertEquals("1/6", text(game, R.id.tvChoosedNumber));
        assertEquals("Player 1", text(game, R.id.tvStep));

        // The player takes 1, leaving 4; Android takes 3 and leaves the last match to Player 1, so
        // the fail sound plays and the win sound does not.
        click(game, 5);
        game.btnBurn.performClick();
        idle();
        assertEquals("5/6", text(game, R.id.tvChoosedNumber));
        assertEquals("Player 1 gets the last match.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(shadowOf(game.sounds).wasResourcePlayed(R.raw.fail));
        assertFalse(shadowOf(game.sounds).wasResourcePlayed(R.raw.win));
    }

    @Test
    public void androidTakesWhatLeavesFourNPlusOne() {
        LastMatchActivity game = startGame(R.id.rbtnPP, 5).get();
        for (int left = 2; left <= 30; left++) {
            // Where the count is not 4n + 1, the move must leave such a count: with 7 left it must
            // take 2 to leave 5. From 5, 9 and so on, any move of 1 to 3 passes.
            int taken = game.AIChooseMatchCountForSelect(left);
            assertTrue(taken >= 1 && taken <= 3);
            if ((left - 1) % 4 != 0)
                assertEquals(1, (left - taken) % 4);
        }
    }

    @Test
    public void leftGameComesBackAndAndroidMoves() {
        ActivityController<LastMatchActivity> first = startGame(R.id.rbtnPA, 10);
        LastMatchActivity game = first.get();
        click(game, 0);
        game.btnBurn.performClick();
        int[] images = new int[10];
        for (int i = 0; i < 10; i++)
            images[i] = game.matchesList.get(i).imageNumber;
        first.pause().stop().destroy();

        // Built with no intent, so the matches, their images, the burned state and the turn come
        // back from the destroyed game.
        LastMatchActivity again = Robolectric.buildActivity(LastMatchActivity.class).setup().get();
        assertEquals(10, again.matchesList.size());
        for (int i = 0; i < 10; i++)
            assertEquals(images[i], again.matchesList.get(i).imageNumber);
        assertTrue(again.matchesList.get(0).isBurned);
        assertEquals("1/10", text(again, R.id.tvChoosedNumber));
        assertEquals("Android", text(again, R.id.tvStep));
        // Android's pending turn runs on idle, so the restored game plays on.
        idle();
        assertTrue(again.burnedCount > 1);
        assertEquals("Player 1", text(again, R.id.tvStep));
    }

    @Test
    public void unstartedOrFinishedGameStartsAfresh() {
        ActivityController<LastMatchActivity> unstarted = startGame(R.id.rbtnPP, 5);
        click(unstarted.get(), 0);
        // A game with nothing burned is not kept: the new one has nothing chosen and uses the
        // saved count of 5.
        unstarted.pause().stop().destroy();
        LastMatchActivity again = Robolectric.buildActivity(LastMatchActivity.class).setup().get();
        assertEquals(0, again.choosedCount);
        assertEquals(5, again.matchesList.size());

        ActivityController<LastMatchActivity> finished = startGame(R.id.rbtnPP, 5);
        click(finished.get(), 0, 1, 2);
        finished.get().btnBurn.performClick();
        click(finished.get(), 3);
        finished.get().btnBurn.performClick();
        // Burning 3 and then 1 of 5 matches leaves one and ends the game, and a finished game is
        // not brought back either.
        finished.pause().stop().destroy();
        again = Robolectric.buildActivity(LastMatchActivity.class).setup().get();
        assertEquals("0/5", text(again, R.id.tvChoosedNumber));
        assertEquals("Player 1", text(again, R.id.tvStep));
    }
}
