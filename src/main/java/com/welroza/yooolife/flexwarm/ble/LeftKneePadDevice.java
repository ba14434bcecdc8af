/*
 * Sets up the left knee pad as a lazily created, shared FlexwarmDevice whose display name comes
 * from localized string resources.
 */
package com.welroza.yooolife.flexwarm.ble;

import android.content.Context;

import com.welroza.yooolife.flexwarm.R;

public class LeftKneePadDevice extends FlexwarmDevice {
	
	
	protected static volatile LeftKneePadDevice instance = null;
	
    public LeftKneePadDevice(Context context) {
        super(context);
        type = 2;
        label = "left knee pads";
        deviceName = "knee pads";
        displayName = context.getResources().getString(R.string.deviceKneeL);
    }

    
    /**
     * The first call builds the instance; later calls return it and ignore their context argument.
     */
    public static synchronized LeftKneePadDevice getInstance(Context context) {
        if (instance == null)
        	instance = new LeftKneePadDevice(context);
        return instance;
    }
}
