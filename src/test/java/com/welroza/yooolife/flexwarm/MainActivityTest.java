/*
 * Drives MainActivity under Robolectric against a stubbed BLE heater and a started UpdateService.
 * It checks the order the services start in, the path from a device-list tap through scan and
 * connect to the knob writing a preset, how a heater with several zones is shown and written,
 * update offers, and the help link. Each test starts from TestSupport.reset and a fresh activity
 * whose bindService is routed to the service built in setUp, so the activity and the test share
 * one UpdateService. BLE and timer work finishes on other threads and the main looper, so tests
 * poll with waitFor instead of asserting right after an action.
 */
package com.welroza.yooolife.flexwarm;

import static com.welroza.yooolife.flexwarm.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welroza.yooolife.flexwarm.ble.WaistbeltDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.BlePeripheral;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private BlePeripheral belt;
    private UpdateService updateService;

    @Before
    public void setUp() {
        TestSupport.reset();
        belt = BlePeripheral.heater("bond-waistbelt", "00:11:22:33:44:58");
        // The host's part: MainActivity's bindService reaches a started UpdateService.
        Application app = RuntimeEnvironment.getApplication();
        Intent update = new Intent(app, UpdateService.class);
        // startCommand makes the service a started one, and the field keeps this instance so tests
        // can read its downloadManager and prefs after the activity has used it through the
        // binder.
        updateService = Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1).get();
        // Robolectric hands this binder, the one the real service returns, to MainActivity's
        // bindService for the update intent; without the mapping the activity gets no service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(update, update.getComponent(), updateService.onBind(update));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /**
     * Matches the label against each adapter item with equals and clicks the first match; a label
     * that is not listed fails the test with the label as the message.
     */
    private void tap(String label) {
        ListView list = (ListView) activity.findViewById(R.id.activity_main_devices);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(label)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(label);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.activity_main_status)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void startsBothServices() {
        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedService takes started intents off a queue in order, so the two asserts
        // also fix the order: BagProximityService first, then UpdateService.
        assertEquals(BagProximityService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        assertEquals(UpdateService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aTapScansForTheWaistbeltAndTheKnobWritesItsPreset() {
        WaistbeltDevice device = WaistbeltDevice.getInstance(activity);
        tap("waistbelt");
        assertTrue(device.isScanning());
        belt.advertise();
        waitFor(device::isConnected);

        View knobs = activity.findViewById(R.id.activity_main_knobs);
        int w = knobs.getWidth();
        int h = knobs.getHeight();
        // The same gesture as ViewsTest's turn, on the laid-out knob: press 10 px right of the top
        // centre, drag to the middle of the right edge for a clockwise quarter turn, then release.
        touch(knobs, MotionEvent.ACTION_DOWN, w / 2 + 10, 0);
        touch(knobs, MotionEvent.ACTION_MOVE, w, h / 2);
        touch(knobs, MotionEvent.ACTION_UP, w, h / 2);
        waitFor(() -> belt.written.containsKey(BlePeripheral.uuid(0x4502)));
        // Turned up from the device's preset of 40, which had moved the knob.
        assertTrue(device.getPresetTemp() > 40);
        // A single-zone heater gets the preset as one byte, the same value the device now reports.
        assertArrayEquals(new byte[]{(byte) device.getPresetTemp()}, belt.written.get(BlePeripheral.uuid(0x4502)));

        // A temperature notification reaches the status text; the 80% is the battery level of the
        // heater stub, the same 80 WaistbeltDeviceTest sees broadcast.
        belt.notify(0x4501, 33, 33, 33);
        waitFor(() -> status().equals("33°  80%"));
    }

    @Test
    public void aHeaterWithSeveralZonesShowsItsFirstZone() {
        BlePeripheral full = BlePeripheral.heater("bond-full-NA", "00:11:22:33:44:5D");
        full.service.getCharacteristic(BlePeripheral.uuid(0x4501)).setValue(new byte[]{33, 31, 29});
        full.service.getCharacteristic(BlePeripheral.uuid(0x4502)).setValue(new byte[]{45, 41, 39});
        WaistbeltDevice device = WaistbeltDevice.getInstance(activity);
        tap("waistbelt");
        full.advertise();
        waitFor(device::isConnected);

        waitFor(() -> status().equals("33°  80%"));
        // The knob keeps its shown value in a private valueText object with a text field, read by
        // reflection; 45 is the first preset byte of the three.
        Object knobValue = ReflectionHelpers.getField(activity.findViewById(R.id.activity_main_knobs), "valueText");
        assertEquals("45°", ReflectionHelpers.getField(knobValue, "text"));

        // Its preset goes out with the second zone's, in the two-byte layout that it sends.
        full.written.remove(BlePeripheral.uuid(0x4502));
        // With the key removed above, the wait below can only end on the write this call makes.
        device.setPresetTemp(50);
        waitFor(() -> full.written.containsKey(BlePeripheral.uuid(0x4502)));
        // 50 replaces the first zone and 41 is the second zone's preset kept from the stub; the
        // third zone's 39 is not part of the write.
        assertArrayEquals(new byte[]{50, 41}, full.written.get(BlePeripheral.uuid(0x4502)));
    }

    /**
     * Sends the same local broadcast UpdateService would for build 2, then idles the main looper
     * so the activity's receiver runs and its dialog exists before the latest one is returned.
     */
    private AlertDialog offer(String version) {
        Intent intent = new Intent("com.welroza.yooolife.flexwarm.UpdateService.BROADCAST_NEW_VERSION");
        intent.putExtra("com.welroza.yooolife.flexwarm.UpdateService.EXTRA_BUILD", 2);
        intent.putExtra("com.welroza.yooolife.flexwarm.UpdateService.EXTRA_VERSION", version);
        intent.putExtra("com.welroza.yooolife.flexwarm.UpdateService.EXTRA_URL", "http://updates.example/app/flexwarm.apk");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aNewVersionIsOfferedToDownloadOrSkip() {
        AlertDialog dialog = offer("1.1");
        assertEquals(activity.getString(R.string.newVersion, "1.1"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://updates.example/app/flexwarm.apk",
                shadowOf(shadowOf(updateService.downloadManager).getRequest(0)).getUri().toString());

        // The negative button records the offered build, 2, as BypassBuild in the service's prefs;
        // -1 is only what getInt returns when the key is absent.
        offer("1.1").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, updateService.prefs.getInt("BypassBuild", -1));
    }

    @Test
    public void helpOpensTheHelpOfTheCurrentDeviceKind() {
        int[] types = new int[3];
        String[] labels = {"coat", "waistbelt", "smart-bag"};
        for (int i = 0; i < labels.length; i++) {
            tap(labels[i]);
            activity.findViewById(R.id.activity_main_help).performClick();
            // Each pass takes the next started intent off the queue, so every iteration checks the
            // activity launched by its own help click.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
            types[i] = intent.getIntExtra("com.welroza.yooolife.flexwarm.HelpActivity.EXTRA_TYPE", -1);
        }
        assertArrayEquals(new int[]{0, 1, 2}, types);
    }
}
