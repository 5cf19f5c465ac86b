/*
 * Lets the player pick a replacement level, an equation complexity level and a time-limit level
 * from three rows of three LevelViews, then launches the brain teaser. Each view shows the gold
 * level stored for it. Settings are reloaded from the settings file on every resume and written
 * back on every pause; BrainTeaserActivity updates the same file after a win. When all six
 * replacement and complexity views report gold level 3, a pulsing congratulations text appears.
 */
package com.caltavia.matches.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.caltavia.matches.Const;
import com.caltavia.matches.R;
import com.caltavia.matches.Utilities.FileUtility;
import com.caltavia.matches.component.LevelView;

import java.io.Serializable;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BrainTeaserSettingsActivity extends Activity
{

	/**
	 * Serialized to the settings file. Each levels array is indexed by level minus one. A slot
	 * holds -1 until the preceding level is won, 0 once it is reached, or the highest time-limit
	 * level won there. The chosen fields are 1-based.
	 */
	public static class BrainTeaserSettings implements Serializable {
		/**
		 * A fixed serialVersionUID keeps saved files readable across builds as long as the fields
		 * stay compatible.
		 */
		private static final long serialVersionUID = -8917421626023540617L;
		public int[] replacementsLevels = new int[]{0,-1,-1};
		public int[] equationComplexityLevels = new int[]{0,-1,-1};
		public  int[] timelimitLevels = new int[]{0,-1,-1};
		public int choosedReplacementLevel = 1;
		public int choosedEquationComplexityLevel = 1;
		public int choosedTimelimitLevel = 1;
	}

	/**
	 * The first digit is the row (replacements, equation complexity, time limit) and the second is
	 * the level, matching the view ids.
	 */
	private LevelView lv11;
	private LevelView lv12;
	private LevelView lv13;
	private LevelView lv21;
	private LevelView lv22;
	private LevelView lv23;
	private LevelView lv31;
	private LevelView lv32;
	private LevelView lv33;
	private TextView tvCongratulations;

	private BrainTeaserSettings settings = new BrainTeaserSettings();

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.brainteaser_settings_form);
		initUI();
	}

	/**
	 * Wraps the base context with Calligraphy so its font handling applies to this screen's views.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	private void initUI()
	{
		lv11 = findViewById(R.id.replaceentLevel1View);
		lv12 = findViewById(R.id.replaceentLevel2View);
		lv13 = findViewById(R.id.replaceentLevel3View);
		lv21 = findViewById(R.id.equationLevel1View);
		lv22 = findViewById(R.id.equationLevel2View);
		lv23 = findViewById(R.id.equationLevel3View);
		lv31 = findViewById(R.id.timelimitLevel1View);
		lv32 = findViewById(R.id.timelimitLevel2View);
		lv33 = findViewById(R.id.timelimitLevel3View);
		tvCongratulations = findViewById(R.id.tvCongratulations);
	}

	@Override
	protected void onPause()
	{
		// Saved before super.onPause. Android finishes this pause before BrainTeaserActivity's
		// onCreate, so the choices made in onDoneClick reach the game through the file.
		FileUtility.saveObject(settings, this, Const.BRAIN_TEASER_SETTINGS_FILENAME);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloaded on every resume to pick up progress saved by a won round. If loading returns
		// null, the current settings are kept.
		Object tmp = FileUtility.loadObject(this, Const.BRAIN_TEASER_SETTINGS_FILENAME);
		if (tmp != null) settings = (BrainTeaserSettings)tmp;
		fillUI();
	}

	private void fillUI()
	{
		lv11.setGoldLevel(settings.replacementsLevels[0]);
		lv12.setGoldLevel(settings.replacementsLevels[1]);
		lv13.setGoldLevel(settings.replacementsLevels[2]);
		lv21.setGoldLevel(settings.equationComplexityLevels[0]);
		lv22.setGoldLevel(settings.equationComplexityLevels[1]);
		lv23.setGoldLevel(settings.equationComplexityLevels[2]);
		lv31.setGoldLevel(settings.timelimitLevels[0]);
		lv32.setGoldLevel(settings.timelimitLevels[1]);
		lv33.setGoldLevel(settings.timelimitLevels[2]);

		// Marks the view for the chosen level. A value outside 1 to 3 marks none.
		if (settings.choosedReplacementLevel == 1)
			lv11.setSelected(true);
		else if (settings.choosedReplacementLevel == 2)
			lv12.setSelected(true);
		else if (settings.choosedReplacementLevel == 3)
			lv13.setSelected(true);

		if (settings.choosedEquationComplexityLevel == 1)
			lv21.setSelected(true);
		else if (settings.choosedEquationComplexityLevel == 2)
			lv22.setSelected(true);
		else if (settings.choosedEquationComplexityLevel == 3)
			lv23.setSelected(true);

		if (settings.choosedTimelimitLevel == 1)
			lv31.setSelected(true);
		else if (settings.choosedTimelimitLevel == 2)
			lv32.setSelected(true);
		else if (settings.choosedTimelimitLevel == 3)
			lv33.setSelected(true);

		// The time-limit row does not count toward the congratulations.
		if (lv11.getGoldLevel() == 3 && lv12.getGoldLevel() == 3 && lv13.getGoldLevel() == 3
			&& lv21.getGoldLevel() == 3 && lv22.getGoldLevel() == 3 && lv23.getGoldLevel() == 3)
		{
			tvCongratulations.setVisibility(View.VISIBLE);
			Animation animation = new AlphaAnimation(0.3F, 1.0F); //Change alpha from partly transparent to fully visible
			animation.setDuration(1000);  //duration - a second
			animation.setRepeatCount(Animation.INFINITE);  //Repeat animation indefinitely
			animation.setRepeatMode(Animation.REVERSE);    //Reverse animation at the end so the text fades back and forth
			tvCongratulations.startAnimation(animation);
		}
	}

	/**
	 * Takes the first selected view in each row. If a row has none selected, its earlier choice
	 * stays.
	 */
	public void onDoneClick(View button)
	{
		if (lv11.isSelected())
			settings.choosedReplacementLevel=1;
		else if (lv12.isSelected())
			settings.choosedReplacementLevel=2;
		else if (lv13.isSelected())
			settings.choosedReplacementLevel=3;
		if (lv21.isSelected())
			settings.choosedEquationComplexityLevel=1;
		else if (lv22.isSelected())
			settings.choosedEquationComplexityLevel=2;
		else if (lv23.isSelected())
			settings.choosedEquationComplexityLevel=3;
		if (lv31.isSelected())
			settings.choosedTimelimitLevel=1;
		else if (lv32.isSelected())
			settings.choosedTimelimitLevel=2;
		else if (lv33.isSelected())
			settings.choosedTimelimitLevel=3;
		startActivity(new Intent(this, BrainTeaserActivity.class));
	}

}
