package com.belrato.filapp.ApiRest;

import android.content.Context;
import android.content.Intent;

import com.belrato.filapp.Filapp.Ticket.TicketCollection;
import com.belrato.filapp.GlobalState.Alerts;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.GlobalState.OnBooleanCallback;
import com.belrato.filapp.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que contiene todas las funcionalidades para comunicarce con la API de FilApp.
 */
public class HttpClient {

    private Alerts alerts;
    private AsyncHttpClient client = new AsyncHttpClient();

    /**
     * The Alerts instance is read once here, so a later change to the GlobalState alerts does not
     * reach this client.
     */
    public HttpClient(GlobalState globalState){
        alerts = globalState.getAlerts();
    }

    /** Obtener la URI absoluta a partir de la URI base de la api.
     * @param relativeUrl parte de la URI que se completa.
     * @return String que contiene la URI.
     */
    private String getAbsoluteUrl(String relativeUrl) {
        return Url.BASE_URL + relativeUrl;
    }

    /**
     * Realiza una petición GET al servidor.
     * @param url URI.
     * @param headerKey Arreglo que contiene los key para cada header enviado. (Puede ser null).
     * @param headerValues Arreglo que contiene los valores para cada header enviado. (Si headerKey es null, <br>
     *                     contiene el usuario y opcionalmente la contraseña <br>
     *                     para el header de autorización).
     * @param responseHandler JsonHttpResponseHandler a implementar.
     */
    private void get(String url, String[] headerKey, String[] headerValues, JsonHttpResponseHandler responseHandler) {
        // When headerKey is given it must have at least as many entries as headerValues, because
        // the loop runs over headerValues.
        if (headerKey != null) {
            for (int i = 0; i < headerValues.length; i++) {
                client.addHeader(headerKey[i], headerValues[i]);
            }
        } else if (headerValues != null){
            String password = "";
            if(headerValues.length > 1){
                password = headerValues[1];
            }
            // A single value, such as a token, is sent as the user with an empty password.
            client.setBasicAuth(headerValues[0],password);
        }
        client.get(getAbsoluteUrl(url), responseHandler);
    }

    /**
     * Realiza una petición POST al servidor.
     * @param url URI.
     * @param params Parámetros a enviar.
     * @param headerKey Arreglo que contiene los key para cada header enviado. (Puede ser null).
     * @param headerValues Arreglo que contiene los valores para cada header enviado. (Si headerKey es null, <br>
     *                     el primer valor se usa como usuario <br>
     *                     para el header de autorización).
     * @param responseHandler JsonHttpResponseHandler a implementar.
     */
    private void post(String url, RequestParams params, String[] headerKey, String[] headerValues, JsonHttpResponseHandler responseHandler){
        // Same header rules as get, except that any second value is ignored and the password is
        // always empty.
        if (headerKey != null) {
            for (int i = 0; i < headerValues.length; i++) {
                client.addHeader(headerKey[i], headerValues[i]);
            }
        }else if (headerValues != null){
            client.setBasicAuth(headerValues[0],"");
        }
        // Sends the parameters as a JSON body instead of form encoding. params must not be null.
        params.setUseJsonStreamer(true);
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Realiza una petición PUT al servidor.
     * @param url URI.
     * @param params Parámetros a enviar.
     * @param headerKey Arreglo que contiene los key para cada header enviado. (Puede ser null).
     * @param headerValues Arreglo que contiene los valores para cada header enviado. (Si headerKey es null, <br>
     *                     el primer valor se usa como usuario <br>
     *                     para el header de autorización).
     * @param responseHandler JsonHttpResponseHandler a implementar.
     */
    private void put(String url, RequestParams params, String[] headerKey, String[] headerValues, JsonHttpResponseHandler responseHandler){
        // Same header rules as post. The password is always empty and params must not be null.
        if (headerKey != null) {
            for (int i = 0; i < headerValues.length; i++) {
                client.addHeader(headerKey[i], headerValues[i]);
            }
        }else if (headerValues != null){
            client.setBasicAuth(headerValues[0],"");
        }
        // The body goes out as JSON, the same as in post.
        params.setUseJsonStreamer(true);
        client.put(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Realiza una petición DELETE al servidor.
     * @param url URI.
     * @param headerKey Arreglo que contiene los key para cada header enviado. (Puede ser null).
     * @param headerValues Arreglo que contiene los valores para cada header enviado. (Si headerKey es null, <br>
     *                     contiene el usuario y opcionalmente la contraseña <br>
     *                     para el header de autorización).
     * @param responseHandler JsonHttpResponseHandler a implementar.
     */
    private void delete(String url, String[] headerKey, String[] headerValues, JsonHttpResponseHandler responseHandler){
        // Same header rules as get: an optional second value is used as the password.
        if (headerKey != null) {
            for (int i = 0; i < headerValues.length; i++) {
                client.addHeader(headerKey[i], headerValues[i]);
            }
        } else if (headerValues != null){
            String password = "";
            if(headerValues.length > 1){
                password = headerValues[1];
            }
            client.setBasicAuth(headerValues[0],password);
        }
        client.delete(getAbsoluteUrl(url), responseHandler);
    }

    /**
     * Realiza un llamado GET a la API.
     * @param resource Tipo de dato a obtener. (Ticket, Job, Site, Provider).
     * @param identifier Identificador del recurso a obtener. (Input: 'recurso/identificador' / Código del recurso).
     * @param version Versión de la URL. (Input: V1.0 / 1.0/).
     * @param context Contexto desde donde se realiza el llamado.
     * @param headersKey Arreglo de key para los headers a enviar.
     * @param headersValues Arreglo de valores para los headers a enviar.
     * @param jsonHandlerSuccess Handler para completar operación.
     */
    public void getFromApi(final String resource, final String identifier, final String version, final Context context, final String[] headersKey, final String[] headersValues, final OnJSONResponseCallback jsonHandlerSuccess) {

        // identifier must not be null. An empty identifier requests the whole collection, e.g.
        // "1.0/sites".
        String url = version + resource;
        if (!identifier.equals("")) {
            url = url + "/" + identifier;
        }
        get(url, headersKey, headersValues, new JsonHttpResponseHandler() {
            // Only 200 reaches the callback. Any other success code completes silently and calls
            // nothing.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (statusCode == 200) {
                    jsonHandlerSuccess.onJSONResponse(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                if (errorResponse != null) {
                    manageError(errorResponse, context, jsonHandlerSuccess);
                } else {
                    alerts.showConnectionFailedAlert(context);
                }
            }
        });
    }

    /**
     * Realiza un llamado POST a la API. Sin respuesta de error, la petición se reintenta una vez.
     * @param resource Tipo de dato a obtener. (Ticket, Job, Site, Provider).
     * @param version Versión de la URL. (Input: V1.0 / 1.0/).
     * @param params Parámetros a enviar.
     * @param headersKey Arreglo de key para los headers a enviar.
     * @param headersValues Arreglo de valores para los headers a enviar.
     * @param context Contexto desde donde se realiza el llamado.
     * @param jsonHandlerSuccess Handler para completar operación.
     */
    public void postFromApi(final String resource, final String version, final RequestParams params, final String[] headersKey, final String[] headersValues, final Context context, final OnJSONResponseCallback jsonHandlerSuccess) {
        // No identifier is appended, so the resource name alone forms the path.
        String url = version + resource;
        post(url, params, headersKey, headersValues, new JsonHttpResponseHandler() {
            private boolean sentAgain = false;

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Both 200 and 201 count as success here, unlike GET and DELETE.
                if (statusCode == 200 || statusCode == 201) {
                    jsonHandlerSuccess.onJSONResponse(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                if (errorResponse != null) {
                    manageError(errorResponse,context,jsonHandlerSuccess);
                } else if (!sentAgain) {
                    // The same request is sent again once, with this handler, so the caller still
                    // gets at most one success response.
                    sentAgain = true;
                    post(url, params, headersKey, headersValues, this);
                } else {
                    alerts.showConnectionFailedAlert(context);
                }
            }
        });
    }

    /**
     * Realiza una petición PUT a la api.
     * @param resource Tipo de dato a obtener. (Ticket, Job, Site, Provider).
     * @param version Versión de la URL. (Input: V1.0 / 1.0/).
     * @param identifier Identificador del recurso a modificar. (Input: 'recurso/identificador' / Código del recurso).
     * @param params Parámetros a enviar.
     * @param headersKey Arreglo de key para los headers a enviar.
     * @param headersValues Arreglo de valores para los headers a enviar.
     * @param context Contexto desde donde se realiza el llamado.
     * @param jsonHandlerSuccess Handler para completar operación.
     */
    public void putFromApi(final String resource, final String version, final String identifier, final RequestParams params, final String[] headersKey, final String[] headersValues, final Context context, final OnJSONResponseCallback jsonHandlerSuccess) {
        String url = version + resource;
        // An empty identifier puts to the resource path itself.
        if (!identifier.equals("")) {
            url = url + "/" + identifier;
        }
        put(url, params, headersKey, headersValues, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Both 200 and 201 count as success; other success codes call nothing.
                if (statusCode == 200 || statusCode == 201) {
                    jsonHandlerSuccess.onJSONResponse(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                if (errorResponse != null) {
                    manageError(errorResponse, context, jsonHandlerSuccess);
                } else {
                    alerts.showConnectionFailedAlert(context);
                }
            }
        });
    }

    /**
     * Realiza un llamado DELETE al servidor.
     * @param resource Tipo de dato a obtener. (Ticket, Job, Site, Provider).
     * @param identifier Identificador del recurso a obtener. (Input: 'recurso/identificador' / Código del recurso).
     * @param version Versión de la URL. (Input: V1.0 / 1.0/).
     * @param context Contexto desde donde se realiza el llamado.
     * @param headersKey Arreglo de key para los headers a enviar.
     * @param headersValues Arreglo de valores para los headers a enviar.
     * @param jsonHandlerSuccess Handler para completar operación.
     */
    public void deleteFromApi(final String resource, final String identifier, final String version, final Context context, final String[] headersKey, final String[] headersValues, final OnJSONResponseCallback jsonHandlerSuccess) {

        String url = version + resource;
        // identifier must not be null, and an empty one targets the resource path itself.
        if (!identifier.equals("")) {
            url = url + "/" + identifier;
        }
        delete(url, headersKey, headersValues, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only 200 reaches the callback; a 204 or any other success code calls nothing.
                if (statusCode == 200) {
                    jsonHandlerSuccess.onJSONResponse(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                if (errorResponse != null) {
                    manageError(errorResponse, context, jsonHandlerSuccess);
                } else {
                    alerts.showConnectionFailedAlert(context);
                }
            }
        });
    }

    /**
     * Maneja el error, a partir de accionar y mostrar un mensaje apropiado.
     * @param errorJson JSON recibido como resultado del error.
     * @param context Contexto desde donde se realiza el llamado.
     * @param callback Callback para poder enviar información de acuerdo al error.
     */
    private void manageError(JSONObject errorJson, Context context, final OnJSONResponseCallback callback){
        try {
            String messageTitle = "";
            String messageBody = "";
            // A body without "message" throws here and shows the connection-failed alert, as no
            // body does.
            String error = errorJson.getString("message");
            int errorCode;

            // The server text is first mapped to a local code; anything unlisted becomes -1.
            switch (error) {
                case "NOT_FOUND":
                    errorCode =  0;
                    break;
                case "AUTHENTICATION_FAILED":
                    errorCode =  1;
                    break;
                case "INVALID_EMAIL":
                    errorCode = 2;
                    break;
                case "EMAIL_IN_USE":
                    errorCode = 3;
                    break;
                case "PASSWORD_TOO_SHORT":
                    errorCode =  4;
                    break;
                case "ACCOUNT_ISSUE_QUOTA_EXCEEDED":
                    errorCode =  5;
                    break;
                case "Internal Server Error":
                    errorCode =  6;
                    break;
                case "TICKET_NOT_FOUND":
                    errorCode =  7;
                    break;
                default:
                    errorCode =  -1;
                    break;
            }

            switch (errorCode){

                case  0:
                    alerts.showConnectionFailedAlert(context);
                    break;
                // An unknown message shows nothing and leaves the callback uncalled.
                case -1:
                    break;
                case  1:
                    messageTitle = context.getResources().getString(R.string.AUTHENTICATION_FAILED_TITLE);
                    messageBody = context.getResources().getString(R.string.AUTHENTICATION_FAILED_MESSAGE);
                    break;
                case  2:
                    messageTitle = context.getResources().getString(R.string.INVALID_EMAIL_TITLE);
                    messageBody = context.getResources().getString(R.string.INVALID_EMAIL_MESSAGE);
                    break;
                case  3:
                    messageTitle = context.getResources().getString(R.string.EMAIL_IN_USE_TITLE);
                    messageBody = context.getResources().getString(R.string.EMAIL_IN_USE_MESSAGE);
                    break;
                case  4:
                    messageTitle = context.getResources().getString(R.string.PASSWORD_TOO_SHORT_TITLE);
                    messageBody = context.getResources().getString(R.string.PASSWORD_TOO_SHORT_MESSAGE);
                    break;
                case  5:
                    messageTitle = context.getResources().getString(R.string.ACCOUNT_ISSUE_QUOTA_EXCEEDED_TITLE);
                    messageBody = context.getResources().getString(R.string.ACCOUNT_ISSUE_QUOTA_EXCEEDED_MESSAGE);
                    break;
                case  6:
                    alerts.showConnectionFailedAlert(context);
                    break;
                // The error body itself goes to the success callback, so callers must handle it as
                // a normal response.
                case  7:
                    callback.onJSONResponse(errorJson);
                    break;
            }

            // Only codes 1 to 5 fill both strings, so only they open this dialog.
            if (!messageTitle.equals("") && !messageBody.equals("")) {
                alerts.showDialog(context,
                        false,
                        messageTitle,messageBody,
                        context.getResources().getString(R.string.OK),
                        context.getResources().getString(R.string.CANCEL),
                        new OnBooleanCallback() {
                    @Override
                    public void onBooleanResponse(boolean response) {
                        // Accepting the dialog opens the ticket list; cancelling only closes it.
                        if (response) {
                            Intent intent = new Intent(context, TicketCollection.class);
                            context.startActivity(intent);
                        }
                    }
                });
            }

        }catch (JSONException e){
            e.printStackTrace();
            alerts.showConnectionFailedAlert(context);
        }

    }
}
