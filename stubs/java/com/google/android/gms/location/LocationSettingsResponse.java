// Stand-in for Google Play services location: the result of a successful settings check. The app
// only needs its arrival, so it carries nothing.
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {}
}
