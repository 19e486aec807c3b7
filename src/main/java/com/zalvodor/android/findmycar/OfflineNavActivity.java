/*
 * Offline compass for a stored place. It shows the place's coordinates and, when HelperGPS has a
 * fix, the current coordinates, altitude, speed and distance, and it turns the compass icon toward
 * the place. updated is the single redraw; it runs on resume, on each fix through
 * HelperGPS.locUpdater and on each new heading from the accelerometer and magnetometer.
 */
package com.zalvodor.android.findmycar;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * The offline compass: distance and direction to a stored place from the current fix, the
 * compass icon turned toward the place.
 */
public class OfflineNavActivity extends BasicActivity implements SensorEventListener, HelperGPS.LocUpdater {

	/**
	 * Read once in onCreate from the "id" extra (0 if missing). updated dereferences it without a
	 * null check.
	 */
	private DatabaseAdapter.GPSPos pos;
	private TextView text;
	private ImageView compass;
	private SensorManager sensorManager;
	/**
	 * Latest raw readings of each sensor; a heading is computed only once both exist.
	 */
	private float[] gravity, geomagnetic;
	/** The device's heading in degrees from north, from its orientation sensors. */
	private float heading = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compass);
		text = (TextView) findViewById(R.id.text);
		compass = (ImageView) findViewById(R.id.mycompassview);
		pos = DatabaseAdapter.getGPS(getIntent().getLongExtra("id", 0));
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering as locUpdater makes HelperGPS call updated on new fixes; onPause clears it
		// and removes the sensor listeners.
		HelperGPS.locUpdater = this;
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
		updated();
	}

	@Override
	protected void onPause() {
		super.onPause();
		HelperGPS.locUpdater = null;
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onBackPressed() {
		finish();
		UI.overridePendingTransition(this, R.anim.infromleft, R.anim.outtoright, false);
	}

	/** Shows the way from the current fix; called on every fix and sensor change. */
	public void updated() {
		Location dest = pos.getLocation();
		String html = "<b>" + res.getString(R.string.compass_nav_titel_dest) + "</b><br/>" + pos.name + "<br/>"
				+ where(dest) + "<br/><br/>";
		Location cur = HelperGPS.getLocation();
		if (cur == null) {
			html += res.getString(R.string.compass_nav_error_no_gps);
		} else {
			html += "<b>" + res.getString(R.string.compass_nav_titel_curpos) + "</b><br/>"
					+ where(cur) + "<br/>"
					+ res.getString(R.string.compass_nav_titel_word_hight) + ": " + UI.getMeters(cur.getAltitude()) + "<br/>"
					+ res.getString(R.string.compass_nav_titel_word_speed) + ": " + new DecimalFormat("#0.0").format(cur.getSpeed() * 3.6) + " km/h<br/><br/>"
					+ "<b>" + res.getString(R.string.compass_nav_titel_word_distanz) + ": " + UI.getMeters(cur.distanceTo(dest)) + "</b><br/>"
					+ res.getString(R.string.compass_nav_titel_text_go_dir);
			// The bearing to the place is measured from north, and heading is the device's azimuth
			// from north. With the place at 90° and the device facing 30°, the icon turns 60°
			// clockwise.
			compass.setRotation(cur.bearingTo(dest) - heading);
		}
		text.setText(Html.fromHtml(html));
	}

	private static String where(Location l) {
		return UI.formatDegrees(l.getLatitude()) + " / " + UI.formatDegrees(l.getLongitude());
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Values are copied because the platform may reuse the event's array between callbacks.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			gravity = event.values.clone();
		else
			geomagnetic = event.values.clone();
		float[] rotation = new float[9];
		// getRotationMatrix returns false when the readings give no usable orientation, and then
		// the old heading stays.
		if (gravity != null && geomagnetic != null && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
			float[] orientation = new float[3];
			SensorManager.getOrientation(rotation, orientation);
			// orientation[0] is the azimuth in radians, converted here to degrees.
			heading = (float) Math.toDegrees(orientation[0]);
			updated();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
