/*
 * Provider with id, name and logo URL read from JSON; a missing key stops parsing there, leaving
 * later fields null.
 */
package com.belrato.filapp.Domain;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderFilapp {

    public String id, name, logo_url;

    public ProviderFilapp(JSONObject json) {
        try
        {
            id = json.getString("id");
            name = json.getString("name");
            logo_url = json.getString("logo_url");

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public ProviderFilapp () {

    }
}
