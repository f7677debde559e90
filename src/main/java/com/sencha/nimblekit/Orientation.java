/*
 * Streams device orientation readings to the page. watch registers this object through the legacy
 * SensorListener interface and records the callback id. Each reading sent to onSensorChanged(int,
 * float[]) goes to the page as a JSON array holding an object with alpha, beta and gamma, taken
 * from the first three values. onPause unregisters the listener, and onResume registers it again
 * when an id is set.
 */
package com.sencha.nimblekit;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class Orientation extends SNW3CAction implements SensorListener {
	private static Orientation _instance = null;
	
	private int callback = -1;
	
	/**
	 * Resolved when the instance is created, so the root activity must already be set before
	 * sharedInstance is first called.
	 */
	private final SensorManager mSensorManager = 
			(SensorManager)SNEngine.instance().getRootActivity().getSystemService(Context.SENSOR_SERVICE);
	
	public static Orientation sharedInstance() {
		if (_instance == null) {
			_instance = new Orientation();
		}
		return _instance;
	}
	    
    public void watch(String args)
    {
    	// Registration happens before parsing. A request without a valid callback still starts the
    	// sensor, but readings go out under -1 or the previous id.
    	mSensorManager.registerListener(this,SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_NORMAL);

		try
		{
			JSONObject object = (JSONObject) new JSONTokener(args).nextValue();								
			callback = Integer.parseInt(object.getString("callback"));
		}
		catch(Exception e){ e.printStackTrace(); }
    }
    
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
	 * Acts only on gyroscope events and sends their first three values as alpha, beta and gamma.
	 */
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			
			JSONStringer obj = new JSONStringer();			
			try {
				String result = obj.array().object().key("alpha").value(x).key("beta").value(y).key("gamma").value(z).endObject().endArray().toString();
				
				WebView page = SNViewManager.instance().getViewForPage("index.html");
				String url = "javascript:Ext.device.Communicator.invoke('"+callback+"', "+result+");";				
				page.loadUrl(url);			
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			
			
		}

	}

	/**
	 * Legacy callback for the SENSOR_ORIENTATION registration; values must hold at least three
	 * entries.
	 */
	public void onSensorChanged(int sensor, float[] values) {
		float x = values[0];
		float y = values[1];
		float z = values[2];
		
		JSONStringer obj = new JSONStringer();			
		try {
			String result = obj.array().object().key("alpha").value(x).key("beta").value(y).key("gamma").value(z).endObject().endArray().toString();
			
			WebView page = SNViewManager.instance().getViewForPage("index.html");
			String url = "javascript:Ext.device.Communicator.invoke('"+callback+"', "+result+");";				
			page.loadUrl(url);			
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onAccuracyChanged(int sensor, int accuracy) {

	}
	
	/**
	 * Stops the sensor while the activity is paused; onResume starts it again once a page watches.
	 */
	public void onPause() {
		mSensorManager.unregisterListener(this);
	}
	
	public void onResume() {
		// callback stays -1 until a watch call parses an id.
		if (callback != -1) {
			mSensorManager.registerListener(this,SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
}
