/*
 * Checks the level's movement rules, mirroring, duplicate check and piece ordering, then the
 * shipped scenario levels. A helper builds a 4x4 grid closed by bars on every outer edge, and the
 * tests call canMove, move pieces, mirror with rotate and compare. The last test replays every
 * shipped level in four mirrorings with a breadth-first search that steps the sprite one cell at a
 * time. The fewest drags it finds must equal each level's stored minimum.
 */
package com.tordavik.bombcatcher.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.tordavik.bombcatcherlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LevelRulesTest {

	/** A 4x4 level with its boundary bars, the sprite at (1,1) and a bomb at (3,3). */
	private static Level level(Element... inner) {
		// Horizontal bars (orientation 0) sit on edge rows y = 0 and y = 4, and vertical bars
		// (orientation 1) on edge columns x = 0 and x = 4.
		Level level = new Level(4, 4);
		level.setSprite(new Sprite(new Point(1, 1)));
		BombList bombs = new BombList();
		bombs.addBomb(new Bomb(new Point(3, 3), 30));
		level.setBombs(bombs);
		for (int i = 0; i < 4; i++) {
			level.getElementList().add(Element.createElement(level, 0, 0, -1, new Point(i, 0)));
			level.getElementList().add(Element.createElement(level, 0, 0, -1, new Point(i, 4)));
			level.getElementList().add(Element.createElement(level, 0, 1, -1, new Point(0, i)));
			level.getElementList().add(Element.createElement(level, 0, 1, -1, new Point(4, i)));
		}
		for (Element element : inner) {
			// Each piece is bound to the level it joins, so one piece is not placed in two levels.
			element.setLevel(level);
			level.getElementList().add(element);
		}
		return level;
	}

	/**
	 * A plain bar (type 0) with no direction (-1); its level is set when the level helper adds it.
	 */
	private static Element bar(int orientation, int x, int y) {
		return Element.createElement(null, 0, orientation, -1, new Point(x, y));
	}

	@Test
	public void canMoveFollowsTheEdgesBarsAndBombs() {
		// From (1,1), direction 2 leads to (2,1). The vertical bar at x = 2 is the edge crossed,
		// and a push would move it to the edge at x = 3.
		Level free = level();
		assertTrue(free.canMove(2));
		free.getSprite().setPosition(new Point(0, 1));
		assertFalse("the grid's edge", free.canMove(0));

		assertTrue("a bar with a free edge behind is pushed", level(bar(1, 2, 1)).canMove(2));
		assertFalse("a bar with a bar behind blocks", level(bar(1, 2, 1), bar(1, 3, 1)).canMove(2));

		Level bombBehind = level(bar(1, 2, 1));
		bombBehind.addBomb(new Bomb(new Point(2, 1), 30));
		assertFalse("a bar cannot be pushed onto a bomb", bombBehind.canMove(2));

		Element rotating = Element.createElement(null, 1, 1, 1, new Point(2, 1));
		assertTrue("a rotating bar swings when its landing edge is free", level(rotating).canMove(2));
		// A new piece, because the previous one is bound to the previous level.
		rotating = Element.createElement(null, 1, 1, 1, new Point(2, 1));
		assertFalse("a rotating bar blocks when its landing edge is taken", level(rotating, bar(0, 2, 2)).canMove(2));
	}

	@Test
	public void rotationBarTurnsAQuarterAroundItsPivot() {
		RotationBarElement bar = new RotationBarElement(null, 1, 1, new Point(2, 1));
		// Pushed across, the vertical rotating bar at (2,1) swings flat. Direction 2 lands it on
		// (2,2) and direction 0 on (1,2). Direction 1 runs along the bar and changes nothing.
		bar.move(2);
		assertEquals(0, bar.getOrientation());
		assertEquals(2, bar.getDirection());
		assertEquals(new Point(2, 2), bar.getNextPosition());

		bar = new RotationBarElement(null, 1, 1, new Point(2, 1));
		bar.move(0);
		assertEquals(0, bar.getDirection());
		assertEquals(new Point(1, 2), bar.getNextPosition());

		bar = new RotationBarElement(null, 1, 1, new Point(2, 1));
		bar.move(1);
		assertEquals("a push along the bar does nothing", 1, bar.getDirection());
		assertEquals(1, bar.getOrientation());
		assertEquals(new Point(2, 1), bar.getNextPosition());
	}

	@Test
	public void rotateMirrorsPiecesSpriteAndBombs() {
		Element rotating = Element.createElement(null, 1, 0, 2, new Point(1, 2));
		Level level = level(bar(1, 2, 1), rotating);
		// Mirror 1 sends a cell's x to 3 - x. The sprite moves from (1,1) to (2,1), the bomb from
		// (3,3) to (0,3), and the rotating bar from (1,2) to (2,2), now pointing left.
		level.rotate(1);
		assertEquals(new Point(2, 1), level.getSprite().getPosition());
		assertEquals(new Point(0, 3), level.getBombs().getBomb(0).getPosition());
		assertEquals(new Point(2, 2), rotating.getPosition());
		assertEquals("a flip turns a bar pointing right to the left", 0, rotating.getDirection());
		// Mirror 2 flips y on the already flipped level, so the sprite goes from (2,1) to (2,2).
		// The vertical bar at (2,1) also goes to (2,2).
		level.rotate(2);
		assertEquals(new Point(2, 2), level.getSprite().getPosition());
		assertEquals(new Point(2, 2), rotating.getNextPosition());
		assertEquals(new Point(2, 2), level.getElementList().stream().filter(e -> e.getOrientation() == 1 && e.getPosition().x == 2).findFirst().get().getPosition());
	}

	@Test
	public void aMirroredCopyIsNotUnique() {
		Level level = level(bar(1, 2, 1), bar(0, 1, 3));
		// Mirrors 1 to 3 of the same layout all count as duplicates. Moving one horizontal bar
		// from x = 1 to x = 2 makes the level unique.
		for (int mirror = 1; mirror < 4; mirror++) {
			Level copy = level.duplicateLevel();
			copy.rotate(mirror);
			assertFalse("mirror " + mirror, level.checkAllRotationLevelUnicity(copy));
		}
		Level other = level(bar(1, 2, 1), bar(0, 2, 3));
		assertTrue(level.checkAllRotationLevelUnicity(other));
	}

	/** Row, column, type, then orientation: the order in which pieces are drawn and compared. */
	private static void assertInGridOrder(List<? extends ClickableElement> elements) {
		for (int i = 1; i < elements.size(); i++) {
			ClickableElement a = elements.get(i - 1), b = elements.get(i);
			// Arrays.compare orders the keys lexicographically, so y decides first: a piece at
			// (2,1) sorts before one at (1,3).
			assertTrue(i + " in " + elements.size(), Arrays.compare(new int[] { a.getPosition().y, a.getPosition().x, a.getType(), a.getOrientation() },
					new int[] { b.getPosition().y, b.getPosition().x, b.getType(), b.getOrientation() }) <= 0);
		}
	}

	@Test
	public void piecesStayInGridOrderWhenReadDrawnAndDroppedBack() {
		Level read = new Level(4, 4);
		assertTrue(read.decodeContent(level(bar(1, 2, 1), bar(0, 1, 3)).codeContent()));
		assertInGridOrder(read.getElementList());
		assertInGridOrder(read.updateSortedElements());

		// as the editor does: a piece is picked up, then dropped back
		Element last = read.getElementList().get(read.getElementList().size() - 1);
		read.removeElement(last);
		read.addElement(last);
		assertInGridOrder(read.getElementList());
		assertInGridOrder(read.getSortedElements());
	}

	@Test
	public void shippedLevelsParseRoundTripAndCanBeWonInEveryMirroring() throws Exception {
		List<Level> levels = new ArrayList<Level>();
		for (int world : new int[] { R.raw.world1, R.raw.world2 }) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(RuntimeEnvironment.getApplication().getResources().openRawResource(world)));
			// Each line of a world file holds one level, and writing it back must give the same
			// line.
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				Level level = Level.deserialize(line);
				assertNotNull(line, level);
				assertEquals(line, level.serialize());
				assertEquals(2, level.getLevelType());
				assertEquals(world == R.raw.world1 ? 1 : 2, level.getScenarioLevel());
				levels.add(level);
			}
		}
		assertEquals("de59c4f6-845e-450c-a0df-492697e69fa7", levels.get(0).getUid());
		// Positions run on across both files: 1, 2, 3 and so on through every level.
		for (int index = 0; index < levels.size(); index++) {
			assertEquals(index + 1, levels.get(index).getPosition());
			for (int mirror = 0; mirror < 4; mirror++) {
				Level level = levels.get(index).duplicateLevel();
				level.rotate(mirror);
				int moves = fewestMoves(level);
				assertEquals(level.getLevelName() + " mirrored " + mirror, levels.get(index).getMinNbMvt(), moves);
			}
		}
	}

	/** Breadth-first search over drags, each step played as the game plays it; -1 when unwinnable. */
	private static int fewestMoves(Level start) {
		// A state holds the serialized level, the defused bombs as bracketed point text, and the
		// drag count. The search is breadth-first, so the first win found uses the fewest drags.
		Deque<Object[]> queue = new ArrayDeque<Object[]>();
		Set<String> seen = new HashSet<String>();
		queue.add(new Object[] { start.serialize(), "", 0 });
		while (!queue.isEmpty()) {
			Object[] state = queue.poll();
			for (int direction = 0; direction < 4; direction++) {
				// Each drag replays from the saved state. Once a length fails, every longer drag
				// that way crosses the same blocked step, hence the break.
				for (int length = 1; length < 20; length++) {
					Level level = Level.deserialize((String) state[0]);
					if (!drag(level, direction, length)) {
						break;
					}
					String defused = (String) state[1];
					for (Bomb bomb : level.getBombs().getBombList()) {
						// A bomb counts once, and only on the cell where a drag ends.
						if (bomb.getPosition().equals(level.getSprite().getPosition()) && !defused.contains("[" + bomb.getPosition() + "]")) {
							defused += "[" + bomb.getPosition() + "]";
						}
					}
					int moves = (Integer) state[2] + 1;
					// Splitting on "]" counts the bracketed points: two defused bombs give two
					// parts. The length check is needed because an empty string also splits into
					// one part, which would look like one defused bomb.
					if (defused.split("\\]").length == level.getBombs().size() && defused.length() > 0) {
						return moves;
					}
					// The defused text is part of the key, so a layout reached with different
					// bombs defused is searched again.
					String key = level.serialize() + defused;
					if (seen.add(key)) {
						queue.add(new Object[] { level.serialize(), defused, moves });
					}
				}
			}
		}
		return -1;
	}

	/** Moves the sprite cell by cell; false when it cannot make every step. */
	private static boolean drag(Level level, int direction, int length) {
		for (int step = 0; step < length; step++) {
			// Checked at every step, so a drag fails as soon as any one cell is blocked.
			if (!level.canMove(direction)) {
				return false;
			}
			// The piece on the sprite's edge in that direction, if any, turns or is pushed first,
			// and then the sprite steps to the next cell.
			Element element = level.getElement(level.getSprite().getPosition(), direction);
			if (element != null) {
				element.move(direction);
				element.setPosition(new Point(element.getNextPosition()));
			}
			level.getSprite().setPosition(level.getNextPosition(level.getSprite().getPosition(), direction));
		}
		return true;
	}
}
