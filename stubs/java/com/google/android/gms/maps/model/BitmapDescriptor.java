// Stand-in for Google Play services maps: an image for a marker. Nothing is drawn, so it only
// names the drawable resource it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The resource id given to BitmapDescriptorFactory.fromResource (stand-in getter). */
    public int getResourceId() {
        return resourceId;
    }
}
