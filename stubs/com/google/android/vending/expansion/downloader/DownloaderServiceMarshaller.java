// Stand-in for the expansion downloader's service marshaller: carries a client's calls to the
// downloader service as messages (a proxy on the client side, a stub on the service side).
package com.google.android.vending.expansion.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public final class DownloaderServiceMarshaller {

    private static final int MSG_CLIENT_UPDATED = 1;
    private static final int MSG_SET_FLAGS = 2;
    private static final int MSG_PAUSE = 3;
    private static final int MSG_CONTINUE = 4;

    private DownloaderServiceMarshaller() {
    }

    /** The service as seen by a client, through the service's messenger. */
    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message message = Message.obtain(null, MSG_CLIENT_UPDATED);
                // The client's messenger rides in replyTo, which is how the service side learns
                // where to send states.
                message.replyTo = clientMessenger;
                send(message);
            }

            @Override
            public void setDownloadFlags(int flags) {
                send(Message.obtain(null, MSG_SET_FLAGS, flags, 0));
            }

            @Override
            public void requestPauseDownload() {
                send(Message.obtain(null, MSG_PAUSE));
            }

            @Override
            public void requestContinueDownload() {
                send(Message.obtain(null, MSG_CONTINUE));
            }

            private void send(Message message) {
                try {
                    service.send(message);
                } catch (RemoteException e) {
                    Log.e(Constants.TAG, "downloader service gone", e);
                }
            }
        };
    }

    /** The messenger a service hands to its clients; their calls reach the given service. */
    static Messenger CreateStub(final IDownloaderService service) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // A message with any other code is dropped without a reply.
                switch (message.what) {
                    case MSG_CLIENT_UPDATED:
                        service.onClientUpdated(message.replyTo);
                        break;
                    case MSG_SET_FLAGS:
                        service.setDownloadFlags(message.arg1);
                        break;
                    case MSG_PAUSE:
                        service.requestPauseDownload();
                        break;
                    case MSG_CONTINUE:
                        service.requestContinueDownload();
                        break;
                }
            }
        });
    }
}
