/*
 * Stand-in for the Parse push service: it keeps the activity that a push notification would open.
 * No push arrives here.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService {

    static Class<? extends Activity> defaultPushCallback;

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        defaultPushCallback = cls;
    }
}
