/*
 * A dialog preference whose showDialog does nothing, so tapping it opens no dialog; the other
 * overrides only log or pass through to DialogPreference.
 */
package com.torlara.bnkeyboard;

import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class MyPrefEmptyDialog extends DialogPreference {
    private Context context;

    public MyPrefEmptyDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        Log.e("Rafin99----", "onBindDialogView---");

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
    }

    /**
     * With no call to super, no dialog is built, so the bind and close callbacks are not triggered
     * from here.
     */
    @Override
    public void showDialog(Bundle state) {
    }
}
