/*
 * Holds a device's id, token, API id and token update time.
 */
package com.belrato.filapp.Domain;

public class Device {

    public String id;
    public String token;
    public String API_id;
    public long token_update;

    public Device() {

    }
}
