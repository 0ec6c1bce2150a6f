/*
 * Drives the level editor from the edit list opened with game_state 3. The tests create a level
 * through the settings form, then place, drag, rotate and delete bars and bombs. They also
 * test-play the level to validation, save, share and delete it. Touches are sent in pixels worked
 * out from BombsweeperGraphic's button and cell sizes, and the helpers draw before and after each
 * input. The chooser is kept as an ActivityController so pause().resume() can make it reload its
 * list.
 */
package com.tordavik.bombcatcherlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.ihm.BombsweeperGraphic;
import com.tordavik.bombcatcher.ihm.BombsweeperIHM;
import com.tordavik.bombcatcher.ihm.LevelChooser;
import com.tordavik.bombcatcher.ihm.LevelConfigIHM;
import com.tordavik.bombcatcher.object.ClickableElement;
import com.tordavik.bombcatcher.object.Element;
import com.tordavik.bombcatcher.object.Level;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	private ActivityController<LevelChooser> chooser;

	@Before
	public void setUp() {
		TestApp.reset();
		TestApp.startMain();
		// past the Lite gate, as a test may: the edit list started with its Intent
		chooser = Robolectric.buildActivity(LevelChooser.class, new Intent(RuntimeEnvironment.getApplication(), LevelChooser.class).putExtra("game_state", 3)).setup();
	}

	static void fill(LevelConfigIHM form, String player, String name, String width, String height, String time) {
		((EditText) form.findViewById(R.id.player_name_text)).setText(player);
		((EditText) form.findViewById(R.id.level_name_text)).setText(name);
		((EditText) form.findViewById(R.id.level_width_text)).setText(width);
		((EditText) form.findViewById(R.id.level_height_text)).setText(height);
		((EditText) form.findViewById(R.id.explode_time_text)).setText(time);
	}

	/** Create, fill the settings form and save: the editor opens on a new empty level. */
	private BombsweeperIHM createLevel() {
		LinearLayout list = (LinearLayout) chooser.get().findViewById(R.id.level_list_layout);
		// The first row of the edit list is the create button, and level rows follow it, which is
		// why rowText adds one.
		list.getChildAt(0).findViewById(R.id.button).performClick();
		LevelConfigIHM form = TestApp.next(chooser.get(), LevelConfigIHM.class);
		// A 4x6 level with 30 seconds before the explosion, which passes every form check.
		fill(form, "Alice", "Mine", "4", "6", "30");
		form.findViewById(R.id.save_button).performClick();
		assertTrue(form.isFinishing());
		return TestApp.next(form, BombsweeperIHM.class);
	}

	private static Level level() {
		return BombsweeperResources.getBombsweeperResources().bombsweeperManager.getCurrentLevel();
	}

	/**
	 * A press and a release at the same point, read as a tap.
	 */
	private static void tap(View view, int x, int y) {
		TestApp.touch(view, MotionEvent.ACTION_DOWN, x, y);
		TestApp.touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** Taps the n-th button shown at the bottom of the editor. */
	private static void button(BombsweeperIHM ihm, View editor, int n) {
		TestApp.draw(ihm, editor);
		// Buttons are spaced one and a half widths apart, starting one width in. For n = 2 the tap
		// lands at 4 * BUTTON_WIDTH, one button height above the bottom. The product is formed
		// before dividing by 2, so an odd width loses less than a pixel.
		tap(editor, BombsweeperGraphic.BUTTON_WIDTH + BombsweeperGraphic.BUTTON_WIDTH * n * 3 / 2, editor.getHeight() - BombsweeperGraphic.BUTTON_HEIGHT);
		TestApp.draw(ihm, editor);
	}

	/** Drags a piece by whole cells. */
	private static void drag(BombsweeperIHM ihm, View editor, ClickableElement piece, int cellsX, int cellsY) {
		TestApp.draw(ihm, editor);
		// The press starts on the piece's drawn pixel position, and the move and release are whole
		// cells away.
		int x = piece.getRealPosition().x, y = piece.getRealPosition().y;
		TestApp.touch(editor, MotionEvent.ACTION_DOWN, x, y);
		TestApp.touch(editor, MotionEvent.ACTION_MOVE, x + cellsX * BombsweeperGraphic.CASE_WIDTH, y + cellsY * BombsweeperGraphic.CASE_HEIGHT);
		TestApp.touch(editor, MotionEvent.ACTION_UP, x + cellsX * BombsweeperGraphic.CASE_WIDTH, y + cellsY * BombsweeperGraphic.CASE_HEIGHT);
		TestApp.draw(ihm, editor);
	}

	private static String rowText(LevelChooser chooser, int row) {
		LinearLayout list = (LinearLayout) chooser.findViewById(R.id.level_list_layout);
		// Child 2 of a level row is the info column, and its first text holds the validation
		// state.
		LinearLayout info = (LinearLayout) ((LinearLayout) list.getChildAt(row + 1)).getChildAt(2);
		return ((TextView) info.getChildAt(0)).getText().toString();
	}

	@Test
	public void editListCreatesSelectsAndDeletesTheLevels() {
		BombsweeperIHM editor = createLevel();
		TestApp.draw(editor, TestApp.drawer(editor));
		editor.onBackPressed();
		chooser.pause().resume();

		LinearLayout list = (LinearLayout) chooser.get().findViewById(R.id.level_list_layout);
		// The create row plus the new level.
		assertEquals(2, list.getChildCount());
		assertEquals("Mine ", ((TextView) ((LinearLayout) list.getChildAt(1)).getChildAt(0)).getText().toString());
		assertEquals("Not validated", rowText(chooser.get(), 0));

		list.getChildAt(1).performClick();
		assertEquals("4x6", ((TextView) chooser.get().findViewById(R.id.level_dimensions_text)).getText().toString());
		LinearLayout buttons = (LinearLayout) chooser.get().findViewById(R.id.button_layout);
		// An unvalidated row offers only delete; after validation, share comes first and delete
		// second.
		assertEquals("an unvalidated level cannot be shared", 1, buttons.getChildCount());

		// Writing a best time and move count to the DAO marks the level validated without playing
		// it.
		Level stored = BombsweeperResources.getBombsweeperResources().getDAO().getLevelInfoList(new Level(), 0).get(0);
		stored.setBestTime(1500);
		stored.setBestNbMvt(2);
		BombsweeperResources.getBombsweeperResources().getDAO().simpleUpdateLevel(stored);
		chooser.pause().resume();
		assertEquals("Validated", rowText(chooser.get(), 0));
		buttons.getChildAt(0).findViewById(R.id.button).performClick();
		TestApp.idle();
		// Sharing needs a best move count of at least 3, and this level has 2.
		assertEquals("This level is too easy to be shared: it needs at least 3 moves.", ShadowToast.getTextOfLatestToast());

		buttons.getChildAt(1).findViewById(R.id.button).performClick();
		assertEquals(1, ((LinearLayout) chooser.get().findViewById(R.id.level_list_layout)).getChildCount());
		assertEquals(0, BombsweeperResources.getBombsweeperResources().getDAO().getLevelInfoList(new Level(), 0).size());
	}

	@Test
	public void editorBuildsTestsToValidationAndSavesTheLevel() {
		BombsweeperIHM ihm = createLevel();
		View editor = TestApp.drawer(ihm);
		TestApp.draw(ihm, editor);
		// The new level's starting elements, used to pick out pieces placed later.
		java.util.List<Element> boundary = new java.util.ArrayList<Element>(level().getElementList());

		button(ihm, editor, 0); // bars sub-menu
		// The first free edge is (0,1), since (0,0) already holds a boundary bar.
		button(ihm, editor, 0); // a horizontal bar, placed on the first free edge
		assertEquals(boundary.size() + 1, level().getElementList().size());
		Element bar = level().getElementList().stream().filter(element -> !boundary.contains(element)).findFirst().get();
		assertEquals(new Point(0, 1), bar.getPosition());
		// In the main buttons, 0 rotates the selected piece, 1 deletes it and 2 adds a bomb.
		button(ihm, editor, 2); // back to the main buttons

		// Up one cell would land on the boundary edge (0,0), so the drop is refused. One cell
		// right and down lands on the free edge (1,2).
		drag(ihm, editor, bar, 0, -1);
		assertEquals("an occupied edge sends the bar back", new Point(0, 1), bar.getPosition());
		drag(ihm, editor, bar, 1, 1);
		assertEquals(new Point(1, 2), bar.getPosition());
		// pressing rotate and sliding off it leaves the selected bar where it stands
		Point real = new Point(bar.getRealPosition());
		int buttonY = editor.getHeight() - BombsweeperGraphic.BUTTON_HEIGHT;
		TestApp.touch(editor, MotionEvent.ACTION_DOWN, BombsweeperGraphic.BUTTON_WIDTH, buttonY);
		TestApp.touch(editor, MotionEvent.ACTION_MOVE, BombsweeperGraphic.BUTTON_WIDTH, buttonY - 3 * BombsweeperGraphic.CASE_HEIGHT);
		TestApp.touch(editor, MotionEvent.ACTION_UP, BombsweeperGraphic.BUTTON_WIDTH, buttonY - 3 * BombsweeperGraphic.CASE_HEIGHT);
		// The bar has not moved and stays selected, so the next tap rotates it.
		assertEquals(real, bar.getRealPosition());
		button(ihm, editor, 0); // rotate the selected bar
		assertEquals(1, bar.getOrientation());
		button(ihm, editor, 1); // delete it
		assertEquals(boundary.size(), level().getElementList().size());

		// A new level already holds one bomb, so the count becomes two. The added bomb takes the
		// first free cell, (1,0).
		button(ihm, editor, 2); // a bomb, on the first free cell
		assertEquals(2, level().getBombs().size());
		// Dropping on (0,0), the sprite's cell, is refused. One left and three down lands on
		// (0,3).
		drag(ihm, editor, level().getBombs().getBomb(1), -1, 0);
		assertEquals("the sprite's cell sends the bomb back", new Point(1, 0), level().getBombs().getBomb(1).getPosition());
		drag(ihm, editor, level().getBombs().getBomb(1), -1, 3);
		assertEquals(new Point(0, 3), level().getBombs().getBomb(1).getPosition());

		ihm.onOptionsItemSelected(new RoboMenuItem(R.id.config_game));
		LevelConfigIHM form = TestApp.next(ihm, LevelConfigIHM.class);
		// The form opens filled with the level's settings. The new time, 40, is applied to the
		// bombs already placed.
		assertEquals("4", ((EditText) form.findViewById(R.id.level_width_text)).getText().toString());
		fill(form, "Alice", "Two bombs", "4", "6", "40");
		form.findViewById(R.id.save_button).performClick();
		assertEquals("Two bombs", level().getLevelName());
		assertEquals(40, level().getBombs().getBomb(1).getExplodeTime());

		ihm.onOptionsItemSelected(new RoboMenuItem(R.id.test_game));
		View game = TestApp.drawer(ihm);
		TestApp.draw(ihm, game);
		// Down onto the added bomb at (0,3), on to (0,5), then right to (3,5). These three drags
		// become the saved best move count.
		for (Point[] move : new Point[][] { { new Point(0, 0), new Point(0, 3) }, { new Point(0, 3), new Point(0, 5) }, { new Point(0, 5), new Point(3, 5) } }) {
			TestApp.dragSprite(game, move[0], move[1]);
			// Advances 50 ms and redraws until the move has ended or the drawer is no longer the
			// game view.
			TestApp.waitFor(() -> {
				TestApp.advance(50);
				TestApp.draw(ihm, game);
				// the move has ended and the timer has seen the bomb reached, if any
				return TestApp.drawer(ihm) != game || level().getSprite().getPosition().equals(move[1]) && !(Boolean) TestApp.getField(game, "isUpdating")
						&& level().getBombs().getBombList().stream().allMatch(bomb -> bomb.isDefused() || !bomb.getPosition().equals(move[1]));
			});
		}
		// Test play ends by returning to the editor view, which then toasts "Validated".
		TestApp.waitFor(() -> {
			TestApp.advance(50);
			TestApp.draw(ihm, TestApp.drawer(ihm));
			return TestApp.drawer(ihm) == editor;
		});
		TestApp.idle();
		assertEquals("Validated", ShadowToast.getTextOfLatestToast());

		TestApp.draw(ihm, editor);
		// Leaving the editor saves the level, and resuming the chooser reloads its list.
		ihm.onOptionsItemSelected(new RoboMenuItem(R.id.back));
		chooser.pause().resume();
		assertEquals("Validated", rowText(chooser.get(), 0));
		Level saved = BombsweeperResources.getBombsweeperResources().getDAO().getLevelInfoList(new Level(), 0).get(0);
		assertEquals(3, saved.getBestNbMvt());
		assertEquals(2, BombsweeperResources.getBombsweeperResources().getDAO().getLevel(saved.getUid()).getBombs().size());

		// sharing: this Lite session has ended its connection, so the level waits to be sent
		LinearLayout list = (LinearLayout) chooser.get().findViewById(R.id.level_list_layout);
		list.getChildAt(1).performClick();
		LinearLayout buttons = (LinearLayout) chooser.get().findViewById(R.id.button_layout);
		assertEquals(2, buttons.getChildCount());
		buttons.getChildAt(0).findViewById(R.id.button).performClick();
		TestApp.idle();
		assertEquals("The level could not be sent; it will be sent later.", ShadowToast.getTextOfLatestToast());
		// Bit 4 of mustBeSent queues the level in getLevelToSend, and sharing starts no activity.
		assertEquals(4, BombsweeperResources.getBombsweeperResources().getDAO().getLevelToSend().get(0).mustBeSent() & 4);
		assertNull(shadowOf(chooser.get()).getNextStartedActivity());
	}
}
