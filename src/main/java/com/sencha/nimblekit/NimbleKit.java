/*
 * Hosts the web app in an activity. It registers the activity, hides the title bar and shows the
 * shared index.html web view; activity results must be forwarded through onActivityResult.
 */
package com.sencha.nimblekit;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.Window;

public class NimbleKit {
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		SNActivityManager.instance().onActivityResult(requestCode, resultCode, intent);
	}
	
	public NimbleKit(Activity activity) {
		SNActivityManager.instance().setActivity(activity);
		
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		SNWebView webView = SNViewManager.instance().getViewForPage("index.html");
		// A view can have only one parent, so it is detached from any earlier layout; the
		// exception when it has no parent is ignored.
		try {
			((ViewGroup)webView.getParent()).removeView(webView);
		}
		catch (Exception e){}
			
		activity.setContentView(webView);
	}
}
