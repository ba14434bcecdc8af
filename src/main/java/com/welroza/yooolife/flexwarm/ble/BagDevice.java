/*
 * Tracks one bag device as a process-wide singleton. It connects to advertising devices that
 * either announce a bond name, or match its own name and have a stored address. While connected,
 * it turns each RSSI reading into a distance estimate, smooths the estimate over a 12-sample ring
 * buffer and broadcasts the integer average.
 */
package com.welroza.yooolife.flexwarm.ble;

import android.content.Context;

import com.welroza.b.BroadcastHelper;
import com.welroza.b.StringUtils;
import com.welroza.yooolife.flexwarm.R;

public class BagDevice extends FlexwarmDevice {

    /**
     * The ring buffer is allocated, and index and count are reset, in onDeviceListUpdated before
     * connecting, so readings must arrive only after a matching device has been found.
     */
    protected int[] distances;
    protected int average = 0;
    protected int windowSize = 12;
    protected int index = 0;
    protected int count = 0;

    protected static volatile BagDevice instance = null;

    public static synchronized BagDevice getInstance(Context context) {

        if (instance == null)	{
            instance = new BagDevice(context);
        }

        return instance;
    }

    public BagDevice(Context context) {
        super(context);
        readRssi = true;
        type = 2;
        label = "smart-bag";
        deviceName = "smart-bag";
        displayName = context.getResources().getString(R.string.deviceBag);
    }

    // Estimates the distance from the RSSI and broadcasts the average of the last samples
    @Override
    protected void onRssiChanged(int rssiAverage, int rssi){

        double A = 70;
        double n = 2;

        // This is a log-distance model with reference 70 and exponent 2, then scaled by 5 and
        // rounded: an RSSI of -70 gives 5, and -90 gives 10^1*5 = 50.
        double distance = (1.0*Math.abs(rssi)-A)/(10*n);
        distance = Math.pow(10.0, distance)*100/20;
        distance =  (int)(distance + 0.5);

        distances[this.index] = (int)distance;

        // index wraps at windowSize to overwrite the oldest sample. count grows up to the window
        // size and then stays, so the sum covers only filled slots.
        this.index++;
        if (this.index >= windowSize) this.index = 0;
        if (this.count < windowSize) this.count++;

        int sum = 0;
        for (int i = 0; i < count; i++)
            sum += distances[i];

        // Divides by the samples taken since the last hit, at most the full window: samples of
        // 40 and 60 give 50.
        average = sum / count;

        BroadcastHelper.sendBroadcast(
                context,
                "com.welroza.yooolife.flexwarm.Devices.BagDevice.BROADCAST_DISTANCE_CHANGED",
                "com.welroza.yooolife.flexwarm.Devices.BagDevice.EXTRA_DISTANCE",
                average
        );
    }

   @Override
    protected void onDeviceListUpdated(DiscoveredDevice result) {
        boolean hit = false;

        if(StringUtils.matches(result.advertisingData.deviceName, "bond-bag")){
            hit = true;
            // remember the address, keeping at most 10 bonded devices
            if(!    getBondedDevices(context).contains(result.device.getAddress()))
            {
                // When the stored set already holds 10 addresses, the element its iterator returns
                // first is dropped before the new address is added.
                if(getBondedDevices(context).size()>=10){
                    String first = getBondedDevices(context).iterator().next();
                    getBondedDevices(context).remove(first);
                }
                getBondedDevices(context).add(result.device.getAddress());
                getPrefsEditor(context).putStringSet("BondedDevicesAddress", getBondedDevices(context));
                getPrefsEditor(context).commit();
            }
            bonded = true;
        }else if( (StringUtils.matches(result.advertisingData.deviceName, deviceName))
                && getBondedDevices(context).contains(result.device.getAddress())){
            // A device with the bag's own name is accepted only if a bond advertisement stored its
            // address earlier, and it then connects as unbonded.
            hit = true;
            bonded = false;
        }

        if (hit) {

            index = 0;
            count = 0;
            distances = new int[windowSize];

            connect(result);
        }
    }
}
