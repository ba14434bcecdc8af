/*
 * Configures the scarf as a shared FlexwarmDevice with a localized display name; getInstance
 * creates it once and hands the same object to all later callers.
 */
package com.welroza.yooolife.flexwarm.ble;

import android.content.Context;

import com.welroza.yooolife.flexwarm.R;

public class ScarfDevice extends FlexwarmDevice {
	
	/**
	 * Volatile static slot holding that single instance.
	 */
	protected static volatile ScarfDevice instance = null;

    public ScarfDevice(Context context) {
        super(context);
        type = 2;
        label = "scarf";
        deviceName = "scarf";
        displayName = context.getResources().getString(R.string.deviceScarf);
    }

   
    public static synchronized ScarfDevice getInstance(Context context) {
        if (instance == null)
        	instance = new ScarfDevice(context);
        return instance;
    }
}
