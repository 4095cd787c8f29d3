// Stand-in for the expansion downloader's constants: the log tag.
package com.google.android.vending.expansion.downloader;

public final class Constants {

    /** Log tag. */
    public static final String TAG = "ExpansionDownloader";

    private Constants() {
    }
}
