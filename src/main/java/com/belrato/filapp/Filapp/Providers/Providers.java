/*
 * Hosts a three-tab pager of providers and sites and obtains the device location for the
 * near-sites tab. Selecting the third tab calls getLocation, which first ensures a location
 * permission, then reads the fused provider's last location, stores it in GlobalState and fires
 * the location-updated callback registered there. When no location is cached,
 * createLocationRequest checks the location settings and either loops back into getLocation or
 * asks the system to resolve them, with the outcome returning through onActivityResult. Permission
 * denials, cancelled settings and GPS reported off by the receiver all lead to alerts whose
 * positive answer retries getLocation and whose negative answer returns to the first tab.
 */
package com.belrato.filapp.Filapp.Providers;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.belrato.filapp.Filapp.Search;
import com.belrato.filapp.GPS.GPSReceiver;
import com.belrato.filapp.GlobalState.Alerts;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.GlobalState.OnBooleanCallback;
import com.belrato.filapp.R;
import com.loopj.android.http.AsyncHttpClient;

public class Providers extends AppCompatActivity{

    /**
     * Application object cast to GlobalState; it holds the shared location, the alerts and the
     * location-updated callback that the near tab registers.
     */
    private GlobalState globalState;
    private Context context;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Counts consecutive getLocation attempts that found no cached location; it is reset only when
     * the retries run out, not on success, so it carries over across tab switches.
     */
    private int contIntentGetLocation;
    /**
     * These request codes route the permission requests in getLocation and the settings resolution
     * in createLocationRequest to onRequestPermissionsResult and onActivityResult.
     */
    private static final int FINE_LOCATION_REQUEST_CODE = 1;
    private static final int COARSE_LOCATION_REQUEST_CODE = 2;
    private static final int GPS_REQUEST_CODE = 10;
    /**
     * Registered in initGPSReceiver and again in onRestart, unregistered in onStop.
     */
    private GPSReceiver gpsReceiver;
    private Alerts alerts;

    //FRAGMENTS
    private SiteSectionsPagerAdapter siteSectionsPagerAdapter;
    private ViewPager container;
    private TabLayout tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_providers);

        // Order matters: views must be found and the adapter and context created before
        // mangeFragments wires them, and initGPSReceiver registers through the context set by
        // initGlobalVariables.
        initLayoutComponents();
        initGlobalVariables();
        configureToolBar();
        mangeFragments();
        initPageChangeListener();
        initGPSReceiver();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        // onStop unregistered the GPS receiver, so a return to this screen registers it again.
        context.registerReceiver(gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    protected void onStop(){
        super.onStop();
        try{
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that is caught and logged so stopping the activity does not crash.
            this.unregisterReceiver(gpsReceiver);
        }catch (Exception e){
            AsyncHttpClient.log.i("GPS_RECEIVER_UNREGISTER_ERROR", e.toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Both permission codes are handled alike: a grant reads the location, a denial shows the
        // alert whose answers retry or return to the first tab. An empty result array, as when the
        // request is interrupted, does nothing.
        switch(requestCode){
            case FINE_LOCATION_REQUEST_CODE:
                if (grantResults.length > 0)
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        getLocation();
                    }else{
                        showDisableLocationAlert();
                    }
                break;
            case COARSE_LOCATION_REQUEST_CODE:
                if (grantResults.length > 0)
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        getLocation();
                    }else{
                        showDisableLocationAlert();
                    }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data){
        // GPS_REQUEST_CODE arrives after the settings dialog started in createLocationRequest;
        // other request and result codes are ignored.
        switch (requestCode){
            case GPS_REQUEST_CODE:
                switch (resultCode){
                    case Activity.RESULT_OK:
                        getLocation();
                        break;
                    case Activity.RESULT_CANCELED:
                        showDisableGPSAlert();
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search action opens the Search screen and still passes the item to the superclass,
        // whose result is returned.
        if (item.getItemId() == R.id.search_button) {
            Intent search = new Intent(context, Search.class);
            startActivity(search);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp(){
        // Up navigation just closes this activity.
        finish();
        return true;
    }

    private void initLayoutComponents(){
        container = findViewById(R.id.container);
        tabs = findViewById(R.id.tabs);
    }

    private void initGlobalVariables(){
        // The activity itself serves as the context for receivers, alerts, the pager adapter and
        // the fused location client.
        context = this;
        siteSectionsPagerAdapter = new SiteSectionsPagerAdapter(getSupportFragmentManager(), context);
        globalState = (GlobalState) Providers.this.getApplication();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        alerts  = globalState.getAlerts();
    }

    private void configureToolBar(){
        Window window = this.getWindow();
        // setStatusBarColor exists only from Lollipop on, so older devices keep the theme's status
        // bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimary));
        }
        // The theme must supply a support action bar, since the result is used without a null
        // check.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        //LAYOUT
        actionBar.setCustomView(R.layout.action_bar);
        View view =actionBar.getCustomView();
        // The custom view from R.layout.action_bar must be a ConstraintLayout holding a TextView
        // with id title, or the cast and lookup below fail.
        ConstraintLayout action_bar = (ConstraintLayout) view;
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar));

        TextView title = action_bar.findViewById(R.id.title);
        title.setText(R.string.TITLE_PROVIDERS);
    }

    private void initPageChangeListener(){
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Page 2 is the near-sites tab in SiteSectionsPagerAdapter, so only that tab asks
                // for a location, each time it is selected.
                if (position == 2){
                    getLocation();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        } ;

        container.setOnPageChangeListener(pageListener);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void getLocation(){
        // A location is read when either fine or coarse permission is held; only when both are
        // missing are they requested, and the flow resumes in onRequestPermissionsResult, so this
        // call returns without a location.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, FINE_LOCATION_REQUEST_CODE);
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, COARSE_LOCATION_REQUEST_CODE);
            return;
        }
        // getLastLocation returns the cached location, which can be null; the listener is tied to
        // this activity's lifecycle.
        fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {

            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    // Stores the location globally, then fires the near tab's callback so it
                    // recomputes its list.
                    globalState.setLocation(location);
                    if (globalState.getGlobalLocationUpdated() != null)
                        globalState.getGlobalLocationUpdated().onBooleanResponse(true);
                } else {
                    // Retry schedule: with the counter at 0 to 5 the settings check runs at once
                    // (six tries), at 6 to 12 it runs after five seconds (seven tries), and at 13
                    // the counter resets and the can-not-get-location alert shows. Each try that
                    // passes the settings check calls getLocation again.
                    if(contIntentGetLocation <=5){
                        contIntentGetLocation = contIntentGetLocation + 1;
                        createLocationRequest();
                    }else if(contIntentGetLocation <=12){
                        contIntentGetLocation = contIntentGetLocation + 1;
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                createLocationRequest();
                            }
                        }, 5000);
                    }else{
                        contIntentGetLocation = 0;
                        alerts.showCanNotGetLocation(context, new OnBooleanCallback() {
                            @Override
                            public void onBooleanResponse(boolean response) {
                                // A true answer moves to the full-list tab; false leaves the pager
                                // where it is.
                                if(response)
                                    setCurrentItem(0, true);
                            }
                        });
                    }
                }
            }
        });
    }

    private void showDisableLocationAlert(){
        // Shown after a permission denial: true asks again through getLocation, false moves to the
        // full-list tab, which also hides the near tab and so dismisses its loading dialog.
        alerts.showDisableLocationAlert(context, new OnBooleanCallback() {
            @Override
            public void onBooleanResponse(boolean response) {
                if(response){
                    getLocation();
                }else{
                    setCurrentItem(0, true);
                }
            }
        });
    }

    private void initGPSReceiver(){
        gpsReceiver = new GPSReceiver(new OnBooleanCallback() {
            @Override
            public void onBooleanResponse(boolean response) {
                if(!response){
                    showDisableGPSAlert();
                }
            }
        });

        // This listens for provider changes until the activity stops, and again from onRestart.
        // Only a false response from GPSReceiver shows the alert.
        context.registerReceiver(gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    protected void createLocationRequest() {

        // High-accuracy request with a 10 s interval and 5 s fastest interval; here it is only
        // used to check settings, not to receive updates.
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        SettingsClient client = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // The settings already satisfy the request, so the last location is read again.
                getLocation();
            }
        });

        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A resolvable failure opens the system dialog for changing location settings; its
                // outcome arrives in onActivityResult with GPS_REQUEST_CODE.
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(
                                Providers.this,
                                GPS_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException sendEx) { }
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void showDisableGPSAlert(){
        // Shown when GPS is turned off or the settings dialog is cancelled; true retries
        // getLocation, false returns to the first tab.
        alerts.showDisableGPSAlert(context, new OnBooleanCallback() {
            @Override
            public void onBooleanResponse(boolean response) {
                if (response){
                    getLocation();
                }else{
                    setCurrentItem(0, true);
                }
            }
        });
    }

    private void mangeFragments(){
        container.setAdapter(siteSectionsPagerAdapter);
        // The tabs take their labels from the pager adapter's page titles.
        tabs.setupWithViewPager(container);
    }

    /**
     * Public so tab fragments can switch pages, as TabSitesNear does after its no-near-sites
     * alert.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        container.setCurrentItem(item, smoothScroll);
    }

    public int getCurrentItem(){
        return container.getCurrentItem();
    }
}
