// Stand-in for the crash-reporting kit: logs exceptions locally with android.util.Log and sends
// nothing.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logged exception", throwable);
    }
}
