/*
 * Stand-in for the licence library (not served): allows access only after a LICENSED answer.
 */
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {

    /**
     * Starts at NOT_LICENSED here; the library's StrictPolicy starts at RETRY. Either way, access
     * is refused until a LICENSED answer arrives.
     */
    private int lastResponse = NOT_LICENSED;

    @Override
    public void processServerResponse(int response) {
        lastResponse = response;
    }

    @Override
    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }
}
