/*
 * Connects WaistbeltDevice to a stubbed heater through its own scan. It checks the setup's
 * broadcasts and writes, a connection cancelled before the link opens, refusal of a peripheral
 * that lacks a required characteristic, power-off, and that a second heater's address is saved
 * after a restart. broadcasts records connection, temperature, preset and battery broadcasts from
 * setUp on. EXTRA_CONN_NOTIFY is 1 on connection, -3 in the refusal test and -5 after power-off.
 */
package com.welroza.yooolife.flexwarm.ble;

import static com.welroza.yooolife.flexwarm.TestSupport.values;
import static com.welroza.yooolife.flexwarm.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.welroza.yooolife.flexwarm.TestSupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BlePeripheral;

@RunWith(RobolectricTestRunner.class)
public class WaistbeltDeviceTest {
    private static final String PREFIX = "com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.";
    private static final String CONN = PREFIX + "BROADCAST_CONN_NOTIFY";

    private WaistbeltDevice device;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Recorded after reset, so the receiver sits on the LocalBroadcastManager this test's
        // device will use.
        broadcasts = TestSupport.record(CONN, PREFIX + "BROADCAST_TEMP_CHANGED",
                PREFIX + "BROADCAST_PRESET_TEMP_CHANGED", PREFIX + "BROADCAST_BATT_CHANGED");
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private void scanAndFind(BlePeripheral peripheral) {
        device = WaistbeltDevice.getInstance(RuntimeEnvironment.getApplication());
        // The scan is started before the stub advertises, so the advertisement arrives while
        // scanning.
        device.startLeScan(0);
        peripheral.advertise();
    }

    @Test
    public void findsConnectsSetsUpAndWritesThePreset() {
        BlePeripheral belt = BlePeripheral.heater("bond-waistbelt", "00:11:22:33:44:55");
        scanAndFind(belt);
        waitFor(() -> values(broadcasts, CONN, PREFIX + "EXTRA_CONN_NOTIFY").contains(1));

        assertTrue(device.isConnected());
        // Exactly one value each: by the time connection is announced, setup has broadcast the
        // stub's 30, 40 and 80 once apiece.
        assertEquals(List.of(30), values(broadcasts, PREFIX + "BROADCAST_TEMP_CHANGED", PREFIX + "EXTRA_TEMP"));
        assertEquals(List.of(40), values(broadcasts, PREFIX + "BROADCAST_PRESET_TEMP_CHANGED", PREFIX + "EXTRA_PRESET_TEMP"));
        assertEquals(List.of(80), values(broadcasts, PREFIX + "BROADCAST_BATT_CHANGED", PREFIX + "EXTRA_BATT"));
        assertTrue(belt.subscribed.contains(BlePeripheral.uuid(0x4501)));
        // Setup subscribes to 0x4501 and writes 1 to 0x450E before announcing the connection.
        assertArrayEquals(new byte[]{1}, belt.written.get(BlePeripheral.uuid(0x450E)));

        device.setPresetTemp(50);
        waitFor(() -> belt.written.containsKey(BlePeripheral.uuid(0x4502)));
        assertArrayEquals(new byte[]{50}, belt.written.get(BlePeripheral.uuid(0x4502)));
    }

    @Test
    public void aDisconnectBeforeTheLinkOpensCancelsIt() {
        scanAndFind(BlePeripheral.heater("bond-waistbelt", "00:11:22:33:44:57"));
        // connectingDevice is set once a scan result is taken up; disconnecting at that point,
        // before the link opens, must leave bluetoothGatt null even after 500 ms of looper time.
        waitFor(() -> device.connectingDevice != null);
        device.disconnect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(device.bluetoothGatt);
    }

    @Test
    public void aDeviceWithoutARequiredCharacteristicIsRefused() {
        // Only 0x4501 is offered, so setup finds a required characteristic missing and reports -3
        // instead of connecting.
        BlePeripheral belt = new BlePeripheral("bond-waistbelt", "00:11:22:33:44:56").with(0x4501, true, 30);
        scanAndFind(belt);
        waitFor(() -> values(broadcasts, CONN, PREFIX + "EXTRA_CONN_NOTIFY").contains(-3));
        assertTrue(!device.isConnected());
    }

    @Test
    public void powerOffWritesZeroAndDropsTheLink() {
        BlePeripheral belt = BlePeripheral.heater("bond-waistbelt", "00:11:22:33:44:59");
        scanAndFind(belt);
        waitFor(() -> values(broadcasts, CONN, PREFIX + "EXTRA_CONN_NOTIFY").contains(1));
        // Dropping any earlier write to 0x450F means the assertion below can only see the write
        // made by power-off.
        belt.written.remove(BlePeripheral.uuid(0x450F));

        device.startPowerOff();
        waitFor(() -> values(broadcasts, CONN, PREFIX + "EXTRA_CONN_NOTIFY").contains(-5));
        assertFalse(device.isConnected());
        assertArrayEquals(new byte[]{0}, belt.written.get(BlePeripheral.uuid(0x450F)));
    }

    @Test
    public void aHeaterFoundAfterARestartIsSavedToo() throws IOException {
        scanAndFind(BlePeripheral.heater("bond-waistbelt", "00:11:22:33:44:5A"));
        waitFor(() -> device.isConnected());
        // The app restarts with the first heater remembered.
        TestSupport.reset();
        // reset cleared the singleton and the cached prefs, but not the preferences file, so this
        // second device starts from what the first one saved.
        scanAndFind(BlePeripheral.heater("bond-waistbelt", "00:11:22:33:44:5B"));
        shadowOf(Looper.getMainLooper()).idle();

        // Read before the setup's later commit of the last address, which writes every value again.
        File file = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/e.xml");
        // The new address must already be in e.xml, the preferences file the device code writes.
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("00:11:22:33:44:5B"));
    }
}
