/*
 * Runs Main against a StandIn server process that is started fresh for each test and stopped
 * afterwards. The tests check what a session sends and stores, the toast when the server cannot be
 * reached, the top scores screen, and how ExceptionManager stores crash reports and later sends
 * them. startSession treats the exchange as ended once messageManager is null and the top scores
 * button is visible. Assertions read standIn.output for the server's printed lines and the DAO for
 * what the app stored.
 */
package com.tordavik.bombcatcherlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.dao.DAO;
import com.tordavik.bombcatcher.ihm.TopScoresIHM;
import com.tordavik.bombcatcher.object.Bomb;
import com.tordavik.bombcatcher.object.BombList;
import com.tordavik.bombcatcher.object.Element;
import com.tordavik.bombcatcher.object.Level;
import com.tordavik.bombcatcher.object.Sprite;
import com.tordavik.bombcatcher.tools.ExceptionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	private StandIn standIn;

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
		standIn = new StandIn();
	}

	@After
	public void tearDown() throws Exception {
		// The app's managers are closed by reset before the process is destroyed.
		TestApp.reset();
		standIn.stop();
	}

	private static DAO dao() {
		return BombsweeperResources.getBombsweeperResources().getDAO();
	}

	/** Starts Main and waits until the server's update has ended the session. */
	private static Main startSession() {
		Main main = TestApp.startMain();
		TestApp.waitFor(() -> BombsweeperResources.getBombsweeperResources().messageManager == null
				&& main.findViewById(R.id.top_scores_button).getVisibility() == View.VISIBLE);
		return main;
	}

	@Test
	public void sessionSendsPendingLevelsAndStoresWhatTheServerShares() {
		// A 4x4 level with the sprite at (0,0), a bomb at (3,3) and one element is marked to be
		// sent. It is added through the DAO before Main starts, so the session finds it pending.
		Level level = new Level(4, 4);
		level.setSprite(new Sprite(new Point(0, 0)));
		level.setBombs(new BombList());
		level.addBomb(new Bomb(new Point(3, 3), 30));
		level.setElementList(new ArrayList<>());
		level.getElementList().add(Element.createElement(level, 0, 0, -1, new Point(1, 1)));
		level.setLevelName("Shared");
		level.setLastChangeDate(new java.util.Date());
		level.setMustBeSent(4);
		DAO.getDAO(RuntimeEnvironment.getApplication()).addLevel(level);

		startSession();

		String output = standIn.output();
		assertTrue(output, output.contains("authenticated") && output.contains("shared level " + level.getUid() + " stored"));
		Level stored = dao().getLevel(level.getUid());
		// After the session the level is no longer pending, and the server's copy came back with
		// level type 1.
		assertEquals("the pending level was sent", 0, stored.mustBeSent());
		assertEquals("the server's copy came back as a custom level", 1, stored.getLevelType());
	}

	@Test
	public void unreachableServerGivesAToastAndCrashReportsWaitStoredOnce() throws Exception {
		// Stopping the process first makes the connection fail and the toast appear.
		standIn.stop();
		TestApp.startMain();
		TestApp.waitFor(() -> "The server cannot be reached.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		ExceptionManager.getExceptionManager().addException(new IllegalStateException("boom"));
		// Three send attempts with no server leave exactly one stored report, so failed attempts
		// do not duplicate it.
		for (int i = 0; i < 3; i++) {
			ExceptionManager.getExceptionManager().trySendExceptions();
		}
		assertEquals(1, dao().getExceptionList(10).size());
	}

	@Test
	public void topScoresListThePlayersWithTheOwnRowHighlighted() {
		Main main = startSession();
		main.findViewById(R.id.top_scores_button).performClick();
		TopScoresIHM scores = TestApp.next(main, TopScoresIHM.class);

		LinearLayout list = (LinearLayout) scores.findViewById(R.id.score_list_layout);
		assertEquals(1, list.getChildCount());
		LinearLayout row = (LinearLayout) list.getChildAt(0);
		// Only one row, ranked 1, whose name shows as "null" because no player name was typed in
		// this test; the blue background marks the player's own row.
		assertEquals("1: null", ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals("Levels done: 0", ((TextView) ((LinearLayout) row.getChildAt(1)).getChildAt(1)).getText().toString());
		assertEquals(android.graphics.Color.BLUE, ((ColorDrawable) row.getBackground()).getColor());
	}

	@Test
	public void topScoresCloseWithoutScores() {
		TestApp.startMain();
		standIn.output();
		// With no top scores the screen finishes as soon as it starts.
		BombsweeperResources.getBombsweeperResources().getGameConfig().setTopScores(null);
		TopScoresIHM scores = TestApp.start(TopScoresIHM.class, new android.content.Intent());
		assertTrue(scores.isFinishing());
	}

	@Test
	public void crashReportsAreStoredThenSentOnTheNextResumeAndDeleted() {
		startSession();
		ExceptionManager.getExceptionManager().addException(new IllegalStateException("boom"));

		// The first resume only stores the recorded exception; nothing reaches the server yet.
		TestApp.mainController.pause().resume();
		assertEquals(1, dao().getExceptionList(10).size());
		assertTrue(!standIn.output().contains("crash report"));

		TestApp.mainController.pause().resume();
		TestApp.waitFor(() -> standIn.output().contains("IllegalStateException: boom"));
		assertEquals(0, dao().getExceptionList(10).size());
		// Splitting on the message and subtracting one counts its occurrences, here exactly one
		// send.
		assertEquals(1, standIn.output().split("IllegalStateException: boom").length - 1);
	}

	@Test
	public void exceptionManagerStoresUpToTenAndSendsOnlyWhenSomeWereStored() {
		startSession();
		// Twelve exceptions are recorded but only ten are stored, and the first try only stores
		// them.
		for (int i = 0; i < 12; i++) {
			ExceptionManager.getExceptionManager().addException(new IllegalStateException("crash " + i));
		}
		ExceptionManager.getExceptionManager().trySendExceptions();
		assertEquals(10, dao().getExceptionList(20).size());
		assertTrue(!standIn.output().contains("crash report"));

		// The second try sends all ten stored reports and deletes them, and no activity is
		// started.
		ExceptionManager.getExceptionManager().trySendExceptions();
		TestApp.waitFor(() -> standIn.output().contains("crash 9"));
		assertEquals(0, dao().getExceptionList(20).size());
		assertEquals("each stored report is sent once", 10, standIn.output().split("crash report").length - 1);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
