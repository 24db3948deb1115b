/*
 * A plain View that mirrors itself horizontally in a right-to-left locale; each constructor checks
 * once, after the superclass setup.
 */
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

    private void initLTR() {
        if (isRTL()) {
            // A scale of -1 flips everything this view draws around its pivot, which is centered
            // by default.
            setScaleX(-1);
        }
    }

    public boolean isRTL() {
        // Reads the locale from the current resource configuration on every call.
        return TextUtilsCompat.getLayoutDirectionFromLocale(getResources().getConfiguration().locale)
                == ViewCompat.LAYOUT_DIRECTION_RTL;
    }
}
