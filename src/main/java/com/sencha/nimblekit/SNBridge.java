/*
 * Entry point that the page calls through a JavaScript interface with a JSON command. The command
 * field "Class#method" names a class in this package and a method on it. The class's static
 * sharedInstance supplies the object, and the whole JSON string is passed to the method as its
 * single argument. Any failure is only logged.
 */
package com.sencha.nimblekit;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SNBridge {
	private String bridgePath = null;
	
	public SNBridge (String path) {
		bridgePath = path;
	}
	
	@JavascriptInterface
	public void action (String command) {
		try {
			JSONTokener args = new JSONTokener(command);
			JSONObject commandObject = (JSONObject) args.nextValue();
			String cmd_arr[] = commandObject.getString("command").split("#");
		
			if (cmd_arr.length>=2) {
				Class<?> theClass = Class.forName(getClass().getPackage().getName()+"."+cmd_arr[0]);

				if (theClass != null) {
					Method sharedInstance = theClass.getDeclaredMethod("sharedInstance");
					SNW3CAction actionObj = (SNW3CAction)sharedInstance.invoke(null);
					
					Method aMethod = actionObj.getClass().getDeclaredMethod(cmd_arr[1],String.class);
					if (aMethod != null) {
						aMethod.invoke(actionObj,command);
					}
				}
			}		
		}
		catch (Exception ex) {
			Log.e("SNBridge",ex.toString()+"\n"+ex.getCause());
		}
	}
}
