/*
 * Uses Robolectric's location manager and geocoder shadows to check LocationHelper. With
 * coarse-location permission, startLocationUpdates stores the last network fix in the static
 * lastLocation, the locality comes from the geocoder, and a network request is registered with the
 * given interval and distance. Without the permission it stores nothing and registers no listener.
 */
package com.welroza.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;

import com.welroza.yooolife.flexwarm.TestSupport;

import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {
    private Application app;
    private LocationManager locationManager;
    private Location fix;

    @Before
    public void setUp() {
        TestSupport.reset();
        // These statics outlive a single test, so they are cleared before each one.
        LocationHelper.lastLocation = null;
        LocationHelper.addresses = null;
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(59.91);
        fix.setLongitude(10.75);
        // The fix is in place before the helper is created, so startLocationUpdates can read it at
        // once.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    @Test
    public void withThePermissionItReadsTheLastNetworkFixAndItsLocality() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationHelper helper = LocationHelper.getInstance(app);
        Address address = new Address(Locale.US);
        address.setLocality("Oslo");
        // The shadow geocoder returns this one address for any lookup, so getLocality should
        // report "Oslo".
        shadowOf(helper.geocoder).setFromLocation(List.of(address));

        helper.startLocationUpdates(60000, 50);
        assertEquals(fix, LocationHelper.lastLocation);
        assertEquals("Oslo", helper.getLocality());
        // This takes the first request recorded for the network provider and checks it against the
        // 60000 and 50 passed in.
        LocationRequest request = shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0);
        assertEquals(60000, request.getIntervalMillis());
        // A delta of 0 makes the float comparison exact.
        assertEquals(50, request.getMinUpdateDistanceMeters(), 0);
    }

    @Test
    public void withoutThePermissionItAsksForNothing() {
        LocationHelper helper = LocationHelper.getInstance(app);
        helper.startLocationUpdates(0, 0);
        assertNull(LocationHelper.lastLocation);
        assertNull(helper.getLocality());
        // No update listener is registered at all when the permission is missing.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }
}
