/*
 * Checks scenario progress and the duplicate check run before sharing a level. Each test resets
 * the app and starts Main, so the shared resources hold the six shipped levels and a fresh game
 * config.
 */
package com.tordavik.bombcatcher.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordavik.bombcatcher.object.GameConfig;
import com.tordavik.bombcatcher.object.Level;
import com.tordavik.bombcatcherlite.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BombsweeperManagerTest {

	private BombsweeperManager manager;
	private GameConfig gameConfig;

	@Before
	public void setUp() {
		TestApp.reset();
		TestApp.startMain();
		manager = BombsweeperResources.getBombsweeperResources().bombsweeperManager;
		gameConfig = BombsweeperResources.getBombsweeperResources().getGameConfig();
	}

	@Test
	public void scenarioResumesAfterTheLastWonLevelAndUnlocksOneMore() {
		// With nothing won, play resumes on position 1, and only that level may be played.
		assertTrue(manager.initScenarioLevelInfoList());
		List<Level> levels = manager.getLevelInfoList();
		assertEquals(6, levels.size());
		assertEquals(1, manager.getCurrentLevel().getPosition());
		assertTrue(manager.canPlayLevel(levels.get(0)));
		assertFalse(manager.canPlayLevel(levels.get(1)));

		// Marking position 2 as the last won moves the current level to position 3 and unlocks it,
		// but not position 4.
		gameConfig.setLastLevelObject(levels.get(1));
		manager.initScenarioLevelInfoList();
		assertEquals(3, manager.getCurrentLevel().getPosition());
		assertTrue(manager.canPlayLevel(levels.get(2)));
		assertFalse(manager.canPlayLevel(levels.get(3)));

		gameConfig.setLastLevelObject(levels.get(5));
		manager.initScenarioLevelInfoList();
		assertEquals("past the last level it stays on the last", 6, manager.getCurrentLevel().getPosition());
	}

	@Test
	public void aMirroredCopyOfAStoredLevelIsNotSent() {
		// The copy is the first shipped level with its uid cleared, set to type 0 and mirrored
		// with mode 3. The check still finds the stored level among its mirrorings, so the copy is
		// not unique until its sprite moves.
		Level copy = BombsweeperResources.getBombsweeperResources().getDAO().getLevel("de59c4f6-845e-450c-a0df-492697e69fa7").duplicateLevel();
		copy.setUid(null);
		copy.setLevelType(0);
		copy.rotate(3);
		assertFalse(manager.checkLevelUnicity(copy));
		copy.getSprite().setPosition(new android.graphics.Point(1, 1));
		assertTrue(manager.checkLevelUnicity(copy));

		// Unmirrored and with the sprite on (3,4), the copy matches the stored level again, so
		// sendLevel toasts a refusal.
		copy.rotate(0);
		copy.getSprite().setPosition(new android.graphics.Point(3, 4));
		manager.sendLevel(BombsweeperResources.getBombsweeperResources().main, copy);
		TestApp.idle();
		assertEquals("This level already exists.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
