package com.tordavik.bombcatcher.object;

import android.graphics.Point;

import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcher.tools.Tools;
import com.tordavik.bombcatcherlite.R;

/**
 * Une bombe à poser dans le jeu
 * 
 */
public class Bomb extends ClickableElement {

	private int explodeTime;
	private boolean isDefused;

	/**
	 * Must differ from BombList.PARAM_SEPARATOR, which separates whole bombs in the same string.
	 */
	public static final String PARAM_SEPARATOR = "{#//#}";

	public Bomb(Point position, int explodeTime) {

		this.position = position;
		this.explodeTime = explodeTime;
		this.realPosition = new Point();
		// A bomb has no direction or orientation, hence -1 for both.
		this.type = Constants.BOMB_TYPE;
		this.direction = Constants.NO_DIRECTION;
		this.orientation = Constants.NO_ORIENTATION;

	}

	/**
	 * Retourne le temps avant explosion de la bombe
	 * 
	 * @return Le temps d'explosion de la bombe
	 */
	public int getExplodeTime() {

		return explodeTime;

	}

	/**
	 * Fixe le temps avant explosion de la bombe
	 * 
	 * @param explodeTime
	 *            La valeur pour fixer le temps d'explosion
	 */
	public void setExplodeTime(int explodeTime) {

		this.explodeTime = explodeTime;

	}

	/**
	 * Indique si la bombe a été désamorcée
	 * 
	 * @return True si la bombe a été désamorcée, false sinon
	 */
	public boolean isDefused() {

		return isDefused;

	}

	/**
	 * Fixe l'état de désamorcement de la bombe
	 * 
	 * @param isDefused
	 *            True si la bombe est désamorcée
	 */
	public void setDefused(boolean isDefused) {

		this.isDefused = isDefused;

	}

	@Override
	public int getImage(int gameState) {

		int image = 0;

		if (this.isDefused) {

			image = R.drawable.defused_bomb;

		} else {

			image = R.drawable.bomb;

		}

		return image;

	}

	/**
	 * Renvoie la sérialisation de la bombe courante
	 * 
	 * @return La chaine de caractères contenant la bombe
	 */
	public String serialize() {

		// Only the position and explode time are written, so the defused flag is lost on a round
		// trip. A bomb at (2, 3) with time 30 gives "2{#//#}3{#//#}30".
		return position.x + PARAM_SEPARATOR + position.y + PARAM_SEPARATOR
				+ explodeTime;

	}

	/**
	 * Renvoie une bombe à partir de sa sérialisation
	 * 
	 * @param serializedBomb
	 *            Chaine de caractères contenant la bombe
	 * @return Une instance de la classe Bomb correspondant à la chaine de
	 *         caractères passée en paramètre
	 */
	public static Bomb deserialize(String serializedBomb) {

		Bomb bomb = null;
		int x = -1;
		int y = -1;
		int explodeTime = -1;
		String[] paramList = Tools.split(serializedBomb, PARAM_SEPARATOR);

		// Any field count other than three returns null. A non-numeric field makes parseInt throw
		// NumberFormatException.
		if (paramList.length == 3) {

			x = Integer.parseInt(paramList[0]);
			y = Integer.parseInt(paramList[1]);
			explodeTime = Integer.parseInt(paramList[2]);

			bomb = new Bomb(new Point(x, y), explodeTime);

		}

		return bomb;

	}

}
