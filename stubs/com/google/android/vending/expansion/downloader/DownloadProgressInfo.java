// Stand-in for the expansion downloader's progress report (the stand-in service downloads
// nothing and sends none).
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    /** Total bytes. */
    public long mOverallTotal;
    /** Bytes downloaded so far. */
    public long mOverallProgress;
    /** Time remaining, in milliseconds. */
    public long mTimeRemaining;
    /** Current speed, in kilobytes per second. */
    public float mCurrentSpeed;
}
