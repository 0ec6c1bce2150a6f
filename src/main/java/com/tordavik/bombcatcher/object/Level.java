/*
 * Holds one puzzle grid, made of the sprite's cell, a bomb list and edge elements placed on grid
 * lines, together with its scores, times and sync metadata, and answers movement, drawing-order
 * and comparison questions about it. canMove combines getNextPosition, getElement and
 * getElementInCase to decide whether the sprite may step in a direction, allowing a step across a
 * bar only when the edge beyond it is free. sortElement keeps a list in drawing order.
 * updateSortedElements builds sortedElements from grid-corner Pilon objects plus the elements, and
 * it must run before addElement or removeElement, which change elementList and sortedElements
 * together. Three text formats share PARAM_SEPARATOR: serialize and deserialize carry the full
 * level, serializeUpdate and deserializeUpdate carry a metadata subset, and codeContent and
 * decodeContent carry the layout only. rotate mirrors the layout, and checkAllRotationLevelUnicity
 * uses it to compare two levels in four orientations.
 */
package com.tordavik.bombcatcher.object;

import android.graphics.Point;

import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcher.tools.Tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class Level {

	/**
	 * Joins every field in all three text formats. A name, uid or creator containing this sequence
	 * would split into extra fields and shift every later index when read back.
	 */
	public static final String PARAM_SEPARATOR = "{#__#}";

	private int id;
	/**
	 * Slot of the level in its list, kept apart from id. serialize stores position but not id, so
	 * deserialize always yields id 0.
	 */
	private int position;
	/**
	 * Progress of the attempt in play. None of the text formats writes these two, so a
	 * deserialized or duplicated level starts them at 0.
	 */
	private int currentTime;
	private int currentNbMvt;
	private String levelName;
    private String uid;
	private int width;
	private int height;
    /**
     * Bit flags. addMustBeSent ORs new bits in rather than replacing them, and reinitLevel clears
     * them all.
     */
    private int mustBeSent;
	private boolean isUpdated;
    private int levelType;
    private int difficulty;
    private int note;
    private int played;
    private int bestTime;
	private int bestNbMvt;
	private int minNbMvt;
    private Date creationDate;
    private int bestPublicTime;
    private int publicNote;
    private String creator;
    private int scenarioLevel;
    private Date lastChangeDate;
    private String bestPublicTimeOwner;

	private Sprite sprite;
	private BombList bombs;
	/**
	 * Elements on grid lines, in the order they were set or loaded. addElement and decodeContent
	 * insert in sorted order, while rotate reverses the list.
	 */
	private List<Element> elementList;
	/**
	 * Drawing order of grid-corner pilons and elements. It stays null until updateSortedElements
	 * first runs.
	 */
	private List<ClickableElement> sortedElements;

	/**
	 * Leaves every reference null and every number 0. deserializeUpdate relies on this and fills
	 * only the update fields.
	 */
	public Level() {
		super();
	}

	/**
	 * Starts an empty layout with the creation date set to now. Sprite and bombs stay null, so
	 * canMove, serialize and the stamp methods need them set first.
	 */
	public Level(int width, int height) {
		super();

		this.width = width;
		this.height = height;

		this.elementList = new ArrayList<Element>();
        this.creationDate = new Date();
    }

	/**
	 * Stores elementList by reference, so deserialize can pass an empty list here and fill it
	 * afterwards.
	 */
	public Level(int id, int position, String levelName, List<Element> elementList, Sprite sprite, BombList bombs, int width, int height,
                 int mustBeSent, int levelType, int note, String uid, int difficulty, int played, int bestTime, Date creationDate, int bestPublicTime,
                 int publicNote, String creator, int scenarioLevel, Date lastChangeDate, String bestPublicTimeOwner, int bestNbMvt, int minNbMvt) {
		super();

		this.id = id;
		this.position = position;
		this.levelName = levelName;
		this.elementList = elementList;
		this.sprite = sprite;
		this.bombs = bombs;
		this.width = width;
		this.height = height;
        this.mustBeSent = mustBeSent;
        this.levelType = levelType;
        this.note = note;
        this.uid = uid;
        this.difficulty = difficulty;
        this.played = played;
        this.bestTime = bestTime;
        this.creationDate = creationDate;
        this.bestPublicTime = bestPublicTime;
        this.publicNote = publicNote;
        this.creator = creator;
        this.scenarioLevel = scenarioLevel;
        this.lastChangeDate = lastChangeDate;
        this.bestPublicTimeOwner = bestPublicTimeOwner;
		this.bestNbMvt = bestNbMvt;
		this.minNbMvt = minNbMvt;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public List<Element> getElementList() {
		return elementList;
	}

	public void setElementList(List<Element> elementList) {
		this.elementList = elementList;
	}

	public Sprite getSprite() {
		return sprite;
	}

	public void setSprite(Sprite sprite) {
		this.sprite = sprite;
	}

	public BombList getBombs() {
		return bombs;
	}

	public void setBombs(BombList bombs) {
		this.bombs = bombs;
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

	public int getPosition() {
		return position;
	}

    public int mustBeSent() {
        return mustBeSent;
    }

    public void setMustBeSent(int mustBeSent) {
        this.mustBeSent = mustBeSent;
    }

    /**
     * For example, flags 1 followed by addMustBeSent(2) leave 3. A bit once set is cleared only by
     * setMustBeSent or reinitLevel.
     */
    public void addMustBeSent(int mustBeSent) {
        this.mustBeSent |= mustBeSent;
    }

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isUpdated() {
		return isUpdated;
	}

	public void setUpdated(boolean isUpdated) {
		this.isUpdated = isUpdated;
	}

    public int getLevelType() {
        return levelType;
    }

    public void setLevelType(int levelType) {
        this.levelType = levelType;
    }


    public int getNote() {
        return note;
    }

    public void setNote(int note) {
        this.note = note;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public int getPlayed() {
        return played;
    }

    public void setPlayed(int played) {
        this.played = played;
    }

    public int getBestTime() {
        return bestTime;
    }

    public void setBestTime(int bestTime) {
        this.bestTime = bestTime;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public int getBestPublicTime() {
        return bestPublicTime;
    }

    public void setBestPublicTime(int bestPublicTime) {
        this.bestPublicTime = bestPublicTime;
    }

    public int getPublicNote() {
        return publicNote;
    }

    public void setPublicNote(int publicNote) {
        this.publicNote = publicNote;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public int getScenarioLevel() {
        return scenarioLevel;
    }

    public void setScenarioLevel(int scenarioLevel) {
        this.scenarioLevel = scenarioLevel;
    }

    public Date getLastChangeDate() {
        return lastChangeDate;
    }

    public void setLastChangeDate(Date lastChangeDate) {
        this.lastChangeDate = lastChangeDate;
    }

    public String getBestPublicTimeOwner() {
        return bestPublicTimeOwner;
    }

    public void setBestPublicTimeOwner(String bestPublicTimeOwner) {
        this.bestPublicTimeOwner = bestPublicTimeOwner;
    }

	public int getBestNbMvt() {
		return bestNbMvt;
	}

	public void setBestNbMvt(int bestNbMvt) {
		this.bestNbMvt = bestNbMvt;
	}

    public int getMinNbMvt() {
        return minNbMvt;
    }

    public void setMinNbMvt(int minNbMvt) {
        this.minNbMvt = minNbMvt;
    }

	public int getCurrentNbMvt() {
		return currentNbMvt;
	}

	public void setCurrentNbMvt(int currentNbMvt) {
		this.currentNbMvt = currentNbMvt;
	}

	/**
	 * Gives stars by comparing the best move count with the minimum. With minNbMvt 10, a bestNbMvt
	 * of 10 or fewer gives MAX_NB_STARS, up to 10 + MAX_MVT_TO_WIN_TWO_STARS gives 2, and more
	 * gives 1. A minNbMvt of 0 gives the maximum, and so does a bestNbMvt of 0.
	 */
	public int getScore() {
		int score;

		if (getMinNbMvt() == 0 || getBestNbMvt() <= getMinNbMvt()) {
			score = Constants.MAX_NB_STARS;
		} else if (getBestNbMvt() <= getMinNbMvt() + Constants.MAX_MVT_TO_WIN_TWO_STARS) {
			score = 2;
		} else {
			score = 1;
		}

		return score;
	}

	/**
	 * Linear search for the element on one grid line, returning the first match or null. From the
	 * mapping below, a horizontal element at (x, y) lies on the top edge of cell (x, y) and a
	 * vertical one on its left edge.
	 */
	private Element getElement(int positionX, int positionY, int orientation) {
		for (final Element selectedElement : elementList) {
			if (selectedElement.getPosition().x == positionX && selectedElement.getPosition().y == positionY && selectedElement.getOrientation() == orientation) {
				return selectedElement;
			}
		}

		return null;
	}

	/**
	 * Returns a new Point for the neighbouring cell, or null when the step would leave the grid or
	 * the direction is NO_DIRECTION or unknown. With width 5, x 4 and RIGHT_DIRECTION, the test 4
	 * < 4 fails and null comes back.
	 */
	public Point getNextPosition(Point position, int direction) {
		Point point = null;

		if (direction != Constants.NO_DIRECTION) {
			if (direction == Constants.TOP_DIRECTION && position.y > 0) {
				point = new Point(position.x, position.y - 1);
			} else if (direction == Constants.RIGHT_DIRECTION && position.x < width - 1) {
				point = new Point(position.x + 1, position.y);
			} else if (direction == Constants.BOTTOM_DIRECTION && position.y < height - 1) {
				point = new Point(position.x, position.y + 1);
			} else if (direction == Constants.LEFT_DIRECTION && position.x > 0) {
				point = new Point(position.x - 1, position.y);
			}
		}

		return point;
	}

	/**
	 * Maps a side of the cell to the grid line it lies on. Top and left use the cell's own
	 * coordinates, while bottom and right add one; for example, cell (2, 3) with BOTTOM_DIRECTION
	 * looks for a horizontal element at (2, 4).
	 */
	public Element getElement(Point position, int direction) {
		Element element = null;

		if (direction != Constants.NO_DIRECTION) {
			if (direction == Constants.TOP_DIRECTION) {
				element = getElement(position.x, position.y, Constants.HORIZONTAL_ORIENTATION);
			} else if (direction == Constants.RIGHT_DIRECTION) {
				element = getElement(position.x + 1, position.y, Constants.VERTICAL_ORIENTATION);
			} else if (direction == Constants.BOTTOM_DIRECTION) {
				element = getElement(position.x, position.y + 1, Constants.HORIZONTAL_ORIENTATION);
			} else if (direction == Constants.LEFT_DIRECTION) {
				element = getElement(position.x, position.y, Constants.VERTICAL_ORIENTATION);
			}
		}

		return element;
	}

	/**
	 * Finds the first bomb, in list order, in the neighbouring cell in that direction. It does not
	 * check grid bounds; canMove does that first through getNextPosition.
	 */
	public Bomb getElementInCase(Point position, int direction) {
		if (direction != Constants.NO_DIRECTION) {
			for (Bomb bomb : bombs.getBombList()) {
				if (direction == Constants.TOP_DIRECTION && bomb.getPosition().x == position.x && bomb.getPosition().y == position.y - 1) {
					return bomb;
				} else if (direction == Constants.RIGHT_DIRECTION && bomb.getPosition().x == position.x + 1 && bomb.getPosition().y == position.y) {
					return bomb;
				} else if (direction == Constants.BOTTOM_DIRECTION && bomb.getPosition().x == position.x && bomb.getPosition().y == position.y + 1) {
					return bomb;
				} else if (direction == Constants.LEFT_DIRECTION && bomb.getPosition().x == position.x - 1 && bomb.getPosition().y == position.y) {
					return bomb;
				}
			}
		}

		return null;
	}

	/**
	 * The target cell must be on the grid. An edge with no element is passable whatever stands in
	 * the target cell, and an edge holding an element blocks when a bomb sits in the target cell.
	 */
	public boolean canMove(int direction) {
		boolean canMove = false;

		if (direction != Constants.NO_DIRECTION) {

			final Point nextPosition = getNextPosition(sprite.getPosition(), direction);

			if (nextPosition != null) {
				Element element = getElement(sprite.getPosition(), direction);

				if (element != null) {
					if (getElementInCase(sprite.getPosition(), direction) == null) {
						// A plain bar can be crossed only when the same side of the target cell
						// holds no element, as if the bar went one cell further.
						if (element.getType() == Constants.BAR_TYPE) {
							if (getElement(nextPosition, direction) == null) {
								canMove = true;
							}
						} else if (element.getType() == Constants.ROTATING_BAR_TYPE) {
							int orientationDirection;

							// The element leaves on the side opposite to its direction
							if (element.getDirection() == Constants.TOP_DIRECTION) {
								orientationDirection = Constants.BOTTOM_DIRECTION;
							} else if (element.getDirection() == Constants.BOTTOM_DIRECTION) {
								orientationDirection = Constants.TOP_DIRECTION;
							} else if (element.getDirection() == Constants.LEFT_DIRECTION) {
								orientationDirection = Constants.RIGHT_DIRECTION;
							} else {
								orientationDirection = Constants.LEFT_DIRECTION;
							}

							if (getElement(nextPosition, orientationDirection) == null) {
								canMove = true;
							}
						} else {
							canMove = true;
						}
					}
				} else {
					canMove = true;
				}
			}
		}

		return canMove;
	}

	public void addBomb(Bomb bomb) {
		bombs.addBomb(bomb);
	}

	/**
	 * Keeps at least one bomb: when a single bomb is left, the call does nothing.
	 */
	public void removeBomb(Bomb bomb) {
		if (bombs.size() > 1) {
			bombs.removeBomb(bomb);
		}
	}

	/**
	 * Needs sortedElements already built by updateSortedElements; the element leaves both lists.
	 */
	public void removeElement(Element element) {
		elementList.remove(element);
		sortedElements.remove(element);
	}

	/**
	 * Inserts into both lists at the sorted place, scanning each list back from its end, rather
	 * than appending. sortedElements must already be built.
	 */
	public void addElement(Element element) {
		sortElement(elementList, element, elementList.size());
		sortElement(sortedElements, element, sortedElements.size());
	}

	/**
	 * Performs one insertion-sort step. It walks back from startIndex - 1 and inserts
	 * elementToMove right after the first entry that should be drawn before it, or at index 0 when
	 * there is none. Entries at startIndex and above are not examined. The usual order is by y,
	 * then x, then type, then orientation, all ascending.
	 */
	public static <T extends ClickableElement> void sortElement(List<T> sortedElements, T elementToMove, int startIndex) {
		for (int count = startIndex - 1; count >= 0; count--) {
			final T currentElement = sortedElements.get(count);
			// A horizontal element in motion is placed by the top-left corner of its real position
			// instead of by grid keys. It goes after the first entry whose corner x and y are both
			// no greater than its own.
			if (elementToMove.isMoving() && elementToMove.getOrientation() == Constants.HORIZONTAL_ORIENTATION) {
				if (elementToMove.getRealPosition().x - (elementToMove.getWidth() / 2) >= currentElement.getRealPosition().x - (currentElement.getWidth() / 2)
						&& elementToMove.getRealPosition().y - (elementToMove.getHeight() / 2) >= currentElement.getRealPosition().y - (currentElement.getHeight() / 2)) {
					sortedElements.add(count + 1, elementToMove);
					return;
				}
			} else {
				if (elementToMove.getPosition().y > currentElement.getPosition().y) {
					sortedElements.add(count + 1, elementToMove);
					return;
				} else if (elementToMove.getPosition().y == currentElement.getPosition().y) {

					if (elementToMove.getPosition().x > currentElement.getPosition().x) {
						sortedElements.add(count + 1, elementToMove);
						return;
					} else if (elementToMove.getPosition().x == currentElement.getPosition().x) {

						if (elementToMove.getType() > currentElement.getType()) {
							sortedElements.add(count + 1, elementToMove);
							return;
						} else if (elementToMove.getType() == currentElement.getType()) {

							if (elementToMove.getOrientation() > currentElement.getOrientation()) {
								sortedElements.add(count + 1, elementToMove);
								return;
							} else if (elementToMove.getOrientation() == currentElement.getOrientation()) {

								// When all four keys are equal, an Element whose position differs
								// from its next position, meaning one about to move, goes after
								// the current entry.
								if (elementToMove instanceof Element) {
									final Element element = (Element) elementToMove;
									if (element.getPosition().x != element.getNextPosition().x || element.getPosition().y != element.getNextPosition().y) {
										sortedElements.add(count + 1, elementToMove);
										return;
									}
								}
								if (currentElement instanceof Element) {
									final Element element = (Element) currentElement;
									if (element.getPosition().x == element.getNextPosition().x && element.getPosition().y == element.getNextPosition().y) {
										return;
									} else {
										sortedElements.add(count + 1, elementToMove);
										return;
									}
								} else {
									return;
								}
							}
						}
					}
				}
			}
		}

		// This is reached when every scanned entry sorts after elementToMove, or when startIndex
		// is 0.
		sortedElements.add(0, elementToMove);
	}

	/**
	 * Sorts in place by insertion. Each pass removes the item at count and reinserts it among the
	 * first count items, which earlier passes have already ordered.
	 */
	private static <T extends ClickableElement> void sortElements(List<T> sortedElements) {
		for (int count = 0; count < sortedElements.size(); count++) {
			final T elementToMove = sortedElements.remove(count);
			sortElement(sortedElements, elementToMove, count);
		}
	}

	public List<ClickableElement> getSortedElements() {

		return sortedElements;
	}

	/**
	 * The first call builds the list: one Pilon per grid corner, (width + 1) × (height + 1) of
	 * them (30 for a 5 × 4 grid), then every element. Later calls only re-sort the existing list,
	 * so a new elementList from setElementList or decodeContent is not merged in.
	 */
	public List<ClickableElement> updateSortedElements() {
		int insertIndex = 0;
		if (sortedElements == null) {
			sortedElements = new ArrayList<ClickableElement>();

			// Rows are visited in increasing y and x, so each Pilon is compared against everything
			// placed so far.
			for (int countY = 0; countY <= height; countY++) {
				for (int countX = 0; countX <= width; countX++) {
					final Pilon pilon = new Pilon(new Point(countX, countY));
					sortElement(sortedElements, pilon, insertIndex);
					insertIndex++;
				}
			}
			for (int count = 0; count < elementList.size(); count++) {
				final Element element = elementList.get(count);
				sortElement(sortedElements, element, sortedElements.size());
			}
		} else {
			sortElements(sortedElements);
		}

		return sortedElements;
	}

	/**
	 * Permet de retourner un timbre du niveau qui permet de différencier les niveaux différents
	 */
	public String getLevelStamp() {
		// Leaves out name, scores, dates and ids, so two levels with the same layout and size give
		// the same stamp whatever their metadata.
		String value = sprite.serialize() + PARAM_SEPARATOR + bombs.serialize() + PARAM_SEPARATOR + width + PARAM_SEPARATOR + height;

		for (final Element element : elementList) {
			value += PARAM_SEPARATOR + element.serialize();
		}

		return value;
	}

	/**
	 * Writes twenty-two fixed fields in the order that deserialize's PARAM_POSITION constants
	 * expect, then one entry per element, so any new field must go at the same index in both.
	 * Dates are written as epoch milliseconds and a null date as 0; by Java string concatenation,
	 * a null string is written as the text null.
	 */
	public String serialize() {
        String value = position + PARAM_SEPARATOR + levelName + PARAM_SEPARATOR + sprite.serialize() + PARAM_SEPARATOR + bombs.serialize() +
                PARAM_SEPARATOR + width + PARAM_SEPARATOR + height + PARAM_SEPARATOR + mustBeSent + PARAM_SEPARATOR + levelType + PARAM_SEPARATOR + note
                + PARAM_SEPARATOR + uid + PARAM_SEPARATOR + difficulty + PARAM_SEPARATOR + played + PARAM_SEPARATOR + bestTime + PARAM_SEPARATOR +
                (creationDate == null ? 0 : creationDate.getTime()) + PARAM_SEPARATOR + bestPublicTime + PARAM_SEPARATOR + publicNote + PARAM_SEPARATOR +
                creator + PARAM_SEPARATOR + scenarioLevel + PARAM_SEPARATOR + (lastChangeDate != null ? lastChangeDate.getTime() : 0) + PARAM_SEPARATOR +
                bestPublicTimeOwner + PARAM_SEPARATOR + bestNbMvt + PARAM_SEPARATOR + minNbMvt;

		for (final Element element : elementList) {
			value += PARAM_SEPARATOR + element.serialize();
		}

		return value;
	}

	/**
	 * Returns null when fewer than 22 fields are present. A non-numeric value in a number field
	 * throws NumberFormatException, which is not caught here. The result has id 0 and no
	 * sortedElements until updateSortedElements runs.
	 */
	public static Level deserialize(String content) {
		final int PARAM_POSITION_POSITION = 0;
		final int PARAM_POSITION_NAME = 1;
		final int PARAM_POSITION_SPRITE = 2;
		final int PARAM_POSITION_BOMB = 3;
		final int PARAM_POSITION_WIDTH = 4;
		final int PARAM_POSITION_HEIGHT = 5;
        final int PARAM_POSITION_MUST_BE_SENT = 6;
        final int PARAM_POSITION_LEVEL_TYPE = 7;
        final int PARAM_POSITION_NOTE = 8;
        final int PARAM_POSITION_UID = 9;
        final int PARAM_POSITION_DIFFICULTY = 10;
        final int PARAM_POSITION_PLAYED = 11;
        final int PARAM_POSITION_BEST_TIME = 12;
        final int PARAM_POSITION_CREATION_DATE = 13;
        final int PARAM_POSITION_BEST_PUBLIC_TIME = 14;
        final int PARAM_POSITION_PUBLIC_NOTE = 15;
        final int PARAM_POSITION_CREATOR = 16;
        final int PARAM_POSITION_SCENARIO_LEVEL = 17;
        final int PARAM_POSITION_LAST_CHANGE_DATE = 18;
        final int PARAM_POSITION_BEST_PUBLIC_TIME_OWNER = 19;
        final int PARAM_POSITION_BEST_NB_MVT = 20;
		final int PARAM_POSITION_MIN_NB_MVT = 21;

		Level level = null;
		final List<Element> elementList = new ArrayList<Element>();

		final String[] params = Tools.split(content, Level.PARAM_SEPARATOR);
		if (params.length >= PARAM_POSITION_MIN_NB_MVT + 1) {

			final int position = Integer.parseInt(params[PARAM_POSITION_POSITION]);
			final String name = params[PARAM_POSITION_NAME];
			final Sprite sprite = Sprite.deserialize(params[PARAM_POSITION_SPRITE]);
			final BombList bombs = BombList.deserialize(params[PARAM_POSITION_BOMB]);
			final int width = Integer.parseInt(params[PARAM_POSITION_WIDTH]);
			final int height = Integer.parseInt(params[PARAM_POSITION_HEIGHT]);
            final int mustBeSent = Integer.parseInt(params[PARAM_POSITION_MUST_BE_SENT]);
            final int levelType = Integer.parseInt(params[PARAM_POSITION_LEVEL_TYPE]);
            final int note = Integer.parseInt(params[PARAM_POSITION_NOTE]);
            final String uid = params[PARAM_POSITION_UID];
            final int difficulty = Integer.parseInt(params[PARAM_POSITION_DIFFICULTY]);
            final int played = Integer.parseInt(params[PARAM_POSITION_PLAYED]);
            final int bestTime = Integer.parseInt(params[PARAM_POSITION_BEST_TIME]);
            // The text null gives the current time. The 0 that serialize writes for a null date
            // gives the epoch, not null.
            final Date creationDate = !params[PARAM_POSITION_CREATION_DATE].equals("null") ? new Date(Long.parseLong(params[PARAM_POSITION_CREATION_DATE])) : new
                    Date();
            final int bestPublicTime = Integer.parseInt(params[PARAM_POSITION_BEST_PUBLIC_TIME]);
            final int publicNote = Integer.parseInt(params[PARAM_POSITION_PUBLIC_NOTE]);
            final String creator = params[PARAM_POSITION_CREATOR];
            final int scenarioLevel = Integer.parseInt(params[PARAM_POSITION_SCENARIO_LEVEL]);
            final Date lastChangeDate = !params[PARAM_POSITION_LAST_CHANGE_DATE].equals("null") ? new Date(Long.parseLong(params[PARAM_POSITION_LAST_CHANGE_DATE])) :
                    new Date();
            String bestPublicTimeOwner = params[PARAM_POSITION_BEST_PUBLIC_TIME_OWNER];
            // Only this string field turns the text null back into null; name, uid and creator
            // keep it as text.
            if (bestPublicTimeOwner.equals("null")) {
                bestPublicTimeOwner = null;
            }
			final int bestNbMvt = Integer.parseInt(params[PARAM_POSITION_BEST_NB_MVT]);
			final int minNbMvt = Integer.parseInt(params[PARAM_POSITION_MIN_NB_MVT]);
			level = new Level(0, position, name, elementList, sprite, bombs, width, height, mustBeSent, levelType, note, uid, difficulty, played, bestTime,
                    creationDate, bestPublicTime, publicNote, creator, scenarioLevel, lastChangeDate, bestPublicTimeOwner, bestNbMvt ,minNbMvt);
            level.setBestPublicTimeOwner(bestPublicTimeOwner);

			// Elements go into the list the new Level already holds, and each gets a
			// back-reference to that level. Entries for which Element.deserialize returns null are
			// skipped.
			for (int count = PARAM_POSITION_BEST_NB_MVT; count < params.length; count++) {
				final Element element = Element.deserialize(params[count]);
				if (element != null) {
					element.setLevel(level);
					elementList.add(element);
				}
			}
		}

		return level;
	}

	/**
	 * Writes twelve fields in the order deserializeUpdate reads them. Unlike serialize, it
	 * includes no layout, name or creator.
	 */
	public String serializeUpdate() {
        String value = position + PARAM_SEPARATOR + levelType + PARAM_SEPARATOR + uid + PARAM_SEPARATOR + difficulty + PARAM_SEPARATOR + bestPublicTime +
                PARAM_SEPARATOR + publicNote + PARAM_SEPARATOR + scenarioLevel + PARAM_SEPARATOR + (lastChangeDate == null ? 0 : lastChangeDate.getTime()) +
                PARAM_SEPARATOR + bestPublicTimeOwner + PARAM_SEPARATOR + note + PARAM_SEPARATOR + bestTime + PARAM_SEPARATOR + minNbMvt;

		return value;
	}

	/**
	 * Returns null when fewer than 12 fields are present. Otherwise it builds a bare Level through
	 * the no-arg constructor, so sprite, bombs and elementList are null and the size is 0; only
	 * the twelve update fields are set. Here the text null gives a null lastChangeDate, while 0
	 * gives the epoch.
	 */
	public static Level deserializeUpdate(String content) {
		Level currentLevel = null;

		final String[] params = Tools.split(content, Level.PARAM_SEPARATOR);
		if (params.length >= 12) {
			int position = 0;
            int positionIndex;

            // position is the running read index, and each field takes the next one, so this order
            // must match serializeUpdate exactly.
            positionIndex = position++;
			final int positionParam = Integer.parseInt(params[positionIndex]);

            positionIndex = position++;
            final int levelType = Integer.parseInt(params[positionIndex]);

            positionIndex = position++;
            final String uid = params[positionIndex];

            positionIndex = position++;
            final int difficulty = Integer.parseInt(params[positionIndex]);

            positionIndex = position++;
            final int bestPublicTime = Integer.parseInt(params[positionIndex]);

            positionIndex = position++;
            final int publicNote = Integer.parseInt(params[positionIndex]);

            positionIndex = position++;
            final int scenarioLevel = Integer.parseInt(params[positionIndex]);

            final Date lastChangeDate;
            positionIndex = position++;
            String lastChangeDateString = params[positionIndex];
            if (!lastChangeDateString.equals("null")) {
                lastChangeDate = new Date(Long.parseLong(lastChangeDateString));
            } else {
                lastChangeDate = null;
            }

            positionIndex = position++;
            String bestPublicTimeOwner = params[positionIndex];
            if (bestPublicTimeOwner.equals("null")) {
                bestPublicTimeOwner = null;
            }

            positionIndex = position++;
            final int note = Integer.parseInt(params[positionIndex]);

            positionIndex = position++;
            final int bestTime = Integer.parseInt(params[positionIndex]);

            positionIndex = position++;
            final int minNbMvt = Integer.parseInt(params[positionIndex]);

			currentLevel = new Level();
			currentLevel.setPosition(positionParam);
            currentLevel.setLevelType(levelType);
            currentLevel.setUid(uid);
            currentLevel.setDifficulty(difficulty);
            currentLevel.setBestPublicTime(bestPublicTime);
            currentLevel.setPublicNote(publicNote);
            currentLevel.setScenarioLevel(scenarioLevel);
            currentLevel.setLastChangeDate(lastChangeDate);
            currentLevel.setBestPublicTimeOwner(bestPublicTimeOwner);
            currentLevel.setNote(note);
            currentLevel.setBestTime(bestTime);
			currentLevel.setMinNbMvt(minNbMvt);

		}

		return currentLevel;
	}

	/**
	 * Writes the layout only: sprite, bombs, then each element with its own leading separator, so
	 * two separators follow the bombs. Width and height are not written.
	 */
	public String codeContent() {
		String value = sprite.serialize() + PARAM_SEPARATOR + bombs.serialize() + PARAM_SEPARATOR;

		for (final Element element : elementList) {
			value += PARAM_SEPARATOR + element.serialize();
		}

		return value;
	}

	/**
	 * Returns false when fewer than three fields arrive or any step throws. Sprite, bombs and a
	 * new empty elementList are installed before the elements are read, so a failure part way
	 * leaves the new sprite and bombs with only the elements read so far. sortedElements is not
	 * rebuilt.
	 */
	public boolean decodeContent(String content) {
		boolean wellDecoded = true;
		final String[] params = Tools.split(content, Level.PARAM_SEPARATOR);
		final int countTot = params.length;
		try {
			if (countTot >= 3) {
				final Sprite sprite = Sprite.deserialize(params[0]);
				final BombList bombs = BombList.deserialize(params[1]);
				final List<Element> elementList = new ArrayList<Element>();

				this.setSprite(sprite);
				this.setBombs(bombs);
				this.setElementList(elementList);

				for (int count = 2; count < params.length; count++) {
					final Element element = Element.deserialize(params[count]);
					if (element != null) {
						element.setLevel(this);
						sortElement(elementList, element, elementList.size());
					}
				}
			} else {
				wellDecoded = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			wellDecoded = false;
		}

		return wellDecoded;
	}

	/**
	 * Copies through the full text format, so only serialized fields survive: id becomes 0,
	 * isUpdated is false, the current time and move count are 0, and sortedElements is null.
	 */
	public Level duplicateLevel() {
		return Level.deserialize(serialize());
	}

	/**
	 * rd runs from 0 to 3, each with a chance of one in four. 0 keeps the level as it is, 1
	 * mirrors it left to right, 2 mirrors it top to bottom, and 3 does both.
	 */
	public void randomLevel() {
		final Random generator = new Random();
		final int rd = generator.nextInt(4);

		if (rd > 0) {
			rotate(rd);
		}
	}

	/**
	 * Mirrors the level in place by writing through the Points that getPosition returns. A value
	 * of 1 flips x, 2 flips y and 3 does both, which is a half turn. Any other value moves nothing
	 * but still reverses the element order and resets next positions.
	 */
	public void rotate(int times) {
		final List<Element> newElementList = new ArrayList<Element>();

		for (final Element element : elementList) {
			if (times == 1 || times == 3) {
				if (element.getOrientation() == Constants.HORIZONTAL_ORIENTATION) {
					element.getPosition().x = width - element.getPosition().x - 1;
				} else {
					element.getPosition().x = width - element.getPosition().x;
				}

				if (element.getDirection() == Constants.LEFT_DIRECTION) {
					element.setDirection(Constants.RIGHT_DIRECTION);
				} else if (element.getDirection() == Constants.RIGHT_DIRECTION) {
					element.setDirection(Constants.LEFT_DIRECTION);
				}
			}

			if (times == 2 || times == 3) {
				// This is the reverse of the x case: horizontal elements sit on a line and
				// vertical ones span a cell. With height 4, a horizontal element at y 0 moves to y
				// 4, and a vertical one at y 0 moves to y 3.
				if (element.getOrientation() == Constants.HORIZONTAL_ORIENTATION) {
					element.getPosition().y = height - element.getPosition().y;
				} else {
					element.getPosition().y = height - element.getPosition().y - 1;
				}

				if (element.getDirection() == Constants.BOTTOM_DIRECTION) {
					element.setDirection(Constants.TOP_DIRECTION);
				} else if (element.getDirection() == Constants.TOP_DIRECTION) {
					element.setDirection(Constants.BOTTOM_DIRECTION);
				}
			}

			// Resets the next position to the new position, so sortElement does not treat the
			// element as moving.
			element.setNextPosition(new Point(element.getPosition()));

			// Prepending reverses the list order, so [a, b, c] becomes [c, b, a].
			newElementList.add(0, element);
		}

		if (times == 1 || times == 3) {
			// Sprite and bombs occupy cells, so they always use the form with -1.
			sprite.getPosition().x = width - sprite.getPosition().x - 1;

			for (final Bomb bomb : bombs.getBombList()) {
				bomb.getPosition().x = width - bomb.getPosition().x - 1;
			}
		}

		if (times == 2 || times == 3) {
			sprite.getPosition().y = height - sprite.getPosition().y - 1;

			for (final Bomb bomb : bombs.getBombList()) {
				bomb.getPosition().y = height - bomb.getPosition().y - 1;
			}
		}

		elementList = newElementList;
	}

	/**
	 * Returns true as soon as any difference is found: the sprite cell, a bomb of this level with
	 * no bomb at the same cell in the other, the element count, or the x or y of the element at
	 * the same index. Element type, orientation and direction are not compared, and bombs present
	 * only in the other level are not looked for.
	 */
	private boolean checkLevelUnicity(Level level) {
		boolean diff = false;
		// rotate leaves the elements out of order, and they are compared index by index
		sortElements(level.getElementList());
		if (getSprite().getPosition().x == level.getSprite().getPosition().x && getSprite().getPosition().y == level.getSprite().getPosition().y) {
			for (final Bomb bomb : bombs.getBombList()) {
				boolean isOk = false;
				for (final Bomb bomb2 : level.getBombs().getBombList()) {
					if (bomb.getPosition().x == bomb2.getPosition().x && bomb.getPosition().y == bomb2.getPosition().y) {
						isOk = true;
					}
				}
				if (!isOk) {
					return true;
				}
			}
			if (getElementList().size() != level.getElementList().size()) {
				return true;
			} else {
				for (int countElement = 0; countElement < getElementList().size(); countElement++) {
					if (getElementList().get(countElement).getPosition().x == level.getElementList().get(countElement).getPosition().x) {
						if (getElementList().get(countElement).getPosition().y == level.getElementList().get(countElement).getPosition().y) {

						} else {
							return true;
						}
					} else {
						return true;
					}
				}
			}
		} else {
			return true;
		}
		return diff;
	}

	/**
	 * Returns true only if this level differs from the other in all four variants. It re-sorts
	 * both element lists and leaves the argument mirrored on y.
	 */
	public boolean checkAllRotationLevelUnicity(Level level) {
		boolean diff = false;
		sortElements(elementList);
		sortElements(level.getElementList());

		// Each later variant is tried only while all earlier ones differ. A match stops the checks
		// early and leaves the argument in that variant's state: mirrored on x, turned a half
		// turn, or mirrored on y.
		if (checkLevelUnicity(level)) {
			// Horizontal mirror
			level.rotate(1);
			if (checkLevelUnicity(level)) {
				// Rotation 180
				level.rotate(2);
				if (checkLevelUnicity(level)) {
					// Vertical mirror
					level.rotate(1);
					diff = checkLevelUnicity(level);
				}
			}
		}

		return diff;
	}

	/**
	 * Clears the player's progress counts and sync flags. Layout, name, note and the public values
	 * are kept.
	 */
	public void reinitLevel() {
		bestTime = 0;
		played = 0;
        mustBeSent = 0;
		bestNbMvt = 0;
		minNbMvt = 0;
	}

}
