/*
 * Checks the splash screen and the step from it to the main screen. The frame animation must run
 * at once, and the main screen must open at 5000 ms but not at 4900, with the splash finishing.
 * The main screen then loads its list without the inline executor, so the test polls until rows
 * appear and expects this app's own entry first. The second test checks that nothing opens while
 * the splash is stopped, and that the main screen opens exactly once after it returns.
 */
package com.evdelix.studio.torchfalsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashOpensMainScreenAfterFiveSecondsAndMainListsApps() throws Exception {
        ActivityController<Splash_Act> splash = Robolectric.buildActivity(Splash_Act.class).setup();
        ImageView frames = splash.get().findViewById(R.id.frame_anim_img);
        assertTrue(((AnimationDrawable) frames.getBackground()).isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        // At 4900 ms nothing has started; the next 100 ms crosses the 5000 ms mark.
        assertTrue(shadowOf(splash.get()).getNextStartedActivity() == null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(Main_colorflash_Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        Main_colorflash_Activity main = Robolectric.buildActivity(Main_colorflash_Activity.class, next).setup().get();
        ListView list = main.findViewById(R.id.installedAppsList);
        // Up to 100 rounds of 20 ms, idling the main looper each round so the background load's
        // result is delivered.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.appName);
        assertEquals("Torch Flash", name.getText().toString());
    }

    @Test
    public void leavingTheSplashHoldsTheMainScreenUntilItIsBack() {
        ActivityController<Splash_Act> splash = Robolectric.buildActivity(Splash_Act.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        splash.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull("nothing opens in the background", shadowOf(splash.get()).getNextStartedActivity());

        splash.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
        // getNextStartedActivity removes what it returns, so a second null proves only one start.
        assertNull("opened once", shadowOf(splash.get()).getNextStartedActivity());
    }
}
