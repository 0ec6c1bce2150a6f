package com.tordavik.bombcatcher.object;

import android.graphics.Point;

import com.tordavik.bombcatcher.constants.Constants;

/**
 * Une flèche qui indique une direction de déplacement à partir d'une position
 * vers une position sélectionnée
 * 
 */
public class DirectionArrow extends MovingElement {

	private Point position;
	private Point selectedPosition;
	/**
	 * Set by setSelectedPosition from the two points, or directly by setDirection.
	 */
	private int direction;

	/**
	 * Retourne la position de la flèche
	 * 
	 * @return La position de la flèche
	 */
	public Point getPosition() {

		return position;

	}

	/**
	 * Fixe la position de la flèche
	 * 
	 * @param position
	 *            La position de la flèche
	 */
	public void setPosition(Point position) {

		this.position = position;

	}

	/**
	 * Retourne la position sélectionnée
	 * 
	 * @return La position sélectionnée
	 */
	public Point getSelectedPosition() {

		return selectedPosition;

	}

	/**
	 * Fixe la position sélectionnée et en déduit la direction
	 * 
	 * @param selectedPosition
	 *            La position sélectionnée
	 */
	public void setSelectedPosition(Point selectedPosition) {

		// position must be set before this is called. A horizontal difference wins over a vertical
		// one: from (1, 1) to (3, 0) gives 2, not 1. The same point gives -1.
		this.selectedPosition = selectedPosition;

		direction = Constants.NO_DIRECTION;

		if (position.x < selectedPosition.x) {

			direction = Constants.RIGHT_DIRECTION;

		} else if (position.x > selectedPosition.x) {

			direction = Constants.LEFT_DIRECTION;

		} else if (position.y < selectedPosition.y) {

			direction = Constants.BOTTOM_DIRECTION;

		} else if (position.y > selectedPosition.y) {

			direction = Constants.TOP_DIRECTION;

		}

	}

	/**
	 * Retourne la direction de la flèche
	 * 
	 * @return La direction de la flèche
	 */
	public int getDirection() {

		return direction;

	}

	/**
	 * Fixe la direction de la flèche
	 * 
	 * @param direction
	 *            La direction de la flèche
	 */
	public void setDirection(int direction) {

		this.direction = direction;

	}

	@Override
	public int getImage(int gameState) {

		// There is no drawable, so 0 is returned for every game state.
		return 0;

	}

}
