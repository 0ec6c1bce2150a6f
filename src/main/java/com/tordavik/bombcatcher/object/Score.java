/*
 * Holds one score entry (levels played, total time, player name and id, rank in the list) and
 * turns it into one string with separated fields, and back again.
 */
package com.tordavik.bombcatcher.object;

import com.tordavik.bombcatcher.tools.Tools;

/**
 * Classe applicative contenant les infos concernant un score
 *
 */
public class Score {

	public static final String PARAM_SEPARATOR = "{#//#}";
	
	private int nbLevelPlayed;

	private long totalTime;

	private String playerName;

	private String playerUid;

	// Position dans la liste des résultats
	private int position;

	public Score(int position, int nbLevelPlayed, long totalTime, String playerName, String playerUid) {

		this.position = position;
		this.nbLevelPlayed = nbLevelPlayed;
		this.totalTime = totalTime;
		this.playerName = playerName;
		this.playerUid = playerUid;
	}

	public int getNbLevelPlayed() {
		return nbLevelPlayed;
	}

	public void setNbLevelPlayed(int nbLevelPlayed) {
		this.nbLevelPlayed = nbLevelPlayed;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}

	public String getPlayerName() {
		return playerName;
	}

	public void setPlayerName(String playerName) {
		this.playerName = playerName;
	}

	public String getPlayerUid() {
		return playerUid;
	}

	public void setPlayerUid(String playerUid) {
		this.playerUid = playerUid;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Serialise le score
	 * pattern {nbLevelPlayed}{#//#}{totalTime}{#//#}{playerName}{#//#}{playerUid}{#//#}{position}
	 */
	public String serialize() {

		// Field order differs from the constructor, which takes position first, so deserialize
		// reorders the fields when it rebuilds the score.
		return nbLevelPlayed + PARAM_SEPARATOR + totalTime + PARAM_SEPARATOR + playerName + PARAM_SEPARATOR + playerUid + PARAM_SEPARATOR + position;
	}

	/**
	 * Dé-serialise le score
	 */
	public static Score deserialize(String serializedScore) {

		Score score = null;
		String[] params = Tools.split(serializedScore, PARAM_SEPARATOR);
		// Any field count other than five gives null. Example: "3{#//#}1200{#//#}p{#//#}u{#//#}2"
		// gives 3 levels, time 1200, position 2.
		if (params.length == 5) {
			int nbLevelPlayed = Integer.parseInt(params[0]);
			// Uses Integer.parseInt, so a non-numeric field or one outside the int range throws
			// NumberFormatException. The value is widened to long for the constructor.
			int totalTime = Integer.parseInt(params[1]);
			String playerName = params[2];
			String playerUid = params[3];
			int position = Integer.parseInt(params[4]);
			score = new Score(position, nbLevelPlayed, totalTime, playerName, playerUid);
		}
		return score;
	}
}
