/*
 * Lists sites close to the device's current location in the third tab and marks a tapped site as
 * recently used before opening its services. It registers a location-updated callback in
 * GlobalState, which Providers fires after storing a new location, and it reloads whenever the
 * pager makes it the visible page. Sites come from the shared database or, when none are stored,
 * from the API followed by a reread; they are then filtered on the main thread by approximate
 * distance to the stored location and handed to a SiteProviderAdapter, which closes the loading
 * dialog.
 */
package com.belrato.filapp.Filapp.Providers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import com.belrato.filapp.ApiRestDataBaseBridge.ApiRestDataBaseBridge;
import com.belrato.filapp.Custom.SiteProviderAdapter;
import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.Site;
import com.belrato.filapp.GlobalState.Alerts;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.GlobalState.Metrics;
import com.belrato.filapp.GlobalState.OnBooleanCallback;
import com.belrato.filapp.GlobalState.Utilities;
import com.belrato.filapp.R;

import java.util.ArrayList;
import java.util.List;

public class TabSitesNear extends Fragment {

    private View view;
    private GlobalState globalState;
    private Context context;
    private DataBaseHandler dataBase;
    private ApiRestDataBaseBridge apiRestDataBaseBridge;
    private Alerts alerts;
    /**
     * Taken from GlobalState at creation and refreshed by the location callback; null until a
     * location is known.
     */
    private Location location;
    private Dialog dialog;
    /**
     * Tracks whether the pager currently shows this tab, so the no-near-sites alert appears only
     * there.
     */
    private boolean isFragmentVisible;

    private ListView listView;
    private List<Site> sites;
    private List<Site> nearSites;

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_list, container, false);
        initLayotComponents();
        initGlobalVariables();
        initListeners();
        initCallbacks();
        return view;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        isFragmentVisible = visible;
        if (visible) {
            if (context != null){
                dialog = alerts.showLoadingAlert(context, Utilities.getString(context, R.string.LOADING_NEAR_SITES));
                getSites();
            }
        } else if (dialog != null) {
            // Leaving the tab, as the location alerts do when refused, closes its loading dialog.
            dialog.dismiss();
        }
    }

    private void initLayotComponents(){
        listView = view.findViewById(R.id.listView);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void initGlobalVariables(){
        globalState = (GlobalState) getActivity().getApplication();
        context = getContext();
        alerts = globalState.getAlerts();
        apiRestDataBaseBridge = new ApiRestDataBaseBridge(globalState, context);
        dataBase = globalState.getDataBase();
        if(dataBase == null){
            dataBase = new DataBaseHandler(context, DataBaseHandler.DB_NAME, null, DataBaseHandler.DB_VERSION);
            globalState.setDataBase(dataBase);
        }
        location = globalState.getLocation();
    }

    private void initListeners(){
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //SET LAST_USE
                Site site = nearSites.get(position);
                // Positions index nearSites, the list the adapter was built from; the new last_use
                // is saved through updateRecentSite before leaving for the services screen.
                site.last_use = Utilities.currentTime();
                dataBase.updateRecentSite(site);
                //GO TO SERVICES
                new Utilities().goToServices(context, site);
            }
        });
    }

    private void initCallbacks(){
        // Providers.getLocation fires this after storing a location; it refreshes the list even
        // while the tab is hidden, but the empty-result alert checks visibility.
        globalState.setGlobalLocationUpdated(new OnBooleanCallback() {
            @Override
            public void onBooleanResponse(boolean response) {
                if (response){
                    location = globalState.getLocation();
                    getSites();
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void getSites(){
        if (dataBase.searchSitesDataBase()){
            sites = dataBase.getSites("", "");
            sortSites();
        }else{
            apiRestDataBaseBridge.getSitesFromAPI(new OnBooleanCallback() {
                @Override
                public void onBooleanResponse(boolean response) {
                    // Runs again only after a successful sync, which makes the stored sites fresh.
                    if (response){
                        // Each call made here goes back through searchSitesDataBase before
                        // reading.
                        getSites();
                    }else{
                        if (dialog != null)
                            dialog.dismiss();
                        alerts.showConnectionFailedAlert(context);
                    }
                }
            });
        }
    }

    private void sortSites(){
        // Posting to the main looper keeps the list and adapter work on the UI thread whichever
        // thread called getSites.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // With no location yet nothing is shown, and any loading dialog stays open until
                // the location callback calls getSites again.
                if(location == null || sites == null)
                    return;
                nearSites = new ArrayList<>();
                for (Site site : sites){
                    Double distance = calculateDistance(site);
                    // Sites within Metrics.NEAR_DISTANCE are kept in list order, and their
                    // computed distance is written onto the Site objects themselves.
                    if (distance <= Metrics.NEAR_DISTANCE){
                        site.distance = distance;
                        nearSites.add(site);
                    }
                }
                setAdapter();
                if (nearSites.size() == 0 && isFragmentVisible){
                    alerts.showNoNearSitesAlert(context, new OnBooleanCallback() {
                        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                        @Override
                        public void onBooleanResponse(boolean response) {
                            // The cast requires the host activity to be Providers; a true answer
                            // switches to the full-list tab.
                            if(response)
                                ((Providers) getActivity()).setCurrentItem(0, true);
                        }
                    });
                }
            }
        });
    }

    private void setAdapter(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = getActivity();
        if(activity == null)
            return;
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The sites list is given and the providers list is null; on success this is where the
        // loading dialog closes.
        SiteProviderAdapter customAdapter = new SiteProviderAdapter(null, nearSites, context, displayMetrics, globalState);
        listView.setAdapter(customAdapter);
        if (dialog != null)
            dialog.dismiss();
    }

    private Double calculateDistance(Site site){
        // Flat approximation: the latitude and longitude differences are scaled by 110.56 and 84.8
        // and combined with Pythagoras. Example: both differences at 0.01 give sqrt(1.1056^2 +
        // 0.848^2) = sqrt(1.9415), about 1.393, which is compared with Metrics.NEAR_DISTANCE in
        // the same units.
        double deltaLatitude = site.location_latitude - location.getLatitude();
        double deltaLongitude = site.location_longitude - location.getLongitude();
        return Math.sqrt(
                Math.pow(deltaLatitude * 110.56, 2) + Math.pow(deltaLongitude * 84.8, 2));
    }
}
