/*
 * Shows one service offered at a site: a map marker at the site's location, a list of the
 * service's details fetched from the API, and a request-ticket button that appears once those
 * details load. onCreate runs in a fixed order: layout, toolbar, shared state, asynchronous map
 * request, intent extras, site and provider from the database, a first configureMap, and finally
 * the service fetch. configureMap is called both from onCreate and from onMapReady, and it draws
 * only when the map and the site are both set, so whichever arrives second places the marker.
 * requestTicket first checks the service's availability schedule against the current time. It then
 * gets a logged-in user through AccountLogin and starts TicketRequest with the token and the two
 * ids.
 */
package com.belrato.filapp.Filapp.Services;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belrato.filapp.ApiRest.HttpClient;
import com.belrato.filapp.ApiRest.OnJSONResponseCallback;
import com.belrato.filapp.Custom.ServiceDetailsAdapter;
import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.ProviderFilapp;
import com.belrato.filapp.Domain.Site;
import com.belrato.filapp.Domain.User;
import com.belrato.filapp.Filapp.Account.AccountLogin;
import com.belrato.filapp.Filapp.Account.OnUserCallback;
import com.belrato.filapp.Filapp.Ticket.TicketRequest;
import com.belrato.filapp.GlobalState.Alerts;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.R;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDetails extends AppCompatActivity implements OnMapReadyCallback {

    // Layout components
    private ListView listView;
    /**
     * Made visible in setData, so it shows only after a successful service response has set the
     * service field.
     */
    private Button requetsTicket;
    private TextView serviceName;

    // Global variables
    private Context context;
    private GlobalState globalState;
    private Alerts alerts;

    // Content variables
    private String serviceId;
    private String siteId;
    /**
     * The "data" object of the API response, null until the fetch succeeds; setAdapter and
     * validateAtentionScheduler read from it.
     */
    private JSONObject service;
    private Site site;
    private ProviderFilapp provider;
    /**
     * Null until onMapReady delivers it; configureMap skips drawing while it is null.
     */
    private GoogleMap map;

    /**
     * Set only from the AccountLogin callback; its token is passed to TicketRequest.
     */
    private User user;

    // Api variables
    private DataBaseHandler dataBase;
    /**
     * The HTTP client is shared through GlobalState and created lazily if no other screen has made
     * it yet.
     */
    private HttpClient client;

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_details);

        initLayoutComponents();
        configureToolBar();
        initGlobalVariables();
        initMap();
        getContent();
        // getSite needs the database from initGlobalVariables and siteId from getContent.
        // getProvider needs the site, and configureMap needs the provider for the marker title, so
        // these calls cannot be reordered.
        getSite();
        getProvider();
        configureMap();
        getService();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Covers the case where the map arrives after onCreate has already loaded the site.
        configureMap();
    }

    private void initMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // Registers this activity as the callback, so onMapReady receives the map asynchronously.
        mapFragment.getMapAsync(this);
    }

    private void configureMap() {
        if (map != null && site != null) {
            LatLng location = new LatLng(site.location_latitude, site.location_longitude);
            map.moveCamera(CameraUpdateFactory.newLatLng(location));
            // moveCamera centres on the site at once, then animateCamera zooms to level 16 on the
            // same point.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 16));

            MarkerOptions marker = new MarkerOptions();
            marker.position(location);
            marker.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_marker));
            // For example, provider "A", site "B" and area "C" give the title "A - B - C";
            // provider must be non-null here.
            marker.title(provider.name + " - " + site.name + " - " + site.area);

            map.addMarker(marker);
        }
    }

    // Component configuration
    private void initLayoutComponents() {
        listView = findViewById(R.id.listView);
        requetsTicket = findViewById(R.id.requestTicket);
        serviceName = findViewById(R.id.serviceName);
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
        textTitle.setText(R.string.TITLE_SERVICE_DETAILS);
    }

    // Get variables and content
    private void initGlobalVariables() {
        globalState = (GlobalState) getApplication();
        context = this;
        alerts = globalState.getAlerts();

        dataBase = globalState.getDataBase();
        if (dataBase == null){
            dataBase = new DataBaseHandler(
                context,
                DataBaseHandler.DB_NAME,
                null,
                DataBaseHandler.DB_VERSION
            );
            globalState.setDataBase(dataBase);
        }

        client = globalState.getClient();
        if (client == null){
            client = new HttpClient(globalState);
            globalState.setClient(client);
        }
    }

    private void getContent() {
        Intent mIntent = getIntent();
        // Keys "service" and "site" match the extras that Services puts on its intent.
        serviceId = mIntent.getStringExtra("service");
        siteId = mIntent.getStringExtra("site");
    }

    private void getSite() {
        // Takes the first site row whose id matches; at least one row must exist, because get(0)
        // on an empty result throws.
        site = dataBase.getSites("id", siteId).get(0);
    }

    private void getProvider() {
        if (site != null) {
            provider = dataBase.getProvider("id", site.provider);
        }
    }

    private void getService() {
        if (client == null){
            client = new HttpClient(globalState);
            globalState.setClient(client);
        }
        // The response is handled asynchronously; the list and the ticket button are filled only
        // from the callback.
        client.getFromApi(
            "service",
            serviceId,
            "1.0/",
            context,
            null,
            null,
            new OnJSONResponseCallback() {
                @Override
                public void onJSONResponse(JSONObject api_response) {
                    try {
                        // Any status other than "success" leaves service null, the list empty and
                        // the button hidden.
                        if (api_response.getString("status").equals("success")) {
                            service = api_response.getJSONObject("data");
                            setData();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        );
    }

    private void setData() {
        try {
            // The display name sits in a nested "service" object inside the response data; a
            // missing key only skips the name, and the list and button are still set up.
            serviceName.setText(service.getJSONObject("service").getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setAdapter();
        requetsTicket.setVisibility(View.VISIBLE);
    }

    private void setAdapter(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        ServiceDetailsAdapter serviceDetailsAdapter = new ServiceDetailsAdapter(service, context, displayMetrics);
        listView.setAdapter(serviceDetailsAdapter);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void requestTicket(View view){
        if (validateAtentionScheduler()) {
            // getToken reports through the callback, and a null user stops navigation.
            new AccountLogin(globalState, context, new OnUserCallback() {
                @Override
                public void onUserResponse(User user_response) {
                    if (user_response != null) {
                        user = user_response;
                        goToRequestTicket();
                    }
                }
            }).getToken();
        }
        else{ alerts.showOutAttentioSchedulerAlert(context); }
    }

    /**
     * Returns true when the current weekday and time fall inside any availability window.
     * DAY_OF_WEEK minus 1 gives "0" for Sunday through "6" for Saturday, and time is counted in
     * seconds since midnight. For example, Tuesday 14:30:00 gives day "2" and 52200 seconds; a
     * schedule {"days":"12345","start":28800,"duration":36000} contains "2", and 28800 ≤ 52200 ≤
     * 64800, so the result is true. Both ends of a window are inclusive. The day test is a
     * substring check, and a window is compared only against the same day's seconds. An empty
     * array or any JSON error gives false.
     */
    private boolean validateAtentionScheduler(){
        Calendar calendar = Calendar.getInstance();
        String current_day = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK)-1);
        int current_seconds = (calendar.get(Calendar.HOUR_OF_DAY)*3600)+
                (calendar.get(Calendar.MINUTE)*60)+
                calendar.get(Calendar.SECOND);
        try {
            JSONArray serviceAvailabilitySchedules = service.getJSONObject("service").getJSONArray("availability");
            for (int i=0;i<serviceAvailabilitySchedules.length();i++){
                JSONObject currentSchedule = serviceAvailabilitySchedules.getJSONObject(i);
                int start_seconds = currentSchedule.getInt("start");
                if (currentSchedule.getString("days").contains(current_day)){
                    if (current_seconds >= start_seconds &&
                        current_seconds <= start_seconds + currentSchedule.getInt("duration")){
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void goToRequestTicket(){
        Intent mIntent = new Intent(context, TicketRequest.class);
        // TicketRequest receives the user's token under "authKey" together with the service and
        // site ids.
        mIntent.putExtra("authKey", user.token);
        mIntent.putExtra("serviceId", serviceId);
        mIntent.putExtra("siteId", siteId);
        startActivity(mIntent);
    }
}
