/*
 * Feeds one raw advertising record to WaistbeltDevice's parser and checks the flags, device name,
 * service UUIDs in order, and manufacturer data it extracts.
 */
package com.welroza.yooolife.flexwarm.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welroza.yooolife.flexwarm.TestSupport;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingDataTest {
    @Test
    public void readsTheNameTheUuidsAndTheManufacturerData() {
        TestSupport.reset();
        UUID nus = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
        byte[] record = {
                2, 0x01, 0x06,
                3, 0x03, 0x00, 0x45,
                17, 0x07, (byte) 0x9e, (byte) 0xca, (byte) 0xdc, 0x24, 0x0e, (byte) 0xe5, (byte) 0xa9, (byte) 0xe0,
                (byte) 0x93, (byte) 0xf3, (byte) 0xa3, (byte) 0xb5, 0x01, 0x00, 0x40, 0x6e,
                9, 0x09, 'b', 'o', 'n', 'd', '-', 'b', 'a', 'g',
                5, (byte) 0xff, 0x59, 0x00, 1, 2,
                0, 0, 0};
        // reset before getInstance means the singleton is built fresh on this test's application
        // instead of one kept from an earlier test.
        BaseDevice.ScanRecordData data = WaistbeltDevice.getInstance(RuntimeEnvironment.getApplication()).parseAdvertisingData(record);
        assertEquals(6, data.flags);
        assertEquals("bond-bag", data.deviceName);
        assertEquals(List.of(UUID.fromString("00004500-0000-1000-8000-00805f9b34fb"), nus), data.serviceUuids);
        assertArrayEquals(new byte[]{1, 2}, data.manufacturerData.get(0x59));
    }
}
