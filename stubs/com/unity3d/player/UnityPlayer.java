// Stand-in for the Unity engine's UnityPlayer class: only the member this project reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The running game activity; the engine sets it, and so does the stand-in activity. */
    public static Activity currentActivity;
}
