/*
 * An element with no direction or orientation, placed at a given cell, whose screen position
 * starts at (0,0) and whose image is the same in every game state.
 */
package com.tordavik.bombcatcher.object;

import android.graphics.Point;

import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcherlite.R;

public class Pilon extends ClickableElement {

	public Pilon(Point position) {

		this.position = position;
		this.realPosition = new Point();

		this.type = Constants.PILON_TYPE;
		this.direction = Constants.NO_DIRECTION;
		this.orientation = Constants.NO_ORIENTATION;
	}

	@Override
	public int getImage(int gameState) {
		return R.drawable.pilon;
	}
}
