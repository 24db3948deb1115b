/*
 * Base dialog whose subclasses supply the layout id, the setup hooks, a full-screen switch and a
 * back-key policy through abstract methods. onCreate sets the content view before the hooks run,
 * so the hooks can find their views. A back press reaches the default Dialog handling only when
 * interceptBackPressed returns false.
 */
package com.dc.angry.abstraction.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;

/**
 * 对话框基类：设置布局后依次调用 initView、initData、initEvent
 */
public abstract class DCBaseDialog extends Dialog {

    protected DCBaseDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        // getWindow can return null, so the flag is added only when a window exists.
        if (getAdapterFullScreenStatus() && getWindow() != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        initView();
        initData();
        initEvent();
    }

    @Override
    public void onBackPressed() {
        if (!interceptBackPressed()) {
            super.onBackPressed();
        }
    }

    @LayoutRes
    public abstract int getContentView();

    public abstract void initView();

    public abstract void initData();

    public abstract void initEvent();

    public abstract boolean interceptBackPressed();

    public abstract boolean getAdapterFullScreenStatus();
}
