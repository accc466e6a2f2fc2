package com.belrato.filapp.ApiRestDataBaseBridge;

import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.belrato.filapp.ApiRest.HttpClient;
import com.belrato.filapp.ApiRest.OnJSONResponseCallback;
import com.belrato.filapp.ApiRest.Url;
import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.Job;
import com.belrato.filapp.Domain.ProviderFilapp;
import com.belrato.filapp.Domain.Service;
import com.belrato.filapp.Domain.Site;
import com.belrato.filapp.Domain.Ticket;
import com.belrato.filapp.Domain.User;
import com.belrato.filapp.GlobalState.Alerts;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.GlobalState.OnBooleanCallback;
import com.belrato.filapp.GlobalState.Utilities;
import com.loopj.android.http.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase encargada de comunicar la api con la base de datos y el procesamiento necesario de esta información.
 */
public class ApiRestDataBaseBridge {

    private Context context;
    private HttpClient client;
    private DataBaseHandler dataBase;
    private Alerts alerts;

    /**
     * Constructor de la clase.
     * @param globalState GlobalState de la aplicación.
     * @param context Contexto de la aplicación.
     */
    public ApiRestDataBaseBridge(GlobalState globalState, Context context){
        // The database, client and alerts are created only when GlobalState lacks them, then
        // stored so other instances reuse them.
        this.context = context;
        this.dataBase = globalState.getDataBase();
        if(dataBase == null){
            dataBase = new DataBaseHandler(context, DataBaseHandler.DB_NAME, null, DataBaseHandler.DB_VERSION);
            globalState.setDataBase(dataBase);
        }
        this.client = globalState.getClient();
        if(client == null){
            client = new HttpClient(globalState);
            globalState.setClient(client);
        }
        alerts = globalState.getAlerts();
        if(alerts == null){
            alerts = new Alerts();
            globalState.setAlerts(alerts);
        }
    }

    /**
     * Método encargado de obtener un ticket desde la api.
     * @param code Código del ticket a obtener.
     * @param notification_data Datos recibidos desde la notificación. (null si se usa para vigilancia normal de los Tickets del usuario).
     * @param callback Callback ejecutado al completar la operación.
     */
    public void getTicketFromApi(String code, final JSONObject notification_data, final OnBooleanCallback callback){
        client.getFromApi(Url.TICKET, code, Url.VERSION_1, context, null, null, new OnJSONResponseCallback() {
            @Override
            public void onJSONResponse(JSONObject jsonResponse) {
                try {
                    switch (jsonResponse.getString("status")){
                        case "success":
                            // The ticket is stored unless the local copy of the ticket, or of the
                            // job named by "jid", is already marked DELETED.
                            boolean insert = true;
                            Ticket ticket = new Ticket(jsonResponse.getJSONObject("data"));
                            List<Ticket> registeredTicket = dataBase.getTickets("id",ticket.id);
                            List<Job> registeredJob = new ArrayList<>();
                            if(notification_data != null && notification_data.has("jid")){
                                registeredJob = dataBase.getJobs("id", notification_data.getString("jid"));
                            }
                            if(registeredTicket.size() > 0 && registeredTicket.get(0).status.equals("DELETED")){
                                insert = false;
                            }
                            if(registeredJob.size() > 0 && registeredJob.get(0).status.equals("DELETED")){
                                insert = false;
                            }
                            if(insert) {
                                dataBase.insertTicket(ticket);
                                // Once the ticket is stored, the local job that produced it is
                                // removed.
                                if(notification_data != null && notification_data.has("jid")) {
                                    dataBase.deleteJobs("id", notification_data.getString("jid"));
                                }
                            }

                            // A skipped insert still reports true. Any status other than "success"
                            // or "error" calls no callback.
                            callback.onBooleanResponse(true);
                            break;
                        case "error":
                            callback.onBooleanResponse(false);
                            break;
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    callback.onBooleanResponse(false);
                }
            }
        });
    }

    /**
     * Método encargado de obtener un Job desde la api.
     * @param oldJob Job recibido desde el envío de la notificación (Identificador).
     * @param user Usuario cuyo Token se envía como credencial de autorización para la obtención del Job desde la api.
     * @param callback Callback ejecutado al completar la operación.
     */
    public void getJobFromApi(final Job oldJob, User user, final OnBooleanCallback callback){
        // The user's token is sent as the Basic-auth user with an empty password.
        String [] headerValues = {user.token};
        client.getFromApi(Url.JOB, oldJob.id, Url.VERSION_1, context, null, headerValues, new OnJSONResponseCallback() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onJSONResponse(JSONObject jsonResponse) {
                try {
                    switch (jsonResponse.getString("status")){
                        case "success":
                            List<Job> registetedJob = dataBase.getJobs("id", oldJob.id);
                            // A job already marked DELETED locally is left as is and reported as
                            // handled.
                            if(registetedJob.size() > 0 && registetedJob.get(0).status.equals("DELETED")){
                                callback.onBooleanResponse(true);
                                return;
                            }

                            JSONObject jsonJob = jsonResponse.getJSONObject("data");
                            // Copies the service and site from the local job onto the fetched one,
                            // because deleteJob looks up names through these ids.
                            jsonJob.put("service_id", oldJob.serviceId);
                            jsonJob.put("site_id", oldJob.siteId);

                            Job job = new Job(jsonJob);
                            manageJobs(job,callback);
                            break;
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    callback.onBooleanResponse(false);
                }
            }
        });
    }

    /**
     * Método para procesar un Job dependiendo de su estado.
     * @param job Job a procesar.
     * @param callback Callback ejecutado una vez el proceso ha sido completado.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void manageJobs(final Job job, final OnBooleanCallback callback){
        switch (job.status){
            case "DONE":
                try {
                    // job.fields holds Base64-encoded JSON that is decoded as UTF-8.
                    JSONObject jsonJob = new JSONObject(new String(Base64.decode(job.fields, Base64.DEFAULT), StandardCharsets.UTF_8));
                    // "jid" lets getTicketFromApi check this job's DELETED mark and remove the job
                    // once the ticket is stored.
                    jsonJob.put("jid",job.id);
                    String ticket_tuid = jsonJob.getJSONObject("ticket").getString("tuid");
                    getTicketFromApi(ticket_tuid, jsonJob, new OnBooleanCallback() {
                        @Override
                        public void onBooleanResponse(boolean ticket_despacho) {
                            // If the ticket cannot be fetched, the job is treated like a pending
                            // one and dropped once it has waited too long.
                            if (!ticket_despacho) {
                                verificateJobTime(job);
                            }
                            callback.onBooleanResponse(true);
                        }
                    });
                }catch (JSONException e){
                    e.printStackTrace();
                    callback.onBooleanResponse(false);
                }
                break;
            case "PENDING":
                verificateJobTime(job);
                callback.onBooleanResponse(true);
                break;
            case "DELETED":
                callback.onBooleanResponse(true);
                break;
            // Any status other than DONE, PENDING or DELETED removes the job and shows the failure
            // alert.
            default:
                deleteJob(job);
                callback.onBooleanResponse(true);
                break;
        }
    }

    /**
     * Método encargado de verificar que el tiempo que ha estado en espera un Job no ha sobrepasado el tiempo permitido para el mismo.
     * @param job Job recibido.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void verificateJobTime(Job job){
        Date job_date = Utilities.getDateFromString(job.created_date);
        long difference = Utilities.compareDates(job_date, new Date());
        // Tiempo máximo de espera: 3 minutos.
        if(Math.abs(difference) > 180000L){
            deleteJob(job);
        }
    }

    /**
     * Método encargado de eliminar un Job, desplegando una alerta.
     * @param job Job recibido.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void deleteJob(Job job){
        // The job's site, the site's provider and the service must exist locally; an empty site or
        // service list throws here.
        Site site = dataBase.getSites("id", job.siteId).get(0);
        ProviderFilapp provider = dataBase.getProvider("id", site.provider);
        Service service = dataBase.getServices("id", job.serviceId).get(0);
        // The alert is built from the local rows before the job row is removed.
        alerts.showJobFailedAlert(context, provider.name, service.name);
        dataBase.deleteJobs("id", job.id);
    }

    /**
     * Método encargado de llenar la base de datos con Sites obtenidos desde la api.
     * @param callback Callback ejecutado una vez se completa el proceso.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void getSitesFromAPI(final OnBooleanCallback callback){
        client.getFromApi(Url.SITES_GET, "", Url.VERSION_1, context, null, null, new OnJSONResponseCallback() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onJSONResponse(JSONObject jsonResponse) {
                try {
                    List<Site> sites = new ArrayList<>();

                    // Sites come nested under data.sites, while providers come as a bare array
                    // under data.
                    JSONArray siteCollection = jsonResponse.getJSONObject("data").getJSONArray("sites");
                    for (int i = 0; i < siteCollection.length(); i++) {
                        JSONObject jsonSite = siteCollection.getJSONObject(i);
                        sites.add(new Site(jsonSite));
                    }
                    // An empty list still updates the cache time below.
                    dataBase.insertSites(sites);

                    // The cache time is written only after every site has parsed and been
                    // inserted.
                    dataBase.insertSettings("sites_cache_time", Utilities.currentTime());
                    callback.onBooleanResponse(true);
                }catch (JSONException e){
                    e.printStackTrace();
                    callback.onBooleanResponse(false);
                }
            }
        });
    }

    /**
     * Método encargado de llenar la base de datos con los Providers disponibles obtenidos desde la api.
     * @param callback Callback ejecutado una vez se completa el proceso.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void getProvidersAPI(final OnBooleanCallback callback){
        client.getFromApi(Url.PROVIDERS_GET, "", Url.VERSION_1, context, null, null, new OnJSONResponseCallback() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onJSONResponse(JSONObject jsonResponse) {
                try {
                    List<ProviderFilapp> providerCollection = new ArrayList<>();

                    JSONArray providersArray = jsonResponse.getJSONArray("data");
                    for (int i = 0; i < providersArray.length(); i++) {
                        JSONObject jsonProvider = providersArray.getJSONObject(i);
                        // Providers in any other status are dropped and are not stored.
                        if(jsonProvider.getString("status").equals("AVAILABLE")) {
                            providerCollection.add(new ProviderFilapp(jsonProvider));
                        }
                    }
                    // Clearing happens only after the whole array has parsed, so a parse error
                    // leaves the old providers in place.
                    dataBase.deleteProviders();
                    dataBase.insertProvider(providerCollection);

                    dataBase.insertSettings("providers_cache_time",Utilities.currentTime());
                    callback.onBooleanResponse(true);
                }catch (JSONException e){
                    e.printStackTrace();
                    callback.onBooleanResponse(false);
                }
            }
        });
    }
}
