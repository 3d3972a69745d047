/*
 * Guides the user to enable this package's input method in system settings and then pick it as the
 * current keyboard. While the screen is resumed, a CountDownTimer calls refreshKeyboardStatus once
 * a second. That method updates keyboardEnabled and keyboardSelected from InputMethodManager and
 * the secure default-input-method setting, and swaps the two status icons. Once the keyboard is
 * selected it opens ActivityMain_2 and finishes. The button handlers read those flags, so they act
 * on the state from the last check.
 */
package com.torlara.bnkeyboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torlara.bnkeyboard.lite.R;

import java.util.List;

public class ActivityMain_1 extends AppCompatActivity {

    Button enableKeyboardButton,selectKeyboardButton;
    ImageView enableKeyboardIcon, selectKeyboardIcon;
    /**
     * Both start false and only refreshKeyboardStatus changes them, so before the first tick the
     * select button shows the "enable first" toast.
     */
    boolean keyboardEnabled = false, keyboardSelected = false;
    private CountDownTimer pollTimer = null;

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_1);
        context=this;

        enableKeyboardButton = findViewById(R.id.btn_enable_keyboard);
        selectKeyboardButton = findViewById(R.id.btn_select_keyboard);

        enableKeyboardIcon= findViewById(R.id.iv_keyboard_enabler);
        selectKeyboardIcon = findViewById(R.id.iv_keyboard_selector);

        enableKeyboardButton.setOnClickListener(this::onEnableKeyboardClick);
        selectKeyboardButton.setOnClickListener(this::onSelectKeyboardClick);
    }

    private void onEnableKeyboardClick(View view) {

        if(keyboardEnabled){
            Toast.makeText(this, "Successfully Done!", Toast.LENGTH_SHORT).show();
        } else {
            startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
        }
    }

    private void onSelectKeyboardClick(View view) {

        // The picker lists only enabled input methods, so picking is refused until the keyboard is
        // enabled.
        if(!keyboardEnabled){
            Toast.makeText(this, "Enable Keyboard First", Toast.LENGTH_SHORT).show();
        } else {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if(inputMethodManager == null) return;
            inputMethodManager.showInputMethodPicker();
            // showInputMethodPicker returns before the user chooses, so this check sees a choice
            // only if one was already made; later ticks catch the rest.
            refreshKeyboardStatus();
        }
    }

    private void refreshKeyboardStatus() {

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(inputMethodManager == null) return;
        List<InputMethodInfo> list = inputMethodManager.getEnabledInputMethodList();
        // Each entry overwrites the flag, so the loop breaks at the first match. With no match it
        // ends false; with an empty list it keeps its previous value.
        for(int i = 0; i < list.size(); i++) {
            Log.e("Nobin24----", getPackageName() + " : " + list.get(i).getPackageName());
            keyboardEnabled = getPackageName().equalsIgnoreCase(list.get(i).getPackageName());
            if(keyboardEnabled) break;
        }

        if(keyboardEnabled) enableKeyboardIcon.setImageResource(R.mipmap.img_keyboard_enable_true);
        else enableKeyboardIcon.setImageResource(R.mipmap.img_keyboard_enable_false);

        String keyboardName = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // The setting holds a component id such as "com.example.app/.Ime"; the part before "/"
        // ("com.example.app") is compared with this package, ignoring case.
        if(keyboardName.contains("/")) keyboardSelected = getPackageName().equalsIgnoreCase(keyboardName.substring(0,keyboardName.indexOf("/")));
        else keyboardSelected  = keyboardName.startsWith(getPackageName());

        if(keyboardSelected) {
            selectKeyboardIcon.setImageResource(R.mipmap.img_keyboard_enable_true);
            startActivity(new Intent(this, ActivityMain_2.class));
            // finish() takes the setup screen off the back stack once the keyboard is in use.
            finish();
        }
        else selectKeyboardIcon.setImageResource(R.mipmap.img_keyboard_enable_false);
    }

    // Re-checks the keyboard status every second while the screen is visible
    void startPolling() {

        // 5 * 60 * 1000 = 300000 ms with 1000 ms ticks gives about 300 checks. onFinish does
        // nothing, so checking stops after five minutes unless onResume starts a new timer.
        pollTimer = new CountDownTimer(5 * 60 * 1000, 1000) {
            @Override
            public void onTick(long l) {
                refreshKeyboardStatus();
            }

            @Override
            public void onFinish() {

            }
        };

        pollTimer.start();
    }

    void stopPolling() {
        // Guards the case where onPause runs before any timer was created.
        if(pollTimer == null) return;
        pollTimer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with startPolling in onResume, so a timer runs only while the screen is in the
        // foreground.
        stopPolling();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPolling();
    }
}
