/*
 * Blinks the camera flash in torch mode a number of times set by the feature type named in the
 * start intent. onStartCommand reads that type and sets the cycle count and the on/off durations
 * from fixed presets, from Shared preferences or from the "FlashOnCall" file. It then runs
 * flashRunnable on an AsyncTask thread. That loop opens the camera and calls blinkFlash once per
 * cycle, and blinkFlash toggles the torch twice through flashOnOff. Before each cycle the loop
 * checks the call-off preference, so another component can stop the blinking by setting it. The
 * camera, its parameters and isFlashOn are fields shared by all these steps, so the parameters
 * must be fetched before any toggle.
 */
package com.evdelix.studio.torchfalsh.Services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.evdelix.studio.torchfalsh.AppDefaultValues;
import com.evdelix.studio.torchfalsh.Feature;
import com.evdelix.studio.torchfalsh.R;
import com.evdelix.studio.torchfalsh.Shared;

public class CameraBlinkFlashServices extends Service {


    private SharedPreferences.Editor prefEditor;


    private Camera mCamera = null;
    private Camera.Parameters params;
    /**
     * Number of blink cycles, where each cycle is one on period followed by one off period. The
     * loop condition reads it again on every pass.
     */
    private int flashCount;
    /**
     * Durations in milliseconds, passed straight to Thread.sleep.
     */
    private int flash_on_time;
    private int flash_off_time;

    private SharedPreferences sharedPreferences;

    /**
     * Set to true only by CALL and to false only by NOTIFICATION. Every other type keeps the value
     * left by an earlier start of the same instance.
     */
    private boolean isCall;
    /**
     * Holds the torch state that flashOnOff last set. It starts false, so the first toggle turns
     * the torch on.
     */
    private boolean isFlashOn;

    SharedPreferences prefs;

    private int flashSleep;

    /**
     * Runs on the AsyncTask thread. Camera.open throws if another client holds the camera, and
     * that case goes to the catch below.
     */
    void flashRunnable() {
        try {

            mCamera = Camera.open();
            params = mCamera.getParameters();
            mCamera.startPreview();


            // A worked example for SOS is 350 cycles × (150 + 150) ms = 105,000 ms, about 105 s,
            // unless the call-off flag stops it earlier.
            for (int i = 0; i < flashCount; i++) {
                Log.e("loop ", "at " + i);

                if (Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_call_off_key), false, getApplicationContext())) {
                    break;
                } else {
                    blinkFlash();
                }
            }
            mCamera.stopPreview();
            mCamera.release();
            // On an exception too, the camera is released and the service stops.
            stopSelf();

        } catch (Exception e) {
            // The null check covers a failure in Camera.open before this instance ever held a
            // camera.
            if (mCamera != null) {
                mCamera.release();
            }
            try {
                // A toast needs a Looper thread, so it is shown from the main thread.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CameraBlinkFlashServices.this, R.string.camera_warning, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception ef) {
            }
            stopSelf();
        }
    }

    /**
     * Performs one cycle. Starting from off, the torch is lit for flash_on_time and then dark for
     * flash_off_time. If the first sleep is interrupted, the method returns with the torch still
     * on and isFlashOn true. Restoring the interrupt flag makes the next sleep on this thread
     * throw at once.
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


    /**
     * The switch picks count and timing per feature. Only CALL and NOTIFICATION touch isCall.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)  {


        // Timing values come from the "FlashOnCall" file that the call receiver and the
        // notification listener read, not from the Shared helper's preferences.
        sharedPreferences = getApplicationContext().getSharedPreferences("FlashOnCall", MODE_PRIVATE);

        try {

            // A null intent, such as after a sticky restart, or an unknown type name throws here.
            // The catch below swallows it and stops the service, so nothing flashes.
            String type = intent.getExtras().getString(getString(R.string.feature_type));

            // SMS and SMS_TEST read identical keys and defaults. CALL, TEST and NON_STOP share the
            // call timing keys and differ only in count.
            switch (Feature.valueOf(type)) {

                case SOS:
                    flashCount = 350;
                    flash_on_time = 150;
                    flash_off_time = 150;

                    break;
                case CALL:
                    isCall = true;
                    // An example for CALL: a count of 10 with the default 200 ms timings gives 10
                    // × 400 ms = 4 s of blinking.
                    flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.pref_flash_amount_key), AppDefaultValues.getInstance().FLASH_CALL_COUNT, getApplicationContext());
                    flash_on_time = sharedPreferences.getInt("mypref_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_off_time", 200);
                    break;
                case TEST:
                    flashCount = AppDefaultValues.getInstance().FLASH_TEST_COUNT;
                    flash_on_time = sharedPreferences.getInt("mypref_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_off_time", 200);
                    break;
                case SMS_TEST:
                    flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_per_sms_key), AppDefaultValues.getInstance().FLASH_SMS_COUNT, getApplicationContext());
                    flash_on_time = sharedPreferences.getInt("mypref_sms_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_sms_off_time", 200);
                    break;
                case SMS:
                    flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_per_sms_key), AppDefaultValues.getInstance().FLASH_SMS_COUNT, getApplicationContext());
                    flash_on_time = sharedPreferences.getInt("mypref_sms_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_sms_off_time", 200);
                    break;
                case NOTIFICATION:
                    isCall = false;
                    // A fixed short burst of 3 × (50 + 50) ms = 300 ms.
                    flashCount = 3;
                    flash_on_time = 50;
                    flash_off_time = 50;
                    break;
                case NON_STOP:
                    flashCount = AppDefaultValues.getInstance().FLASH_NON_STOP_TEST_COUNT;
                    flash_on_time = sharedPreferences.getInt("mypref_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_off_time", 200);
                    break;
            }

            // When a call start finds the call-off flag already set, the service stops without
            // opening the camera. Other types skip this check and rely on the check inside the
            // loop.
            if (isCall && Shared.getInstance().getBooleanValueFromPreference
                    (getString(R.string.pref_call_off_key), false, getApplicationContext())) {
                stopSelf();
            } else {
                // AsyncTask.execute queues work on one serial executor, so a second start waits
                // until the running loop ends. Meanwhile that start has already overwritten the
                // shared count and timing fields, which the running loop reads.
                new flashTask().execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }


        // START_STICKY lets the system recreate the service after it is killed. The intent passed
        // after that restart is null.
        return START_STICKY;
    }


    //Turn Flash light on off
    private void flashOnOff() {
        // Each call changes the cached params object and pushes all of it back to the camera.
        // params and mCamera must be set by flashRunnable first.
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

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("OnDestroy", "Thread");

    }


    /**
     * Moves the camera work and the sleeps off the main thread.
     */
    class flashTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            flashRunnable();
            return null;
        }
    }
}
