package com.google.ads.mediation.aps;

import com.google.android.gms.ads.AdError;

/** Errors and ad events shared by the APS banner and interstitial. */
public final class AdapterUtil {
    /** The domain of the adapter's own error codes. */
    public static final String ERROR_DOMAIN = "com.google.ads.mediation.aps";

    public enum AdEvent {
        OPENED, CLICKED, CLOSED, IMPRESSION, LEFT_APPLICATION
    }

    private AdapterUtil() {
    }

    public static AdError createAdError(int code, String message) {
        return new AdError(code, message, ERROR_DOMAIN);
    }
}
