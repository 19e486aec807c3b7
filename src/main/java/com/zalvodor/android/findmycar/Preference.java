/*
 * Settings screen from R.xml.preference. The "gpsrefresh" entry is shown as text, prefilled from
 * the stored int (default 15), and each change is converted with UI.convertToLong and written back
 * as an int under the same key.
 */
package com.zalvodor.android.findmycar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen. The GPS refresh interval is stored as the int that HelperGPS reads.
 */
public class Preference extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		EditTextPreference refresh = (EditTextPreference) findPreference("gpsrefresh");
		refresh.setText(String.valueOf(settings.getInt("gpsrefresh", 15)));
		refresh.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
				SharedPreferences.Editor editor = settings.edit();
				// The cast to int keeps the type that settings.getInt reads above; a typed value
				// outside the int range would wrap.
				editor.putInt("gpsrefresh", (int) UI.convertToLong((String) newValue));
				editor.commit();
				return true;
			}
		});
	}
}
