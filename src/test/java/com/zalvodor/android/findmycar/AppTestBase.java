/*
 * Base of the app's Robolectric tests. resetApp clears the static state that the app keeps between
 * runs, and the helpers start screens, idle the main looper, deliver GPS fixes, simulate a
 * purchase, write settings and store places. They also find the app's dialog in front and type
 * into it, press its buttons or pick list entries, as a user would.
 */
package com.zalvodor.android.findmycar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvodor.android.findmycar.pay.Consts;
import com.zalvodor.android.findmycar.pay.ResponseHandler;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the app as its launcher does, and drives its dialogs as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

	protected Context app;

	@Before
	public void resetApp() {
		app = RuntimeEnvironment.getApplication();
		// the app keeps its state in statics, which outlive one test
		UI.activity = null;
		HelperGPS.lastGeoPoint = null;
		HelperGPS.lastGeoPointTime = 0;
		HelperGPS.locUpdater = null;
		FindMyCarActivity.lastUsedUri = null;
		FindMyCarMapActivity.active = false;
		// The GPS provider is enabled so that simulated fixes reach the app.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Registers file-system stats for the app's external folder, so that space queries on that
		// path get numbers instead of nothing.
		ShadowStatFs.registerStats(DatabaseAdapter.getExternalFolder(), 100000, 100000, 100000);
	}

	protected FindMyCarActivity startApp() {
		return startApp(new Intent(Intent.ACTION_MAIN));
	}

	protected FindMyCarActivity startApp(Intent intent) {
		return start(FindMyCarActivity.class, intent);
	}

	protected <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup runs the activity through create, start and resume, and idle then runs what those
		// steps posted.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	/** Starts the screen that the app asked for last. */
	protected <T extends Activity> T startNext(Class<T> screen) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Fails unless the last requested screen is the expected class.
		assertTrue("started: " + intent, intent != null && intent.getComponent().getClassName().equals(screen.getName()));
		return start(screen, intent);
	}

	protected Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the app's own threads and timers, running what they post. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls for up to 15 seconds every 50 ms. Each round idles the main looper, so work posted
		// from the app's timer threads runs before the check.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	protected void waitForDialog(final int text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dialogText().startsWith(app.getString(text));
			}
		});
	}

	protected void fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// The fixed altitude of 200 is what the refresh test expects to find stored.
		location.setAltitude(200);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		// past the app's refresh interval since the last fix
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		// Set after the clock moved, so the fix counts as fresh at the new time.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	/** A purchase as the billing service delivers it. */
	protected void buy() {
		// Goes through ResponseHandler, so the purchase is recorded in PurchaseDatabase and posted
		// to any registered observer.
		ResponseHandler.purchaseResponse(app, Consts.PurchaseState.PURCHASED, "donation_findmycar_099", "order1", System.currentTimeMillis(), null);
		idle();
	}

	protected void setting(String key, Object value) {
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		// The value is stored with the type the app reads: a boolean for "choosemap", a string for
		// "fastfind".
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else
			editor.putString(key, (String) value);
		editor.commit();
	}

	/** The app's dialog in front (not the progress bar). */
	protected Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.text) != null)
				return shown.get(i);
		return null;
	}

	protected String dialogText() {
		Dialog dialog = dialog();
		// An empty string when no such dialog is showing, so comparisons fail instead of throwing.
		return dialog == null ? "" : ((TextView) dialog.findViewById(R.id.text)).getText().toString();
	}

	/** Types into the shown dialog's field and presses one of its buttons. */
	protected void press(int button, String typed) {
		if (typed != null)
			((EditText) dialog().findViewById(R.id.edit)).setText(typed);
		dialog().findViewById(button).performClick();
		idle();
	}

	/** Picks an entry of the shown list dialog. */
	protected void choose(String option) {
		ListView list = (ListView) dialog().findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).equals(option)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		throw new AssertionError("no option " + option);
	}

	protected void choose(int option) {
		choose(app.getString(option));
	}

	protected DatabaseAdapter.GPSPos place(String name) {
		for (DatabaseAdapter.GPSPos pos : DatabaseAdapter.getGPSArray())
			if (pos.name.equals(name))
				return pos;
		return null;
	}

	protected DatabaseAdapter.GPSPos store(String name, double lat, double lon, long time) {
		DatabaseAdapter.GPSPos pos = new DatabaseAdapter.GPSPos();
		// The time doubles as the id, so tests can address a place by either.
		pos.id = time;
		pos.name = name;
		// Takes degrees, while the tests read latitude back in millionths of a degree, as 48100000
		// for 48.1.
		pos.setLocation(lat, lon);
		pos.zeit = time;
		DatabaseAdapter.updateGPS(pos);
		return pos;
	}
}
