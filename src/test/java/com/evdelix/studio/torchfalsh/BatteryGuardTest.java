/*
 * Checks AppDefaultValues.isBatteryAvailable against sticky battery broadcasts sent into the test
 * app. With no battery broadcast yet it must refuse. By default 16 percent must pass and 15 must
 * fail, and a stored pref_battery_percent of 50 must make 40 percent fail.
 */
package com.evdelix.studio.torchfalsh;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 8: flashing only when the battery level is above the stored threshold.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryGuardTest {

    @Test
    public void batteryMustBeAboveTheStoredThreshold() {
        Application app = RuntimeEnvironment.getApplication();
        AppDefaultValues values = AppDefaultValues.getInstance();
        // Runs before any sticky broadcast is sent, so the method finds no battery intent at all.
        assertFalse("no battery intent", values.isBatteryAvailable(app));
        setBattery(app, 16);
        assertTrue(values.isBatteryAvailable(app));
        setBattery(app, 15);
        assertFalse(values.isBatteryAvailable(app));
        // commit writes synchronously, so the next check already reads 50.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(R.string.pref_battery_percent), 50).commit();
        setBattery(app, 40);
        assertFalse("stored threshold", values.isBatteryAvailable(app));
    }

    private void setBattery(Application app, int level) {
        // Sticky, so a later lookup of ACTION_BATTERY_CHANGED returns this level even without a
        // live receiver.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }
}
