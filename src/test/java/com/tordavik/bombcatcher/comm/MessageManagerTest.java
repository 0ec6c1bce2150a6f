/*
 * Tests the client's message layer. A message is a list of fields split by "{#;#}" and ended by
 * "{#!#}", and the layer must read messages from chunks cut anywhere, pass them on in arrival
 * order, and write requests with the uuid, type and detail first. RecordingManager logs each
 * parsed message as "uuid|type|info|args". FakeConnection keeps every outgoing string and a close
 * flag, so the tests can compare exact wire text. Each test starts from TestApp.reset() and a
 * fresh Main, because the last test writes the shared game config.
 */
package com.tordavik.bombcatcher.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.ihm.GameActivity;
import com.tordavik.bombcatcherlite.Main;
import com.tordavik.bombcatcherlite.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {

	/** Records what would go to the server and whether it was closed. */
	public static class FakeConnection implements SocketConnectionInterface {
		public final List<String> sent = new ArrayList<String>();
		public boolean closed;

		public void reconnect() {
		}

		public boolean send(String msg) {
			sent.add(msg);
			return true;
		}

		public void initConnection(MessageManagerInterface messageManager) {
		}

		public void close() {
			closed = true;
		}

		public boolean isClosed() {
			return closed;
		}

		public String getAddress() {
			return "/127.0.0.1";
		}

		public void setGameActivity(GameActivity gameActivity) {
		}
	}

	/** Keeps each parsed message instead of acting on it. */
	static class RecordingManager extends MessageManager {
		/**
		 * Synchronized because parsed messages are handled on MessageTranslation threads while the
		 * test thread polls the size.
		 */
		final List<String> received = Collections.synchronizedList(new ArrayList<String>());

		public boolean send(int type, int info, String... param) {
			return false;
		}

		public boolean translateMessage(String uuid, int type, int info, String... param) {
			received.add(uuid + "|" + type + "|" + info + "|" + String.join(",", param));
			return true;
		}

		public void connectionLost() {
		}
	}

	private Main main;

	@Before
	public void setUp() {
		TestApp.reset();
		main = TestApp.startMain();
	}

	@Test
	public void readsAreCutIntoMessagesWhereverTheyEnd() {
		RecordingManager manager = new RecordingManager();
		// The chunk stops inside a separator ("{#"), so no message is complete yet.
		manager.translateMessage("u{#;#}2{#;#}6{#;#}a{#");
		assertTrue(manager.received.isEmpty());
		manager.translateMessage(";#}b{#!#}u{#;#}2{#;#}5{#!#}u{#;#}1{#!#}u{#!#}");
		// "u{#;#}1" is recorded as "u|1|0|", so a missing detail reads as 0 and missing arguments
		// as an empty list. The records come from other threads, so containsAll is used rather
		// than an ordered compare.
		TestApp.waitFor(() -> manager.received.size() == 3);
		assertTrue(manager.received.toString(), manager.received.containsAll(Arrays.asList("u|2|6|a,b", "u|2|5|", "u|1|0|")));
	}

	@Test
	public void messagesAreHandledInTheOrderTheyArrived() {
		RecordingManager manager = new RecordingManager() {
			// Type 1 spins until the second message has been recorded or another
			// MessageTranslation thread is WAITING behind it. If messages ran in parallel, the
			// second would finish first and the exact-order check below would fail.
			public boolean translateMessage(String uuid, int type, int info, String... param) {
				// the uuid assignment is slow: it goes on once the next message has run or waits
				while (type == 1 && received.isEmpty() && Thread.getAllStackTraces().keySet().stream().noneMatch(
						thread -> thread instanceof MessageTranslation && thread != Thread.currentThread() && thread.getState() == Thread.State.WAITING)) {
					Thread.yield();
				}
				return super.translateMessage(uuid, type, info, param);
			}
		};
		manager.translateMessage("u{#;#}1{#;#}1{#!#}u{#;#}2{#;#}0{#!#}");
		TestApp.waitFor(() -> manager.received.size() == 2);
		assertEquals(Arrays.asList("u|1|1|", "u|2|0|"), manager.received);
	}

	@Test
	public void refusalsToastTheirReasonAndCloseAndAWrongUuidCloses() {
		FakeConnection connection = new FakeConnection();
		RecordingManager manager = new RecordingManager();
		manager.setClientConnection(connection);
		manager.setGameActivity(main);
		// Each refusal is type 1, detail 2, and its first argument picks the reason. Without an
		// argument the generic text is shown, and code "9" shows its second argument as the text.
		String[][] refusals = { {}, { "0" }, { "1" }, { "2" }, { "3" }, { "9", "Server closed for maintenance" } };
		String[] toasts = { "Authentication failed.", "Wrong login or password.", "This version of the game is too old. Please update it.",
				"This version of the game is too recent for the server.", "This version of the game is corrupted.", "Server closed for maintenance" };
		for (int i = 0; i < refusals.length; i++) {
			connection.closed = false;
			assertTrue(manager.checkBadAuthentication(false, "", 1, 2, refusals[i]));
			// Runs the main looper so the toast posted by the refusal exists before it is read.
			TestApp.idle();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertTrue(connection.closed);
		}

		// With a uuid set, a type 2 message passes only when its uuid matches; another uuid closes
		// the connection.
		manager.setUuid("session");
		connection.closed = false;
		assertFalse(manager.checkBadAuthentication(false, "session", 2, 5));
		assertFalse(connection.closed);
		assertTrue(manager.checkBadAuthentication(false, "other", 2, 5));
		assertTrue(connection.closed);
	}

	@Test
	public void requestsCarryTheUuidTypeDetailAndTheirArguments() {
		FakeConnection connection = new FakeConnection();
		SocketMessageManager manager = new SocketMessageManager(main, connection);
		BombsweeperResources.getBombsweeperResources().getGameConfig().setPlayerName("Alice");
		BombsweeperResources.getBombsweeperResources().getGameConfig().setDeviceID("device");

		// No uuid is set yet, so the first field is empty. This login carries "2", a fixed id, the
		// package name and the serialized config.
		manager.send(1, 0);
		manager.setUuid("s1");
		// Detail 3 appends the DAO's last level update time, as Date.getTime() milliseconds.
		manager.send(2, 3);
		manager.send(2, 4, "2", "update");
		// Type 1 goes out with an empty uuid even after setUuid, as the fourth expected string
		// shows.
		manager.send(1, 2, "0");

		long lastUpdate = BombsweeperResources.getBombsweeperResources().getDAO().getLastLevelUpdate().getTime();
		assertEquals(Arrays.asList(
				"{#;#}1{#;#}0{#;#}2{#;#}13bc5ef6-7c0f-477a-bbd1-d85e67909ebc{#;#}com.tordavik.bombcatcherlite{#;#}"
						+ BombsweeperResources.getBombsweeperResources().getGameConfig().completeSerialize() + "{#!#}",
				"s1{#;#}2{#;#}3{#;#}" + lastUpdate + "{#!#}",
				"s1{#;#}2{#;#}4{#;#}2{#;#}update{#!#}",
				"{#;#}1{#;#}2{#;#}0{#!#}"), connection.sent);
		// The config separates its fields with "{#-#}", so the name and device id set above appear
		// side by side.
		assertTrue(connection.sent.get(0).contains("Alice{#-#}device{#-#}"));
	}
}
