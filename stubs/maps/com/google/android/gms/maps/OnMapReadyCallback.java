/*
 * Stand-in for the Google Maps SDK, which draws through Google Play services that no host here
 * has. Only the members workPage calls; it keeps map type, marker and camera in fields and draws
 * no map.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
