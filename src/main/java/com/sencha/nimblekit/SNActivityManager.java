/*
 * Tracks the current activity and routes activity results back to the action that started each
 * one. startActivityForResult stores the action under an increasing request code before launching.
 * onActivityResult looks that code up, forwards the result and removes the entry.
 */
package com.sencha.nimblekit;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

public class SNActivityManager {
	private static volatile SNActivityManager _instance = null;
	
	private int requestCode = 0;
	private HashMap<Integer,SNW3CAction> pendingActions = null;
	
	private Activity currentActivity = null;
	
	public Activity getActivity() {
		return currentActivity;
	}
	
	public void setActivity(Activity activity) {
		currentActivity = activity;
	}
	
	/**
	 * Double-checked locking; _instance is volatile so other threads see a fully built object.
	 */
	public static SNActivityManager instance() {
		if (_instance == null) {
			synchronized (SNActivityManager.class) {
				if (_instance == null) {
					_instance = new SNActivityManager();
				}
			}
		}
		
		return _instance;
	}
	
	private SNActivityManager() {
		pendingActions = new HashMap<Integer,SNW3CAction>();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		SNW3CAction action = pendingActions.get(requestCode);
		action.onActivityResult(requestCode, resultCode, intent);
		pendingActions.remove(requestCode);
	}
	
	public void startActivityForResult(SNW3CAction action, Intent intent) {
		// With no activity set, the request is dropped and the action never hears back.
		if (currentActivity != null) {
			pendingActions.put(requestCode,action);
			// Post-increment: the code just stored is the one passed, and the next call gets the
			// next number.
			currentActivity.startActivityForResult(intent, requestCode++);
		}
	}
}
