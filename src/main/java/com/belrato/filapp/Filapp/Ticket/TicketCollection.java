/*
 * Lists the locally stored tickets and jobs in one list and keeps it up to date. onCreate wires
 * the views, drawer and database, then setData draws the stored rows and starts a waiting timer.
 * Each onResume or pull-to-refresh redraws first, then asks the server about every ticket and job
 * one at a time and redraws when a chain ends. The timer runnable reposts itself every 100 ms
 * until onPause removes it, and startTime resets on each redraw. An empty list opens a dialog
 * offering to scan a ticket or request one from providers, while the drawer handles login, logout,
 * password, external links and info.
 */
package com.belrato.filapp.Filapp.Ticket;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.belrato.filapp.ApiRestDataBaseBridge.ApiRestDataBaseBridge;
import com.belrato.filapp.Custom.TicketAdapter;
import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.Job;
import com.belrato.filapp.Domain.Ticket;
import com.belrato.filapp.Domain.TicketJob;
import com.belrato.filapp.Domain.User;
import com.belrato.filapp.Filapp.Account.AccountLogin;
import com.belrato.filapp.Filapp.Account.OnUserCallback;
import com.belrato.filapp.Filapp.Information;
import com.belrato.filapp.Filapp.Providers.Providers;
import com.belrato.filapp.Filapp.QRScanner;
import com.belrato.filapp.GlobalState.Alerts;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.GlobalState.OnBooleanCallback;
import com.belrato.filapp.GlobalState.Utilities;
import com.belrato.filapp.R;

import java.util.ArrayList;
import java.util.List;

public class TicketCollection extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener {

    private Toolbar toolbar;
    private DrawerLayout drawer;
    private ListView listView;
    private SwipeRefreshLayout pullToRefresh;
    private Context context;
    private GlobalState globalState;
    private DataBaseHandler dataBase;
    private NavigationView navigationView;
    private Dialog dialog;
    /**
     * Rebuilt by each setData call with tickets first, then jobs; item clicks index into it, so it
     * must stay the same list the adapter was built from.
     */
    private List<TicketJob> ticketsJobs;
    private Handler timerHandler;
    private Runnable timerRunnable;
    private TextView timerTV;
    /**
     * Set whenever setData runs, so the timer shows the time since the last redraw, not since the
     * screen opened.
     */
    private long startTime;
    private ApiRestDataBaseBridge apiRestDataBaseBridge;
    private Alerts alerts;

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_collection);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // The order matters: initComponents must find the views before configureNavigationBar
        // styles the toolbar, and initGlobalVariables must create the database and timer before
        // initializeMenuDriver and setData use them.
        initComponents();
        configureNavigationBar();
        initGlobalVariables();
        initializeMenuDriver();
        setData();
        initListeners();
        showRateQuestion();
    }

    /**
     * Also runs right after onCreate, so on first open the list drawn by onCreate is drawn again
     * here before the server refresh starts.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onResume() {
        super.onResume();
        // bucle con la actualización de los datos
        refreshTicketsAndJobs();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Removes every pending post of the timer runnable, which ends its self-reposting loop;
        // setData posts it again on the next redraw.
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.scan_ticket_button:
                // Each option dismisses the dialog before starting the next screen so it is not
                // left behind; the close button only dismisses.
                dialog.dismiss();
                Intent intent = new Intent(context, QRScanner.class);
                startActivity(intent);
                break;
            case R.id.request_ticket_button:
                dialog.dismiss();
                Intent intent2 = new Intent(context, Providers.class);
                startActivity(intent2);
                break;
            case R.id.close_dialog_button:
                dialog.dismiss();
                break;
        }
    }

    private void initComponents() {
        // Instancio la barra de navegación
        toolbar = findViewById(R.id.toolbar);

        // Instancio el Draw de opciones
        drawer = findViewById(R.id.drawer_layout);

        // Instancio la vista de navegación
        navigationView = findViewById(R.id.nav_view);

        // obtenemos los tickets que se muestra
        listView = findViewById(R.id.listView);

        // Creamos el elemento reactivo para refrescar los tickets
        pullToRefresh = findViewById(R.id.pullToRefresh);

        // Cronometro de espera
        timerTV = findViewById(R.id.timerTV);

        pullToRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
    }

    private void configureNavigationBar() {

        Window window = getWindow();
        // The status bar colour call needs API 21, so older devices keep the theme's colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        // Seteamos el color del topAppBar
        toolbar.setBackground(getResources().getDrawable(R.drawable.side_nav_bar));

        //Set the toolBar
        setSupportActionBar(toolbar);

        //initialize and creates the drawer
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );
        drawer.addDrawerListener(toggle);
        // syncState sets the toolbar's drawer icon to match the drawer's current open or closed
        // state.
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);
    }

    private void initGlobalVariables() {
        context = this;
        globalState = (GlobalState) getApplication();
        dataBase = globalState.getDataBase();

        // The database handler is shared through the application object: the first screen that
        // finds none creates and stores it, and later screens reuse that instance.
        if (dataBase == null){
            dataBase = new DataBaseHandler(context, DataBaseHandler.DB_NAME, null,
                    DataBaseHandler.DB_VERSION);
            globalState.setDataBase(dataBase);
        }

        apiRestDataBaseBridge = new ApiRestDataBaseBridge(globalState, context);

        alerts = globalState.getAlerts();

        // temporizador
        timerHandler = new Handler();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // The elapsed time picks the colour: for example 90000 ms is past 60000 but under
                // 180000, so the text turns yellow.
                long millis = System.currentTimeMillis() - startTime;
                if (millis < 60000) {
                    // menor a un minuto
                    timerTV.setTextColor(context.getResources().getColor(R.color.green));
                } else if (millis < 180000) {
                    // menor a tres minutos
                    timerTV.setTextColor(context.getResources().getColor(R.color.yellow));
                } else {
                    // tres minutos o más
                    timerTV.setTextColor(context.getResources().getColor(R.color.red));
                }

                // The cast binds to millis before the division, so 90000 ms gives 90 seconds for
                // setFormateTime.
                timerTV.setText(String.format(Utilities.getString(context, R.string.TIMER_VALUE),
                        Utilities.setFormateTime((int) millis / 1000)));

                // Reposting itself every 100 ms keeps the display current; the loop ends only
                // through removeCallbacks in onPause.
                timerHandler.postDelayed(this, 100);
            }
        };
    }

    private void initializeMenuDriver() {

        // verificamos si existe una cuenta para poder realizar la opción de cerrar sesión
        if (dataBase.getLastUser() != null) {
            // Item 0 of the first group's submenu takes the login or logout title and item 1 is
            // shown only with a stored user; these indices follow the menu layout order, so
            // reordering the menu changes what gets toggled.
            navigationView.getMenu().getItem(0).getSubMenu().getItem(0).setTitle(Utilities.getString(context, R.string.LOGOUT));
            navigationView.getMenu().getItem(0).getSubMenu().getItem(1).setVisible(true);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Handle navigation view item clicks here.

        int id = menuItem.getItemId();
        // A new AccountLogin is built on every selection; only getToken and changePassword below
        // use it, and its callback switches the menu to the logged-in state once a user is
        // returned.
        AccountLogin accountLogin = new AccountLogin(globalState, context, new OnUserCallback() {
            @Override
            public void onUserResponse(User user) {
                navigationView.getMenu().getItem(0).getSubMenu().getItem(0).setTitle(Utilities.getString(context, R.string.LOGOUT));
                navigationView.getMenu().getItem(0).getSubMenu().getItem(1).setVisible(true);
            }
        });

        if (id == R.id.login) {
            // LOGIN - LOGOUT
            if (dataBase.getLastUser() == null) {
                accountLogin.getToken();
            } else {
                // eliminamos las sessiones existentes
                dataBase.deleteUsers();
                // After the stored users are deleted, the login title comes back and the second
                // entry is hidden, the reverse of initializeMenuDriver.
                navigationView.getMenu().getItem(0).getSubMenu().getItem(0).setTitle(Utilities.getString(context, R.string.LOGIN));
                navigationView.getMenu().getItem(0).getSubMenu().getItem(1).setVisible(false);
            }
        }

        if (id == R.id.changePsw) {
            // CHANGE_PASSWORD
            accountLogin.changePassword();
        }

        if (id == R.id.forgotPsw) {
            // FORGOT_PASSWORD
            String url = com.belrato.filapp.ApiRest.Url.RECOVER_PASSWORD;
            goToUrl(url);
        }

        if (id == R.id.playstore) {
            // GOTO_PLAYSTORE
            String url = com.belrato.filapp.ApiRest.Url.PLAYSTORE;
            goToUrl(url);
        }

        if (id ==  R.id.twitter) {
            // GOTO_TWITTER
            String url = com.belrato.filapp.ApiRest.Url.TWITTER;
            goToUrl(url);
        }

        if (id == R.id.info) {
            // INFO
            Intent intent = new Intent(context, Information.class);
            startActivity(intent);
        }

        // Every selection, handled or not, closes the drawer and is reported as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void goToUrl (String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void setData() {
        // obtenemos la información a mostrar en la vista
        List<Ticket> tickets = dataBase.getTickets("", "");
        List<Job> jobs =  dataBase.getJobs("", "");

        // unificamos listado de tickets y jobs.
        ticketsJobs = new ArrayList<>();
        // Rows whose status is DELETED are skipped, which is how a ticket or job that
        // TicketInformation marks as deleted disappears from this list.
        for (Ticket ticket: tickets) {
            if (!ticket.status.equals("DELETED")) {
                ticketsJobs.add(new TicketJob(ticket, null));
            }
        }

        for (Job job: jobs) {
            if (!job.status.equals("DELETED")) {
                ticketsJobs.add(new TicketJob(null, job));
            }
        }

        // cargamos la información en el listView
        setAdapter(ticketsJobs);

        // en caso de no encontrarse ningun ticket se muestran las opciones de ticket
        if (ticketsJobs.size() == 0) {
            // With nothing to show, the options dialog opens at once and the timer text is hidden,
            // though the runnable is still posted below.
            showTicketOptions();
            timerTV.setVisibility(View.GONE);
        } else {
            timerTV.setVisibility(View.VISIBLE);
        }

        // Each redraw restarts the elapsed time from zero and posts the timer again.
        startTime = System.currentTimeMillis();
        timerHandler.postDelayed(timerRunnable, 0);
    }

    private void setAdapter(List<TicketJob> ticketsJobs){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Screen metrics go to TicketAdapter along with the list; a new adapter is built on every
        // call instead of updating the old one.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // assigns the adapter to the matches listView
        TicketAdapter adapter = new TicketAdapter(ticketsJobs, context, displayMetrics, globalState);
        listView.setAdapter(adapter);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void refreshTicketsAndJobs() {
        // The user and both lists are read before setData, so the chains below refresh the rows
        // stored at this moment while setData first shows the local data.
        User user = dataBase.getLastUser();
        List<Ticket> tickets = dataBase.getTickets("", "");
        List<Job> jobs = dataBase.getJobs("", "");

        setData();

        // Both chains start here and run independently; each one that reaches its end calls
        // setData, so the list can redraw twice.
        if (tickets.size() > 0){
            refreshTicket(tickets, 0, false);
        }

        if (jobs.size() > 0) {
            refreshJob(jobs, 0, user);
        }
    }

    /**
     * Sequential chain: the next ticket is requested after the previous one answered. A false
     * answer repeats the same position once; a second false moves on. After the last ticket the
     * list is redrawn.
     */
    private void refreshTicket(List<Ticket> tickets, final int position, final boolean retried){
        // Example with three tickets: position 0 answers true and position 1 is requested;
        // position 1 answers false and is asked again with retried true; whatever that answer,
        // position 2 follows, and its answer triggers setData. The list is never empty here
        // because the caller checks its size first.
        apiRestDataBaseBridge.getTicketFromApi(tickets.get(position).id, null,
                new OnBooleanCallback() {
                    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                    @Override
                    public void onBooleanResponse(boolean response) {
                        if (response || retried) {
                            if (position < tickets.size() - 1) {
                                refreshTicket(tickets, position + 1, false);
                            } else {
                                setData();
                            }
                        } else {
                            refreshTicket(tickets, position, true);
                        }
                    }
                });
    }

    private void refreshJob(final List<Job> jobs, final int position, final User user) {

        // Without a stored user no job is fetched: deleteJobs is called and the chain stops
        // without redrawing, so the change shows only at the next setData.
        if (user == null) {
            dataBase.deleteJobs(null, null);
            return;
        }

        apiRestDataBaseBridge.getJobFromApi(jobs.get(position), user,
                new OnBooleanCallback() {
                    @TargetApi(Build.VERSION_CODES.O)
                    @Override
                    public void onBooleanResponse(boolean response) {
                        // Unlike tickets there is no retry: the first false ends the chain and
                        // redraws, so with three jobs a false at position 0 leaves positions 1 and
                        // 2 unrefreshed.
                        if (response && position < jobs.size() - 1) {
                            refreshJob(jobs, position + 1, user);
                        } else {
                            setData();
                        }
                    }
                });
    }

    private void initListeners() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // Instancio el nuevo intent en el cual redireccionaré
                Intent intent = new Intent(context, TicketInformation.class);

                // The extra key must match the one TicketInformation.getContent reads, and the
                // position indexes ticketsJobs directly because the adapter was built from that
                // same list.
                intent.putExtra("ticketJob", ticketsJobs.get(position));
                // Dirijo al intent con los parametros
                startActivity(intent);
            }
        });

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onRefresh() {

                refreshTicketsAndJobs();
                // The spinner stops at once, before any server answer arrives; the list redraws
                // later when the chains finish.
                pullToRefresh.setRefreshing(false);
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void showRateQuestion() {

        // The flag is a Boolean that may be unset, so null is checked before it is unboxed.
        if (globalState.getShowRateAlert() != null && globalState.getShowRateAlert()) {
            alerts.showRateQuestion(context, new OnBooleanCallback() {
                @Override
                public void onBooleanResponse(boolean response) {
                    // Any answer clears the flag, so the question is not asked again while the
                    // application object keeps that value.
                    globalState.setShowRateAlert(false);

                    if (response) {

                        // A yes leads to the rating prompt and the store; a no leads to the offer
                        // to send a feedback e-mail.
                        alerts.showRateUs(context, new OnBooleanCallback() {
                            @Override
                            public void onBooleanResponse(boolean response) {
                                if (response) {
                                    goToPlayStore();
                                }
                            }
                        });

                    } else {

                        alerts.showSendEmail(context, new OnBooleanCallback() {
                            @Override
                            public void onBooleanResponse(boolean response) {
                                if (response) {
                                    sendEmail();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /** Redirige el usuario a la playStore para calificar la aplicación.*/
    private void goToPlayStore() {
        // The store app's market scheme is tried first; if no app handles it, the same package
        // page opens through the store's web address instead.
        final String appPackageName = getPackageName(); // nombre del paquete de la app.
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        }
        catch (android.content.ActivityNotFoundException anfe)
        {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /* Función para estableces la configuración del mensaje a enviar por email.*/
    @SuppressLint("IntentReset")
    private void sendEmail() {
        String email = "info@queueapp.example";
        String subject = Utilities.getString(context, R.string.SEND_EMAIL_AFFAIR);
        //initialize an intent
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        // setType clears the data set just above, so the chooser is driven by the plain-text type
        // and the recipient comes only from EXTRA_EMAIL.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, Utilities.getString(context, R.string.SEND_EMAIL_BODY));

        try {
            startActivity(Intent.createChooser(emailIntent, Utilities.getString(context, R.string.SEND_EMAIL)));
            // The screen closes once the chooser starts; if no app can send, the exception is
            // swallowed and the screen stays open.
            finish();
        } catch (android.content.ActivityNotFoundException ex) {
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void ticketOptions(View view) {
        // The View argument is not used; this opens the same options dialog as an empty list does.
        showTicketOptions();
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void showTicketOptions() {
        // context is null until initGlobalVariables runs, and a finishing activity should not show
        // a dialog, so both cases return without showing anything.
        if (context == null  || isFinishing()) {
            return;
        }

        // Any earlier dialog is dismissed first so repeated calls never stack dialogs.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = new Dialog(context);
        // requestFeature must come before setContentView, because a window rejects feature
        // requests once its content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.scl_alert_view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button scanTicketButton = dialog.findViewById(R.id.scan_ticket_button);
        Button requestTicketButton = dialog.findViewById(R.id.request_ticket_button);
        Button closeDialogButton = dialog.findViewById(R.id.close_dialog_button);

        // All three buttons route to onClick, which tells them apart by view id.
        scanTicketButton.setOnClickListener(this);
        requestTicketButton.setOnClickListener(this);
        closeDialogButton.setOnClickListener(this);

        dialog.show();
    }
}
