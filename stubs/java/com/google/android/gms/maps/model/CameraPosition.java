// Stand-in for Google Play services maps: where the map's camera points (target) and how far it is
// zoomed in, as read back from GoogleMap.getCameraPosition().
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
