/*
 * A bar that turns a quarter turn about its cell. move(sensDecal) sets the target cell,
 * orientation and swapped size. Repeated update calls then step currentTrueAngle toward a target
 * angle and return true while it is still turning, and update moves position onto nextPosition
 * near the end. So move must come before the update calls. getImage and getCenter choose the
 * drawable and the drawing reference point from the quadrant of the angle.
 */
package com.tordavik.bombcatcher.object;

import android.graphics.Point;

import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcher.ihm.BombsweeperGraphic;
import com.tordavik.bombcatcherlite.R;

public class RotationBarElement extends Element {

	/**
	 * Degrees clockwise from top: top 0, right 90, bottom 180, left 270. It briefly holds 360
	 * while turning between left and top.
	 */
	private int currentTrueAngle;

	/**
	 * Used as scratch storage during move, then overwritten by getImage with the displayed
	 * footprint.
	 */
	private int currentWidth;

	private int currentHeight;

	public RotationBarElement(int orientation, int direction, Point realPosition) {

		this(null, orientation, direction, realPosition);
	}

	public RotationBarElement(Level level, int orientation, int direction, Point realPosition) {

		super(level, Constants.ROTATING_BAR_TYPE, orientation, direction, realPosition);
		this.initAngle();
	}

	private void initAngle() {

		// Any direction other than top, right or bottom, left included, maps to 270.
		if (this.direction == Constants.TOP_DIRECTION) {
			this.currentTrueAngle = 0;
		}
		else if (this.direction == Constants.RIGHT_DIRECTION) {
			this.currentTrueAngle = 90;
		}
		else if (this.direction == Constants.BOTTOM_DIRECTION) {
			this.currentTrueAngle = 180;
		}
		else {
			this.currentTrueAngle = 270;
		}
	}

	@Override
	public void move(int sensDecal) {

		// Calcul de la prochaine case selon l'ancienne et la nouvelle direction
		if (sensDecal == Constants.LEFT_DIRECTION && this.direction == Constants.TOP_DIRECTION) {
			this.orientation = Constants.HORIZONTAL_ORIENTATION;
			this.nextPosition.x = this.position.x - 1;
			this.nextPosition.y = this.position.y + 1;
		}
		else if (sensDecal == Constants.LEFT_DIRECTION && this.direction == Constants.BOTTOM_DIRECTION) {
			this.orientation = Constants.HORIZONTAL_ORIENTATION;
			this.nextPosition.x = this.position.x - 1;
			this.nextPosition.y = this.position.y;
		}
		else if (sensDecal == Constants.TOP_DIRECTION && this.direction == Constants.LEFT_DIRECTION) {
			this.orientation = Constants.VERTICAL_ORIENTATION;
			this.nextPosition.x = this.position.x + 1;
			this.nextPosition.y = this.position.y - 1;
		}
		else if (sensDecal == Constants.TOP_DIRECTION && this.direction == Constants.RIGHT_DIRECTION) {
			this.orientation = Constants.VERTICAL_ORIENTATION;
			this.nextPosition.x = this.position.x;
			this.nextPosition.y = this.position.y - 1;
		}
		else if (sensDecal == Constants.RIGHT_DIRECTION && this.direction == Constants.TOP_DIRECTION) {
			this.orientation = Constants.HORIZONTAL_ORIENTATION;
			this.nextPosition.x = this.position.x;
			this.nextPosition.y = this.position.y + 1;
		}
		else if (sensDecal == Constants.RIGHT_DIRECTION && this.direction == Constants.BOTTOM_DIRECTION) {
			this.orientation = Constants.HORIZONTAL_ORIENTATION;
			this.nextPosition.x = this.position.x;
			this.nextPosition.y = this.position.y;
		}
		else if (sensDecal == Constants.BOTTOM_DIRECTION && this.direction == Constants.LEFT_DIRECTION) {
			this.orientation = Constants.VERTICAL_ORIENTATION;
			this.nextPosition.x = this.position.x + 1;
			this.nextPosition.y = this.position.y;
		}
		else if (sensDecal == Constants.BOTTOM_DIRECTION && this.direction == Constants.RIGHT_DIRECTION) {
			this.orientation = Constants.VERTICAL_ORIENTATION;
			this.nextPosition.x = this.position.x;
			this.nextPosition.y = this.position.y;
		}
		else {
			// Any other pair, including the same direction, returns with direction, orientation
			// and size unchanged.
			return;
		}
		
		this.direction = sensDecal;
		
		// Inversion de la largeur et de la hauteur
		this.currentWidth = this.width;
		// A quarter turn exchanges the footprint, so width and height swap.
		this.currentHeight = this.height;
		
		this.width = this.currentHeight;
		this.height = this.currentWidth;
	}

	@Override
	public boolean update(int speed, int maxPositionX, int maxPositionY, int maxAngle) {

		// Going from left (270 or more) to top, the target 0 is treated as 360, so the bar turns
		// forward through 315 instead of back through 180.
		if (maxAngle == 0 && this.currentTrueAngle >= 270) {
			maxAngle = 360;
		}

		// Going from top to left, the angle is raised to 360 so it counts down 360 to 270.
		if (maxAngle == 270 && this.currentTrueAngle == 0) {
			this.currentTrueAngle = 360;
		}
		
		// The equal case also lands here: the decrement is clamped straight back to the target,
		// and the call returns false.
		if (this.currentTrueAngle - maxAngle >= 0) {
			this.currentTrueAngle -= speed;
			if (this.currentTrueAngle < maxAngle) {
				this.currentTrueAngle = maxAngle;
			}
			
			// Il approche de la fin, on se place sur la position finale
			if (this.currentTrueAngle - maxAngle < 45) {
				this.realPosition.x = maxPositionX;
				this.realPosition.y = maxPositionY;
				this.position.x = this.nextPosition.x;
				this.position.y = this.nextPosition.y;
			}
		}
		else {
			this.currentTrueAngle += speed;
			if (this.currentTrueAngle > maxAngle) {
				this.currentTrueAngle = maxAngle;
			}
			
			// Il approche de la fin, on se place sur la position finale
			if (maxAngle - this.currentTrueAngle <= 45) {
				this.realPosition.x = maxPositionX;
				this.realPosition.y = maxPositionY;
				this.position.x = this.nextPosition.x;
				this.position.y = this.nextPosition.y;
			}
			
			// Reaching 360 wraps to 0. Because the local target is still 360, this call still
			// returns true, and the next call with target 0 returns false.
			if (this.currentTrueAngle == 360) {
				this.currentTrueAngle = 0;
			}
		}

		// currentAngle becomes the offset from the nearest quarter turn, within -45 to 44. For
		// example, 100 gives 10 and 330 gives -30.
		if (this.currentTrueAngle >= 315) {
			this.currentAngle = this.currentTrueAngle - 360;
		}
		else if (this.currentTrueAngle < 45) {
			this.currentAngle = this.currentTrueAngle;

		}
		else if (this.currentTrueAngle >= 45 && this.currentTrueAngle < 135) {
			this.currentAngle = this.currentTrueAngle - 90;
		}
		else if (this.currentTrueAngle >= 135 && this.currentTrueAngle < 225) {
			this.currentAngle = this.currentTrueAngle - 180;
		}
		else { // currentAngle >= 225
			this.currentAngle = this.currentTrueAngle - 270;
		}
		return this.currentTrueAngle != maxAngle;
	}

	/**
	 * Obtient un point de référence pour l'affichage bien au milieu de la barre (y compris le bon type de barre)
	 */
	public Point getCenter() {

		// The right and bottom quadrants share the point (BAR_HEIGHT/4, BAR_HEIGHT/4). The left
		// quadrant adds BAR_WIDTH to x. The top quadrant (below 45 or from 315) adds it to y.
		if (this.currentTrueAngle < 315 && this.currentTrueAngle >= 45) {
			if (this.currentTrueAngle >= 45 && this.currentTrueAngle < 135) {
				return new Point(BombsweeperGraphic.BAR_HEIGHT / 4, BombsweeperGraphic.BAR_HEIGHT / 4);
			}
			else if (this.currentTrueAngle >= 135 && this.currentTrueAngle < 225) {
				return new Point(BombsweeperGraphic.BAR_HEIGHT / 4, BombsweeperGraphic.BAR_HEIGHT / 4);
			}
			else {
				return new Point(BombsweeperGraphic.BAR_WIDTH + BombsweeperGraphic.BAR_HEIGHT / 4, BombsweeperGraphic.BAR_HEIGHT / 4);
			}
		}
		else {
			return new Point(BombsweeperGraphic.BAR_HEIGHT / 4, BombsweeperGraphic.BAR_WIDTH + BombsweeperGraphic.BAR_HEIGHT / 4);
		}
		
	}
	
	@Override
	public int getImage(int gameState) {

		int img = 0;

		// gameState is ignored; the quadrant alone picks the drawable. Right and left record a
		// BAR_WIDTH by BAR_HEIGHT footprint, while top and bottom record the swapped one.
		if (this.currentTrueAngle < 315 && this.currentTrueAngle >= 45) {
			if (this.currentTrueAngle >= 45 && this.currentTrueAngle < 135) {
				this.currentWidth = BombsweeperGraphic.BAR_WIDTH;
				this.currentHeight = BombsweeperGraphic.BAR_HEIGHT;
				img = R.drawable.right_rotating_bar;
			}
			else if (this.currentTrueAngle >= 135 && this.currentTrueAngle < 225) {
				this.currentWidth = BombsweeperGraphic.BAR_HEIGHT;
				this.currentHeight = BombsweeperGraphic.BAR_WIDTH;
				img = R.drawable.bottom_rotating_bar;
			}
			else {
				this.currentWidth = BombsweeperGraphic.BAR_WIDTH;
				this.currentHeight = BombsweeperGraphic.BAR_HEIGHT;
				img = R.drawable.left_rotating_bar;
			}
		}
		else {
			this.currentWidth = BombsweeperGraphic.BAR_HEIGHT;
			this.currentHeight = BombsweeperGraphic.BAR_WIDTH;
			img = R.drawable.top_rotating_bar;
		}

		return img;
	}
	
	public int getCurrentWidth() {
		return this.currentWidth;
	}

	public int getCurrentHeight() {
		return this.currentHeight;
	}

	@Override
	public void setDirection(int direction) {
		// Resets the angle straight to the new direction without animation.
		super.setDirection(direction);
		this.initAngle();
	}
}
