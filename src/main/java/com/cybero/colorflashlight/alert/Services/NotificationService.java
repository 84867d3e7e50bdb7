/*
 * Listens for posted notifications and flashes the torch for those from the default SMS app or
 * from apps switched on in preferences. onNotificationPosted skips notifications timed more than
 * two seconds ago. It then checks the power, SMS or per-app switch, the ringer mode for SMS, the
 * lock-screen rule, the battery check and the call-active flag. Below O it hands off to
 * CameraBlinkFlashServices by feature name. From O it sets the count and times in fields and
 * queues flashTask, whose flashRunnable toggles the first camera's torch through
 * CameraManager.setTorchMode. The call-off preference is cleared before each start and checked
 * before each blink, so it can end any run.
 */
package com.cybero.colorflashlight.alert.Services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

import com.cybero.colorflashlight.alert.R;
import com.cybero.colorflashlight.alert.Utils.AppDefaultValues;
import com.cybero.colorflashlight.alert.Utils.Feature;
import com.cybero.colorflashlight.alert.Utils.Shared;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {
    /**
     * Application context set in onCreate; flashRunnable and flashOnOff use it from the task
     * thread.
     */
    Context context;
    private Camera mCamera = null;
    private Camera.Parameters params;
    /**
     * Torch state as last set by flashOnOff; tasks from execute run one at a time, so one loop at
     * a time toggles it.
     */
    private boolean isFlashOn;
    private int flashSleep;
    /**
     * Settings for the next flashTask; each task copies them when it is constructed, so they can
     * be overwritten right after execute.
     */
    private int flashCount;
    private int flash_on_time;
    private int flash_off_time;
    private SharedPreferences sharedPreferences;
    public static String channel_id = "";

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        // Per-app switch keyed by the posting package's name, off unless it has been set.
        boolean isPackageEnabled = Shared.getInstance().
                getBooleanValueFromPreference(packageName,
                        false,
                        getApplicationContext());

        // The master and SMS switches default to on when unset.
        boolean with_power = Shared.getInstance()
                .getBooleanValueFromPreference(getString(R.string.pref_power_key),
                        true,
                        getApplicationContext());

        boolean pref_sms = Shared.getInstance()
                .getBooleanValueFromPreference(getString(R.string.pref_sms_key),
                        true, getApplicationContext());

        boolean notificationStatus = Shared.getInstance()
                .getBooleanValueFromPreference(getString(R.string.pref_notification_apps_status),
                        true, getApplicationContext());

        sharedPreferences = context.getSharedPreferences("Color_Flash_light", Context.MODE_PRIVATE);

        String smsPackage;

        // getDefaultSmsPackage exists from KitKat. Before that, or if it throws, smsPackage is
        // empty; no real package name is empty, so every notification then takes the app branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                smsPackage = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
            } catch (Exception ignored) {
                smsPackage = "";
            }
        } else {
            smsPackage = "";
        }

        // Ignore notifications posted more than two seconds ago
        Notification notification = sbn.getNotification();
        // Example: a when of 1000 with the clock at 3500 gives 2500, over 2000, so the
        // notification is skipped; a when in the future gives a negative difference and passes.
        if (System.currentTimeMillis() - notification.when > 2000) {
            return;
        }

        // Notifications without ticker text keep this empty and are skipped by the app branch; the
        // SMS branch ignores it.
        String ticker = "";
        if (notification.tickerText != null) {
            ticker = notification.tickerText.toString();
        }

        if (packageName.equalsIgnoreCase(smsPackage)) {
            // A true call_active flag blocks both SMS and app flashing.
            if (!Shared.getInstance()
                    .getBooleanValueFromPreference(getResources()
                            .getString(R.string.call_active), false, context)) {
                // isAudioEnable_sms maps the ringer mode to its own switch; Alert_only_whenLocked
                // passes when the device is locked or the locked-only option is off.
                if (with_power && pref_sms && isAudioEnable_sms(getApplicationContext()) &&
                        Alert_only_whenLocked(getApplicationContext()) && AppDefaultValues.getInstance().isBatteryAvailable(getApplicationContext())) {

                    // Clearing call-off first stops a value left true by an earlier run from
                    // ending this loop at its first check.
                    Shared.getInstance().saveBooleanToPreferences(getResources()
                            .getString(R.string.pref_call_off_key), false, getApplicationContext());

                    // Below O the blinking goes to the service; from O it runs here through
                    // CameraManager.
                    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
                        Shared.getInstance()
                                .startFlashBlinkService(Feature.SMS.name(), context,
                                        CameraBlinkFlashServices.class.getSimpleName());
                    } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        // Same SMS count and SMS times the service reads for SMS, so both paths
                        // blink alike.
                        flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_per_sms_key), AppDefaultValues.getInstance().FLASH_SMS_COUNT, getApplicationContext());
                        flash_on_time = sharedPreferences.getInt("mypref_sms_on_time", 200);
                        flash_off_time = sharedPreferences.getInt("mypref_sms_off_time", 200);
                        new flashTask().execute();
                    } else {
                        Shared.getInstance()
                                .startFlashBlinkService(Feature.SMS.name(),
                                        getApplicationContext(),
                                        CameraBlinkFlashServices.class.getSimpleName());
                    }

                    try {
                        // Clearing any pending interrupt first keeps the sleep from ending at
                        // once; the 1.5 s pause then delays this callback's return.
                        Thread.interrupted();
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }

        } else {
            // Only app notifications that carry ticker text are considered.
            if (!ticker.equalsIgnoreCase("")) {
                if (!Shared.getInstance()
                        .getBooleanValueFromPreference(getResources()
                                .getString(R.string.call_active), false, context)) {
                    if (with_power && isPackageEnabled &&
                            Alert_only_whenLocked(getApplicationContext()) && notificationStatus && AppDefaultValues.getInstance().isBatteryAvailable(getApplicationContext())) {

                        Shared.getInstance().saveBooleanToPreferences(getString(R.string.pref_call_off_key), false, this);

                        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
                            Shared.getInstance()
                                    .startFlashBlinkService(Feature.NOTIFICATION.name(),
                                            context,
                                            CameraBlinkFlashServices.class.getSimpleName());
                        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            // App notifications read the SMS count and SMS times here, not the
                            // fixed NOTIFICATION pattern the service uses.
                            flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_per_sms_key), AppDefaultValues.getInstance().FLASH_SMS_COUNT, getApplicationContext());
                            flash_on_time = sharedPreferences.getInt("mypref_sms_on_time", 200);
                            flash_off_time = sharedPreferences.getInt("mypref_sms_off_time", 200);
                            new flashTask().execute();
                        } else {
                            Shared.getInstance()
                                    .startFlashBlinkService(Feature.NOTIFICATION.name(),
                                            getApplicationContext(),
                                            CameraBlinkFlashServices.class.getSimpleName());
                        }

                        // From O, where the torch is toggled here, this second task runs after the
                        // first, so apps flash a further 3 quick 50 ms blinks; below O the service's
                        // NOTIFICATION blinks are those.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            flashCount = 3;
                            flash_on_time = 50;
                            flash_off_time = 50;
                            new flashTask().execute();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true while the keyguard is showing; when unlocked it returns true only if the
     * locked-only preference is off. Example: unlocked with SCREEN_OFF_ON true returns false, so
     * nothing flashes.
     */
    private boolean Alert_only_whenLocked(Context context) {
        boolean checkAlert_only_when_locked = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.SCREEN_OFF_ON), false, context);
        boolean isLocked = false;

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            isLocked = true;
        }
        if (isLocked) {
            return true;
        } else {
            return !checkAlert_only_when_locked;
        }
    }

    /**
     * Runs flashRunnable off the listener's thread so the blink sleeps do not hold up callbacks.
     */
    class flashTask extends AsyncTask<Void, Void, Void> {
        // Copied when the task is made, so the next task's settings cannot change a running loop.
        private final int count = flashCount, onTime = flash_on_time, offTime = flash_off_time;

        @Override
        protected Void doInBackground(Void... voids) {
            flashRunnable(count, onTime, offTime);
            return null;
        }
    }

    /**
     * Blinks count times through blinkFlash, checking call-off before each, then turns the first
     * camera's torch off so an early stop leaves it dark. Example: count 5 at 200/200 ms runs
     * about 2 s.
     */
    void flashRunnable(int count, int onTime, int offTime) {

        try {
            for (int i = 0; i < count; i++) {
                Log.e("loop ", "at " + i);
                if (Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_call_off_key), false, context)) {
                    break;
                }
                blinkFlash(onTime, offTime);
            }
            CameraManager camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

            String cameraId = null;
            try {
                // The first id from getCameraIdList is the same camera flashOnOff toggles; an
                // empty list throws into the outer catch and its toast.
                cameraId = camManager.getCameraIdList()[0];
                camManager.setTorchMode(cameraId, false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            // Runs on a background thread without a Looper, so the toast is shown from the main
            // thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Camera is used by another app flash will not Blink", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * One cycle of torch on for onTime ms and off for offTime ms; an interrupt in the first sleep
     * returns with the torch still on until flashRunnable's final setTorchMode.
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

    /**
     * Toggles the first camera with setTorchMode, which needs no opened camera. isFlashOn flips
     * even when CameraAccessException is caught.
     */
    private void flashOnOff() {

        if (isFlashOn) {
            CameraManager camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String cameraId = null;
            try {
                cameraId = camManager.getCameraIdList()[0];
                camManager.setTorchMode(cameraId, false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

            isFlashOn = false;
        } else {
            CameraManager camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String cameraId = null;
            try {
                cameraId = camManager.getCameraIdList()[0];
                camManager.setTorchMode(cameraId, true);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            isFlashOn = true;
        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i("Msg", "Notification Removed");
    }

    /**
     * Maps the ringer mode to its switch: silent defaults off, vibrate and normal default on, and
     * any other mode gives false. Example: on vibrate with that switch unset it returns true.
     */
    private boolean isAudioEnable_sms(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                return Shared.getInstance()
                        .getBooleanValueFromPreference(context.getString(R.string.pref_silent_key)
                                , false, context);
            case AudioManager.RINGER_MODE_VIBRATE:
                return Shared.getInstance()
                        .getBooleanValueFromPreference(context.getString(R.string.pref_vibrate_key)
                                , true, context);
            case AudioManager.RINGER_MODE_NORMAL:
                return Shared.getInstance()
                        .getBooleanValueFromPreference(context.getString(R.string.pref_normal_mode_key)
                                , true, context);
            default:
                return false;
        }
    }

}
