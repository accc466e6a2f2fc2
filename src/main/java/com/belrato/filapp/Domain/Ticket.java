/*
 * Queue ticket read from JSON, pulling slot name, site id and start service id from nested
 * objects; which further fields get filled depends on the status.
 */
package com.belrato.filapp.Domain;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Ticket implements Serializable {

    public String id, slot_name, status, site_id, service_id, printable, issue_date, current_ticket, attention_time;
    public int time_remaining_worst, time_remaining_best, tickets_remaining;
    public boolean go_to_waiting_room;

    public Ticket(JSONObject json) {
        try
        {
            id = json.getString("tuid");
            slot_name = json.getJSONObject("slot").getString("name");
            site_id = json.getJSONObject("site").getString("id");
            status = json.getString("status");
            service_id = json.getJSONObject("start_service").getString("id");
            printable = json.getString("printable");
            issue_date = json.getString("issue_date");

            // Only a WAIT ticket reads the metrics object. Any other status instead takes
            // stage.start as attention_time, so a waiting ticket has no attention time, and other
            // tickets keep zero metrics and a null current_ticket.
            if (this.status.equals("WAIT")) {
                JSONObject _metrics = json.getJSONObject("metrics");

                time_remaining_worst = _metrics.getInt("time_remaining_worst");
                time_remaining_best = _metrics.getInt("time_remaining_best");
                tickets_remaining = _metrics.getInt("tickets_remaining");
                go_to_waiting_room = _metrics.getBoolean("go_to_waiting_room");
                current_ticket = _metrics.getString("current_ticket");

            } else {
                attention_time = json.getJSONObject("stage").getString("start");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public Ticket () {

    }

    /**
     * getFields and getValues list seven entries in matching order, with numbers and the boolean
     * turned into text; a waiting ticket's attention_time value is null.
     */
    public String[] getFields() {
        return new String[]{"slot_name", "status", "time_remaining_worst", "time_remaining_best", "tickets_remaining", "go_to_waiting_room", "attention_time"};
    }

    public String[] getValues() {
        return new String[]{slot_name, status, String.valueOf(time_remaining_worst), String.valueOf(time_remaining_best), String.valueOf(tickets_remaining), String.valueOf(go_to_waiting_room), attention_time};
    }
}
