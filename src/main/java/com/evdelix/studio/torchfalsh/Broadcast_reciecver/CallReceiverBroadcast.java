/*
 * Reacts to phone-state broadcasts by blinking the camera flash while a call rings. On RINGING,
 * four things must hold: the power and call-mode preferences are on, the battery is above its
 * minimum, the screen and ringer-mode preferences allow it, and RingingMode has reset
 * pref_call_off_key to false. Then it starts CameraBlinkFlashServices on API 25 and lower, or on
 * API 26+ toggles the torch itself in an AsyncTask. On IDLE or OFFHOOK it sets pref_call_off_key
 * to true and stops the service. Shared preferences carry the stop signal, because the blink loop
 * polls pref_call_off_key on every cycle.
 */
package com.evdelix.studio.torchfalsh.Broadcast_reciecver;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.evdelix.studio.torchfalsh.AppDefaultValues;
import com.evdelix.studio.torchfalsh.Feature;
import com.evdelix.studio.torchfalsh.R;
import com.evdelix.studio.torchfalsh.Services.CameraBlinkFlashServices;
import com.evdelix.studio.torchfalsh.Shared;

import java.text.SimpleDateFormat;
import java.util.List;

public class CallReceiverBroadcast extends BroadcastReceiver {

    /**
     * Replaced on each onReceive; RingingMode and the background loop read it after onReceive has
     * returned.
     */
    Context mContext;
    private SharedPreferences sharedPreferences;
    private List<ActivityManager.RunningServiceInfo> serviceInfos;
    private SimpleDateFormat myFormatDate;
    private String completeCurrentDate;
    private String formattedTime;
    SimpleDateFormat currentFormatTime;
    /**
     * Only read, at the top of onReceive; when true, every broadcast takes the stop path.
     */
    private boolean comparisonTrueFalse = false;
    /**
     * Sleep lengths in ms for each torch-on and torch-off phase, read from "FlashOnCall" with a
     * default of 200.
     */
    private int flash_on_time;
    private int flash_off_time;

    private final String TAG = "PHONE STATE";
    private Camera mCamera = null;
    private Camera.Parameters params;
    /**
     * Starts false, so the first flashOnOff turns the torch on.
     */
    private boolean isFlashOn;

    /**
     * Number of on/off cycles flashRunnable runs, from pref_flash_amount_key with FLASH_CALL_COUNT
     * (350) as its default.
     */
    private int flashCount;
    private int flashSleep;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // The "FlashOnCall" file holds the on and off durations in milliseconds.
        sharedPreferences = context.getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        // The normal path; the else branch at the bottom always stops the flashing.
        if (!comparisonTrueFalse) {
            try {
                boolean isCallAvailable = false;
                boolean pwrBtn = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_power_key), true, context);
                boolean callMode = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_call_mode_key), true, context);

                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                try {
                    mContext.getApplicationContext().registerReceiver(null, ifilter);
                }catch (Exception e){

                }

                // All three conditions must hold; the battery check needs the level strictly above
                // the stored minimum.
                if (pwrBtn && callMode && AppDefaultValues.getInstance().isBatteryAvailable(context)) {
                    isCallAvailable = true;
                }

                if (isCallAvailable) {
                    // A broadcast without EXTRA_STATE leaves state null, so equals throws here and
                    // the outer catch only prints the trace.
                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        //When call is coming
                        Log.e(TAG, "Ringing");

                        // Sets the call status only when it is not already true.
                        if (!getCallStatus(context)) {
                            setCallStatus(true, context);
                        }

                        // isAudioEnable also calls RingingMode and ignores its result, but that
                        // call may already have written pref_call_off_key false. This call decides
                        // whether to flash.
                        if (isAudioEnable(context)) {
                            if (RingingMode(context)) {
                                // Marks a call as active; only the IDLE branch clears it.
                                Shared.getInstance().saveBooleanToPreferences(context.getResources().getString(R.string.call_active), true, context);
                                flashCount = Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_flash_amount_key), AppDefaultValues.getInstance().FLASH_CALL_COUNT, context);
                                flash_on_time = sharedPreferences.getInt("mypref_on_time", 200);
                                flash_off_time = sharedPreferences.getInt("mypref_off_time", 200);

                                // API 23 and lower use the service; API 26+ takes the in-process
                                // branch, and the else branch covers API 24 and 25.
                                if (Build.VERSION.SDK_INT<= Build.VERSION_CODES.M){
                                    Shared.getInstance().startFlashBlinkService(Feature.CALL.name(),context, CameraBlinkFlashServices.class.getSimpleName());
                                }else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){

                                    flashCount = Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_flash_amount_key), AppDefaultValues.getInstance().FLASH_CALL_COUNT, context);
                                    flash_on_time = sharedPreferences.getInt("mypref_on_time", 200);
                                    flash_off_time = sharedPreferences.getInt("mypref_off_time", 200);

                                    // Runs flashRunnable on AsyncTask's default serial executor,
                                    // so a second ringing broadcast's task waits for the first to
                                    // finish.
                                    new flashTask().execute();
                                }else {

                                    // On API 24–25 the service starts only with the PHONE
                                    // permissions; an IllegalArgumentException from starting it is
                                    // swallowed.
                                    if (Shared.getInstance().hasPermissionsGranted(Shared.getInstance().PHONE,context)){
                                        try {
                                            Shared.getInstance().startFlashBlinkService(Feature.CALL.name(),context, CameraBlinkFlashServices.class.getSimpleName());
                                        }catch (IllegalArgumentException e){
                                        }
                                    }
                                }

                            }
                        }
                    } else if ((state.equals(TelephonyManager.EXTRA_STATE_IDLE)) || (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))) {
                        //When device is not in use
                        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                            // Only IDLE clears call_active; OFFHOOK leaves it set.
                            Shared.getInstance().saveBooleanToPreferences(context.getResources().getString(R.string.call_active), false, context);
                            Log.e(TAG, "IDLE");
                        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                            //When device is in use
                            Log.e(TAG, "OFF HOOK");
                        }
                        // Both IDLE and OFFHOOK end flashing: pref_call_off_key true breaks the
                        // in-process loop at its next check, and the service is stopped.
                        setCallStatus(false, context);
                        Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_off_key), true, context);
                        Shared.getInstance().stopFlashBlinkService(context, CameraBlinkFlashServices.class.getSimpleName());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                setCallStatus(false, context);
                Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_off_key), true, context);
                Shared.getInstance().stopFlashBlinkService(context, CameraBlinkFlashServices.class.getSimpleName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the camera and toggles the torch flashCount times, or until pref_call_off_key becomes
     * true, then releases the camera, also when it fails. Called on the AsyncTask thread.
     */
    void flashRunnable(){
        //loop to blink flash
        try {
            // Camera.open() returns the first back-facing camera or null; a null camera fails at
            // getParameters and lands in the catch below.
            mCamera = Camera.open();
            params = mCamera.getParameters();
            // The preview is started before any torch changes are applied.
            mCamera.startPreview();

            for(int i=0; i<flashCount; i++ ){
                Log.e("loop ", "at " + i);
                // Polled once per cycle, so stopping waits for the current cycle: with 200/200 ms
                // timings that can take up to 400 ms.
                if(Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_call_off_key), false, mContext)) {
                    break;
                }else {
                    blinkFlash();
                }
            }

            mCamera.stopPreview();
            mCamera.release();
        }catch (Exception e) {
            // mCamera may still be null if open itself threw.
            if (mCamera != null) {
                mCamera.release();
            }
            try {
                // A toast needs a Looper thread, so it is shown from the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext,"Camera is used by another app flash will not Blink", Toast.LENGTH_SHORT).show();
                    }
                });
            }catch (Exception w){
            }
        }
    }

    class flashTask extends AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... voids) {
            flashRunnable();
            return null;
        }
    }

    /**
     * One cycle: torch on, sleep on-time, torch off, sleep off-time. With the defaults, 350 cycles
     * × (200 + 200) ms can blink for 140 s.
     */
    void blinkFlash(){
        flashOnOff();
        try {
            Thread.sleep(flash_on_time); // for ON
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Interrupt 1",e.toString());
            // Restores the interrupt flag and returns before the second toggle.
            Thread.currentThread().interrupt();
            e.printStackTrace();
            return;
        }
        flashOnOff();
        try {
            Thread.sleep(flash_off_time); //for OFF
        } catch (InterruptedException f) {
            f.printStackTrace();
            Log.e("Interrupt 2",f.toString());
            Thread.currentThread().interrupt();
            f.printStackTrace();
        }
    }

    /**
     * Flips between TORCH and OFF on the parameters captured when the camera was opened; two calls
     * per cycle bring the torch back to its starting state.
     */
    private void flashOnOff(){

        if(isFlashOn) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
            isFlashOn = false;
        }
        else {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(params);
            isFlashOn = true;
        }
    }

    /**
     * Defaults to false when pref_call_status_key was never written.
     */
    private boolean getCallStatus(Context context) {
        return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_call_status_key), false, context);
    }

    private void setCallStatus(boolean b, Context context) {
        Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_status_key), b, context);
    }

    /**
     * Returns false only when the keyguard is not restricting input and the SCREEN_OFF_ON
     * preference is true. Every other case returns true after running RingingMode for its
     * preference write.
     */
    private boolean isAudioEnable(Context context) {
        boolean result = true;
        boolean alert_only_when_screen_off = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.SCREEN_OFF_ON), false, context);

        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (myKM.inKeyguardRestrictedInputMode()) {
            RingingMode(context);
            result = true;
        } else {
            if (alert_only_when_screen_off) {
                result = false;
            } else {
                RingingMode(context);
                result = true;
            }
        }
        return result;
    }

    /**
     * Uses mContext, not the context argument. For silent, vibrate or normal ringer mode, it reads
     * the matching preference (default true). If that preference is true, it writes
     * pref_call_off_key false, which arms the blink loop, and returns true; otherwise it returns
     * false. An unknown ringer mode returns false.
     */
    private boolean RingingMode(Context context) {

        boolean ringing_mode = true;
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                boolean silent_on_off = Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_silent_key), true, mContext);
                if (silent_on_off) {
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false, mContext);
                } else {
                    ringing_mode = false;
                }
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                boolean vibrate_on_off = Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_vibrate_key), true, mContext);
                if (vibrate_on_off) {
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false, mContext);
                } else {
                    ringing_mode = false;
                }
                break;

            case AudioManager.RINGER_MODE_NORMAL:
                boolean normal_sound_key = Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_normal_mode_key), true, mContext);
                if (normal_sound_key) {
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false, mContext);
                } else {
                    ringing_mode = false;
                }
                break;

            default:
                ringing_mode = false;
        }

        return ringing_mode;
    }

}
