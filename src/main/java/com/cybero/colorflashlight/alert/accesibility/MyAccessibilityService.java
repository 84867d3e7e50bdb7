/*
 * Turns incoming notification events into camera-flash blinks, reading the user's switches from
 * Shared preferences on every event. When no call is active, events from the default SMS app blink
 * with the stored SMS count and timings, and events from other enabled packages blink three quick
 * times. Each trigger copies the count and timings into a new flashTask, whose worker thread opens
 * the camera, toggles the torch through blinkFlash and flashOnOff, and then releases it. The
 * pref_call_off_key preference is cleared before each start and checked before every blink, so
 * setting it elsewhere stops a running loop.
 */
package com.cybero.colorflashlight.alert.accesibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.cybero.colorflashlight.alert.R;
import com.cybero.colorflashlight.alert.Utils.AppDefaultValues;
import com.cybero.colorflashlight.alert.Utils.Shared;

public class MyAccessibilityService extends AccessibilityService {

    private static Camera cam;

    private SharedPreferences sharedPreferences;
    private final String SYSTEM_UI_PACKAGE = "com.android.systemui";
    private final String ANDROID_PACKAGE = "android";
    private final String TAG = MyAccessibilityService.class.getSimpleName();
    private boolean isLightOn;
    private int flashCount;
    private int flash_on_time;
    private int flash_off_time;
    private int flashSleep;
    /**
     * Torch state that flashOnOff toggles. It is an instance field, so every flashTask reads and
     * flips the same value.
     */
    private boolean isFlashOn;
    private Camera.Parameters params;
    int matchingIndex = -1;
    /**
     * Fallback compared against the event's package. On KitKat and later it is replaced by the
     * platform's default SMS app, and it keeps its previous value if that lookup throws.
     */
    String defaultSmsPackageName="com.android.mms";





    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {

        int eventType = accessibilityEvent.getEventType();
        String packageName = (String) accessibilityEvent.getPackageName();

        boolean isPackageEnabled = Shared.getInstance().getBooleanValueFromPreference(packageName,false,getApplicationContext());
        boolean isPowerKeyEnabled = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_power_key),true,getApplicationContext());
        boolean isSMSEnabled = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_sms_key),true,getApplicationContext());
        boolean isNotificationAppsStatusOn = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_notification_apps_status),true,getApplicationContext());

        // Separate preference file that holds the SMS on and off times read below.
        sharedPreferences =getSharedPreferences( "FlashOnCall", Context.MODE_PRIVATE);





        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this.getApplicationContext());

            }
        }
        catch (Exception e)
        {

        }

        if (packageName.equals(defaultSmsPackageName))
        {
            // An active call, as stored in preferences, suppresses the SMS blink.
            boolean isCallActive =  Shared.getInstance().getBooleanValueFromPreference(   getResources().getString( R.string.call_active), false, getApplicationContext());
            if (!isCallActive)
            {
               if (isPowerKeyEnabled && isSMSEnabled) {

                   // Three gates must all pass: the ringer mode is allowed, the lock-screen rule
                   // is met, and the battery is above the threshold.
                   if(isAudioEnable_sms(getApplicationContext()) && Alert_only_whenLocked(getApplicationContext()) && AppDefaultValues.getInstance().isBatteryAvailable(getApplicationContext())) {
                    // Call-off must be cleared first because flashRunnable checks it before each
                    // blink, and a stale true would end the loop at once.
                    Shared.getInstance().saveBooleanToPreferences(getResources().getString(R.string.pref_call_off_key),false,getApplicationContext());


                        flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_per_sms_key), AppDefaultValues.getInstance().FLASH_SMS_COUNT, getApplicationContext());
                           flash_on_time = sharedPreferences.getInt("mypref_sms_on_time", 200);
                           // Both timings default to 200 ms, so the default three blinks take
                           // about 1.2 s.
                           flash_off_time = sharedPreferences.getInt("mypref_sms_off_time", 200);
                        new flashTask().execute();

                   }

                }
            }

        }
        else
        {
            // System UI and framework packages stop here and never reach the notification check
            // below.
            if (packageName.equals(ANDROID_PACKAGE) || packageName.equals(
                    SYSTEM_UI_PACKAGE)) {
                return;
            }
        }

        // The SMS app also reaches this check after its own branch, so an SMS package that is
        // enabled here too can start a second task.
        if(
                isPowerKeyEnabled && isPackageEnabled && isSMSEnabled && isNotificationAppsStatusOn && AppDefaultValues.getInstance().isBatteryAvailable(getApplicationContext()))
        {

            // Blinks only for events that carry a Notification, come from a package with a stored
            // key, and arrive under an allowed ringer mode.
            if(accessibilityEvent.getParcelableData() instanceof Notification && Shared.getInstance().containsKey(   packageName, getApplicationContext()) && isAudioEnable(getApplicationContext()))
            {


                if (eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED)
                {
                    Log.e("Package Found",packageName);
                    Shared.getInstance().saveBooleanToPreferences(getString(R.string.pref_call_off_key),false,MyAccessibilityService.this);
                        // Fixed quick pattern of three blinks, each 50 ms on and 50 ms off, about
                        // 300 ms in total.
                        flashCount = 3;
                        flash_on_time = 50;
                        flash_off_time = 50;
                        new flashTask().execute();




                }






            }

        }


    }

    private boolean Alert_only_whenLocked(Context context) {
        boolean isGotoSleepChecked = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.SCREEN_OFF_ON),false,context);

        KeyguardManager myKM = (KeyguardManager) context.getSystemService( Context.KEYGUARD_SERVICE);
        // A locked device always allows the blink. An unlocked one allows it only while
        // SCREEN_OFF_ON is off, so turning that option on limits flashing to the lock screen.
        if(myKM.inKeyguardRestrictedInputMode())    //it is locked
        {
            return true;
        } else {
            //it is not locked, so state of isGotoSleepChecked means ->
            if (isGotoSleepChecked) {
                return false;
            } else {
                return true;
            }
        }

    }

    private boolean isAudioEnable_sms(Context context) {
        boolean isAllowSilentMode = false, isAllowVibrateModeSMS = false, isAllowNormalModeSMS = false;
        boolean success=false;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int phoneMode = audioManager.getRingerMode();
        // Applies the same rules as isAudioEnable, and a ringer mode outside the three cases
        // leaves success false.
        switch (phoneMode)
        {
            case AudioManager.RINGER_MODE_NORMAL:
                isAllowNormalModeSMS = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_normal_mode_key), true,context);
                if (isAllowNormalModeSMS) {
                    success =true;
                } else {
                    success=false;
                }
                break;

            case AudioManager.RINGER_MODE_SILENT:
                isAllowSilentMode = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_silent_key), false,context);

                if (isAllowSilentMode) {
                    success=true;
                } else {
                    success=false;
                }
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                isAllowVibrateModeSMS = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_vibrate_key), true,context);
                if (isAllowVibrateModeSMS) {

                    success= true;
                } else {

                    success= false;
                }
                break;
        }
        return success;
    }

    /**
     * Runs the blocking blink loop off the main thread. Each event starts its own task with the
     * count and timings set when it was made, and all tasks share the camera fields.
     */
    class flashTask extends  AsyncTask<Void,Void,Void>
    {
        /**
         * Field initializers run when the task is constructed on the event thread, so later events
         * that change flashCount or the timings do not affect a task already created.
         */
        private final int count = flashCount, onTime = flash_on_time, offTime = flash_off_time;

        @Override
        protected Void doInBackground(Void... voids) {
            flashRunnable(count, onTime, offTime);
            return null;
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Here we configure the service connection
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Set the type of events that this service wants to listen to.  Others
        // won't be passed to this service.
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;


        // Minimum gap in milliseconds between two events of the same type delivered to this
        // service.
        info.notificationTimeout = 100;
        this.setServiceInfo(info);
    }

    /**
     * Camera used by the running loop. Every flashRunnable call reassigns it, so overlapping tasks
     * all write this field.
     */
    private Camera mCamera = null;
    Toast toast;
    Runnable flashBlinkRunnable;

    /**
     * Opens the default camera and blinks count times, stopping early when the call-off
     * preference turns true between blinks. Any exception, including a camera held by another app,
     * releases the camera and shows a toast.
     */
    void flashRunnable(int count, int onTime, int offTime) {
        try {
            // Camera.open() with no id opens the first back-facing camera. It throws if another
            // client holds the camera, and it returns null if there is no back camera, which makes
            // the next line throw; both cases end in the catch.
            mCamera = Camera.open();
            params = mCamera.getParameters();
            mCamera.startPreview();
            for (int index = 0; index < count; index++) {
                Log.e("loop ", "at " + index);
                // Checked before each blink, so a stop takes effect within one on-plus-off period.
                if (Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_call_off_key), false, getApplicationContext()))
                    break;
                blinkFlash(onTime, offTime);
            }
            // Stops and releases the camera only after the loop, so it is held for the whole
            // pattern.
            mCamera.stopPreview();
            mCamera.release();
        }
        catch (Exception e){
            // The camera is null here when open itself failed.
            if (mCamera != null)
                mCamera.release();
            // This AsyncTask thread has no Looper, so the toast is shown from the main thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(),"Camera is used by another app flash will not Blink",Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * One blink is on for onTime ms, then off for offTime ms. An interrupt re-sets
     * the interrupt flag and ends the blink early.
     */
    void blinkFlash(int onTime, int offTime) {
        // flashOnOff toggles instead of setting a fixed mode, so this on-then-off pair relies on
        // isFlashOn being false on entry. An early return after the first sleep leaves the torch
        // on until the next toggle.
        flashOnOff();
        try {
            Thread.sleep(onTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Interrupt 1",e.toString());
            Thread.currentThread().interrupt();
            e.printStackTrace();
            return;
        }
        flashOnOff();
        try {
            Thread.sleep(offTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Interrupt 2",e.toString());
            Thread.currentThread().interrupt();
            e.printStackTrace();
            return;
        }


    }
    /**
     * Writes the mode through the parameters fetched when the camera was opened, and setParameters
     * on the shared mCamera applies it.
     */
    private void flashOnOff() {
        if (isFlashOn) {
            //lights off
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
            isFlashOn = false;

        } else {
            //lights on
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(params);
            isFlashOn = true;
        }
    }
    @Override
    public void onInterrupt() {
    }
    /**
     * Ringer-mode gate for app notifications. Silent defaults to off; vibrate and normal default
     * to on.
     */
    private boolean isAudioEnable(Context context) {

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_silent_key), false,context);
            case AudioManager.RINGER_MODE_VIBRATE:
                return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_vibrate_key), true,context);
            case AudioManager.RINGER_MODE_NORMAL:
                return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_normal_mode_key), true,context);
        }
        // Any other ringer mode value blocks the blink.
        return false;
    }




}
