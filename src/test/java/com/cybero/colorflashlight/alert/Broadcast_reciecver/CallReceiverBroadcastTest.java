/*
 * Robolectric tests of the phone-state broadcast handling. A ringing state blinks the camera torch
 * and marks a call active, an idle state cuts the blinking short and stops the service, and each
 * settings gate keeps the torch dark. Each case sends the broadcast, idles the main looper and
 * waits on the AsyncTask queue before it reads the recorded torch changes and the preference
 * flags.
 */
package com.cybero.colorflashlight.alert.Broadcast_reciecver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.cybero.colorflashlight.alert.FlashDevice;
import com.cybero.colorflashlight.alert.R;
import com.cybero.colorflashlight.alert.Services.CameraBlinkFlashServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverBroadcastTest {
    private Application app;
    private SharedPreferences prefs;
    private List<Boolean> torch;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Filled from a torch callback, so it lists every torch mode change in order for the whole
        // test.
        torch = FlashDevice.torch(app);
        // 80 is above the battery minimum, so the battery gate lets alerts through unless a test
        // lowers the level.
        FlashDevice.battery(app, 80);
        // The blink times live in the separate Color_Flash_light file, so the clear() calls on the
        // default preferences never reset them.
        app.getSharedPreferences("Color_Flash_light", 0).edit().putInt("mypref_on_time", 1).putInt("mypref_off_time", 1).apply();
    }

    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        // Idling the main looper delivers the broadcast to its receiver before this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ringingBlinksTheTorchTheSetNumberOfTimesAndLeavesItOff() throws Exception {
        prefs.edit().putInt(app.getString(R.string.pref_flash_amount_key), 3).apply();

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // The blinks run as an AsyncTask; awaitTasks returns once the serial queue has drained.
        FlashDevice.awaitTasks();

        // An amount of 3 gives three on/off pairs plus a closing off, which is 3 × 2 + 1 = 7
        // entries.
        assertEquals(Arrays.asList(true, false, true, false, true, false, false), torch);
        assertTrue(prefs.getBoolean(app.getString(R.string.call_active), false));
    }

    @Test
    public void idleEndsTheRunningBlinkLoopAndStopsTheService() throws Exception {
        // Times of 20 keep the loop running long enough for the idle broadcast to reach it
        // mid-run.
        app.getSharedPreferences("Color_Flash_light", 0).edit().putInt("mypref_on_time", 20).putInt("mypref_off_time", 20).apply();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // Polls up to 1000 × 5 ms, about 5 s, until the torch has changed at least twice, so the
        // loop is surely running before idle arrives.
        for (int wait = 0; torch.size() < 2 && wait < 1000; wait++) {
            Thread.sleep(5);
        }

        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        FlashDevice.awaitTasks();

        // Fewer than 20 entries shows that the idle broadcast cut the loop short.
        assertTrue(torch.size() < 20);
        assertFalse(torch.get(torch.size() - 1));
        assertFalse(prefs.getBoolean(app.getString(R.string.call_active), true));
        // Idle leaves pref_call_off_key set to true. An SMS clears it again, as
        // SMSReceiverBroadcastTest checks.
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_call_off_key), false));
        // The receiver asked for CameraBlinkFlashServices to stop.
        assertEquals(CameraBlinkFlashServices.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void eachGateKeepsTheTorchDark() throws Exception {
        // Each off switch is tried on its own, with the rest of the default preferences cleared.
        int[] offKeys = {R.string.pref_power_key, R.string.pref_call_mode_key};
        for (int key : offKeys) {
            prefs.edit().clear().putBoolean(app.getString(key), false).apply();
            assertRingingStaysDark(app.getString(key));
        }

        prefs.edit().clear().apply();
        // 15 equals the minimum, and AppDefaultValuesTest shows that a level equal to the minimum
        // fails; the level goes back to 80 right after.
        FlashDevice.battery(app, 15);
        assertRingingStaysDark("battery at the minimum");
        FlashDevice.battery(app, 80);

        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // Modes and keys are paired by index, so in each ringer mode only that mode's own switch
        // is off, and it alone must block the flash.
        int[] modes = {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL};
        int[] modeKeys = {R.string.pref_silent_key, R.string.pref_vibrate_key, R.string.pref_normal_mode_key};
        for (int i = 0; i < modes.length; i++) {
            audio.setRingerMode(modes[i]);
            prefs.edit().clear().putBoolean(app.getString(modeKeys[i]), false).apply();
            assertRingingStaysDark(app.getString(modeKeys[i]));
        }

        // With SCREEN_OFF_ON true, a ring while the keyguard is not in restricted input mode stays
        // dark. Once the device counts as locked, the same setting lets a one-blink ring through,
        // seen as call_active turning true.
        prefs.edit().clear().putBoolean(app.getString(R.string.SCREEN_OFF_ON), true).apply();
        assertRingingStaysDark("SCREEN_OFF_ON while unlocked");
        shadowOf((KeyguardManager) app.getSystemService(Application.KEYGUARD_SERVICE)).setInRestrictedInputMode(true);
        prefs.edit().putInt(app.getString(R.string.pref_flash_amount_key), 1).apply();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        FlashDevice.awaitTasks();
        assertTrue("SCREEN_OFF_ON while locked", prefs.getBoolean(app.getString(R.string.call_active), false));
    }

    /**
     * torch is never cleared, so an empty list means no gate so far let a blink through; gate
     * names the case in the failure message.
     */
    private void assertRingingStaysDark(String gate) throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        FlashDevice.awaitTasks();
        assertTrue(gate, torch.isEmpty());
        assertFalse(gate, prefs.getBoolean(app.getString(R.string.call_active), false));
    }
}
