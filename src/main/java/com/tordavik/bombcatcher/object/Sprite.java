/*
 * A character with a grid cell and a screen position. update moves the screen position toward a
 * target by at most speed per axis on each call and sets the moving flag. getImage picks a frame
 * table from the game state or facing direction and steps a frame index while moving. Only the
 * cell is serialized.
 */
package com.tordavik.bombcatcher.object;

import android.graphics.Point;

import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcher.tools.Tools;
import com.tordavik.bombcatcherlite.R;

public class Sprite extends ClickableElement {

	public static final String PARAM_SEPARATOR = "{#//#}";
	
	/**
	 * Won and lost have two frames and the others five. imageIndex indexes whichever table
	 * getImage chooses.
	 */
	public static int[] spriteFrontImages = new int[] { R.drawable.sprite_front1, R.drawable.sprite_front2, R.drawable.sprite_front3, R.drawable.sprite_front4, R.drawable.sprite_front5 };

	public static int[] spriteLeftImages = new int[] { R.drawable.sprite_left1, R.drawable.sprite_left2, R.drawable.sprite_left3, R.drawable.sprite_left4, R.drawable.sprite_left5 };

	public static int[] spriteBackImages = new int[] { R.drawable.sprite_back1, R.drawable.sprite_back2, R.drawable.sprite_back3, R.drawable.sprite_back4, R.drawable.sprite_back5 };

	public static int[] spriteRightImages = new int[] { R.drawable.sprite_right1, R.drawable.sprite_right2, R.drawable.sprite_right3, R.drawable.sprite_right4, R.drawable.sprite_right5 };

	public static int[] spriteWonImages = new int[] { R.drawable.sprite_won1, R.drawable.sprite_won2 };

	public static int[] spriteLostImages = new int[] { R.drawable.sprite_lost1, R.drawable.sprite_lost2 };

	/**
	 * Index sur l'image du sprite à afficher (pour l'animation diaporama)
	 */
	private int imageIndex;

	public Sprite(Point position) {

		this.position = position;
		this.realPosition = new Point();

		this.type = Constants.SPRITE_TYPE;
		// Starts facing bottom, which selects the front frames, with screen position (0,0).
		this.direction = Constants.BOTTOM_DIRECTION;
		this.orientation = Constants.NO_ORIENTATION;
	}

	/**
	 * Serialise le sprite dans une chaine de caracteres
	 */
	public String serialize() {

		// Example: cell (4,7) becomes "4{#//#}7".
		return position.x + PARAM_SEPARATOR + position.y;
	}

	/**
	 * Dé-serialise le sprite
	 */
	public static Sprite deserialize(String serializedSprite) {

		Sprite sprite = null;
		String[] params = Tools.split(serializedSprite, PARAM_SEPARATOR);
		// Any field count other than two returns null.
		if (params.length == 2) {
			int positionX = Integer.parseInt(params[0]);
			int positionY = Integer.parseInt(params[1]);
			sprite = new Sprite(new Point(positionX, positionY));
		}
		return sprite;
	}

	/**
	 * Animation du Sprite
	 * 
	 * @return true tant que la position finale n'est pas atteinte
	 */
	public boolean update(int direction, int speed, int maxPositionX, int maxPositionY) {

		// Set first so getImage faces the direction of travel, even on the call that arrives.
		this.direction = direction;
		
		// A copy is needed: setRealPosition stores the point it receives and copies the current
		// one as old. Mutating realPosition in place would make old equal new.
		Point ptTmp = new Point(this.realPosition);

		// Le sprite a parcouru une distance X ou Y à chaque coup
		if (ptTmp.x + speed < maxPositionX) {
			ptTmp.x += speed;
		}
		else if (ptTmp.x - speed > maxPositionX) {
			ptTmp.x -= speed;
		}
		else {
			ptTmp.x = maxPositionX;
		}

		if (ptTmp.y + speed < maxPositionY) {
			ptTmp.y += speed;
		}
		else if (ptTmp.y - speed > maxPositionY) {
			ptTmp.y -= speed;
		}
		else {
			ptTmp.y = maxPositionY;
		}

		this.setRealPosition(ptTmp);

		// Arrivé à la fin, il n'y pas d'animation
		if (ptTmp.x == maxPositionX && ptTmp.y == maxPositionY) {
			// At the target the sprite stops and the frame resets, so it is drawn standing.
			this.setMoving(false);
			this.imageIndex = 0;
		}
		else {
			this.setMoving(true);
		}
		
		return ptTmp.x != maxPositionX || ptTmp.y != maxPositionY; 
	}

	@Override
	public int getImage(int gameState) {

		// Front frames are the default when the direction matches none of the four.
		int[] imgTab = spriteFrontImages;

		if (gameState == Constants.WINNING_STATE || gameState == Constants.WON_STATE) {
			imgTab = spriteWonImages;
		}
		else if (gameState == Constants.LOSING_STATE || gameState == Constants.LOST_STATE) {
			imgTab = spriteLostImages;
		}
		else if (this.direction == Constants.BOTTOM_DIRECTION) {
			imgTab = spriteFrontImages;
		}
		else if (this.direction == Constants.LEFT_DIRECTION) {
			imgTab = spriteLeftImages;
		}
		else if (this.direction == Constants.TOP_DIRECTION) {
			imgTab = spriteBackImages;
		}
		else if (this.direction == Constants.RIGHT_DIRECTION) {
			imgTab = spriteRightImages;
		}

		// Etats statiques, on reste sur la dernière image
		if (gameState == Constants.WON_STATE) {
			this.imageIndex = spriteWonImages.length - 1;
		}
		else if (gameState == Constants.LOST_STATE) {
			this.imageIndex = Sprite.spriteLostImages.length - 1;
		}
		else {
			// Animation du sprite (roulement d'image)
			if (this.isMoving) {
				this.imageIndex++;
				// Also covers switching from a five-frame table to a two-frame one, since a higher
				// index wraps to 0.
				if (this.imageIndex >= imgTab.length) {
					this.imageIndex = 0;
				}
			}
			else {
				this.imageIndex = 0;
			}
		}

		return imgTab[this.imageIndex]; 
	}
}
