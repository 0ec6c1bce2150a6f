package com.tordavik.bombcatcherlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tordavik.bombcatcher.core.BombsweeperInitalizer;
import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.ihm.BombsweeperGraphic;
import com.tordavik.bombcatcher.ihm.BombsweeperIHM;
import com.tordavik.bombcatcher.tools.ExceptionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the app's activities under Robolectric as the app itself chains them, and
 * waits on conditions while the main looper runs.
 */
public final class TestApp {

	/** The last Main started, to pause and resume it. */
	public static ActivityController<Main> mainController;

	private TestApp() {
	}

	/** Clears the app's singletons, which outlive a test inside Robolectric's sandbox. */
	public static void reset() {
		BombsweeperResources resources = BombsweeperResources.getBombsweeperResources();
		if (resources.bombsweeperManager != null) {
			resources.bombsweeperManager.doFinalize();
		}
		if (resources.messageManager != null) {
			resources.messageManager.closeAll();
		}
		setStatic(BombsweeperResources.class, "bombsweeperResources", null);
		setStatic(BombsweeperInitalizer.class, "bombsweeperInitalizer", null);
		setStatic(ExceptionManager.class, "exceptionManager", null);
	}

	/** Starts Main and waits until the levels are merged and the server connection attempt ended. */
	public static Main startMain() {
		mainController = Robolectric.buildActivity(Main.class).setup();
		Main main = mainController.get();
		waitFor(() -> getStatic(BombsweeperInitalizer.class, "bombsweeperInitalizer") == null
				|| getField(getStatic(BombsweeperInitalizer.class, "bombsweeperInitalizer"), "currentThread") == null);
		return main;
	}

	/** Builds the activity that the given one asked to start, checking its class. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	/** Lays the activity out on the display and draws the view, which runs its onDraw. */
	public static void draw(Activity activity, View view) {
		View decor = activity.getWindow().getDecorView();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Moves the clock on by the given milliseconds, running what falls due. */
	public static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Sends one touch event at view coordinates. */
	public static void touch(View view, int action, int x, int y) {
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The view that the game screen shows in its drawer frame. */
	public static View drawer(BombsweeperIHM game) {
		return ((ViewGroup) game.findViewById(R.id.drawer_frame)).getChildAt(0);
	}

	/** Drags the sprite from one cell to another of the game view. */
	public static void dragSprite(View game, Point from, Point to) {
		int x0 = BombsweeperGraphic.PLAY_ZONE_START_X + from.x * BombsweeperGraphic.CASE_WIDTH + BombsweeperGraphic.CASE_WIDTH / 2;
		int y0 = BombsweeperGraphic.PLAY_ZONE_START_Y + from.y * BombsweeperGraphic.CASE_HEIGHT + BombsweeperGraphic.CASE_HEIGHT / 2;
		int x1 = x0 + (to.x - from.x) * BombsweeperGraphic.CASE_WIDTH, y1 = y0 + (to.y - from.y) * BombsweeperGraphic.CASE_HEIGHT;
		touch(game, MotionEvent.ACTION_DOWN, x0, y0);
		touch(game, MotionEvent.ACTION_MOVE, x1, y1);
		touch(game, MotionEvent.ACTION_UP, x1, y1);
	}

	/** Runs the game, moving the clock on by step ms a round, and draws it until a result shows. */
	public static LinearLayout playUntilResult(BombsweeperIHM game, int step) {
		LinearLayout result = (LinearLayout) game.findViewById(R.id.result_layout);
		View view = drawer(game);
		waitFor(() -> {
			advance(step);
			draw(game, view);
			return result.getChildCount() > 0;
		});
		return result;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, failing after about 20 s. */
	public static void waitFor(BooleanSupplier condition) {
		for (int round = 0; round < 4000; round++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("condition not reached in time");
	}

	public static Object getStatic(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object getField(Object target, String name) {
		try {
			Class<?> type = target.getClass();
			while (true) {
				try {
					Field field = type.getDeclaredField(name);
					field.setAccessible(true);
					return field.get(target);
				} catch (NoSuchFieldException e) {
					type = type.getSuperclass();
					if (type == null) {
						throw e;
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static void setStatic(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
