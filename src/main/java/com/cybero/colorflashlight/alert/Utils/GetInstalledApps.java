/*
 * Builds the list of launchable apps off the main thread and hands it back on the main thread.
 * doInBackground queries launcher activities and keeps non-system apps other than this one, plus
 * one named package from the system branch. It marks each entry with its stored per-package
 * boolean and sorts the list by label, ignoring case. onPostExecute stores the list on the
 * application object and then notifies the listener. If loading runs out of memory the result is
 * null and neither step happens. The activity passed in supplies the package manager, the
 * preferences and the application object.
 */
package com.cybero.colorflashlight.alert.Utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.cybero.colorflashlight.alert.GlobalApp;
import com.cybero.colorflashlight.alert.Model.InstalledAppsData;
import com.cybero.colorflashlight.alert.customevent.OnApplicationLoadReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GetInstalledApps extends AsyncTask<Void,Void,ArrayList<InstalledAppsData>>{
    Activity context;
    OnApplicationLoadReceiver listener;


    public GetInstalledApps(Activity context, OnApplicationLoadReceiver listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected ArrayList<InstalledAppsData> doInBackground(Void... params) {
        try {
             // Catching OutOfMemoryError keeps a load with many icons from crashing the worker
             // thread. The null result tells onPostExecute to skip delivery.
             return getInstalledApps(context);
        }catch (OutOfMemoryError error){
            return null;
        }


    }

    @Override
    protected void onPostExecute(ArrayList<InstalledAppsData> installedAppsData) {
        super.onPostExecute(installedAppsData);
        if (installedAppsData != null) {

            ((GlobalApp) context.getApplicationContext()).
                    setInstalledAppsList(installedAppsData);
            // Runs after the application object holds the list, and both get the same list
            // reference.
            listener.onApplicationLoad(installedAppsData);
        }
    }



    /**
     * getInstalledApps() - this function will return the
     * launchable non-system apps on a device, plus WhatsApp
     * when it is installed as a system app
     *
     * @param context activity used to query the package manager
     * @return InstalledAppsData List sorted by app name
     */
    private ArrayList<InstalledAppsData> getInstalledApps(Activity context) {
        PackageManager pm = context.getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        // Returns one entry per launcher activity, so a package with several launcher activities
        // yields several entries.
        List<ResolveInfo> availableActivities = pm.queryIntentActivities(i, 0);
        ArrayList<InstalledAppsData> installedAppsData = new ArrayList<>();
        for (ResolveInfo ri : availableActivities) {
            // Goes into the system-app branch when FLAG_UPDATED_SYSTEM_APP is clear and
            // FLAG_SYSTEM is set, or when FLAG_SYSTEM is set at all.
            // Updated system apps therefore also land here.
            if ( (ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_SYSTEM
                    || (ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
                    ){

                    String packageName = ri.activityInfo.packageName;

                    String appName = ri.loadLabel(context.getPackageManager()).toString();

                    Drawable appIcon = ri.loadIcon(context.getPackageManager());


                    // Stored boolean keyed by the package name, false when it was never saved. It
                    // is passed into the entry.
                    boolean isContains =Shared.getInstance().getBooleanValueFromPreference(packageName,false,context);

                    // In the system branch only this one package name is kept, and every other
                    // system app is dropped.
                    if (packageName.equalsIgnoreCase("com.whatsapp")) {
                        installedAppsData.add(new InstalledAppsData(packageName, appName, appIcon, isContains));
                    }




                }
                else {

                    String packageName = ri.activityInfo.packageName;

                    String appName = ri.loadLabel(context.getPackageManager()).toString();

                    Drawable appIcon = ri.loadIcon(context.getPackageManager());

                    boolean isContains =Shared.getInstance().getBooleanValueFromPreference(packageName,false,context);

                    // Leaves this app's own package out of the list.
                    if (!packageName.equalsIgnoreCase(context.getPackageName()))
                        installedAppsData.add(new InstalledAppsData(packageName, appName, appIcon, isContains));
                }
            }

        //Note: Sort this array list according to App name
        Collections.sort(installedAppsData , new Comparator<InstalledAppsData>() {
            public int compare(InstalledAppsData l, InstalledAppsData r) {
                // Orders labels without regard to case, so "alpha" sorts before "Beta".
                return l.getAppName().compareToIgnoreCase(r.getAppName());
            }
        });
    return installedAppsData;
    }


}
