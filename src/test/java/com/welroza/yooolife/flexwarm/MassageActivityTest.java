/*
 * Runs MassageActivity with MassageService bound in-process and a stubbed waistbelt. It checks
 * that the switch refuses without a belt, that a timed session starts and stops from the switch,
 * and that the session stops when its countdown runs out. The belt is connected through the shared
 * WaistbeltDevice before open(), so the activity finds it connected when it starts. Results come
 * over the main looper and other threads, so the tests poll with waitFor.
 */
package com.welroza.yooolife.flexwarm;

import static com.welroza.yooolife.flexwarm.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.welroza.yooolife.flexwarm.ble.WaistbeltDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BlePeripheral;

@RunWith(RobolectricTestRunner.class)
public class MassageActivityTest {
    private Application app;
    private MassageActivity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /** The host's part: MassageActivity's bindService reaches a created MassageService. */
    private void open() {
        Intent intent = new Intent(app, MassageService.class);
        // The service is only created, not started; the binder this instance returns is what the
        // activity's bindService receives.
        MassageService service = Robolectric.buildService(MassageService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MassageService.class), service.onBind(intent));
        // Idling after setup lets the bind callback and other posted work run, so activity.service
        // is set before a test clicks or calls into it.
        activity = Robolectric.buildActivity(MassageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A waistbelt found and connected through the app's scan. */
    private BlePeripheral connectedBelt(String address) {
        BlePeripheral belt = BlePeripheral.heater("bond-waistbelt", address);
        WaistbeltDevice device = WaistbeltDevice.getInstance(app);
        // The scan is started straight on the singleton, the same instance the activity later
        // reads.
        device.startLeScan(0);
        belt.advertise();
        waitFor(device::isConnected);
        return belt;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutAWaistbeltTheSwitchSaysSo() {
        open();
        activity.findViewById(R.id.activity_massage_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unconnectWaistbelt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSwitchRunsAndStopsTheCountdownOnTheWaistbelt() {
        BlePeripheral belt = connectedBelt("00:11:22:33:44:57");
        open();

        // The handler gets null for its view argument and still opens the time picker, which is
        // then read back as the latest dialog.
        activity.onTimerClicked(null);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Picks 0 hours and 1 minute, so once the countdown has ticked, minutes times 60 plus
        // seconds lands between 1 and 59; for example 0 and 58 give 58.
        picker.updateTime(0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.activity_massage_switch).performClick();

        assertTrue(activity.findViewById(R.id.activity_massage_switch).isSelected());
        waitFor(() -> !text(R.id.activity_massage_sec).equals("0"));
        int shown = Integer.parseInt(text(R.id.activity_massage_min)) * 60 + Integer.parseInt(text(R.id.activity_massage_sec));
        assertTrue(shown > 0 && shown < 60);
        waitFor(() -> belt.written.containsKey(BlePeripheral.uuid(0x4505)) && belt.written.containsKey(BlePeripheral.uuid(0x4508)));
        assertArrayEquals(new byte[]{(byte) 0x60, (byte) 0xEA, 0, 0}, belt.written.get(BlePeripheral.uuid(0x4508)));

        // A second click on the selected switch ends the session, and the device then reports
        // massage off.
        activity.findViewById(R.id.activity_massage_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.activity_massage_switch).isSelected());
        assertFalse(WaistbeltDevice.getInstance(app).isMassageOn());
    }

    @Test
    public void theCountdownsEndStopsTheSession() {
        // Timer and BLE code throws on other threads, where an exception would not fail the test;
        // the default handler collects them for the last assert, and finally restores the previous
        // handler.
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            BlePeripheral belt = connectedBelt("00:11:22:33:44:5C");
            open();
            // Recorded after open, on the LocalBroadcastManager that reset in setUp left, so it
            // sees the state changes from the session start onwards.
            List<Intent> states = TestSupport.record(MassageService.BROADCAST_STATE_CHANGED);

            // A short countdown set directly on the bound service, so the session ends well within
            // waitFor's 15 s limit.
            activity.service.setTime(0, 0, 2);
            activity.findViewById(R.id.activity_massage_switch).performClick();
            // State 0 among the recorded broadcasts marks the end of the session; the belt must
            // then also receive 3 as the first byte of 0x4505.
            waitFor(() -> TestSupport.values(states, MassageService.BROADCAST_STATE_CHANGED, MassageService.EXTRA_STATE).contains(0));
            waitFor(() -> belt.written.containsKey(BlePeripheral.uuid(0x4505)) && belt.written.get(BlePeripheral.uuid(0x4505))[0] == 3);
            assertFalse(activity.findViewById(R.id.activity_massage_switch).isSelected());
            assertEquals(List.of(), thrown);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
