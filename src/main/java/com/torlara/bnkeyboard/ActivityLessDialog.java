/*
 * Hosts one of three dialogs, chosen by the "dialog_code" int extra, and finishes when that dialog
 * is dismissed. Static helpers read and write the "my_prefs" shared preferences, so callers can
 * check before launching whether the rate-us or Bangla-number dialog is due. The rate-us dialog
 * links to this package's store listing, the voice dialog links to another app's listing, and the
 * Bangla-number dialog only records that it was seen. Each dialog's dismiss listener does the
 * bookkeeping, so it runs however the dialog closes.
 */
package com.torlara.bnkeyboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.torlara.bnkeyboard.lite.R;

public class ActivityLessDialog extends Activity {

    /**
     * Values expected in the "dialog_code" extra; they are public so launchers can put them in the
     * intent.
     */
    public static int rateUsCode =  101, banglaNumberCode = 102, voiceCode = 103;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_less_dialog);
        this.context = this;

        // With no extras or an unmatched code, no dialog is shown and nothing here calls finish().
        int dialogCode = 0;

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            dialogCode = extras.getInt("dialog_code");
        }

        if(dialogCode == rateUsCode) showRateUsDialog(this);
        else if (dialogCode == banglaNumberCode) showBanglaNumberDialog(this);
        else if (dialogCode == voiceCode) showGoogleVoiceDialog(this);

    }

    //region === RATE US DIALOG ===
    public static boolean shouldShowRateUs(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        int counter = sharedPreferences.getInt("rate_us_value", 0);
        Log.e("Nobin76-------", counter + " ?");

        // True only for counts 4 through 98. A dismissed rate dialog stores 101, which is above
        // this range.
        return (counter < 99 && counter > 3);
    }

    public void showRateUsDialog(Activity activity) {

        final Dialog dialog = new Dialog(activity);
        // requestWindowFeature has to come before setContentView, or the framework throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        // Clearing the decor background removes the default dialog frame, so only the layout's own
        // background shows.
        if(window != null) window.getDecorView().setBackgroundResource(android.R.color.transparent);

        // Back or an outside tap also closes it, and that still runs the dismiss listener and its
        // counter update.
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_rate_us);
        dialog.findViewById(R.id.btn_dialog_later).setOnClickListener(view -> dismissRateDialog(dialog, view));
        dialog.findViewById(R.id.btn_dialog_ok).setOnClickListener(view -> openAppMarket(activity, dialog, view));
        dialog.setOnDismissListener(this::onRateDialogDismissed);

        dialog.show();
    }

    private static void dismissRateDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void openAppMarket(Activity activity, Dialog dialog, View view) {
        String link = "market://details?id=" + activity.getPackageName();
        Uri uri = Uri.parse(link);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // No app store: the dialog still closes.
        }
        // Dismissing after the try fires onRateDialogDismissed, so the counter is pushed and the
        // activity finishes whether or not a store opened.
        dialog.dismiss();
    }

    private void onRateDialogDismissed(DialogInterface dialogInterface) {
        incrementRateCounter(context, true);
        finish();
    }

    // Once the rate dialog was shown, the counter is pushed past the range in which it is shown again
    public static void incrementRateCounter(Context context, boolean toMaximum) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // With toMaximum the pre-increment stores 101. Otherwise a stored 3 becomes 4, and a
        // missing value becomes 1.
        int counter = (toMaximum) ? 100 : sharedPreferences.getInt("rate_us_value", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("rate_us_value", ++counter);
        // apply() writes to disk in the background, but the in-memory value changes at once, so a
        // read right after sees the new count.
        editor.apply();
    }
    //endregion

    //region === GOOGLE VOICE DIALOG ===
    public void showGoogleVoiceDialog(Activity activity) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if(window != null) window.getDecorView().setBackgroundResource(android.R.color.transparent);

        // Not cancelable: only the two buttons can close it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_google_voice_not);
        dialog.findViewById(R.id.btn_dialog_voice_ok).setOnClickListener(view -> openGoogleSearchMarket(activity, dialog, view));
        dialog.findViewById(R.id.btn_dialog_voice_no).setOnClickListener(view -> dismissVoiceDialog(dialog, view));
        dialog.setOnDismissListener(this::onVoiceDialogDismissed);

        dialog.show();
    }

    private static void dismissVoiceDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void openGoogleSearchMarket(Activity activity, Dialog dialog, View view) {
        // Another package's listing, opened the same way as the rate-us link.
        String link = "market://details?id=com.google.android.googlequicksearchbox";
        Uri uri = Uri.parse(link);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // No app store: the dialog still closes.
        }
        dialog.dismiss();
    }

    private void onVoiceDialogDismissed(DialogInterface dialogInterface) {
        // Nothing is recorded for this dialog; the activity only closes.
        finish();
    }
    //endregion

    //region === BANGLA NUMBERS DIALOG ===
    public static boolean isBanglaNumberShown(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // Stays false until the Bangla-number dialog has been dismissed once.
        return sharedPreferences.getBoolean("is_bangla_number_shown", false);
    }

    public void showBanglaNumberDialog(Activity activity) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if(window != null) window.getDecorView().setBackgroundResource(android.R.color.transparent);

        // Only the OK button closes it, so the flag is set only after the user has acknowledged
        // it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_bangla_number);
        dialog.findViewById(R.id.btn_dialog_bn_ok).setOnClickListener(view -> dismissBanglaDialog(dialog, view));
        dialog.setOnDismissListener(this::onBanglaDialogDismissed);

        dialog.show();
    }

    private static void dismissBanglaDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void onBanglaDialogDismissed(DialogInterface dialogInterface) {
        // Written before finish(), so isBanglaNumberShown returns true from then on.
        markBanglaNumberShown(context);
        finish();
    }

    private void markBanglaNumberShown(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("is_bangla_number_shown", true);
        editor.apply();
    }
    //endregion
}
