/*
 * Drives SoftKeyboard through KeyboardHost by key codes and checks the keys on the shown layout,
 * the field's text and the saved settings. As the asserted text shows, Bangla letters are typed by
 * their code points. Codes from 55001 up switch layouts or modes, and -1 and -5 act as the
 * platform Keyboard's shift and delete. Settings are written to the default preferences before the
 * host is built. After each test they are cleared and loaded again, so no setting carries over to
 * the next test.
 */
package com.torlara.bnkeyboard;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.Switch;

import com.torlara.banglakeyboard.BanglaKeyboard;
import com.torlara.bnkeyboard.lite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetSettings() {
        // Loading after the clear brings the values the keyboard reads back to their defaults;
        // clearing alone would leave the loaded values in place.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        ActivitySettings.loadPreferences(app);
    }

    /**
     * commit writes synchronously, so the value is in place before the KeyboardHost built next
     * reads it.
     */
    private void setting(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    @Test
    public void banglaVowelKeysTurnIntoSignsAfterAConsonantAndBack() {
        KeyboardHost host = new KeyboardHost(TEXT, 0);
        // Key 2438 is an independent vowel. After the consonant 2453 it gives way to signs such as
        // 2494, labelled "া". Typing a sign brings the vowels back, and so does a space after a
        // consonant.
        assertNotNull(host.key(2438));
        host.type(2453);
        assertNull(host.key(2438));
        assertEquals("া", host.key(2494).label.toString());
        host.type(2494);
        assertEquals("কা", host.text());
        assertNotNull(host.key(2438));
        host.type(2453, 32);
        assertNotNull(host.key(2438));
        assertEquals("কাক ", host.text());
    }

    @Test
    public void rephYaPhalaAndRaPhalaJoinTheLetters() {
        KeyboardHost host = new KeyboardHost(TEXT, 0);
        // 56001 after "কম" gives "কর্ম", with র and the virama put before the last consonant. In
        // the second line, 56002 after র gives র, a zero-width joiner, the virama and য, and after
        // ক gives "ক্য". 56003 after ক gives "ক্র".
        host.type(2453, 2478, 56001);
        assertEquals("কর্ম", host.text());
        host.type(32, 2480, 56002, 32, 2453, 56002, 32, 2453, 56003);
        assertEquals("কর্ম র\u200d্য ক্য ক্র", host.text());
    }

    @Test
    public void banglaShiftAndCapsLayoutsCycleAndCapsReturnsAfterOneKey() {
        KeyboardHost host = new KeyboardHost(TEXT, 0);
        // 55001 shows a layout holding 55002, and 55002 shows one holding 55003. One typed letter
        // from there goes back to the layout with 55001. The three layout keys typed in a row type
        // nothing and also end on that layout, so the text is only "ঌ".
        host.type(55001);
        assertNotNull(host.key(55002));
        host.type(55002);
        assertNotNull(host.key(55003));
        host.type(2444);
        assertNotNull(host.key(55001));
        host.type(55001, 55002, 55003);
        assertNotNull(host.key(55001));
        assertEquals("ঌ", host.text());
    }

    @Test
    public void englishTypingCapitalisesShiftsLocksAndDeletes() {
        // The English flag is saved before the host is built, so the keyboard opens on the English
        // layout.
        BanglaKeyboard.saveEnglishFlag(app, true);
        KeyboardHost host = new KeyboardHost(TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The cap-sentences flag capitalises the first letter, and -1 shifts only the next one,
        // giving "HiAb".
        host.type('h', 'i', -1, 'a', 'b');
        assertEquals("HiAb", host.text());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the one-second pause, two shifts in a row lock shift.
        host.type(-1, -1, 'c', 'd');
        assertTrue(SoftKeyboard.shiftLocked);
        ((LatinKeyboardView) host.keyboardView).onLongPress(host.key(-1));
        host.type('e', -5, -5, 'f');
        assertEquals("HiAbCf", host.text());
    }

    @Test
    public void autoCapitaliseFollowsItsSetting() {
        // With auto-capitalise off, a cap-sentences field still gets a lower-case "h".
        setting("pref_auto_capitalise", false);
        BanglaKeyboard.saveEnglishFlag(app, true);
        KeyboardHost host = new KeyboardHost(TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 0);
        host.type('h');
        assertEquals("h", host.text());
    }

    @Test
    public void phoneticTypingComposesBanglaAndDeletesStepByStep() {
        KeyboardHost host = new KeyboardHost(TEXT, 0);
        // 55013 turns phonetic typing on, which isAvroEnabled reports as saved. It shows the
        // layout with 55011 and Bangla suggestions.
        host.type(55013);
        assertTrue(BanglaKeyboard.isAvroEnabled(app));
        assertNotNull(host.key(55011));
        Button first = host.root.findViewById(R.id.btn_suggestion1);
        assertEquals("তুমি", first.getText().toString());
        // Latin letters are composed into Bangla. One delete takes back one composing step, and a
        // space ends the word, so "kha" starts a new one. A second 55013 turns the mode off, and
        // the suggestions go back to English.
        host.type('a', 'm', 'i');
        assertEquals("আমি", host.text());
        host.type(-5);
        assertEquals("আম", host.text());
        host.type(32, 'k', 'h', 'a');
        assertEquals("আম খা", host.text());
        host.type(55013);
        assertFalse(SoftKeyboard.phoneticMode);
        assertEquals("the", first.getText().toString());
    }

    @Test
    public void layoutSwitchesAreSavedAndSymbolsOfferTheBanglaNumberDialogOnce() {
        KeyboardHost host = new KeyboardHost(TEXT, 0);
        // The first time, 55015 opens the symbols and starts the Bangla number dialog. 55016 shows
        // the second symbols page, and 55012 saves and shows English with a number row (49) and a
        // "%" popup on q.
        host.type(55015);
        assertNotNull(host.key(55016));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLessDialog.banglaNumberCode, dialog.getIntExtra("dialog_code", 0));
        host.type(55016);
        assertNotNull(host.key(55012));
        host.type(55012);
        assertTrue(BanglaKeyboard.isEnglishMode(app));
        assertNotNull(host.key(49));
        assertEquals("%", host.key('q').popupCharacters.toString());
        // A second visit to the symbols starts no dialog, and 55011 saves the switch back to
        // Bangla.
        host.type(55015, '5', '!');
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(host.key(55011));
        host.type(55011);
        assertFalse(BanglaKeyboard.isEnglishMode(app));
        assertEquals("5!", host.text());
    }

    @Test
    public void numberRowAndExtraKeysSettingsChooseTheEnglishLayout() {
        // With both settings off, the English layout has no key 49 and q has no popup.
        setting("pref_number_row", false);
        setting("pref_extra_keys_enabled", false);
        KeyboardHost host = new KeyboardHost(TEXT, 0);
        host.type(55012);
        assertNull(host.key(49));
        assertNull(host.key('q').popupCharacters);
    }

    @Test
    public void enterKeyFollowsTheFieldsAction() {
        KeyboardHost go = new KeyboardHost(TEXT, EditorInfo.IME_ACTION_GO);
        int[] action = {0};
        // The listener stores the action id it gets and reports it handled when the id is above 0.
        go.field.setOnEditorActionListener((view, actionId, event) -> (action[0] = actionId) > 0);
        // The enter key, code 10, follows the field's ime option. GO shows a "Go" label and sends
        // IME_ACTION_GO, SEARCH shows an icon in place of a label, and a multi-line field gets a
        // newline.
        assertEquals("Go", go.key(10).label.toString());
        go.type(10);
        assertEquals(EditorInfo.IME_ACTION_GO, action[0]);

        KeyboardHost search = new KeyboardHost(TEXT, EditorInfo.IME_ACTION_SEARCH);
        assertNull(search.key(10).label);
        assertNotNull(search.key(10).icon);

        KeyboardHost multiLine = new KeyboardHost(TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0);
        multiLine.type('a', 10);
        assertEquals("a\n", multiLine.text());
    }

    @Test
    public void longPressCutsCopiesPastesAndTypesBanglaDigitsAndPopups() {
        KeyboardHost host = new KeyboardHost(TEXT, 0);
        LatinKeyboardView view = (LatinKeyboardView) host.keyboardView;
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Long-pressing 2453 with nothing selected shows the msg_selected_nothing toast.
        view.onLongPress(host.key(2453));
        assertEquals(app.getString(R.string.msg_selected_nothing), ShadowToast.getTextOfLatestToast());
        host.type(55012);
        // On English, long presses act on the field: v pastes, c copies and x cuts. x puts the
        // selection on the clipboard in place of "bye" and empties the field. Then v pastes
        // "hello" back, 1 types "১" and q types its "%".
        view.onLongPress(host.key('v'));
        assertEquals("Clipboard Empty!", ShadowToast.getTextOfLatestToast());
        host.field.setText("hello");
        host.field.setSelection(0, 5);
        view.onLongPress(host.key('c'));
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to Clipboard", ShadowToast.getTextOfLatestToast());
        clipboard.setPrimaryClip(ClipData.newPlainText("", "bye"));
        view.onLongPress(host.key('x'));
        assertEquals("", host.text());
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        view.onLongPress(host.key('v'));
        view.onLongPress(host.key('1'));
        view.onLongPress(host.key('q'));
        assertEquals("hello১%", host.text());
    }

    @Test
    public void nightModeSettingsStopSuggestionsAndVibrationControls() {
        setting("pref_key_vibration", true);
        KeyboardHost host = new KeyboardHost(TEXT, 0);
        ((Switch) host.root.findViewById(R.id.swt_night_mode)).setChecked(true);
        assertTrue(SoftKeyboard.nightMode);
        ColorDrawable background = (ColorDrawable) host.root.findViewById(R.id.iv_kb_background).getBackground();
        assertEquals(app.getColor(R.color.NightModeColorBG), background.getColor());
        host.root.findViewById(R.id.btn_settings).performClick();
        assertEquals(ActivitySplash.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        host.type(55012, 'o', 'f');
        assertEquals(30, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void everyLayoutDrawsInDayAndNightAndTheDotFollowsPhoneticMode() {
        KeyboardHost host = new KeyboardHost(TEXT, 0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1200, Bitmap.Config.ARGB_8888));
        // Routes are typed in order, each from the layout the previous one left, so every layout
        // reached is drawn once in each mode.
        int[][] routes = {{}, {55001}, {55002}, {55003, 2453}, {55015}, {55016, 55012}};
        for (boolean night : new boolean[]{false, true}) {
            SoftKeyboard.nightMode = night;
            LatinKeyboardView.paintsDirty = LatinKeyboardView.drawablesDirty = true;
            for (int[] route : routes) {
                host.type(route);
                host.keyboardView.draw(canvas);
            }
            // These English layouts are set on the view directly and drawn in both modes.
            for (ActionKeyboard layout : new ActionKeyboard[]{SoftKeyboard.englishKeyboard,
                    SoftKeyboard.englishNumlessKeyboard, SoftKeyboard.englishNumlessSymbolKeyboard}) {
                host.keyboardView.setKeyboard(layout);
                host.keyboardView.draw(canvas);
            }
        }
        // In phonetic mode, key 46 gives way to 2404.
        host.type(55013);
        host.keyboardView.draw(canvas);
        assertTrue(SoftKeyboard.phoneticMode);
        assertNull(host.key(46));
        assertNotNull(host.key(2404));

        // On the Bangla caps layout, turning phonetic typing off gives the dot its code back.
        host.type(55011, 55002);
        host.keyboardView.draw(canvas);
        host.type(55013);
        host.keyboardView.draw(canvas);
        assertNotNull(host.key(46));
    }
}
