/*
 * Lists the services offered at one site and opens ServiceDetails for the tapped one. onCreate
 * sets up the layout and toolbar, opens the loading dialog in initGlobalVariables, reads the site
 * id, wires the click listener and then loads. getServices shows services from the local database
 * when the cache check passes and the site has rows. Otherwise getServicesAPI fetches the site
 * from the API, replaces that site's stored services, records the cache time and calls getServices
 * again, so the list always comes from the database. The dialog closes in setAdapter, on the
 * no-services alert or on a parse failure.
 */
package com.belrato.filapp.Filapp.Services;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.belrato.filapp.ApiRest.HttpClient;
import com.belrato.filapp.ApiRest.OnJSONResponseCallback;
import com.belrato.filapp.Custom.ServiceAdapter;
import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.Service;
import com.belrato.filapp.GlobalState.Alerts;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.GlobalState.OnBooleanCallback;
import com.belrato.filapp.GlobalState.Utilities;
import com.belrato.filapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Services extends AppCompatActivity {

    // Layout components
    private ListView listView;

    // Content variables
    private String siteId;
    /**
     * Backs the adapter; the click listener indexes it by row position, so it must be the same
     * list the adapter shows.
     */
    private List<Service> services;

    // Global variables
    private Context context;
    private GlobalState globalState;
    private Alerts alerts;
    /**
     * Opened once in initGlobalVariables.
     */
    private Dialog dialog;

    // Api variables
    private DataBaseHandler dataBase;

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        initLayoutComponents();
        configureToolBar();
        initGlobalVariables();
        // siteId must be read before getServices, which filters and fetches by it.
        getContent();
        initListeners();
        getServices();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    // Component configuration
    private void initLayoutComponents(){
        listView = findViewById(R.id.listView);
    }

    private void configureToolBar() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        ActionBar toolbar = getSupportActionBar();
        toolbar.setDisplayShowCustomEnabled(true);
        toolbar.setDisplayShowTitleEnabled(false);
        toolbar.setDisplayHomeAsUpEnabled(true); //show back button
        toolbar.setDisplayShowHomeEnabled(true);
        toolbar.setCustomView(R.layout.action_bar);

        ConstraintLayout cl = (ConstraintLayout)toolbar.getCustomView();

        toolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar));

        TextView textTitle = cl.findViewById(R.id.title);
        textTitle.setText(R.string.TITLE_SERVICES);
    }

    // Get variables and content
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void initGlobalVariables(){
        // The application object must be a GlobalState; the database handler and the HTTP client
        // are shared through it.
        globalState = (GlobalState) getApplication();
        context = this;
        alerts = globalState.getAlerts();

        // The loading dialog opens here and is dismissed in setAdapter, or when the fetch brings no
        // services or fails.
        dialog = alerts.showLoadingAlert(
            context,
            Utilities.getString(context, R.string.LOADING_SERVICES)
        );

        dataBase = globalState.getDataBase();
        if (dataBase == null) {
            dataBase = new DataBaseHandler(
                context,
                DataBaseHandler.DB_NAME,
                null,
                DataBaseHandler.DB_VERSION
            );
            globalState.setDataBase(dataBase);
        }
    }

    private void getContent(){
        Intent mIntent = getIntent();
        siteId = mIntent.getStringExtra("site");
    }

    private void initListeners(){
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent mIntent = new Intent(context, ServiceDetails.class);
                // Passes the tapped service's id and this site's id under the keys
                // ServiceDetails.getContent reads.
                mIntent.putExtra("service", services.get(i).id);
                mIntent.putExtra("site", siteId);
                startActivity(mIntent);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void getServices(){
        // The local cache is tried first. The API is called when the services cache is stale or
        // when this site has no cached services.
        if (dataBase.searchServicesDataBase()) {
            // Only rows whose site column equals siteId are returned, so another site's cached
            // services do not appear here.
            services = dataBase.getServices("site", siteId);
            if (services.size() > 0) {
                setAdapter();
            }
            else {
                getServicesAPI();
            }
        }
        else {
            getServicesAPI();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void getServicesAPI(){
        // Reuses the shared client, creating and storing it on first use.
        HttpClient client = globalState.getClient();
        if (client == null) {
            client = new HttpClient(globalState);
            globalState.setClient(client);
        }
        // Requests the site resource for siteId; its services arrive in the "services" array under
        // "data".
        client.getFromApi(
            "site",
            siteId,
            "1.0/",
            context,
            null,
            null,
            new OnJSONResponseCallback() {
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                @Override
                public void onJSONResponse(JSONObject api_response) {
                    try {
                        // A fresh list for each response, so a re-fetch never appends to earlier
                        // results.
                        services = new ArrayList<>();
                        JSONArray servicesJson = api_response.getJSONObject("data").getJSONArray("services");
                        // This site's old rows are removed before the new ones are parsed, so
                        // services dropped on the server disappear; a response with no services
                        // leaves the site with no stored rows.
                        dataBase.deleteServices("site", siteId);
                        for (int i=0;i<servicesJson.length();i++){
                            JSONObject currentServiceObject = servicesJson.getJSONObject(i);
                            Service s = new Service(currentServiceObject);
                            // Tagging each service with siteId is what lets getServices("site",
                            // siteId) find them afterwards.
                            s.site = siteId;
                            services.add(s);
                        }
                        if (services.size() > 0) {
                            dataBase.insertServices(services);
                            // Stores the current time as the "services_cache_time" setting right
                            // after the insert.
                            dataBase.insertSettings(
                                "services_cache_time",
                                Utilities.currentTime()
                            );
                            // Re-enters getServices so that the fetched list is shown through the
                            // same database path as the cached case.
                            getServices();
                        }
                        else {
                            // No services: close the loading dialog and alert; a positive answer
                            // finishes the activity and returns to the previous screen.
                            dialog.dismiss();
                            alerts.showNoServicesAlert(context, new OnBooleanCallback() {
                                @Override
                                public void onBooleanResponse(boolean response) {
                                    if (response) {
                                        finish();
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Missing keys or malformed JSON are reported to the user as a connection
                        // failure after the dialog closes.
                        dialog.dismiss();
                        alerts.showConnectionFailedAlert(context);
                    }
                }
            }
        );
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void setAdapter(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        ServiceAdapter serviceAdapter = new ServiceAdapter(services, context, displayMetrics);
        listView.setAdapter(serviceAdapter);
        // The loading dialog is closed only after the adapter is attached, so the list is already
        // filled when it disappears.
        dialog.dismiss();
    }
}
