/*
 * Shows the stored recently used sites on one tab of the Providers pager, and opens a site's
 * services when a row is tapped. onCreateView inflates the list layout and then fills the shared
 * fields (GlobalState, alerts, database, API bridge) that setMenuVisibility and the click listener
 * use later. Each time the tab becomes visible, a loading dialog opens and getRecentSites reads
 * the database. When searchSitesDataBase returns false, it syncs sites through
 * ApiRestDataBaseBridge and runs again. The dialog is closed by setAdapter, by the empty-list
 * alert or by the connection-failure alert.
 */
package com.belrato.filapp.Filapp.Providers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrato.filapp.ApiRestDataBaseBridge.ApiRestDataBaseBridge;
import com.belrato.filapp.Custom.SiteProviderAdapter;
import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.Site;
import com.belrato.filapp.GlobalState.Alerts;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.GlobalState.OnBooleanCallback;
import com.belrato.filapp.GlobalState.Utilities;
import com.belrato.filapp.R;

import java.util.List;

public class TabSitesRecent extends Fragment {

    private View view;
    private ListView listView;

    // Global variables
    private Context context;
    private GlobalState globalState;
    private Alerts alerts;
    /**
     * Last value passed to setMenuVisibility; getRecentSites reads it so the empty-list alert
     * appears only for a visible tab, including after an asynchronous sync.
     */
    private Boolean isFragmentVisibe;
    /**
     * Backs the adapter built in setAdapter, so a row position from the click listener is a direct
     * index into this list.
     */
    private List<Site> recentSites;

    // Api variables
    private DataBaseHandler dataBase;

    // Global helpers
    private ApiRestDataBaseBridge apiRestDataBaseBridge;
    /**
     * A new loading dialog is created on every switch to visible; each branch of getRecentSites
     * that ends loading dismisses it.
     */
    private Dialog dialog;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_list, container, false);
        initLayotComponents();
        initGlobalVariables();
        initListeners();
        return view;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Stored before loading starts so that a retry after the API callback sees the current
        // visibility, not the value from when the sync began.
        isFragmentVisibe = menuVisible;
        if (menuVisible) {
            dialog = alerts.showLoadingAlert(
                    context,
                    Utilities.getString(context, R.string.LOADING_RECENT_SITES)
            );
            getRecentSites();
        }
    }

    // Component configuration
    private void initLayotComponents() {
        listView = view.findViewById(R.id.listView);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void initGlobalVariables(){
        // The application object must be a GlobalState; the database and alerts are shared through
        // it across screens.
        globalState = (GlobalState)getActivity().getApplication();
        context = getContext();
        alerts = globalState.getAlerts();

        apiRestDataBaseBridge = new ApiRestDataBaseBridge(globalState, context);

        dataBase = globalState.getDataBase();
        // The handler is created only once per application and stored in GlobalState, so later
        // screens reuse the same instance.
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

    private void initListeners(){
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The index i is the clicked row position, which matches recentSites because that
                // same list was handed to the adapter.
                Site site = recentSites.get(i);
                // Stamps the site with the current time and saves it before navigating, which
                // records the moment this site was last used.
                site.last_use = Utilities.currentTime();
                dataBase.updateRecentSite(site);
                new Utilities().goToServices(context, site);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void getRecentSites() {
        if (dataBase.searchSitesDataBase()) {
            recentSites = dataBase.getRecentSites();
            // A non-empty list goes straight to the adapter. An empty list raises the alert only
            // when the tab is visible and the pager shows item 1, so a hidden tab stays silent.
            if (recentSites.size() > 0) {
                setAdapter();
            } else if (isFragmentVisibe && ((Providers)getActivity()).getCurrentItem() == 1) {
                dialog.dismiss();
                alerts.showNoRecentSitesAlert(context, new OnBooleanCallback() {
                    @Override
                    public void onBooleanResponse(boolean response) {
                        // A positive answer scrolls the pager to item 0 with animation.
                        if (response) {
                            ((Providers)getActivity()).setCurrentItem(0, true);
                        }
                    }
                });
            }
        } else {
            // The sync is asynchronous; its callback either re-enters this method to read the
            // refreshed database or closes the dialog and reports the failure.
            apiRestDataBaseBridge.getSitesFromAPI(new OnBooleanCallback() {
                @Override
                public void onBooleanResponse(boolean response) {
                    // Runs again only after a successful sync, which makes the stored sites fresh.
                    if (response) {
                        getRecentSites();
                    } else {
                        dialog.dismiss();
                        alerts.showConnectionFailedAlert(context);
                    }
                }
            });
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void setAdapter(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity a = getActivity();
        // getActivity is null once the fragment is detached, which can happen before a delayed
        // sync returns; the adapter is then not set.
        if (a != null) {
            a.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            SiteProviderAdapter siteProviderAdapter = new SiteProviderAdapter(null, recentSites, context, displayMetrics, globalState);
            listView.setAdapter(siteProviderAdapter);
            dialog.dismiss();
        }
    }
}
