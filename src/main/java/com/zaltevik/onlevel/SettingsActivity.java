package com.zaltevik.onlevel;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that LevelView reads from the default preferences: "SensorRatePref" and
 * "TextSizePref".
 */
public class SettingsActivity extends PreferenceActivity{

	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Defaults such as "Fast" and "Normal" come from this resource.
		addPreferencesFromResource(R.xml.preferences);
	}
}
