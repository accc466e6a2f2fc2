/*
 * Robolectric tests of requesting a ticket. One test walks the whole path from the services list
 * through service details and the request screen to the ticket list. The other repeats requests to
 * check device registration and the account's quota of waiting tickets. Both check what is stored
 * locally (device, jobs), what the server reports for a job, and the alerts shown, including how
 * the confirmation alert is laid out.
 */
package com.belrato.filapp.Ticket;

import static com.belrato.filapp.Ticket.TicketFlows.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrato.filapp.Domain.Device;
import com.belrato.filapp.Domain.Job;
import com.belrato.filapp.Domain.User;
import com.belrato.filapp.Filapp.Services.ServiceDetails;
import com.belrato.filapp.Filapp.Services.Services;
import com.belrato.filapp.Filapp.Ticket.TicketCollection;
import com.belrato.filapp.Filapp.Ticket.TicketRequest;
import com.belrato.filapp.R;
import com.belrato.filapp.Start;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TicketRequestTest {

    @Before
    public void setUp() {
        Start.host();
    }

    /**
     * Native graphics mode measures and lays out text for real, which the line count and height
     * checks below rely on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void requestFromServiceDetailsStoresPendingJobAndOpensTheList() throws Exception {
        User user = login();
        Services services = browse();
        ListView list = services.findViewById(R.id.listView);
        // Tapping the first service starts the details screen, which is then built from the
        // started intent.
        list.performItemClick(row(services, 0), 0, 0);
        ServiceDetails details = Robolectric.buildActivity(ServiceDetails.class, next(services)).setup().get();
        // The request button is shown only once the service details have loaded.
        assertTrue(Start.idleUntil(() -> details.findViewById(R.id.requestTicket).isShown(), 10));
        details.findViewById(R.id.requestTicket).performClick();

        Intent intent = next(details);
        assertEquals(TicketRequest.class.getName(), intent.getComponent().getClassName());
        TicketRequest request = Robolectric.buildActivity(TicketRequest.class, intent).setup().get();
        assertTrue(Start.idleUntil(() -> dialog("Turno solicitado") != null, 10));
        // The alert is as wide as its texts: title and button on one line, the message whole.
        View alert = dialog("Turno solicitado").getWindow().getDecorView();
        assertEquals(1, ((TextView) alert.findViewById(R.id.title)).getLineCount());
        assertEquals(1, ((TextView) alert.findViewById(R.id.aceptBtn)).getLineCount());
        TextView message = alert.findViewById(R.id.message);
        // The laid-out message fits inside its view's height, so none of it is cut off.
        assertTrue(message.getLayout().getHeight() <= message.getHeight());
        // The request's loading dialog shows its progress art.
        assertTrue(ShadowDialog.getShownDialogs().stream().map(shown -> (ImageView) shown.findViewById(R.id.progress))
                .anyMatch(progress -> progress != null && progress.getVisibility() == View.VISIBLE && progress.getDrawable() != null));

        Device device = db().getLastDevice();
        // The stored device carries the Firebase instance token, and its API id is filled in,
        // which shows it was registered with the server.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), device.token);
        assertFalse(device.API_id.isEmpty());
        List<Job> jobs = db().getJobs("", "");
        assertEquals(1, jobs.size());
        // The server has already finished the job while the local copy is still PENDING.
        assertEquals("PENDING", jobs.get(0).status);
        assertEquals("101", jobs.get(0).serviceId);
        assertEquals("DONE", server("job", jobs.get(0).id, user).getString("status"));

        press(dialog("Turno solicitado"), R.id.aceptBtn);
        Intent toList = next(request);
        assertEquals(TicketCollection.class.getName(), toList.getComponent().getClassName());
        // Only create() runs, so the list shows the stored job: the placeholder number, the
        // service name from the cache, and the pending status.
        ActivityController<TicketCollection> screen = Robolectric.buildActivity(TicketCollection.class, toList).create();
        assertEquals(1, rows(screen.get()));
        assertEquals("--- ---", text(row(screen.get(), 0), R.id.printable));
        assertEquals("Caja", text(row(screen.get(), 0), R.id.serviceName));
        assertEquals("Pendiente", text(row(screen.get(), 0), R.id.statusText));
    }

    @Test
    public void deviceIsRegisteredOnceAndAFullQuotaStoresNoJob() {
        User user = login();
        browse();
        request(user, "101");
        Device first = db().getLastDevice();
        request(user, "101");
        request(user, "101");
        assertEquals(3, db().getJobs("", "").size());
        // Three requests reuse one device: the API id is unchanged and the devices table holds one
        // row.
        assertEquals(first.API_id, db().getLastDevice().API_id);
        assertEquals(1, DatabaseUtils.queryNumEntries(db().getReadableDatabase(), "devices"));

        // three waiting tickets are the account's quota: the fourth is refused with its alert
        request(user, "101");
        // request() returns once a job is stored or two new dialogs have shown; here no job was
        // added, so the wait ended on the refusal alert.
        assertEquals(3, db().getJobs("", "").size());
        assertEquals("Límite de turnos alcanzado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
