/*
 * The builder ignores the test device id, which the real one records.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad request: nothing here sends it anywhere.
 */
public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
