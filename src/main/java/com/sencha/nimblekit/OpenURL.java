package com.sencha.nimblekit;

import android.content.Intent;

/**
 * Registered action whose methods currently do nothing; callback is never used.
 */
public class OpenURL extends SNW3CAction {
	
	private static OpenURL _instance = null;
	
	private int callback = -1;
	
	public static OpenURL sharedInstance() {
		if (_instance == null) {
			_instance = new OpenURL();
		}
		return _instance;
	}
	
	public void open(String args) {
		
	}
	
    public void watch(String args) {
    	
    }
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {		
	}

}
