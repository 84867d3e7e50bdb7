/*
 * Shows the loaded launcher apps as checkable rows and saves each row's check in the default
 * shared preferences, keyed by the app's package name. onCreate inflates the list, asks for the
 * phone-state permission on M and later when it is missing, then starts GetInstalledApps.
 * onApplicationLoad builds the rows from the loaded entries, checks each row from its entry's
 * enabled flag, and on each click copies the row's new state into the entry and into the
 * preferences.
 */
package com.cybero.colorflashlight.alert;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cybero.colorflashlight.alert.Model.InstalledAppsData;
import com.cybero.colorflashlight.alert.Utils.GetInstalledApps;
import com.cybero.colorflashlight.alert.Utils.Shared;
import com.cybero.colorflashlight.alert.customevent.OnApplicationLoadReceiver;

import java.util.ArrayList;

/**
 * Launcher screen: lists the launcher apps and lets the user pick those whose notifications flash.
 */
public class MainActivity extends Activity implements OnApplicationLoadReceiver {
    /**
     * Set in onCreate before the load starts, because onApplicationLoad and the click listener
     * both read it.
     */
    private ListView appList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appList = findViewById(R.id.app_list);

        // The call alert needs the phone state permission to hear of ringing calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Shared.getInstance().hasPermissionsGranted(Shared.getInstance().PHONE, this)) {
            requestPermissions(Shared.getInstance().PHONE, 1);
        }
        // Starts the app load; the result comes back through onApplicationLoad.
        new GetInstalledApps(this, this).execute();
    }

    @Override
    public void onApplicationLoad(final ArrayList<InstalledAppsData> installedAppsData) {
        // Names are added in list order, so row i of the adapter is entry i of installedAppsData.
        ArrayList<String> appNames = new ArrayList<>();
        for (InstalledAppsData app : installedAppsData) {
            appNames.add(app.getAppName());
        }
        // The multiple-choice row layout shows a check box on each row, which setItemChecked and
        // isItemChecked drive.
        appList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, appNames));
        // Checks are set after the adapter is in place, one per row. An entry enabled at index 0
        // shows row 0 checked.
        for (int i = 0; i < installedAppsData.size(); i++) {
            appList.setItemChecked(i, installedAppsData.get(i).isEnabled());
        }

        // The list flips an item's check before telling of the click.
        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the rows were built from, so it picks the clicked
                // app.
                InstalledAppsData app = installedAppsData.get(position);
                app.setEnabled(appList.isItemChecked(position));
                // Saved under the package name with apply(), so the click does not wait for the
                // write.
                Shared.getInstance().saveBooleanToPreferences(app.getPackageName(), app.isEnabled(), MainActivity.this);
            }
        });
    }
}
