package com.tordavik.bombcatcher.ihm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcher.object.Finger;
import com.tordavik.bombcatcher.object.Level;
import com.tordavik.bombcatcherlite.R;

/**
 * Tutorial replay of a level: a finger walks a fixed course of grid cells while the game runs, and
 * player touches are ignored.
 */
public class BombsweeperTutorial extends BombsweeperGame {
	
	// time before going to the next destination
	public static int DESTINATION_INTERVAL = 3000;
	
	public static int CLICK_DURATION = 500;
	
	// finger width : rapported to level case width
	public static double FINGER_WIDTH_RATIO = 0.3;

	// finger height/width
	public static double FINGER_HEIGHT_WIDTH_RATIO = 1.16;

	// milestones of the finger in the grid
	private static Point[] FINGER_COURSE;
	// toasts shown when a milestone is reached
	private static int[] EXPLANATIONS;
	// android finger rapported width and height
	public static int FINGER_WIDTH;
	public static int FINGER_HEIGHT;
	
	private Finger finger;
	private int currentDestination;
	private int fingerSpeed;

	public BombsweeperTutorial(Context context, BombsweeperIHM bombsweeperIHM) {
		super(context, bombsweeperIHM);
	}
	
	@Override
	protected void init(Canvas canvas, Level level) {
		super.init(canvas, level);
		
		// finger size
		FINGER_WIDTH = (int) (CASE_WIDTH * FINGER_WIDTH_RATIO);
		FINGER_HEIGHT = (int) (FINGER_WIDTH * FINGER_HEIGHT_WIDTH_RATIO);

		// course of the finger
		FINGER_COURSE = new Point[] {
				new Point(0, 0),
				new Point(0, 1),
				new Point(2, 1),

				new Point(2, 4),

				new Point(3, 2),
				new Point(3, 4), };
		// explanations for each step of the course
		EXPLANATIONS = new int[] {
				R.string.toast_click_and_slide,
				R.string.toast_slide_and_push,
				R.string.toast_cant_push,
				R.string.toast_care_time,
				R.string.toast_win_before_time_left
		};
		// Restart the course from its first point on every init.
		currentDestination = 0;
		finger = new Finger(FINGER_COURSE[currentDestination]);
		// Pixel centre of a cell; with CASE_WIDTH 100, PLAY_ZONE_START_X 10 and BAR_HEIGHT 20,
		// cell x 2 gives 200 + 10 + 50 + 10 = 270.
		int x = finger.getPosition().x * CASE_WIDTH + PLAY_ZONE_START_X + CASE_WIDTH / 2 + BAR_HEIGHT/2;
		int y = finger.getPosition().y * CASE_HEIGHT + PLAY_ZONE_START_Y + CASE_HEIGHT / 2 + BAR_HEIGHT/2;
		finger.setRealPosition(new Point(x, y));
		finger.setWidth(FINGER_WIDTH);
		finger.setHeight(FINGER_HEIGHT);

		arrow.setPosition(finger.getPosition());
		arrow.setSelectedPosition(finger.getPosition());
		update();
	}
	
	@Override
	protected boolean manageTouch(View v, MotionEvent event) {
		// Returning false drops every user touch during the tutorial.
		return false;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(finger.isMustBeDrawn()){
			drawFinger(canvas, finger);
		}
	}
	
	protected void drawFinger(Canvas canvas, Finger finger) {
		Bitmap img = getBitmap(getResources(), finger.getImage(Constants.PLAYING_STATE));
		if (img != null) {
			Rect rectSource = new Rect(0, 0, img.getWidth(), img.getHeight());
			// finger centered on its real position
			Rect rectDestination = new Rect(
					finger.getRealPosition().x - finger.getWidth()/2,
					finger.getRealPosition().y - finger.getHeight()/2,
					finger.getRealPosition().x + finger.getWidth()/2,
					finger.getRealPosition().y + finger.getHeight()/2);
			// draw the bitmap
			canvas.drawBitmap(img, rectSource, rectDestination, null);
		}
	}
	
	@Override
	protected void update() {

		computeSpeed();
		// The finger moves at the sprite's speed.
		fingerSpeed = spriteSpeed;

		// update finger position
		if (updateFinger(finger, FINGER_COURSE[currentDestination])) {

			// draw the finger and arrow
			finger.setMustBeDrawn(true);
			arrow.setSelectedPosition(finger.getPosition());
			// Redraw again at the normal frame delay until the finger arrives.
			mRedrawHandler.refresh(waitingTime);
			isUpdating = true;
		} else {
			// finger not drawn and sprite unselected once the destination is reached
			finger.setMustBeDrawn(false);
			level.getSprite().setSelected(false);

			// Normal update
			super.update();

			// game not updating and destinations remain in the course
			if (!isUpdating && currentDestination < FINGER_COURSE.length
					- 1) {
				// The course has one more point than there are toasts, so this guard keeps the
				// index inside EXPLANATIONS.
				if(currentDestination < EXPLANATIONS.length)
					bombsweeperIHM.getWarningToastHandler().createToast(
							EXPLANATIONS[currentDestination], false);
				// change the current position and see that the sprite is
				// selected for animation (draw arrow).
				currentDestination++;
				// The next leg starts from the sprite's cell, not from the course point.
				finger.setPosition(level.getSprite().getPosition());
				// draw the finger and the arrow
				int x = finger.getPosition().x * CASE_WIDTH + PLAY_ZONE_START_X + CASE_WIDTH / 2 + BAR_HEIGHT/2;
				int y = finger.getPosition().y * CASE_HEIGHT + PLAY_ZONE_START_Y + CASE_HEIGHT / 2 + BAR_HEIGHT/2;
				finger.setRealPosition(new Point(x, y));
				arrow.setPosition(finger.getPosition());
				arrow.setSelectedPosition(finger.getPosition());
				level.getSprite().setSelected(true);
				// Pause before the finger heads to the next destination.
				mRedrawHandler.refresh(DESTINATION_INTERVAL);
			}
		}
	}

	private boolean updateFinger(Finger finger, Point destination) {
		// get the real position of the destination
		int x = destination.x * CASE_WIDTH + PLAY_ZONE_START_X + CASE_WIDTH / 2 + BAR_HEIGHT/2;
		int y = destination.y * CASE_HEIGHT + PLAY_ZONE_START_Y + CASE_HEIGHT / 2 + BAR_HEIGHT/2;
		// update the finger with this values
		boolean mustMove = finger.update(fingerSpeed, x, y);
		// get the finger position in the grid
		finger.setPosition(getCase(finger.getRealPosition().x, finger.getRealPosition().y));
		return mustMove;
	}
}
