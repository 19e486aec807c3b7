/*
 * Shows a Google map with a destination marker and the user's live position. onResume resumes GPS,
 * stores this instance in the static self and sets active, then centres on the static dstGeoPoint
 * and adds a location overlay and a stop marker. While active is true, HelperGPS.gotGPSPoint posts
 * drawOverlay calls that redraw a start marker, a connecting line and the stop marker. onPause
 * clears active and stops GPS and overlay updates, so self is only used for redraws between
 * onResume and onPause.
 */
package com.zalvodor.android.findmycar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.google.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;

public class FindMyCarMapActivity extends MapActivity{
    /**
     * Public and static, and read by onResume and drawOverlay, so it must hold a point before the
     * map resumes.
     */
    public static GeoPoint dstGeoPoint = null;
	/**
	 * Set in onResume; HelperGPS calls drawOverlay on it while active is true.
	 */
	public static FindMyCarMapActivity self;
	public AdView adView;
	private MapController myMapController;
	
	public Resources res;
    public volatile SaveHandler mHandler = null;
	static long lastAdSet = 0;
	
	public void onCreateAdInit(View page) {
    	 UI.addAdView(this,page);
    }
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        onCreateAdInit(null);
    }
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	/**
	 * True only between onResume and onPause; it gates the redraws that HelperGPS posts.
	 */
	public static boolean active = false;
	
	MyLocationOverlay myLocationOverlay ;
	
	/**
	 * Uses the library's own location drawing, and once that has thrown, switches for good to a
	 * hand-drawn accuracy circle and position icon for this overlay instance.
	 */
	public class FixedMyLocationOverlay extends MyLocationOverlay{
		 private Paint accuracyPaint;
		    private Point center;
		    private Point left;
		    private Drawable drawable;
		    private int width;
		    private int height;
		    
		    private boolean bugged = false;
		    
		    public FixedMyLocationOverlay(Context context, MapView mapView) {
		        super(context, mapView);
		    }
		    @Override
		    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation,long when) {
		    	
		    	
		    	if(!bugged){
		    		try {
		    			super.drawMyLocation(canvas, mapView, lastFix, myLocation,when);
		    		}catch(Exception e){
		    			bugged = true;
		    		}
		    	}
		 
		        if(bugged){
			    	// The paint, icon and points are created on the first fallback draw and reused
			    	// after that.
			    	if (drawable == null) {
			            
			            accuracyPaint = new Paint();
			            accuracyPaint.setAntiAlias(true);
			            accuracyPaint.setStrokeWidth(2.0f);
			 
			            drawable = mapView.getContext().getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
			            width = drawable.getIntrinsicWidth();
			            height = drawable.getIntrinsicHeight();
			 
			            center = new Point();
			            left = new Point();
			            
			        }
			 
			        Projection projection = mapView.getProjection();
			        double latitude = lastFix.getLatitude();
			        double longitude = lastFix.getLongitude();
			        float accuracy = lastFix.getAccuracy();
			        
			        float[] result = new float[1];
			        
			        // Metres per degree of longitude at this latitude, so accuracy divided by it
			        // gives the radius in degrees. For example, near the equator a degree is about
			        // 111 km, so 50 m accuracy is about 0.00045 degrees, or about 450 in the
			        // GeoPoint units scaled by 1e6.
			        Location.distanceBetween(latitude, longitude, latitude, longitude + 1, result);
			        float longitudeLineDistance = result[0];
			 
			        GeoPoint leftGeo = new GeoPoint((int)(latitude*1e6), (int)((longitude-accuracy/longitudeLineDistance)*1e6));
			        projection.toPixels(leftGeo, left);
			        projection.toPixels(myLocation, center);
			        // The radius is the pixel gap between the centre and a point one accuracy
			        // radius to the west.
			        int radius = center.x - left.x;
			 
			        // An opaque outline is drawn first, then the same circle filled with low alpha
			        // (0x18), then the icon centred on the position.
			        accuracyPaint.setColor(0xff6666ff);
			        accuracyPaint.setStyle(Paint.Style.STROKE);
			        canvas.drawCircle(center.x, center.y, radius, accuracyPaint);
			 
			        accuracyPaint.setColor(0x186666ff);
			        accuracyPaint.setStyle(Paint.Style.FILL);
			        canvas.drawCircle(center.x, center.y, radius, accuracyPaint);
			 
			        drawable.setBounds(center.x - width / 2, center.y - height / 2, center.x + width / 2, center.y + height / 2);
			        drawable.draw(canvas);
		        }
		        
		    	
		    }
	}

	
	@Override
	protected void onResume() {
    	super.onResume();
    	HelperGPS.resume();
    	
    	// lastAdSet is static, so ads reload at most once per 30 s across instances; it is only
    	// updated when the posted runnable runs.
    	if(System.currentTimeMillis()-lastAdSet>30*1000){
    	 
            //lade werbung später
            UI.activity.mHandler.post(new Runnable() {
                   public void run() {
                           onCreateAdInit(null);
                           
                           lastAdSet = System.currentTimeMillis();
                   }
            });
    	}
    	self = this;
    	active = true;
    	// A failure during setup is shown as a toast and the activity stays open; the overlay may
    	// then be missing, which onPause allows for.
    	try{
    		FindMyCarActivity.setCarPos(this.getIntent().getLongExtra("id", 0));
    	
	    	MapView mapView = (MapView) findViewById(R.id.myMapView1);
	    	
	    	
	    	
	    	// Posts a redraw with the last recorded fix, which runs on the handler after this
	    	// method returns.
	    	if(HelperGPS.lastGeoPoint!=null)
	    		HelperGPS.gotGPSPoint(HelperGPS.lastGeoPoint);
	        
	        mapView.getController().animateTo(dstGeoPoint);
	        mapView.getController().setZoom(20);
	        
	        mapView.setBuiltInZoomControls(true);
	        mapView.setKeepScreenOn(true);
	        
	        // Cleared first so that repeated resumes do not stack overlays.
	        mapView.getOverlays().clear();
	        
	        myLocationOverlay = new FixedMyLocationOverlay(this,mapView);
		    mapView.getOverlays().add(myLocationOverlay);  
		    
	        
	        // onPause turns compass and location updates off again.
	        myLocationOverlay.enableCompass();
	        myLocationOverlay.enableMyLocation();
	        mapView.getOverlays().add(new MyOverLay(dstGeoPoint,dstGeoPoint,3,BitmapFactory.decodeResource(getResources(), R.drawable.icn_stop)));
    	}catch(Exception e){
    		e.printStackTrace();
    		Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    	}
        
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rueck = false;
        // Only the first back event is handled: the activity finishes with a slide-out animation,
        // and returning true consumes the key. Other keys get the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)&& (event.getRepeatCount() == 0)) {
        		finish();
    			UI.overridePendingTransition(this,
						R.anim.infromleft, R.anim.outtoright,false);
    			rueck = true;
        }
        else
        	rueck = super.onKeyDown(keyCode, event);
        return rueck;
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		UI.onPause();
		HelperGPS.pause();
		active = false;
		// Compass and location updates are only needed while the map is visible. The overlay is
		// missing when onResume failed before creating it.
		if(myLocationOverlay!=null){
			myLocationOverlay.disableCompass();
			myLocationOverlay.disableMyLocation();
		}
	}
	
	/**
	 * Reached through HelperGPS.gotGPSPoint on the handler. It rebuilds all overlays: a start
	 * marker at the user, a blue line from the user to the destination, and the stop marker.
	 */
	public void drawOverlay(GeoPoint user){
		MapView mapView = (MapView) findViewById(R.id.myMapView1);
		
			mapView.getOverlays().clear();
	        mapView.getOverlays().add(new MyOverLay(user,user,1,BitmapFactory.decodeResource(getResources(), R.drawable.icn_start)));
	        mapView.getOverlays().add(new MyOverLay(user,dstGeoPoint,2,Color.BLUE));   
	        mapView.getOverlays().add(new MyOverLay(dstGeoPoint,dstGeoPoint,3,BitmapFactory.decodeResource(getResources(), R.drawable.icn_stop)));
		
	}
}
