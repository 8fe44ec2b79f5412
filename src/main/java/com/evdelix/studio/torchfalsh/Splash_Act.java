/*
 * Splash screen that plays a frame animation while an interstitial ad loads. Five seconds after
 * each resume it shows the ad if it has loaded and opens Main_colorflash_Activity once the ad is
 * closed. If the ad has not loaded, it opens the main activity at once. Either way the splash
 * activity finishes itself. Pausing cancels the pending delayed run.
 */
package com.evdelix.studio.torchfalsh;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class Splash_Act extends AppCompatActivity {
    /**
     * Delay in milliseconds before the ad or the main activity is shown.
     */
    public static int SPLASH_TIME_OUT = 5000;
    Holder holder;
    int background_resource = R.drawable.frame_animation_splash;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_);

        holder = new Holder();

        holder.interstitialAd = new InterstitialAd(this);
        // set the ad unit ID
        holder.interstitialAd.setAdUnitId(getResources().getString(R.string.Interstitial));
        // Loading starts in onCreate, so the ad has the whole splash delay to arrive.
        requestNewInterstitial();

        holder.splash_img = findViewById(R.id.frame_anim_img);

        // setBackgroundDrawable is deprecated, which the annotation on onCreate suppresses.
        holder.splash_img.setBackgroundDrawable(ContextCompat.getDrawable(this,background_resource));

        // The cast needs frame_animation_splash to be an animation-list drawable.
        AnimationDrawable frame = (AnimationDrawable) holder.splash_img.getBackground();
        frame.start();

        holder.handler = new Handler();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("5483C4433B350997F363E4A107BD159A")
                .build();

        holder.interstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        holder.runnable = new Runnable() {
            @Override
            public void run() {
                if (holder.interstitialAd.isLoaded()) {
                    holder.interstitialAd.show();
                } else {
                    startActivity(new Intent(Splash_Act.this, Main_colorflash_Activity.class));
                    finish();
                }

                // The close callback fires only after the user dismisses the shown ad, so setting
                // the listener after show() still catches it.
                holder.interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        startActivity(new Intent(Splash_Act.this, Main_colorflash_Activity.class));
                        finish();
                    }
                });
            }
        };
        // A new delayed run is posted on every resume and removed on pause.
        holder.handler.postDelayed(holder.runnable, SPLASH_TIME_OUT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving before 5 s cancels the run; the next resume posts a fresh run with the full
        // delay.
        holder.handler.removeCallbacks(holder.runnable);
    }

    /**
     * Groups the splash view, ad, handler and pending runnable that the lifecycle methods share.
     */
    public class Holder {
        ImageView splash_img;
        InterstitialAd interstitialAd;
        Handler handler;
        Runnable runnable;
    }
}
