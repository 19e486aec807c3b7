/*
 * The app's main activity: it shows a help page, a main page and an extra page in a ViewPager, and
 * on each resume wires up the buttons that store, share, import and export parking positions. On
 * first start it moves positions kept in old preference keys into DatabaseAdapter; on later starts
 * with a higher version it shows an update dialog. The launch intent can start express parking,
 * express finding, or the import of a shared position link. Storing a position polls HelperGPS
 * from a Timer until a position exists and then asks for a title. Static fields (self,
 * lastTxtUser, lastAdSet) let setNewPos and other activities reach the current instance.
 */
package com.zalvodor.android.findmycar;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvodor.android.findmycar.UI.OnActionListener;
import com.zalvodor.android.findmycar.pay.Consts;
import com.zalvodor.android.findmycar.pay.FindMyCarPurchaseObserver;
import com.zalvodor.android.findmycar.pay.PurchaseDatabase;
import com.google.android.maps.GeoPoint;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FindMyCarActivity extends BasicActivity 
{
	/**
	 * Compared with the stored "appversion" preference; raising it makes existing installs show
	 * the update dialog once on their next start.
	 */
	private final static int cur_app_version = 18;

	  /**
	   * The three pager pages are inflated once in onCreate and handed out again by
	   * ViewPagerAdapter, so listeners set on them in onResume stay with the same views.
	   */
	  View help, main1, main2;
	  FindMyCarPurchaseObserver pay;
	  ViewPager pager;

	  /**
	   * Points to the most recently created instance; the static methods and many listeners below
	   * go through it rather than through an outer reference.
	   */
	  static FindMyCarActivity self = null; //static for other activities
	  /**
	   * Holds the last link path that was imported, so relaunching with the same link while the
	   * process lives does not create a second entry.
	   */
	  static  String lastUsedUri = null;
	  /**
	   * Millisecond timestamp of the last ad refresh done by setNewPos; zero at start, so the
	   * first qualifying call refreshes at once.
	   */
	  static  long lastAdSet=0;
	  /**
	   * Set only by an express-park launch; showEditText clears it and stores the position without
	   * showing the title dialog.
	   */
	  static boolean doFastPark=false;
	  /**
	   * HTML text of the last reported position, kept static so onResume can put it back into the
	   * label after the activity is recreated.
	   */
	  private static String lastTxtUser = null;
	  /**
	   * True between onResume and onPause.
	   */
	  public static boolean active=false;

	  //close button: stops the running gps timer
	  protected OnActionListener butClose = new OnActionListener()
	  {
		  // Cancels whichever GPS polling task is pending, so closing a search dialog also stops
		  // the polling; the field is null before the first search.
		  public boolean clicked()
		  {
			  if(FindMyCarActivity.this.curTimerTask!=null)
				  FindMyCarActivity.this.curTimerTask.cancel();
			  return true;
		  }
	  };
	  
	  /**
	   * Called after a coupon is accepted; it removes the ad view from the main page and swaps the
	   * donate buttons, with but3 shown while ads still apply and but6 shown otherwise.
	   */
	  public void removeAds()
	  {
		  UI.removeAdView(this, main1);
		  
		    if (FindMyCarPurchaseObserver.showAds(self))
		    {
		    	this.main2.findViewById(R.id.but3).setVisibility(View.VISIBLE);
		    	this.main2.findViewById(R.id.but6).setVisibility(View.GONE);
		    }else
		    {
		    	this.main2.findViewById(R.id.but3).setVisibility(View.GONE);
		    	this.main2.findViewById(R.id.but6).setVisibility(View.VISIBLE);
		    }
	  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);

	  // Assigned before the views and listeners are built, because the launch handling further
	  // down starts activities through self.
	  self=this;
	  
	  UI.init(this);
	  
	  setContentView(R.layout.pageflipper);
	  pager=(ViewPager)findViewById(R.id.viewpager);
	  main1 =  getLayoutInflater().inflate(R.layout.main1, null);
	  ((Button)this.main1.findViewById(R.id.but1)).setText(Html.fromHtml(this.getResources().getString(R.string.button_remember)));
	  ((Button)this.main1.findViewById(R.id.but2)).setText(Html.fromHtml(this.getResources().getString(R.string.button_show_my_car)));
	  
	  main2 =  getLayoutInflater().inflate(R.layout.main2, null);
	  help =  getLayoutInflater().inflate(R.layout.help, null);
	  ViewPagerAdapter adapter= new ViewPagerAdapter(this);
	  pager.setAdapter(adapter);
	  // Page 1 is main1, so help opens with a swipe to the left (page 0) and main2 with a swipe to
	  // the right (page 2), as mapped in instantiateItem.
	  pager.setCurrentItem(1);
	  
	  HelperGPS.init(this);
	  
	  //werbung anzeigen
	  this.onCreateAdInit(this.main1);
	  
	//	create first install settings
		 SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		 
		 // A missing "gpsrefresh" means a fresh install; writing appversion here as well keeps the
		 // update dialog from showing on it.
		 if(!settings.contains("gpsrefresh"))
		 {
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putInt("gpsrefresh",10);
		        editor.putInt("appversion",cur_app_version);
		        editor.commit();
		 }
		 
		 
	  	//purchase observer
	    this.pay = new FindMyCarPurchaseObserver(this, this.mHandler);
		    
		    //if it is the first start => import all old elements from settings to db
		    if(!settings.contains("firststart2"))
		    {
		  	  	//get license status
		    	try{
		    		// A failure to fetch the license state is only logged, so the migration below
		    		// still runs.
		    		this.pay.doInitFirstInstall();
		    	}catch(Exception ex)
		    	{
		    		ex.printStackTrace();
		    	}
		    	
		        // "firststart2" marks the migration as done; "notfall" starts false, which hides
		        // the emergency SMS icon in onResume.
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putInt("firststart2",15);
		        editor.putBoolean("notfall", false);
		        editor.commit();

		        //update alte einträge, transformiere alte preferences zu einem db element
		    	DatabaseAdapter db = new DatabaseAdapter(this);
				db.open();
		        
		        // Walks the legacy slots carpos0 to carpos99. A slot without a name gets the car
		        // name (slot 0), the hotel name (slot 1) or a generic name. Only slots with a time
		        // above 0 become database rows, but all four keys are removed for every slot.
		        // Example: carpos1time=5000 with no name gives a row named by
		        // list_view_find_hotel.
		        for(int k=0;k<100;k++)
		        {
		  	    	String def = settings.getString("carpos"+k+"name",null);
		  	    	
		  	    	if(def==null)
		  	    	{
		  	    		if(k==0)
		  	    			def = this.res.getString(R.string.list_view_find_car);
		  	    		else if(k==1)
		  	    			def = this.res.getString(R.string.list_view_find_hotel);
		  	    		else
		  	    			def = this.res.getString(R.string.list_view_find_sonstige);
		  	    	}
		  	    	long time = settings.getLong("carpos"+k+"time",0);
		  	    	
		  	    	if(time>0)//transfer from old array to db
		  	    	{
		  	    		DatabaseAdapter.GPSPos pos = new DatabaseAdapter.GPSPos();
		  	    		// The legacy latitude and longitude were stored as int microdegrees, which
		  	    		// is the unit GeoPoint takes.
		  	    		pos.setGeoPoint(new GeoPoint(settings.getInt("carpos"+k+"lat",0),settings.getInt("carpos"+k+"long",0)));
		  	    		pos.zeit=time;
		  	    		pos.name = def;
		  	    		pos.haspic=0;
		  	        	db.addGPSPos(pos);
		  	    	}
			  	    editor.remove("carpos"+k+"name");
			  	    editor.remove("carpos"+k+"time");
			  	    editor.remove("carpos"+k+"lat");
			  	    editor.remove("carpos"+k+"long");
		  	    	
		  	    }
		  	    // The removals queued in the loop take effect only with this one commit.
		  	    editor.commit();
		        
		        db.close();
		    }
		    else
		    {
		        // An install without "appversion" counts as version 0 and so always gets the
		        // update dialog.
		        int version=0;
		        if(settings.contains("appversion"))
		        	version= settings.getInt("appversion",0);
		        if(version< cur_app_version)
		        {
		        	//show update dialog => changes
		        	UI.showTextDialog(R.string.dialog_update_text);
		        	
			        SharedPreferences.Editor editor = settings.edit();
			        editor.putInt("appversion",cur_app_version);
			        editor.commit();
		        }
		     }
	  
		    try{  
		    	// Reset on every create, because the static value outlives the activity.
		    	FindMyCarActivity.doFastPark=false;
			    Log.i("start up:",this.getIntent().hasExtra("startExpressPark")+":"+ this.getIntent().hasExtra("startExpressFind"));
			    Log.i("start up2:",this.getIntent().getBooleanExtra("startExpressPark",false)+":"+ this.getIntent().getBooleanExtra("startExpressFind",false));
					
			    // Express park runs the same search as the remember button, and doFastPark makes
			    // the title step store the position without prompting.
			    if(this.getIntent().hasExtra("startExpressPark") && this.getIntent().getBooleanExtra("startExpressPark",false))
			    {
			    	FindMyCarActivity.doFastPark=true;
			    	this.storeGPSActionSearch();
			    }else
			    if(this.getIntent().hasExtra("startExpressFind") && this.getIntent().getBooleanExtra("startExpressFind",false))
			    {
			    	// Express find opens the action list on the default parking entry, or passes
			    	// -1 when there is none.
			    	DatabaseAdapter.GPSPos pos = DatabaseAdapter.getDefaultParkingPos();
			    	///start action list
				    Intent intent = new Intent(self, ActionListActivity.class);
				    intent.putExtra("fastFind",(pos!=null) ? pos.id : -1);
				    self.startActivity(intent);
				    UI.overridePendingTransition(self, R.anim.infromright, R.anim.outtoleft, true);
			    }
			    	
			    //import a position from a shared link
			    android.net.Uri data = this.getIntent().getData();
			    if (data != null) 
			    {
			    	// Two link forms are read. For "findmycar" the host and path together carry
			    	// latitude/longitude/name, e.g. host "48.1" and path "/11.5/Car" give
			    	// "48.1//11.5/Car", which collapses to "48.1/11.5/Car". For "http" the path
			    	// without its leading slash is used. Exceptions from links that cannot be read
			    	// land in the outer catch and are only logged.
			    	String scheme = data.getScheme();
			    	long tmpID=-1;
			    	if(scheme!=null && scheme.compareTo("findmycar")==0)
			    	{
						String url=data.getHost().replace(":","")+"/"+data.getPath();
						if(url!=null)
							url=url.replace("//","/");

				    	if(url!=null && !url.equals(lastUsedUri))
				    		tmpID = this.parseKoordinaten(url,false);
				    	
				    	lastUsedUri=url;
			    	}
			    	if(scheme!=null && scheme.compareTo("http")==0)
			    	{
						String url=data.getPath();
						if(url!=null && url.indexOf("/")==0)
							url=url.substring(1);

				    	if(url!=null && !url.equals(lastUsedUri))
				    		tmpID = this.parseKoordinaten(url,false);
				    	
				    	lastUsedUri=url;
			    	}					    	
			    	
			    	// parseKoordinaten returns -1 on failure, and tmpID stays -1 when the link
			    	// repeats lastUsedUri, so only a new, valid import opens the action list.
			    	if(tmpID>0)
			    	{
					    Intent intent = new Intent(self, ActionListActivity.class);
					    intent.putExtra("imported",tmpID);
					    self.startActivity(intent);
					    UI.overridePendingTransition(self, R.anim.infromright, R.anim.outtoleft, true);		    		
			    	}
			    }
		    }catch(Exception ex)
		    {
		    	ex.printStackTrace();
		    }
  }

   
  /**
   * Every resume registers all listeners again and refreshes the view state. If the launching
   * intent carries "doquit", the activity finishes instead.
   */
  protected void onResume() 
  {
      super.onResume();
  	  active=true;
      
      
      if(this.getIntent().getBooleanExtra("doquit",false))
      {
      	this.finish();
      }else
	  {		     
    	  final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
 
	      // The arrow images move the pager; on main1 they go to help (0) and main2 (2), and on
	      // both side pages they go back to main1 (1).
	      ImageView img = (ImageView) this.main1.findViewById(R.id.imgBut1);
	      img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				 pager.setCurrentItem(0);
			}
	    	  
	      });
	      img = (ImageView) this.main1.findViewById(R.id.imgBut2);
	      img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				 pager.setCurrentItem(2);
			}
	    	  
	      });
	      
	      img = (ImageView) this.help.findViewById(R.id.imgBut1);
	      img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				 pager.setCurrentItem(1);
			}
	    	  
	      });	      
	      
	      img = (ImageView) this.main2.findViewById(R.id.imgBut1);
	      img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				 pager.setCurrentItem(1);
			}
	    	  
	      });	      
	      
	      
	      // Restores the position label from the static text, falling back to the "no position"
	      // string until setNewPos has run.
	      TextView myPos = (TextView) this.main2.findViewById(R.id.user);
	      if(lastTxtUser==null)
	    	  lastTxtUser = this.getResources().getString(R.string.txt_no_user_pos);
	      if(myPos!=null)
			myPos.setText(Html.fromHtml(lastTxtUser));
	      
	      Button b = (Button) this.main1.findViewById(R.id.but2);
	      b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			    //start zeug
			    Intent intent = new Intent(self, ActionListActivity.class);
			    self.startActivity(intent);
			    UI.overridePendingTransition(self, R.anim.infromright, R.anim.outtoleft, true);
			}
	    	  
	      });
	      b = (Button) this.main1.findViewById(R.id.but1);

	      
	      b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				storeGPSActionSearch();
			}
	    	  
	      });
	      b = (Button) this.help.findViewById(R.id.but1);
	      b.setText(Html.fromHtml(this.getResources().getString(R.string.button_help1)));
	      b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UI.showTextDialog(FindMyCarActivity.this.getResources().getString(R.string.helptext1));
			}
	    	  
	      });
	      b = (Button) this.help.findViewById(R.id.but2);
	      b.setText(Html.fromHtml(this.getResources().getString(R.string.button_help2)));
	      b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UI.showTextDialog(FindMyCarActivity.this.getResources().getString(R.string.helptext2));
			}
	    	  
	      });
	      b = (Button) this.help.findViewById(R.id.but3);
	      b.setText(Html.fromHtml(this.getResources().getString(R.string.button_help3)));
	      b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UI.showTextDialog(FindMyCarActivity.this.getResources().getString(R.string.helptext3));
			}
	    	  
	      });
	      b = (Button) this.help.findViewById(R.id.but4);
	      b.setText(Html.fromHtml(this.getResources().getString(R.string.button_help4)));
	      b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UI.showTextDialog(FindMyCarActivity.this.getResources().getString(R.string.helptext4));
			}
	    	  
	      });
	      b = (Button) this.help.findViewById(R.id.but5);
	      b.setText(Html.fromHtml(this.getResources().getString(R.string.button_help5)));
	      b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UI.showTextDialog(FindMyCarActivity.this.getResources().getString(R.string.helptext5));
			}
	    	  
	      });
	      b = (Button) this.help.findViewById(R.id.but6);
	      b.setText(Html.fromHtml(this.getResources().getString(R.string.button_help6)));
	      b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UI.showTextDialog(FindMyCarActivity.this.getResources().getString(R.string.helptext6));
			}
	    	  
	      });
	      b = (Button) this.help.findViewById(R.id.but7);
	      b.setText(Html.fromHtml(this.getResources().getString(R.string.button_help7)));
	      b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UI.showTextDialog(FindMyCarActivity.this.getResources().getString(R.string.helptext7));
			}
	    	  
	      });
	      b = (Button) this.help.findViewById(R.id.but8);
	      b.setText(Html.fromHtml(this.getResources().getString(R.string.button_help8)));
	      b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UI.showTextDialog(FindMyCarActivity.this.getResources().getString(R.string.helptext8));
			}
	    	  
	      });
	      b = (Button) this.help.findViewById(R.id.but9);
	      b.setText(Html.fromHtml(this.getResources().getString(R.string.button_help9)));
	      b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UI.showTextDialog(FindMyCarActivity.this.getResources().getString(R.string.helptext9));
			}
	    	  
	      });
	      
	      b = (Button) this.main2.findViewById(R.id.but1);
	      b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
			     Intent intent = new Intent(self, Preference.class);
			     self.startActivity(intent);
			}
	    	  
	      });
	      b = (Button) this.main2.findViewById(R.id.but2);
	      b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The dialog's input arrives in editTextValue and goes through parseKoordinaten
				// with messages on; the listener returns false, and parseKoordinaten dismisses the
				// dialog itself when the text parses.
				curDialog = UI.showTextDialog(R.string.dialog_add_gps_pos,butClose,R.string.dialog_add_gps_pos_button_weiter,new OnActionListener()
				{
					public boolean clicked()
					{
						parseKoordinaten(editTextValue,true); 
						return false;
					}
				},true);
			}
	    	  
	      });
	      b = (Button) this.main2.findViewById(R.id.but3);
	      b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doDonateDialog();
			}
	    	  
	      });    
	      b = (Button) this.main2.findViewById(R.id.but6);
	      b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doDonateDialog();
			}
	    	  
	      });   	      
	      
	      // Same visibility swap as in removeAds, so the donate buttons match the purchase state
	      // after every resume.
	      if (FindMyCarPurchaseObserver.showAds(self))
	      {
	    	this.main2.findViewById(R.id.but3).setVisibility(View.VISIBLE);
	    	this.main2.findViewById(R.id.but6).setVisibility(View.GONE);
	      }
	      else
	      {
		    this.main2.findViewById(R.id.but3).setVisibility(View.GONE);
	    	this.main2.findViewById(R.id.but6).setVisibility(View.VISIBLE);
	      }
	      
	      img = (ImageView) this.main2.findViewById(R.id.imgBut2);
	      // The emergency SMS icon shows only when the "notfall" preference is on.
	      img.setVisibility(settings.getBoolean("notfall", false) ? View.VISIBLE :View.GONE );
	      img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				//create link and send it via sms
				
				if(HelperGPS.hasGPSPosition()) 
				{
			          String name = self.getResources().getString(R.string.send_pos_name_for_current_pos);
		              // Microdegree ints are turned into degrees, e.g. 48137000 / 1E6 = 48.137.
		              String url = UI.getPositionLink(HelperGPS.lastGeoPoint.getLatitudeE6()/1E6, HelperGPS.lastGeoPoint.getLongitudeE6()/1E6, name);
			          		        	  
			          // The number from "notfalltel" goes through UI.parseTelefon into an sms:
			          // URI, and the body is the trimmed "notfalltext" followed by a space and the
			          // position link.
			          Uri uri = Uri.parse("sms:"+UI.parseTelefon(settings.getString("notfalltel", "")));

		              Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		              intent.putExtra("sms_body", settings.getString("notfalltext", "").trim()  + " " + url) ;
		              FindMyCarActivity.this.startActivity(intent);
				}
				else
				{
					curDialog = UI.showTextDialog(R.string.dialog_error_get_gps_for_send_pos);
				}				
			}
	    	  
	      });
	      
	      //send link via normal email
	      b = (Button) this.main2.findViewById(R.id.but4);
	      b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				//create link and share it
				
				if(HelperGPS.hasGPSPosition()) 
				{
			          String name = self.getResources().getString(R.string.send_pos_name_for_current_pos);
			          UI.sendPositionLink(FindMyCarActivity.this, HelperGPS.lastGeoPoint.getLatitudeE6()/1E6, HelperGPS.lastGeoPoint.getLongitudeE6()/1E6, name);
				}
				else
				{
					curDialog = UI.showTextDialog(R.string.dialog_error_get_gps_for_send_pos);
				}				
			}
	    	  
	      });
	      
	      //recommend app button
	      b = (Button) this.main2.findViewById(R.id.but7);
	      b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
			    Intent sendIntent = new Intent(Intent.ACTION_SEND);
		        sendIntent.setType("text/plain");
		        // The shared text is the recommendation string followed by a store search link for
		        // this package.
		        sendIntent.putExtra(Intent.EXTRA_TEXT,UI.activity.res.getString(R.string.recommend_app_text)+" https://play.google.com/store/search?q=pname:com.zalvodor.android.findmycar");
		        sendIntent.putExtra(Intent.EXTRA_SUBJECT,UI.activity.res.getString(R.string.recommend_app_titel));
		        FindMyCarActivity.this.startActivity(Intent.createChooser(sendIntent, UI.activity.res.getString(R.string.chooser_send_email)));
			}
	    	  
	      });	      
	      
	      //import, export button
	      b = (Button) this.main2.findViewById(R.id.but5);
	      b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) 
			{
				// Both export and import are open only to supporters: while showAds is true, each
				// button shows the supporters-only notice instead.
				UI.showTextDialog2(FindMyCarActivity.this.getResources().getString(R.string.dialog_import_export_text),null,FindMyCarActivity.this.getResources().getString(R.string.button_export),new OnActionListener()
				{
					public boolean clicked()
					{
			    		//only if donated
			    		if(FindMyCarPurchaseObserver.showAds(self))
			    		{
			    			UI.showTextDialog(R.string.dialog_feature_only_for_supporters);
			    		}
			    		else
			    		{
				    		DatabaseAdapter.doExportDB(self);
			    		}
						return false;
					}
				},FindMyCarActivity.this.getResources().getString(R.string.button_import),new OnActionListener()
				{
					public boolean clicked()
					{
			    		//only if donated
			    		if(FindMyCarPurchaseObserver.showAds(self))
			    		{
			    			UI.showTextDialog(R.string.dialog_feature_only_for_supporters);
			    		}
			    		else
			    		{
			    			DatabaseAdapter.doImportDB(self);
			    		}
						return false;
					}
				},false,null,null);
			}
	    	  
	      });	      
	      
	      //hide progressbar dialog
		    progressBar.hide();    
	  }
  }
  
  

  
  
  /**
   * Reads "latitude/longitude/name" and stores it as a new entry, returning its database id or -1.
   * Commas and semicolons become dots, and backslashes and pipes become slashes. Exactly three
   * parts are needed, at least one coordinate must parse to non-zero (text that cannot be read
   * counts as 0), and the name needs two or more characters. Example: "48,137/11,575/My%20Car"
   * becomes 48.137, 11.575, "My Car". A name containing a slash yields four parts and is rejected,
   * and so is 0/0.
   */
  public long parseKoordinaten(String link, boolean showMsg  )
  {	  
		long id=-1;
		// expected format: latitude/longitude/name
		try 
		{
			 // Null, empty or one-character input only shows a toast and returns -1.
			 if(link==null || link.trim().length()<2)
			 {
				UI.toast(R.string.error_text_add_gps_pos);
			 }
			 else
			 {
				link=link.replace(',', '.');
				link=link.trim();
				link=link.replace(';', '.');
				link=link.replace('\\', '/');
				link=link.replace('|', '/');
				String arr[] = link.split("/");
				boolean ok=false;
				double ld1=0,ld2=0;
				if(arr.length==3) 
				{
					ld1 = UI.parseDouble(arr[0],0d);
					ld2 = UI.parseDouble(arr[1],0d);

					if((ld1!=0 || ld2!=0) && arr[2].length()>=2 )
						ok=true;
					
				}
				DatabaseAdapter.GPSPos pos = null;
				if(ok)
				{
					pos = new DatabaseAdapter.GPSPos();
					try
					{
						pos.name = URLDecoder.decode(arr[2]);
					}catch(Exception ex)
					{
						pos.name = arr[2];
					}
					pos.setLocation(ld1, ld2);
					pos.zeit=System.currentTimeMillis();
				
					id = DatabaseAdapter.updateGPS(pos);

					// The open dialog is dismissed only on success; on a parse failure it stays
					// open behind the error toast.
					if(curDialog!=null)
					curDialog.dismiss();
					
					if(showMsg)
					{
						final DatabaseAdapter.GPSPos pos1 = pos;
										
					   // The success dialog is posted to mHandler so that it is built on the main
					   // thread after the current dismissal.
					   mHandler.post(new Runnable(){
								    public void run() { 
										  curDialog = UI.showTextDialog(FindMyCarActivity.self.getResources().getText(R.string.dialog_add_gps_pos_success)+" "+pos1.name,butClose,null,null); 
								    } });					
					}
					
				}else UI.toast(R.string.error_text_add_gps_pos);
				
			 }
		} catch (Exception e) 
		{
			// Any exception, including one from the database, shows a toast and resets the result
			// to -1.
			UI.toast("Error:"+e.getMessage());
			id=-1;
		}
		return id;
  }
  
  protected void doDonateDialog()
  {

		// The dialog text depends on whether ads still apply; the first listener buys an item and
		// the second opens the coupon dialog.
		curDialog = UI.showSpendenDialog(FindMyCarPurchaseObserver.showAds(self) ? R.string.dialog_text_donate : R.string.dialog_text_donate_already_done,R.string.dialog_text_donate_button_weiter,new OnActionListener()
		{
			public boolean clicked()
			{
				// editTextValue must hold an integer index: 0, 1 and 2 pick the three smaller
				// items and any other integer picks ITEM_9_99, e.g. 3 gives ITEM_9_99.
				int pos = Integer.parseInt(editTextValue);
				pay.showDialogs=true;
				pay.doBuy(pos==0 ? FindMyCarPurchaseObserver.ITEM_0_99 : pos==1 ? FindMyCarPurchaseObserver.ITEM_2_99 : pos==2 ? FindMyCarPurchaseObserver.ITEM_4_99 : FindMyCarPurchaseObserver.ITEM_9_99 );
				return true;
			}
		},new OnActionListener()
		{
			public boolean clicked()
			{
				
				UI.showTextDialog(R.string.dialog_text_use_coupon,null,R.string.button_gutschein,new OnActionListener()
				{
					public boolean clicked()
					{
					   	 // The HTTP request runs on its own thread because Android does not allow
					   	 // network access on the main thread; the answer is handled back on
					   	 // mHandler.
					   	 Thread t = new Thread() {

						          public void run() 
						          {
								    	//the server answers md5(coupon+"OK") for a valid coupon
						        	  
								    	String id = UI.getUniqueID(self,false);
						        	  
									    System.out.println(id);
									    
								    	// Null input is treated as empty and then trimmed, so the
								    	// request and the hash check below use the same value.
								    	if(editTextValue==null)
								    		editTextValue="";
								    	editTextValue=editTextValue.trim();
								    	final String response =  UI.getHTTPContent("http://coupons.example/app/findmycar/gutschein.php?g="+URLEncoder.encode(editTextValue)+"&id="+URLEncoder.encode(id)+"&did="+URLEncoder.encode(UI.getUniqueID(self,true)));
								   	  
									  			mHandler.post(new Runnable(){
												    public void run() 
												    { 
									    				Log.i("coupon",response+"\n"+UI.getMD5(editTextValue+"O"+"K")); 
												    	// A null response means no connection. A match with
												    	// MD5(coupon+"OK") records a purchase and removes
												    	// the ads, a match with MD5(coupon+"UsedUp") reports
												    	// a used-up coupon, and anything else is reported as
												    	// invalid.
												    	if(response==null)
												    	{
										                   UI.showTextDialog(R.string.dialog_text_error_no_internet_con);											    	}
												    	else if(response!=null && response.compareTo(UI.getMD5(editTextValue+"O"+"K"))==0)
												    	{
												    		//store the coupon as a donation purchase
												    		PurchaseDatabase db = new PurchaseDatabase(self);
												    		// The order id gets the current milliseconds
												    		// appended so each redemption writes its own
												    		// purchased row for the donation product.
												    		db.updatePurchase("123324###sdgahfgsdjf"+System.currentTimeMillis(), "donation_findmycar_099", Consts.PurchaseState.PURCHASED, System.currentTimeMillis(),"");
												    		db.close();
												    		// Runs only after the purchase row is written, so
												    		// showAds reflects the new purchase when the buttons
												    		// are swapped.
												    		removeAds();
												    		UI.showTextDialog(R.string.dialog_text_use_coupon_success);											    		
												    	}
												    	else if(response!=null && response.compareTo(UI.getMD5(editTextValue+"Used"+"Up"))==0)
												    	{
										                   UI.showTextDialog(R.string.dialog_text_use_coupon_invalid_usedup);											    		
												    	}
												    	else
												    	{
											                   UI.showTextDialog(R.string.dialog_text_use_coupon_invalid);											    		
												    	}
												   }
												});		
						          }
						        };
						        t.start();	  
						        return true;
					}
				},true);
				
				return true;
			}
		});
  }
  
  
   /**
    * Static entry point for position updates. It builds the HTML label from the formatted
    * latitude, longitude and height, keeps it in lastTxtUser and posts the label update to the
    * main thread. When updateWerbung is true, it also refreshes the ads on all three pages at most
    * once a minute.
    */
   public static void setNewPos(double lat,double lon, boolean updateWerbung,double height)
   {
	      try {
		          lastTxtUser = "<b>"+UI.activity.res.getString(R.string.my_gps_position)+"</b><br/>"+
		 			  	UI.formatDegrees(lat)+ " / "+UI.formatDegrees(lon) +
		 			  	"<br/>" +UI.activity.res.getString(R.string.compass_nav_titel_word_hight)+": "+ UI.getMeters(height);

				  // The label is looked up on self.main2 inside the runnable; any failure there is
				  // only logged.
				  UI.activity.mHandler.post(new Runnable(){
					    public void run() { 
					    	try
					    	{
							  TextView txt1 = (TextView) self.main2.findViewById(R.id.user);
							  txt1.setText(Html.fromHtml(lastTxtUser));	
					    	}catch(Exception ex)
					    	{
					    		ex.printStackTrace();
					    	}
					    } });
                 
		   	}catch(Exception ex)
		   	{
		   		ex.printStackTrace();
		   	}
		   	
            //if waiting time exceeded => set werbung and reset fields
		  	if(System.currentTimeMillis()-lastAdSet > 1000*60 && updateWerbung) 
		  	{
			  	// 1000*60 = 60000 ms. lastAdSet is set only when the posted runnable runs, so
			  	// calls that arrive before it runs can each post a refresh.
			  	UI.activity.mHandler.post(new Runnable(){
				    public void run() { 
				    	self.onCreateAdInit(self.main1);
				    	self.onCreateAdInit(self.main2);
				    	self.onCreateAdInit(self.help);
				      	lastAdSet=System.currentTimeMillis();
				    } });         	
		  	}
   }

	
	  /**
	   * Serves a fixed set of three pages made from the views inflated in onCreate: 0 is help, 1
	   * is main1, and 2 (and any other position) is main2. Because the adapter returns the view
	   * itself as the page object, isViewFromObject is a plain equality test.
	   */
	  public class ViewPagerAdapter extends PagerAdapter {
		  // Context to access resources and LayoutInflater
		  private final Context context;

		  // ViewPagerAdapter constructor
		  public ViewPagerAdapter(Context context) {
		    this.context = context;
		  }

		  // getCount() method specifies how many pages to create
		  @Override
		  public int getCount() {
		    return 3;
		  }

		  // instantiateItem() method specifies which page to display
		  @Override
		  public Object instantiateItem(View pager, int position) {
		   // Views are reused rather than inflated, so a page must be removed by destroyItem
		   // before its position is instantiated again.
		   View v=main2;
		   if(position==0) 
			   v=help;
		   if(position==1) 
			   v=main1;
		    ((ViewPager)pager).addView(v, 0);
		    return v;
		  }

		  // destroyItem() removes the pages when they are no-longer needed
		  @Override
		  public void destroyItem(View pager, int position, Object view) {
		    ((ViewPager)pager).removeView((View)view);
		  }

		  // isViewFromObject() compares whether this view belongs to the object
		  @Override
		  public boolean isViewFromObject(View view, Object object) {
		    return view.equals(object);
		  }

		  @Override
		  public void finishUpdate(View arg0) {}

		  @Override
		  public void restoreState(Parcelable arg0, ClassLoader arg1) {}

		  /**
		   * Returning null means the pager keeps no adapter state across recreation.
		   */
		  @Override
		  public Parcelable saveState() { return null; }

		  @Override
		  public void startUpdate(View arg0) {}
		}


	/**
	 * The single pending GPS check, replaced at each step of the search and cancelled by butClose,
	 * on a found position, or at the start of the loop step.
	 */
	protected TimerTask curTimerTask;
	//one timer thread for the gps checks, stopped at destroy
	private final Timer timer = new Timer();


	/**
	 * The dialog currently on screen; each step of the flows dismisses it before replacing it.
	 */
	protected Dialog curDialog;


	/**
	 * Called from the first TimerTask when no position exists yet. It cancels that task and
	 * dismisses the first-try dialog, then on the main thread shows the searching dialog and
	 * starts a repeating check. Its "continue without GPS" button stops the polling and, for
	 * supporters only, goes to the title step with continuePicture=true.
	 */
	protected void storeGPSActionSearchLoop()
	{
		//stop current timer task
		this.curTimerTask.cancel();
		
		//stop current dilog
		curDialog.dismiss();
		
		this.mHandler.post(new Runnable(){
		    public void run() { 
		    		FindMyCarActivity.this.curDialog = UI.showTextDialog(R.string.dialog_parking_searchgpspos_loop,FindMyCarActivity.this.butClose,R.string.dialog_parking_searchgpspos_loop_button_continue_without_gps,new OnActionListener()
		    		{
		    			public boolean clicked()
		    			{
		    				//stop current timer task
		    		   		if(FindMyCarActivity.this.curTimerTask!=null)
		    		   			FindMyCarActivity.this.curTimerTask.cancel();
		    				
		    				//open edittext view without last gps lookup = true
		    				if(FindMyCarPurchaseObserver.showAds(self))
		    				{		    					
		    					//only supporter
				    			UI.showTextDialog(R.string.dialog_feature_only_for_supporters);
		    				}
		    				else
		    					FindMyCarActivity.this.showEditText(true);
		    				return true;
		    			}
		    		});
		    		
		    		//create new timer to check gps
		    		FindMyCarActivity.this.curTimerTask = new TimerTask() 
					{
						// Runs on the Timer thread every 500 ms after an initial 500 ms delay;
						// once HelperGPS has a position it cancels itself and opens the title
						// step.
						public void run() 
						{
			    			//when gps is found => open edittext view without last gps lookup = false
							if(HelperGPS.hasGPSPosition())
							{
			    				//stop current timer task
			    		   		FindMyCarActivity.this. curTimerTask.cancel();
								
			    				//open edittext view without last gps lookup = false
								FindMyCarActivity.this.showEditText(false);
							}
						}};
				        
				        //check the gps position every half second
				        FindMyCarActivity.this.timer.scheduleAtFixedRate(FindMyCarActivity.this.curTimerTask,500,500);
		    } });
	}
	
	

 
	/**
	 * Entry point of the remember flow, used by the main button and by express park. After the
	 * first-try dialog it runs one check 2000 ms later: with a position it goes straight to the
	 * title step, and without one it hands over to storeGPSActionSearchLoop.
	 */
	protected void storeGPSActionSearch()
	{
		//check once after 2 seconds if a gps position exists
		curDialog = UI.showTextDialog(R.string.dialog_parking_searchgpspos_first_try,butClose,-1,null);
		//one time run
		this.curTimerTask = new TimerTask() 
		{
			public void run() 
			{
				if(!HelperGPS.hasGPSPosition())
				{
			    	//no position yet => keep searching
					storeGPSActionSearchLoop();
				}
				else
				{
	    			//when gps is found => open edittext view without last gps lookup = false
	    			//stop current timer task
	    		   	FindMyCarActivity.this. curTimerTask.cancel();
	    		   	
	    			//open edittext view without last gps lookup = false
	    			showEditText(false);
				}
			}};
	        
	        // One-shot schedule on the shared timer; this throws if onDestroy has already
	        // cancelled the timer.
	        this.timer.schedule(this.curTimerTask,2000);		
	}


	/**
	 * Dismisses the search dialog and, on the main thread, asks for a title. An empty title
	 * overwrites the default parking entry and is shown as "Default". A name that already exists
	 * shows a toast and returns false, so the user can try again. Otherwise addGPS creates a new
	 * entry. With continuePicture the action list opens with the new id under "foto"; without it a
	 * possible interstitial ad plays before the success message.
	 */
	public void showEditText(final boolean continuePicture)
	{
		curDialog.dismiss();
		this.mHandler.post(new Runnable(){
		    public void run() { 

		    	//ask for a new title
		    	OnActionListener action = new OnActionListener()
		    	{
		    		public boolean clicked()
		    		{
			    		
		    			//check if the title already exists => error => retry
		    			long id=-1;
		    			boolean hasoverwritten=false;
		    			if(editTextValue==null || editTextValue.trim().length()<=0)
		    			{
		    				id = DatabaseAdapter.overwriteDefaultParkingPosition();
		    				editTextValue="Default";
		    				hasoverwritten=true;
		    			}
		    			else
		    				if(DatabaseAdapter.gpsNameExists(editTextValue))
		    				{
		    					UI.toast(R.string.error_input_title_already_exists);
		    					return false;
		    				}
		    			
		    			if(!hasoverwritten)
		    			{
			    			//add it into db and get parking position id
			    			id = DatabaseAdapter.addGPS(editTextValue);
		    			}
			    		

		    			//close dialog
		    			FindMyCarActivity.this.curDialog.dismiss();
		    			
			    			//move to picture input
			    		if(continuePicture)
			    		{
			    			   	 Intent intent = new Intent(self, ActionListActivity.class);
			    			   	 intent.putExtra("foto",id);
			    			   	 self.startActivity(intent);
			    			    UI.overridePendingTransition(self, R.anim.infromright, R.anim.outtoleft, true);		    				
			    		}
			    		else
			    		{
			    			progressBar.showExternalThread();
			    			//maybe show ad				    	
				    	    UI.showInterstitialAd(self,new Runnable()
				    	    {
				    	    	public void run()
				    	    	{
								    //show success parking message
								    FindMyCarActivity.this.curDialog = UI.showTextDialog(FindMyCarActivity.self.getResources().getText(R.string.dialog_parking_success)+" "+editTextValue,FindMyCarActivity.this.butClose,null,null);
								    
								    self.progressBar.dismissExternalThread();
				    	    	}
				    	    }
				    	    );
			    		}
			    		
		    			// Returns true only when no picture step follows.
		    			return !continuePicture;
		    		}
		    	};
		    
			    	// With fast park no dialog is shown and the action runs at once on the current
			    	// editTextValue; when that is null or blank, the default parking entry is
			    	// overwritten.
			    	if(FindMyCarActivity.doFastPark)
			    	{
			    		FindMyCarActivity.doFastPark=false;
			    		action.clicked();
			    	}else
			    	{
		    		//ask for a new title
			    	 	FindMyCarActivity.this.curDialog = UI.showTextDialog2(FindMyCarActivity.this.getResources().getString(R.string.dialog_parking_input_title),
			    			 FindMyCarActivity.this.butClose,
			    			 FindMyCarActivity.this.getResources().getString(R.string.dialog_parking_input_title_button_weiter),action,
			    		FindMyCarActivity.this.
				    		 getResources().getString(R.string.dialog_parking_input_title_button_chooseexisting),
				    		 new OnActionListener()
				    		{
					    		// Lets the user pick a stored entry to overwrite instead of typing
					    		// a title. An empty database shows a toast and returns false;
					    		// otherwise the title dialog is closed and replaced by the list.
					    		public boolean clicked() 
					    		{
					    			//show a list dialog => let user choose stored entry => make out db elements list
						    		 final ArrayList<DatabaseAdapter.GPSPos> data = DatabaseAdapter.getGPSArray();
				    				  if(data!=null && data.size()>0)
				    				  {
				    					  

				    					  	// Names are copied in the same order as data, so a
				    					  	// list position indexes data directly.
				    					  	String[] itemsSelect = new String[data.size()];
										  for(int i=0;i<data.size();i++)
										  {
											  itemsSelect[i]=data.get(i).name;
										  }
										  
										  	//stop old dialog
						    					if(FindMyCarActivity.this.curDialog!=null)
						    						FindMyCarActivity.this.curDialog.dismiss();
						    					FindMyCarActivity.this.curDialog=null;
					    			
				    					  	FindMyCarActivity.this.curDialog = UI.showListeDialog(R.string.dialog_parking_overwriteexisting_text,itemsSelect,new OnItemClickListener()
												{
												// Moves the chosen entry to the latest GPS position,
												// saves it, and then shows the success message after
												// a possible interstitial ad.
												public void onItemClick(AdapterView<?> arg0, View arg1,
														int position, long arg3) {
														
													  	//stop old dialog
						    					if(FindMyCarActivity.this.curDialog!=null)
						    						FindMyCarActivity.this.curDialog.dismiss();
						    					FindMyCarActivity.this.curDialog=null;
						    					
													        //get selected db element
															DatabaseAdapter.GPSPos gps = data.get(position);
															
															//get positione current => overwrite the db element position
															gps.setToLastFix();
													        
													        //update db
													        DatabaseAdapter.updateGPS(gps);
													        
													        //show to the user, that the new position was stored successfuly
												    	    UI.showInterstitialAd(self,new Runnable()
												    	    {
												    	    	public void run()
												    	    	{
																    //show success parking message
																    FindMyCarActivity.this.curDialog = UI.showTextDialog(FindMyCarActivity.self.getResources().getText(R.string.dialog_parking_success)+" "+gps.name,FindMyCarActivity.this.butClose,null,null);
																    
																    // Closes the progress indicator from the
																    // external-thread side once the success message is
																    // up.
																    self.progressBar.dismissExternalThread();
												    	    	}
												    	    }
												    	    );
													        
												}

												},null);
				    				  }else
				    				  {
									    UI.toast(R.string.dialog_parking_overwriteexisting_no_records);
				    					return false;
				    				  }
					    				
					    			
									return true;
					    		}
				    		 }
				    		 
			    			 ,true,"",
				    		FindMyCarActivity.this.
				    		 getResources().getString(R.string.dialog_parking_input_title_button_chooseexisting_overwrite_text));
			    	}
		} });
	}
	


	/**
	 * Sets the map screen's destination from a stored entry; an unknown id leaves the previous
	 * destination in place.
	 */
	public static void setCarPos(long carID)
	{
		DatabaseAdapter.GPSPos pos = DatabaseAdapter.getGPS(carID);
		if(pos!=null)
		{
			FindMyCarMapActivity.dstGeoPoint=new GeoPoint(pos.latitude,pos.longitude);
		}
	}
	

    @Override
    protected void onStop() 
    {
    	System.out.println("onStop");
      super.onStop();
      // The purchase observer follows the activity's start/stop and destroy lifecycle.
      pay.onStop();
    }
    
    @Override
    protected void onPause() 
    {
      super.onPause();

  	  // Cleared here so that the flag is true only while the activity is in the foreground.
  	  active=false;
    }
    
    @Override
    protected void onDestroy() 
    {
      super.onDestroy();
      pay.onDestroy();
      // Ends the timer thread; nothing can be scheduled on this instance's timer afterwards.
      timer.cancel();
    }    
    @Override
    protected void onStart() 
    {
      super.onStart();
      pay.onStart();
    }
	
}
