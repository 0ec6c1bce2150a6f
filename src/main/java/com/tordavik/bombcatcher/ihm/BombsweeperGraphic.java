package com.tordavik.bombcatcher.ihm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcher.object.Bomb;
import com.tordavik.bombcatcher.object.Button;
import com.tordavik.bombcatcher.object.ClickableElement;
import com.tordavik.bombcatcher.object.DirectionArrow;
import com.tordavik.bombcatcher.object.Element;
import com.tordavik.bombcatcher.object.Level;
import com.tordavik.bombcatcher.object.MovingElement;
import com.tordavik.bombcatcher.object.Pilon;
import com.tordavik.bombcatcher.object.RotationBarElement;
import com.tordavik.bombcatcher.object.Sprite;
import com.tordavik.bombcatcherlite.Main;
import com.tordavik.bombcatcherlite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BombsweeperGraphic extends View {

	private static final String LOG_TAG = "BombsweeperGraphic";

	/**
	 * These sizes are static and shared by every instance; each init call overwrites them for all
	 * views.
	 */
	public static int PLAY_ZONE_WIDTH;
	public static double PLAY_ZONE_WIDTH_RATIO = 1.0;

	public static int PLAY_ZONE_HEIGHT;
	public static double PLAY_ZONE_HEIGHT_RATIO = 0.8;

	public static int PLAY_ZONE_START_X;
	public static int PLAY_ZONE_START_Y;
	public static double PLAY_ZONE_START_Y_RATIO = 0.05;

	public static int CASE_WIDTH;
	public static int CASE_HEIGHT;

	public static int BUTTON_HEIGHT;
	public static int BUTTON_WIDTH;
	public static double BUTTON_HEIGHT_RATIO = 0.07;

	public static int BAR_WIDTH;
	public static int BAR_HEIGHT;
	public static double BAR_WIDTH_RATIO = 1.15;
	public static double BAR_HEIGHT_RATIO = 0.19;

	public static int TIMER_WIDTH;
	public static int TIMER_HEIGHT;
	public static double TIMER_RATIO = 0.2;

	public static int ARROW_WIDTH;
	public static int ARROW_HEIGHT;
	public static double ARROW_WIDTH_RATIO = 0.1;
	public static double ARROW_HEIGHT_RATIO = 1.0;

	public static int SPRITE_WIDTH;
	public static int SPRITE_HEIGHT;
	public static double SPRITE_WIDTH_RATIO = 0.7;
	public static double SPRITE_HEIGHT_RATIO = 1.11;

	public static int BOMB_WIDTH;
	public static int BOMB_HEIGHT;
	public static double BOMB_WIDTH_RATIO = 0.50;
	public static double BOMB_HEIGHT_RATIO = 1.0;

	// cache d'images
	// une image est utilisée dans bitmapMap par la constante Ressources lui
	// correspondant
	// sortedBitmapList contient également une liste des bitmaps utilisées
	// triées par ordre de « fréquence » d'utilisation, les plus récemment
	// utilisées sont en début de liste, les moins souvent utilisées sont en fin
	// de liste
	// sortedBitmapList va contenir l’ensemble des bitmaps correspondant à la
	// bitmapMap mais à un instant t, les 2 listes contiendront les mêmes clés
	protected static Map<Integer, Bitmap> bitmapMap;
	protected static List<Bitmap> sortedBitmapList;

	protected BombsweeperIHM bombsweeperIHM;
	protected List<MovingElement> elementToRefresh;

	public BombsweeperGraphic(Context context, BombsweeperIHM bombsweeperIHM) {
		super(context);
		this.bombsweeperIHM = bombsweeperIHM;

		// liste d’élément à rafraîchir, on évite ainsi de parcourir la totalité
		// de la liste
		// des éléments du niveau
		elementToRefresh = new ArrayList<MovingElement>();

		MyOnTouchListener myOnTouchListener = new MyOnTouchListener();
		this.setOnTouchListener(myOnTouchListener);
	}

	/**
	 * Initialise les données sur la taille ds éléments à dessiner en fonction
	 * de la géométrie du canvas
	 * 
	 * @param canvas
	 *            Canvas à dessiner
	 * @param currentLevel
	 *            Niveau à dessiner
	 */
	protected void init(Canvas canvas, Level currentLevel) {
		// taille maximum de la zone de jeu en fonction du niveau
		// le niveau va prendre par défaut toute la largeur de l’écran
		PLAY_ZONE_WIDTH = (int) (canvas.getWidth() * PLAY_ZONE_WIDTH_RATIO);
		PLAY_ZONE_HEIGHT = (int) (canvas.getHeight() * PLAY_ZONE_HEIGHT_RATIO);

		// Calcul de la taille des cases et des pixmaps :
		// on calcule la plus petite taille des case x et y
		CASE_WIDTH = Math.min(PLAY_ZONE_WIDTH / currentLevel.getWidth(),
				PLAY_ZONE_HEIGHT / currentLevel.getHeight());
		CASE_HEIGHT = CASE_WIDTH;

		// taille d’un pixmap de barre, un peu plus grande pour qu’il y ait un
		// peu de marge pour le déplacement
		BAR_WIDTH = (int) (CASE_WIDTH * BAR_WIDTH_RATIO);
		BAR_HEIGHT = (int) (CASE_WIDTH * BAR_HEIGHT_RATIO);

		// matrice de la taille du niveau : la taille des cases est la même que
		// les pixmaps, on ajoute la taille des barres autour
		PLAY_ZONE_WIDTH = currentLevel.getWidth() * CASE_WIDTH + BAR_HEIGHT;
		PLAY_ZONE_HEIGHT = currentLevel.getHeight() * CASE_HEIGHT + BAR_HEIGHT;

		// calcul de la position de la matrice pour qu’elle soit centrée
		PLAY_ZONE_START_X = (canvas.getWidth() - PLAY_ZONE_WIDTH) / 2;
		PLAY_ZONE_START_Y = (int) (canvas.getHeight() * PLAY_ZONE_START_Y_RATIO);

		// Taille du sprite à afficher, sa taille sera un peu inférieure à la
		// taille des cases,
		// même si l’image comprend ses roues qui dépassent, on ne verra que le
		// boulier proprement dit
		SPRITE_WIDTH = (int) (CASE_WIDTH * SPRITE_WIDTH_RATIO);
		SPRITE_HEIGHT = (int) (SPRITE_HEIGHT_RATIO * SPRITE_WIDTH);

		// Taille de la bombe, ratio de la taille des cases
		BOMB_WIDTH = (int) (CASE_WIDTH * BOMB_WIDTH_RATIO);
		BOMB_HEIGHT = (int) (BOMB_HEIGHT_RATIO * BOMB_WIDTH);

		// Taille des boutons, fonction de la hauteur de l’écran
		BUTTON_HEIGHT = (int) (canvas.getHeight() * BUTTON_HEIGHT_RATIO);
		BUTTON_WIDTH = BUTTON_HEIGHT;

		// Taille du timer, fonction de la largeur de l’écran
		TIMER_WIDTH = (int) (canvas.getWidth() * TIMER_RATIO);
		TIMER_HEIGHT = PLAY_ZONE_START_Y / 2;

		// Taille de la flèche de déplacement, fonction de la taille des cases
		ARROW_WIDTH = (int) (CASE_WIDTH * ARROW_WIDTH_RATIO);
		ARROW_HEIGHT = (int) (ARROW_HEIGHT_RATIO * ARROW_WIDTH);

		// Calcul de la position des éléments à partir de leur position en m2m
		List<ClickableElement> sortedElementList = currentLevel
				.updateSortedElements();
		for (ClickableElement element : sortedElementList) {
			setElementPosition(element);
		}

		// On place le sprite et toutes les bombes devant
		setElementPosition(currentLevel.getSprite());
		for (Bomb bomb : currentLevel.getBombs().getBombList()) {
			setElementPosition(bomb);
		}
	}

	/**
	 * Calcul la position d'un ClickableElement <<sur l'écran>> à partir de sa
	 * position en m2m
	 * 
	 * @param element
	 *            ClickableElement à positionner
	 */
	protected void setElementPosition(ClickableElement element) {
		// Pilon is tested before Element, so an element matching both gets pilon sizing. A Pilon
		// whose type is not -1, or an Element whose type is not 0 or 1, keeps its previous
		// position and size.
		if (element instanceof Pilon) {
			if (element.getType() == Constants.PILON_TYPE) {
				// c’est un pilon, il fait la taille d’une case de barre
				int x, y;
				// A pilon is a square of bar thickness whose center is the case corner shifted by
				// half a bar. Example: case (2,3), CASE_WIDTH 60, BAR_HEIGHT 11, START_X -5 gives
				// x = 120 - 5 + 5 = 120.
				x = element.getPosition().x * CASE_WIDTH + PLAY_ZONE_START_X
						+ BAR_HEIGHT / 2;
				y = element.getPosition().y * CASE_HEIGHT + PLAY_ZONE_START_Y
						+ BAR_HEIGHT / 2;

				element.setRealPosition(new Point(x, y));
				element.setWidth(BAR_HEIGHT);
				element.setHeight(BAR_HEIGHT);
			}

		} else if (element instanceof Element) {
			if ((element.getType() == Constants.BAR_TYPE)
					|| (element.getType() == Constants.ROTATING_BAR_TYPE)) {

				// c’est une barre : la longueur est ajustée en fonction de
				// l’orientation
				if (element.getOrientation() == Constants.VERTICAL_ORIENTATION) {
					element.setWidth(BAR_HEIGHT);
					element.setHeight(BAR_WIDTH);
				} else {
					element.setWidth(BAR_WIDTH);
					element.setHeight(BAR_HEIGHT);
				}
				int x, y;
				// The grid position is the bar's top-left corner; adding half the size gives the
				// center that setRealPosition expects.
				x = element.getPosition().x * CASE_WIDTH + PLAY_ZONE_START_X
						+ element.getWidth() / 2;
				y = element.getPosition().y * CASE_HEIGHT + PLAY_ZONE_START_Y
						+ element.getHeight() / 2;

				// le centre de l’elément est le centre des cases qu’il occupe
				element.setRealPosition(new Point(x, y));
			}

		} else if (element instanceof Sprite) {

			// sprite : il occupe la taille qui est un ratio de sa définition de
			// base
			int x, y;
			// Sprite and bomb are centered in their case, shifted by half a bar because the bar
			// thickness is added on the top and left of the grid.
			x = element.getPosition().x * CASE_WIDTH + PLAY_ZONE_START_X
					+ CASE_WIDTH / 2 + BAR_HEIGHT / 2;
			y = element.getPosition().y * CASE_HEIGHT + PLAY_ZONE_START_Y
					+ CASE_HEIGHT / 2 + BAR_HEIGHT / 2;

			element.setRealPosition(new Point(x, y));
			element.setWidth(SPRITE_WIDTH);
			element.setHeight(SPRITE_HEIGHT);

		} else if (element instanceof Bomb) {

			// bombe
			int x, y;
			x = element.getPosition().x * CASE_WIDTH + PLAY_ZONE_START_X
					+ CASE_WIDTH / 2 + BAR_HEIGHT / 2;
			y = element.getPosition().y * CASE_HEIGHT + PLAY_ZONE_START_Y
					+ CASE_HEIGHT / 2 + BAR_HEIGHT / 2;

			element.setRealPosition(new Point(x, y));
			element.setWidth(BOMB_WIDTH);
			element.setHeight(BOMB_HEIGHT);
		}
	}

	/**
	 * Dessine sur le canvas un fond d'écran suivant le scénario
	 * 
	 * @param canvas
	 *            Canvas sur lequel est dessiné le fond d'écran
	 * @param currentLevel
	 *            Niveau joué (pour connaitre le scénario et son numéro)
	 */
	protected void drawDesktop(Canvas canvas, Level currentLevel) {

		Bitmap bitmap;
		if (currentLevel.getScenarioLevel() == 2) {
			// TODO : ceci est inclus en dur dans le code, il faudrait gérer cet
			// élément plus finement
			// la difficulté est que pour tous les autres niveaux, on considère
			// que c’est le même bureau qui s’affiche donc un id suffit
			// il faudrait quelquechose de plus compliqué si l’on veut afficher
			// un autre bureau
			bitmap = getBitmap(getResources(), R.drawable.decor4);
		} else {

			bitmap = getBitmap(getResources(), R.drawable.decor1);
		}

		if (bitmap == null) {
			return;
		}

		// on dessine le fond d’écran
		int xt = PLAY_ZONE_START_X; // position bas droit actuelle
		int yy = PLAY_ZONE_START_Y;
		int xat; // position haut gauche actuelle
		int yat = PLAY_ZONE_START_Y;

		// Tiles the bitmap at native size from the zone's top-left. The last column and the last
		// row are cropped by taking only the top-left part of the bitmap, so nothing is stretched.
		// Example: zone 491 wide, bitmap 200 wide gives tiles of 200, 200 and 91.
		while (true) {
			if (xt < (PLAY_ZONE_START_X + PLAY_ZONE_WIDTH)) {
				// on continue sur la même ligne
				xat = xt;
			} else {
				// ligne terminée : on passe à la suivante
				if (yy >= (PLAY_ZONE_START_Y + PLAY_ZONE_HEIGHT)) {
					return;
				}
				xat = PLAY_ZONE_START_X;
				yat = yy;
			}
			xt = Math.min(bitmap.getWidth() + xat, PLAY_ZONE_START_X
					+ PLAY_ZONE_WIDTH);
			yy = Math.min(bitmap.getHeight() + yat, PLAY_ZONE_START_Y
					+ PLAY_ZONE_HEIGHT);

			Rect src = new Rect(0, 0, xt - xat, yy - yat);
			Rect dest = new Rect(xat, yat, xt, yy);

			// on dessine l’image du bureau entière ou une partie de celle
			// ci en fonction de la taille occupée selon la résolution de
			// l’écran
			canvas.drawBitmap(bitmap, src, dest, null);
		}

	}

	/**
	 * Dessine le début de l'animation qui montre l'explosion du sprite
	 * 
	 * @param canvas Canvas sur lequel est dessiné l'explostion
	 */
	protected void drawExplosion(Canvas canvas) {
		int imagePosition = R.drawable.explosion;
		if (imagePosition > 0) {
			// doit-on dessiner quelque chose ?
			Bitmap bitmap = getBitmap(getResources(), imagePosition);
			if (bitmap != null) {
				Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				Rect dest = new Rect(PLAY_ZONE_START_X, PLAY_ZONE_START_Y,
						PLAY_ZONE_START_X + PLAY_ZONE_WIDTH,
						PLAY_ZONE_START_Y + PLAY_ZONE_HEIGHT);
				canvas.drawBitmap(bitmap, src, dest, null);
			}
		}
	}

	/**
	 * Dessine un ClickableElement
	 * 
	 * @param canvas
	 *            Canvas sur lequel est dessiné l'element
	 * @param element
	 *            ClickableElement à dessiner
	 */
	protected void drawElement(Canvas canvas, ClickableElement element) {
		// currentState chooses which image of the element is used; an id of 0 or less draws
		// nothing.
		int imagePosition = element.getImage(currentState);
		if (imagePosition > 0) {
			// doit-on dessiner quelque chose ?
			Bitmap bitmap = getBitmap(getResources(), imagePosition);

			if (bitmap != null) {
				Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				Rect dest = new Rect(element.getRealPosition().x
						- element.getWidth() / 2, element.getRealPosition().y
						- element.getHeight() / 2, element.getRealPosition().x
						+ element.getWidth() / 2, element.getRealPosition().y
						+ element.getHeight() / 2);
				canvas.drawBitmap(bitmap, src, dest, null);
			}
		}
	}

	/**
	 * Dessine un Element en prenant en compte sa rotation
	 * 
	 * @param canvas Canvas sur lequel est dessiné l'element
	 * @param element Element à dessiner
	 */
	protected void drawRotatedElement(Canvas canvas, Element element) {
		int imagePosition = element.getImage(currentState);
		
		if (imagePosition > 0) {
			// doit-on dessiner quelque chose ?
			Bitmap bitmap = getBitmap(getResources(), imagePosition);

			// Only a RotationBarElement is drawn here; any other Element draws nothing.
			if ((bitmap != null)
					&& (element instanceof RotationBarElement)) {
				RotationBarElement barElement = (RotationBarElement) element;

				double scaleX = (double) barElement.getCurrentWidth()
						/ (double) bitmap.getWidth();
				double scaleY = (double) barElement.getCurrentHeight()
						/ (double) bitmap.getHeight();
				int angle = element.getCurrentAngle();

				// Order matters: scale the bitmap to the bar's current size, rotate, then
				// translate so the real position is the center. The rotation center is applied
				// before the translation, so it is taken in the bar's own scaled coordinates.
				Matrix matrix = new Matrix();
				matrix.preScale((float) scaleX, (float) scaleY);
				if (angle != 0) {
					// effectuer la rotation autour du centre de la barre
					Point center = barElement.getCenter();
					matrix.postRotate(angle, center.x, center.y);
				}
				// décompose : en x/xcase x + xdeplacement, en y selon la
				// hauteur de l’image
				matrix.postTranslate(element.getRealPosition().x
						- barElement.getCurrentWidth() / 2, element
						.getRealPosition().y - barElement.getCurrentHeight()
						/ 2);

				// Paint correspondant à l’élément qu’il va falloir déplacer
				Paint paint = new Paint();
				canvas.drawBitmap(bitmap, matrix, paint);
			}
		}
	}

	/**
	 * Dessine un ClickableElement
	 * 
	 * @param canvas
	 *            Canvas sur lequel est dessiné l'element
	 * @param elementInCase
	 *            MovingElement à dessiner
	 * @param transparent
	 *            <code>true</code> si l'element doit être semi-transparent
	 */
	protected void drawElementInCase(Canvas canvas,
			MovingElement elementInCase, boolean transparent) {
		int imagePosition = elementInCase.getImage(currentState);
		int xdeplacement, ydeplacement;

		xdeplacement = elementInCase.getRealPosition().x
				- elementInCase.getWidth() / 2;
		ydeplacement = elementInCase.getRealPosition().y
				- elementInCase.getHeight() / 2;

		Bitmap bitmap = getBitmap(getResources(), imagePosition);
		if (bitmap != null) {
			// décompose : en x/xcase x + xdeplacement, en y selon la hauteur de
			// l’image
			Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			Rect dest = new Rect(xdeplacement, ydeplacement, xdeplacement
					+ elementInCase.getWidth(), ydeplacement
					+ elementInCase.getHeight());

			// Paint correspondant à l’élément qu’il va falloir déplacer
			Paint paint = new Paint();
			if (transparent) {
				// Alpha 100 of 255 is about 39% opacity.
				paint.setAlpha(100);
			}
			canvas.drawBitmap(bitmap, src, dest, paint);
		}
	}

	/**
	 * Dessine un ClickableElement
	 * 
	 * @param canvas
	 *            Canvas sur lequel est dessiné l'element
	 * @param elementInCase
	 *            MovingElement à dessiner
	 */
	protected void drawElementInCase(Canvas canvas, MovingElement elementInCase) {
		Log.i(LOG_TAG, "drawElementInCase()");

		drawElementInCase(canvas, elementInCase, false);
	}

	/**
	 * Dessine un bouton
	 * 
	 * @param canvas
	 *            Canvas sur lequel est dessiné le bouton
	 * @param button
	 *            Button à dessiner
	 */
	protected void drawButtonElement(Canvas canvas, Button button) {
		int imagePosition = button.getImage(currentState);
		Bitmap bitmap = getBitmap(getResources(), imagePosition);
		if (bitmap != null) {
			Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			// Buttons use the global button size, not the element's own width and height.
			Rect dest = new Rect(button.getRealPosition().x - BUTTON_WIDTH / 2,
					button.getRealPosition().y - BUTTON_HEIGHT / 2,
					button.getRealPosition().x + BUTTON_WIDTH / 2,
					button.getRealPosition().y + BUTTON_HEIGHT / 2);
			canvas.drawBitmap(bitmap, src, dest, null);
		}
	}

	/**
	 * Dessine un MovingElement
	 * 
	 * @param canvas
	 *            Canvas sur lequel est dessiné l'element
	 * @param element
	 *            MovingElement à dessiner
	 * @param currentLevel Niveau contenant l'element
	 * @param startSelectionPosition Positiion de l'element sélectionné
	 */
	protected void drawMovingElement(Canvas canvas, MovingElement element,
			Level currentLevel, int startSelectionPosition) {
		// suivant le type d’élément, c’est une fonction différente qui est
		// appelée
		if (element instanceof Pilon) {
			drawElement(canvas, (Pilon) element);
		} else if (element instanceof Element) {
			if (element instanceof RotationBarElement) {
				// barre rotationnelle
				drawRotatedElement(canvas, (Element) element);
			} else {
				// barre normale
				drawElement(canvas, (Element) element);
			}
		} else if (element instanceof Bomb) {
			drawElementInCase(canvas, element);
		} else if (element instanceof Button) {
			drawButtonElement(canvas, (Button) element);
		} else if (element instanceof Sprite) {
			drawElementInCase(canvas, element);
		} else if (element instanceof DirectionArrow) {
			drawArrow(canvas, (DirectionArrow) element, currentLevel);
		}
	}

	/**
	 * Dessine une fleche
	 * 
	 * @param canvas
	 *            Canvas sur lequel est dessiné la fleche
	 * @param element
	 *            DirectionArrow à dessiner
	 * @param currentLevel Niveau contenant la fleche
	 */
	protected void drawArrow(Canvas canvas, DirectionArrow element,
			Level currentLevel) {

		// rien à dessiner si la flèche n’a pas quitté la case de départ
		if (currentLevel.getSprite().isSelected()
				&& (element.getPosition().x != element.getSelectedPosition().x
						|| element.getPosition().y != element.getSelectedPosition().y)) {
			int xCaseFirst, yCaseFirst, xCaseSecond, yCaseSecond;

			/*
			 * si une case en haut à gauche existe, elle a été créée par le
			 * déplacement en haut ou à gauche donc pour déterminer le rectangle
			 * on pars de cette case
			 */
			if (element.getPosition().x >= element.getSelectedPosition().x
					&& element.getPosition().y >= element.getSelectedPosition().y) {
				xCaseFirst = element.getSelectedPosition().x;
				yCaseFirst = element.getSelectedPosition().y;
				xCaseSecond = element.getPosition().x;
				yCaseSecond = element.getPosition().y;
			} else {
				xCaseFirst = element.getPosition().x;
				yCaseFirst = element.getPosition().y;
				xCaseSecond = element.getSelectedPosition().x;
				yCaseSecond = element.getSelectedPosition().y;
			}

			Point firstArrowPoint, secondArrowPoint;

			// calcul de la position d’origine, au centre de la première case
			firstArrowPoint = new Point(xCaseFirst * CASE_WIDTH
					+ PLAY_ZONE_START_X + CASE_WIDTH / 2 - ARROW_WIDTH / 2
					+ BAR_HEIGHT / 2, yCaseFirst * CASE_HEIGHT + PLAY_ZONE_START_Y
					+ CASE_HEIGHT / 2 - ARROW_HEIGHT / 2 + BAR_HEIGHT / 2);

			// idem pour la dernière position, au milieu de la dernière case
			secondArrowPoint = new Point(xCaseSecond * CASE_WIDTH
					+ PLAY_ZONE_START_X + CASE_WIDTH / 2 + ARROW_WIDTH / 2
					+ BAR_HEIGHT / 2, yCaseSecond * CASE_HEIGHT
					+ PLAY_ZONE_START_Y + CASE_HEIGHT / 2 + ARROW_HEIGHT / 2
					+ BAR_HEIGHT / 2);

			Paint paint = new Paint();
			paint.setARGB(100, 100, 100, 100);
			canvas.drawRect(firstArrowPoint.x, firstArrowPoint.y,
					secondArrowPoint.x, secondArrowPoint.y, paint);

			// A ghost sprite is built at the starting case, turned to the arrow's direction and
			// drawn semi-transparent over the rectangle.
			Sprite movingElement = new Sprite(
					new Point(element.getSelectedPosition()));
			setElementPosition(movingElement);
			movingElement.update(element.getDirection(), 0,
					movingElement.getRealPosition().x,
					movingElement.getRealPosition().y);
			Log.i(LOG_TAG, "drawArrow() image="
					+ movingElement.getImage(currentState));
			drawElementInCase(canvas, movingElement, true);
		}
	}

	/**
	 * Dessine le nom du niveau en cours
	 * 
	 * @param canvas
	 *            Canvas sur lequel est dessiné le nom du niveau
	 * @param level Numéro du niveau en cours
	 */
	protected void drawLevelName(Canvas canvas, int level) {

		// trace temps et score
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setTextSize(Main.SMALL_TEXT_SIZE);
		String levelName = getResources().getText(R.string.level).toString()
				+ " : " + level;
		// The baseline sits in the top margin. With START_Y 40 and TIMER_HEIGHT 20, the text is
		// drawn at y = 20.
		canvas.drawText(levelName, PLAY_ZONE_START_X + TIMER_WIDTH / 2,
				PLAY_ZONE_START_Y - TIMER_HEIGHT, paint);
	}

	/**
	 * Dessine le timer
	 * 
	 * @param canvas
	 *            Canvas sur lequel est dessiné le timer
	 * @param curTimer Valeur actuelle du timer
	 */
	protected void drawTimer(Canvas canvas, int curTimer) {

		// trace temps et score
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setTextSize(Main.SMALL_TEXT_SIZE);
		String timer = getResources().getText(R.string.timer).toString()
				+ " : " + curTimer;
		// Starts one and a half timer widths before the right edge of the zone.
		canvas.drawText(timer, PLAY_ZONE_START_X + PLAY_ZONE_WIDTH
				- TIMER_WIDTH * 3 / 2, PLAY_ZONE_START_Y - TIMER_HEIGHT, paint);
	}

	/**
	 * Retourne la position d'une case
	 * 
	 * @param xReal Position X <<sur l'écran>> de la case
	 * @param yReal Position Y <<sur l'écran>> de la case
	 * @return Position en m2m de la case
	 */
	protected Point getCase(int xReal, int yReal) {
		Point position = new Point();
		// permet de déterminer sur quelle case on clique à partir d’une
		// position
		position.x = (xReal - PLAY_ZONE_START_X) / CASE_WIDTH;
		position.y = (yReal - PLAY_ZONE_START_Y) / CASE_WIDTH;

		return position;
	}

	/**
	 * Retourne la bitmap correspondant au paramètre imagePosition
	 * 
	 * @param res res Resources de l'application
	 * @param imagePosition Id de l'image
	 * 
	 * @return Image correspondante à imagePosition
	 */
	protected static Bitmap getBitmap(Resources res, int imagePosition) {
		// retourne le Bitmap condidéré ou charge le Bitmap dans la bitmapMap
		// s’il n’y est pas
		// crée les différentes map si elles n’existent pas encore
		if (bitmapMap == null) {
			bitmapMap = new HashMap<Integer, Bitmap>();
			sortedBitmapList = new ArrayList<Bitmap>();
		}

		Bitmap bitmap = null;
		// An id of 0 or less means "no image": it returns null without touching the cache order.
		if (imagePosition > 0) {
			// on charge le patron de bitmap
			// si elle n’a pas déjà été chargée
			bitmap = bitmapMap.get(imagePosition);
			if (bitmap == null) {
				// si la bitmap n’a jamais été appelée jusqu’à présent, on la
				// crée
				int count = 0;
				boolean mustRetry;
				do {
					mustRetry = false;
					try {
						bitmap = BitmapFactory.decodeResource(res,
								imagePosition);

						// met la bitmap en haut de la liste triée
						// si bitmap n’est pas calculée pour une raison
						// quelconque, on ne va pas l’ajouter
						// au map
						if (bitmap != null) {
							sortedBitmapList.add(0, bitmap);
							bitmapMap.put(imagePosition, bitmap);
						}
					} catch (OutOfMemoryError e) {
						// Evict and retry at most 5 times, and only while the cache still holds a
						// bitmap; otherwise the OutOfMemoryError is rethrown to the caller. Each
						// round drops the least recently used bitmap, which sits at the tail of
						// sortedBitmapList.
						if (sortedBitmapList.size() > 0 && count < Constants.MAX_ATTEMPT_TO_FREE_BITMAP) {
							// on libère la bitmap la moins récemment utilisée
							// puis on retente le chargement
							count++;
							mustRetry = true;

							Bitmap oldBitmap = sortedBitmapList
									.remove(sortedBitmapList.size() - 1);
							// bitmapMap is keyed by resource id, so the entry is removed by value.
							// Both collections must lose the same bitmap, or they stop holding the
							// same keys.
							bitmapMap.values().remove(oldBitmap);
							// The evicted bitmap is recycled, so a reference to it that a caller
							// kept from an earlier getBitmap call must not be drawn again.
							oldBitmap.recycle();
						} else {
							// on n’a plus de bitmap à supprimer alors que l’on
							// en a besoin d’une nouvelle, c’est une erreur :
							// on relance l’exception
							throw e;
						}
					}
				} while (mustRetry);
			} else {
				// put bitmap first
				sortedBitmapList.remove(bitmap);
				sortedBitmapList.add(0, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * Libère les bitmaps
	 */
	protected static void freeBitmaps() {
		// Recycles every cached bitmap and empties both collections, so the next getBitmap decodes
		// again. Bitmaps obtained before this call must not be drawn afterwards.
		if (bitmapMap != null) {
			for (Bitmap bitmap : bitmapMap.values()) {
				bitmap.recycle();
			}
			bitmapMap.clear();
			sortedBitmapList.clear();
		}
	}

	/**
	 * Ajoute un element dans la liste des elements à redessiner
	 * 
	 * @param currentLevel Niveau en cours
	 * @param movingElement Element à ajouter dans la liste
	 */
	protected void addElementToRefresh(Level currentLevel,
			MovingElement movingElement) {

	}

	/**
	 * Rafraichi le canvas manuellement
	 */
	protected void refreshCanvas() {
		invalidate();
	}

	/**
	 * Ajoute une liste d'éléments à redessiner
	 * 
	 * @param currentLevel Niveau en cours
	 * @param directionArrow Flèche de direction contenant les éléments à ajouter à la liste
	 */
	protected void addElementsToRefresh(Level currentLevel,
			DirectionArrow directionArrow) {

	}

	/**
	 * Indique si un élément se trouve dans la zone couverte par une flèche et
	 * doit donc être redessiné
	 * 
	 * @param directionArrow Flèche en cours
	 * @param clickableElement ClickableElement à redessiner ou pas
	 * @return <code>true</code> si l'élément doit être redessiné, <code>false</code> autrement
	 */
	protected boolean mustBeRedrawn(DirectionArrow directionArrow,
			ClickableElement clickableElement) {
		// The bounds are inclusive: an element on the start case or the arrow's case is inside.
		if (clickableElement.getPosition().x >= Math.min(
				directionArrow.getPosition().x,
				directionArrow.getSelectedPosition().x)
				&& clickableElement.getPosition().x <= Math.max(
						directionArrow.getPosition().x,
						directionArrow.getSelectedPosition().x)
				&& clickableElement.getPosition().y >= Math.min(
						directionArrow.getPosition().y,
						directionArrow.getSelectedPosition().y)
				&& clickableElement.getPosition().y <= Math.max(
						directionArrow.getPosition().y,
						directionArrow.getSelectedPosition().y)) {

			return true;
		}
		return false;
	}


	protected int currentState;

	public int getCurrentState() {
		return currentState;
	}

	public void setCurrentState(int currentState) {
		this.currentState = currentState;
	}

	protected abstract boolean manageTouch(View v, MotionEvent e);

	protected class MyOnTouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent e) {

			// The returned value tells Android whether the touch was consumed.
			return manageTouch(v, e);
		}

	}

}
