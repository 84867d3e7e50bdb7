package com.cybero.colorflashlight.alert.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraBlinkFlashServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as the app does, through Shared, and returns it once its blinks are done. */
    private CameraBlinkFlashServices start(String feature) throws Exception {
        Shared.getInstance().startFlashBlinkService(feature, app, CameraBlinkFlashServices.class.getSimpleName());
        Intent started = shadowOf(app).getNextStartedService();
        CameraBlinkFlashServices service = Robolectric.buildService(CameraBlinkFlashServices.class, started).create().startCommand(0, 1).get();
        FlashDevice.awaitTasks();
        return service;
    }

    @Test
    public void testBlinksTheTorchThreeTimesInTheForegroundThenStops() throws Exception {
        app.getSharedPreferences("Color_Flash_light", 0).edit().putInt("mypref_on_time", 1).putInt("mypref_off_time", 1).apply();

        CameraBlinkFlashServices service = start(Feature.TEST.name());

        assertEquals(3, FlashDevice.loopPasses());
        Camera camera = ReflectionHelpers.getField(service, "mCamera");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(shadowOf(service).isStoppedBySelf());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Flash on Call and SMS", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.app_name), manager.getNotificationChannel(notification.getChannelId()).getName());
    }

    @Test
    public void cancelledCallAndMissingOrUnknownFeatureOpenNoCamera() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_call_off_key), true).apply();
        CameraBlinkFlashServices call = start(Feature.CALL.name());
        assertNull(ReflectionHelpers.getField(call, "mCamera"));
        assertTrue(shadowOf(call).isStoppedBySelf());

        Intent[] intents = {new Intent(app, CameraBlinkFlashServices.class),
                new Intent(app, CameraBlinkFlashServices.class).putExtra(app.getString(R.string.feature_type), "FLARE")};
        for (Intent intent : intents) {
            CameraBlinkFlashServices service = Robolectric.buildService(CameraBlinkFlashServices.class, intent).create().startCommand(0, 1).get();
            FlashDevice.awaitTasks();
            assertNull(ReflectionHelpers.getField(service, "mCamera"));
            assertFalse(shadowOf(service).isStoppedBySelf());
        }
        assertEquals(0, FlashDevice.loopPasses());
    }
}
