/*
 * Plays a level shared by another player through the custom-level list: it is listed with its
 * note, opened, won and rated. A second test checks that refresh sends the server its update
 * request. setUp stores a copy of the first shipped level as type 1, with a creator and a public
 * note. Each test opens LevelChooser with game_state 5 to list that level.
 */
package com.tordavik.bombcatcherlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tordavik.bombcatcher.comm.MessageManagerTest.FakeConnection;
import com.tordavik.bombcatcher.comm.SocketMessageManager;
import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.dao.DAO;
import com.tordavik.bombcatcher.ihm.BombsweeperIHM;
import com.tordavik.bombcatcher.ihm.LevelChooser;
import com.tordavik.bombcatcher.object.Level;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomMapsTest {

	private static final String UID = "0b5c7e2a-3d4f-4a6b-8c9d-0e1f2a3b4c5d";

	@Before
	public void setUp() {
		TestApp.reset();
		TestApp.startMain();
		// a level shared by another player, as the server hands it on
		DAO dao = BombsweeperResources.getBombsweeperResources().getDAO();
		Level level = dao.getLevel("de59c4f6-845e-450c-a0df-492697e69fa7").duplicateLevel();
		level.setUid(UID);
		level.setLevelType(1);
		level.setLevelName("Bob's level");
		level.setCreator("Bob");
		// Notes are kept in thousandths: 3500 shows as "3.5/5", and a rating of 4 is stored as
		// 4000.
		level.setPublicNote(3500);
		dao.addLevel(level);
	}

	/**
	 * Depth-first search of the view tree for the first view of the given class; it returns null
	 * when none matches.
	 */
	private static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void customLevelIsListedPlayedAndRated() {
		// past the Lite gate, as a test may
		LevelChooser chooser = TestApp.start(LevelChooser.class, new Intent().putExtra("game_state", 5));
		LinearLayout row = (LinearLayout) ((LinearLayout) chooser.findViewById(R.id.level_list_layout)).getChildAt(0);
		// The row's children are the name with a trailing space, the note, and a layout whose
		// first text reads "creator - width x height".
		assertEquals("Bob's level ", ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals("3.5/5", ((TextView) row.getChildAt(1)).getText().toString());
		assertEquals("Bob - 4x5", ((TextView) ((LinearLayout) row.getChildAt(2)).getChildAt(0)).getText().toString());

		// The first click selects the row and fills the detail panel. The list is rebuilt after
		// it, so the row is looked up again before the second click opens the game.
		row.performClick();
		assertEquals("3.5/5", ((TextView) chooser.findViewById(R.id.level_global_note_text)).getText().toString());
		row = (LinearLayout) ((LinearLayout) chooser.findViewById(R.id.level_list_layout)).getChildAt(0);
		row.performClick();
		BombsweeperIHM game = TestApp.next(chooser, BombsweeperIHM.class);
		TestApp.draw(game, TestApp.drawer(game));

		Level level = BombsweeperResources.getBombsweeperResources().bombsweeperManager.getCurrentLevel();
		// One drag from the sprite's cell to the first bomb, after which the test waits for the
		// result screen.
		TestApp.dragSprite(TestApp.drawer(game), level.getSprite().getPosition(), level.getBombs().getBomb(0).getPosition());
		LinearLayout result = TestApp.playUntilResult(game, 50);

		((RatingBar) find(result, RatingBar.class)).setRating(4);
		// The buttons sit in the last child of the result's first layout, and the second of them
		// is the rating button.
		LinearLayout buttons = (LinearLayout) ((LinearLayout) result.getChildAt(0)).getChildAt(((LinearLayout) result.getChildAt(0)).getChildCount() - 1);
		Button rate = (Button) buttons.getChildAt(1).findViewById(R.id.button);
		assertEquals("Rate", rate.getText().toString());
		rate.performClick();
		Level stored = BombsweeperResources.getBombsweeperResources().getDAO().getLevel(UID);
		assertEquals(4000, stored.getNote());
		// mustBeSent is a set of bits, and bit 2 marks the new rating for sending. The button is
		// disabled after use.
		assertEquals(2, stored.mustBeSent() & 2);
		assertTrue(!rate.isEnabled());
		game.onBackPressed();
	}

	@Test
	public void refreshAsksTheServerForUpdatesWhenConnected() {
		LevelChooser chooser = TestApp.start(LevelChooser.class, new Intent().putExtra("game_state", 5));
		FakeConnection connection = new FakeConnection();
		// The manager is replaced so the refresh request reaches a connection that records it.
		BombsweeperResources.getBombsweeperResources().messageManager = new SocketMessageManager(chooser, connection);
		find(chooser.findViewById(R.id.head_layout), ImageButton.class).performClick();
		assertEquals(1, connection.sent.size());
		// An empty uuid, type 2 and detail 3: the request that carries the last level update time.
		assertTrue(connection.sent.get(0).startsWith("{#;#}2{#;#}3{#;#}"));
	}
}
