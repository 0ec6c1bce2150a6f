/*
 * Shows and dismisses a single cancelable progress dialog on the handler's thread.
 * createLoadingDialog and dismissLoadingDialog only post messages carrying an action and a text
 * resource id. handleMessage does the dialog work, so callers on other threads never touch the
 * view. currentLoadingDialog is the one dialog tracked, and the cancel listener shares it.
 */
package com.tordavik.bombcatcher.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tordavik.bombcatcher.ihm.GameActivity;
import com.tordavik.bombcatcherlite.R;

public class LoadingDialog implements Handler.Callback {

  private static final String LOG_TAG = "LoadingDialog";

  private static final String ACTION = "action";
  private static final String MESSAGE_ID = "message_id";
  private static final int ACTION_CREATE = 0;
  private static final int ACTION_DISMISS = 1;

  private GameActivity activity;
  private ProgressDialog currentLoadingDialog;
  /**
   * Set at request time and not carried in the message, so the latest create call decides what a
   * cancel does.
   */
  private boolean mustCloseAfterCancel;
  private Handler handler;

  public LoadingDialog(GameActivity activity) {
    this.activity = activity;
    handler = new Handler(this);
  }

  public void createLoadingDialog(int messageId, boolean mustCloseAfterCancel) {
    Log.i(LOG_TAG, "createLoadingDialog()");
    this.mustCloseAfterCancel = mustCloseAfterCancel;
    Message msg = handler.obtainMessage();
    Bundle b = new Bundle();
    b.putInt(ACTION, ACTION_CREATE);
    b.putInt(MESSAGE_ID, messageId);
    msg.setData(b);
    handler.sendMessage(msg);
  }

  public void dismissLoadingDialog() {
    Log.i(LOG_TAG, "dismissLoadingDialog()");
    Message msg = handler.obtainMessage();
    Bundle b = new Bundle();
    b.putInt(ACTION, ACTION_DISMISS);
    msg.setData(b);
    handler.sendMessage(msg);
  }

  @Override
  public boolean handleMessage(Message msg) {
    try {
      Log.i(LOG_TAG, "handleMessage()");

      if (activity.isFinishing()) {
        return true;
      }

      Bundle b = msg.getData();
      int messageId = b.getInt(MESSAGE_ID, -1);
      int action = b.getInt(ACTION, -1);

      // A create message without a text id (-1) matches neither branch and is ignored.
      if (action == ACTION_CREATE && messageId != -1) {
        Log.i(LOG_TAG, "handleMessage() ACTION_CREATE");
        // Any older dialog is dismissed first, so only the newest is tracked.
        if (currentLoadingDialog != null) {
          currentLoadingDialog.dismiss();
        }
        // Empty title, indeterminate and cancelable, so the back key cancels it and triggers the
        // listener.
        currentLoadingDialog = ProgressDialog.show((Activity) activity, "", activity
            .getResources().getText(messageId), true, true);
        currentLoadingDialog.setOnCancelListener(new LoadingDialogCancelListener());
        return true;
      } else if (action == ACTION_DISMISS && currentLoadingDialog != null) {
        Log.i(LOG_TAG, "handleMessage() ACTION_DISMISS");
        if (currentLoadingDialog.isShowing()) {
          currentLoadingDialog.dismiss();
        }
        currentLoadingDialog = null;
      }
    } catch (Exception ex) {
      ExceptionManager.getExceptionManager().addException(ex);
      activity.getWarningToastHandler().createToast(R.string.toast_unknown_error, false);
    }
    return false;
  }

  private class LoadingDialogCancelListener implements DialogInterface.OnCancelListener {

    @Override
    public void onCancel(DialogInterface dialog) {
      // Cleared so a later dismiss request finds no dialog; when mustCloseAfterCancel is set, the
      // activity also goes back.
      currentLoadingDialog = null;
      if (mustCloseAfterCancel) {
        activity.doBack();
      }
    }

  }
}
