/*
 * Sets up no kits, unlike the real Fabric.with.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for Fabric's set-up: it sets up no crash reporting and sends nothing anywhere.
 */
public class Fabric {

    public static Fabric with(Context context, Crashlytics... kits) {
        return new Fabric();
    }
}
