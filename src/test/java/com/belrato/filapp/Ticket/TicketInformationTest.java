/*
 * Robolectric tests of the ticket details screen, TicketInformation, opened either by tapping a
 * list row or directly with a TicketJob extra. Each test seeds a ticket or job through the
 * TicketFlows helpers and reads the screen's field rows as name-plus-value lines matched against
 * exact text or patterns. Tests that delete go through the delete menu item and its confirmation
 * dialog, then check the local status, the server's status and what a reloaded list shows. The
 * cases cover a waiting ticket, a finished ticket, a pending job, GMT server times shown in the
 * device zone, and a site or provider the server does not list.
 */
package com.belrato.filapp.Ticket;

import static com.belrato.filapp.Ticket.TicketFlows.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.belrato.filapp.Domain.Service;
import com.belrato.filapp.Domain.Site;
import com.belrato.filapp.Domain.Ticket;
import com.belrato.filapp.Domain.TicketJob;
import com.belrato.filapp.Domain.User;
import com.belrato.filapp.Filapp.Ticket.TicketCollection;
import com.belrato.filapp.Filapp.Ticket.TicketInformation;
import com.belrato.filapp.R;
import com.belrato.filapp.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TicketInformationTest {

    @Before
    public void setUp() {
        Start.host();
    }

    /** Taps the list's row and opens the details it starts, once its rows are there. */
    private static TicketInformation open(TicketCollection list, int position) {
        ((ListView) list.findViewById(R.id.listView)).performItemClick(row(list, position), position, 0);
        // The tap's intent is taken from the list's queue of started screens and used to build the
        // details screen.
        Intent intent = next(list);
        TicketInformation info = Robolectric.buildActivity(TicketInformation.class, intent).setup().get();
        // rows() gives -1 when no adapter is set yet, so waiting for a count above zero waits for
        // both the adapter and its data.
        assertTrue(Start.idleUntil(() -> rows(info) > 0, 10));
        return info;
    }

    private static List<String> lines(TicketInformation info) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows(info); i++) {
            // Name and value are joined without a separator, so the expected lines must contain
            // whatever text the two views hold, for example "Servicio: Caja".
            lines.add(text(row(info, i), R.id.fieldName) + text(row(info, i), R.id.fieldValue));
        }
        return lines;
    }

    private static void delete(TicketInformation info, String confirm) {
        shadowOf(info).clickMenuItem(R.id.delete_button);
        // The confirmation is found by its question, so each kind of ticket must show its own
        // wording.
        press(dialog(confirm), R.id.aceptBtn);
    }

    @Test
    public void waitingTicketShowsItsRowsAndDeleteDumpsIt() throws Exception {
        User user = login();
        browse();
        fetch(SERVING); // the service's current ticket
        request(user, "101");
        ActivityController<TicketCollection> controller = Robolectric.buildActivity(TicketCollection.class).setup();
        TicketCollection list = controller.get();
        // The job must first turn into a ticket, which gives two rows: the already fetched serving
        // ticket and the new waiting one.
        assertTrue(Start.idleUntil(() -> db().getJobs("", "").isEmpty() && rows(list) == 2, 10));
        Ticket ticket = db().getTickets("status", "WAIT").get(0);

        // Row 1 is the waiting ticket, stored after the serving one.
        TicketInformation info = open(list, 1);
        // The printable number is shown in the custom action bar view, not in the field rows.
        assertEquals(ticket.printable, text(info.getSupportActionBar().getCustomView(), R.id.title));
        String lines = String.join("\n", lines(info));
        assertTrue(lines, lines.matches("Servicio: Caja\nSede: Oficina Puerta del Sol\nEntidad: Banco Meridiano\nEstado: En espera\n"
                + "Tiempo de espera: Entre .*\nTurnos por delante: " + ticket.tickets_remaining + "\nTurno actual: A2\nFecha de emisión: .*"));

        // Deleting a waiting ticket marks it DELETED locally and dumps it on the server, and the
        // two checks below wait for each side.
        delete(info, "¿Seguro que quieres anular este turno?");
        assertTrue(info.isFinishing());
        assertEquals("DELETED", db().getTickets("id", ticket.id).get(0).status);
        assertTrue(Start.idleUntil(() -> "DUMPED".equals(server("ticket", ticket.id, user).optString("status")), 10));
        // pause() then resume() makes the list reload, after which the deleted ticket is gone and
        // only the serving one is left.
        controller.pause().resume();
        assertTrue(Start.idleUntil(() -> rows(list) == 1, 10));
        assertEquals("Te están llamando", text(row(list, 0), R.id.statusText));
    }

    @Test
    public void finishedTicketFetchesMissingSiteAndProviderAndIsRemovedLocally() {
        fetch(FINISHED);
        Service caja = new Service(); // cached by an earlier visit to its site; its site and provider are not
        caja.id = "101";
        caja.name = "Caja";
        db().insertServices(List.of(caja));
        Ticket ticket = db().getTickets("", "").get(0);
        TicketInformation info = Robolectric.buildActivity(TicketInformation.class,
                new Intent().putExtra("ticketJob", new TicketJob(ticket, null))).setup().get();
        // The site and provider are fetched while the screen loads, so the lines are read only
        // after the rows appear.
        assertTrue(Start.idleUntil(() -> rows(info) > 0, 10));
        String lines = String.join("\n", lines(info));
        // (?s) lets .* cross the lines between the status line and the attention time.
        assertTrue(lines, lines.matches("Puesto: Ventanilla 1\nServicio: Caja\nSede: Oficina Puerta del Sol\nEntidad: Banco Meridiano\n"
                + "Estado: Atendido\n(?s).*\nHora de atención: .*"));

        shadowOf(info).clickMenuItem(R.id.delete_button);
        // Cancelling the confirmation keeps the ticket stored.
        press(dialog("¿Quieres borrar este turno de la lista?"), R.id.cancelBtn);
        assertEquals(1, db().getTickets("", "").size());
        // For a finished ticket, deleting removes it from the local list and closes the screen.
        delete(info, "¿Quieres borrar este turno de la lista?");
        assertTrue(info.isFinishing());
        assertTrue(db().getTickets("", "").isEmpty());
    }

    @Test
    public void pendingJobShowsItsRowsAndDeleteDeletesItHereAndOnTheServer() {
        User user = login();
        browse();
        request(user, "101");
        // Only create() has run, so row 0 is still the pending job rather than a ticket.
        TicketCollection list = Robolectric.buildActivity(TicketCollection.class).create().get();
        String jobId = db().getJobs("", "").get(0).id;
        TicketInformation info = open(list, 0);
        // A pending job shows just these four lines, with no number, waiting time or issue date.
        assertEquals(List.of("Servicio: Caja", "Sede: Oficina Puerta del Sol", "Entidad: Banco Meridiano", "Estado: Pendiente"), lines(info));

        delete(info, "¿Seguro que quieres anular este turno?");
        assertTrue(info.isFinishing());
        // The job is marked DELETED locally, and the server's copy of the job gets the same
        // status.
        assertEquals("DELETED", db().getJobs("id", jobId).get(0).status);
        assertTrue(Start.idleUntil(() -> "DELETED".equals(server("job", jobId, user).optString("status")), 10));
        TicketCollection again = Robolectric.buildActivity(TicketCollection.class).setup().get();
        // The condition never holds, so this just gives the new list a second to refresh before
        // its rows are counted.
        Start.idleUntil(() -> false, 1);
        assertEquals(0, rows(again));
        // No ticket was created from the deleted job.
        assertTrue(db().getTickets("", "").isEmpty());
    }

    @Test
    public void serverTimesInGmtShowInTheDeviceZone() {
        fetch(FINISHED);
        Service caja = new Service();
        caja.id = "101";
        caja.name = "Caja";
        db().insertServices(List.of(caja));
        Ticket ticket = db().getTickets("", "").get(0);
        // The two times come in different formats: a space-separated date and time, and ISO time
        // with a six-digit fraction. Both must parse.
        ticket.issue_date = "2026-12-17 12:00:00";
        ticket.attention_time = "2026-12-17T12:30:00.999999"; // a microsecond fraction
        TimeZone zone = TimeZone.getDefault();
        // The device zone is set to GMT-3 and restored in finally, so later tests keep the
        // original default.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
        try {
            TicketInformation info = Robolectric.buildActivity(TicketInformation.class,
                    new Intent().putExtra("ticketJob", new TicketJob(ticket, null))).setup().get();
            assertTrue(Start.idleUntil(() -> rows(info) > 0, 10));
            String lines = String.join("\n", lines(info));
            // 12:00 GMT shows as 09:00 and 12:30:00.999999 shows as 09:30, both on the same day;
            // anything but a line break may sit between the time and the date.
            assertTrue(lines, lines.matches("(?s).*\nFecha de emisión: 09:00 [^\\n]*17-12-2026\nHora de atención: 09:30 [^\\n]*17-12-2026"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void siteOrProviderTheServerDoesNotListClosesTheLoadingWithTheNoSitesAlert() {
        fetch(SERVING);
        Ticket ticket = db().getTickets("", "").get(0);
        Site site = new Site(); // stored, of a provider the server doesn't list
        site.id = "98";
        site.provider = "9";
        db().insertSites(List.of(site));
        for (String siteId : new String[]{"99", "98"}) { // "99": a site the server doesn't list
            ticket.site_id = siteId;
            // Each pass builds a new screen for the ticket, pointed at one missing site after the
            // other.
            Robolectric.buildActivity(TicketInformation.class, new Intent().putExtra("ticketJob", new TicketJob(ticket, null))).setup();
            assertTrue(Start.idleUntil(() -> dialog("No hay sedes disponibles") != null, 10));
            // The loading dialog must already be closed when the alert shows.
            assertNull(dialog("Cargando información"));
            // dialog() returns the first showing match, so the alert is dismissed to keep it from
            // satisfying the next pass's wait.
            dialog("No hay sedes disponibles").dismiss();
        }
    }
}
