/*
 * Exercises the QR scanner screen under Robolectric: scanner() builds it and fires its surface
 * callbacks so the camera can start, qr() draws a real QR code, and each test hands such bitmaps
 * to the started camera as frames. Tests check that only the app's own ticket links are acted on,
 * once, storing the ticket and a device and opening the ticket list, that an unknown ticket opens
 * nothing, and that a refused camera keeps its alert coming back.
 */
package com.belrato.filapp.Ticket;

import static com.belrato.filapp.Ticket.TicketFlows.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belrato.filapp.Filapp.QRScanner;
import com.belrato.filapp.Filapp.Ticket.TicketCollection;
import com.belrato.filapp.R;
import com.belrato.filapp.Start;
import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class QRScannerTest {

    @Before
    public void setUp() {
        Start.host();
    }

    /** The scanner with its surface made, as the phone makes it once the screen shows. */
    private static QRScanner scanner() {
        // Robolectric makes no surface by itself, so each registered callback is told by hand;
        // after this the started camera can be read.
        QRScanner scanner = Robolectric.buildActivity(QRScanner.class).setup().get();
        SurfaceView view = scanner.findViewById(R.id.cameraView);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        return scanner;
    }

    private static Bitmap qr(String text) throws Exception {
        // 240 × 240 pixels, each set module painted opaque black and every other pixel opaque
        // white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
        }
        return bitmap;
    }

    /** The phone releases the camera when the app's process ends. */
    @After
    public void releaseCamera() {
        if (CameraSource.getStarted() != null) CameraSource.getStarted().stop();
    }

    @Test
    public void filappCodeFetchesTicketLinksDeviceAndOpensTheList() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        QRScanner scanner = scanner();
        CameraSource camera = CameraSource.getStarted();
        assertNotNull(camera);

        // another app's code does nothing
        assertTrue(camera.deliverFrame(qr("https://example.com/t/" + SERVING)));
        Start.idleUntil(() -> false, 1);
        assertNull(db().getLastDevice());
        assertTrue(db().getTickets("", "").isEmpty());
        assertNull(next(scanner));

        // the camera sees the same code in two frames in a row: it is handled once
        Bitmap code = qr("https://filapp.example/ticket/" + SERVING);
        camera.deliverFrame(code);
        // The same code twice in a row must give one fetch and one started activity, checked at
        // the end.
        camera.deliverFrame(code);
        assertTrue(Start.idleUntil(() -> shadowOf(scanner).peekNextStartedActivity() != null, 10));
        Intent list = next(scanner);
        assertEquals(TicketCollection.class.getName(), list.getComponent().getClassName());
        assertEquals("SERVING", db().getTickets("id", SERVING).get(0).status);
        // Linking stored a device with a non-empty API id.
        assertFalse(db().getLastDevice().API_id.isEmpty());
        assertTrue(scanner.isFinishing());
        // After more work runs, the repeated frame has opened no second list.
        Start.idleUntil(() -> false, 1);
        assertNull(next(scanner));
    }

    @Test
    public void codeOfATicketTheServerDoesNotKnowOpensNoList() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        QRScanner scanner = scanner();
        // A random UUID names no ticket the server knows, so a toast shows, nothing opens and
        // nothing is stored.
        assertTrue(CameraSource.getStarted().deliverFrame(qr("https://filapp.example/ticket/" + UUID.randomUUID())));
        assertTrue(Start.idleUntil(() -> ShadowToast.getLatestToast() != null, 10));
        assertEquals("No se ha encontrado el turno de este código.", ShadowToast.getTextOfLatestToast());
        assertNull(next(scanner));
        assertTrue(db().getTickets("", "").isEmpty());
    }

    @Test
    public void refusedCameraShowsTheCameraAlertUntilAccepted() {
        // Camera permission is not granted here, so opening the scanner requests it.
        QRScanner scanner = scanner();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        scanner.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permiso de cámara", shadowOf(alert).getTitle());
        // Refused, the camera never starts.
        assertNull(CameraSource.getStarted());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Refusing again from the alert brings up a new one that is still showing, so the alert
        // keeps returning until the permission is accepted.
        Start.idleUntil(() -> false, 0.2);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(alert, again);
        assertTrue(again.isShowing());
    }
}
