/*
 * Feeds posted notifications to NotificationService and records the torch changes that follow.
 * setUp reports a battery of 80, makes com.example.sms the default SMS app, sets the SMS blink
 * times to 1 and enables com.example.chat by its package-name key. post builds a notification of a
 * chosen age and waits on the AsyncTask queue. An SMS blinks flash_per_sms times, an enabled app
 * blinks that count and then three more, and stale, empty, in-call or disabled posts leave the
 * torch dark.
 */
package com.cybero.colorflashlight.alert.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.cybero.colorflashlight.alert.FlashDevice;
import com.cybero.colorflashlight.alert.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private Application app;
    private SharedPreferences prefs;
    private List<Boolean> torch;
    private NotificationService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        torch = FlashDevice.torch(app);
        FlashDevice.battery(app, 80);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        // SMS blinks read their own timing keys, separate from the call timing keys.
        app.getSharedPreferences("Color_Flash_light", 0).edit().putInt("mypref_sms_on_time", 1).putInt("mypref_sms_off_time", 1).apply();
        prefs.edit().putBoolean("com.example.chat", true).apply();
        service = Robolectric.buildService(NotificationService.class).create().get();
    }

    private void post(String packageName, String ticker, long age) throws Exception {
        // setWhen backdates the notification by age milliseconds, so an age of 5000 gives a post
        // five seconds old.
        Notification notification = new Notification.Builder(app, "any").setTicker(ticker).setWhen(System.currentTimeMillis() - age).build();
        // The StatusBarNotification carries the package name the service branches on, with a post
        // time of now.
        service.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        FlashDevice.awaitTasks();
    }

    @Test
    public void freshSmsNotificationBlinksTheTorchTheSmsCount() throws Exception {
        prefs.edit().putInt(app.getString(R.string.flash_per_sms_key), 2).putBoolean(app.getString(R.string.pref_call_off_key), true).apply();

        post("com.example.sms", null, 0);

        // A flash_per_sms of 2 gives two on/off pairs and a closing off.
        assertEquals(Arrays.asList(true, false, true, false, false), torch);
        // The SMS path also clears the call-off flag that was set before it.
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_call_off_key), true));
    }

    @Test
    public void enabledAppWithTickerBlinksTheSmsCountThenAddsThreeQuickBlinks() throws Exception {
        prefs.edit().putInt(app.getString(R.string.flash_per_sms_key), 2).apply();

        post("com.example.chat", "New message", 0);

        // Two counted blinks and a closing off, then three more blinks and another closing off: 5
        // + 7 = 12 entries.
        assertEquals(Arrays.asList(true, false, true, false, false, true, false, true, false, true, false, false), torch);
    }

    @Test
    public void staleEmptyDuringACallOrDisabledFlashNothing() throws Exception {
        // Five-second-old SMS and chat posts are stale, a chat post with no ticker text is empty,
        // and com.example.other has no saved true.
        post("com.example.sms", null, 5000);
        post("com.example.chat", "New message", 5000);
        post("com.example.chat", null, 0);
        post("com.example.other", "New message", 0);
        // With call_active set, even fresh SMS and chat posts stay dark.
        prefs.edit().putBoolean(app.getString(R.string.call_active), true).apply();
        post("com.example.sms", null, 0);
        post("com.example.chat", "New message", 0);

        assertTrue(torch.isEmpty());
    }
}
