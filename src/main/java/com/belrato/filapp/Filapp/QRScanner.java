/*
 * Runs a camera preview that feeds a barcode detector and reacts to scanned text containing
 * "filapp" by taking its last 36 characters as a ticket id. For that id it links the ticket to
 * this device on the API, first registering the device and getting an FCM token when no registered
 * device is stored. Separately, it downloads the ticket into the local database. onCreate builds
 * the detector before the camera source that feeds it, and the preview starts only once the
 * surface exists and camera permission is held. Detections arrive off the main thread and are
 * handed to the main looper. A successful ticket download closes the scanner, and a successful
 * link opens the ticket list.
 */
package com.belrato.filapp.Filapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.belrato.filapp.ApiRest.HttpClient;
import com.belrato.filapp.ApiRest.OnJSONResponseCallback;
import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.Device;
import com.belrato.filapp.Domain.Ticket;
import com.belrato.filapp.Filapp.Ticket.TicketCollection;
import com.belrato.filapp.GlobalState.Alerts;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.GlobalState.OnBooleanCallback;
import com.belrato.filapp.GlobalState.Utilities;
import com.belrato.filapp.R;
import com.loopj.android.http.RequestParams;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class QRScanner extends AppCompatActivity {

    /**
     * Matched in onRequestPermissionsResult to recognise the reply to the camera permission
     * request.
     */
    private static final int CAMERA_REQUEST_CODE = 1;
    private HttpClient client;
    private Alerts alerts;
    /**
     * token is the latest decoded text and lastToken the text already acted on. A code equal to
     * lastToken is ignored until a timer resets lastToken to empty 50 seconds later.
     */
    private String token     = "";
    private String lastToken = "";
    private GlobalState globalState;
    private DataBaseHandler dataBase;
    private Context context;
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    private SurfaceView cameraView;    
                        

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscanner);
        // Order matters: the detector must exist before initCamera builds the source around it,
        // and context and alerts must be set before the surface callback can start the preview or
        // show an error.
        this.initComponents();
        this.configureToolBar();
        this.initGlobalVariables();
        this.initQRReader();
        this.initCamera();
        this.setCameraListener();
        this.setQRReaderListener();
    }

    @Override
    protected void onDestroy() {
        // The camera source and the detector hold native resources until released.
        this.cameraSource.release();
        this.barcodeDetector.release();
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == QRScanner.CAMERA_REQUEST_CODE) {
            // An empty result array, which is returned when the request is interrupted, is treated
            // like a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.startCameraPreview();
            } else {
                this.showDisableCameraAlert();
            }
        }
    }

    private void configureToolBar(){
        ConstraintLayout view;
        TextView tittle;
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        // Same custom action bar setup as the information screen, with the scanner title instead.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        view = (ConstraintLayout) actionBar.getCustomView();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar));
        tittle = view.findViewById(R.id.title);
        tittle.setText(R.string.QR_SCANNER_TITLE);
    }

    private void initComponents(){
        this.cameraView = findViewById(R.id.cameraView);
    }

    /**
     * Uses GlobalState's database and client, creating and storing each one only when GlobalState
     * lacks it, so the scanner shares them with the messaging service.
     */
    private void initGlobalVariables() {
        this.context = this;
        if (globalState == null) this.globalState = (GlobalState)getApplication();
        this.alerts = globalState.getAlerts();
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
    }

    private void initQRReader(){
        // Every barcode format is decoded, but only text containing filapp leads to any action.
        this.barcodeDetector = new BarcodeDetector.Builder(this)
                                   .setBarcodeFormats(Barcode.ALL_FORMATS)
                                   .build();
    }

    private void initCamera(){
        // The source pushes each preview frame to this detector; the detector's processor is set
        // later in setQRReaderListener.
        this.cameraSource = new CameraSource.Builder(this, this.barcodeDetector)
                                .setRequestedPreviewSize(1600, 1024)
                                .setAutoFocusEnabled(true)
                                .build();
    }

    private void setCameraListener(){
        // The preview follows the surface: it starts whenever the surface is created, including
        // again after the activity returns to view, and stops when the surface is destroyed.
        this.cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                QRScanner.this.startCameraPreview();
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                QRScanner.this.cameraSource.stop();
            }
        });
    }

    private void startCameraPreview() {
        // Without permission the preview is not started here. On Android M and later a request is
        // made and onRequestPermissionsResult calls back in; below M no runtime request is
        // possible, so the method just returns.
        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) this.requestPermissions(new String[] {Manifest.permission.CAMERA}, QRScanner.CAMERA_REQUEST_CODE);
            return;
        }
        try {
            // Throws IOException if the camera cannot be opened; the user then gets a toast and
            // the preview stays blank.
            this.cameraSource.start(this.cameraView.getHolder());
        }
        catch (IOException e) {
            e.printStackTrace();
            this.alerts.showToast(this.context, Utilities.getString(this.context, R.string.CAMERA_ERROR_MESSAGE));
        }
    }

    private void setQRReaderListener(){
        this.barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {}
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Runs on the detector's thread for each processed frame; only the first detected
                // code is used.
                final SparseArray<Barcode> qrcode = detections.getDetectedItems();
                if (qrcode.size() > 0) {
                    token = qrcode.valueAt(0).displayValue;
                    // The same text seen again before the reset is skipped, so a code held in
                    // front of the camera triggers one set of requests, not one per frame.
                    if (!token.equals(lastToken)){
                        lastToken = token;
                        // For example, a 50-character text containing filapp yields substring(14),
                        // its last 36 characters. Shorter text, or text without that word, is only
                        // remembered in lastToken.
                        if (token.contains("filapp") && token.length() >= 36) {
                            // the ticket id is the trailing 36-character UUID of the scanned text
                            final String tuid = token.substring(token.length() - 36);
                            // The API calls are posted to the main looper because detections
                            // arrive on a background thread.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Both requests start together and complete independently;
                                    // linking the device and fetching the ticket do not wait on
                                    // each other.
                                    getDeviceId(tuid);
                                    getTicketFromApi(tuid);
                                }
                            };
                            mainHandler.post(myRunnable);
                        }
                        // A timer starts for every new text, matching or not, and each timer
                        // clears lastToken when it ends, whatever text is stored there at that
                        // moment.
                        new Thread( new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // wait needs the monitor of the object it is called on, here
                                    // the Runnable. Nothing notifies it, so it acts as a 50-second
                                    // pause.
                                    synchronized (this) {
                                        wait(50000);
                                        lastToken = "";
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }
        });
    }

    private void getTicketFromApi(final String tuid) {
        // Fetches ticket tuid from API version 1.0; on success the ticket is stored and the
        // scanner closes. Any other status leaves the scanner open, and the same code stays
        // ignored until lastToken is reset.
        this.client.getFromApi("ticket", tuid, "1.0/", this, null, null, new OnJSONResponseCallback() {
            @Override
            public void onJSONResponse(JSONObject answer) {
                try {
                    if (answer.getString("status").equals("success")){
                        JSONObject data  = answer.getJSONObject("data");
                        Ticket ticket = new Ticket(data);
                        QRScanner.this.dataBase.insertTicket(ticket);
                        QRScanner.this.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the ticket id in a PUT to this device's server record, addressed by its API_id, under
     * API version 1.0.
     */
    private void modificateDevice(final String tuid, String API_id){
        RequestParams params = new RequestParams();
        params.put("tuid", tuid);
        // Only a success opens the ticket list; a ticket the server doesn't know (TICKET_NOT_FOUND,
        // handed on by the client) gets a toast and the scanner stays open.
        this.client.putFromApi("device", "1.0/", API_id, params, null, null, context, new OnJSONResponseCallback() {
            @Override
            public void onJSONResponse(JSONObject answer) {
                // optString returns an empty string when status is absent, so a reply without it
                // counts as a failure instead of throwing.
                if (!answer.optString("status").equals("success")) {
                    QRScanner.this.alerts.showToast(QRScanner.this.context, Utilities.getString(QRScanner.this.context, R.string.TICKET_NOT_FOUND_MESSAGE));
                    return;
                }
                // Started without flags, so the list is pushed on top of the current task.
                Intent intent = new Intent(QRScanner.this.context, TicketCollection.class);
                QRScanner.this.startActivity(intent);
            }
        });
    }

    /**
     * There are three paths. With no stored device, it fetches an FCM token, stores it with an
     * empty API_id and calls itself again; with no token it shows the no-device alert and stops.
     * A device with an empty API_id is registered first.
     * Otherwise the ticket id is linked right away.
     */
    private void getDeviceId(final String tuid) {
        // The most recently stored device decides which of the three paths runs.
        final Device device = dataBase.getLastDevice();
        if (device != null) {
            if (device.API_id.equals("")) this.getDeviceIdFromAPI(device, tuid);
            else this.modificateDevice(tuid, device.API_id);
        } else {
            // The token lookup is asynchronous, and its result arrives in onComplete.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (!task.isSuccessful() || task.getResult() == null) {
                        QRScanner.this.alerts.showNoDeviceAlert(QRScanner.this.context);
                        return;
                    }
                    // ANDROID_ID is the local device id, the same value the messaging service
                    // stores.
                    String device_id = Settings.Secure.getString(QRScanner.this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    try {
                        String push_token = task.getResult().getToken();
                        final Device device = new Device();
                        device.id           = device_id;
                        device.API_id       = "";
                        device.token        = push_token;
                        device.token_update = Utilities.currentTime();
                        QRScanner.this.dataBase.insertDevice(device);
                        // Calling again re-reads the stored device; with its empty API_id, it now
                        // takes the registration path.
                        QRScanner.this.getDeviceId(tuid);
                    } catch (Exception e) {
                        QRScanner.this.getDeviceId(tuid);
                    }
                }
            });
        }
    }

    /**
     * Works like the messaging service's registration, but on success it also links the scanned
     * ticket using the new server id. On any other status nothing is linked and no message is
     * shown.
     */
    private void getDeviceIdFromAPI(final Device device, final String tuid){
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
                        QRScanner.this.dataBase.insertDevice(device);
                        QRScanner.this.modificateDevice(tuid, device.API_id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showDisableCameraAlert(){
        this.alerts.showDisableCameraAlert(this.context, new OnBooleanCallback() {
            @Override
            public void onBooleanResponse(boolean answer) {
                // "Yes" asks for the permission again and starts the preview on the existing
                // surface once granted. "No" shows the alert again, so it repeats until accepted.
                if (answer) QRScanner.this.startCameraPreview();
                else QRScanner.this.showDisableCameraAlert();
            }
        });
    }
}
