// Stand-in for Google Play services vision: one barcode found in a frame.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int ALL_FORMATS = 0;
    public static final int QR_CODE = 256;

    /** The barcode's content as encoded. */
    public String rawValue;
    /** The barcode's content for display; for the text codes read here, the same as rawValue. */
    public String displayValue;

    public Barcode() {}
}
