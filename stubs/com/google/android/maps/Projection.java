package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for the maps library: a simple equirectangular projection around the map's centre,
 * 256 pixels for the whole world at zoom 0, doubling with each zoom level.
 */
public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		double pixelsPerE6 = 256 * Math.pow(2, mapView.zoom) / 360e6;
		GeoPoint c = mapView.center != null ? mapView.center : new GeoPoint(0, 0);
		out.x = (int) Math.round(mapView.getWidth() / 2 + (in.getLongitudeE6() - c.getLongitudeE6()) * pixelsPerE6);
		out.y = (int) Math.round(mapView.getHeight() / 2 - (in.getLatitudeE6() - c.getLatitudeE6()) * pixelsPerE6);
		return out;
	}
}
