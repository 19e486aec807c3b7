/*
 * Wraps a ProgressDialog so that once stop() has dismissed it, calls other than stop and
 * setCancelable do nothing, and exceptions from the dialog are printed rather than thrown. The two
 * ExternalThread methods post show or dismiss to the activity's mHandler, so they run on that
 * handler's thread.
 */
package com.zalvodor.android.findmycar;

import android.app.ProgressDialog;

//this is a save progress bar
public class SaveProgressBar {
	
	boolean running=true;
	ProgressDialog bar=null;
	BasicActivity activity=null;
	
	public SaveProgressBar(BasicActivity activity, ProgressDialog bar)
	{
		this.bar=bar;
		this.activity=activity;
	}
	
	public void stop()
	{
		if(this.bar!=null)
		{
			// Errors from dismissing are swallowed so running is still cleared.
			try{this.bar.dismiss();}catch(Exception e){}
		}
		this.running=false;
	}
	
	public void show()
	{
		try{
			if(this.running)this.bar.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void hide()
	{
		try{
			if(this.running && bar.isShowing())this.bar.hide();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void dismiss()
	{
		try{
			if(this.running && bar.isShowing())this.bar.dismiss();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void showExternalThread()
	{
		if(this.running)
		{
			activity.mHandler.post(new Runnable() {
	    	public void run() {
	    				show();
	    			}
	    	});
		}
	}
	
	public void dismissExternalThread()
	{
		if(this.running)
		{
			activity.mHandler.post(new Runnable() {
    		public void run() {
    					// Rechecked because stop() may run between posting and this runnable
    					// executing.
    					if(running)dismiss();
    				}
	    	});
		}
	}
	
	public void setMax(int max)
	{
		if(this.running)
		{
			try{this.bar.setMax(max);}catch(Exception e){e.printStackTrace();}
		}
	}
	
	public void setProgress(int progress)
	{
		if(this.running)
		{
			try
			{
				bar.setProgress(progress);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public boolean isShowing(){
		// Stays false when stopped or when the dialog throws.
		boolean showing=false;
		if(this.running)
		{
			try
			{
				showing=this.bar.isShowing();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return showing;
   }
	
	public void setCancelable(boolean val){
		// Unlike the other calls, this ignores running and has no try.
		this.bar.setCancelable(val);
	}
	
}//end class
