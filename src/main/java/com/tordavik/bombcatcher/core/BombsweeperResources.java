package com.tordavik.bombcatcher.core;

import com.tordavik.bombcatcher.comm.MessageManager;
import com.tordavik.bombcatcher.dao.DAO;
import com.tordavik.bombcatcher.ihm.BombsweeperIHM;
import com.tordavik.bombcatcher.ihm.LevelChooser;
import com.tordavik.bombcatcher.ihm.TopScoresIHM;
import com.tordavik.bombcatcher.object.GameConfig;
import com.tordavik.bombcatcherlite.Main;

/**
 * Class containing the main components of the application and sharing them
 */
public class BombsweeperResources {

	/**
	 * Shared application state, held by a lazily created singleton. Creation is not synchronized.
	 */
	public Main main;
	private static BombsweeperResources bombsweeperResources;
	
	/* Utils Objects */
	public BombsweeperIHM bombsweeperIHM;
	public LevelChooser levelChooser;
	public TopScoresIHM topScoresIHM;
	private DAO dao;
	
	/**
	 * Config File Object
	 */
	private GameConfig gameConfig;
	
	// Object
	public BombsweeperManager bombsweeperManager;
	public MessageManager messageManager; 
	
	/*************/
	/** Getters **/
	/*************/
	public GameConfig getGameConfig() {
		// Loaded lazily and again after doFinalize clears it.
		if(gameConfig == null) {
			reloadGameConfig();
		}
		return gameConfig;
	}
	
	/**
	 * When storage has no config, a default one is created and stored. In-memory top scores carry
	 * over to the reloaded config.
	 */
	public GameConfig reloadGameConfig() {
		GameConfig gameConfig =  getDAO().getGameConfig();
		if(gameConfig == null) {
			gameConfig = new GameConfig();
			getDAO().updateGameConfig(gameConfig);
		}		
		if (gameConfig != null) {	
			if(this.gameConfig != null) {
				gameConfig.setTopScores(this.gameConfig.getTopScores());
			}
			this.gameConfig = gameConfig;
		}
		return gameConfig;
	}
	
	public void saveGameConfig() {
		getDAO().updateGameConfig(gameConfig);
	}
	
	/**
	 * The previous manager is finalized first so its timer thread stops.
	 */
	public BombsweeperManager createBombsweeperManager() {
		if(bombsweeperManager != null) {
			bombsweeperManager.doFinalize();
		}
		bombsweeperManager = new BombsweeperManager();
		return bombsweeperManager;
	}
	
	public DAO getDAO() {
		if(dao == null) {
			dao = DAO.getDAO(main);
		}
		return dao;
	}
	
	/**
	 * Singleton
	 */
	private BombsweeperResources() {
	}
	
	/**
	 * Singleton
	 * @return the single instance
	 */
	public static BombsweeperResources getBombsweeperResources() {
		if(bombsweeperResources == null) {
			bombsweeperResources = new BombsweeperResources();
		}
		return bombsweeperResources;
	}
	
	/*************/
	/** Network **/
	/*************/
	
	/**
	 * Check for connection 
	 * @return true if the message manager is open
	 */
	public boolean checkConnection() {
		if(messageManager != null && !messageManager.isClosed()) {
			return true;
		} else {
			// A closed manager is dropped so later callers see null.
			messageManager = null;
			return false;
		}
	}
	
	/*******************/
	/** Finalization **/
	/*******************/
	public void doFinalize() {
		if(messageManager != null) {
			if(!messageManager.isClosed()) {
				messageManager.closeAll();
			}
			messageManager = null;
		}
		
		// The manager's timer is stopped before the manager is dropped.
		if(bombsweeperManager != null) {
			bombsweeperManager.doFinalize();
		}
		// Set others objects to null
		bombsweeperManager = null;
		bombsweeperIHM = null;
		levelChooser = null;
		main = null;
		
		// All variables must be set to null to be reloaded
		messageManager = null;
		dao = null;
		gameConfig = null;
	}
}
