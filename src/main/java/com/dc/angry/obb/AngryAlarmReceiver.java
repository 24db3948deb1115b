/*
 * Wakes on an alarm broadcast and, if expansion files still need downloading, starts
 * AngryDownloaderService through the downloader library.
 */
package com.dc.angry.obb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class AngryAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, AngryDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is only printed, and nothing is retried.
            e.printStackTrace();
        }
    }
}
