/*
 * Tracks the device's position through the network location provider and turns each fix into at
 * most one address with the platform geocoder. A caller gets the shared instance with getInstance,
 * then calls startLocationUpdates. That call seeds the state from the last known fix and registers
 * a listener whose callbacks feed updateLocation. The latest fix and its addresses are held in
 * static volatile fields, so every instance and reader sees the same values. getLocality reads the
 * first address's locality from those fields.
 */
package com.welroza.b;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class LocationHelper{
    protected static final String TAG = "LocationHelper";
    /**
     * Most recent fix passed to updateLocation, or null after the provider is disabled or when no
     * last known fix exists.
     */
    public volatile static Location lastLocation;
    /**
     * Geocoder results for lastLocation; null when there is no fix or the lookup failed, and
     * possibly empty when nothing matched.
     */
    public volatile static List<Address> addresses;
    protected volatile static LocationHelper instance;
    protected Context context;
    protected Geocoder geocoder;
    protected LocationManager locationManager;
    protected LocationListener locationListener = new LocationListener(){
        public void onLocationChanged( Location location ) {
            updateLocation(location);
        }

        public void onProviderDisabled( String provider ) {
            // Disabling the provider clears both the fix and its addresses, so getLocality then
            // returns null.
            updateLocation(null);
        }

        public void onProviderEnabled( String provider ) {
        }

        public void onStatusChanged( String provider, int status, Bundle extras ) {
        }
    };

    public LocationHelper( Context context ) {
        this.context = context;
        geocoder = new Geocoder(this.context);
        locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The context of the first call is kept; later calls return that same instance and ignore
     * their argument.
     */
    public static synchronized LocationHelper getInstance( Context context ) {
        if(instance == null) {
            instance = new LocationHelper(context);
        }
        return instance;
    }

    // start getting the location information
    public void startLocationUpdates( long minTime, float minDistance ) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // nothing is requested without a location permission
        if(context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
           && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        updateLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        // Network provider only, at the caller's minimum interval and distance.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, locationListener);
    }

    /**
     * Replaces the shared fix first and then recomputes addresses, so while the geocoder lookup
     * runs, addresses still belongs to the previous fix.
     */
    protected void updateLocation( Location location ) {
        lastLocation = location;
        if(location == null) {
            addresses = null;
            return;
        } else {
            try {
                // Asks for at most one address; on IOException there is none for this location.
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch(IOException e) {
                addresses = null;
                e.printStackTrace();
            }

            if(addresses != null && addresses.size() > 0) {
                for(int i = 0; i < addresses.size(); ++i) {
                    Address addr = addresses.get(i);
                    if(addr != null && addr.getLocality() != null) {
                        Log.i(TAG, addr.getLocality());
                    }
                }
            }
        }
    }

    public boolean hasAddresses() {
        return addresses != null && addresses.size() > 0;
    }

    public String getLocality() {
        return hasAddresses() ? addresses.get(0).getLocality() : null;
    }
}
