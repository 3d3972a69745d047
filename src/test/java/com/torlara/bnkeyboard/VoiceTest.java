/*
 * Robolectric tests for the mic button. They register a recognition service in the shadow package
 * manager, click the mic, then feed results or errors through the latest ShadowSpeechRecognizer.
 * Each test checks the committed text, the language in the recognizer intent, or whether the
 * language switch is visible, which serves as the sign that listening is on. Without a registered
 * service a click starts a dialog activity instead, and a permissions error starts
 * ActivityLessPermission.
 */
package com.torlara.bnkeyboard;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.View;

import com.sellatro.ActivityLessPermission;
import com.torlara.banglakeyboard.BanglaKeyboard;
import com.torlara.bnkeyboard.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a ResolveInfo for the RecognitionService interface before constructing the host,
     * so a recognizer can be found.
     */
    private KeyboardHost hostWithRecognitionService() {
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "org.example.speech";
        service.serviceInfo.name = "org.example.speech.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        return new KeyboardHost(InputType.TYPE_CLASS_TEXT, 0);
    }

    /**
     * Reads EXTRA_LANGUAGE from the intent the most recent recognizer was last started with, so
     * the value follows the latest language switch.
     */
    private static String language() {
        Intent intent = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        return intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
    }

    @Test
    public void micTypesRecognisedTextSwitchesLanguageAndStops() throws InterruptedException {
        KeyboardHost host = hostWithRecognitionService();
        View mic = host.root.findViewById(R.id.btn_kb_close);
        View language = host.root.findViewById(R.id.btn_kb_voice_switch);
        mic.performClick();
        assertEquals(View.VISIBLE, language.getVisibility());
        // Bangla is the language sent on the first start.
        assertEquals("bn", language());
        Bundle results = new Bundle();
        // The list is copied into an ArrayList because putStringArrayList takes that type.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("আমি")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // The recognised text is committed followed by a space.
        assertEquals("আমি ", host.text());
        language.performClick();
        // The switch saves "en", and the latest recognizer intent already carries it.
        assertEquals("en", BanglaKeyboard.getVoiceLang(app));
        assertEquals("en", language());
        // While voice input runs, typing brings no suggestions: after 200 ms and an idle main
        // looper, the strip is still GONE.
        host.type(2438);
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, host.root.findViewById(R.id.view_suggestions_fixed).getVisibility());
        // A second mic click stops listening and hides the switch.
        mic.performClick();
        assertEquals(View.GONE, language.getVisibility());
        mic.performClick();
        // Swiping down also stops listening and hides the switch.
        host.keyboard.swipeDown();
        assertEquals(View.GONE, language.getVisibility());
    }

    @Test
    public void voiceErrorsAskForThePermissionOrStopAfterMoreThanThree() {
        KeyboardHost host = hostWithRecognitionService();
        View mic = host.root.findViewById(R.id.btn_kb_close);
        View language = host.root.findViewById(R.id.btn_kb_voice_switch);
        mic.performClick();
        // Idles the main looper for 3 seconds so that posted and delayed tasks from the start run
        // before the error arrives.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        // A permissions error launches ActivityLessPermission and stops listening.
        assertEquals(ActivityLessPermission.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, language.getVisibility());

        mic.performClick();
        // Four rounds of two ERROR_NO_MATCH errors each: the switch is still visible at the start
        // of every round and gone after the last, so listening outlasts some errors and stops once
        // they pass the limit.
        for (int error = 1; error <= 4; error++) {
            assertEquals(View.VISIBLE, language.getVisibility());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        }
        assertEquals(View.GONE, language.getVisibility());
    }

    @Test
    public void micWithoutARecognitionServiceOffersTheVoiceDialog() {
        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT, 0);
        host.root.findViewById(R.id.btn_kb_close).performClick();
        // Without a service, the started activity carries a dialog_code equal to
        // ActivityLessDialog.voiceCode, and listening never starts.
        assertEquals(ActivityLessDialog.voiceCode, shadowOf(app).getNextStartedActivity().getIntExtra("dialog_code", 0));
        assertEquals(View.GONE, host.root.findViewById(R.id.btn_kb_voice_switch).getVisibility());
    }
}
