/*
 * Reacts to phone-state broadcasts by blinking the camera torch while a call rings, and stops it
 * when the call goes idle or off-hook. onReceive reads the power, call-mode, screen and
 * ringer-mode preferences through Shared and records the call status in preferences. It then
 * either starts CameraBlinkFlashServices or, on Android O and later, runs flashTask, which drives
 * flashRunnable, blinkFlash and flashOnOff on a background thread. The pref_call_off_key
 * preference links the two sides: RingingMode writes it false before a blink starts, the idle and
 * off-hook path writes it true, and flashRunnable checks it before every blink.
 */
package com.cybero.colorflashlight.alert.Broadcast_reciecver;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.cybero.colorflashlight.alert.R;
import com.cybero.colorflashlight.alert.Services.CameraBlinkFlashServices;
import com.cybero.colorflashlight.alert.Utils.AppDefaultValues;
import com.cybero.colorflashlight.alert.Utils.Feature;
import com.cybero.colorflashlight.alert.Utils.Shared;

import java.util.List;

/**
 * Incoming call receiver, blinks the flash while the phone is ringing.
 */

public class CallReceiverBroadcast extends BroadcastReceiver {

    /**
     * When true, onReceive skips every check and runs only the stop path in its else branch; it
     * starts false.
     */
    private boolean onlyStopFlash = false;

    private final String TAG = "PHONE STATE";
    /**
     * Blink settings read in onReceive and used by flashRunnable on the task thread: flashCount is
     * the number of on/off cycles, and the two times are the milliseconds slept after switching
     * the torch on and after switching it off.
     */
    private int flash_on_time, flash_off_time, flashSleep, flashCount;
    /**
     * Holds the torch state so flashOnOff knows which way to switch; it starts false, so the first
     * toggle turns the torch on.
     */
    private boolean isFlashOn;
    private List<ActivityManager.RunningServiceInfo> serviceInfos;
    Context mContext;
    /**
     * Opened on the "Color_Flash_light" file, which holds the mypref_on_time and mypref_off_time
     * blink times.
     */
    private SharedPreferences sharedPreferences;

    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;
        sharedPreferences = mContext.getSharedPreferences("Color_Flash_light", Context.MODE_PRIVATE);

        // If the extra is missing, state is null and the equals calls below throw; the outer catch
        // only prints the trace.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE); //getting the state of call from intent
        Boolean isStarted;

        if (!onlyStopFlash) {
            try {
                //Setting power to be true by default
                boolean powerPrefValue = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_power_key), true, context);

                boolean isCallModeEnable = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_call_mode_key), true, context);

                IntentFilter mBatteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                try {
                    this.mContext.getApplicationContext()
                            .registerReceiver(null, mBatteryFilter);
                } catch (Exception exception) {
                }

                // All three conditions must hold; power and call mode default to true, so unset
                // preferences do not block flashing.
                if (powerPrefValue && isCallModeEnable && AppDefaultValues.getInstance().isBatteryAvailable(context)) {
                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                        Log.e(TAG, "Ringing");
                        // Marks the call status true when ringing starts; idle and off-hook clear it.
                        if (!getCallStatus(context)) {
                            setCallStatus(true, context);
                        }

                        // When RingingMode returns true it has also written pref_call_off_key
                        // false, which lets flashRunnable's loop run.
                        if (isScreenStateAllowed(context) && RingingMode(context)) {

                            isStarted = true;
                            // Records that a ringing call has started flashing; only the idle
                            // branch below clears this flag.
                            Shared.getInstance().saveBooleanToPreferences(mContext.getResources().getString(R.string.call_active), isStarted, mContext);

                            // Version split: API 23 and below start the service directly, and API
                            // 26 and above blink inside this receiver. API 24 and 25 fall to the
                            // else branch, which first needs the phone permission.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                Shared.getInstance().startFlashBlinkService(Feature.CALL.name(), context, CameraBlinkFlashServices.class.getSimpleName());
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // The count comes from the flash-amount preference and falls back
                                // to FLASH_CALL_COUNT. The on and off times default to 200 ms
                                // each, so one cycle takes about 400 ms and ten cycles about 4 s.
                                flashCount = Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_flash_amount_key),
                                        AppDefaultValues.getInstance().FLASH_CALL_COUNT, context);
                                flash_on_time = sharedPreferences.getInt("mypref_on_time", 200);
                                flash_off_time = sharedPreferences.getInt("mypref_off_time", 200);
                                // Runs flashRunnable off the main thread, so its Thread.sleep
                                // calls do not block the receiver.
                                new flashTask().execute();
                            } else {

                                boolean isPhoneGranted = Shared.getInstance().hasPermissionsGranted(Shared.getInstance().PHONE, context);
                                if (isPhoneGranted) {
                                    // An IllegalArgumentException from starting the service is
                                    // ignored, and the receiver returns normally.
                                    try {
                                        Shared.getInstance().startFlashBlinkService(Feature.CALL.name(), context, CameraBlinkFlashServices.class.getSimpleName());
                                    } catch (IllegalArgumentException ignored) {
                                    }

                                }
                            }
                        }
                    } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

                        // Only idle clears call_active; off-hook leaves it as it is.
                        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {

                            isStarted = false;
                            Shared.getInstance().saveBooleanToPreferences(mContext.getResources().getString(R.string.call_active),
                                    isStarted, mContext);

                            Log.e(TAG, "IDLE");
                        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                            Log.e(TAG, "OFF HOOK");
                        }

                        setCallStatus(false, context);

                        // Setting the call-off flag true makes a running flashRunnable loop break
                        // at its next check, which ends the in-receiver blinking used on API 26
                        // and above; the service is stopped separately on the next line.
                        Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_off_key), true, context);

                        Shared.getInstance().stopFlashBlinkService(context, CameraBlinkFlashServices.class.getSimpleName());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Same stop sequence as the idle and off-hook branch, but it reads no preferences
                // and no call state.
                setCallStatus(false, context);

                Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_off_key), true, context);

                Shared.getInstance().stopFlashBlinkService(context, CameraBlinkFlashServices.class.getSimpleName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Defaults to false when the preference has never been written.
     */
    private boolean getCallStatus(Context context) {
        return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_call_status_key), false, context);
    }

    private void setCallStatus(boolean status, Context context) {
        Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_status_key), status, context);
    }

    /**
     * Returns true whenever the keyguard is showing, and false only when the phone is unlocked and
     * SCREEN_OFF_ON is true. The RingingMode results play no part in the return value; those calls
     * take effect only through the preference that RingingMode writes.
     */
    private boolean isScreenStateAllowed(Context context) {

        // A true SCREEN_OFF_ON preference disables flashing only while the phone is unlocked.
        boolean isScreenOn = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.SCREEN_OFF_ON), false, context);
        //boolean in keyguard mode tell the status of phone is in lock mode or not
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        //check whether the phone is in lock mode or not
        if (myKM.inKeyguardRestrictedInputMode()) {
            //phone is locked
            RingingMode(context);
        } else {
            //phone is unlocked
            if (isScreenOn) {
                return false;
            } else {
                RingingMode(context);
            }
        }
        return true;
    }

    /**
     * Runs on the flashTask thread. Each iteration re-reads pref_call_off_key, so once the call
     * goes idle or off-hook the loop stops after the current blink instead of finishing flashCount
     * cycles. A flashCount of zero or less skips the loop.
     */
    void flashRunnable() {

        try {
            for (int i = 0; i < flashCount; i++) {
                Log.e("loop ", "at " + i);
                boolean isDisabled = Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_call_off_key), false, mContext);
                if (!isDisabled) {
                    blinkFlash();
                } else {
                    break;
                }
            }

            // Turns off the first camera's torch after the loop, since a break or an interrupted
            // blink can leave it lit.
            CameraManager cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            try {
                // Uses the first listed camera id, the same one that flashOnOff toggles.
                String cameraId = cameraManager.getCameraIdList()[0];
                cameraManager.setTorchMode(cameraId, false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

            return;
        } catch (Exception e) {
            // The task thread has no Looper, so the toast is shown from the main thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mContext, "Camera is used by another app flash will not Blink", Toast.LENGTH_SHORT).show());

        }

    }

    /**
     * One cycle: toggle, wait flash_on_time, toggle back, then wait flash_off_time. Starting with
     * isFlashOn false, this lights the torch and then darkens it, for example 200 ms lit and 200
     * ms dark.
     */
    void blinkFlash() {
        flashOnOff();

        try {
            Thread.sleep(flash_on_time);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Interrupt 1", e.toString());
            // Restores the interrupt status that sleep cleared and abandons the rest of this
            // cycle, so the second toggle is skipped and the torch can stay on until flashRunnable
            // switches it off.
            Thread.currentThread().interrupt();
            e.printStackTrace();
            return;
        }
        flashOnOff();

        try {
            Thread.sleep(flash_off_time);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Interrupt 2", e.toString());
            Thread.currentThread().interrupt();
            e.printStackTrace();
            return;
        }
    }

    /**
     * Switches the torch of the first camera to the opposite of isFlashOn and then flips the
     * field. The field is flipped even when setTorchMode throws CameraAccessException, since the
     * exception is only printed.
     */
    private void flashOnOff() {
        if (isFlashOn) {

            CameraManager cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            try {
                String cameraId = cameraManager.getCameraIdList()[0];
                cameraManager.setTorchMode(cameraId, false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

            isFlashOn = false;
        } else {

            CameraManager cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            try {
                String cameraId = cameraManager.getCameraIdList()[0];
                cameraManager.setTorchMode(cameraId, true);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

            isFlashOn = true;
        }
    }

    /**
     * Maps the current ringer mode to its preference; silent, vibrate and normal each default to
     * true. When the matching preference is on, it writes pref_call_off_key false, clearing the
     * stop left by an earlier call, and returns true. When that preference is off, it returns
     * false without writing, and any other ringer mode value also returns false.
     */
    private boolean RingingMode(Context context) {

        // Checks whether flashing is enabled for the current ringer mode

        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        switch (audio.getRingerMode()) {

            case AudioManager.RINGER_MODE_SILENT:
                boolean pref_silent_val = Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_silent_key), true, mContext);
                if (pref_silent_val) {
                    boolean callOnOff = false;
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), callOnOff, mContext);
                    return true;
                } else {
                    return false;
                }

            case AudioManager.RINGER_MODE_VIBRATE:
                boolean pref_vibrate_val = Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_vibrate_key), true, mContext);

                if (pref_vibrate_val) {
                    boolean callOnOff = false;
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), callOnOff, mContext);
                    return true;
                } else {
                    return false;
                }
            case AudioManager.RINGER_MODE_NORMAL:
                boolean pref_normal_val = Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_normal_mode_key), true, mContext);
                if (pref_normal_val) {
                    boolean callOnOff = false;
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), callOnOff, mContext);
                    return true;
                } else {
                    return false;
                }
        }
        return false;
    }

    /**
     * AsyncTask that runs flashRunnable once in the background; as an inner class it holds this
     * receiver and reads its fields.
     */
    class flashTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            flashRunnable();
            return null;
        }
    }
}
