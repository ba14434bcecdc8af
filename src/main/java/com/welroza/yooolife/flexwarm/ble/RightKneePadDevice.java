/*
 * Mirrors the left knee pad setup for the right side: same deviceName and type, but its own label
 * and localized display name, held in one shared instance.
 */
package com.welroza.yooolife.flexwarm.ble;

import android.content.Context;

import com.welroza.yooolife.flexwarm.R;

public class RightKneePadDevice extends FlexwarmDevice {
	
	
	protected static volatile RightKneePadDevice instance = null;
	
    public RightKneePadDevice(Context context) {
        super(context);
        type = 2;
        label = "right knee pads";
        deviceName = "knee pads";
        displayName = context.getResources().getString(R.string.deviceKneeR);
    }

    /**
     * Creates the instance on the first call only.
     */
    public static synchronized RightKneePadDevice getInstance(Context context) {
        if (instance == null)
        	instance = new RightKneePadDevice(context);
        return instance;
    }
}
