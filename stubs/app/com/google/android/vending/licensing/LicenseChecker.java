/*
 * Stand-in for the licence library and its server (neither is served). The stand-in server
 * always answers NOT_LICENSED, so every check is refused; the answer arrives on the main thread.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    private final Policy policy;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    /**
     * Key ignored here; the licence library throws on an undecodable key.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                policy.processServerResponse(Policy.NOT_LICENSED);
                if (policy.allowAccess()) {
                    callback.allow(Policy.LICENSED);
                } else {
                    callback.dontAllow(Policy.NOT_LICENSED);
                }
            }
        });
    }

    public synchronized void onDestroy() {
        destroyed = true;
    }
}
