package com.sencha.nimblekit;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Opens a URL in another activity and invokes callback when that activity returns.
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
		// Resets first so an open without a callback id never reports to an older id.
		callback = -1;
		
		try
		{
			JSONObject object = (JSONObject) new JSONTokener(args).nextValue();
			String url = object.getString("url");
			
			try
			{
				callback = Integer.parseInt(object.getString("callback"));
			}
			catch(Exception e){}
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			SNEngine.instance().startActivityForResult(this, intent);
		}
		catch (Exception ex){ex.printStackTrace();}
	}
	
    public void watch(String args) {
    	
    }
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (callback>=0) {
			WebView v = SNViewManager.instance().getViewForPage("index.html");
			String url = "javascript:Ext.device.Communicator.invoke('"+callback+"');";
			v.loadUrl(url);
		}
	}

}
