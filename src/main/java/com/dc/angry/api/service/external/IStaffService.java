/*
 * Declares one call taking a StaffInfo of plain string fields: user id, role, server, vip, title
 * and language.
 */
package com.dc.angry.api.service.external;

public interface IStaffService {
    void showStaffWindow(StaffInfo info);

    class StaffInfo {
        public String uid;
        public String roleId;
        public String serverId;
        public String vip;
        public String title;
        public String language;
    }
}
