// Stand-in for Play In-App Review's ReviewException: a failed review request with its ReviewErrorCode.
package com.google.android.play.core.review;

import com.google.android.gms.common.api.ApiException;

public class ReviewException extends ApiException {

    public ReviewException(int errorCode) {
        super(errorCode);
    }

    public int getErrorCode() {
        return getStatusCode();
    }
}
