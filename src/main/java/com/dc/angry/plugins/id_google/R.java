package com.dc.angry.plugins.id_google;

public final class R {
    private R() {
    }

}
