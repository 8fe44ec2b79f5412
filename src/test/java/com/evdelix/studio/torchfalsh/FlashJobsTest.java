/*
 * Drives the blink service, the phone-state receiver and the notification listener inside
 * Robolectric, counting blinks and camera releases through the TorchRecorder shadow. Each test
 * starts from a known state: the recorder cleared, AsyncTask work run on the calling thread, the
 * battery at 80, every on and off time set to 1 in the FlashOnCall file, and call and SMS counts
 * of 2. A started service is not run by the framework; runStartedService takes the intent Shared
 * queued and runs it by hand. The SDK level is restored after each test because one test lowers
 * it.
 */
package com.evdelix.studio.torchfalsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.evdelix.studio.torchfalsh.Services.CameraBlinkFlashServices;
import com.evdelix.studio.torchfalsh.Services.NotificationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 4 to 7: the blink service, the call flash, the SMS and other apps' notification flash.
 * Blink runs happen inline (AsyncTask on the calling thread) unless a test needs them beside it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TorchRecorder.class)
public class FlashJobsTest {
    /**
     * Set as the default SMS app in setUp, so posts from it take the SMS path, while CHAT_APP
     * stands for any other app.
     */
    private static final String SMS_APP = "com.example.sms";
    private static final String CHAT_APP = "com.example.chat";

    private Application app;
    /**
     * Captured at construction so restoreSdk can undo the SDK_INT changes a test makes.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TorchRecorder.clear();
        // Each AsyncTask then runs inside the call that started it, so a blink run ends before
        // broadcast or post helpers return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // 80 is well above the default battery threshold, so no test here is refused for battery.
        setBattery(80);
        // Short blinks, through the file that the code reads the times from.
        app.getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE).edit()
                .putInt("mypref_on_time", 1).putInt("mypref_off_time", 1)
                .putInt("mypref_sms_on_time", 1).putInt("mypref_sms_off_time", 1).commit();
        // Both counts are 2 so a full call or SMS run is easy to tell from the three blinks of
        // TEST.
        putInt(R.string.pref_flash_amount_key, 2);
        putInt(R.string.flash_per_sms_key, 2);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(SMS_APP);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    // ---- Job 4: blink service ----

    @Test
    public void testButtonBlinksThreeTimesThroughTheServiceAndStops() {
        // Set to true first to show that the button clears it; otherwise the run would end before
        // its first blink.
        putBoolean(R.string.pref_call_off_key, true);
        Main_colorflash_Activity main = Robolectric.buildActivity(Main_colorflash_Activity.class).setup().get();
        main.findViewById(R.id.btnTest).performClick();

        // TEST uses neither stored count: it gives three blinks, the torch left off, one camera
        // release and a service that stops itself.
        ServiceController<CameraBlinkFlashServices> service = runStartedService();
        assertEquals(3, TorchRecorder.torchCount());
        assertTrue(TorchRecorder.leftOff());
        assertEquals(1, TorchRecorder.releases);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void blinkServiceTypesAndCallOff() {
        Shared.getInstance().startFlashBlinkService(Feature.SMS_TEST.name(), app, CameraBlinkFlashServices.class.getSimpleName());
        runStartedService();
        assertEquals("SMS test takes its count from flash_per_sms_key", 2, TorchRecorder.torchCount());

        TorchRecorder.clear();
        // Set directly, with no startFlash, so this TEST run sees the flag and ends before any
        // blink but still releases the camera once.
        putBoolean(R.string.pref_call_off_key, true);
        Shared.getInstance().startFlashBlinkService(Feature.TEST.name(), app, CameraBlinkFlashServices.class.getSimpleName());
        ServiceController<CameraBlinkFlashServices> test = runStartedService();
        assertEquals("call off ends the run", 0, TorchRecorder.torchCount());
        assertEquals(1, TorchRecorder.releases);
        assertTrue(shadowOf(test.get()).isStoppedBySelf());

        TorchRecorder.clear();
        // The flag is still true, so CALL must open no camera at all, unlike TEST, which opened
        // and released it.
        Shared.getInstance().startFlashBlinkService(Feature.CALL.name(), app, CameraBlinkFlashServices.class.getSimpleName());
        ServiceController<CameraBlinkFlashServices> call = runStartedService();
        assertEquals("a call marked off opens no camera", 0, TorchRecorder.releases);
        assertTrue(shadowOf(call.get()).isStoppedBySelf());
    }

    // ---- Job 5: incoming call ----

    @Test
    public void ringingBlinksTheStoredCountInTheReceiver() {
        // Set beforehand; ringing must still give the full stored count, so a flag left from an
        // earlier call does not cut it short.
        putBoolean(R.string.pref_call_off_key, true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(2, TorchRecorder.torchCount());
        assertTrue(TorchRecorder.leftOff());
        assertEquals(1, TorchRecorder.releases);
        // call_active stays true after ringing; the SMS path checks it and stays quiet during a
        // call.
        assertTrue(getBoolean(R.string.call_active));
    }

    @Test
    public void ringingFollowsThePreferenceGates() {
        // ringWith writes the opposite value back after each ring, so gates do not stack:
        // pref_power_key false gives 0 blinks and is then set true again.
        assertEquals("power off", 0, ringWith(R.string.pref_power_key, false));
        assertEquals("call mode off", 0, ringWith(R.string.pref_call_mode_key, false));
        audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals("silent mode switched off", 0, ringWith(R.string.pref_silent_key, false));
        assertEquals("silent mode on by default", 2, ringWith(R.string.pref_silent_key, true));
        audio().setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals("vibrate mode switched off", 0, ringWith(R.string.pref_vibrate_key, false));
        audio().setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertEquals("normal mode switched off", 0, ringWith(R.string.pref_normal_mode_key, false));
        // SCREEN_OFF_ON allows flashing only when the keyguard reports restricted input, so the
        // unlocked ring gives 0 and the locked one gives 2.
        assertEquals("screen-off only, unlocked", 0, ringWith(R.string.SCREEN_OFF_ON, true));
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        assertEquals("screen-off only, locked", 2, ringWith(R.string.SCREEN_OFF_ON, true));
    }

    @Test
    public void idleAndOffHookStopARunningCallFlash() throws Exception {
        // Drops the inline executor so the 350-blink run goes on a background thread while IDLE or
        // OFFHOOK arrives.
        ShadowPausedAsyncTask.reset();
        putInt(R.string.pref_flash_amount_key, 350);
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_OFFHOOK}) {
            TorchRecorder.clear();
            phoneState(TelephonyManager.EXTRA_STATE_RINGING);
            waitFor(() -> TorchRecorder.torchCount() > 0);
            phoneState(state);
            waitFor(() -> TorchRecorder.releases == 1);
            // Both states must stop the run early and set pref_call_off_key, but only IDLE clears
            // call_active.
            assertTrue(state, TorchRecorder.torchCount() < 350);
            assertTrue(state, TorchRecorder.leftOff());
            assertTrue(getBoolean(R.string.pref_call_off_key));
            assertEquals("call_active is cleared on IDLE only", state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK), getBoolean(R.string.call_active));
        }
    }

    @Test
    public void olderAndroidRingsThroughTheBlinkService() {
        // At API 23 the receiver hands the call to the blink service instead of blinking itself.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals("nothing blinks in the receiver", 0, TorchRecorder.torchCount());
        runStartedService();
        assertEquals(2, TorchRecorder.torchCount());
        assertTrue(TorchRecorder.leftOff());

        // At API 25 the service start also needs both PHONE permissions; without them nothing is
        // queued, and with them a CALL intent is.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertNull("API 25 without the phone permissions", shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Shared.getInstance().PHONE);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(Feature.CALL.name(), shadowOf(app).getNextStartedService().getStringExtra(app.getString(R.string.feature_type)));
    }

    // ---- Jobs 6 and 7: SMS and other apps' notifications ----

    @Test
    public void smsFromTheDefaultAppBlinksTheSmsPattern() {
        putBoolean(R.string.pref_call_off_key, true);
        post(SMS_APP, 0, "New message");
        assertEquals(2, TorchRecorder.torchCount());
        assertTrue(TorchRecorder.leftOff());
        assertEquals(1, TorchRecorder.releases);
    }

    @Test
    public void smsIsIgnoredWhenStaleDuringACallOrSwitchedOff() {
        // 5000 ms old counts as stale. Each case below checks releases, which stay 0 only if the
        // camera was never opened.
        post(SMS_APP, 5000, "Old message");
        assertEquals("stale", 0, TorchRecorder.releases);
        putBoolean(R.string.call_active, true);
        post(SMS_APP, 0, "During a call");
        assertEquals("call active", 0, TorchRecorder.releases);
        putBoolean(R.string.call_active, false);
        putBoolean(R.string.pref_sms_key, false);
        post(SMS_APP, 0, "SMS off");
        assertEquals("SMS switched off", 0, TorchRecorder.releases);
        putBoolean(R.string.pref_sms_key, true);
        audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
        post(SMS_APP, 0, "Silent");
        // Unlike the call path, silent mode is off by default for SMS, so a silent ringer blocks
        // it.
        assertEquals("silent mode is off by default for SMS", 0, TorchRecorder.releases);
        audio().setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        putBoolean(R.string.SCREEN_OFF_ON, true);
        post(SMS_APP, 0, "Unlocked");
        assertEquals("screen-off only, unlocked", 0, TorchRecorder.releases);
    }

    @Test
    public void appSwitchedOnInTheMainListBlinksThreeShortTimes() {
        Main_colorflash_Activity main = Robolectric.buildActivity(Main_colorflash_Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView list = main.findViewById(R.id.installedAppsList);
        // Clicking the row layout toggles its switch; row 0 must be this app, since the post below
        // uses app.getPackageName().
        list.getAdapter().getView(0, null, list).findViewById(R.id.main_layout1).performClick();

        post(app.getPackageName(), 0, "Hello");
        // A switched-on app other than the SMS app gives three blinks, not the SMS count of 2.
        assertEquals(3, TorchRecorder.torchCount());
        assertTrue(TorchRecorder.leftOff());
    }

    @Test
    public void otherAppNeedsTickerTextAndItsSwitch() {
        post(CHAT_APP, 0, "Not switched on");
        assertEquals(0, TorchRecorder.releases);
        Shared.getInstance().saveBooleanToPreferences(CHAT_APP, true, app);
        // With the switch on, a null or empty ticker still opens no camera.
        post(CHAT_APP, 0, null);
        assertEquals("no ticker text", 0, TorchRecorder.releases);
        post(CHAT_APP, 0, "");
        assertEquals("empty ticker text", 0, TorchRecorder.releases);
    }

    // ---- All blink loops: a camera fault mid-run ----

    @Test
    public void aCameraFaultReleasesTheCameraAndStopsTheService() {
        TorchRecorder.clear();
        // broken makes the shadow fail mid-run; each path, whether SMS, call or service, must
        // still release the camera exactly once.
        TorchRecorder.broken = true;
        post(SMS_APP, 0, "New message");
        assertEquals("SMS", 1, TorchRecorder.releases);

        // Only releases is reset here; broken stays set for the next path.
        TorchRecorder.releases = 0;
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals("call", 1, TorchRecorder.releases);

        TorchRecorder.releases = 0;
        Shared.getInstance().startFlashBlinkService(Feature.TEST.name(), app, CameraBlinkFlashServices.class.getSimpleName());
        ServiceController<CameraBlinkFlashServices> service = runStartedService();
        assertEquals("service", 1, TorchRecorder.releases);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    // ---- helpers ----

    private ServiceController<CameraBlinkFlashServices> runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        return Robolectric.buildService(CameraBlinkFlashServices.class, intent).create().startCommand(0, 1);
    }

    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        // The receiver gets the broadcast only when the main looper idles, so the idle follows at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the blinks from one ring with a single gate set. It then writes the opposite value
     * back, which leaves the gate open only when the tested value was the closing one.
     */
    private int ringWith(int key, boolean value) {
        TorchRecorder.clear();
        putBoolean(key, value);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        putBoolean(key, !value);
        return TorchRecorder.torchCount();
    }

    private void post(String pack, long age, String ticker) {
        Notification notification = new Notification();
        // Backdates when by age milliseconds, for example 5000 for a notification 5 s old.
        notification.when = System.currentTimeMillis() - age;
        notification.tickerText = ticker;
        // A fresh listener for each post, created but never bound, so onNotificationPosted is
        // called directly.
        NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();
        listener.onNotificationPosted(new StatusBarNotification(pack, pack, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    private AudioManager audio() {
        return app.getSystemService(AudioManager.class);
    }

    private void setBattery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }

    private void putInt(int key, int value) {
        // commit writes synchronously, so the value is there before the code under test reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(key), value).commit();
    }

    private void putBoolean(int key, boolean value) {
        Shared.getInstance().saveBooleanToPreferences(app.getString(key), value, app);
    }

    private boolean getBoolean(int key) {
        // A missing key reads as false.
        return Shared.getInstance().getBooleanValueFromPreference(app.getString(key), false, app);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 10 ms, about 3 s, idling the main looper each round so posted work
        // runs; the final assert fails with "timed out" if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
