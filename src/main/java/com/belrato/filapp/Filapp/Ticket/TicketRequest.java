/*
 * Requests a service ticket for the service and site given in the launching Intent, first making
 * sure this device is registered with the server. onCreate shows a loading dialog, reads the
 * extras and starts getDeviceIdForTicket. That method looks at the last stored Device and takes
 * one of three paths: create a device from the Firebase instance token, register it through the
 * "device" endpoint, or go straight to the "ticket" endpoint. Each branch that ends the flow
 * dismisses the shared loading dialog and shows either a failure alert or the success alert, whose
 * accept button opens TicketCollection.
 */
package com.belrato.filapp.Filapp.Ticket;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.belrato.filapp.ApiRest.HttpClient;
import com.belrato.filapp.ApiRest.OnJSONResponseCallback;
import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.Device;
import com.belrato.filapp.Domain.Job;
import com.belrato.filapp.GlobalState.Alerts;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.GlobalState.OnBooleanCallback;
import com.belrato.filapp.GlobalState.Utilities;
import com.belrato.filapp.R;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketRequest extends AppCompatActivity {

    /**
     * Loading dialog returned by Alerts.showLoadingAlert; kept as a field so each branch of the
     * async flow, and onDestroy, can close it.
     */
    private Dialog dialog;
    /**
     * Shared instance taken from GlobalState, and created there by initGlobalVariables if none
     * exists yet.
     */
    private DataBaseHandler dataBase;
    private Context context;
    private HttpClient client;

    /**
     * Copied from the Intent extras in getContent; serviceId is sent with the ticket request, and
     * both ids are stored on the new Job.
     */
    private String serviceId;
    private String siteId;
    /**
     * Sent as the only auth key of the ticket request; the device registration call sends none.
     */
    private String authKey;

    private Alerts alerts;

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The call order matters. initGlobalVariables sets up the database, the HTTP client and
        // the loading dialog that getDeviceIdForTicket and its callbacks use. getContent must fill
        // serviceId and siteId before the ticket response reads them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        configureToolBar();
        initGlobalVariables();
        getContent();
        getDeviceIdForTicket();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // closed before super.onDestroy. The null check covers the case where initGlobalVariables
        // never ran.
        if(dialog != null){
            if (dialog.isShowing()){
                dialog.dismiss();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void configureToolBar(){
        Window window = getWindow();

        // setStatusBarColor exists only from Lollipop on, so older versions keep the theme's
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimary));
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        actionBar.setCustomView(R.layout.action_bar);
        // The cast requires the root view of R.layout.action_bar to be a ConstraintLayout; the
        // title TextView is then looked up inside it.
        ConstraintLayout abConstraintLayout = (ConstraintLayout) actionBar.getCustomView();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar));

        TextView title = abConstraintLayout.findViewById(R.id.title);
        title.setText(R.string.TITLE_TICKET_REQUEST);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void initGlobalVariables(){
        // The database and HTTP client live on the Application object so that screens share them;
        // whichever screen first finds one missing creates it and stores it back.
        GlobalState globalState = (GlobalState) getApplication();

        context = this;
        alerts = globalState.getAlerts();
        // The dialog appears before any work starts and stays up across the async calls until a
        // branch dismisses it.
        dialog = alerts.showLoadingAlert(context, Utilities.getString(context, R.string.LOADING_REQUEST));

        dataBase = globalState.getDataBase();

        if (dataBase == null) {
            dataBase = new DataBaseHandler(context, DataBaseHandler.DB_NAME, null, DataBaseHandler.DB_VERSION);
            globalState.setDataBase(dataBase);
        }

        client = globalState.getClient();

        if (client == null){
            client = new HttpClient(globalState);
            globalState.setClient(client);
        }
    }

    private void getContent() {
        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, and such nulls pass unchanged into the
        // request params and the stored Job.
        authKey = intent.getStringExtra("authKey");

        serviceId = intent.getStringExtra("serviceId");
        siteId = intent.getStringExtra("siteId");
    }

    private void getDeviceIdForTicket(){
        // An empty API_id marks a device that is stored locally but not yet registered on the
        // server, which is the state the Firebase branch below stores.
        final Device device = dataBase.getLastDevice();

        if(device != null) {
            if (!device.API_id.equals("")){
                requestTicketFromAPI(device);
            }else{
                getDeviceIdFromAPI(device);
            }
        }else{
            // No stored device yet: register one from the Firebase instance token
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                // If the token can't be fetched, the loading dialog closes, the
                                // user gets an alert and the flow stops here.
                                dialog.dismiss();
                                alerts.showNoDeviceAlert(context);
                                return;
                            }

                            // The Android ID becomes the local device id sent as device_id at
                            // registration, and the Firebase token goes out as push_token.
                            String android_id = Settings.Secure.getString(context.getContentResolver(),
                                    Settings.Secure.ANDROID_ID);

                            String deviceToken = task.getResult().getToken();

                            Device device = new Device();

                            device.id = android_id;
                            device.API_id = "";
                            device.token = deviceToken;
                            device.token_update = Utilities.currentTime();

                            dataBase.insertDevice(device);

                            // Recursing re-reads the stored device; when getLastDevice returns the
                            // one just inserted, its empty API_id routes it to getDeviceIdFromAPI.
                            getDeviceIdForTicket();
                        }
                    });
        }
    }

    private void getDeviceIdFromAPI(final Device device) {
        // Registration uses API version "1.1/" and no auth key. Any status other than success, or a
        // reply without the id, leaves the device unregistered: no ticket is requested, the
        // loading dialog closes and the no-device alert shows.
        RequestParams postParams = new RequestParams();
        postParams.put("device_id", device.id);
        postParams.put("os", "ANDROID");
        postParams.put("push_token", device.token);

        client.postFromApi("device", "1.1/", postParams, null, null, context, new OnJSONResponseCallback() {
            @Override
            public void onJSONResponse(JSONObject jsonObject) {
                try {
                    String status = jsonObject.getString("status");
                    if(status.equals("success")){

                        JSONObject data = jsonObject.getJSONObject("data");

                        // The server id replaces the empty API_id, and the device is stored again
                        // so a later getLastDevice can return it with the id set.
                        device.API_id = data.getString("id");

                        dataBase.insertDevice(device);
                        requestTicketFromAPI(device);
                    } else {
                        dialog.dismiss();
                        alerts.showNoDeviceAlert(context);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                    alerts.showNoDeviceAlert(context);
                }
            }
        });
    }

    private void requestTicketFromAPI(Device device) {

        // postFromApi takes auth keys as an array, so the single key is wrapped; registration
        // passes null in that slot.
        String[] currentAuthKey  = {authKey};

        RequestParams postParams = new RequestParams();
        // With the JSON streamer on, loopj sends these params as a JSON body instead of form
        // fields; registration leaves it off.
        postParams.setUseJsonStreamer(true);

        postParams.put("service_id", serviceId);
        // The server-issued API_id is sent here, not the local Android ID used at registration.
        postParams.put("device_id", device.API_id);

        client.postFromApi("ticket", "1.0/", postParams, null, currentAuthKey, context, new OnJSONResponseCallback() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.O)
            public void onJSONResponse(JSONObject jsonObject) {

                try {
                    String status = jsonObject.getString("status");

                    if(status.equals("success")){
                        JSONObject data = jsonObject.getJSONObject("data");
                        JSONObject jsonJob = data.getJSONObject("job");

                        // Only the job id comes from the response. Service and site come from the
                        // Intent, and every new job starts as PENDING.
                        Job job = new Job();
                        job.id = jsonJob.getString("id");
                        job.serviceId = serviceId;
                        job.siteId = siteId;
                        job.status = "PENDING";

                        dataBase.insertJob(job);

                        dialog.dismiss();

                        // The loading dialog is already closed at this point. The success alert
                        // has no cancel button, so its callback answers true. NEW_TASK with
                        // CLEAR_TASK empties the current task before TicketCollection starts, so
                        // back does not return here.
                        alerts.showRequestTicket(context, new OnBooleanCallback() {
                            @Override
                            public void onBooleanResponse(boolean response) {
                                if (response) {
                                    Intent intent = new Intent(context, TicketCollection.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    TicketRequest.this.startActivity(intent);
                                }
                            }
                        });
                    } else {
                        // A non-success status and a malformed reply end the same way: the loading
                        // dialog closes and a failure dialog appears with only a title and an OK
                        // button that does nothing further.
                        dialog.dismiss();
                        alerts.showDialog(context, false, Utilities.getString(context, R.string.FAILED_JOB_TITLE), null,
                                Utilities.getString(context, R.string.OK), null, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                    alerts.showDialog(context, false, Utilities.getString(context, R.string.FAILED_JOB_TITLE), null,
                            Utilities.getString(context, R.string.OK), null, null);
                }
            }
        });
    }
}
