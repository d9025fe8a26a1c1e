package com.lorvevan.moonphase;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The display switches, saved in the default shared preferences that MoonPhase reads when this
 * screen returns.
 */
public class MoonPhasePreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

}
