// Stand-in for a heater or the smart bag: one BLE peripheral played through Robolectric's Bluetooth shadows.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Advertises its name while the app scans, offers service 0x4500 with the characteristics given to
 * it, and answers reads, writes, subscriptions and RSSI; it notifies the app of a changed value. It
 * keeps what the app wrote and which characteristics it subscribed to. Like a radio, it answers on
 * a thread of its own, a moment after each request.
 */
public class BlePeripheral {
    /**
     * Every answer comes a fixed 5 ms later on one daemon thread, in the order it was asked for,
     * unlike a real link, whose delays vary.
     */
    public static final UUID SERVICE = uuid(0x4500);
    public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final BluetoothDevice device;
    public final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final Map<UUID, byte[]> written = new ConcurrentHashMap<>();
    public final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "BlePeripheral");
        thread.setDaemon(true);
        return thread;
    });
    private BluetoothGatt gatt;
    /**
     * The signal strength stays at this fixed value until setRssi changes it, whereas a real radio
     * link varies from one reading to the next.
     */
    private int rssi = -60;

    public BlePeripheral(String name, String address) {
        this.name = name;
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    /**
     * A heater with each characteristic that the device classes look up: temperature 30, preset
     * 40, battery 80, settings 37/45/50 with level limits 50/75/100.
     */
    public static BlePeripheral heater(String name, String address) {
        return new BlePeripheral(name, address).with(0x4501, true, 30, 30, 30).with(0x4502, true, 40, 40, 40)
                .with(0x4503, true, 80).with(0x4504, false, 37, 45, 50, 50, 75, 100, 50, 75, 100)
                .with(0x4505, true, 0).with(0x4506, true, 0).with(0x4507, true, 0).with(0x4508, true, 0, 0, 0, 0)
                .with(0x4509, true, 10).with(0x450A, true, 0).with(0x450E, false, 0).with(0x450F, true, 0);
    }

    /** Adds characteristic 0xNNNN with a value; a notifiable one carries the configuration descriptor. */
    public BlePeripheral with(int shortUuid, boolean notifiable, int... value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(shortUuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | (notifiable ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0),
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notifiable) {
            c.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        c.setValue(bytes(value));
        service.addCharacteristic(c);
        return this;
    }

    private static byte[] bytes(int... value) {
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            bytes[i] = (byte) value[i];
        }
        return bytes;
    }

    /** Sets characteristic 0xNNNN to a new value and, if the app subscribed to it, notifies the app. */
    public void notify(int shortUuid, int... value) {
        BluetoothGattCharacteristic c = service.getCharacteristic(uuid(shortUuid));
        c.setValue(bytes(value));
        if (subscribed.contains(c.getUuid())) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        }
    }

    /** Delivers one advertisement carrying the name to every scan that runs. */
    public void advertise() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[nameBytes.length + 2];
        // The record carries only the complete local name (type 0x09). Nothing checks that it fits
        // the 31 bytes of a legacy advertisement, so a name over 29 UTF-8 bytes still goes out
        // here.
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09;
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        if (gatt != null) {
            shadowOf(gatt).setRssi(rssi);
        }
    }

    /** The link drops from the peripheral's side. */
    public void dropLink() {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void later(Runnable answer) {
        radio.schedule(answer, 5, TimeUnit.MILLISECONDS);
    }

    /** A new connection: offer the service and accept it once connectGatt has returned. */
    private void accept(final BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.setRssi(rssi);
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                later(() -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                later(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                later(() -> app.onCharacteristicRead(g, c, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.put(c.getUuid(), c.getValue().clone());
                later(() -> app.onCharacteristicWrite(g, c, status));
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                later(() -> app.onCharacteristicChanged(g, c));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                // Any descriptor write counts as a subscription here, and nothing ever removes
                // one, whereas a real peripheral turns notifications off when the configuration
                // descriptor is written with zero.
                subscribed.add(d.getCharacteristic().getUuid());
                later(() -> app.onDescriptorWrite(g, d, status));
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
                later(() -> app.onReadRemoteRssi(g, value, status));
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                newGatt.connect();
            }
        });
    }
}
