package com.cybero.colorflashlight.alert.customevent;

import com.cybero.colorflashlight.alert.Model.InstalledAppsData;

import java.util.ArrayList;

/**
 * Told of the launcher apps once GetInstalledApps has loaded them.
 */
public interface OnApplicationLoadReceiver {
    /**
     * Receivers may change the entries; MainActivity updates each app's enabled flag in place.
     */
    void onApplicationLoad(ArrayList<InstalledAppsData> installedAppsData);
}
