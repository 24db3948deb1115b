/*
 * Checks local notifications scheduled through ILocalPushService, with Robolectric's idled main
 * looper as the clock. launch runs before each test. It builds and sets up the activity, finds the
 * push service, and wraps the notification manager in the shadow that every assertion reads. add
 * puts the identifier into the title and text, so a test can tell which scheduled notification was
 * shown.
 */
package com.dc.angry.push_local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.ILocalPushService;
import com.talvilin.gok.SDKInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
    private SDKInterface activity;
    private ILocalPushService push;
    private NotificationManager manager;
    private ShadowNotificationManager shown;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(SDKInterface.class).setup().get();
        push = ServiceFinderProxy.findService(ILocalPushService.class);
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        shown = shadowOf(manager);
    }

    /**
     * showTime is an absolute time in epoch milliseconds, so a negative delay, as in add(1,
     * -1_000), schedules the notification one second in the past.
     */
    private void add(int id, long delayMs) {
        ILocalPushService.LocalNotification n = new ILocalPushService.LocalNotification();
        n.identifier = id;
        n.title = "title " + id;
        n.content = "content " + id;
        n.showTime = System.currentTimeMillis() + delayMs;
        push.addLocalNotification(n);
    }

    @Test
    public void notificationShowsAtItsTimeAndOpensTheActivity() {
        add(7, 60_000);
        // After 55 s the 60 s delay has not run out, so nothing is shown. The next 10 s bring the
        // clock to 65 s, past the due time.
        ShadowLooper.idleMainLooper(55, TimeUnit.SECONDS);
        assertEquals(0, shown.size());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        Notification n = shown.getNotification(7);
        assertNotNull(n);
        assertEquals("title 7", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("content 7", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("100", n.getChannelId());
        assertNotNull(manager.getNotificationChannel("100"));
        Resources res = activity.getResources();
        int icon = n.getSmallIcon().getResId();
        assertEquals("mipmap/ic_launcher", res.getResourceTypeName(icon) + "/" + res.getResourceEntryName(icon));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SDKInterface.class.getName(), open.getComponent().getClassName());
        // The flags are compared as a whole, so any extra flag on the opening intent fails this
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, open.getFlags());

        push.removeLocalNotification(7);
        assertNull(shown.getNotification(7));
    }

    @Test
    public void removeAndClearCancelPendingAndShown() {
        // Identifier 1 is already due and shows on the first idle, while 2 and 3 wait 30 s.
        // Removing 2 before its time keeps it from ever showing, and 3 shows after 31 s.
        add(1, -1_000);
        add(2, 30_000);
        add(3, 30_000);
        ShadowLooper.idleMainLooper();
        assertNotNull(shown.getNotification(1));
        push.removeLocalNotification(2);
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertNull(shown.getNotification(2));
        assertNotNull(shown.getNotification(3));

        add(4, 30_000);
        // Clearing has to remove the shown 1 and 3 and also cancel the pending 4, so nothing
        // appears even after 4's 30 s pass.
        push.clearLocalNotifications();
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals(0, shown.size());

        add(5, 30_000);
        // Identifier 5 is scheduled twice. The removal at 31 s must also cancel the 60 s copy,
        // because nothing may be shown at 62 s.
        add(5, 60_000);
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        push.removeLocalNotification(5);
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals(0, shown.size());
    }
}
