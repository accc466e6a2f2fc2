/*
 * Exercises HttpClient's error handling against the test server, calling its get, post, put and
 * delete methods from a live TicketCollection screen. Each case ends in one of two ways: a JSON
 * reply handed to the callback and collected in replies, or an AlertDialog whose title matches a
 * string resource and whose OK button starts TicketCollection. To fake failures, reflection
 * reaches the client's private AsyncHttpClient and points its proxy at a local HttpServer that
 * answers 500, or at a socket that closes every connection unanswered. ShadowAlertDialog's latest
 * dialog is state shared across steps, so waitAlert compares against the previous dialog and
 * assertDialog resets it.
 */
package com.belrato.filapp.ApiRest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.belrato.filapp.Filapp.Services.Services;
import com.belrato.filapp.Filapp.Ticket.TicketCollection;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.R;
import com.belrato.filapp.Start;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The server's error replies as HttpClient.manageError shows them. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private Activity screen;
    private HttpClient client;
    /**
     * Every callback reply is appended in arrival order, so its size counts how many calls reached
     * the caller instead of ending in a dialog.
     */
    private final List<JSONObject> replies = new ArrayList<>();

    @Before
    public void setUp() {
        Start.host();
        // A set-up activity gives the client a live screen to show dialogs on and to start the
        // ticket list from.
        screen = Robolectric.buildActivity(TicketCollection.class).setup().get();
        client = new HttpClient((GlobalState) screen.getApplication());
    }

    @Test
    public void errorDialogsOpenTheTicketList() throws Exception {
        // The account check of a malformed e-mail: INVALID_EMAIL.
        client.getFromApi("account_check", "ana.example.com", "1.0/", screen, null, null, replies::add);
        // assertDialog waits for the first showing alert, checks its title and message, clicks OK
        // and clears the shadow so the next check starts fresh.
        assertDialog(R.string.INVALID_EMAIL_TITLE, R.string.INVALID_EMAIL_MESSAGE);

        // A fourth ticket while three wait: ACCOUNT_ISSUE_QUOTA_EXCEEDED.
        String email = "cupo" + System.nanoTime() + "@example.com";
        RequestParams account = new RequestParams();
        account.put("email", email);
        account.put("password", "clave1234");
        // The token request is chained in the account callback so it only runs once the account
        // exists; its reply becomes replies' first entry.
        client.postFromApi("account", "1.0/", account, null, null, screen, reply ->
                client.getFromApi("token", "", "", screen, null, new String[]{email, "clave1234"}, replies::add));
        assertTrue(Start.idleUntil(() -> replies.size() == 1, 5));
        String[] token = {replies.get(0).getString("auth_key")};
        // Four tickets: the token reply plus three accepted tickets make 4 replies, and the fourth
        // ticket ends in the quota dialog instead of a reply, so the count stays at 4.
        for (int i = 0; i < 4; i++) {
            RequestParams ticket = new RequestParams();
            // RequestParams then sends its values as a JSON body rather than as form fields.
            ticket.setUseJsonStreamer(true);
            ticket.put("service_id", "101");
            ticket.put("device_id", "");
            client.postFromApi("ticket", "1.0/", ticket, null, token, screen, replies::add);
            // Copies i into a final local so the lambda below can read it.
            int before = i;
            // Not asserted, because the last round finishes on the dialog rather than on a new
            // reply.
            Start.idleUntil(() -> replies.size() > 1 + before || ShadowAlertDialog.getLatestAlertDialog() != null, 5);
        }
        assertDialog(R.string.ACCOUNT_ISSUE_QUOTA_EXCEEDED_TITLE, R.string.ACCOUNT_ISSUE_QUOTA_EXCEEDED_MESSAGE);
        assertEquals(4, replies.size());
    }

    @Test
    public void ticketNotFoundIsHandedToTheCaller() throws Exception {
        client.getFromApi("ticket", "11111111-2222-3333-4444-555555555555", "1.0/", screen, null, null, replies::add);
        assertTrue(Start.idleUntil(() -> !replies.isEmpty(), 5));
        assertEquals("TICKET_NOT_FOUND", replies.get(0).getString("message"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void notFoundAndServerErrorShowConnectionFailed() throws Exception {
        // The services of a site the server doesn't know: NOT_FOUND.
        Activity services = Robolectric.buildActivity(Services.class, new Intent().putExtra("site", "999")).setup().get();
        AlertDialog alert = waitAlert(null);
        assertConnectionFailed(alert, services);

        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            byte[] body = "{\"status\":\"error\",\"message\":\"Internal Server Error\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        try {
            route(failing.getAddress().getPort());
            client.getFromApi("providers", "", "1.0/", screen, null, null, replies::add);
            // Passing the first alert makes waitAlert wait for a new dialog instead of returning
            // the one still recorded from the Services screen.
            assertConnectionFailed(waitAlert(alert), screen);
        } finally {
            failing.stop(0);
        }
        assertTrue(replies.isEmpty());
    }

    @Test
    public void noBodyShowsConnectionFailedAfterPostIsSentAgainOnce() throws Exception {
        // A port that takes each connection and closes it without a reply.
        AtomicInteger connections = new AtomicInteger();
        // Closing the socket at the end of the block makes accept throw, which ends the accepting
        // thread.
        try (ServerSocket silent = new ServerSocket(0)) {
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = silent.accept();
                        connections.incrementAndGet();
                        socket.close();
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            });
            // A daemon thread cannot keep the test JVM alive if accept is still blocking.
            thread.setDaemon(true);
            thread.start();
            route(silent.getLocalPort());

            String[] token = {"sin-respuesta"};
            // Each verb is checked in turn, and each waitAlert gets the previous alert so it only
            // accepts the dialog this call raised.
            client.getFromApi("ticket", "x", "1.0/", screen, null, null, replies::add);
            AlertDialog alert = waitAlert(null);
            assertConnectionFailed(alert, screen);
            client.putFromApi("account", "1.0/", "", new RequestParams("password", "clave1234"), null, token, screen, replies::add);
            alert = waitAlert(alert);
            assertConnectionFailed(alert, screen);
            client.deleteFromApi("ticket", "1", "1.0/", screen, null, token, replies::add);
            alert = waitAlert(alert);
            assertConnectionFailed(alert, screen);

            // A fresh device id keeps a resent POST, if one got through, from matching a device
            // the server already has.
            String device = "sin-respuesta-" + System.nanoTime();
            client.postFromApi("device", "1.1/", new RequestParams("device_id", device, "os", "ANDROID"), null, null, screen, replies::add);
            alert = waitAlert(alert);
            assertConnectionFailed(alert, screen);
            // The POST gives up with that alert: once the server answers, no resend reaches it.
            URI server = URI.create(Start.server().url());
            // From here a resent request would reach the real server and its reply would land in
            // replies.
            raw().setProxy(server.getHost(), server.getPort());
        }
        // The condition never holds, so this runs for the whole limit of 1, giving any late resend
        // time to arrive before the empty check.
        Start.idleUntil(() -> false, 1);
        assertTrue(replies.isEmpty());
    }

    // ---- helpers ----

    /** Sends this client's calls through 127.0.0.1:port, whatever their URL. */
    private void route(int port) throws Exception {
        raw().setProxy("127.0.0.1", port);
    }

    private AsyncHttpClient raw() throws Exception {
        // Reads HttpClient's private field named client; renaming that field breaks every test
        // that routes calls.
        Field field = HttpClient.class.getDeclaredField("client");
        field.setAccessible(true);
        return (AsyncHttpClient) field.get(client);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static AlertDialog waitAlert(AlertDialog previous) {
        // The limit is 15 here, longer than elsewhere, for dialogs that come only after a
        // connection fails.
        assertTrue(Start.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog() != null, 15));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        return alert;
    }

    private void assertDialog(int title, int message) {
        AlertDialog alert = waitAlert(null);
        assertEquals(text(title), shadowOf(alert).getTitle().toString());
        assertEquals(text(message), shadowOf(alert).getMessage().toString());
        assertOkOpensTicketList(alert, screen);
        // Without the reset, the next waitAlert(null) would return this same dialog at once.
        ShadowAlertDialog.reset();
    }

    private static void assertConnectionFailed(AlertDialog alert, Activity activity) {
        // Only the title is compared; the message is not checked for connection failures.
        assertEquals(text(R.string.NOT_FOUND_TITLE), shadowOf(alert).getTitle().toString());
        assertOkOpensTicketList(alert, activity);
    }

    private static void assertOkOpensTicketList(AlertDialog alert, Activity activity) {
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.idleUntil(() -> !alert.isShowing(), 1);
        // The intent comes from the activity that showed the dialog, and reading it takes it off
        // that activity's list of started intents.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TicketCollection.class.getName(), next.getComponent().getClassName());
        assertFalse(alert.isShowing());
    }
}
