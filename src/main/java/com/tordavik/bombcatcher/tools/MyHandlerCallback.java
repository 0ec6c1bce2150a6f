/*
 * Lets any thread request gameActivity.updateActivity, which then runs on the handler's thread.
 * updateActivity posts an empty message, and handleMessage makes the call unless the activity is
 * finishing.
 */
package com.tordavik.bombcatcher.tools;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tordavik.bombcatcher.ihm.GameActivity;

public class MyHandlerCallback implements Handler.Callback {

  private static final String LOG_TAG = "MyHandlerCallback";

  private GameActivity gameActivity;
  private Handler handler;

  public MyHandlerCallback(GameActivity gameActivity) {
    this.gameActivity = gameActivity;
    handler = new Handler(this);
  }

  @Override
  public boolean handleMessage(Message msg) {
    if (gameActivity.isFinishing()) {
      return true;
    }
    gameActivity.updateActivity();
    return false;
  }

  public void updateActivity() {
    Log.d(LOG_TAG, "sendMessage");
    Message msg = handler.obtainMessage();
    Bundle b = new Bundle();
    // The message carries no data; its arrival alone triggers the update.
    msg.setData(b);
    boolean result = handler.sendMessage(msg);
    Log.d(LOG_TAG, "sendMessage result=" + result);
  }
}
