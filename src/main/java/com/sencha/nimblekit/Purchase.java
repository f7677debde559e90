/*
 * Answers the page's payment-capability query by invoking the success callback id with no
 * arguments.
 */
package com.sencha.nimblekit;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Purchase extends SNW3CAction {
	private static Purchase _instance = null;
	
	public static Purchase sharedInstance() {
		if (_instance == null) {
			_instance = new Purchase();
		}
		return _instance;
	}
	
    public void canMakePayments(String args) {
    	try
    	{
			JSONObject object = (JSONObject) new JSONTokener(args).nextValue();
	
			String a = object.getString("success");
			int success = Integer.parseInt(a);
			a = object.getString("failure");
			// The failure id must also parse as an integer. If it or success is missing or
			// non-numeric, the exception is printed and no callback is sent.
			Integer.parseInt(a);
			
			WebView page = SNViewManager.instance().getViewForPage("index.html");
			String url = "javascript:Ext.device.Communicator.invoke('"+success+"');";
			
			page.loadUrl(url);
    	}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {		
	}

}
