// Stand-in for Google Play services vision: the camera that feeds frames to a detector. There is
// no camera here; while started, each bitmap given to deliverFrame reaches the detector as a Frame,
// as a preview frame would. getStarted() gives the source now started (a device opens one camera
// at a time), so a run can reach it without the activity's fields.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

    private static volatile CameraSource started;

    private final Detector<?> detector;
    private volatile boolean running;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        running = true;
        started = this;
        return this;
    }

    public void stop() {
        running = false;
        if (started == this) started = null;
    }

    /** Stops the source and lets go of the camera. */
    public void release() {
        stop();
    }

    /**
     * Delivers one camera frame to the detector, on the caller's thread. Returns false, delivering
     * nothing, when the source is not started (stand-in method).
     */
    public boolean deliverFrame(Bitmap bitmap) {
        if (!running) return false;
        detector.receiveFrame(new Frame.Builder().setBitmap(bitmap).build());
        return true;
    }

    /** The camera source now started, or null (stand-in method). */
    public static CameraSource getStarted() {
        return started;
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
