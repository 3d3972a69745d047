/*
 * Records the display size in static fields when the app starts, and refreshes the current width
 * and height on each portrait or landscape change. isLandscape therefore compares live values,
 * while screenWidth and screenHeight keep the start-up size. On start it also begins loading the
 * word lists through WordDatabaseHelper when BanglaKeyboard.banglaEntries is null or empty.
 */
package com.torlara.bnkeyboard;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.torlara.banglakeyboard.BanglaKeyboard;

public class ApplicationData extends Application
{
    private Context context = null;
    public static int screenWidth;
    public static int screenHeight;
    public static int currentWidth;
    public static int currentHeight;

    public static boolean isLandscape() {
        // The test is strictly greater, so a square size such as 1080 by 1080 counts as not
        // landscape.
        if (currentWidth > currentHeight) return true;
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Any other orientation value leaves the previous current size in place.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            currentWidth = displayMetrics.widthPixels;
            currentHeight = displayMetrics.heightPixels;
        }

    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.context = this;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        currentWidth = displayMetrics.widthPixels;
        currentHeight = displayMetrics.heightPixels;
        if (BanglaKeyboard.banglaEntries == null || BanglaKeyboard.banglaEntries.size() == 0) {
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(this);
            dbHelper.reload();
        }
    }
}
