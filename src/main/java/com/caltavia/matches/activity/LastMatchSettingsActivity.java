/*
 * Settings screen for the last-match game: a radio group picks who plays whom, and a seek bar,
 * held at 5 or more, sets the number of matches. The Complete button stores both in the shared
 * preferences that LastMatchActivity reads and then starts that activity. Saved values are shown
 * again when the screen opens.
 */
package com.caltavia.matches.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caltavia.matches.Const;
import com.caltavia.matches.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LastMatchSettingsActivity extends Activity implements SeekBar.OnSeekBarChangeListener
{
	public static final String PREF_MATCH_CNT = "PREF_MATCH_CNT";
	public static final String PREF_GAME_TYPE = "PREF_GAME_TYPE";

	public SharedPreferences shp;
	public RadioGroup rgGameType;
	public SeekBar sbMatchCnt;
	public TextView tvMatchCnt;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.last_match_settings_form);
		rgGameType = findViewById(R.id.rgGameType);
		sbMatchCnt = findViewById(R.id.sbMatchCnt);
		sbMatchCnt.setOnSeekBarChangeListener(this);
		tvMatchCnt = findViewById(R.id.tvMatchCnt);

		// The same preferences file and keys are read by LastMatchActivity.
		shp = getSharedPreferences(Const.PREFS_NAME, MODE_PRIVATE);

		int radioId;
		Const.LastMatchGameType gt;
		try
		{
			// An ordinal out of range throws, and ANDROID_PLAYER is used instead; the default of 1
			// is read the same way by LastMatchActivity.
			gt = Const.LastMatchGameType.values()[shp.getInt(PREF_GAME_TYPE, 1)];
		}
		catch (Exception e)
		{
			gt = Const.LastMatchGameType.ANDROID_PLAYER;
		}

		switch (gt)
		{
		case ANDROID_PLAYER:
			radioId = R.id.rbtnAP;
			break;
		case PLAYER_ANDROID:
			radioId = R.id.rbtnPA;
			break;
		case PLAYER_PLAYER:
		default:
			radioId = R.id.rbtnPP;
			break;
		}
		rgGameType.check(radioId);
		// Defaults to 10 matches, the same default the game uses.
		sbMatchCnt.setProgress(shp.getInt(PREF_MATCH_CNT, 10));

		findViewById(R.id.btnComplete).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SharedPreferences.Editor editor = shp.edit();
				Const.LastMatchGameType gt;
				switch (rgGameType.getCheckedRadioButtonId())
				{
				case R.id.rbtnAP:
					gt = Const.LastMatchGameType.ANDROID_PLAYER;
					break;
				case R.id.rbtnPA:
					gt = Const.LastMatchGameType.PLAYER_ANDROID;
					break;
				case R.id.rbtnPP:
				default:
					gt = Const.LastMatchGameType.PLAYER_PLAYER;
					break;
				}

				// The ordinal is stored, so the order of LastMatchGameType constants fixes what
				// each saved number means.
				editor.putInt(PREF_GAME_TYPE, gt.ordinal());
				editor.putInt(PREF_MATCH_CNT, sbMatchCnt.getProgress());
				editor.commit();

				// LastMatchActivity uses these settings only when it deals a new game; an
				// unfinished saved game is resumed instead.
				startActivity(new Intent(LastMatchSettingsActivity.this, LastMatchActivity.class));
			}
		});
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Values below 5 snap to 5, which calls this method again and updates the label.
		if (progress < 5)
			seekBar.setProgress(5);
		else
			tvMatchCnt.setText(getString(R.string.tvDialogLabel)+": "+Integer.toString(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{}
}
