/*
 * Service read from JSON: id, name and settings.issue_enabled as enabled. The JSON constructor
 * does not set site, and a parsing failure leaves enabled false.
 */
package com.belrato.filapp.Domain;

import org.json.JSONException;
import org.json.JSONObject;

public class Service {

    public String id, name, site;
    public boolean enabled;

    public Service(JSONObject json) {
        try
        {
            id = json.getString("id");
            name = json.getString("name");

            JSONObject _settings = json.getJSONObject("settings");
            enabled = _settings.getBoolean("issue_enabled");

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public Service() {

    }
}
