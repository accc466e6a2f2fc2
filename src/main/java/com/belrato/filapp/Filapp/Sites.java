/*
 * Lists the sites of one provider, whose id comes from the launching intent's "provider" extra.
 * onCreate sets up the list, the shared database and HTTP client and a loading dialog, then
 * getSites reads that provider's sites from the local database. When the database holds no sites
 * at all, all sites are first fetched through the bridge and getSites runs again; when it holds
 * none for this provider, they are fetched from the API, stored and listed, and an empty answer
 * shows a no-sites alert that can close the screen. A list tap stamps the site's last use, saves
 * it as recent and opens its services.
 */
package com.belrato.filapp.Filapp;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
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
import com.belrato.filapp.ApiRestDataBaseBridge.ApiRestDataBaseBridge;
import com.belrato.filapp.Custom.SiteProviderAdapter;
import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.Site;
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

public class Sites extends AppCompatActivity {

    // Layout
    private ListView listView;

    // Content
    private String providerId;

    // Others
    private List<Site> sites;
    /**
     * Loading dialog shown in initGlobalVariables and dismissed by setAdapter or by the empty and
     * error paths of getProviderSitesAPI.
     */
    private Dialog dialog;

    // Global variables
    private GlobalState globalState;
    private Context context;
    private Alerts alerts;
    /**
     * Shared HTTP client, used by getProviderSitesAPI.
     */
    private HttpClient client;
    private DataBaseHandler dataBase;
    private ApiRestDataBaseBridge apiRestDataBaseBridge;

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        initLayoutComponents();
        configureToolBar();
        initGlobalVariables();
        initListeners();
        // Must run before getSites, which filters and fetches by providerId.
        getContent();
        getSites();
    }

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    /******************************************************************************************************************
     INITIALIZATION
     ******************************************************************************************************************/
    private void initLayoutComponents() {
        listView = findViewById(R.id.listView);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void initGlobalVariables() {
        globalState = ((GlobalState) getApplication());
        context = this;
        alerts = globalState.getAlerts();
        apiRestDataBaseBridge = new ApiRestDataBaseBridge(globalState, context);
        dialog = alerts.showLoadingAlert(context, Utilities.getString(context, R.string.LOADING_SITES));

        dataBase = globalState.getDataBase();
        if(dataBase == null) {
            dataBase = new DataBaseHandler(context, DataBaseHandler.DB_NAME, null, DataBaseHandler.DB_VERSION);
            globalState.setDataBase(dataBase);
        }

        // Same reuse as the database: the client is taken from GlobalState, or created and stored
        // there on first use.
        client = globalState.getClient();
        if(client == null) {
            client = new HttpClient(globalState);
            globalState.setClient(client);
        }
    }

    private void initListeners() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // sites is the same list handed to the adapter, so the position indexes it
                // directly.
                Site site = sites.get(position);
                site.last_use = Utilities.currentTime();

                dataBase.updateRecentSite(site);

                Utilities utilities = new Utilities();
                utilities.goToServices(context, site);
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void configureToolBar(){
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        ConstraintLayout actionBarLayout = (ConstraintLayout) actionBar.getCustomView();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar));

        TextView title = actionBarLayout.findViewById(R.id.title);
        // Unlike Search, this screen keeps the title visible and leaves the search field in its
        // layout state.
        title.setText(R.string.TITLE_PROVIDERS);
    }

    private void getContent() {
        // Null when the extra is missing; getProviderSitesAPI then makes no request.
        providerId = getIntent().getStringExtra("provider");
    }

    /******************************************************************************************************************
     DATA
     ******************************************************************************************************************/
    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void getSites() {
        if (dataBase.searchSitesDataBase()) {
            // Only this provider's sites; an empty result falls through to the API request below.
            sites = dataBase.getSites("provider", providerId);
            if(sites.size() > 0) {
                setAdapter();
            }else{
                // No local sites for this provider, fetch them from the API
                getProviderSitesAPI();
            }
        } else {
            apiRestDataBaseBridge.getSitesFromAPI(new OnBooleanCallback() {
                @Override
                public void onBooleanResponse(boolean result) {
                    // Only a successful fetch reruns getSites, which then takes the local database
                    // branch.
                    if(result) getSites();
                }
            });
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void getProviderSitesAPI() {

        // Skips the request for a null or empty provider id.
        if(providerId != null && !providerId.equals("")) {

            // Asks the API for this provider's sites; the reply is handled asynchronously in
            // onJSONResponse.
            client.getFromApi("sites", providerId, "1.0/", context, null, null, new OnJSONResponseCallback() {
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                @Override
                public void onJSONResponse(JSONObject response) {
                    try {
                        // A fresh list replaces sites, so setAdapter shows only what this response
                        // holds.
                        sites = new ArrayList<>();

                        // Expects the sites under data.sites; any missing key or bad item throws
                        // JSONException, which closes the loading dialog with the connection
                        // alert.
                        JSONArray siteArr = response.getJSONObject("data").getJSONArray("sites");
                        for(int index = 0; index < siteArr.length(); index++) {
                            JSONObject json = siteArr.getJSONObject(index);

                            // Each item gets a provider object holding only this id before Site is
                            // built, e.g. {"name":"A"} becomes {"name":"A","provider":{"id":"7"}}
                            // for provider "7".
                            JSONObject providerJSON = new JSONObject().put("id", providerId);
                            json = json.put("provider", providerJSON);

                            Site site = new Site(json);

                            sites.add(site);
                        }

                        // The fetched sites are stored even when the list is empty.
                        dataBase.insertSites(sites);

                        if(sites.size() > 0){
                            setAdapter();
                        }else{
                            dialog.dismiss();
                            // A true answer from the alert closes this screen.
                            alerts.showNoSitesAlert(context, new OnBooleanCallback() {
                                @Override
                                public void onBooleanResponse(boolean result) {
                                    if(result) finish();
                                }
                            });
                        }


                    } catch (JSONException e ) {
                        e.printStackTrace();
                        dialog.dismiss();
                        alerts.showConnectionFailedAlert(context);
                    }

                }
            });
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void setAdapter() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The adapter reads the sites field, so that field must be filled before this call.
        SiteProviderAdapter sitesAdapter = new SiteProviderAdapter(null, sites, context, displayMetrics, globalState);
        listView.setAdapter(sitesAdapter);

        // Ends the loading dialog on the success path.
        dialog.dismiss();
    }

}
