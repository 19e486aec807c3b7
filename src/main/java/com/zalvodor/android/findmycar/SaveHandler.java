/*
 * Passes each message to the base Handler's handling only while running is true, and shows any
 * exception from it as a long toast on the given activity.
 */
package com.zalvodor.android.findmycar;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class SaveHandler extends Handler {
	
	boolean running=true;
	Activity activity=null;
	
	public SaveHandler(Activity activity)
	{
		this.activity=activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		if(this.running)
		{
	    	try	{
	    		super.handleMessage(msg);
	    	} catch (Exception e) {
	    		Toast.makeText(activity,"Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
	    	}
	    	
		}//end: if running 
	}//end handle message
	
	
	/**
	 * Once called, every later message is dropped without being handled.
	 */
	public void stop()
	{
		this.running=false;
	}

	
}
