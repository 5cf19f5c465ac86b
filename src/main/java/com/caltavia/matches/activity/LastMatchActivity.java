/*
 * Runs a take-away game of matches: each match is shown as an image in a scrolling row, and each
 * turn a player selects one to three matches and burns them. The turn then passes to the next
 * player, and when only one unburned match remains, the player now to move gets the game-over
 * dialog. Android turns run as a chain of delayed handler callbacks: startBotAIProcess,
 * chooseMatchRunnable, clickOnMatchRunnable (repeated), burnAIMatchesRunnable, then burn and
 * nextPlayer. Position i in matchesList always corresponds to child i of llScrollContent. The game
 * is saved in onStop to shared preferences plus a serialized file, and onCreate resumes it when
 * the saved flag says it is not over.
 */
package com.caltavia.matches.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caltavia.matches.Const;
import com.caltavia.matches.R;
import com.caltavia.matches.Utilities.SoundMgr;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LastMatchActivity extends Activity
{
	/**
	 * Keys under Const.PREFS_NAME that hold the saved game's counters and flag, written by
	 * saveGameState and read back by onCreate and loadGameState.
	 */
	public static final String PREFS_LAST_CHOOSED = "PREFS_LAST_CHOOSED";

	public static final String PREFS_MATCHES = "PREFS_MATCHES";

	public static final String PREFS_CURRENT_PLAYER = "PREFS_CURRENT_PLAYER";

	public static final String PREFS_COOSED_COUNT = "PREFS_COOSED_COUNT";

	public static final String PREFS_BURNED_COUNT = "PREFS_BURNED_COUNT";

	public static final String PREFS_PLAYERS = "PREFS_PLAYERS";

	public static final String PREFS_IS_GAME_OVER = "PREFS_IS_GAME_OVER";

	/**
	 * Private app file that holds the serialized matchesList and playersList, in that order.
	 */
	private static final String STATE_FILE = "state.dat";

	private SharedPreferences prefs;

	/**
	 * One match in the row; imageNumber is 0 to 3 and picks one of four drawable variants, and a
	 * burned match keeps isChoosed set to true.
	 */
	public static class Match implements Serializable
	{
		private static final long serialVersionUID = -5528541753155922879L;

		int imageNumber;

		boolean isChoosed = false;

		boolean isBurned = false;
	}

	public enum PlayerType
	{
		PLAYER1, PLAYER2, ANDROID
	}

	public enum Sounds
	{
		sndBurn, sndMixing, sndSelect, sndWin, sndFail, sndEnd, sndAndroid, sndPlayer1, sndPlayer2
	}

	/**
	 * Element i matches child view i of llScrollContent; lookups use indexOf, which compares by
	 * identity because Match does not override equals.
	 */
	public ArrayList<Match> matchesList = new ArrayList<Match>();

	/**
	 * Turn order for the game; nextPlayer cycles through it and wraps around.
	 */
	public ArrayList<PlayerType> playersList = new ArrayList<PlayerType>();

	public LinearLayout llScrollContent;

	public SoundMgr sounds;

	public Random randGen;

	/**
	 * Null only between newGame clearing the state and its call to nextPlayer, which takes the
	 * first entry of playersList.
	 */
	public PlayerType current_player;

	public int choosedCount = 0;

	public int burnedCount = 0;

	/**
	 * -1 means nothing has been selected yet this game; the AI starts its search for the next free
	 * match from this index.
	 */
	public int lastChoosedMatchIndex = -1;

	public TextView tvChoosedNumber;

	public TextView tvStep;

	public HorizontalScrollView scrView;

	/**
	 * How many more matches the AI still has to select this turn; it is decremented before each
	 * selection so clickOnMatchRunnable can decide whether to pick again.
	 */
	public int remainingMatchCountForAIChoosing;

	public Button btnBurn;

	private View.OnClickListener matchClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Match match = (Match) view.getTag();
			// The click is ignored on the Android's turn, on a burned match, or when it would add
			// a fourth selection; deselecting still works with three selected.
			if (current_player == PlayerType.ANDROID || match.isBurned // The match
																																	// is already
																																	// burned.
			    || choosedCount >= 3 && !match.isChoosed // Three matches are
			                                                // selected, and the
			                                                // user wants to
			                                                // select another
			                                                // one.
			)
			{
				return;
			}

			// Refused while exactly one match is neither burned nor selected, so a player can
			// never take the last match.
			if (matchesList.size() - burnedCount - choosedCount == 1)
			{
				Toast.makeText(LastMatchActivity.this, R.string.last_match_hint, Toast.LENGTH_SHORT).show();
				return;
			}

			makeMatchChoosed(match, !match.isChoosed);
			// The burn button shows and pulses while at least one match is selected; the animation
			// is started only when none is running, so it does not restart on every click.
			if (choosedCount >= 1)
			{
				if (btnBurn.getAnimation() == null)
					startWaveAnimation(btnBurn);
				btnBurn.setVisibility(View.VISIBLE);
			}
			else
			{
				btnBurn.setAnimation(null);
				btnBurn.setVisibility(View.INVISIBLE);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences(Const.PREFS_NAME, MODE_PRIVATE);
		// Seeded from the clock; the same generator drives match images and the AI's choices.
		randGen = new Random(System.currentTimeMillis());
		initSounds();

		setContentView(R.layout.last_match_form);
		llScrollContent = findViewById(R.id.llScrollContent);
		tvStep = findViewById(R.id.tvStep);
		tvChoosedNumber = findViewById(R.id.tvChoosedNumber);
		scrView = findViewById(R.id.scView);
		btnBurn = findViewById(R.id.btnBurn);
		btnBurn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				burn();
			}
		});

		// A game left under way resumes; otherwise a new one is dealt.
		if (!prefs.getBoolean(PREFS_IS_GAME_OVER, true))
		{
			loadGameState();
			return;
		}
		int matchCount = prefs.getInt(LastMatchSettingsActivity.PREF_MATCH_CNT, 10);
		Const.LastMatchGameType gameType = getGameType();
		newGame(matchCount, gameType);
	}

	private Const.LastMatchGameType getGameType()
	{
		int gameType = prefs.getInt(LastMatchSettingsActivity.PREF_GAME_TYPE, 1);
		// The setting holds the enum ordinal written by the settings screen; it defaults to 1.
		return Const.LastMatchGameType.values()[gameType];
	}

	@Override
	protected void onStop()
	{
		saveGameState();
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		// Stops the pending AI steps and clears its partial selection; onResume starts the turn
		// again from scratch.
		if (current_player == PlayerType.ANDROID)
			cancelAIBotProcess();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// Restarts the AI turn for a game not yet over. A turn that newGame has just started is
		// cancelled first, so that it does not run twice.
		if (current_player == PlayerType.ANDROID && burnedCount != matchesList.size() - 1)
		{
			cancelAIBotProcess();
			startBotAIProcess();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		sounds.release();
		super.onDestroy();
	}

	private void initSounds()
	{
		sounds = new SoundMgr(this, 2, AudioManager.STREAM_MUSIC, 0, true);
		// Sounds are loaded only when enabled; otherwise the manager is switched off and the play
		// calls go to it unchanged.
		if (prefs.getBoolean(Const.SOUND_ENABLED, true))
		{
			sounds.load(R.raw.burn, Sounds.sndBurn);
			sounds.load(R.raw.mixing, Sounds.sndMixing);
			sounds.load(R.raw.select, Sounds.sndSelect);
			sounds.load(R.raw.winner, Sounds.sndEnd);
			sounds.load(R.raw.fail, Sounds.sndFail);
			sounds.load(R.raw.win, Sounds.sndWin);
			sounds.load(R.raw.android, Sounds.sndAndroid);
			sounds.load(R.raw.player1, Sounds.sndPlayer1);
			sounds.load(R.raw.player2, Sounds.sndPlayer2);
		}
		else
			sounds.setEnabled(false);
	}

	private int DIPToPixel(Context context, int dip)
	{
		// Converts density-independent pixels to pixels, truncating; for example, 20 dip at
		// density 2.0 gives 40 px.
		return (int) (dip * context.getResources().getDisplayMetrics().density);
	}

	public void newGame(int matchesCount, Const.LastMatchGameType gameType)
	{
		// Clear the state.
		llScrollContent.removeAllViews();
		matchesList.clear();
		playersList.clear();
		current_player = null;
		choosedCount = 0;
		burnedCount = 0;
		lastChoosedMatchIndex = -1;

		for (int i = 0; i < matchesCount; i++)
		{
			Match match = new Match();
			matchesList.add(match);

			ImageView matchImage = new ImageView(this);
			// The tag lets matchClickListener find the Match behind a clicked image.
			matchImage.setTag(match);
			matchImage.setPadding(0, DIPToPixel(this, 20), 0, 0);
			// nextInt(4) gives 0 to 3, the same range that getMatchImage maps to drawables.
			match.imageNumber = randGen.nextInt(4);

			matchImage.setImageResource(getMatchImage(match.imageNumber, false));
			matchImage.setOnClickListener(matchClickListener);
			llScrollContent.addView(matchImage);
		}

		switch (gameType)
		{
		case PLAYER_PLAYER:
			playersList.add(PlayerType.PLAYER1);
			playersList.add(PlayerType.PLAYER2);
			break;
		case PLAYER_ANDROID:
			playersList.add(PlayerType.PLAYER1);
			playersList.add(PlayerType.ANDROID);
			break;
		case ANDROID_PLAYER:
			playersList.add(PlayerType.ANDROID);
			playersList.add(PlayerType.PLAYER1);
			break;
		}
		// With current_player null, this takes the first player and plays the shuffling sound.
		nextPlayer();
	}

	/**
	 * Calculates how many matches AI should select so that the opponent is left
	 * with n*4 + 1 matches. If the count of matches is already n*4 + 1, a random
	 * count from 1 to 3 is chosen.
	 */
	public int AIChooseMatchCountForSelect(int matchCount)
	{
		int workMatchCnt = matchCount - 1;
		return workMatchCnt % 4 == 0 ? randGen.nextInt(3) + 1 : workMatchCnt % 4;
	}

	public void makeMatchChoosed(Match match, boolean choosed)
	{
		// A selected match is lifted by moving its padding from 20 dip on top to 30 dip at the
		// bottom; deselecting restores the top padding.
		View view = llScrollContent.getChildAt(matchesList.indexOf(match));
		if (!choosed)
		{
			view.setPadding(0, DIPToPixel(this, 20), 0, 0);
			choosedCount--;
		}
		else
		{
			view.setPadding(0, 0, 0, DIPToPixel(this, 30));
			choosedCount++;
			// Updated only on selection, so the AI continues searching from the last match it
			// picked.
			lastChoosedMatchIndex = matchesList.indexOf(match);
		}
		match.isChoosed = choosed;
		llScrollContent.invalidate();
		sounds.play(Sounds.sndSelect, -1, 1, 0, 1);
	}

	public void burn()
	{
		// Each selected, unburned match is marked burned and drawn burned; it stays selected,
		// which is how later scans tell it apart from the one left over.
		for (int i = 0; i < matchesList.size(); i++)
		{
			Match match = matchesList.get(i);
			if (!match.isBurned && match.isChoosed)
			{
				match.isBurned = true;
				((ImageView) llScrollContent.getChildAt(matchesList.indexOf(match)))
				    .setImageResource(getMatchImage(match.imageNumber, true));
				btnBurn.setVisibility(View.INVISIBLE);
				llScrollContent.invalidate();
				burnedCount++;
			}
		}
		// Every selection has just been burned, so the count restarts at zero for the next player.
		choosedCount = 0;
		btnBurn.setAnimation(null);
		btnBurn.setVisibility(View.INVISIBLE);
		sounds.play(Sounds.sndBurn, -1, 1, 0, 1);
		nextPlayer();
	}

	public void nextPlayer()
	{
		if (current_player == null)
		{
			current_player = playersList.get(0);
			sounds.play(Sounds.sndMixing, -1, 1, 0, 1);
		}
		else
		{
			// Moves to the next entry of playersList, wrapping to the first after the last.
			int currPlayerIndex = playersList.indexOf(current_player);
			if (currPlayerIndex < playersList.size() - 1)
				current_player = playersList.get(currPlayerIndex + 1);
			else
				current_player = playersList.get(0);
		}

		handler.postDelayed(sayPlayerName, 1000);
		tvStep.setText(getPlayerName(current_player));
		tvChoosedNumber.setText(Integer.toString(burnedCount) + "/" + matchesList.size());

		// The player who has just received the turn faces the last match, and the game ends for
		// them.
		if (matchesList.size() - burnedCount == 1) // Game is over.
			makeGameOver();
		else if (current_player == PlayerType.ANDROID)
			startBotAIProcess();
	}

	public void makeGameOver()
	{
		// Move the viewport to the remaining match.
		for (int i = 0; i < matchesList.size(); i++)
		{
			// Burned matches keep isChoosed set, so the first match not marked selected is the one
			// still standing.
			if (!matchesList.get(i).isChoosed)
			{
				Rect matchRect = new Rect();
				llScrollContent.getChildAt(i).getHitRect(matchRect);
				scrView.requestChildRectangleOnScreen(llScrollContent, matchRect, false);
				break;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.game_over);
		String msg = getString(R.string.game_over_msg);
		// The player who must take the last match is named in the message.
		msg = msg.replace("%s", getString(getPlayerName(current_player)));
		builder.setMessage(msg);
		builder.setNegativeButton(getString(R.string.btnNewGame), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});

		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		builder.show();

		// The Android getting the last match plays the win sound; a human getting it plays the
		// fail sound against the Android and the end sound in a two-player game.
		if (current_player.equals(PlayerType.ANDROID))
			sounds.play(Sounds.sndWin, -1, 1, 0, 1);
		else if (getGameType() != Const.LastMatchGameType.PLAYER_PLAYER)
			sounds.play(Sounds.sndFail, -1, 1, 0, 1);
		else
			sounds.play(Sounds.sndEnd, -1, 1, 0, 1);
	}

	public void startBotAIProcess()
	{
		// Leaves the opponent 4n+1 matches where possible: with 7 left, (7-1)%4 = 2 matches are
		// selected, leaving 5.
		remainingMatchCountForAIChoosing = AIChooseMatchCountForSelect(matchesList.size() - burnedCount);
		handler.postDelayed(chooseMatchRunnable, 2000);
	}

	public void cancelAIBotProcess()
	{
		// All three steps of the AI chain are removed, whichever one is pending.
		handler.removeCallbacks(chooseMatchRunnable);
		handler.removeCallbacks(clickOnMatchRunnable);
		handler.removeCallbacks(burnAIMatchesRunnable);

		// Reset the selections.
		for (int i = 0; i < matchesList.size(); i++)
		{
			Match match = matchesList.get(i);
			// Only unburned selections are undone, since burned matches stay marked selected.
			if (match.isChoosed && !match.isBurned)
			{
				match.isChoosed = false;
				llScrollContent.getChildAt(i).setPadding(0, DIPToPixel(this, 20), 0, 0);
				choosedCount--;
			}
		}
	}

	/**
	 * Returns a string resource id, and 0 for no match.
	 */
	public int getPlayerName(PlayerType player)
	{
		int which = 0;
		switch (player)
		{
		case PLAYER1:
			which = R.string.PLAYER1;
			break;
		case PLAYER2:
			which = R.string.PLAYER2;
			break;
		case ANDROID:
			which = R.string.ANDROID;
			break;
		}
		return which;
	}

	public int getMatchImage(int number, boolean isBurned)
	{
		// Numbers outside 0 to 3 give 0.
		int id = 0;
		switch (number)
		{
		case 0:
			id = !isBurned ? R.drawable.match1 : R.drawable.match1_burned;
			break;
		case 1:
			id = !isBurned ? R.drawable.match2 : R.drawable.match2_burned;
			break;
		case 2:
			id = !isBurned ? R.drawable.match3 : R.drawable.match3_burned;
			break;
		case 3:
			id = !isBurned ? R.drawable.match4 : R.drawable.match4_burned;
			break;
		}
		return id;
	}

	public void startWaveAnimation(View view)
	{
		// The view fades between 30% and full opacity over one second each way, forever, until
		// setAnimation(null) clears it.
		Animation animation = new AlphaAnimation(0.3F, 1.0F);
		animation.setDuration(1000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		view.startAnimation(animation);
	}

	private void saveGameState()
	{
		boolean gameEnded = false;

		SharedPreferences shp = getSharedPreferences(Const.PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = shp.edit();

		// No burn yet, or one match left, is saved as "over", so the next onCreate deals a fresh
		// game; for example, 9 burned of 10 counts as over.
		if (burnedCount == 0 || burnedCount == matchesList.size() - 1) // Game
		                                                               // was
		                                                               // just
		                                                               // started
		                                                               // or
		                                                               // was
		                                                               // over.
		{
			gameEnded = true;
		}
		editor.putBoolean(PREFS_IS_GAME_OVER, gameEnded);

		// Save the game state including the matches and the game variables.
		if (!gameEnded)
		{
			try
			{
				FileOutputStream stateFile = this.openFileOutput(STATE_FILE, Context.MODE_PRIVATE);
				ObjectOutputStream stateObjectStream = new ObjectOutputStream(stateFile);
				stateObjectStream.writeObject(matchesList);
				stateObjectStream.writeObject(playersList);
				stateObjectStream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// The enum ordinal is stored; loadGameState maps it back with values().
			editor.putInt(PREFS_CURRENT_PLAYER, current_player.ordinal());
			editor.putInt(PREFS_COOSED_COUNT, choosedCount);
			editor.putInt(PREFS_BURNED_COUNT, burnedCount);
			editor.putInt(PREFS_LAST_CHOOSED, lastChoosedMatchIndex);
		}
		// commit writes synchronously before onStop returns.
		editor.commit();
	}

	private void loadGameState()
	{
		SharedPreferences shp = getSharedPreferences(Const.PREFS_NAME, MODE_PRIVATE);

		// Restore the state.
		try
		{
			FileInputStream stateFile = this.openFileInput(STATE_FILE);
			ObjectInputStream stateObjectStream = new ObjectInputStream(stateFile);
			// A failed read leaves both lists empty, and an empty row is drawn.
			matchesList = (ArrayList<Match>) stateObjectStream.readObject();
			playersList = (ArrayList<PlayerType>) stateObjectStream.readObject();
		}
		catch (Exception e)
		{
			matchesList = new ArrayList<Match>();
			playersList = new ArrayList<PlayerType>();
			e.printStackTrace();
		}

		// Restore the game variables.
		current_player = PlayerType.values()[shp.getInt(PREFS_CURRENT_PLAYER, 0)];
		choosedCount = shp.getInt(PREFS_COOSED_COUNT, 0);
		burnedCount = shp.getInt(PREFS_BURNED_COUNT, 0);
		lastChoosedMatchIndex = shp.getInt(PREFS_LAST_CHOOSED, 0);

		// Add the matches to the layout.
		for (int i = 0; i < matchesList.size(); i++)
		{
			Match match = matchesList.get(i);
			ImageView imgMatch = new ImageView(this);
			imgMatch.setTag(match);
			if (match.isChoosed)
				imgMatch.setPadding(0, 0, 0, DIPToPixel(this, 20));
			else
				imgMatch.setPadding(0, DIPToPixel(this, 20), 0, 0);

			imgMatch.setImageResource(getMatchImage(match.imageNumber, match.isBurned));
			imgMatch.setOnClickListener(matchClickListener);
			llScrollContent.addView(imgMatch);
		}

		// Only the display and the announcement are restored; onResume, which runs after onCreate,
		// restarts an Android turn.
		handler.postDelayed(sayPlayerName, 1000);
		tvStep.setText(getPlayerName(current_player));
		tvChoosedNumber.setText(Integer.toString(burnedCount) + "/" + matchesList.size());
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	/**
	 * Created during construction, so it posts to the thread that creates the activity.
	 */
	public Handler handler = new Handler();

	Runnable chooseMatchRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// The AI's first selection of a game takes the leftmost match.
			if (lastChoosedMatchIndex == -1)
				lastChoosedMatchIndex = 0;
			else
			{
				// The search direction from the last selected match is chosen at random, and it is
				// flipped when that side has no free match.
				boolean chooseRight = randGen.nextBoolean();
				boolean foundUnChoosedMatch = false;
				while (true)
				{
					if (chooseRight) // Choose the match in the right.
					{
						for (int i = lastChoosedMatchIndex + 1; i < matchesList.size(); i++)
						{
							if (!matchesList.get(i).isChoosed && !matchesList.get(i).isBurned)
							{
								foundUnChoosedMatch = true;
								lastChoosedMatchIndex = i;
								break;
							}
						}
					}
					else
					{
						// Choose the match in the left.
						for (int i = lastChoosedMatchIndex - 1; i > -1; i--)
						{
							if (!matchesList.get(i).isChoosed && !matchesList.get(i).isBurned)
							{
								lastChoosedMatchIndex = i;
								break;
							}
						}
					}

					if (foundUnChoosedMatch)
						break;
					else
					{
						if (!chooseRight)
							chooseRight = true;
						else
							chooseRight = false;
					}
				}
			}

			// Move the viewport to the selected match.
			Rect matchRect = new Rect();
			// Scrolls the row so the match about to be selected is visible.
			llScrollContent.getChildAt(lastChoosedMatchIndex).getHitRect(matchRect);
			scrView.requestChildRectangleOnScreen(llScrollContent, matchRect, false);

			remainingMatchCountForAIChoosing--;
			handler.postDelayed(clickOnMatchRunnable, 500);
		}
	};

	Runnable clickOnMatchRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Match match = matchesList.get(lastChoosedMatchIndex);
			makeMatchChoosed(match, true);
			// Further selections follow after 500 ms; once the count is reached, the burn follows
			// after one second.
			if (remainingMatchCountForAIChoosing > 0)
				handler.postDelayed(chooseMatchRunnable, 500);
			else
				handler.postDelayed(burnAIMatchesRunnable, 1000);
		}
	};

	Runnable burnAIMatchesRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			burn();
		}
	};

	Runnable sayPlayerName = new Runnable()
	{
		@Override
		public void run()
		{
			switch (current_player)
			{
			case PLAYER1:
				sounds.play(Sounds.sndPlayer1, -1, 1, 0, 1);
				break;
			case PLAYER2:
				sounds.play(Sounds.sndPlayer2, -1, 1, 0, 1);
				break;
			// Any player other than the two humans is the Android.
			default: // android
				sounds.play(Sounds.sndAndroid, -1, 1, 0, 1);
				break;
			}
		}
	};
}
