/*
 * Launches the app's launcher activity in Robolectric with native drawing and saves a PNG of the
 * splash screen. It then advances the main looper's clock by the splash delay and starts whichever
 * activity the splash started next. After waiting for the installed-apps list to fill, it prints
 * the screen name, the button labels and each listed app name, and saves a second PNG into target.
 */
package com.evdelix.studio.torchfalsh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as a phone would: run with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The broadcast is sticky, so a later registration for ACTION_BATTERY_CHANGED gets this
        // intent at once with level 80; no scale extra is set.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = start(launch);
        screenshot(splash, "target/splash.png");
        // Moves the looper's clock forward by SPLASH_TIME_OUT milliseconds and runs every task
        // posted with a delay up to that, so a delayed start of the next screen fires here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Splash_Act.SPLASH_TIME_OUT));

        // If the splash started nothing, this is null and start throws a NullPointerException.
        Activity main = start(shadowOf(splash).getNextStartedActivity());
        ListView list = main.findViewById(R.id.installedAppsList);
        // Polls at most 250 times at 20 ms, about 5 s: the sleep gives background threads time,
        // and idle runs what they posted back to the main thread.
        for (int i = 0; i < 250 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen: " + main.getClass().getSimpleName());
        printButtons(main.getWindow().getDecorView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each index.
            TextView name = adapter.getView(i, null, list).findViewById(R.id.appName);
            System.out.println("App: " + name.getText());
        }
        screenshot(main, "target/main.png");
    }

    private Activity start(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        // Runs what the lifecycle calls posted to the main looper before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void printButtons(View view) {
        if (view instanceof Button) {
            System.out.println("Button: " + ((Button) view).getText());
        } else if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void screenshot(Activity activity, String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Throws IllegalArgumentException if the decor view has not been laid out and so has zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and a missing target folder makes this
        // throw FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
