// Stand-in for Amazon's APS SDK (com.amazon.device.ads): why a bid request failed.
package com.amazon.device.ads;

public class b_2 {
    /** The failure kinds; callers pass on the ordinal, so the order matters. */
    public enum ErrorCode {
        NETWORK_ERROR, NETWORK_TIMEOUT, NO_FILL, REQUEST_ERROR, INTERNAL_ERROR
    }

    private final ErrorCode code;
    private final String message;

    b_2(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode a() {
        return code;
    }

    public String b() {
        return message;
    }
}
