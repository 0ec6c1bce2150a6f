/*
 * Shows the levels of one scenario as swipeable pages of numbered buttons, each page a grid of 4
 * rows by 3 columns, with an info panel about the selected level and a row of page indicators.
 * onCreate reads the scenario number from the intent, sizes the level buttons from the display
 * width and attaches the pager adapter. onResume filters the manager's full level list down to
 * this scenario, finds the selected level and the page count, jumps to that level's page, then
 * calls updateActivity to rebuild the pages and fill the info panel. The fragments, adapter and
 * listeners all read the outer fields levelInfoList, currentLevelIndex and pageNb. One click on a
 * playable level selects it, and a second click on the same level starts the game activity.
 */
package com.tordavik.bombcatcher.ihm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcher.core.BombsweeperManager;
import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.object.Level;
import com.tordavik.bombcatcher.tools.ExceptionManager;
import com.tordavik.bombcatcher.tools.GameAlertDialog;
import com.tordavik.bombcatcher.tools.LoadingDialog;
import com.tordavik.bombcatcher.tools.MyHandlerCallback;
import com.tordavik.bombcatcher.tools.ScoreView;
import com.tordavik.bombcatcher.tools.WarningToast;
import com.tordavik.bombcatcherlite.Main;
import com.tordavik.bombcatcherlite.R;

import java.util.ArrayList;
import java.util.List;

//====================================================================================================
/**
 * Activity listing the levels of a scenario
 * 
 */
public class ScenarioLevelPages extends FragmentActivity implements GameActivity {
    /**
     * Fraction of the display height given to the info scroll area in onCreate, e.g. 1280 px tall
     * gives a 192 px high area.
     */
    private final static double INFO_RATIO = 0.15;
    /**
     * Side of each page indicator square as a fraction of display width, e.g. 720 px wide gives 72
     * px squares.
     */
    private final static double PAGE_INDICATOR_RATIO = 0.1;
    /**
     * Fraction of display width for each level number square; this class never reassigns it.
     */
    private static double LEVEL_NB_SIZE_RATIO = 0.15;
	/**
	 * Computed in onCreate and shared by every page; with a 720 px display it is 108 px, and the
	 * star row under each number is a third of it (36 px).
	 */
	private static int LEVEL_NB_SIZE;
	/**
	 * The page size is always NB_LINE_MAX * NB_COLUMN_MAX, 12 levels, and every page and index
	 * calculation uses that product.
	 */
	private final static int NB_LINE_MAX = 4;
	private final static int NB_COLUMN_MAX = 3;
	
	private ViewPager mPager;

    protected GameAlertDialog gameAlertDialog;
    protected LoadingDialog loadingDialog;
	protected MyHandlerCallback handlerCallback;
	private WarningToast warningToast;
	private MyAdapter mAdapter;
    /**
     * Levels of this scenario only, in the order of the manager's full list, rebuilt on each
     * resume; indexes into it serve as button view ids and as currentLevelIndex.
     */
    private List<Level> levelInfoList;
    /**
     * Index into levelInfoList of the selected level, or -1 when none is selected.
     */
    private int currentLevelIndex = -1;
    /**
     * Scenario number whose levels are listed; defaults to 1 when the intent lacks the extra.
     */
    private int scenarioLevel;
    /**
     * Number of pages, 0 until onResume computes it, so the adapter reports no pages before the
     * first resume.
     */
    private int pageNb;

	@Override
	// override super class method
	// function called to create the activity
	protected void onCreate(Bundle savedInstanceState) {
		// Any failure while building the screen is logged, a warning toast is shown and the
		// activity closes.
		try {
			super.onCreate(savedInstanceState);

			// create popups
			this.gameAlertDialog = new GameAlertDialog(this);
			this.warningToast = new WarningToast(this);
			this.loadingDialog = new LoadingDialog(this);
			this.handlerCallback = new MyHandlerCallback(this);
			// Window features must be requested before setContentView, so this has to stay above
			// the layout inflation.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			        WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// initialize user interface
			setContentView(R.layout.scenario_levels);
			
			Intent intent = this.getIntent();
			if (intent != null) {
                this.scenarioLevel = intent.getIntExtra(Constants.SCENARIO_LEVEL, 1);
			}
			
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Set before the adapter exists, because every page built later sizes its level
            // buttons from this value.
            ScenarioLevelPages.LEVEL_NB_SIZE = (int) (display.getWidth()*ScenarioLevelPages.LEVEL_NB_SIZE_RATIO);

			// The adapter is created before pageNb is known; pages appear only after onResume
			// calls updateActivity.
			mAdapter = new MyAdapter(getSupportFragmentManager());
            
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.setAdapter(mAdapter); 
            
	        ScrollView scroll_info_layout = (ScrollView) findViewById(R.id.scroll_info_layout);
	        scroll_info_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (display.getHeight() * INFO_RATIO) ));
		} catch (Exception e) {
			// add exception to exception manager
			ExceptionManager.getExceptionManager().addException(e);

			// show a warning message
			this.getWarningToastHandler().createToast(R.string.toast_unknown_error, false);

			// go back to previous activity
			this.doBack();
		}
	}

	/**
	 * Saves no pages: the fragment manager cannot rebuild LevelFragment, an inner class, and fails
	 * to save a page that is off screen. The adapter builds the pages again.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Rebuilds the list on every resume, so results recorded while a level was played show up on
	 * return.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();
			BombsweeperManager bm = BombsweeperResources.getBombsweeperResources().bombsweeperManager;
			// The manager's scenario list must be initialised before getLevelInfoList is read on
			// the next line.
			bm.initScenarioLevelInfoList();
            List<Level>  fullLevelInfoList = BombsweeperResources.getBombsweeperResources().bombsweeperManager.getLevelInfoList();
            this.levelInfoList = new ArrayList<Level>();
            
            // Index of the manager's current level in the full list; the loop below translates it
            // into an index in the filtered list.
            int fullLevelIndex = bm.getLevelIndex(bm.getCurrentLevel());
            for (int i = 0; i < fullLevelInfoList.size(); i++) {
                Level l = fullLevelInfoList.get(i);
                if (l.getScenarioLevel() == this.scenarioLevel) {
                    this.levelInfoList.add(l);
                    if (fullLevelIndex == i) {
                        // The level was just appended, so its index in the filtered list is the
                        // list size minus one.
                        this.currentLevelIndex = levelInfoList.size()-1;
                    }
                }
            }
            // Ceiling division: 13 levels give 12/12+1 = 2 pages and 12 give 11/12+1 = 1; an empty
            // list gives -1/12+1 = 1, one empty page, since Java division truncates toward zero.
            this.pageNb = ((this.levelInfoList.size()-1)/(NB_COLUMN_MAX*NB_LINE_MAX))+1;
            // Page holding the selected level, e.g. index 13 is on page 1; with -1 the truncating
            // division gives page 0.
            int currentPage = this.currentLevelIndex/(NB_COLUMN_MAX*NB_LINE_MAX);
            mPager.setCurrentItem(currentPage);
            // The listener is attached after the jump above, so that jump is not reported to it.
            mPager.setOnPageChangeListener(new MyOnPageChangeListener());
			// updateActivity also tells the adapter the data changed, so the pages are rebuilt
			// with the new list and page count.
			updateActivity();
		} catch (Exception e) {
			// add exception to exception manager
			ExceptionManager.getExceptionManager().addException(e);

			// show a warning message
			this.getWarningToastHandler().createToast(R.string.toast_unknown_error, false);

			// go back to previous activity
			this.doBack();
		}
	}
	
	/**
	 * Runs when setContentView installs the layout; pageNb is still 0 then, so the indicator loop,
	 * which reads mPager, does not run before mPager is assigned.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		this.displayPageIndicator();
	}
	
	/**
	 * Clears the indicator row and adds one square per page, giving the pager's current page a
	 * different drawable from the others.
	 */
	private void displayPageIndicator() {
        LinearLayout scroll_info_layout = (LinearLayout) findViewById(R.id.page_indicator_layout);
        scroll_info_layout.removeAllViews();
        int size = (int) (PAGE_INDICATOR_RATIO*((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth());
        for (int i = 0; i < this.pageNb; i++) {
            ImageView indicator = new ImageView(this);
            indicator.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            if (mPager.getCurrentItem() == i) {
                indicator.setBackgroundResource(R.drawable.level_page);
            } else {
                indicator.setBackgroundResource(R.drawable.page_indicator);
            }
            scroll_info_layout.addView(indicator);
        }
	}

    /**
     * The caller must have set the level on the manager first; this only starts the game activity
     * with the requested state as an extra.
     */
    private void launchGame(int state) {
        try {
            // display game activity
            Intent gameIntent = new Intent(this, BombsweeperIHM.class);

            // start the game activity in a new task
            gameIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // pass the requested game state and start the game activity
            gameIntent.putExtra(Constants.GAME_STATE, state);
            this.startActivity(gameIntent);
        } catch (Exception e) {
            // add exception to exception manager
            ExceptionManager.getExceptionManager().addException(e);

            // show a warning message
            this.getWarningToastHandler().createToast(R.string.toast_unknown_error, false);

            // go back to previous activity
            this.doBack();
        }
    }

	@Override
	public void doFinalize() {
	}

	/**
	 * If finalization or finish throws, the error is logged and finish is attempted again.
	 */
	@Override
	public void doBack() {
		try {
			// do finalization
			this.doFinalize();

			// go to previous activity
			this.finish();
		} catch (Exception e) {
			// add exception to exception manager
			ExceptionManager.getExceptionManager().addException(e);

			// show a warning message
			this.getWarningToastHandler().createToast(R.string.toast_unknown_error, false);

			// go back to previous activity
			this.finish();
		}
	}
	
	@Override
	public void updateActivity() {
		// Because the adapter returns POSITION_NONE, this drops every page and builds them again,
		// which redraws the selection highlight.
		mPager.getAdapter().notifyDataSetChanged();
		TextView level_dimensions_view = (TextView) findViewById(R.id.level_dimensions_view);
		TextView level_difficulty_view = (TextView) findViewById(R.id.level_difficulty_view);
		TextView best_time_view = (TextView) findViewById(R.id.best_time_view);
		TextView time_played_view = (TextView) findViewById(R.id.time_played_view);
		TextView level_best_public_time_view = (TextView) findViewById(R.id.level_best_public_time_view);
        TextView level_best_public_time_owner_view = (TextView) findViewById(R.id.level_best_public_time_owner_view);
        TextView level_best_nb_mvt_view = (TextView) findViewById(R.id.level_best_nb_mvt_view);
        TextView level_best_score_view = (TextView) findViewById(R.id.level_best_score_view);

        level_dimensions_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.VERY_SMALL_TEXT_SIZE);
        level_difficulty_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.VERY_SMALL_TEXT_SIZE);
        best_time_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.VERY_SMALL_TEXT_SIZE);
        time_played_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.VERY_SMALL_TEXT_SIZE);
        level_best_public_time_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.VERY_SMALL_TEXT_SIZE);
        level_best_public_time_owner_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.VERY_SMALL_TEXT_SIZE);
        level_best_nb_mvt_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.VERY_SMALL_TEXT_SIZE);
        level_best_score_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.VERY_SMALL_TEXT_SIZE);
        
		TextView level_dimensions_text = (TextView) findViewById(R.id.level_dimensions_text);
		TextView level_difficulty_text = (TextView) findViewById(R.id.level_difficulty_text);
		TextView best_time_text = (TextView) findViewById(R.id.best_time_text);
		TextView time_played_text = (TextView) findViewById(R.id.time_played_text);
		TextView level_best_public_time_text = (TextView) findViewById(R.id.level_best_public_time_text);
        TextView level_best_public_time_owner_text = (TextView) findViewById(R.id.level_best_public_time_owner_text);
        TextView level_best_nb_mvt_text = (TextView) findViewById(R.id.level_best_nb_mvt_text);
        TextView level_best_score_text = (TextView) findViewById(R.id.level_best_score_text);

        level_dimensions_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.VERY_SMALL_TEXT_SIZE);
        level_difficulty_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.VERY_SMALL_TEXT_SIZE);
        best_time_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.VERY_SMALL_TEXT_SIZE);
        time_played_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.VERY_SMALL_TEXT_SIZE);
        level_best_public_time_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.VERY_SMALL_TEXT_SIZE);
        level_best_public_time_owner_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.VERY_SMALL_TEXT_SIZE);
        level_best_nb_mvt_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.VERY_SMALL_TEXT_SIZE);
        level_best_score_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.VERY_SMALL_TEXT_SIZE);
        
        // An index of -1 or one past the rebuilt list blanks every field in the else branch
        // instead.
        if (this.currentLevelIndex >= 0 && this.currentLevelIndex < this.levelInfoList.size()) {
            BombsweeperManager bm = BombsweeperResources.getBombsweeperResources().bombsweeperManager;
            // Makes the manager's current level follow the selection, so the values below come
            // from the manager's copy.
            bm.setLevel(this.levelInfoList.get(this.currentLevelIndex));
            Level curLevel = bm.getCurrentLevel();
            // Dimensions read as width x height, e.g. "9x9".
            level_dimensions_text.setText(this.levelInfoList.get(this.currentLevelIndex).getWidth()+"x"+this.levelInfoList.get(this.currentLevelIndex).getHeight());
            // A difficulty of 0 or less counts as unknown; otherwise it is shown out of 5, e.g.
            // "3/5".
            if (curLevel.getDifficulty() > 0) {
                level_difficulty_text.setText(curLevel.getDifficulty()+"/5");
            } else {
                level_difficulty_text.setText(R.string.unknown);
            }
            if (curLevel.getBestTime() > 0) {
                // Times are kept in milliseconds and shown in seconds, e.g. 12345 becomes
                // "12.345s".
                best_time_text.setText((curLevel.getBestTime()/1000.0)+"s");
            } else {
                best_time_text.setText(R.string.unknown);
            }
            time_played_text.setText(curLevel.getPlayed()+"");
            if (curLevel.getBestPublicTime() > 0) {
                level_best_public_time_text.setText((curLevel.getBestPublicTime()/1000.0)+"s");
                level_best_public_time_owner_text.setText(curLevel.getBestPublicTimeOwner());
            } else {
                level_best_public_time_text.setText(R.string.unknown);
                level_best_public_time_owner_text.setText(R.string.unknown);
            }
            // A positive best move count is the sign that the level has a result; only then are
            // moves and score shown, the same rule the grid uses for stars.
            if (curLevel.getBestNbMvt() > 0) {
                level_best_nb_mvt_text.setText(curLevel.getBestNbMvt()+"");
                level_best_score_text.setText(curLevel.getScore()+"/"+Constants.MAX_NB_STARS);
            } else {
                level_best_nb_mvt_text.setText(R.string.unknown);
                level_best_score_text.setText(R.string.unknown);
            }
		} else {
            level_dimensions_text.setText("");
            level_difficulty_text.setText("");
            best_time_text.setText("");
            time_played_text.setText("");
            level_best_public_time_text.setText("");
            level_best_public_time_owner_text.setText("");
            level_best_nb_mvt_text.setText("");
            level_best_score_text.setText("");
		}
		
	}
	
	/**
	 * These getters recreate their helper if it is null, so callers always get an object even if
	 * onCreate failed early.
	 */
	@Override
	public GameAlertDialog getGameAlertHandler() {
		if (this.gameAlertDialog == null) {
			this.gameAlertDialog = new GameAlertDialog(this);
		}
		return this.gameAlertDialog;
	}

	@Override
	public WarningToast getWarningToastHandler() {
		if (this.warningToast == null) {
			this.warningToast = new WarningToast(this);
		}
		return this.warningToast;
	}

	@Override
	public LoadingDialog getLoadingDialogHandler() {
		if (this.loadingDialog == null) {
			this.loadingDialog = new LoadingDialog(this);
		}
		return this.loadingDialog;
	}

	/**
	 * Refreshes by way of the handler callback instead of calling updateActivity directly,
	 * creating the callback if needed.
	 */
	@Override
	public void askForUpdateActivity() {
		if (this.handlerCallback == null) {
			this.handlerCallback = new MyHandlerCallback(this);
		}
		this.handlerCallback.updateActivity();
	}
	
	// a screen of the viewpager
    public class LevelFragment extends Fragment {
        private int position;
        public LevelFragment (int position) {
            super();
            this.position = position;
        }
        
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Created outside the try so a partly built layout can still be returned if building
            // it fails.
            LinearLayout contentLayout = new LinearLayout(ScenarioLevelPages.this);

            try {
                contentLayout.setOrientation(LinearLayout.VERTICAL);
                
                // Index of the first level on this page, e.g. page 2 starts at 24.
                int initPos = position*(NB_COLUMN_MAX*NB_LINE_MAX);
                for (int l = 0; l < NB_LINE_MAX; l++) {
                    int linePos = l * NB_COLUMN_MAX;
                    LinearLayout levelLine = new LinearLayout(ScenarioLevelPages.this);
                    levelLine.setOrientation(LinearLayout.HORIZONTAL);
                    levelLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    for (int c = 0; c < NB_COLUMN_MAX; c++) {
                        // Index into levelInfoList for this cell, e.g. page 1, row 2, column 1
                        // gives 12 + 6 + 1 = 19.
                        int pos = linePos + c + initPos;
                        
                        FrameLayout levelContent = new FrameLayout(ScenarioLevelPages.this);
                        levelContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
                        
                        LinearLayout levelLayout = new LinearLayout(ScenarioLevelPages.this);
                        levelLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                        levelLayout.setOrientation(LinearLayout.VERTICAL);
                        
                        TextView levelText = (TextView) (LayoutInflater.from(ScenarioLevelPages.this).inflate(R.layout.default_textview, null));
                        levelText.setLayoutParams(new FrameLayout.LayoutParams(ScenarioLevelPages.LEVEL_NB_SIZE, ScenarioLevelPages.LEVEL_NB_SIZE, Gravity.CENTER));
                        levelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.MEDIUM_TEXT_SIZE);
                        // Cells past the end of the list keep empty text, get id -1 and no click
                        // listener.
                        if (pos < ScenarioLevelPages.this.levelInfoList.size()) {
                            BombsweeperManager bm = BombsweeperResources.getBombsweeperResources().bombsweeperManager;
                            levelText.setText((ScenarioLevelPages.this.levelInfoList.get(pos).getPosition())+"");
                            // Only playable levels get a click listener; the selected one gets the
                            // highlighted background and blocked ones a locked background.
                            if (bm.canPlayLevel(ScenarioLevelPages.this.levelInfoList.get(pos))) {
                                if (ScenarioLevelPages.this.currentLevelIndex == pos) {
                                    levelText.setBackgroundResource(R.drawable.level_nb_selected);
                                } else {
                                    levelText.setBackgroundResource(R.drawable.level_nb);
                                }
                                levelText.setOnClickListener(new OnSelectLevelClickListener());
                            } else {
                                levelText.setBackgroundResource(R.drawable.level_nb_blocked);
                            }
                            // The click listener reads this id back as the index into
                            // levelInfoList.
                            levelText.setId(pos);
                        } else {
                            levelText.setId(-1);
                        }
                        levelLayout.addView(levelText);
                        
                        ScoreView score = null;
                        // Stars come from the level's score only if it has a best move count;
                        // otherwise an empty row of stars keeps the cells aligned.
                        if (pos < ScenarioLevelPages.this.levelInfoList.size() && ScenarioLevelPages.this.levelInfoList.get(pos).getBestNbMvt() > 0) {
                            score = new ScoreView(ScenarioLevelPages.this, ScenarioLevelPages.this.levelInfoList.get(pos).getScore(), Constants.MAX_NB_STARS);
                        } else {
                            score = new ScoreView(ScenarioLevelPages.this, 0, Constants.MAX_NB_STARS);
                        }
                        score.setLayoutParams(new LinearLayout.LayoutParams(ScenarioLevelPages.LEVEL_NB_SIZE, ScenarioLevelPages.LEVEL_NB_SIZE/3));
                        levelLayout.addView(score);
                        
                        levelContent.addView(levelLayout);
                        levelLine.addView(levelContent);
                    }
                    contentLayout.addView(levelLine);
                }
	        } catch (Exception e) {
	            // add exception to exception manager
	            ExceptionManager.getExceptionManager().addException(e);

	            // show a warning message
	            getWarningToastHandler().createToast(R.string.toast_unknown_error, false);

	            // go back to previous activity
	            doBack();
	        }
            // Returned even after a failure, in which case it may hold only some rows.
            return contentLayout;
		}
		
    }
    
    /**
     * Builds a new LevelFragment for each page index, with pageNb pages.
     */
    public class MyAdapter extends FragmentPagerAdapter {
        @Override
        public int getItemPosition(Object object)
        {
           // Treating every page as gone makes notifyDataSetChanged rebuild all pages from the
           // current list.
           return POSITION_NONE;
        }
      public MyAdapter(FragmentManager fm) {
        super(fm);
      }

      @Override
      public int getCount() {
          return pageNb;
      }

      @Override
      public Fragment getItem(int position) {
    	  // Redraws the indicators each time a page is built, so their count follows pageNb after
    	  // a data change.
    	  displayPageIndicator();
          return new LevelFragment(position);
      }
    }
    
    /**
     * Only a page selection matters here; it redraws the indicators so the highlight follows the
     * swiped page.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener 
    {
        @Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
			displayPageIndicator();
		}
    }
	
    // Click on the icon of the level
	private class OnSelectLevelClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) {
			try {
			    BombsweeperManager bm = BombsweeperResources.getBombsweeperResources().bombsweeperManager;
				int id = v.getId();
				// The range check skips id -1 and any index no longer valid for the rebuilt list.
				if (id >= 0 && id < levelInfoList.size()) {
				    if (ScenarioLevelPages.this.currentLevelIndex == id) {
	                    bm.setLevel(levelInfoList.get(id));
	                    launchGame(Constants.RUNNING_STATE);
				    } else {
				        ScenarioLevelPages.this.currentLevelIndex = id;
				        // Rebuilds the pages so the new selection is highlighted, and fills the
				        // info panel for it.
				        updateActivity();
				    }
				}
			} catch (Exception e) {
				// add exception to exception manager
				ExceptionManager.getExceptionManager().addException(e);

				// show a warning message
				getWarningToastHandler().createToast(R.string.toast_unknown_error, false);

				// go back to previous activity
				doBack();
			}
		}
	}
}
//====================================================================================================
// end of file
