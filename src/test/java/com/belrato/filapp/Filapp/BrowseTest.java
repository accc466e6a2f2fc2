/*
 * Drives the app's browsing screens under Robolectric: the providers tabs (full list, recent
 * sites, near sites), a provider's sites, search, a site's services and a service's details. Most
 * tests open activities through open(), move between screens by tapping rows with tap() and
 * opening the intent each tap starts, and read rows back with rows(), which first lets the main
 * looper run until the list has filled. Assertions check both what the screens show and what the
 * app stored in its database, so later opens can be shown to read stored data. Some tests point
 * the app's HTTP client at a local server that answers with no data, and stop that server in a
 * finally block.
 */
package com.belrato.filapp.Filapp;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrato.filapp.ApiRest.HttpClient;
import com.belrato.filapp.Custom.ServiceDetailsAdapter;
import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.ProviderFilapp;
import com.belrato.filapp.Domain.Site;
import com.belrato.filapp.Filapp.Providers.Providers;
import com.belrato.filapp.Filapp.Services.ServiceDetails;
import com.belrato.filapp.Filapp.Services.Services;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.GlobalState.Metrics;
import com.belrato.filapp.GlobalState.Utilities;
import com.belrato.filapp.R;
import com.belrato.filapp.Start;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Providers, recent and near sites, a provider's sites, search, services, details. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * The running application, cast to GlobalState so tests can reach its database and replace its
     * HTTP client.
     */
    private GlobalState app;

    @Before
    public void setUp() {
        Start.host();
        app = (GlobalState) RuntimeEnvironment.getApplication();
    }

    /**
     * Row 1 of the full list is the second provider, so its tap must start Sites with provider
     * "2"; rows(..., 2) waits for both rows before any is read.
     */
    @Test
    public void providersListsAvailableOnesKeepsThemAndOpensSites() {
        Providers providers = open(Providers.class, null);
        ListView list = tab(providers, 0);
        assertEquals(asList("Banco Meridiano", "Clinica del Retiro"), rows(list, R.id.providerName, 2));
        Intent sites = tap(providers, list, 1);
        assertEquals(Sites.class.getName(), sites.getComponent().getClassName());
        assertEquals("2", sites.getStringExtra("provider"));
        // A second open reads the stored providers instead of the server's.
        ProviderFilapp stored = db().getProvider("id", "1");
        stored.name = "Guardado";
        db().insertProvider(Collections.singletonList(stored));
        assertEquals("Guardado", rows(tab(open(Providers.class, null), 0), R.id.providerName, 2).get(0));
    }

    /**
     * Nothing has been used yet, so the recent tab has no sites and its dialog title is checked
     * instead of rows; accepting that dialog must switch the pager back to position 0.
     */
    @Test
    public void noRecentSitesAlertGoesBackToFullList() {
        Providers providers = open(Providers.class, null);
        tab(providers, 1);
        assertTrue(Start.idleUntil(() -> shown(R.id.title).equals(text(R.string.NO_RESENT_SITES_TITTLE)), 10));
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptBtn).performClick();
        // Idling lets the click's tab change run before getCurrentItem() is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, providers.getCurrentItem());
    }

    @Test
    public void recentSitesNewestFirstAndKeptWhenSitesAreFetchedAgain() {
        Sites sites = open(Sites.class, new Intent(app, Sites.class).putExtra("provider", "1"));
        ListView list = sites.findViewById(R.id.listView);
        // Waits for all three sites before tapping, so rows 0 and 1 exist.
        rows(list, R.id.siteName, 3);
        tap(sites, list, 0);
        long first = Utilities.currentTime();
        // Waits until the clock has moved past the first tap's time, so the two uses get different
        // times and the newest-first order is fixed; without it both taps could share one time.
        Start.idleUntil(() -> Utilities.currentTime() > first, 3);
        tap(sites, list, 1);
        // The stored sites grow old, so the recent tab fetches them again.
        db().insertSettings("sites_cache_time", Utilities.currentTime() - Metrics.SITES_CACHE_TIME);
        ListView recent = tab(open(Providers.class, null), 1);
        // Row 1 was tapped last, so Gran Via comes before Puerta del Sol.
        assertEquals(asList("Oficina Gran Via", "Oficina Puerta del Sol"), rows(recent, R.id.siteName, 2));
        assertTrue(db().searchSitesDataBase());
    }

    @Test
    public void nearSitesWithinFiveKmWithTheirDistance() {
        // Granting the permission and setting a last known fix lets the near tab measure distances
        // from this point.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.416906);
        here.setLongitude(-3.70383);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Providers providers = open(Providers.class, null);
        ListView near = tab(providers, 2);
        // Ordered by distance: the first site sits at the fix itself, giving 0.00 m, and the
        // sample shows both units, 407.37 m in metres and 1.66 Km in kilometres.
        assertEquals(asList("Oficina Puerta del Sol", "Oficina Gran Via", "Clinica del Retiro"),
                rows(near, R.id.siteName, 3));
        assertEquals(asList("0.00 m", "407.37 m", "1.66 Km"), rows(near, R.id.distace, 3));
        // A site used here keeps the recent tab quiet on the way back to this tab in another
        // city, where the list empties, the alert shows and no loading dialog stays.
        tap(providers, near, 0);
        here.setLatitude(41.387);
        here.setLongitude(2.170);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Waits for the recent tab to show the one site just tapped, so it raises no empty-list
        // alert.
        rows(tab(providers, 1), R.id.siteName, 1);
        // The same ListView comes back, so the near tab's fragment was kept rather than rebuilt.
        assertEquals(near, tab(providers, 2));
        assertTrue(Start.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && text(R.string.NO_NEAR_SITES_MESSAGE).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10));
        assertEquals(0, near.getAdapter().getCount());
        // Every dialog still showing must be an AlertDialog, so a loading dialog left open fails
        // here.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog.isShowing() && !(dialog instanceof AlertDialog));
    }

    /**
     * The location permission is refused by answering the near tab's own request, and the location
     * alert's negative button must bring the pager back to the full list.
     */
    @Test
    public void nearSitesWithLocationRefusedShowLocationAlert() {
        Providers providers = open(Providers.class, null);
        // Past the recent tab first, so the near tab is there when it opens.
        tab(providers, 1);
        assertTrue(Start.idleUntil(() -> shown(R.id.title).equals(text(R.string.NO_RESENT_SITES_TITTLE)), 10));
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptBtn).performClick();
        tab(providers, 2);
        // Reuses the request code and permissions the tab sent, so the denial answers that very
        // request.
        PermissionsRequest request = shadowOf(providers).getLastRequestedPermission();
        providers.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = alert(R.string.DISABLE_LOCATION_TITLE);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, providers.getCurrentItem());
        // The near tab's loading dialog goes with the tab.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog.isShowing() && !(dialog instanceof AlertDialog));
    }

    /**
     * Permission is granted but no last known location is set, so the near tab keeps retrying
     * before it gives up.
     */
    @Test
    public void nearSitesWithNoLocationRetryThenShowNoLocationAlert() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Providers providers = open(Providers.class, null);
        tab(providers, 2);
        // Six retries at once, then seven five seconds apart.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Seven retries five seconds apart end 7 × 5 = 35 seconds in: at 30 seconds the last one
        // is still pending, so no alert yet, and five seconds more bring it.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The positive button of the no-location alert also returns to tab 0.
        alert(R.string.NO_LOCATION_TITLE).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, providers.getCurrentItem());
    }

    @Test
    public void gpsTurnedOffWhileProvidersIsOpenShowsGpsAlert() {
        // Built with its controller kept, so the test can later pause, stop, restart and resume
        // the same activity.
        ActivityController<Providers> providers = Robolectric.buildActivity(Providers.class).setup();
        shadowOf(getMainLooper()).idle();
        // Turning the GPS provider off while the screen is up must raise the app's own dialog,
        // read through shown().
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(getMainLooper()).idle();
        assertEquals(text(R.string.DISABLE_GPS_TITLE), shown(R.id.title));
        // Back from another screen, it still hears the GPS go off.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelBtn).performClick();
        // GPS is switched back on before leaving, so the later switch-off is a real change to
        // report.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(getMainLooper()).idle();
        // Leaving for another screen and coming back; the alert after it shows the GPS change is
        // heard again after resume.
        providers.pause().stop().restart().resume();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(getMainLooper()).idle();
        assertEquals(text(R.string.DISABLE_GPS_TITLE), shown(R.id.title));
    }

    @Test
    public void sitesOfProviderTapRecordsUseAndOpensServicesUnlessOffline() {
        // Provider 1's three sites arrive in the order the assertion lists.
        Sites sites = open(Sites.class, new Intent(app, Sites.class).putExtra("provider", "1"));
        ListView list = sites.findViewById(R.id.listView);
        assertEquals(asList("Oficina Puerta del Sol", "Oficina Gran Via", "Oficina Chamartin"),
                rows(list, R.id.siteName, 3));
        Intent services = tap(sites, list, 1);
        assertEquals(Services.class.getName(), services.getComponent().getClassName());
        assertEquals("2", services.getStringExtra("site"));
        // The tap recorded the use as a positive last_use in the database before Services opened.
        assertTrue(db().getSites("id", "2").get(0).last_use > 0);
        // Site 4's last activity is twelve days old.
        assertNull(tap(sites, list, 2));
        assertEquals(text(R.string.SITE_OFFLINE_MESSAGE), shown(R.id.message));
        // A provider with no stored sites asks sites/{provider}; with none, the alert closes it.
        Sites none = open(Sites.class, new Intent(app, Sites.class).putExtra("provider", "3"));
        // The positive button of the no-sites alert finishes the Sites screen.
        alert(R.string.NO_SITES_TITLE).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(none.isFinishing());
    }

    @Test
    public void siteRowsShowTheirOwnProviderFetchedOnce() {
        Sites sites = open(Sites.class, new Intent(app, Sites.class).putExtra("provider", "1"));
        ListView list = sites.findViewById(R.id.listView);
        rows(list, R.id.siteName, 3);
        // No provider is stored, so each row fetches them and fills in its own provider.
        db().deleteProviders();
        List<View> views = new ArrayList<>();
        // getView with a null convertView builds each row afresh, so each one goes through its
        // provider lookup.
        for (int i = 0; i < 3; i++)
            views.add(list.getAdapter().getView(i, null, list));
        // The fetch runs asynchronously, so the names are polled until all three rows show
        // provider 1's name.
        assertTrue(Start.idleUntil(() -> rows(views, R.id.providerName).equals(
                asList("Banco Meridiano", "Banco Meridiano", "Banco Meridiano")), 10));
        assertEquals(asList("Oficina Puerta del Sol", "Oficina Gran Via", "Oficina Chamartin"), rows(views, R.id.siteName));
        // Provider 3 is not available: one fetch, and its site's row stays without it.
        Site site = db().getSites("id", "1").get(0);
        site.id = "9";
        site.provider = "3";
        // Storing a copy of site 1 under id 9 and provider 3 gives provider 3 one stored site, so
        // its Sites screen loads from the database.
        db().insertSites(Collections.singletonList(site));
        rows(open(Sites.class, new Intent(app, Sites.class).putExtra("provider", "3")).findViewById(R.id.listView), R.id.siteName, 1);
        // A condition that never holds only lets pending work run for the span, here the single
        // provider fetch for that row.
        Start.idleUntil(() -> false, 1);
        // A further fetch would store the providers' time anew.
        db().insertSettings("providers_cache_time", 0);
        Start.idleUntil(() -> false, 1);
        // False here means the zeroed time was not replaced, so no row fetched the providers a
        // second time.
        assertFalse(db().searchProvidersDataBase());
    }

    @Test
    public void sitesReplyWithoutSitesClosesLoadingWithConnectionAlert() throws Exception {
        // Opening provider 1 first, against the usual server, stores its data before the client is
        // swapped; only provider 3's sites then reach the empty replies.
        rows(open(Sites.class, new Intent(app, Sites.class).putExtra("provider", "1")).findViewById(R.id.listView), R.id.siteName, 3);
        // Provider 3 has no stored sites, so they are asked of a server whose reply holds none.
        HttpServer server = replyWithoutData();
        try {
            open(Sites.class, new Intent(app, Sites.class).putExtra("provider", "3"));
            // The reply reports success but carries no sites, and the screen must answer with the
            // not-found alert.
            alert(R.string.NOT_FOUND_TITLE);
        } finally {
            // Stopped in finally so a failed wait still frees the port.
            server.stop(0);
        }
        // No non-alert dialog may remain showing, so the loading dialog was closed along with the
        // failure.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog.isShowing() && !(dialog instanceof AlertDialog));
    }

    @Test
    public void unreadableSitesAndProvidersCloseEachLoadingWithConnectionAlert() throws Exception {
        // Nothing stored: the full list, the recent tab and search each fetch, once.
        HttpServer server = replyWithoutData();
        try {
            Providers providers = open(Providers.class, null);
            // Each alert is dismissed and then no dialog at all may be showing, which proves the
            // loading dialog closed with it.
            alert(R.string.NOT_FOUND_TITLE).dismiss();
            noDialogShown();
            tab(providers, 1);
            alert(R.string.NOT_FOUND_TITLE).dismiss();
            noDialogShown();
            open(Search.class, null);
            alert(R.string.NOT_FOUND_TITLE).dismiss();
            noDialogShown();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void searchFiltersAllSitesAndOpensTheTappedOne() {
        Providers providers = open(Providers.class, null);
        rows(tab(providers, 0), R.id.providerName, 2);
        // The search menu item starts Search; the intent it started is opened as a real activity.
        shadowOf(providers).clickMenuItem(R.id.search_button);
        Search search = open(Search.class, shadowOf(providers).getNextStartedActivity());
        ListView list = search.findViewById(R.id.listView);
        // An empty field lists all four sites.
        assertEquals(4, rows(list, R.id.siteName, 4).size());
        EditText field = search.getSupportActionBar().getCustomView().findViewById(R.id.searchField);
        // Matching ignores case and reaches past the site's name: "meridiano" returns the three
        // sites of the provider with that name, and "zzz" returns none.
        String[][] searches = {{"gran", "[Oficina Gran Via]"},
                {"CENTRO", "[Oficina Puerta del Sol, Oficina Gran Via]"},
                {"alcala", "[Clinica del Retiro]"},
                {"meridiano", "[Oficina Puerta del Sol, Oficina Gran Via, Oficina Chamartin]"},
                {"zzz", "[]"}};
        for (String[] each : searches) {
            field.setText(each[0]);
            // atLeast is 0 here, so rows() reads the list right after each setText; the search
            // term is the assertion's failure message.
            assertEquals(each[0], each[1], rows(list, R.id.siteName, 0).toString());
        }
        // The last search, "zzz", matched nothing and left the no-match toast.
        assertEquals(text(R.string.NO_MATCH_SITES), ShadowToast.getTextOfLatestToast());
        field.setText("");
        // Clearing the field brings back all four sites.
        assertEquals(4, rows(list, R.id.siteName, 0).size());
        field.setText("gran");
        // "gran" leaves Oficina Gran Via alone at row 0, whose id is "2".
        assertEquals("2", tap(search, list, 0).getStringExtra("site"));
    }

    @Test
    public void servicesOfSiteFromServerThenStoredAndNoneClosesScreen() {
        Services services = open(Services.class, new Intent(app, Services.class).putExtra("site", "1"));
        ListView list = services.findViewById(R.id.listView);
        assertEquals(asList("Caja", "Hipotecas", "Empresas"), rows(list, R.id.serviceName, 3));
        // The three services fetched for site 1 are also stored under that site.
        assertEquals(3, db().getServices("site", "1").size());
        Intent details = tap(services, list, 1);
        assertEquals(ServiceDetails.class.getName(), details.getComponent().getClassName());
        // Row 1 is the second service, whose id is "102", and the site id travels with it.
        assertEquals("102", details.getStringExtra("service"));
        assertEquals("1", details.getStringExtra("site"));
        Services none = open(Services.class, new Intent(app, Services.class).putExtra("site", "3"));
        // Site 3 has no services, and accepting the alert finishes the screen.
        alert(R.string.NO_SERVICES_TITLE).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(none.isFinishing());
    }

    @Test
    public void serviceDetailsShowFiguresAndMarkerAndRequestGoesToLogin() {
        ServiceDetails details = service(0);
        assertEquals("Caja", ((TextView) details.findViewById(R.id.serviceName)).getText().toString());
        ListView list = details.findViewById(R.id.listView);
        assertEquals(asList("Tiempo de espera: ", "Turnos por delante: ", "Sede: ", "Entidad: "),
                rows(list, R.id.fieldName, 4));
        List<String> values = rows(list, R.id.fieldValue, 4);
        // The waiting time shows as a range between two bounds, and the tickets ahead as a whole
        // number.
        assertTrue(values.get(0), values.get(0).matches("Entre \\S+ y \\S+"));
        assertTrue(values.get(1), values.get(1).matches("\\d+"));
        assertEquals(asList("Oficina Puerta del Sol", "Banco Meridiano"), values.subList(2, 4));
        // A one-element array lets the lambda hand the map back, since a local captured by a
        // lambda must be effectively final.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) details.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        // Idled so the getMapAsync callback has run before map[0] is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, map[0].getMarkers().size());
        Marker marker = map[0].getMarkers().get(0);
        // The title joins provider, site and a third part with " - ".
        assertEquals("Banco Meridiano - Oficina Puerta del Sol - Centro", marker.getTitle());
        assertEquals(40.416906, marker.getPosition().latitude, 1e-6);
        assertEquals(-3.70383, map[0].getCameraPosition().target.longitude, 1e-6);
        // The camera centres on the site at zoom 16.
        assertEquals(16f, map[0].getCameraPosition().zoom, 0f);
        // Service 101 is open at all hours.
        details.findViewById(R.id.requestTicket).performClick();
        shadowOf(getMainLooper()).idle();
        // A request inside opening hours ends at the login dialog rather than an hours alert.
        assertEquals(text(R.string.LOGIN), shown(R.id.title));
    }

    @Test
    public void requestOutsideServiceHoursShowsAlert() {
        // The service at row 1 is outside its hours, so the hours dialog shows and no activity
        // starts.
        ServiceDetails details = service(1);
        details.findViewById(R.id.requestTicket).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(text(R.string.OUT_ATTENTION_SCHEDULER_TITLE), shown(R.id.title));
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void equalWaitingBoundsShowOneTimeAndAnIncompleteServiceNoRows() throws Exception {
        // Keys and values are unquoted, which org.json's lenient parser accepts.
        JSONObject data = new JSONObject("{service: {metrics: {time: {waiting: {min: 300, max: 300}},"
                + " tickets: {remaining: 0}}}, site: {name: S}, provider: {name: P}}");
        // min and max are both 300 seconds; 300 = 5 × 60 + 0, so one time reads "5m:0s" instead of
        // a range.
        assertEquals("5m:0s", new ServiceDetailsAdapter(data, app, new DisplayMetrics()).getItem(0));
        data.remove("provider");
        // Without the provider object the adapter must still build every row it reports; the test
        // fails only if getView throws, and with no rows the loop runs zero times.
        ServiceDetailsAdapter incomplete = new ServiceDetailsAdapter(data, app, new DisplayMetrics());
        for (int i = 0; i < incomplete.getCount(); i++)
            incomplete.getView(i, null, new ListView(app));
    }

    /** The user's way to a service: Providers, provider 1, site 1, then the service in row. */
    private ServiceDetails service(int row) {
        Providers providers = open(Providers.class, null);
        ListView list = tab(providers, 0);
        // Each rows() call waits for at least the row about to be tapped.
        rows(list, R.id.providerName, 1);
        Sites sites = open(Sites.class, tap(providers, list, 0));
        list = sites.findViewById(R.id.listView);
        rows(list, R.id.siteName, 1);
        Services services = open(Services.class, tap(sites, list, 0));
        list = services.findViewById(R.id.listView);
        // row + 1 rows are needed so that index row exists.
        rows(list, R.id.serviceName, row + 1);
        ServiceDetails details = open(ServiceDetails.class, tap(services, list, row));
        // The request button turning visible marks the details as loaded.
        assertTrue(Start.idleUntil(
                () -> details.findViewById(R.id.requestTicket).getVisibility() == View.VISIBLE, 10));
        return details;
    }

    private static void noDialogShown() {
        // Lets pending work finish before checking that every shown dialog, alert or not, is
        // closed.
        Start.idleUntil(() -> false, 1);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog.isShowing());
    }

    /** Sends the app's calls to a server that answers every one with success and no data. */
    private HttpServer replyWithoutData() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the proxy.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The same success reply with no data field answers every path.
            byte[] body = "{\"status\": \"success\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        HttpClient client = new HttpClient(app);
        // The AsyncHttpClient sits in a private field named client, reached by reflection so its
        // proxy can be set.
        Field field = HttpClient.class.getDeclaredField("client");
        field.setAccessible(true);
        ((AsyncHttpClient) field.get(client)).setProxy("127.0.0.1", server.getAddress().getPort());
        // The app uses this client from now on; the caller must stop the returned server.
        app.setClient(client);
        return server;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so it is on screen when
        // returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Selects the tab as a user does and returns its list. */
    private static ListView tab(Providers providers, int position) {
        ((TabLayout) providers.findViewById(R.id.tabs)).getTabAt(position).select();
        // Idling lets the tab switch and the page's view creation run.
        shadowOf(getMainLooper()).idle();
        // FragmentPagerAdapter tags each page's fragment as android:switcher:containerId:position,
        // so the page is found by that tag.
        return providers.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + position)
                .getView().findViewById(R.id.listView);
    }

    /** The text of view id in each row, once the list shows at least the given rows. */
    private static List<String> rows(ListView list, int id, int atLeast) {
        // Polls until an adapter exists and holds atLeast rows; if it never does, the wait just
        // ends and the shorter list fails the caller's assertion.
        Start.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= atLeast, 10);
        List<String> texts = new ArrayList<>();
        // The adapter is checked on each pass, so a list without one yields an empty result.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Rows are built through getView rather than read from the screen, so rows beyond the
            // visible area are read too.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The text of view id in each of the given rows. */
    private static List<String> rows(List<View> rows, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows)
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        return texts;
    }

    /** Taps the row and returns the screen that the tap started, if any. */
    private static Intent tap(Activity activity, ListView list, int row) {
        // performItemClick runs the list's item click handling for that position, as a user tap
        // does.
        shadowOf(list).performItemClick(row);
        shadowOf(getMainLooper()).idle();
        // Returns null when the tap started nothing; each call takes the intent it returns off the
        // queue.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The text of view id in the app's own dialog on screen, or "". */
    private static String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing dialog, a hidden one, or a missing or non-text view all give "", so callers
        // compare text without null checks.
        View view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /** Waits for the alert with the given title. */
    private AlertDialog alert(int title) {
        // Three checks, all needed: an alert exists, it is still showing, and its title matches
        // the resource text.
        assertTrue(Start.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text(title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String text(int resource) {
        return app.getString(resource);
    }

    private DataBaseHandler db() {
        return app.getDataBase();
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }
}
