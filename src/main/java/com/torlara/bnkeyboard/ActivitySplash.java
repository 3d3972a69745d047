/*
 * Launch screen: it starts the mobile ads SDK and records the current time through
 * BanglaKeyboard.saveInterstitialTime. After a one-second delay it routes to the home or setup
 * screen, depending on whether this package's input method is the default, and finishes.
 */
package com.torlara.bnkeyboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.google.android.gms.ads.MobileAds;
import com.torlara.banglakeyboard.BanglaKeyboard;
import com.torlara.bnkeyboard.lite.R;

public class ActivitySplash extends Activity {

    boolean keyboardIsDefault = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        MobileAds.initialize(this, getResources().getString(R.string.ads_app_id));

        // Saved on every launch, so the stored time is always that of the latest start.
        BanglaKeyboard.saveInterstitialTime(this, System.currentTimeMillis());

        // After one second, opens ActivityMain_2 if this package's input method is already the
        // default, otherwise the setup screen ActivityMain_1. The id is split at "/" as in
        // ActivityMain_1.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                String keyboardName = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
                if(keyboardName.contains("/")) keyboardIsDefault = getPackageName().equalsIgnoreCase(keyboardName.substring(0,keyboardName.indexOf("/")));
                else keyboardIsDefault  = keyboardName.startsWith(getPackageName());

                if(keyboardIsDefault) startActivity(new Intent(ActivitySplash.this, ActivityMain_2.class));
                else startActivity(new Intent(ActivitySplash.this, ActivityMain_1.class));

                // finish() keeps the splash off the back stack, so Back from the next screen does
                // not return here.
                finish();
            }
        }, 1000L);
    }
}
