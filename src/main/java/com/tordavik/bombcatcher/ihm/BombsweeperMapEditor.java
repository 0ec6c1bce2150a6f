/*
 * Grid editor view for a level, where bars and rotating bars are placed on grid positions with an
 * orientation and bombs and the sprite each occupy one cell. onDraw caches the manager's current
 * level and rebuilds a toolbar whenever that level changes or is flagged updated, then paints the
 * board with the selection on top. manageTouch turns each gesture into an edit: a press picks an
 * item or a button, a move drags the item or spawns a new one from a held palette button, and a
 * release either runs the tapped button or snaps the item to the grid, reverting it to its
 * starting cell if the spot is invalid. editorState decides which toolbar buttons show;
 * actionButton changes it and flags the level updated so the next draw rebuilds.
 */
package com.tordavik.bombcatcher.ihm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.object.Bomb;
import com.tordavik.bombcatcher.object.Button;
import com.tordavik.bombcatcher.object.ClickableElement;
import com.tordavik.bombcatcher.object.Element;
import com.tordavik.bombcatcher.object.Level;
import com.tordavik.bombcatcher.object.RotationBarElement;
import com.tordavik.bombcatcher.object.Sprite;
import com.tordavik.bombcatcher.tools.ExceptionManager;
import com.tordavik.bombcatcherlite.R;

import java.util.ArrayList;
import java.util.List;

public class BombsweeperMapEditor extends BombsweeperGraphic {
	/**
	 * Palette mode. In the default state the toolbar offers one bar, one rotating bar and the
	 * bomb; in the bar or rotating bar state it lists every variant of that kind plus a back
	 * button.
	 */
	protected int editorState;
	/**
	 * Item picked by the last press or spawned by a drag. A bar held here is detached from the
	 * level until release puts it back; it is drawn last, over a green highlight.
	 */
	private ClickableElement currentElement;
	/**
	 * Button pressed at the start of the current gesture; a release over the same button counts as
	 * a tap.
	 */
	private Button currentButton;
	/**
	 * Recreated along with the level setup in onDraw, so any per-button state lasts only until the
	 * next rebuild.
	 */
	private List<Button> buttonList;
	/**
	 * Level the board was last initialised for, compared by identity with the manager's current
	 * level to detect a switch.
	 */
	private Level level;


	public BombsweeperMapEditor(Context context, BombsweeperIHM bombsweeperIHM) {
		super(context, bombsweeperIHM);

		OnTouchListener onTouchListener = new MyOnTouchListener();
		this.setOnTouchListener(onTouchListener);

		// Starts on the short palette, with nothing selected until the first press.
		editorState = Constants.EDITOR_DEFAULT_STATE;
	}


	public Level getLevel() {
		return level;
	}


	@Override
	public void onDraw(Canvas canvas) {
		try {
			// Nothing is drawn until the manager has a current level.
			if (BombsweeperResources.getBombsweeperResources().bombsweeperManager.getCurrentLevel() == null) {
				return;
			}
			// Re-initialise on the first draw, after actionButton set the updated flag, or when
			// the manager switched level. Clearing the flag first keeps the following frames from
			// rebuilding again.
			if (level == null || level.isUpdated() || BombsweeperResources.getBombsweeperResources().bombsweeperManager.getCurrentLevel() != level) {
				level = BombsweeperResources.getBombsweeperResources().bombsweeperManager.getCurrentLevel();
				level.setUpdated(false);
				init(canvas, level);

				// Ten buttons in a fixed order. drawButtons hides those not wanted in the present
				// state, and this order decides their left-to-right slots; their positions are
				// only set when drawn.
				buttonList = new ArrayList<Button>();
				buttonList.add(new Button(Constants.BAR_BUTTON_TYPE, Constants.HORIZONTAL_ORIENTATION, Constants.NO_DIRECTION, new Point()));
				buttonList.add(new Button(Constants.BAR_BUTTON_TYPE, Constants.VERTICAL_ORIENTATION, Constants.NO_DIRECTION, new Point()));
				buttonList.add(new Button(Constants.ROTATING_BAR_BUTTON_TYPE, Constants.VERTICAL_ORIENTATION, Constants.TOP_DIRECTION, new Point()));
				buttonList.add(new Button(Constants.ROTATING_BAR_BUTTON_TYPE, Constants.HORIZONTAL_ORIENTATION, Constants.RIGHT_DIRECTION, new Point()));
				buttonList.add(new Button(Constants.ROTATING_BAR_BUTTON_TYPE, Constants.VERTICAL_ORIENTATION, Constants.BOTTOM_DIRECTION, new Point()));
				buttonList.add(new Button(Constants.ROTATING_BAR_BUTTON_TYPE, Constants.HORIZONTAL_ORIENTATION, Constants.LEFT_DIRECTION, new Point()));
				buttonList.add(new Button(Constants.BOMB_TYPE, Constants.VERTICAL_ORIENTATION, Constants.NO_DIRECTION, new Point()));
				buttonList.add(new Button(Constants.ROTATE_BUTTON_TYPE, Constants.NO_ORIENTATION, Constants.NO_DIRECTION, new Point()));
				buttonList.add(new Button(Constants.DELETE_BUTTON_TYPE, Constants.NO_ORIENTATION, Constants.NO_DIRECTION, new Point()));
				buttonList.add(new Button(Constants.BACK_BUTTON_TYPE, Constants.NO_ORIENTATION, Constants.NO_DIRECTION, new Point()));
				for (Button button : buttonList) {
					button.setWidth(BUTTON_WIDTH);
					button.setHeight(BUTTON_HEIGHT);
				}

			}

			// Paint order sets the stacking: board, selection highlight, placed bars, bombs,
			// sprite, then the selected item and the toolbar above everything.
			drawDesktop(canvas, level);
			if (currentElement != null) {
				drawSelectedArea(canvas);
			}
			List<ClickableElement> sortedElements = level.updateSortedElements();
			int i;
			// Each bar gets its loop index. After the loop i equals the list size, and it is
			// reused for the selected item so that item comes after every placed bar.
			for (i=0; i<sortedElements.size(); i++) {
				ClickableElement element = sortedElements.get(i);
				drawMovingElement(canvas, element, level, i);
			}
			for (Bomb bomb : level.getBombs().getBombList()) {
				drawElementInCase(canvas, bomb);
			}
			drawElementInCase(canvas, level.getSprite());
			if (currentElement != null) {
				drawMovingElement(canvas, currentElement, level, i);
			}
			drawButtons(canvas);

		} catch (Exception e) {
			// Any failure while drawing is recorded, a generic error toast is shown and the editor
			// is left through doBack.
			ExceptionManager.getExceptionManager().addException(e);
			bombsweeperIHM.getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
			bombsweeperIHM.doBack();
		}
	}


	/**
	 * Lays out the visible buttons in one row along the bottom, left to right in list order, and
	 * marks only those as used. With an item selected only rotate (bars only) and delete (not for
	 * the sprite, nor for the last bomb) can show; otherwise the palette depends on editorState.
	 */
	private void drawButtons(Canvas canvas) {
		int numButton = 0;
		for (Button button : buttonList) {
			// Cleared first so a button hidden this frame cannot be hit by selectButton.
			button.setUsed(false);

			if (button.getType() == Constants.ROTATE_BUTTON_TYPE && (currentElement == null || ((currentElement instanceof Sprite) || (currentElement instanceof Bomb)))) {
				continue;
			}
			if (button.getType() == Constants.DELETE_BUTTON_TYPE && (currentElement == null || ((currentElement instanceof Sprite) | ((currentElement instanceof Bomb && level.getBombs().size() <= 1))))) {
				continue;
			}
			// Back shows only inside a bar palette with nothing selected.
			if (button.getType() == Constants.BACK_BUTTON_TYPE && (currentElement != null || editorState == Constants.EDITOR_DEFAULT_STATE)) {
				continue;
			}
			if (button.getType() == Constants.SPRITE_TYPE && (currentElement != null || editorState != Constants.EDITOR_DEFAULT_STATE)) {
				continue;
			}
			if (button.getType() == Constants.BOMB_TYPE && (currentElement != null || editorState != Constants.EDITOR_DEFAULT_STATE)) {
				continue;
			}
			// In the default state only the vertical bar button stays; in the rotating bar state
			// none do.
			if (button.getType() == Constants.BAR_BUTTON_TYPE && (currentElement != null || editorState == Constants.EDITOR_ROTATING_BAR_STATE || (editorState == Constants.EDITOR_DEFAULT_STATE && button.getOrientation() != Constants.VERTICAL_ORIENTATION ))) {
				continue;
			}
			// In the default state only the top-pointing rotating bar stays; in the bar state none
			// do.
			if (button.getType() == Constants.ROTATING_BAR_BUTTON_TYPE && (currentElement != null || editorState == Constants.EDITOR_BAR_STATE || (editorState == Constants.EDITOR_DEFAULT_STATE && button.getDirection() != Constants.TOP_DIRECTION))) {
				continue;
			}

			button.setUsed(true);
			int buttonX;
			int buttonY;
			// Centres sit 1.5 button widths apart, starting one width from the left. With
			// BUTTON_WIDTH 40 the slots fall at x 40, 100 and 160.
			buttonX = (BUTTON_WIDTH+(BUTTON_WIDTH*numButton*3/2));
			// The position is the button centre, because selectButton tests half a size each way.
			// The row's centre line is therefore one button height above the bottom.
			buttonY = getHeight()-BUTTON_HEIGHT;
			button.setRealPosition(new Point(buttonX, buttonY));
			drawButtonElement(canvas, button);
			numButton++;
		}
	}


	/**
	 * Fills a green rectangle 2 pixels larger on each side than the selected item, centred on its
	 * real position, so it shows as a border once the item is drawn over it.
	 */
	private void drawSelectedArea(Canvas canvas) {
		Rect rect = new Rect(
				currentElement.getRealPosition().x-2-currentElement.getWidth()/2,
				currentElement.getRealPosition().y-2-currentElement.getHeight()/2,
				currentElement.getRealPosition().x+2+currentElement.getWidth()/2,
				currentElement.getRealPosition().y+2+currentElement.getHeight()/2
				);
		Paint paint = new Paint();
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(rect, paint);
	}


	/**
	 * Returns true for every event so the view keeps the whole gesture. Exceptions are handled the
	 * same way as in onDraw.
	 */
	@Override
	protected boolean manageTouch(View v, MotionEvent event) {
		try {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// All three hit tests run on every press and record the start cell and touch point
				// on what they hit; the drags measure from these. Precedence is a bar first, then
				// the sprite or a bomb, then a button.
				Element currentElement = selectElement((int) event.getX(), (int) event.getY());
				Button currentButton = selectButton((int) event.getX(), (int) event.getY());
				ClickableElement elementInCase = selectElementInCase((int) event.getX(), (int) event.getY());
				if (currentElement != null) {
					this.currentElement = currentElement;
					// The bar leaves the level for the drag so it is not drawn twice and does not
					// block its own target cell when snapped on release.
					level.removeElement(currentElement);
					this.currentButton = null;
				}
				else if (elementInCase != null) {
					this.currentElement = elementInCase;
					this.currentButton = null;
				}
				else if (currentButton != null) {
					// A button press keeps the current selection, so rotate and delete act on it
					// at release.
					this.currentButton = currentButton;
				}
				else {
					// Pressing empty space clears both the selection and the button.
					this.currentElement = null;
					this.currentButton = null;
				}
				refreshCanvas();

			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Dragging off a held palette button with nothing selected spawns a new item at
				// the first free spot and picks it up. Once currentElement is set, later moves in
				// the same gesture do not spawn again.
				if (this.currentButton != null && this.currentElement == null && selectButton((int) event.getX(), (int) event.getY()) != this.currentButton) {
					if (this.currentButton.getType() == Constants.BAR_BUTTON_TYPE || this.currentButton.getType() == Constants.ROTATING_BAR_BUTTON_TYPE) {
						Element element = addElement(level, this.currentButton);
						if (element != null) {
							// The new bar is hit-tested at its own centre so its start cell and
							// grab point are recorded. It is then detached like a bar grabbed
							// directly.
							this.currentElement = selectElement(element.getRealPosition().x, element.getRealPosition().y);
							if (this.currentElement != null) {
								level.reinitLevel();
								level.removeElement(element);
							}
						}
					}
					else if (this.currentButton.getType() == Constants.BOMB_TYPE) {
						Bomb bomb = addBomb(level, this.currentButton);
						if (bomb != null) {
							// A bomb stays in the level while dragged; its hit test records where
							// the drag starts.
							this.currentElement = selectElementInCase(bomb.getRealPosition().x, bomb.getRealPosition().y);
							level.reinitLevel();
						}
					}
				}
				// A press on another button, such as rotate or delete, does not drag the selection.
				if (this.currentElement != null && (this.currentButton == null || this.currentButton.getType() == Constants.BAR_BUTTON_TYPE || this.currentButton.getType() == Constants.ROTATING_BAR_BUTTON_TYPE || this.currentButton.getType() == Constants.BOMB_TYPE)) {
					// Bars follow the finger offset by their own size, while the sprite and bombs
					// are offset by the cell size.
					if (this.currentElement instanceof Element) {
						moveElement(this.currentElement, (int) event.getX(), (int) event.getY());
					}
					else if (this.currentElement instanceof Sprite || this.currentElement instanceof Bomb ) {
						moveElementInCase(this.currentElement, (int) event.getX(), (int) event.getY());
					}
					refreshCanvas();
				}

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// A release over the button the gesture started on is a tap.
				if (this.currentButton != null && selectButton((int) event.getX(), (int) event.getY()) == this.currentButton) {
					actionButton(level, this.currentButton);
					refreshCanvas();
				}
				else if (this.currentElement != null && (this.currentButton == null || this.currentButton.getType() == Constants.BAR_BUTTON_TYPE || this.currentButton.getType() == Constants.ROTATING_BAR_BUTTON_TYPE || this.currentButton.getType() == Constants.BOMB_TYPE)) {
					// A dragged bar is snapped, or put back at its start cell, and then returned
					// to the level.
					if (this.currentElement instanceof Element) {
						setValidElementPosition((Element) this.currentElement);
						level.addElement((Element) this.currentElement);
					}
					else if (this.currentElement instanceof Sprite || this.currentElement instanceof Bomb ) {
						setValidElementInCasePosition(this.currentElement);
					}
					refreshCanvas();
				}
			}

		} catch (Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			bombsweeperIHM.getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
			bombsweeperIHM.doBack();
		}

		return true;
	}


	/**
	 * Returns the first bar or rotating bar whose box contains the point; the box is centred on
	 * its real position and includes its edges. The bar's current cell and the touch point are
	 * recorded as the drag origin, and no other element type is ever hit.
	 */
	private Element selectElement(int positionX, int positionY) {
		for (Element element : level.getElementList()) {
			if ((element.getType() == Constants.BAR_TYPE || element.getType() == Constants.ROTATING_BAR_TYPE)
					&& positionX >= element.getRealPosition().x-element.getWidth()/2
					&& positionX <= element.getRealPosition().x+element.getWidth()/2
					&& positionY >= element.getRealPosition().y-element.getHeight()/2
					&& positionY <= element.getRealPosition().y+element.getHeight()/2) {
				element.setFirstPosition(new Point(element.getPosition()));
				element.setSelectedPosition(new Point(positionX, positionY));
				return element;
			}
		}
		return null;
	}


	/**
	 * Snaps a dropped bar to the nearest grid position and reinitialises the level. If that
	 * position is outside the grid or already holds a bar of the same orientation, the bar returns
	 * to the cell it had when grabbed. Other element types are left untouched.
	 */
	private void setValidElementPosition(Element element) {
		if (element.getType() == Constants.BAR_TYPE || element.getType() == Constants.ROTATING_BAR_TYPE) {
			// Adding half a cell to the left edge rounds to the nearest column. With CASE_WIDTH 50
			// and PLAY_ZONE_START_X 10, left edges at 134 and 136 give 149/50 = 2 and 151/50 = 3.
			// Division truncates toward zero, so a sum between -CASE_WIDTH and 0 also gives 0.
			int positionX = (element.getRealPosition().x-element.getWidth()/2+CASE_WIDTH/2-PLAY_ZONE_START_X)/CASE_WIDTH;
			int positionY = (element.getRealPosition().y-element.getHeight()/2+CASE_HEIGHT/2-PLAY_ZONE_START_Y)/CASE_HEIGHT;
			// Vertical bars may take column index level.getWidth(), and horizontal bars row index
			// level.getHeight(), one past the last cell. Every other index must stay below the
			// grid size.
			if (positionX >= 0 && positionY >= 0
					&& ((element.getOrientation() == Constants.VERTICAL_ORIENTATION && positionX <= level.getWidth())
							|| positionX < level.getWidth())
					&& ((element.getOrientation() == Constants.HORIZONTAL_ORIENTATION && positionY <= level.getHeight())
							|| positionY < level.getHeight())) {
				boolean isValid = true;
				// A bar of the other orientation may share the cell. The dropped bar itself is not
				// in the list while it is held.
				for (Element element2 : level.getElementList()) {
					if (positionX == element2.getPosition().x
							&& positionY == element2.getPosition().y
							&& element.getOrientation() == element2.getOrientation()) {
						isValid = false;
						break;
					}
				}
				if (isValid) {
					// This is the same rest formula the drag uses as its origin: the bar's left
					// edge sits on the cell's origin.
					int realPositionX = positionX*CASE_WIDTH+PLAY_ZONE_START_X+element.getWidth()/2;
					int realPositionY = positionY*CASE_HEIGHT+PLAY_ZONE_START_Y+element.getHeight()/2;
					element.setPosition(new Point(positionX, positionY));
					element.setRealPosition(new Point(realPositionX, realPositionY));
					level.reinitLevel();
					return;
				}
			}
			// On a failed drop the bar goes back to the cell recorded at the press, and the level
			// is not reinitialised.
			element.setPosition(new Point(element.getFirstPosition()));
			element.setRealPosition(
					new Point(
							element.getPosition().x*CASE_WIDTH+PLAY_ZONE_START_X+element.getWidth()/2,
							element.getPosition().y*CASE_HEIGHT+PLAY_ZONE_START_Y+element.getHeight()/2
					));
		}
	}


	/**
	 * Places the bar at the pixel spot of its starting cell, shifted by how far the finger moved
	 * since the press. With CASE_WIDTH 50, PLAY_ZONE_START_X 10, width 60 and start column 2, it
	 * rests at 140; a press at 150 dragged to 175 moves it to 165.
	 */
	private void moveElement(ClickableElement element, int positionX, int positionY) {
		int elementPositionX = (element.getFirstPosition().x * CASE_WIDTH) + positionX + PLAY_ZONE_START_X + element.getWidth() / 2 - element.getSelectedPosition().x;
		int elementPositionY = (element.getFirstPosition().y * CASE_HEIGHT )+ positionY + PLAY_ZONE_START_Y + element.getHeight() / 2 - element.getSelectedPosition().y;
		element.setRealPosition(new Point(elementPositionX, elementPositionY));
	}


	/**
	 * True when a placed bar of the given orientation already sits on that cell. addElement and
	 * rotation use this to avoid stacking bars.
	 */
	private boolean elementExists(Point point, int orientation) {
		for (Element element2 : level.getElementList()) {
			if (point.x == element2.getPosition().x
					&& point.y == element2.getPosition().y
					&& element2.getOrientation() == orientation) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Scans cells row by row from (0,0) for the first free slot of the button's orientation, then
	 * creates a bar or rotating bar there, positions it and adds it to the level. Returns null
	 * when every slot is taken or when the button is neither bar type.
	 */
	private Element addElement(Level level, Button button) {
		boolean elementExists = true;
		Point point = new Point();
		while (elementExists) {
			elementExists = elementExists(point, button.getOrientation());
			if (elementExists) {
				// Vertical bars scan one extra column and horizontal bars one extra row, matching
				// the ranges allowed on drop. With width 3, a vertical scan tries x 0 to 3 before
				// moving down a row.
				if (point.x < level.getWidth()-1 || (button.getOrientation() == Constants.VERTICAL_ORIENTATION && point.x < level.getWidth())) {
					point.x++;
				} else {
					if (point.y < level.getHeight()-1 || (button.getOrientation() == Constants.HORIZONTAL_ORIENTATION && point.y < level.getHeight())) {
						point.x = 0;
						point.y++;
					} else {
						return null;
					}
				}
			}
		}
		Element element = null;

		if (button.getType() == Constants.BAR_BUTTON_TYPE) {
			element = Element.createElement(level, Constants.BAR_TYPE, button.getOrientation(), Constants.NO_DIRECTION, point);
		} else if (button.getType() == Constants.ROTATING_BAR_BUTTON_TYPE) {
			element = Element.createElement(level, Constants.ROTATING_BAR_TYPE, button.getOrientation(), button.getDirection(), point);
		}
		if (element != null) {
			setElementPosition(element);
			level.addElement(element);
		}
		return element;
	}


	/**
	 * A cell counts as taken when any bomb or the sprite sits there.
	 */
	private boolean elementInCaseExists(Point point) {
		for (Bomb bomb : level.getBombs().getBombList()) {
			if (point.x == bomb.getPosition().x
					&& point.y == bomb.getPosition().y) {
				return true;
			}
		}
		if (point.x == level.getSprite().getPosition().x
				&& point.y == level.getSprite().getPosition().y) {
			return true;
		}
		return false;
	}


	/**
	 * Uses the same row-by-row scan as addElement, but limited to the grid cells and blocked by
	 * bombs and the sprite. The new bomb copies the explode time of the first bomb, so the level
	 * needs at least one; drawButtons hides delete once only one bomb is left.
	 */
	private Bomb addBomb(Level level, Button button) {
		boolean elementInCaseExists = true;
		Point point = new Point();
		while (elementInCaseExists) {
			elementInCaseExists = elementInCaseExists(point);
			if (elementInCaseExists) {
				if (point.x < level.getWidth()-1) {
					point.x++;
				} else {
					if (point.y < level.getHeight()-1) {
						point.x = 0;
						point.y++;
					} else {
						return null;
					}
				}
			}
		}

		Bomb bomb = new Bomb(point, level.getBombs().getBomb(0).getExplodeTime());
		setElementPosition(bomb);
		level.addBomb(bomb);
		return bomb;
	}


	/**
	 * Returns the first used button whose box contains the point; the box is centred on its real
	 * position and includes its edges.
	 */
	private Button selectButton(int positionX, int positionY) {
		for (Button button : buttonList) {
			if (button.isUsed()
					&& positionX >= button.getRealPosition().x-BUTTON_WIDTH/2
					&& positionX <= button.getRealPosition().x+BUTTON_WIDTH/2
					&& positionY >= button.getRealPosition().y-BUTTON_HEIGHT/2
					&& positionY <= button.getRealPosition().y+BUTTON_HEIGHT/2) {
				return button;
			}
		}
		return null;
	}


	/**
	 * Runs a tapped button. In the default state a bar or rotating bar button only opens its
	 * palette; inside those palettes it adds an item at the first free slot. Every branch ends by
	 * flagging the level updated, which makes the next onDraw re-initialise.
	 */
	private void actionButton(Level level, Button button) {
		if (button.getType() == Constants.BAR_BUTTON_TYPE || button.getType() == Constants.ROTATING_BAR_BUTTON_TYPE) {
			if (editorState == Constants.EDITOR_DEFAULT_STATE) {
				if (button.getType() == Constants.BAR_BUTTON_TYPE) {
					editorState = Constants.EDITOR_BAR_STATE;
				} else {
					editorState = Constants.EDITOR_ROTATING_BAR_STATE;
				}
			} else {
				addElement(level, currentButton);
				level.reinitLevel();
			}
		}
		else if (button.getType() == Constants.BOMB_TYPE) {
			addBomb(level, currentButton);
			level.reinitLevel();
		}
		else if (button.getType() == Constants.ROTATE_BUTTON_TYPE && currentElement != null) {
			int orientation;
			// Rotation toggles between horizontal and vertical. It is applied only when no bar of
			// the new orientation holds the same cell.
			if (currentElement.getOrientation() == Constants.HORIZONTAL_ORIENTATION) {
				orientation = Constants.VERTICAL_ORIENTATION;
			} else {
				orientation = Constants.HORIZONTAL_ORIENTATION;
			}
			if (!elementExists(currentElement.getPosition(), orientation)) {
				currentElement.setOrientation(orientation);
				if (currentElement instanceof RotationBarElement) {
					RotationBarElement rotationBarElement = ((RotationBarElement) currentElement);
					// A rotating bar also turns a quarter clockwise: left, top, right, bottom,
					// then back to left.
					if (rotationBarElement.getDirection() == Constants.LEFT_DIRECTION) {
						rotationBarElement.setDirection(Constants.TOP_DIRECTION);
					} else if (rotationBarElement.getDirection() == Constants.TOP_DIRECTION) {
						rotationBarElement.setDirection(Constants.RIGHT_DIRECTION);
					} else if (rotationBarElement.getDirection() == Constants.RIGHT_DIRECTION) {
						rotationBarElement.setDirection(Constants.BOTTOM_DIRECTION);
					} else if (rotationBarElement.getDirection() == Constants.BOTTOM_DIRECTION) {
						rotationBarElement.setDirection(Constants.LEFT_DIRECTION);
					}
				}
				level.reinitLevel();
			}
			else if (currentElement instanceof RotationBarElement) {
				RotationBarElement rotationBarElement = ((RotationBarElement) currentElement);
				if (rotationBarElement.getDirection() == Constants.LEFT_DIRECTION) {
					rotationBarElement.setDirection(Constants.RIGHT_DIRECTION);
				} else if (rotationBarElement.getDirection() == Constants.TOP_DIRECTION) {
					rotationBarElement.setDirection(Constants.BOTTOM_DIRECTION);
				} else if (rotationBarElement.getDirection() == Constants.RIGHT_DIRECTION) {
					rotationBarElement.setDirection(Constants.LEFT_DIRECTION);
				} else if (rotationBarElement.getDirection() == Constants.BOTTOM_DIRECTION) {
					rotationBarElement.setDirection(Constants.TOP_DIRECTION);
				}
			}
			level.reinitLevel();
		}
		else if (button.getType() == Constants.DELETE_BUTTON_TYPE && currentElement != null) {
			if (currentElement instanceof Element) {
				level.removeElement((Element)currentElement);
			} else if (currentElement instanceof Bomb) {
				level.removeBomb((Bomb)currentElement);
			}
			// The deleted item is dropped from the selection, so rotate and delete are hidden on
			// the next draw.
			currentElement = null;
			level.reinitLevel();
		}
		else if (button.getType() == Constants.BACK_BUTTON_TYPE) {
			editorState = Constants.EDITOR_DEFAULT_STATE;
		}
		level.setUpdated(true);
	}


	/**
	 * The sprite is tested before the bombs, so it wins where they overlap. Testing stops at the
	 * first hit.
	 */
	private ClickableElement selectElementInCase(int positionX, int positionY) {
		if (selectElementInCase(level.getSprite(), positionX, positionY) ) {
			return (level.getSprite());
		} else {
			for (Bomb bomb : level.getBombs().getBombList()) {
				if (selectElementInCase(bomb, positionX, positionY)) {
					return bomb;
				}
			}
		}
		return null;
	}


	/**
	 * Hit-tests one item against its box, edges included. On a hit it records the start cell and
	 * touch point and marks the item selected; on a miss it clears that mark.
	 */
	private boolean selectElementInCase(ClickableElement element, int positionX, int positionY) {
		if (positionX >= element.getRealPosition().x-element.getWidth()/2
				&& positionX <= element.getRealPosition().x+element.getWidth()/2
				&& positionY >= element.getRealPosition().y-element.getHeight()/2
				&& positionY <= element.getRealPosition().y+element.getHeight()/2) {
			element.setFirstPosition(new Point(element.getPosition()));
			element.setSelectedPosition(new Point(positionX, positionY));
			element.setSelected(true);
		} else {
			element.setSelected(false);
			return false;
		}
		return true;
	}


	/**
	 * Follows the same drag rule as moveElement, but the rest offset is half a cell instead of
	 * half the item size. With CASE_WIDTH 50, PLAY_ZONE_START_X 10 and start column 2, the base is
	 * 135; a 20 pixel drag gives 155.
	 */
	private void moveElementInCase(ClickableElement elementInCase, int positionX, int positionY) {
		int newPositionX = (elementInCase.getFirstPosition().x * CASE_WIDTH) + positionX + CASE_WIDTH / 2 + PLAY_ZONE_START_X - elementInCase.getSelectedPosition().x;
		int newPositionY = (elementInCase.getFirstPosition().y * CASE_HEIGHT) + positionY + CASE_HEIGHT / 2 + PLAY_ZONE_START_Y - elementInCase.getSelectedPosition().y;
		elementInCase.setRealPosition(new Point(newPositionX, newPositionY));
	}


	/**
	 * Drops the sprite or a bomb into the cell under its centre. If that cell is outside the grid
	 * or held by another bomb or the sprite, the item goes back to its starting cell.
	 */
	private void setValidElementInCasePosition(ClickableElement elementInCase) {
		// This is plain truncating division with no rounding. With CASE_WIDTH 50 and
		// PLAY_ZONE_START_X 10, a centre at 159 gives 149/50 = 2.
		int newX = (elementInCase.getRealPosition().x-PLAY_ZONE_START_X)/CASE_WIDTH;
		int newY = (elementInCase.getRealPosition().y-PLAY_ZONE_START_Y)/CASE_HEIGHT;
		if (newX >= 0 && newX < level.getWidth() && newY >= 0 && newY < level.getHeight()) {
			boolean isSet = true;
			List<ClickableElement> elementToCheck = new ArrayList<ClickableElement>();
			for (Bomb bomb : level.getBombs().getBombList()) {
				elementToCheck.add(bomb);
			}
			elementToCheck.add(level.getSprite());
			// Items are compared by identity so the dropped item does not block its own cell,
			// since it stays in the level while dragged.
			for (ClickableElement element : elementToCheck) {
				if (elementInCase != element
					&& element.getPosition().x == newX
					&& element.getPosition().y == newY) {
					isSet = false;
				}
			}
			if (isSet) {
				elementInCase.setPosition(new Point(newX, newY));
				// The resting spot is the cell centre plus half a bar height. With CASE_WIDTH 50,
				// PLAY_ZONE_START_X 10, BAR_HEIGHT 8 and column 2, that is 100 + 10 + 25 + 4 =
				// 139.
				int realPositionX = elementInCase.getPosition().x*CASE_WIDTH+PLAY_ZONE_START_X+CASE_WIDTH/2+BAR_HEIGHT/2;
				int realPositionY = elementInCase.getPosition().y*CASE_HEIGHT+PLAY_ZONE_START_Y+CASE_HEIGHT/2+BAR_HEIGHT/2;
				elementInCase.setRealPosition(new Point(realPositionX, realPositionY));
				level.reinitLevel();
				return;
			}
		}
		// On an invalid drop the start cell is restored and the level is not reinitialised.
		elementInCase.setPosition(new Point(elementInCase.getFirstPosition()));
		elementInCase.setRealPosition(
				new Point(
						elementInCase.getPosition().x*CASE_WIDTH+PLAY_ZONE_START_X+CASE_WIDTH/2+BAR_HEIGHT/2,
						elementInCase.getPosition().y*CASE_HEIGHT+PLAY_ZONE_START_Y+CASE_HEIGHT/2+BAR_HEIGHT/2
				));
	}

}
