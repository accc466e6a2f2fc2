package com.belrato.filapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * The start: runs the app as a phone would under Robolectric, with the replacement API server of
 * stubs/server running and the app pointed at it, and saves a PNG of each screen it shows, dialogs
 * included, under target/screens. Run it with {@code mvn test -Dtest=Start}; the property
 * {@code activity} (e.g. {@code -Dactivity=com.belrato.filapp.MainActivity}) starts another
 * activity of the manifest instead of the launcher. Tests use its host part too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    private static ApiServer server;

    /** Starts the replacement server once and points the app at it, before the app's Url loads. */
    public static ApiServer server() {
        if (server == null) {
            try {
                server = ApiServer.start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("api.base.url", server.url());
        }
        return server;
    }

    /**
     * Does the host's part of a phone's start that Robolectric leaves out: the manifest's provider,
     * and the Android id that every phone has.
     */
    public static void host() {
        server();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.belrato.filapp.com.squareup.picasso");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60");
    }

    /** Runs the main looper until the condition holds or the seconds pass, as a phone's would. */
    public static boolean idleUntil(BooleanSupplier condition, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return condition.getAsBoolean();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    public void start() throws Exception {
        host();
        String name = System.getProperty("activity", "");
        Intent intent = name.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.belrato.filapp")
                : new Intent().setClassName("com.belrato.filapp", name.startsWith(".") ? "com.belrato.filapp" + name : name);
        File folder = new File("target/screens");
        folder.mkdirs();
        // Each dialog a screen showed is saved once; one closed by then, such as a loading dialog, is
        // named -closed.
        List<Dialog> saved = new ArrayList<>();
        // Follows the screens that each screen opens by itself, a few steps at most.
        for (int step = 0; intent != null && intent.getComponent() != null && step < 4; step++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Two seconds pass on the app's clock as in real time, as on a phone, so that delayed
            // work such as Picasso's batched image delivery lands before the picture.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            String screen = type.getSimpleName();
            save(activity.getWindow().getDecorView(), new File(folder, screen + ".png"));
            int shown = 0;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (!saved.contains(dialog)) {
                    saved.add(dialog);
                    save(dialog.getWindow().getDecorView(), new File(folder, screen + "-dialog-" + ++shown + (dialog.isShowing() ? "" : "-closed") + ".png"));
                }
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println(screen + " toast: " + ShadowToast.getTextOfLatestToast());
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void save(View view, File file) throws IOException {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
