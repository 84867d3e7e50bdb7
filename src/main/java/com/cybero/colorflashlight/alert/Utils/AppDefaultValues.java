/*
 * Holds the fixed flash defaults (blink counts, on and off times, sleep and battery threshold) in
 * one singleton that is created eagerly, and answers battery questions. getBatteryPercentage reads
 * the sticky battery broadcast and falls back to the stored threshold preference.
 * isBatteryAvailable compares that reading with the same preference, which defaults to
 * FLASH_PERCENT.
 */
package com.cybero.colorflashlight.alert.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.os.BatteryManager;

import com.cybero.colorflashlight.alert.R;

public class AppDefaultValues {
    public final int FLASH_CALL_COUNT;
    public final int FLASH_SMS_COUNT;
    public final int FLASH_TEST_COUNT;

    public final int FLASH_NON_STOP_TEST_COUNT;
    public final int FLASH_SLEEP;


    public final int FLASH_PERCENT;
    // on_time and off_time are in miliseconds.
    public final int FLASH_ON_TIME;
    public final int FLASH_OFF_TIME;

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static AppDefaultValues ourInstance = new AppDefaultValues();
    public static AppDefaultValues getInstance() {
        return ourInstance;
    }

    /**
     * Each default is assigned once here and the fields are final, so changing a default means
     * editing this constructor.
     */
    private AppDefaultValues() {
        FLASH_CALL_COUNT=350;
        FLASH_SMS_COUNT=3;
        FLASH_TEST_COUNT=3;

        FLASH_NON_STOP_TEST_COUNT=350;
        FLASH_SLEEP=50;


        FLASH_PERCENT=15;
        FLASH_ON_TIME=1550;
        FLASH_OFF_TIME=250;
    }

    public int getBatteryPercentage(Context context) {
        try{
            // Passing a null receiver registers nothing and just returns the last sticky
            // ACTION_BATTERY_CHANGED intent, or null if none has been sent.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent != null){
                // EXTRA_LEVEL is out of EXTRA_SCALE (100 when absent); -1 comes back if the level is
                // absent, which fails the threshold test.
                return batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            }else{
                // The fallback returns the configured threshold itself. isBatteryAvailable
                // compares it with the same preference using a strict greater-than, so an
                // unreadable level makes that check fail.
                return Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_battery_percent), FLASH_PERCENT, context);
            }
        }catch (NullPointerException e){
            return Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_battery_percent),FLASH_PERCENT,context);
        }catch (ReceiverCallNotAllowedException e){
            return Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_battery_percent),FLASH_PERCENT,context);

        }catch (Exception e){
            return Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_battery_percent),FLASH_PERCENT,context);
        }



    }

    public boolean isBatteryAvailable(Context context){
        // Check if the battery level is above the configured minimum percent
        int intValueFromPreference = Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_battery_percent),FLASH_PERCENT,context);

        int batteryPercentage = getBatteryPercentage(context);
        // The comparison is strict: with the default threshold of 15, a reading of 15 gives false
        // and a reading of 16 gives true.
        return batteryPercentage > intValueFromPreference;
    }


}
