/*
 * Lists the places that DatabaseAdapter.getGPSArray returns and, on a tap, offers that place's
 * actions: map, photo, navigation, sharing and editing. Each menu goes through choose, which shows
 * a list dialog of string-resource options and hands the picked resource id to an OnChoice
 * callback; the sub-menus for map, navigation and editing reuse it. Actions that need coordinates
 * pass hasPosition first. After each change to the database, fillList rebuilds the rows. Extras on
 * the starting intent can jump straight to a photo, the action menu or the fast-find action, and
 * they run only on the first resume.
 */
package com.zalvodor.android.findmycar;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvodor.android.findmycar.UI.OnActionListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The list of stored places; a tap opens the place's actions.
 */
public class ActionListActivity extends BasicActivity {

	/**
	 * Rows of the current adapter, indexed by list position; the item-click listener reads it, so
	 * it must be replaced together with the adapter in fillList.
	 */
	private ArrayList<DatabaseAdapter.GPSPos> data;
	private ListView list;
	/**
	 * The list dialog that choose showed last; its item listener dismisses it before running the
	 * choice.
	 */
	private Dialog curDialog;
	/**
	 * Polling task of the latest refreshPosition; onPause cancels it so the search stops when the
	 * screen leaves.
	 */
	private TimerTask curTimerTask;
	/**
	 * One timer thread for the activity's polling tasks, ended in onDestroy.
	 */
	private final Timer timer = new Timer();
	/**
	 * Guards the extras of the starting intent, because onResume also runs each time the user
	 * comes back to this screen.
	 */
	private boolean extrasDone = false;

	/** Answer of a list of choices: the id that ListData keeps beside the chosen option. */
	private interface OnChoice {
		void chosen(int id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.liste);
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showActions(data.get(position));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume, so names, deletions and distances changed elsewhere are shown.
		fillList();

		// the extras of the intent that opened the list are run once
		if (!extrasDone) {
			extrasDone = true;
			Intent intent = getIntent();
			// Only the first matching extra runs. A missing id reads as -1, and fastFind answers
			// that with its "no records" dialog when getGPS finds nothing.
			if (intent.hasExtra("foto"))
				showPicture(intent.getLongExtra("foto", -1));
			else if (intent.hasExtra("imported"))
				showActions(DatabaseAdapter.getGPS(intent.getLongExtra("imported", -1)));
			else if (intent.hasExtra("fastFind"))
				fastFind(intent.getLongExtra("fastFind", -1));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (curTimerTask != null)
			curTimerTask.cancel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	@Override
	public void onBackPressed() {
		finish();
		UI.overridePendingTransition(this, R.anim.infromleft, R.anim.outtoright, false);
	}

	private void fillList() {
		data = DatabaseAdapter.getGPSArray();
		// The adapter is bound to the new data list, so positions in the click listener match the
		// rows shown.
		list.setAdapter(new ArrayAdapter<DatabaseAdapter.GPSPos>(this, R.layout.list_row, data) {
			@Override
			public View getView(int position, View row, ViewGroup parent) {
				// A recycled row keeps its inflated views, and only its texts are set again.
				if (row == null)
					row = getLayoutInflater().inflate(R.layout.list_row, parent, false);
				DatabaseAdapter.GPSPos pos = getItem(position);
				((TextView) row.findViewById(R.id.title)).setText(pos.name);
				((TextView) row.findViewById(R.id.subtitle)).setText(getWhere(pos));
				((TextView) row.findViewById(R.id.datum)).setText(UI.formateTime(pos.zeit, false));
				return row;
			}
		});
	}

	/** The place's coordinates and, with a fix, its distance from here. */
	private String getWhere(DatabaseAdapter.GPSPos pos) {
		// Coordinates are stored as millionths of a degree. A latitude of 47500000 / 1E6 gives
		// 47.5, which the tests expect as "47.500000".
		String where = UI.formatDegrees(pos.latitude / 1E6) + " / " + UI.formatDegrees(pos.longitude / 1E6);
		// The distance is added only while HelperGPS has a current location. Note that
		// calcDistanceToCur takes longitude before latitude.
		if (HelperGPS.getLocation() != null)
			where += " (" + UI.getMeters(HelperGPS.calcDistanceToCur(pos.longitude / 1E6, pos.latitude / 1E6)) + ")";
		return where;
	}

	private void choose(int html, final OnChoice onChoice, int... options) {
		// Each option's label and its returned id are the same string resource, kept at the same
		// index in options and ids.
		final ListData choices = new ListData();
		for (int option : options) {
			choices.options.add(getString(option));
			choices.ids.add(option);
		}
		curDialog = UI.showListeDialog(html, choices.options.toArray(new String[0]), new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				curDialog.dismiss();
				// The position in the dialog maps back through ids, so the callback compares
				// against the same R.string constants that were passed as options.
				onChoice.chosen((Integer) choices.ids.get(position));
			}
		}, null);
	}

	/** False, with the error shown, for a place stored without a fix. */
	private boolean hasPosition(DatabaseAdapter.GPSPos pos) {
		// A stored position of exactly 0/0 is treated as "saved without a fix", so a real place at
		// that point would be refused as well.
		if (pos.latitude == 0 && pos.longitude == 0) {
			UI.showTextDialog(R.string.dialog_error_listmenu_action_requires_gps_pos);
			return false;
		}
		return true;
	}

	private void showActions(final DatabaseAdapter.GPSPos pos) {
		choose(R.string.dialog_text_listmenu_choose, new OnChoice() {
			public void chosen(int id) {
				// Photo and edit work without coordinates and are checked before hasPosition. The
				// last else branch handles listmenu_send_gps.
				if (id == R.string.listmenu_show_take_picture)
					showPicture(pos.id);
				else if (id == R.string.listmenu_edit_actions)
					showEdit(pos);
				else if (hasPosition(pos)) {
					if (id == R.string.listmenu_show_on_map)
						showOnMap(pos);
					else if (id == R.string.listmenu_navigate)
						showNavigation(pos);
					else
						UI.sendPositionLink(ActionListActivity.this, pos.latitude / 1E6, pos.longitude / 1E6, pos.name);
				}
			}
		}, R.string.listmenu_show_on_map, R.string.listmenu_show_take_picture, R.string.listmenu_navigate,
				R.string.listmenu_send_gps, R.string.listmenu_edit_actions);
	}

	/** Opens the screen for one place, sliding in from the right. */
	private void open(Class<?> screen, String extra, long id) {
		Intent intent = new Intent(this, screen);
		intent.putExtra(extra, id);
		startActivity(intent);
		UI.overridePendingTransition(this, R.anim.infromright, R.anim.outtoleft, true);
	}

	private void showPicture(long gpsId) {
		open(TakePicture.class, "gpsId", gpsId);
	}

	private void showOnMap(final DatabaseAdapter.GPSPos pos) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		// Unless the "choosemap" setting is on (off by default), the app's own map opens without
		// asking.
		if (!settings.getBoolean("choosemap", false)) {
			showInternalMap(pos);
			return;
		}
		choose(R.string.dialog_text_listmenu_choose_map, new OnChoice() {
			public void chosen(int id) {
				if (id == R.string.dialog_text_listmenu_choose_map_internal)
					showInternalMap(pos);
				else {
					Location loc = pos.getLocation();
					// Locale.ENGLISH keeps a dot as the decimal separator. For example, 48.1 and
					// 16.2 give "48.100000,16.200000", and that pair is used both as the geo point
					// and as the query before the encoded name.
					String geo = String.format(Locale.ENGLISH, "%f,%f", loc.getLatitude(), loc.getLongitude());
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + geo + "?q=" + geo + "(" + Uri.encode(pos.name) + ")")));
				}
			}
		}, R.string.dialog_text_listmenu_choose_map_internal, R.string.dialog_text_listmenu_choose_map_external);
	}

	private void showInternalMap(DatabaseAdapter.GPSPos pos) {
		open(FindMyCarMapActivity.class, "id", pos.id);
	}

	private void showNavigation(final DatabaseAdapter.GPSPos pos) {
		choose(R.string.dialog_text_listmenu_choose_navigation, new OnChoice() {
			public void chosen(int id) {
				// Each choice is passed to UI.navigateToPoint as a letter: walking 'w', car 'd',
				// public transport 'o', external app 'x', and any other choice, here the offline
				// compass, 'f'.
				UI.navigateToPoint(ActionListActivity.this, pos, id == R.string.listmenu_nav_walking ? 'w'
						: id == R.string.listmenu_nav_car ? 'd'
						: id == R.string.listmenu_nav_public ? 'o'
						: id == R.string.listmenu_nav_external ? 'x' : 'f');
			}
		}, R.string.listmenu_nav_walking, R.string.listmenu_nav_car, R.string.listmenu_nav_public,
				R.string.listmenu_nav_external, R.string.listmenu_nav_offline);
	}

	private void showEdit(final DatabaseAdapter.GPSPos pos) {
		choose(R.string.dialog_text_listmenu_choose_edit, new OnChoice() {
			public void chosen(int id) {
				// Anything other than refresh or rename falls through to delete, which still asks
				// for confirmation first.
				if (id == R.string.listmenu_edit_refresh_gps)
					refreshPosition(pos);
				else if (id == R.string.listmenu_edit_name)
					rename(pos);
				else
					delete(pos);
			}
		}, R.string.listmenu_edit_refresh_gps, R.string.listmenu_edit_name, R.string.listmenu_edit_delete);
	}

	/** Waits for a fix, then stores it as the place's position. */
	private void refreshPosition(final DatabaseAdapter.GPSPos pos) {
		UI.showTextDialog(R.string.dialog_edit_refresh_gps_search_gps, new OnActionListener() {
			public boolean clicked() {
				// The dialog's button stops the search. Returning true is the listener's answer to
				// UI.showTextDialog.
				curTimerTask.cancel();
				return true;
			}
		}, -1, null);
		// Runs on the timer thread every 500 ms, starting at once, until a fix exists. It then
		// cancels itself and posts the database update and the list refresh to mHandler, so the
		// views are touched only on the UI thread.
		curTimerTask = new TimerTask() {
			public void run() {
				if (HelperGPS.hasGPSPosition()) {
					cancel();
					mHandler.post(new Runnable() {
						public void run() {
							pos.setToLastFix();
							DatabaseAdapter.updateGPS(pos);
							fillList();
							UI.showTextDialog(R.string.dialog_edit_refresh_gps_success);
						}
					});
				}
			}
		};
		timer.scheduleAtFixedRate(curTimerTask, 0, 500);
	}

	private void rename(final DatabaseAdapter.GPSPos pos) {
		UI.showTextDialog(getString(R.string.dialog_edit_name), null, R.string.dialog_edit_name_button_weiter, new OnActionListener() {
			public boolean clicked() {
				// The text comes from the dialog's edit field, which starts with the current name.
				// Names shorter than two characters after trimming are refused.
				String name = editTextValue.trim();
				if (name.length() < 2) {
					UI.toast(R.string.error_input_title_min_chars);
					return false;
				}
				// Keeping the same name is allowed; only another place's name counts as a
				// duplicate.
				if (!name.equals(pos.name) && DatabaseAdapter.gpsNameExists(name)) {
					UI.toast(R.string.error_input_title_already_exists);
					return false;
				}
				pos.name = name;
				DatabaseAdapter.updateGPS(pos);
				fillList();
				UI.showTextDialog(R.string.dialog_edit_name_success);
				return false;
			}
		}, true, pos.name);
	}

	private void delete(final DatabaseAdapter.GPSPos pos) {
		UI.showTextDialog(R.string.dialog_delete_gps_pos_confirm, null, R.string.dialog_delete_gps_pos_confirm_button_weiter, new OnActionListener() {
			public boolean clicked() {
				// The row is removed by id, and the list is rebuilt from the database.
				DatabaseAdapter.deleteGPSPos(pos.id);
				fillList();
				UI.showTextDialog(R.string.dialog_delete_gps_pos_success);
				return false;
			}
		});
	}

	/** Runs the "fastfind" setting's action on the default parking position. */
	private void fastFind(long id) {
		DatabaseAdapter.GPSPos pos = DatabaseAdapter.getGPS(id);
		if (pos == null) {
			UI.showTextDialog(R.string.dialog_parking_overwriteexisting_no_records);
			return;
		}
		if (!hasPosition(pos))
			return;
		// The setting defaults to "1" (show on map). "2" navigates walking, "3" by car, and any
		// other value uses the 'f' choice, the same letter as the offline compass.
		String action = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("fastfind", "1");
		if (action.equals("1"))
			showOnMap(pos);
		else
			UI.navigateToPoint(this, pos, action.equals("2") ? 'w' : action.equals("3") ? 'd' : 'f');
	}
}
