/*
 * Checks AppDefaultValues.isBatteryAvailable against the sticky battery broadcast.
 */
package com.cybero.colorflashlight.alert.Utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDefaultValuesTest {

    /** Every alert passes this gate: the level must be strictly above the minimum (default 15). */
    @Test
    public void batteryGateNeedsABroadcastAndALevelAboveTheMinimum() {
        Application app = RuntimeEnvironment.getApplication();
        AppDefaultValues values = AppDefaultValues.getInstance();
        // Before any battery broadcast has been sent, the gate stays closed.
        assertFalse(values.isBatteryAvailable(app));

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 16));
        // At a level of 16 the gate opens.
        assertTrue(values.isBatteryAvailable(app));

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15));
        // The newer sticky broadcast replaces the older one, so the level read is now 15, and 15
        // is not enough to pass.
        assertFalse(values.isBatteryAvailable(app));
    }
}
