/*
 * Runs once under Robolectric's native graphics: start() brings the activity to visible, prints
 * the first page's texts through printTexts, then draws the decor view into a bitmap.
 */
package com.zalvodor.android.findmycar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs FindMyCarActivity as the launcher does, prints the texts of the page shown and
 * writes target/screenshot.png. Not part of the test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// The visible() step attaches and lays out the window, so the decor view has a size before
		// it is drawn.
		FindMyCarActivity activity = Robolectric.buildActivity(FindMyCarActivity.class).create().start().resume().visible().get();
		printTexts(activity.main1);
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out width and height; NATIVE graphics mode makes
		// the draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screenshot.png");
	}

	/**
	 * Walks the view tree depth first and prints only text views that are shown.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown())
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
