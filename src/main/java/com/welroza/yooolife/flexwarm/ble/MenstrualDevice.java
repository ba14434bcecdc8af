/*
 * Configures the menstrual heater as a shared FlexwarmDevice2 and registers two pairs of profile
 * entries, each pairing a name in knownDeviceProfiles with one in newDeviceProfiles under the same
 * numeric code.
 */
package com.welroza.yooolife.flexwarm.ble;

import android.content.Context;

public class MenstrualDevice extends  FlexwarmDevice2 {
	
	protected static volatile MenstrualDevice instance = null;
    public MenstrualDevice(Context context) {
        super(context);
        type = 2;
        label = "menstrual";
        deviceName = "menstrual";
        displayName = "menstrual";
        knownDeviceProfiles.add(new ProfileEntry("NGD-lite", 0x3001));
        newDeviceProfiles.add(new ProfileEntry("bond-lite", 0x3001));
        knownDeviceProfiles.add(new ProfileEntry("NGD-air", 0x4001));
        newDeviceProfiles.add(new ProfileEntry("bond-air", 0x4001)); 
    }

   
    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized MenstrualDevice getInstance(Context context) {
        if (instance == null) {
        	instance = new MenstrualDevice(context);
        }
        return instance;
    }
}
