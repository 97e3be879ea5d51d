package com.callavia.morse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private final ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
    private final Main main = controller.get();

    private String output() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) main.findViewById(R.id.edit2)).getText().toString();
    }

    private void type(String text) {
        ((EditText) main.findViewById(R.id.input_et)).setText(text);
    }

    @Test
    public void startsWithItsScreenAndTheKeysHidden() {
        assertEquals(View.GONE, main.findViewById(R.id.btn_morse).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bspace).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.backspace).getVisibility());
        assertEquals("Text", ((TextView) main.findViewById(R.id.convert_from)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        assertFalse(main.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("firstrun", true));
    }

    @Test
    public void convertsTextToMorse() {
        type("SOS");
        main.findViewById(R.id.button).performClick();
        assertEquals("... --- ... ", output());
    }

    @Test
    public void convertsMorseToTextInSentenceCase() {
        main.findViewById(R.id.btn_swap).performClick();
        type("... --- ...");
        main.findViewById(R.id.button).performClick();
        assertEquals("Sos", output());
    }
}
