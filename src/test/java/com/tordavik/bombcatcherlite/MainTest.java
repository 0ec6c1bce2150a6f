/*
 * Drives Main under Robolectric through TestApp, which first clears the app's singletons and then
 * starts Main, waiting until the loading work has ended. Each test checks one part of the main
 * screen. These are the visible menu with the top scores button hidden, the player-name dialog
 * refusing an empty name, the full-version toast on the custom and edit buttons, and the AdView
 * placed in the game screen's frame.
 */
package com.tordavik.bombcatcherlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.ihm.BombsweeperIHM;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void setUp() {
		// Must run before startMain: the singletons outlive a test in the sandbox, so a previous
		// test's managers and DAO would otherwise carry over.
		TestApp.reset();
	}

	@Test
	public void startShowsTheMenuWithTopScoresHidden() {
		Main main = TestApp.startMain();

		for (int id : new int[] { R.id.play_normal_button, R.id.play_custom_button, R.id.edit_button, R.id.tutorial_button }) {
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		}
		assertEquals("Play", ((Button) main.findViewById(R.id.play_normal_button)).getText().toString());
		// INVISIBLE rather than GONE, so the button keeps its place in the layout while hidden.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.top_scores_button).getVisibility());
		// the world levels were merged into the database behind the loading dialog
		assertNotNull(BombsweeperResources.getBombsweeperResources().getDAO().getLevel("de59c4f6-845e-450c-a0df-492697e69fa7"));
	}

	@Test
	public void playerNameDialogRefusesAnEmptyNameAndSavesATypedOne() {
		TestApp.startMain();
		// The name dialog is picked by having a login_text field, so the test does not depend on
		// which other dialogs start-up showed or in what order.
		Dialog dialog = ShadowDialog.getShownDialogs().stream()
				.filter(shown -> shown.findViewById(R.id.login_text) != null).findFirst().get();
		assertTrue(dialog.isShowing());

		dialog.findViewById(R.id.ok_button).performClick();
		// Running the main looper lets the click's work finish, so the toast is recorded before it
		// is read.
		TestApp.idle();
		assertEquals("Please enter a player name.", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		((EditText) dialog.findViewById(R.id.login_text)).setText("Alice");
		dialog.findViewById(R.id.ok_button).performClick();
		TestApp.idle();
		assertTrue(!dialog.isShowing());
		assertEquals("Alice", BombsweeperResources.getBombsweeperResources().getDAO().getGameConfig().getPlayerName());
	}

	@Test
	public void customMapsAndEditAnswerWithTheLiteGate() {
		Main main = TestApp.startMain();
		for (int id : new int[] { R.id.play_custom_button, R.id.edit_button }) {
			// Cleared for each button, so the second button cannot pass on the first button's
			// toast.
			ShadowToast.reset();
			main.findViewById(id).performClick();
			TestApp.idle();
			assertEquals("This feature is only available in the full version.", ShadowToast.getTextOfLatestToast());
			// No activity was started: the toast replaces opening the screen.
			assertEquals(null, org.robolectric.Shadows.shadowOf(main).getNextStartedActivity());
		}
	}

	@Test
	public void gameScreenPlacesTheAdBannerInItsFrame() {
		Main main = TestApp.startMain();
		// Set before clicking Play; TestApp.next then asserts that Play started
		// ScenarioWorldPages.
		BombsweeperResources.getBombsweeperResources().getGameConfig().setTutorialDone(true);
		main.findViewById(R.id.play_normal_button).performClick();
		com.tordavik.bombcatcher.ihm.ScenarioWorldPages worlds = TestApp.next(main, com.tordavik.bombcatcher.ihm.ScenarioWorldPages.class);
		// The game screen below is started straight from an intent rather than from a level click,
		// so the scenario level list is initialised by hand first.
		BombsweeperResources.getBombsweeperResources().bombsweeperManager.initScenarioLevelInfoList();
		BombsweeperIHM game = TestApp.start(BombsweeperIHM.class, new android.content.Intent().putExtra("game_state", 0));

		FrameLayout adframe = (FrameLayout) game.findViewById(game.getResources().getIdentifier("adframe", "id", game.getPackageName()));
		// Exactly one child must be in the frame, and it must be the AdView.
		assertEquals(1, adframe.getChildCount());
		assertTrue(adframe.getChildAt(0) instanceof AdView);
		worlds.finish();
	}
}
