package com.zalvodor.android.findmycar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows a display-sized window of a bitmap that the user pans by dragging.
 */
public class ImageScrollView extends View {
	
	// the master images
	private static Bitmap bmLargeImage; 

	// display rectangle
	private static Rect displayRect = null;
	// scroll rectangle
	private Rect scrollRect = null;

	// the scroll position variables
	private int scrollRectX = 0;
	private int scrollRectY = 0;
	// scroll by variables
	private float scrollByX = 0;
	private float scrollByY = 0;
	// start position variables
	private float startX = 0; 
	private float startY = 0;

	private static int displayWidth = 0;
	private static int displayHeight = 0;
	 
	public ImageScrollView(Context context, Bitmap img) {
		super(context);

		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		displayWidth = display.getWidth();
		displayHeight = display.getHeight();

		// display rectangle used to display bitmap using drawBitmap()
		displayRect = new Rect(0, 0, displayWidth, displayHeight);
		// scroll rectangle is a rectangular subset of large image
		scrollRect = new Rect(0, 0, displayWidth, displayHeight);

		bmLargeImage = img;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN: // first finger down only
			startX = event.getRawX();
			startY = event.getRawY();
			break;

		case MotionEvent.ACTION_MOVE:
			// update scroll by variables
			float currentX = event.getRawX();
			float currentY = event.getRawY();

			// Offset from the previous event, not from the touch start, because the start is moved
			// on every move event. Offsets add up until the next draw uses them.
			scrollByX += currentX - startX;
			scrollByY += currentY - startY;

			// update start variables for continued dragging
			startX = currentX;
			startY = currentY;

			// to redraw
			invalidate();
			break;
		}

		// Consuming ACTION_DOWN is needed to keep receiving the move events.
		return true;
	}

	/** Called to display image */
	@Override
	protected void onDraw(Canvas canvas) {

		if (bmLargeImage != null) {

			// Subtracting makes the image follow the finger: dragging right moves the window left.
			int tempX = scrollRectX - (int) scrollByX;
			int tempY = scrollRectY - (int) scrollByY;

			// don't scroll beyond the left edge
			if (tempX < 0) {
				tempX = 0;
				// don't scroll beyond the right edge
			} else if (tempX > bmLargeImage.getWidth() - displayWidth) {
				tempX = bmLargeImage.getWidth() - displayWidth;
			}

			// don't scroll beyond the top edge
			if (tempY < 0) {
				tempY = 0;
				// don't scroll beyond the bottom edge
			} else if (tempY > bmLargeImage.getHeight() - displayHeight) {
				tempY = bmLargeImage.getHeight() - displayHeight;
			}

			scrollRect.set(tempX, tempY, tempX + displayWidth, tempY + displayHeight);

			Paint paint = new Paint();
			// draw the scrolled bitmap
			canvas.drawBitmap(bmLargeImage, scrollRect, displayRect, paint);

			// update scroll position variables
			scrollRectX = tempX;
			scrollRectY = tempY;
			scrollByX = 0;
			scrollByY = 0;
		}
	}    

}
