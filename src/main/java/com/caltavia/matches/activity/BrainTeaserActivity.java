/*
 * Runs one brain-teaser round. It loads the saved settings, generates a task for the chosen
 * complexity and replacement count, and lets the player move matches in an EquationView that
 * reports drags, replacements and undos through listener callbacks. The Undo and Done buttons and
 * three match indicators track how many replacements have been used. A win records progress in the
 * settings file and closes the screen after its dialog. A wrong answer or timeout shows the right
 * answer and leaves the screen open. An optional per-second countdown runs between onResume and
 * onPause.
 */
package com.caltavia.matches.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltavia.matches.Const;
import com.caltavia.matches.R;
import com.caltavia.matches.Utilities.FileUtility;
import com.caltavia.matches.Utilities.SmartToast;
import com.caltavia.matches.Utilities.SoundMgr;
import com.caltavia.matches.algorythm.replacements.ReplacementsGenerationAlgorithm;
import com.caltavia.matches.component.EquationView;

import java.util.Timer;
import java.util.TimerTask;

public class BrainTeaserActivity extends Activity implements EquationView.OnChangedListener {

    /**
     * Seconds allowed for time-limit levels 1 to 3, indexed by level minus one. The value -1 means
     * no limit.
     */
    public static final int[] TIME_LIMITS = {-1, 45, 15};

    private enum Sounds {sndSelect, sndWin, sndFail, sndUndo, sndTimer}

    /**
     * These defaults stay in use when no saved settings could be loaded.
     */
    private BrainTeaserSettingsActivity.BrainTeaserSettings settings = new BrainTeaserSettingsActivity.BrainTeaserSettings();
    private Button btnUndo;
    private Button btnDone;
    private EquationView equationView;
    private SharedPreferences prefs;
    private ImageView ivReplaceIndicator1;
    private ImageView ivReplaceIndicator2;
    private ImageView ivReplaceIndicator3;
    /**
     * Set only by onGameOver; it keeps Done disabled on later UI refreshes.
     */
    private boolean isGameOver = false;
    private Timer timer = null;
    private TextView tvTime;
    private ReplacementsGenerationAlgorithm.Result task;
    /**
     * Seconds remaining. The value -1 means no countdown or a finished round: timer ticks then do
     * nothing and onResume starts no timer.
     */
    private int timeLeft = -1;

    SoundMgr sounds;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object tmp = FileUtility.loadObject(this, Const.BRAIN_TEASER_SETTINGS_FILENAME);
        if (tmp != null)
            settings = (BrainTeaserSettingsActivity.BrainTeaserSettings) tmp;

        // prefs must be assigned before initSounds, which reads the sound flag from it.
        prefs = getSharedPreferences(Const.PREFS_NAME, MODE_PRIVATE);
        initSounds();

        // The layout must be set before initUI and updateUI look up and change views.
        setContentView(R.layout.brain_teaser_form);

        initUI();
        updateUI();
    }

    private void initUI() {
        ivReplaceIndicator1 = findViewById(R.id.ivReplaceIndicator1);
        ivReplaceIndicator2 = findViewById(R.id.ivReplaceIndicator2);
        ivReplaceIndicator3 = findViewById(R.id.ivReplaceIndicator3);
        btnUndo = findViewById(R.id.btnUndo);
        btnDone = findViewById(R.id.btnDone);
        tvTime = findViewById(R.id.tvTime);
        equationView = findViewById(R.id.equationView);

        // A new task is generated on every creation of the activity.
        task = new ReplacementsGenerationAlgorithm().generate(settings.choosedEquationComplexityLevel, settings.choosedReplacementLevel);
        equationView.setEquation(task.task);
        equationView.setMaxReplacements(settings.choosedReplacementLevel);
        equationView.setOnChangeListener(this);
        // Indicator 1 is always visible. With replacement level 2, indicators 1 and 2 are shown
        // and 3 is hidden.
        ivReplaceIndicator2.setVisibility(settings.choosedReplacementLevel > 1 ? View.VISIBLE : View.INVISIBLE);
        ivReplaceIndicator3.setVisibility(settings.choosedReplacementLevel > 2 ? View.VISIBLE : View.INVISIBLE);

        // For example, time-limit level 2 gives TIME_LIMITS[1], which is 45 seconds.
        timeLeft = TIME_LIMITS[settings.choosedTimelimitLevel - 1];
    }

    private void updateUI() {
        btnUndo.setEnabled(equationView.isEnabled() && equationView.getReplacementsCount() > 0);
        btnDone.setEnabled(equationView.isEnabled() && equationView.getReplacementsCount() == settings.choosedReplacementLevel);
        // After two replacements, indicators 1 and 2 show the burned match and indicator 3 shows
        // the plain one.
        ivReplaceIndicator1.setImageResource(equationView.getReplacementsCount() >= 1 ? R.drawable.match2_burned : R.drawable.match2);
        ivReplaceIndicator2.setImageResource(equationView.getReplacementsCount() >= 2 ? R.drawable.match2_burned : R.drawable.match2);
        ivReplaceIndicator3.setImageResource(equationView.getReplacementsCount() >= 3 ? R.drawable.match2_burned : R.drawable.match2);
        if (isGameOver) {
            btnDone.setEnabled(false);
        }
    }

    private void initSounds() {
        sounds = new SoundMgr(this, 2, AudioManager.STREAM_MUSIC, 0, true);
        // When sound is off, nothing is loaded and the manager is disabled, so every play returns
        // null without touching the pool.
        if (prefs.getBoolean(Const.SOUND_ENABLED, true)) {
            sounds.load(R.raw.select, Sounds.sndSelect);
            sounds.load(R.raw.timer, Sounds.sndTimer);
            sounds.load(R.raw.undo, Sounds.sndUndo);
            sounds.load(R.raw.win, Sounds.sndWin);
            sounds.load(R.raw.fail, Sounds.sndFail);
        } else {
            sounds.setEnabled(false);
        }
    }


    public void onDoneClick(View button) {
        // Done acts only once exactly the chosen number of replacements has been made.
        if (equationView.getReplacementsCount() == settings.choosedReplacementLevel) {
            // A null equation gets a toast about incorrect symbols, and the player may keep
            // editing.
            if (equationView.getCurrentEquation() == null) {
                SmartToast.showToast(this, getString(R.string.incorrect_symbols));
            } else {
                if (equationView.isEquationCorrect()) {
                    onWin();
                } else {
                    onGameOver(getString(R.string.wrong_ansver));
                }
                // updateUI may re-enable Done, so it is disabled again afterwards.
                updateUI();
                btnDone.setEnabled(false);
            }
        }
    }

    private void onWin() {
        // Stops the countdown so a timeout cannot follow a win. timeLeft -1 makes any tick already
        // queued do nothing.
        if (timer != null) {
            timer.cancel();
            timeLeft = -1;
        }
        // The chosen complexity and replacement levels keep the best time-limit level won at them.
        // For example, winning complexity 2 on time-limit 3 stores max(3, old) at
        // equationComplexityLevels[1].
        settings.equationComplexityLevels[settings.choosedEquationComplexityLevel - 1] =
                Math.max(settings.choosedTimelimitLevel, settings.equationComplexityLevels[settings.choosedEquationComplexityLevel - 1]);
        settings.replacementsLevels[settings.choosedReplacementLevel - 1] =
                Math.max(settings.choosedTimelimitLevel, settings.replacementsLevels[settings.choosedReplacementLevel - 1]);

        // Each category's next level is raised from -1 to at least 0. Level 3 has no next slot,
        // and the <= 2 guard keeps the index within the three-element arrays.
        if (settings.choosedEquationComplexityLevel <= 2)
            settings.equationComplexityLevels[settings.choosedEquationComplexityLevel] =
                    Math.max(0, settings.equationComplexityLevels[settings.choosedEquationComplexityLevel]);
        if (settings.choosedReplacementLevel <= 2)
            settings.replacementsLevels[settings.choosedReplacementLevel] =
                    Math.max(0, settings.replacementsLevels[settings.choosedReplacementLevel]);

        if (settings.choosedTimelimitLevel <= 2)
            settings.timelimitLevels[settings.choosedTimelimitLevel] =
                    Math.max(0, settings.timelimitLevels[settings.choosedTimelimitLevel]);

        // Progress is written before the dialog, so it persists before the Ok button finishes the
        // activity.
        FileUtility.saveObject(settings, this, Const.BRAIN_TEASER_SETTINGS_FILENAME);
        sounds.play(Sounds.sndWin, -1.0F, 1, 0, 1.0F);
        showGameOverDialog(getString(R.string.congratulations),true);
    }

    private void onGameOver(String reason) {
        if (timer != null) {
            timer.cancel();
            timeLeft = -1;
        }
        isGameOver = true;
        btnDone.setEnabled(false);
        sounds.play(Sounds.sndFail, -1.0F, 1, 0, 1.0F);
        // The dialog shows the reason followed by the task's correct answer.
        String dlgText = reason + "\n" + getString(R.string.right_ansver_is) + "\n" + task.correctAnswer;
        showGameOverDialog(dlgText, false);
    }

    /**
     * The dialog is not cancelable, so it closes only through Ok. finishOnDone decides whether Ok
     * also closes the activity.
     */
    private void showGameOverDialog(String text, final boolean finishOnDone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.game_over).setMessage(text)
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (finishOnDone) finish();
                        }
                    });
            builder.show();
    }

    public void onUndoClick(View button) {
        sounds.play(Sounds.sndUndo, -1.0F, 1, 0, 1.0F);
        equationView.undo();
    }

    public void onMatchStartDragging(EquationView.DraggedMatch match) {
        sounds.play(Sounds.sndSelect, -1.0F, 1, 0, 1.0F);
    }

    /**
     * Only a completed replacement or an undo changes the count, so only this callback and
     * onUndoDone refresh the buttons and indicators.
     */
    public void onMatchReplaced(EquationView.DraggedMatch match) {
        sounds.play(Sounds.sndSelect, -1.0F, 1, 0, 1.0F);
        updateUI();
    }

    public void onMatchBeside(EquationView.DraggedMatch match) {
        sounds.play(Sounds.sndUndo, -1.0F, 1, 0, 1.0F);
    }

    /**
     * Unlike the other callbacks, this one posts its work to the UI thread before playing the
     * sound and changing views.
     */
    public void onUndoDone(EquationView.DraggedMatch match) {
        runOnUiThread(new Runnable() {
            public void run() {
                sounds.play(Sounds.sndSelect, -1.0F, 1, 0, 1.0F);
                updateUI();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // No timer runs at level 1 or after the round ends. Otherwise a new Timer is created,
        // because a cancelled java.util.Timer cannot be scheduled again. The first tick fires at
        // once, and counting continues from the kept timeLeft.
        if (settings.choosedTimelimitLevel > 1 && timeLeft != -1) {
            timer = new Timer("GameTimer");
            timer.scheduleAtFixedRate(new GameTimerTask(), 0, 1000);
        }
    }

    @Override
    protected void onPause() {
        // Cancelling on pause stops the countdown while the screen is hidden. timeLeft keeps its
        // value for onResume.
        if (timer != null) {
            timer.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Frees the pool's loaded sounds when the activity goes away.
        sounds.release();
        super.onDestroy();
    }

    /**
     * Runs on the timer thread but does all its work on the UI thread, so timeLeft and the views
     * change only there.
     */
    private class GameTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (timeLeft >= 0) {
                        // Starting from 45, each tick plays the tick sound and shows one second
                        // less, from 00:44 down to 00:00. The tick after that finds 0 and ends the
                        // round.
                        if (timeLeft == 0) {
                            onGameOver(getString(R.string.time_is_out));
                            timeLeft = -1;
                            timer.cancel();
                        } else {
                            sounds.play(Sounds.sndTimer, -1.0F, 1, 0, 1.0F);
                            timeLeft--;
                            // The limits in TIME_LIMITS fit in the two-digit seconds field.
                            tvTime.setText("00:" + String.format("%02d", timeLeft));
                        }
                    }
                }
            });
        }
    }
}
