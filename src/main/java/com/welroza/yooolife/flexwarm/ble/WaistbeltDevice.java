/*
 * Configures the waist belt as a shared FlexwarmDevice2 and registers six profile pairs, each
 * adding one name to knownDeviceProfiles and a matching name to newDeviceProfiles with the same
 * numeric code. getInstance creates it on first use.
 */
package com.welroza.yooolife.flexwarm.ble;

import android.content.Context;

import com.welroza.yooolife.flexwarm.R;

public class WaistbeltDevice extends FlexwarmDevice2 {
	
	
	protected static volatile WaistbeltDevice instance = null;

    public WaistbeltDevice(Context context) {
        super(context);
        type = 2;
        label = "waistbelt";
        deviceName = "waistbelt";
        displayName = context.getResources().getString(R.string.deviceWaistbelt);

        // Each pair shares one code, so a new variant needs an entry in both lists with the same
        // number.
        knownDeviceProfiles.add(new ProfileEntry("flexwarm-waistbelt", 1));
        newDeviceProfiles.add(new ProfileEntry("bond-waistbelt", 1));

        knownDeviceProfiles.add(new ProfileEntry("JHM-NA-taiyang", 0x7001));
        newDeviceProfiles.add(new ProfileEntry("bond-NA-taiyang", 0x7001));

        knownDeviceProfiles.add(new ProfileEntry("JHM-taiyang", 0x1001));
        newDeviceProfiles.add(new ProfileEntry("bond-taiyang", 0x1001));

        knownDeviceProfiles.add(new ProfileEntry("JHM-yingshu-NA", 0x6001));
        newDeviceProfiles.add(new ProfileEntry("bond-yingshu-NA", 0x6001));

        knownDeviceProfiles.add(new ProfileEntry("JHM-yingshu", 0x2001));
        newDeviceProfiles.add(new ProfileEntry("bond-yingshu", 0x2001));

        knownDeviceProfiles.add(new ProfileEntry("NGD-full-NA", 0x5800));
        newDeviceProfiles.add(new ProfileEntry("bond-full-NA", 0x5800));	
    }

   
    /**
     * The synchronized check-then-create keeps a single instance; the context matters only on the
     * first call.
     */
    public static synchronized WaistbeltDevice getInstance(Context context) {
        if (instance == null)
        	instance = new WaistbeltDevice(context);
        return instance;
    }
}
