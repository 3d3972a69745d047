package com.torlara.bnkeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.torlara.bnkeyboard.lite.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.function.BooleanSupplier;

/**
 * Binds SoftKeyboard to a text field as the phone does: the service is created, the host starts
 * input on the field's own input connection, and the input view is created and shown.
 */
public class KeyboardHost {

    public final EditText field = new EditText(RuntimeEnvironment.getApplication());
    public final EditorInfo info = new EditorInfo();
    public final SoftKeyboard keyboard;
    public final View root;
    public final KeyboardView keyboardView;

    public KeyboardHost(int inputType, int imeOptions) {
        // The keyboard's statics outlive a test in the same host.
        SoftKeyboard.shiftLocked = false;
        SoftKeyboard.nightMode = false;
        SoftKeyboard.adView = null;
        SoftKeyboard.adRequested = false;
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        keyboard = Robolectric.setupService(SoftKeyboard.class);
        InputConnection connection = field.onCreateInputConnection(info);
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, keyboard, "doStartInput",
                ClassParameter.from(InputConnection.class, connection),
                ClassParameter.from(EditorInfo.class, info),
                ClassParameter.from(boolean.class, false));
        root = keyboard.onCreateInputView();
        keyboard.setInputView(root);
        keyboardView = root.findViewById(R.id.keyboard);
        keyboard.onStartInputView(info, false);
    }

    public void type(int... codes) {
        for (int code : codes) keyboard.onKey(code, null);
    }

    public String text() {
        return field.getText().toString();
    }

    /** The shown layout's key whose code is now {@code code}, or null. */
    public Keyboard.Key key(int code) {
        for (Keyboard.Key key : keyboardView.getKeyboard().getKeys()) {
            if (key.codes[0] == code) return key;
        }
        return null;
    }

    /** Runs the main looper until the condition holds, giving background tasks time to finish. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
