/*
 * Robolectric tests for the Main translator screen. They drive its views, options menu, shared
 * preferences and Morse-key touch events, then check its input, output, started intents,
 * clipboard, toasts, audio, vibration and camera. JUnit builds a new instance for each test, so
 * every test gets its own freshly set-up Main through controller and main, and the After method
 * pauses it afterwards. Helpers keep the input cursor at the end of the text and idle the main
 * looper before reading the output. Playback tests poll with real sleeps and deadlines, because
 * the symbols appear over time rather than at once.
 */
package com.callavia.morse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * setup() takes Main through create, start, post-create, resume and visible, so each test
     * begins with a resumed, visible Main.
     */
    private ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
    private Main main = controller.get();

    @After
    public void stopPlayback() {
        controller.pause();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The caller's declared type picks T. If a view has a different type, the unchecked cast
        // fails with a ClassCastException at the call site, not here.
        return (T) main.findViewById(id);
    }

    private String output() {
        // Idling the main looper first runs any posted updates to edit2, so the text read here
        // includes them.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) view(R.id.edit2)).getText().toString();
    }

    private String input() {
        return ((EditText) view(R.id.input_et)).getText().toString();
    }

    private void type(String text) {
        EditText input = view(R.id.input_et);
        input.setText(text);
        // Setting the cursor at the end matters because the Morse, space and backspace keys act at
        // the cursor position.
        input.setSelection(text.length());
    }

    private void convert() {
        view(R.id.button).performClick();
    }

    /**
     * The down time of the current press is shared between the DOWN and UP calls, so both events
     * report the same press start.
     */
    private long pressedAt;

    /** Touches the Morse key: ACTION_DOWN starts a press, ACTION_UP ends it after held ms. */
    private void morseKey(int action, long held) {
        if (action == MotionEvent.ACTION_DOWN) {
            pressedAt = SystemClock.uptimeMillis();
        }
        // The held time is added only to the event time, and no real time passes between the two
        // calls. The press length therefore comes from these event times alone: 100 ms reads as a
        // dot and 200 ms as a dash.
        view(R.id.btn_morse).dispatchTouchEvent(MotionEvent.obtain(pressedAt, pressedAt + held, action, 0, 0, 0));
    }

    private void pressMorseKey(long held) {
        morseKey(MotionEvent.ACTION_DOWN, 0);
        morseKey(MotionEvent.ACTION_UP, held);
    }

    private Menu menu(Main activity) {
        Menu menu = new RoboMenu(activity);
        // A new menu is built on each call, so it shows the toggle state at that moment. The
        // rotation and toggle tests rely on this.
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private void select(Menu menu, int id) {
        main.onOptionsItemSelected(menu.findItem(id));
    }

    private static int iconOf(Menu menu, int id) {
        // The id of the drawable resource the icon was loaded from lets the tests compare icons as
        // resource ids.
        return shadowOf(menu.findItem(id).getIcon()).getCreatedFromResId();
    }

    private Intent nextStarted() {
        // Each call takes the next intent off the queue, so two clicks need two calls.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The device gets a camera flash, and FlashOn and FlashOff run at once on the calling thread. */
    private void giveCameraFlash() {
        // AsyncTask bodies then run synchronously on the thread that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Without this feature, selecting the flash item leaves the bulb off, as
        // togglesFlipStateAndIcon shows.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    /** Counts the bytes of sound written to every AudioTrack from now on. */
    private static AtomicInteger countSoundBytes() {
        AtomicInteger soundBytes = new AtomicInteger();
        // The listener is registered on the shadow class, so it counts writes from every track.
        // Each byte array is one write.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> soundBytes.addAndGet(data.length));
        return soundBytes;
    }

    /** Selects the menu item and starts the screen that it asks for. */
    private <T extends Activity> T startFromMenu(int itemId, Class<T> screen) {
        shadowOf(main).clickMenuItem(itemId);
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building the screen from the started intent passes it the same extras Main sent.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private void setSpeed(String wordsPerMinute) {
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("ConversionSpeed", wordsPerMinute).commit();
        // commit() writes synchronously, and pausing then resuming makes Main read the preferences
        // again.
        controller.pause().resume();
    }

    @Test
    public void startsWithItsScreenAndTheKeysHidden() {
        assertEquals(View.GONE, view(R.id.btn_morse).getVisibility());
        assertEquals(View.GONE, view(R.id.bspace).getVisibility());
        assertEquals(View.GONE, view(R.id.backspace).getVisibility());
        assertEquals("Text", ((TextView) view(R.id.convert_from)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.adView).getVisibility());
        // Main clears firstrun on its first start.
        assertFalse(main.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("firstrun", true));
    }

    @Test
    public void convertsTextToMorse() {
        type("SOS hi");
        convert();
        // Each letter's code is followed by a space, and the word break turns into a newline. So
        // "SOS hi" gives "... --- ... " then "\n" then ".... .. ".
        assertEquals("... --- ... \n.... .. ", output());
    }

    @Test
    public void convertsMorseToTextInSentenceCase() {
        view(R.id.btn_swap).performClick();
        type("... --- ...");
        convert();
        // Morse-to-text output is in sentence case: "... --- ..." gives "Sos", not "SOS".
        assertEquals("Sos", output());
        // One space separates letters and two separate words. ".. --" is "Im" and "-.-. ..- -" is
        // "cut".
        type(".. --  -.-. ..- -");
        convert();
        assertEquals("Im cut", output());
    }

    @Test
    public void playsSoundVibrationAndFlashSymbolBySymbolUntilCleared() throws Exception {
        giveCameraFlash();
        AtomicInteger soundBytes = countSoundBytes();
        // 60 WPM gives a 20 ms unit, so a dot lasts 20 ms and a dash 60 ms.
        setSpeed("60");
        Menu menu = menu(main);
        select(menu, R.id.sound);
        select(menu, R.id.vib);
        select(menu, R.id.flash);

        type("ET");
        convert();
        // Nothing is written right after convert. The symbols are appended as they play.
        assertEquals("", ((TextView) view(R.id.edit2)).getText().toString());
        Camera lit = null;
        long end = System.nanoTime() + 20_000_000_000L;
        // Main releases the camera after playback, so the loop keeps the last camera it saw open.
        // It waits up to 20 s for ". - \n".
        while (!output().equals(". - \n") && System.nanoTime() < end) {
            Camera open = camera();
            lit = open != null ? open : lit;
            Thread.sleep(1);
        }
        assertEquals(". - \n", output());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, lit.getParameters().getFlashMode());
        assertTrue(shadowOf(lit).isReleased());
        // One unit (20 ms at 60 WPM) for the dot and three for the dash, at 8000 16-bit samples a second.
        assertEquals(320 + 960, soundBytes.get());
        // The last vibration was the dash: 3 units of 20 ms, or 60 ms.
        assertEquals(60, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // Twenty dashes at 60 ms each, plus gaps, are still playing when clear is pressed 100 ms
        // later.
        type("TTTTTTTTTTTTTTTTTTTT");
        convert();
        Thread.sleep(100);
        view(R.id.imageButton1).performClick();
        Thread.sleep(100);
        String stopped = output();
        Thread.sleep(300);
        // The output stays unchanged for 300 ms after clear, so playback stopped.
        assertEquals(stopped, output());
    }

    @Test
    public void morseKeyWritesDotsDashesAndSpacesAtTheCursor() throws Exception {
        giveCameraFlash();
        view(R.id.btn_swap).performClick();
        assertEquals(View.VISIBLE, view(R.id.btn_morse).getVisibility());

        // With RealConversion on by default, the output updates after each press: "." shows "E"
        // and ".-" shows "A".
        pressMorseKey(100);
        assertEquals(".", input());
        assertEquals("E", output());
        pressMorseKey(200);
        assertEquals(".-", input());
        assertEquals("A", output());

        // After 600 ms with the key idle, the next press starts a new letter. The dash is written
        // after a space, and ".- -" reads "At".
        Thread.sleep(600);
        pressMorseKey(300);
        assertEquals(".- -", input());
        assertEquals("At", output());

        ((EditText) view(R.id.input_et)).setSelection(0);
        // The dot goes in at the cursor at position 0, so ".- -" becomes "..- -".
        pressMorseKey(50);
        assertEquals("..- -", input());

        // While held, a tone streams and the torch is on; both end on release.
        AtomicInteger soundBytes = countSoundBytes();
        Menu menu = menu(main);
        select(menu, R.id.flash);
        select(menu, R.id.sound);
        // DOWN alone lights the torch and starts the tone. The loop waits up to 5 s for the first
        // sound bytes.
        morseKey(MotionEvent.ACTION_DOWN, 0);
        Camera camera = camera();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        long end = System.nanoTime() + 5_000_000_000L;
        while (soundBytes.get() == 0 && System.nanoTime() < end) {
            Thread.sleep(5);
        }
        assertTrue(soundBytes.get() > 0);
        morseKey(MotionEvent.ACTION_UP, 500);
        assertTrue(shadowOf(camera).isReleased());
        Thread.sleep(50);
        int played = soundBytes.get();
        Thread.sleep(50);
        // The byte count no longer grows 50 ms after release, so the tone stopped.
        assertEquals(played, soundBytes.get());
    }

    private Camera camera() throws Exception {
        // Main's private camera field is read by reflection. It holds null when no camera is open.
        Field field = Main.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(main);
    }

    @Test
    public void spaceAndBackspaceKeys() {
        view(R.id.btn_swap).performClick();
        type("...");
        view(R.id.bspace).performClick();
        assertEquals("... ", input());
        // A long click adds two spaces, which is a word break, so "... " becomes "...   ".
        view(R.id.bspace).performLongClick();
        assertEquals("...   ", input());
        type("... ---");
        ((EditText) view(R.id.input_et)).setSelection(3);
        view(R.id.backspace).performClick();
        // Backspace removes the character before the cursor at 3, which is the third dot. The
        // cursor moves back to 2, and ".. ---" reads "Io".
        assertEquals(".. ---", input());
        assertEquals(2, ((EditText) view(R.id.input_et)).getSelectionStart());
        assertEquals("Io", output());
        view(R.id.backspace).performLongClick();
        assertEquals("", input());
    }

    @Test
    public void swapsDirectionByButtonAndLabels() {
        TextView from = view(R.id.convert_from);
        TextView to = view(R.id.convert_to);
        view(R.id.btn_swap).performClick();
        // The swap button and the space key both get an animation when the direction changes.
        assertNotNull(view(R.id.btn_swap).getAnimation());
        assertEquals("Morse", from.getText().toString());
        assertEquals("Text", to.getText().toString());
        assertEquals(View.VISIBLE, view(R.id.bspace).getVisibility());
        assertNotNull(view(R.id.bspace).getAnimation());
        from.performClick();
        assertEquals("Text", from.getText().toString());
        // Switching back through the label hides the Morse key as INVISIBLE, while at start it is
        // GONE.
        assertEquals(View.INVISIBLE, view(R.id.btn_morse).getVisibility());
        to.performClick();
        assertEquals("Morse", from.getText().toString());
        assertEquals(View.VISIBLE, view(R.id.backspace).getVisibility());
    }

    @Test
    public void clearEmptiesInputAndOutput() {
        type("SOS");
        convert();
        view(R.id.imageButton1).performClick();
        assertEquals("", input());
        assertEquals("", output());
    }

    @Test
    public void longPressOnOutputCopiesIt() {
        type("SOS");
        convert();
        // The looper is flushed first so edit2 holds "... --- ... " before the long press copies
        // it.
        output();
        view(R.id.edit2).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("... --- ... ", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Translation copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheOutput() {
        type("E");
        convert();
        output();
        shadowOf(main).clickMenuItem(R.id.share);
        Intent chooser = nextStarted();
        // The send intent is wrapped in a chooser and carries the output ". " as plain text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(". ", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void receivesTextSharedByAnotherApp() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
        // Main is registered to receive plain-text SEND intents, and the shared text lands in its
        // input.
        ResolveInfo handler = main.getPackageManager().resolveActivity(send, 0);
        assertEquals(Main.class.getName(), handler.activityInfo.name);
        send.setComponent(new ComponentName(main, Main.class));
        Main receiver = Robolectric.buildActivity(Main.class, send).setup().get();
        assertEquals("hello", ((EditText) receiver.findViewById(R.id.input_et)).getText().toString());
    }

    @Test
    public void togglesFlipStateAndIcon() {
        Menu menu = menu(main);
        assertEquals(R.drawable.ic_action_sound_off, iconOf(menu, R.id.sound));
        select(menu, R.id.sound);
        assertEquals(R.drawable.ic_action_sound_on, iconOf(menu, R.id.sound));
        select(menu, R.id.vib);
        assertEquals(R.drawable.ic_action_vibration_on, iconOf(menu, R.id.vib));
        select(menu, R.id.vib);
        assertEquals(R.drawable.ic_action_vibration_off, iconOf(menu, R.id.vib));

        select(menu, R.id.flash);
        // Without the camera-flash feature, selecting flash leaves the bulb off. After the feature
        // is added, the same selection turns it on.
        assertEquals(R.drawable.ic_action_bulb_off, iconOf(menu, R.id.flash));
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        select(menu, R.id.flash);
        assertEquals(R.drawable.ic_action_bulb_on, iconOf(menu, R.id.flash));

        // The new state shows in a menu built afterwards too.
        Menu rebuilt = menu(main);
        assertEquals(R.drawable.ic_action_sound_on, iconOf(rebuilt, R.id.sound));
        assertEquals(R.drawable.ic_action_vibration_off, iconOf(rebuilt, R.id.vib));
        assertEquals(R.drawable.ic_action_bulb_on, iconOf(rebuilt, R.id.flash));
    }

    @Test
    public void removeAdsOpensTheStoreOrTheWebPage() {
        shadowOf(main).clickMenuItem(R.id.action_remove_ads);
        // The first attempt opens the store URI.
        assertEquals(Uri.parse("market://details?id=com.example.morsecode"), nextStarted().getData());

        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.example.morsecode"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, starting an intent that nothing resolves throws. Main then
        // falls back to the web page, which the registered browser can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.action_remove_ads);
        assertEquals(web.getData(), nextStarted().getData());
    }

    @Test
    public void settingsAreEditedAndReadBackOnResume() {
        Settings settings = startFromMenu(R.id.settings, Settings.class);
        assertNotNull(settings.findPreference("AutoSpacing"));
        assertNotNull(settings.findPreference("ConversionSpeed"));
        ((CheckBoxPreference) settings.findPreference("RealConversion")).setChecked(false);

        controller.pause().resume();
        view(R.id.btn_swap).performClick();
        pressMorseKey(50);
        assertEquals(".", input());
        assertEquals("", output());
    }

    @Test
    public void morseTableShowsTheCodes() {
        MorseCode table = startFromMenu(R.id.menuMorse, MorseCode.class);
        ListView list = (ListView) table.findViewById(R.id.morse_code);
        assertEquals("A\t.-", list.getAdapter().getItem(0));
        // The table lists 26 letters, then the digits 1 to 9, so "0" is at index 35.
        assertEquals("0\t-----", list.getAdapter().getItem(35));
    }

    @Test
    public void rotationKeepsTogglesAndDirection() {
        select(menu(main), R.id.sound);
        view(R.id.btn_swap).performClick();
        controller.recreate();
        // recreate() makes a new Main from saved state, so main must point at the new instance.
        main = controller.get();
        assertEquals("Morse", ((TextView) view(R.id.convert_from)).getText().toString());
        assertEquals("Text", ((TextView) view(R.id.convert_to)).getText().toString());
        Menu menu = menu(main);
        assertEquals(R.drawable.ic_action_sound_on, iconOf(menu, R.id.sound));
        assertEquals(R.drawable.ic_action_vibration_off, iconOf(menu, R.id.vib));
        type("...");
        convert();
        // After recreate the direction is still Morse to text: "..." converts to "S".
        assertEquals("S", output());
    }

    @Test
    public void offlineHidesTheBannerAndBackFinishes() {
        ConnectivityManager connectivity =
                (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a newly built Main hides the banner.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Main offline = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(View.GONE, offline.findViewById(R.id.adView).getVisibility());
        offline.onBackPressed();
        assertTrue(offline.isFinishing());
    }

    @Test
    public void answersStatusBarHeightAndOrientation() {
        // The height is looked up as the platform's status_bar_height dimension.
        int id = main.getResources().getIdentifier("status_bar_height", "dimen", "android");
        assertEquals(main.getResources().getDimensionPixelSize(id), main.getStatusBarHeight());
        assertTrue(main.getStatusBarHeight() > 0);
        assertEquals(Configuration.ORIENTATION_PORTRAIT, main.getScreenOrientation());
        // Changing the qualifiers to land changes the reported orientation without recreating
        // Main.
        RuntimeEnvironment.setQualifiers("land");
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, main.getScreenOrientation());
    }
}
