package com.dc.angry.api.interfaces.platform;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * What the engine and the host activity call on the SDK.
 */
public interface IPlatformBridge {
    void init(Activity activity);

    /**
     * Returns [result, error]; an empty error means success.
     */
    String[] invoke(long handler, String key, String[] params);

    void onResume();

    void onPause();

    void onStart();

    void onRestart();

    void onStop();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onKeyDown(int keyCode, KeyEvent event);

    void onKeyUp(int keyCode, KeyEvent event);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void unRef(long handler);

    boolean onBackPressed();
}
