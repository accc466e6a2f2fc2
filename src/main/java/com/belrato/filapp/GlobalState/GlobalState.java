/*
 * Holds shared state for the whole app on the Android Application object: an HTTP client, a
 * database handler, the last known location, pending callbacks and flags for alerts and the rate
 * prompt. Other code reads and writes each value through plain getters and setters. Nothing is set
 * up here, so the client, database, location and callbacks stay null until some caller sets them,
 * while alerts starts as a new Alerts.
 */
package com.belrato.filapp.GlobalState;

import android.app.Application;
import android.location.Location;

import com.belrato.filapp.ApiRest.HttpClient;
import com.belrato.filapp.DataBase.DataBaseHandler;

public class GlobalState extends Application {

    private HttpClient client;
    private DataBaseHandler dataBase;

    private OnBooleanCallback accountCreateCallback;
    private Location location;
    private OnBooleanCallback globalLocationUpdated;
    private Alerts alerts = new Alerts();
    /**
     * Boxed Boolean, so it is null until set; unboxing it to a boolean before any set would throw
     * NullPointerException.
     */
    private Boolean showRateAlert;

    private OnStringCallback stringCallback;

    public HttpClient getClient() { return client; }
    public void setClient(HttpClient client) { this.client = client; }

    public DataBaseHandler getDataBase() { return dataBase; }
    public void setDataBase(DataBaseHandler dataBase) { this.dataBase = dataBase; }

    public OnBooleanCallback getAccountCreateCallback() { return accountCreateCallback; }
    public void setAccountCreateCallback(OnBooleanCallback accountCreateCallback) { this.accountCreateCallback = accountCreateCallback; }

    public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location; }

    public OnBooleanCallback getGlobalLocationUpdated() { return globalLocationUpdated; }
    public void setGlobalLocationUpdated(OnBooleanCallback globalLocationUpdated) {
        this.globalLocationUpdated = globalLocationUpdated;
    }

    public Alerts getAlerts() { return alerts; }
    public void setAlerts(Alerts alerts) { this.alerts = alerts; }

    public Boolean getShowRateAlert() { return showRateAlert; }
    public void setShowRateAlert(Boolean showRateAlert) { this.showRateAlert = showRateAlert; }

    public OnStringCallback getStringCallback() {
        return stringCallback;
    }

    public void setStringCallback(OnStringCallback stringCallback){
        this.stringCallback = stringCallback;
    }
}
