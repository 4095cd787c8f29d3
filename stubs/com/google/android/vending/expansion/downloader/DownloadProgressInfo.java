// Stand-in for the expansion downloader's progress report (the stand-in service downloads
// nothing and sends none).
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    /** Total bytes. */
    public long a;
    /** Bytes downloaded so far. */
    public long b;
    /** Time remaining, in milliseconds. */
    public long c;
    /** Current speed, in kilobytes per second. */
    public float d;
}
