/*
 * Keeps one shared instance that screens, receivers and services use for preference access, for
 * starting and stopping the blink service, and for permission checks. Every preference call goes
 * to the default shared preferences of the given context, so a key written by one part is read by
 * any other part using the same key. Services are addressed by class name inside the package of
 * CameraBlinkFlashServices.
 */
package com.evdelix.studio.torchfalsh;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.evdelix.studio.torchfalsh.Services.CameraBlinkFlashServices;

/**
 * App-wide helper: one preferences store for every part, starting and stopping the blink service
 * by name, and permission checks.
 */
public class Shared {
    /**
     * What the call flash needs: the phone state to see a call ring, and the camera for the torch.
     */
    public final String[] PHONE = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA};

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static Shared ourInstance = new Shared();

    public static Shared getInstance() {
        return ourInstance;
    }

    private Shared() {

    }

    private SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBooleanValueFromPreference(String key, boolean defaultValue, Context context) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public int getIntValueFromPreference(String key, int defaultValue, Context context) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public void saveBooleanToPreferences(String key, boolean value, Context context) {
        // apply updates the in-memory store at once and writes to disk later, so a read straight
        // after sees the new value.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Starts the named service of the Services package with the Feature name under feature_type,
     * the key that CameraBlinkFlashServices reads.
     */
    public void startFlashBlinkService(String featureName, Context context, String serviceName) {
        Intent intent = getServiceIntent(context, serviceName);
        intent.putExtra(context.getString(R.string.feature_type), featureName);
        context.startService(intent);
    }

    public void stopFlashBlinkService(Context context, String serviceName) {
        // Builds the same component intent as a start, so it stops that same service class without
        // the feature extra.
        context.stopService(getServiceIntent(context, serviceName));
    }

    private Intent getServiceIntent(Context context, String serviceName) {
        // For example, "CameraBlinkFlashServices" gives that class's full name; the context
        // supplies this app's package, so only this app's components are addressed.
        return new Intent().setClassName(context, CameraBlinkFlashServices.class.getPackage().getName() + "." + serviceName);
    }

    public boolean hasPermissionsGranted(String[] permissions, Context context) {
        // Returns false at the first permission not granted; an empty array returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
