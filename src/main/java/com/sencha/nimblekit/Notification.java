/*
 * Provides native alerts and vibration for the page. show builds an AlertDialog from a JSON
 * request with a title, a message, up to three comma-separated button labels and a callback id. A
 * button click closes the dialog, and invokeCallbackWithButton sends the clicked button's label to
 * the page. callback and alert hold only the most recent dialog.
 */
package com.sencha.nimblekit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.webkit.WebView;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class Notification extends SNW3CAction {
	private static Notification _instance = null;
	
	private int callback = -1;
	private AlertDialog alert = null;
	
	public static Notification sharedInstance() {
		if (_instance == null) {
			_instance = new Notification();
		}
		return _instance;
	}
	
	public void vibrate(String args)
	{
		Vibrator v = (Vibrator) SNEngine.instance().getRootActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 300 ms; args is ignored.
		v.vibrate(300);
	}
	
	public void show(String args)
	{
		// Reset first, so a dialog without a callback id reports nothing.
		callback = -1;
		
		try
		{
			JSONObject object = (JSONObject) new JSONTokener(args).nextValue();
			
			String title = null;
			String message = null;
			String buttonsString = null; 			
			String[] buttons = null;
			
			try
			{
				title = object.getString("title");
			}
			catch(Exception e){}
			
			try
			{
				message = object.getString("message");
			}
			catch(Exception e){}
			
			try
			{
				buttonsString = object.getString("buttons");
			}
			catch(Exception e){}
			
			try
			{
				callback = Integer.parseInt(object.getString("callback"));
			}
			catch(Exception e){}
			
			// Example: "Yes,No,Later" gives positive Yes, negative No and neutral Later; labels
			// past the third are not shown. A missing buttons field gives a single OK button.
			buttons = buttonsString == null ? null : buttonsString.split(",");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(SNEngine.instance().getRootActivity());
			
			builder.setMessage(message==null?"":message).setTitle(title==null?"":title)
				.setPositiveButton(buttons==null || buttons[0]==null ? "OK" : buttons[0], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						invokeCallbackWithButton(id);
		           }});
		       
		    if (buttons!=null && buttons.length>1) {
		    	builder.setNegativeButton(buttons[1], new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			dialog.cancel();
		    			invokeCallbackWithButton(id);
		    	    }}); 
		    }
		    
		    if (buttons!=null && buttons.length>2) {
		    	builder.setNeutralButton(buttons[2], new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			dialog.cancel();
		    			invokeCallbackWithButton(id);
		    	    }}); 
		    }
		    
		    alert = builder.create();
		    
		    alert.show();
	    }
	    catch (Exception ex){ex.printStackTrace();}
	}

	/**
	 * Does nothing without a callback id. The id is the DialogInterface button constant passed to
	 * the click listener, and it is looked up on alert, so alert must still be the dialog that was
	 * clicked. The label is sent as a one-element JSON array.
	 */
	public void invokeCallbackWithButton(int id) {
		if (callback>=0) {
			Button b = alert.getButton(id);
			
			JSONStringer obj = new JSONStringer();
			
			try
			{
				obj.array().value(b.getText()).
				endArray();
			}
			catch (JSONException e){
				e.printStackTrace();
			}
			String result = obj.toString();
			
			WebView v = SNViewManager.instance().getViewForPage("index.html");
			String url = "javascript:Ext.device.Communicator.invoke('"+callback+"', "+result+");";
			v.loadUrl(url);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
}
