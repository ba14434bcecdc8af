/*
 * Drives BagProximityService with local distance broadcasts and checks the alarm. Past the alert
 * distance it loops a sound and vibrates, and it posts a notification only when the app's process
 * is not in the foreground. It also checks that alarm settings made through the binder are read
 * back by a new service instance. With a stub BLE bag, it checks that the device's reported
 * distances reach the service and that a dropped link raises the alarm at distance 100.
 */
package com.welroza.yooolife.flexwarm;

import static com.welroza.yooolife.flexwarm.TestSupport.values;
import static com.welroza.yooolife.flexwarm.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.welroza.b.BroadcastHelper;
import com.welroza.yooolife.flexwarm.ble.BagDevice;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.BlePeripheral;

@RunWith(RobolectricTestRunner.class)
public class BagProximityTest {
    /**
     * The first action is what BagDevice sends and what the service listens to; the second is what
     * the service sends on.
     */
    private static final String BAG_DISTANCE = "com.welroza.yooolife.flexwarm.Devices.BagDevice.BROADCAST_DISTANCE_CHANGED";
    private static final String SERVICE_DISTANCE = "com.welroza.yooolife.flexwarm.ProximityService.BROADCAST_DISTANCE_CHANGED";

    private Application app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Every media source gets a duration of 500 and no preparation delay, so the shadow player
        // can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void tearDown() {
        // The shared state is cleared again after each test so nothing carries over to later
        // tests.
        TestSupport.reset();
    }

    private BagProximityService start() {
        // The service is created but not bound. Tests that need the binder call onBind themselves.
        return Robolectric.buildService(BagProximityService.class).create().get();
    }

    private void distance(int distance) {
        BroadcastHelper.sendBroadcast(app, BAG_DISTANCE, "com.welroza.yooolife.flexwarm.Devices.BagDevice.EXTRA_DISTANCE", distance);
        // LocalBroadcastManager delivers on the main looper, so idling it runs the service's
        // receiver before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void appImportance(int importance) {
        // The process takes the package name so that BroadcastHelper.shouldNotify finds it and
        // reads its importance.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    private List<Notification> notifications() {
        // The notification manager used here is the one set on App, which is the one the service
        // posts through.
        return shadowOf(((App) app).notificationManager).getAllNotifications();
    }

    @Test
    public void pastTheAlertDistanceItRingsShakesAndNotifiesFromTheBackground() {
        BagProximityService service = start();
        appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // 76 is past the default alert distance while 75 is not. In the foreground the alarm rings
        // and vibrates but posts no notification.
        distance(76);
        assertTrue(service.player.isLooping() && service.player.isPlaying());
        assertTrue(shadowOf(service.vibrator).isVibrating());
        assertArrayEquals(new long[]{500, 500}, shadowOf(service.vibrator).getPattern());
        assertEquals(0, notifications().size());

        distance(75);
        // Dropping back into range releases the player and clears the field, and stops the
        // vibration.
        assertNull(service.player);
        assertFalse(shadowOf(service.vibrator).isVibrating());

        appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // The process is now cached, so shouldNotify answers true and the notification with the
        // out-of-range text is posted.
        distance(90);
        assertEquals(1, notifications().size());
        assertEquals(app.getString(R.string.bagOutOfSafeRange), shadowOf(notifications().get(0)).getContentText());
    }

    @Test
    public void theAlarmSettingsPersist() {
        BagProximityService.ProximityBinder binder = (BagProximityService.ProximityBinder) start().onBind(new Intent());
        // Alert level 0 is read back as an alert distance of 60.
        binder.setAlertLevel(0);
        binder.setSoundEnabled(false);
        binder.setShakeEnabled(false);

        // A second service instance has its own state, so it can only get these settings from what
        // the first one persisted.
        BagProximityService service = start();
        BagProximityService.ProximityBinder again = (BagProximityService.ProximityBinder) service.onBind(new Intent());
        assertEquals(60, again.getAlertDistance());
        assertFalse(again.isSoundEnabled() || again.isShakeEnabled());
        // 61 is past the 60 limit, but with sound and shake off neither the player nor the
        // vibrator starts.
        distance(61);
        assertNull(service.player);
        assertFalse(shadowOf(service.vibrator).isVibrating());
    }

    @Test
    public void aConnectedBagReportsDistancesAndALostLinkRaisesTheAlarm() {
        // A stub peripheral that advertises with a fixed name and address.
        BlePeripheral bag = BlePeripheral.heater("bond-bag", "00:11:22:33:44:66");
        bag.setRssi(-90);
        BagProximityService service = start();
        // Both actions are recorded so the device's samples and the service's forwarded distance
        // can each be checked.
        List<Intent> broadcasts = TestSupport.record(BAG_DISTANCE, SERVICE_DISTANCE);
        BagDevice device = BagDevice.getInstance(app);
        device.startLeScan(0);
        bag.advertise();

        // -90 dBm is 50 units away; the average counts only the samples taken so far.
        String extra = "com.welroza.yooolife.flexwarm.Devices.BagDevice.EXTRA_DISTANCE";
        waitFor(() -> values(broadcasts, BAG_DISTANCE, extra).size() >= 3);
        assertEquals(List.of(50, 50, 50), values(broadcasts, BAG_DISTANCE, extra).subList(0, 3));
        assertFalse(service.isAlarmActive());

        bag.dropLink();
        // Losing the link must turn the alarm on without any further distance samples.
        waitFor(service::isAlarmActive);
        List<Integer> reported = values(broadcasts, SERVICE_DISTANCE, "com.welroza.yooolife.flexwarm.ProximityService.EXTRA_DISTANCE");
        // The last forwarded distance after the link loss is 100.
        assertEquals(100, (int) reported.get(reported.size() - 1));
    }
}
