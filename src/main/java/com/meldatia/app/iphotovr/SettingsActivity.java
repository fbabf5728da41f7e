/*
 * Shows the app's preference screen from an XML resource and writes the chosen entry into the
 * summary of each key in summaryKeys. Summaries refresh at creation and on each preference change
 * while the activity is resumed.
 */
package com.meldatia.app.iphotovr;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.WindowManager;
import android.widget.ListView;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Each key must name a ListPreference on this screen, since updateSummary casts to one.
	 */
	public String[] summaryKeys = {"SLIDESHOW_INTERVAL"};
	
	// Keeps the first summary line and appends the currently selected entry
	public void updateSummary(String preferenceKey) {
		for (String summaryPreference : summaryKeys) {
			// A null key refreshes every listed summary.
			if (preferenceKey==null || summaryPreference.equals(preferenceKey)) {
				ListPreference listPreference = (ListPreference)getPreferenceScreen().findPreference(summaryPreference);
				// Keeping only the text before the first newline stops repeated updates from
				// stacking lines, so "Interval\nCurrently set as 5s" becomes "Interval\nCurrently
				// set as 10s".
				listPreference.setSummary(((String)listPreference.getSummary()).split("\n")[0] + "\nCurrently set as " + listPreference.getEntry());
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(com.meldatia.app.iphotovr.R.xml.preferences);
	
		findPreference("INFO").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				ListView myList = findViewById(android.R.id.list);
				// Scrolls to the last row; returning false leaves default click handling in place.
				myList.smoothScrollToPosition(myList.getAdapter().getCount()-1);
				return false;
			}
			
		});
		
		updateSummary("SLIDESHOW_INTERVAL");
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause, so changes are watched only while the screen is in front.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		// Keys with no preference on this screen are ignored.
		if (getPreferenceScreen().findPreference(key)==null) return;

		updateSummary(key);
		
	}
}
