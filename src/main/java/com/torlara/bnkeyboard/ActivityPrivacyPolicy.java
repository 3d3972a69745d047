/*
 * Reuses the help layout's WebView to show the privacy policy HTML page bundled in the app assets;
 * it does nothing else.
 */
package com.torlara.bnkeyboard;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.torlara.bnkeyboard.lite.R;

public class ActivityPrivacyPolicy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        WebView webView = findViewById(R.id.wv_parent);
        webView.loadUrl("file:///android_asset/privacy_policy_app_torlara.html");
    }
}
