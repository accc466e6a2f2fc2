/*
 * Robolectric tests of the ticket list screen, TicketCollection, checking what its rows, dialogs
 * and started screens show as stored jobs and tickets change. Each test first seeds state through
 * the shared TicketFlows helpers: a logged-in account, cached sites, providers and services,
 * requested jobs, or server tickets fetched into the local database. It then builds the activity
 * and drives its lifecycle or its pull-to-refresh listener, waiting on conditions with
 * Start.idleUntil and a limit in seconds. Rows are inspected as fresh views built by the adapter,
 * compared by status text, status icon resource and the ticket shape's outline colour.
 */
package com.belrato.filapp.Ticket;

import static com.belrato.filapp.Ticket.TicketFlows.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrato.filapp.ApiRest.HttpClient;
import com.belrato.filapp.Domain.Site;
import com.belrato.filapp.Domain.Ticket;
import com.belrato.filapp.Domain.User;
import com.belrato.filapp.Filapp.Providers.Providers;
import com.belrato.filapp.Filapp.QRScanner;
import com.belrato.filapp.Filapp.Ticket.TicketCollection;
import com.belrato.filapp.R;
import com.belrato.filapp.Start;
import com.loopj.android.http.RequestParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class TicketCollectionTest {

    @Before
    public void setUp() {
        Start.host();
    }

    /**
     * Checks a row's three status markers at once. The icon is compared by the resource its
     * drawable was created from, and the outline colour resource is resolved through color() so
     * that it can be compared with the stroke colour actually stored in the background.
     */
    private static void check(View row, String status, int icon, int outline) throws Exception {
        assertEquals(status, text(row, R.id.statusText));
        assertEquals(icon, icon(row));
        assertEquals(color(outline), outline(row));
    }

    @Test
    public void refreshTurnsDoneJobIntoTicketDropsFailedJobAndUpdatesTickets() throws Exception {
        User user = login();
        browse();
        request(user, "101");
        request(user, "103"); // issuing disabled: the server fails this job
        // Only create() has run, so the two rows come straight from the two stored jobs, before
        // any refresh has had a chance to change them.
        ActivityController<TicketCollection> controller = Robolectric.buildActivity(TicketCollection.class).create();
        TicketCollection list = controller.get();
        assertEquals(2, rows(list));
        for (int i = 0; i < 2; i++) {
            // A job has no ticket number yet, so every row shows the placeholder number and the
            // pending status look.
            assertEquals("--- ---", text(row(list, i), R.id.printable));
            check(row(list, i), "Pendiente", R.drawable.ic_pending, R.color.black);
        }

        // Starting and resuming the screen sends the refresh; the wait ends only when the job
        // table is empty and a single row is left, meaning the done job became a ticket and the
        // failed job was dropped rather than kept.
        controller.start().resume().visible();
        assertTrue(Start.idleUntil(() -> db().getJobs("", "").isEmpty() && rows(list) == 1, 10));
        // The failed job is reported by an alert naming its entity and service.
        assertNotNull(dialog("No se ha podido emitir tu turno en Banco Meridiano para el servicio Empresas."));
        View row = row(list, 0);
        check(row, "En espera", R.drawable.ic_waiting, R.color.colorPrimary);
        // Only the prefixes are checked, because the count ahead and the time estimate depend on
        // the server's queue at run time.
        assertTrue(text(row, R.id.ticketsRemaining).startsWith("Turnos por delante: "));
        assertTrue(text(row, R.id.time).startsWith("Tiempo estimado: Entre "));

        // another session of the account dumps the ticket; pulling the list shows it
        boolean[] dumped = new boolean[1];
        // The status is changed on the server with the user's token and without going through the
        // screen, so only a later refresh can reveal it; the flag set in the callback lets the
        // test wait for the change to land.
        new HttpClient(app()).putFromApi("ticket", "1.1/", db().getTickets("", "").get(0).id, new RequestParams("status", "DUMPED"),
                null, new String[]{user.token}, app(), r -> dumped[0] = true);
        assertTrue(Start.idleUntil(() -> dumped[0], 10));
        // pull() calls the swipe layout's refresh listener directly and asserts the spinner is
        // already off.
        pull(list.findViewById(R.id.pullToRefresh));
        assertTrue(Start.idleUntil(() -> "Anulado".equals(text(row(list, 0), R.id.statusText)), 10));
        check(row(list, 0), "Anulado", R.drawable.ic_dumped, R.color.ligthGray);
        // For a dumped ticket, the time field holds a fixed sentence instead of an estimate.
        assertEquals("Este turno ha sido anulado", text(row(list, 0), R.id.time));
    }

    @Test
    public void eachRowKeepsItsOwnStatusTextsIconAndOutline() throws Exception {
        User user = login();
        browse();
        fetch(FINISHED);
        fetch(SERVING);
        request(user, "101");
        TicketCollection list = Robolectric.buildActivity(TicketCollection.class).create().get();
        // The rows follow the order in which their data was stored: the finished ticket, then the
        // serving ticket, then the pending job. Each row() call asks the adapter for a new view,
        // so each view only reflects its own binding.
        View finished = row(list, 0), serving = row(list, 1), pending = row(list, 2);
        // the rows are drawn after all of them are bound
        check(finished, "Atendido", R.drawable.ic_finished, R.color.ligthGray);
        // A finished row reuses its remaining-count and time fields for the desk and the attention
        // time.
        assertEquals("Puesto: Ventanilla 1", text(finished, R.id.ticketsRemaining));
        assertTrue(text(finished, R.id.time).startsWith("Atendido a las "));
        check(serving, "Te están llamando", R.drawable.ic_calling, R.color.yellow);
        check(pending, "Pendiente", R.drawable.ic_pending, R.color.black);
    }

    @Test
    public void emptyListOffersScanRequestAndClose() {
        // With nothing stored, setup() leaves the refresh timer hidden and shows the options
        // dialog straight away.
        TicketCollection list = Robolectric.buildActivity(TicketCollection.class).setup().get();
        assertEquals(View.GONE, list.findViewById(R.id.timerTV).getVisibility());
        // Each option closes the dialog, so ticketOptions(null) reopens it before the next button
        // is tried.
        press(dialog("Escanear"), R.id.scan_ticket_button);
        assertNull(dialog("Escanear"));
        // getNextStartedActivity takes the intent off the queue, so each later next() call only
        // sees screens started after this one.
        assertEquals(QRScanner.class.getName(), next(list).getComponent().getClassName());
        list.ticketOptions(null);
        press(dialog("Escanear"), R.id.request_ticket_button);
        assertEquals(Providers.class.getName(), next(list).getComponent().getClassName());
        list.ticketOptions(null);
        press(dialog("Escanear"), R.id.close_dialog_button);
        assertNull(dialog("Escanear"));
        // Closing the dialog starts no screen, so the queue is empty at this point.
        assertNull(next(list));
    }

    @Test
    @Config(instrumentedPackages = "com.belrato.filapp.Filapp.Ticket") // the screen's clock follows the looper's
    public void timerTurnsFromGreenToYellowToRed() {
        // A finished ticket is stored so that the list has a row, refreshes, and shows its timer.
        fetch(FINISHED);
        TicketCollection list = Robolectric.buildActivity(TicketCollection.class).setup().get();
        assertTrue(Start.idleUntil(() -> "Atendido".equals(text(row(list, 0), R.id.statusText)), 10));
        TextView timer = list.findViewById(R.id.timerTV);
        // The looper clock is advanced step by step. At 59 s the timer is green, at 59 + 36 = 95 s
        // it reads 1m:35s and is yellow, and at 95 + 90 = 185 s it is red.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals(color(R.color.green), timer.getCurrentTextColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
        assertEquals(color(R.color.yellow), timer.getCurrentTextColor());
        assertEquals("Actualizado hace 1m:35s", timer.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals(color(R.color.red), timer.getCurrentTextColor());
    }

    @Test
    public void ratePromptLeadsToStoreOrEmailAndAsksOnce() {
        // The stored flag makes the screen show the rating prompt during setup.
        app().setShowRateAlert(true);
        TicketCollection list = Robolectric.buildActivity(TicketCollection.class).setup().get();
        press(dialog("¿Te está gustando Filapp?"), R.id.aceptBtn);
        // Saying yes twice leads to the store page for the app's package.
        press(dialog("¿Nos valoras"), R.id.aceptBtn);
        assertEquals("market://details?id=com.belrato.filapp", next(list).getDataString());
        // A second screen built after the answer shows no prompt, because answering cleared the
        // flag.
        Robolectric.buildActivity(TicketCollection.class).setup();
        assertNull(dialog("¿Te está gustando Filapp?"));

        app().setShowRateAlert(true);
        TicketCollection other = Robolectric.buildActivity(TicketCollection.class).setup().get();
        // Saying no leads to the email question. Accepting it starts a chooser wrapping a send
        // intent to the support address, finishes the screen, and clears the flag.
        press(dialog("¿Te está gustando Filapp?"), R.id.cancelBtn);
        press(dialog("¿Nos cuentas por correo"), R.id.aceptBtn);
        Intent chooser = next(other);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("info@queueapp.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(other.isFinishing());
        assertFalse(app().getShowRateAlert());
    }

    // Fetches that fail or miss: a stored ticket the server doesn't know, late answers, unknown sites

    @Test
    public void ticketTheServerDoesNotKnowLetsTheRefreshGoOnToTheNext() {
        fetch(SERVING);
        // The stored serving ticket is replaced by two copies. One has a random id that the server
        // answers as not found. The other has the real id and a stale WAIT status, so that an
        // update shows whether the refresh got past the failure.
        Ticket ticket = db().getTickets("", "").get(0);
        db().deleteTickets("id", SERVING);
        ticket.id = UUID.randomUUID().toString(); // gone from the server: 404 TICKET_NOT_FOUND
        db().insertTicket(ticket);
        ticket.id = SERVING;
        ticket.status = "WAIT"; // stale here
        db().insertTicket(ticket);
        TicketCollection list = Robolectric.buildActivity(TicketCollection.class).setup().get();
        // The stale copy only turns SERVING if the refresh went on after the unknown ticket's
        // failed fetch.
        assertTrue(Start.idleUntil(() -> "SERVING".equals(db().getTickets("id", SERVING).get(0).status), 10));
        assertEquals("Te están llamando", text(row(list, 1), R.id.statusText));
    }

    private static long cached(String name) {
        // Reads the time stored for a cache setting straight from SQLite, so the test can tell
        // whether a fetch renewed that cache.
        return DatabaseUtils.longForQuery(db().getReadableDatabase(), "SELECT time FROM settings WHERE name = ?", new String[]{name});
    }

    @Test
    public void lateAnswersFillTheirOwnRowAndUnlistedSiteOrProviderIsFetchedOnce() {
        fetch(FINISHED);
        fetch(SERVING);
        TicketCollection list = Robolectric.buildActivity(TicketCollection.class).create().get();
        View first = row(list, 0), second = row(list, 1); // service, site and provider answer after both are built
        // Both rows are built before the service, site and provider lookups answer. The wait
        // passes only if the late answers fill the very views they were started for: both service
        // names and the first row's logo.
        assertTrue(Start.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // Picasso's batched delivery
            return "Caja".equals(text(first, R.id.serviceName)) && "Caja".equals(text(second, R.id.serviceName))
                    && ((ImageView) first.findViewById(R.id.logo)).getDrawable() != null;
        }, 10));

        // one ticket's site isn't listed; the other's site is stored, of a provider that isn't listed
        Site site = db().getSites("id", "1").get(0);
        // The copied site 98 points to provider 9, which the providers list lacks. The finished
        // ticket is then moved to site 99, which is not stored at all.
        site.id = "98";
        site.provider = "9";
        db().insertSites(List.of(site));
        for (String id : new String[]{FINISHED, SERVING}) {
            Ticket ticket = db().getTickets("id", id).get(0);
            ticket.site_id = id.equals(FINISHED) ? "99" : "98";
            db().insertTicket(ticket);
        }
        // Zeroed cache times make the screen treat sites and providers as stale, and they give a
        // clear mark for when a fetch renews them.
        db().insertSettings("sites_cache_time", 0);
        db().insertSettings("providers_cache_time", 0);
        TicketCollection again = Robolectric.buildActivity(TicketCollection.class).create().get();
        // Building the rows starts the lookups for the missing site and provider.
        row(again, 0);
        row(again, 1);
        // Both caches are renewed once the two lookups have run.
        assertTrue(Start.idleUntil(() -> cached("sites_cache_time") > 0 && cached("providers_cache_time") > 0, 10));
        // The condition never holds, so this call just lets queued work run for a second.
        Start.idleUntil(() -> false, 1);
        db().insertSettings("sites_cache_time", 0);
        db().insertSettings("providers_cache_time", 0);
        Start.idleUntil(() -> false, 1.5);
        // After a second reset and another 1.5 s, both times are still zero: the two rows, both
        // missing data, did not trigger a second fetch.
        assertEquals(0, cached("sites_cache_time"));
        assertEquals(0, cached("providers_cache_time"));
    }
}
