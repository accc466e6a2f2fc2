/*
 * Lists the sites held in the local database and filters them as the user types in a search field
 * placed in the action bar. onCreate builds the toolbar (which also finds the search field), gets
 * the shared database and a loading dialog, then getSites fills the sites field from the database,
 * or first fetches sites from the API when the database holds none. Each text change or
 * search-menu tap runs search, which puts case-insensitive matches in matchSites and shows them,
 * or clears matchSites and shows everything when the query is empty. A list tap picks the site
 * from whichever list is shown, stamps its last use, saves it as recent and opens its services.
 */
package com.belrato.filapp.Filapp;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.belrato.filapp.ApiRestDataBaseBridge.ApiRestDataBaseBridge;
import com.belrato.filapp.Custom.SiteProviderAdapter;
import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.ProviderFilapp;
import com.belrato.filapp.Domain.Site;
import com.belrato.filapp.GlobalState.Alerts;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.GlobalState.OnBooleanCallback;
import com.belrato.filapp.GlobalState.Utilities;
import com.belrato.filapp.R;

import java.util.ArrayList;
import java.util.List;

public class Search extends AppCompatActivity {

    // Layout
    private ListView listView;
    private EditText searchField;

    // Others
    private List<Site> sites;
    /**
     * Holds the list the adapter currently shows after a non-empty search, and is null while the
     * full sites list is shown, so click positions can be mapped to the right list.
     */
    List<Site> matchSites;
    /**
     * Loading dialog opened in initGlobalVariables; setAdapter dismisses it, and so does the API
     * failure path in getSites.
     */
    private Dialog dialog;

    // Global variables
    private GlobalState globalState;
    private Context context;
    private Alerts alerts;
    private DataBaseHandler dataBase;
    private ApiRestDataBaseBridge apiRestDataBaseBridge;

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // Must run before initListeners, because it assigns searchField, which the text watcher is
        // attached to.
        configureToolBar();
        initLayoutComponents();
        initGlobalVariables();
        // Relies on dataBase, apiRestDataBaseBridge and dialog, which initGlobalVariables has just
        // set.
        getSites();
        initListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated search menu visible.
        getMenuInflater().inflate(R.menu.search, menu);
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The menu button reruns the same search as typing, using the field's current text, and
        // the item still goes to super afterwards.
        if(id == R.id.search_button) {
            search();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Closes this screen rather than navigating to a declared parent, and true marks the up
        // action as handled.
        finish();
        return true;
    }

    /******************************************************************************************************************
     INITIALIZATION
     ******************************************************************************************************************/
    private void configureToolBar(){

        Window window = getWindow();
        // setStatusBarColor only exists from Lollipop on, so older devices keep their default
        // status bar.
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
        searchField = actionBarLayout.findViewById(R.id.searchField);

        // The shared action bar layout holds both a title and a search field; this screen hides
        // the title and shows the field in its place.
        title.setVisibility(View.GONE);
        searchField.setVisibility(View.VISIBLE);
    }
    private void initLayoutComponents() {
        listView = findViewById(R.id.listView);
    }
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void initGlobalVariables() {
        globalState = ((GlobalState) getApplication());
        context = this;
        alerts = globalState.getAlerts();
        apiRestDataBaseBridge = new ApiRestDataBaseBridge(globalState, context);
        // Shown at once so it covers the whole load; it stays up until setAdapter or the API
        // failure path dismisses it.
        dialog = alerts.showLoadingAlert(context, Utilities.getString(context, R.string.LOADING_ALL_SITES));

        dataBase = globalState.getDataBase();
        // Reuses the application-wide handler, creating it and storing it in GlobalState on first
        // use so other screens share the same instance.
        if(dataBase == null) {
            dataBase = new DataBaseHandler(context, DataBaseHandler.DB_NAME, null, DataBaseHandler.DB_VERSION);
            globalState.setDataBase(dataBase);
        }
    }
    private void initListeners() {

        TextWatcher searchFieldTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing.
            }

            @TargetApi(Build.VERSION_CODES.KITKAT)
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void afterTextChanged(Editable s) {
                EditText box = null;
                // Only edits of searchField lead to a search, by comparing the Editable against
                // the field's own one.
                if(s == searchField.getEditableText()) box = searchField;

                // Every edit, including deleting the last character, reruns search, so the list
                // follows the text as it is typed.
                if(box != null) {
                    search();
                }
            }
        };
        searchField.addTextChangedListener(searchFieldTextWatcher);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Site site;
                // matchSites is non-null only after a non-empty search, and it is then the list
                // the adapter holds, so the position indexes it; otherwise the adapter holds
                // sites.
                if(matchSites != null) {
                    site = matchSites.get(position);
                }else{
                    site = sites.get(position);
                }
                // The last-use time is stamped before updateRecentSite writes the site, so the
                // stored record carries it.
                site.last_use = Utilities.currentTime();

                dataBase.updateRecentSite(site);
                new Utilities().goToServices(context, site);
            }
        });

    }

    /******************************************************************************************************************
     DATA
     ******************************************************************************************************************/
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void getSites() {

        // ASK FOR DATA
        if(dataBase.searchSitesDataBase()) {
            String attribute = "";
            String criterion = "";
            sites = dataBase.getSites(attribute, criterion);

            for (Site site: sites) {
                // Copies the provider's name onto each site so getMatchSites can also match by
                // provider; when no provider is found, provider_name is left as it was.
                ProviderFilapp provider = dataBase.getProvider("id", site.provider);
                if (provider != null) site.provider_name = provider.name;
            }
            // Also dismisses the loading dialog.
            setAdapter(sites);
        }else{

            // No sites stored yet: fetch them, then rerun getSites only on success so the local
            // branch loads them; a failure closes the loading dialog with the connection alert.
            apiRestDataBaseBridge.getSitesFromAPI(new OnBooleanCallback() {
                @Override
                public void onBooleanResponse(boolean result) {
                    if(result) {
                        getSites();
                    }else{
                        dialog.dismiss();
                        alerts.showConnectionFailedAlert(context);
                    }
                }
            });
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void search() {
        // For example, typing "ma" gives a non-empty word and filters the list, while clearing the
        // field takes the else branch.
        String word = searchField.getText().toString();
        if(!word.equals("")) {
            matchSites = getMatchSites(word);
            setAdapter(matchSites);

            // No matches
            if(matchSites.size() < 1) {
                alerts.showToast(context, Utilities.getString(context, R.string.NO_MATCH_SITES));
            }
        }else{
            // The full list is shown again, so clicks must index into it
            matchSites = null;
            setAdapter(sites);
        }

    }

    private List<Site> getMatchSites(String word) {
        List<Site> match = new ArrayList<>();
        if(this.sites != null) {
            for (Site site : this.sites) {
                // Case-insensitive substring test, e.g. the word "nor" matches an area "North".
                // The provider name is checked only when the first three fields fail, so each site
                // is added at most once.
                if (site.name.toLowerCase().contains(word.toLowerCase())
                        || site.area.toLowerCase().contains(word.toLowerCase())
                        || site.location_name.toLowerCase().contains(word.toLowerCase())) {
                    match.add(site);
                }

                else if(site.provider_name != null) {
                    if (site.provider_name.toLowerCase().contains(word.toLowerCase())) match.add(site);
                }
            }
        }
        return match;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void setAdapter(List<Site> sites) {
        // While sites has not loaded yet, a search passes null; the current adapter is then kept,
        // but the dialog is still dismissed.
        if(sites != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // A new adapter is built on every call, using the current screen metrics.
            SiteProviderAdapter searchSitesAdapter = new SiteProviderAdapter(null, sites, context, displayMetrics, globalState);
            listView.setAdapter(searchSitesAdapter);
        }

        dialog.dismiss();
    }

}
