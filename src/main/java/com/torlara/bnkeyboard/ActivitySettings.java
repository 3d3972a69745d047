/*
 * Settings screen for the keyboard. A preference fragment edits values in the default shared
 * preferences, and the static loadPreferences copies them into public static fields that keyboard
 * code reads. When the screen pauses, those fields are reloaded and flags are raised on
 * SoftKeyboard and LatinKeyboardView for them to act on. The switches and the resize checkbox are
 * stored by the preference widgets themselves; the size value and the reset are written by hand
 * from dialogs.
 */
package com.torlara.bnkeyboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torlara.bnkeyboard.lite.R;

public class ActivitySettings extends AppCompatActivity {

    /**
     * Static copies of the stored settings. The initial values match the defaults used by
     * loadPreferences and resetDefaults, so they are right even before the first load.
     */
    public static boolean autoCapitalise = true;
    public static boolean numberRow = true;
    public static boolean keySound = true;
    public static boolean keyVibration = false;
    public static boolean extraKeysEnabled = true;
    public static boolean resizeEnabled = false;
    public static int keyboardSizePercent = 100;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        this.context = this;

        //region === TOOLBAR ===
        Toolbar toolbar = findViewById(R.id.material_toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(getResources().getString(R.string.activity_settings));
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white_24dp);
        // The navigation arrow simply finishes the activity rather than navigating to a parent.
        toolbar.setNavigationOnClickListener(this::onNavigateUp);
        //endregion

        getFragmentManager().beginTransaction().replace(R.id.fragment_container, new SettingsFragment()).commit();
    }

    private void onNavigateUp(View view) {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reloading on pause picks up every change made on this screen, including values written
        // with apply(), because the in-memory preferences change at once.
        loadPreferences(context);
    }

    public static void loadPreferences(Context context) {

        // Keys and defaults here must match those the fragment writes in resetDefaults and
        // saveKeyboardSize, or a field can load a different value than the screen showed.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        autoCapitalise = sharedPreferences.getBoolean("pref_auto_capitalise", true);
        extraKeysEnabled = sharedPreferences.getBoolean("pref_extra_keys_enabled", true);
        keySound = sharedPreferences.getBoolean("pref_key_sound", true);
        keyVibration = sharedPreferences.getBoolean("pref_key_vibration", false);
        numberRow = sharedPreferences.getBoolean("pref_number_row", true);
        resizeEnabled = sharedPreferences.getBoolean("pref_kb_resize_enabled", false);
        keyboardSizePercent = sharedPreferences.getInt("pref_kb_size_in_percent", 100);

        // Both flags are raised every time, even when no setting changed.
        SoftKeyboard.keyboardInitPending = true;
        LatinKeyboardView.paintsDirty = true;
    }

    public static class SettingsFragment extends PreferenceFragment {

        SwitchPreference autoCapitalisePref, extraKeysPref, keySoundPref, keyVibrationPref, numberRowPref;
        CheckBoxPreference resizePref;
        Preference sizePref, resetPref, privacyPref;

        /**
         * Working copy of the size in percent: seek-bar moves change it, and only OK, Default or a
         * reset write it to preferences.
         */
        int keyboardSize = 100;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_preferances);

            autoCapitalisePref = (SwitchPreference) findPreference("pref_auto_capitalise");
            extraKeysPref = (SwitchPreference) findPreference("pref_extra_keys_enabled");
            keySoundPref = (SwitchPreference) findPreference("pref_key_sound");
            keyVibrationPref = (SwitchPreference) findPreference("pref_key_vibration");
            numberRowPref = (SwitchPreference) findPreference("pref_number_row");
            resizePref = (CheckBoxPreference) findPreference("pref_kb_resize_enabled");
            sizePref = findPreference("pref_kb_size_in_percent");
            resetPref = findPreference("pref_settings_reset");
            privacyPref = findPreference("pref_privacy_policy");

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            keyboardSize = sharedPreferences.getInt("pref_kb_size_in_percent", 100);
            // A plain Preference shows no stored value itself, so its summary is filled from
            // preferences by hand.
            sizePref.setSummary(keyboardSize + "%");
            // The size entry can be clicked only while resizing is enabled.
            updateSizeEnabled(getActivity());

            // The checkbox has already stored its new state when this listener runs, so
            // updateSizeEnabled reads the new value.
            resizePref.setOnPreferenceClickListener(preference -> onResizeToggled(preference));
            sizePref.setOnPreferenceClickListener(preference -> onSizeClicked(preference));
            resetPref.setOnPreferenceClickListener(preference -> onResetClicked(preference));
            privacyPref.setOnPreferenceClickListener(preference -> openPrivacyPolicy(preference));
        }

        /**
         * Updates the field, the summary and the stored value together so all three agree.
         */
        private void saveKeyboardSize(Context context, int size) {
            keyboardSize = size;
            sizePref.setSummary(keyboardSize + "%");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("pref_kb_size_in_percent", keyboardSize);
            editor.apply();
        }

        private void updateSizeEnabled(Context context) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean isEnable = sharedPreferences.getBoolean("pref_kb_resize_enabled", false);

            // The size entry's enabled state follows the stored resize flag.
            if (isEnable) sizePref.setEnabled(true);
            else sizePref.setEnabled(false);
        }

        private void resetDefaults(Context context) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("pref_auto_capitalise", true);
            editor.putBoolean("pref_extra_keys_enabled", true);
            editor.putBoolean("pref_key_sound", true);
            editor.putBoolean("pref_key_vibration", false);
            editor.putBoolean("pref_number_row", true);
            editor.putBoolean("pref_kb_resize_enabled", false);
            // The size is not in this batch; saveKeyboardSize writes it below with its own
            // apply().
            editor.apply();
            // Updating each widget makes the screen match the values just written.
            autoCapitalisePref.setChecked(true);
            extraKeysPref.setChecked(true);
            keySoundPref.setChecked(true);
            keyVibrationPref.setChecked(false);
            numberRowPref.setChecked(true);
            resizePref.setChecked(false);
            // Disabled to match resizing now being off, without rereading preferences.
            sizePref.setEnabled(false);
            saveKeyboardSize(getActivity(), 100);
        }

        private boolean onSizeClicked(Preference preference) {
            // A value dragged in a cancelled dialog is dropped: the dialog opens at the stored size.
            keyboardSize = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("pref_kb_size_in_percent", 100);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_settings_kb_size, null);

            builder.setView(dialogView);

            TextView progressText = dialogView.findViewById(R.id.tv_show_progress);
            progressText.setText(keyboardSize + "%");

            SeekBar seekBar = dialogView.findViewById(R.id.sBar_kb_height);
            // Progress is used as the percent with no scaling, so progress 85 is saved as 85%.
            seekBar.setProgress(keyboardSize);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Fires for user drags and for programmatic changes, so keyboardSize and the
                    // label follow any change.
                    keyboardSize = progress;
                    progressText.setText(keyboardSize + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            builder.setTitle("Change Keyboard Size?");
            // OK saves the dragged value, Default saves 100, and Cancel writes nothing.
            builder.setPositiveButton("OK", this::onSizeOkClicked);
            builder.setNeutralButton("Default", this::onSizeDefaultClicked);
            builder.setNegativeButton("Cancel", ActivitySettings.SettingsFragment::noOpClick);

            builder.create().show();

            return true;
        }

        private boolean onResizeToggled(Preference preference) {
            updateSizeEnabled(getActivity());
            // Returning true marks the click as handled.
            return true;
        }

        private boolean onResetClicked(Preference preference) {

            // The reset runs only after the user confirms with the positive button.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Reset Settings")
                    .setMessage("Keyboard will reset to its default settings").setPositiveButton(android.R.string.yes, (dialog, whichButton) -> onResetConfirmed(dialog, whichButton))
                    .setNegativeButton(android.R.string.no, (dialog, whichButton) -> cancelDialog(dialog, whichButton)).create().show();

            return true;
        }

        private void onSizeOkClicked(DialogInterface dialog, int which) {
            saveKeyboardSize(getActivity(), keyboardSize);
        }

        private void onSizeDefaultClicked(DialogInterface dialog, int which) {
            saveKeyboardSize(getActivity(), 100);
        }

        private void onResetConfirmed(DialogInterface dialog, int whichButton) {
            resetDefaults(getActivity());
        }

        private boolean openPrivacyPolicy(Preference preference) {
            startActivity(new Intent(getActivity(), ActivityPrivacyPolicy.class));
            return true;
        }

        private static void cancelDialog(DialogInterface dialog, int which) {
            // Closes the confirmation without touching any setting.
            dialog.cancel();
        }

        private static void noOpClick(DialogInterface ignoredDialog, int which) { }
    }

}
