/*
 * Checks how DCEventManagerService turns INotifyService events into monitor calls. The instance is
 * reached through the proxy that ServiceFinderProxy returns: reflection reads the private mTarget
 * field of its invocation handler. The test then replaces the instance's two monitor fields with
 * recording lambdas. Each dcMonitorService call is recorded as id/reserve1/data, and each
 * adjustMonitorService call as its id alone.
 */
package com.dc.angry.plugin_push_statistics;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.internal.IDCEventManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DCEventManagerServiceTest {

    @Test
    public void eachEventAndChannelMapsToItsDianchuIdAndLoginsAlsoReachAdjust() throws Exception {
        Object handler = Proxy.getInvocationHandler(ServiceFinderProxy.findService(IDCEventManagerService.class));
        Field target = handler.getClass().getDeclaredField("mTarget");
        target.setAccessible(true);
        DCEventManagerService service = (DCEventManagerService) target.get(handler);
        List<String> dianchu = new ArrayList<>(), adjust = new ArrayList<>();
        service.dcMonitorService = (name, id, extra) -> dianchu.add(id + "/" + extra.getString("reserve1") + "/" + extra.getJSONObject("data").toJSONString());
        service.adjustMonitorService = (name, id, extra) -> adjust.add(id);

        INotifyService notify = ServiceFinderProxy.findService(INotifyService.class);
        // From the expected list: region_get_start gives event_7 with no reserve1, and
        // device_login_end gives event_10 with the notify data copied. social_login_end gives
        // event_12 and social_login_start gives event_11, each with the lowercased channel as
        // reserve1, and pay_purchase_failed gives event_28. pay_purchase_cancel,
        // pay_purchase_start and channel XYZ produce no call.
        notify.notify("region_get_start", "", null);
        notify.notify("device_login_end", "", JSON.parseObject("{\"uid\":1}"));
        notify.notify("social_login_end", "GOOGLE", null);
        notify.notify("social_login_end", "FLEXION", null);
        notify.notify("pay_purchase_failed", "FLEXION", null);
        notify.notify("social_login_start", "VKONTAKTE", null);
        notify.notify("pay_purchase_cancel", "GOOGLE", null);
        notify.notify("pay_purchase_start", "FACEBOOK", null);
        notify.notify("social_login_start", "XYZ", null);
        assertEquals(Arrays.asList("event_7/null/{}", "event_10/null/{\"uid\":1}", "event_12/google/{}", "event_12/flexion/{}",
                "event_28/flexion/{}", "event_11/vkontakte/{}"), dianchu);
        // Only device_login_end and social_login_end on GOOGLE reach adjustMonitorService; FLEXION
        // login end does not.
        assertEquals(Arrays.asList("guest_login", "google_login"), adjust);
    }
}
