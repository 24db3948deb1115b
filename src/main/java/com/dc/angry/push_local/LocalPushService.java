/*
 * Schedules local notifications inside the running process and shows each one when its time
 * arrives. addLocalNotification posts a delayed runnable on a Handler and keeps it in
 * mDelayEvents, keyed by identifier, so remove and clear can cancel it. showNotification builds a
 * notification that reopens the current activity. The NotificationManager is obtained only when
 * the host's onCreate event fires after onServiceStart; before that, showing and cancelling are
 * silently skipped. Pending notifications exist only in memory and are lost with the process.
 */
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

@ServiceProvider(ILocalPushService.class)
class LocalPushService implements ILocalPushService, IServiceLifecycle<Object> {
    private static final String TAG = "LocalPushService";
    /**
     * Injected by the generated provider; every method except the lifecycle hooks dereferences it,
     * so it must be set first.
     */
    IAndroidService mAndroidService;
    /**
     * Maps a notification id to its pending runnable so it can be cancelled.
     */
    private final HashMap<Integer, Runnable> mDelayEvents = new HashMap<>();
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the service, and every scheduled runnable runs on that thread.
     */
    private final Handler mHandler = new Handler();
    private NotificationManager mNotiManager;
    private static final String CHANNEL_ID = "100";
    private static final String CHANNEL_NAME = "activitys";

    public LocalPushService() {
    }

    private void showNotification(LocalNotification localNotification) {
        Context context = this.mAndroidService.getContext();
        // Copies the current activity's action and categories so that tapping the notification
        // relaunches the activity the same way it was started.
        Intent intent = this.mAndroidService.getActivity().getIntent();
        Intent targetIntent = new Intent(context,
                this.mAndroidService.getActivity().getClass());

        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        targetIntent.setAction(intent.getAction());
        if (intent.getCategories() != null) {
            for (String category : intent.getCategories()) {
                targetIntent.addCategory(category);
            }
        }

        // The request code is always 0, so all notifications share one PendingIntent that
        // FLAG_UPDATE_CURRENT refreshes. FLAG_IMMUTABLE is added from Android S on, because those
        // versions require a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.mAndroidService.getContext(), 0,
                targetIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.mAndroidService.getContext(),
                CHANNEL_ID);
        // Channels exist only from Android O. The builder names CHANNEL_ID on every version, and
        // NotificationCompat ignores it on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.mNotiManager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            this.mNotiManager.createNotificationChannel(channel);
        }

        // Looks for the launcher icon as a mipmap first and then as a drawable; if neither exists,
        // iconId stays 0.
        int iconId = context.getResources().getIdentifier("ic_launcher", "mipmap",
                context.getPackageName());
        if (iconId == 0) {
            iconId = context.getResources().getIdentifier("ic_launcher", "drawable",
                    context.getPackageName());
        }

        builder.setContentTitle(localNotification.title).setContentText(localNotification.content)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(NotificationCompat.DEFAULT_ALL).setSmallIcon(iconId).setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        if (this.mNotiManager != null) {
            // Posting with an identifier that is already shown replaces that notification.
            this.mNotiManager.notify(localNotification.identifier, builder.build());
        }

    }

    @Override
    public void addLocalNotification(LocalNotification notification) {
        long currentTime = System.currentTimeMillis();
        // The delay is relative to now, e.g. a showTime 5000 ms ahead gives 5000. A showTime in
        // the past gives a negative delay, which the Handler treats as zero, so the notification
        // shows at once.
        long delayTime = notification.showTime - currentTime;
        Runnable runnable = () -> {
            this.showNotification(notification);
            // The runnable removes its own entry after firing, so the map holds only pending
            // notifications.
            this.mDelayEvents.remove(notification.identifier);
            Agl.d(TAG + " addLocalNotification timeout id = %d, size = %d",
                    notification.identifier, this.mDelayEvents.size());
        };
        // Scheduling an identifier again cancels the earlier runnable, so only the latest schedule
        // for each id fires.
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
        // Cancels a pending runnable and also removes a notification with this id that is already
        // shown.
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
        // A null token removes everything posted on this private handler, which is exactly this
        // service's pending runnables.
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
    public void onServiceLoad(Object config) {
    }

    @Override
    public void onServiceStart() {
        // The manager is fetched only when onCreate is emitted, so showNotification and the cancel
        // calls depend on this having fired.
        this.mAndroidService.getLifeCycle().getOnCreate().subscribe((bundle) -> {
            this.mNotiManager = (NotificationManager) this.mAndroidService.getContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        });
    }

    @Override
    public void onServiceUnload() {
    }
}
