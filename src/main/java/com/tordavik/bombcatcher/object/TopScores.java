package com.tordavik.bombcatcher.object;

import com.tordavik.bombcatcher.tools.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe applicative contenant les meilleurs scores
 *
 */
public class TopScores {

	/**
	 * Must differ from Score's separator so the fields inside one score are not split at this
	 * level.
	 */
	public static final String PARAM_SEPARATOR = "{#-#}";
	
	private List<Score> scores;
	
	private int maxSize;
	
	public TopScores(int maxSize) {
		
		this.maxSize = maxSize;
		this.scores = new ArrayList<Score>();
	}

	public List<Score> getScores() {
		return scores;
	}

	public void setScores(List<Score> scores) {
		this.scores = scores;
	}

	/**
	 * Serialise les scores sous forme d'une chaine de caractères dans laquelle les scores sont séparés par le séparateur
	 */
	public String serialize() {

		// An empty list gives "", which deserialize turns back into an empty TopScores.
		String value = "";
		for (int i = 0; i < this.scores.size(); i++) {
			value = value + (this.scores.get(i).serialize());
			if (i < this.scores.size() - 1) {
				value = value + (PARAM_SEPARATOR);
			}
		}
		return value;
	}
	
	/**
	 * Dé-serialise les top scores, accepte n'importe quel nombre de scores
	 */
	public static TopScores deserialize(String serializedTopScores) {

		TopScores topScores = null;
		// A null string throws NullPointerException.
		if (serializedTopScores.length() > 0) {
			String[] tabScores = Tools.split(serializedTopScores, PARAM_SEPARATOR);
			// maxSize becomes the number of chunks read, not a fixed limit.
			topScores = new TopScores(tabScores.length);

			for (String score : tabScores) {
				Score tmpScore = Score.deserialize(score);
				// Malformed entries are dropped silently, so the list can be shorter than maxSize.
				if (tmpScore != null) {
					topScores.getScores().add(tmpScore);
				}
			}
		}
		else {
			topScores = new TopScores(0);
		}
		return topScores;
	}
}
