/*
 * Stand-in for the Parse installation: one per app, kept in memory (no server is reached).
 */
package com.parse;

public class ParseInstallation {

    private static ParseInstallation currentInstallation;

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (currentInstallation == null) {
            currentInstallation = new ParseInstallation();
        }
        return currentInstallation;
    }

    public void saveInBackground() {
        // nothing to send: the stand-in has no server
    }
}
