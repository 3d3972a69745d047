/*
 * Asks for the microphone permission from a screen with one button. A click closes the screen if
 * RECORD_AUDIO is already granted. Otherwise it shows the system request dialog. If a stored flag
 * says that dialog was already shown and Android offers no rationale, it shows a toast and opens
 * the app's page in system settings instead. The request result sets that flag in the
 * "configuration" preferences and closes the screen on a grant.
 */
package com.sellatro;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torlara.bnkeyboard.lite.R;

public class ActivityLessPermission extends Activity {
    /**
     * Preference key for the flag that marks the system dialog as shown at least once; read in
     * requestRecordPermission and set in onRequestPermissionsResult.
     */
    public String permissionKey = "key_record_audio";
    Activity hostActivity;

    /**
     * Closes only when the permission was already held; after a fresh request the screen stays
     * open until onRequestPermissionsResult sees a grant.
     */
    private void onPermissionButtonClick(View v) {
        if (requestRecordPermission(hostActivity)) {
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean requestRecordPermission(Activity activity) {
        boolean permitted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SharedPreferences sp = getSharedPreferences("configuration", MODE_PRIVATE);
            permitted = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            // Asked before and no rationale may be shown: the system dialog will not appear again
            boolean isDenied = !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) && sp.getBoolean(permissionKey, false);
            if (!permitted) {
                if (!isDenied) {
                    // The answer arrives later in onRequestPermissionsResult, which matches on
                    // this same request code.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 12321);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.permission_msg_2), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + hostActivity.getPackageName()));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    hostActivity.startActivity(intent);
                }
            }
        }
        return permitted;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sellatro_permission);
        hostActivity = this;

        findViewById(R.id.ibtn_rec_permission).setOnClickListener(v -> onPermissionButtonClick(v));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 12321) {
            // Written after every result, grant or denial, so a later click can combine it with
            // the rationale check to tell a permanent denial apart.
            getSharedPreferences("configuration", MODE_PRIVATE).edit().putBoolean(permissionKey, true).apply();
            // An empty results array, as when the request is interrupted, takes the denial branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                finish();
            } else {
                Toast.makeText(this, getResources().getString(R.string.permission_msg_2), Toast.LENGTH_LONG).show();
                Toast.makeText(this, getResources().getString(R.string.permission_msg_2), Toast.LENGTH_LONG).show();
            }
        }
    }
}
