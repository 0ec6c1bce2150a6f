/*
 * Walks the scenario path from Main to the world pages, the level pages and the game screen,
 * building each activity from the intent its predecessor started. TestApp.draw then lays each
 * screen out and runs its drawing. setUp resets the singletons, starts Main and marks the tutorial
 * done before any test clicks Play. openWorlds keeps its controller in worldsController, so a test
 * can later recreate, pause or resume that screen. The text, texts and find helpers read view
 * trees. Tests cover page counts and indicators, locked levels, winning with a drag and losing on
 * time followed by retry, restart and back.
 */
package com.tordavik.bombcatcherlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.ihm.BombsweeperGraphic;
import com.tordavik.bombcatcher.ihm.BombsweeperIHM;
import com.tordavik.bombcatcher.ihm.ScenarioLevelPages;
import com.tordavik.bombcatcher.ihm.ScenarioWorldPages;
import com.tordavik.bombcatcher.object.Level;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScenarioTest {

	private Main main;

	@Before
	public void setUp() {
		TestApp.reset();
		main = TestApp.startMain();
		BombsweeperResources.getBombsweeperResources().getGameConfig().setTutorialDone(true);
	}

	/**
	 * Set by each openWorlds call; null until then.
	 */
	private ActivityController<ScenarioWorldPages> worldsController;

	private ScenarioWorldPages openWorlds() {
		main.findViewById(R.id.play_normal_button).performClick();
		// Built from the intent Main started, so any extras it carries reach the world pages;
		// setup takes the activity through create, start and resume.
		worldsController = Robolectric.buildActivity(ScenarioWorldPages.class, shadowOf(main).getNextStartedActivity()).setup();
		ScenarioWorldPages worlds = worldsController.get();
		// Drawing measures and lays out the screen at display size, so the pager's pages and their
		// sizes exist before tests look them up.
		TestApp.draw(worlds, worlds.findViewById(R.id.pager));
		return worlds;
	}

	private ActivityController<ScenarioLevelPages> openWorld(ScenarioWorldPages worlds, int world) {
		worlds.findViewById(R.id.pager).findViewById(world).performClick();
		ActivityController<ScenarioLevelPages> levels = Robolectric.buildActivity(ScenarioLevelPages.class,
				shadowOf(worlds).getNextStartedActivity()).setup();
		TestApp.draw(levels.get(), levels.get().findViewById(R.id.pager));
		return levels;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first collection of every TextView's text, buttons included since they are TextViews;
	 * used in assertion messages to show what the screen held.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/**
	 * Returns the first view, depth-first, whose text equals the given one exactly, so " 0/9" must
	 * match its leading space; returns null when there is none.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Level current() {
		return BombsweeperResources.getBombsweeperResources().bombsweeperManager.getCurrentLevel();
	}

	@Test
	public void worldPagesShowEachWorldWithItsScoreThenComingSoon() {
		ScenarioWorldPages worlds = openWorlds();
		ViewPager pager = (ViewPager) worlds.findViewById(R.id.pager);

		assertEquals(3, pager.getAdapter().getCount());
		LinearLayout indicator = (LinearLayout) worlds.findViewById(R.id.page_indicator_layout);
		assertEquals(3, indicator.getChildCount());
		// Width and height are only non-zero after the measure and layout done by draw in
		// openWorlds.
		assertTrue("the indicator shows once laid out", indicator.getChildAt(0).getWidth() > 0 && indicator.getChildAt(0).getHeight() > 0);
		assertEquals(pager.findViewById(1), find(pager, "World 1"));
		// " 0/9" is the world score before any level is won; after one 3/3 win it becomes " 3/9"
		// at the end of the winning test.
		assertTrue(texts(pager).toString(), find(pager, " 0/9") != null && find(pager, "World 2") != null);
		pager.setCurrentItem(1);
		TestApp.draw(worlds, pager);
		assertTrue(texts(pager).toString(), find(pager, "Coming soon") != null);
		// Drawables loaded from the same resource share a constant state, so this shows the second
		// indicator uses level_page after moving to page 1.
		assertEquals(worlds.getResources().getDrawable(R.drawable.level_page).getConstantState(),
				((LinearLayout) worlds.findViewById(R.id.page_indicator_layout)).getChildAt(1).getBackground().getConstantState());

		ActivityController<ScenarioLevelPages> levels = openWorld(worlds, 1);
		assertEquals("4x5", text(levels.get(), R.id.level_dimensions_text));

		// turning the device rebuilds both screens with their pages
		levels.recreate();
		worldsController.recreate();
		assertFalse(levels.get().isFinishing() || worldsController.get().isFinishing());
		assertEquals(3, ((ViewPager) worldsController.get().findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void levelGridBlocksLockedLevelsAndPlaysTheSelectedOne() {
		ScenarioLevelPages levels = openWorld(openWorlds(), 1).get();
		View pager = levels.findViewById(R.id.pager);

		// Level cells use their index as id. Only cell 0 ("1") has a click listener, so levels 2
		// and 3 cannot be opened, and an unplayed level shows "Unknown" as best time.
		assertEquals("1", ((TextView) pager.findViewById(0)).getText().toString());
		assertTrue(pager.findViewById(0).hasOnClickListeners());
		assertFalse(pager.findViewById(1).hasOnClickListeners());
		assertFalse(pager.findViewById(2).hasOnClickListeners());
		assertEquals("Unknown", text(levels, R.id.best_time_text));

		pager.findViewById(0).performClick();
		BombsweeperIHM game = TestApp.next(levels, BombsweeperIHM.class);
		assertEquals("First steps", current().getLevelName());
		// Backs out of the game so the activity finishes.
		game.onBackPressed();
	}

	/** Play, world 1, level 1: the game screen, drawn once. */
	private BombsweeperIHM playFirstLevel(ActivityController<ScenarioLevelPages> levels) {
		levels.get().findViewById(R.id.pager).findViewById(0).performClick();
		BombsweeperIHM game = TestApp.next(levels.get(), BombsweeperIHM.class);
		// Drawing once lays out the game view, which the touch coordinates in dragSprite rely on.
		TestApp.draw(game, TestApp.drawer(game));
		return game;
	}

	@Test
	public void winningALevelByTouchStoresTheResultAndUnlocksTheNext() {
		ScenarioWorldPages worlds = openWorlds();
		ActivityController<ScenarioLevelPages> levels = openWorld(worlds, 1);
		BombsweeperIHM game = playFirstLevel(levels);

		// level 1 in any mirroring: the bomb lies in the sprite's row, one drag away
		Point start = new Point(current().getSprite().getRealPosition());
		// dragSprite presses at the centre of the sprite's cell, moves by the cell difference to
		// the bomb and releases there.
		TestApp.dragSprite(TestApp.drawer(game), new Point(current().getSprite().getPosition()), new Point(current().getBombs().getBomb(0).getPosition()));
		// three cases a second, a step each 50 ms: the release's own step and two more in 100 ms
		TestApp.advance(100);
		Point now = current().getSprite().getRealPosition();
		// Each step moves CASE_WIDTH*3*50/1000 pixels with integer division; for a width of 40
		// that is 6 px, so 18 px after three steps. The x and y distances are summed so the check
		// holds whichever axis the drag used.
		assertEquals(3 * (BombsweeperGraphic.CASE_WIDTH * 3 * 50 / 1000), Math.abs(now.x - start.x) + Math.abs(now.y - start.y));
		// Each round moves the clock 50 ms and redraws until the result layout gets children.
		List<String> result = texts(TestApp.playUntilResult(game, 50));

		assertTrue(result.toString(), result.contains("Level completed!") && result.contains("Retry") && result.contains("Next level"));
		Level stored = BombsweeperResources.getBombsweeperResources().getDAO().getLevel("de59c4f6-845e-450c-a0df-492697e69fa7");
		// A one-drag win stores one move, a positive time and one play for that level uid.
		assertEquals(1, stored.getBestNbMvt());
		assertTrue(stored.getBestTime() > 0);
		assertEquals(1, stored.getPlayed());

		game.onBackPressed();
		// Pausing and resuming refreshes the level pages, and redrawing rebuilds the cells, so
		// cell 1 is now unlocked.
		levels.pause().resume();
		View pager = levels.get().findViewById(R.id.pager);
		TestApp.draw(levels.get(), pager);
		assertTrue(pager.findViewById(1).hasOnClickListeners());
		// The first click on a cell only selects it, showing its best moves and score and starting
		// nothing; the second click on the same cell starts the game.
		pager.findViewById(0).performClick();
		assertEquals("1", text(levels.get(), R.id.level_best_nb_mvt_text));
		assertEquals("3/3", text(levels.get(), R.id.level_best_score_text));
		assertEquals(null, shadowOf(levels.get()).getNextStartedActivity());
		pager.findViewById(0).performClick();
		TestApp.next(levels.get(), BombsweeperIHM.class).onBackPressed();

		levels.get().onBackPressed();
		// Resuming the world pages after backing out recomputes the score: level 1's 3/3 turns "
		// 0/9" into " 3/9".
		worldsController.pause().resume();
		TestApp.draw(worlds, worlds.findViewById(R.id.pager));
		assertTrue(texts(worlds.findViewById(R.id.pager)).toString(), find(worlds.findViewById(R.id.pager), " 3/9") != null);
	}

	@Test
	public void lettingTheClockRunOutLosesAndRetryRestarts() {
		BombsweeperIHM game = playFirstLevel(openWorld(openWorlds(), 1));
		View gameView = TestApp.drawer(game);

		// once the timer runs, the clock jumps past the end, as after a pause, and stays there until the loss shows
		TestApp.waitFor(() -> BombsweeperResources.getBombsweeperResources().bombsweeperManager.getTimeLeft() == 60);
		// 62 s is past the 60 s the clock showed, so the time limit has run out.
		TestApp.advance(62_000);
		// A step of 0 leaves the clock where it is; each round only draws until the loss appears.
		List<String> result = texts(TestApp.playUntilResult(game, 0));
		assertTrue(result.toString(), result.contains("Boom! The bomb exploded.") && result.contains("Retry"));

		// Retry empties the result layout, sets the view back to state 0 and restarts the clock at
		// 60.
		find(game.findViewById(R.id.result_layout), "Retry").performClick();
		TestApp.draw(game, gameView);
		assertEquals(0, ((LinearLayout) game.findViewById(R.id.result_layout)).getChildCount());
		assertEquals(0, ((BombsweeperGraphic) gameView).getCurrentState());
		TestApp.waitFor(() -> BombsweeperResources.getBombsweeperResources().bombsweeperManager.getTimeLeft() == 60);

		// Five seconds later the clock reads 55; the restart item sets it back to 60, and the back
		// item finishes the game.
		TestApp.advance(5_000);
		TestApp.waitFor(() -> BombsweeperResources.getBombsweeperResources().bombsweeperManager.getTimeLeft() == 55);
		game.onOptionsItemSelected(new RoboMenuItem(R.id.restart));
		TestApp.waitFor(() -> BombsweeperResources.getBombsweeperResources().bombsweeperManager.getTimeLeft() == 60);
		game.onOptionsItemSelected(new RoboMenuItem(R.id.back));
		assertTrue(game.isFinishing());
	}
}
