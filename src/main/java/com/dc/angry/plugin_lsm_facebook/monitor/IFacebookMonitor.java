package com.dc.angry.plugin_lsm_facebook.monitor;

public interface IFacebookMonitor {
}
