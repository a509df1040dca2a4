/*
 * Keeps one Location field current: getLocation registers this listener for GPS updates every 1000
 * ms with no minimum distance and copies in the provider's last known fix when there is one, and
 * onLocationChanged overwrites the field with each later fix. canGetLocation is false until some
 * fix has arrived. getNewLat and getNewLng read the field directly, so callers must check
 * canGetLocation first.
 */
package com.i4m.chaserbin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Keeps the newest GPS fix for workPage. getLocation starts the updates once location permission
 * is held; stopUsingGPS removes them.
 */
public class GPSTracker implements LocationListener {
    private final LocationManager locationManager;
    private Location location;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public Location getLocation() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        Location lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // A null last-known fix keeps any fix already held, so calling getLocation again never
        // clears it.
        if (lastKnown != null) {
            location = lastKnown;
        }
        return location;
    }

    public boolean canGetLocation() {
        return location != null;
    }

    public double getNewLat() {
        return location.getLatitude();
    }

    public double getNewLng() {
        return location.getLongitude();
    }

    public void stopUsingGPS() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }
}
