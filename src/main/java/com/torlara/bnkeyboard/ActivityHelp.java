/*
 * Shows the help page bundled in the app assets in a WebView, with a banner ad below it. The ad
 * view is created in code, loaded, and placed in a container that stays hidden until the ad loads.
 * onDestroy releases the ad view.
 */
package com.torlara.bnkeyboard;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.torlara.banglakeyboard.BanglaKeyboard;
import com.torlara.bnkeyboard.lite.R;

public class ActivityHelp extends AppCompatActivity {

    private ViewGroup adContainer;

    private Context context;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        this.context = this;

        adContainer = findViewById(R.id.ad_view_container_help);
        WebView webView = findViewById(R.id.wv_parent);
        webView.loadUrl("file:///android_asset/help_page.html");

        adView = new AdView(context);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getResources().getString(R.string.ads_id_banner_inside_app));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {

                String message = String.format("onAdFailedToLoad (%s)", BanglaKeyboard.errorCodeToName(errorCode));
            }

            @Override
            public void onAdLoaded() {
                adContainer.setVisibility(View.VISIBLE);
                // The banner slides in from the bottom only once it has content.
                adContainer.startAnimation(AnimationUtils.makeInChildBottomAnimation(adView.getContext()));
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Any earlier child is removed so the new ad view is the container's only child.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        // The container stays GONE after the ad view is added. Only the listener's onAdLoaded callback
        // makes it visible and slides it in, so no empty space is left when no ad loads.
        adContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Releases the ad view's resources before the activity itself is torn down.
        adView.destroy();
        super.onDestroy();
    }
}
