/*
 * Holds one launchable app as the main screen lists it: the label for the row text, the package
 * name as its switch's preference key, and the icon already drawn to a bitmap, all fixed at
 * construction.
 */
package com.evdelix.studio.torchfalsh.Model;

import android.graphics.Bitmap;

/**
 * One launchable app: its name, package name and icon.
 */
public class InstalledAppsData {
    private String appName;
    private String packageName;
    private Bitmap appIcon;

    public InstalledAppsData(String appName, String packageName, Bitmap appIcon) {
        this.appName = appName;
        this.packageName = packageName;
        this.appIcon = appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public Bitmap getAppIcon() {
        return appIcon;
    }
}
