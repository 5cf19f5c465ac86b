/*
 * Starts MenuActivity from the manifest's launcher intent and checks its banner, its sound switch
 * kept in shared preferences, and the buttons that start the two games' settings screens. It also
 * checks the help dialog, whose three topics each open AboutActivity on a page carrying that
 * topic's heading.
 */
package com.caltavia.matches.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.caltavia.matches.R;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /** MenuActivity as the manifest's launcher starts it. */
    static MenuActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The intent comes from the package manager, so the activity gets the action and
        // categories that the manifest's launcher entry declares.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
    }

    @Test
    public void menuShowsBannerSwitchesSoundAndStartsGames() {
        MenuActivity menu = launch();
        FrameLayout banner = menu.findViewById(R.id.flBanner);
        assertTrue(banner.getChildAt(0) instanceof AdView);

        View sound = menu.findViewById(R.id.btnSoundSwitch);
        assertEquals(R.drawable.sound_btn_img, shadowOf(sound.getBackground()).getCreatedFromResId());
        sound.performClick();
        // Each read defaults to the opposite of the expected value, so a key that was never
        // written would fail the check.
        assertFalse(menu.getSharedPreferences("MATCHES_PREFS", 0).getBoolean("SOUND_ENABLED", true));
        assertEquals(R.drawable.soundless_btn_img, shadowOf(sound.getBackground()).getCreatedFromResId());
        sound.performClick();
        assertTrue(menu.getSharedPreferences("MATCHES_PREFS", 0).getBoolean("SOUND_ENABLED", false));
        assertEquals(R.drawable.sound_btn_img, shadowOf(sound.getBackground()).getCreatedFromResId());

        // getNextStartedActivity removes the intent it returns, so the second check sees only the
        // second button's start.
        menu.findViewById(R.id.btnLastMatch).performClick();
        assertEquals(LastMatchSettingsActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.btnBrainTeaser).performClick();
        assertEquals(BrainTeaserSettingsActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachHelpTopicOpensItsPage() {
        MenuActivity menu = launch();
        // The headings are in the dialog's item order, so item n's page must carry headings[n].
        String[] headings = {"<h2>Last Match</h2>", "<h2>Brain Teaser</h2>", "<h2>Matches</h2>"};
        for (int topic = 0; topic < headings.length; topic++) {
            menu.findViewById(R.id.btnHelp).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Help", shadowOf(dialog).getTitle().toString());
            assertEquals(3, shadowOf(dialog).getItems().length);
            shadowOf(dialog).clickOnItem(topic);

            Intent intent = shadowOf(menu).getNextStartedActivity();
            // AboutActivity is built from the intent the chosen item started, and its WebView's
            // last loaded HTML must contain the topic's heading.
            AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
            WebView page = about.findViewById(R.id.WebView);
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(headings[topic]));
        }
    }
}
