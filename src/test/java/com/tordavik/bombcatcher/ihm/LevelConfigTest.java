/*
 * Drives the level settings form opened with game_state 1. Each save runs the checks in a fixed
 * order, stops at the first failure with a toast, and leaves the form open. Once every field
 * passes, save closes the form, stores the config in the DAO and resizes the current level.
 */
package com.tordavik.bombcatcher.ihm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.object.GameConfig;
import com.tordavik.bombcatcherlite.R;
import com.tordavik.bombcatcherlite.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LevelConfigTest {

	@Test
	public void eachCheckAnswersWithItsToastInOrderThenTheFormSaves() {
		TestApp.reset();
		TestApp.startMain();
		LevelConfigIHM form = TestApp.start(LevelConfigIHM.class, new Intent().putExtra("game_state", 1));
		// Each row fixes the field the row before complained about, so together the rows prove the
		// checks' order. The last column is the expected toast. Sizes must lie from 4 to 20 and
		// the width may not exceed the height, so 21, 3 and a 7-wide, 6-high level each fail.
		String[][] cases = {
				{ "", "Mine", "4", "6", "30", "Please enter a player name." },
				{ "Alice", "", "4", "6", "30", "Please enter a level name." },
				{ "Alice", "Mine", "", "6", "30", "Please enter the width and the height of the level." },
				{ "Alice", "Mine", "4", "21", "30", "The width and the height must be between 4 and 20" },
				{ "Alice", "Mine", "3", "6", "30", "The width and the height must be between 4 and 20" },
				{ "Alice", "Mine", "7", "6", "30", "The width cannot be greater than the height." },
				{ "Alice", "Mine", "5", "6", "", "Please enter the time before the explosion." },
				{ "Alice", "Mine", "5", "6", "9", "The time before the explosion must be at least 10" } };
		for (String[] values : cases) {
			int[] ids = { R.id.player_name_text, R.id.level_name_text, R.id.level_width_text, R.id.level_height_text, R.id.explode_time_text };
			for (int i = 0; i < ids.length; i++) {
				((EditText) form.findViewById(ids[i])).setText(values[i]);
			}
			form.findViewById(R.id.save_button).performClick();
			TestApp.idle();
			assertEquals(values[5], ShadowToast.getTextOfLatestToast());
			assertFalse(form.isFinishing());
		}

		((EditText) form.findViewById(R.id.explode_time_text)).setText("10");
		// 10 seconds is the lowest time accepted, so this save passes with a 5x6 level.
		form.findViewById(R.id.save_button).performClick();
		assertTrue(form.isFinishing());
		GameConfig saved = BombsweeperResources.getBombsweeperResources().getDAO().getGameConfig();
		assertEquals("Alice", saved.getPlayerName());
		assertEquals(5, saved.getDefaultLevelWidth());
		// The saved width becomes both the default width in the stored config and the current
		// level's width.
		assertEquals(5, BombsweeperResources.getBombsweeperResources().bombsweeperManager.getCurrentLevel().getWidth());
	}
}
