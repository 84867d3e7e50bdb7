package com.cybero.colorflashlight.alert;

import android.app.Application;

import com.cybero.colorflashlight.alert.Model.InstalledAppsData;

import java.util.ArrayList;

/**
 * The app's Application; keeps the list of launcher apps that GetInstalledApps last loaded.
 */
public class GlobalApp extends Application {
    /**
     * Starts empty, so a read before the first load gets no apps rather than null; the setter
     * stores the given list itself.
     */
    private ArrayList<InstalledAppsData> installedAppsList = new ArrayList<>();

    public ArrayList<InstalledAppsData> getInstalledAppsList() {
        return installedAppsList;
    }

    public void setInstalledAppsList(ArrayList<InstalledAppsData> installedAppsList) {
        this.installedAppsList = installedAppsList;
    }
}
