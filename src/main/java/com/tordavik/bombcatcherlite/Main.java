/*
 * Builds the game's home menu. On creation it registers itself on the shared BombsweeperResources
 * singleton, creates its dialog, toast and handler helpers, and starts the manager and exception
 * reporting. It then sizes text and buttons from the display width and gives each button a
 * listener. Play reads the saved config and opens either the tutorial or the scenario pages, while
 * the custom-map and edit buttons open the level chooser only when the package check passes. Game
 * initialisation runs behind a loading dialog, and updateActivity later reveals the top-scores
 * button once scores exist. Leaving goes through doBack, which releases shared resources through
 * doFinalize before finishing.
 */
package com.tordavik.bombcatcherlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout.LayoutParams;

import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcher.core.BombsweeperInitalizer;
import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.ihm.BombsweeperIHM;
import com.tordavik.bombcatcher.ihm.GameActivity;
import com.tordavik.bombcatcher.ihm.LevelChooser;
import com.tordavik.bombcatcher.ihm.ScenarioWorldPages;
import com.tordavik.bombcatcher.ihm.TopScoresIHM;
import com.tordavik.bombcatcher.object.GameConfig;
import com.tordavik.bombcatcher.object.TopScores;
import com.tordavik.bombcatcher.tools.ExceptionManager;
import com.tordavik.bombcatcher.tools.GameAlertDialog;
import com.tordavik.bombcatcher.tools.LoadingDialog;
import com.tordavik.bombcatcher.tools.LoginPasswordDialog;
import com.tordavik.bombcatcher.tools.MyHandlerCallback;
import com.tordavik.bombcatcher.tools.WarningToast;

import java.util.UUID;

/**
 * Implements GameActivity so shared code, such as the message manager and MyHandlerCallback, can
 * call back into the menu through doBack, doFinalize, updateActivity and the handler getters.
 */
public class Main extends Activity implements GameActivity{

	

	public static final String GAME_NAME = "BombSweeper";
	public static final UUID BOMBSWEEPER_UUID = UUID.fromString("13bc5ef6-7c0f-477a-bbd1-d85e67909ebc"); 
	/**
	 * Resolves to this class's package, com.tordavik.bombcatcherlite, so it never equals
	 * DEFAULT_APPLICATION_PACKAGE here and the custom-map and edit buttons only show the
	 * unavailable-feature toast.
	 */
	public static final String APPLICATION_PACKAGE = Main.class.getPackage().getName();
	public static final String DEFAULT_APPLICATION_PACKAGE = "com.tordavik.bombcatcher";
	public static final String DEFAULT_ADDRESS = "game-server.example";
	public static final int GAME_PORT = 9191;
	public static final int VERSION = 2;
	
	/**
	 * These sizes are static and are only assigned in onCreate from the display width, so any read
	 * before the first Main is created sees 0.
	 */
	public static int BIG_TEXT_SIZE;
	public static int MEDIUM_TEXT_SIZE;
	public static int SMALL_TEXT_SIZE;
	public static int VERY_SMALL_TEXT_SIZE;
	public static int BUTTON_WIDTH;
	/**
	 * Fraction of the display width given to every menu button. For example, a 720-pixel-wide
	 * display gives BUTTON_WIDTH = (int)(720 * 0.9) = 648.
	 */
	public static double BUTTON_RATIO = 0.9;
	
	
	/**
	 * The helpers are created in onCreate, and their getters recreate them when null, so a catch
	 * block can still get a toast even if onCreate failed before building it.
	 */
	protected GameAlertDialog gameAlertDialog;
	private WarningToast warningToast;
	protected LoadingDialog loadingDialog;
	protected MyHandlerCallback handlerCallback;
	
	

	
	/**
	 * A player whose config says the tutorial is not done is sent to it first; after that the same
	 * button opens the scenario world pages in preview state. On failure it calls doFinalize,
	 * which releases shared resources but does not itself finish the menu.
	 */
	private class OnPlayClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			try{
				GameConfig gameConfig = BombsweeperResources.getBombsweeperResources().getGameConfig();
				if(!gameConfig.isTutorialDone()){
					launchTutorial();
					
				}
				else{
					
					launchScenario();
					
				}
			}
			catch(Exception e){
				ExceptionManager.getExceptionManager().addException(e);
				Main.this.getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
				doFinalize();
			}
		}
		
	}
	
	
	
	
	
	/**
	 * On failure it calls doBack, which finalises shared resources and also finishes the menu
	 * activity.
	 */
	private class OnCustomMapClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			try{
				// Only the full application package offers this feature
				if(!Main.APPLICATION_PACKAGE.equals(DEFAULT_APPLICATION_PACKAGE))
					Main.this.getWarningToastHandler().createToast(R.string.feature_unavailable, false);
				else
					launchLevelChooser(Constants.PLAYING_CUSTOM_STATE);
			}
			catch(Exception e){
				ExceptionManager.getExceptionManager().addException(e);
				Main.this.getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
				doBack();
			}
		}
		
	}
	
	/**
	 * Mirrors the custom-map listener but opens the level chooser in editing state.
	 */
	private class OnEditClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			try{
				// Only the full application package offers this feature
				if(!Main.APPLICATION_PACKAGE.equals(DEFAULT_APPLICATION_PACKAGE))
					Main.this.getWarningToastHandler().createToast(R.string.feature_unavailable, false);
				else
					launchLevelChooser(Constants.EDITING_STATE);
			}
			catch(Exception e){
				ExceptionManager.getExceptionManager().addException(e);
				Main.this.getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
				doBack();
			}
		}
		
	}
	
	private class OnLaunchTopScoresClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			try{
				launchTopScores();
			}
			catch(Exception e){
				ExceptionManager.getExceptionManager().addException(e);
				Main.this.getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
				doFinalize();
			}
		}
		
	}
	
	
	/**
	 * Opens the tutorial whatever the saved tutorial flag says, so a finished tutorial can be
	 * replayed.
	 */
	private class OnLaunchTutorialClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			try{
				launchTutorial();
			}
			catch(Exception e){
				ExceptionManager.getExceptionManager().addException(e);
				Main.this.getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
				doFinalize();
			}
		}
		
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			
					
			
			BombsweeperResources.getBombsweeperResources().main = this;
			gameAlertDialog = new GameAlertDialog(this);
			warningToast = new WarningToast(this);
			loadingDialog = new LoadingDialog(this);
			handlerCallback = new MyHandlerCallback(this);
			
			// Initialised before createBombsweeperManager so that the catch block below can record
			// any failure from this point on.
			ExceptionManager.initExceptionManager(this);
			
			BombsweeperResources.getBombsweeperResources().createBombsweeperManager();
			
			// Android requires requestWindowFeature to be called before setContentView, which is
			// why the window flags come ahead of the layout.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.main);
			
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			
			// Each size is the display width times a ratio from Constants, cut to whole pixels.
			// The sizes are applied with COMPLEX_UNIT_PX, so text scales with screen width.
			BIG_TEXT_SIZE = (int)(display.getWidth() * Constants.RATIO_BIG_TEXT);
			MEDIUM_TEXT_SIZE = (int)(display.getWidth() * Constants.RATIO_MEDIUM_TEXT);
			SMALL_TEXT_SIZE = (int)(display.getWidth() * Constants.RATIO_SMALL_TEXT);
			VERY_SMALL_TEXT_SIZE = (int)(display.getWidth() * Constants.RATIO_VERY_SMALL_TEXT);
			BUTTON_WIDTH = (int)(display.getWidth() * BUTTON_RATIO);
			
			
			Button playNormalButton = (Button)findViewById(R.id.play_normal_button);
			playNormalButton.setOnClickListener(new OnPlayClick());
			playNormalButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, MEDIUM_TEXT_SIZE);
			// Each button gets its own LayoutParams: width BUTTON_WIDTH, wrap-content height,
			// centred.
			LayoutParams newParams = new LayoutParams(BUTTON_WIDTH, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			playNormalButton.setLayoutParams(newParams);
			
			
			Button customMapButton = (Button)findViewById(R.id.play_custom_button);
			customMapButton.setOnClickListener(new OnCustomMapClick());
			customMapButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, MEDIUM_TEXT_SIZE);
			newParams = new LayoutParams(BUTTON_WIDTH, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			customMapButton.setLayoutParams(newParams);
			
			
			Button editButton = (Button)findViewById(R.id.edit_button);
			editButton.setOnClickListener(new OnEditClick());
			editButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, MEDIUM_TEXT_SIZE);
			newParams = new LayoutParams(BUTTON_WIDTH, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			editButton.setLayoutParams(newParams);
			
			Button tutorialButton = (Button)findViewById(R.id.tutorial_button);
			tutorialButton.setOnClickListener(new OnLaunchTutorialClick());
			tutorialButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, MEDIUM_TEXT_SIZE);
			newParams = new LayoutParams(BUTTON_WIDTH, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			tutorialButton.setLayoutParams(newParams);
			
			Button topScoresButton = (Button)findViewById(R.id.top_scores_button);
			topScoresButton.setOnClickListener(new OnLaunchTopScoresClick());
			topScoresButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, MEDIUM_TEXT_SIZE);
			// Starts hidden; updateActivity shows it once the stored top-score list is non-empty.
			topScoresButton.setVisibility(View.INVISIBLE);
			newParams = new LayoutParams(BUTTON_WIDTH, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			topScoresButton.setLayoutParams(newParams);
			
			
			// When the config has no player name, the login/password dialog is opened before
			// initialisation starts.
			if(BombsweeperResources.getBombsweeperResources().getGameConfig().getPlayerName() == null)
				LoginPasswordDialog.displayLoginPasswordDialog(this);
	
			
			getLoadingDialogHandler().createLoadingDialog(R.string.progress_message_init_level, false);
			
			// initGame receives this activity and the shared config, right after the loading
			// dialog is opened.
			BombsweeperInitalizer.initGame(this, BombsweeperResources.getBombsweeperResources().getGameConfig());
		}
		catch(Exception e){
			ExceptionManager.getExceptionManager().addException(e);
			getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
			// Any startup failure is recorded, then the menu finalises shared resources and
			// closes.
			this.doBack();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The message manager is pointed at this activity only when checkConnection returns true.
		// Stored exceptions are sent on every resume either way.
		if(BombsweeperResources.getBombsweeperResources().checkConnection())
			BombsweeperResources.getBombsweeperResources().messageManager.setGameActivity(this);
		ExceptionManager.getExceptionManager().trySendExceptions();
	}
	
	@Override
	public void doBack() {
		// If finalising throws, the error is recorded and the activity still finishes, so doBack
		// always leaves the menu.
		try{
			doFinalize();
			super.finish();
		}
		catch(Exception e){
			ExceptionManager.getExceptionManager().addException(e);
			getWarningToastHandler().createToast(R.string.toast_unknown_error, true);
			super.finish();
		}
		
	}
	
	/**
	 * Routes the back key through doBack so shared resources are released before the activity
	 * closes.
	 */
	public void onBackPressed() {  
		this.doBack();
	}
	
	
	private void launchTutorial(){
		// The tutorial level list is prepared on the manager before BombsweeperIHM starts, and
		// TUTORIAL_STATE is passed as the game state.
		BombsweeperResources.getBombsweeperResources().bombsweeperManager.initTutorialLevelInfoList();
	
		
		Intent intent = new Intent(this, BombsweeperIHM.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Constants.GAME_STATE, Constants.TUTORIAL_STATE);
		
		
		Main.this.startActivity(intent);
	}
	
	
	/**
	 * level_state comes from the listeners as PLAYING_CUSTOM_STATE or EDITING_STATE and is passed
	 * on unchanged as the GAME_STATE extra.
	 */
	private void launchLevelChooser(int level_state){

		Intent intent = new Intent(Main.this, LevelChooser.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Constants.GAME_STATE, level_state);
		Main.this.startActivity(intent);
	}
	
	
	private void launchScenario(){

		Intent intent = new Intent(Main.this, ScenarioWorldPages.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Constants.GAME_STATE, Constants.PREVIEW_STATE);
		Main.this.startActivity(intent);
	}
	
	
	private void launchTopScores(){
		// Unlike the other launchers, this one adds no GAME_STATE extra.
		Intent intent = new Intent(Main.this, TopScoresIHM.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Main.this.startActivity(intent);
		
	}
	
	
	
	
	@Override
	public void doFinalize() {
		try{
			// Releases the shared resources, then stops any initialisation still running. If
			// either step throws, the error is recorded, a toast is shown and the activity is
			// finished.
			BombsweeperResources.getBombsweeperResources().doFinalize();
			BombsweeperInitalizer.stopInit();
			
			
		}
		catch(Exception e){
			ExceptionManager.getExceptionManager().addException(e);
			getWarningToastHandler().createToast(R.string.toast_unknown_error, true);
			super.finish();
		}
	}
	
	@Override
	public void updateActivity() {
		TopScores topScore = BombsweeperResources.getBombsweeperResources().getGameConfig().getTopScores();
		// The button stays hidden when top scores are null or empty; nothing here hides it again
		// once it is shown.
		if(topScore != null && topScore.getScores().size() != 0){
			findViewById(R.id.top_scores_button).setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	public GameAlertDialog getGameAlertHandler() {
		// Each getter creates its helper on first use if onCreate has not, so callers never
		// receive null.
		if(gameAlertDialog == null)
			gameAlertDialog = new GameAlertDialog(this);
		return gameAlertDialog;
	}
	public WarningToast getWarningToastHandler() {
		if(warningToast == null)
			warningToast = new WarningToast(this);
		return warningToast;
	}
	public LoadingDialog getLoadingDialogHandler() {
		if(loadingDialog == null)
			loadingDialog = new LoadingDialog(this);
		return loadingDialog;
	}

	@Override
	public void askForUpdateActivity() {
		// Updates go through MyHandlerCallback rather than calling updateActivity directly; the
		// callback is created here if onCreate did not create it.
		if(handlerCallback == null)
			handlerCallback = new MyHandlerCallback(this);
		handlerCallback.updateActivity();
	}


	

}
