package com.tordavik.bombcatcher.dao;

import static org.junit.Assert.assertEquals;

import com.tordavik.bombcatcher.object.Score;
import com.tordavik.bombcatcher.object.TopScores;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ExceptionStoreTest {

	@Test
	public void exceptionsAreStoredUpToTheLimitAskedAndDeletedTogether() {
		DAO dao = DAO.getDAO(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 3; i++) {
			dao.addException("trace " + i);
		}
		assertEquals(Arrays.asList("trace 0", "trace 1"), dao.getExceptionList(2));
		assertEquals(3, dao.getExceptionList(10).size());
		dao.deleteExceptions();
		assertEquals(0, dao.getExceptionList(10).size());
	}

	@Test
	public void scoresAndTopScoresRoundTrip() {
		Score score = Score.deserialize(new Score(2, 5, 83500, "Alice", "device").serialize());
		assertEquals("5{#//#}83500{#//#}Alice{#//#}device{#//#}2", score.serialize());

		TopScores topScores = new TopScores(2);
		topScores.getScores().add(score);
		topScores.getScores().add(new Score(3, 1, 1000, "Bob", "other"));
		TopScores read = TopScores.deserialize(topScores.serialize());
		assertEquals(2, read.getScores().size());
		assertEquals(topScores.serialize(), read.serialize());
		assertEquals(0, TopScores.deserialize("").getScores().size());
		assertEquals(null, Score.deserialize("1{#//#}2"));
	}
}
