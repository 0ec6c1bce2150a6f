/*
 * Declares what the game screens need from the activity hosting them: requests to update, handling
 * of finalize and back, the alert, toast and loading-dialog handlers, and a few system accessors.
 */
package com.tordavik.bombcatcher.ihm;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.view.WindowManager;

import com.tordavik.bombcatcher.tools.GameAlertDialog;
import com.tordavik.bombcatcher.tools.LoadingDialog;
import com.tordavik.bombcatcher.tools.WarningToast;

public interface GameActivity {

	/**
	 * Update the activity
	 */
	public void updateActivity();
	public void askForUpdateActivity();
	
	/**
	 * Finalize the activity
	 */
	public void doFinalize();
	
	/**
	 * Handle user action "back"
	 */
	public void doBack();

	public GameAlertDialog getGameAlertHandler();
	
	/**
	 * These accessors and isFinishing have the same signatures as Android's Activity methods, so
	 * an Activity subclass implements them without extra code.
	 */
	public ContentResolver getContentResolver();
	
	public Resources getResources();
	
	public Object getSystemService(String service);
	
	public WindowManager getWindowManager();
	
	public WarningToast getWarningToastHandler();

	public boolean isFinishing();

	public LoadingDialog getLoadingDialogHandler();
}
