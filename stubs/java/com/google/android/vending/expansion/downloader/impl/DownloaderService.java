// Stand-in for Google Play's APK expansion downloader service (com.google.android.vending.expansion.downloader.impl
// .DownloaderService). Play's service checks the app's licence with the Play Store (LVL) before it fetches any OBB
// file. No Play Store and no licence key exist here: the check refuses every request, the connected client gets
// STATE_FAILED_UNLICENSED, and nothing is downloaded. OBB files already in the OBB folder with the right size count as
// delivered (Helpers.doesFileExist); the caller checks them before it starts this service.
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService {
    private static Handler sHandler;
    private static Messenger sMessenger;
    private static boolean sRunning;
    private static int sState = -1;
    private static IDownloaderClient sBound;
    private static Messenger sClient;

    /** The service's Messenger: requests of DownloaderServiceMarshaller's proxy, on the main thread. */
    private static synchronized Handler handler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                        setClient(msg.replyTo);
                        break;
                    case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                        checkLicense();
                        break;
                    default: // pause, download flags: no download ever runs here
                        break;
                    }
                }
            };
            sMessenger = new Messenger(sHandler);
        }
        return sHandler;
    }

    /**
     * The context, notificationClient and serviceClass are ignored: the library starts
     * serviceClass as an Android service, while this stub starts no service and only sets its own
     * static state.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        // No record of delivered files is kept, so any download first needs the licence check.
        sRunning = true;
        checkLicense();
        connectBound();
        return DownloaderClientMarshaller.LVL_CHECK_REQUIRED;
    }

    /** The licence check: the Play Store's licensing service can't be reached here, so it refuses. */
    private static synchronized void checkLicense() {
        sState = IDownloaderClient.STATE_FAILED_UNLICENSED;
        sendState();
    }

    private static synchronized void setClient(Messenger client) {
        sClient = client;
        sendState();
    }

    private static synchronized void sendState() {
        if (sClient != null && sState != -1) {
            try {
                sClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, sState, 0));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /** IStub.connect: the client is connected once the service runs. */
    public static synchronized void bind(IDownloaderClient client) {
        sBound = client;
        connectBound();
    }

    public static synchronized void unbind(IDownloaderClient client) {
        if (sBound == client) {
            sBound = null;
            sClient = null;
        }
    }

    private static synchronized void connectBound() {
        final IDownloaderClient client = sBound;
        if (sRunning && client != null) {
            // onDownloadProgress is never called in this stub, unlike the library's service, which
            // reports progress to the connected client while it downloads.
            handler().post(new Runnable() {
                public void run() {
                    client.onServiceConnected(sMessenger);
                }
            });
        }
    }
}
