/*
 * Shows the list of providers in the first tab and opens the Sites screen for the one tapped. On
 * view creation it opens a loading dialog, then reads providers from the shared local database or,
 * when none are stored, fetches them through ApiRestDataBaseBridge and reads the database again.
 * The loaded list feeds a SiteProviderAdapter, and the dialog closes once that adapter is set.
 */
package com.belrato.filapp.Filapp.Providers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

import com.belrato.filapp.ApiRestDataBaseBridge.ApiRestDataBaseBridge;
import com.belrato.filapp.Custom.SiteProviderAdapter;
import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.ProviderFilapp;
import com.belrato.filapp.Filapp.Sites;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.GlobalState.OnBooleanCallback;
import com.belrato.filapp.GlobalState.Utilities;
import com.belrato.filapp.R;

import java.util.List;

public class TabProvidersFullList extends Fragment {
    private View view;
    private Context context;
    private GlobalState globalState;
    private ApiRestDataBaseBridge apiRestDataBaseBridge;
    private Dialog dialog;
    private DataBaseHandler dataBase;

    private ListView listView;

    /**
     * Filled by getProviders before the adapter is set; the click listener indexes it by list
     * position, so it must stay in the adapter's order.
     */
    private List<ProviderFilapp> providers;

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_list, container, false);
        // Order matters: listView must exist before listeners attach, and the dialog and database
        // from initGlobalVariables must exist before getProviders uses them.
        initLayotComponents();
        initGlobalVariables();
        initListeners();
        getProviders();
        return view;
    }

    private void initLayotComponents(){
        listView = view.findViewById(R.id.listView);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void initGlobalVariables(){
        globalState = (GlobalState) getActivity().getApplication();
        context = getContext();
        apiRestDataBaseBridge = new ApiRestDataBaseBridge(globalState, context);
        // The loading dialog opens here and is dismissed in setAdapter, or when the fetch fails.
        // If the fragment detaches first, it stays open.
        dialog = globalState.getAlerts().showLoadingAlert(context, Utilities.getString(context, R.string.LOADING_PROVIDERS));
        // The database handler is shared through GlobalState; whichever tab needs it first creates
        // and stores it, and later tabs reuse that instance.
        dataBase = globalState.getDataBase();
        if(dataBase == null){
            dataBase = new DataBaseHandler(context, DataBaseHandler.DB_NAME, null, DataBaseHandler.DB_VERSION);
            globalState.setDataBase(dataBase);
        }
    }

    private void initListeners(){
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent goToSites = new Intent(context, Sites.class);
                // Passes the tapped provider's id under the key "provider"; positions match
                // providers because the adapter was built from that list.
                goToSites.putExtra("provider", providers.get(position).id);
                startActivity(goToSites);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void getProviders(){
        // Providers come from the local database when present. Otherwise they are fetched and this
        // method runs again only on a true response; a false response leaves the list empty and
        // closes the loading dialog with the connection alert.
        if (dataBase.searchProvidersDataBase()){
            providers = dataBase.getProviders();
            setAdapter();
        }else{
            apiRestDataBaseBridge.getProvidersAPI(new OnBooleanCallback() {
                @Override
                public void onBooleanResponse(boolean response) {
                    if (response){
                        getProviders();
                    }else{
                        dialog.dismiss();
                        globalState.getAlerts().showConnectionFailedAlert(context);
                    }
                }
            });
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void setAdapter(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = getActivity();
        // Without an attached activity the display metrics cannot be read, so nothing is shown.
        if(activity == null)
            return;

        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The same adapter class serves both tabs; here the providers list is given and the sites
        // list is null.
        SiteProviderAdapter customAdapter = new SiteProviderAdapter(providers, null, context, displayMetrics, globalState);
        listView.setAdapter(customAdapter);

        dialog.dismiss();
    }
}
