/*
 * Main menu screen. It restores the sound toggle's icon from shared preferences and puts a banner
 * ad, sized to the screen, into the banner frame. Button taps lead to the two game settings
 * screens, a help picker that opens AboutActivity, or the sound toggle. The click handlers take
 * the tapped View, the signature Android uses for onClick attributes in layouts. onCreate must run
 * before onSoundSwitchClick, which reads the prefs field that onCreate sets, and onDestroy
 * releases the ad view that onCreate created.
 */
package com.caltavia.matches.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.caltavia.matches.Const;
import com.caltavia.matches.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MenuActivity extends Activity {

	/**
	 * Intent extra key under which onHelpClick hands AboutActivity the help file name, resolved
	 * from a string resource.
	 */
	public static final String HELP_FILE = "HELP_FILE";

	private AdView adView;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);

		// Sound counts as enabled when the key was never written; onSoundSwitchClick uses the same
		// default, so the icon and the stored flag agree.
		prefs = getSharedPreferences(Const.PREFS_NAME, MODE_PRIVATE);
		findViewById(R.id.btnSoundSwitch).setBackgroundResource(
				prefs.getBoolean(Const.SOUND_ENABLED, true)? R.drawable.sound_btn_img
						: R.drawable.soundless_btn_img);

		// BEGIN OF ADS INIT
		adView = new AdView(this);
		// Masking screenLayout keeps only the size bucket: large and xlarge screens get the wider
		// full banner, and every other size gets the standard banner.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
				|| screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {

			adView.setAdSize(AdSize.FULL_BANNER);
		} else {
			adView.setAdSize(AdSize.BANNER);
		}
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		FrameLayout layout = findViewById(R.id.flBanner);
		layout.addView(adView);

		// init the SDK
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

		// load an AD
		Bundle extras = new Bundle();
		// The network extra and the child-directed tag ask for family-oriented, child-directed ad
		// treatment for this request.
		extras.putBoolean("is_designed_for_families", true);
		AdRequest adRequest = new AdRequest.Builder()
				.addNetworkExtrasBundle(AdMobAdapter.class, extras)
				.tagForChildDirectedTreatment(true)
				.build();

		adView.loadAd(adRequest);
		// END OF ADS INIT
	}

	@Override
	protected void onDestroy() {
		// destroy releases the AdView's resources before the activity goes away.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets Calligraphy apply its fonts to the views this activity
		// inflates.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	public void onLastMatchGameStartClick(View button) {
		Intent intent = new Intent(this, LastMatchSettingsActivity.class);
		startActivity(intent);
	}

	public void onBrainTeaserStartClick(View button) {
		Intent intent = new Intent(this, BrainTeaserSettingsActivity.class);
		startActivity(intent);
	}

	public void onHelpClick(View button) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.help_contents);
		builder.setItems(getResources()
				.getTextArray(R.array.help_contents),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						Intent intent = new Intent(MenuActivity.this,
								AboutActivity.class);

						// Items 0 and 1 map to the two games' rule files; any other index in
						// help_contents opens the general help file.
						switch (item) {
						case 0:
							intent.putExtra(HELP_FILE,
									getString(R.string.last_match_rules_file));
							break;
						case 1:
							intent.putExtra(HELP_FILE,
									getString(R.string.brainteaser_rules_file));
							break;
						default:
							intent.putExtra(HELP_FILE,
									getString(R.string.help_file));
							break;
						}

						startActivity(intent);
					}
				});
		builder.show();
	}

	public void onSoundSwitchClick(View button) {
		// Flips the stored flag and commits synchronously, so the re-read below already sees the
		// new value; for example, true becomes false and the soundless icon is shown.
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(Const.SOUND_ENABLED,
				!prefs.getBoolean(Const.SOUND_ENABLED, true));
		prefsEditor.commit();

		button.setBackgroundResource(prefs.getBoolean(Const.SOUND_ENABLED, true) ? R.drawable.sound_btn_img
				: R.drawable.soundless_btn_img);
	}
}
