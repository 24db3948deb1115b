package com.dc.angry.plugin_push_local;

public final class R {

    private R() {
    }
}
