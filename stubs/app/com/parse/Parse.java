/*
 * Stand-in for the Parse push SDK (the served versions lack PushService.setDefaultPushCallback).
 * It keeps what it is given and talks to no server.
 */
package com.parse;

import android.content.Context;

public class Parse {

    static Context applicationContext;
    static String applicationId;
    static String clientKey;

    public static void initialize(Context context, String applicationId, String clientKey) {
        Parse.applicationContext = context.getApplicationContext();
        Parse.applicationId = applicationId;
        Parse.clientKey = clientKey;
    }
}
