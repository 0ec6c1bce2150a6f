package com.tordavik.bombcatcherlite;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tordavik.bombcatcher.tools.ExceptionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start command (see README): Robolectric is the host, so this launcher creates Main as
 * Android would, lets start-up finish, prints what the main screen shows and saves it as
 * target/main-screen.png. The game server stand-in runs meanwhile. It is kept out of the default
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StandIn standIn = new StandIn();
		Main main = TestApp.startMain();
		// the session ends when the server has sent its update, top scores included
		TestApp.waitFor(() -> com.tordavik.bombcatcher.core.BombsweeperResources.getBombsweeperResources().messageManager == null);

		System.out.println("== Main screen");
		for (int id : new int[] { R.id.play_normal_button, R.id.play_custom_button, R.id.edit_button, R.id.tutorial_button, R.id.top_scores_button }) {
			Button button = (Button) main.findViewById(id);
			System.out.println("button '" + button.getText() + "' " + (button.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				View label = dialog.findViewById(R.id.login_text) != null ? dialog.findViewById(R.id.login_password) : null;
				System.out.println("dialog showing: " + (label != null ? "player name (" + ((TextView) ((android.view.ViewGroup) label).getChildAt(0)).getText() + ", OK)" : dialog.getClass().getSimpleName()));
			}
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}

		View decor = main.getWindow().getDecorView();
		int width = main.getResources().getDisplayMetrics().widthPixels;
		int height = main.getResources().getDisplayMetrics().heightPixels;
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/main-screen.png");
		// a recorded exception is stored on the next resume and sent on the one after
		ExceptionManager.getExceptionManager().addException(new IllegalStateException("recorded by the Start launcher"));
		TestApp.mainController.pause().resume();
		TestApp.mainController.pause().resume();
		TestApp.waitFor(() -> standIn.output().contains("crash report"));
		standIn.stop();
		System.out.println("== Game server stand-in\n" + standIn.output());
	}
}
