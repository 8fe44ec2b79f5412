/*
 * Keeps fixed defaults for flash counts and timings, and decides whether the battery is charged
 * enough to flash. The minimum charge comes from the pref_battery_percent preference, with
 * FLASH_PERCENT (15) as its default. isBatteryAvailable compares that minimum with the level read
 * by getBatteryPercentage. One instance is created eagerly and shared through getInstance.
 */
package com.evdelix.studio.torchfalsh;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.os.BatteryManager;

public class AppDefaultValues {
    public final int FLASH_CALL_COUNT = 350;
    public final int FLASH_SMS_COUNT = 3;
    public final int FLASH_TEST_COUNT = 3;
    public final int FLASH_NON_STOP_TEST_COUNT = 350;
    public final int FLASH_SLEEP = 50;
    public final int FLASH_PERCENT = 15;
    public final int FLASH_ON_TIME = 1550;
    public final int FLASH_OFF_TIME = 250;

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static AppDefaultValues ourInstance = new AppDefaultValues();

    public static AppDefaultValues getInstance() {
        return ourInstance;
    }

    private AppDefaultValues() {

    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent, since registerReceiver with a null receiver
     * returns the last sticky broadcast without registering anything. EXTRA_LEVEL is returned raw,
     * not divided by EXTRA_SCALE, and is -1 when the extra is absent. On a null intent or any
     * exception, it returns the stored minimum instead. That makes isBatteryAvailable compare the
     * minimum with itself and answer false.
     */
    public int getBatteryPercentage(Context context){
        int amount = 0;

        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, ifilter);

            if(batteryStatus != null) {
                // Battery Percentage
                amount = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            }else {
                amount = Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_battery_percent), FLASH_PERCENT, context);
            }
        }catch (ReceiverCallNotAllowedException em){
            amount = Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_battery_percent), FLASH_PERCENT, context);
        }catch (NullPointerException ne) {
            amount = Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_battery_percent), FLASH_PERCENT, context);
        }catch (RuntimeException run) {
            amount = Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_battery_percent), FLASH_PERCENT, context);
        }catch (Exception e){
            amount = Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_battery_percent), FLASH_PERCENT, context);
        }

        return amount;
    }

    public boolean isBatteryAvailable(Context context){
        boolean isAvailable = false;

        int minimumPercent = Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_battery_percent), FLASH_PERCENT, context);
        int battery_amount = getBatteryPercentage(context);

        // Strictly greater: with a minimum of 15, a level of 15 gives false and 16 gives true.
        if (battery_amount > minimumPercent){
            isAvailable = true;
        }

        return isAvailable;
    }

}
