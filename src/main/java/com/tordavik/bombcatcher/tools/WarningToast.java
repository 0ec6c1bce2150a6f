/*
 * Shows long toasts from any thread by posting the text and a finish flag to a handler;
 * handleMessage shows the toast and, when the flag is set, calls the activity's doBack.
 */
package com.tordavik.bombcatcher.tools;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.tordavik.bombcatcher.ihm.GameActivity;

public class WarningToast implements Handler.Callback {

  private static final String MESSAGE = "message";
  private static final String MUST_FINISH = "must_finish";

  private GameActivity activity;
  private Handler handler;

  public WarningToast(GameActivity activity) {
    this.activity = activity;
    handler = new Handler(this);
  }

  public void createToast(int messageId, boolean mustFinish) {
    // The resource id is resolved here, on the caller's thread, and the resulting text is posted.
    this.createToast(activity.getResources().getText(messageId).toString(), mustFinish);
  }

  public void createToast(String message, boolean mustFinish) {
    Message msg = handler.obtainMessage();
    Bundle b = new Bundle();
    b.putString(MESSAGE, message);
    b.putBoolean(MUST_FINISH, mustFinish);
    msg.setData(b);
    handler.sendMessage(msg);
  }

  @Override
  public boolean handleMessage(Message msg) {
    Bundle b = msg.getData();
    String message = b.getString(MESSAGE);
    boolean mustFinish = b.getBoolean(MUST_FINISH, false);

    if (message != null) {
      // A finishing activity gets no toast and no doBack, yet the message still counts as handled.
      if (activity.isFinishing()) {
        return true;
      }

      Toast.makeText((Activity) activity, message, Toast.LENGTH_LONG).show();
      if (mustFinish) {
        activity.doBack();
      }
      return true;
    }

    return false;
  }
}
