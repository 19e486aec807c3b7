/*
 * Drives the main activity through Robolectric and checks its user-facing flows: carrying old
 * preference positions into the database, the update and no-GPS dialogs, parking with and without
 * a fix, help texts, hand-entered and shared positions, position links and the emergency SMS, the
 * coupon error and the home-screen widget. Each test prepares state through AppTestBase helpers
 * (settings, stored places, a simulated fix, a purchase) and starts the app. It then presses
 * buttons or dialog buttons and asserts on the dialog text, the latest toast, the stored places or
 * the next started intent. Coordinates are compared in microdegrees, so 48.1 degrees is expected
 * as 48100000.
 */
package com.zalvodor.android.findmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvodor.android.findmycar.pay.FindMyCarPurchaseObserver;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

public class MainScreenTest extends AppTestBase {

	@Test
	public void firstStartMovesOldPositionsIntoTheDatabase() {
		setting("carpos0name", "Garage");
		// Slot 0 gets a time and microdegree coordinates, slot 1 only a time, so the start must
		// also carry over a slot that has neither name nor coordinates.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("carpos0time", 1000).putInt("carpos0lat", 48208176)
				.putInt("carpos0long", 16373819).putLong("carpos1time", 2000).commit();
		startApp();

		DatabaseAdapter.GPSPos garage = place("Garage");
		assertEquals(48208176, garage.latitude);
		assertEquals(16373819, garage.longitude);
		assertNotNull("an unnamed second position gets its default name", place(app.getString(R.string.list_view_find_hotel)));
		// The old key must be removed by the start, not just copied into the database.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("carpos0name"));
	}

	@Test
	public void newerVersionShowsWhatChangedOnce() {
		// With these three values stored, the first start is expected to show the what-changed
		// text.
		setting("gpsrefresh", 10);
		setting("firststart2", 15);
		setting("appversion", 17);
		startApp();
		assertEquals(app.getString(R.string.dialog_update_text), dialogText());

		// Once dismissed, a second start must show no dialog, which dialogText reports as an empty
		// string.
		dialog().dismiss();
		startApp();
		assertEquals("", dialogText());
	}

	@Test
	public void gpsOffOffersTheLocationSettings() {
		// The Robolectric shadow switches the GPS provider off before the start, so the activity
		// finds GPS disabled.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		startApp();
		assertEquals(app.getString(R.string.dialog_text_no_gps_active), dialogText());
		// The dialog's first button must open the system location settings.
		press(R.id.but, null);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
	}

	/**
	 * Taps the park button on the first page and checks that the first fix search begins; callers
	 * then wait for whichever dialog follows.
	 */
	private void park(FindMyCarActivity main) throws Exception {
		main.main1.findViewById(R.id.but1).performClick();
		assertEquals(app.getString(R.string.dialog_parking_searchgpspos_first_try), dialogText());
	}

	@Test
	public void parkStoresTheFixUnderANewNameOrTheDefault() throws Exception {
		FindMyCarActivity main = startApp();
		// A simulated fix set before parking lets the first search succeed and go straight to the
		// name dialog.
		fix(48.1, 16.2);
		park(main);
		waitForDialog(R.string.dialog_parking_input_title);
		press(R.id.but, "Car");
		// 48.1 is expected as 48100000 within 1, so a conversion that truncates 48099999.99... to
		// 48099999 still passes.
		assertEquals(48100000, place("Car").latitude, 1);
		assertEquals(16200000, place("Car").longitude, 1);
		assertEquals(app.getString(R.string.dialog_parking_success) + " Car", dialogText());

		// Parking again under a name already in use is refused with a toast and leaves the name
		// dialog open for another try.
		park(main);
		waitForDialog(R.string.dialog_parking_input_title);
		press(R.id.but, "Car");
		assertEquals(app.getString(R.string.error_input_title_already_exists), ShadowToast.getTextOfLatestToast());
		assertEquals("the name stays to be changed", app.getString(R.string.dialog_parking_input_title), dialogText());
		// An empty name falls back to the default parking name, giving two places: Car and the
		// default one.
		press(R.id.but, "");
		assertEquals(48100000, place(app.getString(R.string.default_parking_position_name)).latitude, 1);
		assertEquals(2, DatabaseAdapter.getGPSArray().size());
	}

	@Test
	public void parkCanMoveAStoredPlaceToTheFix() throws Exception {
		FindMyCarActivity main = startApp();
		// Hotel starts at 1, 1 with id 1000, far from the fix.
		store("Hotel", 1, 1, 1000);
		fix(48.1, 16.2);
		park(main);
		waitForDialog(R.string.dialog_parking_input_title);
		// The name dialog's second button offers moving an existing place instead of adding a new
		// one.
		press(R.id.but2, null);
		assertEquals(app.getString(R.string.dialog_parking_overwriteexisting_text), dialogText());
		// Choosing Hotel moves its coordinates from 1, 1 to the fix.
		choose("Hotel");
		assertEquals(48100000, place("Hotel").latitude, 1);
	}

	@Test
	public void parkWithoutFixWaitsAndOnlySupportersContinue() throws Exception {
		FindMyCarActivity main = startApp();
		// With no fix the first try fails and the app moves on to its search-loop dialog.
		park(main);
		waitForDialog(R.string.dialog_parking_searchgpspos_loop);
		// Going on without a fix is refused for a user who has not bought anything, and nothing is
		// stored.
		press(R.id.but, null);
		assertEquals(app.getString(R.string.dialog_feature_only_for_supporters), dialogText());
		assertTrue(DatabaseAdapter.getGPSArray().isEmpty());

		// After buy() the same path stores the place with latitude 0 and opens the place list with
		// the new place's id under foto for the photo step.
		buy();
		park(main);
		waitForDialog(R.string.dialog_parking_searchgpspos_loop);
		press(R.id.but, null);
		press(R.id.but, "Lot");
		assertEquals(0, place("Lot").latitude);
		Intent photo = nextStarted();
		assertEquals(ActionListActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals(place("Lot").id, photo.getLongExtra("foto", 0));

		// With a place already under the default name and id 5000, an empty name overwrites that
		// place instead of adding one, so the photo step gets 5000.
		store(app.getString(R.string.default_parking_position_name), 1, 1, 5000);
		park(main);
		waitForDialog(R.string.dialog_parking_searchgpspos_loop);
		press(R.id.but, null);
		press(R.id.but, "");
		assertEquals("the photo step opens the overwritten default place", 5000, nextStarted().getLongExtra("foto", 0));
	}

	@Test
	public void helpButtonsShowTheirTexts() {
		FindMyCarActivity main = startApp();
		int[] buttons = { R.id.but1, R.id.but2, R.id.but3, R.id.but4, R.id.but5, R.id.but6, R.id.but7, R.id.but8, R.id.but9 };
		int[] texts = { R.string.helptext1, R.string.helptext2, R.string.helptext3, R.string.helptext4, R.string.helptext5,
				R.string.helptext6, R.string.helptext7, R.string.helptext8, R.string.helptext9 };
		// After imgBut1 is pressed, the pager must show item 0, whose view holds the help buttons.
		main.main1.findViewById(R.id.imgBut1).performClick();
		assertEquals(0, main.pager.getCurrentItem());
		// Buttons and texts are paired by index; idle() runs before the dialog is read so the
		// click's dialog has appeared.
		for (int i = 0; i < buttons.length; i++) {
			main.help.findViewById(buttons[i]).performClick();
			idle();
			assertEquals(app.getString(texts[i]), dialogText());
		}
	}

	@Test
	public void addPositionByHandParsesLatLonName() {
		FindMyCarActivity main = startApp();
		main.main2.findViewById(R.id.but2).performClick();
		// The input is latitude/longitude/name: the comma in 48,208176 must be read as a decimal
		// point and %20 decoded to a space.
		press(R.id.but, "48,208176/16.373819/Hotel%20Wien");
		DatabaseAdapter.GPSPos hotel = place("Hotel Wien");
		assertEquals(48208176, hotel.latitude, 1);
		assertEquals(16373819, hotel.longitude, 1);
		assertEquals(app.getString(R.string.dialog_add_gps_pos_success) + " Hotel Wien", dialogText());

		main.main2.findViewById(R.id.but2).performClick();
		// Only two fields is rejected with a toast and stores nothing, so Hotel Wien stays the
		// only place.
		press(R.id.but, "48.2/Hotel");
		assertEquals(app.getString(R.string.error_text_add_gps_pos), ShadowToast.getTextOfLatestToast());
		assertEquals(1, DatabaseAdapter.getGPSArray().size());
	}

	@Test
	public void sharedLinksStoreTheirPlaceAndOpenIt() {
		startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("findmycar://48.208176/16.373819/Car%20Park")));
		DatabaseAdapter.GPSPos park = place("Car Park");
		assertEquals(16373819, park.longitude, 1);
		Intent list = nextStarted();
		assertEquals(ActionListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(park.id, list.getLongExtra("imported", 0));

		// The same latitude/longitude/name path under an http host is accepted as well.
		startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("http://findmycar.example/47.5/9.75/Hotel")));
		assertEquals(47500000, place("Hotel").latitude, 1);

		// Non-numeric coordinates are ignored; the count stays at the two earlier places.
		startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("findmycar://north/east/x")));
		assertEquals(2, DatabaseAdapter.getGPSArray().size());
	}

	@Test
	public void sendMyPositionSharesALinkOnlyWithAFix() {
		FindMyCarActivity main = startApp();
		// Without a fix, the send button only shows an error dialog.
		main.main2.findViewById(R.id.but4).performClick();
		idle();
		assertEquals(app.getString(R.string.dialog_error_get_gps_for_send_pos), dialogText());

		fix(48.1, 16.2);
		// Once a fix arrives, the second page shows it with six decimals.
		assertTrue(((TextView) main.main2.findViewById(R.id.user)).getText().toString().contains("48.100000 / 16.200000"));
		main.main2.findViewById(R.id.but4).performClick();
		// The share goes through a chooser, so the text sits in the chooser's EXTRA_INTENT; the
		// space in My position is form-encoded as +.
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://findmycar.example/48.100000/16.200000/My+position", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void emergencySmsSendsTheLinkToTheSetNumber() {
		setting("firststart2", 15);
		setting("notfall", true);
		setting("notfalltel", "+43 (1) 234-56");
		setting("notfalltext", "Help me ");
		FindMyCarActivity main = startApp();
		View sms = main.main2.findViewById(R.id.imgBut2);
		// With notfall set, the emergency SMS button is shown.
		assertEquals(View.VISIBLE, sms.getVisibility());
		fix(48.1, 16.2);
		sms.performClick();
		Intent intent = nextStarted();
		// The number is normalised: + becomes 00 and spaces, brackets and dashes are dropped, so
		// +43 (1) 234-56 becomes 0043123456.
		assertEquals(Uri.parse("sms:0043123456"), intent.getData());
		// The set text is followed directly by the same position link that the send button shares.
		assertEquals("Help me http://findmycar.example/48.100000/16.200000/My+position", intent.getStringExtra("sms_body"));
	}

	@Test
	public void recommendSharesTheAppText() {
		FindMyCarActivity main = startApp();
		main.main2.findViewById(R.id.but7).performClick();
		// As with sending a position, the shared text is read from the chooser's wrapped intent.
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.recommend_app_text)));
	}

	@Test
	public void couponWithoutItsServerSaysNoConnection() throws Exception {
		// the coupon server is asked through a proxy on this machine that is closed
		ServerSocket closed = new ServerSocket(0);
		// Port 0 yields a free port. Once the socket is closed, nothing listens there, so
		// connecting through the proxy is refused at once.
		closed.close();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		// The finally block clears both properties so later tests are not sent to the dead proxy.
		try {
			FindMyCarActivity main = startApp();
			main.main2.findViewById(R.id.but3).performClick();
			// The donate dialog's second button leads to the coupon input.
			press(R.id.but2, null);
			assertEquals(app.getString(R.string.dialog_text_use_coupon), dialogText());
			press(R.id.but, "FREE");
			waitForDialog(R.string.dialog_text_error_no_internet_con);
			// A coupon check that cannot connect grants nothing, so ads stay on.
			assertTrue(FindMyCarPurchaseObserver.showAds(main));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void widgetButtonsStartExpressParkAndFind() throws Exception {
		// The widget shadow creates a Widget with this layout and gives back its view, so its
		// buttons can be clicked like ordinary views.
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget.class, R.layout.widgetlayout);
		View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
		view.findViewById(R.id.but1).performClick();
		Intent park = nextStarted();
		// Each widget button starts the app with its own flag: startExpressPark or
		// startExpressFind.
		assertTrue(park.getBooleanExtra("startExpressPark", false));
		view.findViewById(R.id.but2).performClick();
		Intent find = nextStarted();
		assertTrue(find.getBooleanExtra("startExpressFind", false));

		fix(48.1, 16.2);
		// Express park with a fix asks for no name; the place appears under the default name, and
		// waitFor polls until it is stored.
		startApp(park);
		assertEquals(app.getString(R.string.dialog_parking_searchgpspos_first_try), dialogText());
		waitFor(() -> place(app.getString(R.string.default_parking_position_name)) != null);

		// Express find then opens the place list with that place's id under fastFind.
		startApp(find);
		Intent list = nextStarted();
		assertEquals(place(app.getString(R.string.default_parking_position_name)).id, list.getLongExtra("fastFind", 0));
	}
}
