// Stand-in for the expansion downloader's constants: the log tag.
package com.google.android.vending.expansion.downloader.impl;

public final class g {

    /** Log tag. */
    public static final String a = "ExpansionDownloader";

    private g() {
    }
}
