// Stand-in for the expansion downloader's service base class: downloads nothing (fetching from
// the store is a server's work). A connected client is told the state: completed when the
// expansion files the subclass names are in the obb folder with their sizes, else that the
// download location could not be fetched. The public key and salt, which a real download would
// need for the store's licence check, stay unused.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

public abstract class DownloaderService extends Service implements IDownloaderService {

    private final int mainVersion;
    private final long mainFileSize;
    private final int patchVersion;
    private final long patchFileSize;
    private Messenger client;

    /** The expansion files the service delivers: versions and sizes of main and patch. */
    protected DownloaderService(int mainVersion, long mainFileSize, int patchVersion, long patchFileSize) {
        this.mainVersion = mainVersion;
        this.mainFileSize = mainFileSize;
        this.patchVersion = patchVersion;
        this.patchFileSize = patchFileSize;
    }

    /** The app's store licence public key. */
    public abstract String getPublicKey();

    /** The salt of the app's licence policy. */
    public abstract byte[] getSALT();

    /** Whether the main and patch files are in the obb folder with their sizes. */
    boolean filesDelivered(Context context) {
        return Helpers.doesFileExist(context, Helpers.getExpansionAPKFileName(context, true, mainVersion), mainFileSize, false)
                && Helpers.doesFileExist(context, Helpers.getExpansionAPKFileName(context, false, patchVersion), patchFileSize, false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing to fetch; the state is reported to a client when it connects.
        stopSelf(startId);
        // The service stops at once after a start, but while a client is bound it lives on,
        // answering calls.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return DownloaderServiceMarshaller.CreateStub(this).getBinder();
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        client = clientMessenger;
        requestContinueDownload();
    }

    /** Download flags change nothing: nothing is downloaded. */
    @Override
    public void setDownloadFlags(int flags) {
    }

    @Override
    public void requestPauseDownload() {
        // Pausing reports the paused state even though nothing runs; a later continue again
        // reports completed or failed, and never downloads.
        report(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    @Override
    public void requestContinueDownload() {
        report(filesDelivered(this) ? IDownloaderClient.STATE_COMPLETED : IDownloaderClient.STATE_FAILED_FETCHING_URL);
    }

    private void report(int state) {
        // A state reported before any client registers is dropped, not queued.
        if (client != null) {
            DownloaderClientMarshaller.sendState(client, state);
        }
    }
}
