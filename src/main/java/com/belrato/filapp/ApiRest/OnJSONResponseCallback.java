package com.belrato.filapp.ApiRest;

import org.json.JSONObject;

/**
 * Interface de utilización de respuestas JSON como Callback para manejar las respuestas al llamado a la api.
 */
public interface OnJSONResponseCallback {

    /**
     * Receives the success body, or the error body for TICKET_NOT_FOUND.
     */
    void onJSONResponse(JSONObject jsonResponse);
}
