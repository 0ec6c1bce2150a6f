/*
 * Full-screen activity that lists the top scores from the game config, one row per entry, with
 * this device's own rows on a blue background. onCreate registers the activity in the shared
 * BombsweeperResources while it is open. When a connection is available it also reloads the game
 * config and sends the player's serialized total score through the message manager, then draws the
 * list. updateActivity can run again later, through askForUpdateActivity, and rebuilds the list
 * from scratch. doFinalize clears the shared reference and runs from both doBack and onDestroy.
 */
package com.tordavik.bombcatcher.ihm;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordavik.bombcatcher.comm.MessageManager;
import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.object.Score;
import com.tordavik.bombcatcher.object.TopScores;
import com.tordavik.bombcatcher.tools.ExceptionManager;
import com.tordavik.bombcatcher.tools.GameAlertDialog;
import com.tordavik.bombcatcher.tools.LoadingDialog;
import com.tordavik.bombcatcher.tools.MyHandlerCallback;
import com.tordavik.bombcatcher.tools.WarningToast;
import com.tordavik.bombcatcherlite.Main;
import com.tordavik.bombcatcherlite.R;

public class TopScoresIHM extends Activity implements GameActivity {
	
    protected GameAlertDialog gameAlertDialog;
    protected MyHandlerCallback handlerCallback;
    protected LoadingDialog loadingDialog;
    private WarningToast warningToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// Registered before the score is sent so the shared resources can reach this screen
			// while it is open.
			BombsweeperResources.getBombsweeperResources().topScoresIHM = this;
			gameAlertDialog = new GameAlertDialog(this);
			warningToast = new WarningToast(this);
			loadingDialog = new LoadingDialog(this);
			handlerCallback = new MyHandlerCallback(this);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,   
		              WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			setContentView(R.layout.top_scores);
			if(BombsweeperResources.getBombsweeperResources().checkConnection()){
		        BombsweeperResources.getBombsweeperResources().reloadGameConfig();
				BombsweeperResources.getBombsweeperResources().messageManager.send(MessageManager.INFO_TYPE_LEVEL, MessageManager.INFO_DETAIL_TOTAL_SCORE, BombsweeperResources.getBombsweeperResources().getGameConfig().getScore().serialize());
			}
			// Draws at once from the config as it is now; with no scores the screen closes
			// straight away.
			updateActivity();
		} catch (Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
			doBack();
		}
    }
    
	/**
	 * Inflating the shared default_textview layout gives every row the same text style; callers
	 * set only text and color.
	 */
	public TextView createTextView(String string, int color){
		TextView nameView = (TextView)LayoutInflater.from(this).inflate(R.layout.default_textview, null);
    	nameView.setText(string);
    	nameView.setTextColor(color);
    	return nameView;
	}
    
    @Override
    public void updateActivity() {
		try {
	    	TopScores scores = BombsweeperResources.getBombsweeperResources().getGameConfig().getTopScores();
	    	// A missing or empty list has nothing to show, so the screen closes instead of staying
	    	// blank.
	    	if((scores == null) || (scores.getScores().size() == 0)){
	    		doBack();
	    	} else {
	        	LinearLayout score_list_layout = (LinearLayout)findViewById(R.id.score_list_layout);
	        	LayoutParams params;
	    		// Clearing first keeps repeated updateActivity calls from stacking duplicate rows.
	    		score_list_layout.removeAllViews();
	    		for(int i = 0; i < scores.getScores().size(); i++){
	    			Score score = scores.getScores().get(i);
		    		LinearLayout score_layout = new LinearLayout(this);
		    		params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		    		score_layout.setLayoutParams(params);
		    		score_layout.setOrientation(LinearLayout.HORIZONTAL);
		    		// A row whose player uid matches this device's ID is the local player's own
		    		// entry and is highlighted.
		    		if(score.getPlayerUid().equals(BombsweeperResources.getBombsweeperResources().getGameConfig().getDeviceID())){
		    			score_layout.setBackgroundColor(Color.BLUE);
		    		}
		    		
		    		// Left column shows rank and name, e.g. "3: Sam"; both columns have weight 1
		    		// and split the row width.
		    		TextView scoreView = createTextView(score.getPosition() + ": " + score.getPlayerName(), Color.WHITE);
		    		scoreView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.MEDIUM_TEXT_SIZE);
		    		scoreView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		    		
		    		LinearLayout infoLayout = new LinearLayout(this);
		    		infoLayout.setOrientation(LinearLayout.VERTICAL);
		    		infoLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		    		
		    		// Total time is divided by 1000.0, so a stored 83500 shows as "83.5s".
		    		TextView totaltimeView = createTextView(getResources().getString(R.string.total_time) + score.getTotalTime() / 1000.0 + "s", Color.WHITE);
		    		totaltimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.SMALL_TEXT_SIZE);
		    		infoLayout.addView(totaltimeView);
		    		
		    		TextView nblevelPlayed = createTextView(getResources().getString(R.string.level_done) + score.getNbLevelPlayed(), Color.WHITE);
		    		nblevelPlayed.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.SMALL_TEXT_SIZE);
		    		infoLayout.addView(nblevelPlayed);

		    		
		    		score_layout.addView(scoreView);
		    		score_layout.addView(infoLayout);
		    		
		    		score_list_layout.addView(score_layout);
	    		}
	    	}
		} catch (Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
			doBack();
		}
	}

	@Override
	public GameAlertDialog getGameAlertHandler() {
    	if(gameAlertDialog == null){
    		gameAlertDialog = new GameAlertDialog(this);
    	}
		return gameAlertDialog;
	}

	@Override
	public WarningToast getWarningToastHandler() {
    	if(warningToast == null){
    		warningToast = new WarningToast(this);
    	}
		return warningToast;
	}

	@Override
	public LoadingDialog getLoadingDialogHandler() {
    	if(loadingDialog == null){
    		loadingDialog = new LoadingDialog(this);
    	}
		return loadingDialog;
	}

	@Override
	public void askForUpdateActivity() {
    	if(handlerCallback == null){
    		handlerCallback = new MyHandlerCallback(this);
    	}
		handlerCallback.updateActivity();
	}

	@Override
	public void doBack() {
		// doFinalize runs here and again in onDestroy; that is harmless because it only sets the
		// shared reference to null.
		doFinalize();
		finish();
	}

	@Override
	protected void onDestroy() {
		// Also reached when the system back button or the system closes the screen.
		doFinalize();
		super.onDestroy();
	}

	@Override
	public void doFinalize() {
		// Dropping the shared reference keeps the resources from holding a closed activity.
		BombsweeperResources.getBombsweeperResources().topScoresIHM = null;
	}
}
