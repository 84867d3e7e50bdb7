/*
 * Tests CameraBlinkFlashServices as the app starts it: Shared.startFlashBlinkService builds the
 * intent, the test takes it back from the shadow application and hands it to a service built by
 * Robolectric. Cases cover a TEST run that blinks the legacy camera three times under a foreground
 * notification, a second command during a run, a camera whose preview fails, and starts that must
 * open no camera. Blink passes are counted from the "loop " log tag, and the camera is read from
 * the service's mCamera field.
 */
package com.cybero.colorflashlight.alert.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.cybero.colorflashlight.alert.FlashDevice;
import com.cybero.colorflashlight.alert.R;
import com.cybero.colorflashlight.alert.Utils.Feature;
import com.cybero.colorflashlight.alert.Utils.Shared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraBlinkFlashServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The intent that the app starts the service with, through Shared. */
    private Intent command(String feature) {
        Shared.getInstance().startFlashBlinkService(feature, app, CameraBlinkFlashServices.class.getSimpleName());
        // Robolectric records the started service rather than creating it, so the test gets back
        // the exact intent, feature_type extra included.
        return shadowOf(app).getNextStartedService();
    }

    /** Starts the service as the app does and returns it once its blinks are done. */
    private CameraBlinkFlashServices start(String feature) throws Exception {
        // create() and startCommand(0, 1) run on this thread; the blink loop runs on the AsyncTask
        // queue that awaitTasks drains.
        CameraBlinkFlashServices service = Robolectric.buildService(CameraBlinkFlashServices.class, command(feature)).create().startCommand(0, 1).get();
        FlashDevice.awaitTasks();
        return service;
    }

    @Test
    public void testBlinksTheTorchThreeTimesInTheForegroundThenStops() throws Exception {
        // On and off times of 1 in the Color_Flash_light file keep the three blinks short.
        app.getSharedPreferences("Color_Flash_light", 0).edit().putInt("mypref_on_time", 1).putInt("mypref_off_time", 1).apply();

        CameraBlinkFlashServices service = start(Feature.TEST.name());

        // TEST blinks three times even though no flash amount is set.
        assertEquals(3, FlashDevice.loopPasses());
        Camera camera = ReflectionHelpers.getField(service, "mCamera");
        // After the loop the flash mode is off, the camera is released and the service has stopped
        // itself.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(shadowOf(service).isStoppedBySelf());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification has a fixed title and the launcher icon, and its channel is
        // named after app_name.
        assertEquals("Flash on Call and SMS", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.app_name), manager.getNotificationChannel(notification.getChannelId()).getName());
    }

    @Test
    public void aSecondCommandLeavesTheRunningBlinksAsTheyWere() throws Exception {
        // Times of 20 slow the CALL run down, so the second command arrives while it is still
        // going.
        app.getSharedPreferences("Color_Flash_light", 0).edit().putInt("mypref_on_time", 20).putInt("mypref_off_time", 20).apply();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(R.string.pref_flash_amount_key), 5).apply();

        CameraBlinkFlashServices service = Robolectric.buildService(CameraBlinkFlashServices.class, command(Feature.CALL.name())).create().startCommand(0, 1).get();
        // The NOTIFICATION command goes straight to onStartCommand with start id 2.
        service.onStartCommand(command(Feature.NOTIFICATION.name()), 0, 2);
        FlashDevice.awaitTasks();

        // 5 CALL passes from pref_flash_amount_key plus 3 NOTIFICATION passes: the second request
        // neither cut the first short nor was dropped.
        assertEquals(5 + 3, FlashDevice.loopPasses());
    }

    @Test
    @Config(shadows = FlashDevice.CameraWithoutPreview.class)
    public void aCameraThatFailsAfterOpeningIsReleasedAndTheServiceStops() throws Exception {
        // The CameraWithoutPreview shadow makes startPreview throw, so the camera opens but no
        // blink can start.
        CameraBlinkFlashServices service = start(Feature.NOTIFICATION.name());

        Camera camera = ReflectionHelpers.getField(service, "mCamera");
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // No pass is logged, yet the camera that was opened is still released.
        assertEquals(0, FlashDevice.loopPasses());
    }

    @Test
    public void cancelledCallAndMissingOrUnknownFeatureOpenNoCameraAndStop() throws Exception {
        // With the call-off flag already set, a CALL start finds the call over and opens no
        // camera.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_call_off_key), true).apply();
        CameraBlinkFlashServices call = start(Feature.CALL.name());
        assertNull(ReflectionHelpers.getField(call, "mCamera"));
        assertTrue(shadowOf(call).isStoppedBySelf());

        // These intents are built directly, not through Shared: one has no feature_type extra and
        // one has an unrecognised feature name.
        Intent[] intents = {new Intent(app, CameraBlinkFlashServices.class),
                new Intent(app, CameraBlinkFlashServices.class).putExtra(app.getString(R.string.feature_type), "FLARE")};
        for (Intent intent : intents) {
            CameraBlinkFlashServices service = Robolectric.buildService(CameraBlinkFlashServices.class, intent).create().startCommand(0, 1).get();
            FlashDevice.awaitTasks();
            assertNull(ReflectionHelpers.getField(service, "mCamera"));
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
        // The count covers all three starts, so none of them logged a blink pass.
        assertEquals(0, FlashDevice.loopPasses());
    }
}
