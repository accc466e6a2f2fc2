/*
 * Handles Firebase Cloud Messaging events for the app. When the token is refreshed, it saves the
 * new token under the same preferences key that MainActivity writes. It then hands the token, on
 * the main thread, to whatever callback GlobalState holds, so an open WebView can pass it to the
 * page. An incoming message with a notification part is shown as a high-importance system
 * notification on channel "id:1", and tapping it opens MainActivity.
 */
package com.belrato.filapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.belrato.filapp.GlobalState.GlobalState;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCM";
    private static int notiCnt = 3;
    private static String CHANEL_ID = "QANTY";
    SharedPreferences token;
    GlobalState globalState;

    @Override
    public void onNewToken(final String newToken) {
        super.onNewToken(newToken);
        Log.i(TAG, "Refreshed token: " + newToken);
        // The Runnable posted below reads this field later, so it must be set before posting.
        globalState = ((GlobalState)getApplication());
        token = getSharedPreferences("com.belrato.dyd.qanty", Context.MODE_PRIVATE);
        token.edit().putString("token",newToken).apply();
        // Firebase calls this on its worker thread, and the callback may use a WebView, which
        // runs on the main thread only.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The callback is null until WebView has registered one. In that case the token is
                // only persisted, and WebView picks it up from preferences on its next onCreate.
                if (globalState.getStringCallback() != null) {
                    globalState.getStringCallback().onStringResponse(newToken);
                }
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("ENTRO A NOTIFICACION","");
        // Only a message with a notification part becomes a notification here; the native app's
        // data messages are handled by FCM.FirebaseMessagingService, which extends this class.
        if (remoteMessage.getNotification() == null) return;
        Log.i("MENSAJE","" + remoteMessage.getNotification().getTitle());
        String click_action = remoteMessage.getNotification().getClickAction();
        // Per the vibration-pattern format, the first value is a delay and the rest alternate on
        // and off, all in milliseconds: 500 wait, 500 buzz, 500 pause, and so on.
        long[] pattern = new long[]{500, 500, 500, 500, 500, 500};
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Android 8 and later need a channel. Re-creating a channel with an ID that already exists
        // does not change its sound or vibration, so the first settings stay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "id:1";
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Qanty", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Qanty");
            channel.setVibrationPattern(pattern);
            channel.setSound(notificationSound, audioAttributes);
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            Objects.requireNonNull(notificationManager).createNotificationChannel(channel);
        }
        // CLEAR_TOP finishes any activities above an existing MainActivity in the task when the
        // notification is tapped.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is drawn from 0 to 1000. Two notifications that draw the same code
        // share one PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, getRandomCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The channel ID must match the one created above. The builder's sound and vibration only
        // take effect below Android 8, where channels do not exist.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "id:1")
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setSmallIcon(R.mipmap.icon)
                .setContentText(remoteMessage.getNotification().getBody())
                .setVibrate(pattern)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(notificationSound);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification ID is a separate random draw. If it equals the ID of a notification
        // still shown, that one is replaced instead of a new one being added.
        Objects.requireNonNull(notificationManager).notify(getRandomCode(), notificationBuilder.build());
    }

    /**
     * nextInt's bound is exclusive, so this returns 0 through 1000 inclusive. A new Random is made
     * on each call.
     */
    private int getRandomCode() {
        Random random = new Random();
        return random.nextInt(1001);

    }
}
