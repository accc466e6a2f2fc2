/*
 * Job parsed from a JSON object. Keys are read in order, and a missing one stops parsing there,
 * printing the error and leaving the remaining fields null.
 */
package com.belrato.filapp.Domain;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Job implements Serializable {

    public String id, serviceId, siteId, fields, status, created_date;

    public Job(JSONObject json) {
        try
        {
            id = json.getString("id");
            serviceId = json.getString("service_id");
            siteId = json.getString("site_id");
            fields = json.getString("fields");
            status = json.getString("status");
            created_date = json.getString("created");

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public Job () {

    }
}
