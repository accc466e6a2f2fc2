/*
 * Handles Firebase Cloud Messaging callbacks for the app. Each new push token is saved as a local
 * device record and then posted to the API to get a server id. Each incoming data message is
 * checked for a ticket refresh request and a user-visible alert. Both entry points call
 * initGlobalVariables first, which fills the service's fields from the shared GlobalState
 * application object, so the other methods depend on it having run. Network work is posted to the
 * main looper: a refresh fetches the ticket through ApiRestDataBaseBridge and reopens the ticket
 * list only while the app is in the foreground, and an alert becomes a single notification that
 * replaces the previous one.
 */
package com.belrato.filapp.FCM;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.belrato.filapp.ApiRest.HttpClient;
import com.belrato.filapp.ApiRest.OnJSONResponseCallback;
import com.belrato.filapp.ApiRestDataBaseBridge.ApiRestDataBaseBridge;
import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.Device;
import com.belrato.filapp.Filapp.Ticket.TicketCollection;
import com.belrato.filapp.GlobalState.Alerts;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.GlobalState.OnBooleanCallback;
import com.belrato.filapp.GlobalState.Utilities;
import com.belrato.filapp.R;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Receives FCM token refreshes and data messages. New tokens are stored locally and registered
 * with the API. A message may carry a "payload" that triggers a ticket refresh and an "alert" that
 * is shown as a notification. It is the one service Firebase delivers to, so the web-portal
 * handler it extends runs first for each token and message.
 */
public class FirebaseMessagingService extends com.belrato.filapp.MyFirebaseMessagingService {
    /**
     * These references stay null until initGlobalVariables runs; the client and database are the
     * instances held by GlobalState, so the service and the activities work on the same ones.
     */
    private HttpClient client;
    private DataBaseHandler dataBase;
    private GlobalState globalState;
    private Alerts alerts;
    /**
     * Set to the service itself, so the helpers and the anonymous callbacks all use one Context.
     */
    private Context context;

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // registerDevice reads context and dataBase, so the fields must be filled before it is
        // called.
        this.initGlobalVariables();
        this.registerDevice(token);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Parsing the refresh and building the notification both need globalState and context, so
        // they are set before the data map is read.
        this.initGlobalVariables();
        // The data map holds only strings, so the payload and alert values are JSON text that is
        // parsed a second time below.
        JSONObject messages = new JSONObject(remoteMessage.getData());
        // One try block covers both keys: malformed payload JSON throws before the alert line
        // runs, so it also suppresses the notification.
        try {
            if (messages.has("payload")) this.updateInformacion(new JSONObject(messages.getString("payload")));
            if (messages.has("alert")) this.showNotification(new JSONObject(messages.getString("alert")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the payload's msg is REFRESH. A missing msg or tuid throws JSONException,
     * which is logged and ignored. The whole payload object is passed to the bridge together with
     * its tuid.
     */
    private void updateInformacion(final JSONObject data){
        try {
            if ("REFRESH".equals(data.getString("msg"))){
                // The messaging callback runs on a background worker thread, so the fetch is
                // posted to the main looper and runs after onMessageReceived has returned.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ApiRestDataBaseBridge api = new ApiRestDataBaseBridge(globalState, context);
                        try {
                            api.getTicketFromApi(data.getString("tuid"), data, new OnBooleanCallback() {
                                @Override
                                public void onBooleanResponse (boolean answer){
                                    // The boolean result is not read. After the fetch reports
                                    // back, the ticket list is relaunched only if the app process
                                    // is in the foreground, so a refresh while the app is in the
                                    // background opens no screen.
                                    if (isExecute()){
                                        Intent intent = new Intent(getApplicationContext(), TicketCollection.class);
                                        // NEW_TASK is required to start an activity from a service
                                        // context, and CLEAR_TASK drops the current task so the
                                        // list is built fresh with the fetched ticket.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                mainHandler.post(myRunnable);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the running processes and returns true only when one whose name matches the app
     * package, ignoring case, has foreground importance; a process that is merely visible counts
     * as false.
     */
    private boolean isExecute() {
        ActivityManager m = (ActivityManager) getSystemService(ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = m.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses){
            if ("com.belrato.filapp".equalsIgnoreCase(runningAppProcess.processName) && runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                return true;
        }
        return false;
    }


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void showNotification(JSONObject data){
        // loc-key selects a localized title and format string, and loc-args supplies the values in
        // order. An absent loc-args array or too few entries throws JSONException, and then no
        // notification is shown.
        try {
            String title = Utilities.getString(this.context, R.string.app_name);
            // This is the fallback for keys not listed below: the raw key becomes the text, under
            // the app-name title.
            String text = data.getString("loc-key");
            JSONArray keys = data.getJSONArray("loc-args");
            switch (data.getString("loc-key")) {
                case "TICKET_ISSUED"   : 
                    title = Utilities.getString(this.context, R.string.TICKET_ISSUED_TITLE);
                    // For example, loc-args ["A", "B"] fill the first and second placeholders of
                    // the issued message, in that order.
                    text  = String.format(Utilities.getString(this.context, R.string.TICKET_ISSUED_MESSAGE), keys.get(0), keys.get(1));
                    break;
                case "TICKET_CALLING"  :
                    title = Utilities.getString(this.context, R.string.TICKET_CALLING_TITLE);
                    text  = String.format(Utilities.getString(this.context, R.string.TICKET_CALLING_MESSAGE), keys.get(0), keys.get(1));
                    break;
                case "TICKET_FINISHED" :
                    title = Utilities.getString(this.context, R.string.TICKET_FINISHED_TITLE);
                    text  = String.format(Utilities.getString(this.context, R.string.TICKET_FINISHED_MESSAGE), keys.get(0), keys.get(1));
                    // A finished ticket also sets the show-rate-alert flag in GlobalState; the
                    // notification itself is built as for the other keys.
                    this.globalState.setShowRateAlert(true);
                    break;
                case "TICKET_DUMPED"   :
                    title = Utilities.getString(this.context, R.string.TICKET_DUMPED_TITLE);
                    text  = String.format(Utilities.getString(this.context, R.string.TICKET_DUMPED_MESSAGE), keys.get(0));
                    break;
                case "TICKETS_REMAINING":
                    // Here the arguments are swapped: the second one goes into the title and the
                    // first into the message.
                    title = String.format(Utilities.getString(getApplicationContext(), R.string.TICKET_REMAINING_TITLE), keys.get(1));
                    text  = String.format(Utilities.getString(this.context, R.string.TICKET_REMAINING_MESSAGE), keys.get(0));
                    break;
                case "ANNOUNCE"  :
                    // ANNOUNCE carries literal text, so no resource format string is used.
                    title = keys.getString(0);
                    text  = keys.getString(1);
                    break;
                case "ISSUE_SYSTEM_ERROR" :
                    // System-error alerts are dropped without any notification.
                    return;
            }
            // Channels exist only from Android O. There the channel's sound and vibration apply
            // instead of the builder's, and creating a channel whose id already exists leaves
            // those settings unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
                NotificationChannel channel = new NotificationChannel(Utilities.getString(this, R.string.app_name), Utilities.getString(this, R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(Utilities.getString(this, R.string.app_name));
                // The pattern alternates off and on durations in milliseconds, starting with a
                // delay: a 100 ms wait, then four one-second buzzes separated by 100 ms pauses.
                channel.setVibrationPattern(new long[]{100, 1000, 100, 1000, 100, 1000, 100, 1000});
                // The sound URI refers to a raw resource by its numeric id inside the app package.
                channel.setSound(Uri.parse("android.resource://com.belrato.filapp/" + R.raw.notification_sound), audioAttributes);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
            // Tapping the notification opens the ticket list in a new, cleared task.
            Intent openTicket = new Intent(this, TicketCollection.class);
            openTicket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openTicket, 0);

            // The channel id passed here is the same app-name string used to create the channel,
            // so both must keep resolving to the same text.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Utilities.getString(this, R.string.app_name))
                                                     .setSmallIcon(R.drawable.ic_white_ant)
                                                     .setVibrate(new long[]{100, 1000, 100, 1000, 100, 1000, 100, 1000})
                                                     .setSound(Uri.parse("android.resource://com.belrato.filapp/" + R.raw.notification_sound))
                                                     .setContentTitle(title)
                                                     .setContentText(text)
                                                     .setContentIntent(pendingIntent)
                                                     .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // A fixed id of 1 means each alert replaces the previous one instead of stacking.
            notificationManager.notify(1, builder.build());
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the database and HTTP client stored in GlobalState. When GlobalState has none, it
     * creates each one and stores it back, so all components share one instance. globalState and
     * dataBase are kept once set, while the client and alerts are re-read from GlobalState on
     * every call.
     */
    private void initGlobalVariables() {
        this.context = this;
        if (globalState == null) this.globalState = (GlobalState)getApplication();
        if (dataBase == null) {
            this.dataBase = globalState.getDataBase();
            if (this.dataBase == null){
                this.dataBase = new DataBaseHandler(context, DataBaseHandler.DB_NAME, null, DataBaseHandler.DB_VERSION);
                globalState.setDataBase(this.dataBase);
            }
        }
        this.client = globalState.getClient();
        if (this.client == null){
            this.client = new HttpClient(globalState);
            globalState.setClient(client);
        }
        this.alerts = globalState.getAlerts();
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    private void registerDevice(String token) {
        // ANDROID_ID serves as the local device id; the HardwareIds lint warning is suppressed for
        // this read.
        String device_id = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final Device device = new Device();
        device.id           = device_id;
        // An empty API_id marks the device as not yet registered with the server; QRScanner checks
        // for exactly this value.
        device.API_id       = "";
        device.token        = token;
        device.token_update = Utilities.currentTime();
        // Saved before the network call, so the token is kept locally even if registration fails.
        this.dataBase.insertDevice(device);
        // Registration is posted to the main looper rather than started on the calling thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                getDeviceIdFromAPI(device);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Posts the device id, OS and push token to the device endpoint of API version 1.1. On success
     * the server's id is written into the same Device object, which is stored again. Any other
     * status leaves API_id empty, and a response without status or data is logged and ignored.
     */
    private void getDeviceIdFromAPI(final Device device){
        RequestParams params = new RequestParams();
        params.put("device_id", device.id);
        params.put("os", "ANDROID");
        params.put("push_token", device.token);
        this.client.postFromApi("device", "1.1/", params, null, null, this.context, new OnJSONResponseCallback() {
            @Override
            public void onJSONResponse(JSONObject answer) {
                try {
                    if (answer.getString("status").equals("success")){
                        JSONObject data = answer.getJSONObject("data");
                        device.API_id = data.getString("id");
                        FirebaseMessagingService.this.dataBase.insertDevice(device);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
