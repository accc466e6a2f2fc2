// Stand-in for Google Play services maps: the map itself. Nothing is drawn; it keeps the camera
// and the markers so a run or a test can read them with getCameraPosition() and getMarkers().
// animateCamera moves the camera at once, with no animation.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    private LatLng target = new LatLng(0, 0);
    private float zoom = 0f;
    private final List<Marker> markers = new ArrayList<>();

    GoogleMap() {}

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = update.zoom;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle(), options.getIcon());
        markers.add(marker);
        return marker;
    }

    /** Where the camera is now (stand-in getter). */
    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    /** The markers added so far, oldest first (stand-in getter). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }
}
