package com.dc.angry.plugin_m_dc_refactor.a;

import com.dc.angry.plugin_m_dc_refactor.api.IBigDataMonitor;
import com.dc.angry.utils.common.SPUtils;

/**
 * 打开次数与时间
 */
public class ClientOpenHelper {
    public IBigDataMonitor.ClientOpenInfo fillOpenTimes(IBigDataMonitor.ClientOpenInfo info) {
        // The counter was already bumped for this open, so this open is the stored value minus one.
        info.open_times = SPUtils.getInstance().getInt("open_times", 2) - 1;
        info.open_time = System.currentTimeMillis();
        return info;
    }
}
