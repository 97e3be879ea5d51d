package com.callavia.morse;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the AutoSpacing, RealConversion and ConversionSpeed values that Main reads on start and
 * resume.
 */
public class Settings extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
