/*
 * Runs the game's startup work on a background thread. It merges the level list from Tools into
 * the stored levels, saves the config, dismisses the loading dialog and then sets up the shared
 * socket message manager. initGame makes a new worker only when none exists or the previous one
 * has cleared currentThread at the end of run. stopInit sets a volatile flag that run checks
 * before connecting and that initConnection checks to tear down a manager it just built. Errors
 * are recorded in ExceptionManager and shown as a toast.
 */
package com.tordavik.bombcatcher.core;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.tordavik.bombcatcher.comm.SocketMessageManager;
import com.tordavik.bombcatcher.comm.tcpssl.ClientConnection;
import com.tordavik.bombcatcher.ihm.GameActivity;
import com.tordavik.bombcatcher.object.GameConfig;
import com.tordavik.bombcatcher.object.Level;
import com.tordavik.bombcatcher.tools.ExceptionManager;
import com.tordavik.bombcatcher.tools.Tools;
import com.tordavik.bombcatcherlite.R;

import java.util.List;
import java.util.UUID;

public class BombsweeperInitalizer implements Runnable {

	private static BombsweeperInitalizer bombsweeperInitalizer;

	private Thread currentThread;
	private GameActivity gameActivity;
	private GameConfig gameConfig;

	/**
	 * Volatile because stopInit writes it on the caller's thread while the worker reads it.
	 */
	private volatile boolean mustStop;

	private BombsweeperInitalizer(GameActivity gameActivity, GameConfig gameConfig) {
		this.gameActivity = gameActivity;
		this.gameConfig = gameConfig;
		currentThread = new Thread(this);
		currentThread.start();
	}

	public static void initGame(GameActivity gameActivity, GameConfig gameConfig) {
		// currentThread is nulled when run finishes, so a call after a finished run starts a fresh
		// worker while a call during a run does nothing.
		if (bombsweeperInitalizer == null || bombsweeperInitalizer.currentThread == null) {
			bombsweeperInitalizer = new BombsweeperInitalizer(gameActivity, gameConfig);
		}
	}

	public static void stopInit() {
		if (bombsweeperInitalizer != null) {
			bombsweeperInitalizer.setMustStop(true);
		}
	}

	@Override
	public void run() {
		try {
			// try to synchro stored levels with the level list
			List<Level> newLevelInfoList = Tools.getLevelList(BombsweeperResources.getBombsweeperResources().main, gameConfig);

			// An empty list skips both the merge and the config save.
			if (newLevelInfoList.size() > 0) {
				for (Level level : newLevelInfoList) {
					Level storedLevel = BombsweeperResources.getBombsweeperResources().getDAO().getLevel(level.getUid());

					if (storedLevel == null) {
						// new level
						BombsweeperResources.getBombsweeperResources().getDAO().addLevel(level);
					} else {
						// update informations
						storedLevel.setScenarioLevel(level.getScenarioLevel());
						storedLevel.setPosition(level.getPosition());
						storedLevel.setDifficulty(level.getDifficulty());
						storedLevel.setLevelType(level.getLevelType());
						storedLevel.setLevelName(level.getLevelName());
						storedLevel.setLastChangeDate(level.getLastChangeDate());
						storedLevel.setCreationDate(level.getCreationDate());
						storedLevel.setCreator(level.getCreator());
						storedLevel.setMinNbMvt(level.getMinNbMvt());
						
						// Only the fields copied above are replaced, so every other field of the
						// stored level keeps its stored value.
						BombsweeperResources.getBombsweeperResources().getDAO().updateLevel(storedLevel);
					}
				}
				
				BombsweeperResources.getBombsweeperResources().getDAO().updateGameConfig(gameConfig);
			}

			// Dismissed before connecting; ClientConnection.run shows its own dialog for the
			// connect step.
			gameActivity.getLoadingDialogHandler().dismissLoadingDialog();
			
			if (!mustStop) {
				initConnection();
			}
		} catch (Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			gameActivity.getWarningToastHandler().createToast(R.string.toast_unknown_error, true);
		}

		// Cleared even after an error, so initGame can start a new worker.
		currentThread = null;
	}

	private void initConnection() {
		// Skipped when a manager already exists, so a repeated run reuses it.
		if (BombsweeperResources.getBombsweeperResources().messageManager == null) {

			ClientConnection clientConnection = new ClientConnection(gameActivity);
			BombsweeperResources.getBombsweeperResources().messageManager = new SocketMessageManager(gameActivity, clientConnection);
			clientConnection.initConnection(BombsweeperResources.getBombsweeperResources().messageManager);

			GameConfig gameConfig = BombsweeperResources.getBombsweeperResources().getGameConfig();
			if (gameConfig.getDeviceID() == null) {
				String deviceID = null;
				final TelephonyManager tm = (TelephonyManager) gameActivity.getSystemService(Context.TELEPHONY_SERVICE);

				final String tmDevice, tmSerial, androidId;
				tmDevice = "" + tm.getDeviceId();
				tmSerial = "" + tm.getSimSerialNumber();
				androidId = "" + Settings.Secure.getString(gameActivity.getContentResolver(),
						Settings.Secure.ANDROID_ID);

				// The ANDROID_ID hash forms the high 64 bits, and the device id and SIM serial
				// hashes form the upper and lower halves of the low 64 bits. The mask stops a
				// negative serial hash from sign-extending over the device bits. The "" + prefix
				// turns a null value into the text null, so hashCode is always callable.
				UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
				deviceID = deviceUuid.toString();

				if (deviceID != null) {
					gameConfig.setDeviceID(deviceID);
				}
			}
		}
		
		// Handles a stop that arrived during setup: if checkConnection passes, all connections
		// close and the shared manager is dropped, so the next start builds a new one.
		if (mustStop && BombsweeperResources.getBombsweeperResources().checkConnection()) {
			BombsweeperResources.getBombsweeperResources().messageManager.closeAll();
			BombsweeperResources.getBombsweeperResources().messageManager = null;
		}
	}

	public void setMustStop(boolean mustStop) {
		this.mustStop = mustStop;
	}
}
