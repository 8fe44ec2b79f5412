package com.crashlytics.android;

/**
 * Stand-in for Crashlytics crash reporting: it collects and sends nothing.
 */
public class Crashlytics {
}
