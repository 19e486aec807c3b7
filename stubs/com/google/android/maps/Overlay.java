package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Stand-in for the maps library: something drawn on top of the map.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
