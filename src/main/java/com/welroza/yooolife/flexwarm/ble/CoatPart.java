/*
 * Configures the coat device as a single shared instance whose constructor sets the type, label,
 * names and two parallel profile lists held by its parent class. Each known-name entry is followed
 * by a new-name entry carrying the same number, written with a different name.
 */
package com.welroza.yooolife.flexwarm.ble;

import android.content.Context;

import com.welroza.yooolife.flexwarm.R;

/**
 * Adds no behavior beyond construction and the singleton accessor.
 */
public class CoatPart extends FlexwarmDevice2 {
    /**
     * volatile holder of the one instance that getInstance creates.
     */
    protected volatile static CoatPart instance;

    public CoatPart(Context context) {
        super(context);
        // type, label and deviceName are fields of the parent; displayName comes from the
        // localized string resource.
        this.type = 1;
        this.label = "coat";
        this.deviceName = "coat";
        this.displayName = context.getResources().getString(R.string.deviceCoat);
        // Entries go in pairs with matching codes. Several names share a code: 32 appears under
        // three known names, and 2, 8 and 256 under two each.
        this.knownDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("flexwarm-coat", 1));
        this.newDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("bond-coat", 1));
        this.knownDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("fw-coat-EU", 1024));
        this.newDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("bond-coat-EU", 1024));
        this.knownDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("KSS-coat", 32));
        this.newDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("coat-KSS", 32));
        this.knownDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("flexwarm-G3", 2));
        this.newDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("G3-bond", 2));
        this.knownDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("flexwarm-HK", 8));
        this.newDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("HK-flexwarm", 8));
        this.knownDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("KSS-COAT", 32));
        this.newDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("COAT-KSS", 32));

        // Most codes are single powers of two; 4128, 4098, 4608 and 8704 are sums of two (4096 +
        // 32, 4096 + 2, 4096 + 512, 8192 + 512).
        this.knownDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("COAT-A3T1-01", 4128));
        this.newDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("A3T1-COAT-01", 4128));
        this.knownDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("COAT-A3T1-02", 32));
        this.newDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("A3T1-COAT-02", 32));

        this.knownDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("COAT-A2T1-01", 2));
        this.newDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("A2T1-COAT-01", 2));
        this.knownDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("COAT-A2T1-02", 4));
        this.newDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("A2T1-COAT-02", 4));
        this.knownDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("COAT-A2T1-03", 16));
        this.newDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("A2T1-COAT-03", 16));
        this.knownDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("COAT-A2T1-04", 8));
        this.newDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("A2T1-COAT-04", 8));
        this.knownDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("COAT-A2T1-05", 4098));
        this.newDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("A2T1-COAT-05", 4098));

        this.knownDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("COAT-A2T2-01", 256));
        this.newDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("A2T2-COAT-01", 256));
        this.knownDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("COAT-A2T2-02", 256));
        this.newDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("A2T2-COAT-02", 256));
        this.knownDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("COAT-A2T2-04", 512));
        this.newDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("A2T2-COAT-04", 512));
        this.knownDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("COAT-A2T2-05", 4608));
        this.newDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("A2T2-COAT-05", 4608));
        this.knownDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("COAT-A2T2-10", 8704));
        this.newDeviceProfiles.add(new FlexwarmDevice2.ProfileEntry("A2T2-COAT-10", 8704));
    }

    /**
     * Creates the instance on the first call under the class lock; later calls return it and
     * ignore their context, so the first caller's context is the one kept.
     */
    public static synchronized CoatPart getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new CoatPart(context);
        }
        return instance;
    }
}
