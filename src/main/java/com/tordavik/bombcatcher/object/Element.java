package com.tordavik.bombcatcher.object;

import android.graphics.Point;

import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcher.tools.Tools;

/**
 * Base of the grid elements. Concrete kinds come from createElement by type code.
 */
public abstract class Element extends ClickableElement {

	protected Level level;
	protected Point nextPosition;
	protected int currentAngle;

	/**
	 * Same text as Bomb.PARAM_SEPARATOR.
	 */
	public static final String PARAM_SEPARATOR = "{#//#}";

	/**
	 * Un élément du jeu
	 * 
	 * @param orientation
	 *            L'orientation de l'élément
	 * @param direction
	 *            Le direction de l'élément
	 * @param realPosition
	 *            La position réelle de l'élément
	 */
	public Element(int orientation, int direction, Point realPosition) {

		// This constructor sets no level, position or nextPosition. Only the on-screen position is
		// kept.
		this.orientation = orientation;
		this.direction = direction;
		this.realPosition = realPosition;

	}

	/**
	 * Un élément du jeu
	 * 
	 * @param level
	 *            Le niveau auquel cet élément appartient
	 * @param type
	 *            Le type de l'élément
	 * @param orientation
	 *            L'orientation de l'élément
	 * @param direction
	 *            Le direction de l'élément
	 * @param position
	 *            La position de l'élément dans la grille
	 */
	public Element(Level level, int type, int orientation, int direction,
			Point position) {

		this.level = level;
		this.type = type;
		this.orientation = orientation;
		this.direction = direction;
		this.position = position;

		// A separate Point, so changing nextPosition never changes position by itself.
		nextPosition = new Point(position);
		// The on-screen position starts at (0, 0) until setRealPosition moves it.
		realPosition = new Point();

	}

	/**
	 * Retourne le niveau auquel cet élément appartient
	 * 
	 * @return Le niveau du jeu
	 */
	public Level getLevel() {

		return level;

	}

	/**
	 * Fixe le niveau auquel cet élément appartient
	 * 
	 * @param level
	 *            Le niveau du jeu
	 */
	public void setLevel(Level level) {

		this.level = level;

	}

	/**
	 * Retourne la prochaine position de direction de l'objet
	 * 
	 * @return La prochaine position de direction de l'objet
	 */
	public Point getNextPosition() {

		return nextPosition;

	}

	/**
	 * Fixe la prochaine position de direction de l'objet
	 * 
	 * @param nextPosition
	 *            La prochaine position de direction de l'objet à fixer
	 */
	public void setNextPosition(Point nextPosition) {

		this.nextPosition = nextPosition;

	}

	/**
	 * Retourne l'angle courant de rotation de l'objet
	 * 
	 * @return L'angle courant de rotation de l'objet
	 */
	public int getCurrentAngle() {

		return currentAngle;

	}

	/**
	 * Fixe l'angle courant de rotation de l'objet
	 * 
	 * @param currentAngle
	 *            L'angle courant de rotation de l'objet à fixer
	 */
	public void setCurrentAngle(int currentAngle) {

		this.currentAngle = currentAngle;

	}

	/**
	 * Création d'un élément dans la grille selon ses propriétés passées en
	 * paramètre
	 * 
	 * @param level
	 *            Le niveau du jeu
	 * @param type
	 *            Le type de l'élément (barre, rotative, etc.)
	 * @param orientation
	 *            L'orientation de l'élément (vertical, horizontal)
	 * @param direction
	 *            La direction de l'élément (nord, est, etc.)
	 * @param position
	 *            La position de l'élément
	 * @return Un élément créé selon les paramètres
	 */
	public static Element createElement(Level level, int type,
			int orientation, int direction, Point position) {

		Element e = null;

		// Type 0 is a plain bar and type 1 a rotating bar. Any other type returns null.
		if (type == Constants.BAR_TYPE) {

			e = new BarElement(level, orientation, position);

		} else if (type == Constants.ROTATING_BAR_TYPE) {

			e = new RotationBarElement(level, orientation, direction, position);

		}

		return e;

	}

	/**
	 * Met à jour la position, l'angle de rotation, etc. de l'objet
	 * 
	 * @param speed
	 *            La vitesse à laquelle se déplace l'objet
	 * @param realImageX
	 *            Les abscisses du déplacement
	 * @param realImageY
	 *            Les ordonnées du déplacemment
	 * @param currentAngle
	 *            L'angle auquel l'objet doit être fixé
	 * @return True si la barre est toujours en mouvement sur une position
	 *         réelle de translation ou de rotation, false si la barre est
	 *         immobile
	 */
	public abstract boolean update(int speed, int realImageX, int realImageY,
			int currentAngle);

	/**
	 * Permet de déplacer l'objet dans le tableau en fonction de sa direction
	 * 
	 * @param direction
	 *            La direction vers laquelle aller
	 */
	public abstract void move(int direction);

	/**
	 * Renvoie la sérialisation de l'élément courant
	 * 
	 * @return La chaine de caractères contenant l'élément
	 */
	public String serialize() {

		// The field order is type, orientation, direction, x, y. A horizontal bar at (1, 2) gives
		// "0{#//#}0{#//#}-1{#//#}1{#//#}2".
		return type + PARAM_SEPARATOR + orientation + PARAM_SEPARATOR
				+ direction + PARAM_SEPARATOR + position.x + PARAM_SEPARATOR
				+ position.y;

	}

	/**
	 * Renvoie un élément à partir de sa sérialisation
	 * 
	 * @param serializedElement
	 *            Chaine de caractères contenant l'élément
	 * @return Une instance de la classe Element correspondant à la chaine de
	 *         caractères passée en paramètre
	 */
	public static Element deserialize(String serializedElement) {

		Element e = null;
		int type = -1;
		int orientation = -1;
		int direction = -1;
		int x = -1;
		int y = -1;
		String[] paramList = Tools.split(serializedElement, PARAM_SEPARATOR);

		// Any field count other than five returns null. A non-numeric field makes parseInt throw
		// NumberFormatException.
		if (paramList.length == 5) {

			type = Integer.parseInt(paramList[0]);
			orientation = Integer.parseInt(paramList[1]);
			direction = Integer.parseInt(paramList[2]);
			x = Integer.parseInt(paramList[3]);
			y = Integer.parseInt(paramList[4]);

			// The element comes back without a level, so the caller has to set one with setLevel.
			// The result is null for unknown types.
			e = Element.createElement(null, type, orientation, direction,
					new Point(x, y));

		}

		return e;

	}

}
