/*
 * Fetches the Firebase instance-ID token asynchronously and, once it arrives, saves it and the
 * device's Android ID in the "com.belrato.dyd.qanty" preferences under "token" and "device". It
 * then starts the WebView activity, which reads those same keys, so these writes must happen
 * before that launch. If the fetch fails, only a warning is logged and the activity stays on its
 * own layout.
 */
package com.belrato.filapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class MainActivity extends AppCompatActivity {

    String tokenID;
    SharedPreferences token,deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // onCreate returns at once; everything after this call waits for the listener, which runs
        // once the token request ends.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        final  String token = task.getResult().getToken();
                        final String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        // Both fields point at one preferences file; apply() updates the in-memory
                        // copy at once, so WebView's reads in this process see the values even
                        // before the disk write ends.
                        MainActivity.this.token = getSharedPreferences("com.belrato.dyd.qanty",Context.MODE_PRIVATE);
                        MainActivity.this.token.edit().putString("token", token).apply();
                        MainActivity.this.deviceId = getSharedPreferences("com.belrato.dyd.qanty",Context.MODE_PRIVATE);
                        MainActivity.this.deviceId.edit().putString("device", deviceId).apply();
                        Intent intent = new Intent(MainActivity.this,com.belrato.filapp.WebView.class);
                        // NEW_TASK together with CLEAR_TASK clears the current task, so this
                        // activity is finished and Back from WebView does not return here.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);


                    }
                });
    }
}
