// Stand-in for the Google Mobile Ads SDK, which no public registry serves: no ad network is reached.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
