/*
 * Shows the levels held by the shared BombsweeperResources manager as a scrolling list with a
 * detail panel, and starts a game or the level editor from it. onCreate reads the game state from
 * the launching intent and sets a fullscreen layout. onResume re-registers the screen with the
 * message manager when connected and calls initActivity, which tears down and rebuilds every
 * dynamic view from the manager's list and from currentLevelIndex. Click listeners change that
 * index or the list and then call initActivity again. Tapping a row once selects it; tapping the
 * same row again launches the game.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tordavik.bombcatcher.comm.MessageManager;
import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcher.core.BombsweeperManager;
import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.object.Level;
import com.tordavik.bombcatcher.tools.ExceptionManager;
import com.tordavik.bombcatcher.tools.GameAlertDialog;
import com.tordavik.bombcatcher.tools.LoadingDialog;
import com.tordavik.bombcatcher.tools.MyHandlerCallback;
import com.tordavik.bombcatcher.tools.Tools;
import com.tordavik.bombcatcher.tools.WarningToast;
import com.tordavik.bombcatcherlite.Main;
import com.tordavik.bombcatcherlite.R;

import java.util.List;

/**
 * Nearly every failure path records the exception with ExceptionManager, shows an unknown-error
 * toast and closes the screen through doBack; the refresh listener instead calls only doFinalize
 * and leaves the screen open.
 */
public class LevelChooser extends Activity implements GameActivity {

	private static final String LOG_TAG = "LevelChooser";

	/**
	 * Taken from the intent extra. It decides whether the create, share and delete buttons appear
	 * and what each row shows, and it is passed unchanged to the game screen.
	 */
	private int gameState;
	/**
	 * Position in the manager's level list of the highlighted row; -1 means nothing is selected.
	 * Any code that reads it checks it against the list size first, except the share listener,
	 * whose button is built only when the index is in range.
	 */
	private int currentLevelIndex = -1;
	protected GameAlertDialog gameAlertDialog;
	private WarningToast warningToast;
	protected LoadingDialog loadingDialog;
	/**
	 * The getters below recreate each of these helpers lazily if it is still null.
	 */
	protected MyHandlerCallback handlerCallback;

	/**
	 * Fractions of the display height for the header, list and info areas; together they make 1.0.
	 * On an 800 px tall display they give 80, 528 and 192 px.
	 */
	private static final double TITLE_RATIO = 0.100d;
	private static final double LEVEL_LIST_RATIO = 0.66d; // 0.100d + 0.66d +
															// 0.24d
	private static final double INFO_RATIO = 0.24d;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {

			super.onCreate(savedInstanceState);

			BombsweeperResources.getBombsweeperResources().levelChooser = this;
			this.gameAlertDialog = new GameAlertDialog(this);
			this.warningToast = new WarningToast(this);
			this.loadingDialog = new LoadingDialog(this);
			this.handlerCallback = new MyHandlerCallback(this); // first
			// initialized
			// from the
			// UI thread

			Intent intent = getIntent();
			// Without an intent, gameState keeps the int default of 0. With an intent that lacks
			// the extra, it falls back to EDITING_STATE.
			if (intent != null) {
				this.gameState = intent.getIntExtra(Constants.GAME_STATE, Constants.EDITING_STATE);
			}

			// Android requires requestWindowFeature to be called before setContentView, so these
			// calls must stay above it.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.level_chooser);

		} catch (Exception e) {
			// Any setup failure closes the screen at once instead of leaving it half built.
			ExceptionManager.getExceptionManager().addException(e);
			getWarningToastHandler().createToast(R.string.toast_unknown_error,
					false);
			doBack();
		}
	}

	@Override
	protected void onResume() {

		try {

			super.onResume();

			// Runs on every resume, and only when the connection check passes; when it fails, the
			// message manager is not pointed at this screen.
			if (BombsweeperResources.getBombsweeperResources().checkConnection()) {
				BombsweeperResources.getBombsweeperResources().messageManager
						.setGameActivity(this);
			}

			// Rebuilding here means the rows reflect the manager's list as it stands whenever the
			// screen comes back to the front.
			initActivity();

		} catch (Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			getWarningToastHandler().createToast(R.string.toast_unknown_error,
					false);
			doBack();
		}
	}

	/**
	 * Touches views directly, so it must run on the UI thread; askForUpdateActivity sends the same
	 * request through handlerCallback instead.
	 */
	public void updateActivity() {

		Log.i(LOG_TAG, "updateActivity");
		initActivity();
	}

	/**
	 * Rebuilds the whole screen in a fixed order: clear the containers and resize them, reload the
	 * level info, build the header, add the create button in editing state, add one row per level,
	 * then fill the detail panel for the selected level or blank it.
	 */
	public void initActivity() {

		Log.i(LOG_TAG, "updateActivity");
		Display display = ((WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		LinearLayout button_layout = (LinearLayout) LevelChooser.this
				.findViewById(R.id.button_layout);
		// The method runs repeatedly, so each container is emptied first; otherwise every call
		// would append a second copy of the buttons and rows.
		button_layout.removeAllViews();

		LinearLayout level_list_layout = (LinearLayout) LevelChooser.this
				.findViewById(R.id.level_list_layout);

		level_list_layout.removeAllViews();
		ScrollView scroll_level_list = (ScrollView) LevelChooser.this
				.findViewById(R.id.scroll_level_list);
		// The list height is recomputed from the display each time, e.g. 800 px × 0.66 = 528 px.
		scroll_level_list.setLayoutParams(new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, (int) (display
						.getHeight() * LevelChooser.LEVEL_LIST_RATIO)));

		ScrollView scroll_info_layout = (ScrollView) LevelChooser.this
				.findViewById(R.id.scroll_info_layout);
		scroll_info_layout.setLayoutParams(new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, (int) (display
						.getHeight() * LevelChooser.INFO_RATIO)));

		LinearLayout info_right_layout = (LinearLayout) LevelChooser.this
				.findViewById(R.id.info_right_layout);
		// Each info column gets half the display width, e.g. 240 px on a 480 px wide display.
		info_right_layout.setLayoutParams(new FrameLayout.LayoutParams(
				display.getWidth() / 2, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.LEFT));
		LinearLayout info_left_layout = (LinearLayout) LevelChooser.this
				.findViewById(R.id.info_left_layout);
		info_left_layout.setLayoutParams(new FrameLayout.LayoutParams(
				display.getWidth() / 2, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT));

		LinearLayout head_layout = (LinearLayout) LevelChooser.this
				.findViewById(R.id.head_layout);
		head_layout.removeAllViews();
		head_layout.setLayoutParams(new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, (int) (display
						.getHeight() * LevelChooser.TITLE_RATIO)));

		// Called on every rebuild before the list is read below; in editing state
		// initPlayerLevelInfoList is called after it and before getLevelInfoList.
		BombsweeperResources.getBombsweeperResources().bombsweeperManager
				.initCustomLevelInfoList();

		// The title text and the refresh button share one FrameLayout, with the button pinned to
		// the right edge over the text.
		FrameLayout refresh_layout = new FrameLayout(this);
		TextView gameListText = createTextView(
				this.getResources().getText(R.string.game_list).toString(),
				Color.WHITE);
		gameListText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.BIG_TEXT_SIZE);
		refresh_layout.addView(gameListText);
		ImageButton refresh_button = new ImageButton(this);
		refresh_button.setBackgroundResource(R.drawable.refresh_button_state);
		refresh_button.setOnClickListener(new OnRefreshGameClick());
		refresh_button.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT));
		refresh_layout.addView(refresh_button);
		head_layout.addView(refresh_layout);

		// A separator line one pixel high across the full width, under the header.
		View view = new View(this);
		view.setBackgroundColor(Color.WHITE);
		view.setLayoutParams(new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, 1));
		head_layout.addView(view);

		// In editing state the create button goes at the top of the list container, because it is
		// added before the level rows.
		if (this.gameState == Constants.EDITING_STATE) {

			BombsweeperResources.getBombsweeperResources().bombsweeperManager
					.initPlayerLevelInfoList();

			FrameLayout createLayout = (FrameLayout) LayoutInflater.from(this)
					.inflate(R.layout.default_button, null);
			// Reuses the very small text size as the bottom gap between the create button and the
			// first row.
			createLayout.setPadding(0, 0, 0, Main.VERY_SMALL_TEXT_SIZE);
			level_list_layout.addView(createLayout);
			Button createButton = (Button) createLayout
					.findViewById(R.id.button);
			createButton.setText(R.string.create);
			createButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					Main.SMALL_TEXT_SIZE);
			createButton.setBackgroundResource(R.drawable.menu_button);
			createButton.setOnClickListener(new OnCreateGameClick());
		}

		List<Level> levelInfoList = BombsweeperResources
				.getBombsweeperResources().bombsweeperManager
				.getLevelInfoList();

		for (int index = 0; index < levelInfoList.size(); index++) {

			Level level = levelInfoList.get(index);
			LinearLayout game_layout = new LinearLayout(this);
			game_layout.setOrientation(LinearLayout.HORIZONTAL);
			// The row id equals its list index, and OnSelectGameListClick reads it back as that
			// index. Row 0 gets id 0, row 1 gets id 1, and so on.
			game_layout.setId(index);
			game_layout.setLayoutParams(new LinearLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
			game_layout.setOnClickListener(new OnSelectGameListClick());

			// Only the row at currentLevelIndex is painted blue; with -1 no row matches.
			if (this.currentLevelIndex != index) {
				game_layout.setBackgroundColor(Color.TRANSPARENT);
			} else {
				game_layout.setBackgroundColor(Color.BLUE);
			}

			TextView gameText = createTextView(level.getLevelName() + " ",
					Color.WHITE);
			gameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.MEDIUM_TEXT_SIZE);
			gameText.setLayoutParams(new LinearLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, 1));

			LinearLayout gameInfoLayout = new LinearLayout(this);
			gameInfoLayout.setOrientation(LinearLayout.VERTICAL);
			gameInfoLayout.setLayoutParams(new LinearLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, 1));

			TextView gameNoteText = createTextView("", Color.WHITE);
			gameNoteText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					Main.MEDIUM_TEXT_SIZE);
			gameNoteText.setLayoutParams(new LinearLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, 1));

			String gameInfoPlayerString;
			int color = Color.WHITE;

			// Custom levels show the public note only when it is above zero, scaled down by
			// DECIMAL_PRECISION, plus creator and size. Other states leave the note column empty
			// and show validated in green when a best time exists, otherwise not validated in red.
			if (this.gameState == Constants.PLAYING_CUSTOM_STATE) {

				if (level.getPublicNote() > 0) {
					gameNoteText.setText(level.getPublicNote() / Constants.DECIMAL_PRECISION + "/5");
				}

				gameInfoPlayerString = level.getCreator() + " - "
						+ level.getWidth() + "x" + level.getHeight();

			} else {

				if (level.getBestTime() > 0) {
					gameInfoPlayerString = this.getResources().getString(
							R.string.validated);
					color = Color.GREEN;
				} else {
					gameInfoPlayerString = this.getResources().getString(
							R.string.not_validated);
					color = Color.RED;
				}
			}

			TextView gameInfoPlayerText = createTextView(gameInfoPlayerString,
					color);
			gameInfoPlayerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					Main.SMALL_TEXT_SIZE);
			gameInfoLayout.addView(gameInfoPlayerText);

			// Second line of the info column: the level's creation date formatted by
			// Tools.getStringDate.
			TextView descriptionText = createTextView(
					Tools.getStringDate(level.getCreationDate()), Color.WHITE);
			descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					Main.SMALL_TEXT_SIZE);
			gameInfoLayout.addView(descriptionText);

			// Name, note and info column are each given weight 1 in the horizontal row.
			game_layout.addView(gameText);
			game_layout.addView(gameNoteText);
			game_layout.addView(gameInfoLayout);
			level_list_layout.addView(game_layout);
		}

		// These label views and the value views below are looked up from the inflated layout on
		// every rebuild, and each gets the very small text size.
		TextView level_dimensions_view = (TextView) LevelChooser.this
				.findViewById(R.id.level_dimensions_view);
		TextView level_difficulty_view = (TextView) LevelChooser.this
				.findViewById(R.id.level_difficulty_view);
		TextView best_time_view = (TextView) LevelChooser.this
				.findViewById(R.id.best_time_view);
		TextView time_played_view = (TextView) LevelChooser.this
				.findViewById(R.id.time_played_view);
		TextView level_best_public_time_view = (TextView) LevelChooser.this
				.findViewById(R.id.level_best_public_time_view);
		TextView level_best_public_time_owner_view = (TextView) LevelChooser.this
				.findViewById(R.id.level_best_public_time_owner_view);
		TextView level_note_view = (TextView) LevelChooser.this
				.findViewById(R.id.level_note_view);
		TextView level_global_note_view = (TextView) LevelChooser.this
				.findViewById(R.id.level_global_note_view);
		final TextView level_best_nb_mvt_view = (TextView) LevelChooser.this
				.findViewById(R.id.level_best_nb_mvt_view);
		TextView level_best_score_view = (TextView) LevelChooser.this
				.findViewById(R.id.level_best_score_view);

		level_dimensions_view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Main.VERY_SMALL_TEXT_SIZE);
		level_difficulty_view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Main.VERY_SMALL_TEXT_SIZE);
		best_time_view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Main.VERY_SMALL_TEXT_SIZE);
		time_played_view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Main.VERY_SMALL_TEXT_SIZE);
		level_best_public_time_view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Main.VERY_SMALL_TEXT_SIZE);
		level_best_public_time_owner_view.setTextSize(
				TypedValue.COMPLEX_UNIT_PX, Main.VERY_SMALL_TEXT_SIZE);
		level_note_view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Main.VERY_SMALL_TEXT_SIZE);
		level_global_note_view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Main.VERY_SMALL_TEXT_SIZE);
		level_best_nb_mvt_view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Main.VERY_SMALL_TEXT_SIZE);
		level_best_score_view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Main.VERY_SMALL_TEXT_SIZE);

		TextView level_dimensions_text = (TextView) LevelChooser.this
				.findViewById(R.id.level_dimensions_text);
		TextView level_difficulty_text = (TextView) LevelChooser.this
				.findViewById(R.id.level_difficulty_text);
		TextView best_time_text = (TextView) LevelChooser.this
				.findViewById(R.id.best_time_text);
		TextView time_played_text = (TextView) LevelChooser.this
				.findViewById(R.id.time_played_text);
		TextView level_best_public_time_text = (TextView) LevelChooser.this
				.findViewById(R.id.level_best_public_time_text);
		TextView level_best_public_time_owner_text = (TextView) LevelChooser.this
				.findViewById(R.id.level_best_public_time_owner_text);
		TextView level_note_text = (TextView) LevelChooser.this
				.findViewById(R.id.level_note_text);
		TextView level_global_note_text = (TextView) LevelChooser.this
				.findViewById(R.id.level_global_note_text);
		TextView level_best_nb_mvt_text = (TextView) LevelChooser.this
				.findViewById(R.id.level_best_nb_mvt_text);
		TextView level_best_score_text = (TextView) LevelChooser.this
				.findViewById(R.id.level_best_score_text);

		level_dimensions_text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Main.VERY_SMALL_TEXT_SIZE);
		level_difficulty_text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Main.VERY_SMALL_TEXT_SIZE);
		best_time_text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Main.VERY_SMALL_TEXT_SIZE);
		time_played_text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Main.VERY_SMALL_TEXT_SIZE);
		level_best_public_time_text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Main.VERY_SMALL_TEXT_SIZE);
		level_best_public_time_owner_text.setTextSize(
				TypedValue.COMPLEX_UNIT_PX, Main.VERY_SMALL_TEXT_SIZE);
		level_note_text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Main.VERY_SMALL_TEXT_SIZE);
		level_global_note_text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Main.VERY_SMALL_TEXT_SIZE);
		level_best_nb_mvt_text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Main.VERY_SMALL_TEXT_SIZE);
		level_best_score_text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Main.VERY_SMALL_TEXT_SIZE);

		// The range check keeps a stale index from being used after the list has shrunk; out of
		// range, every value field is blanked instead.
		if (this.currentLevelIndex >= 0
				&& this.currentLevelIndex < levelInfoList.size()) {

			// In editing state, share appears only for a level with a recorded best time, while
			// delete appears for any selected level.
			if (this.gameState == Constants.EDITING_STATE) {

				if (levelInfoList.get(this.currentLevelIndex).getBestTime() > 0) {

					FrameLayout shareLayout = (FrameLayout) LayoutInflater
							.from(this).inflate(R.layout.default_button, null);
					button_layout.addView(shareLayout);
					Button shareButton = (Button) shareLayout
							.findViewById(R.id.button);
					shareButton.setText(R.string.share);
					shareButton.setOnClickListener(new OnShareLevelClickListener());
					shareButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							Main.SMALL_TEXT_SIZE);
					shareButton.setBackgroundResource(R.drawable.menu_button);
				}

				FrameLayout deleteLayout = (FrameLayout) LayoutInflater.from(
						this).inflate(R.layout.default_button, null);
				button_layout.addView(deleteLayout);
				Button deleteButton = (Button) deleteLayout
						.findViewById(R.id.button);
				deleteButton.setText(R.string.delete);
				deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						Main.SMALL_TEXT_SIZE);
				deleteButton
						.setOnClickListener(new OnDeleteLevelClickListener());
				deleteButton.setBackgroundResource(R.drawable.menu_button);
				// Adds a top gap above the action buttons, using the very small text size as the
				// spacing.
				button_layout.setPadding(0, Main.VERY_SMALL_TEXT_SIZE, 0, 0);
			}

			level_dimensions_text.setText(levelInfoList
					.get(this.currentLevelIndex).getWidth()
					+ "x"
					+ levelInfoList.get(this.currentLevelIndex).getHeight());

			// A difficulty of zero or less is treated as unknown; otherwise it is shown out of 5,
			// e.g. 3 gives "3/5".
			if (levelInfoList.get(this.currentLevelIndex).getDifficulty() > 0) {
				level_difficulty_text.setText(levelInfoList
						.get(this.currentLevelIndex).getDifficulty()
						+ "/5");
			} else {
				level_difficulty_text
						.setText(R.string.unknown);
			}

			// Best time is kept in milliseconds and divided by 1000d, so 12345 is shown as
			// "12.345s".
			if (levelInfoList.get(this.currentLevelIndex).getBestTime() > 0) {
				best_time_text
						.setText(levelInfoList.get(this.currentLevelIndex)
								.getBestTime()
								/ 1000d + "s");
			} else {
				best_time_text
						.setText(R.string.unknown);
			}

			time_played_text.setText(levelInfoList.get(this.currentLevelIndex)
					.getPlayed() + "");

			// The panel shows a note of zero or more, while the row above shows the public note
			// only when it is above zero; a negative note shows as unknown.
			if (levelInfoList.get(this.currentLevelIndex).getNote() >= 0) {
				level_note_text.setText(levelInfoList
						.get(this.currentLevelIndex).getNote()
						/ Constants.DECIMAL_PRECISION + "/5");
			} else {
				level_note_text
						.setText(R.string.unknown);
			}

			if (levelInfoList.get(this.currentLevelIndex).getPublicNote() >= 0) {
				level_global_note_text.setText(levelInfoList
						.get(this.currentLevelIndex).getPublicNote()
						/ Constants.DECIMAL_PRECISION + "/5");
			} else {
				level_global_note_text
						.setText(R.string.unknown);
			}

			// Best public time and its owner are shown or hidden together, both gated on the time
			// being above zero.
			if (levelInfoList.get(this.currentLevelIndex).getBestPublicTime() > 0) {
				level_best_public_time_text
						.setText(levelInfoList.get(this.currentLevelIndex)
								.getBestPublicTime()
								/ 1000d + "s");
				level_best_public_time_owner_text.setText(levelInfoList.get(
						this.currentLevelIndex).getBestPublicTimeOwner());
			} else {
				level_best_public_time_text
						.setText(R.string.unknown);
				level_best_public_time_owner_text
						.setText(R.string.unknown);
			}

			// A best move count above zero gates both the move count and the score; the score is
			// shown against MAX_NB_STARS, e.g. "2/" followed by that constant.
			if (levelInfoList.get(this.currentLevelIndex).getBestNbMvt() > 0) {

				level_best_nb_mvt_text.setText(levelInfoList
						.get(this.currentLevelIndex).getBestNbMvt()
						+ "");

				level_best_score_text.setText(levelInfoList
						.get(this.currentLevelIndex).getScore()
						+ "/" + Constants.MAX_NB_STARS);

			} else {
				level_best_nb_mvt_text
						.setText(R.string.unknown);
				level_best_score_text
						.setText(R.string.unknown);
			}
		} else {
			// Clears every value field so the panel keeps nothing from a selection that no longer
			// applies.
			level_dimensions_text.setText("");
			level_difficulty_text.setText("");
			best_time_text.setText("");
			time_played_text.setText("");
			level_best_public_time_text.setText("");
			level_best_public_time_owner_text.setText("");
			level_note_text.setText("");
			level_global_note_text.setText("");
			level_best_nb_mvt_text.setText("");
			level_best_score_text.setText("");
		}
	}

	/**
	 * Inflating with a null parent ignores the root layout parameters in the XML, so callers that
	 * need sizing set their own layout params afterwards.
	 */
	public TextView createTextView(String text, int color) {

		TextView textView = (TextView) LayoutInflater.from(this).inflate(
				R.layout.default_textview, null);
		textView.setText(text);
		textView.setTextColor(color);
		return textView;
	}

	/**
	 * Opens the level configuration screen in CREATING_STATE; this screen is not finished, so it
	 * comes back to the front and onResume rebuilds it.
	 */
	private void launchLevelConfig() {

		try {

			Intent intent = new Intent(this, LevelConfigIHM.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(Constants.GAME_STATE, Constants.CREATING_STATE);
			startActivity(intent);

		} catch (Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			getWarningToastHandler().createToast(R.string.toast_unknown_error,
					false);
			doBack();
		}
	}

	/**
	 * Passes this screen's own game state through. The caller must set the manager's current level
	 * first, as the row click does just before calling this.
	 */
	private void launchGame(int gameState) {

		try {

			Intent intent = new Intent(this, BombsweeperIHM.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(Constants.GAME_STATE, gameState);
			startActivity(intent);

		} catch (Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			getWarningToastHandler().createToast(R.string.toast_unknown_error,
					false);
			doBack();
		}
	}

	/**
	 * Back goes through doBack so that doFinalize runs before the screen closes.
	 */
	public void onBackPressed() {
		doBack();
	}

	/**
	 * Empty hook; doBack calls it before finish, and the refresh listener calls it on error.
	 */
	public void doFinalize() {

	}

	/**
	 * finish is called again in the catch block, so the screen still closes when doFinalize or the
	 * first finish throws.
	 */
	public void doBack() {

		try {
			doFinalize();
			finish();
		} catch (Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			getWarningToastHandler().createToast(R.string.toast_unknown_error,
					false);
			finish();
		}
	}

	/**
	 * Lazily creates the helper if it is null. For example, onCreate's catch block can call
	 * getWarningToastHandler even when the exception was thrown before warningToast was assigned.
	 */
	public GameAlertDialog getGameAlertHandler() {

		if (this.gameAlertDialog == null) {
			this.gameAlertDialog = new GameAlertDialog(this);
		}

		return this.gameAlertDialog;
	}

	public WarningToast getWarningToastHandler() {

		if (this.warningToast == null) {
			this.warningToast = new WarningToast(this);
		}
		return this.warningToast;
	}

	public LoadingDialog getLoadingDialogHandler() {

		if (this.loadingDialog == null) {
			this.loadingDialog = new LoadingDialog(this);
		}
		return this.loadingDialog;
	}

	/**
	 * Creates handlerCallback if needed and delegates the rebuild request to it rather than
	 * calling initActivity directly.
	 */
	public void askForUpdateActivity() {

		if (this.handlerCallback == null) {
			this.handlerCallback = new MyHandlerCallback(this);
		}

		this.handlerCallback.updateActivity();
	}

	/**
	 * Two-tap selection: with currentLevelIndex -1, tapping row 2 sets it to 2 and rebuilds with
	 * row 2 highlighted; tapping row 2 again loads that level into the manager and launches the
	 * game. An id outside the list is ignored.
	 */
	private class OnSelectGameListClick implements OnClickListener {

		public void onClick(View view) {

			try {

				List<Level> levelInfoList = BombsweeperResources
						.getBombsweeperResources().bombsweeperManager
						.getLevelInfoList();

				if (view.getId() >= 0 && view.getId() < levelInfoList.size()) {

					if (LevelChooser.this.currentLevelIndex == view.getId()) {
						BombsweeperResources.getBombsweeperResources().bombsweeperManager
								.setLevel(levelInfoList.get(view.getId()));
						LevelChooser.this
								.launchGame(LevelChooser.this.gameState);
					} else {

						LevelChooser.this.currentLevelIndex = view.getId();
						LevelChooser.this.initActivity();
					}
				}

			} catch (Exception e) {
				ExceptionManager.getExceptionManager().addException(e);
				LevelChooser.this.getWarningToastHandler().createToast(
						R.string.toast_unknown_error, false);
				LevelChooser.this.doBack();
			}
		}
	}

	/**
	 * Only sends an update request through the message manager, and only when connected; it does
	 * not rebuild the screen itself. On error it shows the toast with true and calls doFinalize
	 * instead of doBack, so the screen stays open.
	 */
	private class OnRefreshGameClick implements OnClickListener {

		public void onClick(View view) {

			try {

				if (BombsweeperResources.getBombsweeperResources()
						.checkConnection()) {
					BombsweeperResources.getBombsweeperResources().messageManager
							.send(MessageManager.INFO_TYPE_LEVEL, MessageManager.INFO_DETAIL_ASKS_FOR_UPDATE);
				}

			} catch (Exception e) {
				ExceptionManager.getExceptionManager().addException(e);
				LevelChooser.this.getWarningToastHandler().createToast(
						R.string.toast_unknown_error, true);
				LevelChooser.this.doFinalize();
			}
		}
	}

	/**
	 * Starts the level editor; the create button that carries this listener exists only in editing
	 * state.
	 */
	private class OnCreateGameClick implements OnClickListener {

		public void onClick(View view) {

			try {

				LevelChooser.this.launchLevelConfig();

			} catch (Exception e) {
				ExceptionManager.getExceptionManager().addException(e);
				LevelChooser.this.getWarningToastHandler().createToast(
						R.string.toast_unknown_error, false);
				LevelChooser.this.doBack();
			}
		}
	}

	/**
	 * Loads the selected level into the manager before the check, so it becomes the current level
	 * even if sharing is refused. A level whose best move count is at least MIN_MVT_TO_VALID_LEVEL
	 * gets that count stored as its minimum move count and is sent; otherwise a level-too-easy
	 * toast is shown.
	 */
	private class OnShareLevelClickListener implements OnClickListener {

		public void onClick(View view) {

			try {

				BombsweeperManager bombsweeperManager = BombsweeperResources
						.getBombsweeperResources().bombsweeperManager;
				List<Level> levelInfoList = bombsweeperManager
						.getLevelInfoList();
				bombsweeperManager
						.setLevel(levelInfoList.get(LevelChooser.this.currentLevelIndex));

				if (levelInfoList.get(LevelChooser.this.currentLevelIndex)
						.getBestNbMvt() >= Constants.MIN_MVT_TO_VALID_LEVEL) {

					bombsweeperManager.getCurrentLevel().setMinNbMvt(
							levelInfoList.get(LevelChooser.this.currentLevelIndex)
									.getBestNbMvt());
					BombsweeperResources.getBombsweeperResources().bombsweeperManager
							.sendLevel(LevelChooser.this,
									bombsweeperManager.getCurrentLevel());
				} else {
					LevelChooser.this.getWarningToastHandler().createToast(
							R.string.toast_level_too_easy, false);
				}

			} catch (Exception e) {
				ExceptionManager.getExceptionManager().addException(e);
				LevelChooser.this.getWarningToastHandler().createToast(
						R.string.toast_unknown_error, false);
				LevelChooser.this.doBack();
			}
		}
	}

	/**
	 * Deletes the selected level through the DAO first and only then removes it from the in-memory
	 * list. If the DAO call throws, the list is left as it was and the error path closes the
	 * screen.
	 */
	private class OnDeleteLevelClickListener implements OnClickListener {

		public void onClick(View view) {

			try {

				List<Level> levelInfoList = BombsweeperResources
						.getBombsweeperResources().bombsweeperManager
						.getLevelInfoList();

				if (LevelChooser.this.currentLevelIndex >= 0
						&& LevelChooser.this.currentLevelIndex < levelInfoList
								.size()) {

					BombsweeperResources.getBombsweeperResources().getDAO()
							.deleteLevel(levelInfoList.get(LevelChooser.this.currentLevelIndex));
					// Because currentLevelIndex is an int, this calls List.remove(int) and removes
					// the entry at that position. The selection is then reset to -1 so the rebuild
					// highlights no row and blanks the panel.
					levelInfoList.remove(LevelChooser.this.currentLevelIndex);
					LevelChooser.this.currentLevelIndex = -1;
					LevelChooser.this.initActivity();
				}

			} catch (Exception e) {
				ExceptionManager.getExceptionManager().addException(e);
				LevelChooser.this.getWarningToastHandler().createToast(
						R.string.toast_unknown_error, false);
				LevelChooser.this.doBack();
			}
		}
	}
}
