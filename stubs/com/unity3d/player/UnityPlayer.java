// Stand-in for Unity's player class (the Unity engine is not here): it writes each message that
// the Android side sends to a Unity game object to the Android log, one line a message.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", "UnitySendMessage(" + object + ", " + method + ", " + message + ")");
    }
}
