// Stand-in for Google Play services vision: the barcode detector. It decodes each frame's bitmap
// with ZXing (whole-image luminance, hybrid binarizer) and reports the code found, if any.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class BarcodeDetector extends Detector<Barcode> {

    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector(int formats) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Only the QR_CODE bit of the flags is read here, while the Play services detector narrows
        // to every format flag set.
        if (formats != Barcode.ALL_FORMATS) {
            // QR_CODE is the only single format this stand-in knows.
            hints.put(DecodeHintType.POSSIBLE_FORMATS,
                    (formats & Barcode.QR_CODE) != 0
                            ? Collections.singletonList(BarcodeFormat.QR_CODE)
                            : Collections.<BarcodeFormat>emptyList());
        }
        reader.setHints(hints);
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        if (bitmap == null) return found;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        String text = decode(width, height, pixels);
        if (text != null) {
            Barcode barcode = new Barcode();
            barcode.rawValue = text;
            barcode.displayValue = text;
            // At most one code is reported per frame, under key 0, while the Play services
            // detector can report several codes in one frame.
            found.append(0, barcode);
        }
        return found;
    }

    /** Decodes ARGB pixels, row by row; null when no code is read. */
    private String decode(int width, int height, int[] pixels) {
        synchronized (reader) {
            try {
                RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
                Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                return result.getText();
            } catch (ReaderException e) {
                return null;
            } finally {
                reader.reset();
            }
        }
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context) {}

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
