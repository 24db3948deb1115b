/*
 * Customer support window: showCustomer takes a CustomerInfo and extras, and isWindowShowing
 * reports whether the window is up. The unread count comes either through a registered listener or
 * from the getUnreadMsgCount task. CustomerInfo carries every field as a string, vip and recharge
 * included.
 */
package com.dc.angry.api.service.external;

import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.task.ITask;

import java.util.Map;

public interface ICustomerService {
    void showCustomer(CustomerInfo info, Map<String, Object> extra);

    void registerUnreadCountListener(Action1<Integer> listener);

    boolean isWindowShowing();

    void notifyUnreadMsgCount();

    ITask<Integer> getUnreadMsgCount(CustomerInfo info);

    String getCustomerExtra();

    class CustomerInfo {
        public String uid;
        public String roleName;
        public String roleId;
        public String serverId;
        public String serverName;
        public String showId;
        public String vip;
        public String recharge;
        public String language;
        public String title;
    }
}
