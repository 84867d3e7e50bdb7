package com.cybero.colorflashlight.alert.Utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.cybero.colorflashlight.alert.R;
import com.cybero.colorflashlight.alert.Services.CameraBlinkFlashServices;

/**
 * Process-wide singleton for the app's settings, kept in the default shared preferences, and for
 * starting and stopping the flash blink service.
 */
public class Shared {
    /**
     * An array so it can go straight to requestPermissions and hasPermissionsGranted.
     */
    public final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static Shared ourInstance = new Shared();
    public static Shared getInstance() {
        return ourInstance;
    }

    private Shared() {
    }

    public boolean getBooleanValueFromPreference(String key, boolean defaultValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * apply writes to disk later, but the value in memory changes at once, so an immediate read
     * sees it.
     */
    public void saveBooleanToPreferences(String key, boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public int getIntValueFromPreference(String key, int defaultValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    /**
     * Tells an unset key apart from one saved with the default value.
     */
    public boolean containsKey(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(key);
    }

    /**
     * Starts the service of the Services package named serviceSimpleName, telling it the feature
     * to flash for; from O on it is a foreground-service start, as the service goes to the
     * foreground when created.
     */
    public void startFlashBlinkService(String featureName, Context context, String serviceSimpleName) {
        // The extra's key is a string resource, so the service must read it with the same
        // resource.
        Intent intent = serviceIntent(context, serviceSimpleName).putExtra(context.getString(R.string.feature_type), featureName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public void stopFlashBlinkService(Context context, String serviceSimpleName) {
        // Matched by class name alone; the feature extra is not needed to stop the service.
        context.stopService(serviceIntent(context, serviceSimpleName));
    }

    private Intent serviceIntent(Context context, String serviceSimpleName) {
        // The name resolves in the package of CameraBlinkFlashServices; "CameraBlinkFlashServices"
        // gives that class's full name.
        return new Intent().setClassName(context, CameraBlinkFlashServices.class.getPackage().getName() + "." + serviceSimpleName);
    }

    /**
     * True only when every permission is granted; an empty array gives true.
     */
    public boolean hasPermissionsGranted(String[] permissions, Context context) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
