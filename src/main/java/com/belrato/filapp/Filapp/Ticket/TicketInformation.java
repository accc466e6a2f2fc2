/*
 * Shows the details of one ticket or job received through the intent and lets the user delete it.
 * onCreate reads the TicketJob, builds the toolbar and opens a loading dialog. validateSitesData
 * and validateProvidersData then make sure the related site and provider are stored locally,
 * fetching each at most once, before setAdapter draws the list and closes the dialog. The delete
 * menu entry asks for confirmation, marks or removes the record locally, and notifies the server
 * when a user is stored.
 */
package com.belrato.filapp.Filapp.Ticket;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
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
import com.belrato.filapp.Custom.TicketInformationAdapter;
import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.Job;
import com.belrato.filapp.Domain.Site;
import com.belrato.filapp.Domain.Ticket;
import com.belrato.filapp.Domain.TicketJob;
import com.belrato.filapp.Domain.User;
import com.belrato.filapp.GlobalState.Alerts;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.GlobalState.OnBooleanCallback;
import com.belrato.filapp.GlobalState.Utilities;
import com.belrato.filapp.R;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.json.JSONObject;

public class TicketInformation extends AppCompatActivity {

    private ListView listView;
    private TicketJob ticketJob;
    private Context context;
    private GlobalState globalState;
    private DataBaseHandler dataBase;
    private Alerts alerts;
    private Dialog dialog;
    private HttpClient client;
    private ApiRestDataBaseBridge apiRestDataBaseBridge;

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        // getContent must run before configureToolBar, which reads ticketJob for the title, and
        // initGlobalVariables must create the database, client and loading dialog before
        // validateSitesData uses them.
        getContent();
        initComponents();
        configureToolBar();
        initGlobalVariables();
        validateSitesData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.delete, menu);
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any other item falls through to the superclass handling.
        if (item.getItemId() == R.id.delete_button) {
            // borrado del ticket
            deleteTicket();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void getContent() {
        // The key matches the extra TicketCollection adds on item click, and the cast relies on
        // TicketJob being Serializable.
        ticketJob = (TicketJob) getIntent().getSerializableExtra("ticketJob");
    }

    private void configureToolBar() {

        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // habilita el botón de atrás.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        actionBar.setCustomView(R.layout.action_bar);
        // The cast assumes the root of the action_bar layout is a ConstraintLayout.
        ConstraintLayout view = (ConstraintLayout)actionBar.getCustomView();

        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar));

        TextView titleTextView = view.findViewById(R.id.title);

        // asignamos el tite del ticket
        if (ticketJob != null && ticketJob.ticket != null) {
            titleTextView.setText(ticketJob.ticket.printable);
        }
    }

    private void initComponents() {
        listView = findViewById(R.id.listView);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void initGlobalVariables() {
        context = this;
        globalState = (GlobalState) getApplication();
        alerts = globalState.getAlerts();
        apiRestDataBaseBridge = new ApiRestDataBaseBridge(globalState, context);

        // The loading dialog stays until setAdapter dismisses it. If a site or provider fetch
        // answers false, or still lacks the one wanted, it is dismissed and the no-sites alert shows.
        dialog = alerts.showLoadingAlert(context, Utilities.getString(context, R.string.LOADING_INFO));

        dataBase = globalState.getDataBase();
        if (dataBase == null){
            dataBase = new DataBaseHandler(context, DataBaseHandler.DB_NAME, null,
                    DataBaseHandler.DB_VERSION);
            globalState.setDataBase(dataBase);
        }

        client = globalState.getClient();
        // The HTTP client is shared through the application object the same way as the database.
        if (client == null) {
            client = new HttpClient(globalState);
            globalState.setClient(client);
        }
    }

    /**
     * The job's site wins when both are set because it is assigned last. A site missing locally
     * triggers one fetch of all sites and a re-check once it is stored; else the loading closes
     * with the no-sites alert. The provider check runs only once the site is found.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void validateSitesData(){

        // tomamos el sitio del job si existe; si no, el del ticket.
        String siteId = "";
        if (ticketJob.ticket != null) {
            siteId = ticketJob.ticket.site_id;
        }

        if (ticketJob.job != null) {
            siteId = ticketJob.job.siteId;
        }

        // Only the first matching site is used, and its provider id feeds the next check.
        List<Site> sites = dataBase.getSites("id", siteId);
        if (sites.size() == 0) {
            final String wantedId = siteId;
            apiRestDataBaseBridge.getSitesFromAPI(new OnBooleanCallback() {
                @Override
                public void onBooleanResponse(boolean response) {
                    // Checking for the wanted id before recursing means the second pass finds the
                    // site locally, so the fetch runs once: a missing site that the fetch stores
                    // leads straight to validateProvidersData on the next pass.
                    if (response && dataBase.getSites("id", wantedId).size() > 0) {
                        validateSitesData();
                    } else {
                        dialog.dismiss();
                        alerts.showNoSitesAlert(context, null);
                    }
                }
            });
        } else {
            validateProvidersData(sites.get(0).provider);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void validateProvidersData(final String provider){

        // verificamos si el proveedor existe o se debe descargar
        if (dataBase.getProvider("id", provider) == null) {
            apiRestDataBaseBridge.getProvidersAPI(new OnBooleanCallback() {
                @Override
                public void onBooleanResponse(boolean response) {
                    if (response && dataBase.getProvider("id", provider) != null) {
                        setAdapter();
                    } else {
                        dialog.dismiss();
                        alerts.showNoSitesAlert(context, null);
                    }
                }
            });
        } else {
            setAdapter();
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void setAdapter(){

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Creamos la información que se desea mostrar en el ListView
        TicketInformationAdapter adapter = new TicketInformationAdapter(ticketJob, context, globalState, displayMetrics);
        listView.setAdapter(adapter);

        // This is where the loading dialog normally closes; every failure path above dismisses it
        // too.
        dialog.dismiss();
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void deleteTicket(){

        final Ticket ticket = ticketJob.ticket;
        final Job job = ticketJob.job;

        final User user = dataBase.getLastUser();

        if (ticket != null) {
            final String ticketStatus = ticket.status;
            // Tickets already DUMPED or FINISHED are only removed from the local database after
            // confirmation; any other status is dumped as in the else branch.
            if (ticketStatus.equals("DUMPED") || ticketStatus.equals("FINISHED")) {

                // borra el ticket - ticket atendido o vencido
                alerts.deleteTicket(context, new OnBooleanCallback() {
                    @Override
                    public void onBooleanResponse(boolean response) {
                        if (response) {
                            dataBase.deleteTickets("id", ticket.id);
                            finish();
                        }
                    }
                });
            } else {

                alerts.dumpTicket(context, new OnBooleanCallback() {
                    @Override
                    public void onBooleanResponse(boolean response) {
                        // borrar el ticket - ticket filtrado o en espera
                        if (response) {
                            // The ticket stays stored with status DELETED, which
                            // TicketCollection.setData filters out, and the server is asked to set
                            // it to DUMPED.
                            ticket.status = "DELETED";
                            dataBase.updateTicket(ticket);

                            // With no stored user the local change is saved, but no request is
                            // sent and the screen stays open.
                            if (user != null) {
                                String[] authorization = new String[]{user.token};

                                RequestParams params = new RequestParams();
                                params.put("status", "DUMPED");

                                client.putFromApi("ticket", "1.1/", ticket.id, params,
                                        null, authorization, context, new OnJSONResponseCallback() {
                                            @Override
                                            public void onJSONResponse(JSONObject response) {
                                            }
                                        });

                                // finish does not wait for the PUT answer, whose callback does
                                // nothing.
                                finish();
                            }
                        }
                    }
                });
            }
        }

        // Checked independently of the ticket, so a TicketJob holding both would show two
        // confirmations.
        if (job != null) {
            alerts.dumpTicket(context, new OnBooleanCallback() {
                @Override
                public void onBooleanResponse(boolean response) {
                    if (response) {

                        job.status = "DELETED";
                        // The job is written back through insertJob with status DELETED, which
                        // setData in TicketCollection skips.
                        dataBase.insertJob(job);

                        if (user != null) {
                            String[] authorization = new String[]{user.token};

                            // The server delete uses the ticket endpoint, version 1.0 and the
                            // user's token; as with tickets, its answer is ignored and the screen
                            // closes only when a user is stored.
                            client.deleteFromApi("ticket", job.id, "1.0/", context, null,
                                    authorization, new OnJSONResponseCallback() {
                                        @Override
                                        public void onJSONResponse(JSONObject response) {
                                        }
                                    });

                            finish();
                        }
                    }
                }
            });
        }
    }
}
