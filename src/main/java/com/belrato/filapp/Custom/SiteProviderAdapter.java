/*
 * Lists either providers or sites in one row layout. When the provider list is non-null it drives
 * the count, the items and the rows; otherwise the site list does. For each row, getView inflates
 * a fresh view, binds its widgets into fields, makes sure a shared database handle exists in
 * GlobalState, sets a minimum height and fills the row. A site row looks up its provider in the
 * local database. If the provider is absent, the row asks the API for providers and redraws itself
 * once the callback reports success, using a row reference captured before the fetch.
 */
package com.belrato.filapp.Custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrato.filapp.ApiRestDataBaseBridge.ApiRestDataBaseBridge;
import com.belrato.filapp.CustomLayoutComponents.ResizableImageView;
import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.ProviderFilapp;
import com.belrato.filapp.Domain.Site;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.GlobalState.Metrics;
import com.belrato.filapp.GlobalState.OnBooleanCallback;
import com.belrato.filapp.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SiteProviderAdapter extends BaseAdapter{

    private Context context;
    private List<ProviderFilapp> providers;
    private List<Site> sites;
    private int displayHeight;
    private View view;
    private ConstraintLayout container;
    private GlobalState globalState;
    private ResizableImageView logo;
    private TextView siteName;
    private TextView providerName;
    private TextView areaName;
    private TextView distance;
    private DataBaseHandler dataBase;
    private ApiRestDataBaseBridge apiRestDataBaseBridge;

    public SiteProviderAdapter(List<ProviderFilapp> providers, List<Site> sites, Context context, DisplayMetrics displayMetrics, GlobalState globalState){
        this.providers = providers;
        this.sites = sites;
        this.context = context;
        this.displayHeight = displayMetrics.heightPixels;
        this. globalState = globalState;
    }

    @Override
    public int getCount() {
        // A non-null provider list is used even when it is empty. The site list is consulted only
        // when providers is null, and must then be non-null.
        if (this.providers != null)
            return this.providers.size();
        else
            return sites.size();
    }

    @Override
    public Object getItem(int i) {
        if (this.providers != null)
            return this.providers.get(i);
        else
            return sites.get(i);
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Each call builds a new row, so the row captured by a pending callback in setData is
        // never reused for another position.
        this.view = layoutInflater.inflate(R.layout.activity_site_provider_adapter, null);

        initComponents();
        initGlobalvariables();
        calculateCellHeigth();
        setData(i);

        return this.view;
    }

    private void initComponents(){
        this.container = view.findViewById(R.id.container);
        this.logo = view.findViewById(R.id.logo);
        this.siteName = view.findViewById(R.id.siteName);
        this.providerName = view.findViewById(R.id.providerName);
        this.areaName = view.findViewById(R.id.areaName);
        this.distance = view.findViewById(R.id.distace);
    }

    private void initGlobalvariables(){
        this.dataBase = globalState.getDataBase();
        // A new bridge is built for every row. The database handle is created only once and then
        // stored in GlobalState, so later rows share it.
        this.apiRestDataBaseBridge = new ApiRestDataBaseBridge(globalState, context);
        if (this.dataBase == null){
            this.dataBase = new DataBaseHandler(this.context, DataBaseHandler.DB_NAME, null, DataBaseHandler.DB_VERSION);
            globalState.setDataBase(this.dataBase);
        }
    }

    private void calculateCellHeigth(){
        // Integer division: if CANT_SITES_DISPLAY were 5, a 2000-pixel-tall screen would give rows
        // at least 400 pixels high.
        int cellHeight = this.displayHeight / Metrics.CANT_SITES_DISPLAY;
        container.setMinHeight(cellHeight);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setData(int position){
        ProviderFilapp provider;
        if (this.providers != null) {
            // Provider rows fill only the name and logo; the site name, area and distance keep
            // their layout text.
            provider = providers.get(position);
        }else {
            Site site = sites.get(position);
            // Looks up the provider by the site's provider id in the local database. A null result
            // means it is not stored yet.
            provider = this.dataBase.getProvider("id", site.provider);
            siteName.setText(site.name);
            areaName.setText(site.area);
            // Distance is optional; without it, the distance view keeps its layout text.
            if (site.distance != null) {
                distance.setText(setFormateDistance(site.distance));
            }
        }
        if (provider != null){
            this.providerName.setText(provider.name);
            // Picasso loads the logo asynchronously and shows the fallback drawable if the load
            // fails.
            Picasso.get()
                    .load(provider.logo_url)
                    .error(R.drawable.ic_orange_ant)
                    .into(this.logo);
        }else {
            // Provider not stored locally yet: fetch providers and retry on this row's own views
            final View row = this.view;
            this.apiRestDataBaseBridge.getProvidersAPI(new OnBooleanCallback() {
                @Override
                public void onBooleanResponse(boolean ok) {
                    // Retries once, only after a successful fetch that stored the provider. A
                    // failed fetch, or a provider the server no longer lists, leaves the row
                    // without provider name or logo.
                    if (ok && dataBase.getProvider("id", sites.get(position).provider) != null) {
                        // Restores the captured row into the shared fields, because later getView
                        // calls may have pointed view at another row. It then rebinds and refills
                        // that row; this time setData finds the provider, so it does not fetch
                        // again.
                        view = row;
                        initComponents();
                        setData(position);
                    }
                }
            });
        }
    }

    @SuppressLint("DefaultLocale")
    private String setFormateDistance(Double distance){
        // Below 1 the value is shown in metres, otherwise in kilometres, with two decimals in the
        // default locale: 0.35 gives 350.00 m and 2.5 gives 2.50 Km.
        if (distance < 1) {
            return String.format("%.2f", distance*1000) + " m";
        } else {
            return String.format("%.2f", distance) + " Km";
        }
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }
}
