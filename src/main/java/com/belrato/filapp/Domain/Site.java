/*
 * Site read from JSON, taking coordinates, area name and provider id from nested objects; the JSON
 * constructor leaves last_use, provider_name and distance unset.
 */
package com.belrato.filapp.Domain;

import org.json.JSONException;
import org.json.JSONObject;

public class Site {

    public String id, name, location_name, area, provider, provider_name, last_activity, status;
    public double location_latitude, location_longitude;
    public long last_use;
    public Double distance;

    public Site(JSONObject json) {
        try
        {
            // The location object is read first, so a site without one keeps even its id and name
            // null.
            JSONObject _location = json.getJSONObject("location");

            id = json.getString("id");
            name = json.getString("name");

            location_name = _location.getString("name");
            location_latitude = _location.getDouble("latitude");
            location_longitude = _location.getDouble("longitude");

            area = json.getJSONObject("area").getString("name");
            provider = json.getJSONObject("provider").getString("id");

            // last_activity and status are optional and stay null when absent.
            if (json.has("last_activity")) {
                last_activity = json.getString("last_activity");
            }

            if (json.has("status")) {
                status = json.getString("status");
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public Site () {

    }

    /**
     * getFields and getValues return seven entries in the same order, pairing each column name
     * with its value; coordinates become text via String.valueOf.
     */
    public String[] getFields() {
        return new String[]{"name", "location_name", "location_latitude", "location_longitude", "area", "provider", "last_activity"};
    }

    public String[] getValues() {
        return new String[]{name, location_name, String.valueOf(location_latitude), String.valueOf(location_longitude), area, provider, last_activity};
    }
}
