// Stand-in for Unity's player activity: it hosts the engine's view, here an empty frame, since the
// engine's part is played from outside (see UnityPlayer).
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
