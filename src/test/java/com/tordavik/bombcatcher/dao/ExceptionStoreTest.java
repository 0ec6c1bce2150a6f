/*
 * Checks the DAO's stored exception traces, the success flags of level writes, and the text form
 * of scores and top scores. The DAO is opened on the Robolectric application.
 */
package com.tordavik.bombcatcher.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.tordavik.bombcatcher.object.Bomb;
import com.tordavik.bombcatcher.object.BombList;
import com.tordavik.bombcatcher.object.Element;
import com.tordavik.bombcatcher.object.Level;
import com.tordavik.bombcatcher.object.Score;
import com.tordavik.bombcatcher.object.Sprite;
import com.tordavik.bombcatcher.object.TopScores;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ExceptionStoreTest {

	@Test
	public void exceptionsAreStoredUpToTheLimitAskedAndDeletedTogether() {
		DAO dao = DAO.getDAO(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 3; i++) {
			dao.addException("trace " + i);
		}
		// The limit caps the list and the oldest traces come first. With three stored and a limit
		// of 2, traces 0 and 1 come back.
		assertEquals(Arrays.asList("trace 0", "trace 1"), dao.getExceptionList(2));
		assertEquals(3, dao.getExceptionList(10).size());
		dao.deleteExceptions();
		assertEquals(0, dao.getExceptionList(10).size());
	}

	@Test
	public void levelWritesSayWhetherTheyHappened() {
		DAO dao = DAO.getDAO(RuntimeEnvironment.getApplication());
		// A 4x4 level with a sprite, one bomb and an empty element list is enough for all three
		// writes.
		Level level = new Level(4, 4);
		level.setSprite(new Sprite(new Point(0, 0)));
		level.setBombs(new BombList());
		level.addBomb(new Bomb(new Point(3, 3), 30));
		level.setElementList(new ArrayList<Element>());
		assertTrue(dao.addLevel(level));
		assertTrue(dao.updateLevel(level));
		assertTrue(dao.deleteLevel(level));
		assertFalse("no row is left to update", dao.updateLevel(level));
	}

	@Test
	public void scoresAndTopScoresRoundTrip() {
		// The constructor's first argument is written last: Score(2, 5, 83500, "Alice", "device")
		// gives "5{#//#}83500{#//#}Alice{#//#}device{#//#}2". Reading that text back writes the
		// same text.
		Score score = Score.deserialize(new Score(2, 5, 83500, "Alice", "device").serialize());
		assertEquals("5{#//#}83500{#//#}Alice{#//#}device{#//#}2", score.serialize());

		TopScores topScores = new TopScores(2);
		topScores.getScores().add(score);
		topScores.getScores().add(new Score(3, 1, 1000, "Bob", "other"));
		TopScores read = TopScores.deserialize(topScores.serialize());
		assertEquals(2, read.getScores().size());
		assertEquals(topScores.serialize(), read.serialize());
		// Empty text reads as a list with no scores, and a score with two of its five fields reads
		// as null.
		assertEquals(0, TopScores.deserialize("").getScores().size());
		assertEquals(null, Score.deserialize("1{#//#}2"));
	}
}
