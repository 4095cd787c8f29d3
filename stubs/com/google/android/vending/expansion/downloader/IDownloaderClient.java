// Stand-in for the expansion downloader's client interface (the screen that shows a download),
// with the states the downloader stand-in reports.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Holds only three of the library's download states.
 */
public interface IDownloaderClient {

    int STATE_COMPLETED = 5;
    int STATE_PAUSED_BY_REQUEST = 7;
    int STATE_FAILED_FETCHING_URL = 16;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
