// Stand-in for Play services' ApiException: a failed call with its status code.
package com.google.android.gms.common.api;

import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;

public class ApiException extends Exception {

    private final int mStatusCode;

    public ApiException(int statusCode) {
        super(statusCode + ": " + GoogleSignInStatusCodes.getStatusCodeString(statusCode));
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
