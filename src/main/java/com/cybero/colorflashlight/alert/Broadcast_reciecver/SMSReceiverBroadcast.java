/*
 * Handles an incoming SMS broadcast by checking, in order, the power and SMS preferences, the
 * screen state and the ringer mode, all read through Shared. When all of them allow it, it calls
 * AppDefaultValues.isBatteryAvailable. The screen and ringer checks repeat the call receiver's
 * logic, including RingingMode's write of pref_call_off_key false.
 */
package com.cybero.colorflashlight.alert.Broadcast_reciecver;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.cybero.colorflashlight.alert.R;
import com.cybero.colorflashlight.alert.Utils.AppDefaultValues;
import com.cybero.colorflashlight.alert.Utils.Shared;

/**
 * Receiver for incoming sms.
 */


public class SMSReceiverBroadcast extends BroadcastReceiver {

    /**
     * Assigned at the start of each onReceive; RingingMode reaches the audio service and the
     * preferences through it, so it must be set before RingingMode runs.
     */
    Context mContext;
    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;
        boolean powerPrefValue = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_power_key), true, context);
        boolean ispref_sms = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_sms_key), true, context);
        // Both preferences default to true, so with nothing saved the checks go on to screen and
        // ringer state.
        if (powerPrefValue && ispref_sms) {
            if (isScreenStateAllowed(context) && RingingMode(context)) {

                    AppDefaultValues.getInstance().isBatteryAvailable(context);

            }
        }
    }

    /**
     * Returns true while the keyguard is showing; when the phone is unlocked it returns false if
     * SCREEN_OFF_ON is true and true otherwise. RingingMode is called on both true paths, and only
     * its preference write takes effect.
     */
    private boolean isScreenStateAllowed(Context context) {
        boolean screenOn = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.SCREEN_OFF_ON), false, context);
        //boolean in keyguard mode tell the status of phone is in lock mode or not
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        //check whether the phone is in lock mode or not
        if (myKM.inKeyguardRestrictedInputMode()) {
            //phone is locked
            RingingMode(context);
            return true;
        } else {
            //phone is unlocked
            if (screenOn) {
                return false;
            } else {
                RingingMode(context);
                return true;
            }
        }
    }
    /**
     * Returns a boxed Boolean that onReceive unboxes in its condition. For silent, vibrate or
     * normal mode, the matching preference (default true) decides. If it is on, RingingMode writes
     * pref_call_off_key false and returns true; if it is off, it returns false, and other modes
     * also return false.
     */
    private Boolean RingingMode(Context context) {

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
}
