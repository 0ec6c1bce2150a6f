package com.tordavik.bombcatcher.object;

import android.graphics.Point;

import com.tordavik.bombcatcherlite.R;

public class Pilon extends ClickableElement {

	public Pilon(Point position) {

		this.position = position;
		this.realPosition = new Point();

		// This element is fixed: -1 fills type, direction and orientation, and its image never
		// depends on them.
		this.type = -1;
		this.direction = -1;
		this.orientation = -1;
	}

	@Override
	public int getImage(int gameState) {
		return R.drawable.pilon;
	}
}
