/*
 * Hosts one level session in a full-screen activity whose mode comes from the GAME_STATE intent
 * extra: playing, testing, editing, previewing, a custom level, or the tutorial. onCreate builds
 * the views for that mode and places one of them in drawer_frame. The editor, the game and the
 * previewer are then swapped in and out as menu items and result buttons change the gameState
 * field. The level data lives in the shared BombsweeperManager reached through
 * BombsweeperResources; this activity registers itself there and clears that reference in
 * doFinalize. Win and loss callbacks redraw the game view, and displayResult fills result_layout
 * with the outcome and the follow-up buttons.
 */
package com.tordavik.bombcatcher.ihm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcher.core.BombsweeperManager;
import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.object.GameConfig;
import com.tordavik.bombcatcher.object.Level;
import com.tordavik.bombcatcher.tools.ExceptionManager;
import com.tordavik.bombcatcher.tools.GameAlertDialog;
import com.tordavik.bombcatcher.tools.LoadingDialog;
import com.tordavik.bombcatcher.tools.MyHandlerCallback;
import com.tordavik.bombcatcher.tools.ScoreView;
import com.tordavik.bombcatcher.tools.WarningToast;
import com.tordavik.bombcatcherlite.Main;
import com.tordavik.bombcatcherlite.R;

/**
 * Acts as the GameActivity callback target for the game views. It also dispatches on gameState,
 * because only the views built in onCreate for that mode exist: in tutorial mode the game, editor
 * and previewer fields stay null.
 */
public class BombsweeperIHM extends Activity implements GameActivity
{
	/*****************************************************************************
	 * 
	 *									Constants
	 * 																	
	 *****************************************************************************/
	public static final int RESULT_PADDING = 5;
	/**
	 * The score panel is this fraction of the display width.
	 */
	public static final double SCORE_WIDTH_RATIO = 0.5;
	/**
	 * The score panel height is this fraction of the panel width, so the panel is three times as
	 * wide as it is tall.
	 */
	public static final double SCORE_HEIGHT_RATIO = 0.3333333333333333;
	/**
	 * This view id lets RateLevelClickListener find the rating bar again through findViewById
	 * after displayResult created it.
	 */
	private static final int RATING_BAR_ID = 10;
	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	private static final String LOG_TAG = "BombsweeperIHM";
	
	/*****************************************************************************
	 * 
	 *									Variables
	 * 																	
	 *****************************************************************************/
	protected GameAlertDialog gameAlertDialog = null;
	/**
	 * This handler is recreated on demand in askForUpdateActivity if it is null.
	 */
	protected MyHandlerCallback handlerCallback = null;
	protected LoadingDialog loadingDialog = null;
	/**
	 * The game and the tutorial are exclusive: onCreate builds the tutorial in tutorial state and
	 * the other three views in every other state.
	 */
	private BombsweeperGame bombsweeperGame;
	private BombsweeperTutorial bombsweeperTutorial;
	private WarningToast warningToast = null;
	private BombsweeperMapEditor bombsweeperMapEditor;

	private BombSweeperGamePreviewer bombSweeperGamePreviewer;

	/**
	 * The ad view stays null when no ad is created, and the lifecycle methods check for that
	 * before forwarding to it.
	 */
	private AdView adView;
	
	//Game states: 0 playing, 2 testing, 3 creating, 4 level choice preview, 5 scenario level, 6 tutorial
	private int gameState;
	
	/**
	 * This flag becomes true only when onCreate reaches the end of its successful path.
	 */
	private boolean isInitialized;
	
	/*****************************************************************************
	 * 
	 *							Intialization methods
	 * 																	
	 *****************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Any failure during setup is recorded, shown as a generic error toast, and ends the
		// activity through doBack.
		try {
			super.onCreate(savedInstanceState);

			//Define the Bombsweeper IHM
			BombsweeperResources.getBombsweeperResources().bombsweeperIHM = this;
			
			gameAlertDialog = new GameAlertDialog(this);
			warningToast = new WarningToast(this);
			loadingDialog = new LoadingDialog(this);
			
			// Without a launching intent, gameState keeps its default field value.
			handlerCallback = new MyHandlerCallback(this);
			
			//Retrieve args
			Intent intent = this.getIntent();
			if(intent != null)
				gameState = intent.getIntExtra(Constants.GAME_STATE, Constants.RUNNING_STATE);

			//Initialize the layout
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The title removal and full-screen flag are set before setContentView, because the
			// window features must be requested before content is added.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			setContentView(R.layout.bombsweeper);
			
			//Set the bombsweeper game
			if(gameState == Constants.TUTORIAL_STATE)
			{
				bombsweeperTutorial = new BombsweeperTutorial(getApplicationContext(), this);
				bombsweeperTutorial.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				GameConfig gameConfig = BombsweeperResources.getBombsweeperResources().getGameConfig();
				// Opening the tutorial marks it done and persists the config, but only on the
				// first visit, which avoids a redundant save.
				if(!gameConfig.isTutorialDone())
				{
					gameConfig.setTutorialDone(true);
					BombsweeperResources.getBombsweeperResources().saveGameConfig();
				}
			}
			else
			{
				// These views are only created here; they are attached to drawer_frame later,
				// according to the state.
				bombsweeperGame = new BombsweeperGame(getApplicationContext(), this);
				bombsweeperGame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				
				//Set the map editor
				bombsweeperMapEditor = new BombsweeperMapEditor(getApplicationContext(), this);
				bombsweeperMapEditor.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				
				//Set the game previewer
				bombSweeperGamePreviewer = new BombSweeperGamePreviewer(getApplicationContext(), this);
				bombSweeperGamePreviewer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			
			// drawer_frame holds the active play surface, front_frame holds the preview overlay,
			// and result_layout holds the outcome panel.
			FrameLayout drawer_frame = (FrameLayout) findViewById(R.id.drawer_frame);
			
			//Go back if there is no current level
			if(BombsweeperResources.getBombsweeperResources().bombsweeperManager.getCurrentLevel() == null)
				doBack();
			else
			{
				//Set the graphical module
				if(gameState == Constants.EDITING_STATE)
				{
					//Add the map editor to the layout
					drawer_frame.addView(bombsweeperMapEditor);
				}
				else if(gameState == Constants.PREVIEW_STATE)
				{
					//Add the game previewer to the layout
					drawer_frame.addView(bombSweeperGamePreviewer);
					// The preview mode adds the level name and the navigation buttons over the
					// previewer.
					refreshPreviewGraphic();
				}
				else if(gameState == Constants.RUNNING_STATE)
				{
					startLevel();
				}
				else if(gameState == Constants.PLAYING_CUSTOM_STATE)
				{
					// startLevel switches any state other than editing or testing to
					// RUNNING_STATE, so the custom state is restored right after it.
					startLevel();
					gameState = Constants.PLAYING_CUSTOM_STATE;
				}
				else if(gameState == Constants.TUTORIAL_STATE)
				{
					//Add the tutorial to the layout
					drawer_frame.addView(bombsweeperTutorial);
					// The tutorial starts its level through startLevelWithoutRandom instead of
					// startLevel.
					BombsweeperResources.getBombsweeperResources().bombsweeperManager.startLevelWithoutRandom();
				}
				//Case the game state is unknown
				else
				{
					// An unknown state leaves the activity before the ads are set up or the
					// activity is marked initialized.
					doBack();
					return;
				}

				// Ads are only created when the running application package differs from this
				// string.
				if(!Main.APPLICATION_PACKAGE.equals("com.tordavik.bombcatcher"))
				{
					//Initialize the ads
					int adframeId = getResources().getIdentifier("adframe","id", getPackageName());
					// getIdentifier returns 0 when the layout has no adframe id, so the check
					// below skips the ad setup in that case.
					Log.d(LOG_TAG, "onCreate R.id.adframe=" + adframeId);
					if(adframeId > 0)
					{
						FrameLayout adframe = (FrameLayout) findViewById(adframeId);
						// Create an ad.
						adView = new AdView(this);
						adView.setAdUnitId(AD_UNIT_ID);
						adView.setAdSize(AdSize.BANNER);
						adView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
						adView.setVisibility(View.VISIBLE);
		
						// Create an ad request.
						AdRequest adRequest = new AdRequest.Builder().build();
		
						// Start loading the ad.
						adView.loadAd(adRequest);
		
						//Add the adview to the adframe
						adframe.addView(adView);
					}
				}

				// This line is reached only after a known state has been set up, which is what
				// isInitialized reports.
				isInitialized = true;
			}
		} catch (Exception e) {
			// This block also catches the failures of doBack and startLevel called above.
			ExceptionManager.getExceptionManager().addException(e);
			getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
			doBack();
		}
	}

	/**
	 * Method to refresh the level preview display (name, buttons, etc)
	 */
	private void refreshPreviewGraphic()
	{
		// Rebuilds front_frame from scratch each time, so calling it again after the level changes
		// replaces the old name and buttons instead of stacking new ones.
		FrameLayout front_frame = (FrameLayout) findViewById(R.id.front_frame);
		front_frame.removeAllViews();
		
		TextView levelTextView = new TextView(getApplicationContext());
		levelTextView.setTextColor(Color.WHITE);
		levelTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		levelTextView.setTextSize(24);
		// This assumes a current level exists. onCreate only calls it after that check, and the
		// preview listeners call it after moving to a neighbouring level.
		levelTextView.setText(BombsweeperResources.getBombsweeperResources().bombsweeperManager.getCurrentLevel().getLevelName());
		front_frame.addView(levelTextView);
		
		FrameLayout buttonLayout = new FrameLayout(this);
		// The bottom-aligned row puts the previous button at its left edge and the next button at
		// its right edge.
		buttonLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		
		ImageButton previousButton = new ImageButton(this);
		previousButton.setImageResource(R.drawable.previous_button);
		previousButton.setBackgroundColor(Color.TRANSPARENT);
		previousButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT));
		previousButton.setOnClickListener(new PreviousPreviewLevelClickListener());
		
		buttonLayout.addView(previousButton);
		
		ImageButton nextButton = new ImageButton(this);
		nextButton.setImageResource(R.drawable.next_button);
		nextButton.setBackgroundColor(Color.TRANSPARENT);
		nextButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
		nextButton.setOnClickListener(new NextPreviewLevelClickListener());
		buttonLayout.addView(nextButton);
		
		front_frame.addView(buttonLayout);
	}

	/**
	 * Clears the preview overlay so the level name and buttons do not stay on top of the game
	 * view.
	 */
	private void removePreviewGraphic()
	{
		FrameLayout front_frame = (FrameLayout) findViewById(R.id.front_frame);
		front_frame.removeAllViews();
	}

	/**
	 * Releases the shared game state when this session ends: it finalizes the manager if one
	 * exists, frees the shared bitmaps, and removes this activity from BombsweeperResources so
	 * nothing keeps pointing to it.
	 */
	@Override
	public void doFinalize()
	{
		if(BombsweeperResources.getBombsweeperResources().bombsweeperManager != null)
			BombsweeperResources.getBombsweeperResources().bombsweeperManager.doFinalize();
		BombsweeperGraphic.freeBitmaps();
		
		//Remove the reference from the Bombsweeper Resources manager
		BombsweeperResources.getBombsweeperResources().bombsweeperIHM = null;
	}


	@Override
	protected void onResume() {
	  // The ad is resumed after the activity resumes, paused before the activity pauses, and
	  // destroyed before the activity is destroyed.
	  super.onResume();
	  if(adView != null)
		  adView.resume();
	}

	@Override
	protected void onPause() {
	  if(adView != null)
		  adView.pause();
	  super.onPause();
	}

	/** Called before the activity is destroyed. */
	@Override
	protected void onDestroy() {
	  if(adView != null)
		  adView.destroy();
	  super.onDestroy();
	}

	/**
	 * This is the single exit path used by the back key, the menu, the listeners and the error
	 * handlers.
	 */
	@Override
	public void doBack()
	{
		try {
			// When the editor is open, its level is handed to the manager through addLevel before
			// leaving, so leaving the editor saves the edits.
			if(gameState == Constants.EDITING_STATE)
			{
				//Save the level
				BombsweeperResources.getBombsweeperResources().bombsweeperManager.addLevel(bombsweeperMapEditor.getLevel());
			}

			doFinalize();
			finish();
		} catch (Exception e) {
			// Even if saving or finalizing throws, the activity still finishes, but doFinalize is
			// skipped in that case.
			ExceptionManager.getExceptionManager().addException(e);
			getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		doBack();
	}

	/**
	 * Returns true with no items; the items are chosen in onPrepareOptionsMenu according to the
	 * current state.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is prepared each time it is shown, and gameState can change between showings,
		// so the old items are cleared before inflating the set for the current state.
		menu.clear();

		MenuInflater inflater = getMenuInflater();
		// The preview state and unknown states fall through and leave the menu empty.
		if(gameState == Constants.TESTING_STATE)
			inflater.inflate(R.menu.testing_menu, menu);
		else if(gameState == Constants.RUNNING_STATE)
			inflater.inflate(R.menu.playing_menu, menu);
		else if(gameState == Constants.EDITING_STATE)
			inflater.inflate(R.menu.edit_menu, menu);
		else if(gameState == Constants.PLAYING_CUSTOM_STATE)
			;//No menu for scenario levels
		else if(gameState == Constants.TUTORIAL_STATE)
			inflater.inflate(R.menu.tutorial_menu, menu);

		return true;
	}

	/**
	 * Each action runs inside a try block, so a failing action is recorded, reported with a toast,
	 * and leaves the activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try {
			switch (item.getItemId()) {
				case R.id.config_game:
					Intent intent = new Intent(this, LevelConfigIHM.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				// Test saves the edited level first. startLevel then runs while gameState is still
				// editing, so the level starts without a new random sequence, and only after that
				// does the state switch to testing.
				case R.id.test_game:
					BombsweeperResources.getBombsweeperResources().bombsweeperManager.addLevel(bombsweeperMapEditor.getLevel());
					// The test plays the level returned by duplicateLevel() rather than the
					// editor's own level object.
					startLevel(bombsweeperMapEditor.getLevel().duplicateLevel());
					gameState = Constants.TESTING_STATE;
					break;
				case R.id.back:
					doBack();
					break;
				case R.id.restart:
					restartLevel();
					break;
				// Edit makes the editor's level current again and puts the editor back in place of
				// the game view.
				case R.id.edit_game:
					BombsweeperResources.getBombsweeperResources().bombsweeperManager.setCurrentLevel(bombsweeperMapEditor.getLevel());
					FrameLayout drawer_frame = (FrameLayout) findViewById(R.id.drawer_frame);
					drawer_frame.removeAllViews();
					drawer_frame.addView(bombsweeperMapEditor);
					gameState = Constants.EDITING_STATE;
					break;
				case R.id.replay_tutorial:
					restartLevel();
					break;
				// Play closes this activity through doBack and then opens the scenario world pages
				// in preview mode.
				case R.id.play_game:
					doBack();
					startGame();
					break;
			}
		} catch (Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
			doBack();
		}
		
		return true;
	}
	
	/**
	 * Marks the current level as changed and asks the editor to redraw.
	 */
	public void refreshEditor()
	{
		BombsweeperResources.getBombsweeperResources().bombsweeperManager.getCurrentLevel().setUpdated(true);
		bombsweeperMapEditor.invalidate();
	}

	public void startGame()
	{
		// The scenario level list is prepared before ScenarioWorldPages starts, and the new
		// activity receives PREVIEW_STATE as its mode.
		BombsweeperResources.getBombsweeperResources().bombsweeperManager.initScenarioLevelInfoList();
		
		Intent intent = new Intent(this, ScenarioWorldPages.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Constants.GAME_STATE, Constants.PREVIEW_STATE);
		startActivity(intent);
	}

	/**
	 * Replaces whatever drawer_frame holds with the game view and starts the current level. It
	 * needs bombsweeperGame, which exists in every state except the tutorial.
	 */
	public void startLevel()
	{
		removePreviewGraphic();
		FrameLayout drawer_frame = (FrameLayout) findViewById(R.id.drawer_frame);
		drawer_frame.removeAllViews();
		drawer_frame.addView(bombsweeperGame);
		
		//Reset the shown result if displayed
		bombsweeperGame.setCurrentStateAndRefresh(Constants.PLAYING_STATE);
		// Editing and testing keep their state and reuse the level without a new random sequence.
		// Every other state becomes RUNNING_STATE and gets a fresh start; callers that need
		// another state must set it again afterwards.
		if(gameState == Constants.EDITING_STATE || gameState == Constants.TESTING_STATE)
		{
			//Test the level without a new random sequence
			BombsweeperResources.getBombsweeperResources().bombsweeperManager.startLevelWithoutRandom();
		}
		else
		{
			gameState = Constants.RUNNING_STATE;
			//Start a new level
			BombsweeperResources.getBombsweeperResources().bombsweeperManager.startLevel();
		}
	}

	/**
	 * Makes the given level current before starting it; gameState follows the same rules as
	 * startLevel().
	 */
	public void startLevel(Level level)
	{
		//Set the current level
		BombsweeperResources.getBombsweeperResources().bombsweeperManager.setCurrentLevel(level);

		startLevel();
	}

	/**
	 * Restarts according to the mode. Running and custom play restart the same level in the
	 * manager. Testing replays a new duplicateLevel() result from the editor. The tutorial reloads
	 * its level list.
	 */
	public void restartLevel()
	{
		if(gameState == Constants.RUNNING_STATE)
		{
			BombsweeperResources.getBombsweeperResources().bombsweeperManager.restartLevel();
			bombsweeperGame.setCurrentState(Constants.PLAYING_STATE);
			// postInvalidate schedules the redraw, and unlike invalidate it may also be called off
			// the UI thread.
			bombsweeperGame.postInvalidate();
		}
		else if(gameState == Constants.TESTING_STATE)
		{
			// This goes through startLevel, which leaves the testing state untouched; the
			// assignment just below keeps the state at testing.
			startLevel(bombsweeperMapEditor.getLevel().duplicateLevel());
			gameState = Constants.TESTING_STATE;
			bombsweeperGame.postInvalidate();
		}
		else if(gameState == Constants.PLAYING_CUSTOM_STATE)
		{
			BombsweeperResources.getBombsweeperResources().bombsweeperManager.restartLevel();
			bombsweeperGame.setCurrentState(Constants.PLAYING_STATE);
			gameState = Constants.PLAYING_CUSTOM_STATE;
			bombsweeperGame.postInvalidate();
		}
		else if(gameState == Constants.TUTORIAL_STATE)
		{
			BombsweeperResources.getBombsweeperResources().bombsweeperManager.initTutorialLevelInfoList();
			BombsweeperResources.getBombsweeperResources().bombsweeperManager.startLevelWithoutRandom();
			bombsweeperTutorial.setCurrentState(Constants.PLAYING_STATE);
			bombsweeperTutorial.postInvalidate();
		}
	}
	
	/**
	 * Switches the view for the current mode into the winning state and redraws it. States without
	 * a play view, such as editing or preview, are ignored.
	 */
	public void levelWon()
	{
		if(gameState == Constants.TESTING_STATE || gameState == Constants.RUNNING_STATE || gameState == Constants.PLAYING_CUSTOM_STATE)
		{
			bombsweeperGame.setCurrentState(Constants.WINNING_STATE);
			bombsweeperGame.postInvalidate();
		}
		else if(gameState == Constants.TUTORIAL_STATE)
		{
			bombsweeperTutorial.setCurrentState(Constants.WINNING_STATE);
			bombsweeperTutorial.postInvalidate();
		}
	}
	
	/**
	 * Only the three play modes show a loss; in the tutorial a loss changes nothing.
	 */
	public void levelLost()
	{
		if(gameState == Constants.TESTING_STATE || gameState == Constants.RUNNING_STATE || gameState == Constants.PLAYING_CUSTOM_STATE)
		{
			bombsweeperGame.setCurrentState(Constants.LOSING_STATE);
			bombsweeperGame.postInvalidate();			
		}
	}
	
	/**
	 * Redraws the game view so the timer shown on it advances; this only happens in the three play
	 * modes.
	 */
	public void updateTimer()
	{
		if(gameState == Constants.TESTING_STATE || gameState == Constants.RUNNING_STATE || gameState == Constants.PLAYING_CUSTOM_STATE)
			bombsweeperGame.postInvalidate();
	}
	
	/**
	 * Method to display the result.
	 * @param state the result state (2 won, 4 lost)
	 */
	@SuppressWarnings("deprecation")
	public void displayResult(int state)
	{
		// Rebuilds result_layout from scratch: a bubble container holding a message, an optional
		// score, times, and a row of buttons chosen by the mode and the outcome.
		Log.i(LOG_TAG, "displayResult()");
		// The display width is only used to size the score panel.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		LinearLayout result_layout = (LinearLayout) findViewById(R.id.result_layout);
		result_layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		result_layout.removeAllViews();
		
		LinearLayout container_layout = new LinearLayout(getApplicationContext());
		container_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		container_layout.setOrientation(LinearLayout.VERTICAL);
		container_layout.setBackgroundResource(R.drawable.bubble_bkg);
		container_layout.setPadding(RESULT_PADDING, RESULT_PADDING, RESULT_PADDING, RESULT_PADDING);
		result_layout.addView(container_layout);
		
		// The tutorial ignores the state argument and always offers Replay and Play.
		if(gameState == Constants.TUTORIAL_STATE)
		{
			TextView resultTextView = new TextView(getApplicationContext());
			resultTextView.setTextColor(Color.RED);
			resultTextView.setGravity(Gravity.CENTER);
			resultTextView.setTextSize(18);
			resultTextView.setText(getResources().getText(R.string.tutorial_over));
			
			TextView spaceTextView = new TextView(getApplicationContext());
			spaceTextView.setText(" ");
			
			container_layout.addView(resultTextView);
			container_layout.addView(spaceTextView);
			
			//Display replay
			LinearLayout button_layout = new LinearLayout(getApplicationContext());
			button_layout.setOrientation(LinearLayout.HORIZONTAL);
			button_layout.setGravity(Gravity.CENTER);
			
			FrameLayout replayLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.dialog_button, null);
			Button replay_button = (Button) replayLayout.findViewById(R.id.button);
			replay_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.SMALL_TEXT_SIZE);
			replay_button.setText(R.string.menu_replay);
			replay_button.setOnClickListener(new RestartClickListener());
			
			button_layout.addView(replayLayout);
			
			//Display button to go to the game
			FrameLayout deleteLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.dialog_button, null);
			Button start_button = (Button) deleteLayout.findViewById(R.id.button);
			start_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.SMALL_TEXT_SIZE);
			start_button.setText(R.string.menu_play);
			start_button.setOnClickListener(new StartGameClickListener());
			button_layout.addView(deleteLayout);
			
			container_layout.addView(button_layout);
		}
		else
		{
			TextView resultTextView = new TextView(getApplicationContext());
			resultTextView.setTextColor(Color.RED);
			resultTextView.setGravity(Gravity.CENTER);
			resultTextView.setTextSize(18);
			// If state is neither the lost nor the won value, the message stays empty and no
			// buttons are added.
			if(state == Constants.LOST_STATE)
				resultTextView.setText(getResources().getText(R.string.level_lost));
			else if(state == Constants.WON_STATE)
				resultTextView.setText(getResources().getText(R.string.level_won));
			container_layout.addView(resultTextView);
	
			//Display buttons
			LinearLayout button_layout = new LinearLayout(getApplicationContext());
			button_layout.setOrientation(LinearLayout.HORIZONTAL);
			button_layout.setGravity(Gravity.CENTER);
			button_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	
			Level currentLevel = BombsweeperResources.getBombsweeperResources().bombsweeperManager.getCurrentLevel();
			// During testing, or when the level has no positive best move count, a blank line
			// takes the place of the score panel.
			if(gameState == Constants.TESTING_STATE  || currentLevel.getBestNbMvt() <= 0)
			{
				//Display an empty space
				TextView spaceTextView = new TextView(getApplicationContext());
				spaceTextView.setText(" ");
				container_layout.addView(spaceTextView);
			}
			else
			{
				ScoreView scoreView = new ScoreView(this, currentLevel.getScore(), Constants.MAX_NB_STARS);
	
				// For example, a display 720 px wide gives a panel of 0.5*720 = 360 px by 360/3 =
				// 120 px.
				int layoutWidth = (int) (SCORE_WIDTH_RATIO*display.getWidth());
				int layoutHeight = (int) (SCORE_HEIGHT_RATIO*layoutWidth);
				scoreView.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth, layoutHeight));
				container_layout.addView(scoreView);
			}
			
			if(state == Constants.LOST_STATE)
			{
				// In testing, a lost level offers a way back to the editor next to Retry.
				if(gameState == Constants.TESTING_STATE)
				{
					//Display edit
					FrameLayout editLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.dialog_button, null);
					Button edit_button = (Button) editLayout.findViewById(R.id.button);
					edit_button.setText(R.string.edit_level);
					edit_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.SMALL_TEXT_SIZE);
					edit_button.setOnClickListener(new EditLevelClickListener());
					button_layout.addView(editLayout);
				}
				
				//Display retry
				FrameLayout restartLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.dialog_button, null);
				Button restart_button = (Button) restartLayout.findViewById(R.id.button);
				restart_button.setText(R.string.retry_level);
				restart_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.SMALL_TEXT_SIZE);
				restart_button.setOnClickListener(new RestartClickListener());
				button_layout.addView(restartLayout);
			}
			else if(state == Constants.WON_STATE)
			{
				// Times are kept in milliseconds, so 12345 is shown as "12.345s".
				TextView currentTimeTextView = createTextView(getResources().getText(R.string.level_current_time)+" "+(currentLevel.getCurrentTime()/1000.0)+"s ", Color.BLACK);
				TextView bestTimeTextView = createTextView(getResources().getText(R.string.level_best_time)+" "+(currentLevel.getBestTime()/1000.0)+"s ", Color.BLACK);
	
				container_layout.addView(currentTimeTextView);
				container_layout.addView(bestTimeTextView);
	
				// The public best time is shown only when it is positive.
				if(currentLevel.getBestPublicTime() > 0)
				{
					TextView bestPublicTimeTextView = createTextView(getResources().getText(R.string.level_best_public_time)+" "+(currentLevel.getBestPublicTime()/1000.0)+"s ", Color.BLACK);
					container_layout.addView(bestPublicTimeTextView);
				}
	
				if(gameState == Constants.RUNNING_STATE)
				{
					//Display retry
					FrameLayout restartLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.dialog_button, null);
					Button restart_button = (Button) restartLayout.findViewById(R.id.button);
					restart_button.setText(R.string.retry_level);
					restart_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.SMALL_TEXT_SIZE);
					restart_button.setOnClickListener(new RestartClickListener());
					button_layout.addView(restartLayout);
	
					//Display next_level
					FrameLayout nextLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.dialog_button, null);
					Button next_button = (Button) nextLayout.findViewById(R.id.button);
					next_button.setText(R.string.next_level);
					next_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.SMALL_TEXT_SIZE);
					next_button.setOnClickListener(new NextLevelClickListener());
					button_layout.addView(nextLayout);
				}
				else if(gameState == Constants.TESTING_STATE)
				{
					// setCreatingState clears result_layout, which removes the container built
					// above, so a won test returns to the editor with only the "validated" toast.
					setCreatingState();
					getWarningToastHandler().createToast(R.string.validated, false);
				}
				else if(gameState == Constants.PLAYING_CUSTOM_STATE)
				{
					//Display retry
					FrameLayout restartLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.dialog_button, null);
					Button restart_button = (Button) restartLayout.findViewById(R.id.button);
					restart_button.setText(R.string.retry_level);
					restart_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.SMALL_TEXT_SIZE);
					restart_button.setOnClickListener(new RestartClickListener());
					button_layout.addView(restartLayout);
	
					// A note of 0 marks a level that has not been rated, so only those levels
					// offer the rating bar and the Rate button.
					if(currentLevel.getNote() == 0)
					{
						//Add a rating bar
						RatingBar ratingBar = new RatingBar(getApplicationContext());
						ratingBar.setNumStars(5);
						ratingBar.setId(RATING_BAR_ID);
						// The bar starts at 2.5 of 5 stars until the player changes it.
						ratingBar.setRating(2.5f);
						ratingBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						container_layout.addView(ratingBar);
	
						FrameLayout rateLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.dialog_button, null);
						Button rate_button = (Button) rateLayout.findViewById(R.id.button);
						rate_button.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
						rate_button.setText(R.string.rate);
						rate_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.SMALL_TEXT_SIZE);
						rate_button.setOnClickListener(new RateLevelClickListener());
						button_layout.addView(rateLayout);
					}
				}
			}
			
			// The button row goes last, under the message, score and times.
			container_layout.addView(button_layout);
		}
	}

	public TextView createTextView(String text, int color)
	{
		TextView textView = new TextView(this);
		textView.setText(text);
		textView.setTextColor(color);
		textView.setTextSize(15);
		textView.setSingleLine();
		textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		return textView;
	}
	
	/**
	 * Removes the outcome panel; the listeners call it before restarting or moving to another
	 * level.
	 */
	public void hideResult()
	{
		Log.i(LOG_TAG, "hideResult()");
		LinearLayout result_layout = (LinearLayout) findViewById(R.id.result_layout);
		
		result_layout.removeAllViews();
	}
	
	/**
	 * Leaves testing and goes back to editing: the result panel is hidden, the manager receives
	 * the editor's level through setLevel, and the editor replaces the game view.
	 */
	public void setCreatingState()
	{
		hideResult();
		//Replace the map by the created one
		BombsweeperResources.getBombsweeperResources().bombsweeperManager.setLevel(bombsweeperMapEditor.getLevel());
		FrameLayout drawer_frame = (FrameLayout) findViewById(R.id.drawer_frame);
		drawer_frame.removeAllViews();
		drawer_frame.addView(bombsweeperMapEditor);
		gameState = Constants.EDITING_STATE;
	}
	
	/**
	 * The getters below rebuild their helper if the field is null, so callers always receive an
	 * object.
	 */
	@Override
	public GameAlertDialog getGameAlertHandler() {
		//Make sure that gameAlertDialog is not null
		if(gameAlertDialog == null)
			gameAlertDialog = new GameAlertDialog(this);

		return gameAlertDialog;
	}
	
	@Override
	public WarningToast getWarningToastHandler() {
		//Make sure that warningToast is not null
		if(warningToast == null)
			warningToast = new WarningToast(this);

		return warningToast;
	}
	
	@Override
	public LoadingDialog getLoadingDialogHandler() {
		//Make sure that loadingDialog is not null
		if(loadingDialog == null)
			loadingDialog = new LoadingDialog(this);

		return loadingDialog;
	}

	/**
	 * This method is intentionally empty; the activity needs no refresh when the handler asks for
	 * one.
	 */
	@Override
	public void updateActivity()
	{
	}
	
	/**
	 * Rebuilds the handler if needed, then passes the request to MyHandlerCallback.updateActivity
	 * instead of refreshing directly.
	 */
	@Override
	public void askForUpdateActivity()
	{
		//Make sure that handlerCallback is not null
		if(handlerCallback == null)
			handlerCallback = new MyHandlerCallback(this);

		//Update the activity
		handlerCallback.updateActivity();
	}
	
	/*****************************************************************************
	 * 
	 *									Listeners
	 * 																	
	 *****************************************************************************/
	public class NextPreviewLevelClickListener implements View.OnClickListener
	{
		/**
		 * Moves the manager to the next level and then rebuilds the overlay and the previewer, so
		 * the name and the map both match the new current level.
		 */
		@Override 
		public void onClick(View v) {
			try {
				hideResult();
	
				BombsweeperResources.getBombsweeperResources().bombsweeperManager.nextLevel();
	
				//Refresh the preview graphic
				refreshPreviewGraphic();
	
				//Refresh the display
				bombSweeperGamePreviewer.invalidate();
			} catch (Exception e) {
				ExceptionManager.getExceptionManager().addException(e);
				getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
				doBack();
			}
		}
	}
	
	public class PreviousPreviewLevelClickListener implements View.OnClickListener
	{
		/**
		 * Mirrors the next-level listener but moves the manager to the previous level.
		 */
		@Override 
		public void onClick(View v) {
			try {
				hideResult();
	
				BombsweeperResources.getBombsweeperResources().bombsweeperManager.previousLevel();
	
				//Refresh the preview graphic
				refreshPreviewGraphic();
	
				//Refresh the display
				bombSweeperGamePreviewer.invalidate();
			} catch (Exception e) {
				ExceptionManager.getExceptionManager().addException(e);
				getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
				doBack();
			}
		}
	}
	
	public class BackClickListener implements View.OnClickListener
	{
		@Override 
		public void onClick(View v) {
			doBack();
		}
	}
	
	public class EditLevelClickListener implements View.OnClickListener
	{
		@Override 
		public void onClick(View v) {
			// Switches from a lost test back to the editor.
			try {
				setCreatingState();
			} catch (Exception e) {
				ExceptionManager.getExceptionManager().addException(e);
				getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
				doBack();
			}
		}
	}
	
	public class RestartClickListener implements View.OnClickListener
	{
		@Override 
		public void onClick(View v) {
			// The result panel is hidden first, so the replayed level starts without the old
			// outcome on top of it.
			try {
				hideResult();
				restartLevel();
			} catch (Exception e) {
				ExceptionManager.getExceptionManager().addException(e);
				getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
				doBack();
			}
		}
	}
	
	public class StartGameClickListener implements View.OnClickListener
	{
		@Override 
		public void onClick(View v) {
			// The result panel is hidden and this activity closed before the scenario pages open.
			try {
				hideResult();
				doBack();
				startGame();
			} catch (Exception e) {
				ExceptionManager.getExceptionManager().addException(e);
				getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
				doBack();
			}
		}
	}
	
	public class NextLevelClickListener implements View.OnClickListener
	{
		@Override 
		public void onClick(View v) {
			try {
				// The current level is read before nextLevel() moves the manager on. If the next
				// level belongs to another scenario level, the activity closes; otherwise the next
				// level starts here.
				hideResult();
				BombsweeperManager bombsweeperManager = BombsweeperResources.getBombsweeperResources().bombsweeperManager;
				Level currentLevel = bombsweeperManager.getCurrentLevel();
				bombsweeperManager.nextLevel();
				if(currentLevel.getScenarioLevel() != bombsweeperManager.getCurrentLevel().getScenarioLevel())
					doBack();
				else
					startLevel();
			} catch (Exception e) {
				ExceptionManager.getExceptionManager().addException(e);
				getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
				doBack();
			}
		}
	}
	
	public class RateLevelClickListener implements View.OnClickListener
	{
		@Override 
		public void onClick(View v) {
			try {
				// The bar is found by RATING_BAR_ID; if the panel was rebuilt without it, the
				// click does nothing.
				RatingBar ratingBar = (RatingBar) findViewById(RATING_BAR_ID);
				if(ratingBar != null)
				{
					Level currentLevel = BombsweeperResources.getBombsweeperResources().bombsweeperManager.getCurrentLevel();
					// The 0 to 5 star rating is scaled by DECIMAL_PRECISION and truncated to an
					// int.
					int newNote = (int)(ratingBar.getRating() *Constants.DECIMAL_PRECISION);
					//Update the source level
					Level levelSource = BombsweeperResources.getBombsweeperResources().getDAO().getLevel(currentLevel.getUid());
					levelSource.setNote(newNote);
					// A note of 0 means unrated, so a zero rating is stored as 1 to keep the level
					// from being offered for rating again.
					if(levelSource.getNote() == 0)
						levelSource.setNote(1);
					// The level is flagged so the note change is sent; sendUpdatedLevels is called
					// only while a manager exists.
					levelSource.addMustBeSent(Constants.LEVEL_UPDATED_NOTE);
					BombsweeperResources.getBombsweeperResources().getDAO().simpleUpdateLevel(levelSource);
					if(BombsweeperResources.getBombsweeperResources().bombsweeperManager != null)
						BombsweeperResources.getBombsweeperResources().bombsweeperManager.sendUpdatedLevels();
					//Disable the source button
					ratingBar.setEnabled(false);
					// Disabling both the bar and the button allows only one rating per displayed
					// result.
					v.setEnabled(false);
				}
			} catch (Exception e) {
				ExceptionManager.getExceptionManager().addException(e);
				getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
				doBack();
			}
		}
	}

	/**
	 * Reports whether onCreate finished its setup path.
	 */
	public boolean isInitialized() {
		return isInitialized;
	}

	public void setInitialized(boolean isInitialized)
	{
		this.isInitialized = isInitialized;
	}
}
