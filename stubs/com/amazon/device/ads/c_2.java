// Stand-in for Amazon's APS SDK (com.amazon.device.ads): the SDK's registration state, which
// AdRegistration also uses. Registered means an app id that is not empty.
package com.amazon.device.ads;

import android.content.Context;
import android.text.TextUtils;

public final class c_2 {
    static String appId;
    static boolean testMode;
    static boolean logging;

    private c_2() {
    }

    /** Whether an app id is registered. */
    public static boolean s() {
        return !TextUtils.isEmpty(appId);
    }

    /** Registers the app id (an empty one leaves the SDK unregistered). */
    public static void l(String id, Context context) {
        appId = id;
    }

    /** Test mode on or off. */
    public static void c(boolean on) {
        testMode = on;
    }

    /** Logging on or off. */
    public static void b(boolean on) {
        logging = on;
    }
}
