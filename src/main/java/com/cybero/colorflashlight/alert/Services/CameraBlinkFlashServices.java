/*
 * Blinks the camera flash a set number of times from a started service, using the legacy Camera
 * API. onStartCommand reads a Feature name from the intent's extras, picks a blink count and
 * on/off times from preferences or fixed values, and queues a flashTask. The task copies those
 * values and runs flashRunnable on a background thread. flashRunnable opens the camera, alternates
 * torch and off through blinkFlash and flashOnOff, and checks the call-off preference before every
 * blink; it then releases the camera and stops the service. From Android O the service puts itself
 * in the foreground with a low-importance notification when it is created.
 */
package com.cybero.colorflashlight.alert.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.cybero.colorflashlight.alert.R;
import com.cybero.colorflashlight.alert.Utils.AppDefaultValues;
import com.cybero.colorflashlight.alert.Utils.Feature;
import com.cybero.colorflashlight.alert.Utils.Shared;

public class CameraBlinkFlashServices extends Service {

    private Camera mCamera = null;
    private Camera.Parameters params;
    /**
     * Torch state as last set by flashOnOff; a full blinkFlash toggles it twice, but an interrupt
     * in the first sleep returns with it left true.
     */
    private boolean isFlashOn;
    private int flashSleep;
    /**
     * Count and on/off durations in milliseconds, written by onStartCommand and copied by each
     * flashTask when it is constructed.
     */
    private int flashCount;
    private int flash_on_time;
    private int flash_off_time;
    String CHANNEL_ID = "Color_flash_on_call_and_sms";

    private SharedPreferences sharedPreferences;
    /**
     * Set true by CALL and false by NOTIFICATION; other features leave the previous value, which
     * gates the call-off check in onStartCommand.
     */
    private boolean isCall;
    private SharedPreferences.Editor prefEditor;
    SharedPreferences prefs;


    /**
     * Example: count 5 with 200 ms on and 200 ms off makes up to five blinks over about 2 s,
     * ending early once the call-off preference turns true. Stopping the preview, releasing the
     * camera and calling stopSelf end the service after one run.
     */
    void flashRunnable(int count, int onTime, int offTime) {

        try {

            // Camera.open takes the first back-facing camera and throws if another app holds it,
            // which sends control to the catch and its toast.
            mCamera = Camera.open();


            // params is read once here and reused by every flashOnOff call in the loop.
            params = mCamera.getParameters();
            mCamera.startPreview();


            for (int i = 0; i < count; i++) {
                Log.e("loop ", "at " + i);
                // Checked before each blink, so setting the call-off preference to true elsewhere
                // ends the loop within one on/off period.
                if (Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_call_off_key), false, getApplicationContext())) {
                    break;
                }
                blinkFlash(onTime, offTime);
            }
            mCamera.stopPreview();
            mCamera.release();
            stopSelf();

        } catch (Exception e) {
            // An exception after open must not leave the camera held.
            if (mCamera != null) {
                mCamera.release();
            }
            // This runs on the AsyncTask thread, which has no Looper, so the toast is shown from the
            // main thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, "Camera is used by another app flash will not Blink", Toast.LENGTH_SHORT).show());
            stopSelf();
        }
    }

    /**
     * One cycle: the first flashOnOff turns the torch on from the off state, holds onTime ms, the
     * second turns it off and holds offTime ms. On interrupt the thread's flag is restored before
     * returning.
     */
    void blinkFlash(int onTime, int offTime) {

        flashOnOff();

        try {
            Thread.sleep(onTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Interrupt 1", e.toString());
            Thread.currentThread().interrupt();
            e.printStackTrace();
            return;
        }

        flashOnOff();

        try {
            Thread.sleep(offTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Interrupt 2", e.toString());
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundNotification();

        }
    }

    /**
     * Creates the low-importance channel and makes the service foreground with notification id 1;
     * if any step throws, both catches still call startForeground with a notification on the same
     * channel id.
     */
    public void startForegroundNotification() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String appName = getString(R.string.app_name);
                NotificationChannel channel;
                channel = new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Color Flash on Call and SMS");

                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                // Creating a channel whose id already exists only updates its name and
                // description, so this can run on every onCreate.
                notificationManager.createNotificationChannel(channel);
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID).setContentTitle("Flash on Call and SMS").setSmallIcon(R.mipmap.ic_launcher).build();
                startForeground(1, notification);
            }
        } catch (NullPointerException e) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID).setContentTitle("Color Flash on Call and SMS").setSmallIcon(R.mipmap.ic_launcher).build();
            startForeground(1, notification);
        } catch (Exception e) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID).setContentTitle("Color Flash on Call and SMS").setSmallIcon(R.mipmap.ic_launcher).build();
            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // On/off times are read straight from this preferences file and default to 200 ms each
        // when unset.
        sharedPreferences = getApplicationContext().getSharedPreferences("Color_Flash_light", MODE_PRIVATE);
        try {
            // Throws if the intent is null, as on a sticky restart, or lacks the extra; valueOf
            // throws on an unknown name. Both are caught below, so no flashing starts and the
            // service stops.
            String type = intent.getExtras().getString(getString(R.string.feature_type));

            // Example: CALL with a stored amount of 10 and times 300/100 gives 10 blinks of 300 ms
            // on and 100 ms off, 4 s in all. SMS and SMS_TEST read the SMS count and times;
            // NON_STOP, CALL and TEST share the call times.
            switch (Feature.valueOf(type)) {
                case NON_STOP:
                    flashCount = AppDefaultValues.getInstance().FLASH_NON_STOP_TEST_COUNT;
                    flash_on_time = sharedPreferences.getInt("mypref_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_off_time", 200);
                    break;
                case CALL:
                    isCall = true;
                    flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.pref_flash_amount_key), AppDefaultValues.getInstance().FLASH_CALL_COUNT, getApplicationContext());
                    flash_on_time = sharedPreferences.getInt("mypref_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_off_time", 200);
                    break;
                case SMS:
                    flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_per_sms_key), AppDefaultValues.getInstance().FLASH_SMS_COUNT, getApplicationContext());
                    flash_on_time = sharedPreferences.getInt("mypref_sms_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_sms_off_time", 200);
                    break;
                // Fixed short pattern: 3 blinks of 50 ms on and 50 ms off, 300 ms in total.
                case NOTIFICATION:
                    isCall = false;
                    flashCount = 3;
                    flash_on_time = 50;
                    flash_off_time = 50;
                    break;
                // 350 blinks of 150 ms on and 150 ms off last about 105 s unless the call-off
                // preference ends them sooner.
                case SOS:
                    flashCount = 350;
                    flash_on_time = 150;
                    flash_off_time = 150;
                    break;
                case TEST:
                    flashCount = AppDefaultValues.getInstance().FLASH_TEST_COUNT;
                    flash_on_time = sharedPreferences.getInt("mypref_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_off_time", 200);
                    break;
                case SMS_TEST:
                    flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_per_sms_key), AppDefaultValues.getInstance().FLASH_SMS_COUNT, getApplicationContext());
                    flash_on_time = sharedPreferences.getInt("mypref_sms_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_sms_off_time", 200);
                    break;
            }

            // When isCall is true and the call-off flag is already set, the service stops without
            // blinking; otherwise the loop's own check of the same flag can still end blinking
            // early.
            if (isCall && Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_call_off_key), false, getApplicationContext())) {
                stopSelf();
            } else {
                // Each command starts its own task with its own count and timings; AsyncTask runs
                // them one after another, so back-to-back commands queue up.
                new flashTask().execute();
            }

        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }

        return START_STICKY;

    }

    /**
     * Runs flashRunnable off the main thread so its sleeps do not block the service's callbacks.
     */
    class flashTask extends AsyncTask<Void, Void, Void> {
        // Copied when the command makes the task, so a later command cannot change a running loop.
        private final int count = flashCount, onTime = flash_on_time, offTime = flash_off_time;

        @Override
        protected Void doInBackground(Void... voids) {
            flashRunnable(count, onTime, offTime);
            return null;
        }
    }

    /**
     * isFlashOn decides the direction, so it must match the real torch before the first call; each
     * call rewrites the flash mode in the shared params and applies them.
     */
    private void flashOnOff() {

        if (isFlashOn) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
            isFlashOn = false;
        } else {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(params);
            isFlashOn = true;
        }

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("OnDestroy", "Thread");
    }
}
