/*
 * Activity screen that edits the player name and the settings of a level (name, width, height,
 * bomb explode time). onCreate fills the fields from one of two sources: the saved defaults in the
 * shared game config when the intent's state is CREATING_STATE, or otherwise the current level
 * held by the shared manager. The save listener checks the input in a fixed order, writes accepted
 * values into the shared game config and saves it, then either adjusts the current level and
 * refreshes the editor, or builds a new empty level and starts the game activity in editing state.
 * A successful save, a caught exception and both back actions close the screen through doBack.
 */
package com.tordavik.bombcatcher.ihm;

import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcher.core.BombsweeperManager;
import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.object.Bomb;
import com.tordavik.bombcatcher.object.GameConfig;
import com.tordavik.bombcatcher.object.Level;
import com.tordavik.bombcatcher.tools.ExceptionManager;
import com.tordavik.bombcatcher.tools.GameAlertDialog;
import com.tordavik.bombcatcher.tools.LoadingDialog;
import com.tordavik.bombcatcher.tools.MyHandlerCallback;
import com.tordavik.bombcatcher.tools.WarningToast;
import com.tordavik.bombcatcherlite.R;

public class LevelConfigIHM extends Activity implements GameActivity {

	protected MyHandlerCallback handlerCallback;
	protected GameAlertDialog gameAlertDialog;
	private WarningToast warningToast;
	protected LoadingDialog loadingDialog;
	
	/**
	 * Read from the launching intent and compared only with CREATING_STATE, both when filling the
	 * fields and when saving; it stays 0 if the extra or the intent is absent.
	 */
	private int gameState;
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		try {
	        Intent intent;
	        super.onCreate(savedInstanceState);
	        gameAlertDialog = new GameAlertDialog(this);
	        warningToast = new WarningToast(this);
	        loadingDialog = new LoadingDialog(this);
	        handlerCallback = new MyHandlerCallback(this);
	        intent = getIntent();
	        if(intent != null) {
	        	gameState = intent.getIntExtra(Constants.GAME_STATE, 0);
	        }
	        // Window features must be requested before setContentView, or Android throws, so this
	        // order must be kept.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        setContentView(R.layout.config_menu);
	        View quitButton = findViewById(R.id.back_button);
	        quitButton.setOnClickListener(new OnClickListener() {
	        	public void onClick(View v) {
	        		doBack();
	        	}
	        });
	        View save_button = findViewById(R.id.save_button);
	        save_button.setOnClickListener(new OnSaveConfigClick());
	        EditText player_name_text = (EditText) findViewById(R.id.player_name_text);
	      	// The player name is always filled from the config, whichever state was passed.
	      	player_name_text.setText(BombsweeperResources.getBombsweeperResources().getGameConfig().getPlayerName());
	        EditText level_name_text = (EditText) findViewById(R.id.level_name_text);
	        EditText level_width_text = (EditText) findViewById(R.id.level_width_text);
	        EditText level_height_text = (EditText) findViewById(R.id.level_height_text);
	        EditText explode_time_text = (EditText) findViewById(R.id.explode_time_text);
	        if(gameState == Constants.CREATING_STATE) {
		        GameConfig gameConfig = BombsweeperResources.getBombsweeperResources().getGameConfig();
		        level_name_text.setText(gameConfig.getDefaultLevelName());
		        level_width_text.setText(""+gameConfig.getDefaultLevelWidth());
		        level_height_text.setText(""+gameConfig.getDefaultLevelHeight());
		        explode_time_text.setText(""+gameConfig.getDefaultTimeToExplode());
	        } else {
	        	// In any state other than CREATING_STATE, the manager must already hold a current
	        	// level, or the calls below throw into the catch.
	        	BombsweeperManager bombsweeperManager = BombsweeperResources.getBombsweeperResources().bombsweeperManager;
	        	level_name_text.setText(bombsweeperManager.getCurrentLevel().getLevelName());
		        level_width_text.setText(""+bombsweeperManager.getCurrentLevel().getWidth());
		        level_height_text.setText(""+bombsweeperManager.getCurrentLevel().getHeight());
		        // The time shown is read from the bomb at index 0 only, so it stands for the whole
		        // level; the save listener later sets this same value on every bomb.
		        explode_time_text.setText(""+bombsweeperManager.getCurrentLevel().getBombs().getBomb(0).getExplodeTime());
	        }
		} catch(Exception e) {
			// Any failure while building the screen is recorded, reported with a toast, and closes
			// the activity instead of leaving a half-filled form.
			ExceptionManager.getExceptionManager().addException(e);
			getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
			doBack();
		}
	}
	
	@Override
	public void onBackPressed() {
		doBack();
	}
	
	/**
	 * Opens the game activity in EDITING_STATE once a fresh empty level exists; it is reached only
	 * from the save listener's creating branch.
	 */
	private void launchGame() {
		try {
			Intent myIntent = new Intent(this, BombsweeperIHM.class);
    		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		myIntent.putExtra(Constants.GAME_STATE, Constants.EDITING_STATE);
    		startActivity(myIntent);
		} catch(Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
			doBack();
		}
	}
	
	/**
	 * Checks the form and applies it; only the first failing check shows a toast, and the screen
	 * then stays open so the user can correct the input.
	 */
	private class OnSaveConfigClick implements OnClickListener {
		public void onClick(View v) {
			try {
				BombsweeperManager bombsweeperManager = BombsweeperResources.getBombsweeperResources().bombsweeperManager;
				EditText player_name_text = (EditText) findViewById(R.id.player_name_text);
				EditText level_name_text = (EditText) findViewById(R.id.level_name_text);
				EditText level_width_text = (EditText) findViewById(R.id.level_width_text);
				EditText level_height_text = (EditText) findViewById(R.id.level_height_text);
				EditText explode_time_text = (EditText) findViewById(R.id.explode_time_text);
				String playerNameString = player_name_text.getText().toString();
				String levelNameString = level_name_text.getText().toString();
				String levelWidthString = level_width_text.getText().toString();
				String levelHeightString = level_height_text.getText().toString();
				String explodeTimeString = explode_time_text.getText().toString();
				// Check order: player name, level name, both sizes non-empty, size range, width
				// not above height, explode time non-empty, minimum explode time.
				if(playerNameString.length() == 0) {
					getWarningToastHandler().createToast(R.string.toast_player_name_min_length_error, false);
				} else if(levelNameString.length() == 0) {
					getWarningToastHandler().createToast(R.string.toast_level_name_min_length_error, false);
				} else if(levelWidthString.length() == 0 || levelHeightString.length() == 0) {
					getWarningToastHandler().createToast(R.string.toast_level_size_not_empty_error, false);
				} else {
					// Text that is not a valid int, or is too large for one, throws
					// NumberFormatException; the outer catch turns this into the unknown-error
					// toast and closes the screen.
					int levelWidth = Integer.parseInt(levelWidthString);
					int levelHeight = Integer.parseInt(levelHeightString);
					// Both dimensions must lie in the inclusive range MIN_LEVEL_SIZE to
					// MAX_LEVEL_SIZE.
					if(levelWidth < Constants.MIN_LEVEL_SIZE || levelWidth > Constants.MAX_LEVEL_SIZE || levelHeight < Constants.MIN_LEVEL_SIZE || levelHeight > Constants.MAX_LEVEL_SIZE) {
						String text = getResources().getText(R.string.toast_level_size_error).toString()+" "+
								              Constants.MIN_LEVEL_SIZE+" "+getResources().getText(R.string.and).toString()+" "+Constants.MAX_LEVEL_SIZE;
						getWarningToastHandler().createToast(text, false);
					} else if(levelWidth > levelHeight) {
						getWarningToastHandler().createToast(R.string.toast_level_width_gt_height_error, false);
					} else if(explodeTimeString.length() == 0) {
						getWarningToastHandler().createToast(R.string.toast_level_time_to_explode_error, false);
					} else {
						int explodeTime = Integer.parseInt(explodeTimeString);
						if(explodeTime < Constants.MIN_TIME_TO_EXPLODE) {
							// The message is the resource text followed by the numeric minimum, so
							// the bound shown always matches the one tested.
							String text = getResources().getText(R.string.toast_level_time_to_explode_min_length_error).toString()+" "+Constants.MIN_TIME_TO_EXPLODE;
							getWarningToastHandler().createToast(text, false);
						} else {
							// The config is changed and saved before the level is touched, so the
							// new defaults persist even if a later level step throws.
							GameConfig gameConfig = BombsweeperResources.getBombsweeperResources().getGameConfig();
							gameConfig.setDefaultLevelName(levelNameString);
							gameConfig.setPlayerName(playerNameString);
							gameConfig.setDefaultTimeToExplode(explodeTime);
							gameConfig.setDefaultLevelWidth(levelWidth);
							gameConfig.setDefaultLevelHeight(levelHeight);
							BombsweeperResources.getBombsweeperResources().saveGameConfig();
							if(gameState != Constants.CREATING_STATE) {
								// A size change replaces the level with a new empty one from the
								// manager; the old uid is copied onto it when it was non-null.
								if(levelWidth != bombsweeperManager.getCurrentLevel().getWidth() || levelHeight != bombsweeperManager.getCurrentLevel().getHeight()) {
									Level level = bombsweeperManager.getCurrentLevel();
									bombsweeperManager.initEmptyLevel();
									if(level.getUid() != null) {
										bombsweeperManager.getCurrentLevel().setUid(level.getUid());
									}
								} else {
									// With the size unchanged, the level is reinitialised only
									// when the explode time differs from the time of bomb 0.
									if(explodeTime != bombsweeperManager.getCurrentLevel().getBombs().getBomb(0).getExplodeTime()) {
										bombsweeperManager.getCurrentLevel().reinitLevel();
									}
								}
								// The name and explode time are applied to whichever level is
								// current now, including one just created by initEmptyLevel.
								bombsweeperManager.getCurrentLevel().setLevelName(levelNameString);
								List<Bomb> bombList = bombsweeperManager.getCurrentLevel().getBombs().getBombList();
								for(final Bomb bomb : bombList) {	
									bomb.setExplodeTime(explodeTime);
								}
								// The editor activity kept in the shared resources must be told to
								// redraw, because it shows the level changed here.
								BombsweeperResources.getBombsweeperResources().bombsweeperIHM.refreshEditor();
							} else {
								// In creating state a new empty level is built first, so the game
								// activity opens on it.
								bombsweeperManager.initEmptyLevel();
								launchGame();
							}
							// Closes this screen after both branches; on the creating branch, the
							// game activity has already been started.
							doBack();
						}
					}
				}
			} catch(Exception e) {
				ExceptionManager.getExceptionManager().addException(e);
				// Unlike the other toasts, this one passes true as its second argument.
				getWarningToastHandler().createToast(R.string.toast_unknown_error, true);
				doBack();
			}
		}
	}

	@Override
	public void updateActivity() {
	}
	
	/**
	 * Each handler getter creates its helper when the field is null and then reuses it.
	 */
	@Override
	public GameAlertDialog getGameAlertHandler() {
		if(gameAlertDialog == null) {
			gameAlertDialog = new GameAlertDialog(this);
		}
		return gameAlertDialog;
	}
	
	@Override
	public WarningToast getWarningToastHandler() {
		if(warningToast == null) {
			warningToast = new WarningToast(this);
		}
		return warningToast;
	}
	
	@Override
	public LoadingDialog getLoadingDialogHandler() {
		if(loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		return loadingDialog;
	}
	
	@Override
	public void askForUpdateActivity() {
		// Created on demand in case this runs before onCreate has set the field.
		if(handlerCallback == null) {
			handlerCallback = new MyHandlerCallback(this);
		}
		handlerCallback.updateActivity();
	}

	@Override
	public void doFinalize() {
	}

	/**
	 * Shared exit for the back button, the back key, a successful save and caught errors:
	 * doFinalize runs first, then the activity finishes.
	 */
	@Override
	public void doBack() {
		doFinalize();
		finish();
	}
}
