package com.belrato.filapp.GPS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.belrato.filapp.GlobalState.OnBooleanCallback;

/**
 * Listens for LocationManager.PROVIDERS_CHANGED_ACTION and tells the callback whether the GPS
 * provider is on. Providers registers it and shows the GPS alert on false.
 */
public class GPSReceiver extends BroadcastReceiver {

    private OnBooleanCallback callback;

    public GPSReceiver(OnBooleanCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, so the callback only hears about provider changes.
        if (intent == null
                || !LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            return;
        }

        if (callback != null) {
            callback.onBooleanResponse(isGPSEnabled(context));
        }
    }

    /**
     * A missing location service or an unknown provider counts as GPS off.
     */
    private boolean isGPSEnabled(Context context) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        try {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException | SecurityException e) {
            return false;
        }
    }
}
