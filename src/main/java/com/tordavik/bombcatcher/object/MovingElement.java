/*
 * Holds an on-screen element's position, its previous position, its size and a moving flag, and
 * subclasses supply the image through getImage(gameState). setRealPosition remembers the previous
 * point, so getDrawableZone can return one rectangle covering both the old and new footprints for
 * redrawing.
 */
package com.tordavik.bombcatcher.object;

import android.graphics.Point;
import android.graphics.Rect;

public abstract class MovingElement {

	protected boolean isMoving;
	
	protected Point realPosition;
	
	protected Point oldRealPosition;

	protected int width;
	
	protected int height;
	
	public boolean isMoving() {
		return isMoving;
	}

	public void setMoving(boolean isMoving) {
		this.isMoving = isMoving;
	}

	public Point getRealPosition() {
		return realPosition;
	}

	public void setRealPosition(Point realPosition) {
		
		// The old position is always a copy, but the new point is stored as passed. On the first
		// call, old equals new, so the redraw zone covers only the new spot.
		if (this.realPosition != null) {
			this.setOldRealPosition(new Point(this.realPosition));
		}
		else {
			this.setOldRealPosition(new Point(realPosition));
		}
		this.realPosition = realPosition;
	}

	public Point getOldRealPosition() {
		return oldRealPosition;
	}

	public void setOldRealPosition(Point oldRealPosition) {
		this.oldRealPosition = oldRealPosition;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
	
	public abstract int getImage(int gameState);

	/**
	 * Obtient une zone englobant l'object (ancienne et nouvelle position) pour le redessiner de plus
	 */
	public Rect getDrawableZone() {
		// Needs both positions set. Example: real (100,50), old (90,50), width 20, height 10 gives
		// the rectangle 78,43 to 112,57 (half-size plus 2 of margin on each side).
		return new Rect(Math.min(this.getRealPosition().x, this.getOldRealPosition().x) - this.getWidth() / 2 - 2, Math.min(this.getRealPosition().y, this.getOldRealPosition().y) - this.getHeight() / 2 - 2, Math.max(this.getRealPosition().x, this.getOldRealPosition().x) + this.getWidth() / 2 + 2, Math.max(this.getRealPosition().y, this.getOldRealPosition().y) + this.getHeight() / 2 + 2);
	}
}
