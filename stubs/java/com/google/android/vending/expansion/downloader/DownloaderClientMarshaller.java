// Stand-in for Google Play's APK expansion downloader library (DownloaderClientMarshaller): starts the download service
// when the OBB files are missing, and the client stub that receives the service's state messages.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        return DownloaderService.startDownloadServiceIfRequired(context, notificationClient, serviceClass);
    }

    public static IStub CreateStub(final IDownloaderClient client, Class<?> downloaderService) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                    client.onDownloadStateChanged(msg.arg1);
                }
            }
        });
        return new IStub() {
            public Messenger getMessenger() {
                return messenger;
            }

            // Ignores the Context and the downloaderService class and registers the client with
            // DownloaderService directly, unlike the library, whose stub binds that service class
            // through Context.bindService.
            public void connect(Context c) {
                DownloaderService.bind(client);
            }

            public void disconnect(Context c) {
                DownloaderService.unbind(client);
            }
        };
    }
}
