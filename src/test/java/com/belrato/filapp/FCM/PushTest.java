/*
 * Runs the app's Firebase messaging service the way the push system does, then checks the effects
 * on the database, on started activities and on NotificationManager. deliver finds the
 * MESSAGING_EVENT service in the manifest, creates it with Robolectric, registers its binder so
 * the broadcast processor can bind to it, and waits for the processor's task and the main looper.
 * The tests send a new token, REFRESH payloads that store a ticket and remove a job, REFRESH
 * messages that must change nothing when the app is in the background or the job is DELETED, and
 * alert payloads that become localized notifications. Each test that needs the database installs a
 * fresh DataBaseHandler in GlobalState, which the push handler then uses.
 */
package com.belrato.filapp.FCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.Device;
import com.belrato.filapp.Domain.Job;
import com.belrato.filapp.Filapp.Ticket.TicketCollection;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.R;
import com.belrato.filapp.Start;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FcmBroadcastProcessor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Scanner;
import java.util.UUID;

/** The push handler, run as the push system runs it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Both REFRESH tests use this ticket: one waits for it to appear in the tickets table with
     * status WAIT, the other checks it never appears.
     */
    private static final String TUID = "0b7e2a51-6c1d-4f0a-9d3e-a10100000003"; // waiting, service 101
    private GlobalState app;

    @Before
    public void setUp() {
        Start.host();
        app = (GlobalState) RuntimeEnvironment.getApplication();
    }

    /**
     * Delivers a push intent as Firebase does: its broadcast processor binds to the one service
     * that MESSAGING_EVENT resolves to and hands the intent to it, whose worker runs the handlers.
     * Android's part, creating and binding that service, is done here; this waits for the handlers.
     */
    public static void deliver(Intent push) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the lookup to this app's own service.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The service class is taken from the manifest, so the test follows whichever class is
        // declared there.
        String name = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
        // create() runs onCreate before onBind, so the binder comes from a fully set-up service.
        IBinder binder = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), event).create().get().onBind(event);
        // Without this mapping, the processor's bindService call would not get this service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(event, new ComponentName(app, name), binder);
        // Called before every delivery so each push starts from a fresh processor state.
        FcmBroadcastProcessor.reset();
        Task<Integer> task = new FcmBroadcastProcessor(app).process(push);
        assertTrue(Start.idleUntil(task::isComplete, 5));
        // Idling the main looper runs work the handler posted there, such as activity starts and
        // notifications, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newTokenStoresDeviceAndRegistersIt() throws Exception {
        // A random ANDROID_ID makes the server see a device it has not stored before.
        String androidId = "push-" + UUID.randomUUID();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
        Device device = app.getDataBase().getLastDevice();
        assertEquals(androidId, device.id);
        assertEquals("token-1", device.token);
        // API_id is filled in later, once the registration reply has come back, so the test polls
        // until it is non-empty.
        assertTrue(Start.idleUntil(() -> !app.getDataBase().getLastDevice().API_id.isEmpty(), 10));
        // The server knows this device under the stored id.
        assertEquals(serverDeviceId(androidId), app.getDataBase().getLastDevice().API_id);
    }

    @Test
    public void refreshStoresTicketDropsJobAndReopensList() throws Exception {
        DataBaseHandler db = database();
        // A PENDING job with the jid sent below, which the REFRESH must delete.
        db.insertJob(job("7001", "PENDING"));
        send("payload", "{\"msg\":\"REFRESH\",\"tuid\":\"" + TUID + "\",\"jid\":\"7001\"}");
        assertTrue(Start.idleUntil(() -> !db.getTickets("id", TUID).isEmpty(), 10));
        assertEquals("WAIT", db.getTickets("id", TUID).get(0).status);
        assertTrue(db.getJobs("id", "7001").isEmpty());
        // With the app in the foreground, the REFRESH reopens the ticket list.
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(TicketCollection.class.getName(), list.getComponent().getClassName());
    }

    @Test
    public void refreshInBackgroundOrOfDeletedJobStaysQuiet() throws Exception {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.belrato.filapp";
        // IMPORTANCE_CACHED marks the app's process as not in the foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        DataBaseHandler db = database();
        // A DELETED job that the REFRESH must leave untouched, along with not storing the ticket.
        db.insertJob(job("7002", "DELETED"));
        send("payload", "{\"msg\":\"REFRESH\",\"tuid\":\"" + TUID + "\",\"jid\":\"7002\"}");
        // An unrecognised msg value, which must also change nothing.
        send("payload", "{\"msg\":\"OTHER\",\"tuid\":\"" + TUID + "\"}");
        // The condition never holds, so this waits the whole limit of 2 before the negative
        // checks.
        Start.idleUntil(() -> false, 2);
        assertTrue(db.getTickets("id", TUID).isEmpty());
        assertEquals(1, db.getJobs("id", "7002").size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void alertsBecomeLocalizedNotifications() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each row holds loc-key, first loc-arg, second loc-arg, expected title and expected text.
        // For TICKETS_REMAINING the args are swapped in use: "A12" goes into the title and "3"
        // into the message, while ANNOUNCE shows its two args as given.
        String[][] cases = {
                {"TICKET_ISSUED", "A12", "Caja", app.getString(R.string.TICKET_ISSUED_TITLE), app.getString(R.string.TICKET_ISSUED_MESSAGE, "A12", "Caja")},
                {"TICKET_CALLING", "A12", "Ventanilla 2", app.getString(R.string.TICKET_CALLING_TITLE), app.getString(R.string.TICKET_CALLING_MESSAGE, "A12", "Ventanilla 2")},
                {"TICKET_DUMPED", "A12", "", app.getString(R.string.TICKET_DUMPED_TITLE), app.getString(R.string.TICKET_DUMPED_MESSAGE, "A12")},
                {"TICKETS_REMAINING", "3", "A12", app.getString(R.string.TICKET_REMAINING_TITLE, "A12"), app.getString(R.string.TICKET_REMAINING_MESSAGE, "3")},
                {"ANNOUNCE", "Aviso", "Cerramos a las 20", "Aviso", "Cerramos a las 20"},
                {"TICKET_FINISHED", "A12", "Caja", app.getString(R.string.TICKET_FINISHED_TITLE), app.getString(R.string.TICKET_FINISHED_MESSAGE, "A12", "Caja")}};
        for (String[] c : cases) {
            // The rate flag must still be null before every case, so the five earlier keys never
            // set it and only TICKET_FINISHED, the last row, does.
            assertNull(c[0], app.getShowRateAlert());
            // The alert travels as a JSON string under the extra "alert", with loc-args as a
            // two-element array.
            send("alert", new JSONObject().put("loc-key", c[0]).put("loc-args", new org.json.JSONArray().put(c[1]).put(c[2])).toString());
            Notification n = shadowOf(manager).getAllNotifications().get(0);
            assertEquals(c[0], c[3], n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(c[0], c[4], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        assertEquals(Boolean.TRUE, app.getShowRateAlert());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        // Notifications are posted on a channel whose id is the app_name string.
        assertEquals(app.getString(R.string.app_name), n.getChannelId());
        Uri sound = manager.getNotificationChannel(n.getChannelId()).getSound();
        // Opening the channel's sound URI and reading one byte shows it points at readable
        // content.
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertTrue(in.read() >= 0); // the app's raw sound
        }
        n.contentIntent.send();
        // The condition never holds, so this gives the started activity a full 0.2 to be recorded.
        Start.idleUntil(() -> false, 0.2);
        assertEquals(TicketCollection.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        manager.cancelAll();
        // ISSUE_SYSTEM_ERROR has no notification: after cancelAll the manager stays empty.
        send("alert", "{\"loc-key\":\"ISSUE_SYSTEM_ERROR\",\"loc-args\":[]}");
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    private void send(String key, String value) throws Exception {
        // Every test message uses the RECEIVE action, with the payload or alert as a single string
        // extra.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(key, value));
    }

    private DataBaseHandler database() {
        // The handler is installed in GlobalState and also returned, so the push handler and the
        // test work on the same database.
        DataBaseHandler db = new DataBaseHandler(app, DataBaseHandler.DB_NAME, null, DataBaseHandler.DB_VERSION);
        app.setDataBase(db);
        return db;
    }

    private static Job job(String id, String status) {
        Job job = new Job();
        job.id = id;
        // Service 101 matches the service of the TUID ticket.
        job.serviceId = "101";
        job.siteId = "1";
        job.fields = "";
        job.status = status;
        job.created_date = "2024-01-01 10:00:00";
        return job;
    }

    /** The id the server gives back for a device it already has. */
    private static String serverDeviceId(String androidId) throws Exception {
        // Posts straight to the server's 1.1 device endpoint without going through the app's HTTP
        // client.
        HttpURLConnection c = (HttpURLConnection) new URL(Start.server().url() + "1.1/device").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("device_id", androidId).put("os", "ANDROID").put("push_token", "token-1").toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The delimiter \A makes Scanner return the whole stream as one token, parsed as JSON
            // and read at data.id.
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("data").getString("id");
        }
    }
}
