package com.sencha.nimblekit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher activity; NimbleKit sets it up and receives its activity results. The orientation
 * sensor runs only while it is resumed.
 */
public class MainActivity extends Activity {
	private NimbleKit nimbleKit = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// NimbleKit takes this activity and must exist before any result arrives, since every
		// result is handed to it.
		nimbleKit = new NimbleKit(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Orientation.sharedInstance().onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Orientation.sharedInstance().onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Every result goes to NimbleKit, whatever the request code.
		nimbleKit.onActivityResult(requestCode, resultCode, intent);
	}
}
