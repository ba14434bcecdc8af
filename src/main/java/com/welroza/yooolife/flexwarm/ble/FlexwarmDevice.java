/*
 * Drives a Bluetooth LE device on top of BaseDevice. Scan results decide which advertised devices
 * to connect to, and onServicesFound wraps the characteristics of one GATT service in
 * CharacteristicHandle objects. A 100 ms timer then runs a fixed setup script, followed by a
 * repeating idle cycle. Incoming values reach onCharacteristicValue, which caches them in fields
 * and republishes most of them as local broadcasts. The public getters, setters and write methods
 * read that cache and push preset temperature, range and massage values back. The preferences
 * file, its editor and the bonded-address set are static, so every instance shares them.
 */
package com.welroza.yooolife.flexwarm.ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.welroza.b.BroadcastHelper;
import com.welroza.b.ByteUtils;
import com.welroza.b.DebugLogger;
import com.welroza.b.StringUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class FlexwarmDevice extends BaseDevice {
    /**
     * Used both as the log tag and as the SharedPreferences file name in getPrefs, so changing it
     * moves every stored setting to a different file.
     */
    protected static final String TAG = "e";

    /**
     * Created lazily under class-level locks and shared by all instances: one preferences file,
     * one editor and one bonded-address set per process.
     */
    protected static volatile SharedPreferences prefs;
    protected static volatile SharedPreferences.Editor prefsEditor;
    protected static volatile Set<String> bondedDevices;

    /**
     * onServicesFound looks up the characteristics below only inside this service; characteristics
     * in any other service are ignored.
     */
    protected final static UUID SERVICE_UUID = UUID.fromString("00004500-0000-1000-8000-00805f9b34fb");
    protected final static UUID TEMP_UUID = UUID.fromString("00004501-0000-1000-8000-00805f9b34fb");
    protected final static UUID PRESET_TEMP_UUID = UUID.fromString("00004502-0000-1000-8000-00805f9b34fb");
    protected final static UUID BATT_UUID = UUID.fromString("00004503-0000-1000-8000-00805f9b34fb");
    protected final static UUID SETTINGS_UUID = UUID.fromString("00004504-0000-1000-8000-00805f9b34fb");
    protected final static UUID FLAGS_UUID = UUID.fromString("00004505-0000-1000-8000-00805f9b34fb");
    protected final static UUID MASSAGE_STRENGTH_UUID = UUID.fromString("00004506-0000-1000-8000-00805f9b34fb");
    protected final static UUID MASSAGE_INTERVAL_UUID = UUID.fromString("00004507-0000-1000-8000-00805f9b34fb");
    protected final static UUID MASSAGE_TIMER_UUID = UUID.fromString("00004508-0000-1000-8000-00805f9b34fb");
    protected final static UUID OUTSIDE_TEMP_UUID = UUID.fromString("00004509-0000-1000-8000-00805f9b34fb");
    protected final static UUID UUID_450E = UUID.fromString("0000450E-0000-1000-8000-00805f9b34fb");
    protected final static UUID UUID_450F = UUID.fromString("0000450F-0000-1000-8000-00805f9b34fb");

    /**
     * Each handle stays null until onServicesFound finds its characteristic, and
     * clearCharacteristics sets all of them back to null.
     */
    protected CharacteristicHandle tempCharacteristic;
    protected CharacteristicHandle presetTempCharacteristic;
    protected CharacteristicHandle settingsCharacteristic;
    protected CharacteristicHandle battCharacteristic;
    protected CharacteristicHandle flagsCharacteristic;
    protected CharacteristicHandle massageStrengthCharacteristic;
    protected CharacteristicHandle massageIntervalCharacteristic;
    protected CharacteristicHandle massageTimerCharacteristic;
    protected CharacteristicHandle outsideTempCharacteristic;
    protected CharacteristicHandle uuid450eCharacteristic;
    protected CharacteristicHandle uuid450fCharacteristic;

    protected String deviceName;
    protected String displayName;
    /**
     * Cached device values refreshed by onCharacteristicValue; the three temperature bounds also
     * get defaults at setup tick 1003.
     */
    protected int currentTemp = 0;
    protected int presetTemp = 0;
    protected int minTemp = 0;
    protected int midTemp = 0;
    protected int maxTemp = 0;
    protected int outsideTemp = 0;
    protected int battery = 0;
    protected int massageStrength = 0;
    protected int massageInterval = 0;
    protected boolean massageOn = false;
    /**
     * True when the device advertised a name starting with "bond-"; it decides whether setup tick
     * 1015 and cycle tick 5 write true to the 450E characteristic.
     */
    protected boolean bonded = false;
    /**
     * Number of timer ticks left during which preset-temperature values from the device are
     * dropped; the timer sets it and counts it down.
     */
    protected int pendingTicks = 0;
    /**
     * 2 once the setup script has reported the device connected, until onDisconnected reads it.
     */
    protected int connState = 0;
    /**
     * Created per accepted service discovery; cancelled and nulled by onDisconnected and
     * onConnectionError.
     */
    protected Timer timer;

    /**
     * Gates the remote RSSI reads at cycle ticks 1, 4 and 7.
     */
    protected boolean readRssi = false;
    /**
     * Set by reconnectDevice and cleared by disconnectDevice; onDisconnected reads it to decide
     * whether to schedule a reconnect.
     */
    protected boolean autoReconnect;
    /**
     * Loaded from preferences in the constructor and updated by saveLastDeviceAddress;
     * reconnectDevice scans only when it is non-empty.
     */
    protected String lastDeviceAddress;

    /**
     * The first caller's Context opens the file; later calls return the cached instance whatever
     * Context they pass.
     */
    synchronized public static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * A single editor serves every caller, so each commit also writes any values other callers
     * have put but not yet committed.
     */
    synchronized public static SharedPreferences.Editor getPrefsEditor(Context context) {
        if (prefsEditor == null) {
            prefsEditor = getPrefs(context).edit();
        }
        return prefsEditor;
    }

    /**
     * Loaded once, as a copy of the stored set. Later additions and removals change this copy,
     * which is then passed back to putStringSet.
     */
    synchronized public static Set<String> getBondedDevices(Context context) {
        // LinkedHashSet keeps a fixed iteration order, which onDeviceListUpdated relies on when it
        // evicts the first address once ten are stored.
        if (bondedDevices == null) {
            bondedDevices = new LinkedHashSet<String>(getPrefs(context).getStringSet("BondedDevicesAddress", new LinkedHashSet<String>()));
            DebugLogger.logStrings(TAG, bondedDevices);
        }
        return bondedDevices;
    }

    /**
     * Restores the last address (default "") and the massage strength and interval (default 0), so
     * setup ticks 1010 and 1011 can resend the stored massage values on every connection.
     */
    public FlexwarmDevice(Context context) {
        super(context);
        this.context = context;
        retryCount = 0;
        autoReconnect = false;
        lastDeviceAddress = getPrefs(this.context).getString("LastDeviceAddress", "");
        massageStrength = getPrefs(this.context).getInt("MassageStrength", 0);
        massageInterval = getPrefs(this.context).getInt("MassageInterval", 0);
    }

    /**
     * Writes a preset of 0 and then drops the link: a background thread waits for the preset
     * handle to go idle and then calls disconnect. If the link is down, the write is skipped but
     * the thread still runs.
     */
    public void connect() {
        setPresetTemp(0);
        writePresetTemp();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls with no sleep; the null check lets clearCharacteristics end the wait as
                // well.
                while (presetTempCharacteristic != null && !presetTempCharacteristic.isIdle()) {
                    //通信が終わるまで待ち続ける
                }
                disconnect();
            }
        }).start();
    }

    public boolean hasOutsideTempChar() {
        return outsideTempCharacteristic != null;
    }

    /**
     * True only when the optional flags and massage characteristics were all found; the required
     * ones are not checked because onServicesFound already disconnects without them.
     */
    public boolean hasAllChars() {
        return flagsCharacteristic != null && massageStrengthCharacteristic != null
                && massageIntervalCharacteristic != null && massageTimerCharacteristic != null;
    }

    public boolean isMassageOn() {
        return massageOn;
    }

    /**
     * Writes 2 when the cached flag says massage is on and 3 otherwise; massageOn itself changes
     * only through setMassageOn or a FLAGS_UUID value from the device.
     */
    public void toggleMassage() {
        if (!isConnected()) return;
        if (flagsCharacteristic != null) {
            flagsCharacteristic.setValueByte((byte)(isMassageOn() ? 2 : 3));
        }
    }

    public int getMassageStrength() {
        return massageStrength;
    }

    /**
     * Sends the cached strength only; call setMassageStrength first to change and store it. The
     * byte cast keeps the low 8 bits, so for example 260 goes out as 4.
     */
    public void writeMassageStrength() {
        if (!isConnected()) return;
        if (massageStrengthCharacteristic != null) {
            massageStrengthCharacteristic.setValueByte((byte)massageStrength);
        }
    }

    public int getMassageInterval() {
        return massageInterval;
    }

    /**
     * Same pattern as writeMassageStrength: it sends the value last given to setMassageInterval,
     * truncated to one byte.
     */
    public void writeMassageInterval() {
        if (!isConnected()) return;
        if (massageIntervalCharacteristic != null) {
            massageIntervalCharacteristic.setValueByte((byte)massageInterval);
        }
    }

    /**
     * Writes the value 1 to the flags characteristic, skipping the write when the link is down or
     * the device lacks that characteristic.
     */
    public void writeFlagOne() {
        if (!isConnected()) return;
        if (flagsCharacteristic != null) {
            flagsCharacteristic.setValueByte((byte)1);
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getCurrentTemp() {
        return currentTemp;
    }

    public int getPresetTemp() {
        return presetTemp;
    }

    public String getPresetTempText() {
        return "" + presetTemp;
    }

    /**
     * Steps the preset through min, mid, max and back to min. With the defaults 37/45/65: 37 to 44
     * becomes 45, 45 to 64 becomes 65, and 65 or anything below 37 becomes 37.
     */
    public void adjustPresetTemp() {
        if (presetTemp >= minTemp && presetTemp < midTemp) {
            presetTemp = midTemp;
        } else if (presetTemp >= minTemp && presetTemp < maxTemp) {
            presetTemp = maxTemp;
        } else {
            presetTemp = minTemp;
        }
    }

    /**
     * Level scale where 37 is level 0; see toTempValue.
     */
    public int getPresetTempLevel() {
        return toTempValue(presetTemp);
    }

    /**
     * Buckets the preset into 1, 2 or 3. The first boundary is the midpoint of min and mid plus
     * one; the second is the midpoint of mid and max, both rounded down. With the defaults, 41
     * gives 1, 42 gives 2, 54 gives 2 and 55 gives 3.
     */
    public int getPresetTempRange() {
        if (presetTemp < (minTemp + (midTemp - minTemp) / 2 + 1)) {
            return 1;
        } else if (presetTemp < (midTemp + (maxTemp - midTemp) / 2)) {
            return 2;
        }
        return 3;
    }

    /**
     * Sends the cached preset as one byte. When tryWriteTask(presetTempCharacteristic) next
     * returns true in the timer chain, pendingTicks mutes incoming preset values for ten ticks.
     */
    public void writePresetTemp() {
        if (!isConnected()) return;
        presetTempCharacteristic.setValueByte((byte) presetTemp);
    }

    public int getMinTemp() {
        return minTemp;
    }

    public int getMinTempLevel() {
        return toTempValue(minTemp);
    }

    public int getMidTemp() {
        return midTemp;
    }

    public int getMidTempLevel() {
        return toTempValue(midTemp);
    }

    public int getMaxTemp() {
        return maxTemp;
    }

    public int getMaxTempLevel() {
        return toTempValue(maxTemp);
    }

    /**
     * Sends the three bounds as one 3-byte value, in the same min, mid, max order that
     * onCharacteristicValue reads back from SETTINGS_UUID.
     */
    public void writeTempRange() {
        if (!isConnected()) return;
        settingsCharacteristic.setValue(new byte[] {
                (byte) minTemp, (byte) midTemp, (byte) maxTemp
        });
    }

    public int getOutsideTemp() {
        return outsideTemp;
    }

    /**
     * Connects only to devices whose advertised name StringUtils.matches against "bond-" or
     * "flexwarm-" followed by deviceName. A "bond-" device is recorded in the bonded set and
     * connected with bonded true. A "flexwarm-" device is connected with bonded false, but only if
     * its address is already in that set.
     */
    @Override
    protected void onDeviceListUpdated(DiscoveredDevice discoveredDevice) {
        Log.i(TAG, String.format("onDeviceDiscovered LocalName:%s MAC:%s", discoveredDevice.advertisingData.deviceName, discoveredDevice.device.getAddress()));

        boolean scanningBondedDevice = false;
        if (StringUtils.matches(discoveredDevice.advertisingData.deviceName, "bond-" + deviceName)) {
            if (!getBondedDevices(context).contains(discoveredDevice.device.getAddress())) {
                // Caps the stored set at ten addresses by removing the first in iteration order;
                // for example, an eleventh new address evicts the earliest entry of the loaded
                // copy.
                if (getBondedDevices(context).size() >= 10) {
                    String bondedAddress = getBondedDevices(context).iterator().next();
                    getBondedDevices(context).remove(bondedAddress);
                }
                getBondedDevices(context).add(discoveredDevice.device.getAddress());
                // Stores the set and commits at once, so the address survives a restart even if no
                // connection completes.
                getPrefsEditor(context).putStringSet("BondedDevicesAddress", getBondedDevices(context));
                getPrefsEditor(context).commit();
            }
            bonded = true;
            scanningBondedDevice = true;
        } else if (StringUtils.matches(discoveredDevice.advertisingData.deviceName, "flexwarm-" + deviceName)) {
            if (getBondedDevices(context).contains(discoveredDevice.device.getAddress())) {
                bonded = false;
                scanningBondedDevice = true;
            }
        }

        if (scanningBondedDevice) {
            connect(discoveredDevice);
        }
    }

    /**
     * Builds a handle for each characteristic found under SERVICE_UUID and queues it in gattTasks.
     * The service is then accepted or rejected: temperature and preset (both with a descriptor),
     * settings, battery, 450E and 450F are required. Flags, massage and outside temperature are
     * optional, and later code checks them for null.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onServicesFound(List<BluetoothGattService> services) {
        for (BluetoothGattService service : services) {
            Log.d(TAG, service.getUuid().toString());
            // Every service UUID is logged, but only the matching service fills the handles. A
            // second matching service would replace the handles from the first.
            if (service.getUuid().equals(SERVICE_UUID)) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(TEMP_UUID);
                if (characteristic != null) {
                    tempCharacteristic = new CharacteristicHandle(bluetoothGatt, characteristic);
                    gattTasks.add(tempCharacteristic);
                }
                characteristic = service.getCharacteristic(PRESET_TEMP_UUID);
                if (characteristic != null) {
                    presetTempCharacteristic = new CharacteristicHandle(bluetoothGatt, characteristic);
                    gattTasks.add(presetTempCharacteristic);
                }
                characteristic = service.getCharacteristic(SETTINGS_UUID);
                if (characteristic != null) {
                    settingsCharacteristic = new CharacteristicHandle(bluetoothGatt, characteristic);
                    gattTasks.add(settingsCharacteristic);
                }
                characteristic = service.getCharacteristic(BATT_UUID);
                if (characteristic != null) {
                    battCharacteristic = new CharacteristicHandle(bluetoothGatt, characteristic);
                    gattTasks.add(battCharacteristic);
                }
                characteristic = service.getCharacteristic(MASSAGE_STRENGTH_UUID);
                if (characteristic != null) {
                    massageStrengthCharacteristic = new CharacteristicHandle(bluetoothGatt, characteristic);
                    gattTasks.add(massageStrengthCharacteristic);
                }
                characteristic = service.getCharacteristic(MASSAGE_INTERVAL_UUID);
                if (characteristic != null) {
                    massageIntervalCharacteristic = new CharacteristicHandle(bluetoothGatt, characteristic);
                    gattTasks.add(massageIntervalCharacteristic);
                }
                characteristic = service.getCharacteristic(MASSAGE_TIMER_UUID);
                if (characteristic != null) {
                    massageTimerCharacteristic = new CharacteristicHandle(bluetoothGatt, characteristic);
                    gattTasks.add(massageTimerCharacteristic);
                }
                characteristic = service.getCharacteristic(OUTSIDE_TEMP_UUID);
                if (characteristic != null) {
                    outsideTempCharacteristic = new CharacteristicHandle(bluetoothGatt, characteristic);
                    gattTasks.add(outsideTempCharacteristic);
                }
                characteristic = service.getCharacteristic(FLAGS_UUID);
                if (characteristic != null) {
                    flagsCharacteristic = new CharacteristicHandle(bluetoothGatt, characteristic);
                    gattTasks.add(flagsCharacteristic);
                }
                characteristic = service.getCharacteristic(UUID_450E);
                if (characteristic != null) {
                    uuid450eCharacteristic = new CharacteristicHandle(bluetoothGatt, characteristic);
                    gattTasks.add(uuid450eCharacteristic);
                }
                characteristic = service.getCharacteristic(UUID_450F);
                if (characteristic != null) {
                    uuid450fCharacteristic = new CharacteristicHandle(bluetoothGatt, characteristic);
                    gattTasks.add(uuid450fCharacteristic);
                }
            }
        }
        // A missing required handle ends the link and broadcasts -3; no timer is started, so
        // neither the setup script nor the idle cycle runs.
        if (tempCharacteristic == null || !tempCharacteristic.hasDescriptor() ||
                presetTempCharacteristic == null || !presetTempCharacteristic.hasDescriptor() ||
                settingsCharacteristic == null ||
                battCharacteristic == null ||
                uuid450eCharacteristic == null || uuid450fCharacteristic == null) {
            disconnect();
            broadcastConnNotify(-3);
        } else {
            // A fresh timer per successful discovery, 100 ms period, no initial delay.
            // onDisconnected and onConnectionError cancel it.
            timer = new Timer();
            // TimerTask runs on the Timer's own background thread, not on the thread that
            // delivered onServicesFound.
            timer.scheduleAtFixedRate(new TimerTask() {
                // Per-connection counter; each new timer starts here, so every connection replays
                // setup steps 1001 to 1016.
                private int ticks = 1000;

                @Override
                public void run() {
                    // Priority chain: the first call that returns true ends the chain for that
                    // tick. Queued writes come first, then notification enables, then reads; the
                    // tick counter advances only on ticks where all of them return false. When the
                    // preset write is taken, pendingTicks is set to 10.
                    if (isBusy()) {
                        // wait transaction finished.
                    } else if (tryWriteTask(uuid450fCharacteristic)) {
                        // busy
                    } else if (tryWriteTask(flagsCharacteristic)) {
                        // busy
                    } else if (tryWriteTask(massageStrengthCharacteristic)) {
                        // busy
                    } else if (tryWriteTask(massageIntervalCharacteristic)) {
                        // busy
                    } else if (tryWriteTask(massageTimerCharacteristic)) {
                        // busy
                    } else if (tryWriteTask(uuid450eCharacteristic)) {
                        // busy
                    } else if (tryWriteTask(presetTempCharacteristic)) {
                        // preset temp notifications are ignored until this runs out
                        pendingTicks = 10;
                    } else if (tryWriteTask(settingsCharacteristic)) {
                        // busy
                    } else if (tryEnableNotification(tempCharacteristic)) {
                        // subscribed
                    } else if (tryEnableNotification(presetTempCharacteristic)) {
                        // subscribed
                    } else if (tryEnableNotification(battCharacteristic)) {
                        // subscribed
                    } else if (tryEnableNotification(flagsCharacteristic)) {
                        // subscribed
                    } else if (tryEnableNotification(outsideTempCharacteristic)) {
                        // subscribed
                    } else if (tryReadTask(tempCharacteristic)) {
                        // read
                    } else if (tryReadTask(presetTempCharacteristic)) {
                        // read
                    } else if (tryReadTask(settingsCharacteristic)) {
                        // read
                    } else if (tryReadTask(battCharacteristic)) {
                        // read
                    } else if (tryReadTask(flagsCharacteristic)) {
                        // read
                    } else if (tryReadTask(massageTimerCharacteristic)) {
                        // read
                    } else if (tryReadTask(outsideTempCharacteristic)) {
                        // read
                    } else if (++ticks == 1 || ticks == 7) {
                        // Reached only when every try call returned false, because the increment
                        // sits inside this condition, so ticks counts idle ticks only. In the
                        // repeating cycle this fires on ticks 1 and 7, and case 4 adds a third
                        // read.
                        if (readRssi) {
                            bluetoothGatt.readRemoteRssi();
                        }
                    } else if (ticks == 10 || ticks == 1020) {
                        // Tick 1020 ends the setup script (1017 to 1019 do nothing), and tick 10
                        // ends each later cycle. Both restart at 0, so with nothing busy the idle
                        // ticks run 1 (RSSI), 4 (RSSI), 5 (bonded write), 7 (RSSI) and 10 (reset):
                        // a one-second cycle.
                        ticks = 0;
                    } else {
                        // Setup steps run in ascending tick order, one per idle tick: 1001 reads
                        // the temperature first and 1016 finishes. The order of the cases in the
                        // switch has no effect.
                        switch (ticks) {
                            case 1003:
                                // Defaults for the range and level logic until a SETTINGS_UUID
                                // value replaces them in onCharacteristicValue. With these,
                                // getPresetTempRange splits at 42 and 55.
                                minTemp = 37;
                                midTemp = 45;
                                maxTemp = 65;
                                // Issued after the defaults are set, so the reply handled in
                                // onCharacteristicValue overwrites them.
                                settingsCharacteristic.requestRead();
                                break;
                            case 1016:
                                // Repeats the subscriptions requested at ticks 1006 to 1009 and
                                // 1014 on the same handles, guarding the optional ones by null and
                                // descriptor checks.
                                tempCharacteristic.setNotification(true);
                                presetTempCharacteristic.setNotification(true);
                                battCharacteristic.setNotification(true);
                                if (outsideTempCharacteristic != null && outsideTempCharacteristic.hasDescriptor()) {
                                    outsideTempCharacteristic.setNotification(true);
                                }
                                if (flagsCharacteristic != null && flagsCharacteristic.hasDescriptor()) {
                                    flagsCharacteristic.setNotification(true);
                                }
                                // The only place the address is saved, so reconnectDevice has
                                // something to scan for only after a setup script has reached its
                                // last step.
                                saveLastDeviceAddress(connectingDevice.getAddress());
                                // Sets the base class status field to 2 at the same step that
                                // reports the connection.
                                status = 2;
                                // connState stays 2 until onDisconnected resets it. A later setup
                                // run, for example after onConnectionError, which leaves it
                                // untouched, therefore does not broadcast 1 again.
                                if (connState != 2) {
                                    connState = 2;
                                    broadcastConnNotify(1);
                                }
                                break;
                            case 1015:
                                if (bonded) {
                                    // Done once during setup when bonded; cycle tick 5 repeats the
                                    // same write every second while the link lasts.
                                    uuid450eCharacteristic.setBooleanValue(true);
                                }
                                break;
                            case 1014:
                                if (outsideTempCharacteristic != null) {
                                    outsideTempCharacteristic.requestNotify(true);
                                }
                                break;
                            case 1013:
                                if (outsideTempCharacteristic != null) {
                                    outsideTempCharacteristic.requestRead();
                                }
                                break;
                            case 1012:
                                if (massageTimerCharacteristic != null) {
                                    massageTimerCharacteristic.requestRead();
                                }
                                break;
                            case 1011:
                                if (massageIntervalCharacteristic != null) {
                                    // Resends the interval and strength restored from preferences,
                                    // so the device gets the stored massage settings on each
                                    // connection.
                                    massageIntervalCharacteristic.setValueByte((byte)massageInterval);
                                }
                                break;
                            case 1010:
                                if (massageStrengthCharacteristic != null) {
                                    massageStrengthCharacteristic.setValueByte((byte)massageStrength);
                                }
                                break;
                            case 1009:
                                if (flagsCharacteristic != null && flagsCharacteristic.hasDescriptor()) {
                                    flagsCharacteristic.requestNotify(true);
                                }
                                break;
                            case 1008:
                                battCharacteristic.requestNotify(true);
                                break;
                            case 1007:
                                presetTempCharacteristic.requestNotify(true);
                                break;
                            case 1006:
                                tempCharacteristic.requestNotify(true);
                                break;
                            case 1005:
                                if (flagsCharacteristic != null) {
                                    flagsCharacteristic.requestRead();
                                }
                                break;
                            case 1004:
                                battCharacteristic.requestRead();
                                break;
                            case 1002:
                                // Clears the cached preset so the value read back is not dropped
                                // by the equality check in onCharacteristicValue, unless the
                                // device reports 0.
                                presetTemp = 0;
                                presetTempCharacteristic.requestRead();
                                break;
                            case 1001:
                                tempCharacteristic.requestRead();
                                break;
                            case 4:
                                if (readRssi) {
                                    bluetoothGatt.readRemoteRssi();
                                }
                                break;
                            case 5:
                                // Repeats the setup write from tick 1015 once per cycle.
                                if (bonded) {
                                    uuid450eCharacteristic.setBooleanValue(true);
                                }
                                break;
                        }
                    }

                    // Counts down once per tick, busy ticks included, starting on the tick that
                    // set it. A value of 10 therefore reaches 0 nine ticks later, about 0.9 to 1
                    // second. Any negative value is clamped to 0.
                    if (pendingTicks > 0) {
                        pendingTicks--;
                    } else if (pendingTicks < 0) {
                        pendingTicks = 0;
                    }
                }
            }, 0, 100);
        }
     }

    /**
     * Stops the timer before anything else so no more setup or cycle steps run. connState tells
     * the two cases apart: 0 means setup never reached tick 1016, and the code broadcasts 0.
     * Otherwise it resets connState, broadcasts -5 and, when autoReconnect is set, schedules
     * reconnectDevice. The isByError argument is not read.
     */
    @Override
    protected void onDisconnected(boolean isByError) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (connState == 0) {
            broadcastConnNotify(0);
        } else {
            connState = 0;
            broadcastConnNotify(-5);
            if (autoReconnect) {
                // Waits one second on the base class handler before scanning again.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reconnectDevice();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Besides emptying the handles, this ends the wait loops in connect, startPowerOn and
     * startPowerOff, and makes hasAllChars and hasOutsideTempChar return false.
     */
    protected void clearCharacteristics() {
        tempCharacteristic = null;
        presetTempCharacteristic = null;
        settingsCharacteristic = null;
        battCharacteristic = null;
        flagsCharacteristic = null;
        massageStrengthCharacteristic = null;
        massageIntervalCharacteristic = null;
        massageTimerCharacteristic = null;
        outsideTempCharacteristic = null;
        uuid450eCharacteristic = null;
        uuid450fCharacteristic = null;
    }

    /**
     * Clears the handles and turns off automatic reconnects, so a following onDisconnected
     * broadcasts but does not schedule reconnectDevice; then it calls startLeScan(0).
     */
    public void disconnectDevice() {
        clearCharacteristics();
        autoReconnect = false;
        startLeScan(0);
    }

    /**
     * Enables automatic reconnects in any case, but scans only when a last address was saved at
     * setup tick 1016.
     */
    public void reconnectDevice() {
        autoReconnect = true;
        if (!TextUtils.isEmpty(lastDeviceAddress)) {
            startLeScan(0);
        }
    }

    /**
     * The status argument is not used; every call stops the timer and broadcasts -2.
     */
    @Override
    protected void onConnectionError(int status) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }


        // connState is left as it is, so a later onDisconnected still treats a completed setup as
        // a lost connection.
        broadcastConnNotify(-2);
    }

    /**
     * Both arguments are ignored; every failed write sends the same broadcast action through
     * BroadcastHelper.
     */
    @Override
    protected void onCharacteristicWriteFailed(BluetoothGattCharacteristic characteristic, int status) {
        BroadcastHelper.sendBroadcast(context, "com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_SEND_DATA_FAILED");
    }

    /**
     * commit writes synchronously on the calling thread, which here is the timer thread at setup
     * tick 1016.
     */
    protected void saveLastDeviceAddress(String address) {
        this.lastDeviceAddress = address;
        getPrefsEditor(context).putString("LastDeviceAddress", address);
        getPrefsEditor(context).commit();
    }

    /**
     * Changes only the cache; a FLAGS_UUID value received later overwrites it.
     */
    public void setMassageOn(boolean massageOn) {
        this.massageOn = massageOn;
    }

    /**
     * Stores the value immediately but sends nothing; writeMassageStrength or setup tick 1010
     * sends it.
     */
    public void setMassageStrength(int massageStrength) {
        this.massageStrength = massageStrength;
        getPrefsEditor(context).putInt("MassageStrength", massageStrength);
        getPrefsEditor(context).commit();
    }

    /**
     * Same as setMassageStrength; writeMassageInterval or setup tick 1011 sends it.
     */
    public void setMassageInterval(int massageInterval) {
        this.massageInterval = massageInterval;
        getPrefsEditor(context).putInt("MassageInterval", massageInterval);
        getPrefsEditor(context).commit();
    }

    /**
     * The parameter shadows the timer field, which is not touched. The value goes out as a 32-bit
     * unsigned integer at offset 0, the format onCharacteristicValue reads back; nothing is cached
     * or stored.
     */
    public void writeMassageTimer(int timer) {
        if (!isConnected()) return;
        if (massageTimerCharacteristic != null) {
            massageTimerCharacteristic.setValueFormatted(timer, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        }
    }

    /**
     * Dispatches on the characteristic UUID. Temperature, preset, outside temperature and battery
     * update a field and share the broadcast at the end. Settings and flags update fields
     * silently. The massage timer broadcasts without caching. Every other characteristic,
     * including 450E and 450F, is ignored.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        int value;
        Intent intent;
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(TEMP_UUID)) {
            currentTemp = ByteUtils.toSigned(characteristic.getValue()[0]);
            intent = new Intent("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_TEMP_CHANGED");
            intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME", label);
            intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_TEMP", currentTemp);
        } else if (uuid.equals(PRESET_TEMP_UUID)) {
            value = ByteUtils.toSigned(characteristic.getValue()[0]);
            // Drops unchanged values and anything arriving while pendingTicks is running. For
            // example, with presetTemp 45, a reply of 45 is never rebroadcast, and a different
            // value arriving right after a preset write is discarded.
            if (value == presetTemp) return;
            if (pendingTicks != 0) return;
            presetTemp = value;
            intent = new Intent("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_PRESET_TEMP_CHANGED");
            intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME", label);
            intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_PRESET_TEMP", presetTemp);
        } else if (uuid.equals(SETTINGS_UUID)) {
            // Expects at least three bytes. No broadcast is sent; the new bounds show only through
            // the getters and the range and adjust logic.
            minTemp = ByteUtils.toSigned(characteristic.getValue()[0]);
            midTemp = ByteUtils.toSigned(characteristic.getValue()[1]);
            maxTemp = ByteUtils.toSigned(characteristic.getValue()[2]);
            return;
        } else if (uuid.equals(OUTSIDE_TEMP_UUID)) {
            outsideTemp = ByteUtils.toUnsigned(characteristic.getValue()[0]);
            intent = new Intent("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_OUTSIDE_TEMP_CHANGED");
            intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME", label);
            intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_OUTSIDE_TEMP", outsideTemp);
        } else if (uuid.equals(MASSAGE_TIMER_UUID)) {
            // Android reads FORMAT_UINT32 little-endian from offset 0.
            value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
            intent = new Intent("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_MASSAGE_TIMER_CHANGED");
            intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME", label);
            intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_MASSAGE_TIMER", value);
            // Sent here and returned, since the shared send at the end serves only the branches
            // that fall through.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return;
        } else if (uuid.equals(BATT_UUID)) {
            battery = ByteUtils.toUnsigned(characteristic.getValue()[0]);
            intent = new Intent("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_BATT_CHANGED");
            intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME", label);
            intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_BATT", battery);
        } else if (uuid.equals(FLAGS_UUID)) {
            // Only bit 1 matters: a byte of 3 or 2 sets massageOn to true, while 1 or 0 sets it to
            // false.
            massageOn = (characteristic.getValue()[0] & 2) != 0;
            return;
        } else {
            return;
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void setPresetTemp(int presetTemp) {
        this.presetTemp = presetTemp;
    }

    public void setPresetTempLevel(int presetTempLevel) {
        this.presetTemp = fromTempLevel(presetTempLevel);
    }

    public void setMinTemp(int minTemp) {
        this.minTemp = minTemp;
    }

    public void setMidTemp(int midTemp) {
        this.midTemp = midTemp;
    }

    public void setMaxTemp(int maxTemp) {
        this.maxTemp = maxTemp;
    }

    /**
     * Converts to a level with 37 as level 0, so 45 gives 8. Anything below 37 also gives 0, so
     * fromTempLevel cannot recover it.
     */
    protected int toTempValue(int temp) {
        return temp >= 37 ? temp - 37 : 0;
    }

    /**
     * Inverse of toTempValue for levels of 0 and above: level 8 gives 45.
     */
    protected int fromTempLevel(int level) {
        return level + 37;
    }

    /**
     * Codes this class sends: 1 when setup finishes, 0 when disconnected before setup finished, -5
     * when disconnected after it, -2 on a connection error and -3 when required characteristics
     * are missing.
     */
    protected void broadcastConnNotify(int notify) {
        Intent intent = new Intent("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_CONN_NOTIFY");
        intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME", label);
        intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_CONN_NOTIFY", notify);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Writes true to 450F and then, as in connect, a background thread waits for that handle to go
     * idle before calling disconnect.
     */
    public void startPowerOn() {
        if (!isConnected()) return;
        uuid450fCharacteristic.setBooleanValue(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (uuid450fCharacteristic != null && !uuid450fCharacteristic.isIdle()) {
                    //通信が終わるまで待ち続ける
                }
                disconnect();
            }
        }).start();
    }

    /**
     * Same as startPowerOn but writes false.
     */
    public void startPowerOff() {
        if (!isConnected()) return;
        uuid450fCharacteristic.setBooleanValue(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (uuid450fCharacteristic != null && !uuid450fCharacteristic.isIdle()) {
                    //通信が終わるまで待ち続ける
                }
                disconnect();
            }
        }).start();
    }

    /**
     * Only when connected does it remove the current address from the bonded set, store the set
     * and disconnect; the set is logged in every case. A forgotten device has to be seen under its
     * "bond-" name again before onDeviceListUpdated connects to it.
     */
    public void forgetDevice() {
        if (isConnected()) {
            getBondedDevices(context).remove(connectingDevice.getAddress());
            getPrefsEditor(context).putStringSet("BondedDevicesAddress", getBondedDevices(context));
            getPrefsEditor(context).commit();
            disconnect();
        }
        DebugLogger.logStrings(TAG, getBondedDevices(context));
    }
}
