// Stand-in for the ad service's listener; the ad stand-in never calls it, since it loads nothing.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    /** Ad loaded. */
    public void onAdLoaded() {
    }

    /** Ad closed. */
    public void onAdClosed() {
    }
}
