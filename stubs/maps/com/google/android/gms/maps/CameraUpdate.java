/*
 * Stand-in for the Google Maps SDK, which draws through Google Play services that no host here
 * has. Only the members workPage calls; it keeps map type, marker and camera in fields and draws
 * no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    /** Null keeps the map's zoom. */
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
