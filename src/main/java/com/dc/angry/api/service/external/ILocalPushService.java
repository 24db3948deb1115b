package com.dc.angry.api.service.external;

public interface ILocalPushService {
    void addLocalNotification(LocalNotification notification);

    void removeLocalNotification(int identifier);

    void clearLocalNotifications();

    void submitPolicyResult(boolean permission);

    /**
     * showTime is in epoch milliseconds; identifier is the notification id.
     */
    class LocalNotification {
        public String title;
        public String content;
        public int identifier;
        public long showTime;
    }
}
