package com.zalvodor.android.findmycar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * One part of the way to the car: mode 1 draws the bitmap at from, mode 2 a line from from to to
 * in the colour, mode 3 the bitmap at to.
 */
public class MyOverLay extends Overlay {

	GeoPoint from, to;
	int mode;
	private Bitmap bitmap;
	private int color;

	public MyOverLay(GeoPoint from, GeoPoint to, int mode, Bitmap bitmap) {
		this.from = from;
		this.to = to;
		this.mode = mode;
		this.bitmap = bitmap;
	}

	public MyOverLay(GeoPoint from, GeoPoint to, int mode, int color) {
		this.from = from;
		this.to = to;
		this.mode = mode;
		this.color = color;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point p1 = mapView.getProjection().toPixels(from, null);
		Point p2 = mapView.getProjection().toPixels(to, null);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		if (mode == 2) {
			paint.setColor(color);
			paint.setStrokeWidth(5);
			canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
		} else {
			// the icon is centred on its point
			Point p = mode == 1 ? p1 : p2;
			canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2, p.y - bitmap.getHeight() / 2, paint);
		}
	}
}
