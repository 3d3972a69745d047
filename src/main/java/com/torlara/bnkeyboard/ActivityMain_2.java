/*
 * Home screen shown once this package's keyboard is selected: it sets a fixed version label and
 * opens the settings or help screen from its two buttons.
 */
package com.torlara.bnkeyboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torlara.bnkeyboard.lite.R;

public class ActivityMain_2 extends AppCompatActivity {

    /**
     * Kept so the click handlers can build intents with the activity as context.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_2);
        this.context = this;
        findViewById(R.id.btn_to_settings).setOnClickListener(this::onSettingsClick);
        findViewById(R.id.btn_help).setOnClickListener(this::onHelpClick);

        TextView versionText = findViewById(R.id.kb_version);
        versionText.setText("Version : 3.3.0");
    }

    private void onHelpClick(View view) {
        startActivity(new Intent(context, ActivityHelp.class));
    }

    private void onSettingsClick(View view) {
        startActivity(new Intent(context, ActivitySettings.class));
    }
}
