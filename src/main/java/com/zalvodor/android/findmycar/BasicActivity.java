package com.zalvodor.android.findmycar;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

/**
 * Base of the app's screens: UI.onResume gives the screen in front its own handler and progress
 * bar, so that UI's dialogs and toasts go to it.
 */
public class BasicActivity extends Activity {

	public Resources res;
	public volatile SaveHandler mHandler = null;
	public SaveProgressBar progressBar;

	public void onCreateAdInit(View page) {
		UI.addAdView(this, page);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UI.onResume(this);
		HelperGPS.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		UI.onPause();
		HelperGPS.pause();
	}
}
