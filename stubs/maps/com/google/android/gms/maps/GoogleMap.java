/*
 * Stand-in for the Google Maps SDK, which draws through Google Play services that no host here
 * has. Only the members workPage calls; it keeps map type, marker and camera in fields and draws
 * no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public int mapType = MAP_TYPE_NORMAL;
    public LatLng cameraTarget = new LatLng(0, 0);
    public float cameraZoom = 2;
    public OnCameraMoveStartedListener onCameraMoveStartedListener;

    GoogleMap() {
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    /** As on a device, a move made by the app reports REASON_DEVELOPER_ANIMATION. */
    public void moveCamera(CameraUpdate update) {
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        cameraTarget = update.target;
        if (update.zoom != null) {
            cameraZoom = update.zoom;
        }
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    /** Nothing is drawn, so the map never reports loaded. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
}
