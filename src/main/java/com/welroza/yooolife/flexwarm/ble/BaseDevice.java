/*
 * Base for one Bluetooth LE peripheral: it scans for advertisers, keeps one entry per address,
 * opens one GATT link and runs characteristic reads, writes and notification subscriptions one at
 * a time. Scan callbacks only queue raw results and post a drain task to handler, which decodes
 * each result and passes it to onDeviceFound. connect, retryConnect and gattCallback share
 * bluetoothGatt, connectingDevice and lastDevice, and every GATT callback first checks that it
 * comes from the current bluetoothGatt. Each CharacteristicHandle in gattTasks carries a state
 * number, and the try methods start an operation only when no handle is in flight.
 */
package com.welroza.yooolife.flexwarm.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;

import com.welroza.b.BroadcastHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * The protected on... methods are empty in this class and are where a subclass receives scan,
 * connection and characteristic events; onDeviceFound, onCharacteristicDone and the mark methods
 * are the ones with behavior.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BaseDevice extends DeviceInfo {
    private static final String packageName = "com.welroza.yooolife.flexwarm.a.c";
    private static final String className = "BaseDevice";
    protected static final String TAG = className;
    /**
     * Scan start and stop are announced through BroadcastHelper, while each discovery goes out
     * through LocalBroadcastManager with the two extras below.
     */
    public static final String ACTION_START_SCAN = packageName + ".BROADCAST_START_SCAN";
    public static final String ACTION_STOP_SCAN = packageName + ".BROADCAST_STOP_SCAN";
    public static final String ACTION_DEVICE_DISCOVERED = packageName + ".BROADCAST_DEVICE_DISCOVERED";
    public static final String EXTRA_DEVICE_BROADCAST_NAME = packageName + ".EXTRA_DEVICE_BROADCAST_NAME";
    public static final String EXTRA_DEVICE_RSSI = packageName + ".BleDevice.EXTRA_DEVICE_RSSI";
    /**
     * Client characteristic configuration descriptor; enableNotification writes the notify enable
     * or disable value into it.
     */
    private static final UUID DESCRIPTOR_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * One entry per device address seen in the current scan; startLeScan clears it.
     */
    protected final ArrayList<DiscoveredDevice> foundDevices = new ArrayList<>();
    /**
     * True between startLeScan and stopLeScan; the drain tasks do nothing while it is false, and a
     * scan callback that fires while it is false stops the scanner itself.
     */
    protected boolean scanning = false;
    protected Context context;
    /**
     * Main-looper handler used only for the delayed connectGatt calls, so disconnect can cancel
     * them all with one call.
     */
    protected Handler mainHandler;
    /**
     * Bound to the looper of the constructing thread, so that thread must have one; scan timeouts,
     * scan draining and handle timeouts all run on it.
     */
    protected Handler handler;
    protected BluetoothAdapter bluetoothAdapter;
    protected BluetoothLeScanner bluetoothLeScanner;
    protected BluetoothAdapter.LeScanCallback leScanCallback;
    protected ScanCallback scanCallback;
    protected BluetoothGattCallback gattCallback;
    protected BluetoothGatt bluetoothGatt;
    /**
     * Last device passed to connect; it survives closeGatt so retryConnect can reconnect to it.
     */
    protected BluetoothDevice lastDevice;
    /**
     * Non-null from connect until closeGatt; connect refuses to start while it is set.
     */
    protected BluetoothDevice connectingDevice;
    /**
     * Zero turns retries off; retryCount counts failed attempts since the last successful
     * connection.
     */
    protected int maxRetries = 0;
    protected int retryCount = 0;
    /**
     * Handles for the connected device's characteristics; isBusy scans it and closeGatt empties
     * it.
     */
    protected final ArrayList<CharacteristicHandle> gattTasks = new ArrayList<>();
    /**
     * Only readTask touches it in this class, resetting it to zero.
     */
    protected int pendingReads = 0;
    protected int rssiSampleSize = 4;
    protected int rssiIndex = 0;
    /**
     * Ring of rssiSampleSize readings indexed by rssiIndex; it stays null until the first connect
     * allocates it.
     */
    protected int[] rssiHistory;
    /**
     * Raw results queued by the scan callbacks; scanResultIndex counts how many have been decoded,
     * and one index serves both lists because a device uses only one scan API.
     */
    protected final ArrayList<ScanResult> scanResults = new ArrayList<>();
    protected final ArrayList<PendingScan> legacyScanResults = new ArrayList<>();
    protected int scanResultIndex = 0;
    /**
     * Runs when the scan timeout expires: stops scanning, then reports onScanTimeout.
     */
    protected Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            BaseDevice.this.stopLeScan();
            BaseDevice.this.onScanTimeout();
        }
    };
    /**
     * Posted once per result, but each run decodes everything queued since the last run, so later
     * runs may find nothing left.
     */
    protected Runnable processScanResultsTask = new Runnable() {
        @Override
        public void run() {
            BaseDevice.this.processScanResults();
        }
    };
    protected Runnable processLegacyScanTask = new Runnable() {
        @Override
        public void run() {
            BaseDevice.this.processLegacyScanResults();
        }
    };

    public BaseDevice(Context context) {
        this.context = context;
        this.pairState = 2;
        this.mainHandler = new Handler(this.context.getMainLooper());
        this.handler = new Handler();
        // Null on hardware without Bluetooth; isBleSupported checks for that before any adapter
        // call is made.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Callbacks are built once here, for the API level of the running device.
        this.initCallbacks();
    }

    // Parses raw advertising data made of (length, type, payload) structures.
    protected BaseDevice.ScanRecordData parseAdvertisingData(byte[] scanRecord) {
        // Each structure is a length byte that counts the type byte plus the payload, then the
        // type byte, then the payload; multi-byte fields are little-endian.
        BaseDevice.ScanRecordData data = new BaseDevice.ScanRecordData();
        ByteBuffer buf = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);

        // Fewer than three bytes cannot hold a length, a type and any payload, so the loop ends
        // there.
        while (buf.remaining() > 2) {
            // The length byte is signed: values above 127 come out negative and stop the loop at
            // the check below.
            int length = buf.get();
            // A zero length marks the padding after the last structure.
            if (length == 0) {
                break;
            }

            byte type = buf.get();
            // From here length counts only the payload; a payload longer than what remains ends
            // parsing.
            --length;
            if (length < 0 || length > buf.remaining()) {
                break;
            }
            switch (type) {
                case 1:
                    if (length >= 1) {
                        data.flags = buf.get();
                        length -= 1;
                    }
                    break;
                case 2:
                case 3:
                case 20:
                    // 16-bit UUIDs are placed into the Bluetooth base UUID; %08x prints a short as
                    // unsigned, so 0x180D becomes 0000180d-0000-1000-8000-00805f9b34fb.
                    for (; length >= 2; length -= 2) {
                        data.serviceUuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buf.getShort())));
                    }
                    break;
                case 4:
                case 5:
                    for (; length >= 4; length -= 4) {
                        // 32-bit UUIDs fill the first eight hex digits of the same base UUID.
                        data.serviceUuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buf.getInt())));
                    }
                    break;
                case 6:
                case 7:
                case 21:
                    for (; length >= 16; length -= 16) {
                        // 128-bit UUIDs are stored little-endian, so the low 64 bits come first.
                        long sigBits = buf.getLong();
                        long mostSigBits = buf.getLong();
                        data.serviceUuids.add(new UUID(mostSigBits, sigBits));
                    }
                    break;
                case 8:
                case 9:
                    // Both name types take the whole payload, decoded with the platform default
                    // charset and trimmed.
                    byte[] bytes = new byte[length];
                    buf.get(bytes, 0, length);
                    data.deviceName = (new String(bytes)).trim();
                    length = 0;
                    break;
                // Type 0xFF reads as -1 because byte is signed.
                case -1:
                    // manufacturer specific data
                    if (length >= 2) {
                        // The company id is a little-endian short that becomes the SparseArray
                        // key; when nothing follows the id, the stored value is null.
                        short manufacturerId = buf.getShort();
                        length -= 2;
                        byte[] aboutMe = null;
                        if (length > 0) {
                            aboutMe = new byte[length];
                            buf.get(aboutMe);
                            length = 0;
                        }

                        // A repeated company id replaces the earlier entry.
                        data.manufacturerData.append(manufacturerId, aboutMe);
                    }
                    break;
                default:
                    break;
            }

            // Skips payload bytes a case did not consume, such as unknown types or a trailing odd
            // byte in a UUID list, so the next structure starts at the right position.
            if (length > 0) {
                ((Buffer) buf).position(buf.position() + length);
            }
        }

        return data;
    }

    /**
     * Clears the previous scan's lists, arms the timeout only when timeoutMillis is positive (zero
     * or less scans until stopLeScan), and starts the scanner that matches the API level.
     */
    public void startLeScan(int timeoutMillis) {
        if (!this.isBluetoothEnabled()) {
            return;
        }

        // Stopping first sets scanning to false, so a scan already running is restarted rather
        // than ignored.
        this.stopLeScan();
        if (!this.scanning) {
            this.scanning = true;
            this.foundDevices.clear();
            this.scanResultIndex = 0;
            this.scanResults.clear();
            this.legacyScanResults.clear();
            if (timeoutMillis > 0) {
                this.handler.postDelayed(this.stopScanTask, timeoutMillis);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Called with no filters and default settings.
                this.getScanner().startScan(this.scanCallback);
            } else {
                this.bluetoothAdapter.startLeScan(this.leScanCallback);
            }

            BroadcastHelper.sendBroadcast(this.context, ACTION_START_SCAN);
            Log.i(TAG, "startLeScan");
        }
    }

    /**
     * Receives the running average from the ring buffer together with the newest reading.
     */
    protected void onRssiChanged(int average, int rssi) {
    }

    /**
     * Merges a sighting into foundDevices by address, then reports it to the subclass and by local
     * broadcast.
     */
    protected void onDeviceFound(BluetoothDevice device, int rssi, BaseDevice.ScanRecordData advertisingData) {
        if (device == null) {
            return;
        }

        Log.d(TAG, String.format("mFoundDevices %s %s", advertisingData.deviceName, device.getAddress()));
        DiscoveredDevice discoveredDevice = null;
        Iterator<DiscoveredDevice> iterator = this.foundDevices.iterator();

        while (iterator.hasNext()) {
            BaseDevice.DiscoveredDevice e = iterator.next();
            // Matching is by address string, so the same device seen again updates its entry
            // instead of adding another.
            if (e.device.getAddress().equals(device.getAddress())) {
                discoveredDevice = e;
                break;
            }
        }

        if (discoveredDevice == null) {
            discoveredDevice = new BaseDevice.DiscoveredDevice();
            discoveredDevice.advertisingData = advertisingData;
            discoveredDevice.device = device;
            discoveredDevice.rssi = rssi;
            // A rejected device is not kept but is still reported below, and a later sighting is
            // judged again.
            if (this.shouldAddDevice(discoveredDevice)) {
                this.foundDevices.add(discoveredDevice);
            }
        } else {
            // Integer average with the stored value, truncating toward zero: stored -61 and new
            // -70 give -131 / 2 = -65. The advertising data from the first sighting is kept.
            discoveredDevice.rssi = (discoveredDevice.rssi + rssi) / 2;
        }

        this.onDeviceListUpdated(discoveredDevice);
        Intent intent = new Intent(ACTION_DEVICE_DISCOVERED);
        intent.putExtra(EXTRA_DEVICE_BROADCAST_NAME, device.getName());
        // The broadcast carries this sighting's rssi, not the averaged value.
        intent.putExtra(EXTRA_DEVICE_RSSI, rssi);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Returns every handle with this characteristic's UUID to idle, which also cancels its timeout
     * through setState, so isBusy lets the next operation start.
     */
    protected void onCharacteristicDone(BluetoothGattCharacteristic characteristic) {
        Iterator<CharacteristicHandle> iterator = this.gattTasks.iterator();

        while (iterator.hasNext()) {
            CharacteristicHandle task = iterator.next();
            if (task.getUuid().equals(characteristic.getUuid())) {
                task.setState(0);
            }
        }
    }

    protected void onCharacteristicReadFailed(BluetoothGattCharacteristic characteristic, int status) {
    }

    /**
     * Called for each sighting, whether the device was new, updated or rejected.
     */
    protected void onDeviceListUpdated(BaseDevice.DiscoveredDevice device) {
    }

    /**
     * Receives the service list only after a successful discovery.
     */
    protected void onServicesFound(List<BluetoothGattService> services) {
    }

    /**
     * isByError is false for a disconnect() call and true when the link drops or a failure ends
     * retrying.
     */
    protected void onDisconnected(boolean isByError) {
    }

    /**
     * A staged value (state 1) and a failed write (state 4) both qualify, so a failed write is
     * resent on the next call; the busy check and the start happen together under the object lock.
     */
    protected boolean tryWriteTask(CharacteristicHandle task) {
        synchronized (this) {
            if (!this.isBusy() && task != null && (task.isWritePending() || task.isWriteFailed())) {
                task.writeTask();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Receives the GATT status when a connection fails, retries are used up and status is not 2.
     */
    protected void onConnectionError(int status) {
    }

    /**
     * A failed subscription goes back to state 5, so tryEnableNotification accepts it again.
     */
    protected void markDescriptorFailed(BluetoothGattCharacteristic characteristic) {
        Iterator<CharacteristicHandle> iterator = this.gattTasks.iterator();

        while (iterator.hasNext()) {
            CharacteristicHandle task = iterator.next();
            if (task.getUuid().equals(characteristic.getUuid())) {
                task.setState(5);
            }
        }
    }

    protected void onCharacteristicWriteFailed(BluetoothGattCharacteristic characteristic, int status) {
    }

    /**
     * Refuses while another connection is open or pending; the actual connectGatt runs 100 ms
     * later on the main thread, with autoConnect false for a direct attempt.
     */
    public void connect(BaseDevice.DiscoveredDevice device) {
        if (device != null && device.device != null) {
            if (this.connectingDevice != null) {
                Log.e(TAG, String.format("device:%s is already connected", this.connectingDevice.getAddress()));
                return;
            }

            if (this.context == null || this.gattCallback == null) {
                Log.e(TAG, String.format("device:%s a null object", device.device.getAddress()));
                return;
            }

            Log.i(TAG, String.format("connect device:%s", device.device.getAddress()));
            // The device name becomes the address with its colons removed.
            this.setName(device.device.getAddress().replace(":", ""));
            this.status = 1;
            // RSSI history survives a reconnect to the same address and is reset only for a
            // different device.
            if (this.lastDevice == null || !this.lastDevice.getAddress().equals(device.device.getAddress())) {
                this.rssiIndex = 0;
                this.rssiHistory = new int[this.rssiSampleSize];
            }

            this.lastDevice = device.device;
            this.connectingDevice = device.device;
            // disconnect can still cancel this post before it runs.
            this.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BaseDevice.this.bluetoothGatt = BaseDevice.this.connectingDevice.connectGatt(BaseDevice.this.context, false, BaseDevice.this.gattCallback);
                }
            }, 100L);
        }
    }

    /**
     * Accepts only a task in state 3, the state requestRead and markReadFailed set.
     */
    protected boolean tryReadTask(CharacteristicHandle task) {
        synchronized (this) {
            if (!this.isBusy() && task != null && task.isReadPending()) {
                task.readTask();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * A failed read goes back to state 3, which tryReadTask accepts, so the read is tried again on
     * the next call.
     */
    protected void markReadFailed(BluetoothGattCharacteristic characteristic) {
        Iterator<CharacteristicHandle> iterator = this.gattTasks.iterator();

        while (iterator.hasNext()) {
            CharacteristicHandle task = iterator.next();
            if (task.getUuid().equals(characteristic.getUuid())) {
                task.setState(3);
            }
        }

    }

    /**
     * A synchronized method, so it shares the lock used by tryWriteTask and tryReadTask. Accepts
     * only state 5, which requestNotify and markDescriptorFailed set.
     */
    protected synchronized boolean tryEnableNotification(CharacteristicHandle task) {
        if (!this.isBusy() && task != null && task.isPendingEnable()) {
            task.enableNotification(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Filter point for scan results; here every device is accepted.
     */
    protected boolean shouldAddDevice(BaseDevice.DiscoveredDevice deviceInfo) {
        return true;
    }

    /**
     * A failed write stays in state 4; tryWriteTask resends the value still set on the
     * characteristic.
     */
    protected void markWriteFailed(BluetoothGattCharacteristic characteristic) {
        Iterator<CharacteristicHandle> iterator = this.gattTasks.iterator();

        while (iterator.hasNext()) {
            CharacteristicHandle task = iterator.next();
            if (task.getUuid().equals(characteristic.getUuid())) {
                task.setState(4);
            }
        }

    }

    /**
     * Receives both notified values and successful read results.
     */
    protected void onCharacteristicValue(BluetoothGattCharacteristic characteristic) {
    }

    protected void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
    }

    /**
     * Needs API 18, an adapter and the BLE system feature; both scan methods check this through
     * isBluetoothEnabled.
     */
    public boolean isBleSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && this.bluetoothAdapter != null && this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isScanning() {
        return this.scanning;
    }

    public boolean isBluetoothEnabled() {
        return this.isBleSupported() && this.bluetoothAdapter.isEnabled();
    }

    /**
     * True as soon as one handle is in state 2, the in-flight state; an empty gattTasks is never
     * busy.
     */
    protected boolean isBusy() {
        Iterator<CharacteristicHandle> iterator = this.gattTasks.iterator();

        CharacteristicHandle task;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            task = iterator.next();
        } while (task.getState() != 2);

        return true;
    }

    /**
     * Returns early when Bluetooth is off or no scan is running.
     */
    public void stopLeScan() {
        if (!this.isBluetoothEnabled()) {
            return;
        }

        if (this.scanning) {
            this.scanning = false;
            // The timeout is cancelled so it cannot stop a later scan, and queued drain tasks are
            // dropped with their undecoded results.
            this.handler.removeCallbacks(this.stopScanTask);
            this.handler.removeCallbacks(this.processScanResultsTask);
            this.handler.removeCallbacks(this.processLegacyScanTask);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.getScanner().stopScan(this.scanCallback);
            } else {
                this.bluetoothAdapter.stopLeScan(this.leScanCallback);
            }

            BroadcastHelper.sendBroadcast(this.context, ACTION_STOP_SCAN);
            Log.i(TAG, "stopLeScan");
        }
    }

    /**
     * Reconnects to lastDevice after 100 ms while retryCount is below maxRetries: with maxRetries
     * 2 the first two failures retry and the third is reported.
     */
    public void retryConnect() {
        if (this.maxRetries > 0 && this.retryCount < this.maxRetries) {
            ++this.retryCount;
            this.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // closeGatt cleared connectingDevice on the failure, so it is restored before
                    // connecting.
                    BaseDevice.this.connectingDevice = BaseDevice.this.lastDevice;
                    BaseDevice.this.bluetoothGatt = BaseDevice.this.connectingDevice.connectGatt(BaseDevice.this.context, false, BaseDevice.this.gattCallback);
                    BaseDevice.this.onRetry();
                }
            }, 100L);
        }

    }

    /**
     * Closes the link and reports onDisconnected(false) unless nothing was connected or pending.
     */
    public void disconnect() {
        // Computed before closeGatt clears connectingDevice.
        boolean skipNotify = this.isDisconnected() && this.connectingDevice == null;
        this.status = 0;
        // A connect or retry still waiting to run would otherwise open a link after this.
        this.mainHandler.removeCallbacksAndMessages(null);
        this.closeGatt();
        if (!skipNotify) {
            this.onDisconnected(false);
        }

    }

    /**
     * Nulling bluetoothGatt makes every late callback from the closed link fail the gatt check;
     * clearing connectingDevice lets connect run again, and the handles go with the link.
     */
    protected void closeGatt() {
        if (this.bluetoothGatt != null) {
            this.bluetoothGatt.close();
            this.bluetoothGatt = null;
        }

        this.gattTasks.clear();
        this.connectingDevice = null;
    }

    /**
     * Fetched on first use and cached.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected BluetoothLeScanner getScanner() {
        if (this.bluetoothLeScanner == null) {
            this.bluetoothLeScanner = this.bluetoothAdapter.getBluetoothLeScanner();
        }

        return this.bluetoothLeScanner;
    }

    protected void onScanTimeout() {
    }

    protected void onConnected() {
    }

    protected void onConnecting() {
    }

    protected void onRetry() {
    }

    protected void onDisconnecting() {
    }

    /**
     * Decodes queued results from scanResultIndex to the end, using the platform ScanRecord parser
     * rather than parseAdvertisingData.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void processScanResults() {
        if (this.scanning) {
            while (this.scanResultIndex < this.scanResults.size()) {
                ScanResult result = this.scanResults.get(this.scanResultIndex);
                BaseDevice.ScanRecordData advertisingData = new BaseDevice.ScanRecordData();
                ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord != null) {
                    // Without a scan record the device is still reported, with empty advertising
                    // data.
                    advertisingData.flags = (byte) scanRecord.getAdvertiseFlags();
                    advertisingData.deviceName = scanRecord.getDeviceName();
                    advertisingData.manufacturerData = scanRecord.getManufacturerSpecificData();
                    List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
                    if (serviceUuids != null) {
                        Iterator<ParcelUuid> iterator = serviceUuids.iterator();

                        while (iterator.hasNext()) {
                            ParcelUuid uuid = iterator.next();
                            advertisingData.serviceUuids.add(uuid.getUuid());
                        }
                    }
                }

                this.onDeviceFound(result.getDevice(), result.getRssi(), advertisingData);
                ++this.scanResultIndex;
            }
        }

    }

    /**
     * Same drain for pre-Lollipop results, whose raw bytes go through parseAdvertisingData.
     */
    protected void processLegacyScanResults() {
        if (this.scanning) {
            while (this.scanResultIndex < this.legacyScanResults.size()) {
                this.onDeviceFound(this.legacyScanResults.get(this.scanResultIndex).device, this.legacyScanResults.get(this.scanResultIndex).rssi, this.parseAdvertisingData(this.legacyScanResults.get(this.scanResultIndex).data));
                ++this.scanResultIndex;
            }
        }

    }

    /**
     * Only one of scanCallback and leScanCallback is created and the other stays null, matching
     * the branch startLeScan and stopLeScan take.
     */
    protected void initCallbacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.scanCallback = new ScanCallback() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void onScanResult(int callbackType, ScanResult result) {
                        // A result after stopLeScan means the scanner is still running, so it is
                        // stopped again here.
                        if (!BaseDevice.this.scanning) {
                            Log.e(BaseDevice.TAG, "can not stop scan");
                            BaseDevice.this.handler.removeCallbacks(BaseDevice.this.stopScanTask);
                            BaseDevice.this.getScanner().stopScan(BaseDevice.this.scanCallback);
                        } else {
                            // First-match and match-lost callbacks are ignored.
                            if (callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                                BaseDevice.this.scanResults.add(result);
                                BaseDevice.this.handler.post(BaseDevice.this.processScanResultsTask);
                            }

                        }
                    }
                };
            } else {
                this.leScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                        if (!BaseDevice.this.scanning) {
                            Log.e(BaseDevice.TAG, "can not stop scan");
                            BaseDevice.this.handler.removeCallbacks(BaseDevice.this.stopScanTask);
                            BaseDevice.this.bluetoothAdapter.stopLeScan(BaseDevice.this.leScanCallback);
                        } else {
                            BaseDevice.PendingScan pendingScan = new BaseDevice.PendingScan();
                            pendingScan.device = device;
                            pendingScan.rssi = rssi;
                            pendingScan.data = scanRecord;
                            // The raw bytes are kept as given and parsed later on the handler
                            // thread.
                            BaseDevice.this.legacyScanResults.add(pendingScan);
                            BaseDevice.this.handler.post(BaseDevice.this.processLegacyScanTask);
                        }
                    }
                };
            }

            // Each callback first ignores events from any gatt other than the current
            // bluetoothGatt, such as one already closed.
            this.gattCallback = new BluetoothGattCallback() {
                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (gatt != BaseDevice.this.bluetoothGatt) {
                        Log.w(BaseDevice.TAG, "onServicesDiscovered mBluetoothGatt not match");
                    } else {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            BaseDevice.this.onServicesFound(gatt.getServices());
                        } else {
                            Log.e(BaseDevice.TAG, "onServicesDiscovered error:" + status);
                        }

                    }
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    if (gatt != BaseDevice.this.bluetoothGatt) {
                        Log.w(BaseDevice.TAG, "onReadRemoteRssi mBluetoothGatt not match");
                    } else {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // ring buffer of the last samples, reported as a running average
                            BaseDevice.this.rssiHistory[BaseDevice.this.rssiIndex] = rssi;
                            ++BaseDevice.this.rssiIndex;
                            if (BaseDevice.this.rssiIndex >= BaseDevice.this.rssiSampleSize) {
                                BaseDevice.this.rssiIndex = 0;
                            }

                            int sum = 0;

                            for (int i = 0; i < BaseDevice.this.rssiSampleSize; ++i) {
                                sum += BaseDevice.this.rssiHistory[i];
                            }

                            // All slots count, so until rssiSampleSize readings have arrived the
                            // zero-filled slots pull the average toward 0: a first reading of -60
                            // with four slots gives -15.
                            int average = sum / BaseDevice.this.rssiSampleSize;
                            BaseDevice.this.onRssiChanged(average, rssi);
                        } else {
                            Log.e(BaseDevice.TAG, "onReadRemoteRssi error:" + status);
                        }

                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    if (gatt != BaseDevice.this.bluetoothGatt) {
                        Log.w(BaseDevice.TAG, "onCharacteristicChanged mBluetoothGatt not match");
                    } else {
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            // The handle goes back to state 5 for another subscription attempt.
                            BaseDevice.this.markDescriptorFailed(descriptor.getCharacteristic());
                            Log.e(BaseDevice.TAG, "onDescriptorWrite error:" + status);
                        } else {
                            BaseDevice.this.onCharacteristicDone(descriptor.getCharacteristic());
                        }

                    }
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    if (gatt != BaseDevice.this.bluetoothGatt) {
                        Log.w(BaseDevice.TAG, "onDescriptorRead mBluetoothGatt not match");
                    } else {
                        // Any descriptor read, successful or not, releases the handle.
                        BaseDevice.this.onCharacteristicDone(descriptor.getCharacteristic());
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            Log.e(BaseDevice.TAG, "onDescriptorRead error:" + status);
                        }

                    }
                }

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    if (gatt != BaseDevice.this.bluetoothGatt) {
                        Log.w(BaseDevice.TAG, "onConnectionStateChange mBluetoothGatt not match");
                    } else {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            switch (newState) {
                                case BluetoothProfile.STATE_DISCONNECTED:
                                    // A clean drop also closes the gatt, then retries or reports
                                    // an error disconnect.
                                    BaseDevice.this.closeGatt();
                                    if (BaseDevice.this.maxRetries != 0 && BaseDevice.this.retryCount < BaseDevice.this.maxRetries) {
                                        BaseDevice.this.retryConnect();
                                    } else {
                                        BaseDevice.this.status = 0;
                                        BaseDevice.this.onDisconnected(true);
                                    }
                                    break;
                                case BluetoothProfile.STATE_CONNECTING:
                                    BaseDevice.this.onConnecting();
                                    break;
                                case BluetoothProfile.STATE_CONNECTED:
                                    // A successful link restores the full retry budget.
                                    BaseDevice.this.retryCount = 0;
                                    BaseDevice.this.onConnected();
                                    // Discovery starts after onConnected; results arrive through
                                    // onServicesFound.
                                    gatt.discoverServices();
                                    break;
                                case BluetoothProfile.STATE_DISCONNECTING:
                                    BaseDevice.this.onDisconnecting();
                            }
                        } else {
                            // A failed status is handled the same whatever the new state: close,
                            // then retry while retries remain.
                            BaseDevice.this.closeGatt();
                            if (BaseDevice.this.maxRetries != 0 && BaseDevice.this.retryCount < BaseDevice.this.maxRetries) {
                                BaseDevice.this.retryConnect();
                            } else {
                                // Status 2 is reported as a lost connection; any other status goes
                                // to onConnectionError with the GATT status.
                                if (BaseDevice.this.status == 2) {
                                    BaseDevice.this.status = 0;
                                    BaseDevice.this.onDisconnected(true);
                                } else {
                                    BaseDevice.this.onConnectionError(status);
                                }

                                // Cancels remaining main-thread posts; closeGatt has already run.
                                BaseDevice.this.disconnect();
                            }

                            Log.e(BaseDevice.TAG, "onConnectionStateChange error:" + status);
                        }

                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    if (gatt != BaseDevice.this.bluetoothGatt) {
                        Log.w(BaseDevice.TAG, "onCharacteristicChanged mBluetoothGatt not match");
                    } else {
                        // Notifications leave handle state unchanged.
                        BaseDevice.this.onCharacteristicValue(characteristic);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (gatt != BaseDevice.this.bluetoothGatt) {
                        Log.w(BaseDevice.TAG, "onCharacteristicRead mBluetoothGatt not match");
                    } else {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // Released before delivery, so onCharacteristicValue may queue the
                            // next task. Reads and notifications reach the same handler.
                            BaseDevice.this.onCharacteristicDone(characteristic);
                            BaseDevice.this.onCharacteristicValue(characteristic);
                        } else {
                            // Setting state 3 before the hook lets the hook retry at once through
                            // tryReadTask.
                            BaseDevice.this.markReadFailed(characteristic);
                            Log.e(BaseDevice.TAG, "onCharacteristicRead error:" + status);
                            BaseDevice.this.onCharacteristicReadFailed(characteristic, status);
                        }

                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    Log.i(BaseDevice.TAG, "onCharacteristicWrite");
                    if (gatt != BaseDevice.this.bluetoothGatt) {
                        Log.w(BaseDevice.TAG, "onCharacteristicWrite mBluetoothGatt not match");
                    } else {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // Released before onCharacteristicWritten, as for reads.
                            BaseDevice.this.onCharacteristicDone(characteristic);
                            BaseDevice.this.onCharacteristicWritten(characteristic);
                        } else {
                            // Set to state 4 before the hook, so the hook can resend through
                            // tryWriteTask.
                            BaseDevice.this.markWriteFailed(characteristic);
                            Log.e(BaseDevice.TAG, "onCharacteristicWrite error:" + status);
                            BaseDevice.this.onCharacteristicWriteFailed(characteristic, status);
                        }

                    }
                }
            };
        }

    }

    /**
     * One entry of foundDevices; rssi is the running pairwise average kept by onDeviceFound.
     */
    public static class DiscoveredDevice {
        public BluetoothDevice device;
        public int rssi;
        public BaseDevice.ScanRecordData advertisingData;

        public DiscoveredDevice() {
        }
    }

    /**
     * Decoded advertising fields filled by both scan paths; defaults are an empty name and empty
     * collections.
     */
    public static class ScanRecordData {
        public byte flags;
        public String deviceName = "";
        public SparseArray<byte[]> manufacturerData = new SparseArray<>();
        public ArrayList<UUID> serviceUuids = new ArrayList<>();

        public ScanRecordData() {
        }
    }

    /**
     * A raw pre-Lollipop result held until processLegacyScanResults decodes it.
     */
    class PendingScan {
        BluetoothDevice device;
        int rssi;
        byte[] data;

        PendingScan() {
        }
    }

    /**
     * Wraps one characteristic on one gatt. States: 0 idle, 1 value staged, 2 in flight, 3 read
     * due, 4 write failed, 5 subscription due.
     */
    public class CharacteristicHandle {
        protected BluetoothGatt gatt;
        protected BluetoothGattCharacteristic characteristic;
        /**
         * volatile because resetStateTask writes it on the handler thread and GATT callbacks write
         * it on their own threads, while the try methods read it.
         */
        protected volatile int state = 0;
        /**
         * Timeout fallback posted 2500 ms after an operation starts; if no callback releases the
         * handle first, it returns to idle so isBusy stops blocking other handles.
         */
        Runnable resetStateTask = new Runnable() {
            @Override
            public void run() {
                CharacteristicHandle.this.state = 0;
            }
        };

        public CharacteristicHandle(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            this.gatt = gatt;
            this.characteristic = characteristic;
        }

        public UUID getUuid() {
            return this.characteristic.getUuid();
        }

        /**
         * Each value setter stages its bytes on the characteristic and marks state 1 for
         * tryWriteTask.
         */
        public void setValueByte(byte value) {
            this.state = 1;
            this.characteristic.setValue(new byte[]{value});
        }

        /**
         * Leaving the in-flight state 2, to idle or a failure, cancels the pending timeout so it
         * cannot reset a later operation.
         */
        public void setState(int state) {
            this.state = state;
            if (state != 2) {
                BaseDevice.this.handler.removeCallbacks(this.resetStateTask);
            }

        }

        /**
         * Uses the characteristic's own encoding for formatType at offset.
         */
        public void setValueFormatted(int value, int formatType, int offset) {
            this.state = 1;
            this.characteristic.setValue(value, formatType, offset);
        }

        public void setBooleanValue(boolean value) {
            this.state = 1;
            this.characteristic.setValue(new byte[]{(byte) (value ? 1 : 0)});
        }

        /**
         * Turns on local delivery only; the remote side is enabled by the descriptor write in
         * enableNotification.
         */
        public void setNotification(boolean notification) {
            this.gatt.setCharacteristicNotification(this.characteristic, notification);
        }

        public void setValue(byte[] value) {
            this.state = 1;
            this.characteristic.setValue(value);
        }

        /**
         * Marks a read as due; tryReadTask performs it.
         */
        public void requestRead() {
            this.state = 3;
        }

        /**
         * Only enabling goes out: tryEnableNotification always writes the enable value.
         */
        public void requestNotify(boolean notification) {
            this.state = 5;
        }

        /**
         * Needs the characteristic to have the configuration descriptor, which hasDescriptor
         * tests.
         */
        public void enableNotification(boolean value) {
            this.state = 2;
            BluetoothGattDescriptor config = this.characteristic.getDescriptor(BaseDevice.DESCRIPTOR_CONFIG_UUID);
            config.setValue(value ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The result comes back in onDescriptorWrite, which releases the handle or sets it
            // back to state 5.
            this.gatt.writeDescriptor(config);
            BaseDevice.this.handler.postDelayed(this.resetStateTask, 2500L);
        }

        public boolean isWritePending() {
            return this.state == 1;
        }

        public boolean isIdle() {
            return this.state == 0;
        }

        public boolean isPendingEnable() {
            return this.state == 5;
        }

        public boolean isReadPending() {
            return this.state == 3;
        }

        public boolean isWriteFailed() {
            return this.state == 4;
        }

        public int getState() {
            return this.state;
        }

        public boolean hasDescriptor() {
            return this.characteristic.getDescriptor(BaseDevice.DESCRIPTOR_CONFIG_UUID) != null;
        }

        /**
         * The state is set to in-flight before the read is issued so isBusy blocks other
         * operations; the result arrives in onCharacteristicRead.
         */
        public void readTask() {
            BaseDevice.this.pendingReads = 0;
            this.state = 2;
            this.gatt.readCharacteristic(this.characteristic);
            BaseDevice.this.handler.postDelayed(this.resetStateTask, 2500L);
        }

        /**
         * Sends the value staged on the characteristic; onCharacteristicWrite releases the handle
         * or sets it to state 4.
         */
        public void writeTask() {
            this.state = 2;
            this.gatt.writeCharacteristic(this.characteristic);
            BaseDevice.this.handler.postDelayed(this.resetStateTask, 2500L);
        }
    }
}
