package com.tordavik.bombcatcher.object;

import android.graphics.Point;

/**
 * Un élément du jeu placé sur une case de la grille, que le joueur peut toucher et déplacer
 * 
 */
public abstract class ClickableElement extends MovingElement {

	protected Point position; // La position dans la grille
	protected int type; // Le type de l'élément
	protected int orientation; // L'orientation de l'élément
	protected int direction; // La direction de l'élément
	protected boolean selected; // Si l'élément est sélectionné
	protected Point firstPosition; // La case de départ d'un déplacement
	protected Point selectedPosition; // Le point touché à la sélection

	public Point getPosition() {
		return position;
	}

	public void setPosition(Point position) {
		this.position = position;
	}

	public int getType() {
		return type;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Point getFirstPosition() {
		return firstPosition;
	}

	public void setFirstPosition(Point firstPosition) {
		this.firstPosition = firstPosition;
	}

	public Point getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(Point selectedPosition) {
		this.selectedPosition = selectedPosition;
	}
}
