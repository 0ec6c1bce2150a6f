/*
 * Robolectric tests of the tutorial flow: opening the tutorial from the main screen, watching it
 * play to its result panel, then using Replay and the play_game menu, and checking that the play
 * button opens the tutorial only until it is marked done. Both tests read and change the
 * tutorial-done flag in the shared BombsweeperResources singleton, so each one starts from
 * TestApp.reset().
 */
package com.tordavik.bombcatcherlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.ihm.BombsweeperIHM;
import com.tordavik.bombcatcher.ihm.ScenarioWorldPages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

	@Before
	public void setUp() {
		TestApp.reset();
	}

	/**
	 * Walks the view tree depth first. A Button is also a TextView, so its text is added to texts
	 * as well, and TextViews are not searched further. Buttons end up in layout order, which the
	 * Replay/Play index checks rely on.
	 */
	private static void collect(View view, List<String> texts, List<Button> buttons) {
		if (view instanceof Button) {
			buttons.add((Button) view);
		}
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts, buttons);
			}
		}
	}

	@Test
	public void tutorialPlaysItselfToItsResult() {
		Main main = TestApp.startMain();
		main.findViewById(R.id.tutorial_button).performClick();
		BombsweeperIHM game = TestApp.next(main, BombsweeperIHM.class);
		// The flag is already set when the tutorial game opens, before any step has played.
		assertTrue(BombsweeperResources.getBombsweeperResources().getDAO().getGameConfig().isTutorialDone());

		// The tutorial view is the first child of drawer_frame.
		View tutorial = ((ViewGroup) game.findViewById(R.id.drawer_frame)).getChildAt(0);
		TestApp.draw(game, tutorial);
		// the player's touches are ignored
		TestApp.touch(tutorial, MotionEvent.ACTION_DOWN, 10, 10);
		LinearLayout result = (LinearLayout) game.findViewById(R.id.result_layout);
		// Each poll moves the clock by 50 and redraws, so the tutorial can advance without input
		// until the result layout gets children.
		TestApp.waitFor(() -> {
			TestApp.advance(50);
			TestApp.draw(game, tutorial);
			return result.getChildCount() > 0;
		});

		// Each text must have been shown as a toast at some point during the run, not only the
		// last one.
		for (String explanation : new String[] { "Touch the robot and slide your finger along a row or a column.",
				"The robot pushes the bars in its way.", "A bar cannot be pushed against another bar.",
				"Watch the time: the bomb explodes when it reaches 0.", "Reach every bomb before the time runs out to win." }) {
			assertTrue(explanation, ShadowToast.showedToast(explanation));
		}
		List<String> texts = new ArrayList<String>();
		List<Button> buttons = new ArrayList<Button>();
		collect(result, texts, buttons);
		assertTrue(texts.toString(), texts.contains("The tutorial is over!"));
		assertEquals("Replay", buttons.get(0).getText().toString());
		assertEquals("Play", buttons.get(1).getText().toString());

		buttons.get(0).performClick();
		TestApp.draw(game, tutorial);
		// Replay empties the result panel and puts the level's sprite back at the origin.
		assertEquals(0, result.getChildCount());
		assertEquals(new android.graphics.Point(0, 0), BombsweeperResources.getBombsweeperResources().bombsweeperManager.getCurrentLevel().getSprite().getPosition());

		game.onOptionsItemSelected(new RoboMenuItem(R.id.play_game));
		assertTrue(game.isFinishing());
		TestApp.next(game, ScenarioWorldPages.class);
	}

	@Test
	public void playOpensTheTutorialUntilItIsDone() {
		Main main = TestApp.startMain();
		main.findViewById(R.id.play_normal_button).performClick();
		BombsweeperIHM game = TestApp.next(main, BombsweeperIHM.class);
		// Expects game_state 6 only when no other activity was queued after the game. If one was
		// queued, the -1 makes the assertion fail.
		assertEquals(6, shadowOf(main).getNextStartedActivity() == null ? game.getIntent().getIntExtra("game_state", -1) : -1);
		game.onOptionsItemSelected(new RoboMenuItem(R.id.replay_tutorial));
		game.onBackPressed();

		main.findViewById(R.id.play_normal_button).performClick();
		// The second press goes to ScenarioWorldPages, and nothing else is queued after it.
		TestApp.next(main, ScenarioWorldPages.class);
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
