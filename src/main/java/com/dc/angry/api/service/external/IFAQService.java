/*
 * showFAQ takes FAQInfo, which extends IStaffService.StaffInfo with roleName and staffFlag.
 */
package com.dc.angry.api.service.external;

public interface IFAQService {
    void showFAQ(FAQInfo info);

    class FAQInfo extends IStaffService.StaffInfo {
        public String roleName;
        public String staffFlag;
    }
}
