package com.torlara.bnkeyboard;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start in its host, Robolectric (the README's start command, not a test): the splash
 * under ApplicationData, then SoftKeyboard bound to a text field, typing the key codes in -Dkeys.
 * -DdefaultIme=true makes this keyboard the host's default input method.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        String ime = Boolean.getBoolean("defaultIme") ? "com.torlara.bnkeyboard.lite/com.torlara.bnkeyboard.SoftKeyboard"
                : "com.android.inputmethod.latin/.LatinIME";
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD, ime);
        Robolectric.buildActivity(ActivitySplash.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("Splash opened: " + opened.getComponent().getShortClassName());

        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT, 0);
        for (String code : System.getProperty("keys", "").trim().split("\\s+")) {
            if (!code.isEmpty()) host.type(Integer.parseInt(code));
        }
        shadowOf(getMainLooper()).idle();
        System.out.println("Field text: " + host.text());
    }
}
