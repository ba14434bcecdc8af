/*
 * Configures the shoulder warmer as a single shared FlexwarmDevice, with type 2 and a display name
 * read from string resources.
 */
package com.welroza.yooolife.flexwarm.ble;

import android.content.Context;

import com.welroza.yooolife.flexwarm.R;

public class ShoulderDevice extends FlexwarmDevice  {
	
	
	protected static volatile ShoulderDevice instance = null;
	
    public ShoulderDevice(Context context) {
        super(context);
        type = 2;
        label = "shoulder";
        deviceName = "shoulder";
        displayName = context.getResources().getString(R.string.deviceShoulder);
    }

    
    /**
     * Lazy creation; a context passed after the first call has no effect.
     */
    public static synchronized ShoulderDevice getInstance(Context context) {
        if (instance == null)
        	instance = new ShoulderDevice(context);
        return instance;
    }
}
