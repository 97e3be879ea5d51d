/*
 * Translates between text and Morse code in both directions and can play text-to-Morse output as
 * timed tones, vibration and torch flashes. The user types text, or keys Morse with an on-screen
 * key whose press length picks a dot or a dash. ConvertireText maps each character to its code and
 * either shows the result at once or hands it to a background thread that replays it symbol by
 * symbol, appending each symbol to the output as it plays. ConvertireMorse splits the codes on
 * spaces and maps them back to characters. The UI thread, the playback thread and the tone thread
 * share the stop_conversion, morse_button_pressed and camera fields, and unit_time, derived from
 * the saved words-per-minute setting, paces every signal.
 */
package com.callavia.morse;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.melnykov.fab.FloatingActionButton;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Main extends ActionBarActivity {

    /**
     * Gap in milliseconds between the last key release and the next press beyond which a letter
     * space is inserted automatically. Only gaps up to this value plus 2000 (2540 ms) count, so a
     * long idle pause adds nothing.
     */
    int spaceDelay = 540;
    /**
     * A press held for less than this many milliseconds is written as a dot; 140 ms or longer is
     * written as a dash.
     */
    int dotDashDelay = 140;

    /**
     * Single scheduler thread that runs FlashOff once a dot or dash has lasted its full length. It
     * is static, so every instance of this activity shares it.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private AdView mAdView;
    private InterstitialAd interstitial;

    /**
     * Rebuilt by convertireThreadInitialize before each playback, because a Java Thread can be
     * started only once.
     */
    private Thread convertireThread;
    private String text_original;
    private String text_converted;
    /**
     * The lines of code produced by ConvertireText, one per input word, split by the playback
     * thread and kept in the saved instance state.
     */
    private String[] text_converted_array;
    private String morse_converted;
    private String text_morse;

    private Button btn_swap;
    private ImageButton btn_morse;
    private FloatingActionButton btn_convert;
    private ImageButton btn_backspace;
    private ImageButton btn_space;
    private ImageButton btn_clean_input;
    private EditText input_et;
    private TextView ed_converted = null;
    private TextView convert_from;
    private TextView convert_to;
    private ScrollView scroll_trenslated_text;

    private boolean sound_state;
    private boolean flash_state;
    private boolean vibration_state;
    private boolean isLight;
    /**
     * Set on key down and cleared on key up or cancel on the UI thread; the loop in
     * UnlimitedSound, running on its own thread, streams tone only while this is true.
     */
    private boolean morse_button_pressed;
    private boolean real_time_conversion;
    /**
     * Set by stopConversion, DeleteInput and ConvertireText to end playback. The playback thread
     * checks it before each line and each symbol, so it stops after the symbol in progress.
     */
    private boolean stop_conversion;
    private boolean auto_spacing;
    /**
     * Time of the last key release. It starts at 0, so the first press after launch sees a huge
     * gap, falls outside the auto-space window and inserts nothing.
     */
    private long lastTime;

    private int Wpm = 10;
    /**
     * Standard Morse timing, where one dot lasts 1200 / WPM milliseconds: 10 WPM gives 120 ms. The
     * division is in integers, so 13 WPM gives 92 ms.
     */
    private int unit_time = 1200 / Wpm;
    /**
     * Both tone generators build 16-bit mono PCM at this many samples per second.
     */
    private int SAMPLE_RATE = 8000;

    /**
     * Tone pitch in hertz; at 8000 samples per second one cycle spans about 12.3 samples.
     */
    private double freqOfTone = 650;
    private AudioTrack audioTrackUnlimited;

    /**
     * Non-null while the torch is lit. FlashOn opens it, and FlashOff and onPause release it and
     * set it back to null.
     */
    private Camera camera;
    /**
     * True when the input holds text to be encoded, false when it holds Morse to be decoded.
     * swapTextAndMorse flips it and it survives rotation through the saved state.
     */
    private boolean textToMorse;
    /**
     * Holds the first decoded character so that ConvertireMorse can keep it in upper case while
     * lowercasing the rest.
     */
    private char firstChar;

    /**
     * Views must be found before HideWithOutEffects, initializeButtons and setFonts use them.
     * convertireThreadInitialize must run before any convert click, because ConvertireText joins
     * that thread.
     */
    @Override
    protected synchronized void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        btn_swap = (Button) findViewById(R.id.btn_swap);
        btn_morse = (ImageButton) findViewById(R.id.btn_morse);
        btn_convert = (FloatingActionButton) findViewById(R.id.button);
        btn_backspace = (ImageButton) findViewById(R.id.backspace);
        btn_space = (ImageButton) findViewById(R.id.bspace);
        btn_clean_input = (ImageButton) findViewById(R.id.imageButton1);

        input_et = (EditText) findViewById(R.id.input_et);
        ed_converted = (TextView) findViewById(R.id.edit2);
        convert_from = (TextView) findViewById(R.id.convert_from);
        convert_to = (TextView) findViewById(R.id.convert_to);
        scroll_trenslated_text = (ScrollView) findViewById(R.id.scrollTranslatedText);

        // Start with no key held, live decoding on, no pending stop, auto spacing on and
        // text-to-Morse direction. getUserSettings then overrides the two settings in onStart.
        morse_button_pressed = false;

        real_time_conversion = true;

        stop_conversion = false;
        auto_spacing = true;
        textToMorse = true;

        isLight = false;

        mAdView = (AdView) findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

        mAdView.loadAd(adRequest);

        // Without an active connection the banner is removed from the layout, so it takes no
        // space.
        if (!isNetworkAvailable()) {
            mAdView.setVisibility(View.GONE);
        }

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        AdRequest adRequestInterstitial = new AdRequest.Builder().build();

        // Load ads into Interstitial Ads
        interstitial.loadAd(adRequestInterstitial);

        // Text handed over in the launching intent's EXTRA_TEXT extra fills the input, ready to
        // convert.
        String receivedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (receivedText != null) {
            input_et.setText(receivedText);
        }

        // The Morse key group starts GONE, which matches the initial text-to-Morse direction.
        HideWithOutEffects();
        getSupportActionBar().setElevation(0);
        convertireThreadInitialize();
        initializeButtons();
        setFonts();
        Welcome();
    }

    /**
     * Settings are read again each time the screen becomes visible, so changes made in the
     * Settings activity apply on return.
     */
    @Override
    public void onStart() {
        super.onStart();
        getUserSettings();
        EasyTracker.getInstance(this).activityStart(this);
    }

    /**
     * Leaving the screen ends any playback in progress and clears the output.
     */
    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
        stopConversion();
    }

    /**
     * The camera is released here so that the torch goes off and other apps can open the camera
     * while this one is paused.
     */
    @Override
    public void onPause() {
        mAdView.pause();
        stopConversion();
        if (camera != null) {
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getUserSettings();
        mAdView.resume();
    }

    @Override
    public void onDestroy() {
        mAdView.destroy();
        stopConversion();
        super.onDestroy();
    }

    /**
     * Shows the full-screen ad if one has loaded, then lets the activity finish, and stops any
     * playback.
     */
    @Override
    public void onBackPressed() {
        displayInterstitial();
        super.onBackPressed();
        stopConversion();
    }

    /**
     * Looks up the platform's status bar height resource; returns 0 when the identifier is not
     * found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void displayInterstitial() {
        // If Ads are loaded, show Interstitial else show nothing.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * Connected only when there is an active network and it reports a connection; no network at
     * all gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reads auto spacing, live decoding and speed from the default preferences. An empty speed
     * string keeps the current Wpm and unit_time.
     */
    private void getUserSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        auto_spacing = prefs.getBoolean("AutoSpacing", true);
        real_time_conversion = prefs.getBoolean("RealConversion", true);
        String s = prefs.getString("ConversionSpeed", "");
        // The stored speed must be a positive integer string, or the parse or the division throws.
        // For example "20" gives unit_time 1200 / 20 = 60 ms.
        if (!s.equals("")) {
            Wpm = Integer.parseInt(s);
            unit_time = 1200 / Wpm;
        }
    }

    /**
     * Called from the playback thread, so the append is posted to the UI thread, which alone may
     * touch the view. Each call adds one character to the end of the output.
     */
    public void ScrieCandConverteste(final char de_introdus) {
        runOnUiThread(new Runnable() {
            public void run() {
                String mt = ed_converted.getText().toString();
                ed_converted.setText(mt + de_introdus);
            }
        });
    }

    /**
     * Inserts at the selection start rather than at the end, so keying works mid-text; a selected
     * range is not replaced.
     */
    public void ScriereMorse(String de_inserat) {
        final Editable morse = input_et.getText();
        int i = de_inserat.length();
        morse.insert(input_et.getSelectionStart(), de_inserat, 0, i);
    }

    protected synchronized void afisare_text() {
        ed_converted.setText(text_converted);
    }

    protected void afisare_morse() {
        ed_converted.setText(text_morse);
    }

    /**
     * The visibility of btn_morse stands for the whole key group, because Show, Hide and
     * HideWithOutEffects always change all three buttons together. INVISIBLE and GONE both count
     * as hidden.
     */
    private Boolean isMorseKeyboard() {
        return btn_morse.getVisibility() == View.VISIBLE;
    }

    public void setFonts() {
        convert_from.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf"));
        convert_to.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf"));
        ed_converted.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
        input_et.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
    }

    /**
     * Opens the camera on a background task and only when none is open, so repeated calls while
     * lit do nothing. Errors are printed and the torch simply stays off.
     */
    public void FlashOn() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (camera == null) {
                    try {
                        camera = Camera.open();

                        Camera.Parameters p = camera.getParameters();
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(p);
                        camera.startPreview();

                        // Gives the preview a dummy texture, since the camera needs a preview
                        // target while the torch mode is held.
                        camera.setPreviewTexture(new SurfaceTexture(0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();

    }

    /**
     * Stops the preview and releases the camera on a background task, then clears the field so
     * that the next FlashOn opens it again. Calling it while off does nothing.
     */
    public void FlashOff() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
                return null;
            }
        }.execute();
    }

    public void Vibrate(int time) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(time);
    }

    /**
     * Runs on a thread started by the key's ACTION_DOWN and plays an open-ended tone for as long
     * as the key is held. It does this by writing short chunks to a streaming AudioTrack until
     * morse_button_pressed turns false.
     */
    public void UnlimitedSound() {
        double duration = 0.02;                // seconds
        double dnumSamples = duration * SAMPLE_RATE;
        // 0.02 s at 8000 Hz gives 160 samples, or 320 bytes per chunk.
        int numSamples = (int) Math.ceil(dnumSamples);
        double sample[] = new double[numSamples];
        byte generatedSnd[] = new byte[2 * numSamples];

        audioTrackUnlimited = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, numSamples, AudioTrack.MODE_STREAM);
        audioTrackUnlimited.play();


        // keep streaming short tone chunks while the morse button is held
        while (morse_button_pressed) {
            for (int i = 0; i < numSamples; ++i) {      // Fill the sample array
                // 160 samples at 650 Hz is exactly 13 cycles (160 × 650 / 8000), so every chunk
                // ends where the next one starts and the joins make no audible click.
                sample[i] = Math.sin(2 * Math.PI * i / (SAMPLE_RATE / freqOfTone));
            }
            // convert to 16 bit pcm sound array
            // assumes the sample buffer is normalised.
            int idx = 0;
            for (int i = 0; i < numSamples; ++i) {
                double dVal = sample[i];
                // scale to maximum amplitude
                short val = (short) ((dVal * 32767));
                // in 16 bit wav PCM, first byte is the low order byte
                generatedSnd[idx++] = (byte) (val & 0x00ff);
                generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
            }
            // A blocking write in stream mode waits for buffer space, so the loop is paced by
            // playback and checks the key state about every 20 ms.
            audioTrackUnlimited.write(generatedSnd, 0, generatedSnd.length);
        }
        // The track is released once the key is let go, ending the tone within about one chunk.
        if (audioTrackUnlimited != null)
            audioTrackUnlimited.release();

    }

    /**
     * Plays one tone of duration milliseconds and returns only after it has played. The playback
     * thread relies on this blocking, which is why it sleeps 0 instead of the symbol length when
     * sound is on.
     */
    public void Sound(double duration) {

        double dnumSamples = (duration / 1000) * SAMPLE_RATE;

        // At 10 WPM a dot is 120 ms, giving 0.12 × 8000 = 960 samples (1920 bytes); a dash is 360
        // ms, giving 2880 samples.
        int numSamples = (int) Math.ceil(dnumSamples);
        double sample[] = new double[numSamples];
        byte generatedSnd[] = new byte[2 * numSamples];

        for (int i = 0; i < numSamples; ++i) {      // Fill the sample array
            sample[i] = Math.sin(freqOfTone * 2 * Math.PI * i / (SAMPLE_RATE));
        }
        // convert to 16 bit pcm sound array
        // assumes the sample buffer is normalised.
        int idx = 0;
        int i = 0;

        // screen the sound at the start (ramp up)
        int ramp = numSamples / 20;                                    	// Amplitude ramp as a fraction of sample count
        for (i = 0; i < ramp; ++i) {                                     	// Ramp amplitude up (to avoid clicks)
            double dVal = sample[i];
            // Ramp up to maximum
            final short val = (short) ((dVal * 32767 * i / ramp));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        // generate sound
        for (; i < numSamples - ramp; ++i) {                    	// Max amplitude for most of the samples
            double dVal = sample[i];
            // scale to maximum amplitude
            final short val = (short) ((dVal * 32767));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        // screen the sound at the end (ramp down)
        for (; i < numSamples; ++i) {                           	// Ramp amplitude down
            double dVal = sample[i];
            // Ramp down to zero
            final short val = (short) ((dVal * 32767 * (numSamples - i) / ramp));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        // A static track is sized to exactly the generated bytes and played once. A failure during
        // setup is swallowed and leaves audioTrack null.
        AudioTrack audioTrack = null;
        try {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, numSamples * 2, AudioTrack.MODE_STATIC);
            audioTrack.write(generatedSnd, 0, generatedSnd.length);
            audioTrack.play();
        } catch (Exception ignored) {

        }
        // wait until the whole tone has been played
        do {
            int x;
            if (audioTrack != null) {
                x = audioTrack.getPlaybackHeadPosition();
            } else {
                x = numSamples;
            }
            if (x >= numSamples) break;
        } while (true);
        if (audioTrack != null) audioTrack.release();

    }

    /**
     * Signals a dot of one unit on every enabled channel. The vibration runs on its own while
     * Sound blocks, and because Sound returns only after the tone ends, the torch is lit after the
     * tone when both are on.
     */
    protected void Sound_scurt() {
        if (vibration_state)
            Vibrate(unit_time);
        if (sound_state)
            Sound(unit_time);
        if (flash_state) {
            FlashOn();
            Runnable task = new Runnable() {
                public void run() {
                    FlashOff();
                }
            };
            // The torch is switched off on the shared worker after one unit, so this method does
            // not wait for the flash.
            worker.schedule(task, unit_time, TimeUnit.MILLISECONDS);

        }
    }

    /**
     * Same as Sound_scurt for a dash: three units on each channel, which is 360 ms at 10 WPM.
     */
    protected void Sound_lung() {
        if (vibration_state)
            Vibrate(unit_time * 3);
        if (sound_state)
            Sound(unit_time * 3);
        if (flash_state) {
            FlashOn();
            Runnable task = new Runnable() {
                public void run() {
                    FlashOff();
                }
            };
            worker.schedule(task, unit_time * 3, TimeUnit.MILLISECONDS);
        }
    }


    /**
     * Only the icons of active channels are changed to their on variants, so after a rotation the
     * menu reflects the states restored in onRestoreInstanceState.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        MenuItem flash = menu.findItem(R.id.flash);
        MenuItem sound = menu.findItem(R.id.sound);
        MenuItem vibrations = menu.findItem(R.id.vib);

        if (sound_state)
            sound.setIcon(R.drawable.ic_action_sound_on);
        if (vibration_state)
            vibrations.setIcon(R.drawable.ic_action_vibration_on);
        if (flash_state)
            flash.setIcon(R.drawable.ic_action_bulb_on);
        return super.onCreateOptionsMenu(menu);
    }

    private Intent CreateShareIntent() {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = ed_converted.getText().toString();
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        return sharingIntent;
    }

    /**
     * The vibration, sound and flash items toggle their state and icon. Share and copy always use
     * the text currently shown in the output view.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.vib:
                if (vibration_state) {
                    item.setIcon(R.drawable.ic_action_vibration_off);
                    vibration_state = false;
                } else {
                    item.setIcon(R.drawable.ic_action_vibration_on);
                    vibration_state = true;
                }
                break;
            case R.id.sound:
                if (sound_state) {
                    item.setIcon(R.drawable.ic_action_sound_off);
                    sound_state = false;
                } else {
                    item.setIcon(R.drawable.ic_action_sound_on);
                    sound_state = true;
                }
                break;
            case R.id.flash:
                if (flash_state) {
                    item.setIcon(R.drawable.ic_action_bulb_off);
                    flash_state = false;
                } else if (hasFlash()) {
                    item.setIcon(R.drawable.ic_action_bulb_on);
                    flash_state = true;
                }
                break;
            case R.id.share:
                startActivity(Intent.createChooser(CreateShareIntent(), "Share translation with"));
                break;
            case R.id.action_remove_ads:
                // Opens the store app through a market URI and falls back to the web page when no
                // activity handles that scheme.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.morsecode")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.morsecode")));
                }
                break;
            case R.id.settings:
                Intent setari = new Intent(this, Settings.class);
                startActivity(setari);
                break;
            case R.id.menuMorse:
                Intent morse_activity = new Intent(this, MorseCode.class);
                startActivity(morse_activity);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Builds, but does not start, the playback thread. ConvertireText starts it after filling
     * text_converted.
     */
    private void convertireThreadInitialize() {
        convertireThread = new Thread() {

            @Override
            public void run() {

                // ConvertireText puts a newline for each space in the input, so each array entry
                // is one word. For "SOS A" that is "... --- ... " and ".- ".
                text_converted_array = text_converted.split("\n");
                for (String aText_converted_array : text_converted_array) {
                    // The flag is reset only at this line check. The symbol check below returns
                    // without resetting it, which is why ConvertireText clears it before each
                    // start.
                    if (stop_conversion || isInterrupted()) {
                        stop_conversion = false;
                        break;
                    }
                    for (int j = 0; j < aText_converted_array.length(); j++) {
                        if (stop_conversion || isInterrupted()) {
                            return;
                        }
                        // Timing per dash: three units, which the tone takes when sound is on (Sound
                        // blocks for it) and a sleep takes otherwise, then the one-unit gap below:
                        // four units, 480 ms at 10 WPM.
                        if (aText_converted_array.charAt(j) == '-') {
                            ScrieCandConverteste('-');
                            Sound_lung();

                            try {
                                Thread.sleep(sound_state ? 0 : unit_time * 3);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }

                        // A dot costs one unit, the tone or a sleep, and the gap: two units, 240 ms
                        // at 10 WPM.
                        if (aText_converted_array.charAt(j) == '.') {
                            ScrieCandConverteste('.');
                            Sound_scurt();
                            try {
                                Thread.sleep(sound_state ? 0 : unit_time);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // The space after each code adds three units on top of the one-unit gap
                        // below, giving the four units between letters.
                        if (aText_converted_array.charAt(j) == ' ') {
                            ScrieCandConverteste(' ');
                            try {
                                Thread.sleep(unit_time * 3);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Gap after every character in the line, whether a dot, a dash or a space.
                        try {
                            Thread.sleep(unit_time);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                    // The newline is written after each word, then a six-unit pause (720 ms at 10
                    // WPM) separates words.
                    ScrieCandConverteste('\n');
                    try {
                        Thread.sleep(unit_time * 6);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        };
    }

    /**
     * Saves the channel toggles, the direction and the last code lines; the array is null if no
     * text has been converted yet.
     */
    @Override
    //save variables on saving state
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Save current values
        savedInstanceState.putBoolean("mBoolean_flash", flash_state);
        savedInstanceState.putBoolean("mBoolean_sound", sound_state);
        savedInstanceState.putBoolean("mBoolean_vibrations", vibration_state);
        savedInstanceState.putBoolean("mTextToMorse", textToMorse);
        savedInstanceState.putStringArray("mString", text_converted_array);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Missing keys read as false, so a bundle without them restores text-to-Morse reversed. The
     * labels are reset to match the restored direction.
     */
    @Override
    //restore variables on orientation change, etc.
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore state
        flash_state = savedInstanceState.getBoolean("mBoolean_flash");
        sound_state = savedInstanceState.getBoolean("mBoolean_sound");
        vibration_state = savedInstanceState.getBoolean("mBoolean_vibrations");
        textToMorse = savedInstanceState.getBoolean("mTextToMorse");
        text_converted_array = savedInstanceState.getStringArray("mString");
        if (!textToMorse) {
            convert_from.setText("Morse");
            convert_to.setText("Text");
        } else {
            convert_from.setText("Text");
            convert_to.setText("Morse");
        }
    }

    /**
     * Hides the system keyboard attached to the input field's window.
     */
    public void AscundeTastatura() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Main.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input_et.getWindowToken(), 0);
    }

    /**
     * Switching to Morse input shows the key group and hides the system keyboard, since the
     * on-screen keys replace it. Switching back hides the key group so the system keyboard can be
     * used.
     */
    public void swapTextAndMorse() {
        //animation
        Animation anim_swap = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation_swap_rotate);
        btn_swap.startAnimation(anim_swap);

        if (textToMorse) {
            textToMorse = !textToMorse;
            convert_from.setText("Morse");
            convert_to.setText("Text");
            if (!isMorseKeyboard()) {
                Show();
            }
            AscundeTastatura();
        } else {
            textToMorse = !textToMorse;
            convert_from.setText("Text");
            convert_to.setText("Morse");
            if (isMorseKeyboard()) {
                Hide();
            }
        }
    }



    /**
     * Clears the output and sets the stop flag, which the playback thread sees before its next
     * symbol. Any text_converted being played is already split, so clearing it here only affects
     * later reads.
     */
    void stopConversion() {
        text_converted = "";
        stop_conversion = true;
        ed_converted.setText("");
    }

    /**
     * One animation instance is started on all three buttons, so they appear together.
     */
    public void Show() {
        Animation anim_btn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation_button_show);

        btn_space.startAnimation(anim_btn);
        btn_space.setVisibility(View.VISIBLE);

        btn_morse.startAnimation(anim_btn);
        btn_morse.setVisibility(View.VISIBLE);

        btn_backspace.startAnimation(anim_btn);
        btn_backspace.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the buttons' layout space, unlike the GONE used at start.
     */
    public void Hide() {
        Animation  anim_btn_hide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation_button_hide);
        btn_morse.startAnimation(anim_btn_hide);
        btn_morse.setVisibility(View.INVISIBLE);

        btn_space.startAnimation(anim_btn_hide);
        btn_space.setVisibility(View.INVISIBLE);

        btn_backspace.startAnimation(anim_btn_hide);
        btn_backspace.setVisibility(View.INVISIBLE);

    }

    /**
     * Used only at creation, where the keys should take no space and appear without animation.
     */
    public void HideWithOutEffects() {

        btn_morse.setVisibility(View.GONE);
        btn_space.setVisibility(View.GONE);
        btn_backspace.setVisibility(View.GONE);

    }

    /**
     * Compares the display's width and height; a square display is reported as landscape.
     */
    @SuppressWarnings("deprecation")
    public int getScreenOrientation() {

        Display display = getWindowManager().getDefaultDisplay();
        int orientation = (display.getWidth() < display.getHeight()) ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;

        return orientation;

    }

    /**
     * Marks the first-run flag false in the private "PREFERENCE" file on every creation.
     */
    public void Welcome() {
        getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("firstrun", true);
        getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("firstrun", false).commit();

    }

    /**
     * The input label, output label and swap button all flip the direction.
     */
    public void initializeButtons() {

        convert_from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapTextAndMorse();
            }
        });

        convert_to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapTextAndMorse();
            }
        });

        btn_swap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swapTextAndMorse();
            }
        });

        // Returning true consumes ACTION_DOWN, so the key also receives the matching ACTION_UP or
        // ACTION_CANCEL.
        btn_morse.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_morse.setBackgroundResource(R.drawable.ic_button_morse_pressed);
                        long currentTime = System.currentTimeMillis();

                        // a pause of the right length since the last key starts a new letter
                        if (currentTime - lastTime > spaceDelay && currentTime - lastTime < spaceDelay + 2000) {
                            if (input_et.getText().toString().length() > 0 && auto_spacing)
                                ScriereMorse(" ");
                        }
                        // Raising this flag before starting the tone thread lets its loop run from
                        // the start; ACTION_UP or ACTION_CANCEL lowers it and ends the tone.
                        morse_button_pressed = true;

                        if (flash_state)
                            FlashOn();

                        if (sound_state) {
                            Thread thread = new Thread(new Runnable() {

                                public void run() {
                                    UnlimitedSound();
                                }
                            });
                            thread.start();
                        }

                        break;
                    case MotionEvent.ACTION_UP:

                        btn_morse.setBackgroundResource(R.drawable.ic_button_morse);
                        // The press length comes from the event's own timestamps, not wall time.
                        // For example a 100 ms hold is under 140 and writes a dot, while 140 ms or
                        // more writes a dash.
                        long time = event.getEventTime() - event.getDownTime();

                        if (time < dotDashDelay) {
                            ScriereMorse(".");
                            if (real_time_conversion) {
                                ConvertireMorse();
                            }

                        } else {
                            ScriereMorse("-");
                            if (real_time_conversion) {
                                ConvertireMorse();
                            }
                        }

                        // Recorded at release, so the next press measures the gap between letters.
                        // For example a press 800 ms later lies between 540 and 2540 and gets an
                        // auto space.
                        lastTime = System.currentTimeMillis();
                        morse_button_pressed = false;
                        FlashOff();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled press writes nothing, but the key, tone and torch end as on
                        // release.
                        btn_morse.setBackgroundResource(R.drawable.ic_button_morse);
                        morse_button_pressed = false;
                        FlashOff();
                        break;
                }
                return true;
            }
        });

        btn_space.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ScriereMorse(" ");
                if (real_time_conversion) {
                    ConvertireMorse();
                }
            }
        });

        // Deletes the character before the selection start. The text is rebuilt with setText("")
        // and append, then the cursor is put back one place left. For example "..-" with the
        // cursor at 3 becomes ".." with the cursor at 2. At position 0 nothing happens.
        btn_backspace.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String str = input_et.getText() + "";
                int cursor_position = input_et.getSelectionStart();
                if (cursor_position > 0) {
                    str = str.substring(0, cursor_position - 1) + str.substring(cursor_position, str.length());
                    input_et.setText("");
                    input_et.append(str);
                    input_et.setSelection(cursor_position - 1);
                    if (real_time_conversion) {
                        ConvertireMorse();
                    }
                }
            }
        });

        btn_backspace.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {

                input_et.setText("");
                if (real_time_conversion) {
                    ConvertireMorse();
                }

                return true;
            }

        });

        // A double space decodes to a word space. ConvertireMorse keeps the empty token between
        // the two spaces and turns it into ' '.
        btn_space.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {

                ScriereMorse("  ");
                if (real_time_conversion) {
                    ConvertireMorse();
                }

                return true;
            }

        });

        // In text mode this encodes and possibly plays the input. In Morse mode it decodes, then
        // hides the key group and the system keyboard.
        btn_convert.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {

                if (textToMorse) {
                    AscundeTastatura();
                    ConvertireText();
                } else {
                    ConvertireMorse();
                    if (isMorseKeyboard()) {
                        Hide();
                    }
                    AscundeTastatura();
                }
            }

        });

        // In Morse mode a tap on the input brings the keys back and keeps the system keyboard
        // closed.
        input_et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!textToMorse) {
                    if (!isMorseKeyboard()) {
                        Show();
                    }
                    AscundeTastatura();
                }

            }
        });

        // Returning false leaves the touch to the scroll view, so scrolling still works after the
        // keys are hidden.
        scroll_trenslated_text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isMorseKeyboard()) {
                    Hide();
                }
                AscundeTastatura();
                return false;
            }
        });

        btn_clean_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                DeleteInput();
            }
        });

        // touching the translated text collapses the morse keyboard
        ed_converted.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isMorseKeyboard()) {
                    Hide();
                }
                AscundeTastatura();
                return false;
            }
        });

        // Copies whatever the output view currently shows, including a partly played translation.
        ed_converted.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(getApplicationContext(), "Translation copied to clipboard", Toast.LENGTH_SHORT).show();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", ed_converted.getText().toString());
                clipboard.setPrimaryClip(clip);
                return true;
            }
        });

    }

    /**
     * Setting the stop flag also ends a running playback after its current symbol.
     */
    public void DeleteInput() {

        if (isMorseKeyboard()) {
            Hide();
        }

        input_et.setText("");
        ed_converted.setText("");
        text_converted = "";
        stop_conversion = true;
    }

    /**
     * Normalises the input so that each line's tokens are joined by single spaces and each line
     * ends with an extra space. The whole string is then split on single spaces and each token is
     * mapped to a character.
     */
    public void ConvertireMorse() {

        text_morse = input_et.getText().toString();
        morse_converted = "";
        String[] morse_marray = text_morse.split("\n");
        text_morse = "";
        // Example: ".- -...\n-.-." becomes ".- -...  -.-.  ", which splits into ".-", "-...", ""
        // and "-.-." and decodes to A, B, space, C. The output is "Ab c".
        for (int i = 0; i < morse_marray.length; i++) {
            String[] morsearray = morse_marray[i].split(" ");
            for (int j = 0; j < morsearray.length; j++) {
                text_morse = text_morse + morsearray[j] + " ";
            }
            text_morse = text_morse + " ";
        }

        String[] morse_array = text_morse.split(" ");

        HashMap<String, Character> transcode = new HashMap<String, Character>();
        transcode.put(".-", 'A');
        transcode.put("-...", 'B');
        transcode.put("-.-.", 'C');
        transcode.put("-..", 'D');
        transcode.put(".", 'E');
        transcode.put("..-.", 'F');
        transcode.put("--.", 'G');
        transcode.put("....", 'H');
        transcode.put("..", 'I');
        transcode.put(".---", 'J');
        transcode.put("-.-", 'K');
        transcode.put(".-..", 'L');
        transcode.put("--", 'M');
        transcode.put("-.", 'N');
        transcode.put("---", 'O');
        transcode.put(".--.", 'P');
        transcode.put("--.-", 'Q');
        transcode.put(".-.", 'R');
        transcode.put("...", 'S');
        transcode.put("-", 'T');
        transcode.put("..-", 'U');
        transcode.put("...-", 'V');
        transcode.put(".--", 'W');
        transcode.put("-..-", 'X');
        transcode.put("-.--", 'Y');
        transcode.put("--..", 'Z');
        transcode.put(".----", '1');
        transcode.put("..---", '2');
        transcode.put("...--", '3');
        transcode.put("....-", '4');
        transcode.put(".....", '5');
        transcode.put("-....", '6');
        transcode.put("--...", '7');
        transcode.put("---..", '8');
        transcode.put("----.", '9');
        transcode.put("-----", '0');
        transcode.put(".-.-.-", '.');
        transcode.put("--..--", ',');
        transcode.put("---...", ':');
        transcode.put("..--..", '?');
        transcode.put(".----.", '\'');
        transcode.put("-....-", '-');
        transcode.put("-..-.", '/');
        transcode.put("-.--.", '(');
        transcode.put("-.--.-", ')');
        transcode.put(".-..-.", '\"');
        transcode.put(".--.-.", '@');
        transcode.put("-...-", '=');
        transcode.put("\n", ' ');
        transcode.put("  ", ' ');
        transcode.put(" | ", ' ');

        for (int i = 0; i < morse_array.length; i++) {
            Character s = transcode.get(morse_array[i]);
            // Unknown codes, and the empty tokens left by doubled spaces or line breaks, become
            // spaces.
            if (s == null) {
                s = ' ';
            }
            // The first decoded character is held apart so that it escapes the toLowerCase below,
            // which gives the output an initial capital.
            if (i == 0) {
                firstChar = s;
            } else {
                morse_converted = morse_converted + s;
            }
        }
        // text_morse is reused here, changing from the raw input to the decoded text that
        // afisare_morse shows.
        text_morse = firstChar + morse_converted.toLowerCase();
        firstChar = ' ';
        ed_converted.setText("");
        afisare_morse();

    }

    /**
     * Encodes the upper-cased input one character at a time. With any output channel on, it
     * restarts the playback thread, which writes the symbols as they play; otherwise it shows the
     * whole code at once.
     */
    public void ConvertireText() {
        if (isMorseKeyboard()) {
            Hide();
        }
        text_original = input_et.getText().toString().toUpperCase();
        text_converted = "";
        HashMap<Character, String> hMorse = new HashMap<Character, String>();
        // Accented letters share the code of their base letter.
        hMorse.put('A', ".-");
        hMorse.put('Ă', ".-");
        hMorse.put('Â', ".-");
        hMorse.put('B', "-...");
        hMorse.put('C', "-.-.");
        hMorse.put('D', "-..");
        hMorse.put('E', ".");
        hMorse.put('F', "..-.");
        hMorse.put('G', "--.");
        hMorse.put('H', "....");
        hMorse.put('I', "..");
        hMorse.put('Î', "..");
        hMorse.put('J', ".---");
        hMorse.put('K', "-.-");
        hMorse.put('L', ".-..");
        hMorse.put('M', "--");
        hMorse.put('N', "-.");
        hMorse.put('O', "---");
        hMorse.put('P', ".--.");
        hMorse.put('Q', "--.-");
        hMorse.put('R', ".-.");
        hMorse.put('S', "...");
        hMorse.put('?', "...");
        hMorse.put('T', "-");
        hMorse.put('?', "-");
        hMorse.put('U', "..-");
        hMorse.put('V', "...-");
        hMorse.put('W', ".--");
        hMorse.put('X', "-..-");
        hMorse.put('Y', "-.--");
        hMorse.put('Z', "--..");
        hMorse.put('1', ".----");
        hMorse.put('2', "..---");
        hMorse.put('3', "...--");
        hMorse.put('4', "....-");
        hMorse.put('5', ".....");
        hMorse.put('6', "-....");
        hMorse.put('7', "--...");
        hMorse.put('8', "---..");
        hMorse.put('9', "----.");
        hMorse.put('0', "-----");
        hMorse.put('.', ".-.-.-");
        hMorse.put(',', "--..--");
        hMorse.put(':', "---...");
        hMorse.put('?', "..--..");
        hMorse.put('\'', ".----.");
        hMorse.put('-', "-....-");
        hMorse.put('/', "-..-.");
        hMorse.put('(', "-.--.");
        hMorse.put(')', "-.--.-");
        hMorse.put('\"', ".-..-.");
        hMorse.put('@', ".--.-.");
        hMorse.put('=', "-...-");
        hMorse.put(' ', "\n");

        for (int i = 0; i < text_original.length(); i++) {
            String s = hMorse.get(text_original.charAt(i));

            // A character with no code still gets the trailing space below, so it adds a lone
            // space, which plays as a four-unit pause.
            if (s == null) {
                s = "";
            }
            // A space maps to a newline with no trailing space, which splits the playback into
            // words.
            if (s.equals("\n")) {
                text_converted = text_converted + s;
            } else {
                text_converted = text_converted + s + " ";
            }
        }

        ed_converted.setText("");
        if (sound_state || vibration_state || flash_state) {

            stop_conversion = true;
            try {
                // Waits on the UI thread for the old playback to notice the flag. That takes at
                // most one symbol plus its pauses, for example up to 720 ms after a word at 10
                // WPM. join on a thread that was never started returns at once.
                convertireThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            convertireThreadInitialize();

            // Cleared before the start, so the new thread never sees the stop meant for the old one.
            stop_conversion = false;
            convertireThread.start();
        } else {
            afisare_text();
        }

    }
}
