/*
 * Opens a TLS client connection to the game server on its own thread and runs the message exchange
 * over it. run shows a loading dialog and gets the socket from SslTools. It then stores the local
 * address in the shared GameConfig, sends an authentication request and calls the inherited
 * readMessages, with doFinalize and close afterwards. close and isClosed share the socket and
 * stream fields with run. isClosed counts a connection that is still starting as open.
 */
package com.tordavik.bombcatcher.comm.tcpssl;

import android.app.Activity;
import android.util.Log;

import com.tordavik.bombcatcher.comm.MessageManager;
import com.tordavik.bombcatcher.comm.SocketConnection;
import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.ihm.GameActivity;
import com.tordavik.bombcatcher.object.GameConfig;
import com.tordavik.bombcatcherlite.Main;
import com.tordavik.bombcatcherlite.R;

import javax.net.ssl.SSLSocket;

public class ClientConnection extends SocketConnection {
	private static final String LOG_TAG = "ClientConnection";
	protected SSLSocket sc;
	
	protected String ip = Main.DEFAULT_ADDRESS;
	protected int port = Main.GAME_PORT;

	/**
	 * Stays true until the connect attempt in run ends, whether or not it succeeded; isClosed uses
	 * it to tell a pending connection from a gone one.
	 */
	private boolean isStarting = true;

	public ClientConnection(GameActivity gameActivity) {
		super(gameActivity);
	}

	@Override
	public void run() {

		try {
			gameActivity.getLoadingDialogHandler().createLoadingDialog(R.string.progress_message_connect_to_server, false);

			// getSocket returns null when no TLS context could be built and throws when connect or
			// handshake fails; either way the streams stay null and the check below reports the
			// server unreachable.
			sc = SslTools.getSocket((Activity)gameActivity, ip, port);
			if (sc != null) {
				dis = sc.getInputStream();
				dos = sc.getOutputStream();
				
				GameConfig gameConfig = BombsweeperResources.getBombsweeperResources().getGameConfig();
				gameConfig.setAddress(getAddress());
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "run() " + e.toString());
		}
		// Cleared before the null check, so from here on isClosed reports true if no socket was
		// made.
		isStarting = false;

		gameActivity.getLoadingDialogHandler().dismissLoadingDialog();

		if (sc == null || dis == null || dos == null) {
			serverUnreachable(gameActivity);
		} else {
			try {
				messageManager.send(MessageManager.INFO_TYPE_AUTHENTICATION, MessageManager.INFO_DETAIL_ASK_AUTHENTICATION);
				readMessages();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(LOG_TAG, "run() " + e.toString());
			} finally {
				// Runs whether readMessages returns or throws, so a connection that was made is
				// always released.
				doFinalize();
				close();
			}
		}
	}

	@Override
	public synchronized void close() {
		hasToClose = true;

		try {
			if (dos != null) {
				dos.close();
				dos = null;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "close() " + e.toString());
		}

		try {
			if (dis != null) {
				dis.close();
				dis = null;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "close() " + e.toString());
		}

		try {
			if (sc != null) {
				sc.close();
				sc = null;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "close() " + e.toString());
		}
	}

	@Override
	public boolean isClosed() {
		// With no socket this gives false while the connect is pending and true after a failed
		// attempt or a completed close.
		return sc == null ? !isStarting : sc.isClosed();
	}

	@Override
	public String getAddress() {
		// Needs a connected socket; run calls it right after the socket is created.
		return sc.getLocalAddress().toString();
	}
}
