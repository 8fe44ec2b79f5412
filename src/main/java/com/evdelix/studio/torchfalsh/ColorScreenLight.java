/*
 * Shows a full-screen window at full brightness whose background cycles through every hue every 5
 * seconds until the activity is destroyed.
 */
package com.evdelix.studio.torchfalsh;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class ColorScreenLight extends AppCompatActivity {
    RelativeLayout view;
    int hue = 0;
    int runColor;
    float[] hsv;
    ValueAnimator anim;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.color_screen_light);

        // Full brightness for this window only.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(lp);

        view=findViewById(R.id.color_screen_light);
        // The animated fraction goes from 0 to 1 over 5000 ms and is mapped to hue below.
        anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(5000);
        hsv = new float[3];
        // Saturation and value stay at 1, so only the hue changes and each color is fully vivid.
        hsv[1]=1f;
        hsv[2]=1f;
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // A fraction of 0.5 gives hue 180, cyan; each repeat jumps back to hue 0, red.
                hsv[0] = 360f * animation.getAnimatedFraction();
                runColor=Color.HSVToColor(hsv);
                view.setBackgroundColor(runColor);
            }
        });
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.start();

    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the infinite animation so its listener no longer updates the view after
        // destroy.
        anim.cancel();
        super.onDestroy();
    }
}
