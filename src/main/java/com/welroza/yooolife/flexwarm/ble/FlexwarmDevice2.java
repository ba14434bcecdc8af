/*
 * Runs one model family of Bluetooth LE heating devices. Scan results are matched against name
 * profiles and connected, and the characteristic handles are built once services are found. A 100
 * ms timer then sends pending writes, notification enables and reads one at a time, and afterwards
 * steps through a setup sequence followed by a repeating short cycle. Incoming values are parsed
 * into fields and sent out as local broadcasts. The low 12 bits of model choose the payload layout
 * for presets and temperature ranges, both when writing and when parsing. The timer and the parser
 * share model, bonded and pendingTicks.
 */
package com.welroza.yooolife.flexwarm.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welroza.b.ByteUtils;
import com.welroza.b.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Extends FlexwarmDevice with area, switch, shut-time and massage characteristics, multi-zone
 * presets and level limits. Every setter stores its field first and writes to the device only
 * while connected.
 */
public class FlexwarmDevice2 extends FlexwarmDevice{

	/**
	 * Characteristics that onServicesFound looks up inside the SERVICE_UUID service, next to the
	 * ones inherited from the base class.
	 */
	protected static final UUID AREA_UUID = UUID.fromString("0000450A-0000-1000-8000-00805f9b34fb");
	protected static final UUID SWITCH_UUID = UUID.fromString("00004505-0000-1000-8000-00805f9b34fb");
	protected static final UUID SHUTTIME_UUID = UUID.fromString("00004506-0000-1000-8000-00805f9b34fb");
	protected static final UUID MASSAGE_UUID = UUID.fromString("00004507-0000-1000-8000-00805f9b34fb");

	/**
	 * Null until onServicesFound finds the matching characteristic, and null again after
	 * clearCharacteristics. The timer null-checks these four handles before enabling notifications
	 * or reading them.
	 */
	protected BaseDevice.CharacteristicHandle areaChar;
	protected BaseDevice.CharacteristicHandle switchChar;
    protected BaseDevice.CharacteristicHandle shutTimeChar;
	protected BaseDevice.CharacteristicHandle massageChar;

    /**
     * Name profiles tried in order by onDeviceListUpdated. The new-device list is scanned first
     * and remembers the address; the known-device list connects only to addresses already
     * remembered.
     */
    protected ArrayList<ProfileEntry> knownDeviceProfiles = new ArrayList<>();
    protected ArrayList<ProfileEntry> newDeviceProfiles = new ArrayList<>();

	/**
	 * Model code taken from the matched profile, 0 until a match and again after disconnectDevice.
	 * Payload selection uses only its low 12 bits, through maskModel(0xfff) or model & 0xfff.
	 */
	protected int model = 0;
	/**
	 * Second-zone preset and the three level limits sent as bytes 3 to 5 of the settings payload.
	 * Step 1003 resets the limits to 50, 75 and 100 before reading settings, except on models 1
	 * and 1024.
	 */
	protected int secondPresetTemp = 0;
	protected int levelOneLimit = 0;
	protected int levelTwoLimit = 0;
	protected int levelThreeLimit = 0;

	protected int thirdPresetTemp = 0;
	protected int thirdLevelOneLimit = 0;
	protected int thirdLevelTwoLimit = 0;
	protected int thirdLevelThreeLimit = 0;
	/**
	 * Per-zone current temperatures, taken from bytes 1 and 2 of a temperature value only on the
	 * models listed in onCharacteristicValue.
	 */
	protected int secondTemp = 0;
	protected int thirdTemp = 0;
	protected int area = 0;
	/**
	 * switchState and switchSecondByte are always written together as a two-byte payload, so each
	 * setter resends the other byte's last known value.
	 */
	protected int switchState = 0;
	protected int switchSecondByte = 0;
	protected int shutTime = 0;
	protected int massage = 0;
	/**
	 * Last value read from or written to the 450F handle.
	 */
	protected int powerOff = 0;

	public FlexwarmDevice2(Context context) {
		super(context);
	}

	/**
	 * Pairs a name pattern, matched with StringUtils.matches against the advertised name, with the
	 * model code to use after a match.
	 */
	public class ProfileEntry {
		public String deviceName;
		public int model;
		public ProfileEntry(String deviceName, int model) {
			this.deviceName = deviceName;
			this.model = model;
		}
	}


    /**
     * The int is cast to a byte, so only the low 8 bits go out; 300, for example, is sent as 44.
     * While disconnected only the field changes and nothing is queued.
     */
    public void setShutTime(int shutTime) {
        this.shutTime = shutTime;
        if (isConnected()) {
            shutTimeChar.setValueByte((byte)this.shutTime);
        }
    }

    /**
     * Sends the value to the 450F handle. The timer writes that handle first among pending writes,
     * and its notifications update powerOff in onCharacteristicValue.
     */
    public void setPowerOff(int powerOff) {
        this.powerOff = powerOff;
        if (isConnected()) {
            uuid450fCharacteristic.setValueByte((byte)this.powerOff);//450F
        }
    }

	/**
	 * Same store-then-write pattern as setShutTime, with the same 8-bit truncation.
	 */
	public void setMassage(int massage) {
	    this.massage = massage;
	    if (isConnected()) {
			massageChar.setValueByte((byte)this.massage);
		}
	}

	/**
	 * Only the massage handle is checked. The other required handles are checked in
	 * onServicesFound, which disconnects when they are missing.
	 */
	@Override
    public boolean hasAllChars() {
		boolean result = massageChar != null;
        return result;
	}

	/**
	 * Does nothing while disconnected. The fields keep the new values, and the next call after
	 * reconnecting sends them.
	 */
	@Override
	public void writePresetTemp() {
		if (isConnected()) {
			// Models 1 and 1024 take only the first preset and 2048 the first two. The default sends
			// three bytes (preset, second zone, third zone) in the order onCharacteristicValue
			// parses them.
			switch (maskModel(0xfff)) {
				case 1:
				case 1024:
                    presetTempCharacteristic.setValueByte(
							(byte)presetTemp);
					break;
				case 2048:
					presetTempCharacteristic.setValue(new byte[]{
							(byte)presetTemp,
							(byte)secondPresetTemp});
					break;
				default:
                    presetTempCharacteristic.setValue(new byte[]{
							(byte)presetTemp,
							(byte)secondPresetTemp,
							(byte)thirdPresetTemp});
			}
		}
	}

	/**
	 * Called by every range and limit setter. All three zones' limits go out in one payload, so
	 * changing one limit resends the rest.
	 */
	@Override
	public void writeTempRange() {
		if (isConnected()) {
			// Payload length depends on the model: 3 bytes for 1 and 1024, 6 for 2048, and 9
			// otherwise. The 9-byte form also applies to model 0 after a disconnect.
			// onCharacteristicValue parses the settings value in the same byte order.
			switch (maskModel(0xfff)) {
				case 1:
				case 1024:
					settingsCharacteristic.setValue(new byte[]{
							(byte)minTemp,
							(byte)midTemp,
							(byte)maxTemp});
					break;
				case 2048:
					settingsCharacteristic.setValue(new byte[]{
							(byte)minTemp,
							(byte)midTemp,
							(byte)maxTemp,
							(byte)levelOneLimit,
							(byte)levelTwoLimit,
							(byte)levelThreeLimit});
					break;
				default:
					settingsCharacteristic.setValue(new byte[]{
							(byte)minTemp,
							(byte)midTemp,
							(byte)maxTemp,
							(byte)levelOneLimit,
							(byte)levelTwoLimit,
							(byte)levelThreeLimit,
							(byte)thirdLevelOneLimit,
							(byte)thirdLevelTwoLimit,
							(byte)thirdLevelThreeLimit});
					break;
			}
		}
	}

	/**
	 * Tries new-device profiles first and then known-device ones, and stops at the first profile
	 * that leads to a connect. A scan result that matches neither list is ignored.
	 */
	@Override
	protected void onDeviceListUpdated(BaseDevice.DiscoveredDevice scanResultEvent) {
		BluetoothDevice bluetoothDevice = scanResultEvent.device;
        String deviceName = scanResultEvent.advertisingData.deviceName;

		for ( ProfileEntry profile : newDeviceProfiles )
		{
			if (StringUtils.matches(deviceName, profile.deviceName)){

				// New matches are added to the remembered address set, which is written to
				// preferences under BondedDevicesAddress and committed at once.
				if (!getBondedDevices(context).contains(bluetoothDevice.getAddress())) {
					// Keep at most 10 remembered addresses
					if(getBondedDevices(context).size() >= 10){
						// When the set already holds 10 addresses, the first one its iterator
						// returns is removed before the new address is added, so the size stays at
						// 10.
						String address = getBondedDevices(context).iterator().next();
						getBondedDevices(context).remove(address);
					}
					getBondedDevices(context).add(bluetoothDevice.getAddress());
					getPrefsEditor(context).putStringSet("BondedDevicesAddress", getBondedDevices(context));
					getPrefsEditor(context).commit();
				}

				// bonded makes the timer write true to 450E at setup step 1021, and again at
				// step 5 of every later cycle.
				bonded = true;
				connect(scanResultEvent);

                // Here model is assigned after connect, while the known-device path assigns it
                // before connect.
                model = profile.model;

				return;
			}
		}


		// Known-device profiles connect only to addresses remembered earlier. bonded stays
		// false, so 450E is not written.
		for (ProfileEntry profile : knownDeviceProfiles) {
			if (StringUtils.matches(deviceName, profile.deviceName)) {
				// A name match alone is not enough here: the address must already be in the
				// remembered set, or the loop goes on to the next profile.
				if (getBondedDevices(context).contains(bluetoothDevice.getAddress())){
					model = profile.model;
					bonded = false;
					connect(scanResultEvent);
					return;
				}
			}
		}
	}

	/**
	 * Builds handles for each characteristic that is present and queues them in gattTasks. It then
	 * either rejects the device or starts the polling timer that drives setup and keeps the
	 * connection updated.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onServicesFound(List<BluetoothGattService> services) {
		// Get all characteristics
		for (BluetoothGattService service : services) {
			Log.d(TAG, service.getUuid().toString());

			// Only the one service matching SERVICE_UUID is searched. Characteristics in other
			// services are logged by UUID and otherwise ignored.
			if (service.getUuid().equals(SERVICE_UUID)) {
				BluetoothGattCharacteristic bluetoothGattCharacteristic = service.getCharacteristic(TEMP_UUID);
				if (bluetoothGattCharacteristic != null) {
					tempCharacteristic = new BaseDevice.CharacteristicHandle(bluetoothGatt, bluetoothGattCharacteristic);
					gattTasks.add(tempCharacteristic);
				}

				bluetoothGattCharacteristic = service.getCharacteristic(PRESET_TEMP_UUID);
				if (bluetoothGattCharacteristic != null) {
					presetTempCharacteristic = new BaseDevice.CharacteristicHandle(bluetoothGatt, bluetoothGattCharacteristic);
					gattTasks.add(presetTempCharacteristic);
				}

				bluetoothGattCharacteristic = service.getCharacteristic(SETTINGS_UUID);
				if (bluetoothGattCharacteristic != null) {
					settingsCharacteristic = new BaseDevice.CharacteristicHandle(bluetoothGatt, bluetoothGattCharacteristic);
					gattTasks.add(settingsCharacteristic);
				}

				bluetoothGattCharacteristic = service.getCharacteristic(BATT_UUID);
				if (bluetoothGattCharacteristic != null) {
					battCharacteristic = new BaseDevice.CharacteristicHandle(bluetoothGatt, bluetoothGattCharacteristic);
					gattTasks.add(battCharacteristic);
				}

				bluetoothGattCharacteristic = service.getCharacteristic(MASSAGE_STRENGTH_UUID);
				if (bluetoothGattCharacteristic != null) {
					massageStrengthCharacteristic = new BaseDevice.CharacteristicHandle(bluetoothGatt, bluetoothGattCharacteristic);
					gattTasks.add(massageStrengthCharacteristic);
				}

				bluetoothGattCharacteristic = service.getCharacteristic(MASSAGE_INTERVAL_UUID);
				if (bluetoothGattCharacteristic != null) {
					massageIntervalCharacteristic = new BaseDevice.CharacteristicHandle(bluetoothGatt, bluetoothGattCharacteristic);
					gattTasks.add(massageIntervalCharacteristic);
				}

				bluetoothGattCharacteristic = service.getCharacteristic(MASSAGE_TIMER_UUID);
				if (bluetoothGattCharacteristic != null) {
					massageTimerCharacteristic = new BaseDevice.CharacteristicHandle(bluetoothGatt, bluetoothGattCharacteristic);
					gattTasks.add(massageTimerCharacteristic);
				}

				bluetoothGattCharacteristic = service.getCharacteristic(OUTSIDE_TEMP_UUID);
				if (bluetoothGattCharacteristic != null) {
					outsideTempCharacteristic = new BaseDevice.CharacteristicHandle(bluetoothGatt, bluetoothGattCharacteristic);
					gattTasks.add(outsideTempCharacteristic);
				}

				bluetoothGattCharacteristic = service.getCharacteristic(FLAGS_UUID);
				if (bluetoothGattCharacteristic != null) {
					flagsCharacteristic = new BaseDevice.CharacteristicHandle(bluetoothGatt, bluetoothGattCharacteristic);
					gattTasks.add(flagsCharacteristic);
				}

				bluetoothGattCharacteristic = service.getCharacteristic(AREA_UUID);
				if (bluetoothGattCharacteristic != null) {
					areaChar = new BaseDevice.CharacteristicHandle(bluetoothGatt, bluetoothGattCharacteristic);
					gattTasks.add(areaChar);
				}

				bluetoothGattCharacteristic = service.getCharacteristic(SWITCH_UUID);
				if (bluetoothGattCharacteristic != null) {
					switchChar = new BaseDevice.CharacteristicHandle(bluetoothGatt, bluetoothGattCharacteristic);
					gattTasks.add(switchChar);
				}

				bluetoothGattCharacteristic = service.getCharacteristic(SHUTTIME_UUID);
				if (bluetoothGattCharacteristic != null) {
					shutTimeChar = new BaseDevice.CharacteristicHandle(bluetoothGatt, bluetoothGattCharacteristic);
					gattTasks.add(shutTimeChar);
				}

				bluetoothGattCharacteristic = service.getCharacteristic(MASSAGE_UUID);
				if (bluetoothGattCharacteristic != null) {
					massageChar = new BaseDevice.CharacteristicHandle(bluetoothGatt, bluetoothGattCharacteristic);
					gattTasks.add(massageChar);
				}

				bluetoothGattCharacteristic = service.getCharacteristic(UUID_450E);
				if (bluetoothGattCharacteristic != null) {
					uuid450eCharacteristic = new BaseDevice.CharacteristicHandle(bluetoothGatt, bluetoothGattCharacteristic);
					gattTasks.add(uuid450eCharacteristic);
				}

                bluetoothGattCharacteristic = service.getCharacteristic(UUID_450F);
                if (bluetoothGattCharacteristic != null) {
                    uuid450fCharacteristic = new BaseDevice.CharacteristicHandle(bluetoothGatt, bluetoothGattCharacteristic);
                    gattTasks.add(uuid450fCharacteristic);
                }

			}
		}

		// Temperature and preset need a descriptor, because their notifications are enabled
		// without null or descriptor checks. Settings, battery, 450E and 450F only need to exist.
		// If any of these fail, the device is dropped and broadcastConnNotify(-3) is sent, and no
		// timer starts.
		if (tempCharacteristic == null || !tempCharacteristic.hasDescriptor() ||
				presetTempCharacteristic == null || !presetTempCharacteristic.hasDescriptor() ||
				settingsCharacteristic == null ||
				battCharacteristic == null ||
				uuid450eCharacteristic == null || uuid450fCharacteristic == null) {
			disconnect();
			broadcastConnNotify(-3);
			return;
		}

		// Set an update timer
		timer = new Timer();
		// Fires every 100 ms with no initial delay. Each tick does at most one thing: the ||
		// chains stop at the first call that returns true, so the handles after it are not tried
		// on that tick.
		timer.scheduleAtFixedRate(new TimerTask() {
			// Starts at 1000, so the first idle tick runs step 1001. Steps 1001 to 1022 run the
			// setup once; 1023 resets to 0, and the cycle 1 to 10 then repeats. At 100 ms per idle
			// tick, setup takes at least 2.2 s and each later cycle at least 1 s.
			private int step = 1000;

			@Override
			public void run() {
				// Priority order: busy check, then pending writes (450F, flags and massage
				// settings first, then 450E), then the preset write, then other writes,
				// notification enables, reads, and only then the step sequence.
				if (isBusy() ||
						tryWriteTask(uuid450fCharacteristic) ||
						tryWriteTask(flagsCharacteristic) ||
						tryWriteTask(massageStrengthCharacteristic) ||
						tryWriteTask(massageIntervalCharacteristic) ||
						tryWriteTask(massageTimerCharacteristic) ||
						tryWriteTask(uuid450eCharacteristic)) {
					// Skip this iteration
				} else if (tryWriteTask(presetTempCharacteristic)) {
					// A preset write went out: pendingTicks is set to 10 and step does not advance.
					// It then runs down one per tick. Preset notifications are ignored until it
					// reaches 0, about 0.9 s later.
					pendingTicks = 10;
				} else if (tryWriteTask(settingsCharacteristic) ||
						tryWriteTask(areaChar) ||
						tryWriteTask(switchChar) ||
						tryWriteTask(shutTimeChar) ||
						tryWriteTask(massageChar)) {
					// Skip this iteration
				} else if (tryEnableNotification(tempCharacteristic) ||
						tryEnableNotification(presetTempCharacteristic) ||
						tryEnableNotification(battCharacteristic) ||
						tryEnableNotification(flagsCharacteristic) ||
						tryEnableNotification(outsideTempCharacteristic) ||
						tryEnableNotification(areaChar) ||
						tryEnableNotification(switchChar) ||
						tryEnableNotification(shutTimeChar) ||
						tryEnableNotification(massageChar) ||
						tryEnableNotification(uuid450fCharacteristic)) {
					// Skip this iteration
				} else if (tryReadTask(tempCharacteristic) ||
						tryReadTask(presetTempCharacteristic) ||
						tryReadTask(settingsCharacteristic) ||
						tryReadTask(battCharacteristic) ||
						tryReadTask(areaChar) ||
						tryReadTask(switchChar) ||
						tryReadTask(shutTimeChar) ||
						tryReadTask(massageChar) ||
						tryReadTask(flagsCharacteristic) ||
						tryReadTask(massageTimerCharacteristic) ||
						tryReadTask(outsideTempCharacteristic) ||
						tryReadTask(uuid450fCharacteristic)) {
					// Skip this iteration
				} else {
					// step advances only on ticks where nothing else was pending, so write and
					// read traffic delays the sequence without skipping any step.
					step++;

					switch (step) {
						// Reached once, right after step 1022. Setting step to 0 moves the timer
						// into the 1 to 10 cycle, so the setup steps never run again on this
						// connection.
						case 1023:
							step = 0;
							break;

						// Setup ends here: notifications are turned on, the address is saved as
						// the last device, status becomes 2 and connState becomes connected. The
						// connected broadcast (1) is sent only if connState was not already
						// connected.
						case 1022:
							tempCharacteristic.setNotification(true);
							presetTempCharacteristic.setNotification(true);
							battCharacteristic.setNotification(true);

							if (areaChar != null && areaChar.hasDescriptor()) {
								areaChar.setNotification(true);
							}

							if (shutTimeChar != null && shutTimeChar.hasDescriptor()) {
								shutTimeChar.setNotification(true);
							}

							if (massageChar != null && massageChar.hasDescriptor()) {
								massageChar.setNotification(true);
							}

							if (switchChar != null && switchChar.hasDescriptor()) {
								switchChar.setNotification(true);
							}

							if (outsideTempCharacteristic != null && outsideTempCharacteristic.hasDescriptor()) {
								outsideTempCharacteristic.setNotification(true);
							}

							if (flagsCharacteristic != null && flagsCharacteristic.hasDescriptor()) {
								flagsCharacteristic.setNotification(true);
							}

							if (uuid450fCharacteristic != null && uuid450fCharacteristic.hasDescriptor()) {
								uuid450fCharacteristic.setNotification(true);
							}

							saveLastDeviceAddress(connectingDevice.getAddress());
							status = 2;
							if (connState != BluetoothProfile.STATE_CONNECTED) {
								connState = BluetoothProfile.STATE_CONNECTED;
								broadcastConnNotify(1);
							}
							break;

						case 1021:
							if (bonded)
								uuid450eCharacteristic.setBooleanValue(true);
							break;

						case 1020:
							if (outsideTempCharacteristic != null) {
								outsideTempCharacteristic.requestNotify(true);
							}
							break;

						case 1019:
							if (outsideTempCharacteristic != null) {
								outsideTempCharacteristic.requestRead();
							}
							break;

						case 1018://450F
							if (uuid450fCharacteristic != null && uuid450fCharacteristic.hasDescriptor()) {
								uuid450fCharacteristic.requestRead();
							}
							break;

						case 1017:
							if (massageTimerCharacteristic != null) {
								massageTimerCharacteristic.requestRead();
							}
							break;

						case 1016:
							if (massageIntervalCharacteristic != null) {
								massageIntervalCharacteristic.setValueByte((byte)massageInterval);
							}
							break;

						case 1015:
							if (massageStrengthCharacteristic != null) {
								massageStrengthCharacteristic.setValueByte((byte)massageStrength);
							}
							break;

						case 1014:
							if (flagsCharacteristic != null && flagsCharacteristic.hasDescriptor()) {
								flagsCharacteristic.requestNotify(true);
							}
							break;

						case 1013:
							if (massageChar != null && massageChar.hasDescriptor()) {
								massageChar.requestNotify(true);
							}
							break;

						case 1012:
							if (shutTimeChar != null && shutTimeChar.hasDescriptor()) {
								shutTimeChar.requestNotify(true);
							}
							break;

						case 1011:
							if (switchChar != null && switchChar.hasDescriptor()) {
								switchChar.requestNotify(true);
							}
							break;

						case 1010:
							if (areaChar != null && areaChar.hasDescriptor()) {
								areaChar.requestNotify(true);
							}
							break;

						case 1009:
							battCharacteristic.requestNotify(true);
							break;

						case 1008:
							presetTempCharacteristic.requestNotify(true);
							break;

						case 1007:
							tempCharacteristic.requestNotify(true);
							break;

						case 1006:
							// area is zeroed before the read, so bits from a previous device do
							// not remain if the read brings no reply.
							area = 0;
							if (areaChar != null) {
								areaChar.requestRead();
							}
							break;

						case 1005:
							if (flagsCharacteristic != null) {
								flagsCharacteristic.requestRead();
							}
							break;

						case 1004:
							battCharacteristic.requestRead();
							break;

						case 1003:
							// Defaults of 37, 45 and 50 (and limits 50, 75 and 100 where used) are
							// set first, so the fields are sane if the settings read below returns
							// nothing. A reply parsed in onCharacteristicValue overwrites them.
							minTemp = 37;
							midTemp = 45;
							maxTemp = 50;
							switch (maskModel(0xfff)) {
								case 1:
								case 1024:
									break;
								default:
									levelOneLimit = 50;
									levelTwoLimit = 75;
									levelThreeLimit = 100;
									thirdLevelOneLimit = 50;
									thirdLevelTwoLimit = 75;
									thirdLevelThreeLimit = 100;
							}
							settingsCharacteristic.requestRead();
							break;

						case 1002:
							// Zeroing presetTemp makes the coming read differ from the stored
							// value, so onCharacteristicValue broadcasts it unless the device
							// itself reports 0.
							presetTemp = 0;
							presetTempCharacteristic.requestRead();
							break;

						case 1001:
							tempCharacteristic.requestRead();
							break;

						// Closes the steady 10-tick cycle, whose next idle tick is step 1.
						case 10:
							step = 0;
							break;

						// Repeats the 450E write once per cycle, and only for devices that matched
						// a new-device profile.
						case 5:
							if (bonded) {
								uuid450eCharacteristic.setBooleanValue(true);
							}
							break;

						// RSSI is requested three times per 10-step cycle, and only while readRssi
						// is set.
						case 1:
						case 4:
						case 7:
							if (readRssi) {
								bluetoothGatt.readRemoteRssi();
							}
							break;

						default:
							break;
					}
				}

				// pendingTicks drops on every tick, busy or not. A negative value set elsewhere is
				// clamped to 0.
				if (pendingTicks > 0) {
					pendingTicks--;
				} else if (pendingTicks < 0) {
					pendingTicks = 0;
				}
			}
		}, 0, 100);
	}

	/**
	 * Base handles are cleared first, then this class's four. hasShutTimeChar and the timer's null
	 * checks then see them as absent.
	 */
	@Override
	protected void clearCharacteristics() {
		super.clearCharacteristics();
		areaChar = null;
		switchChar = null;
		shutTimeChar = null;
		massageChar = null;
	}

	/**
	 * model is reset before the base disconnect, so later payload choices fall to the default
	 * branches until the next profile match.
	 */
	@Override
	public void disconnectDevice() {
		model = 0;
		super.disconnectDevice();
	}

	public boolean hasShutTimeChar() {
        return shutTimeChar != null;
    }

	public int getSecondPresetTemp() {
		return secondPresetTemp;
	}

	public String getSecondPresetTempText() {
		return "" + secondPresetTemp;
	}

	public int getSecondTemp() {
		return secondTemp;
	}

	/**
	 * The thresholds are midpoints between limits, with integer division. With limits 50, 75 and
	 * 100: below 50+12+1=63 gives 1; below 75+12=87 gives 2; anything else gives 3. So 62 gives 1,
	 * 63 gives 2, 86 gives 2 and 87 gives 3.
	 */
	public int getSecondPresetLevel() {
		if (secondPresetTemp < (levelOneLimit + (levelTwoLimit - levelOneLimit)/2 + 1)) {
			return 1;
		} else if (secondPresetTemp < (levelTwoLimit + (levelThreeLimit - levelTwoLimit)/2)) {
			return 2;
		} else {
			return 3;
		}
	}

	public int getThirdPresetLevel() {
	    // The same midpoint rule as getSecondPresetLevel, for the third zone with its own limits.
	    if (thirdPresetTemp < (thirdLevelOneLimit + (thirdLevelTwoLimit - thirdLevelOneLimit)/2 + 1)) {
	        return 1;
        } else if (thirdPresetTemp < (thirdLevelTwoLimit + (thirdLevelThreeLimit - thirdLevelTwoLimit)/2)) {
	        return 2;
        } else {
	        return 3;
        }
    }

	public int getLevelOneLimit() {
		return levelOneLimit;
	}

	public int getLevelTwoLimit() {
		return levelTwoLimit;
	}

	public int getLevelThreeLimit() {
		return levelThreeLimit;
	}

    public int getThirdLevelOneLimit() {
	    return thirdLevelOneLimit;
    }

	public int getThirdLevelTwoLimit() {
		return thirdLevelTwoLimit;
	}

	public int getThirdLevelThreeLimit() {
		return thirdLevelThreeLimit;
	}

	public int getModel() {
		return model;
	}

	/**
	 * Counts the set bits among bits 0 to 3 of area only. For example, 0b1011 (11) gives 3, and
	 * 0x10 gives 0 because higher bits are not counted.
	 */
	public int getAreaCount() {
		int count = 0;
		for (int i = 0; i < 4; i++) {
			if ((area & (1 << i)) != 0) {
				count++;
			}
		}
		return count;
	}

    public int getArea() {
        return area;
    }

    public int getSwitchState() {
        return switchState;
    }

    public int getShutTime() {
        return shutTime;
    }

	public int getPowerOff() {
		return powerOff;
	}

	public int getMassage() {
        return massage;
    }

	/**
	 * Dispatches on the characteristic UUID, updates the matching fields and usually sends a local
	 * broadcast. Fixed byte offsets are read, so each layout assumes the value is long enough for
	 * the model in use.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCharacteristicValue(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
		Intent intent;
		UUID uuid = bluetoothGattCharacteristic.getUuid();
		int value = 0;
		String extra;
		boolean flag = true;
		if (uuid.equals(TEMP_UUID)) {
			currentTemp = ByteUtils.toSigned(bluetoothGattCharacteristic.getValue()[0]);
			// Models 64, 128, 256 and 512 read three zone bytes, 2048 reads two, and every other
			// model reads one.
			int m = model & 0xfff;
			if (m == 64 ||
					m == 128 ||
					m == 256 ||
					m == 512) {
				thirdTemp = ByteUtils.toSigned(bluetoothGattCharacteristic.getValue()[2]);
			}
			switch (m) {
                case 64:
				case 128:
				case 256:
				case 512:
				// For 2048, EXTRA_THIRD_TEMP carries thirdTemp as it stands, because byte 2 is not
				// read for that model.
				case 2048:
                    secondTemp = ByteUtils.toSigned(bluetoothGattCharacteristic.getValue()[1]);
                    intent = new Intent("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_SUPER_TEMP_CHANGED");
                    intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME", label);
                    intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_TEMP", currentTemp);
                    intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_SECOND_TEMP", this.secondTemp);
					extra = "com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_THIRD_TEMP";
					value = this.thirdTemp;
					break;
                default:
                    intent = new Intent("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_TEMP_CHANGED");
                    intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME", label);
					extra = "com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_TEMP";
					value = currentTemp;
					break;
            }
			intent.putExtra(extra, value);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		} else if (uuid.equals(PRESET_TEMP_UUID)) {
			int presetTemp =ByteUtils.toSigned(bluetoothGattCharacteristic.getValue()[0]);
			switch (model & 0xfff) {
				case 1:
				case 1024:
					// Single-preset models drop repeats and anything that arrives while pendingTicks
					// is non-zero.
					if (presetTemp == this.presetTemp || this.pendingTicks != 0) {
						return;
					}
					this.presetTemp = presetTemp;
					intent = new Intent("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_PRESET_TEMP_CHANGED");
					intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME", label);
					extra = "com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_PRESET_TEMP";
					value = this.presetTemp;
					break;

				// For every model except 1 and 1024, the value holds up to three presets. 2048
				// carries only two, so its third stays at value's initial 0 and
				// thirdPresetTemp becomes 0.
				default:
                    // flag is a local that starts true; here it only decides whether byte 2 is
                    // read.
                    if ((model & 0xfff) == 2048) {
                        flag = false;
                    }
					if(flag) {
                        value = ByteUtils.toSigned(bluetoothGattCharacteristic.getValue()[2]);
                    }
                    int secondPresetTemp = ByteUtils.toSigned(bluetoothGattCharacteristic.getValue()[1]);

                    // Broadcast only when one of the three values changed and pendingTicks is 0.
                    // Otherwise the fields keep their previous values.
                    if (presetTemp == this.presetTemp && secondPresetTemp == this.secondPresetTemp && value == this.thirdPresetTemp) {
						return;
					}

                    // This check comes after the change check, so a change that arrives during the
                    // hold-off is dropped. The fields then keep their old values and a later
                    // notification has to report the change again.
                    if (this.pendingTicks != 0) {
                        return;
                    }

                    this.presetTemp = presetTemp;
					this.secondPresetTemp = secondPresetTemp;
					this.thirdPresetTemp = value;
                    intent = new Intent("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_PRESET_SUPER_TEMP_CHANGED");
                    intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME", label);
                    intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_PRESET_TEMP", this.presetTemp);
                    intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_PRESET_SECOND_TEMP", this.secondPresetTemp);
					extra = "com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_PRESET_THIRD_TEMP";
					value = thirdPresetTemp;
					break;
				}
            intent.putExtra(extra, value);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		} else if (uuid.equals(SETTINGS_UUID)) {
				// Multi-zone models read bytes 6 to 8 first and then fall through into the 2048
				// case for bytes 0 to 5. Model 0 also takes this path and so needs a 9-byte value.
				// No broadcast is sent for settings.
				switch (maskModel(0xfff)) {
					case 1:
					case 1024:
						minTemp = ByteUtils.toSigned(bluetoothGattCharacteristic.getValue()[0]);
						midTemp = ByteUtils.toSigned(bluetoothGattCharacteristic.getValue()[1]);
						maxTemp = ByteUtils.toSigned(bluetoothGattCharacteristic.getValue()[2]);
						break;
					default:
						thirdLevelOneLimit = ByteUtils.toSigned(bluetoothGattCharacteristic.getValue()[6]);
						thirdLevelTwoLimit = ByteUtils.toSigned(bluetoothGattCharacteristic.getValue()[7]);
						thirdLevelThreeLimit = ByteUtils.toSigned(bluetoothGattCharacteristic.getValue()[8]);
					// Reached by falling through from default as well as directly for 2048.
					case 2048:
						minTemp = ByteUtils.toSigned(bluetoothGattCharacteristic.getValue()[0]);
						midTemp = ByteUtils.toSigned(bluetoothGattCharacteristic.getValue()[1]);
						maxTemp = ByteUtils.toSigned(bluetoothGattCharacteristic.getValue()[2]);
						levelOneLimit = ByteUtils.toSigned(bluetoothGattCharacteristic.getValue()[3]);
						levelTwoLimit = ByteUtils.toSigned(bluetoothGattCharacteristic.getValue()[4]);
						levelThreeLimit = ByteUtils.toSigned(bluetoothGattCharacteristic.getValue()[5]);
						break;
				}
		} else if (uuid.equals(OUTSIDE_TEMP_UUID)) {
				// Outside temperature and battery are read as unsigned bytes, while the
				// temperature and preset values above are read as signed.
				outsideTemp = ByteUtils.toUnsigned(bluetoothGattCharacteristic.getValue()[0]);
				intent = new Intent("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_OUTSIDE_TEMP_CHANGED");
				intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME", label);
				intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_OUTSIDE_TEMP", outsideTemp);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		} else if (uuid.equals(MASSAGE_TIMER_UUID)) {
			// A little-endian unsigned 32-bit value at offset 0.
			intent = new Intent("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_MASSAGE_TIMER_CHANGED");
			intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME", label);
			intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_MASSAGE_TIMER", bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		} else if (uuid.equals(BATT_UUID)) {
			battery = ByteUtils.toUnsigned(bluetoothGattCharacteristic.getValue()[0]);
			intent = new Intent("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_BATT_CHANGED");
			intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME", label);
			intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_BATT", battery);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		} else if (uuid.equals(FLAGS_UUID)) {
			// Bit 1 (mask 0x02) of the first byte drives massageOn. flag starts true and is
			// cleared only when that bit is 0.
			if ((bluetoothGattCharacteristic.getValue()[0] & 2) == 0) {
				flag = false;
			}
			massageOn = flag;
		} else if (uuid.equals(AREA_UUID)) {
				this.area = ByteUtils.toUnsigned(bluetoothGattCharacteristic.getValue()[0]);
				intent = new Intent("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_AREA_CHANGED");
				intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME", label);
				intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_AREA", this.area);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		} else if (uuid.equals(SWITCH_UUID)) {
				this.switchState = ByteUtils.toUnsigned(bluetoothGattCharacteristic.getValue()[0]);
				// The second byte is kept only so setSwitchState can resend it. The broadcast
				// carries the first byte only.
				this.switchSecondByte = ByteUtils.toUnsigned(bluetoothGattCharacteristic.getValue()[1]);
				intent = new Intent("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_SWITCH_CHANGED");
				intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME", label);
				intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_SWITCH", this.switchState);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		} else if (uuid.equals(SHUTTIME_UUID)) {
			this.shutTime = ByteUtils.toUnsigned(bluetoothGattCharacteristic.getValue()[0]);
			intent = new Intent("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_SHUTTIME_CHANGED");
			intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME", label);
			intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_SHUTTIME", this.shutTime);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if (uuid.equals(MASSAGE_UUID)) {
			this.massage = ByteUtils.toUnsigned(bluetoothGattCharacteristic.getValue()[0]);
			intent = new Intent("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_MASSAGE_CHANGED");
			intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME", label);
			intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_MASSAGE", this.massage);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if (uuid.equals(UUID_450F)) {	//450F update
			// This updates the same field that setPowerOff writes, so device-side changes replace
			// the app's last value.
			this.powerOff = ByteUtils.toUnsigned(bluetoothGattCharacteristic.getValue()[0]);
			intent = new Intent("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.BROADCAST_POWEROFF_CHANGED");
			intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_DEVICE_NAME", label);
			intent.putExtra("com.welroza.yooolife.flexwarm.Devices.FlexwarmDevice.EXTRA_POWEROFF", this.powerOff);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
	}

	/**
	 * Runs the base class setter first, then sends the whole preset payload for the current model,
	 * which includes the stored second and third presets where the model uses them.
	 */
	@Override
	public void setPresetTemp(int presetTemp) {
		super.setPresetTemp(presetTemp);
		writePresetTemp();
	}

	/**
	 * The three range setters resend the full range payload, limits included, through
	 * writeTempRange.
	 */
	@Override
	public void setMinTemp(int minTemp) {
		super.setMinTemp(minTemp);
		writeTempRange();
	}

	@Override
	public void setMidTemp(int midTemp) {
		super.setMidTemp(midTemp);
		writeTempRange();
	}

	@Override
	public void setMaxTemp(int maxTemp) {
		super.setMaxTemp(maxTemp);
		writeTempRange();
	}

	/**
	 * Sent as the second byte of the preset payload; models 1 and 1024 do not include it.
	 */
	public void setSecondPresetTemp(int secondPresetTemp) {
		this.secondPresetTemp = secondPresetTemp;
		writePresetTemp();
	}

	public void setSecondPresetTempLevel(int scaledTemp) {
		// Only the field is updated. Unlike setSecondPresetTemp, nothing is written to the device.
		secondPresetTemp = fromTempLevel(scaledTemp);
	}

	/**
	 * Like setSecondPresetTempLevel, this changes the field only; a later writePresetTemp sends
	 * it.
	 */
	public void setThirdPresetTempLevel(int scaledTemp) {
		thirdPresetTemp = fromTempLevel(scaledTemp);
	}

	public void setThirdPresetTemp(int thirdPresetTemp) {
		this.thirdPresetTemp = thirdPresetTemp;
		writePresetTemp();
	}

	/**
	 * Level limits are sent as bytes 3 to 5 of the settings payload, which models 1 and 1024 do
	 * not include.
	 */
	public void setLevelOneLimit(int levelOneLimit) {
		this.levelOneLimit = levelOneLimit;
		writeTempRange();
	}

	public void setLevelTwoLimit(int levelTwoLimit) {
		this.levelTwoLimit = levelTwoLimit;
		writeTempRange();
	}

	public void setLevelThreeLimit(int levelThreeLimit) {
		this.levelThreeLimit = levelThreeLimit;
		writeTempRange();
	}

	/**
	 * For example, with model 0x1400 and mask 0xfff the result is 0x400 (1024), so higher bits do
	 * not affect payload selection.
	 */
	public int maskModel(int mask) {
		return model & mask;
	}

	/**
	 * True when any bit of flag is set in model, not only when all of them are.
	 */
	public boolean hasModelFlag(int flag) {
		return (flag & model) != 0;
	}

	/**
	 * Returns false while disconnected even if area still has the bit set.
	 */
	public boolean hasAreaFlag(int flag) {
		return ((this.area & flag) != 0) && isConnected();
	}

    public void setArea(int area) {
        this.area = area;
        if (isConnected()) {
            areaChar.setValueByte((byte)area);
        }
    }

    /**
     * Sends two bytes, with switchSecondByte as last read from a notification or set here.
     */
    public void setSwitchState(int state) {
        this.switchState = state;
        if (isConnected()) {
            switchChar.setValue(new byte[]{
					(byte)this.switchState,
					(byte)this.switchSecondByte});
        }
    }

    /**
     * Counterpart of setSwitchState: keeps the first byte and replaces the second in the same
     * two-byte write.
     */
    public void setSwitchSecondByte(int state) {
        this.switchSecondByte = state;
        if (isConnected()) {
            switchChar.setValue(new byte[]{
					(byte)this.switchState,
					(byte)this.switchSecondByte});
        }
    }

}
