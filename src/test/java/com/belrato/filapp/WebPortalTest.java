/*
 * Robolectric tests of the app's start-up screen, its portal screen and its push handling.
 * MainActivity is built and run until it starts the app's WebView activity. openWebView then opens
 * that activity with the same intent and checks the android.webkit.WebView inside through its
 * Robolectric shadow. Push messages and new tokens go in through PushTest.deliver, and the tests
 * read back shared preferences, the page's last loaded URL, toasts and posted notifications. Only
 * openWebView sets the web and page fields, so a test must call it before using them.
 */
package com.belrato.filapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.belrato.filapp.FCM.PushTest;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.GlobalState.OnStringCallback;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The web-portal screens and their push handler. */
@RunWith(RobolectricTestRunner.class)
public class WebPortalTest {

    private static final String PORTAL = "https://queue-portal.example/portals/app";
    private Context app;
    /**
     * Written in full because the bare name WebView in this file is the app's own activity class
     * in this package.
     */
    private android.webkit.WebView web;
    private ShadowWebView page;

    @Before
    public void setUp() {
        Start.host();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void mainActivityStoresTokenAndOpensWebView() {
        Intent next = startMain();
        SharedPreferences prefs = app.getSharedPreferences("com.belrato.dyd.qanty", Context.MODE_PRIVATE);
        // token() asks the same FirebaseInstanceId singleton, whose token is fixed for the
        // process, so it matches what MainActivity saved.
        assertEquals(token(), prefs.getString("token", null));
        // The same device value is built into call(), so both literals must change together.
        assertEquals("5f3c9a1e7b2d4c60", prefs.getString("device", null));
        assertEquals(WebView.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void webViewLoadsPortalAndHandsTokenToIt() {
        openWebView();
        assertEquals(PORTAL, page.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        // Finishing a portal page makes the screen load a javascript: URL that passes the token
        // and the device to the page.
        page.getWebViewClient().onPageFinished(web, PORTAL);
        assertEquals(call(token()), page.getLastLoadedUrl());
    }

    @Test
    public void otherHostsGetNoTokenNorLocationAndLinksStayInside() throws Exception {
        openWebView();
        WebViewClient client = page.getWebViewClient();
        // Returning true, with the URL then loaded as checked next, means the client itself loads
        // links to other hosts in this same WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/page"));
        assertEquals("https://other.example/page", page.getLastLoadedUrl());
        client.onPageFinished(web, "https://other.example/page");
        newToken("token-otro");
        // A token refresh while another host is shown loads nothing into it.
        assertEquals("https://other.example/page", page.getLastLoadedUrl());
        // Back on a portal page, the page gets the newest token.
        client.shouldOverrideUrlLoading(web, "https://queue-portal.example/portals/turnos");
        client.onPageFinished(web, "https://queue-portal.example/portals/turnos");
        // The page gets the token only on returning to a portal path, and then it is the newest
        // one.
        assertEquals(call("token-otro"), page.getLastLoadedUrl());

        // Index 0 records the answer for the portal origin, index 1 the answer for the other host.
        boolean[] granted = new boolean[2];
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://queue-portal.example/", (o, allow, keep) -> granted[0] = allow);
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example/", (o, allow, keep) -> granted[1] = allow);
        assertTrue(granted[0]);
        assertFalse(granted[1]);
    }

    @Test
    public void pageBridgeShowsToasts() {
        openWebView();
        WebAppInterface bridge = (WebAppInterface) page.getJavascriptInterface("Android");
        bridge.toast("hola");
        // toast adds the prefix "INICIO " and inicio adds "INICIO: ", so both exact texts are
        // checked.
        assertEquals("INICIO hola", ShadowToast.getTextOfLatestToast());
        bridge.inicio("listo");
        assertEquals("INICIO: listo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshedTokenIsStoredAndReachesOpenPortalPage() throws Exception {
        openWebView();
        // The page's callback uses the WebView, which a phone allows on the main thread only.
        GlobalState state = (GlobalState) app;
        OnStringCallback portal = state.getStringCallback();
        Thread[] calledOn = new Thread[1];
        // The wrapper records the thread it runs on and then passes the token to the page's own
        // callback, so the page still gets it.
        state.setStringCallback(token -> { calledOn[0] = Thread.currentThread(); portal.onStringResponse(token); });
        newToken("token-nuevo");
        assertEquals(Looper.getMainLooper().getThread(), calledOn[0]);
        assertEquals("token-nuevo", app.getSharedPreferences("com.belrato.dyd.qanty", Context.MODE_PRIVATE).getString("token", null));
        assertEquals(call("token-nuevo"), page.getLastLoadedUrl());
    }

    @Test
    public void notificationMessagePostsNotificationThatOpensMainActivity() throws Exception {
        // The title and body extras are expected back as the posted notification's title and text.
        PushTest.deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("gcm.n.e", "1")
                .putExtra("gcm.n.title", "Tu turno").putExtra("gcm.n.body", "Acude a la ventanilla 2"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Tu turno", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Acude a la ventanilla 2", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent starts MainActivity, which is read from the application's
        // shadow because this test built no activity.
        n.contentIntent.send();
        Start.idleUntil(() -> false, 0.2);
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    private Intent startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.idleUntil(() -> false, 0.2);
        return shadowOf(main).getNextStartedActivity();
    }

    private void openWebView() {
        // Reusing the intent MainActivity started gives the screen the same extras and flags it
        // gets in the app.
        WebView screen = Robolectric.buildActivity(WebView.class, startMain()).setup().get();
        web = screen.findViewById(R.id.webView);
        page = shadowOf(web);
    }

    private void newToken(String token) throws Exception {
        PushTest.deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
    }

    private static String token() {
        // getResult() needs no waiting, because the stub hands back an already completed Task.
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    private static String call(String token) {
        return "javascript:tokenNotification('" + token + "','5f3c9a1e7b2d4c60')";
    }
}
