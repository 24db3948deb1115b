// Stand-in for the APK expansion downloader's service. The real one asks the store (licence check)
// for the file URLs; that store service is not rebuilt, so this one "downloads" only from a local
// source: the file of the same name in <filesDir>/obb_source/. Present: it is copied to the save
// path with progress and the clients are told state 5 (completed). Absent: state 15 (unlicensed).
// Clients are in this process, so progress travels as the message's object.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DownloaderService extends Service implements IDownloaderService {

    public static final String LOCAL_SOURCE_DIR = "obb_source";

    private final List<Messenger> mClients = new CopyOnWriteArrayList<>();
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
            onClientUpdated(msg.replyTo);
        }
        return true;
    }));
    private volatile int mState;
    private volatile DownloadProgressInfo mProgress;

    /**
     * None of these three is called in this stub, whereas the library's service uses the key and
     * salt for its licence check and the receiver class for its retry alarms.
     */
    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mState = 0;
        mProgress = null;
        new Thread(() -> {
            download();
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        mClients.add(clientMessenger);
        if (mProgress != null) {
            send(clientMessenger, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, 0, mProgress);
        }
        if (mState != 0) {
            send(clientMessenger, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, null);
        }
    }

    private void download() {
        try {
            String name = Helpers.getExpansionAPKFileName(this, true,
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            File source = new File(new File(getFilesDir(), LOCAL_SOURCE_DIR), name);
            if (!source.isFile()) {
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
                return;
            }
            setState(IDownloaderClient.STATE_DOWNLOADING);
            File target = new File(Helpers.generateSaveFileName(this, name));
            File tmp = new File(target.getPath() + ".tmp");
            File dir = target.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            long total = source.length();
            long done = 0;
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    mProgress = new DownloadProgressInfo(total, done);
                    for (Messenger client : mClients) {
                        send(client, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, 0, mProgress);
                    }
                }
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("cannot move " + tmp + " to " + target);
            }
            setState(IDownloaderClient.STATE_COMPLETED);
        } catch (Exception e) {
            Log.e("DownloaderService", "expansion file copy failed", e);
            setState(IDownloaderClient.STATE_FAILED);
        }
    }

    private void setState(int state) {
        mState = state;
        for (Messenger client : mClients) {
            send(client, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, null);
        }
    }

    private void send(Messenger client, int what, int arg, Object obj) {
        try {
            client.send(Message.obtain(null, what, arg, 0, obj));
        } catch (RemoteException e) {
            mClients.remove(client);
        }
    }
}
