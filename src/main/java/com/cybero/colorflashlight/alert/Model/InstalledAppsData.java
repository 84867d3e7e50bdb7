/*
 * Holds one app's package name, label, icon and flash choice; only the enabled flag can change
 * after construction, and there is no getter for the icon.
 */
package com.cybero.colorflashlight.alert.Model;

import android.graphics.drawable.Drawable;

/**
 * One launcher app in the list, and whether its notifications flash.
 */
public class InstalledAppsData {
    private String packageName, appName;
    private Drawable appIcon;
    /**
     * Mirrors the row's check in MainActivity and the boolean saved under packageName.
     */
    private boolean enabled;

    public InstalledAppsData(String packageName, String appName, Drawable appIcon, boolean enabled) {
        this.packageName = packageName;
        this.appName = appName;
        this.appIcon = appIcon;
        this.enabled = enabled;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
