package com.torlara.bnkeyboard;

import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Binds SoftKeyboard to a text field as the phone does: the service is created, the host starts
 * input on the field's own input connection, and the input view is created and shown.
 */
public class KeyboardHost {

    public final EditText field = new EditText(RuntimeEnvironment.getApplication());
    public final EditorInfo info = new EditorInfo();
    public final SoftKeyboard keyboard = Robolectric.setupService(SoftKeyboard.class);

    public KeyboardHost(int inputType, int imeOptions) {
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        InputConnection connection = field.onCreateInputConnection(info);
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, keyboard, "doStartInput",
                ClassParameter.from(InputConnection.class, connection),
                ClassParameter.from(EditorInfo.class, info),
                ClassParameter.from(boolean.class, false));
        keyboard.setInputView(keyboard.onCreateInputView());
        keyboard.onStartInputView(info, false);
    }

    public void type(int... codes) {
        for (int code : codes) keyboard.onKey(code, null);
    }

    public String text() {
        return field.getText().toString();
    }
}
