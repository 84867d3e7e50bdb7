/*
 * Checks that an SMS_RECEIVED broadcast clears the call-off flag in the default preferences, and
 * leaves it set when the power or SMS switch is off. Each case stores the flag, sends the
 * broadcast and idles the main looper so the receiver has run before the flag is read.
 */
package com.cybero.colorflashlight.alert.Broadcast_reciecver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cybero.colorflashlight.alert.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverBroadcastTest {
    private Application app;
    private SharedPreferences prefs;
    private String callOff;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        callOff = app.getString(R.string.pref_call_off_key);
    }

    private void smsReceived() {
        // The intent carries no message extras; these cases only need the receiver to react to the
        // action.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsClearsTheCallOffFlag() {
        prefs.edit().putBoolean(callOff, true).apply();
        smsReceived();
        // Reading with a default of true means this passes only if the flag was actually stored as
        // false.
        assertFalse(prefs.getBoolean(callOff, true));
    }

    @Test
    public void powerOrSmsOffChangesNothing() {
        int[] offKeys = {R.string.pref_power_key, R.string.pref_sms_key};
        for (int key : offKeys) {
            // clear() resets the switch from the previous pass, so only one switch is off in each
            // case.
            prefs.edit().clear().putBoolean(callOff, true).putBoolean(app.getString(key), false).apply();
            smsReceived();
            // Reading with a default of false means this passes only if the flag is still stored
            // as true.
            assertTrue(app.getString(key), prefs.getBoolean(callOff, false));
        }
    }
}
