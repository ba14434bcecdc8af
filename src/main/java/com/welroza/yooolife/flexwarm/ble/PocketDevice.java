/*
 * Configures the pocket warmer as a lazily created, shared FlexwarmDevice; of these devices, it is
 * the only one that uses type 1.
 */
package com.welroza.yooolife.flexwarm.ble;

import android.content.Context;

public class PocketDevice extends FlexwarmDevice {
	
	
	protected static volatile PocketDevice instance = null;

    public PocketDevice(Context context) {
        super(context);
        // No displayName is set here, unlike the other devices.
        type = 1;
        label = "pocket";
        deviceName = "pocket";
    }

    /**
     * Returns the same object on every call; the context is used only when creating it.
     */
    public static synchronized PocketDevice getInstance(Context context) {
        if (instance == null)
        	instance = new PocketDevice(context);
        return instance;
    }
}
