/*
 * Stand-in for the licence library (not served): decides on the licence server's answer.
 */
package com.google.android.vending.licensing;

public interface Policy {

    /**
     * The licence library's values differ.
     */
    int LICENSED = 1;
    int NOT_LICENSED = 2;

    void processServerResponse(int response);

    boolean allowAccess();
}
