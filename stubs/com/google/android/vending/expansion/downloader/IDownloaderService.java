// Stand-in for the expansion downloader's service interface, as a client calls it through
// DownloaderServiceMarshaller.CreateProxy.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Lacks the library's abort and status-request calls; other members match.
 */
public interface IDownloaderService {

    /** Download flag: the download may use a cellular network. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    /** Hands the service the client's messenger; the service reports its state to it. */
    void onClientUpdated(Messenger clientMessenger);

    void setDownloadFlags(int flags);

    /** Pause. */
    void requestPauseDownload();

    /** Continue. */
    void requestContinueDownload();
}
