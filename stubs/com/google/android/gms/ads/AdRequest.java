// Stand-in for the ad service's ad request; the ad stand-in sends no request.
package com.google.android.gms.ads;

public final class AdRequest {

    /** Error code of a load that failed for want of a network. */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static final class Builder {

        /** Builds the request. */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
