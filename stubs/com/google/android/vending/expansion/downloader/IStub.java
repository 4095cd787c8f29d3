// Stand-in for the expansion downloader's client stub: connects a client to the downloader
// service (see DownloaderClientMarshaller.CreateStub).
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * Connects a download client to the service.
 */
public interface IStub {

    /** Connects to the service. */
    void connect(Context context);

    /** Disconnects from the service. */
    void disconnect(Context context);

    /** The messenger on which the client receives the service's reports. */
    Messenger getMessenger();
}
