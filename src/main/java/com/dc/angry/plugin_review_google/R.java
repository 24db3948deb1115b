package com.dc.angry.plugin_review_google;

public final class R {
    private R() {
    }
}
