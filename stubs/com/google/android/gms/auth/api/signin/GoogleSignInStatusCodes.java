// Stand-in for Google Sign-In's status codes: names the codes a sign-in result can carry.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {

    private GoogleSignInStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case 0: return "SUCCESS";
            case 4: return "SIGN_IN_REQUIRED";
            case 7: return "NETWORK_ERROR";
            case 8: return "INTERNAL_ERROR";
            case 10: return "DEVELOPER_ERROR";
            case 13: return "ERROR";
            case 15: return "TIMEOUT";
            case 16: return "CANCELED";
            case 12500: return "SIGN_IN_FAILED";
            case 12501: return "SIGN_IN_CANCELLED";
            case 12502: return "SIGN_IN_CURRENTLY_IN_PROGRESS";
            // Play services names more codes than this stub, such as 14 INTERRUPTED; here those
            // get this text instead.
            default: return "unknown status code: " + statusCode;
        }
    }
}
