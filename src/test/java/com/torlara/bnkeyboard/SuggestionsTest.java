/*
 * Robolectric tests that drive a KeyboardHost by typing key codes and clicking views, then check
 * the suggestion strip: which words it shows and in what order, what a tap writes into the field,
 * and when the strip gives way to the settings bar. Each test saves the English flag through
 * host() before building a host. A @Before step blocks until the static Bangla list is non-null,
 * so no test queries an unloaded list. Checks on the strip wait through awaitStrip, because
 * suggestions become visible only after a wait.
 */
package com.torlara.bnkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.Button;

import com.torlara.banglakeyboard.BanglaKeyboard;
import com.torlara.bnkeyboard.lite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {

    /**
     * The Robolectric application, used both for saving preferences and for reaching the database
     * path.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void waitForTheWordLists() throws InterruptedException {
        // banglaEntries is static and filled in the background, so every test waits for it; the
        // asset test below clears it and waits again itself.
        KeyboardHost.await(() -> BanglaKeyboard.banglaEntries != null);
    }

    /**
     * Stores the English flag for the app before constructing the host, so the host built next
     * sees that setting; every test here passes 0 as the second argument.
     */
    private KeyboardHost host(int inputType, boolean english) {
        BanglaKeyboard.saveEnglishFlag(app, english);
        return new KeyboardHost(inputType, 0);
    }

    private static Button button(KeyboardHost host, int id) {
        return host.root.findViewById(id);
    }

    /**
     * Polls until the fixed suggestion row is VISIBLE, which the tests treat as the sign that a
     * lookup has finished and the buttons hold fresh text.
     */
    private static void awaitStrip(KeyboardHost host) throws InterruptedException {
        KeyboardHost.await(() -> host.root.findViewById(R.id.view_suggestions_fixed).getVisibility() == View.VISIBLE);
    }

    @Test
    public void wordDatabaseAssetLoadsBothListsAndIsDeletedAfterwards() throws InterruptedException {
        // Clearing the static list makes the next await prove that reload() itself refills it, not
        // the load awaited in @Before.
        BanglaKeyboard.banglaEntries = null;
        new WordDatabaseHelper(app).reload();
        KeyboardHost.await(() -> BanglaKeyboard.banglaEntries != null);
        assertEquals("the", BanglaKeyboard.englishEntries.get(0).getText());
        assertTrue(BanglaKeyboard.banglaEntries.size() > 100);
        // Once the lists are loaded, the asset file must no longer exist in the database
        // directory.
        assertFalse(app.getDatabasePath("encryptedData.txt").exists());
        new WordDatabaseHelper(app).close();
    }

    @Test
    public void englishWordsShowMostFrequentFirstAndATapReplacesTheTypedPart() throws InterruptedException {
        KeyboardHost host = host(InputType.TYPE_CLASS_TEXT, true);
        host.type(-1, 't', 'h');
        awaitStrip(host);
        assertEquals("the", button(host, R.id.btn_suggestion1).getText().toString());
        assertEquals("that", button(host, R.id.btn_suggestion2).getText().toString());
        // Eleven buttons exist; the eleventh being visible shows that the query filled all of
        // them, matching the limit of 11 checked in olderApiPathFiltersSortsAndLimitsAlike.
        assertEquals(View.VISIBLE, button(host, R.id.btn_suggestion11).getVisibility());
        assertEquals(View.VISIBLE, host.root.findViewById(R.id.btn_kb_suggestions_more).getVisibility());
        host.root.findViewById(R.id.btn_kb_suggestions_more).performClick();
        assertEquals(View.VISIBLE, host.root.findViewById(R.id.view_suggestions_more).getVisibility());
        button(host, R.id.btn_suggestion1).performClick();
        // The expected text starts with a capital although the suggestion reads "the", and a space
        // is appended after it.
        assertEquals("The ", host.text());
        // Choosing a word hides the strip and brings the settings bar back.
        assertEquals(View.VISIBLE, host.root.findViewById(R.id.group_of_settings).getVisibility());
        // After a space, the typed capital is kept too.
        host.type('T', 'h');
        awaitStrip(host);
        button(host, R.id.btn_suggestion1).performClick();
        // The second word follows the first word's trailing space and again gets a space appended.
        assertEquals("The The ", host.text());
    }

    @Test
    public void banglaLayoutAndPhoneticTypingSearchTheBanglaList() throws InterruptedException {
        KeyboardHost host = host(InputType.TYPE_CLASS_TEXT, false);
        // A Bangla-layout key code; the top match for it in the Bangla list is আমি.
        host.type(2438);
        awaitStrip(host);
        assertEquals("আমি", button(host, R.id.btn_suggestion1).getText().toString());
        button(host, R.id.btn_suggestion2).performClick();
        // Tapping the second button replaces the typed letter with that word plus a space.
        assertEquals("আপনি ", host.text());
        host.type(2438);
        awaitStrip(host);
        // The stop button hides the strip at once and restores the settings bar.
        host.root.findViewById(R.id.btn_kb_suggestions_stop).performClick();
        assertEquals(View.GONE, host.root.findViewById(R.id.view_suggestions_fixed).getVisibility());
        assertEquals(View.VISIBLE, host.root.findViewById(R.id.group_of_settings).getVisibility());

        // With the phonetic setting on, an English-flagged host maps Latin 'a' to the Bangla list,
        // so the same top word appears as for the Bangla key.
        BanglaKeyboard.saveAvroEnabled(app, true);
        KeyboardHost phonetic = host(InputType.TYPE_CLASS_TEXT, true);
        phonetic.type('a');
        awaitStrip(phonetic);
        assertEquals("আমি", button(phonetic, R.id.btn_suggestion1).getText().toString());
    }

    @Test
    public void domainSuggestionsReplaceThePartAfterTheDotOrAt() throws InterruptedException {
        // In a URI field, typing a dot switches the strip to domain endings; the tap replaces only
        // the text from the dot on, keeping "ab".
        KeyboardHost url = host(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, true);
        url.type('a', 'b', '.');
        awaitStrip(url);
        assertEquals(".com", button(url, R.id.btn_suggestion1).getText().toString());
        button(url, R.id.btn_suggestion1).performClick();
        assertEquals("ab.com", url.text());

        KeyboardHost mail = host(InputType.TYPE_CLASS_TEXT, true);
        // In a plain text field, an @ followed by 'g' offers mail domains; choosing gmail.com
        // replaces just the 'g' after the @.
        mail.type('x', '@', 'g');
        awaitStrip(mail);
        assertEquals("gmail.com", button(mail, R.id.btn_suggestion3).getText().toString());
        button(mail, R.id.btn_suggestion3).performClick();
        assertEquals("x@gmail.com", mail.text());
    }

    @Test
    public void passwordFieldsAndEmptyWordsShowTheSettingsBar() throws InterruptedException {
        KeyboardHost password = host(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, true);
        password.type('t', 'h');
        // There is no await here: the strip is checked right after typing and must be GONE for a
        // password variation.
        assertEquals(View.GONE, password.root.findViewById(R.id.view_suggestions_fixed).getVisibility());

        KeyboardHost host = host(InputType.TYPE_CLASS_TEXT, true);
        host.type('t');
        awaitStrip(host);
        // Code 32 ends the current word, leaving nothing to suggest, so the strip hides and the
        // settings bar returns.
        host.type(32);
        assertEquals(View.GONE, host.root.findViewById(R.id.view_suggestions_fixed).getVisibility());
        assertEquals(View.VISIBLE, host.root.findViewById(R.id.group_of_settings).getVisibility());
    }

    @Test
    public void olderApiPathFiltersSortsAndLimitsAlike() {
        KeyboardHost host = host(InputType.TYPE_CLASS_TEXT, true);
        // The result at the current SDK level, taken first as the reference list.
        ArrayList<String> streams = host.keyboard.getSuggestions("t", BanglaKeyboard.englishEntries);
        // Lowering SDK_INT to 23 sends getSuggestions down its older-API branch, whose result must
        // equal the reference list.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            assertEquals(streams, host.keyboard.getSuggestions("t", BanglaKeyboard.englishEntries));
        } finally {
            // The finally block sets SDK_INT back to 35, so a failed assertion does not leave the
            // lowered level for later tests in this run.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // Eleven results for "t", led by "the", show that the list is capped at 11 and sorted most
        // frequent first.
        assertEquals(11, streams.size());
        assertEquals("the", streams.get(0));
    }
}
