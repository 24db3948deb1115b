// Stand-in for Play In-App Review's error codes.
package com.google.android.play.core.review;

public final class ReviewErrorCode {
    public static final int PLAY_STORE_NOT_FOUND = -1;

    private ReviewErrorCode() {
    }
}
