/*
 * Converts nested Java maps and lists into org.json objects and arrays. It recurses into any Map
 * or List value and stores other values as they are.
 */
package com.sencha.nimblekit;

import android.util.Log;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SNCommon {
	private SNCommon(){}
	
	public static JSONArray listToJSON(List lst)
	{
		JSONArray myJsonArray = new JSONArray();
		try {			
			for (Object obj : lst) {
				if (obj instanceof Map)	{ myJsonArray.put(mapToJSON((Map) obj)); }
				else if (obj instanceof List) {	myJsonArray.put(listToJSON((List) obj)); }
				else myJsonArray.put(obj);
			}
		}
		catch (Exception e) { Log.e(SNCommon.class.getName(),e.toString()); }
		
	    return myJsonArray;
	}
	
	public static JSONObject mapToJSON(Map map){
	    JSONObject obj = new JSONObject();
	    
	    try {
	        // Keys are cast to String. A non-String key throws ClassCastException, which is logged
	        // and ends the loop, so the object holds only the keys added before it.
	        for (Object key : map.keySet()) {    	   
	           Object myValue = map.get(key);
	           if(myValue  instanceof  Map) {	        	   
	                obj.put((String) key,mapToJSON((Map)myValue));
	           }
	           else if (myValue  instanceof  List) {
		           obj.put((String) key, listToJSON((List)myValue));
	           }
	           else obj.put((String) key,myValue);   
	        }
	    }
	    catch (Exception e) { Log.e(SNCommon.class.getName(),e.toString()); }
	    
	    return obj;
	}
}
