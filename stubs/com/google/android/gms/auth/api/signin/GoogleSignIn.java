// Stand-in for Google Sign-In: the sign-in screen's result signs in a local test user. In the
// result data, the extra "google_user" names the user (else a new one is numbered) and an int
// extra "status" other than 0 fails with that status; no data at all is a cancel (status 16). The
// ID token is given when the last client asked for one.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class GoogleSignIn {

    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_REQUEST_EMAIL = "request_email";
    public static final String EXTRA_USER = "google_user";
    public static final String EXTRA_STATUS = "status";

    private static final AtomicInteger sUserCount = new AtomicInteger();
    private static volatile GoogleSignInOptions sOptions = GoogleSignInOptions.DEFAULT_SIGN_IN;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        sOptions = options;
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(16));
        }
        int status = data.getIntExtra(EXTRA_STATUS, 0);
        if (status != 0) {
            return Tasks.forException(new ApiException(status));
        }
        String id = data.getStringExtra(EXTRA_USER);
        if (id == null) {
            id = "local_google_user_" + sUserCount.incrementAndGet();
        }
        String idToken = sOptions.mServerClientId == null ? null : UUID.randomUUID().toString();
        return Tasks.forResult(new GoogleSignInAccount(id, idToken));
    }
}
