/*
 * Runs MainActivity against a package manager stocked with four launcher entries. It checks which
 * apps are listed, in what order, which rows start checked, and that clicking a row saves its
 * choice. The list load runs as an AsyncTask, so the test drains the task queue and then idles the
 * main looper before it reads the ListView.
 */
package com.cybero.colorflashlight.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a ResolveInfo that answers the main/launcher intent query, with flags on its
     * ApplicationInfo so that system apps can be told apart.
     */
    private void launcherApp(String packageName, String label, int flags) {
        ResolveInfo app = new ResolveInfo();
        app.nonLocalizedLabel = label;
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Main";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = packageName;
        app.activityInfo.applicationInfo.flags = flags;
        shadowOf(this.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER), app);
    }

    @Test
    public void listsUserAppsByNameAndSavesTheirFlashChoice() throws Exception {
        launcherApp("com.example.zebra", "Zebra", 0);
        // FLAG_SYSTEM marks this entry as a system app, which the expected list leaves out.
        launcherApp("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM);
        // The app's own package is also expected to be left out.
        launcherApp(app.getPackageName(), "Color Flash Alert", 0);
        launcherApp("com.example.atlas", "atlas", 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A saved true under a package name becomes the starting check of that app's row.
        prefs.edit().putBoolean("com.example.atlas", true).apply();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlashDevice.awaitTasks();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.app_list);
        // Of the four entries only the two user apps other than this one remain.
        assertEquals(2, list.getAdapter().getCount());
        // atlas comes before Zebra even though it is lower-case; a case-sensitive compare would
        // put Zebra first, since 'Z' sorts before 'a'.
        assertEquals("atlas", list.getAdapter().getItem(0));
        assertEquals("Zebra", list.getAdapter().getItem(1));
        assertTrue(list.isItemChecked(0));
        assertFalse(list.isItemChecked(1));
        // The loader also stores the same filtered, ordered list on GlobalApp, the test
        // Application.
        assertEquals("com.example.atlas", ((GlobalApp) app).getInstalledAppsList().get(0).getPackageName());
        assertEquals(2, ((GlobalApp) app).getInstalledAppsList().size());

        // performItemClick flips the row's check before the listener runs, so the first click
        // saves true and the second click saves false.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(prefs.getBoolean("com.example.zebra", false));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertFalse(prefs.getBoolean("com.example.zebra", true));
    }
}
