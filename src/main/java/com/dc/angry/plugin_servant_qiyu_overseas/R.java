package com.dc.angry.plugin_servant_qiyu_overseas;

public final class R {
    private R() {
    }
}
