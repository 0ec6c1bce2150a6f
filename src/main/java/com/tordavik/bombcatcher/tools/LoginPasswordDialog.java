/*
 * Asks the player for a name in a dialog half as wide as the screen and saves it to the game
 * configuration.
 */
package com.tordavik.bombcatcher.tools;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.ihm.GameActivity;
import com.tordavik.bombcatcherlite.R;

public class LoginPasswordDialog {
  
  /**
   * Display player name dialog box.
   * 
   * @param gameActivity
   */
  public static void displayLoginPasswordDialog(final GameActivity gameActivity) {
    Display display = gameActivity.getWindowManager().getDefaultDisplay();

    int width = display.getWidth();
    final Dialog dialog = new Dialog((Activity) gameActivity);
    dialog.setContentView(R.layout.login_password_dialog);

    // The back key closes the dialog without saving.
    dialog.setCancelable(true);

    LinearLayout login_password = ((LinearLayout) dialog.findViewById(R.id.login_password));

    // Width is half the display width, e.g. 400 pixels on an 800-pixel display; height follows the
    // content.
    FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
        width / 2, FrameLayout.LayoutParams.WRAP_CONTENT);
    login_password.setLayoutParams(layoutParam);

    View ok_button = dialog.findViewById(R.id.ok_button);

    ok_button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        EditText login_text = ((EditText) dialog.findViewById(R.id.login_text));
        // Only an empty field is refused, with a toast, and the dialog stays open; a name made of
        // spaces passes.
        if (login_text.getText().toString().length() == 0) {
          gameActivity.getWarningToastHandler().createToast(R.string.toast_player_name_min_length_error, false);
        } else {
          // The name is set in the shared config and saved before the dialog is closed.
          BombsweeperResources.getBombsweeperResources().getGameConfig()
              .setPlayerName(login_text.getText().toString());
          BombsweeperResources.getBombsweeperResources().saveGameConfig();
          dialog.cancel();
        }
      }
    });

    dialog.show();
  }
}
