// Stand-in for Google Sign-In's client: its sign-in intent carries the options to the sign-in screen.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options) {
        mOptions = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, mOptions.mServerClientId)
                .putExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, mOptions.mRequestEmail);
    }
}
