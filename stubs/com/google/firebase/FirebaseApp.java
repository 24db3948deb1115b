// Stand-in for Firebase's app object: holds the application context the other Firebase stand-ins use.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static volatile FirebaseApp sDefault;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext();
        // Firebase keeps an existing default app; this stub replaces it for another context and
        // never returns null.
        if (sDefault == null || sDefault.mContext != app) {
            sDefault = new FirebaseApp(app);
        }
        return sDefault;
    }

    public static FirebaseApp getInstance() {
        FirebaseApp app = sDefault;
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return app;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
