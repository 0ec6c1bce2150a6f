package com.tordavik.bombcatcher.object;

import android.graphics.Point;

import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcherlite.R;

/**
 * Un doigt affiché dans le jeu
 * 
 */
public class Finger extends ClickableElement {

	private boolean mustBeDrawn;

	public Finger(Point position) {

		this.position = position;
		this.realPosition = new Point();
		// Type 6. A finger has no direction or orientation.
		this.type = Constants.FINGER_TYPE;
		this.direction = Constants.NO_DIRECTION;
		this.orientation = Constants.NO_ORIENTATION;

	}

	/**
	 * Indique si le doigt doit être dessiné ou non
	 * 
	 * @return True s'il doit être dessiné, false sinon
	 */
	public boolean isMustBeDrawn() {

		return mustBeDrawn;

	}

	/**
	 * Fixe si le doigt doit être dessiné
	 * 
	 * @param mustBeDrawn
	 *            True si le doigt doit être dessiné
	 */
	public void setMustBeDrawn(boolean mustBeDrawn) {

		this.mustBeDrawn = mustBeDrawn;

	}

	@Override
	public int getImage(int gameState) {

		int image = 0;

		// Same image whatever the game state. mustBeDrawn is not checked here.
		image = R.drawable.finger;

		return image;

	}

	/**
	 * Not an override of Element.update, since it takes no angle, and it also records the moving
	 * flag. speed must be positive, or a finger short of its target never reaches it.
	 */
	public boolean update(int speed, int realImageX, int realImageY) {

		boolean moving = false;

		// Works on a copy, so realPosition changes only through setRealPosition.
		Point newRealImage = new Point(realPosition);

		// Si notre coordonnée sur l'axe des X est plus petite que celle de
		// destination
		if (newRealImage.x + speed < realImageX) {

			// On augmente notre position sur l'axe des X
			newRealImage.x = newRealImage.x + speed;

		} else if (newRealImage.x - speed > realImageX) {

			// Si notre coordonnée sur l'axe des X est plus grande que celle de
			// destination

			// On réduit notre position sur l'axe des X
			newRealImage.x = newRealImage.x - speed;

		} else {

			// On prend l'autre valeur des X si on ne va pas au-delà
			newRealImage.x = realImageX;

		}

		// Si notre coordonnée sur l'axe des Y est plus petite que celle de
		// destination
		if (newRealImage.y + speed < realImageY) {

			// On augmente notre position sur l'axe des Y
			newRealImage.y = newRealImage.y + speed;

		} else if (newRealImage.y - speed > realImageY) {

			// Si notre coordonnée sur l'axe des Y est plus grande que celle de
			// destination

			// On réduit notre position sur l'axe des Y
			newRealImage.y = newRealImage.y - speed;

		} else {

			// On prend l'autre valeur des Y si on ne va pas au-delà
			newRealImage.y = realImageY;

		}

		this.setRealPosition(newRealImage);

		// On vérifie s'il n'y a plus de translation à faire
		if (newRealImage.x == realImageX && newRealImage.y == realImageY) {

			// Pas de mouvement
			moving = false;
			// setMoving keeps the stored flag equal to the returned value.
			setMoving(false);

		} else {

			// Il y a un mouvement
			moving = true;
			setMoving(true);

		}

		return moving;

	}

}
