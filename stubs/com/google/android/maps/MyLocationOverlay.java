/*
 * Keeps the latest GPS fix and draws it only between enableMyLocation and disableMyLocation.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Stand-in for the maps library: while location is on, it follows the GPS fixes and draws the
 * last one through drawMyLocation.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {

	private final MapView mapView;
	private final LocationManager locationManager;
	private Location lastFix;
	private boolean myLocation;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Returns true without reading any compass, unlike the library, which registers for
	 * orientation updates.
	 */
	public boolean enableCompass() {
		return true;
	}

	public void disableCompass() {
	}

	public boolean enableMyLocation() {
		myLocation = true;
		lastFix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		return true;
	}

	public void disableMyLocation() {
		myLocation = false;
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		lastFix = location;
		mapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (myLocation && lastFix != null)
			drawMyLocation(canvas, mapView, lastFix, new GeoPoint((int) (lastFix.getLatitude() * 1E6),
					(int) (lastFix.getLongitude() * 1E6)), lastFix.getTime());
	}

	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		Point p = mapView.getProjection().toPixels(myLocation, null);
		Paint paint = new Paint();
		paint.setColor(0xFF3070F0);
		canvas.drawCircle(p.x, p.y, 8, paint);
	}
}
