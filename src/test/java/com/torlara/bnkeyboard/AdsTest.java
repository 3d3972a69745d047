/*
 * Checks when the keyboard shows its banner ad, under Robolectric's shadow clock and main looper.
 * A first run puts the banner nine hours off. A due banner is built when the input view starts,
 * and it is shown once its load arrives, which also moves the next time five hours on. A failed
 * load clears the request flag. KeyboardHost resets the keyboard's ad statics, so each test starts
 * with no banner and no request.
 */
package com.torlara.bnkeyboard;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.text.InputType;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.torlara.banglakeyboard.BanglaKeyboard;
import com.torlara.bnkeyboard.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private static final long HOUR = 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Marks the first run done and saves a next time of 0, which is already past on the shadow
     * clock, so the host built here asks for a banner straight away.
     */
    private KeyboardHost hostWithBannerDue() {
        BanglaKeyboard.markFirstRunDone(app);
        BanglaKeyboard.saveBannerNextTime(app, 0L);
        return new KeyboardHost(InputType.TYPE_CLASS_TEXT, 0);
    }

    @Test
    public void firstRunWaitsNineHoursForABanner() {
        new KeyboardHost(InputType.TYPE_CLASS_TEXT, 0);
        assertNull(SoftKeyboard.adView);
        // The one-second delta lets the check pass whether or not the clock moved between saving
        // the time and reading it.
        assertEquals(9 * HOUR, BanglaKeyboard.getBannerNextTime(app) - ShadowSystem.currentTimeMillis(), 1000);
    }

    @Test
    public void dueBannerIsRequestedOnceShownOnLoadAndReleasedWhenTheViewFinishes() {
        KeyboardHost host = hostWithBannerDue();
        View container = host.root.findViewById(R.id.ad_view_container);
        AdView banner = SoftKeyboard.adView;
        assertNotNull(banner);
        assertEquals(View.GONE, container.getVisibility());
        // Starting the input view a second time must reuse the banner already built, not request
        // another.
        host.keyboard.onStartInputView(host.info, false);
        assertSame(banner, SoftKeyboard.adView);
        // Running the queued main-looper work delivers the load, which shows the container and
        // saves the next time.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(5 * HOUR, BanglaKeyboard.getBannerNextTime(app) - ShadowSystem.currentTimeMillis(), 1000);
        // A finish right after the load keeps the banner.
        host.keyboard.onFinishInputView(false);
        assertSame(banner, SoftKeyboard.adView);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds later on the shadow clock, the same call releases the banner and hides its
        // container again.
        host.keyboard.onFinishInputView(false);
        assertNull(SoftKeyboard.adView);
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void failedBannerClearsTheRequestFlag() {
        hostWithBannerDue();
        assertTrue(SoftKeyboard.adRequested);
        // The listener is read by reflection from the AdView's adListener field and given an error
        // code, so that a failed load is simulated without a network.
        AdListener listener = ReflectionHelpers.getField(SoftKeyboard.adView, "adListener");
        listener.onAdFailedToLoad(3);
        assertFalse(SoftKeyboard.adRequested);
    }
}
