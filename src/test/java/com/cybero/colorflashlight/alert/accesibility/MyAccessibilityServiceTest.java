/*
 * Tests MyAccessibilityService with hand-built notification-state events. Each event carries a
 * package name and an empty Notification and is passed to onAccessibilityEvent, and the AsyncTask
 * queue is drained before blink passes are counted from the log. setUp reports a battery of 80,
 * makes com.example.sms the default SMS app and saves true for com.example.chat, android and
 * com.android.systemui. The cases cover the event filter set on connect, SMS blinks on the legacy
 * camera, a failing preview, ignored system packages and vibrate mode.
 */
package com.cybero.colorflashlight.alert.accesibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.Notification;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import com.cybero.colorflashlight.alert.FlashDevice;
import com.cybero.colorflashlight.alert.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyAccessibilityServiceTest {
    private Application app;
    private SharedPreferences prefs;
    private MyAccessibilityService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        FlashDevice.battery(app, 80);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        // The two system packages are switched on too, so when they stay dark it is the service
        // that skips them, not a missing switch.
        prefs.edit().putBoolean("com.example.chat", true).putBoolean("android", true).putBoolean("com.android.systemui", true).apply();
        service = Robolectric.buildService(MyAccessibilityService.class).create().get();
    }

    private void notificationFrom(String packageName) throws Exception {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setParcelableData(new Notification());
        service.onAccessibilityEvent(event);
        FlashDevice.awaitTasks();
    }

    @Test
    public void connectingAsksForNotificationEvents() {
        service.onServiceConnected();

        // Reads the info the service set up for itself when it connected.
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
        assertEquals(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, info.eventTypes);
        // 100 is the notification timeout in milliseconds, which AccessibilityServiceInfo uses as
        // the minimum gap between events of one type.
        assertEquals(100, info.notificationTimeout);
    }

    @Test
    public void smsNotificationBlinksTheLegacyTorchTheSmsCount() throws Exception {
        prefs.edit().putInt(app.getString(R.string.flash_per_sms_key), 2).apply();

        notificationFrom("com.example.sms");

        // A flash_per_sms of 2 gives two loop passes; after them the flash mode is off and the
        // camera is released.
        assertEquals(2, FlashDevice.loopPasses());
        Camera camera = ReflectionHelpers.getField(service, "mCamera");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    @Config(shadows = FlashDevice.CameraWithoutPreview.class)
    public void aCameraThatFailsAfterOpeningIsReleased() throws Exception {
        notificationFrom("com.example.sms");

        Camera camera = ReflectionHelpers.getField(service, "mCamera");
        assertTrue(shadowOf(camera).isReleased());
        // The camera opened before startPreview threw is still released, and no pass was logged.
        assertEquals(0, FlashDevice.loopPasses());
    }

    @Test
    public void enabledAppBlinksThreeTimesAndSystemPackagesNever() throws Exception {
        notificationFrom("android");
        notificationFrom("com.android.systemui");
        assertEquals(0, FlashDevice.loopPasses());

        notificationFrom("com.example.chat");
        // Passes are counted from the log for the whole test, so a total of 3 means the chat app
        // got its three passes and the two system packages got none.
        assertEquals(3, FlashDevice.loopPasses());
    }

    @Test
    public void vibrateModeReadsTheVibrateSettingForApps() throws Exception {
        ((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // In vibrate mode with the silent switch off, the chat notification still blinks, so the
        // silent switch is not the one read.
        prefs.edit().putBoolean(app.getString(R.string.pref_silent_key), false).apply();
        notificationFrom("com.example.chat");
        assertEquals(3, FlashDevice.loopPasses());

        // Turning silent on and vibrate off adds no passes and the total stays at 3, so vibrate
        // mode follows pref_vibrate_key.
        prefs.edit().putBoolean(app.getString(R.string.pref_silent_key), true).putBoolean(app.getString(R.string.pref_vibrate_key), false).apply();
        notificationFrom("com.example.chat");
        assertEquals(3, FlashDevice.loopPasses());
    }
}
