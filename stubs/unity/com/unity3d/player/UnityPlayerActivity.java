// Stand-in for the Unity engine's activity: no engine runs here, it is a plain Activity that
// MainActivity extends and Unity's calls are made on directly.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
