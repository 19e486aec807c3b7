/*
 * Exercises the secondary screens opened from the main activity: settings and the places that read
 * them, the photo screen, the map and its overlays, and the offline compass. Each test stores
 * places through AppTestBase helpers, starts the screen with an intent carrying a place id, then
 * feeds simulated fixes and checks what the screen shows. Overlays on the map are told apart by
 * their mode numbers.
 */
package com.zalvodor.android.findmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ScreensTest extends AppTestBase {

	@Test
	public void settingsTakeEffectWhereTheyAreRead() {
		// The controller is kept so the main activity can be paused while settings are open and
		// resumed after, as when returning from the settings screen.
		ActivityController<FindMyCarActivity> controller = Robolectric.buildActivity(FindMyCarActivity.class).setup();
		FindMyCarActivity main = controller.get();
		// Zeta is stored before Alpha, so Alpha heading the list shows the new sort value took
		// effect.
		store("Zeta", 48.1, 16.2, 2000);
		store("Alpha", 47.5, 9.75, 1000);
		main.main2.findViewById(R.id.but1).performClick();
		controller.pause();
		Preference settings = startNext(Preference.class);

		EditTextPreference refresh = (EditTextPreference) settings.findPreference("gpsrefresh");
		// gpsrefresh is in seconds and starts at 10.
		assertEquals("10", refresh.getText());
		// The change listener is called directly, since setText would not run it; 30 becomes
		// UPDATE_INTERVAL_MS = 30 * 1000 = 30000.
		refresh.getOnPreferenceChangeListener().onPreferenceChange(refresh, "30");
		((ListPreference) settings.findPreference("sortlist")).setValue("2");
		((CheckBoxPreference) settings.findPreference("notfall")).setChecked(true);
		((EditTextPreference) settings.findPreference("notfalltel")).setText("0664 123");
		settings.finish();

		controller.resume();
		assertEquals(30000, HelperGPS.UPDATE_INTERVAL_MS);
		ActionListActivity list = start(ActionListActivity.class, new Intent());
		ListView view = (ListView) list.findViewById(R.id.list);
		assertEquals("Alpha", ((DatabaseAdapter.GPSPos) view.getAdapter().getItem(0)).name);

		View sms = main.main2.findViewById(R.id.imgBut2);
		assertEquals(View.VISIBLE, sms.getVisibility());
		fix(48.1, 16.2);
		sms.performClick();
		Intent intent = nextStarted();
		// 0664 123 becomes 0664123. No notfalltext was set, so the body starts with the default
		// text before the link.
		assertEquals(Uri.parse("sms:0664123"), intent.getData());
		assertTrue(intent.getStringExtra("sms_body").startsWith(app.getString(R.string.prefernce_screen_notfalltext_defaultvalue) + " http://findmycar.example/"));
	}

	/**
	 * Writes a blank PNG of the given size; the tests tell the old and new photo apart by bitmap
	 * width.
	 */
	private static void writePng(File file, int width, int height) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void takePictureShowsThePhotoAndStoresANewOne() throws Exception {
		startApp();
		store("Car", 48.1, 16.2, 1000);
		// Width 30 marks this as the old photo when it is shown.
		writePng(new File(DatabaseAdapter.getExternalFolder(), "foto_1000.jpg"), 30, 40);
		DatabaseAdapter db = new DatabaseAdapter(app).open();
		DatabaseAdapter.Binary bin = new DatabaseAdapter.Binary();
		bin.gpspos = 1000;
		bin.pfad = "foto_1000.jpg";
		db.addBinary(bin);
		db.close();

		Intent intent = new Intent();
		// gpsId picks the place whose photo is shown. The test does not read the image right after
		// setup; waitFor polls until the 30-pixel bitmap is in place.
		intent.putExtra("gpsId", 1000L);
		ActivityController<TakePicture> controller = Robolectric.buildActivity(TakePicture.class, intent).setup();
		TakePicture picture = controller.get();
		final ImageView image = (ImageView) picture.findViewById(R.id.imgPictureCard);
		waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 30);

		picture.findViewById(R.id.btnTakePicture).performClick();
		// The camera is started for a result, with EXTRA_OUTPUT pointing at the place's own photo
		// file.
		Intent camera = shadowOf(picture).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals("foto_1000.jpg", shot.getName());
		// Deleting the place drops its binary row and file, so handling the result must add the
		// row again; the new shot is 80 x 60.
		DatabaseAdapter.deleteGPSPos(1000);
		writePng(shot, 80, 60);

		// The result arrives between pause and resume, as on returning from the camera.
		controller.pause();
		shadowOf(picture).receiveResult(camera, Activity.RESULT_OK, null);
		controller.resume();
		db.open();
		assertEquals("foto_1000.jpg", db.getBinaryByGPSId(1000).pfad);
		db.close();
		assertTrue(shot.exists());
		waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() != 30);
	}

	/**
	 * Lists each overlay's mode, with 0 for any overlay that is not a MyOverLay, so the overlay
	 * stack can be compared as an int array.
	 */
	private static int[] modes(MapView map) {
		List<Overlay> overlays = map.getOverlays();
		int[] modes = new int[overlays.size()];
		for (int i = 0; i < modes.length; i++)
			modes[i] = overlays.get(i) instanceof MyOverLay ? ((MyOverLay) overlays.get(i)).mode : 0;
		return modes;
	}

	@Test
	public void mapShowsThePlaceAndTheWayFromANewFix() {
		startApp();
		store("Car", 48.1, 16.2, 1000);
		// the map opens from the place list, which pauses
		Robolectric.buildActivity(ActionListActivity.class, new Intent()).setup().pause();
		Intent intent = new Intent();
		intent.putExtra("id", 1000L);
		// id 1000 picks the destination; the map must be centered on it, so its pixel x is half
		// the view width.
		FindMyCarMapActivity map = start(FindMyCarMapActivity.class, intent);
		MapView view = (MapView) map.findViewById(R.id.myMapView1);
		assertEquals(48100000, FindMyCarMapActivity.dstGeoPoint.getLatitudeE6());
		assertEquals(view.getWidth() / 2, view.getProjection().toPixels(FindMyCarMapActivity.dstGeoPoint, null).x);
		// Before any fix there is one non-MyOverLay overlay, then mode 3.
		assertTrue(java.util.Arrays.equals(new int[] { 0, 3 }, modes(view)));

		// A fix turns the stack into modes 1, 2, 3, dropping the leading overlay; the overlay at
		// index 1 runs from the fix to the destination.
		fix(48.2, 16.3);
		assertTrue(java.util.Arrays.equals(new int[] { 1, 2, 3 }, modes(view)));
		MyOverLay line = (MyOverLay) view.getOverlays().get(1);
		assertEquals(48200000, line.from.getLatitudeE6(), 1);
		assertEquals(FindMyCarMapActivity.dstGeoPoint, line.to);
	}

	@Test
	public void compassShowsDistanceAndDirectionFromEachFix() {
		startApp();
		buy();
		store("Car", 48.1, 16.2, 1000);
		Intent intent = new Intent();
		intent.putExtra("id", 1000L);
		OfflineNavActivity compass = start(OfflineNavActivity.class, intent);
		TextView text = (TextView) compass.findViewById(R.id.text);
		assertTrue(text.getText().toString().contains(app.getString(R.string.compass_nav_error_no_gps)));

		// From 48.0, 16.2 the car lies due north, bearing 0, so the compass view stays unrotated;
		// the distance text must use UI.getMeters of the same distanceTo.
		fix(48.0, 16.2);
		Location car = DatabaseAdapter.getGPS(1000).getLocation();
		String first = text.getText().toString();
		assertTrue(first, first.contains(app.getString(R.string.compass_nav_titel_word_distanz) + ": " + UI.getMeters(HelperGPS.getLocation().distanceTo(car))));
		assertEquals(0, compass.findViewById(R.id.mycompassview).getRotation(), 0.5);

		// From 48.1, 16.3 the car lies due west at a bearing near -90, and the text must change.
		fix(48.1, 16.3);
		assertNotEquals(first, text.getText().toString());
		assertEquals(HelperGPS.getLocation().bearingTo(car), compass.findViewById(R.id.mycompassview).getRotation(), 0.01);
		assertEquals(-90, compass.findViewById(R.id.mycompassview).getRotation(), 1);
	}
}
