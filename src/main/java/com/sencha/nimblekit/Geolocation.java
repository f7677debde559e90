/*
 * Feeds the device's location to the page loaded as index.html. A single listener on the network
 * and GPS providers keeps savedLocation set to the best fix seen so far, as judged by
 * isBetterLocation. getCurrentPosition starts that listener if it is not running yet. A new thread
 * then runs waitForLocationUpdate, which polls savedLocation and invokes the page's success or
 * failure callback id. watchPosition repeats that wait from a Timer at the requested frequency.
 * savedLocation, isListening and the watch ids are shared by the listener, the timer threads and
 * the callers.
 */
package com.sencha.nimblekit;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class Geolocation extends SNW3CAction {
	/**
	 * Created on first use by sharedInstance; SNBridge reaches this object by looking up that
	 * static method through reflection.
	 */
	private static Geolocation instance = null;
	
	LocationManager locationManager = null;
	public Location savedLocation = null;
	boolean isListening = false;
	/**
	 * Callback ids for the active watch. They stay -1 until watchPosition parses them, and each
	 * LocationUpdateTask run reads them.
	 */
	protected int  watch_success = -1;
	protected int  watch_failure = -1;
	/**
	 * Timer of the current watch; watchPosition cancels it before scheduling a new one.
	 */
	protected Timer timer = null;
	
	/**
	 * Two minutes in milliseconds (120000). A fix whose time differs by more than this wins or
	 * loses on age alone.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	
	public static Geolocation sharedInstance() {
		if (instance == null) {
			// The constructor dereferences the root activity, so an activity must be set before
			// sharedInstance is first called.
			instance = new Geolocation();
		}
		return instance;
	}
	
	/**
	 * Each tick copies the current watch ids and hands them to a new thread, so the timer thread
	 * never blocks in waitForLocationUpdate's sleeps. A wait already under way keeps the ids it
	 * started with.
	 */
	class LocationUpdateTask extends TimerTask {
		public void run() {
			final int s = watch_success;
			final int f = watch_failure;
			new Thread(new Runnable()
			{
				public void run() {
					waitForLocationUpdate(s,f);
				}}).start();			
		}
	}
	
	public Geolocation() {
		locationManager = (LocationManager)SNEngine.instance().getRootActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}	
		
	/**
	 * Compares age first, then accuracy, where a smaller getAccuracy radius is better. Example: a
	 * fix 3 minutes newer returns true at once. A fix 30 seconds newer with 250 m accuracy against
	 * 20 m gives accuracyDelta 230, which is both less accurate and significantly so, so it
	 * returns false even from the same provider.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
	    if (currentBestLocation == null) {
	        return true; // A new location is always better than no location
	    }

	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	    boolean isNewer = timeDelta > 0;
	    
	    if (isSignificantlyNewer) {
	         return true;
	    } 
	    else if (isSignificantlyOlder) {
	         return false;
	    }
	    
	    // The cast truncates toward zero, so a difference under one metre counts as equal
	    // accuracy.
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isLessAccurate = accuracyDelta > 0;
	    boolean isMoreAccurate = accuracyDelta < 0;
	    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
	    
	    boolean isFromSameProvider = isSameProvider(location.getProvider(),currentBestLocation.getProvider());
	
	    // A more accurate fix wins even if it is older, as long as it is within two minutes. A
	    // newer fix wins if it is at least as accurate.
	    if( isMoreAccurate ) {
	        return true;
	    } 
	    else if (isNewer && !isLessAccurate) {
	        return true;
	    } 
	    else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	        return true;
	    }   
	    
	    return false;
	}

	/**
	 * Null-tolerant equality: two null providers count as the same.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
	
	/**
	 * Returns true if listening was already flagged, else whether both providers accepted the
	 * request; once they have, isListening is set and no further listener is registered.
	 */
	private boolean StartListeningGeolocation() {
		boolean result = isListening;
		
		if (isListening == false) {
			// One listener serves both providers, and a fix replaces savedLocation only when
			// isBetterLocation prefers it over the saved one.
			LocationListener locationListener = new LocationListener() {
				
				public void onStatusChanged(String provider, int status, Bundle extras) {	}
				public void onProviderEnabled(String provider) {}	
				public void onProviderDisabled(String provider) { }
				
				public void onLocationChanged(Location location) {
					if (isBetterLocation(location,savedLocation)) {
						savedLocation = location;
					}
				}
			};
			
			// If the network request succeeds and the GPS request throws, the network registration
			// stays in place. The method still returns false and isListening stays false, so a
			// later call registers a new listener.
			result = false;
			try {
				// A minimum time and distance of 0 request every update the provider delivers.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
				result = true;
				isListening = true;
			}
			catch (Exception ex){ }
		}
		
		return result;
	}
	
	/**
	 * Builds a one-element JSON array holding a position object with coords and a timestamp.
	 * altitudeAccuracy is always 0, and heading comes from getBearing.
	 */
	public String JSONFromLocation (Location loc) {
		JSONStringer obj = new JSONStringer();
		
		try {
			obj.array().object().key("coords").object().key("latitude").value(loc.getLatitude()).key("longitude").value(loc.getLongitude()).
				key("altitude").value(loc.getAltitude()).key("accuracy").value(loc.getAccuracy()).key("altitudeAccuracy").value(0).
				key("speed").value(loc.getSpeed()).key("heading").value(loc.getBearing()).endObject().key("timestamp").value(loc.getTime()).
				endObject().endArray();
		}
		catch (Exception ex) {}
		
		return obj.toString();
	}
	
	/**
	 * Polls savedLocation every 2 seconds, blocking the calling thread. After the 11th empty check
	 * (about 22 seconds) it sends the failure id with a one-element array holding the error text.
	 * If a location is already saved, it answers at once without sleeping.
	 */
	public void waitForLocationUpdate(int success, int failure) {
		int retry = 0;
		String result = "Could not retrieve location";

		JSONStringer obj = null;
		
		while (savedLocation == null) {
			try { Thread.sleep(2000); } catch (InterruptedException ex) {}
			retry++;
			if (retry>10) {
				obj = new JSONStringer();
				try
				{
					obj.array().value(result).
					endArray();
				}
				catch (JSONException e){
					e.printStackTrace();
				}
				result = obj.toString();
				
				WebView v = SNViewManager.instance().getViewForPage("index.html");
				// The id is quoted as a string and result is spliced in as a JavaScript array
				// literal, so the page function receives both as arguments.
				String url = "javascript:Ext.device.Communicator.invoke('"+failure+"', "+result+");";
				v.loadUrl(url);
			
				return;
			}
		}
		
		result = JSONFromLocation(savedLocation);

		WebView v = SNViewManager.instance().getViewForPage("index.html");
		String url = "javascript:Ext.device.Communicator.invoke('"+success+"', "+result+");";
		Log.e("Geolocation",url);
		v.loadUrl(url);
	}
	
    /**
     * A missing or non-numeric success, failure or frequency field leaves the earlier value in
     * place: the ids keep the previous watch's ids and frequency stays at 1000 ms. Example:
     * {"success":"3","failure":"4"} with no frequency reports to ids 3 and 4 every second.
     */
    public void watchPosition(String args) {
    	int frequency = 1000;
    	
    	try
    	{
	    	JSONObject object = (JSONObject) new JSONTokener(args).nextValue();
	
			try
			{
		    	watch_success = Integer.parseInt(object.getString("success"));
			}
			catch(Exception e){}
			try
			{
		    	watch_failure = Integer.parseInt(object.getString("failure"));
			}
			catch(Exception e){}
			try
			{
		    	frequency = Integer.parseInt(object.getString("frequency"));
			}
			catch(Exception e){}
    	}
    	catch(Exception e){}
			
		// Stops the previous watch's ticks before the new timer starts.
		if (timer != null) {
			timer.cancel();
		}

		// Even when the listener cannot start and the failure id is notified, the timer below is
		// still scheduled. Each tick then waits and reports failure again.
		if (!StartListeningGeolocation()) {
			try {
				String result = "Could not start geolocation services";
				JSONStringer obj = new JSONStringer();
				
				try
				{
					obj.array().value(result).
					endArray();
				}
				catch (JSONException e){
					e.printStackTrace();
				}
				result = obj.toString();
				
				WebView v = SNViewManager.instance().getViewForPage("index.html");
				String url = "javascript:Ext.device.Communicator.invoke('"+watch_failure+"', "+result+");";
				v.loadUrl(url);
			}
			catch (Exception ex) {}
		}
		
		timer = new Timer();
		// The first run is immediate (delay 0), then one run every frequency milliseconds. A
		// frequency of 0 or less makes schedule throw IllegalArgumentException, which this method
		// does not catch.
		timer.schedule(new LocationUpdateTask(),0,frequency);
    }
    
    /**
     * The ids are local here, so each request answers its own callbacks even while other requests
     * or a watch are running.
     */
    public void getCurrentPosition(String args) {
    	int success = -1;
    	int failure = -1;
    	
    	try
    	{
	    	JSONObject object = (JSONObject) new JSONTokener(args).nextValue();
	
			try
			{
		    	success = Integer.parseInt(object.getString("success"));
			}
			catch(Exception e){}
			try
			{
		    	failure = Integer.parseInt(object.getString("failure"));
			}
			catch(Exception e){}
    	}
    	catch(Exception e){}

		// Listeners are registered once; every request then waits for its own answer.
		if (!isListening) {
			if (!StartListeningGeolocation()) {
				try {
					String result = "Could not start geolocation services";
					JSONStringer obj = new JSONStringer();
					
					try
					{
						obj.array().value(result).
						endArray();
					}
					catch (JSONException e){
						e.printStackTrace();
					}
					result = obj.toString();
					
					WebView v = SNViewManager.instance().getViewForPage("index.html");
					String url = "javascript:Ext.device.Communicator.invoke('"+failure+"', "+result+");";
					v.loadUrl(url);
				}
				catch (Exception ex) {}
			}
		}
		
		final int s = success;
		final int f = failure;
		// waitForLocationUpdate can sleep for about 22 seconds, so it runs on its own thread and
		// this method returns without waiting.
		new Thread(new Runnable()
		{
			public void run() {
				waitForLocationUpdate(s,f);
			}}).start();
    }
		
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {}
}
