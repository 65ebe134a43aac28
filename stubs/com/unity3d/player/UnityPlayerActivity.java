// Stand-in for the game's Unity activity: an empty screen that starts the offline mode as the game does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import org.brarivia.offline.OfflineBridge;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        UnityPlayer.currentActivity = this;
        OfflineBridge.start(this);
    }
}
