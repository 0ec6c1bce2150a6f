/*
 * Full-screen activity that shows the scenario worlds as swipeable pages, one page per world plus
 * a last "coming soon" page, with a row of indicator squares under them. onCreate builds the pager
 * and its adapter, but the page count stays zero until onResume reloads the level list from the
 * shared BombsweeperManager and calls updateActivity. The adapter then builds one LevelFragment
 * per page, and each page sums its world's scores from levelInfoList. Tapping a world opens
 * ScenarioLevelPages for that world number. Any exception is logged, shown as a toast and closes
 * the screen through doBack.
 */
package com.tordavik.bombcatcher.ihm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcher.core.BombsweeperManager;
import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.object.Level;
import com.tordavik.bombcatcher.tools.ExceptionManager;
import com.tordavik.bombcatcher.tools.GameAlertDialog;
import com.tordavik.bombcatcher.tools.LoadingDialog;
import com.tordavik.bombcatcher.tools.MyHandlerCallback;
import com.tordavik.bombcatcher.tools.WarningToast;
import com.tordavik.bombcatcherlite.Main;
import com.tordavik.bombcatcherlite.R;

import java.util.List;

public class ScenarioWorldPages extends FragmentActivity implements GameActivity {
	
	/**
	 * Side of each indicator square as a share of screen width; on a 720 px wide display each
	 * square is 72 px.
	 */
	private static final double PAGE_INDICATOR_RATIO = 0.1;
	/**
	 * Background for each page by position; pages at or past the array length fall back to
	 * level_nb.
	 */
	private static final int [] WORLD_IMAGE_IDS = new int [] {R.drawable.world1, R.drawable.world2, R.drawable.coming_soon};
	/**
	 * LEVEL_NB_SIZE is static, so it is shared by every instance; onCreate sets it to half the
	 * screen width before any page can be built, e.g. 720 px gives 360 px world tiles with a 120
	 * px score row.
	 */
	private static double LEVEL_NB_SIZE_RATIO = 0.5;
	private static int LEVEL_NB_SIZE;
	
    protected GameAlertDialog gameAlertDialog;
    protected MyHandlerCallback handlerCallback;
    protected LoadingDialog loadingDialog;
    private WarningToast warningToast;
    private MyAdapter mAdapter;
    private ViewPager mPager;
    /**
     * Filled in onResume and read by every LevelFragment to total its world's scores.
     */
    private List <Level> levelInfoList; 
    /**
     * Number of pages shown; it is zero until onResume runs, so the pager starts empty.
     */
    private int pageNb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			gameAlertDialog = new GameAlertDialog(this);
			warningToast = new WarningToast(this);
			loadingDialog = new LoadingDialog(this);
			handlerCallback = new MyHandlerCallback(this);
			// Android requires window features to be requested before setContentView, so this
			// order must stay.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,   
		              WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			setContentView(R.layout.scenario_worlds);
			Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			LEVEL_NB_SIZE = (int)(display.getWidth() * LEVEL_NB_SIZE_RATIO);
			mAdapter = new MyAdapter(getSupportFragmentManager());
			mPager = (ViewPager)findViewById(R.id.pager);
			mPager.setAdapter(mAdapter);
			mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		} catch (Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
			doBack();
		}
    }
    
    /**
     * Saves no pages: the fragment manager cannot rebuild LevelFragment, an inner class, and fails
     * to save a page that is off screen. The adapter builds the pages again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onResume() {
    	try {
    		super.onResume();
    		BombsweeperManager bM = BombsweeperResources.getBombsweeperResources().bombsweeperManager;
    		// The list is rebuilt on each resume, so scores earned in a world show when the player
    		// comes back to this screen.
    		bM.initScenarioLevelInfoList();
    		this.levelInfoList = BombsweeperResources.getBombsweeperResources().bombsweeperManager.getLevelInfoList();
    		// Page count is the last entry's scenario level plus one for the coming-soon page; if
    		// the last level belongs to world 2, pageNb is 3, giving worlds 1 and 2 on pages 0 and
    		// 1 and "coming soon" on page 2.
    		pageNb = this.levelInfoList.get(this.levelInfoList.size() - 1).getScenarioLevel() + 1;
    		// Tells the adapter the data changed, so the pager rebuilds every page with the new
    		// count and scores.
    		updateActivity();
    	} catch (Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
			doBack();
		}
    }
	
	public class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getCount() {
			return pageNb;
		}
		@Override
		public Fragment getItem(int position) {
			// Redraws the indicator row whenever a page is built, so the number of squares follows
			// a changed pageNb.
			displayPageIndicator();
			return new LevelFragment(position);
		}
		@Override
		public int getItemPosition(Object object){
			// Reporting every page as gone forces the pager to recreate all fragments on
			// notifyDataSetChanged instead of keeping stale ones.
			return POSITION_NONE;
		}
	}
	
	public class MyOnPageChangeListener implements OnPageChangeListener {
		public void onPageScrollStateChanged(int state) {}
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		public void onPageSelected(int position) {
			displayPageIndicator();
		}
	}
	
	/**
	 * Clears the indicator row and adds one square per page, marking the square of the current
	 * pager item with a different drawable.
	 */
	private void displayPageIndicator(){
		LinearLayout scroll_info_layout = (LinearLayout)findViewById(R.id.page_indicator_layout);
		scroll_info_layout.removeAllViews();
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int size = (int) (display.getWidth() * PAGE_INDICATOR_RATIO);
		
		for(int n = 0; n < pageNb; n++){
			ImageView item = new ImageView(this);
			LayoutParams params = new LinearLayout.LayoutParams(size, size);
			item.setLayoutParams(params);
			if(mPager.getCurrentItem() == n){
				item.setBackgroundResource(R.drawable.level_page);
			} else {
				item.setBackgroundResource(R.drawable.page_indicator);
			}
			scroll_info_layout.addView(item);
		}
	}
	
	public class LevelFragment extends Fragment {
		private int position;
		public LevelFragment(int p) {
			super();
			position = p;
		}
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
			LinearLayout view = new LinearLayout(ScenarioWorldPages.this);
			try {
				
				// Setting the content View
				view.setOrientation(LinearLayout.VERTICAL);
				LinearLayout level_area = new LinearLayout(ScenarioWorldPages.this);
				level_area.setOrientation(LinearLayout.HORIZONTAL);
				LayoutParams paramsInfos = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
				level_area.setLayoutParams(paramsInfos);
				
				// level info view
				FrameLayout level_item = new FrameLayout(ScenarioWorldPages.this);
				level_item.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
				
				LinearLayout level_content = new LinearLayout(ScenarioWorldPages.this);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER); 
				level_content.setLayoutParams(params);
				level_content.setOrientation(LinearLayout.VERTICAL);
				
				TextView level_nb_view = (TextView)LayoutInflater.from(ScenarioWorldPages.this).inflate(R.layout.default_textview, null);
				level_nb_view.setLayoutParams(new FrameLayout.LayoutParams(LEVEL_NB_SIZE, LEVEL_NB_SIZE, Gravity.CENTER));
				level_nb_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.BIG_TEXT_SIZE);
				LinearLayout score_area_layout = new LinearLayout(ScenarioWorldPages.this);
				score_area_layout.setOrientation(LinearLayout.HORIZONTAL);
				score_area_layout.setLayoutParams(new LinearLayout.LayoutParams(LEVEL_NB_SIZE, LEVEL_NB_SIZE / 3));
				
				ImageView image = new ImageView(ScenarioWorldPages.this);
				image.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
				score_area_layout.addView(image);
				
				TextView score_view = new TextView(ScenarioWorldPages.this);
				LayoutParams paramsScore = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
				score_view.setLayoutParams(paramsScore);
				score_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.MEDIUM_TEXT_SIZE);
				score_view.setTextColor(Color.WHITE);
				
				// Every position before the last is a world numbered position + 1; the last
				// position is the coming-soon page.
				if(position < (pageNb - 1)){
					int nameId = position + 1;
					int score = 0;
					int total = 0;
					// Each level of this world adds one to total, but its score counts only when
					// getBestNbMvt() is above zero; a world of 3 levels with two played, scoring 3
					// and 2, shows "5/" followed by 3 times MAX_NB_STARS.
					for(int i = 0; i < levelInfoList.size(); i ++){
						Level level = levelInfoList.get(i);
						if(level.getScenarioLevel() == (position + 1)){
							total ++;
							if(level.getBestNbMvt() > 0){
								score += level.getScore();
							}
						}
					}
					level_nb_view.setText(getResources().getString(R.string.world) + " " + nameId);
					// Stores the world number (1 or more) as the view id;
					// OnSelectLevelClickListener reads it back to know which world was tapped.
					level_nb_view.setId(position + 1);
					image.setImageResource(R.drawable.bomb);
					score_view.setText(" " + score + "/" + (total * Constants.MAX_NB_STARS));
					level_nb_view.setOnClickListener(new OnSelectLevelClickListener());
				} else {
					level_nb_view.setText(getResources().getString(R.string.coming_soon));
					image.setBackgroundColor(Color.TRANSPARENT);
					score_view.setText("");
				}
				
				// The bounds check keeps a page count larger than the image array from indexing
				// past its end.
				if((position >= 0) && (position < WORLD_IMAGE_IDS.length)){
					level_nb_view.setBackgroundResource(WORLD_IMAGE_IDS[position]);
				} else {
					level_nb_view.setBackgroundResource(R.drawable.level_nb);
				}
				
				level_content.addView(level_nb_view);
				score_area_layout.addView(score_view);
				level_content.addView(score_area_layout);
				level_item.addView(level_content);
				level_area.addView(level_item);
				view.addView(level_area);
			} catch (Exception e) {
				ExceptionManager.getExceptionManager().addException(e);
				getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
				doBack();
			}
			return view;
		}
	}
	
	private class OnSelectLevelClickListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			try {
				int worldId = view.getId();
				// Only ids above zero start a level screen, so a view whose id was never set is
				// ignored.
				if(worldId > 0){
					Intent intent = new Intent(ScenarioWorldPages.this, ScenarioLevelPages.class);
		    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		// The world number travels as the SCENARIO_LEVEL extra to ScenarioLevelPages.
		    		intent.putExtra(Constants.SCENARIO_LEVEL, worldId);
		    		startActivity(intent);
				}
			} catch (Exception e) {
				ExceptionManager.getExceptionManager().addException(e);
				getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
				doBack();
			}
		}
	}
	
	@Override
	public void doFinalize() {
	}

	@Override
	public void doBack() {
		try {
			doFinalize();
			finish();
		} catch (Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
			finish();
		}
	}

	@Override
	public void updateActivity() {
		mPager.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Each getter creates its helper again when the field is null, so callers get a helper even if
	 * onCreate failed before assigning it.
	 */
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
}
