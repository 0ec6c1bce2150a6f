/*
 * Shows a confirmation dialog asking whether to go back, building it on the thread whose looper
 * owns the handler. createAlertDialog posts the requested dialog type in a message, and
 * handleMessage builds and shows the dialog; answering yes calls the activity's doBack.
 */
package com.tordavik.bombcatcher.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tordavik.bombcatcher.ihm.GameActivity;
import com.tordavik.bombcatcherlite.R;

public class GameAlertDialog implements Handler.Callback {

  private static final int ALERT_DIALOG_BACK = 0;
  private static final String DIALOG_TYPE = "dialog_type";
  private static final String LOG_TAG = "GameAlertDialog";
  private static final String PLAYER_NAME = "player_name";
  private static final String PLAYER_UID = "player_uid";

  private AlertDialog alertDialog;
  private GameActivity gameActivity;
  /**
   * Created with no looper argument, so it binds to the looper of the thread that constructs this
   * object, and messages are handled there.
   */
  private Handler handler = new Handler(this);

  public GameAlertDialog(GameActivity gameActivity) {
    this.gameActivity = gameActivity;
  }

  @Override
  public boolean handleMessage(Message msg) {
    try {
      // -1 marks a message with no dialog type; such messages are left unhandled and return false.
      int dialogType = msg.getData().getInt(DIALOG_TYPE, -1);

      if (dialogType != -1) {
        alertDialog = new AlertDialog.Builder((Activity) gameActivity).create();
        alertDialog.setTitle(gameActivity.getResources()
            .getText(R.string.alert_dialog_title));

        if (dialogType == ALERT_DIALOG_BACK) {
          alertDialog.setMessage(gameActivity.getResources()
              .getText(R.string.alert_message_back));
          alertDialog.setButton(gameActivity.getResources()
              .getText(R.string.alert_button_no),
              new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
          });
          alertDialog.setButton2(
              gameActivity.getResources().getText(R.string.alert_button_yes),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  gameActivity.doBack();
                }
              });
        }

        // The dialog is built but not shown while the activity is finishing, which avoids
        // attaching it to a closing window.
        if (gameActivity.isFinishing()) {
          return true;
        }

        alertDialog.show();
        return true;
      }
    } catch (Exception ex) {
      // Any failure is recorded, reported with a toast and followed by going back.
      ExceptionManager.getExceptionManager().addException(ex);
      gameActivity.getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
      gameActivity.doBack();
    }
    return false;
  }

  public void createAlertDialog(int dialogType) {
    Log.d(LOG_TAG, "createAlertDialog");
    // A request is dropped while the previous dialog is still showing, so dialogs do not stack.
    if (alertDialog == null || !alertDialog.isShowing()) {
      Message msg = handler.obtainMessage();
      Bundle b = new Bundle();
      b.putInt(DIALOG_TYPE, dialogType);
      msg.setData(b);
      boolean result = handler.sendMessage(msg);
      Log.d(LOG_TAG, "sendMessage result=" + result);
    }

  }

  public void backAlertDialog() {
    createAlertDialog(ALERT_DIALOG_BACK);
  }

}
