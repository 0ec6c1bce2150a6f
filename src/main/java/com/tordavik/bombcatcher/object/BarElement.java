package com.tordavik.bombcatcher.object;

import android.graphics.Point;

import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcherlite.R;

/**
 * Une barre noire du jeu
 * 
 */
public class BarElement extends Element {

	/**
	 * Only sets the on-screen position. Grid position and nextPosition stay unset, so move needs
	 * the grid constructor.
	 */
	public BarElement(int orientation, Point realImage) {

		super(orientation, Constants.NO_DIRECTION, realImage); // Une barre simple n'a pas de
											// direction

	}

	public BarElement(Level level, int orientation, Point position) {

		// Type 0 is the same code createElement maps to BarElement.
		super(level, Constants.BAR_TYPE, orientation, Constants.NO_DIRECTION, position); // Une barre simple n'a pas
													// de direction

	}

	/**
	 * Permet de déplacer l'objet dans le tableau en fonction de sa direction
	 * 
	 * @param direction
	 *            La direction vers laquelle aller
	 */
	@Override
	public void move(int direction) {

		// Une barre verticale se déplace vers l'ouest ou l'est, une barre
		// horizontale vers le nord ou le sud
		if (direction == Constants.LEFT_DIRECTION && orientation == Constants.VERTICAL_ORIENTATION) {

			// After each step position and nextPosition are equal. Any other pair of direction and
			// orientation leaves both unchanged.
			nextPosition.x = position.x - 1;

			position.x = nextPosition.x;

		} else if (direction == Constants.RIGHT_DIRECTION && orientation == Constants.VERTICAL_ORIENTATION) {

			nextPosition.x = position.x + 1;

			position.x = nextPosition.x;

		} else if (direction == Constants.TOP_DIRECTION && orientation == Constants.HORIZONTAL_ORIENTATION) {

			nextPosition.y = position.y - 1;

			position.y = nextPosition.y;

		} else if (direction == Constants.BOTTOM_DIRECTION && orientation == Constants.HORIZONTAL_ORIENTATION) {

			nextPosition.y = position.y + 1;

			position.y = nextPosition.y;

		}

	}

	@Override
	public boolean update(int speed, int squareWidth, int squareHeight,
			int angle) {

		boolean moving;

		Point newRealImage = new Point(realPosition);

		// Steps each axis toward the target by speed and snaps to the target once within speed, so
		// it never overshoots. From x 10 toward 25 at speed 10 gives 20, then 25.
		if (newRealImage.x + speed < squareWidth) {

			newRealImage.x = newRealImage.x + speed;

		} else if (newRealImage.x - speed > squareWidth) {

			newRealImage.x = newRealImage.x - speed;

		} else {

			newRealImage.x = squareWidth;

		}

		if (newRealImage.y + speed < squareHeight) {

			newRealImage.y = newRealImage.y + speed;

		} else if (newRealImage.y - speed > squareHeight) {

			newRealImage.y = newRealImage.y - speed;

		} else {

			newRealImage.y = squareHeight;

		}

		this.setRealPosition(newRealImage);

		// On vérifie s'il n'y a plus de translation à faire
		moving = !(newRealImage.x == squareWidth && newRealImage.y == squareHeight);

		return moving;

	}

	@Override
	public int getImage(int gameState) {

		int image = 0;

		if (orientation == Constants.HORIZONTAL_ORIENTATION) {

			image = R.drawable.horizontal_bar;

		} else if (orientation == Constants.VERTICAL_ORIENTATION) {

			image = R.drawable.vertical_bar;

		}

		return image;

	}

}
