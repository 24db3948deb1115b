package com.dc.angry.api.service.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dc.angry.api.interfaces.IAndroidLifeCycle;

public interface IAndroidService {
    void initApplication(Application application);

    /**
     * Runs before OnCreate is dispatched, so OnCreate listeners can read the activity.
     */
    void initActivity(Activity activity);

    IAndroidLifeCycle getLifeCycle();

    Activity getActivity();

    Application getApplication();

    Context getContext();

    boolean isAppInBackgroundNow();
}
