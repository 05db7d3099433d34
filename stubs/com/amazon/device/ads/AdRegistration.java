// Stand-in for Amazon's APS SDK (com.amazon.device.ads): the public registration entry point.
// It shares c_2's state, and keeps the MRAID settings it is given.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    private static final AdRegistration INSTANCE = new AdRegistration();
    private static String[] mraidSupportedVersions;
    private static MRAIDPolicy mraidPolicy;

    private AdRegistration() {
    }

    public static AdRegistration getInstance(String appId, Context context) {
        c_2.l(appId, context);
        return INSTANCE;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidSupportedVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    public static String getAppId() {
        return c_2.appId;
    }

    public static boolean isTestMode() {
        return c_2.testMode;
    }

    public static boolean isLoggingEnabled() {
        return c_2.logging;
    }

    public static String[] getMRAIDSupportedVersions() {
        return mraidSupportedVersions;
    }

    public static MRAIDPolicy getMRAIDPolicy() {
        return mraidPolicy;
    }
}
