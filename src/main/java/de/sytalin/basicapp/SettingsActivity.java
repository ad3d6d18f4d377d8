/*
 * Shows the version strings stored in the default preferences as preference summaries, and on a
 * click of the check entry starts CheckForUpdateService and closes this screen.
 */
package de.sytalin.basicapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import de.torsafen.renoapp.R;
import de.sytalin.basicapp.services.CheckForUpdateService;

/**
 * Info screen: the versions the app records and a check for updates whose result shows on the
 * main screen.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Each key serves both as the preference key in the XML and as the key in the default
		// preferences. A version that was never recorded shows as an empty summary.
		// JsonHelper.initAppConfig writes version_core and version_content.
		for (String key : new String[] { "version_package", "version_core", "version_content" }) {
			findPreference(key).setSummary(settings.getString(key, ""));
		}

		findPreference("check_update").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getApplicationContext(), CheckForUpdateService.class);
				intent.putExtra("show_result_for_no_update", true);
				startService(intent);
				// Finishing right after starting the service closes this screen while the check is
				// still running.
				finish();
				return true;
			}
		});
	}
}
