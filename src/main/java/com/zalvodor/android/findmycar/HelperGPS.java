/*
 * Tracks the device position for the app through one LocationListener instance that init creates.
 * Each fix is kept as the last known location and passed to FindMyCarActivity.setNewPos. It is
 * also turned into a GeoPoint in micro-degrees and stored with its time in static fields. While
 * the map is active, a redraw is posted to the UI handler. pause and resume remove and re-register
 * the listener, using running to avoid registering twice, and init must run before the other
 * static calls.
 */
package com.zalvodor.android.findmycar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.maps.GeoPoint;

public class HelperGPS  implements LocationListener{
	/**
	 * Created by init; the static helpers skip it while it is null.
	 */
	private static HelperGPS inst = null;
	public static LocUpdater locUpdater = null;
	
	/**
	 * In milliseconds; the "gpsrefresh" setting is in seconds, so its default 15 becomes 15000.
	 */
	public static int UPDATE_INTERVAL_MS = 5 * 1000;

	/**
	 * True while inst is registered for updates. resume only registers when it is false.
	 */
	static boolean running = false;

	//"bridge"
	public static long lastGeoPointTime = 0;
	/**
	 * Written by gotGPSPoint together with its time; the map activity replays it on resume.
	 */
	public static GeoPoint lastGeoPoint = null;
	
	/**
	 * Returns the last fix received, or null if there is no instance or no fix yet.
	 */
	public static Location getLocation(){
		Location ret = null;
		if(inst!=null){
			if(inst.provider!=null && inst.locationManager!=null &&
				inst.lastKnownLocation!=null){
				if(inst.provider.compareTo(LocationManager.NETWORK_PROVIDER)==0){

					if(inst.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
						inst.locationManager.requestLocationUpdates(inst.provider, UPDATE_INTERVAL_MS, 0, inst);
				}
				ret = inst.lastKnownLocation;
			}
		}
		return ret;
	}

	/**
	 * Distance in metres from the last known fix to the given point, or 0 when there is no fix.
	 * The longitude comes first in the arguments.
	 */
	public static float calcDistanceToCur(double lo, double lat){

		Location loc = getLocation();

		float ret = 0;
		Location loc2 = new Location(LocationManager.GPS_PROVIDER);
		Log.i("GPS","loc:"+loc+";"+loc2);
		if(loc!=null){
			loc2.setLatitude(lat);
			loc2.setLongitude(lo);

			ret = loc.distanceTo(loc2);

		}
		return ret;
	}

	/**
	 * settings is assigned before the constructor, which reads the refresh interval from it. If
	 * GPS is off, a dialog posted to the UI handler offers to open the location settings.
	 */
	public static void init(Context ctx){
		settings = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()); 
	    inst = new HelperGPS(ctx);
	    if(!inst.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
	    	UI.activity.mHandler.post(new Runnable(){
        		public void run(){
        			UI.showTextDialog(R.string.dialog_text_no_gps_active, null, R.string.button_activate_gps_now, new UI.OnActionListener(){
						public boolean clicked() {
							Intent gpsOptionsIntent = new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								gpsOptionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								UI.activity.startActivity(gpsOptionsIntent);
						     UI.toast(R.string.error_enable_gps);
							return true;
						}
        			});
        			}
	    		});
		}
	}

	public HelperGPS(Context ctx){
		try{
			//ok, wir starten das ganze neu, um evtl. aktionen durchführen zu können
			 UPDATE_INTERVAL_MS = settings.getInt("gpsrefresh", 15) * 1000;
			 
			 locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
				
		
		
				provider = LocationManager.GPS_PROVIDER;	
				Criteria crit = new Criteria();
				crit.setAccuracy(Criteria.ACCURACY_FINE);
				
				// The cached fix is looked up three ways: the best enabled provider with fine
				// accuracy, then with any accuracy, then the GPS provider directly. Each lookup is
				// wrapped so that one that throws just leaves the fix null.
				String prov = locationManager.getBestProvider(crit, true);
				
				try{
					lastKnownLocation  = locationManager.getLastKnownLocation(prov);
				}catch(Exception e1){
					
				}
		        if(lastKnownLocation==null){
					try{
						//try without accuracy requirement
						crit.setAccuracy(Criteria.NO_REQUIREMENT);
						prov = locationManager.getBestProvider(crit, true);
						
						lastKnownLocation  = locationManager.getLastKnownLocation(prov);
					}catch(Exception e1){
						
					}
		        }
		        
		        try{
		        	//DIREKT GPS nutzen
			        if(lastKnownLocation==null)
			        	lastKnownLocation  = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		        
		        }catch(Exception e1){
					
				}
		        Log.i("GPS","lastKnownLocation:"+lastKnownLocation);
		        // The cached fix goes through onLocationChanged before updateWerbung becomes true,
		        // so this first call passes false to setNewPos and later live fixes pass true.
		        if(lastKnownLocation!=null){
		        	//wir teilen bei bedarf direkt mit,dass sich die position geändert hat.
		        	onLocationChanged(lastKnownLocation);
		        }	
		        

		        
				updateWerbung = true; //Wir updaten die WErbung, wenns mal was gibt
				// Live updates come from the provider set to GPS above, at the configured interval
				// and with no minimum distance.
				locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0, this);
				running = true;
		}catch(Exception e){

			e.printStackTrace();
		}
	}
	
	public static SharedPreferences settings = null;

	
	String provider = LocationManager.GPS_PROVIDER;	
	boolean updateWerbung  = false;

	LocationManager locationManager;
	Location lastKnownLocation;
	
	  public static boolean hasGPSPosition(){
		  Log.i("GPS","hasGPSPosition:"+lastGeoPoint+":"+lastGeoPointTime);

		  // A fix counts only if it is younger than two minutes (120000 ms). For example, a point
		  // recorded 90 s ago passes, and one from 3 minutes ago does not.
		  return lastGeoPoint!=null && System.currentTimeMillis()-lastGeoPointTime<2*60*1000;
	  }
	
	  //die GPS Änderungen
	  @Override
	  public void onLocationChanged(Location location) {
   		lastKnownLocation = location;
   		Log.i("GPS","new loc:"+location);
  		FindMyCarActivity.setNewPos(location.getLatitude(), location.getLongitude(),updateWerbung,location.getAltitude());
  		// Degrees are scaled by 1e6 and cut to int, the unit GeoPoint uses.
  		GeoPoint myPoint = new GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6));
  		gotGPSPoint(myPoint);
  		
  		// A failing LocUpdater is caught so it cannot stop location handling.
  		try{
  			if(locUpdater!=null)
  				locUpdater.updated();
  		}catch(Exception e){
  			e.printStackTrace();
  		}

	  }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}
	//Gps ist nicht verfügbar
	@Override
	public void onProviderDisabled(String provider) {
	}
	
	
	/**
	 * Clearing running lets the next resume register again.
	 */
	public static void pause(){
		 running = false;
		try{
			if(inst!=null && inst.locationManager!=null){
				running = false;
				inst.locationManager.removeUpdates(inst);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void resume(){
		try{
			// The interval is read again so a changed setting takes effect on resume.
			UPDATE_INTERVAL_MS = settings.getInt("gpsrefresh", 15) * 1000;
			
			if(inst!=null && inst.locationManager!=null && !running){
				if(inst.provider.compareTo(LocationManager.NETWORK_PROVIDER)==0){

					if(inst.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
						inst.locationManager.requestLocationUpdates(inst.provider, UPDATE_INTERVAL_MS, 0, inst);
				}
				running = true;
				inst.locationManager.requestLocationUpdates(inst.provider, UPDATE_INTERVAL_MS, 0, inst);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void gotGPSPoint(final GeoPoint loc){
		lastGeoPoint = loc;
		lastGeoPointTime = System.currentTimeMillis();
		// active is checked again inside the runnable because the map may pause between the post
		// and the run. Errors become a toast and dismiss the progress bar.
		if(FindMyCarMapActivity.active){
			UI.activity.mHandler.post(new Runnable(){
        		public void run(){
        			try{
        				if(FindMyCarMapActivity.active)
        					FindMyCarMapActivity.self.drawOverlay(loc);
        			}catch(Exception e){
        				e.printStackTrace();
        				UI.toast("Error: "+e.getLocalizedMessage());
        				UI.activity.progressBar.dismissExternalThread();
        				
        			}
        			}
	    		});
		}
	}

	/**
	 * Optional callback held in locUpdater and called after every handled fix.
	 */
	public interface LocUpdater{
		public void updated();
	}

	
}
