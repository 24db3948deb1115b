package com.dc.angry.abstraction.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

public class LTRView extends View {

    public LTRView(Context context) {
        super(context);
        initLTR();
    }

    public LTRView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLTR();
    }

    public LTRView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLTR();
    }

    /**
     * Flips the view with scaleX -1 only when the locale lays out right-to-left. This is checked
     * once per construction, not on configuration changes.
     */
    private void initLTR() {
        if (isRTL()) {
            setScaleX(-1);
        }
    }

    public boolean isRTL() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(getResources().getConfiguration().locale)
                == ViewCompat.LAYOUT_DIRECTION_RTL;
    }
}
