/*
 * Listens for posted notifications and blinks the torch for recent ones. A notification from the
 * default SMS app flashes only if several checks pass: the power, SMS and ringer-mode preferences,
 * the lock-screen rule, no active call and the battery check. Up to API 23, and on 24–25, such a
 * flash goes through CameraBlinkFlashServices by way of Shared.startFlashBlinkService. From API 26
 * the listener runs its own loop with the SMS timings. Notifications from other apps need ticker
 * text and their own per-package switch, and they give a fixed three-blink burst. Before every
 * flash the call-off preference is cleared, because the loop stops as soon as it reads that flag
 * as true.
 */
package com.evdelix.studio.torchfalsh.Services;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

import com.evdelix.studio.torchfalsh.AppDefaultValues;
import com.evdelix.studio.torchfalsh.Feature;
import com.evdelix.studio.torchfalsh.R;
import com.evdelix.studio.torchfalsh.Shared;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {


    /**
     * Set in onCreate, and later used by the background loop and by the toast posted to the main
     * thread.
     */
    Context context;
    private Camera mCamera = null;
    private Camera.Parameters params;
    private int flashCount;
    private int flash_on_time;
    private int flash_off_time;
    private int flashSleep;
    private boolean isFlashOn;
    public static String channel_id = "";
    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }


    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        String pack = sbn.getPackageName();
        String defaultSmsPackageName = "";

        ///////////////////////////////Shared Preferences////////////

        boolean isAppEnabled = Shared.getInstance().getBooleanValueFromPreference(pack, false, getApplicationContext());
        boolean pwrBtn = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_power_key), true, getApplicationContext());
        boolean smsCheck = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_sms_key), true, getApplicationContext());
        boolean isNotificationEnable = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_notification_apps_status), true, getApplicationContext());


        // SMS timing is read from the "FlashOnCall" file, as in the blink service.
        sharedPreferences = context.getSharedPreferences("FlashOnCall", MODE_PRIVATE);

        // Below KitKat the default SMS package is not looked up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
        }

        // Only notifications whose when time is no more than 2000 ms before now are handled. For
        // example, one stamped 5 s ago gives 5000 > 2000 and is skipped. A when set in the future
        // gives a negative difference and passes.
        if ((System.currentTimeMillis() - sbn.getNotification().when) <= 2000) {
            String tickerText = "";

            if (sbn.getNotification().tickerText != null)
                tickerText = sbn.getNotification().tickerText.toString();

            //If default sms play Flash
            if (pack.equalsIgnoreCase(defaultSmsPackageName)) {
                // While the call_active preference is true, SMS flashes are suppressed.
                if (!Shared.getInstance().getBooleanValueFromPreference(getResources().getString(R.string.call_active), false, context)) {

                    // The screen-lock check applies to SMS only. The other-apps branch checks the
                    // notification-apps switch instead of ringer mode and lock state.
                    if (pwrBtn && smsCheck && isAudioEnable_sms(getApplicationContext()) && Alert_only_whenLocked(getApplicationContext())) {
                        if (AppDefaultValues.getInstance().isBatteryAvailable(getApplicationContext())) {

                            // Without this reset, a call-off flag left true from an earlier call
                            // would break the loop before the first cycle.
                            Shared.getInstance().saveBooleanToPreferences(getResources().getString(R.string.pref_call_off_key), false, getApplicationContext());

                            // Versions up to M (API 23) use the service. O (API 26) and later run
                            // an AsyncTask in this listener. The remaining N releases fall through
                            // to the service again.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                Shared.getInstance().startFlashBlinkService(Feature.SMS.name(), context,
                                        CameraBlinkFlashServices.class.getSimpleName());
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // These are the same keys and defaults as the SMS case in the
                                // blink service, so both paths flash alike.
                                flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_per_sms_key), AppDefaultValues.getInstance().FLASH_SMS_COUNT, getApplicationContext());
                                flash_on_time = sharedPreferences.getInt("mypref_sms_on_time", 200);
                                flash_off_time = sharedPreferences.getInt("mypref_sms_off_time", 200);
                                new flashTask().execute();
                            } else {
                                Shared.getInstance().startFlashBlinkService(Feature.SMS.name(), getApplicationContext(),
                                        CameraBlinkFlashServices.class.getSimpleName());
                            }

                            // Thread.interrupted clears a pending interrupt so that the sleep
                            // really waits. The sleep then holds this callback thread for 1500 ms
                            // after a flash starts, which delays the next notification.
                            try {
                                Thread.interrupted();
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                /////////////////////////////Else if not default Sms app/////
            } else {
                // A notification without ticker text never flashes in this branch. The burst is 3
                // × (50 + 50) ms = 300 ms.
                if (!tickerText.equalsIgnoreCase("")) {
                    if (!Shared.getInstance().getBooleanValueFromPreference(getResources().getString(R.string.call_active), false, context)) {
                        if (pwrBtn && isAppEnabled && smsCheck && isNotificationEnable) {
                            if (AppDefaultValues.getInstance().isBatteryAvailable(getApplicationContext())) {
                                Shared.getInstance().saveBooleanToPreferences(getString(R.string.pref_call_off_key), false, this);
                                flashCount = 3;
                                flash_on_time = 50;
                                flash_off_time = 50;
                                new flashTask().execute();
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Tasks run one at a time on AsyncTask's serial executor, so a flash for a new notification
     * waits until the previous loop has released the camera. A new notification can still
     * overwrite the count and timing fields while a loop runs.
     */
    class flashTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            flashRunnable();
            return null;
        }
    }

    /**
     * Same loop as the blink service, but it never stops the listener. Any exception, including a
     * busy camera, releases the camera and ends in a toast.
     */
    void flashRunnable() {
        try {
            mCamera = Camera.open();
            params = mCamera.getParameters();
            mCamera.startPreview();

            // The flag is read through the context field, so the loop depends on onCreate having
            // run.
            for (int i = 0; i < flashCount; i++) {
                Log.e("loop ", "at " + i);
                if (Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_call_off_key), false, context))
                    break;
                else {
                    blinkFlash();

                }
            }
            mCamera.stopPreview();
            mCamera.release();

        } catch (Exception e) {
            if (mCamera != null) {
                mCamera.release();
            }
            try {
                // A toast needs a Looper thread, so it is shown from the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Camera is used by another app flash will not Blink", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception ef) {

            }
        }

    }

    /**
     * Performs one cycle, as in the blink service. An interrupt in the first sleep returns with
     * the torch still on, and the restored interrupt flag makes the next sleep throw at once.
     */
    void blinkFlash() {

        flashOnOff();

        try {

            Thread.sleep(flash_on_time);

        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Interrupt 1", e.toString());
            Thread.currentThread().interrupt();
            e.printStackTrace();
            return;
        }

        flashOnOff();

        try {

            Thread.sleep(flash_off_time);

        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Interrupt 2", e.toString());
            Thread.currentThread().interrupt();

            e.printStackTrace();
        }

    }

    //Turn Flash light on off
    private void flashOnOff() {
        // Requires params and mCamera from flashRunnable. The torch state lives in isFlashOn,
        // which the next task inherits.
        if (isFlashOn) {

            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
            isFlashOn = false;
        } else {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(params);

            isFlashOn = true;


        }
    }


    /**
     * Returns true when the keyguard is showing or when the screen-off-only preference is off.
     * With the default false the check always passes. With the preference set to true, it passes
     * only while the device is locked.
     */
    private boolean Alert_only_whenLocked(Context context) {
        boolean alert_only_when_screen_off = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.SCREEN_OFF_ON), false, context);
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        return myKM.inKeyguardRestrictedInputMode() || !alert_only_when_screen_off;
    }

    ////////////////////////// Check mode before running flash//////////////////////
    private boolean isAudioEnable_sms(Context context) {
        // Maps the current ringer mode to its own preference, with defaults of true for normal,
        // false for silent and true for vibrate. Any other mode returns false.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean isModeEnabled = false;
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                isModeEnabled = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_normal_mode_key), true, context);
                break;
            case AudioManager.RINGER_MODE_SILENT:
                isModeEnabled = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_silent_key), false, context);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                isModeEnabled = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_vibrate_key), true, context);
                break;
        }
        return isModeEnabled;
    }

    /**
     * Removal only logs. A flash that is already running is not stopped.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i("Msg", "Notification Removed");

    }

}
