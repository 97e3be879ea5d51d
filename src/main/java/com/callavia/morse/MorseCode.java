package com.callavia.morse;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Shows the Morse code of each letter, digit and sign that Main translates.
 */
public class MorseCode extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.morse_code);
    }
}
