// Stand-in for Unity's player class, which the Unity engine supplies on a device. Unity is not
// rebuilt here: this holds only the two members that the plug-ins use, and it is not packed into
// the jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	/** The activity that Unity's player runs in; whoever plays Unity's part sets it. */
	public static Activity currentActivity;

	/**
	 * Unity would call method on gameObject with message. Here the message is logged under the tag
	 * "Unity" as "gameObject.method(message)", so a caller can read what Unity would have received.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
