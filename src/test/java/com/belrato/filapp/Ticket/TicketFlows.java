package com.belrato.filapp.Ticket;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrato.filapp.ApiRest.HttpClient;
import com.belrato.filapp.ApiRestDataBaseBridge.ApiRestDataBaseBridge;
import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.User;
import com.belrato.filapp.Filapp.Services.Services;
import com.belrato.filapp.Filapp.Ticket.TicketRequest;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.R;
import com.belrato.filapp.Start;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.UUID;

/** What the ticket tests share: the phone, a logged-in user, the caches, rows and dialogs. */
final class TicketFlows {

    static final String FINISHED = "0b7e2a51-6c1d-4f0a-9d3e-a10100000001", SERVING = "0b7e2a51-6c1d-4f0a-9d3e-a10100000002";

    static GlobalState app() {
        return (GlobalState) RuntimeEnvironment.getApplication();
    }

    static DataBaseHandler db() {
        if (app().getDataBase() == null) app().setDataBase(new DataBaseHandler(app(), DataBaseHandler.DB_NAME, null, DataBaseHandler.DB_VERSION));
        return app().getDataBase();
    }

    /** A new account, logged in and stored as the app's login stores it. */
    static User login() {
        User user = new User();
        user.email = "t" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        user.password = "secreto123";
        RequestParams account = new RequestParams("email", user.email, "password", user.password);
        new HttpClient(app()).postFromApi("account", "1.0/", account, null, null, app(), created ->
                new HttpClient(app()).getFromApi("token", "", "", app(), null, new String[]{user.email, user.password}, r -> {
                    user.token = r.optString("auth_key");
                    db().insertUser(user);
                }));
        assertTrue(Start.idleUntil(() -> db().getLastUser() != null, 10));
        return user;
    }

    /** Sites, providers and site 1's services cached, as browsing to a service leaves them. */
    static Services browse() {
        ApiRestDataBaseBridge bridge = new ApiRestDataBaseBridge(app(), app());
        boolean[] got = new boolean[2];
        bridge.getSitesFromAPI(r -> got[0] = r);
        bridge.getProvidersAPI(r -> got[1] = r);
        assertTrue(Start.idleUntil(() -> got[0] && got[1], 10));
        Services services = Robolectric.buildActivity(Services.class, new Intent().putExtra("site", "1")).setup().get();
        assertTrue(Start.idleUntil(() -> rows(services) > 0, 10));
        return services;
    }

    /** The ticket request for a service of site 1, once its job is stored or an error alert shows. */
    static TicketRequest request(User user, String serviceId) {
        int jobs = db().getJobs("", "").size(), dialogs = ShadowDialog.getShownDialogs().size();
        Intent intent = new Intent().putExtra("authKey", user.token).putExtra("serviceId", serviceId).putExtra("siteId", "1");
        TicketRequest screen = Robolectric.buildActivity(TicketRequest.class, intent).setup().get();
        assertTrue(Start.idleUntil(() -> db().getJobs("", "").size() > jobs || ShadowDialog.getShownDialogs().size() > dialogs + 1, 10));
        return screen;
    }

    /** Stores the server's ticket as the list's refresh does. */
    static void fetch(String tuid) {
        boolean[] got = new boolean[1];
        new ApiRestDataBaseBridge(app(), app()).getTicketFromApi(tuid, null, r -> got[0] = r);
        assertTrue(Start.idleUntil(() -> got[0], 10));
    }

    /** The server's data for resource/id, asked with the user's token. */
    static JSONObject server(String resource, String id, User user) {
        JSONObject[] got = new JSONObject[1];
        new HttpClient(app()).getFromApi(resource, id, "1.0/", app(), null, new String[]{user.token}, r -> got[0] = r.optJSONObject("data"));
        assertTrue(Start.idleUntil(() -> got[0] != null, 10));
        return got[0];
    }

    /**
     * Pull to refresh: what the swipe layout calls when a drag down from the list's top is let go
     * (Robolectric's frames don't run the spinner animation that ends the gesture).
     */
    static void pull(View swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertFalse(((SwipeRefreshLayout) swipe).isRefreshing());
    }

    static void press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        Start.idleUntil(() -> false, 0.2);
    }

    /** The showing dialog with a text that holds words, or null. */
    static Dialog dialog(String words) {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && holds(d.getWindow().getDecorView(), words)) return d;
        return null;
    }

    private static boolean holds(View v, String words) {
        if (v instanceof TextView) return ((TextView) v).getText().toString().contains(words);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (holds(((ViewGroup) v).getChildAt(i), words)) return true;
        }
        return false;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.statusIcon)).getDrawable()).getCreatedFromResId();
    }

    /** The outline colour the row's ticket shape is drawn with. */
    static int outline(View row) throws Exception {
        Drawable.ConstantState state = row.findViewById(R.id.ticketContainer).getBackground().getConstantState();
        Field colors = state.getClass().getDeclaredField("mStrokeColors");
        colors.setAccessible(true);
        return ((ColorStateList) colors.get(state)).getDefaultColor();
    }

    static int color(int id) {
        return app().getResources().getColor(id);
    }

    static View row(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    static int rows(Activity screen) {
        ListView list = screen.findViewById(R.id.listView);
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    static Intent next(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }
}
