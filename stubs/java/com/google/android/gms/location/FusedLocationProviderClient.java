// Stand-in for Google Play services location: the fused location client. getLastLocation hands on
// to Android's LocationManager and completes a real Task with the newest last known fix of the
// enabled providers, or with null when there is none.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager != null) {
            for (String provider : manager.getProviders(true)) {
                Location location;
                try {
                    location = manager.getLastKnownLocation(provider);
                } catch (SecurityException e) {
                    // Without a location permission the fused client has no fix to give.
                    continue;
                }
                if (location != null && isBetter(location, best)) best = location;
            }
        }
        return Tasks.forResult(best);
    }

    /** Newer wins; at the same time, the more accurate one wins. */
    private static boolean isBetter(Location candidate, Location best) {
        if (best == null) return true;
        if (candidate.getTime() != best.getTime()) return candidate.getTime() > best.getTime();
        return candidate.hasAccuracy()
                && (!best.hasAccuracy() || candidate.getAccuracy() < best.getAccuracy());
    }
}
