package com.dc.angry.push_local;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.external.ILocalPushService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.utils.log.Agl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

@ServiceProvider(ILocalPushService.class)
class LocalPushService implements ILocalPushService, IServiceLifecycle<Object> {
    private static final String TAG = "LocalPushService";
    /**
     * Package-private so the registration provider can inject it. It must be set before any other
     * method here runs.
     */
    IAndroidService mAndroidService;
    /**
     * Maps a notification id to its pending runnable so it can be cancelled. Re-adding an id
     * replaces the entry and cancels the runnable it held.
     */
    private final HashMap<Integer, Runnable> mDelayEvents = new HashMap<>();
    /**
     * The no-argument Handler binds to the looper of the constructing thread, and delayed
     * notifications run on that thread.
     */
    private final Handler mHandler = new Handler();
    private NotificationManager mNotiManager;
    private static final String CHANNEL_ID = "100";
    private static final String CHANNEL_NAME = "activitys";

    public LocalPushService() {
    }

    private void showNotification(LocalNotification localNotification) {
        Context context = this.mAndroidService.getContext();
        // Copies the action and categories of the current activity's intent so that tapping the
        // notification targets the same activity the same way.
        Intent intent = this.mAndroidService.getActivity().getIntent();
        Intent targetIntent = new Intent(context,
                this.mAndroidService.getActivity().getClass());

        targetIntent.setFlags(335544320);
        targetIntent.setAction(intent.getAction());
        if (intent.getCategories() != null) {
            Set<String> categories = intent.getCategories();
            Iterator<String> iterator = categories.iterator();

            while (iterator.hasNext()) {
                String category = iterator.next();
                targetIntent.addCategory(category);
            }
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this.mAndroidService.getContext(), 0,
                targetIntent, Build.VERSION.SDK_INT >= 31 ? 201326592 : 134217728);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.mAndroidService.getContext(),
                "100");
        // Channels exist only on API 26 and above. Creating an existing channel id again is
        // allowed, so this can run on every notification.
        if (Build.VERSION.SDK_INT >= 26 && this.mNotiManager != null) {
            NotificationChannel channel = new NotificationChannel("100",
                    "activitys", NotificationManager.IMPORTANCE_DEFAULT);
            this.mNotiManager.createNotificationChannel(channel);
        }

        // Looks for the icon under mipmap first, then drawable. The id stays 0 if neither exists.
        int iconId = context.getResources().getIdentifier("ic_launcher", "mipmap",
                context.getPackageName());
        if (iconId == 0) {
            iconId = context.getResources().getIdentifier("ic_launcher", "drawable",
                    context.getPackageName());
        }

        builder.setContentTitle(localNotification.title).setContentText(localNotification.content)
                .setPriority(0)
                .setDefaults(-1).setSmallIcon(iconId).setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        if (this.mNotiManager != null) {
            // The identifier is the notification id, so posting the same id replaces a
            // notification already shown.
            this.mNotiManager.notify(localNotification.identifier, builder.build());
        }

    }

    @Override
    public void addLocalNotification(LocalNotification notification) {
        // For example, a showTime 60000 ms after now gives a 60000 ms delay. A past showTime gives
        // a negative delay, which Handler treats as zero, so it shows at once.
        long currentTime = System.currentTimeMillis();
        long delayTime = notification.showTime - currentTime;
        Runnable runnable = () -> {
            this.showNotification(notification);
            // The runnable removes its own entry, so the map holds only notifications still
            // waiting.
            this.mDelayEvents.remove(notification.identifier);
            Agl.d(TAG + " addLocalNotification timeout id = %d, size = %d",
                    notification.identifier, this.mDelayEvents.size());
        };
        Runnable replaced = this.mDelayEvents.put(notification.identifier, runnable);
        if (replaced != null) {
            this.mHandler.removeCallbacks(replaced);
        }
        this.mHandler.postDelayed(runnable, delayTime);
        Agl.d(TAG + " addLocalNotification id = %d, size = %d",
                notification.identifier, this.mDelayEvents.size());
    }

    @Override
    public void removeLocalNotification(int notificationId) {
        // Cancels a pending notification and also clears one that is already shown with this id.
        Runnable runnable = this.mDelayEvents.get(notificationId);
        if (runnable != null) {
            this.mHandler.removeCallbacks(runnable);
            this.mDelayEvents.remove(notificationId);
        }

        if (this.mNotiManager != null) {
            this.mNotiManager.cancel(notificationId);
        }

    }

    @Override
    public void clearLocalNotifications() {
        // Passing null removes every pending callback on this handler.
        this.mHandler.removeCallbacksAndMessages(null);
        this.mDelayEvents.clear();
        if (this.mNotiManager != null) {
            this.mNotiManager.cancelAll();
        }

    }

    @Override
    public void submitPolicyResult(boolean permission) {
    }

    @Override
    public void onServiceLoad(Object o) {
    }

    @Override
    public void onServiceStart() {
        // The manager is set only once the host's onCreate fires. Until then, channels are not
        // created and nothing is posted.
        this.mAndroidService.getLifeCycle().getOnCreate().subscribe((bundle) -> {
            this.mNotiManager = (NotificationManager) this.mAndroidService.getContext()
                    .getSystemService("notification");
        });
    }

    @Override
    public void onServiceUnload() {
    }
}
