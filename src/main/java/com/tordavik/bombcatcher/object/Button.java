package com.tordavik.bombcatcher.object;

import android.graphics.Point;
import android.graphics.Rect;

import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcherlite.R;

/**
 * Un bouton du jeu
 * 
 */
public class Button extends MovingElement {

	private int type;
	private int orientation;
	private int direction;
	private boolean used;

	public Button(int type, int orientation, int direction, Point realPosition) {

		this.type = type;
		this.orientation = orientation;
		this.direction = direction;
		this.realPosition = realPosition;

	}

	/**
	 * Retourne l'orientation du bouton
	 * 
	 * @return L'orientation du bouton
	 */
	public int getOrientation() {

		return orientation;

	}

	/**
	 * Fixe l'orientation du bouton
	 * 
	 * @param orientation
	 *            L'orientation du bouton
	 */
	public void setOrientation(int orientation) {

		this.orientation = orientation;

	}

	/**
	 * Retourne la direction du bouton
	 * 
	 * @return La direction du bouton
	 */
	public int getDirection() {

		return direction;

	}

	/**
	 * Fixe la direction du bouton
	 * 
	 * @param direction
	 *            La direction du bouton
	 */
	public void setDirection(int direction) {

		this.direction = direction;

	}

	/**
	 * Retourne le type du bouton
	 * 
	 * @return Le type du bouton
	 */
	public int getType() {

		return type;

	}

	/**
	 * Fixe le type du bouton
	 * 
	 * @param type
	 *            Le type du bouton
	 */
	public void setType(int type) {

		this.type = type;

	}

	/**
	 * Indique si le bouton a déjà été utilisé
	 * 
	 * @return True si le bouton a déjà été utilisé, false sinon
	 */
	public boolean isUsed() {

		return used;

	}

	/**
	 * Fixe si le bouton a déjà été utilisé
	 * 
	 * @param isUsed
	 *            True si le bouton a déjà été utilisé
	 */
	public void setUsed(boolean isUsed) {

		this.used = isUsed;

	}

	@Override
	public Rect getDrawableZone() {

		// Covers both the old and the current position, so a redraw also clears where the button
		// was. Old (10, 20), new (30, 20) and size 40 by 40 give Rect(10, 20, 70, 60).
		Rect drawableZone = new Rect(
				Math.min(getRealPosition().x, getOldRealPosition().x),
				Math.min(getRealPosition().y, getOldRealPosition().y),
				Math.max(getRealPosition().x, getOldRealPosition().x)
						+ getWidth(),
				Math.max(getRealPosition().y, getOldRealPosition().y)
						+ getHeight());

		return drawableZone;

	}

	@Override
	public int getImage(int gameState) {

		int image = 0;

		// Type 0 picks its image by orientation and type 1 by direction. The other handled types
		// have one image each.
		if (getType() == Constants.BAR_BUTTON_TYPE) {

			// Image du bouton de barre selon son orientation
			if (getOrientation() == Constants.HORIZONTAL_ORIENTATION) {

				image = R.drawable.bar_button;

			} else {

				// Any orientation other than 0 uses the vertical image.
				image = R.drawable.bar_button_vertical;

			}

		} else if (getType() == Constants.ROTATING_BAR_BUTTON_TYPE) {

			// Image du bouton de barre rotative selon sa direction
			if (getDirection() == Constants.TOP_DIRECTION) {

				image = R.drawable.rotating_bar_button_top;

			} else if (getDirection() == Constants.RIGHT_DIRECTION) {

				image = R.drawable.rotating_bar_button_right;

			} else if (getDirection() == Constants.BOTTOM_DIRECTION) {

				image = R.drawable.rotating_bar_button_bottom;

			} else {

				// Direction 0 and any value outside 1 to 3 fall back to the left-facing image.
				image = R.drawable.rotating_bar_button_left;

			}

		} else if (getType() == Constants.ROTATE_BUTTON_TYPE) {
			
			// Image du bouton de rotation

			image = R.drawable.rotation_button;
			
		} else if (getType() == Constants.DELETE_BUTTON_TYPE) {

			// Image du bouton de suppression

			image = R.drawable.remove_button;

		} else if (getType() == Constants.BACK_BUTTON_TYPE) {

			// Image du bouton de retour

			image = R.drawable.back_button;

		} else if (getType() == Constants.BOMB_TYPE) {

			// Image du bouton de bombe

			image = R.drawable.bomb_button;

		}

		// Types not handled above, such as 5 or 6, return 0.
		return image;

	}

}
