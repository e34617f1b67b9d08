package com.pelretor.visualizer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. VisualizerActivity reads the values again in onResume.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
