/*
 * Checks the app's screens with Robolectric. The splash picks setup or home by the default input
 * method, and the setup screen follows which input methods are enabled and chosen. The home,
 * settings, help and privacy screens open what their buttons name. The dialog and permission
 * activities close, or open store and settings pages, as their buttons, saved counters and
 * permission state say. Helpers set the input method state, step the main looper clock, read the
 * next started intent and reach the preference fragment.
 */
package com.torlara.bnkeyboard;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.*;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.*;
import android.webkit.WebView;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import com.sellatro.ActivityLessPermission;
import com.torlara.bnkeyboard.lite.R;
import java.time.Duration;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * OURS and OTHER are default-input-method component names; LITE is the package the setup
     * screen looks for among the enabled input methods.
     */
    private static final String OURS = "com.torlara.bnkeyboard.lite/com.torlara.bnkeyboard.SoftKeyboard";
    private static final String OTHER = "com.android.inputmethod.latin/.LatinIME";
    private static final String LITE = "com.torlara.bnkeyboard.lite";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Loaded settings statics persist between tests in one process, so vibration is set back to
     * off and the size to 100.
     */
    @After
    public void resetStatics() {
        ActivitySettings.keyVibration = false;
        ActivitySettings.keyboardSizePercent = 100;
    }

    /**
     * Writes the default input method to secure settings and makes the input method manager report
     * one enabled input method from enabledPackage; "x" stands for no enabled package of ours.
     */
    private void ime(String defaultIme, String enabledPackage) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, defaultIme);
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(List.of(new InputMethodInfo(enabledPackage, "Ime", "label", null)));
    }

    /**
     * idleFor advances the shadow clock and runs whatever falls due, so delayed posts such as the
     * splash timer can be stepped to the millisecond.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next started activity: its class, or its action and data. */
    private String next() {
        // Each call takes the next recorded intent, or gives null if there is none. An explicit
        // intent gives its class name; otherwise it gives "action data", such as the input method
        // settings action followed by "null".
        Intent i = shadowOf(app).getNextStartedActivity();
        if (i == null) return null;
        return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getDataString();
    }

    private SharedPreferences prefs(String name) {
        // null reads the default preferences; any other name reads the private preferences file of
        // that name.
        return name == null ? PreferenceManager.getDefaultSharedPreferences(app) : app.getSharedPreferences(name, 0);
    }

    private static int icon(Activity a, int id) {
        // Gives the resource id of the image's drawable, so that the enabled and disabled icons
        // can be told apart.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void splashOpensHomeOrSetupAfterOneSecond() {
        // With our keyboard as default the splash opens home (ActivityMain_2); otherwise it opens
        // setup (ActivityMain_1). Either way nothing starts at 900 ms, the screen starts at 1000
        // ms and the splash finishes.
        String[][] cases = {{OURS, ActivityMain_2.class.getName()}, {OTHER, ActivityMain_1.class.getName()}};
        for (String[] c : cases) {
            ime(c[0], "x");
            Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
            idle(900);
            assertNull(next());
            idle(100);
            assertEquals(c[1], next());
            assertTrue(splash.isFinishing());
        }
        // The splash also records interstitial_last in my_prefs.
        assertTrue(prefs("my_prefs").contains("interstitial_last"));
    }

    @Test
    public void setupScreenFollowsEnableAndSelect() {
        // Nothing of ours enabled: the enabler icon is off, enable opens the input method
        // settings, and select only shows a toast.
        ime(OTHER, "com.android.inputmethod.latin");
        Activity a = Robolectric.buildActivity(ActivityMain_1.class).setup().get();
        // Each state change is followed by a second of looper time, after which the icons match
        // it.
        idle(1000);
        assertEquals(R.mipmap.img_keyboard_enable_false, icon(a, R.id.iv_keyboard_enabler));
        a.findViewById(R.id.btn_enable_keyboard).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS + " null", next());
        a.findViewById(R.id.btn_select_keyboard).performClick();
        assertEquals("Enable Keyboard First", ShadowToast.getTextOfLatestToast());

        // Enabled but not default: the enabler is on and the selector off, and enable now only
        // shows a success toast.
        ime(OTHER, LITE);
        idle(1000);
        assertEquals(R.mipmap.img_keyboard_enable_true, icon(a, R.id.iv_keyboard_enabler));
        assertEquals(R.mipmap.img_keyboard_enable_false, icon(a, R.id.iv_keyboard_selector));
        a.findViewById(R.id.btn_enable_keyboard).performClick();
        assertEquals("Successfully Done!", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btn_select_keyboard).performClick(); // picker: no toast, nothing started
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(next());

        // Once ours is the default, the selector turns on, home starts and setup finishes.
        ime(OURS, LITE);
        idle(1000);
        assertEquals(R.mipmap.img_keyboard_enable_true, icon(a, R.id.iv_keyboard_selector));
        assertEquals(ActivityMain_2.class.getName(), next());
        assertTrue(a.isFinishing());
    }

    @Test
    public void homeShowsVersionAndOpensSettingsAndHelp() {
        Activity a = Robolectric.buildActivity(ActivityMain_2.class).setup().get();
        assertEquals("Version : 3.3.0", ((TextView) a.findViewById(R.id.kb_version)).getText().toString());
        a.findViewById(R.id.btn_to_settings).performClick();
        assertEquals(ActivitySettings.class.getName(), next());
        a.findViewById(R.id.btn_help).performClick();
        assertEquals(ActivityHelp.class.getName(), next());
    }

    private static PreferenceFragment fragment(Activity a) {
        // Pending transactions are run so the fragment added by the activity is attached before it
        // is looked up.
        a.getFragmentManager().executePendingTransactions();
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void click(Preference p) {
        // Calls the preference's click listener directly, so the preference must have one set.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }

    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsTitlePrivacyPauseAndBack() {
        ActivityController<ActivitySettings> c = Robolectric.buildActivity(ActivitySettings.class).setup();
        Toolbar toolbar = c.get().findViewById(R.id.material_toolbar);
        assertEquals("Settings", toolbar.getTitle().toString());
        // The privacy preference starts ActivityPrivacyPolicy.
        click(fragment(c.get()).findPreference("pref_privacy_policy"));
        assertEquals(ActivityPrivacyPolicy.class.getName(), next());

        // Pausing the screen reads the committed preferences into the ActivitySettings statics, as
        // the asserts after it show.
        prefs(null).edit().putBoolean("pref_key_vibration", true).putInt("pref_kb_size_in_percent", 85).commit();
        c.pause();
        assertTrue(ActivitySettings.keyVibration);
        assertEquals(85, ActivitySettings.keyboardSizePercent);

        // The toolbar's ImageButton child is its navigation button; clicking it finishes the
        // activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void settingsResizeEnablesSizeAndSizeDialogSaves() {
        PreferenceFragment f = fragment(Robolectric.buildActivity(ActivitySettings.class).setup().get());
        Preference size = f.findPreference("pref_kb_size_in_percent");
        CheckBoxPreference resize = (CheckBoxPreference) f.findPreference("pref_kb_resize_enabled");
        // The size preference stays disabled until resize is checked and its click listener runs.
        assertFalse(size.isEnabled());
        resize.setChecked(true);
        click(resize);
        assertTrue(size.isEnabled());

        // {button, seek bar value, value saved}
        int[][] cases = {{AlertDialog.BUTTON_POSITIVE, 85, 85}, {AlertDialog.BUTTON_NEUTRAL, 60, 100},
                {AlertDialog.BUTTON_NEGATIVE, 70, 100}};
        for (int[] c : cases) {
            click(size);
            ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sBar_kb_height)).setProgress(c[1]);
            press(c[0]);
            assertEquals(c[2], prefs(null).getInt("pref_kb_size_in_percent", -1));
            assertEquals(c[2] + "%", size.getSummary().toString());
        }
    }

    @Test
    public void settingsResetAsksThenWritesDefaults() {
        SharedPreferences p = prefs(null);
        p.edit().putBoolean("pref_key_vibration", true).putBoolean("pref_kb_resize_enabled", true)
                .putInt("pref_kb_size_in_percent", 85).commit();
        PreferenceFragment f = fragment(Robolectric.buildActivity(ActivitySettings.class).setup().get());
        Preference size = f.findPreference("pref_kb_size_in_percent");
        // The summary is filled from the stored 85 when the screen opens.
        assertEquals("85%", size.getSummary().toString());
        click(f.findPreference("pref_settings_reset"));
        // Clicking reset only opens the confirmation dialog; nothing is written until positive is
        // pressed.
        assertTrue(p.getBoolean("pref_key_vibration", false));
        press(AlertDialog.BUTTON_POSITIVE);
        // Positive turns vibration and resize off and the size back to 100, disables the size
        // preference and refreshes its summary.
        assertFalse(p.getBoolean("pref_key_vibration", true));
        assertFalse(p.getBoolean("pref_kb_resize_enabled", true));
        assertEquals(100, p.getInt("pref_kb_size_in_percent", -1));
        assertFalse(size.isEnabled());
        assertEquals("100%", size.getSummary().toString());
    }

    @Test
    public void helpAndPrivacyLoadPagesAndBannerShowsWhenLoaded() {
        // The help screen loads its page from the app's assets. Its banner container stays gone
        // until idling the looper delivers the ad load.
        Activity help = Robolectric.buildActivity(ActivityHelp.class).create().get();
        assertEquals("file:///android_asset/help_page.html", shadowOf((WebView) help.findViewById(R.id.wv_parent)).getLastLoadedUrl());
        View banner = help.findViewById(R.id.ad_view_container_help);
        assertEquals(View.GONE, banner.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        help = Robolectric.buildActivity(ActivityPrivacyPolicy.class).setup().get();
        assertEquals("file:///android_asset/privacy_policy_app_torlara.html", shadowOf((WebView) help.findViewById(R.id.wv_parent)).getLastLoadedUrl());
    }

    /** Shows the dialog for the code and clicks the button: the dialog closes, the activity finishes. */
    private void dialog(int code, int button) {
        // ActivityLessDialog shows the dialog chosen by the dialog_code extra. Each button checked
        // here both closes that dialog and finishes the activity.
        Activity a = Robolectric.buildActivity(ActivityLessDialog.class,
                new Intent(app, ActivityLessDialog.class).putExtra("dialog_code", code)).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertTrue(a.isFinishing());
    }

    @Test
    public void rateUsDialogButtonsCloseAndStopItForGood() {
        // Later starts nothing and stores 101 in rate_us_value, which lies outside the 4 to 98
        // window, so rate-us is no longer offered.
        dialog(101, R.id.btn_dialog_later);
        assertNull(next());
        assertEquals(101, prefs("my_prefs").getInt("rate_us_value", 0));
        assertFalse(ActivityLessDialog.shouldShowRateUs(app));
        dialog(101, R.id.btn_dialog_ok);
        // OK opens this package's store details page.
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.torlara.bnkeyboard.lite", next());
    }

    @Test
    public void numberAndVoiceDialogsCloseAndNoCodeShowsNothing() {
        // The number dialog's OK records is_bangla_number_shown; the voice dialog's no starts
        // nothing, and its ok opens a store page.
        dialog(102, R.id.btn_dialog_bn_ok);
        assertTrue(prefs("my_prefs").getBoolean("is_bangla_number_shown", false));
        dialog(103, R.id.btn_dialog_voice_no);
        assertNull(next());
        dialog(103, R.id.btn_dialog_voice_ok);
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.google.android.googlequicksearchbox", next());
        // Without a dialog_code extra, no new dialog appears: the latest dialog is still the last
        // one.
        Dialog last = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(ActivityLessDialog.class).setup();
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateUsWindowIsFourToNinetyEight() {
        // The window is inclusive: 4 and 98 show the dialog, while 0, 3 and 99 do not.
        int[][] cases = {{0, 0}, {3, 0}, {4, 1}, {98, 1}, {99, 0}};
        for (int[] c : cases) {
            prefs("my_prefs").edit().putInt("rate_us_value", c[0]).commit();
            assertEquals(c[1] == 1, ActivityLessDialog.shouldShowRateUs(app));
        }
        prefs("my_prefs").edit().putInt("rate_us_value", 3).commit();
        // incrementRateCounter with false adds one, so 3 becomes 4 and enters the window.
        ActivityLessDialog.incrementRateCounter(app, false);
        assertEquals(4, prefs("my_prefs").getInt("rate_us_value", 0));
    }

    @Test
    public void permissionRequestDenyThenSettingsAndGrantFinishes() {
        String request = "android.content.pm.action.REQUEST_PERMISSIONS null";
        // The first click requests RECORD_AUDIO with request code 12321.
        ActivityLessPermission a = Robolectric.buildActivity(ActivityLessPermission.class).setup().get();
        a.findViewById(R.id.ibtn_rec_permission).performClick();
        assertEquals(request, next());
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(12321, asked.requestCode);
        assertEquals(RECORD_AUDIO, asked.requestedPermissions[0]);
        // A denial shows permission_msg_2, records key_record_audio in the configuration
        // preferences and leaves the screen open.
        a.onRequestPermissionsResult(12321, new String[]{RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.permission_msg_2), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs("configuration").getBoolean("key_record_audio", false));
        assertFalse(a.isFinishing());

        // Asked again on a new screen: repeated while the rationale may be shown, else app details.
        a = Robolectric.buildActivity(ActivityLessPermission.class).setup().get();
        // On a new screen, the request is repeated while the rationale may be shown. Once it may
        // not, the button opens this package's app details settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        a.findViewById(R.id.ibtn_rec_permission).performClick();
        assertEquals(request, next());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, false);
        a.findViewById(R.id.ibtn_rec_permission).performClick();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:com.torlara.bnkeyboard.lite", next());

        // A granted result with the same code finishes the screen.
        a.onRequestPermissionsResult(12321, new String[]{RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(a.isFinishing());

        // Already granted, e.g. in the system settings: the button closes the screen.
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        a = Robolectric.buildActivity(ActivityLessPermission.class).setup().get();
        a.findViewById(R.id.ibtn_rec_permission).performClick();
        assertTrue(a.isFinishing());
    }
}
