// Stand-in for Amazon's APS SDK (com.amazon.device.ads): reads a bid response.
package com.amazon.device.ads;

public final class q3_2 {
    private q3_2() {
    }

    /** The response's ad markup. */
    public static String c(u0_2 response) {
        return response.markup;
    }
}
