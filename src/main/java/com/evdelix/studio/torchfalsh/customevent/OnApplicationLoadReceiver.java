/*
 * Callback that receives a list of installed-app records through its one method,
 * onApplicationLoad.
 */
package com.evdelix.studio.torchfalsh.customevent;

import com.evdelix.studio.torchfalsh.Model.InstalledAppsData;

import java.util.ArrayList;

public interface OnApplicationLoadReceiver {
    void onApplicationLoad(ArrayList<InstalledAppsData> installedAppsList);
}
