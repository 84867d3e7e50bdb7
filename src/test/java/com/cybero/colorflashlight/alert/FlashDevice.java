package com.cybero.colorflashlight.alert;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.BatteryManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The device that Robolectric stands in for: a battery, a camera torch, and the app's blink loops. */
public final class FlashDevice {

    public static void battery(Context context, int level) {
        // Sticky, so the app can read the level at any later time, not only while the broadcast is
        // delivered.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }

    /** Adds camera "0" to CameraManager and returns every torch mode that is set on it, in order. */
    public static List<Boolean> torch(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" with default characteristics gives the app a torch to switch.
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Synchronized because blink tasks add modes while the test thread polls the list.
        final List<Boolean> modes = Collections.synchronizedList(new ArrayList<Boolean>());
        cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                modes.add(enabled);
            }
        }, null);
        return modes;
    }

    /** Waits for every AsyncTask queued so far: they run one after another. */
    public static void awaitTasks() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // Tasks sent to any other executor are not waited for.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // 30 seconds bounds a hung loop, so the test fails rather than blocks.
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("blink tasks still running");
        }
    }

    /** Blink loop passes so far: each loop logs "at i" under the tag "loop " before it blinks. */
    public static int loopPasses() {
        // The tag has a trailing space and must match the app's log tag exactly.
        return ShadowLog.getLogsForTag("loop ").size();
    }

    /** A legacy camera that opens but fails to start its preview. */
    @Implements(Camera.class)
    public static class CameraWithoutPreview extends ShadowCamera {
        @Implementation
        @Override
        protected void startPreview() {
            // Fails after the camera has opened, so the test shows a failed start still releases
            // it.
            throw new RuntimeException("preview failed");
        }
    }
}
