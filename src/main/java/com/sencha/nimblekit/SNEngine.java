/*
 * Process-wide facade that hands root-activity lookups and activity launches to SNActivityManager;
 * it is created lazily with double-checked locking.
 */
package com.sencha.nimblekit;

import android.app.Activity;
import android.content.Intent;

public class SNEngine {
	private static volatile SNEngine _instance = null;
	private SNEngine() {}
	
	public static SNEngine instance() {
		if (_instance == null) {
			synchronized (SNEngine.class) {
				if (_instance == null) {
					_instance = new SNEngine();
				}
			}
		}
		
		return _instance;
	}
	
	/**
	 * Returns null until an activity has been set on SNActivityManager.
	 */
	public Activity getRootActivity() {
		return SNActivityManager.instance().getActivity();
	}
	
	public void startActivityForResult(SNW3CAction action, Intent intent) {
		SNActivityManager.instance().startActivityForResult(action, intent);
	}
}
