/*
 * Robolectric tests of the place list and its menus, driven through the helpers of AppTestBase.
 * Places are stored with their time as their id, so 2000 ("Zeta") is newer than 1000 ("Alpha").
 * The tests check the order of rows, the intents each action starts, the refusals for a place
 * without a fix, editing, and the intent extras.
 */
package com.zalvodor.android.findmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ActionListTest extends AppTestBase {

	/**
	 * The app is started first so its state is set up before the places are stored and the list
	 * opens.
	 */
	private ActionListActivity list(Intent intent) {
		startApp();
		store("Zeta", 48.1, 16.2, 2000);
		store("Alpha", 47.5, 9.75, 1000);
		return start(ActionListActivity.class, intent);
	}

	private ActionListActivity list() {
		return list(new Intent());
	}

	private static String title(ActionListActivity list, int row) {
		ListView view = (ListView) list.findViewById(R.id.list);
		// Builds the row through the adapter as the ListView would, without needing a laid-out
		// view.
		View rowView = view.getAdapter().getView(row, null, view);
		return ((TextView) rowView.findViewById(R.id.title)).getText().toString();
	}

	/** Taps the row of the named place. */
	private void tap(ActionListActivity list, String name) {
		ListView view = (ListView) list.findViewById(R.id.list);
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			if (title(list, i).equals(name)) {
				// The click runs the activity's item listener, and idle lets the action dialog
				// show.
				view.performItemClick(null, i, i);
				idle();
				return;
			}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void listShowsEveryPlaceNewestFirstWithItsDistance() {
		FindMyCarActivity main = startApp();
		store("Zeta", 48.1, 16.2, 2000);
		store("Alpha", 47.5, 9.75, 1000);
		// The fix is at Zeta, so Alpha's row carries a distance in km or mi depending on the unit.
		fix(48.1, 16.2);
		// Goes through the main screen's button to check that it opens the list.
		main.main1.findViewById(R.id.but2).performClick();
		ActionListActivity list = startNext(ActionListActivity.class);
		ListView view = (ListView) list.findViewById(R.id.list);
		assertEquals(2, view.getAdapter().getCount());
		assertEquals("Zeta", title(list, 0));
		assertEquals("Alpha", title(list, 1));
		View alpha = view.getAdapter().getView(1, null, view);
		String where = ((TextView) alpha.findViewById(R.id.subtitle)).getText().toString();
		// Stored micro-degrees come back as six decimals, and the distance follows in parentheses.
		assertTrue(where, where.startsWith("47.500000 / 9.750000 ("));
		assertTrue(where, where.endsWith(" km)") || where.endsWith(" mi)"));
		assertEquals(UI.formateTime(1000, false), ((TextView) alpha.findViewById(R.id.datum)).getText().toString());

		tap(list, "Alpha");
		assertEquals(app.getString(R.string.dialog_text_listmenu_choose), dialogText());
	}

	@Test
	public void showOnMapOpensTheAppMapOrAsksForTheMap() {
		ActionListActivity list = list();
		tap(list, "Zeta");
		choose(R.string.listmenu_show_on_map);
		Intent map = nextStarted();
		assertEquals(FindMyCarMapActivity.class.getName(), map.getComponent().getClassName());
		// The internal map gets the place's id, 2000, as the "id" extra.
		assertEquals(2000, map.getLongExtra("id", 0));

		setting("choosemap", true);
		tap(list, "Zeta");
		choose(R.string.listmenu_show_on_map);
		assertEquals(app.getString(R.string.dialog_text_listmenu_choose_map), dialogText());
		choose(R.string.dialog_text_listmenu_choose_map_external);
		Intent external = nextStarted();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		// The name is appended in parentheses after the query coordinates.
		assertEquals("geo:48.100000,16.200000?q=48.100000,16.200000(Zeta)", external.getDataString());
	}

	@Test
	public void actionsOnAPlaceWithoutFixNeedAPosition() {
		startApp();
		store("Nowhere", 0, 0, 3000);
		ActionListActivity list = start(ActionListActivity.class, new Intent());
		// All three actions need coordinates, and each should show the error dialog without
		// starting a screen.
		int[] actions = { R.string.listmenu_show_on_map, R.string.listmenu_navigate, R.string.listmenu_send_gps };
		for (int action : actions) {
			tap(list, "Nowhere");
			choose(action);
			assertEquals(app.getString(R.string.dialog_error_listmenu_action_requires_gps_pos), dialogText());
			assertNull(nextStarted());
		}
	}

	@Test
	public void navigateUsesTheChosenWayAndTheCompassOnlyForSupporters() {
		ActionListActivity list = list();
		tap(list, "Zeta");
		choose(R.string.listmenu_navigate);
		choose(R.string.listmenu_nav_walking);
		Intent walk = nextStarted();
		// A walking route carries the destination and the walking flag in its link.
		assertTrue(walk.getDataString(), walk.getDataString().contains("daddr=48.100000,16.200000") && walk.getDataString().contains("dirflg=w"));

		tap(list, "Zeta");
		choose(R.string.listmenu_navigate);
		choose(R.string.listmenu_nav_external);
		assertEquals("google.navigation:q=48.100000,16.200000", nextStarted().getDataString());

		tap(list, "Zeta");
		choose(R.string.listmenu_navigate);
		choose(R.string.listmenu_nav_offline);
		// The offline compass is refused before a purchase.
		assertEquals(app.getString(R.string.dialog_feature_only_for_supporters), dialogText());

		buy();
		tap(list, "Zeta");
		choose(R.string.listmenu_navigate);
		choose(R.string.listmenu_nav_offline);
		Intent compass = nextStarted();
		assertEquals(OfflineNavActivity.class.getName(), compass.getComponent().getClassName());
		assertEquals(2000, compass.getLongExtra("id", 0));

		// From here on, only intents that some installed activity can handle are started, so the
		// external choice with no navigation app starts nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(list, "Zeta");
		choose(R.string.listmenu_navigate);
		choose(R.string.listmenu_nav_external);
		assertNull("without a navigation app nothing starts", nextStarted());
	}

	@Test
	public void sendSharesThePlaceAsALinkThatTheAppOpens() {
		ActionListActivity list = list();
		tap(list, "Zeta");
		choose(R.string.listmenu_send_gps);
		// The share intent wraps the real one, and the link is in its EXTRA_TEXT.
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		String link = share.getStringExtra(Intent.EXTRA_TEXT);
		assertEquals("http://findmycar.example/48.100000/16.200000/Zeta", link);

		// Deleting the place and then opening the link shows that the app imports it again from
		// the coordinates in the URL.
		DatabaseAdapter.deleteGPSPos(2000);
		startApp(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)));
		assertEquals(48100000, place("Zeta").latitude, 1);
	}

	@Test
	public void editRefreshesRenamesAndDeletes() throws Exception {
		ActionListActivity list = list();
		// The new fix has an altitude of 200 (set by fix), which the refresh should copy.
		fix(40.5, 10.5);
		tap(list, "Alpha");
		choose(R.string.listmenu_edit_actions);
		choose(R.string.listmenu_edit_refresh_gps);
		// The refresh polls on a timer thread, so the test waits for the success dialog instead of
		// idling once.
		waitForDialog(R.string.dialog_edit_refresh_gps_success);
		assertEquals(40500000, place("Alpha").latitude, 1);
		assertEquals(200, place("Alpha").altitude);

		tap(list, "Alpha");
		choose(R.string.listmenu_edit_actions);
		choose(R.string.listmenu_edit_name);
		assertEquals("Alpha", ((TextView) dialog().findViewById(R.id.edit)).getText().toString());
		// "Zeta" belongs to another place, and "B" is shorter than two characters. Both are
		// refused while the dialog stays usable for the next try.
		press(R.id.but, "Zeta");
		assertEquals(app.getString(R.string.error_input_title_already_exists), ShadowToast.getTextOfLatestToast());
		press(R.id.but, "B");
		assertEquals(app.getString(R.string.error_input_title_min_chars), ShadowToast.getTextOfLatestToast());
		press(R.id.but, "Beta");
		assertEquals(app.getString(R.string.dialog_edit_name_success), dialogText());
		// Renaming keeps the id, and the older place stays in row 1.
		assertEquals(1000, place("Beta").id);
		assertEquals("Beta", title(list, 1));

		tap(list, "Beta");
		choose(R.string.listmenu_edit_actions);
		choose(R.string.listmenu_edit_delete);
		assertEquals(app.getString(R.string.dialog_delete_gps_pos_confirm), dialogText());
		// The confirmation needs no typing, only the button.
		press(R.id.but, null);
		assertEquals(app.getString(R.string.dialog_delete_gps_pos_success), dialogText());
		assertNull(place("Beta"));
		assertEquals(1, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void extrasOpenThePhotoTheActionsOrTheFastFindAction() {
		Intent foto = new Intent();
		foto.putExtra("foto", 1000L);
		list(foto);
		Intent picture = nextStarted();
		assertEquals(TakePicture.class.getName(), picture.getComponent().getClassName());
		assertEquals(1000, picture.getLongExtra("gpsId", 0));

		Intent imported = new Intent();
		imported.putExtra("imported", 1000L);
		start(ActionListActivity.class, imported);
		assertEquals(app.getString(R.string.dialog_text_listmenu_choose), dialogText());

		Intent nothingParked = new Intent();
		// No place has id -1, so fastFind shows the "no records" dialog.
		nothingParked.putExtra("fastFind", -1L);
		start(ActionListActivity.class, nothingParked);
		assertEquals(app.getString(R.string.dialog_parking_overwriteexisting_no_records), dialogText());

		Intent fastFind = new Intent();
		fastFind.putExtra("fastFind", 2000L);
		start(ActionListActivity.class, fastFind);
		assertEquals(FindMyCarMapActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Setting "2" switches fast-find from the map to a walking route.
		setting("fastfind", "2");
		start(ActionListActivity.class, fastFind);
		assertTrue(nextStarted().getDataString().contains("dirflg=w"));
	}
}
