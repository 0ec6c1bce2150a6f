/*
 * Holds the current level and the list of levels on screen, and drives one game through a
 * background timer thread. Level lists, single levels and saved statistics come from the DAO held
 * by the BombsweeperResources singleton. Levels can also be built in code, and sending goes
 * through its MessageManager. One of the init…LevelInfoList methods must fill levelInfoList before
 * index lookups, previousLevel, nextLevel or canPlayLevel are used. currentLevel must be set
 * before a start method is called. The timer thread reads currentLevel while the UI thread may
 * replace it, and on a win it records times, move counts and scenario progress.
 */
package com.tordavik.bombcatcher.core;

import android.graphics.Point;

import com.tordavik.bombcatcher.comm.MessageManager;
import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcher.ihm.GameActivity;
import com.tordavik.bombcatcher.object.Bomb;
import com.tordavik.bombcatcher.object.BombList;
import com.tordavik.bombcatcher.object.Element;
import com.tordavik.bombcatcher.object.GameConfig;
import com.tordavik.bombcatcher.object.Level;
import com.tordavik.bombcatcher.object.Sprite;
import com.tordavik.bombcatcher.tools.ExceptionManager;
import com.tordavik.bombcatcherlite.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BombsweeperManager {

	/**
	 * Interval in ms to check if a bomb changed its state
	 */
	private int TIME_INTERVAL = 200;
	
	/********************/
	/** Central Object **/
	/********************/
	private GameTimer currentGameTimer;	
	/**
	 * Full level being played or edited; the timer thread reads it on each tick.
	 */
	private Level currentLevel;
	/**
	 * Level summaries from the last list query; setLevel loads the full level by uid.
	 */
	private List<Level> levelInfoList;
	
	private GameConfig gameConfig;
	
	public Level getCurrentLevel() {
		return currentLevel;
	}
	public void setCurrentLevel(Level currentLevel) {
		this.currentLevel = currentLevel;
	}
	public List<Level> getLevelInfoList() {
		return levelInfoList;
	}
	
	public BombsweeperManager() {
		gameConfig = BombsweeperResources.getBombsweeperResources().getGameConfig();
	}
	
	/******************************************/
	/** Levels Information Lists Initialize  **/
	/******************************************/	
	/**
	 * Init Tutorial Levels Info List
	 */
	public void initTutorialLevelInfoList() {
		Sprite sprite = new Sprite(new Point(0,0));
		
		BombList bombList = new BombList();
		// 30 sits where initEmptyLevel passes the default time to explode, and bomb 0 sets the
		// game timer.
		bombList.addBomb(new Bomb(new Point(3,4), 30));
		
		List<Element> elementList = new ArrayList<Element>();
		currentLevel = new Level(4,5);
		currentLevel.setSprite(sprite);
		currentLevel.setBombs(bombList);
		currentLevel.setElementList(elementList);
		currentLevel.setLevelName(gameConfig.getDefaultLevelName());

		// Create Boundary
		for(int indexX = 0; indexX <= currentLevel.getWidth(); indexX++) {
			for(int indexY = 0; indexY <= currentLevel.getHeight(); indexY++) {
				if((indexY == 0 || indexY == currentLevel.getHeight()) && indexX < currentLevel.getWidth()) {
					Element element = Element.createElement(currentLevel, Constants.BAR_TYPE, Constants.HORIZONTAL_ORIENTATION, Constants.NO_DIRECTION, new Point(indexX, indexY));
					Level.sortElement(elementList, element, elementList.size() - 1);
				} 
				if((indexX == 0 || indexX == currentLevel.getWidth()) && indexY < currentLevel.getHeight()) {
					Element element = Element.createElement(currentLevel, Constants.BAR_TYPE, Constants.VERTICAL_ORIENTATION, Constants.NO_DIRECTION, new Point(indexX, indexY));
					Level.sortElement(elementList, element, elementList.size() - 1);
				}
			}
		}
				
		// Inner walls of the tutorial, also added through Level.sortElement: a vertical line at
		// x=1 for y=0..4, and horizontal lines at y=2 for x=1..3 and at y=4 for x=0..2.
		for(int indexY = 0; indexY < currentLevel.getHeight(); indexY++) {
			Element element = Element.createElement(currentLevel, Constants.BAR_TYPE, Constants.VERTICAL_ORIENTATION, Constants.NO_DIRECTION, new Point(1, indexY));
			Level.sortElement(elementList, element, elementList.size() - 1);
		}

		for(int indexX = 1; indexX < currentLevel.getWidth(); indexX++) {
			Element element = Element.createElement(currentLevel, Constants.BAR_TYPE, Constants.HORIZONTAL_ORIENTATION, Constants.NO_DIRECTION, new Point(indexX, 2));
			Level.sortElement(elementList, element, elementList.size() - 1);
		}
		
		for(int indexX = 0; indexX < currentLevel.getWidth() - 1; indexX++) {
			Element element = Element.createElement(currentLevel, Constants.BAR_TYPE, Constants.HORIZONTAL_ORIENTATION, Constants.NO_DIRECTION, new Point(indexX, 4));
			Level.sortElement(elementList, element, elementList.size() - 1);
		}
	}
	
	/**
	 * Init Scenario Levels Info List
	 * @return true if a level could be selected
	 */
	public boolean initScenarioLevelInfoList() {
		Level levelCriteria = new Level();
		// Scenario levels
		levelCriteria.setLevelType(Constants.SCENARIO_LEVEL_TYPE);
		levelInfoList = BombsweeperResources.getBombsweeperResources().getDAO().getLevelInfoList(levelCriteria, Constants.LEVEL_ORDER_BY_POSITION);
		
		// A null or empty list returns false and leaves currentLevel unchanged.
		if(levelInfoList != null && levelInfoList.size() > 0) {
			int levelIndex = 0;
			// Selects the level after the last completed one, e.g. last at index 2 of 5 gives
			// index 3. Completing the final one gives 5, clamped to 4. With no progress it starts
			// at index 0.
			if(gameConfig.getLastLevelObject() != null) {
				levelIndex = this.getLevelIndex(gameConfig.getLastLevelObject()) + 1;
			}
			if(levelIndex >= levelInfoList.size()) {
				levelIndex = levelInfoList.size() - 1;
			}
			if(levelIndex < levelInfoList.size()) {
				boolean result = setLevel(levelInfoList.get(levelIndex));
				if(result) return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Linear search by uid, returning levelInfoList.size() when nothing matches. The level passed
	 * in must have a non-null uid, since equals is called on it.
	 */
	public int getLevelIndex(Level level) {
		int levelIndex = 0;
		while(levelIndex < levelInfoList.size() && !level.getUid().equals(levelInfoList.get(levelIndex).getUid())) {
			levelIndex++;
		}	
		return levelIndex;
	}
	
	/**
	 * Generate a random level
	 */
	public void randomLevel() {
		currentLevel.randomLevel();
	}
		
	/**
	 * Init Custom Levels Info List
	 */
	public void initCustomLevelInfoList() {
		Level levelCriteria = new Level();
		// Custom levels
		levelCriteria.setLevelType(Constants.USER_VALIDATED_LEVEL_TYPE);
		levelInfoList = BombsweeperResources.getBombsweeperResources().getDAO().getLevelInfoList(levelCriteria, Constants.LEVEL_ORDER_BY_POSITION);
	}
	
	/**
	 * Init Player Made Levels Info List
	 */
	public void initPlayerLevelInfoList() {
		Level levelCriteria = new Level();
		// Player made levels
		levelCriteria.setLevelType(Constants.USER_LEVEL_TYPE);
		levelInfoList = BombsweeperResources.getBombsweeperResources().getDAO().getLevelInfoList(levelCriteria, Constants.LEVEL_ORDER_BY_DATE);
	}
	
	/*************************/
	/** Init an Empty Level **/
	/*************************/
	public void initEmptyLevel() {
		Sprite sprite = new Sprite(new Point(0,0));
		
		BombList bombList = new BombList();
		bombList.addBomb(new Bomb(new Point(gameConfig.getDefaultLevelWidth() - 1, gameConfig.getDefaultLevelHeight() - 1), gameConfig.getDefaultTimeToExplode()));
		
		List<Element> elementList = new ArrayList<Element>();
		currentLevel = new Level(gameConfig.getDefaultLevelWidth(),gameConfig.getDefaultLevelHeight());
		currentLevel.setSprite(sprite);
		currentLevel.setBombs(bombList);
		currentLevel.setElementList(elementList);
		currentLevel.setLevelName(gameConfig.getDefaultLevelName());
		
		// Create Boundary
		for(int indexX = 0; indexX <= currentLevel.getWidth(); indexX++) {
			for(int indexY = 0; indexY <= currentLevel.getHeight(); indexY++) {
				if((indexY == 0 || indexY == currentLevel.getHeight()) && indexX < currentLevel.getWidth()) {
					Element element = Element.createElement(currentLevel, Constants.BAR_TYPE, Constants.HORIZONTAL_ORIENTATION, Constants.NO_DIRECTION, new Point(indexX, indexY));
					Level.sortElement(elementList, element, elementList.size() - 1);
				} 
				if((indexX == 0 || indexX == currentLevel.getWidth()) && indexY < currentLevel.getHeight()) {
					Element element = Element.createElement(currentLevel, Constants.BAR_TYPE, Constants.VERTICAL_ORIENTATION, Constants.NO_DIRECTION, new Point(indexX, indexY));
					Level.sortElement(elementList, element, elementList.size() - 1);
				}
			}
		}
	}
	
	/**
	 * Check if the level already exists or not 
	 * @param levelToTest
	 * @return true if the level is unique
	 */
	public boolean checkLevelUnicity(Level levelToTest) {
		// Compares first with validated custom levels, then with scenario levels only if none
		// matched.
		boolean levelIsUnique = true;
		
		Level levelCriteria = new Level();
		levelCriteria.setLevelType(Constants.USER_VALIDATED_LEVEL_TYPE);
		List<Level> levelInfoList = BombsweeperResources.getBombsweeperResources().getDAO().getLevelInfoList(levelCriteria, Constants.LEVEL_ORDER_BY_DATE);
		levelIsUnique = checkLevelUnicity(levelToTest, levelInfoList);
		if(levelIsUnique) {
			levelCriteria.setLevelType(Constants.SCENARIO_LEVEL_TYPE);
			levelInfoList = BombsweeperResources.getBombsweeperResources().getDAO().getLevelInfoList(levelCriteria, Constants.LEVEL_ORDER_BY_DATE);		
			levelIsUnique = checkLevelUnicity(levelToTest, levelInfoList);
		}
		
		return levelIsUnique;
	}

	/**
	 * Returns false as soon as a stored level has the same uid, or has the same size and matches
	 * in some rotation. Levels of another size are skipped without loading, and an empty list
	 * returns true.
	 */
	private boolean checkLevelUnicity(Level levelToTest, List<Level> levelInfoList) {
		boolean levelIsUnique = true;
		
		for(Level level : levelInfoList) {
			if(level.getUid() == null || !level.getUid().equals(levelToTest.getUid())) {
				if(level.getWidth() == levelToTest.getWidth() && level.getHeight() == levelToTest.getHeight()) {
					// The list holds summaries, so the full level is read before its layout is
					// compared.
					level = BombsweeperResources.getBombsweeperResources().getDAO().getLevel(level.getUid());
					levelIsUnique = levelToTest.checkAllRotationLevelUnicity(level);
					if(!levelIsUnique) {
						return levelIsUnique;
					}
				}
			} else {
				// Same level already stored
				return false;
			}
		}
		
		return levelIsUnique;
	}
	
	/*******************/
	/** Finalization **/
	/*******************/
	public void doFinalize() {
		stopTimer();
	}
	
	/***********************/
	/** Level Management  **/
	/***********************/
	public void addLevel(Level level) {
		level.setCreator(gameConfig.getPlayerName());
		level.setLastChangeDate(new Date());
		if(level.getUid() != null) {
			BombsweeperResources.getBombsweeperResources().getDAO().updateLevel(level);
		} else {
			level.setCreationDate(new Date());
			BombsweeperResources.getBombsweeperResources().getDAO().addLevel(level);
		}
	}
	
	/********************/
	/** Level Sending  **/
	/********************/
	
	/**
	 * Send level on the network
	 * @param level
	 */
	public void sendLevel(GameActivity gameActivity, Level level) {
		// Duplicates are refused before any network use.
		if(checkLevelUnicity(level)) {
			// checkConnection short-circuits the send when the manager is missing or closed.
			if(BombsweeperResources.getBombsweeperResources().checkConnection() && BombsweeperResources.getBombsweeperResources().messageManager.send(MessageManager.INFO_TYPE_LEVEL, MessageManager.INFO_DETAIL_SHARE_LEVEL, level.serialize())) {
				gameActivity.getWarningToastHandler().createToast(R.string.toast_level_sent, false);
			} else {
				// Mark the whole level to be sent later
				level.addMustBeSent(Constants.LEVEL_CREATED_TO_BE_SHARED);
				BombsweeperResources.getBombsweeperResources().getDAO().simpleUpdateLevel(level);
				gameActivity.getWarningToastHandler().createToast(R.string.toast_level_not_sent, false);
			}
		} else {
			gameActivity.getWarningToastHandler().createToast(R.string.toast_level_already_exists, false);
		}
	}
	
	/**
	 * Send levels and level updates waiting to be sent on the network
	 */
	public void sendUpdatedLevels() {
		if(BombsweeperResources.getBombsweeperResources().checkConnection()) {
			MessageManager messageManager = BombsweeperResources.getBombsweeperResources().messageManager;
			if(messageManager != null && !messageManager.isClosed()) {
				List<Level> levelsToSend = BombsweeperResources.getBombsweeperResources().getDAO().getLevelToSend();
				for(Level level : levelsToSend) {
					Level levelSource = null;
					boolean messageSent;
					// Bit test: the created flag may be combined with other update flags in
					// mustBeSent.
					if((level.mustBeSent() & Constants.LEVEL_CREATED_TO_BE_SHARED) == Constants.LEVEL_CREATED_TO_BE_SHARED) {
						levelSource = BombsweeperResources.getBombsweeperResources().getDAO().getLevel(level.getUid());
						messageSent = BombsweeperResources.getBombsweeperResources().messageManager.send(MessageManager.INFO_TYPE_LEVEL, MessageManager.INFO_DETAIL_SHARE_LEVEL, levelSource.serialize());
					} else {
						messageSent = messageManager.send(MessageManager.INFO_TYPE_LEVEL, MessageManager.INFO_DETAIL_UPDATE_LEVEL, ""+level.mustBeSent(), level.serializeUpdate());
					}
					
					if(messageSent) {
						// The update path did not load the stored copy, so it is read here before
						// resetting its flags.
						if(levelSource == null) {
							levelSource = BombsweeperResources.getBombsweeperResources().getDAO().getLevel(level.getUid());
						}
						levelSource.setMustBeSent(Constants.LEVEL_NOT_UPDATED);
						BombsweeperResources.getBombsweeperResources().getDAO().simpleUpdateLevel(levelSource);
					}
				}
			}
		}
	}
	
	/***********************/
	/** Level Management  **/
	/***********************/
	
	/**
	 * Select Previous Level
	 */
	public void previousLevel() {
		// Wraps around: from index 0 it goes to the last level. If currentLevel is not in the
		// list, the returned size also leads to the last level.
		int levelIndex = getLevelIndex(currentLevel);
		
		if(levelIndex > 0) {
			levelIndex -= 1;
		} else {
			levelIndex = levelInfoList.size() - 1;
		}
		
		setLevel(levelInfoList.get(levelIndex));
	}
	
	/**
	 * Select Next Level
	 */
	public void nextLevel() {
		// Wraps around: from the last index it goes to 0, and a level missing from the list also
		// gives 0.
		int levelIndex = getLevelIndex(currentLevel);
		
		if(levelIndex < levelInfoList.size() - 1) {
			levelIndex += 1;
		} else {
			levelIndex = 0;
		}
		
		setLevel(levelInfoList.get(levelIndex));
	}
	
	/**
	 * Set Current Level
	 * @param level
	 */
	public boolean setLevel(Level level) {
		// Retrieve Level if it exists
		Level currentLevel = BombsweeperResources.getBombsweeperResources().getDAO().getLevel(level.getUid());
		
		if(currentLevel != null) {
			this.currentLevel = currentLevel;
			return true;
		} else {
			return false;
		}
	}
		
	public void startLevel() {
		// Stops any earlier timer first so only one timer thread drives the game.
		stopTimer();
		currentLevel.randomLevel();
		// Only bomb 0's explode time sets the countdown, in seconds, even when the level has
		// several bombs.
		currentGameTimer = new GameTimer(currentLevel.getBombs().getBomb(0).getExplodeTime());
	}
	
	public void startLevelWithoutRandom() {
		stopTimer();
		currentGameTimer = new GameTimer(currentLevel.getBombs().getBomb(0).getExplodeTime());
	}
	
	public void restartLevel() {
		stopTimer();
		// Replaces currentLevel with the level read again from the DAO under its uid before
		// restarting.
		currentLevel = BombsweeperResources.getBombsweeperResources().getDAO().getLevel(currentLevel.getUid());
		currentGameTimer = new GameTimer(currentLevel.getBombs().getBomb(0).getExplodeTime());
		currentLevel.randomLevel();
	}
	
	public int getTimeLeft() {
		return (currentGameTimer != null ? currentGameTimer.getTimeLeft() : 0);
	}
	
	/**
	 * Asks a running thread to leave its loop at its next check, then drops the reference so
	 * getTimeLeft returns 0.
	 */
	public void stopTimer() {
		if(currentGameTimer != null && currentGameTimer.isRunning()) {
			currentGameTimer.setMustStop(true);
		}
		currentGameTimer = null;		
	}
	
	public boolean canShowLevelPreview(Level level) {
		// Only levels at or before the last completed position can be previewed, and none before
		// any progress exists.
		return (gameConfig.getLastLevelObject() != null && level.getPosition() <= gameConfig.getLastLevelObject().getPosition());
	}
	
	public boolean canPlayLevel(Level level) {
		// Playable up to one position past the last completed level. E.g. last completed at
		// position 3 allows positions up to 4. With no progress only up to the first listed
		// position, and an empty list allows nothing.
		if(levelInfoList.size() > 0) {
			int position = levelInfoList.get(0).getPosition();
			if(gameConfig.getLastLevelObject() != null) {
				position = gameConfig.getLastLevelObject().getPosition() + 1;
			}
			return (level.getPosition() <= position);
		}
		return false;
	}

	/**
	 * Countdown and win/loss poller running on its own thread, started by its constructor. It sets
	 * timeLeft, which other threads read through getTimeLeft.
	 */
	private class GameTimer implements Runnable {
	
		private int explodeTime;
		private int timeLeft;
		
		private boolean mustStop;
		private boolean isRunning;
		
		private Thread currentThread;
		
		private GameTimer(int explodeTime) {
			this.explodeTime = explodeTime;
			// Running from the start, so a stopTimer before run() begins still stops it.
			this.isRunning = true;
			this.currentThread = new Thread(this);
			this.currentThread.start();
		}
		
		public void run() {	
			try {
				// Stored copy of the level, kept apart from currentLevel for saving statistics.
				Level levelSource = BombsweeperResources.getBombsweeperResources().getDAO().getLevel(currentLevel.getUid());
				long startTime = System.currentTimeMillis();
				long currentTime;
				
				int lastTime = 0;
				
				// Each start resets the stored move count and counts one more play.
				if(levelSource != null) {
					levelSource.setCurrentNbMvt(0);
					levelSource.setPlayed(levelSource.getPlayed() + 1);
					BombsweeperResources.getBombsweeperResources().getDAO().simpleUpdateLevel(levelSource);
				}
				
				do {
					currentTime = System.currentTimeMillis();
					// Elapsed milliseconds are cast to int and divided to whole seconds. E.g. 30
					// seconds with 12,400 ms elapsed gives 30 - 12 = 18.
					timeLeft = explodeTime - (int)(currentTime - startTime)/1000;
					// The UI timer is refreshed only when the whole-second value changes, not on
					// every 200 ms tick.
					if(lastTime != timeLeft) {
						BombsweeperResources.getBombsweeperResources().bombsweeperIHM.updateTimer();
						lastTime = timeLeft;
					}
					
					if(timeLeft > 0) {
						boolean levelWon = true;
						// A bomb under the sprite becomes defused and stays so. The level is won
						// only when every bomb is defused, on this tick or earlier.
						for(Bomb bomb : currentLevel.getBombs().getBombList()) {
							if(currentLevel.getSprite().getPosition().equals(bomb.getPosition())) {
								bomb.setDefused(true);
							} else if(!bomb.isDefused()) {
								levelWon = false;
							}
						}		

						if(levelWon) {
							mustStop = true;
							if(levelSource != null) {
								// Times are stored in milliseconds, while timeLeft is in seconds.
								levelSource.setCurrentTime((int)(currentTime - startTime));
								currentLevel.setCurrentTime(levelSource.getCurrentTime());
								// A best time of 0 means none is recorded yet.
								if(levelSource.getBestTime() == 0 || levelSource.getBestTime() > levelSource.getCurrentTime()) {
									levelSource.setBestTime(levelSource.getCurrentTime());
									currentLevel.setBestTime(levelSource.getCurrentTime());
									// Only a best time that beats the public best, or is the first
									// one, is flagged for sending. It is sent at once unless the
									// level is player-made.
									if(levelSource.getBestPublicTime() == 0 || levelSource.getBestTime() < levelSource.getBestPublicTime()) {
										// Mark the best time to be sent
										levelSource.addMustBeSent(Constants.LEVEL_UPDATED_BEST_TIME);
										BombsweeperResources.getBombsweeperResources().getDAO().simpleUpdateLevel(levelSource);
										if(levelSource.getLevelType() != Constants.USER_LEVEL_TYPE) {
											sendUpdatedLevels();
										}
									} else {
										BombsweeperResources.getBombsweeperResources().getDAO().simpleUpdateLevel(levelSource);
									}
								}
								// Compares against the in-memory level's counters, and writes the
								// new best to both copies.
								if(currentLevel.getBestNbMvt() == 0 || currentLevel.getCurrentNbMvt() < currentLevel.getBestNbMvt()) {
									levelSource.setBestNbMvt(currentLevel.getCurrentNbMvt());
									currentLevel.setBestNbMvt(currentLevel.getCurrentNbMvt());
									BombsweeperResources.getBombsweeperResources().getDAO().simpleUpdateLevel(levelSource);
								}	
								if(currentLevel.getLevelType() == Constants.SCENARIO_LEVEL_TYPE) {
									// Scenario progress only moves forward: replaying an earlier
									// level keeps the later last level.
									if(gameConfig.getLastLevelObject() == null || currentLevel.getPosition() > gameConfig.getLastLevelObject().getPosition()) {
										gameConfig.setLastLevel(currentLevel.getUid());
										gameConfig.setLastLevelObject(currentLevel);
										BombsweeperResources.getBombsweeperResources().saveGameConfig();
									}
								}
							}
							BombsweeperResources.getBombsweeperResources().bombsweeperIHM.levelWon();
						}
					} else {
						// Reached once timeLeft hits 0, after which the loop condition ends the
						// thread.
						BombsweeperResources.getBombsweeperResources().bombsweeperIHM.levelLost();
					}
					
					synchronized(this) {
						try {
							// Timed wait on this object's monitor; nothing notifies it, so it
							// always lasts the full interval.
							wait(TIME_INTERVAL);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} while(!mustStop && timeLeft > 0);
			} catch (Exception e) {
				ExceptionManager.getExceptionManager().addException(e);
				BombsweeperResources.getBombsweeperResources().main.getWarningToastHandler().createToast(R.string.toast_unknown_error, true);
				// An older timer leaves a newer game's timer alone.
				if(currentGameTimer == this)
					doFinalize();
			} 
			// Cleared however the loop ended, including after an exception.
			isRunning = false;
		}
		
		public int getTimeLeft() {
			return timeLeft;
		}
		
		public boolean isRunning() {
			return isRunning;
		}

		public void setMustStop(boolean mustStop) {
			this.mustStop = mustStop;
		}
	}
}
