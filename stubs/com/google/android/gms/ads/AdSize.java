// Stand-in for the ad service's banner sizes; the ad stand-in serves no ad, so a size is only a
// token.
package com.google.android.gms.ads;

public final class AdSize {

    /** The standard banner. */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
