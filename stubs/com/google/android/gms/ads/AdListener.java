/*
 * The ad network never calls this listener here.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' listener: no ad loads here, so nothing calls it.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
