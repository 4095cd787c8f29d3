// Stand-in for the expansion downloader's client marshaller: decides whether a download is
// needed (a real check of the local expansion files), connects a client to the downloader
// service, and carries the service's state reports to the client as messages. The stand-in
// service downloads nothing, so no progress is ever reported.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public final class DownloaderClientMarshaller {

    /** Start result: the expansion files are there, nothing to download. */
    private static final int NO_DOWNLOAD_REQUIRED = 0;
    /** Start result: the downloader service was started. */
    private static final int DOWNLOAD_REQUIRED = 2;

    private static final int MSG_STATE_CHANGED = 1;

    private DownloaderClientMarshaller() {
    }

    /**
     * Starts the downloader service unless the files it delivers are already there with their
     * sizes. The stand-in service posts no notification, so notificationClient is not used.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        DownloaderService service;
        try {
            // An instance is made only to read the file versions and sizes its constructor passes
            // up, so the service class needs a no-argument constructor; a class that is not a
            // DownloaderService fails the cast with ClassCastException, not
            // IllegalArgumentException.
            service = (DownloaderService) serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("not a downloader service: " + serviceClass, e);
        }
        if (service.filesDelivered(context)) {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }

    /** A stub that connects the client to the service and hands it the service's reports. */
    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private boolean bound;

            private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    // Only state changes come through here, since nothing sends progress messages,
                    // so the client hears states and never progress.
                    if (message.what == MSG_STATE_CHANGED) {
                        client.onDownloadStateChanged(message.arg1);
                    }
                }
            });

            private final ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    client.onServiceConnected(new Messenger(binder));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override
            public void connect(Context context) {
                if (!bound) {
                    bound = context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
                }
            }

            @Override
            public void disconnect(Context context) {
                if (bound) {
                    context.unbindService(connection);
                    bound = false;
                }
            }

            @Override
            public Messenger getMessenger() {
                return messenger;
            }
        };
    }

    /** Reports a state to a client through its messenger (used by DownloaderService). */
    static void sendState(Messenger client, int newState) {
        try {
            client.send(Message.obtain(null, MSG_STATE_CHANGED, newState, 0));
        } catch (RemoteException e) {
            Log.e(Constants.TAG, "downloader client gone", e);
        }
    }
}
