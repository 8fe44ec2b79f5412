/*
 * Runs the main screen and the colour screen light inside Robolectric. setUp installs two
 * launchable apps through the shadow package manager and runs AsyncTask work inline, so the app
 * list loads during activity setup. The list test checks the row count, that row and switch clicks
 * store the package's flag, and that reopening shows stored states from the list GlobalApp keeps.
 * The light test opens ColorScreenLight from the main screen's intent. It checks the window
 * brightness and full-screen flag, the hue after the paused clock runs, and that the colour
 * freezes after destroy.
 */
package com.evdelix.studio.torchfalsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/**
 * Job 2, the main screen's list of apps, and job 3, the colour screen light.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private GlobalApp app;

    @Before
    public void setUp() {
        app = (GlobalApp) RuntimeEnvironment.getApplication();
        // Inline execution makes LoadAppsTask finish inside setup rather than on a background
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        install("com.example.chat", "Chat");
        install("com.example.mail", "Mail");
    }

    @Test
    public void mainScreenListsInstalledAppsAndStoresTheirSwitches() {
        ListView list = openMainScreen();
        // Three rows: the two apps installed in setUp plus the one launcher activity already
        // present.
        assertEquals(3, list.getAdapter().getCount());
        View row = rowOf(list, "Chat");
        assertNotNull(((ImageView) row.findViewById(R.id.appIcon)).getDrawable());
        SwitchCompat flashSwitch = row.findViewById(R.id.switchFlashEnable);
        assertFalse(flashSwitch.isChecked());

        // A click on the row layout must toggle the switch and store the flag, just as a click on
        // the switch itself does.
        row.findViewById(R.id.main_layout1).performClick();
        assertTrue(flashSwitch.isChecked());
        assertTrue(stored("com.example.chat"));
        flashSwitch.performClick();
        assertFalse(stored("com.example.chat"));
        rowOf(list, "Mail").findViewById(R.id.switchFlashEnable).performClick();
        assertTrue(stored("com.example.mail"));

        // Opened anew: the stored state shows, and the list GlobalApp keeps is not loaded again.
        install("com.example.later", "Later");
        ListView again = openMainScreen();
        // Later was installed after GlobalApp already held the list, so the count stays 3.
        assertEquals(3, again.getAdapter().getCount());
        assertTrue(((SwitchCompat) rowOf(again, "Mail").findViewById(R.id.switchFlashEnable)).isChecked());
        assertFalse(((SwitchCompat) rowOf(again, "Chat").findViewById(R.id.switchFlashEnable)).isChecked());
    }

    @Test
    public void colourScreenLightIsFullScreenAtFullBrightnessAndCyclesTheHue() {
        // Frames come as the clock runs, not all at once.
        ShadowChoreographer.setPaused(true);
        Main_colorflash_Activity main = Robolectric.buildActivity(Main_colorflash_Activity.class).setup().get();
        main.findViewById(R.id.btnColorScreen).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<ColorScreenLight> lightController = Robolectric.buildActivity(ColorScreenLight.class, intent).setup();
        ColorScreenLight light = lightController.get();

        WindowManager.LayoutParams attributes = light.getWindow().getAttributes();
        // 1f is full brightness, read from the window attributes right after setup.
        assertEquals(1f, attributes.screenBrightness, 0f);
        assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the first frame starts the animation
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        View screen = light.findViewById(R.id.color_screen_light);
        float[] hsv = new float[3];
        Color.colorToHSV(((ColorDrawable) screen.getBackground()).getColor(), hsv);
        // After about 2.6 s of frames the hue must be 180 ± 3 degrees.
        assertEquals(180f, hsv[0], 3f);

        // Closed: the colour cycle ends with it.
        int shown = ((ColorDrawable) screen.getBackground()).getColor();
        // Destroying the activity must end the animation; a further second of frames must leave
        // the colour unchanged.
        lightController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(shown, ((ColorDrawable) screen.getBackground()).getColor());
    }

    private ListView openMainScreen() {
        Main_colorflash_Activity main = Robolectric.buildActivity(Main_colorflash_Activity.class).setup().get();
        // Idles the main looper so the loaded list reaches the adapter before rows are built.
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.installedAppsList);
    }

    private View rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView, so the switch state shown comes
            // from what was stored, not from an earlier view.
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.appName)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private boolean stored(String packageName) {
        return Shared.getInstance().getBooleanValueFromPreference(packageName, false, app);
    }

    /**
     * Registers a package and a ".Main" activity with a MAIN/LAUNCHER filter so LoadAppsTask finds
     * it; nonLocalizedLabel becomes the row's text.
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, launcher);
    }
}
